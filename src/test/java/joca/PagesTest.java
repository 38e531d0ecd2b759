/*
 * Drives the site's pages through the phone and server fields of the base class. Each test reads
 * the server log lines of the form "recv" plus a letter and a path: G when a page is fetched, N
 * when the server is only told, C on exit. Most tests take server.logSize() before a step, so the
 * log search covers only the lines logged after it.
 */
package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * Pages of the stand-in site: links and soft keys, sub-pages, back and the
 * history, dropped pages, follow-ups, properties, a page in the client and
 * URLs for the phone.
 */
public class PagesTest extends SiteTest {
    @Test
    public void linksAndSoftKeysOpenPages() throws Exception {
        phone.open("All form items");
        phone.waitForTitle("Form items");
        phone.key(-7); // rsk "Start"
        phone.waitForTitle("Joca stand-in");
        // the start page was kept: the server is only told
        assertNotNull(server.waitForLog("recv N /navigation/init/qeep", 1000));
    }

    @Test
    public void theClearKeyOfABlackBerryPressesTheSoftKeyOnce() throws Exception {
        // The platform is set on the running MIDlet's Config before any page is opened.
        phone.classOf("unnamed.Config").getField("platform").set(null, "rim");
        phone.open("All form items");
        phone.waitForTitle("Form items");
        int from = server.logSize();
        phone.key(-8); // as the rsk "Start"
        phone.waitForTitle("Joca stand-in");
        // After the wait the title is still the start page and no page is fetched, so the key
        // acted only once.
        Phone.sleep(500);
        assertEquals("Joca stand-in", phone.title());
        assertNull(server.waitForLog("recv G", from, 300));
    }

    @Test
    public void subPagesAndBackThroughTheHistory() throws Exception {
        phone.open("Sub-pages");
        phone.waitForTitle("Sub-pages");
        phone.open("First sub-page (by id)");
        phone.waitForTitle("First sub-page");
        phone.open("On to the second");
        phone.waitForTitle("Second sub-page");
        phone.key(-6); // lsk: back
        phone.waitForTitle("First sub-page");
        phone.open("Back to the main form");
        phone.waitForTitle("Sub-pages");
        phone.open("Second sub-page (by number)");
        phone.waitForTitle("Second sub-page");
        // Counts over the whole log, so the five steps through sub-pages and back must add no
        // further fetch of the page.
        int requests = 0;
        for (String line : server.getLog()) {
            requests += line.startsWith("recv G /demo/subpages") ? 1 : 0;
        }
        assertEquals("one request: the sub-pages come in it", 1, requests);
    }

    @Test
    public void backDropsThePageAndTellsTheServer() throws Exception {
        phone.open("All form items");
        phone.waitForTitle("Form items");
        phone.key(-6); // lsk "Back": /client/_back
        phone.waitForTitle("Joca stand-in");
        // The notification names the dropped page, so opening it again needs a new G fetch after
        // the log position below.
        assertNotNull(server.waitForLog("recv N /navigation/init/qeep {kill-0=/demo/items}", 1000));
        int from = server.logSize();
        phone.open("All form items");
        phone.waitForTitle("Form items");
        assertNotNull(server.waitForLog("recv G /demo/items", from, 1000));
    }

    @Test
    public void timeoutFollowsUpAndPropertySetsTheSessionTimeout() throws Exception {
        phone.open("Timeout and follow-up");
        phone.waitForTitle("Timeout");
        // The start page comes back with no key pressed: the timed page follows up by itself.
        phone.waitForTitle("Joca stand-in");
        phone.open("A property");
        phone.waitForTitle("Property");
        Object connection = phone.get("joca.Joca", "connection");
        // "A property" set the connection's timeout field to 10000 ms.
        assertEquals(Integer.valueOf(10000), phone.get(connection, "timeout"));
    }

    @Test
    public void pagesFromTheHistoryKeepAShortTimedSessionOpen() throws Exception {
        phone.open("A property"); // network.timeout 10000
        phone.waitForTitle("Property");
        phone.open("Start page");
        phone.waitForTitle("Joca stand-in");
        // Action 1 moves the focus up, and 8 selects the item.
        phone.focus("Sub-pages", 1); // up from "A property"
        phone.press(8);
        phone.waitForTitle("Sub-pages");
        // The loop runs 12 s, longer than the 10000 ms timeout, and each step is served from the
        // history with only an N notification.
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) { // each step only tells the server ('N')
            phone.open("First sub-page (by id)");
            phone.waitForTitle("First sub-page");
            phone.key(-6); // lsk: back
            phone.waitForTitle("Sub-pages");
            Phone.sleep(1000);
        }
        int from = server.logSize();
        phone.key(-6);
        phone.waitForTitle("Joca stand-in");
        phone.focus("All form items", 1);
        phone.press(8);
        phone.waitForTitle("Form items");
        // A G fetch still follows after the long stretch of history steps.
        assertNotNull(server.waitForLog("recv G /demo/items", from, 1000));
    }

    @Test
    public void aLaterTimedPageTakesTheTimerOver() throws Exception {
        phone.open("Timeout and follow-up");
        phone.waitForTitle("Timeout");
        phone.open("Go now");
        phone.waitForTitle("Joca stand-in");
        phone.open("Timeout and follow-up"); // while the first page's timer still waits
        phone.waitForTitle("Timeout");
        // Taken after the second timed page appears, so the count below covers only the follow-ups
        // from then on.
        int from = server.logSize();
        phone.waitForTitle("Joca stand-in");
        Phone.sleep(1500);
        int followUps = 0;
        for (String line : server.getLog().subList(from, server.logSize())) {
            followUps += line.startsWith("recv N /navigation/init/qeep") ? 1 : 0;
        }
        // Exactly one follow-up arrives in the 1500 ms after the start page: the earlier page's
        // timer does not also fire.
        assertEquals(1, followUps);
    }

    @Test
    public void aPageInTheClientReportsThePagesDroppedBeforeIt() throws Exception {
        phone.open("All form items");
        phone.waitForTitle("Form items");
        // the page in the client came before this one in the history
        ((Vector) phone.get("unnamed.PageNavigator", "history")).insertElementAt("/client/about", 1);
        int from = server.logSize();
        phone.key(-6); // lsk "Back"
        phone.waitForTitle("About");
        assertNotNull(server.waitForLog("recv N /client/about {kill-0=/demo/items}", from, 1000));
    }

    @Test
    public void pageInTheClientExternalUrlAndExit() throws Exception {
        phone.open("External site");
        // The external URL goes to platformRequest, which the phone records in its requests list.
        assertEquals("http://example.com/", phone.requests.get(0));
        int from = server.logSize();
        phone.open("About");
        phone.waitForTitle("About");
        // About is built in the client, so no G request arrives within 300 ms.
        assertNull(server.waitForLog("recv G", from, 300));
        phone.open("Exit");
        assertNotNull(server.waitForLog("recv C", from, 2000));
    }
}
