/*
 * Shows a list of string entries as radio buttons, checkboxes, an implicit list or a one-row
 * popup, and tracks which entries are marked. measureHeight sets itemHeight, and painting, scroll
 * hints and pointer hit-testing all depend on it, so it must run before they do. Key input arrives
 * through onKeyEvent, which handles entering the item and leaving it at its edges, and hands the
 * remaining keys to dispatchCommand. Pointer presses pick a row and then reuse dispatchCommand
 * with FIRE.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;

/** Choice group (checkbox/radio), dropdown and multiselect list.. */
public final class ChoiceList extends FormItem {
    
    /**
     * One flag per entry, parallel to items; painting reads it only for MULTIPLE, but setChecked
     * writes it for every kind.
     */
    public boolean[] checked;
    public String[] items;
    public int kind;
    
    /**
     * Index of the chosen entry; a popup shows only this entry, and setChecked moves it to
     * whatever entry it last touched.
     */
    public int selected;
    /**
     * Highlighted row for the non-popup kinds; starts at the first entry.
     */
    public int focus = 0;
    
    /**
     * Row height in pixels; it stays 0 until measureHeight runs, and the pointer handlers divide
     * by it.
     */
    public int itemHeight;
    
    
    public ChoiceList(Object label, int kind, String[] items) {
        super(label, 8);
        
        this.kind = kind;
        this.items = items;
        this.checked = new boolean[items.length];
    }
        
    /** Pick height for this choice.. */
    public final int measureHeight(int width) {
        // The font height is raised to Frame.minHeight, so a 14px font with a minHeight of 18
        // gives 18px rows.
        itemHeight = Math.max(getStyleEntry(getFocusState()).getFont().getHeight(), Frame.minHeight);
        
        // popup shows a single row
        if (kind == Choice.POPUP) return itemHeight;
        
        // For example, 4 entries of 18px each give 72px.
        return items.length * itemHeight;
    }    
    
    /** Render list */
    public final void paintContent(Graphics g, int width, int height, Frame frame) {
        int focusState = getFocusState();
        Binder style = getStyleEntry(focusState);
        GameCanvas.applyFont(style, g);
        int fontHeight = style.getFont().getHeight();
        
        if (kind == Choice.POPUP) {
            // The popup frame uses decoration index 13 while focused (focus state 1) and 14
            // otherwise.
            frame.paintDecoration(g, 0, 0, (focusState == 1)?13:14, itemHeight);
            
            GameCanvas.drawText(g, style, items[selected], 
                        Config.padding + Frame.decorWidth, (itemHeight - fontHeight) / 2);
            
            return;
        }
        
        int y = 0;
        for (int i = 0; i < items.length; i++) {
            // Highlight colours are set only while the item has focus; otherwise the colour
            // applied by applyFont is kept.
            if (focusState == 1) {
                if (i == focus && items.length > 0) {
                    g.setColor(getStyle(1).colors[1]);
                    g.fillRect(0, y, width, itemHeight - 1);
                    g.setColor(getStyleEntry(1).color);
                } else {
                    g.setColor(getStyleEntry(0).color);
                }
            }
            
            boolean decorFocused = (kind == Choice.MULTIPLE && checked[i])
                || (kind == Choice.EXCLUSIVE && i == selected)
                || (kind == Choice.IMPLICIT && i == focus);
            
            // MIDP kind constants map to decoration pairs: EXCLUSIVE (1) gives 0/1, MULTIPLE (2)
            // gives 2/3 and IMPLICIT (3) gives 4/5, with the odd index drawn for a marked entry.
            frame.paintDecoration(g, Config.padding, y, (kind - 1)*2 + (decorFocused?1:0), itemHeight);
            
            // The text starts after the left padding, the decoration and a second padding.
            GameCanvas.drawText(g, style, items[i], 
                        Config.padding*2 + Frame.decorWidth, y + (itemHeight - fontHeight)/2);
            
            
            y += itemHeight;
        }
    }
    
    /** Handle key-events */
    public final boolean onKeyEvent(int keyCode, int[] state) {
        // When unfocused, UP enters the list at its last row and DOWN at its first. When focused,
        // returning false at the top or bottom edge, or always for a popup, lets the key move
        // focus out of the item.
        int focusState = getFocusState();
        
        if (focusState == 0) {
            if (kind != Choice.POPUP) {
                if (keyCode == Canvas.UP) {
                    focus = items.length - 1;
                } else if (keyCode == Canvas.DOWN) {
                    focus = 0;
                }
            }
        } else {
            if (kind == Choice.POPUP 
                || (keyCode == Canvas.UP && focus == 0) 
                || (keyCode == Canvas.DOWN && focus == items.length - 1)) return false;

            if (Config.inlineNavigation) 
                dispatchCommand(keyCode);
        }

        if (kind != Choice.POPUP) {            
            // Reports the top and bottom of the focused row so the caller can scroll it into view;
            // for focus 2 with 18px rows this gives 36 and 54.
            state[1] = focus*itemHeight;
            state[3] = focus*itemHeight + itemHeight;
        }
        
        return true;
    }
    
    /** Handle key codes */
    public final void dispatchCommand(int keyCode) {
        // The popup cycles with wrap-around: LEFT steps back and RIGHT or FIRE step forward, so
        // with 3 entries RIGHT from index 2 lands on 0.
        if (kind == Choice.POPUP) {            
            if (keyCode == Canvas.LEFT) {
                selected--; if (selected < 0) selected = items.length - 1;     
                GameCanvas.resetActivity();                
            } else if (keyCode == Canvas.RIGHT || keyCode == Canvas.FIRE) { 
                selected++; selected %= items.length;                 
                GameCanvas.resetActivity();                
            }
            
            return;
        }
        
        // At either edge it returns early, so no activity reset happens when nothing moved.
        if (keyCode == Canvas.UP) {
            if (focus > 0) focus--;
            else return;
        } else if (keyCode == Canvas.DOWN) {
            if (focus < items.length - 1) focus++;
            else return;
        } else if (keyCode == Canvas.FIRE) {
            // MULTIPLE toggles the focused entry; every other kind sets it to true and makes it
            // the selected one.
            setChecked(focus, !(kind == Choice.MULTIPLE && checked[focus]));
        } else return;
        
        GameCanvas.resetActivity();        
    }
    
    /** Handle pointer position; a popup steps left or right */
    public final void onPointerDown(int x, int y) {                
        // The split point is the selected text's width plus two paddings, capped at half the
        // display width; a tap to its right steps forward, any other tap steps back.
        if (kind == Choice.POPUP) {            
            // left or right ?                        
            dispatchCommand((x > Math.min(GameCanvas.getFont(getStyleEntry(getFocusState()).fontId).stringWidth(items[selected]) + Config.padding*2, FormItem.getDisplay().getWidth()/2))?Canvas.RIGHT:Canvas.LEFT);
            
            return;
        }
        
        if (y >= contentY) {
            // The row index is clamped to the list; with y - contentY = 40 and 18px rows, row 2 is
            // focused.
            int pointed = Math.max(0, Math.min((y - contentY)/itemHeight, items.length - 1));
            if (pointed != focus) {
                focus = pointed;
                GameCanvas.resetActivity();
            }
        }
    }
    
    /** Handle pointer */
    public final void onPointerPress(int x, int y) {
        // Presses outside outerBounds are ignored; the right and bottom edges still count as
        // inside.
        if (x < 0 || x > outerBounds.width) return;
        if (y < 0 || y > outerBounds.height) return;
         
        if (y >= contentY) {
            // After focusing the pressed row, FIRE marks it, or for a popup steps to the next
            // entry.
            focus = Math.max(0, Math.min((y - contentY)/itemHeight, items.length - 1));
            dispatchCommand(Canvas.FIRE);
        }
    }
    
    
    /**
     * Does no range check on item, and also makes item the selected entry.
     */
    public final void setChecked(int item, boolean state) {
        checked[item] = state;
        
        selected = item;
    }
}
