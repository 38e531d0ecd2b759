package joca;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A server message is shown on top of the screen; a tap on it opens its URL,
 * and it goes when its time is over.
 */
public class ServerMessageTest extends SiteTest {
    /**
     * messageBox is read before the wait, so the wait watches that one object.
     */
    private Object messageDown() {
        phone.open("Server message");
        final Object toast = phone.get(phone.canvas(), "messageBox");
        phone.waitFor("the message down", new Phone.Check() {
            public boolean ok(Phone p) {
                // offset 0 marks the message fully slid in. TRUE.equals also tolerates a null
                // result.
                return Boolean.TRUE.equals(p.call(toast, "isVisible")) && ((Integer) p.get(toast, "offset")).intValue() == 0;
            }
        });
        return toast;
    }

    @Test
    public void messageShowsAndATapOpensItsUrl() throws Exception {
        Object toast = messageDown();
        assertEquals("A message from the stand-in server. Tap it to see the images page.",
                phone.get(phone.get(toast, "wrappedText"), "text"));
        int width = ((Integer) phone.call(phone.canvas(), "getWidth")).intValue();
        phone.tap(width / 4, 10); // the start page's style puts the message in the middle
        phone.waitForTitle("Images");
    }

    @Test
    public void messageGoesWhenItsTimeIsOver() throws Exception {
        final Object toast = messageDown();
        phone.waitFor("the message gone", new Phone.Check() {
            public boolean ok(Phone p) {
                // FALSE.equals keeps waiting on a null result. The message's time has to end
                // within waitFor's 15 s.
                return Boolean.FALSE.equals(p.call(toast, "isVisible"));
            }
        });
    }
}
