package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts used by the styles, by id: bits 0-1 size (0 medium, 1 small,
 * 2 large), bit 2 bold, bit 3 italic, bit 4 underlined.
 */
public final class FontSet {
    private final Font[] fonts = new Font[32];
    private int[] offsets;

    public final Font getFont(int id) {
        id &= 31;
        if (fonts[id] == null) {
            int size = (id & 3) == 1 ? Font.SIZE_SMALL : (id & 3) == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            int style = ((id & 4) != 0 ? Font.STYLE_BOLD : 0) | ((id & 8) != 0 ? Font.STYLE_ITALIC : 0)
                    | ((id & 16) != 0 ? Font.STYLE_UNDERLINED : 0);
            fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        }
        return fonts[id];
    }

    /**
     * The vertical shift of text drawn in the font, from the device's
     * "font.offsets" setting (one number per font id, comma separated).
     */
    public final int getFontOffset(int id) {
        if (offsets == null) {
            offsets = new int[32];
            String setting = Preferences.getString("font.offsets", null);
            if (setting != null) {
                String[] items = Utils.split(setting, ',');
                for (int i = 0; i < items.length && i < offsets.length; i++) {
                    offsets[i] = Integer.parseInt(items[i].trim());
                }
            }
        }
        return offsets[id & 31];
    }

    /** The space kept around a line of text in the font */
    public final int getPadding(int id) {
        return getFont(id).getHeight() / 3;
    }
}
