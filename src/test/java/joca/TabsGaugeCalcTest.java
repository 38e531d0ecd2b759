package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The form items page: a tab opens the page of its entry, a gauge holds its
 * value, and calc shows a value computed from a form field.
 */
public class TabsGaugeCalcTest extends SiteTest {
    @Test
    public void tabOpensItsPageGaugeShowsAndCalcFollowsTheField() throws Exception {
        phone.open("All form items");
        phone.waitForTitle("Form items");

        Object gauge = phone.itemObject("A gauge");
        assertEquals("3/10", phone.get(gauge, "level") + "/" + phone.get(gauge, "max"));
        // 3 pieces for 7,50 is 2,50 each, so 4 pieces give 10,00.
        assertEquals("Price for 3 pieces 7,50", phone.item("Price for"));
        phone.focus("Quantity");
        // One clear removes the single digit 3.
        phone.key(-8); // clear
        phone.typeText("4");
        assertEquals("Price for 4 pieces 10,00", phone.item("Price for"));

        phone.focus("Items", 1); // up to the tab, showing the label of its entry
        Object text = phone.get(phone.itemObject("Items"), "textBounds");
        int width = ((Integer) phone.call(phone.canvas(), "getWidth")).intValue();
        // The tab's text must end within the canvas width.
        assertTrue(((Integer) phone.get(text, "x")).intValue() + ((Integer) phone.get(text, "width")).intValue() <= width);
        // RIGHT on the tab moves it to the next entry, which shows "Images".
        phone.press(5); // Canvas.RIGHT
        assertEquals("Images", phone.item("Images"));
        phone.press(8); // Canvas.FIRE
        phone.waitForTitle("Images");
        assertNotNull(server.waitForLog("recv G /demo/images", 1000));
    }
}
