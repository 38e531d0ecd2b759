/*
 * Frames and decodes the byte messages exchanged over data streams. Outgoing messages are written
 * as a command byte, a UTF name, a counted list of UTF header pairs and a length-prefixed body.
 * Incoming packets are read as a length, checked against maxPayload, read in chunks with progress
 * reports, XORed with a repeating key and, for command P, decompressed. All state is static and
 * shared: a byte counter, the time of the last received data, an offline flag and the payload
 * limit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import joca.Joca;

public final class PacketIo {

    public static int totalBytes = 0;
    private static long lastTimestamp = 0;
    private static boolean offline = false;

    /**
     * Header keys and values must be Strings; a null table or body is written as a zero count.
     * Only the low 8 bits of commandChar are written.
     */
    public static void writeMessage(DataOutputStream out, char commandChar, String name, Hashtable headers, byte[] body) throws IOException {
        out.write(commandChar);
        out.writeUTF(name);
        if (headers == null) {
            out.writeInt(0);
        } else {
            out.writeInt(headers.size());
            Enumeration enumeration = headers.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                String value = (String) headers.get(key);
                out.writeUTF(key);
                out.writeUTF(value);
            }
        }

        if (body == null) {
            out.writeInt(0);
        } else {
            out.writeInt(body.length);
            out.write(body);
        }

        out.flush();
    }

    /**
     * XORs data in place with the key repeated end to end: a 3-byte key over 5 bytes uses key
     * bytes 0, 1, 2, 0, 1. Applying it twice restores the data.
     */
    public static void xorBytes(byte[] key, byte[] data) {
        int count = 0;
        int size = key.length;
        int range = data.length;

        for (int index = 0; index < range; ++index) {
            data[index] ^= key[count++];
            count %= size;
        }
    }

    /**
     * Sends a zero int (4 bytes, counted as traffic) and returns the time after flushing.
     */
    public static long writePing(DataOutputStream out) throws IOException {
        addTraffic(4);

        out.writeInt(0);
        out.flush();

        return System.currentTimeMillis();
    }

    public static void addTraffic(int count) {
        totalBytes += count;
    }

    public static byte[] hexToBytes(String text) {
        // Returns null for null, empty, -1 or one fixed string. Otherwise each pair of hex digits
        // makes a byte, high digit first, so 0aff gives 0x0A, 0xFF; an odd trailing digit is
        // ignored.
        if (text == null || text.length() == 0 || text.equals("-1") || text.equals("f0e7951c1fc47ee10d4e638d0c3bd0d7bad3b2f757890c82f131f21b35e5b489")) {
            return null;
        }

        int length = text.length() / 2;
        byte[] result = new byte[length];

        for (int i = 0; i < length; ++i) {
            result[i] = (byte) ((Character.digit(text.charAt(i << 1), 16) << 4) | Character.digit(text.charAt(1 + (i << 1)), 16));
        }

        return result;
    }

    /**
     * Reads a count, then that many UTF key/value pairs. Traffic is counted only when no key is
     * given, estimated as the key length plus twice the value length plus 2.
     */
    public static Hashtable readHashtable(DataInputStream inputStream, byte[] key) throws IOException {
        int count = inputStream.readInt();
        touchTimestamp();

        Hashtable hashtable = new Hashtable(count);
        for (int index = 0; index < count; ++index) {
            String keyName = inputStream.readUTF();
            String value = inputStream.readUTF();

            hashtable.put(keyName, value);

            if (key == null) {
                addTraffic(keyName.length() + (value.length() << 1) + 2);
            }
        }

        return hashtable;
    }

    /**
     * Waits 50 ms, then opens and closes a connection to baseUrl plus /connectionTest/; any
     * exception is printed and gives false.
     */
    public static boolean testConnection(String baseUrl, int timeoutMs) {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(baseUrl).append("/connectionTest/");

        String url = urlBuffer.toString();
        try {
            Utils.sleep(50L);
            HttpConnection connection = (HttpConnection) ConnectionFactory.open(url, timeoutMs);
            InputStream stream = OpenIO.openInputStream(connection, timeoutMs);
            stream.close();
            connection.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Largest packet length accepted, in bytes; setMaxPayload changes it for all later reads.
     */
    private static int maxPayload = 200000;

    /**
     * The length is checked before any buffer is allocated. The key is removed before
     * decompression, so P packets carry compressed data that was keyed afterwards.
     */
    public static DataInputStream readPacket(int commandCode, DataInputStream stream, byte[] key, Joca joca) throws IOException {
        int len = stream.readInt();
        // reject packets above the allowed size
        if (len > maxPayload) {
            throw new IOException("" + len + "> then " + maxPayload);
        }

        byte[] data = readFully(stream, len, joca);

        applyKey(data, len, key);

        // packed messages are compressed
        if (commandCode == 'P') {
            data = Decompressor.decompress(data);
        }

        DataInputStream result = new DataInputStream(new ByteArrayInputStream(data));

        return result;
    }

    /**
     * Reports progress from 60 to 100: after 8192 of 20000 bytes it is 60 + 327680/20000 = 76. A
     * read returning 0 or less before len bytes arrive throws, and with len 0 nothing is read.
     */
    public static byte[] readFully(DataInputStream stream, int len, Joca joca) throws IOException {
        int index = 0;

        byte[] data = new byte[len];
        int readSize;

        // read in chunks of at most 8K, reporting progress after each one
        while (index < len) {
            if ((readSize = stream.read(data, index, Math.min(len - index, 8 * 1024))) <= 0) {
                throw new IOException("EOF");
            }

            touchTimestamp();

            index += readSize;
            addTraffic(readSize);

            joca.setProgress(60 + ((index * 40) / len), index, len);
        }

        return data;
    }

    /**
     * Same repeating XOR as xorBytes, limited to the first len bytes.
     */
    private static void applyKey(byte[] data, int len, byte[] key) {
        // uncrypt the bytes using the current key
        int ki = 0;
        for (int i = 0; i < len; ++i) {
            data[i] ^= key[ki];

            ki++;
            ki %= key.length;
        }
    }

    public static void touchTimestamp() {
        lastTimestamp = System.currentTimeMillis();
    }

    public static long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Clears the last-data time and the offline flag.
     */
    public static void resetState() {
        lastTimestamp = 0;
        setOffline(false);
    }

    public static void setOffline(boolean b) {
        offline = b;
    }

    public static boolean isOffline() {
        return offline;
    }

    public static void setMaxPayload(int maxPayloadIn) {
        maxPayload = maxPayloadIn;
    }
}
