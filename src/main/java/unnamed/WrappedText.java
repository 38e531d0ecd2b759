package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text block consisting of several lines.
 */

public final class WrappedText {

    private final Binder style;
    /**
     * One char per line holds the offset where that line ends. A char holds 0..65535, so only
     * offsets up to that fit.
     */
    private final StringBuffer lineBreaks = new StringBuffer();

    /**
     * The text of this text block.
     */
    public final String text;

    /**
     * The paragraph width.
     */
    public final int width;

    /**
     * The indentation of text.
     */
    private final int indent;

    /**
     * Initialize text.
     *
     * @param style         the text style
     * @param textBlock     the text; '\n' and '\r' force a line break
     * @param width         width for each line
     * @param indentation   the indentation
     * @param breaks        unused
     */
    public WrappedText(Binder style, String textBlock, int width,
                       int indentation, int breaks) {
        this.style = style;
        this.text = textBlock;
        this.width = width;
        this.indent = indentation;
        wrapLines();
    }

    /**
     * Initializes a text.
     * @param style the text style
     * @param text the text; '\n' and '\r' force a line break
     * @param width width of a line
     */
    public WrappedText(Binder style, String text, int width) {
        this(style, text, width, 0, 0);
    }

    /**
     * Splits the text into lines and saves the line breaks needed for the text.
     */
    private void wrapLines() {
        // Empty text gives no lines and height 0.
        int len = text.length();
        Font font = style.getFont();
        int c0 = 0; // end of the part of the line that fits
        while (c0 < len) {
            int lineStart = c0;
            int c = c0;
            // Any char at or below 32 (blank, newline, control) ends a word.
            while (true) {
                // move to the end of the current word
                if (c < len && text.charAt(c) > 32) {
                    c++;
                    continue;
                }
                int w = width - indent;
                int lineWidth = font.stringWidth(text.substring(lineStart, c));
                // A first word wider than the line is cut char by char. If not even one char fits,
                // the line still takes one, so the loop always advances.
                if (c0 == lineStart && lineWidth > w) {
                    // the first word is too wide: cut it where it fits
                    while (c > c0 && font.stringWidth(text.substring(lineStart, --c)) > w) {
                    }
                    // c - 1 becomes c after the increment below, so the cut char starts the next
                    // line.
                    c0 = Math.max(c - 1, lineStart); // no blank to skip after a cut
                    break;
                }
                if (lineWidth <= w) {
                    c0 = c;
                }
                if (lineWidth > w || c >= len || text.charAt(c) == '\n' || text.charAt(c) == '\r') {
                    break;
                }
                c++;
            }

            // Otherwise the break lands one past the last fitting word, dropping the blank or
            // newline there.
            lineBreaks.append((char) (c0 >= len ? len : ++c0 /* skip blanks */));
        }
    }

    /**
     * Returns the height of the text block.
     */
    public final int getHeight() {
        Font font = style.getFont();
        return lineBreaks.length() * font.getHeight();
    }

    /**
     * Paints the text, using the text style originally passed to the constructor.
     */
    public final void draw(Graphics g, int x, int y, int anchor) {
        drawWithStyle(g, x, y, anchor, style);
    }

    /**
     * Paints the text, using the specified Binder object {@code Binder style}.
     */
    public final void drawWithStyle(Graphics g, int x, int y, int anchor,
                                    Binder style) {
        // Text starts at y plus the offset GameCanvas.applyFont returns, one pixel right of x. The
        // caller's color is restored at the end.
        int currentColor = g.getColor();
        int actualY = y + GameCanvas.applyFont(style, g);
        x += 1;
        switch (anchor) {
            case Graphics.HCENTER:
                x += width / 2;
                break;
            case Graphics.RIGHT:
                x += width;
                break;
            default:
                // Only HCENTER and RIGHT are kept; any other anchor draws left-aligned.
                anchor = Graphics.LEFT;
                break;
        }
        for (int lastBreak = 0, idx = 0, len = lineBreaks.length();
             idx < len; ++idx) {
            int currentBreak = lineBreaks.charAt(idx);
            int lineX = x + indent;
            // Each line is drawn without its trailing separator, whereas getLines keeps it.
            g.drawSubstring(text, lastBreak, (currentBreak > 0
                    && text.charAt(currentBreak - 1)
                    <= 32 ? currentBreak - 1 : currentBreak)
                            - lastBreak, lineX, actualY, anchor
                    | Graphics.TOP);
            lastBreak = currentBreak;
            actualY += style.getFont().getHeight();
        }
        g.setColor(currentColor);
    }

    /**
     * Returns the lines of the text.
     */
    public final Vector getLines() {
        Vector result = new Vector();

        for (int last = 0, idx = 0, len = lineBreaks.length(); idx < len; ++idx) {
            int nextBreak = lineBreaks.charAt(idx);
            result.addElement(text.substring(last, nextBreak));
            last = nextBreak;
        }
        return result;
    }

    public final String toString() {
        return text;
    }
}
