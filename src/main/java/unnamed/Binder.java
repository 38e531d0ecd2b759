package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A style: font, colors, border and layout of a screen part or menu item.
 * <p>
 * A style spec is a list of <code>key:value</code> entries separated by ';',
 * such as <code>fg:ff0000;bg:0;bw:2</code>; a spec may hold several parts
 * separated by '|', one for each part a caller asks for (the last part serves
 * the parts beyond it). Keys: fg text color, bg background (0 none or
 * RRGGBB), hl highlight color, bc border color (0 none or RRGGBB), bw border
 * width, r corner arc, f font id, a text alignment, l layout bits, u underline
 * (1 or 0).
 * </p>
 */
public final class Binder {
    /** Default specs of the style indexes: 0 screen, 1-18 item boxes and texts, 19 title, 20 soft keys, 23-24 menu */
    private static final String[] DEFAULTS = {
        "fg:000000;bg:ffffff;bc:808080;bw:1", "", "bg:ddeeff", "bg:ccddff", "", "fg:003399;u:1", "fg:003399",
        "bg:ffffff;bc:808080;bw:1", "bg:ffffff;bc:3366cc;bw:2", "bg:ffffff;bc:3366cc;bw:1", "", "hl:bbddff", "",
        "bg:e0e0e0;bc:808080;bw:1;r:8", "bg:3366cc;bc:003399;bw:1;r:8", "bg:3366cc;bc:003399;bw:1;r:8",
        "", "fg:ffffff;f:4", "fg:ffffff", "fg:ffffff;bg:003399;f:4", "fg:ffffff;bg:333333;f:4", "", "",
        "bg:ffffff;bc:333333;bw:1", "bg:ffeeaa;bc:996600;bw:1;a:8"
    };
    private static Binder[] defaults;

    public int fontId;
    public int color;
    /** colors[0] background (-1 none), colors[1] highlight */
    public int[] colors = {-1, 0xbbddff};
    public int borderColor = -1;
    public int alignment;
    /** 512: underlined text */
    public int flags;
    public int layoutBits;
    /** values[0] corner arc, values[2] border width */
    public int[] values = new int[3];

    public static Binder getDefault(int index) {
        if (defaults == null) {
            Binder[] styles = new Binder[DEFAULTS.length];
            for (int i = 0; i < styles.length; i++) {
                styles[i] = resolve(DEFAULTS[i], new Binder(), 0);
            }
            defaults = styles;
        }
        return defaults[index];
    }

    public static int getCount() {
        return DEFAULTS.length;
    }

    /**
     * Applies the selected part of a spec to a copy of the base style.
     *
     * @return the base itself when there is no spec
     */
    public static Binder resolve(String spec, Binder base, int part) {
        if (spec == null) {
            return base;
        }
        Binder b = new Binder();
        b.fontId = base.fontId;
        b.color = base.color;
        b.colors = new int[] {base.colors[0], base.colors[1]};
        b.borderColor = base.borderColor;
        b.alignment = base.alignment;
        b.flags = base.flags;
        b.layoutBits = base.layoutBits;
        b.values = new int[] {base.values[0], base.values[1], base.values[2]};

        String[] parts = Utils.split(spec, '|');
        String[] entries = Utils.split(parts[Math.min(part, parts.length - 1)], ';');
        for (int i = 0; i < entries.length; i++) {
            int colon = entries[i].indexOf(':');
            if (colon == -1) {
                continue;
            }
            String key = entries[i].substring(0, colon).trim();
            String v = entries[i].substring(colon + 1).trim();
            int n = Integer.parseInt(v, 16);
            int colorOrNone = v.length() < 6 && n == 0 ? -1 : n;
            if (key.equals("fg")) {
                b.color = n;
            } else if (key.equals("bg")) {
                b.colors[0] = colorOrNone;
            } else if (key.equals("hl")) {
                b.colors[1] = n;
            } else if (key.equals("bc")) {
                b.borderColor = colorOrNone;
            } else if (key.equals("bw")) {
                b.values[2] = n;
            } else if (key.equals("r")) {
                b.values[0] = n;
            } else if (key.equals("f")) {
                b.fontId = n;
            } else if (key.equals("a")) {
                b.alignment = n;
            } else if (key.equals("l")) {
                b.layoutBits = n;
            } else if (key.equals("u")) {
                b.flags = n == 0 ? b.flags & ~512 : b.flags | 512;
            }
        }
        return b;
    }

    /**
     * Turns the attributes named "s" and a style index ("s19") into style
     * overrides of the screen.
     */
    public static void bind(Hashtable attributes, MenuScreen target) {
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.length() < 2 || key.charAt(0) != 's' || key.charAt(1) < '0' || key.charAt(1) > '9') {
                continue;
            }
            int index = Integer.parseInt(key.substring(1));
            if (index < getCount()) {
                target.setStyle(index, resolve((String) attributes.get(key), target.getStyle(index), 0));
            }
        }
    }

    public final Font getFont() {
        return GameCanvas.getFont(fontId);
    }

    public final void paint(Graphics g, Geometry bounds) {
        paintBackground(g, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void paintOverlay(Graphics g, Geometry bounds) {
        paintBorder(g, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void paintBox(Graphics g, int x, int y, int w, int h) {
        paintBorder(g, x, y, w, h);
    }

    public final void paintBackground(Graphics g, int x, int y, int w, int h) {
        if (colors[0] == -1) {
            return;
        }
        g.setColor(colors[0]);
        if (values[0] > 0) {
            g.fillRoundRect(x, y, w, h, values[0], values[0]);
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    public final void paintBorder(Graphics g, int x, int y, int w, int h) {
        if (borderColor == -1) {
            return;
        }
        g.setColor(borderColor);
        for (int i = 0; i < values[2]; i++) {
            if (values[0] > 0) {
                g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, values[0], values[0]);
            } else {
                g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
            }
        }
    }
}
