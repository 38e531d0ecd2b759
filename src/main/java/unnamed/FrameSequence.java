/*
 * Holds an animation as a vector of frames, each with an image and a duration in milliseconds.
 * Only the first frameCount entries are read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FrameSequence {

    public Vector frames;

    public int frameCount;


    /**
     * Subtracts each frame's duration until the time falls inside one; e.g. durations 100,100 and
     * time 150 give the second frame, while times past the total give null.
     */
    public final Image getFrameAt(long timeMs) {
        for (int i = 0; i < this.frameCount; i++) {
            Frame frame = (Frame) frames.elementAt(i);
            if (timeMs <= frame.duration) {
                return frame.image;
            }
            timeMs -= frame.duration;
        }
        return null;
    }


    public final int getDuration() {
        int ms = 0;
        for (int i = 0; i < this.frameCount; i++) {
            ms += ((Frame) frames.elementAt(i)).duration;
        }
        return ms;
    }


    public final Image getFrame(int i) {
        return i >= 0 && i < this.frameCount ? ((Frame) frames.elementAt(i)).image : null;
    }


    public final Image getFirstFrame() {
        return getFrame(0);
    }

}
