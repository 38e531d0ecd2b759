/*
 * Stand-in for the phone's media device (MMAPI's Manager, its players and the
 * camera), which the emulator lacks: MicroEmulator's own Manager has no
 * camera and returns no player for a locator. This class comes first on the
 * class path and so takes the MIDlet's Manager.createPlayer calls.
 *
 * - "capture://video" is a camera. It "sees" a generated scene (a sky, a
 *   moving sun and the time), draws it onto the emulator's screen where and
 *   while the VideoControl says, and takes snapshots of it as real PNG or
 *   JPEG images of its source size.
 * - Sound data (audio/x-wav) is read and played on a clock: the player goes
 *   through its states and sends its events, ending after the sound's length.
 *   No sound comes out.
 * - "http:" locators are fetched; other protocols and content types fail as
 *   on a phone that does not support them.
 *
 * Each started player is recorded in PLAYED ("<content type> <length ms>").
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Imitates MMAPI's Manager. createPlayer reads its stream into a byte array before it builds a
 * player. realize then takes a WAV's length from the header. During playback, a clock thread and
 * synchronous listener events take the place of playback.
 */
public final class Manager {
    /** The players started so far, "<content type> <length ms>" */
    public static final List<String> PLAYED = Collections.synchronizedList(new ArrayList<String>());

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator throws NullPointerException in this stub, where MMAPI's Manager throws
        // IllegalArgumentException.
        if (locator.startsWith("capture://video")) {
            return new Device("video/x-camera", null);
        }
        if (locator.startsWith("http://") || locator.startsWith("https://")) {
            URLConnection connection = new URL(locator).openConnection();
            return createPlayer(connection.getInputStream(), connection.getContentType());
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return new Device(type, bytes.toByteArray());
    }

    /** A player of sound data, or the camera when it has no data */
    private static final class Device implements Player, VideoControl, Runnable {
        private static final int SOURCE_WIDTH = 320, SOURCE_HEIGHT = 240;

        private final String type;
        private final byte[] data;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private long duration = TIME_UNKNOWN;
        private long startedAt, mediaTime;
        private int loops = 1;
        private Thread clock;

        // the camera's view on the screen
        private int x, y, width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
        private boolean visible;

        Device(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public void realize() throws MediaException {
            if (state != UNREALIZED) {
                return;
            }
            if (data != null) {
                if (type == null || !(type.equals("audio/x-wav") || type.equals("audio/wav"))) {
                    throw new MediaException("content type not supported: " + type);
                }
                // RIFF header: bytes per second at 28, then the "data" chunk's length
                if (data.length < 44 || data[0] != 'R' || data[8] != 'W' || data[36] != 'd') {
                    throw new MediaException("not a WAV file");
                }
                duration = 1000000L * le32(40) / le32(28);
            }
            state = REALIZED;
        }

        private long le32(int at) {
            return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (long) (data[at + 3] & 0xff) << 24;
        }

        public void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() throws MediaException {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis() - mediaTime / 1000;
            PLAYED.add(getContentType() + " " + (duration == TIME_UNKNOWN ? "-" : String.valueOf(duration / 1000)));
            System.out.println("player started: " + getContentType() + (duration == TIME_UNKNOWN ? "" : ", " + duration / 1000 + " ms"));
            event(PlayerListener.STARTED, new Long(mediaTime));
            if (duration != TIME_UNKNOWN) {
                clock = new Thread(this);
                clock.start();
            }
        }

        /** The playback clock: ends the sound after its length, as often as its loops */
        public void run() {
            while (true) {
                long left;
                synchronized (this) {
                    if (state != STARTED || Thread.currentThread() != clock) {
                        return;
                    }
                    left = duration / 1000 - (System.currentTimeMillis() - startedAt);
                    if (left <= 0) {
                        if (--loops > 0 || loops < 0) {
                            startedAt = System.currentTimeMillis();
                            continue;
                        }
                        loops = 1;
                        state = PREFETCHED;
                        mediaTime = duration;
                        clock = null;
                    }
                }
                if (left <= 0) {
                    event(PlayerListener.END_OF_MEDIA, new Long(duration));
                    return;
                }
                sleep(Math.min(left, 50));
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                mediaTime = getMediaTime();
                state = PREFETCHED;
                clock = null;
                event(PlayerListener.STOPPED, new Long(mediaTime));
            }
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            deallocate();
            visible = false;
            state = CLOSED;
            event(PlayerListener.CLOSED, null);
        }

        public synchronized long setMediaTime(long time) {
            // MMAPI throws IllegalStateException here for an unrealized or closed player, but this
            // stub sets the time in any state.
            mediaTime = Math.max(0, duration == TIME_UNKNOWN ? time : Math.min(time, duration));
            startedAt = System.currentTimeMillis() - mediaTime / 1000;
            return mediaTime;
        }

        public synchronized long getMediaTime() {
            return state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
            // The count is stored without checks, while MMAPI throws IllegalArgumentException for
            // 0 and IllegalStateException while the player is started or closed.
            loops = count;
        }

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        private void event(String event, Object value) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, value);
            }
        }

        public Control[] getControls() {
            return data == null ? new Control[] {this} : new Control[0];
        }

        public Control getControl(String name) {
            return data == null && name.endsWith("VideoControl") ? this : null;
        }

        // the camera's VideoControl

        public Object initDisplayMode(int mode, Object canvas) {
            // This stub ignores the mode and the canvas and always returns null. In MMAPI,
            // USE_GUI_PRIMITIVE returns the GUI object to show, which is an Item under LCDUI, and
            // only USE_DIRECT_VIDEO returns null.
            DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
            int scale = Math.min(1024 * display.getFullWidth() / SOURCE_WIDTH, 1024 * display.getFullHeight() / SOURCE_HEIGHT);
            width = Math.min(SOURCE_WIDTH, SOURCE_WIDTH * scale / 1024);
            height = Math.min(SOURCE_HEIGHT, SOURCE_HEIGHT * scale / 1024);
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public int getSourceWidth() {
            return SOURCE_WIDTH;
        }

        public int getSourceHeight() {
            return SOURCE_HEIGHT;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("size " + width + "x" + height);
            }
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
            // False does nothing in this stub, while MMAPI puts the video back to its original
            // size.
            if (fullScreen) {
                DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
                setDisplayLocation(0, 0);
                setDisplaySize(display.getFullWidth(), display.getFullHeight());
            }
        }

        /** Shows the view: a thread draws what the camera sees until it is hidden */
        public void setVisible(boolean show) {
            if (show && !visible && state != CLOSED) {
                visible = true;
                new Thread(new Runnable() {
                    public void run() {
                        while (visible && state != CLOSED) {
                            BufferedImage scene = scene(width, height);
                            int[] argb = scene.getRGB(0, 0, width, height, null, 0, width);
                            DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
                            MutableImage screen = display.getDisplayImage();
                            if (screen != null) {
                                screen.getGraphics().drawImage(Image.createRGBImage(argb, width, height, false), x, y, 0);
                                display.repaint(x, y, width, height);
                            }
                            sleep(100);
                        }
                    }
                }).start();
            }
            visible = show;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == UNREALIZED || state == CLOSED) {
                throw new IllegalStateException("the camera is not realized");
            }
            String format = imageType == null || imageType.endsWith("png") ? "png"
                    : imageType.endsWith("jpeg") || imageType.endsWith("jpg") ? "jpg" : null;
            if (format == null) {
                throw new MediaException("image type not supported: " + imageType);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(scene(SOURCE_WIDTH, SOURCE_HEIGHT), format, out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }

        /** What the camera sees now: a sky, the ground, a sun moving with the time and the time */
        private static BufferedImage scene(int w, int h) {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            for (int row = 0; row < h * 2 / 3; row++) {
                g.setColor(new Color(90 + 100 * row / h, 150 + 60 * row / h, 255));
                g.drawLine(0, row, w, row);
            }
            g.setColor(new Color(60, 150, 60));
            g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
            long now = System.currentTimeMillis();
            int sun = Math.max(8, h / 6);
            g.setColor(Color.YELLOW);
            g.fillOval((int) (now / 40 % (w + sun)) - sun, h / 6, sun, sun);
            g.setColor(Color.WHITE);
            g.drawString(new java.text.SimpleDateFormat("HH:mm:ss.S").format(new java.util.Date(now)), 4, h - 6);
            g.dispose();
            return image;
        }

        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
