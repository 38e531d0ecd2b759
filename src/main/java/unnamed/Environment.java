/*
 * Carries tagged binary messages between the app and a server, either over a raw socket or over
 * repeated HTTP requests. send serializes one message, XORs it with the session key unless its
 * type is 'O', and parks it in the single pendingPacket slot. A writer thread (socket mode) or the
 * poll thread (HTTP mode) drains that slot through writePendingPacket. Incoming packets pass
 * through readPacket to joca.handlePacket. Every loop stops once error or closed is set, and only
 * the first failure is recorded and reported through joca.connectionClosed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import joca.Joca;

public final class Environment {
    /**
     * Poll intervals in milliseconds; readPacket switches them to 1500/30000 or back to
     * 4000/150000 when a packet carries a fastPoll field.
     */
    private int pollInterval = 4000;
    private int maxPollInterval = 150000;
    private byte[] sessionKey;
    private DataOutputStream output;
    public DataInputStream input;
    private String baseUrl = null;
    /**
     * Holds at most one outgoing frame; send blocks while it is non-null, and the writer or poll
     * thread clears it after writing.
     */
    private byte[] pendingPacket;
    /**
     * Milliseconds; the socket writer pings after half of it, and below 30000 it also bounds how
     * long the server may stay silent.
     */
    public int timeout = 30000;
    public final Joca joca;
    /**
     * Set by any decoded packet; HTTP polling fails once connectDeadline passes while this is
     * still false.
     */
    public static boolean receivedData;
    public static boolean hasReceivedAnything;
    /** How the last connection error may be answered: by a retry; fatal when the session can not go on */
    public static boolean retryable, fatal;
    private long connectDeadline;
    private StreamConnection connection;
    public boolean closing;
    public boolean closed;
    public Exception error;
    private Thread readerThread;
    private Thread writerThread;
    private Thread pollThread;

    public Environment(Joca joca, String sessionKey) {
        this.joca = joca;

        // Persisted in preferences, so the flag survives restarts.
        hasReceivedAnything = "true".equals(Preferences.getString("network.hasReceivedAnything", "false"));
        // Caps incoming payload size, 200000 unless configured otherwise.
        PacketIo.setMaxPayload(Integer.parseInt(Preferences.getString("network.connection.maxAllowedIncomingPacketSize", "200000")));


        this.setSessionKey(sessionKey);
    }

    public final void terminate() {
        this.closing = true;
        // closing is set first so errors raised during teardown are not reported; when this close
        // frame is written, writePendingPacket marks closed and reports a null cause.
        this.send('C', "", null, null, true); // type C = close signal
    }

    public final void connectHttp(String host, String port, int timeoutSeconds) throws IOException {
        host = "http://" + host + ":" + port;
        if (!PacketIo.testConnection(host, timeoutSeconds * 1000)) {
            throw new IOException("HTTP connection test to " + host + " failed");
        }
        // The base-36 time suffix gives each connect its own URL path.
        this.baseUrl = host + "/Joca-JCL-Handler/socketproxy/" + Long.toString(System.currentTimeMillis(), 36);
        this.resetDeadline();
        this.pollThread = new Thread(new Runnable() {
            public final void run() {
                Environment.this.runHttpPolling();
            }
        });
        this.pollThread.start();
    }

    private void resetDeadline() {
        // Only runHttpPolling checks this deadline.
        this.connectDeadline = System.currentTimeMillis() + 30000L;
    }

    public final void send(char id, String name, Hashtable fields, byte[] body,
                           boolean reportProgress) {
        // After a failure, messages are dropped silently.
        if (this.error != null) {
            return;
        }
        if (reportProgress)
            this.joca.setProgress(0, 0, 0);
        // Waits in 50 ms steps until the previous frame is drained; only an error ends the wait
        // early.
        while (this.pendingPacket != null && this.error == null) {
            Utils.sleep(50);
        }
        if (this.error != null) {
            return;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        DataOutputStream output = new DataOutputStream(buffer);

        try {
            if (reportProgress) {
                this.joca.setProgress(5, 0, 0);
            }
            PacketIo.writeMessage(
                    output,
                    id,
                    name,
                    fields,
                    body);
            byte[] b = buffer.toByteArray();
            // The XOR is applied in place to the serialized bytes.
            if (this.sessionKey != null && id != 'O') {
                PacketIo.xorBytes(this.sessionKey, b);
            }
            // If serialization throws, nothing is stored and the message is lost.
            this.pendingPacket = b;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                buffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void setSessionKey(String hexSessionKey) {
        this.sessionKey = PacketIo.hexToBytes(hexSessionKey);

    }

    public final void connectSocket(String host, String port, int timeoutSeconds) throws IOException {
        SocketConnection socket;
        socket = (SocketConnection) ConnectionFactory.open("socket://" + host + ":" + port, timeoutSeconds * 1000);

        // Keep-alive on and send delay off, so small frames leave at once.
        socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
        socket.setSocketOption(SocketConnection.DELAY, 0);

        this.connection = socket;
        this.input = socket.openDataInputStream();
        this.output = socket.openDataOutputStream();

        this.readerThread = new Thread(new Runnable() {
            public final void run() {
                this.readLoop();
            }

            private void readLoop() {
                try {
                    while (Environment.this.error == null && !Environment.this.closed) {
                        Environment.this.readPacket(Environment.this.input);
                    }
                } catch (Exception e) {
                    // Failures while closing, or after an earlier error, are not reported a second
                    // time.
                    if (Environment.this.error == null && !Environment.this.closing) {
                        Environment.this.error = e;
                        Environment.this.joca.connectionClosed(e);
                    }
                }
            }
        });
        this.readerThread.start();

        this.writerThread = new Thread(new Runnable() {
            public final void run() {
                Environment.this.runSocketWriter();
            }
        });
        this.writerThread.start();

        this.resetDeadline();
    }

    /**
     * True only after connectHttp has started the poll thread.
     */
    public final boolean isPollingActive() {
        return this.pollThread != null;
    }

    /**
     * Each close ignores any exception, including one from a stream never opened in HTTP mode; the
     * cause is reported only if no close was requested and no earlier error exists.
     */
    private void shutdown(Exception e) {
        try {
            this.input.close();
        } catch (Exception e2) {
        }
        try {
            this.output.close();
        } catch (Exception e2) {
        }
        try {
            this.connection.close();
        } catch (Exception e2) {
        }
        if (!this.closing && this.error == null && e != null) {
            this.error = e;
            this.joca.connectionClosed(e);
        }
    }

    /**
     * Writes a 4-byte length, then the bytes in 8192-byte chunks while progress moves from 10
     * toward 50; for 20000 bytes the chunks start at 0, 8192 and 16384, giving 10, 26 and 42.
     */
    private void writePendingPacket(DataOutputStream dataOutputStream) throws IOException {
        int i = this.pendingPacket.length;
        dataOutputStream.writeInt(i);
        for (int j = 0; j < i; j += 8192) {
            this.joca.setProgress(10 + 40 * j / i, j, i);
            dataOutputStream.write(this.pendingPacket, j, Math.min(i - j, 8192));
        }
        // Clearing the slot releases any send waiting to store the next frame.
        this.pendingPacket = null;
        PacketIo.addTraffic(4 + i);

        if (this.closing) {
            this.closed = true;
            this.joca.connectionClosed(null);
        } else {
            this.joca.setProgress(50, 0, 0);
        }
    }

    public final void runHttpPolling() {
        // delay is the wait after a request before the next idle poll; sleepUntil is when the last
        // request ended.
        long delay = 4000L, sleepUntil = 0;
        int counter = 0;

        try {
            for (; ; ) {
                if (this.closed || GameCanvas.longSession) {
                    if (GameCanvas.longSession) { // timeout
                        throw new RuntimeException("Verbindungs-Timeout");
                    }
                    this.shutdown(null);
                    return;
                }

                // A pending packet skips this wait, so outgoing data goes out immediately.
                if (this.pendingPacket == null && System.currentTimeMillis() - sleepUntil < delay) {
                    // a pending packet is sent without waiting for the poll delay
                    Utils.sleep(100);
                    continue;
                }

                boolean b = this.pendingPacket != null;
                // The path uses /s with a session key, /p without, plus a rising counter; the mode
                // is READ_WRITE for a POST and READ for a GET.
                HttpConnection httpConnection = (HttpConnection) Connector.open(this.baseUrl +
                                (this.sessionKey != null ? "/s" : "/p") + counter++ +
                                "?isFastPoll=" +
                                (this.maxPollInterval == 30000 ? "true" : "false"),
                        b ? 3 : 1);

                if (b) {
                    delay = this.pollInterval; // sending resets the poll back-off
                    PacketIo.addTraffic(100 + 28);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Content-Type", "applicaton/binary");
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(this.pendingPacket.length + 4));

                    DataOutputStream output = httpConnection.openDataOutputStream();
                    this.writePendingPacket(output);
                    output.close();
                } else {
                    // idle polls back off up to the maximum interval
                    if ((delay = delay * 3L / 2L) > this.maxPollInterval) {
                        delay = this.maxPollInterval;
                    }

                    PacketIo.addTraffic(28 + 36);

                    httpConnection.setRequestMethod("GET");
                }

                DataInputStream input = httpConnection.openDataInputStream();
                // The first byte of the reply is the number of packets that follow; at end of
                // stream read returns -1 and the loop does not run.
                for (int count = input.read(); count-- > 0; ) {
                    this.readPacket(input);
                    // Any incoming packet brings polling back to the short interval.
                    delay = this.pollInterval;
                }
                input.close();
                httpConnection.close();

                // Without any received data, polling gives up 30 seconds after the connect.
                if (!receivedData && System.currentTimeMillis() > this.connectDeadline) {
                    throw new IOException("Connection Timeout");
                }


                sleepUntil = System.currentTimeMillis();
            }
        } catch (Exception e) {
            this.shutdown(e);
        }
    }

    public final void readPacket(DataInputStream s) throws IOException {
        // '.' is a keep-alive that only refreshes the timestamp; 'C' and 'M' end the connection by
        // throwing.
        int id = s.read();
        PacketIo.touchTimestamp();
        if (id == '.')
            return;
        if (id == 'C') { // server sided termination
            throw new IOException("Server sided Termination");
        }
        if (id == 'M') { // maintenance mode
            throw new IOException("MAINTENANCE");
        }

        // Without a session key the raw stream is read directly; otherwise PacketIo returns a
        // decoded stream for this packet.
        boolean b = this.sessionKey == null;
        DataInputStream in = b ? s : PacketIo.readPacket(id, s, this.sessionKey, this.joca);
        receivedData = true;
        if (!hasReceivedAnything) {
            Preferences.setValue("network.hasReceivedAnything", "true", true);
            hasReceivedAnything = true;
        }
        String name = in.readUTF();
        if (b) {
            // Traffic for plain packets is estimated here from the name length.
            PacketIo.addTraffic(3 + name.length() * 2);
        }
        Hashtable fields = PacketIo.readHashtable(in, this.sessionKey);

        // Fields other than "true" or "false" leave the poll intervals unchanged.
        if ("true".equals(fields.get("fastPoll"))) {
            this.pollInterval = 1500;
            this.maxPollInterval = 30000;
        } else if ("false".equals(fields.get("fastPoll"))) {
            this.pollInterval = 4000;
            this.maxPollInterval = 150000;
        }

        byte[] body = new byte[in.readInt()];
        if (b) {
            body = PacketIo.readFully(in, body.length, this.joca);
        } else {
            in.readFully(body);
        }
        PacketIo.touchTimestamp();

        this.joca.setProgress(100, 0, 0);
        try {
            // Only the per-packet wrapper is closed; the shared connection stream stays open.
            if (!in.equals(s))
                in.close();
            // Handler exceptions are printed and not rethrown, so a bad packet does not end the
            // read loop.
            this.joca.handlePacket((char) id, name, fields, body);
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    public final void runSocketWriter() {
        try {
            PacketIo.resetState();
            long lastPing = 0;

            int i;
            while (true) {
                i = 0;
                while (!this.closed && this.error == null && !GameCanvas.longSession) {
                    if (this.pendingPacket == null) {
                        // Every fifth idle pass, about every 500 ms, a ping goes out if the last
                        // one is older than half the timeout; with 30000 that is every 15 seconds.
                        if (++i % 5 == 0) {
                            long time = System.currentTimeMillis();
                            if (time - lastPing > this.timeout / 2) {
                                lastPing = PacketIo.writePing(this.output);
                            }
                            Utils.sleep(100);
                            long lastTimestamp;
                            // With timeout 10000 and the last packet 12 seconds old, the session
                            // is flagged as stalled and PacketIo is set offline, which ends this
                            // loop.
                            if (this.timeout < 30000 &&
                                    (lastTimestamp = PacketIo.getLastTimestamp()) > 0 &&
                                    time - lastTimestamp > this.timeout) {
                                GameCanvas.longSession = true;
                                PacketIo.setOffline(true);
                            }
                        } else {
                            Utils.sleep(100);
                        }
                        continue;
                    }
                    if (this.pendingPacket != null) {
                        this.writePendingPacket(this.output);
                        this.output.flush();
                        // A written frame counts as traffic, so the ping clock restarts.
                        lastPing = System.currentTimeMillis();
                        i = 0;
                    }
                }
                // A stall is raised as an exception so shutdown reports it as the error.
                if (GameCanvas.longSession) { // timeout
                    throw new RuntimeException("Verbindungs-Timeout");
                }
                this.shutdown(null);
                break;
            }
        } catch (Exception e) {
            this.shutdown(e);
        }
    }

    public final void setTimeout(int n) {
        // Values outside 2001..69999 fall back to 30000: 5000 stays 5000, while 2000 or 70000
        // become 30000.
        this.timeout = n > 2000 && n < 70000 ? n : 30000;
    }
}
