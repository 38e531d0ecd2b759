/*
 * Part of the stand-in for the platform's server (see Server.java).
 *
 * One client session: a socket connection, or one socketproxy session id
 * over HTTP. Holds what the client has cached (so tagged images are not
 * sent twice), the game, and where the server's messages go: straight to
 * the socket, or into a queue handed out with the next HTTP answer.
 */
package standin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Session {
    final String id;
    /** The socket's output, or null for an HTTP session. */
    final DataOutputStream socketOut;
    /** Server messages waiting for the next HTTP answer. */
    private final List<byte[]> queue = new ArrayList<byte[]>();

    /** Client messages received so far (pings not counted). */
    int received;
    /** True once 'C' went either way (or 'M' was sent). */
    boolean ended;
    /** Cache key (image "url?w=.." or the tile set's name) -> tag the client holds it with. */
    final Map<String, String> cachedTags = new HashMap<String, String>();
    final Game game = new Game();

    Session(String id, DataOutputStream socketOut) {
        this.id = id;
        this.socketOut = socketOut;
    }

    /** Writes a framed message to the socket, or queues it for the next HTTP answer. */
    synchronized void deliver(byte[] frame) throws IOException {
        if (socketOut != null) {
            socketOut.write(frame);
            socketOut.flush();
        } else {
            queue.add(frame);
        }
    }

    /** Takes up to max queued frames (an HTTP answer holds at most 255). */
    synchronized List<byte[]> take(int max) {
        List<byte[]> out = new ArrayList<byte[]>();
        while (!queue.isEmpty() && out.size() < max) {
            out.add(queue.remove(0));
        }
        return out;
    }

    /** Notes cache-count / cache-path-<i> / cache-date-<i> fields ('O', 'N'). */
    void noteCache(Map<String, String> fields) {
        String count = fields.get("cache-count");
        if (count == null) {
            return;
        }
        int n;
        try {
            n = Integer.parseInt(count.trim());
        } catch (NumberFormatException e) {
            return;
        }
        for (int i = 0; i < n; i++) {
            String path = fields.get("cache-path-" + i);
            String date = fields.get("cache-date-" + i);
            if (path != null && date != null) {
                cachedTags.put(path, date);
            }
        }
    }
}
