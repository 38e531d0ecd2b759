/*
 * Opens a connection, or the input of one, in a worker thread while the calling thread waits up to
 * a time limit. await starts the thread and waits on this object's monitor. run stores the opened
 * object or the failure under the same lock and wakes the waiter. If the time runs out first, the
 * caller gets an IOException and the abandoned flag makes the worker close whatever it opens
 * later.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * Opens a connection, or the input of one, within a time limit: the opening
 * runs in a thread of its own that is given up when the time is over.
 */
public final class ConnectionFactory implements Runnable {
    private final String url;
    private final Connection connection;
    private Object result;
    private Exception error;
    private boolean abandoned;

    ConnectionFactory(String url, Connection connection) {
        this.url = url;
        this.connection = connection;
    }

    public static Connection open(String url, int timeoutMs) throws IOException {
        // A null connection makes run() open the URL itself rather than an input stream.
        return (Connection) new ConnectionFactory(url, null).await(timeoutMs);
    }

    final synchronized Object await(int timeoutMs) throws IOException {
        new Thread(this).start();
        long end = System.currentTimeMillis() + timeoutMs;
        // The wait time is recomputed after each wakeup, so an early wakeup only waits for what is
        // left: with a 5000 ms limit and a wakeup at 2000 ms, it waits 3000 ms more.
        for (long left = timeoutMs; result == null && error == null && left > 0; left = end - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (error instanceof IOException) {
            throw (IOException) error;
        } else if (error != null) {
            throw (RuntimeException) error;
        } else if (result == null) {
            // This is set while the lock is held, so a result stored later is seen as abandoned by
            // run().
            abandoned = true;
            throw new IOException("Timeout: " + (url != null ? url : "input"));
        }
        return result;
    }

    public final void run() {
        Object opened = null;
        Exception failure = null;
        try {
            opened = connection == null ? (Object) Connector.open(url) : ((InputConnection) connection).openInputStream();
        } catch (Exception e) {
            failure = e;
        }
        synchronized (this) {
            result = opened;
            error = failure;
            notifyAll();
            // The waiter took the result, or nothing was opened, so there is nothing to close.
            if (!abandoned || opened == null) {
                return;
            }
        }
        // opened too late: nobody takes it
        try {
            if (opened instanceof Connection) {
                ((Connection) opened).close();
            } else {
                ((InputStream) opened).close();
            }
        } catch (IOException e) {
            ErrorLog.logError(e.getMessage(), e);
        }
    }
}
