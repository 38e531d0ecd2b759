package joca;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A server message is shown on top of the screen; a tap on it opens its URL.
 */
public class ServerMessageTest extends SiteTest {
    @Test
    public void messageShowsAndATapOpensItsUrl() throws Exception {
        phone.open("Server message");
        final Object toast = phone.get(phone.canvas(), "messageBox");
        phone.waitFor("the message down", new Phone.Check() {
            public boolean ok(Phone p) {
                return Boolean.TRUE.equals(p.call(toast, "isVisible")) && ((Integer) p.get(toast, "offset")).intValue() == 0;
            }
        });
        assertEquals("A message from the stand-in server. Tap it to see the images page.",
                phone.get(phone.get(toast, "wrappedText"), "text"));
        int width = ((Integer) phone.call(phone.canvas(), "getWidth")).intValue();
        phone.tap(width - 10, 10);
        phone.waitForTitle("Images");
    }
}
