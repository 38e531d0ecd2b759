package joca;

import org.junit.After;
import org.junit.Before;

import standin.Server;

/**
 * Tests of jobs on the stand-in site: the server runs and the MIDlet shows
 * its start page.
 */
public abstract class SiteTest {
    protected Server server;
    protected Phone phone;

    @Before
    public void begin() throws Exception {
        // The server must run before the phone starts, or the connection issue screen comes up
        // instead.
        server = Server.create("--site", "stubs/site");
        server.start();
        phone = Phone.start();
        phone.waitForTitle("Joca stand-in");
    }

    @After
    public void end() {
        server.stop();
    }
}
