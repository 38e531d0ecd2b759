/*
 * Draws a gauge as a bar in the highlight color of the current focus style. The bar's width is in
 * proportion to the value over the maximum, and the text value/max is centered on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu item showing a value out of a maximum as a bar.
 */
public final class Gauge extends FormItem {
    private final int level;
    private final int max;

    public Gauge(Object label, int value, int max) {
        super(label, 8);
        this.level = value;
        this.max = max;
    }

    public final int measureHeight(int width) {
        return getStyle(getFocusState()).getFont().getHeight();
    }

    public final void paintContent(Graphics g, int width, int height, Frame frame) {
        Binder style = getStyle(getFocusState());
        // The value is clamped so the bar never passes the width, and a maximum of 0 or less
        // leaves it empty. For example, width 100, level 30 and max 120 fill 25 pixels.
        int filled = max <= 0 ? 0 : width * Utils.clamp(level, 0, max) / max;
        g.setColor(style.colors[1]);
        g.fillRect(0, 0, filled, height);
        g.drawString(level + "/" + max, width / 2, GameCanvas.applyFont(style, g), Graphics.TOP | Graphics.HCENTER);
    }
}
