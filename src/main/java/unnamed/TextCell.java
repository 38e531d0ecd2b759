package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menu item showing a text: paragraphs, links, list entries, images with
 * captions, buttons, rules and computed values.
 */
public final class TextCell extends FormItem {
    /** The text, a String or an {@link Expression} computed when shown */
    private final Object text;
    private WrappedText wrapped;

    public TextCell(Object label, Object text, int type) {
        super(label, type);
        this.text = text;
    }

    public final String getText() {
        return text == null ? "" : text.toString();
    }

    public final int measureHeight(int width) {
        String s = getText();
        // A rule (type 9) or an empty text takes no height. wrapped is cleared, so paintContent
        // draws no text.
        if (s.length() == 0 || type == 9) {
            wrapped = null;
            return 0;
        }
        wrapped = new WrappedText(getStyle(getFocusState()), s, width);
        return wrapped.getHeight();
    }

    public final void paintContent(Graphics g, int width, int height, Frame frame) {
        Binder style = getStyle(getFocusState());
        if (type == 9) {
            // a rule across the item
            g.setColor(style.color);
            g.fillRect(outerBounds.x, outerBounds.y, outerBounds.width, outerBounds.height);
            return;
        }
        if (wrapped == null) {
            return;
        }
        // An Expression is computed on each getText. When it differs from the laid-out text, this
        // paint still draws the old layout and asks for a new one.
        if (!wrapped.text.equals(getText())) {
            // a computed value changed: lay out again
            invalidate();
            GameCanvas.resetActivity();
        }
        wrapped.drawWithStyle(g, 0, 0, Graphics.LEFT, style);
    }
}
