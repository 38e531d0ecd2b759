package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Settings the program finds out while it runs are kept in the record store
 * and read back at the next start.
 */
public class SettingsTest {
    @Test
    public void touchScreenAndClearKeyAreKeptAcrossARestart() {
        // start() drops earlier record stores, so the labels begin at their defaults.
        Phone phone = Phone.start();
        phone.waitForTitle("Connection issue");
        assertEquals("Delete", phone.get("unnamed.Config", "deleteLabel"));
        phone.key(-8); // the clear key: the phone has one, no delete soft key is needed
        phone.tap(10, 10); // a touch: the phone has a touch screen
        phone.exit();

        // restart() keeps the stores, so both values can come only from what the first run saved.
        phone = Phone.restart();
        assertEquals(Boolean.TRUE, phone.get(phone.canvas(), "touchScreen"));
        assertNull(phone.get("unnamed.Config", "deleteLabel"));
    }
}
