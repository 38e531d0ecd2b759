package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Toast {

    /** A text to be displayed in a toast. Should have a non-null
     * value when the text is being shown. */
    private WrappedText wrappedText;

    /** Offset of the toast relative to its initial position (negative) */
    private int offset;

    /** The time when the text should disappear */
    public long deadline;

    /** The additional delay applied to the text's time to live, set when a
     * negative time is given. */
    public long delay;

    /** The URL a tap on the toast opens, or null */
    private String url;

    /** The left of the toast where it was painted last */
    private int x;


    /** Show a toast with the specified message and time.
     * @param text the message to display
     * @param time time in milliseconds for which the toast should be shown
     * @param url the URL a tap opens, or null
     */
    public final void show(String text, int time, String url) {
        this.url = url;
        // The wrap width is two thirds of the layout minus padding on both sides, matching the
        // width paint uses.
        this.wrappedText = new WrappedText(Binder.getDefault(24), text, Config.layoutWidth * 2 / 3 - 2 * Config.padding);
        if (time >= 0) {
            deadline = System.currentTimeMillis() + time;
            delay = 0L;
        } else {
            // A negative time shows the toast for -time ms and then keeps it until explicit input,
            // e.g. -3000 sets deadline to now+3000 and delay to 3000.
            deadline = System.currentTimeMillis() - time;
            delay = -time;
        }
        // Starts fully above the top edge so update can slide it in.
        offset = -wrappedText.getHeight();
    }

    public final boolean isVisible() {
        return wrappedText != null;
    }

    /** Paint the toast at the top of the screen */
    public final void paint(Graphics g, Binder b) {
        int width = Config.layoutWidth / 3 * 2;
        switch (b.alignment & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
            case Graphics.LEFT:
                x = 0;
                break;
            case Graphics.RIGHT:
                x = Config.layoutWidth - width;
                break;
            default:
                x = (Config.layoutWidth - width) / 2;
        }
        b.paintBackground(g, x, offset, width, Config.padding + wrappedText.getHeight());
        b.paintBorder(g, x, offset, width, Config.padding + wrappedText.getHeight());
        GameCanvas.applyFont(b, g);
        wrappedText.draw(g, x + Config.padding, offset, b.alignment & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
    }

    /** Animate the appearance of the window in each frame and hide it when the
     * display time expires. */
    public final void update(long time, boolean inputExplicit) {
        // Once expired, and with explicit input if a delay was given, slides up 10 px per frame
        // and is cleared only when fully hidden.
        if (time > deadline && (delay == 0 || inputExplicit)) {
            if (offset <= -wrappedText.getHeight()) {
                wrappedText = null;
            } else {
                offset -= 10;
            }
        } else if (offset < 0) {
            // Slides in 10 px per frame, clamped at 0.
            offset = Math.min(0, offset + 10);
        } else {
            // Skips resetActivity when nothing is moving.
            return;
        }
        GameCanvas.resetActivity();
    }

    public final void handlePointer(int pointerX, int pointerY) {
        int width = Config.layoutWidth / 3 * 2;
        // Uses x from the last paint, so paint must run before taps are handled; only valid while
        // visible.
        if (url != null && Geometry.contains(pointerX, pointerY, x, offset, width, wrappedText.getHeight())) {
            PageNavigator.go(url, false);
        }
    }

}
