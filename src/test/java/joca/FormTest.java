/*
 * Uses the phone and server from SiteTest to open pages of the test site, type and choose with
 * simulated keys, and check the screen and the server's log of posts. The first test also restarts
 * the phone to see which values were kept. The last one clears the emulator's record of sent SMS
 * before ordering.
 */
package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Forms: text typed on the keypad and the keyboard, choices, validation, the
 * post and its answer, values kept for the next time, and the order SMS.
 */
public class FormTest extends SiteTest {
    /**
     * Reads the field's text by reflection from the item with that label.
     */
    private String text(String label) {
        return (String) phone.call(phone.itemObject(label), "getText");
    }

    @Test
    public void typedAndChosenValuesArePostedAndKeptOnesComeBack() throws Exception {
        phone.open("Form post");
        phone.waitForTitle("Form post");
        phone.focus("Name");
        // On the keypad, 5 gives j, 666 gives o and 33 gives e; the delete soft key then removes
        // the e and 33 types it again, so the test checks that deleting and retyping still gives
        // joe.
        phone.typeText("566633"); // multi-tap within the tap time: j, m n o, d e
        phone.key(-6); // the delete soft key
        phone.typeText("33");
        assertEquals("joe", text("Name"));
        phone.focus("Drink");
        phone.press(5); // Canvas.RIGHT: the popup's next option
        phone.focus("Comment");
        phone.typeText("Hi");
        phone.focus("Nickname");
        phone.typeText("Kid");
        phone.focus("Keep the e-mail");
        // Code 8 is Canvas.FIRE, which ticks the focused check box.
        phone.press(8); // check it
        phone.focus("E-mail");
        phone.typeText("a@b.c");
        phone.open("Send");
        phone.waitForTitle("Received /demo/submit/result");
        String post = server.waitForLog("recv P /demo/submit/result", 1000);
        // submitId and source are not typed; they come from the page and are checked among the
        // posted fields.
        for (String field : new String[] {"name=joe", "drink=coffee", "comment=Hi", "nick=Kid", "remember=true",
            "email=a@b.c", "submitId=send", "source=standin-site"}) {
            assertTrue(field + " in " + post, post.contains(field));
        }
        assertTrue(phone.texts().contains("name: joe"));

        phone.exit();
        // After a restart the nickname, e-mail and drink choice come back, but the name stays
        // empty.
        phone = Phone.restart();
        phone.waitForTitle("Joca stand-in");
        phone.open("Form post");
        phone.waitForTitle("Form post");
        assertEquals("Kid", text("Nickname"));
        assertEquals("a@b.c", text("E-mail"));
        assertEquals(Integer.valueOf(1), phone.get(phone.itemObject("Drink"), "selected"));
        assertEquals("", text("Name"));
    }

    @Test
    public void anEmptyRequiredFieldGivesTheInvalidDataScreen() throws Exception {
        phone.open("Form post");
        phone.waitForTitle("Form post");
        phone.open("Send");
        // Send with Name empty shows the message instead of posting; the last assertion checks
        // that the log holds no "recv P".
        phone.waitForTitle("Invalid data");
        assertEquals("Please fill in: Name", phone.texts().get(1));
        phone.key(-6); // close
        phone.waitForTitle("Form post");
        assertTrue(server.getLog().toString().indexOf("recv P") == -1);
    }

    @Test
    public void choicesByKeysAndTouch() throws Exception {
        phone.open("All form items");
        phone.waitForTitle("Form items");
        phone.focus("Radio buttons");
        Object radio = phone.itemObject("Radio buttons");
        // a tap on the first option
        Object screen = phone.screen();
        int i = phone.texts().indexOf(phone.item("Radio buttons"));
        // The tap is aimed at the content top plus the item's top, its content offset and half of
        // itemHeight, i.e. the middle of the first option's row.
        int y = ((Integer) phone.get(screen, "contentTop")).intValue() + ((Integer) phone.call(screen, "getItemTop", Integer.valueOf(i))).intValue()
                + ((Integer) phone.get(radio, "contentY")).intValue() + ((Integer) phone.get(radio, "itemHeight")).intValue() / 2;
        phone.tap(40, y);
        assertEquals(Integer.valueOf(0), phone.get(radio, "selected"));

        // Two DOWN presses from option 0 reach option 2, and FIRE selects it.
        phone.press(6); // Canvas.DOWN moves within the list
        phone.press(6);
        phone.press(8);
        assertEquals(Integer.valueOf(2), phone.get(radio, "selected"));
        // DOWN on the last option leaves the list and focuses the next item.
        phone.press(6); // on from the last option to the next item
        Object checks = phone.itemObject("Check boxes");
        assertEquals(checks, phone.call(phone.screen(), "getFocusedItem"));
        phone.press(8);
        assertEquals(Boolean.FALSE, ((boolean[]) phone.get(checks, "checked"))[0]);
        phone.focus("Popup");
        // Code 2 is Canvas.LEFT, which moves the popup back to option 0.
        phone.press(2); // Canvas.LEFT
        assertEquals(Integer.valueOf(0), phone.get(phone.itemObject("Popup"), "selected"));
    }

    @Test
    public void anOrderSendsItsSmsAndPostsThatItWasSent() throws Exception {
        // Clearing the list first means the check sees only this test's message.
        org.microemu.cldc.sms.Connection.SENT.clear();
        phone.open("Order by SMS");
        phone.waitForTitle("Order by SMS");
        phone.open("Order a wallpaper");
        phone.waitForTitle("Received /demo/order/result");
        assertEquals("[12345 ORDER wallpaper]", org.microemu.cldc.sms.Connection.SENT.toString());
        assertNotNull(server.waitForLog("smsSent=true", 1000));
    }
}
