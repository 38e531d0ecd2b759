package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image whose frames change over time.
 */

public final class AnimatedImage implements Sprite {
    private final FrameSequence frames;
    private long startTime;
    private int duration; // length of the animation in milliseconds

    /**
     * Builds an animation from a byte array.
     *
     * @param data
     *            Image as a byte array
     * @throws IllegalArgumentException data is {@code null}
     */
    public AnimatedImage(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("image can not be null");
        }
        ImageDecoder decoder = new ImageDecoder();
        InputStream in = new ByteArrayInputStream(data);
        frames = decoder.decode(in);
        duration = frames.getDuration();
        startTime = System.currentTimeMillis();
    }

    /**
     * Picks the frame for the time since construction. Taking the modulus by duration + 1 keeps
     * cycle in 0..duration and avoids dividing by zero when duration is 0.
     */
    public final Image getImage() {
        long now = System.currentTimeMillis();
        long cycle = (now - startTime) % (duration + 1);
        return frames.getFrameAt(cycle);
    }

    /**
     * Width and height come from the first frame only.
     */
    public final int getWidth() {
        return frames.getFirstFrame().getWidth();
    }

    public final int getHeight() {
        return frames.getFirstFrame().getHeight();
    }
}
