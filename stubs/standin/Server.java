/*
 * A stand-in for the platform's server, which cannot be had.
 *
 * It speaks the Joca wire (unnamed/Environment, unnamed/PacketIo) on a plain
 * socket and over HTTP (the socketproxy polling), serves jcl pages and images
 * from plain files (stubs/site), answers form posts with a page listing the
 * fields, sends a server message on /msg and plays a small two-level game on
 * /game. It is not the real server: nothing is stored, nothing is checked
 * but the few game answers. It listens on 127.0.0.1 only.
 *
 *   java -cp <classes> standin.Server [--port 7070] [--http-port 7080]
 *        [--key <hex>] [--site stubs/site] [--maintenance]
 *        [--close-after <n>] [--log <file>]
 *
 * Log lines (stdout, the --log file, and getLog() for tests in the same JVM):
 *   session open <id> <how>       session close <id> <why>
 *   recv <id> <name> {k=v, ...} body=<n>     (keys sorted)
 *   send <id> <name> {k=v, ...} body=<n>     send C | send M | send .
 *   ping                          note ... | warn ... | error ...
 */
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Server {

    /** The options of main, also usable from a test. */
    public static final class Options {
        /** Socket port; 0 = any free port, negative = no socket listener. */
        public int port = 7070;
        /** HTTP port; 0 = any free port, negative = no HTTP listener. */
        public int httpPort = 7080;
        /** Session key as hex (the client's network.sessionKey), or null for none. */
        public String key;
        public File site = new File("stubs/site");
        /** Answer every new session at once with 'M'. */
        public boolean maintenance;
        /** Send 'C' after this many client messages of a session (0 = never). */
        public int closeAfter;
        /** Also append the log to this file. */
        public File log;

        public static Options parse(String... args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                if (a.equals("--maintenance")) {
                    o.maintenance = true;
                } else if (a.equals("--help") || a.equals("-h")) {
                    throw new IllegalArgumentException(USAGE);
                } else if (i + 1 < args.length && a.startsWith("--")) {
                    String v = args[++i];
                    if (a.equals("--port")) {
                        o.port = Integer.parseInt(v);
                    } else if (a.equals("--http-port")) {
                        o.httpPort = Integer.parseInt(v);
                    } else if (a.equals("--key")) {
                        o.key = v;
                    } else if (a.equals("--site")) {
                        o.site = new File(v);
                    } else if (a.equals("--close-after")) {
                        o.closeAfter = Integer.parseInt(v);
                    } else if (a.equals("--log")) {
                        o.log = new File(v);
                    } else {
                        throw new IllegalArgumentException("unknown option " + a + "\n" + USAGE);
                    }
                } else {
                    throw new IllegalArgumentException("bad argument " + a + "\n" + USAGE);
                }
            }
            return o;
        }
    }

    static final String USAGE = "usage: standin.Server [--port 7070] [--http-port 7080] [--key <hex>]"
            + " [--site stubs/site] [--maintenance] [--close-after <n>] [--log <file>]";
    static final String PROXY_PREFIX = "/Joca-JCL-Handler/socketproxy/";
    /** Longest client message accepted. */
    static final int MAX_MESSAGE = 4 * 1024 * 1024;

    private final Options options;
    private final byte[] key;
    private final Site site;

    private final List<String> lines = new ArrayList<String>();
    private PrintWriter logFile;

    private ServerSocket serverSocket;
    private HttpServer httpServer;
    private ExecutorService httpThreads;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Map<String, Session> httpSessions = new HashMap<String, Session>();
    private int socketCount;
    private volatile boolean running;

    public Server(Options options) {
        this.options = options;
        this.key = Message.keyFromHex(options.key);
        this.site = new Site(options.site);
    }

    /** A server from main's arguments. */
    public static Server create(String... args) {
        return new Server(Options.parse(args));
    }

    public static void main(String[] args) throws Exception {
        Server server;
        try {
            server = create(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        server.start();
        final Server s = server;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.stop();
            }
        });
    }

    // ---------------------------------------------------------------- life

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        if (options.log != null) {
            logFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(options.log, true), "UTF-8"), true);
        }
        if (!options.site.isDirectory()) {
            log("warn site folder " + options.site.getAbsolutePath() + " not found");
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        running = true;
        if (options.port >= 0) {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(local, options.port));
            Thread accept = new Thread(new Runnable() {
                public void run() {
                    acceptLoop();
                }
            }, "standin-accept");
            accept.setDaemon(true);
            accept.start();
        }
        if (options.httpPort >= 0) {
            httpServer = HttpServer.create(new InetSocketAddress(local, options.httpPort), 16);
            httpThreads = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "standin-http");
                    t.setDaemon(true);
                    return t;
                }
            });
            httpServer.setExecutor(httpThreads);
            httpServer.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    serveHttp(exchange);
                }
            });
            httpServer.start();
        }
        log("note stand-in server on 127.0.0.1 socket " + getPort() + " http " + getHttpPort()
                + " key " + (key == null ? "none" : "set") + " site " + options.site.getPath()
                + (options.maintenance ? " maintenance" : "")
                + (options.closeAfter > 0 ? " close-after " + options.closeAfter : ""));
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpThreads.shutdownNow();
        }
        log("note stopped");
        if (logFile != null) {
            logFile.close();
            logFile = null;
        }
    }

    /** The socket port listened on (the real one when 0 was asked), or -1. */
    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** The HTTP port listened on (the real one when 0 was asked), or -1. */
    public int getHttpPort() {
        return httpServer == null ? -1 : httpServer.getAddress().getPort();
    }

    // ----------------------------------------------------------------- log

    void log(String line) {
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
        System.out.println(line);
        PrintWriter f = logFile;
        if (f != null) {
            synchronized (f) {
                f.println(line);
            }
        }
    }

    /** A copy of the log lines so far. */
    public List<String> getLog() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    /** The number of log lines so far (to wait only for later lines). */
    public int logSize() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** The first log line containing the text, waiting up to timeoutMs for it; null if none came. */
    public String waitForLog(String text, long timeoutMs) throws InterruptedException {
        return waitForLog(text, 0, timeoutMs);
    }

    /** Like waitForLog(text, timeoutMs), looking only at the lines from index on. */
    public String waitForLog(String text, int from, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            int i = Math.max(0, from);
            while (true) {
                for (; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    // -------------------------------------------------------------- socket

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    log("error accept: " + e);
                }
                return;
            }
            final String id;
            synchronized (this) {
                id = "socket-" + (++socketCount);
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serveSocket(id, socket);
                }
            }, "standin-" + id);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serveSocket(String id, Socket socket) {
        sockets.add(socket);
        String why = "client closed";
        Session session = null;
        try {
            socket.setTcpNoDelay(true);
            session = new Session(id, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
            log("session open " + id + " socket " + socket.getRemoteSocketAddress());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            if (options.maintenance) {
                send(session, Message.single(Message.MAINTENANCE));
                session.ended = true;
                why = "maintenance";
            }
            while (!session.ended) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (length == 0) {
                    log("ping");
                    send(session, Message.single(Message.KEEP_ALIVE));
                    continue;
                }
                if (length < 0 || length > MAX_MESSAGE) {
                    log("error " + id + " bad message length " + length);
                    why = "bad message length";
                    break;
                }
                byte[] raw = new byte[length];
                in.readFully(raw);
                Message m;
                try {
                    m = Message.decode(raw, key);
                } catch (IOException e) {
                    log("error " + id + " unreadable message of " + length + " bytes (session key?): " + e.getMessage());
                    continue;
                }
                handle(session, m);
                if (session.ended) {
                    why = m.id == 'C' ? "client sent C" : "server sent C";
                }
            }
            if (session.ended && !why.equals("client sent C")) {
                drain(socket, in);
            }
        } catch (SocketException e) {
            why = running ? "socket: " + e.getMessage() : "server stopped";
        } catch (IOException e) {
            why = "error: " + e;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
            sockets.remove(socket);
            log("session close " + id + " " + why);
        }
    }

    /** After 'C' or 'M': let the client read it, reading what it still sends until it closes. */
    private static void drain(Socket socket, InputStream in) {
        try {
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            byte[] buffer = new byte[1024];
            while (in.read(buffer) >= 0) {
                // discard
            }
        } catch (SocketTimeoutException e) {
            // the client kept it open: close it now
        } catch (IOException e) {
            // closed
        }
    }

    // ---------------------------------------------------------------- http

    private void serveHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/connectionTest/") || path.equals("/connectionTest")) {
                drainBody(exchange);
                answer(exchange, 200, "OK\n".getBytes("UTF-8"), "text/plain");
            } else if (path.startsWith(PROXY_PREFIX)) {
                serveProxy(exchange, path.substring(PROXY_PREFIX.length()));
            } else {
                drainBody(exchange);
                answer(exchange, 404, ("no such path: " + path + "\n").getBytes("UTF-8"), "text/plain");
            }
        } catch (IOException e) {
            log("error http: " + e);
            throw e;
        } catch (RuntimeException e) {
            log("error http: " + e);
            answer(exchange, 500, (e + "\n").getBytes("UTF-8"), "text/plain");
        } finally {
            exchange.close();
        }
    }

    /** One poll: "<sessionId>/s<n>" (with a key) or "<sessionId>/p<n>" (without). */
    private void serveProxy(HttpExchange exchange, String rest) throws IOException {
        int slash = rest.indexOf('/');
        if (slash <= 0 || slash == rest.length() - 1) {
            drainBody(exchange);
            answer(exchange, 404, "expected <sessionId>/s<n> or /p<n>\n".getBytes("UTF-8"), "text/plain");
            return;
        }
        String sid = rest.substring(0, slash);
        char mode = rest.charAt(slash + 1);
        byte[] posted = readBody(exchange);

        Session session;
        boolean fresh = false;
        synchronized (httpSessions) {
            session = httpSessions.get(sid);
            if (session == null) {
                session = new Session("http-" + sid, null);
                httpSessions.put(sid, session);
                fresh = true;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (session) {
            if (fresh) {
                log("session open " + session.id + " http");
                if ((mode == 's') != (key != null)) {
                    log("warn " + session.id + " polls /" + mode + " but the server has "
                            + (key == null ? "no session key" : "a session key"));
                }
                if (options.maintenance) {
                    send(session, Message.single(Message.MAINTENANCE));
                    session.ended = true;
                    log("session close " + session.id + " maintenance");
                }
            } else if (session.ended) {
                // an ended session gets the same answer again
                send(session, Message.single(options.maintenance ? Message.MAINTENANCE : Message.CLOSE));
            }
            if (!session.ended && posted.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(posted));
                int length = in.readInt();
                if (length == 0) {
                    log("ping");
                    send(session, Message.single(Message.KEEP_ALIVE));
                } else if (length < 0 || length > posted.length - 4) {
                    log("error " + session.id + " bad message length " + length + " in a POST of " + posted.length + " bytes");
                } else {
                    byte[] raw = new byte[length];
                    in.readFully(raw);
                    try {
                        Message m = Message.decode(raw, key);
                        handle(session, m);
                        if (session.ended) {
                            log("session close " + session.id + (m.id == 'C' ? " client sent C" : " server sent C"));
                        }
                    } catch (IOException e) {
                        log("error " + session.id + " unreadable message of " + length + " bytes (session key?): " + e.getMessage());
                    }
                }
            }
            List<byte[]> frames = session.take(255);
            if (posted.length == 0) {
                log("poll " + session.id + " " + rest.substring(slash + 1) + "?" + exchange.getRequestURI().getQuery()
                        + " answered " + frames.size());
            }
            out.write(frames.size());
            for (byte[] f : frames) {
                out.write(f);
            }
        }
        answer(exchange, 200, out.toByteArray(), "application/octet-stream");
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_MESSAGE + 4) {
                throw new IOException("POST too large");
            }
        }
        return out.toByteArray();
    }

    private static void drainBody(HttpExchange exchange) throws IOException {
        readBody(exchange);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    // ------------------------------------------------------------ messages

    /** Logs and delivers one server message. */
    private void send(Session session, Message m) throws IOException {
        log("send " + m.describe());
        session.deliver(m.frame(key));
    }

    /** Answers one client message. */
    private void handle(Session session, Message m) throws IOException {
        log("recv " + m.describe());
        session.received++;
        try {
            switch (m.id) {
                case 'O':
                    session.noteCache(m.fields);
                    break;
                case 'G':
                    getPage(session, m);
                    break;
                case 'P':
                    post(session, m);
                    break;
                case 'N':
                    session.noteCache(m.fields);
                    send(session, Message.single(Message.KEEP_ALIVE)); // the client waits for an answer
                    break;
                case 't':
                    sendAll(session, session.game.answer(m));
                    break;
                case 'x':
                    sendAll(session, session.game.giveUp());
                    break;
                case 'k':
                    sendAll(session, session.game.key(m));
                    break;
                case 'C':
                    session.ended = true;
                    return;
                default:
                    log("warn " + session.id + " unknown message id '" + m.id + "'");
            }
        } catch (IOException e) {
            if (session.socketOut != null) {
                throw e; // the socket broke
            }
            log("error " + session.id + " " + e);
        } catch (RuntimeException e) {
            log("error " + session.id + " " + e);
        }
        if (options.closeAfter > 0 && session.received == options.closeAfter && !session.ended) {
            send(session, Message.single(Message.CLOSE));
            session.ended = true;
        }
    }

    private void sendAll(Session session, List<Message> messages) throws IOException {
        for (Message m : messages) {
            send(session, m);
        }
    }

    private void getPage(Session session, Message m) throws IOException {
        String url = Site.stripFragment(m.name);
        if (url.length() == 0 || url.equals("/")) {
            url = Site.START_PAGE;
        }
        if (url.equals("/game")) {
            boolean cached = Game.TILES_TAG.equals(session.cachedTags.get(Game.TILES_CACHE_NAME));
            if (cached) {
                log("note " + session.id + " tile set cached by the client, sent without its image");
            }
            sendAll(session, session.game.start(cached));
            return;
        }
        if (url.equals("/msg")) {
            sendPage(session, Site.START_PAGE, null);
            Map<String, String> f = new LinkedHashMap<String, String>();
            f.put("text", "A message from the stand-in server. Tap it to see the images page.");
            f.put("time", "6000");
            send(session, new Message('S', "/demo/images", f, null));
            return;
        }
        sendPage(session, url, null);
    }

    private void post(Session session, Message m) throws IOException {
        String path = Site.stripFragment(m.name);
        sendPage(session, path, Site.postResultPage(path, m.fields, m.body));
    }

    /**
     * Sends a page ('D', or 'P' packed with a session key) and then its
     * images; jcl null = the site's file for the URL.
     */
    private void sendPage(Session session, String url, byte[] jcl) throws IOException {
        if (jcl == null) {
            jcl = site.readPage(url);
            if (jcl == null) {
                log("warn " + session.id + " no page " + url + " in the site");
                jcl = Site.errorPage(url, "The stand-in server has no page at");
            }
        }
        List<Site.ImageRef> refs;
        try {
            refs = Site.findImages(url, jcl);
        } catch (Exception e) {
            log("warn " + session.id + " page " + url + " is not valid jcl: " + e.getMessage());
            jcl = Site.errorPage(url, "Not valid jcl: " + e.getMessage());
            refs = new ArrayList<Site.ImageRef>(); // a generated page has no images
        }

        List<Message> images = new ArrayList<Message>();
        Set<String> sent = new HashSet<String>();
        for (Site.ImageRef ref : refs) {
            String imageKey = ref.key();
            if (!sent.add(imageKey)) {
                continue;
            }
            if (ref.tag != null && ref.tag.equals(session.cachedTags.get(imageKey))) {
                log("note " + session.id + " image " + imageKey + " cached by the client with tag " + ref.tag + ", not sent");
                continue;
            }
            byte[] data = ref.url.startsWith("/") ? site.readImage(ref.url) : null;
            if (data == null) {
                log("warn " + session.id + " no image file for " + ref.url + ", left out");
                continue;
            }
            Map<String, String> f = new LinkedHashMap<String, String>();
            f.put("w", ref.w);
            if (ref.tag != null) {
                f.put("tag", ref.tag);
                session.cachedTags.put(imageKey, ref.tag);
            }
            images.add(new Message('I', ref.url, f, data));
        }

        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("imgCnt", String.valueOf(images.size()));
        f.put("contentTypeBitmask", "1");
        f.put("fastPoll", "false");
        send(session, new Message(key == null ? 'D' : 'P', url, f, jcl));
        sendAll(session, images);
    }
}
