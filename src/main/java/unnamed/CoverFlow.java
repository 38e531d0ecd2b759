/*
 * Horizontal picker that draws one sprite strip cut into equal-width slots, one per entry in
 * items, whose top half holds the normal images and bottom half the highlighted ones. In the
 * default mode, key and pointer input move selectedIdx and set offsetX so the strip slides toward
 * its new place; paintContent advances that slide on each frame and can finish a pending commit.
 * In centered mode the strip stays still, and a tap picks a slot directly. commit and finishCommit
 * copy selectedIdx into committedIdx, and toString reports the label or value for the current
 * index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import joca.Joca;

public final class CoverFlow extends FormItem {

    /**
     * Chosen at construction; switches drawing and pointer handling between the static centered
     * strip and the sliding strip.
     */
    private final boolean centered;

    public Vector items;
    public Vector labels;

    /**
     * Taken from the inherited image in computeLayout; its width divided by items.size() gives
     * each slot's width.
     */
    private Sprite strip;
    private Object val;
    public int selectedIdx;
    public int anchorIdx;
    public int committedIdx;
    /**
     * Pixel shift still to animate away; its sign gives the slide direction and it decays to 0 in
     * paintContent.
     */
    private int offsetX;
    /**
     * Set by a pointer press in sliding mode so that the commit waits until the slide has
     * finished.
     */
    private boolean waitToBeCommitted = false;

    private long lastTick;

    public CoverFlow( boolean centered ) {
        super( null, 7 );
        this.centered = centered;
    }

    public final void setValue( Object val ) {
        // The raw value is kept here for toString, while the base class receives this item, or
        // null when the value is cleared.
        this.val = val;
        super.setValue( val == null ? null : this );
    }

    public final int measureHeight( int maxWidth ) {
        // Only the top half of the strip is visible, plus 2 pixels; the result is 0 before a strip
        // exists.
        return strip == null ? 0 : strip.getHeight() / 2 + 2;
    }

    public final void computeLayout() {

        // Moves the image into strip and clears the field, so a repeated layout keeps the strip it
        // already has.
        if( image != null ) {
            strip = image;
            image = null;
        }

        int p = Config.padding;

        height = layoutContent( p, p / 2, Config.layoutWidth - p * 2, false );

        if( textLayout != null ) height += p;

        contentX = 0;
        contentY = 0;
        contentWidth = Config.layoutWidth;
        contentHeight = measureHeight( Config.layoutWidth );
        innerBounds.x = contentX;
        innerBounds.y = contentY;
        innerBounds.width = contentWidth;
        innerBounds.height = contentHeight;

        // Text is laid out first and then pushed below the strip, whose area fills the top of the
        // item.
        textBounds.y += contentHeight;
        outerBounds.x = 0;
        outerBounds.y = contentHeight;
        outerBounds.width = Config.layoutWidth;
        outerBounds.height = textLayout == null ? 0 : textLayout.getHeight() + p;
    }

    public final void paintContent( Graphics g, int cx, int cy, Frame parent ) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip( 0, 0, Config.layoutWidth, strip.getHeight() / 2 );

        int partWidth = strip.getWidth() / items.size();

        // 1 means the item has the focus
        int focus = getFocusState();

        if( !centered ) {
            if( focus != 1 && !GameCanvas.instance.touchScreen ) {
                selectedIdx = anchorIdx;
                offsetX = 0;
            }

            long now = System.currentTimeMillis();
            long timeDelta = now - lastTick;
            lastTick = now;

            if( offsetX > 0 ) {
                // Speed is one slot width per 100 ms plus 1 pixel per frame, so the slide always
                // ends; for example, a 40-pixel slot and 50 ms give 21 pixels.
                offsetX -= timeDelta * ( strip.getWidth() / items.size() ) / 100L + 1;
                if( offsetX < 0 ) {
                    offsetX = 0;
                    if( waitToBeCommitted ) {
                        finishCommit();
                    }
                }
            } else if( offsetX < 0 ) {
                offsetX += timeDelta * ( strip.getWidth() / items.size() ) / 100L + 1;
                if( offsetX > 0 ) {
                    offsetX = 0;
                    if( waitToBeCommitted ) {
                        finishCommit();
                    }
                }
            } else {
                if( waitToBeCommitted ) {
                    finishCommit();
                }
            }

            // Base offset that puts the chosen slot at the left edge; which index is used depends
            // on the display's targetId.
            int centerIdx = -( Joca.getDisplay().targetId == -1 ? selectedIdx : committedIdx );

            // wrap the strip so that it starts at or left of the origin
            int x = centerIdx * partWidth + offsetX;
            // Wraps x into the range from minus the strip width to 0, so that the two copies drawn
            // next cover the visible width.
            while( x > 0 ) {
                x -= strip.getWidth();
            }

            g.drawImage( strip.getImage(), x, 0, Graphics.LEFT | Graphics.TOP );
            g.drawImage( strip.getImage(), x + strip.getWidth(), 0, Graphics.LEFT | Graphics.TOP );

            // lower half of the strip holds the highlighted variant of the anchored item
            g.setClip( x + anchorIdx * partWidth, 0,
                    partWidth, strip.getHeight() / 2 );
            // Drawing the strip half its height higher shows its lower half through the clip,
            // limited to the anchored slot.
            g.drawImage( strip.getImage(), x, -strip.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP );

            g.setClip( x + strip.getWidth() + anchorIdx * partWidth, 0,
                    partWidth, strip.getHeight() / 2 );
            g.drawImage( strip.getImage(), x + strip.getWidth(), -strip.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP );

            if( focus == 1 && !GameCanvas.instance.touchScreen ) {
                int s = strip.getHeight() / 2;
                int x2 = ( partWidth - s ) / 2;
                // Ring margin is a ninth of the slot height; for example, s = 36 gives ar = 4 and
                // circles 43 and 45 pixels wide.
                int ar = s / 9;

                // focus ring around the anchored item
                g.setClip( 0, 0, Config.layoutWidth, s );
                g.setColor( 0xD1ADD1 );
                g.drawArc( x2 - ar,
                        -ar,
                        s + 2 * ar - 1, s + 2 * ar - 1, 0, 360 );
                g.drawArc( x2 - ar - 1,
                        -ar - 1,
                        s + 2 * ar + 2 - 1, s + 2 * ar + 2 - 1, 0, 360 );
            }

            if( offsetX != 0 ) {
                // Called on every frame while the strip is still sliding.
                GameCanvas.resetActivity();
            }
        } else {

            // cx is used as the available width for centering the strip.
            int x2 = ( cx - strip.getWidth() ) / 2;

            g.drawImage( strip.getImage(), x2, 0, Graphics.LEFT | Graphics.TOP );

            if( focus == 1 ) {
                g.setClip( selectedIdx * partWidth + x2, 0,
                        partWidth, strip.getHeight() / 2 );
                g.drawImage( strip.getImage(), x2, -strip.getHeight() / 2,
                        Graphics.LEFT | Graphics.TOP );
            }
        }

        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

    private void finishCommit() {
        waitToBeCommitted = false;
        committedIdx = selectedIdx;
        Config.register( Config.selectKey, this );
        commit();
        GameCanvas.resetActivity();
    }

    public final String toString() {
        if( getFocusState() == 1 && labels != null ) {
            Object o = labels.elementAt( Joca.getDisplay().targetId == -1 ? selectedIdx : committedIdx );
            if( o != null ) {
                return o.toString();
            }
        }

        return val == null ? super.toString() : val.toString();
    }

    public final boolean onKeyEvent( int key, int[] args ) {
        return key == 0 || getFocusState() != 1;
    }

    public final void onPointerPress( int x, int y ) {

        if( centered ) {
            int x2 = ( contentWidth - strip.getWidth() ) / 2;
            if( Geometry.contains( x, y, x2, 0, strip.getWidth(), strip.getHeight() ) ) {
                // Slot is the tap's offset from the strip's left edge divided by the slot width;
                // for example, a 200-pixel strip with 5 items has 40-pixel slots, so x2 = 20 and x
                // = 105 select slot 2.
                selectedIdx = committedIdx = ( x - x2 ) / ( strip.getWidth() / items.size() );
                Config.register( Config.selectKey, this );
                commit();
                GameCanvas.resetActivity();
            }

        } else {
            if( x < 0 || x > outerBounds.width || y < 0 || y > strip.getHeight() ) {
                return;
            }

            int pw = strip.getWidth() / items.size();
            int move = x / pw;
            // Starts the strip shifted by the tapped distance so it slides back to rest; the
            // commit is left for paintContent to trigger once offsetX reaches 0.
            offsetX = move * pw;
            lastTick = System.currentTimeMillis();
            // Advances by the tapped slot count with wrap-around; for example, 5 items, index 3
            // and move 2 give 0.
            selectedIdx = ( selectedIdx + move ) % items.size();
            anchorIdx = selectedIdx;
            waitToBeCommitted = true;
            GameCanvas.resetActivity();
        }
    }

    public final void onPointerDown( int x, int y ) {
    }

    public final void dispatchCommand( int command ) {
        switch( command ) {
            case Canvas.RIGHT: {
                if( ++selectedIdx >= items.size() ) {
                    selectedIdx = 0;
                }
                // The one-slot shift cancels the change in the base offset from the new index, so
                // there is no jump; the decay in paintContent then slides the strip.
                offsetX += strip.getWidth() / items.size();
                lastTick = System.currentTimeMillis();
                GameCanvas.resetActivity();
                break;
            }

            case Canvas.LEFT: {
                if( --selectedIdx < 0 ) {
                    selectedIdx = items.size() - 1;
                }
                offsetX -= strip.getWidth() / items.size();
                lastTick = System.currentTimeMillis();
                GameCanvas.resetActivity();
                break;
            }

            case Canvas.FIRE:
            case 10:
            case 13:
            case 32: {
                commit();
                Config.register( Config.selectKey, this );
                break;
            }

            default:
                break;
        }
    }

    public final void commit() {
        committedIdx = selectedIdx;
        if( !centered ) {
            // In sliding mode, the selection returns to the anchored slot after the commit.
            selectedIdx = anchorIdx;
        }
    }
}
