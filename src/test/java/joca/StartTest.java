package joca;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Server;

/**
 * The start: with no server the connection issue screen comes up; once the
 * server runs, retry connects and shows the start page.
 */
public class StartTest {
    @Test
    public void noServerShowsTheConnectionIssueScreenAndRetryConnects() throws Exception {
        // No server is running yet, so the first connection fails.
        Phone phone = Phone.start();
        phone.waitForTitle("Connection issue");
        assertTrue(phone.texts().toString(), phone.texts().get(0).contains("no connection to the server"));

        Server server = Server.create("--site", "stubs/site");
        server.start();
        // finally stops the server even when a wait or assertion fails.
        try {
            phone.key(-7); // right soft key: retry
            phone.waitForTitle("Joca stand-in");
            assertNotNull(server.waitForLog("recv O ", 1000));
        } finally {
            server.stop();
        }
    }
}
