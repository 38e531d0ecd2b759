/*
 * Runs a grid puzzle on a canvas whose levels, tiles, animation rules and sounds all arrive as
 * server messages through handleResponse, keyed by a one-letter type. A 'g' message sizes the
 * field and allocates cellState, 'a' supplies the rule table that animates negative cells, 't'
 * loads a level whose leading bits mark the open cells, 'f' patches cells and 'r' stores a sound
 * or image; header keys in the same table set labels, colours and cursor bounds. The player moves
 * a cursor by key or touch and picks open cells into answerTrail. sendAnswer then sends them and
 * sets busy, which blocks input until the next response clears busy and drops the level.
 * blinkCursor must be called periodically to keep animations repainting and to run the countdown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import joca.Joca;

public final class PuzzleCanvas extends MenuScreen implements CommandListener {

	/**
	 * Index into resources of the countdown sound; -1 turns the countdown sound off.
	 */
	private int countdownSoundIndex = -1;
	/**
	 * Next whole second of remaining time at which the countdown sound plays. loadLevel resets it
	 * to 5, so the sound plays at 5, 4, 3, 2, 1 and 0 seconds left.
	 */
	private long lastSecond;
	/**
	 * Level titles by number, filled from "msgN" keys of the tile message and picked by the "t"
	 * header; valid indexes are 0 to 31.
	 */
	private final String[] messages = new String[32];
	/**
	 * Payloads of 'r' messages by index: a decoded Image when the type starts with "image", the
	 * raw bytes otherwise.
	 */
	private final Object[] resources = new Object[32];
	private final String[] resourceTypes = new String[32];
	/**
	 * Absolute time in milliseconds when the level expires; 0 means the level has no time limit.
	 */
	private long deadline;
	/**
	 * Offset in levelData of the shape table: one byte with the shape count, then three bytes per
	 * shape (width, height, offset of its tile bytes). -1 means the cursor covers a single cell.
	 */
	private int tileTableOffset = -1;
	/**
	 * Index of the shape currently under the cursor, sent as "ti" with the answer.
	 */
	private int tileFrame;
	/**
	 * Multiplier of the 40 ms animation tick, set from the "af" key of the rule table message.
	 */
	private int animDelayScale = 1;
	private String giveUpLabel = "Give Up";
	private String backLabel = "Back";
	private String sendLabel = "Send";
	private String changeLabel = "Change";

	/**
	 * Draws the four corners of a rectangle
	 *
	 * @param ln
	 *            line length for each corner
	 */
	private static void drawCorners(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int ln) {
		g.drawLine(x1, y1, x1 + ln, y1);
		g.drawLine(x1, y1, x1, y1 + ln);
		g.drawLine(x1, y2, x1 + ln, y2);
		g.drawLine(x1, y2, x1, y2 - ln);
		g.drawLine(x2, y1, x2 - ln, y1);
		g.drawLine(x2, y1, x2, y1 + ln);
		g.drawLine(x2, y2, x2 - ln, y2);
		g.drawLine(x2, y2, x2, y2 - ln);
	}

	/**
	 * Animation rules. A negative cell value v reads entry -v-1 of this table.
	 */
	private byte[] runTable;

	private String levelTitle;
	private boolean dirty;
	private String rskLabel, lskLabel, rskUrl, lskUrl;
	private boolean gameOver = false;
	private String rskText, lskText;
	private boolean lskHandleAsFire;
	private Command leftCommand, rightCommand;

	private Sprite tileSet;

	// tile set details:
	private int tileWidth, tileHeight;

	// puzzle field details:
	private int fieldRows, fieldCols;
	private int cellWidth, cellHeight;
	private int backgroundColor = 0xFFFFFF;
	private int cursorTileType, errorColor = 0xFF0000, cursorColor = 0x00FF00, arrowColor = -1;
	private int minX, minY, maxX, maxY;

	// puzzle running state:
	private int cursorX, cursorY;
	/**
	 * minAnswer picks enable Send; reaching maxAnswer picks sends the answer at once.
	 */
	private int minAnswer, maxAnswer;// number of moves that must be made
	private int answerCount;
	/**
	 * Picked cells as x,y byte pairs, sized to maxAnswer pairs by loadLevel.
	 */
	private byte[] answerTrail;
	/**
	 * Tile index for each field cell, indexed x + y * fieldCols
	 */
	private byte[] cellState;
	/**
	 * Current level; its first bytes form a bitmap of open cells, and null blocks all input.
	 */
	private byte[] levelData;
	/**
	 * System.currentTimeMillis tick for the field to animate
	 */
	private long lastTick;
	/**
	 * Set by alreadyBusy when an answer or key is sent, and cleared by the next response. Guarded
	 * by lock.
	 */
	private boolean busy;
	
	private final Object lock = new Object();
	/**
	 * Number of milliseconds to delay processing of the next incoming message
	 */
	private int transitionDelay;
	private boolean paused = false;
	private static PuzzleCanvas instance;
	private boolean vibrate;
	/**
	 * 0 always shows the cursor on touch screens, 1 shows it only after a touch placed it, and 2
	 * hides it.
	 */
	private int cursorVisibility = 0;

	/** True when the cursor was placed by touch */
	private boolean cursorTouched = false;

	public PuzzleCanvas() {
		super("Game");
		setCommandListener(this);
	}

	public final void paintItems(final Graphics g) {
		if (paused) {
			setTitle("Pause");
		}
		super.paintItems(g);
		if (cellState == null) {
			return;
		}
		final int width = getContentWidth();
		final int contentHeight = getContentHeight();
		// Centres the field in the content area; the shift binds looser than the subtraction.
		// Example: width 240 and 10 columns of 20 px give x = 20.
		final int x = (width - fieldCols * cellWidth >> 1);
		final int y = (contentHeight - fieldRows * cellHeight >> 1);
		final long now = System.currentTimeMillis();
		// One animation step per 40 ms times animDelayScale; paints between ticks redraw the same
		// frame.
		final boolean tick = now - lastTick >= 40 * animDelayScale;
		if (tick) {
			lastTick = now;

			// Negative transition delays drain toward zero here, one tick's worth per step, which
			// releases the wait in handleResponse.
			if (transitionDelay < 0) {
				transitionDelay = Math.min(transitionDelay + 40 * animDelayScale, 0);
			}
		}

		// draw grid:
		dirty = drawGrid(g, x, y, tick);

		// draw cursor:
		final int curPixX = x + cellWidth * cursorX;
		final int curPixY = y + cellHeight * cursorY;
		
		if (levelData == null || paused) {
			return;
		}

		int t;
		// While busy, the colour blinks to the background every 256 ms (bit 0x100 of the clock).
		// Otherwise it is the cursor colour where the placement is open and the error colour where
		// it is not.
		g.setColor(busy && (System.currentTimeMillis() & 0x100) == 0 ? backgroundColor : isOpen(cursorX, cursorY) ? cursorColor : errorColor);
		if (tileTableOffset != -1) {
			// Reads the current shape's entry in the shape table and previews its tiles row by
			// row. j advances even for tiles clipped at the field edge, so later rows stay aligned
			// with their data.
			final int tw = levelData[tileTableOffset + tileFrame * 3 + 1];
			final int th = levelData[tileTableOffset + tileFrame * 3 + 2];
			final int tileDataOffset = levelData[tileTableOffset + tileFrame * 3 + 3];
			int j = tileDataOffset;
			for (int row = 0; row < th; row++) {
				for (t = 0; t < tw; t++, j++) {
					if (cursorX + t < fieldCols && cursorY + row < fieldRows) {
						GameCanvas.drawTiled(g, tileSet, curPixX + t * cellWidth, curPixY + row * cellHeight, levelData[j] - 1, tileWidth, tileHeight);
					}
				}
			}
			drawCursor(g, cursorTileType, curPixX, curPixY, tw, th, true);
		} else {
			drawCursor(g, cursorTileType, curPixX, curPixY, 1, 1, true);
			// draw line between each previous answer and current cursor location:
			for (t = (answerCount << 1) - (busy ? 4 : 2); t >= 0; t -= 2) {
				final int prevPixX = x + answerTrail[t] * cellWidth;
				final int prevPixY = y + answerTrail[t + 1] * cellHeight;
				g.drawLine(curPixX + (cellWidth >> 1), curPixY + (cellHeight >> 1), prevPixX + (cellWidth >> 1), prevPixY + (cellHeight >> 1));
				g.setColor(0xFFFF00);
				g.drawRect(prevPixX - 1, prevPixY - 1, cellWidth + 1, cellHeight + 1);
				g.drawRect(prevPixX - 2, prevPixY - 2, cellWidth + 3, cellHeight + 3);
			}
		}

	}

	/**
	 * Draws every cell and advances animated ones. For a negative cell v with rule r =
	 * runTable[-v-1]: r == -1 ends the animation and stores the entry before it as the cell's
	 * final value. Any other negative r jumps backward, e.g. v=-5, r=-3 gives v=-2 and draws entry
	 * 1. A non-negative r is drawn now, and on a tick the cell moves to the next entry (v-1). A
	 * lookup error is logged, and the cell stays negative, so it draws nothing.
	 */
	private boolean drawGrid(final Graphics g, int x, int y, boolean tick) {
		final int startX = x;
		int ci = 0, t, v;
		boolean animated = false;
		for (int row = 0; row < fieldRows; row++) {
			x = startX;
			for (t = 0; t < fieldCols; t++) {
				v = cellState[ci];
				try {
					// negative cells are animated through the rule table
					if (v < 0) {
						animated = true;
						final byte rule = runTable[-v - 1];
						if (rule == -1) {
							v = runTable[-v - 2];
							cellState[ci] = (byte) v;
						} else if (rule < 0) {// then rule is a back reference
							v -= rule;
							cellState[ci] = (byte) v;
							v = runTable[-v - 1];
						} else {
							if (tick) {
								cellState[ci] = (byte) (v - 1);
							}
							v = rule;
						}
					}
				} catch (final Exception ex) {
					ErrorLog.logError(ex.getMessage(), ex);
				}
				// Zero and negative values draw nothing; a tile value n draws tile n-1.
				if (v > 0) {
					GameCanvas.drawTiled(g, tileSet, x, y, v - 1, tileWidth, tileHeight);
				}
				x += cellWidth;
				ci++;
			}
			y += cellHeight;
		}
		return animated;
	}

	private void drawCursor(final Graphics g, final int t, final int curPixX, final int curPixY, final int cw, final int ch, final boolean allowArrows) {		
		// On touch screens the cursor may be hidden entirely; see cursorVisibility.
		if (MenuScreen.getDisplay().touchScreen) {
			if (cursorVisibility == 2 || (cursorVisibility == 1 && !cursorTouched)) {				
				return;
			}
		}
		final int hcw = cellWidth >> 1;
		final int hch = (ch * cellHeight) >> 1;
		final int hcc = (cw * cellWidth) >> 1;
		int x1 = 1;
		// Cursor styles from the "ct" header: -1 draws nothing, 1 a crosshair with corner
		// brackets, 2 a double square around one cell, and any other value double corner marks
		// around the whole shape.
		switch (t) {
			case -1:
				break;
			case 1:// target
			{
				final int x2 = curPixX + cw * cellWidth / 6;
				final int x3 = curPixX + cw * cellWidth / 3;
				final int x4 = curPixX + cw * cellWidth - cw * cellWidth / 3;
				final int x5 = curPixX + cw * cellWidth - cw * cellWidth / 6;
				final int y2 = curPixY + ch * cellHeight / 6;
				final int y3 = curPixY + ch * cellHeight / 3;
				final int y4 = curPixY + ch * cellHeight - ch * cellHeight / 3;
				final int y5 = curPixY + ch * cellHeight - ch * cellHeight / 6;
				g.drawLine(curPixX + hcc, curPixY, curPixX + hcw, y3);
				g.drawLine(curPixX + hcc, y4, curPixX + hcw, curPixY + ch * cellHeight);
				g.drawLine(curPixX, curPixY + hch, x3, curPixY + hch);
				g.drawLine(x4, curPixY + hch, curPixX + cellWidth, curPixY + hch);
				g.drawLine(x2, y2, x2, y3);
				g.drawLine(x2, y2, x3, y2);
				g.drawLine(x2, y5, x2, y4);
				g.drawLine(x2, y5, x3, y5);
				g.drawLine(x5, y2, x5, y3);
				g.drawLine(x5, y2, x4, y2);
				g.drawLine(x5, y5, x5, y4);
				g.drawLine(x5, y5, x4, y5);
			}
			break;
			case 2:// regular square
				g.drawRect(curPixX - x1, curPixY - x1, cellWidth + x1, cellHeight + x1);
				g.drawRect(curPixX - x1 - 1, curPixY - x1 - 1, cellWidth + x1 + 2, cellHeight + x1 + 2);
				break;
			default:
				drawCorners(g, curPixX - x1, curPixY - x1, curPixX + cw * cellWidth, curPixY + ch * cellHeight, ((cellWidth + cellHeight) / 6));
				drawCorners(g, curPixX - x1 + -1, curPixY - x1 + -1, curPixX + cw * cellWidth + 1, curPixY + ch * cellHeight + 1, ((cellWidth + cellHeight) / 6) + 1);
				break;
		}

		if (!allowArrows || arrowColor == -1) {
			return;
		}

		// Arrow bases are a quarter of a cell from the cursor edge and tips half a cell out. An
		// arrow is drawn only on sides where the shape can still move inside the min/max bounds.
		final int hcl = cellWidth >> 2;
		final int hcr = cellHeight >> 2;
		if (cursorX > minX) {
			drawArrow(g, curPixX - hcw, curPixY + hch, curPixX - hcl, curPixY + hch + hcr, curPixX - hcl, curPixY + hch - hcr);
		}
		if (cursorX + cw - 1 < maxX) {
			drawArrow(g, curPixX + cw * cellWidth + hcw, curPixY + hch, curPixX + cw * cellWidth + hcl, curPixY + hch + hcr, curPixX + cw * cellWidth + hcl, curPixY + hch - hcr);
		}
		if (cursorY > minY) {
			drawArrow(g, curPixX + hcc, curPixY - (cellHeight >> 1), curPixX + hcc + hcl, curPixY - hcr, curPixX + hcc - hcl, curPixY - hcr);
		}
		if (cursorY + ch - 1 < maxY) {
			final int j = (cellHeight >> 1);
			drawArrow(g, curPixX + hcc, curPixY + ch * cellHeight + j, curPixX + hcc + hcl, curPixY + ch * cellHeight + hcr, curPixX + hcc - hcl, curPixY + ch * cellHeight + hcr);
		}

	}

	private void drawArrow(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		// While busy, arrows are drawn only for the -1 cursor style, in the background colour.
		// They then blink between an outline and a filled triangle.
		if (busy) {
			if (cursorTileType != -1) {
				return;
			}
			g.setColor(backgroundColor);
		} else {
			g.setColor(arrowColor);
		}
		if (busy && (System.currentTimeMillis() & 0x100) == 0) {
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x2, y2, x3, y3);
			g.drawLine(x3, y3, x1, y1);
		} else {
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}
	}

	/**
	 * Moves wrap around the bounds while keeping the whole shape inside them. Example: maxX 9 and
	 * a shape 3 wide; moving left past minX puts cursorX at 7, covering columns 7 to 9.
	 */
	public final void onKeyPressed(final int action) {
		if (isInputBlocked()) {
			return;
		}

		int cw, ch;
		if (tileTableOffset == -1) {
			cw = ch = 1;
		} else {
			cw = levelData[tileTableOffset + 1 + 3 * tileFrame];// tile_w
			ch = levelData[tileTableOffset + 2 + 3 * tileFrame];// tile_h
		}

		switch (action) {
			case Canvas.UP:
				cursorY--;
				if (cursorY < minY) {
					cursorY = maxY - ch + 1;
				}
				MenuScreen.requestRepaint();
				break;
			case Canvas.LEFT:
				cursorX--;
				if (cursorX < minX) {
					cursorX = maxX - cw + 1;
				}
				MenuScreen.requestRepaint();
				break;
			case Canvas.RIGHT:
				cursorX++;
				if (cursorX + cw - 1 > maxX) {
					cursorX = minX;
				}
				MenuScreen.requestRepaint();
				break;
			case Canvas.DOWN:
				cursorY++;
				if (cursorY + ch - 1 > maxY) {
					cursorY = minY;
				}
				MenuScreen.requestRepaint();
				break;
			case Canvas.FIRE: {
				answer();
			}
			break;
		}
	}

	private boolean isInputBlocked() {
		return levelData == null || busy || paused;
	}

	/**
	 * Records the cursor cell only when the whole shape fits on open cells. The answer goes out
	 * automatically once maxAnswer picks are made, with a short vibration on touch screens if
	 * enabled.
	 */
	private void answer() {
		if (isOpen(cursorX, cursorY)) {
			answerTrail[answerCount << 1] = (byte) cursorX;
			answerTrail[(answerCount << 1) + 1] = (byte) cursorY;
			answerCount++;
			if (answerCount >= maxAnswer) {
				if (vibrate && MenuScreen.getDisplay().touchScreen) {
					GameCanvas.display.vibrate(100);
				}
				sendAnswer();
			}
			updateSoftKeys();
		}
	}

	/**
	 * Sends the picks as a 't' message. The busy test-and-set lets only one answer go out per
	 * level until a response arrives.
	 */
	private void sendAnswer() {
		if (alreadyBusy()) {
			return;
		}

		Hashtable params = new Hashtable();
		if (tileTableOffset >= 0) {
			params.put("ti", String.valueOf(tileFrame));
		}
		// put the remaining time in tenths of a second
		final long secondsTaken = (deadline - System.currentTimeMillis() + 99L) / 100L;
		params.put("t", String.valueOf(Math.max(0, secondsTaken)));

		// After the deadline only the current cursor position is sent instead of the picks.
		if (secondsTaken > 0 || deadline == 0) { // in time, or a level without a time limit
			// The trail is sized for maxAnswer picks, so it is cut to the pairs actually picked.
			if (answerCount * 2 != answerTrail.length) {// trim the extra zeroes from the answer
				byte[] newT = new byte[answerCount * 2];
				System.arraycopy(answerTrail, 0, newT, 0, answerCount * 2);
				answerTrail = newT;
			}
			Joca.connection.send('t', "", params, answerTrail, true);
		} else {
			Joca.connection.send('t', "", params, new byte[] { (byte) cursorX, (byte) cursorY }, true);
		}
		MenuScreen.requestRepaint();
	}

	/** Marks the game busy; true if it was busy already */
	private boolean alreadyBusy() {
		// Test and set happen under one lock, so of two threads racing to send, only one sees
		// false.
		synchronized (lock) {
			if (busy) {
				return true;
			}
			busy = true;
		}
		return false;
	}

	/**
	 * With a shape, every cell under it must be open, and cells past the field edge count as
	 * closed.
	 */
	private boolean isOpen(final int x, final int y) {
		if (tileTableOffset == -1) {
			return isCellOpen(x, y);
		}
		final int tw = levelData[tileTableOffset + tileFrame * 3 + 1];
		final int th = levelData[tileTableOffset + tileFrame * 3 + 2];
		int t, row;
		for (row = 0; row < th; row++) {
			for (t = 0; t < tw; t++) {
				if (!isCellOpen(x + t, y + row)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * levelData starts with one bit per cell in row order, lowest bit first. Example: 10 columns,
	 * cell (3,2) is bit 23, which is bit 7 of byte 2.
	 */
	private boolean isCellOpen(final int x, final int y) {
		if (x < 0 || y < 0 || x >= fieldCols || y >= fieldRows) {
			return false;
		}
		final int b = y * fieldCols + x;
		return (levelData[b >> 3] & (1 << (b & 7))) != 0;
	}

	public final void handleResponse(final char c, final String name, final Hashtable h, final byte[] d) throws Exception {
		// Applies the delay requested by the previous message before handling this one.
		if (transitionDelay != 0) {
			if (transitionDelay > 0) {
				Utils.sleep(Math.max(1, transitionDelay));
			} else {
				do {
					Utils.sleep(40);
				} while (transitionDelay < 0);
			}
		}
		final String delay = (String) h.get("s");
		// "s" is in tenths of a second, e.g. "5" delays the following message by 500 ms.
		transitionDelay = delay == null ? 0 : Integer.parseInt(delay) * 100;
		String rskText = (String) h.get("keyLabel_rsk");
		// For the soft key texts, an absent key keeps the current text and an empty one clears it.
		if (rskText != null) {
			this.rskText = rskText.length() > 0 ? rskText : null;
		}
		String temp = (String) h.get("keyLabel_lsk");
		if (temp != null) {
			this.lskText = temp.length() > 0 ? temp : null;
		}
		temp = (String) h.get("keyLabel_lskHandleAsFire");
		if (temp != null) {
			this.lskHandleAsFire = temp.startsWith("true");
		}

		temp = (String) h.get("useVibration");
		if (temp != null) {
			this.vibrate = temp.startsWith("true");
		}

		temp = (String) h.get("cursorVisibility");
		if (temp != null) {
			cursorVisibility = Integer.parseInt(temp);
		}

		temp = (String) h.get("trigger_pause");
		if (temp != null) {
			paused = true;
			MenuScreen.getDisplay().showMessage(temp, 5000, null);
		}

		temp = (String) h.get("trigger_unpause");
		// Unpausing drops the level, so input stays blocked until a new level arrives.
		if (temp != null && paused) {
			levelData = null;
			paused = false;
			if (temp.length() > 0) {
				MenuScreen.getDisplay().showMessage(temp, 5000, null);
			}
		}

		String p = (String) h.get("p");
		// "p" is a resource index and is also passed as the sound's name.
		if (p != null) {
			int index = Integer.parseInt(p);
			// play the sound
			try {
				Joca.getSoundPlayer().play(p, (byte[]) resources[index], resourceTypes[index]);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		synchronized (this) {
			Binder.bind(h, this);
			applyHeaderFields(h);
			// Any response after an answer ends the busy state and drops the answered level. This
			// comes before the switch, so a level in this same message is kept.
			if (busy) {
				levelData = null;
				busy = false;
			}
			switch (c) {
				case 'a':// the rule table
					loadRuleTable(h, d);
					break;
				case 'g':// tile set
					loadTiles(h, d);
					break;
				case 't':// next level
					loadLevel(h, d);
					break;
				case 'f':// field data
					applyBoard(h, d);
					break;
				case 'r':// resource
					loadResource(name, h, d);
					break;
			}
		}

		// Cursor bounds are applied after the switch so they override the full-field bounds that
		// loadTiles sets in the same message.
		if ((temp = (String) h.get("cx")) != null) {
			cursorX = Integer.parseInt(temp);
		}
		if ((temp = (String) h.get("cy")) != null) {
			cursorY = Integer.parseInt(temp);
		}
		if ((temp = (String) h.get("maxX")) != null) {
			maxX = Integer.parseInt(temp);
		}
		if ((temp = (String) h.get("minX")) != null) {
			minX = Integer.parseInt(temp);
		}
		if ((temp = (String) h.get("maxY")) != null) {
			maxY = Integer.parseInt(temp);
		}
		if ((temp = (String) h.get("minY")) != null) {
			minY = Integer.parseInt(temp);
		}
		updateSoftKeys();
		MenuScreen.requestRepaint();
	}

	/**
	 * Header keys shared by every message type. Colours are hexadecimal strings such as "FF0000",
	 * and "v" vibrates for 100 ms per unit. Nothing in this class clears gameOver once it is set.
	 */
	private void applyHeaderFields(Hashtable h) {
		String temp;

		if ((temp = (String) h.get("title")) != null) {
			setTitle(levelTitle = temp);
		} else if ((temp = (String) h.get("t")) != null) {
			setTitle(levelTitle = messages[Integer.parseInt(temp)]);
		}
		if (h.get("v") != null) {
			final int r = Integer.parseInt((String) h.get("v"));
			GameCanvas.display.vibrate(100 * r);
		}
		if ((temp = (String) h.get("gl")) != null) {
			giveUpLabel = temp;
		}
		if ((temp = (String) h.get("sl")) != null) {
			sendLabel = temp;
		}
		if ((temp = (String) h.get("bl")) != null) {
			backLabel = temp;
		}
		if ((temp = (String) h.get("cl")) != null) {
			changeLabel = temp;
		}

		if ((temp = (String) h.get("cs")) != null) {
			countdownSoundIndex = Integer.parseInt(temp);
		}

		if ((temp = (String) h.get("ct")) != null) {
			cursorTileType = Integer.parseInt(temp);
		}
		if ((temp = (String) h.get("cc")) != null) {
			cursorColor = Integer.parseInt(temp, 16);
		}
		if ((temp = (String) h.get("ec")) != null) {
			errorColor = Integer.parseInt(temp, 16);
		}
		if ((temp = (String) h.get("ac")) != null) {
			arrowColor = Integer.parseInt(temp, 16);
		}
		if ((temp = (String) h.get("bc")) != null) {
			backgroundColor = Integer.parseInt(temp, 16);
		}
		if ((temp = (String) h.get("gameOver")) != null) {
			gameOver = true;
		}
	}

	private void loadLevel(final Hashtable h, final byte[] d) {
		final String to = (String) h.get("to");
		// "to" is in tenths of a second, e.g. "300" gives 30 s; without it the level is untimed.
		deadline = to == null ? 0 : System.currentTimeMillis() + Integer.parseInt(to) * 100;
		levelData = d;
		String temp = (String) h.get("min");
		if (temp == null) {
			temp = "1";
		}
		minAnswer = Integer.parseInt(temp);
		temp = (String) h.get("max");
		if (temp == null) {
			temp = "1";
		}
		maxAnswer = Integer.parseInt(temp);

		answerCount = 0;

		// A null level leaves input blocked; see isInputBlocked.
		if (levelData != null) {// then the cursor is no longer placed by touch
			cursorTouched = false;
		}
		lastSecond = 5;
		if ((temp = (String) h.get("tt")) != null) {
			tileTableOffset = Integer.parseInt(temp);
			temp = (String) h.get("ti");
			tileFrame = temp == null ? 0 : Integer.parseInt(temp);
		} else {
			tileTableOffset = -1;
		}
		answerTrail = new byte[maxAnswer * 2];
	}

	/**
	 * Payload layout: startX, startY, width and height of a rectangle, then cell values in row
	 * order. A 0x80 byte introduces a value and a repeat count. Example: 0,0,4,1, 0x80,7,3, 9 sets
	 * cells (0..2,0) to 7 and (3,0) to 9. Cells outside the field are skipped but still consumed;
	 * a run byte above 127 reads as negative and writes nothing.
	 */
	private void applyBoard(final Hashtable h, final byte[] d) {
		if (cellState != null && d != null && d.length >= 4) {
			int tp = 0;
			final byte startX = d[tp++];
			final byte startY = d[tp++];
			final int numX = d[tp++];
			final int count = numX * d[tp++];
			int x = 0;
			while (x < count && tp < d.length) {
				int run = 1;
				byte cell = d[tp++];
				if (cell == (byte) 0x80) {// run-length encoded: value, then repeat count
					if (tp + 1 >= d.length) {
						break;
					}
					cell = d[tp++];
					run = d[tp++];
				}
				for (int i = 0; i < run; i++) {
					final int col = x % numX + startX;
					final int row = startY + (x / numX);
					if (col >= 0 && col < this.fieldCols && row >= 0 && row < this.fieldRows) {
						final int idx = col + row * this.fieldCols;
						if (idx < cellState.length) {
							cellState[idx] = cell;
						}
					}
					x++;
				}
			}
		}
		dirty = true;
		// Soft key labels and links are replaced on every board message, so absent keys clear
		// them.
		lskLabel = (String) h.get("lskLabel");
		lskUrl = (String) h.get("lskUrl");
		rskLabel = (String) h.get("rskLabel");
		rskUrl = (String) h.get("rskUrl");
		// A link on either soft key drops the level, which switches the soft keys to these labels.
		if (lskUrl != null || rskUrl != null) {
			levelData = null;
		}
		if ("true".equals(h.get("setDisplay"))) {
			Joca.getDisplay().setScreen(this);
		}
	}

	/**
	 * The message name is the resource index, from 0 to 31.
	 */
	private void loadResource(String name, final Hashtable h, final byte[] d) {
		final int index = Integer.parseInt(name);
		final String type = (String) h.get("type");
		resourceTypes[index] = type;
		resources[index] = type.startsWith("image") ? Image.createImage(d, 0, d.length) : d;
	}

	private void loadRuleTable(final Hashtable h, final byte[] d) {
		// init the rule interpreter
		runTable = d;
		// init animation speed
		String temp = (String) h.get("af");
		if (temp != null) {
			animDelayScale = Integer.parseInt(temp);
		}
	}

	private void loadTiles(Hashtable h, final byte[] d) throws Exception {		
		// "w" and "h" count tiles across and down the image, so a 160x64 image with w=8 and h=4
		// gives 20x16 cells.
		tileWidth = Integer.parseInt((String) h.get("w"));
		tileHeight = Integer.parseInt((String) h.get("h"));

		final String cacheName = (String) h.get("_cache_name");
		final String tag = (String) h.get("tag");

		// Fresh image bytes are decoded, cached under name and tag, and reported to the server
		// with an 'N' message; empty bytes load the image from that cache entry instead.
		if (d != null && d.length > 0) {
			tileSet = Pictures.createPicture(d);

			if (tag != null && cacheName != null) {
				ObjectCache.put(cacheName, "image", d, tileSet, tag);
				Hashtable stats = new Hashtable();
				stats.put("cache-count", "1");
				stats.put("cache-path-0", cacheName);
				stats.put("cache-date-0", tag);
				Joca.connection.send('N', "", stats, null, true);
			}
		} else {
			tileSet = Pictures.wrap(ObjectCache.get(cacheName, tag));
		}

		cellHeight = tileSet.getHeight() / tileHeight;
		cellWidth = tileSet.getWidth() / tileWidth;

		fieldCols = Integer.parseInt((String) h.get("fw"));
		fieldRows = Integer.parseInt((String) h.get("fh"));
		// A new field starts all zero (empty). maxX and maxY reset to the full field, but minX and
		// minY are left unchanged.
		cellState = new byte[fieldCols * fieldRows];
		maxX = fieldCols - 1;
		maxY = fieldRows - 1;
		String k;
		for (final Enumeration e = h.keys(); e.hasMoreElements();) {
			k = (String) e.nextElement();
			if (k.startsWith("msg")) {
				final String index = k.substring(3);
				messages[Integer.parseInt(index)] = (String) h.get(k);
			}
		}
	}

	/**
	 * Replaces the right soft key only when its label changes; a null or empty label removes it.
	 */
	private void setRightLabel(final String s) {
		if (rightCommand != null) {
			if (rightCommand.getLabel().equals(s)) {
				return;
			}
			removeCommand(rightCommand);
			rightCommand = null;
		}
		if (s != null && !s.equals("")) {
			rightCommand = new Command(s, Command.OK, 0);
			addCommand(rightCommand);
		}
	}

	/**
	 * Same as setRightLabel, for the left soft key as a CANCEL command.
	 */
	private void setLeftLabel(final String s) {
		if (leftCommand != null) {
			if (leftCommand.getLabel().equals(s)) {
				return;
			}
			removeCommand(leftCommand);
			leftCommand = null;
		}
		if (s != null && !s.equals("")) {
			leftCommand = new Command(s, Command.CANCEL, 0);
			addCommand(leftCommand);
		}
	}

	/**
	 * Three states: no active level (server labels or Give Up), shape levels (Send when there is a
	 * single shape, Change otherwise), and pick levels (Back once something is picked, Send once
	 * minAnswer is reached).
	 */
	private void updateSoftKeys() {
		if (levelData == null || busy || gameOver) {
			setLeftLabel(lskLabel != null ? lskLabel : giveUpLabel);
			setRightLabel(rskLabel);
		} else if (tileTableOffset != -1) {
			setLeftLabel(lskText != null ? lskText : giveUpLabel);
			setRightLabel(levelData[tileTableOffset] == 1 ? sendLabel : changeLabel);
		} else {
			setLeftLabel(answerCount > 0 ? backLabel : giveUpLabel);
			setRightLabel(answerCount >= minAnswer ? sendLabel : rskText);
		}
	}

	/**
	 * Periodic update: repaints while animating and runs the countdown.
	 */
	public final void blinkCursor() {
		boolean isBusy;
		synchronized (lock) {
			isBusy = busy;
		}
		if (isBusy || dirty) {
			MenuScreen.requestRepaint();
		}

		long time, num_secs;
		// Counts down only while an unanswered timed level is running. At zero it sends the
		// answer, and busy then stops further sends.
		if (deadline > 0 && levelData != null && !isBusy && !paused) {
			time = Math.max(0, deadline - System.currentTimeMillis());
			if ((num_secs = time / 1000) == lastSecond && countdownSoundIndex != -1) {
				lastSecond--;
				// play the sound
				try {
					Joca.getSoundPlayer().play("game.countdownSound", (byte[]) resources[countdownSoundIndex], resourceTypes[countdownSoundIndex]);
				} catch (final Exception e) {
					ErrorLog.logError(e.getMessage(), e);
				}

			}
			if (time == 0) {
				sendAnswer();
			}
			setTitle(levelTitle + " " + (time / 1000));
		}
	}

	/**
	 * Dispatches on the label text. Server-set soft key texts are checked first, so they win when
	 * they match a built-in label.
	 */
	public final void onCommand(final Command c, final Object target) {
		final String l = c.getLabel();
		if (rskText != null && l.equals(rskText)) {
			sendKey("rsk");
		} else if (lskText != null && l.equals(lskText)) {
			if (lskHandleAsFire) {
				this.onKeyPressed(Canvas.FIRE);
			} else {
				sendKey("lsk");
			}
		} else if (l.equals(giveUpLabel)) {
			levelData = null;
			Joca.connection.send('x', "", null, null, true);
		} else if (l.equals(backLabel)) {
			if (answerCount > 0) {
				answerCount--;
				cursorX = answerTrail[answerCount << 1];
				cursorY = answerTrail[(answerCount << 1) + 1];
				updateSoftKeys();
				MenuScreen.requestRepaint();
			}
		} else if (l.equals(changeLabel)) {// cycle to the next tile shape
			final int oldWidth = levelData[tileTableOffset + tileFrame * 3 + 1];
			final int oldHeight = levelData[tileTableOffset + tileFrame * 3 + 2];
			tileFrame = tileFrame + 1 >= levelData[tileTableOffset] ? 0 : tileFrame + 1;
			final int newWidth = levelData[tileTableOffset + tileFrame * 3 + 1];
			final int newHeight = levelData[tileTableOffset + tileFrame * 3 + 2];
			cursorX += oldWidth / 2 - newWidth / 2;
			cursorY += oldHeight / 2 - newHeight / 2;
			if (cursorX + newWidth - 1 > maxX) {
				cursorX = maxX - newWidth + 1;
			} else if (cursorX < minX) {
				cursorX = minX;
			}
			if (cursorY + newHeight - 1 > maxY) {
				cursorY = maxY - newHeight + 1;
			} else if (cursorY < minY) {
				cursorY = minY;
			}
			MenuScreen.requestRepaint();
		} else if (l.equals(sendLabel)) {
			onKeyPressed(Canvas.FIRE);
		} else {
			String url = null;
			if (l.equals(lskLabel)) {
				url = lskUrl;
			} else if (l.equals(rskLabel)) {
				url = rskUrl;
			} else {
				return;
			}
			PageNavigator.go(url, false);
		}
	}

	/**
	 * Shares the busy guard with answers, so a key press blocks input until the reply.
	 */
	private void sendKey(final String s) {
		if (alreadyBusy()) {
			return;
		}
		final Hashtable h = new Hashtable();
		h.put("keyCode", s);
		Joca.connection.send('k', "", h, null, true);

	}

	public final boolean showsPopup(final int contentTypes) {
		// Content type bit 0 always shows a popup on this screen.
		if ((contentTypes & 1) != 0) {
			return true;
		}
		return super.showsPopup(contentTypes);
	}

	public final boolean acceptsContent(final int contentTypes) {
		if ((contentTypes & 3) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a touch to a cell, with the field offset by contentTop. Unless the left soft key acts
	 * as Fire, touching an open cell also picks it. Only that one cell is checked here, though
	 * answer checks the whole shape.
	 */
	public final void onPointerDragged(final int x2, final int y2) {
		if (isInputBlocked()) {
			return;
		}

		final int width = getContentWidth();
		final int contentHeight = getContentHeight();
		final int x = (width - fieldCols * cellWidth >> 1);
		final int y = (contentHeight - fieldRows * cellHeight >> 1) + contentTop;
		if (x2 < x || x2 > x + width || y2 < y || y2 > y + contentHeight) {
			return;
		}
		final int c = (y2 - y) / cellHeight;
		cursorX = Utils.clamp((x2 - x) / cellWidth, minX, maxX);
		cursorY = Utils.clamp(c, minY, maxY);
		cursorTouched = true;

		if (lskHandleAsFire) {
			return;
		}

		if (isCellOpen(cursorX, cursorY)) {
			answer();
		}

	}

	/**
	 * Single shared instance; callers must call createInstance before getInstance returns
	 * non-null.
	 */
	public static void createInstance() {
		instance = new PuzzleCanvas();
	}

	public static PuzzleCanvas getInstance() {
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}
}
