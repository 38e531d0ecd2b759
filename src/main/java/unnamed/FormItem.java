/*
 * Base for menu entries that hold a value shown as wrapped text, an optional image split into grid
 * cells, an optional command, and per-state styles that fall back to the owning MenuScreen. Layout
 * is lazy: invalidate sets height to -1, and paint then runs computeLayout, which sets the bounds
 * by item type and calls layoutContent. layoutContent places the image cell, the text and the
 * subclass content sized by measureHeight. paint draws the styles, the clipped image cell and the
 * text, then translates for paintContent. FIRE, key -8 and pointer taps go through dispatchCommand
 * to owner.notifyCommand. paint and the value update in setValue lock the item.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of all menu entries.
 */
public abstract class FormItem {

  /**
   * Six slots: 0 to 2 are entry styles for getStyleEntry and 3 to 5 are text styles for getStyle,
   * indexed by state. An empty slot falls back to the owner at styleBase + state (+3 for text
   * styles).
   */
  private Binder[] styles;

  // --- Fields accessed by subclasses ---
  public final Geometry outerBounds = new Geometry();
  public final Geometry innerBounds = new Geometry();
  public final Geometry textBounds = new Geometry();

  public int styleFlags;
  /**
   * -1 marks the layout as stale; paint recomputes it before drawing.
   */
  public int height = -1;
  public Object value;
  public Command command;
  public int type;

  /**
   * Width percentage used by type 9.
   */
  public int ratio;

  public int contentHeight;
  public int contentWidth;
  public int contentY;
  public int contentX;
  public WrappedText textLayout;
  public MenuScreen owner;
  public Sprite image;
  public int alignment;
  public int alignSelected;
  public int alignFocused;
  public int gridCols;
  public int gridRows;
  public int imageX;
  public int imageY;

  public boolean onKeyEvent(int keyCode, int[] keyState) {
    // Reports the key as consumed only when a command exists and the item is not focused; it does
    // not send the command.
    if (command != null && getFocusState() != 1) {
      return true;
    }
    return false;
  }

  private final int styleBase;
  public boolean iconMode = false;

  // ==========================================================================
  // CONSTRUCTOR
  // ==========================================================================

  public FormItem(Object value, int type) {
    this.type = type;
    // styleBase is 7 for types 6 and 8, 13 for type 3 and 1 otherwise, offsetting the owner style
    // lookups.
    switch (type) {
      case 6:
        styleBase = 7;
        break;
      case 8:
        styleBase = 7;
        break;
      case 3:
        styleBase = 13;
        break;
      default:
        styleBase = 1;
        break;
    }
    // value is still null here, so a null argument returns early; height already starts at -1.
    setValue(value);
  }

  // ==========================================================================
  // PUBLIC API
  // ==========================================================================

  public void setValue(Object value) {
    // An equal value changes nothing, not even the layout or the activity timer.
    if ((this.value == null) ? (value == null) : this.value.equals(value)) {
      return;
    }
    String s = value == null ? null : value.toString();
    // A ">" prefix switches to icon mode: a 1-column, 15-row icon sheet with cell 4 unfocused and
    // 5 focused; the rest becomes the text, so ">Help" shows "Help" and ">" alone shows none.
    if (s != null && s.length() > 0 && s.charAt(0) == '>') {
      image = null;
      iconMode = true;
      gridRows = 15;
      gridCols = 1;
      alignment = 4;
      alignFocused = 5;
      value = s.length() > 1 ? s.substring(1) : null;
    } else if ("*".equals(value)) {
      image = null;
      iconMode = true;
      gridRows = 15;
      gridCols = 1;
      alignment = 6;
      alignFocused = 6;
      value = null;
    } else {
      // A plain value keeps the grid and alignments set earlier by setImageAndGrid.
      iconMode = false;
    }
    // Locks together with paint so a frame never pairs the new value with the old layout.
    synchronized (this) {
      this.value = value;
      invalidate();
    }
    // The activity timer is reset only once the item belongs to a screen.
    if (this.owner != null) {
      GameCanvas.resetActivity();
    }
  }

  public void handleKey(int keyCode) {
    dispatchCommand(keyCode);
  }

  public void dispatchCommand(int gameKeyCode) {
    switch (gameKeyCode) {
      case Canvas.FIRE:
        if (this.command != null) {
          this.owner.notifyCommand(this.command, this);
        }
        break;
      // Key -8 sends the shared clear command even when the item has no command of its own.
      case -8:
        this.owner.notifyCommand(CommandListener.clearCommand, this);
        break;
      default:
        break;
    }
  }

  public void onPointerDown(int x, int y) {
  }

  public void onPointerPress(int x, int y) {
    // Coordinates are relative to the item, with inclusive edges, so a tap inside the outer bounds
    // acts like FIRE.
    if (x >= 0 && x <= this.outerBounds.width && y >= 0 && y <= this.outerBounds.height) {
      dispatchCommand(Canvas.FIRE);
    }
  }

  public final void paint(Graphics graphics, Frame frame) {
    synchronized (this) {
      boolean valueChanged = false;
      // Catches a value whose text differs from the laid-out text without setValue being called;
      // type 6 is exempt.
      if (this.type != 6 && this.value != null) {
        if (this.textLayout == null || !this.value.toString().equals(this.textLayout.text)) {
          valueChanged = true;
        }
      }
      if (valueChanged) {
        invalidate();
      }
      if (this.height == -1) {
        computeLayout();
      }
      int focusState = getFocusState();
      Binder activeStyle = getStyle(focusState);
      Binder activeInfoStyle = getStyleEntry(focusState);
      activeStyle.paint(graphics, this.outerBounds);
      // Type 9 paints only its outer style.
      if (this.type != 9) {
        activeInfoStyle.paint(graphics, this.innerBounds);
      }
      if (this.image != null || this.iconMode) {
        // Cell size uses rounded division: a 16x150 icon with 1 column and 15 rows gives a 16x10
        // cell.
        int cellWidth = (getImageWidth() + (this.gridCols / 2)) / this.gridCols;
        int cellHeight = (getImageHeight() + (this.gridRows / 2)) / this.gridRows;
        int previousClipX = graphics.getClipX();
        int previousClipY = graphics.getClipY();
        int previousClipWidth = graphics.getClipWidth();
        int previousClipHeight = graphics.getClipHeight();
        graphics.setClip(this.imageX, this.imageY, cellWidth, cellHeight);
        int selectedAlignment;
        switch (focusState) {
          case 1:
            selectedAlignment = this.alignFocused;
            break;
          case 2:
            selectedAlignment = this.alignSelected;
            break;
          default:
            selectedAlignment = this.alignment;
            break;
        }
        // Column is alignment % gridCols and row is alignment / gridCols. The whole image is
        // shifted so that cell lands at imageX, imageY, and the clip hides the rest. Example: cell
        // 4 of a 150-pixel, 15-row sheet gives (600 + 7) / 15 = 40, so drawY = imageY - 40.
        int drawX = this.imageX - ((((selectedAlignment % this.gridCols)
            * getImageWidth()) + (this.gridCols / 2)) / this.gridCols);
        int drawY = this.imageY - ((((selectedAlignment / this.gridCols)
            * getImageHeight()) + (this.gridRows / 2)) / this.gridRows);
        Image renderedImage = getActiveImage().getImage();
        graphics.drawImage(renderedImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        // Restores the clip so the text and content are not cut to the image cell.
        graphics.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);
      }
      if (this.textLayout != null) {
        this.textLayout.drawWithStyle(graphics, this.textBounds.x, this.textBounds.y, Graphics.LEFT, activeStyle);
        // Style flag 512 underlines the text in the info style color, half a padding below it.
        if ((activeStyle.flags & 512) != 0) {
          int previousColor = graphics.getColor();
          graphics.setColor(activeInfoStyle.color);
          graphics.drawLine(this.textBounds.x,
              this.textBounds.y + this.textLayout.getHeight() + (Config.padding / 2),
              this.textBounds.x + this.textBounds.width,
              this.textBounds.y + this.textLayout.getHeight() + (Config.padding / 2));
          graphics.setColor(previousColor);
        }
      }
      // paintContent draws from 0,0 inside the content area; the translation is undone afterwards.
      graphics.translate(this.contentX, this.contentY);
      paintContent(graphics, this.contentWidth, this.contentHeight, frame);
      graphics.translate(-this.contentX, -this.contentY);
      // The box covers the whole item; ChoiceList items skip the overlay.
      activeStyle.paintBox(graphics, 0, 0, Config.layoutWidth, this.height);
      if (!(this instanceof ChoiceList)) {
        activeInfoStyle.paintOverlay(graphics, this.innerBounds);
      }
    }
  }

  // ==========================================================================
  /**
   * Resets the layout, so it is recomputed during the next paint.
   */
  // ==========================================================================
  public final void invalidate() {
    this.height = -1;
  }

  // ==========================================================================
  /**
   * Lays out the full item, which consists of a text area and a content area.
   */
  // ==========================================================================
  public void computeLayout() {
    // Outer bounds start at the full layout width; only type 9 narrows them.
    this.outerBounds.x = 0;
    this.outerBounds.y = 0;
    this.outerBounds.width = Config.layoutWidth;
    // Type 3 insets the inner box by padding plus the border width. Height is inner.y, the inner
    // box, then inner.y again as the bottom margin. Example: padding 4 and border 1 give inner.x
    // 5, inner.y 3 and height 6 + inner height.
    if (this.type == 3) {
      Binder entryStyle = getStyleEntry(getFocusState());
      int borderWidth = 0;
      if (entryStyle != null && entryStyle.values != null && entryStyle.values.length > 2) {
        // The border width is read only when the entry style has more than two values.
        borderWidth = getStyleEntry(getFocusState()).values[2];
      }
      this.innerBounds.x = Config.padding + borderWidth;
      this.innerBounds.y = (Config.padding / 2) + borderWidth;
      this.innerBounds.width = Config.layoutWidth - (this.innerBounds.x << 1);
      this.innerBounds.height =
          (layoutContent(
              this.innerBounds.x,
              this.innerBounds.y + (Config.padding / 2),
              this.innerBounds.width,
              false) + Config.padding);
      this.height = this.innerBounds.y + (this.innerBounds.y + this.innerBounds.height);
      this.outerBounds.height = this.height;
    } else if (this.type == 6) {
      // Type 6 is content only, padded on all sides; measureHeight gets the full layout width
      // while contentWidth excludes the padding.
      this.contentX = Config.padding;
      this.contentY = Config.padding;
      this.contentWidth = Config.layoutWidth - 2 * Config.padding;
      this.contentHeight = measureHeight(Config.layoutWidth);
      this.height = (this.contentHeight + 2 * Config.padding);
      this.innerBounds.x = 0;
      this.innerBounds.y = 0;
      this.innerBounds.width = Config.layoutWidth;
      this.innerBounds.height = this.height;
      this.outerBounds.height = this.height;
    } else if (this.type == 5) {
      // Type 5 lays out with no padding at all.
      this.height = layoutContent(0, 0, Config.layoutWidth, false);
      this.innerBounds.x = 0;
      this.innerBounds.y = 0;
      this.innerBounds.width = Config.layoutWidth;
      this.innerBounds.height = this.height;
      this.outerBounds.height = this.height;
    } else if (this.type == 9) {
      // Type 9 still runs layoutContent, then forces height 2 and centers a bar ratio percent
      // wide. Example: width 240 and ratio 50 give 120, placed at x 60.
      this.height = layoutContent(0, 0, Config.layoutWidth, false);
      this.height = 2;
      this.innerBounds.x = 0;
      this.innerBounds.y = 0;
      this.innerBounds.width = Config.layoutWidth;
      this.innerBounds.height = this.height;
      this.outerBounds.height = this.height;
      int percentageX1000 = ((Config.layoutWidth * 1000) / 100) * this.ratio;
      int sliderWidth = percentageX1000 / 1000;
      int horizontalOffset = Config.layoutWidth - sliderWidth;
      this.outerBounds.x = horizontalOffset / 2;
      this.outerBounds.width = sliderWidth;
    } else if (this.type == 8 || this.type == 4) {
      // Without a value, types 8 and 4 use the plain layout and the inner box spans the whole
      // item.
      if (this.value == null) {
        this.height = layoutContent(
                Config.padding,
                Config.padding / 2,
                Config.layoutWidth - (Config.padding * 2),
                false)
            + Config.padding;
        this.innerBounds.x = 0;
        this.innerBounds.width = Config.layoutWidth;
        if (this.image != null || this.value == null) {
          this.innerBounds.y = 0;
          this.innerBounds.height = this.height;
        } else {
          this.innerBounds.y = this.contentY - (Config.padding / 2);
          this.innerBounds.height = this.contentHeight + Config.padding;
        }
        this.outerBounds.height = this.height;
        if (this instanceof ChoiceList) {
          this.contentX = 0;
          this.contentWidth = Config.layoutWidth;
        }
        return;
      }
      // With a value, modalHeight true lays out only the image and text; the content box is then
      // placed below them. Type 4 indents it by Frame.labelGap plus one more padding.
      boolean isScrollBar = this.type == 4;
      this.height = layoutContent(
              Config.padding,
              Config.padding / 2,
              Config.layoutWidth - (Config.padding * 2),
              true) + Config.padding;
      this.value.toString();
      this.contentWidth = Config.layoutWidth - (isScrollBar
          ? (Frame.labelGap + (3 * Config.padding))
          : (2 * Config.padding));
      this.contentHeight = measureHeight(this.contentWidth);
      // A non-empty content area gets an inner box padded around it, and that box adds to the item
      // height.
      if (this.contentHeight != 0) {
        this.contentY = this.height + (Config.padding / 2);
        this.contentX = isScrollBar
            ? (Frame.labelGap + (2 * Config.padding))
            : Config.padding;
        this.innerBounds.x = this.contentX - Config.padding;
        this.innerBounds.y = this.contentY - (Config.padding / 2);
        this.innerBounds.height = this.contentHeight + Config.padding;
        this.innerBounds.width = this.contentWidth + (2 * Config.padding);
        this.height += this.innerBounds.height;
      }
      this.outerBounds.height = this.height;
    } else if (this.type != 7) {
      this.height = layoutContent(
              Config.padding,
              Config.padding / 2,
              Config.layoutWidth - (Config.padding * 2),
              false)
          + Config.padding;
      this.innerBounds.x = 0;
      this.innerBounds.width = Config.layoutWidth;
      // Text without an image shrinks the inner box to the content area; otherwise it covers the
      // whole item.
      if (this.image == null && this.value != null) {
        this.innerBounds.y = this.contentY - (Config.padding / 2);
        this.innerBounds.height = this.contentHeight + Config.padding;
      } else {
        this.innerBounds.y = 0;
        this.innerBounds.height = this.height;
      }
      this.outerBounds.height = this.height;
      if (this instanceof ChoiceList) {
        this.contentX = 0;
        this.contentWidth = Config.layoutWidth;
      }
    }
  }

  /**
   * Lays out the image, the text and the content area.
   *
   * @param x           x location to paint
   * @param y           y location to paint
   * @param width       layout widht
   * @param modalHeight whether to skip laying out the content area
   *
   * @return the content height
   */
  public int layoutContent(int x, int y, int width, boolean modalHeight) {
    // Layout type 1 stacks the image, text and content vertically; any other type places the image
    // beside them.
    int type = resolveStyleType();

    if (type == 1) {
      // text below image
      int h = 0;

      if (this.image != null || this.iconMode) {
        // Centers one image cell horizontally within the given width.
        this.imageX = x + ((width - getImageWidth() / this.gridCols) / 2);
        this.imageY = y;
        h += getImageHeight() / this.gridRows;
      }
      if (this.value != null) {
        if (h != 0) {
          // Half a padding separates the image from the text, and a full padding separates either
          // from the content.
          h += Config.padding / 2;
        }
        this.textBounds.x = x;
        this.textBounds.y = y + h;
        this.textBounds.width = width;
        this.textLayout = new WrappedText(
            getStyle(getFocusState()),
            this.value.toString(),
            width);
        h += this.textLayout.getHeight();
      }
      // modalHeight true skips the content area, leaving it to the caller.
      if (!modalHeight) {
        contentHeight = measureHeight(width);
        if (this.contentHeight != 0) {
          this.contentX = x;
          if (h != 0) {
            h += Config.padding;
          }
          this.contentY = y + h;
          h += this.contentHeight;
          this.contentWidth = width;
        }
      }
      return h;
    }
    int alignY = 0;
    int contentHeight = 0;
    if (this.image != null || this.iconMode) {
      this.imageX = x;
      this.imageY = y;
      // In icon mode the text sits above the icon, and the icon moves below the text plus a
      // padding.
      if (this.iconMode) {
        this.imageY++;
        if (this.value != null) {
          this.textBounds.x = x;
          this.textBounds.y = y;
          this.textBounds.width = width;
          this.textLayout = new WrappedText(
              getStyle(getFocusState()),
              this.value.toString(),
              width);
          this.imageY += this.textLayout.getHeight()
              + Config.padding;
        }
      } else {
        int imageWidth = (getImageWidth() / this.gridCols)
            + Config.padding;
        x += imageWidth;
        width -= imageWidth;
      }
      alignY = getImageHeight() / this.gridRows;
    }
    if (this.value != null) {
      this.textBounds.x = x;
      this.textBounds.y = y;
      this.textBounds.width = width;
      this.textLayout = new WrappedText(
          getStyle(getFocusState()),
          this.value.toString(),
          width);
      contentHeight = this.textLayout.getHeight();
    }
    if (!modalHeight) {
      // In icon mode only the content moves right of the icon; the text keeps the full width.
      if (this.iconMode) { // an image has made its room above
        int imageWidth = (getImageWidth() / this.gridCols)
            + Config.padding;
        x += imageWidth;
        width -= imageWidth;
      }
      this.contentHeight = measureHeight(width);
      if (this.contentHeight != 0) {
        this.contentX = x;
        if (contentHeight != 0) {
          contentHeight += Config.padding;
        }
        this.contentY = y + contentHeight;
        contentHeight += this.contentHeight;
        this.contentWidth = width;
      }
    }
    // Height is the taller of the image cell and the text plus content column.
    int outerHeight = Math.max(alignY, contentHeight);
    // Alignment 2 centers the shorter column vertically, e.g. a 40-pixel image beside 20 pixels of
    // text moves the text down 10. Icons at cell 4 stay on top.
    if (resolveAlignment() == 2) {
      if (this.alignment != 4) {
        this.imageY += (outerHeight - alignY) / 2;
      }
      this.textBounds.y += (outerHeight - contentHeight) / 2;
      this.contentY += (outerHeight - contentHeight) / 2;
    }
    return outerHeight;
  }

  /**
   * Returns the layout type bits, taken from the item's own flags or else
   * from its style.
   */

  public final int resolveStyleType() {
    // Takes bits 1, 4 and 8 from the item flags, then from the style; if both are empty, type 3
    // defaults to 1 and the rest to 4.
    int styleType = this.styleFlags & (1 + 4 + 8);
    if (styleType == 0) {
      styleType = getStyleEntry(getFocusState()).layoutBits & (1 + 4 + 8);
    }
    if (styleType == 0) {
      if (this.type == 3) {
        styleType = 1;
      } else {
        styleType = 4;
      }
    }
    return styleType;
  }

  /**
   * Returns the alignment bits, taken from the item's own flags or else
   * from its style.
   */
  public final int resolveAlignment() {
    // Takes bits 2, 16 and 32 in the same order; the default is 16 for type 4 and 2 otherwise.
    int align = this.styleFlags & (2 + 16 + 32);
    if (align == 0) {
      align = getStyleEntry(getFocusState()).layoutBits
          & (2 + 16 + 32);
    }
    if (align == 0) {
      if (this.type == 4) {
        align = 16;
      } else {
        align = 2;
      }
    }
    return align;
  }

  public abstract int measureHeight(int width);

  public abstract void paintContent(Graphics g, int contentWidth,
                                    int contentHeight, Frame frame);

  /**
   * Fills the entry slots 0 to 2; the text slots are set by setStateStyle.
   */
  public final void setStyle(int state, Binder style) {
    if (this.styles == null) {
      this.styles = new Binder[6];
    }
    this.styles[state] = style;
  }

  /**
   * Returns the display instance.
   */

  public static GameCanvas getDisplay() {
    return GameCanvas.instance;
  }

  public final String getValueText() {
    if (this.value != null) {
      return this.value.toString();
    }
    // A null value gives the string "null", not null.
    return "null";
  }

  /**
   * Sets the image and adjust the parameters.
   */
  public final void setImage(Sprite image) {
    // A plain image is a single cell, shown in every state.
    setImageAndGrid(image, 1, 1, 0, 0, 0);
  }

  /**
   * Sets an image that is split into a grid of cells.
   */
  public final void setImageAndGrid(Sprite image, int gridCols, int gridRows,
                                    int alignNormal, int alignFocused, int alignSelected) {
    this.gridCols = gridCols;
    this.gridRows = gridRows;
    this.alignment = alignNormal;
    this.alignFocused = alignFocused;
    this.alignSelected = alignSelected;
    applyImage(image);
  }

  /**
   * Sets the style for the given state that is returned by getStyle.
   */

  public final void setStateStyle(int state, Binder style) {
    if (this.styles == null) {
      this.styles = new Binder[6];
    }
    this.styles[state + 3] = style;
  }

  /**
   * Sets the type and invalidates the layout.
   */
  public final void setType(int type) {
    this.type = type;
    invalidate();
  }

  /**
   * Return the style bindings.
   */

  public final Binder getStyle(int state) {
    Binder style = this.styles == null ? null : this.styles[state + 3];

    // An empty slot is looked up on the owner, so the item must be attached before it is styled or
    // painted.
    return (style == null)
        ? owner.getStyle(styleBase + state + 3)
        : style;
  }

  // ==========================================================================

  public final Binder getStyleEntry(int state) {
    Binder entry = null;
    if (this.styles != null) {
      entry = this.styles[state];
    }

    return entry == null ? owner.getStyle(styleBase + state) : entry;
  }

  public final int getFocusState() {
    // Only 0 and 1 come from here; state 2, which uses alignSelected, arises only when a caller
    // passes it.
    return (owner != null && owner.getFocusedItem() == this) ? 1 : 0;
  }

  public final Sprite getActiveImage() {
    // Icon mode draws the owner's scrollbar icon when there is one, else the own image.
    return this.iconMode
        ? (owner != null && owner.scrollbar != null
        ? owner.scrollbar.icon
        : image)
        : image;
  }

  public final int getImageHeight() {
    // In icon mode the size comes from Frame.icon, whichever sprite is drawn.
    return this.iconMode ? Frame.icon.getHeight() : this.image.getHeight();
  }

  public final int getImageWidth() {
    // Failures such as a missing image outside icon mode are logged, and 0 is returned.
    try {
      return this.iconMode ? Frame.icon.getWidth() : this.image.getWidth();
    } catch (Exception e) {
      ErrorLog.logError("Could not get image width because of: " + e, e);
      return 0;
    }
  }

  public final void applyImage(Sprite image) {
    this.image = image;
    invalidate();
    if (this.owner != null) {
      // An animated image sets the owner's hasCustomPainter flag.
      if (image != null && image instanceof AnimatedImage) {
        this.owner.hasCustomPainter = true;
      }
      GameCanvas.resetActivity();
    }
  }
}
