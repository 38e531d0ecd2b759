/*
 * Each test starts the test server with command-line options through serve, starts the phone
 * emulation, and waits on the server's log lines to see what the client sent and received. stop
 * runs after every test: it exits the MIDlet only while it is still the current one, then stops
 * the server.
 */
package joca;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.Server;

/**
 * The session with the stand-in server: by socket, by HTTP polling, with a
 * session key, and the server's maintenance answer.
 */
public class ConnectionTest {
    private Server server;
    private Phone phone;

    /**
     * The site directory is always passed first, followed by the test's own options.
     */
    private void serve(String... options) throws Exception {
        String[] args = new String[options.length + 2];
        args[0] = "--site";
        args[1] = "stubs/site";
        System.arraycopy(options, 0, args, 2, options.length);
        server = Server.create(args);
        server.start();
    }

    @After
    public void stop() {
        // The maintenance test ends the MIDlet itself, so exit is called only while it is still
        // the current one.
        if (phone != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("joca.Joca")) {
            phone.exit();
        }
        server.stop();
    }

    @Test
    public void bySocketTheOpeningMessageComesAndTheStartPageShows() throws Exception {
        serve();
        phone = Phone.start();
        phone.waitForTitle("Joca stand-in");
        String open = server.waitForLog("recv O ", 1000);
        assertTrue(open, open.contains("cache-count=0") && open.contains("deviceKey=") && open.contains("lang=en"));
        assertNotNull(server.waitForLog("recv G /navigation/init/qeep", 1000));
        assertNotNull(server.waitForLog("session open socket-", 1000));
    }

    @Test
    public void whenTheSocketFailsHttpPollingBringsTheStartPage() throws Exception {
        // Per the test name, port -1 makes the socket fail, so the log should show an HTTP
        // session.
        serve("--port", "-1");
        phone = Phone.start();
        phone.waitForTitle("Joca stand-in");
        assertNotNull(server.waitForLog("session open http-", 1000));
        assertNotNull(server.waitForLog("recv G /navigation/init/qeep", 1000));
        // idle, the client polls on
        assertNotNull(server.waitForLog("answered 0", 10000));
    }

    @Test
    public void withASessionKeyPagesComePacked() throws Exception {
        // The phone starts before any server is running, so the first attempt ends on the
        // connection issue screen.
        phone = Phone.start();
        phone.waitForTitle("Connection issue");
        // The session key is stored in Preferences by reflection before the server is started with
        // the same key; -7 then retries the connection.
        phone.call(phone.classOf("unnamed.Preferences"), "setValue", "network.sessionKey", "a1b2c3d4e5", Boolean.TRUE);
        serve("--key", "a1b2c3d4e5");
        phone.key(-7); // retry
        phone.waitForTitle("Joca stand-in");
        assertNotNull(server.waitForLog("send P /navigation/init/qeep", 1000));
        assertNotNull(server.waitForLog("recv G /navigation/init/qeep", 1000));
    }

    @Test
    public void maintenanceShowsItsScreenAndCloseEndsTheMidlet() throws Exception {
        serve("--maintenance");
        phone = Phone.start();
        phone.waitForTitle("Connection issue");
        assertTrue(phone.texts().toString(), phone.texts().get(0).contains("maintenance"));
        // After the close key, the test waits until the current MIDlet is no longer the app's
        // class.
        phone.key(-6); // left soft key: close
        phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok(Phone p) {
                return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("joca.Joca");
            }
        });
    }
}
