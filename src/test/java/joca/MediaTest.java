package joca;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Manager;

import org.junit.Test;

/**
 * The media handler: the camera's snapshot goes into the form and to the
 * server; a player plays a sound of the client; a player that fails shows
 * the error, and its details through the info command.
 */
public class MediaTest extends SiteTest {
    /**
     * The screen must be the media handler and video must be active before Snap is pressed.
     */
    private void waitForTheCamera() {
        phone.waitFor("the camera's view", new Phone.Check() {
            public boolean ok(Phone p) {
                return p.screen().getClass().getName().equals("handler.Media") && Boolean.TRUE.equals(p.get("joca.Joca", "videoActive"));
            }
        });
    }

    @Test
    public void theSnapshotReachesTheServer() throws Exception {
        phone.open("Camera");
        phone.waitForTitle("Camera");
        phone.open("Open the camera");
        waitForTheCamera();
        phone.key(-7); // "Snap"
        phone.waitForTitle("Received /demo/media/upload");
        String post = server.waitForLog("recv P /demo/media/upload", 1000);
        // body=0 would mean an empty upload.
        assertTrue(post, post.contains("kind=photo") && !post.endsWith("body=0"));
        assertTrue(phone.texts().toString(), phone.item("body:").endsWith("a PNG image of 320x240"));
        phone.key(-6); // "Back": the camera again, and another photo
        waitForTheCamera();
        // Searching from here keeps the first upload's log line from matching the second.
        int from = server.logSize();
        phone.key(-7);
        assertNotNull(server.waitForLog("recv P /demo/media/upload", from, 3000));
    }

    @Test
    public void aSoundOfTheClientPlaysAndAFailingPlayerShowsItsError() throws Exception {
        // Only plays from this test are kept.
        Manager.PLAYED.clear();
        phone.open("Sound");
        phone.waitForTitle("Sound");
        phone.open("Play the beep");
        phone.waitForTitle("Beep");
        assertTrue(Manager.PLAYED.toString(), Manager.PLAYED.contains("audio/x-wav 300"));
        phone.key(-6); // cancel
        phone.waitForTitle("Sound");

        phone.open("Play a stream");
        phone.waitForTitle("Error");
        // The stream's player fails and its error is shown.
        assertTrue(phone.texts().toString(), phone.texts().get(0).contains("no player for rtsp://stand-in/stream"));
        phone.key(-6); // cancel: back to the player's screen
        phone.waitForTitle("Stream");
        // The info command opens the details, titled by the exception type.
        phone.key(-7); // the info command
        phone.waitForTitle("MediaException");
        phone.key(-6);
        phone.waitForTitle("Sound");
    }
}
