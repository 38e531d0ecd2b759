/*
 * Part of the stand-in for the platform's server (see Server.java).
 *
 * One message of the Joca wire: byte id, UTF name, int n, n x (UTF key,
 * UTF value), int body length, body bytes. This class reads the client's
 * messages and frames the server's ones, as unnamed/PacketIo and
 * unnamed/Environment write and read them.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

public final class Message {
    /** Server ids that are a single byte on the wire, with nothing after them. */
    public static final char KEEP_ALIVE = '.';
    public static final char CLOSE = 'C';
    public static final char MAINTENANCE = 'M';

    public final char id;
    public final String name;
    public final Map<String, String> fields;
    public final byte[] body;

    public Message(char id, String name, Map<String, String> fields, byte[] body) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.fields = fields == null ? new LinkedHashMap<String, String>() : fields;
        this.body = body == null ? new byte[0] : body;
    }

    /** A message that is only its id byte ('.', 'C', 'M'). */
    public static Message single(char id) {
        return new Message(id, "", null, null);
    }

    public boolean isSingleByte() {
        return id == KEEP_ALIVE || id == CLOSE || id == MAINTENANCE;
    }

    public String field(String key) {
        return fields.get(key);
    }

    /**
     * Reads a client message from its bytes (already un-xor'd).
     *
     * @param exact when true, the bytes must be exactly one message
     */
    public static Message parse(byte[] data, boolean exact) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int id = in.read();
        if (id < 0) {
            throw new IOException("empty message");
        }
        String name = in.readUTF();
        int n = in.readInt();
        if (n < 0 || n > 10000) {
            throw new IOException("bad field count " + n);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            fields.put(key, in.readUTF());
        }
        int length = in.readInt();
        if (length < 0 || length > data.length) {
            throw new IOException("bad body length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        if (exact && in.available() != 0) {
            throw new IOException(in.available() + " bytes after the message");
        }
        return new Message((char) id, name, fields, body);
    }

    /**
     * Decodes the bytes of one client message (what follows its int length).
     * Every message but 'O' is xor'd with the session key when there is one.
     */
    public static Message decode(byte[] raw, byte[] key) throws IOException {
        if (key == null) {
            return parse(raw, false);
        }
        if (raw.length > 0 && raw[0] == 'O') {
            // 'O' comes plainly; a xor'd message may start with 'O' too by chance
            try {
                return parse(raw, true);
            } catch (IOException notPlain) {
                // fall through to the xor'd reading
            }
        }
        byte[] copy = raw.clone();
        xor(copy, key);
        return parse(copy, false);
    }

    /** The message without its id: UTF name, int n, pairs, int body length, body. */
    public byte[] rest() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 + body.length);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeInt(fields.size());
            for (Map.Entry<String, String> e : fields.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue() == null ? "" : e.getValue());
            }
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Frames a server message as the client reads it: the id byte; then,
     * without a key, the rest plainly; with a key, int length + the rest
     * xor'd, raw-deflated first when the id is 'P'.
     */
    public byte[] frame(byte[] key) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(id);
            if (!isSingleByte()) {
                byte[] rest = rest();
                if (key == null) {
                    out.write(rest);
                } else {
                    if (id == 'P') {
                        rest = deflate(rest);
                    }
                    xor(rest, key);
                    out.writeInt(rest.length);
                    out.write(rest);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Xor with the key, repeated, starting at the key's first byte. */
    public static void xor(byte[] data, byte[] key) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
    }

    /** Raw deflate (no zlib header), as new Deflater(9, true). */
    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * The session key as PacketIo.hexToBytes reads the client's setting:
     * null, "", "-1" and one fixed value mean no key.
     */
    public static byte[] keyFromHex(String hex) {
        if (hex == null || hex.length() == 0 || hex.equals("-1")
                || hex.equals("f0e7951c1fc47ee10d4e638d0c3bd0d7bad3b2f757890c82f131f21b35e5b489")) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits in key: " + hex);
        }
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex key: " + hex);
            }
            key[i] = (byte) (hi << 4 | lo);
        }
        return key;
    }

    /** "<id> <name> {k=v, ...} body=<n>" with the keys sorted; "<id>" alone for single bytes. */
    public String describe() {
        if (isSingleByte()) {
            return String.valueOf(id);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(id).append(' ').append(name).append(' ');
        sb.append(new TreeMap<String, String>(fields).toString());
        sb.append(" body=").append(body.length);
        // keep it one line per message
        return sb.toString().replace("\r", "\\r").replace("\n", "\\n");
    }

    public String toString() {
        return describe();
    }
}
