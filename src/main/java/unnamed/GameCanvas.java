/*
 * Runs one full-screen canvas that shows the current menu screen, turns raw key and pointer events
 * into screen input, and drives repaints from a background thread. createInstance must be called
 * first: it builds the shared instance, reads the platform and touch settings, and starts run,
 * which ticks about every 40 ms. setScreen swaps screens and native commands. setProgress,
 * showMessage and resetActivity change shared state that run reads to decide when to repaint and
 * how to advance the loading animation. Input reaches the screen only while a menu screen is shown
 * and no progress target is pending.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean paused = false;
    // note : these are custom and may be device specific
    public static int leftSoftKey = -6;
    /**
     * rightSoftKey and clearKey are compared in translateKey before the platform tables, so
     * reassigning them changes which raw codes become -7 and -8.
     */
    public static int rightSoftKey = -7;
    public static int clearKey = -8;
    /**
     * -1 means no loading animation frame; otherwise it runs 0 to 19, advanced by run and passed
     * to the ticker's draw.
     */
    private int phase = -1;

    // trigger native commands for selected platforms - RIM & INTENT
    public boolean useNativeCommands = false;

    /**
     * Set once by createInstance and read by the static helpers.
     */
    public static GameCanvas instance;
    // the fonts set used overall by the system
    private static final FontSet fontSet = new FontSet();
    public static Display display;
    // current menu screen displayed
    public MenuScreen currentScreen;
    // time of the last paint; 0 forces a repaint on the next tick
    private static long lastActivity;
    /**
     * Compared with lastActivity in run so a timed repaint happens only when both are older than
     * the interval.
     */
    private long lastRepaint;
    // id of the pending progress target, -1 when none
    public int targetId = -1;
    // current sprite that is used as an overlay - if any
    public Sprite overlay;
    // the image shown for /client/selectedOffer.png
    public Sprite selectedOfferImage;
    // shows the notification message
    private final Toast messageBox = new Toast();
    // set once input arrives after a message was shown
    private boolean keyDown;
    // the last screen visited (used by Back command)
    private MenuScreen lastScreen;
    // is the controller enabled?
    public boolean enabled = true;

    /**
     * Persisted under hasTouchScreen: read in createInstance and set on the first pointer press.
     */
    public boolean touchScreen = false;

    // set once a progress target has been pending for more than a minute
    public static boolean longSession = false;
    /**
     * Reset on every tick with no pending or changed target, so now minus sessionStart counts how
     * long the current target has been pending.
     */
    private long sessionStart;

    /**
     * Anchor for drag distances; it moves to the pointer each time a drag step fires.
     */
    private int pressX;
    private int pressY;
    /**
     * Created on the first drag beyond the slop and discarded on release.
     */
    private Placement gesture = null;
    /**
     * Set once a drag passes the slop, so the release is not treated as a tap.
     */
    private boolean gestureFired = false;

    // true while a progress target is shown
    public boolean loading;

    /**
     * Fallback layer for screens without their own ticker.
     */
    private WaitAnimation defaultLayer;

    /**
     * Returns the existing instance if there is one; otherwise builds it, reads the saved touch
     * flag and platform, loads settings and starts the repaint thread. The default wait layer is
     * created before the thread starts because renderFrame falls back to it whenever a screen has
     * no ticker.
     */
    public static GameCanvas createInstance(MIDlet midlet) {
        if (instance != null) {
            return instance;
        }

        display = Display.getDisplay(midlet);
        instance = new GameCanvas();
        // full screen on supported devices
        instance.setFullScreenMode(true);

        // reset touch settings if needed
        instance.touchScreen = Preferences.getBoolean("hasTouchScreen", false);

        // A saved touch screen flag also marks the device as having a clear key.
        if (instance.touchScreen) {
            Config.setHasClearKey();
        }

        Config.detectPlatform();
        String javaPlatform = Config.platform.toLowerCase();
        // Intent JTE and platform names starting with rim or blackberry get native commands, which
        // setScreen then adds and removes for each screen.
        if (javaPlatform.compareTo("intent jte") == 0 || javaPlatform.startsWith("rim") || javaPlatform.startsWith("blackberry"))
        // intent & rim/blackberry use the native command sets
        {
            instance.useNativeCommands = true;
        }
        if (javaPlatform.startsWith("sonyericsson")) {
            if (javaPlatform.indexOf("p9") != -1) {
            }

        } else if (javaPlatform.equals("symbian-os")) {
        }

        Config.loadSettings();

        instance.defaultLayer = new WaitAnimation();
        // start the repaint thread
        new Thread(instance).start();

        return instance;
    }

    /**
     * Shows a screen with no progress target pending.
     */
    public final Object setScreen(Object current) {
        return setScreen(current, -1);
    }

    /**
     * While paused nothing changes and the shown screen is returned. Otherwise the screen being
     * left becomes lastScreen, the progress target is stored, and the previous screen is returned:
     * the menu screen, or the display's current Displayable.
     */
    public final Object setScreen(Object current, int progressTarget) {
        if (paused) {
            return getCurrentScreen();
        }

        lastScreen = currentScreen;

        targetId = progressTarget;

        Object prev = getCurrentScreen();
        // With native commands, the old screen's commands and listener are removed first so they
        // do not stay attached to the new screen.
        if (useNativeCommands && currentScreen != null) {
            Vector commands = currentScreen.commands;
            setCommandListener(null);
            for (int i = 0; i < commands.size(); ++i) {
                removeCommand((Command) commands.elementAt(i));
            }
        }

        // The leave notification (code 2) is skipped when the same screen is set again; the focus
        // notification (code 1) below is still sent.
        if (currentScreen != null && !currentScreen.equals(current)) {
            // notify the previous screen that we're leaving it
            currentScreen.onNotify(2, current);
        }

        if (current instanceof MenuScreen) {
            currentScreen = (MenuScreen) current;

            // notify the screen that we got focus
            currentScreen.onNotify(1, prev);

            if (useNativeCommands) {
                Vector commands = currentScreen.commands;
                for (int i = 0; i < commands.size(); ++i) {
                    addCommand((Command) commands.elementAt(i));
                }

                setCommandListener(currentScreen);
            }

            // select 1st selectable item?
            FormItem item = currentScreen.getFocusedItem();
            // With nothing focused, items are tried in order until one accepts selection, stopping
            // at the first item whose top lies below the content height; the scroll index is then
            // reset to 0 whether or not a selection succeeded.
            if (item == null) {
                int top = currentScreen.getContentHeight();

                for (int i = 0; i < currentScreen.getItemCount(); ++i) {
                    int itemTop = currentScreen.getItemTop(i);
                    if (itemTop > top) {
                        break;
                    } // no need to continue if all items are below the top

                    // some items refuse the selection, so keep trying the next one
                    if (currentScreen.selectItem(i, 0)) {
                        break;
                    }
                }

                currentScreen.setCurrentIndex(0);
            }

            resetActivity();
        } else {
            // Any other Displayable is handed to the display directly; input handlers then ignore
            // events, and run no longer forces the canvas back onto the display.
            currentScreen = null;
            display.setCurrent((Displayable) current);

            resetActivity();
        }

        return prev;
    }

    /**
     * Zeroing lastActivity makes the next run tick repaint; it does nothing while no menu screen
     * is shown.
     */
    public static void resetActivity() {
        // force a repaint on the next tick
        if (instance != null && instance.currentScreen != null) {
            lastActivity = 0;
        }
    }

    /**
     * The y coordinate is shifted down by the offset the font set gives for the binder's font id.
     */
    public static void drawText(Graphics g, Binder binder, String text, int x, int y) {
        g.setFont(binder.getFont());
        g.drawString(text, x, y + getFontSet().getFontOffset(binder.fontId), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A target of -1 ends loading and clears the caption; any other target starts it, taking the
     * caption from the progress.text preference when text is null. Input handlers stay blocked
     * while the target is set.
     */
    public final void setProgress(int targetId, String text) {
        loading = (targetId != -1);
        if (loading) {
            if (text == null) {
                text = Preferences.getString("progress.text", null);
            }
        } else {
            text = null;
        }

        WaitAnimation.setCaption(text);
        this.targetId = targetId;
        resetActivity();
    }

    /**
     * Exceptions thrown while rendering are caught and dropped, so the rest of that frame stays
     * undrawn instead of the error leaving paint.
     */
    public final void paint(Graphics g) {
        try {
            renderFrame(g);
        } catch (Exception e) {
        }
    }

    private void renderFrame(Graphics g) {
        // Both timestamps are read by run, so each paint pushes the next timed repaint a full
        // interval away.
        lastActivity = System.currentTimeMillis();
        lastRepaint = System.currentTimeMillis();

        // A menu screen's scrollbar width replaces this default of 16 and is passed to the
        // ticker's draw.
        int scrollbarSize = 16;

        boolean hasCurrent = (currentScreen != null);
        if (hasCurrent) {
            currentScreen.paint(g);

            if (currentScreen instanceof MenuScreen) {
                scrollbarSize = currentScreen.scrollbarWidth;
            }
        }

        WaitAnimation ticker = null;

        if (hasCurrent) {
            ticker = currentScreen.ticker;
        }

        // Screens without a ticker use the default wait layer, which receives the overlay,
        // progress target and animation phase.
        if (ticker == null) {
            ticker = defaultLayer;
        }

        ticker.draw(g, scrollbarSize, overlay, targetId, phase);

        if (messageBox != null && messageBox.isVisible()) {
            Binder binder;
            // Message box style 24 comes from the current screen, or from Binder's defaults when
            // no menu screen is shown.
            if (hasCurrent) {
                binder = currentScreen.getStyle(24);
            } else {
                binder = Binder.getDefault(24);
            }

            messageBox.paint(g, binder);
        }
    }

    /**
     * Maps a raw key code to the code used by the screens.
     */
    private int translateKey(int keyCode) {
        // if typing on keyboard use the keycodes almost literal
        if (keyCode >= 32 && keyCode <= 64) {
            // Codes 32 to 64 (space, digits, punctuation and @) pass through unchanged, e.g. the 5
            // key (53) stays 53.
            return keyCode;
        }

        // check gameaction first and make sure we didn't have a partial match
        try {
            // A game action is returned only if the key is the device's own code for it, or that
            // code is 48 or above (e.g. 50); otherwise the key falls through to the tables below.
            // Any exception from getGameAction is ignored.
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                case FIRE:
                    // check if this would look as a direct key-map
                    if (getKeyCode(gameAction) == keyCode || getKeyCode(gameAction) >= 48) {
                        return gameAction;
                    }
                    break;
            }
        } catch (Exception e) {
        }

        if (Config.platform.toLowerCase().startsWith("rim") || Config.platform.toLowerCase().startsWith("blackberry")) {
            switch (keyCode) {
                case -8:
                    // clear is handled as back, on press, repeat and release alike
                    return -7;
            }
        }
        // check the configured soft keys
        if (keyCode == leftSoftKey) {
            return -6;
        }

        if (keyCode == rightSoftKey) {
            return -7;
        }

        if (keyCode == clearKey) {
            // Seeing the configured clear key also records that the device has one.
            Config.setHasClearKey();

            return -8;
        }

        // On these platforms certain codes store a platform preference; the check after this block
        // then switches Config.platform to it and resets input items.
        if (Config.platform.equals("j2me")) {
            switch (keyCode) {
                // request 2-soft keys layout for Motorola
                case -22:
                case -21:
                case 21:
                case 22: {
                    // use this as a preference so we know and can adjust layout to match all
                    Preferences.setValue("Joca-J2ME-Platform", "motorola", true);
                }
                break;
            }
        } else if (Config.platform.equals("jbed")) {
            switch (keyCode) {
                // request 2-soft keys layout for LG
                case -204:
                case -203:
                case -202: {
                    // use this as a preference so we know and can adjust layout to match all
                    Preferences.setValue("Joca-J2ME-Platform", "lg", true);
                }
                break;
            }
        }

        // This differs only after a platform preference was stored; afterwards Config.platform
        // equals it, so the reset runs once per change.
        if (!Config.platform.equals(Preferences.getString("Joca-J2ME-Platform", Config.platform))) {
            Config.platform = Preferences.getString("Joca-J2ME-Platform", null);
            InputItem.reset();
        }

        // Codes in this first group break out of the switch and end as -7, the right soft key
        // code.
        switch (keyCode) {
            case -1103:
            case -203: // jbed
            case -22:
            case -7:
            case -2:
            case 22:
            case 57346:
                break;

            // -1102, -5 and 10 (line feed) select.
            case -1102:
            case -5:
            case 10:
                return FIRE;

            case -1:
                if (!Config.enabled) {
                    // enable on any input if needed
                    Config.enabled = true;
                    InputItem.reset();
                }
                // falls through to the left soft key
            case -1101:
            case -202: // jbed
            case -21:
            case -11:
            case -6:
            case 21:
            case 57345:
                return -6;

            // Delete keys return -8; the first one seen while a delete label is set also clears it
            // and stores that the device has a clear key.
            case -1008:
            case -204: // jbed
            case -16:
            case 8:// backspace
            case 127: // delete
                if (Config.deleteLabel != null) {
                    Config.deleteLabel = null;
                    Preferences.setValue("delete-sk", "", true);
                    Preferences.setValue("hasClearKey", "true", true);
                }

                return -8;

            // -4 re-enables Config if needed and then, through the break, maps to -7.
            case -4:
                if (!Config.enabled) {
                    // enable on any input if needed
                    Config.enabled = true;
                    InputItem.reset();
                }
                break;

            // 131 and 132 map to LEFT and RIGHT; any other code is passed on unchanged.
            case 131:
                return LEFT;
            case 132:
                return RIGHT;
            default:
                return keyCode;
        }

        return -7;
    }

    /**
     * The first key after showMessage restarts the message's deadline, so a message with a delay
     * stays up for that many ms counted from the first input. Keys reach the screen with code 1
     * for press, 2 for repeat and 4 for release.
     */
    public final void keyPressed(int keyCode) {
        if (!keyDown) {
            if (messageBox.delay > 0) {
                messageBox.deadline = messageBox.delay + System.currentTimeMillis();
            }

            keyDown = true;
        }

        if (isInputReady()) {
            currentScreen.handleKey(translateKey(keyCode), 1);
        }
    }

    public final void keyReleased(int keyCode) {
        if (isInputReady()) {
            currentScreen.handleKey(translateKey(keyCode), 4);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (isInputReady()) {
            currentScreen.handleKey(translateKey(keyCode), 2);
        }
    }

    /**
     * Falls back to the display's current Displayable when no menu screen is shown.
     */
    public final Object getCurrentScreen() {
        if (currentScreen == null) {
            return display.getCurrent();
        }

        return currentScreen;
    }

    /**
     * keyDown is cleared so the next key or pointer press restarts the message's deadline.
     */
    public final void showMessage(String caption, int duration, String url) {
        messageBox.show(caption, duration, url);

        keyDown = false;
        resetActivity();
    }

    public final void resetSessionTimer() {
        sessionStart = System.currentTimeMillis();
    }

    /**
     * Never returns; each tick decides whether to repaint, updates the message box, and either
     * advances the loading animation or blinks the cursor.
     */
    public final void run() {

        int lastProgressId = -1;
        resetSessionTimer();

        long now = 0;

        while (true) {
            // keep roughly 40ms per tick, at least 20ms of sleep
            Utils.sleep(Math.max(20, 40 - (System.currentTimeMillis() - now)));

            now = System.currentTimeMillis();

            boolean doRepaint = false;

            // A repaint is due when forced (lastActivity is 0) or when both the last activity and
            // the last paint are older than this interval: 4 s normally, 100 ms for custom painted
            // screens.
            int repaintInterval = 4 * 1000;

            // custom painted screens are repainted more often
            MenuScreen ms = currentScreen;
            if (ms != null && ms.hasCustomPainter) {
                repaintInterval = 100;
            }

            if (lastActivity == 0 || (now - lastActivity > repaintInterval && now - lastRepaint > repaintInterval)) {
                // While a menu screen is set, the canvas is put back on the display if something
                // else was shown.
                if (display.getCurrent() != instance && currentScreen != null) {
                    display.setCurrent(instance);
                }

                doRepaint = true;
            }

            if (messageBox != null && messageBox.isVisible()) {
                // The message box gets the tick time and whether input arrived since it was shown.
                messageBox.update(now, keyDown);
            }

            // display "loading"
            if (targetId != -1 && targetId == lastProgressId) {
                // advance the phased animation
                if (phase == -1 || phase == 20 - 1) {
                    // phase stays -1 for the first 4 s of a pending target, then runs 0 to 19, one
                    // step per tick, restarting at 0 after 19; at 40 ms ticks a cycle lasts about
                    // 800 ms.
                    phase = (now - sessionStart > 4000) ? 0 : -1;
                } else {
                    if (now - sessionStart > 60 * 1000 && !longSession) {
                        // note that a long session has taken place
                        longSession = true;
                    }
                    phase++;
                }

                // Loading forces a repaint every tick so the animation moves.
                resetActivity();
            } else {
                // A new or cleared target restarts the session clock from the tick it was first
                // seen; the cursor blinks only when nothing is loading.
                sessionStart = now;

                lastProgressId = targetId;

                MenuScreen screen;
                if (targetId == -1 && (screen = currentScreen) != null) {
                    screen.blinkCursor();
                }
            }

            // repaint only when due
            if (doRepaint) {
                // serviceRepaints waits for the requested paint, so painting finishes before the
                // next sleep.
                instance.repaint();
                instance.serviceRepaints();
            }
        }
    }

    /**
     * Returns to the screen recorded by the last setScreen; since that call records the screen
     * being left, two such commands switch back and forth between two screens.
     */
    public final void onCommand(Command c, Object d) {
        setScreen(lastScreen);
    }

    private static Display getDisplay() {
        return display;
    }

    // returns false for back, cancel, stop and exit commands
    public static boolean isActionCommand(Command c) {
        switch (c.getCommandType()) {
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                return false;
            case Command.ITEM:
            case Command.OK:
            case Command.SCREEN:
            default:
                return true;
        }
    }

    /**
     * Returns the canvas height. When it differs from currentHeight, Config width, layout width
     * and padding are refreshed, but Config.height only if the new height is larger or more than
     * 50 below it: from 320, a new height of 290 leaves it and 260 replaces it. Padding is the
     * layout width divided by 56, then doubled: 240 gives 4, then 8.
     */
    public final int updateScreenSize(int currentHeight) {
        int newHeight = currentHeight;

        int height = this.getHeight();
        if (currentHeight != height) {
            newHeight = this.getHeight();

            if (newHeight > Config.height || newHeight < Config.height - 50) {
                Config.height = newHeight;
            }

            Config.width = this.getWidth();
            Config.layoutWidth = Config.width;

            Config.padding = Config.layoutWidth / 56 << 1;
        }

        return newHeight;
    }

    /**
     * Sets the binder's font and color and returns the font's vertical offset for the caller to
     * add to y.
     */
    public static int applyFont(Binder binder, Graphics g) {
        g.setFont(getFontSet().getFont(binder.fontId));
        g.setColor(binder.color);

        return getFontSet().getFontOffset(binder.fontId);
    }

    public static FontSet getFontSet() {
        return fontSet;
    }

    /**
     * The sprite is a grid of columns by rows equal tiles, numbered row by row. E.g. a 96x64
     * sprite with 3 columns and 2 rows has 32x32 tiles; index 4 is column 1, row 1, so the image
     * is drawn at drawX-32, drawY-32 and clipped to the 32x32 box at drawX, drawY.
     */
    public static void drawTiled(Graphics graphics, Sprite sprite, int drawX, int drawY, int index, int columns, int rows) {
        int tileWidth = sprite.getWidth() / columns;
        int tileHeight = sprite.getHeight() / rows;
        // directly draw the selected tile

        int clipX = graphics.getClipX();
        // The old clip is saved because clipRect only narrows it and has to be undone afterwards.
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int tileColumn = index % columns;
        int tileRow = index / columns;

        // clip the tile
        graphics.clipRect(drawX, drawY, tileWidth, tileHeight);
        // draw it
        graphics.drawImage(sprite.getImage(), drawX - tileColumn * tileWidth, drawY - tileRow * tileHeight, Graphics.TOP | Graphics.LEFT);

        // restore clipping area
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Distances are measured from the press point, or from where the last step fired. Movement
     * beyond half a step marks a gesture, which suppresses the tap on release; each full step then
     * reports a direction to the screen. A step is a fifth of the width and a twelfth of the
     * height: at 240x320 it is 48 by 26 pixels, and the slop is 24 by 13.
     */
    public final void pointerDragged(int x, int y) {
        if (isInputReady()) {
            int dx = pressX - x;
            int dy = pressY - y;

            int stepY = (Config.height / 12);
            int stepX = Config.width / 5;

            int slopY = stepY / 2;
            int slopX = stepX / 2;

            if (Math.abs(dx) > slopX || Math.abs(dy) > slopY) {
                gestureFired = true;

                // The gesture starts with min, pref and max all at the press point.
                if (gesture == null) {
                    gesture = new Placement();
                    gesture.min.set(pressX, pressY);
                    gesture.pref.set(pressX, pressY);
                    gesture.max.set(pressX, pressY);
                }

                // dx is the press x minus the current x, so moving left by more than a step
                // reports RIGHT and moving right reports LEFT; pref takes the old max, and the
                // anchor and max move to the pointer so the next step counts from there.
                if (dx > stepX) {
                    gesture.pref.x = gesture.max.x;
                    pressX = x;
                    gesture.max.x = x;
                    currentScreen.handleDrag(gesture, RIGHT);
                    // reset gesture
                    gesture.enabled = false;
                } else if (dx < -stepX) {
                    gesture.pref.x = gesture.max.x;
                    pressX = x;
                    gesture.max.x = x;
                    currentScreen.handleDrag(gesture, LEFT);
                    // reset gesture
                    gesture.enabled = false;
                }

                // Vertical steps work the same way and can fire in the same event as a horizontal
                // one: moving up reports DOWN, moving down reports UP.
                if (dy > stepY) {
                    gesture.pref.y = gesture.max.y;
                    pressY = y;
                    gesture.max.y = y;
                    currentScreen.handleDrag(gesture, DOWN);
                    // reset gesture
                    gesture.enabled = false;
                } else if (dy < -stepY) {
                    gesture.pref.y = gesture.max.y;
                    pressY = y;
                    gesture.max.y = y;
                    currentScreen.handleDrag(gesture, UP);
                    // reset gesture
                    gesture.enabled = false;
                }
            }
        }
    }

    /**
     * The first press on a device not yet marked as touch stores the flag, records a clear key and
     * invalidates the screen. Like keyPressed, it restarts a shown message's deadline, then
     * records the press point for drags and sends a press (code 1).
     */
    public final void pointerPressed(int x, int y) {
        if (!touchScreen) {
            touchScreen = true;
            Preferences.setValue("hasTouchScreen", "true", true);
            Config.setHasClearKey();

            if (isInputReady()) {
                currentScreen.invalidate();
                resetActivity();
            }
        }

        if (!keyDown) {
            if (messageBox.delay > 0) {
                messageBox.deadline = messageBox.delay + System.currentTimeMillis();
            }

            keyDown = true;
        }

        if (isInputReady()) {
            if (messageBox != null && messageBox.isVisible()) {
                messageBox.handlePointer(x, y);
            }

            // record pressX/Y - drag/select needs this
            pressX = x;
            pressY = y;

            currentScreen.handlePointer(x, y, 1);
        }

    }

    /**
     * A release counts as a tap (code 4) only if no gesture fired; the gesture state is cleared
     * even when input is not ready.
     */
    public final void pointerReleased(int x, int y) {
        if (isInputReady()) {
            if (!gestureFired) {
                currentScreen.handlePointer(x, y, 4);
            }
        }
        gestureFired = false;
        gesture = null;
    }

    public static Font getFont(int face) {
        return getFontSet().getFont(face);
    }

    /**
     * Input is dropped while no menu screen is shown or a progress target is pending.
     */
    private boolean isInputReady() {
        return instance != null && currentScreen != null && targetId == -1;
    }


    public static String getDeviceKey() {
        // Joins the platform, layout width, canvas height and display color count with
        // underscores, e.g. platform p at 240x320 with 65536 colors gives p_240_320_65536.
        return Config.platform + "_" + Config.layoutWidth + "_" + instance.getHeight() + "_" + getDisplay().numColors();
    }
}
