package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of an animation, and the painter of a screen's decorations: the
 * symbols of the symbol strip and the scroll arrows.
 */
public final class Frame {
    /** Symbol strip rows: 0-1 radio, 2-3 check box, 4-5 link, 6 bullet, 13-14 popup */
    private static final int ROWS = 15;

    /** The symbol strip, {@link #ROWS} rows of symbols */
    public static Sprite icon;
    /** Height of one symbol */
    public static int minHeight;
    /** Width of the symbols */
    public static int decorWidth;
    /** Space kept left of an item's text for its symbol */
    public static int labelGap;

    /** The image of an animation frame */
    public Image image;
    /** How long the animation frame is shown, in milliseconds */
    public int duration;

    static {
        // Symbols are three quarters of the default font height and never less than 10 px. A 16 px
        // font gives 12.
        setIcon(createIcon(Math.max(10, Font.getDefaultFont().getHeight() * 3 / 4)));
    }

    public static void setIcon(Sprite strip) {
        icon = strip;
        // The strip's height must hold exactly ROWS symbols, since minHeight is height / ROWS.
        decorWidth = labelGap = strip.getWidth();
        minHeight = strip.getHeight() / ROWS;
    }

    /** Draws the default symbol strip, transparent but for the symbols */
    private static Sprite createIcon(int s) {
        Image img = Image.createImage(s, s * ROWS);
        Graphics g = img.getGraphics();
        g.setColor(0x000000);
        // m is the margin, d the box or circle size and c the center. For s = 12: m = 2, d = 7, c
        // = 6.
        int m = s / 5, d = s - 2 * m - 1, c = s / 2;
        g.drawArc(m, m, d, d, 0, 360);
        // Row 1 is the checked radio: the circle with a filled dot. Row 3 is the checked box with
        // a tick.
        g.drawArc(m, s + m, d, d, 0, 360);
        g.fillArc(c - d / 4, s + c - d / 4, d / 2 + 1, d / 2 + 1, 0, 360);
        g.drawRect(m, 2 * s + m, d, d);
        g.drawRect(m, 3 * s + m, d, d);
        g.drawLine(m + 2, 3 * s + c, c, 3 * s + s - m - 2);
        g.drawLine(c, 3 * s + s - m - 2, s - m - 2, 3 * s + m + 2);
        // Row 4 is an outlined link arrow, row 5 a filled one and row 6 the bullet dot. Rows 7 to
        // 12 stay empty.
        g.drawLine(m, 4 * s + m, s - m, 4 * s + c);
        g.drawLine(s - m, 4 * s + c, m, 5 * s - m);
        g.fillTriangle(m, 5 * s + m, s - m, 5 * s + c, m, 6 * s - m);
        g.fillArc(c - m, 6 * s + c - m, 2 * m, 2 * m, 0, 360);
        // Row 13 is the filled popup triangle and row 14 its outline.
        g.fillTriangle(m, 13 * s + m, s - m, 13 * s + m, c, 14 * s - m);
        g.drawLine(m, 14 * s + m, s - m, 14 * s + m);
        g.drawLine(m, 14 * s + m, c, 15 * s - m);
        g.drawLine(s - m, 14 * s + m, c, 15 * s - m);

        int[] rgb = new int[s * s * ROWS];
        img.getRGB(rgb, 0, s, 0, 0, s, s * ROWS);
        for (int i = 0; i < rgb.length; i++) {
            // A new mutable image starts white, so pure white becomes transparent and every other
            // pixel opaque. Symbols must never be drawn in white.
            rgb[i] = (rgb[i] & 0xffffff) == 0xffffff ? 0 : rgb[i] | 0xff000000;
        }
        return new ImageHolder(Image.createRGBImage(rgb, s, s * ROWS, true));
    }

    /**
     * Draws the symbol of the given row, vertically centered in a line of the
     * given height.
     */
    public final void paintDecoration(Graphics g, int x, int y, int index, int height) {
        // For a 20 px line and 12 px symbols, this draws 4 px down.
        GameCanvas.drawTiled(g, icon, x, y + (height - minHeight) / 2, index, 1, ROWS);
    }

    /**
     * Draws arrows in the middle of the soft key bar that tell whether the
     * content goes on above or below the view.
     */
    public final void paintScrollArrows(Graphics g, int left, int right, int bottom, boolean up, boolean down) {
        int x = (left + right) / 2;
        // The arrows sit in the bar between bottom and Config.height. With 320 and 300, h = 5 and
        // the middle is at 310.
        int h = Math.max(4, (Config.height - bottom) / 4);
        int top = bottom + (Config.height - bottom) / 2;
        if (up) {
            g.fillTriangle(x - h, top - 1, x + h, top - 1, x, top - 1 - h);
        }
        if (down) {
            g.fillTriangle(x - h, top + 1, x + h, top + 1, x, top + 1 + h);
        }
    }
}
