package joca;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet in MicroEmulator inside the test's JVM, with the record
 * stores in files under user.home, and reaches the running MIDlet's classes
 * through its class loader.
 */
public final class Phone {
    /** URLs the MIDlet handed to the phone (platformRequest) */
    public final List<String> requests = new ArrayList<String>();
    /**
     * Every Phone builds its own Common, but loader() and getResourceAsStream go through the
     * static MIDletBridge, so all Phones reach whichever MIDlet was started last.
     */
    private final Common common;

    private Phone() {
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources resolve against the running MIDlet's class, so they come through its
                // class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                // Under MIDP, false tells the MIDlet it need not exit for the request to be
                // handled.
                return false;
            }
        };
        common = new Common(context);
        // "--rms file" keeps the record stores as files, which lets restart() find what an earlier
        // start wrote. joca.Joca is the MIDlet started.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "file", "joca.Joca")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Vibrating.class);
    }

    /** The emulator's device, recording its vibrations (milliseconds), which the emulator's own ignores */
    public static final class Vibrating extends J2SEDevice {
        /**
         * Static, so it collects across every start in the JVM; nothing shown here clears it.
         */
        public static final List<Integer> VIBRATIONS = new ArrayList<Integer>();

        public boolean vibrate(int duration) {
            VIBRATIONS.add(Integer.valueOf(duration));
            return true;
        }
    }

    /** Starts the MIDlet with the record stores of earlier starts dropped */
    public static Phone start() {
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
        // listFiles gives null when the folder does not exist, which the loop treats as nothing to
        // drop. A failed delete is ignored.
        File[] stores = suite.listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        return restart();
    }

    /** Starts the MIDlet, keeping the record stores */
    public static Phone restart() {
        Phone phone = new Phone();
        phone.common.initMIDlet(true);
        // get throws until the MIDlet's GameCanvas class is loaded; waitFor takes that as "not
        // yet".
        phone.waitFor("the canvas", new Check() {
            public boolean ok(Phone p) {
                return p.get("unnamed.GameCanvas", "instance") != null;
            }
        });
        return phone;
    }

    /** Ends the MIDlet as its close command does */
    public void exit() {
        call(classOf("joca.Joca"), "exit");
    }

    public interface Check {
        boolean ok(Phone phone);
    }

    /**
     * Polls every 50 ms for up to 15 s. A RuntimeException from the check, such as a class, field
     * or screen that is not there yet, counts as not yet. Errors pass through.
     */
    public void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (check.ok(this)) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + title());
            }
            sleep(50);
        }
    }

    /** Waits for a screen with the given title that takes input */
    public void waitForTitle(String title) {
        waitForTitle(title, false);
    }

    /** Waits for a screen with the given title, or one starting with it, that takes input */
    public void waitForTitle(final String title, final boolean start) {
        waitFor("screen " + title, new Check() {
            public boolean ok(Phone p) {
                String shown = p.title();
                // While no screen is shown, shown is null: equals gives false, and startsWith
                // throws, which waitFor takes as not yet.
                return (start ? shown.startsWith(title) : title.equals(shown)) && ((Integer) p.get(p.canvas(), "targetId")).intValue() == -1;
            }
        });
        sleep(200); // the screen's first item takes the focus
    }

    public Object canvas() {
        return get("unnamed.GameCanvas", "instance");
    }

    public Object screen() {
        return get(canvas(), "currentScreen");
    }

    public String title() {
        Object screen = screen();
        return screen == null ? null : (String) get(screen, "title");
    }

    /** Presses and releases a key on the canvas */
    public void key(int code) {
        Object canvas = canvas();
        call(canvas, "keyPressed", Integer.valueOf(code));
        call(canvas, "keyReleased", Integer.valueOf(code));
        sleep(100);
    }

    /** Types text on the keyboard */
    public void typeText(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char goes out as its own code as the key code, so "4" presses key 52.
            key(text.charAt(i));
        }
    }

    public void tap(int x, int y) {
        Object canvas = canvas();
        call(canvas, "pointerPressed", Integer.valueOf(x), Integer.valueOf(y));
        call(canvas, "pointerReleased", Integer.valueOf(x), Integer.valueOf(y));
        sleep(100);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) */
    public void press(int action) {
        // getKeyCode maps the game action to this canvas's key code for it.
        key(((Integer) call(canvas(), "getKeyCode", Integer.valueOf(action))).intValue());
    }

    /** Moves the focus down, as a user does, to the item showing the text */
    public void focus(String text) {
        focus(text, 6); // Canvas.DOWN
    }

    /** Moves the focus with the key of a game action to the item showing the text */
    public void focus(String text, int action) {
        // Checks before each press, so an already focused item takes no key. Gives up after 40
        // presses.
        for (int i = 0; i < 40; i++) {
            Object item = call(screen(), "getFocusedItem");
            if (item != null && text(item).contains(text)) {
                return;
            }
            press(action);
        }
        throw new AssertionError("no item " + text + " on " + title() + ": " + texts());
    }

    /** Moves the focus to the item showing the text and selects it */
    public void open(String text) {
        focus(text);
        press(8); // Canvas.FIRE
    }

    /** Taps the middle of the item showing the text */
    public void tapItem(String text) {
        tap(20, itemY(text));
    }

    /** The screen's y of the middle of the item showing the text */
    public int itemY(String text) {
        Object screen = screen();
        // The index is that of the first item whose text equals the first match, so of two equal
        // texts the first wins.
        int i = texts().indexOf(item(text));
        // y = contentTop + item top + centerOffset + height / 2; for example, 30 + 40 + 0 + 20 / 2
        // = 80.
        int top = ((Integer) get(screen, "contentTop")).intValue() + ((Integer) call(screen, "getItemTop", Integer.valueOf(i))).intValue()
                + ((Integer) get(screen, "centerOffset")).intValue();
        return top + ((Integer) get(call(screen, "getItem", Integer.valueOf(i)), "height")).intValue() / 2;
    }

    /** Drags the pointer in steps from one point to another */
    public void drag(int x1, int y1, int x2, int y2) {
        Object canvas = canvas();
        call(canvas, "pointerPressed", Integer.valueOf(x1), Integer.valueOf(y1));
        for (int i = 1; i <= 4; i++) {
            // Four steps at the quarters, with integer division. drag(80, 150, 80, 90) gives y =
            // 135, 120, 105, 90.
            call(canvas, "pointerDragged", Integer.valueOf(x1 + (x2 - x1) * i / 4), Integer.valueOf(y1 + (y2 - y1) * i / 4));
        }
        call(canvas, "pointerReleased", Integer.valueOf(x2), Integer.valueOf(y2));
        sleep(100);
    }

    /** The text of the current screen's item showing the text */
    public String item(String text) {
        // The first item containing the text wins, not the closest match.
        for (String t : texts()) {
            if (t.contains(text)) {
                return t;
            }
        }
        throw new AssertionError("no item " + text + " on " + title() + ": " + texts());
    }

    /** The item of the current screen showing the text */
    public Object itemObject(String text) {
        return call(screen(), "getItem", Integer.valueOf(texts().indexOf(item(text))));
    }

    /**
     * Each item needs a field named value in its class or a superclass; get throws otherwise. Only
     * getText's failure is tolerated.
     */
    private String text(Object item) {
        Object value = get(item, "value");
        String text = value == null ? "" : value.toString();
        try {
            text += (text.length() > 0 ? " " : "") + call(item, "getText");
        } catch (RuntimeException e) {
            // an item without a text of its own
        }
        return text;
    }

    /** The texts of the current screen's items */
    public List<String> texts() {
        List<String> result = new ArrayList<String>();
        Object screen = screen();
        int count = ((Integer) call(screen, "getItemCount")).intValue();
        for (int i = 0; i < count; i++) {
            result.add(text(call(screen, "getItem", Integer.valueOf(i))));
        }
        return result;
    }

    public ClassLoader loader() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet.getClass().getClassLoader();
    }

    public Class<?> classOf(String name) {
        try {
            // Loading through the MIDlet's loader makes statics read from the classes the running
            // MIDlet uses.
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of a class of the MIDlet */
    public Object get(String className, String field) {
        return get(classOf(className), field);
    }

    /** A field of an object, or a static field when the object is a Class */
    public Object get(Object target, String name) {
        try {
            Field f = find(target, name);
            f.setAccessible(true);
            // For a Class target, find searches that class and its superclasses, not
            // java.lang.Class.
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of an object, or a static method when the object is a Class */
    public Object call(Object target, String name, Object... args) {
        // Methods match by name and argument count only, subclass first. Overloads of equal count
        // are taken in getDeclaredMethods order. Integer arguments are unboxed to int by invoke.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    private static Field find(Object target, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
