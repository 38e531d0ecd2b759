package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen implements javax.microedition.lcdui.CommandListener
{
	// Information
	private String subtitle;
	private final Vector items = new Vector(15);
	/**
	 * -1 means no item has focus; getFocusedItem returns null for any index out of range.
	 */
	public int selectedIndex = -1;

	// Functionality
	public Vector commands = new Vector();
	public CommandListener commandListener;
	/**
	 * Set while painting the soft keys. It is 1 when the left soft key shows the delete label or a
	 * lone action command, so index 0 then joins the right-side menu. Key and pointer handling use
	 * the value from the last paint.
	 */
	private int commandOffset;

	// Layout
	public int contentTop;
	public int contentBottom;
	private int contentLeft, contentRight;
	/**
	 * -1 forces layout on the next paint or getContentHeight.
	 */
	private int screenHeight=-1;

	// Scrolling
	public boolean centerContent = true;
	private boolean hasScrollUp, hasScrollDown;

	private int scrollOffset = 0;
	private int itemOffset;

	// Styling
	private Binder[] styles;
	private Sprite topImage;

	private Sprite titleImage;
	public boolean visible;

	public boolean hasCustomPainter = false;
	public int scrollbarWidth = 16;
	public Frame scrollbar = new Frame();
	public WaitAnimation ticker;

	public String title;

	public int currentIndex;
	private int centerOffset;

	public MenuScreen(String s)
	{
		this.title = s;
	}

	/**
	 * Adds an item to the screen. 
	 * @param item 
	 */
	public final void addItem(FormItem item)
	{
		insertItem(items.size(), item);
	}
	

	/**
	 * Insert an item at a specific index, this moves items with indexes
	 * equal to or above the insertion index up one.
	 * @param index
	 * @param item
	 */
	public final void insertItem(int index, FormItem item)
	{
		item.owner = this;
		items.insertElementAt(item, index);
		
		//Checks to see if it can animate itself
		Sprite image = item.image;
		if(image!=null&&image instanceof AnimatedImage)
			hasCustomPainter=true;
	}

	/**
	 * Invalidates the form items so that they will be recomputed.
	 */
	public final void invalidate()
	{
		//Cover flows are skipped
		for (int i = 0; i < items.size(); ++i)
		{
			// CoverFlow items keep their computed layout.
			if (!(items.elementAt(i) instanceof CoverFlow))
			{
				FormItem item = (FormItem) items.elementAt(i);
				item.invalidate();
			}
		}

		screenHeight = -1;
	}

	public final Frame getScrollBar()
	{
		return scrollbar;
	}

	/**
	 * @param timer
	 */
	public final void setTicker(WaitAnimation timer)
	{
		this.ticker = timer;
	}

	/**
	 * Computes the content area, the title height and the soft key height
	 */
	private void layout()
	{
		GameCanvas d = getDisplay();
		screenHeight = d.updateScreenSize(screenHeight);
		contentLeft = 0;
		contentRight = d.getWidth();

		//Compute title position and text sizes
		Binder titleStyle = getStyle(19);
		Font font = GameCanvas.getFont(titleStyle.fontId);
		int padding = GameCanvas.getFontSet().getPadding(titleStyle.fontId);
		// Title height is padding plus font height, e.g. 4 + 16 = 20. A taller title image wins.
		contentTop = (title == null) ? 0 : (padding + font.getHeight());
		if (titleImage != null)
		{
			contentTop = Math.max(contentTop, this.titleImage.getHeight());
		}

		contentBottom = screenHeight;

		//Compute softkey height and text sizes
		if (d.enabled && !d.useNativeCommands)
		{
			Binder softkeyStyle = getStyle(20);
			font = GameCanvas.getFont(softkeyStyle.fontId);
			// Soft key bar height is at least 17, using the title font padding. On touch screens
			// it is scaled by 1.5, e.g. 20 becomes 30. isPointerOnSoftKeyRow reads this same field
			// as the bar height.
			scrollbarWidth = Math.max(17, padding + font.getHeight());
			if (getDisplay().touchScreen)
			{
				scrollbarWidth = (scrollbarWidth * 150) / 100;
			}
			// Space is taken from the bottom only when this screen draws its own soft keys.
			contentBottom -= scrollbarWidth;
		}
	}

	/**
	 * Gets the style. A style set on this screen overrides the default style
	 */
	public final Binder getStyle(int s)
	{
		if (styles != null)
		{
			if (styles[s] != null)
			{
				return styles[s];
			}
		}
		return Binder.getDefault(s);
	}

	/**
	 * Overrides the style for this screen
	 */
	public final void setStyle(int s,Binder style)
	{
		if (styles == null)
		{
			styles = new Binder[Binder.getCount()];
		}
		styles[s] = style;
	}

	public final void removeCommand(Command cmd)
	{
		if (cmd != null)
		{
			if (!getDisplay().enabled)
			{
				throw new RuntimeException("Command Issue!");
			}
		}

		commands.removeElement(cmd);
		GameCanvas.resetActivity();
	}

	/**
	 * Layout reruns when the display height changed. Items paint clipped and translated to the
	 * content area. The clip is restored before the title and soft keys, which lie outside it.
	 */
	public final synchronized void paint(Graphics g)
	{
		//Setting up
		if (screenHeight != getDisplay().getHeight())
		{
			layout();
		}

		// Clip to the content area
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		g.setClip(contentLeft, contentTop, contentRight - contentLeft, contentBottom - contentTop);
		g.translate(contentLeft, contentTop);

		// Paint content
		paintItems(g);

		g.translate(-contentLeft, -contentTop);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

		// Paint title
		paintTitle(g);

		//paints the soft keys
		paintSoftKeys(g);
	}
	

	public final void setTitleImage(Sprite titleImage)
	{
		this.titleImage = titleImage;
		layout();
	}
	
	public final void paintTitle(Graphics g)
	{
		//Painting background
		
		Binder titleStyle = getStyle(19);
		titleStyle.paintBackground(g, 0, 0, contentRight, contentTop);

		if (title != null)
		{
			// Print title
			GameCanvas.applyFont(titleStyle, g);
			int tX = 0;
			int tY = 0;

			// Print title image. 
			Font font = GameCanvas.getFont(titleStyle.fontId);
			// The title is centred. A title wider than the screen or one with a subtitle is left
			// aligned. With an image, it starts just right of the image.
			tX = (contentRight - font.stringWidth(title)) / 2;
			if (titleImage != null)
			{
				g.drawImage(titleImage.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
				tX = titleImage.getWidth() + Config.padding / 2;
			}
			else if (tX < 0 || subtitle != null)
			{
				//Align Left
				tX = Config.padding;
			}
			tY = (contentTop - font.getHeight()) / 2;
			GameCanvas.drawText(g, titleStyle, title, tX, tY);

			// Print subtitle at the right
			if (subtitle != null)
			{
				// g.getFont() is the title font set by applyFont above.
				GameCanvas.drawText(g, titleStyle, subtitle, contentRight - g.getFont().stringWidth(subtitle) - Config.padding, tY);
			}
		}
		else if (titleImage != null)
		{
			int x = (contentRight - titleImage.getWidth()) / 2;
			g.drawImage(titleImage.getImage(), x, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void paintItems(Graphics g)
	{
		int w = contentRight - contentLeft;
		int h = contentBottom - contentTop;

		Binder contentStyle = getStyle(0);
		contentStyle.paintBackground(g, 0, 0, w, h);

		//Paint topImage
		if (topImage != null)
		{
			g.drawImage(topImage.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		if (getItemCount() > 0)
		{
			if (centerContent)
			{
				//get total height
				int totalHeight = 0;
				int i = 0;
				while(i < getItemCount())
				{
					totalHeight += getItemHeight(i);
					i++;
					if (totalHeight > 
					h)
					{
						break;
					}
				}
				centerOffset = (h - totalHeight) / 2;
				centerOffset = centerOffset < 0 ? 0 : centerOffset;
			}
			else
			{
				centerOffset = 0;
			}
			int y = 0;
			y -= this.scrollOffset;
			y += centerOffset;
			hasScrollUp = scrollOffset > 0;
			hasScrollDown = false;

			// Translate and paint
			g.translate(0, y);
			int prevY = 0;
			for (int i = 0; i < getItemCount(); ++i)
			{
				int height = getItemHeight(i);
				prevY += height;
				if (prevY + centerOffset >= y)
				{
					paintItem(g, i);
				}
				g.translate(0, height);

				// Painting stops at the first item whose bottom passes the view, which marks that
				// more lies below.
				if (prevY + y > h)
				{
					// The items are longer than the screen height
					// so there is more data down below
					hasScrollDown = true;
					break;
				}
			}

			// De-translate
			g.translate(0, -prevY - y);
		}
	}

	/**
	 * Gets the top of an item
	 * @param item
	 * @return
	 */
	public final int getItemTop(int item)
	{
		int y = 0;
		y -= scrollOffset;
		for (int i = 0; i < item; i++)
		{
			y += getItemHeight(i);
		}
		return y;
	}

	private int getItemBottom(int index)
	{
		return getItemTop(index) + getItemHeight(index);
	}

	/**
	 * y is in screen coordinates, so contentTop and centerOffset are added here but not in
	 * getItemTop. Bounds are exclusive, so a pixel exactly on an item edge gives -1.
	 */
	private int getItemAt(int y)
	{
		int offset = contentTop - scrollOffset + centerOffset;
		int count = getItemCount();
		for (int i = 0; i < count; i++)
		{
			int nextOffset = offset + getItemHeight(i);
			if (y > offset && y < nextOffset)
			{
				return i;
			}
			offset = nextOffset;
		}
		return -1;
	}

	
	public final void paintSoftKeys(Graphics g)
	{
		GameCanvas d = getDisplay();
		if (d.useNativeCommands)
		{
			return;
		}

		// Display softkeys
		Binder softkeyStyle = getStyle(20);
		softkeyStyle.paintBackground(g, 0, contentBottom, contentRight, Config.height - contentBottom);
		int softkeyBaseLine = contentBottom + GameCanvas.applyFont(softkeyStyle, g);

		// Compute positions
		Font font = g.getFont();
		int barHeight = Config.height - contentBottom;
		int labelBaseline = softkeyBaseLine + (barHeight - font.getHeight()) / 2;
		int leftX = Config.padding;
		int rightX = (Config.width) - Config.padding;
		int menuAlign = Graphics.TOP | Graphics.LEFT;

		if (isCommandMenuOpen())
		{
			paintCommandMenu(g, leftX, labelBaseline, menuAlign, rightX, labelBaseline, Graphics.TOP | Graphics.RIGHT);
		}
		else
		{
			paintSoftKeyLabels(g, leftX, labelBaseline, menuAlign, rightX, labelBaseline, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * True when the command menu is open and false when it is not
	 * @return
	 */
	private boolean isCommandMenuOpen()
	{
		// focusedCommand is the highlighted command index, -1 when the menu is closed.
		if (focusedCommand != -1)
			return true;
		return false;
	}

	private void closeCommandMenu()
	{
		focusedCommand = -1;
	}

	private void paintItem(Graphics g, int i)
	{
		// A failing item is logged so the remaining items still paint.
		try
		{
			FormItem item = (FormItem) items.elementAt(i);
			item.paint(g, scrollbar);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private int focusedCommand = -1;

	private void paintCommandMenu(Graphics g, int leftX, int leftY, int leftAlign, int rightX, int rightY, int rightAlign)
	{
		g.drawString(LocalizedStrings.translate("kui.cmd.cancel"), leftX, leftY, leftAlign);
		g.drawString(LocalizedStrings.translate("kui.cmd.select"), rightX, rightY, rightAlign);
		Binder softkeyStyle = getStyle(23);
		Binder softkeySelectedStyle = getStyle(24);
		Font backgroundFont = softkeyStyle.getFont();
		Font selectedFont = softkeySelectedStyle.getFont();
		// The menu lists commands from index 1 - commandOffset up to the last one. For example, 4
		// commands with offset 0 give 3 rows, each of font height plus padding. The menu sits at
		// the right edge, directly above the soft key bar.
		int menuHeight = (commands.size() - 1 + commandOffset) * (backgroundFont.getHeight() + Config.padding);
		int menuWidth = maxCommandWidth(backgroundFont, selectedFont);
		int menuX = contentRight - menuWidth;
		int menuY = contentBottom - menuHeight;
		softkeyStyle.paintBackground(g, menuX, menuY, menuWidth, menuHeight);
		softkeyStyle.paintBorder(g, menuX, menuY, menuWidth, menuHeight);

		// Rows are drawn from the highest index down, so the last command is the top row.
		// handleCommandMenuPointer and the UP/DOWN wrap in handleCommandMenuKey rely on this
		// order.
		for (int i = commands.size() - 1; i >= 1 - commandOffset; i--)
		{
			Command c = (Command) commands.elementAt(i);

			//Render highlight if this is the actively selected command
			if (i == focusedCommand)
			{
				softkeySelectedStyle.paintBackground(g, menuX, menuY + Config.padding / 2, menuWidth, backgroundFont.getHeight());
			}
			
			GameCanvas.drawText(g, softkeyStyle, getCommandLabel(c), menuX + Config.padding, menuY + Config.padding / 2);
			menuY += backgroundFont.getHeight() + Config.padding;
		}
	}



	private int maxCommandWidth(Font backgroundFont, Font selectedFont)
	{
		int menuWidth = 0;
		for (int i = 1 - commandOffset; i < commands.size(); i++)
		{
			Command c = (Command) commands.elementAt(i);
			// Uses the wider of both fonts so a highlighted row fits, plus padding on each side.
			int width = Math.max(backgroundFont.stringWidth(getCommandLabel(c)), selectedFont.stringWidth(getCommandLabel(c)));
			if (width > menuWidth)
			{
				menuWidth = width;
			}
		}
		menuWidth += Config.padding * 2;
		return menuWidth;
	}

	private void paintSoftKeyLabels(Graphics g, int leftX, int leftY, int leftAlign, int rightX, int rightY, int rightAlign)
	{
		FormItem item = getFocusedItem();

		//If a delete label is set and an input item has the focus it takes the left soft key
		if (!Utils.isEmpty(Config.deleteLabel) && item instanceof InputItem)
		{
			g.drawString(Config.deleteLabel, leftX, leftY, leftAlign);
			commandOffset = 1;
		}
		else if (commands.size() == 1 && GameCanvas.isActionCommand((Command) commands.elementAt(0)))
		{
			commandOffset = 1;
		}
		else
		{
			commandOffset = 0;
			if (commands.size() > 0)
			{
				g.drawString(getCommandLabel((Command) commands.elementAt(0)), leftX, leftY, leftAlign);
			}
		}
		String cmdSelect = null;
		Command c;
		// One command left for the right key shows its label, more show "options", none show the
		// focused item's command.
		if (commands.size() == 2 - commandOffset)
		{
			c = (Command) commands.elementAt(1 - commandOffset);
			cmdSelect = getCommandLabel(c);
		}
		else if (commands.size() > 2 - commandOffset)
		{
			cmdSelect = LocalizedStrings.translate("kui.cmd.options");
		}
		else
		{
			FormItem focusedItem = getFocusedItem();
			if (focusedItem != null)
			{//uses the focusedItem's command to determine the right softkey
				if (focusedItem.command != null)
				{
					c = focusedItem.command;
					cmdSelect = getCommandLabel(c);
				}
			}
		}

		if (cmdSelect != null)
		{
			g.drawString(cmdSelect, rightX, rightY, rightAlign);
		}

		//draws the scroll arrows
		GameCanvas d = getDisplay();
		if (getItemCount() > 1)
		{
			if (d.enabled)
			{
				scrollbar.paintScrollArrows(g, contentLeft, contentRight, contentBottom, hasScrollUp, hasScrollDown);
			}
		}
	}

	/**
	 * Tries to select a certain item. The item decides whether it can
	 * currently get the focus.
	 * 
	 * @param itemIndex The item to select
	 * @param keyCode The key passed on to the item
	 * @return True if the selection was successful
	 */
	public final boolean selectItem(int itemIndex, int keyCode)
	{
		FormItem item = getItem(itemIndex);

		int y = getItemTop(itemIndex);
		// The vector is x, y, width and height of the visible part of the item, relative to its
		// contentY. The item may change it; entry 1 after the call is kept as itemOffset.
		int[] shiftVector = new int[4];
		shiftVector[0] = 0;
		shiftVector[1] = -item.contentY;
		shiftVector[2] = getContentWidth();
		shiftVector[3] = Math.min(getContentHeight() - y, item.height) - item.contentY;
		getContentHeight();
		if (item.onKeyEvent(keyCode, shiftVector))
		{
			itemOffset = shiftVector[1] + item.contentY;
			selectionActive = true;
			getFocusedItem();
			this.selectedIndex = itemIndex;
			setCurrentIndex(itemIndex);
			GameCanvas.resetActivity();

			return true;
		}
		return false;
	}

	/**
	 * @param cursorPosition
	 * @return
	 */
	public final boolean focusItem(int cursorPosition)
	{
		// Focuses without asking the item, unlike selectItem, and always succeeds.
		this.selectedIndex = cursorPosition;
		setCurrentIndex(cursorPosition);
		itemOffset = 0;
		selectionActive = true;

		return true;
	}

	public boolean selectionActive;

	/**
	 * Returns the item at that index
	 * @param index
	 * @return
	 */
	public final FormItem getItem(int index)
	{
		return (FormItem) items.elementAt(index);
	}

	public void onPointerDragged(int x, int y)
	{
	}

	public final void handleDrag(Placement p, int command)
	{
		if (p.enabled)
		{
			// p.min.y is taken as the pointer row. Cover flows take the command, anything else
			// scrolls by pref.y - max.y.
			int selected = getItemAt(p.min.y);
			if (selected >= 0)
			{
				p.cell = getItem(selected);
			}
		}

		if (p.cell instanceof CoverFlow)
		{
			((CoverFlow) p.cell).dispatchCommand(command);
		}
		else
		{
			int scroll = p.pref.y - p.max.y;
			scrollOffset += scroll;
			clampScroll();
		}
		GameCanvas.resetActivity();
	}

	/**
	 * Keeps scrollOffset within 0 to totalHeight - contentHeight. For example, 500 of content in a
	 * 300 high view allows 0..200. Content that fits always gets 0.
	 */
	private void clampScroll()
	{
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
		}
		int total = totalHeight() - getContentHeight();
		if (total > 0)
		{
			if (scrollOffset > total)
			{
				scrollOffset = total;
			}
		}
		else
		{
			scrollOffset = 0;
		}
	}

	private int totalHeight()
	{
		int h = 0;
		for (int i = 0; i < getItemCount(); i++)
		{
			int height = getItemHeight(i);
			h += height;
		}
		return h;
	}
	private boolean inputLocked = false;

	/**
	 * @param x
	 * @param y
	 * @param action
	 */
	public final void handlePointer(int x, int y, int action)
	{
		// Lock or unlock input
		if (action == 1) 
		{
			inputLocked = false;
		}
		else if (action == 3) 
		{
			inputLocked = true;
		}

		// Test soft keys first
		if (isPointerOnSoftKeys(y))
		{
			handleSoftKeyPointer(x, y, action);
			return;
		}

		// Test item
		int selected = getItemAt(y);
		if (selected == -1)
		{
			switch (action)
			{
				case 1:
					break;

				case 4:
					onPointerDragged(x, y);
					break;

				default:
					// Do nothing by default
					break;
			}
			return;
		}

		if (action == 4 && !inputLocked)
		{
			// Check if the item has been selected already
			boolean isSelected = selected == selectedIndex;

			// A newly selected input item does not get the pointer event
			if (isSelected || selectItem(selected, 0) && !(getFocusedItem() instanceof InputItem))
			{
				handlePointerOnItem(x, y, action, selected);
			}
		}
	}

	private void handlePointerOnItem(int x, int y, int action, int selected)
	{
		FormItem item = getFocusedItem();
		if (item != null)
		{
			// Converts to item coordinates. getItemTop already includes scrollOffset, and the
			// centering offset must be removed as well. x is unchanged because contentLeft is 0.
			y = (y - contentTop - getItemTop(selected)) - (centerOffset);//Converts the coordinates to be in terms of that item
			switch (action)
			{
				case 1:
					item.onPointerDown(x, y);
					break;

				case 4:
					item.onPointerPress(x, y);
					break;

				default:
					// Do nothing by default
					break;
			}
		}
	}

	private boolean isPointerOnSoftKeys(int y)
	{
		if (isCommandMenuOpen())
		{
			return true;
		}
		return isPointerOnSoftKeyRow(y);
	}

	private boolean isPointerOnSoftKeyRow(int y)
	{
		GameCanvas d = getDisplay();
		if (y >= d.getHeight() - scrollbarWidth)
		{
			return true;
		}
		return false;
	}

	private void handleSoftKeyPointer(int x, int y, int action)
	{
		// Only pointer action 4 is handled
		if (action != 4) 
		{
			return;
		}

		// Right of center we got menu, left of center we got ok
		GameCanvas d = getDisplay();
		int w = d.getWidth();
		// An 8 pixel dead zone on each side of the centre is ignored. For example, width 240 acts
		// only on x < 112 (left, -6) or x > 128 (right, -7).
		int menuStartX = (w / 2);

		// If the menu is open we must have pressed a submenu item
		if (isCommandMenuOpen())
		{
			// Soft key row: right of center selects, left of center cancels
			if (isPointerOnSoftKeyRow(y) && (x > menuStartX + 8 || x < menuStartX - 8))
			{
				handleCommandMenuKey(x > menuStartX ? -7 : -6, 1);
				return;
			}

			// Scan Menu.
			handleCommandMenuPointer(x, y);
			return;
		}

		// Handle left->ok and right->menu
		if (x < menuStartX - 8) 
		{
			handleKey(-6, 1);
		}
		else if (x > menuStartX + 8) 
		{
			handleKey(-7, 1);
		}
	}

	private void handleCommandMenuPointer(int x, int y)
	{
		Binder softkeyStyle = getStyle(23);
		Binder softkeySelectedStyle = getStyle(24);
		Font backgroundFont = softkeyStyle.getFont();
		Font selectedFont = softkeySelectedStyle.getFont();
		int menuHeight = (commands.size() - 1 + commandOffset) * (backgroundFont.getHeight() + Config.padding);
		int menuWidth = maxCommandWidth(backgroundFont, selectedFont);
		int menuX = contentRight - menuWidth;
		int menuY = contentBottom - menuHeight;

		if (Geometry.contains(x, y, menuX, menuY, menuWidth, menuHeight))
		{
			for (int i = commands.size() - 1; i >= 1 - commandOffset; i--)
			{
				// The hit box is one font height tall per row, walked in the same top-down order
				// as painting. The first tap focuses a row and a second tap on it fires the
				// command.
				if (Geometry.contains(x, y, menuX, menuY, menuWidth, backgroundFont.getHeight()))
				{
					if (focusedCommand == i)
					{
						Command c = (Command) commands.elementAt(i);
						notifyCommand(c, this);
						focusedCommand = -1;
					}
					else
					{
						focusedCommand = i;
						requestRepaint();
					}
					break;
				}
				menuY += backgroundFont.getHeight() + Config.padding;
			}
		}
	}

	public final void handleKey(int keyCode, int action)
	{
		//Internally handles a command first
		if (focusedCommand != -1)
		{
			handleCommandMenuKey(keyCode, action);
			return;
		}
		else
		{
			FormItem item = getFocusedItem();
			if (action == 1)
			{
				int optionsCount = commands.size();
				switch (keyCode)
				{
					// Right soft key mirrors the label choice in paintSoftKeyLabels. One remaining
					// command fires, several open the menu on the top row, none fall back to the
					// focused item's command.
					case -7:
					{
						if (optionsCount == 2 - commandOffset)
						{
							Command c = (Command) commands.elementAt(1 - commandOffset);
							notifyCommand(c, this);
							return;
						}
						else if (optionsCount > 2 - commandOffset)
						{
							focusedCommand = commands.size() - 1;
							requestRepaint();
							return;
						}
						else
						{
							FormItem focusedItem = getFocusedItem();
							if (focusedItem != null)
							{//uses the focusedItem's command for the right softkey
								if (focusedItem.command != null)
								{
									notifyCommand(focusedItem.command, focusedItem);
									return;
								}
							}
						}
						break;
					}

					case -6:
					{
						// Left soft key sends -8 to a focused input item when a delete label is
						// set. Otherwise it fires command 0 unless that command was moved into the
						// menu.
						if (Config.deleteLabel != null && Config.deleteLabel.length() > 0 && item instanceof InputItem)
						{//Sends the delete key (-8) to the selected input item
							item.dispatchCommand(-8);
							return;
						}
						if (optionsCount - commandOffset > 0)
						{
							Command c = (Command) commands.elementAt(0);
							notifyCommand(c, this);
							return;
						}

						break;
					}

					default://Do nothing
				}
			}
			//No command was fired
			if (getItemCount() > 0)
			{
				//lets the selected item move its focus first
				if (item != null && selectionActive && action != 4 && (keyCode == Canvas.UP || keyCode == Canvas.DOWN))
				{
					int y = getItemTop(selectedIndex);
					int vector[] = new int[4];
					vector[0] = 0;
					vector[1] = (itemOffset - item.contentY);
					vector[2] = getContentWidth();
					vector[3] = Math.min(getContentHeight() - y, item.height) - item.contentY;
					getContentHeight();
					selectionActive = item.onKeyEvent(keyCode, vector);
					if (selectionActive)
					{
						int itemTop = y + (vector[1] + item.contentY);
						int contentBottom = y + (vector[3] + item.contentY);

						//Scroll up
						if (itemTop < 0)
						{
							scrollOffset += itemTop;
						}
						else
						{
							if (contentBottom <= getContentHeight())
							{
								// we don't need to scroll
								return;
							}
							scrollOffset += contentBottom - getContentHeight();
						}
						clampScroll();
						return;
					}
				}

				
				// Scroll keys are skipped when the only item has type 6, so that item gets the key
				// instead.
				if((getItemCount()>1||item==null||item.type!=6)&&handleScrollKey(keyCode, action))
				{
					GameCanvas.resetActivity();
					return;
				}
				

				//Handles focused element specific event dispatching.
				if (item != null)
				{
					switch (action)
					{
						case 1:
						{
							item.dispatchCommand(keyCode);
							break;
						}

						case 2:
						{
							item.handleKey(keyCode);
							break;
						}
					}
				}
			}
		}

		switch (action)
		{
			case 1:
				onKeyPressed(keyCode);
				break;

			case 2:
				onKeyRepeated(keyCode);
				break;
		}

		GameCanvas.resetActivity();
	}

	private void handleCommandMenuKey(int keyCode, int action)
	{
		// Action 4 is ignored. FIRE and -7 fire the focused command and close the menu; -6 only
		// closes it.
		if (action != 4)
		{
			switch (keyCode)
			{
				case Canvas.FIRE:
				case -7:
				{
					notifyCommand((Command) commands.elementAt(focusedCommand), this);
					focusedCommand = -1;
					break;
				}

				case -6:
				{
					focusedCommand = -1;
					break;
				}

				case Canvas.DOWN:
				{
					// DOWN moves to a lower index, which is lower on screen, wrapping to the top
					// row. UP wraps to index 1 - commandOffset.
					focusedCommand--;
					if (focusedCommand < 1 - commandOffset)
					{
						focusedCommand = commands.size() - 1;
					}
					requestRepaint();
					return;
				}

				case Canvas.UP:
				{
					focusedCommand++;
					if (focusedCommand >= commands.size())
					{
						focusedCommand = 1 - commandOffset;
					}
					break;
				}

				default:
					return;
			}

			requestRepaint();
		}
	}

	/**
	 * Subclass this in order to be able to handle non text presses
	 * @param keyCode
	 */
	public void onKeyPressed(int keyCode)
	{
	}

	/**
	 * Handles a repeated key like a press
	 * @param keyCode
	 */
	public final void onKeyRepeated(int keyCode)
	{
		onKeyPressed(keyCode);
	}

	

	/**
	 * Passes the command on to the command listener.
	 */
	public void commandAction(Command c, Displayable d)
	{
		notifyCommand(c, this);
	}

	public final void notifyCommand(Command command, Object source)
	{
		// A missing listener or null command is dropped silently.
		if (commandListener != null && command != null)
		{
			commandListener.onCommand(command, source);
		}
	}

	/**
	 * Adds a command if it is not already there.
	 * @param cmd
	 */
	public final void addCommand(Command cmd)
	{
		if (cmd == null)
		{
			return;
		}

		if (commands.contains(cmd))
		{
			return;
		}

		//Action commands go to the end, the others to the front
		if (!GameCanvas.isActionCommand(cmd))
		{
			commands.insertElementAt(cmd, 0);
		}
		else
		{
			commands.addElement(cmd);
		}

		if (getDisplay().enabled)
		{
			requestRepaint();

			return;
		}
		throw new RuntimeException("super.addCommand(cmd);return;");
	}

	public final void setCommandListener(CommandListener l)
	{
		if (!getDisplay().enabled)
		{
			throw new RuntimeException("super.setCommandListener(listener);");
		}
		this.commandListener = l;
	}

	private int getItemHeight(int index)
	{
		try
		{
			FormItem item = getItem(index);
			// Height -1 means not yet computed. A failing item is logged and counted as 16 high so
			// scrolling keeps working.
			if (item.height == -1)
			{
				item.computeLayout();
			}
			return item.height;
		}
		catch (Exception e)
		{
			ErrorLog.logError("Error while getting height of element " + index + " because of: " + e, e);
			return 16;
		}
	}


	public final int getItemCount()
	{
		return items.size();
	}


	/**
	 * Sets the title of the screen.
	 * @param title
	 */
	public final void setTitle(String title)
	{
		//The layout only changes when a title appears or disappears
		if (title == null != (this.title == null))
		{
			screenHeight = -1;
		}
		this.title = title;

		requestRepaint();
	}

	/**
	 * Gets the FormItem which is currently selected. This returns null if there is
	 * no items in the list or if no items have been selected.
	 * @return
	 */
	public final FormItem getFocusedItem()
	{
		if (selectedIndex >= 0 && selectedIndex < getItemCount())
		{
			return getItem(selectedIndex);
		}
		return null;
	}

	/**
	 * Requests the GameCanvas to redraw.
	 */
	public static void requestRepaint()
	{
		GameCanvas.resetActivity();
	}

	//Static methods

	public static String getCommandLabel(Command c)
	{
		// The ok and select commands are matched by identity and get localized labels.
		if (c == Config.okCommand)
			return LocalizedStrings.translate("kui.cmd.ok");
		else if (c == Config.selectCommand)
			return LocalizedStrings.translate("kui.cmd.select");
		else
			return c.getLabel();
	}

	/**
	 * Refresh screen to show cursor changes.
	 * 
	 * The cursor of a focused input item blinks while no command menu is open.
	 */
	public void blinkCursor()
	{
		if (focusedCommand == -1 && getFocusedItem() instanceof InputItem)
		{//There is an edit item on the screen with the focus
			InputItem item = (InputItem) getFocusedItem();
			// The cursor shows during the second half of each second, 500 to 999 ms.
			boolean show = System.currentTimeMillis() % 1000 >= 500;
			if (show != item.cursorVisible)
			{
				item.cursorVisible = !item.cursorVisible;
				requestRepaint();
			}
		}
	}


	/**
	 * Gets the width of the content area where the FormItems are shown
	 * @return
	 */
	public final int getContentWidth()
	{
		return contentRight - contentLeft;
	}


	/**
	 * Gets the height of the content area
	 * @return
	 */
	public final int getContentHeight()
	{
		if (screenHeight == -1)
		{
			layout();
		}

		return contentBottom - contentTop;
	}


	/**
	 * Gets the display object
	 * @return
	 */
	public static GameCanvas getDisplay()
	{
		return GameCanvas.instance;
	}

	public void onNotify(int taskNumber, Object value)
	{
		//for subclasses do nothing
	}

	public boolean showsPopup(int contentTypes)
	{
		return this.visible;
	}

	public boolean acceptsContent(int contentTypes)
	{
		return true;
	}

	/**
	 * Sets the current index and scrolls it into view
	 * @param cursorPosition
	 */
	public final void setCurrentIndex(int cursorPosition)
	{
		this.currentIndex = cursorPosition;

		scrollIntoView();
	}

	private boolean scrollDownOne()
	{
		// An item with an image jumps so its top meets the view top. Otherwise the view moves 16
		// pixels.
		int y = getItemBottom(currentIndex);
		if (y > getContentHeight())
		{
			FormItem item = getItem(currentIndex);
			if (item.image != null)
			{
				int h = getItemTop(currentIndex);
				if (h > 
				0)
				{
					scrollOffset = scrollOffset + h;
					return true;
				}
			}
			scrollOffset += 16;
			return true;
		}
		return false;
	}

	private boolean scrollUpOne()
	{
		// An item with an image jumps so its bottom meets the view bottom. Otherwise the view
		// moves 16 pixels.
		int y = getItemTop(currentIndex);
		if (y < 0)
		{
			FormItem item = getItem(currentIndex);
			if (item.image != null)
			{
				int b = getItemBottom(currentIndex);
				if (b < getContentHeight())
				{
					int h = getContentHeight() - b;
					scrollOffset = scrollOffset - h;

					return true;
				}
			}
			scrollOffset -= 16;
			return true;
		}
		return false;
	}

	/**
	 * Offsets here exclude scrolling. showTop means the item starts above the view, showBottom
	 * that it ends below. If both hold, the item already fills the view and nothing moves.
	 */
	private void scrollIntoView()
	{
		if (getItemCount() == 0)
		{
			scrollOffset = 0;
			return;
		}

		// Top and bottom of the current item
		int offset = 0;
		for (int i = 0; i < currentIndex; i++)
		{
			offset += getItemHeight(i);
		}
		int height = getItemHeight(currentIndex);
		int bottom = offset + height;

		// Compute
		boolean showTop = offset < scrollOffset;
		boolean showBottom = bottom - (scrollOffset + getContentHeight()) > 0;
		if (showTop && showBottom)
		{
			return;
		}

		FormItem item = getItem(currentIndex);

		// Item starts above the view
		if (showTop)
		{
			if (item.image != null)
			{
				scrollOffset = (bottom - getContentHeight());
			}
			else
			{
				// Scrolls to place the item's bottom at mid-view. For example, view 200 and bottom
				// 150 give 50. If the view is already at or above that point, it steps up 16
				// instead.
				int half = bottom - getContentHeight() / 2;
				if (scrollOffset <= half)
				{
					scrollOffset -= 16;
					clampScroll();
					return;
				}
				scrollOffset = half;
			}
			clampScroll();
			return;
		}
		else if (showBottom)
		{
			// Item ends below the view
			if (item.image == null)
			{
				// Same rule downward: jump so the item's top is at mid-view, or step 16 when
				// already past that point. Items with an image align to a view edge instead.
				int half = offset - getContentHeight() / 2;
				if (scrollOffset >= half)
				{
					scrollOffset += 16;
					clampScroll();
					return;
				}
				scrollOffset = half;
			}
			else
			{
				scrollOffset = offset;
			}
			clampScroll();
		}
	}

	public final void setBottomImage(Sprite image)
	{
		this.topImage = image;
	}

	private boolean handleScrollKey(int keyCode, int action)
	{//Only key actions 1 and 2 scroll
		if (action != 1)
			if (action != 2)
				return false;

		switch (keyCode)
		{
			case Canvas.DOWN:
			{
				if (scrollDownOne())
				{
					return true;
				}

				//scrolls down to the next item
				int i = currentIndex;
				// Moves to the next selectable item. An unselectable item that extends below the
				// view becomes current and is scrolled to. Returns false at the last item.
				while (i < getItemCount() - 1)
				{
					itemOffset = 0;
					i++;

					if (selectItem(i, Canvas.DOWN))
					{
						return true;
					}
					else
					{
						//Item cannot be selected so scroll to it if it is not fully shown
						int j = getItemBottom(i);
						if (j - getContentHeight() > 0)
						{
							setCurrentIndex(i);
							return true;
						}
					}
				}
				
				return false;
			}

			
			case Canvas.UP:
			{
				if (scrollUpOne())
				{
					return true;
				}

				if (currentIndex == 0)
				{
					return false;
				}
				else
				{
					//Moves back to the selected item if it lies above the current index
					if (selectedIndex > -1 && selectedIndex < currentIndex)
					{
						setCurrentIndex(selectedIndex);
					}
					int i = currentIndex;
					while (i > 0)
					{
						i--;
						if (selectItem(i, Canvas.UP))
						{
							break;
						}
						else
						{
							int top = getItemTop(i);
							if (top < 0)
							{
								setCurrentIndex(i);
								break;
							}
						}
					}
					return true;
				}

			}
		}
		return false;
	}
}
