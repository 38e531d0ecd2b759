package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch: a tap opens a link, a drag scrolls the page, a swipe moves the tabs,
 * a tap on a soft key presses it.
 */
public class TouchTest extends SiteTest {
    @Test
    public void tapOpensDragScrollsSwipeMovesTabs() throws Exception {
        // Dragging 60 px upward in four steps scrolls the page down.
        phone.drag(80, 150, 80, 90);
        assertTrue(((Integer) phone.get(phone.screen(), "scrollOffset")).intValue() > 0);

        phone.tapItem("All form items");
        phone.waitForTitle("Form items");
        phone.focus("Items"); // brings the tab into view
        Object tab = phone.itemObject("Items");
        int y = phone.itemY("Items");
        // A 50 px leftward swipe on the tab row moves the tab from entry 0 to entry 1.
        phone.drag(150, y, 100, y);
        assertEquals(Integer.valueOf(1), phone.get(tab, "selectedIdx"));

        int width = ((Integer) phone.call(phone.canvas(), "getWidth")).intValue();
        int height = ((Integer) phone.call(phone.canvas(), "getHeight")).intValue();
        phone.tap(width - 10, height - 5); // the right soft key: "Start"
        phone.waitForTitle("Joca stand-in");
    }
}
