package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Small helpers shared by the whole client.
 */
public final class Utils {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Splits a text at each occurrence of the separator */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True if the text holds nothing but blanks */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /** The phone's locale, such as "de-DE" */
    public static String getLocale() {
        return System.getProperty("microedition.locale");
    }

    /**
     * Reads "key=value" lines of UTF-8 text into the table, the value as it
     * stands after the '='; blank lines and lines starting with '#' or '['
     * are skipped.
     */
    public static void loadProperties(InputStream is, Hashtable table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = is.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
            String key = line.trim();
            int eq = line.indexOf('=');
            if (key.length() == 0 || key.charAt(0) == '#' || key.charAt(0) == '[' || eq == -1) {
                continue;
            }
            table.put(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
    }

    /** The text with each character replaced by '*' */
    public static String maskText(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = text.length(); i > 0; i--) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * Hands a loaded image to the one waiting for it: a menu item, a screen
     * (title image), a screen in an array (background) or the decoration
     * painter (symbol strip).
     */
    public static void deliverImage(Sprite sprite, Object listener) {
        if (listener instanceof FormItem) {
            ((FormItem) listener).applyImage(sprite);
        } else if (listener instanceof MenuScreen) {
            ((MenuScreen) listener).setTitleImage(sprite);
        } else if (listener instanceof MenuScreen[]) {
            ((MenuScreen[]) listener)[0].setBottomImage(sprite);
        } else if (listener instanceof Frame) {
            Frame.setIcon(sprite);
        }
        GameCanvas.resetActivity();
    }

    private Utils() {
    }
}
