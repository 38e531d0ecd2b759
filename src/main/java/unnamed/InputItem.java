/*
 * Keeps an editable text buffer with a cursor and turns key codes into edits: backspace, cursor
 * moves, '#' to switch input mode, multi-tap letters on the digit keys in the two letter modes,
 * and direct insertion of other printable characters. The multi-tap state is static, so every
 * InputItem shares it, and a tap on a different item starts a new letter. measureHeight and
 * paintContent both work from the shown text, which is masked when the 256 flag is set. A text
 * area is wrapped to at least three lines, and the cursor and mode name are drawn only in focus
 * state 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Menu item for text entry, typed as on a phone keypad (multi-tap on the
 * digit keys) or with a full keyboard.
 */
public final class InputItem extends FormItem {
    /** Names of the input modes: letters, capital letters, digits */
    private static final String[] MODES = {"abc", "ABC", "123"};
    /** Time within which a key press cycles the letter just typed */
    private static final int TAP_TIME = 1000;

    /**
     * Built on the first multi-tap from the localized strings "key.0" to "key.9" and indexed by
     * digit; reset sets it to null so the next tap rebuilds it.
     */
    private static String[] keyMap;
    /**
     * dispatchCommand sets lastKey to -1 on every key, and only a multi-tap that succeeds sets it
     * again, so any other key in between ends the cycle.
     */
    private static InputItem lastItem;
    private static int lastKey = -1;
    private static long lastTime;

    /** 256 masked, 0x4000 text area; 2 (numeric) and 3 (phone number) start in the digit mode */
    public int constraints;
    /** The input mode, an index of {@link #MODES}; '#' changes it */
    public int mode;
    /**
     * Insertion index from 0 to text.length(); the LEFT and RIGHT clamps, insert and delete keep
     * it in that range.
     */
    public int cursorPos;
    public boolean cursorVisible;

    private final StringBuffer text;
    /**
     * Only insert checks this limit; the constructor keeps an initial text of any length.
     */
    private final int maxLength;

    /**
     * A null text gives an empty buffer, and the cursor starts after the last character.
     */
    public InputItem(Object label, String text, int maxLength, int constraints) {
        super(label, 8);
        this.text = new StringBuffer(text == null ? "" : text);
        this.maxLength = maxLength;
        this.constraints = constraints;
        cursorPos = this.text.length();
        // Masking with 0xff compares only the base type, because flags such as 256 and 0x4000 sit
        // in higher bits.
        if ((constraints & 0xff) == TextField.NUMERIC || (constraints & 0xff) == TextField.PHONENUMBER) {
            mode = 2;
        }
    }

    /** Drops the key map and the letter being typed, for a new key layout */
    public static void reset() {
        keyMap = null;
        lastKey = -1;
    }

    public final String getRawText() {
        return text.toString();
    }

    public final String getString() {
        return getRawText();
    }

    public final String getText() {
        return getRawText();
    }

    public final boolean onKeyEvent(int keyCode, int[] keyState) {
        return getFocusState() != 1;
    }

    public final void dispatchCommand(int key) {
        long now = System.currentTimeMillis();
        // This must be worked out before lastKey is cleared on the next line; a tap counts as
        // repeated only for the same key on the same item within TAP_TIME.
        boolean tapping = lastItem == this && lastKey == key && now - lastTime < TAP_TIME;
        lastKey = -1;
        // For -8 at cursor 0 there is nothing to delete, so the key goes on to FormItem's
        // handling.
        if (key == -8) {
            if (cursorPos == 0) {
                super.dispatchCommand(key);
                return;
            }
            // Deletes the character before the cursor: with "abc" and the cursor at 3, 'c' is
            // removed and the cursor moves to 2.
            text.deleteCharAt(--cursorPos);
        } else if (key == Canvas.LEFT) {
            cursorPos = Math.max(0, cursorPos - 1);
        } else if (key == Canvas.RIGHT) {
            cursorPos = Math.min(text.length(), cursorPos + 1);
        } else if (key == '#') {
            // Cycles 0 to 2 and back to 0, i.e. abc, ABC, 123.
            mode = (mode + 1) % MODES.length;
        } else if (key >= '0' && key <= '9' && mode != 2) {
            if (keyMap == null) {
                keyMap = new String[10];
                for (int i = 0; i < 10; i++) {
                    keyMap[i] = LocalizedStrings.translate("key." + i);
                }
            }
            String chars = keyMap[key - '0'];
            if (mode == 1) {
                chars = chars.toUpperCase();
            }
            // With chars "abc2" and 'c' before the cursor, indexOf gives 2 and next is 3, so 'c'
            // becomes '2'; from '2' it wraps to 'a'. A character not found in chars gives -1 + 1 =
            // 0.
            if (tapping && cursorPos > 0) {
                // cycle the letter just typed
                int next = (chars.indexOf(text.charAt(cursorPos - 1)) + 1) % chars.length();
                text.setCharAt(cursorPos - 1, chars.charAt(next));
            } else if (!insert(chars.charAt(0))) {
                return;
            }
            lastItem = this;
            lastKey = key;
            lastTime = now;
        } else if (key >= 32 && key != 127) {
            if (!insert((char) key)) {
                return;
            }
        } else {
            super.dispatchCommand(key);
            return;
        }
        // Only an edit that took effect gets here, and invalidating lets measureHeight rewrap a
        // text area.
        invalidate();
        GameCanvas.resetActivity();
    }

    private boolean insert(char c) {
        if (text.length() >= maxLength) {
            return false;
        }
        text.insert(cursorPos++, c);
        return true;
    }

    private boolean isTextArea() {
        return (constraints & 0x4000) != 0;
    }

    private String shownText() {
        // The masked form is used for both measuring and drawing, so the cursor is placed against
        // the characters that are actually drawn.
        return (constraints & 256) != 0 ? Utils.maskText(getRawText()) : getRawText();
    }

    public final int measureHeight(int width) {
        Binder style = getStyle(getFocusState());
        // A text area has at least 3 lines even when it is empty; any other item has 1. The height
        // is the line count times the font height.
        int lines = isTextArea() ? Math.max(3, new WrappedText(style, shownText(), width).getLines().size()) : 1;
        return lines * style.getFont().getHeight();
    }

    public final void paintContent(Graphics g, int width, int height, Frame frame) {
        Binder style = getStyle(getFocusState());
        Font font = style.getFont();
        int y = GameCanvas.applyFont(style, g);
        String shown = shownText();
        int cursorX, cursorY = 0;
        if (isTextArea()) {
            WrappedText wrapped = new WrappedText(style, shown, width);
            wrapped.draw(g, 0, 0, Graphics.LEFT);
            // find the line holding the cursor
            Vector lines = wrapped.getLines();
            int start = 0, line = 0;
            while (line < lines.size() - 1 && start + ((String) lines.elementAt(line)).length() <= cursorPos) {
                start += ((String) lines.elementAt(line++)).length();
            }
            // This relies on the wrapped lines joining back into shown, so that start indexes
            // shown.
            cursorX = 1 + font.substringWidth(shown, start, cursorPos - start);
            cursorY = line * font.getHeight();
        } else {
            // keep the cursor in view
            cursorX = font.substringWidth(shown, 0, cursorPos);
            // With width 100 and cursorX 130, shift is 32: the text is drawn from -32 and the
            // cursor ends at 98, two pixels inside the edge.
            int shift = Math.max(0, cursorX - width + 2);
            g.drawString(shown, -shift, y, Graphics.TOP | Graphics.LEFT);
            cursorX -= shift;
        }
        // The mode name goes at the bottom right in the small font.
        if (getFocusState() == 1) {
            Font small = GameCanvas.getFont(1);
            g.setFont(small);
            g.drawString(MODES[mode], width, height - small.getHeight(), Graphics.TOP | Graphics.RIGHT);
            if (cursorVisible) {
                g.drawLine(cursorX, y + cursorY, cursorX, y + cursorY + font.getHeight() - 1);
            }
        }
    }
}
