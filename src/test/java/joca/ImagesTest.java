/*
 * Opens the image page and checks its item images, its title and top images, a moving GIF and a
 * tile's layout. It then ends the MIDlet and restarts it with its record stores kept. After the
 * restart it checks that the open request lists the cached photo with its tag, and that the page
 * still shows four images without the photo being sent again.
 */
package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Images come from the server to their items, animated GIFs move, and images
 * with a tag are kept in the record store and used again after a restart.
 */
public class ImagesTest extends SiteTest {
    /**
     * Reads each item's image field by index and skips nulls, so the list holds only the items
     * that show an image, in screen order.
     */
    private List<Object> images(Phone phone) {
        List<Object> result = new ArrayList<Object>();
        Object screen = phone.screen();
        for (int i = 0; i < ((Integer) phone.call(screen, "getItemCount")).intValue(); i++) {
            Object image = phone.get(phone.call(screen, "getItem", Integer.valueOf(i)), "image");
            if (image != null) {
                result.add(image);
            }
        }
        return result;
    }

    @Test
    public void imagesArriveGifsMoveAndTaggedImagesAreKeptAcrossARestart() throws Exception {
        phone.open("Images");
        phone.waitForTitle("Images");
        List<Object> images = images(phone);
        assertEquals(4, images.size()); // photo, GIF, tagged photo, a tile of the symbol strip
        assertNotNull(phone.get(phone.screen(), "titleImage"));
        assertNotNull(phone.get(phone.screen(), "topImage"));
        Object gif = images.get(1);
        assertEquals("unnamed.AnimatedImage", gif.getClass().getName());
        // Taken now and compared by identity after 400 ms: a different Image object means the
        // animation has moved to another frame.
        Object frame = phone.call(gif, "getImage");
        Phone.sleep(400);
        assertNotSame(frame, phone.call(gif, "getImage"));
        phone.focus("A link with a tile"); // its text right of its tile
        Object link = phone.itemObject("A link with a tile");
        int padding = ((Integer) phone.get("unnamed.Config", "padding")).intValue();
        // Worked case: padding 2, image width 64 and gridCols 4 give a content x of 2*2 + 64/4 =
        // 20, that is two paddings and one tile's width.
        assertEquals(2 * padding + ((Integer) phone.call(link, "getImageWidth")).intValue() / ((Integer) phone.get(link, "gridCols")).intValue(),
                ((Integer) phone.get(link, "contentX")).intValue());
        phone.exit();

        // The log position is taken before the restart, so the search below skips the open request
        // of the first start.
        int from = server.logSize();
        phone = Phone.restart();
        phone.waitForTitle("Joca stand-in");
        String open = server.waitForLog("recv O ", from, 1000);
        assertTrue(open, open.contains("cache-count=1") && open.contains("cache-path-0=/demo/photo.png?w=32")
                && open.contains("cache-date-0=v1"));
        phone.open("Images");
        phone.waitForTitle("Images");
        assertNotNull(server.waitForLog("cached by the client with tag v1, not sent", 1000));
        assertEquals(4, images(phone).size());
    }
}
