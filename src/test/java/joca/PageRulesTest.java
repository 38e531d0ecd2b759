/*
 * Tests page rules on one MIDlet started once for the class, with no site behind it, so the first
 * screen is the connection error. Some classes are built directly. Others, whose state is static
 * in the running MIDlet, are reached through phone.classOf and reflection: PageNavigator's
 * history, pages and killed tables, and Page. The tests share that static state, and only the
 * truncation test resets it. The GIF array and the pixels helper serve the decoder test and the
 * image-loading test.
 */
package joca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Binder;
import unnamed.Decompressor;
import unnamed.Expression;
import unnamed.FieldValue;
import unnamed.FormFields;
import unnamed.Frame;
import unnamed.FrameSequence;
import unnamed.ImageDecoder;
import unnamed.MenuScreen;
import unnamed.WrappedText;

/**
 * The rules pages rest on: history matching and truncation, calc
 * expressions, text wrapping, style specs, GIF frames and unpacking.
 */
public class PageRulesTest {
    /**
     * Shared by every test of the class, together with the static navigator state the tests
     * change.
     */
    private static Phone phone;

    @BeforeClass
    public static void device() {
        // the running MIDlet sets up the phone's display and fonts; the history rules are its own
        phone = Phone.start();
        // Waiting for this title makes sure the MIDlet has finished starting before any test
        // touches its classes.
        phone.waitForTitle("Connection issue");
    }

    /**
     * Builds a Page through the running MIDlet's class loader for the URL "/p", with the JCL
     * markup passed as UTF-8 bytes.
     */
    private Object page(String jcl) throws Exception {
        return phone.classOf("unnamed.Page").getConstructor(String.class, byte[].class).newInstance("/p", jcl.getBytes("UTF-8"));
    }

    private boolean matches(String url, String entry) {
        // A static call of PageNavigator.matchesEntry, with the URL being opened first and the
        // history entry second.
        return ((Boolean) phone.call(phone.classOf("unnamed.PageNavigator"), "matchesEntry", url, entry)).booleanValue();
    }

    @Test
    public void historyEntriesMatchTheSamePageAndTheSubPageBefore() throws Exception {
        Object page = page("<jcl><form/><form id=\"first\"/><form id=\"second\"/></jcl>");
        ((Hashtable) phone.get("unnamed.PageNavigator", "pages")).put("/p", page);
        assertTrue(matches("/p#2", "/p#2"));
        assertTrue(matches("/p", "/p#1"));
        assertFalse(matches("/q", "/p"));
        assertTrue(matches("/p#first", "/p#2")); // first is the sub-page before 2
        assertTrue(matches("/p#2", "/p#first"));
        assertFalse(matches("/p#second", "/p#1"));
    }

    @Test
    public void truncatingDropsOnlyPagesNoLongerInTheHistory() throws Exception {
        // reset is called first because the other tests leave entries in the shared static tables.
        Class<?> navigator = phone.classOf("unnamed.PageNavigator");
        phone.call(navigator, "reset");
        Vector history = (Vector) phone.get(navigator, "history");
        Hashtable pages = (Hashtable) phone.get(navigator, "pages");
        Object page = page("<jcl><form/></jcl>"); // the pages' content does not matter here
        for (String url : new String[] {"/a", "/b", "/a#2", "/c"}) {
            history.addElement(url);
            // Pages are keyed without the fragment, so "/a" and "/a#2" share one key.
            pages.put(url.replaceAll("#.*", ""), page);
        }
        // Keeps the first two entries. "/a#2" and "/c" leave the history, but the "/a" page stays
        // because "/a" is still listed, so only "/c" is recorded as killed.
        phone.call(navigator, "truncateHistory", Integer.valueOf(2));
        assertEquals("[/a, /b]", history.toString());
        assertEquals("{kill-0=/c}", String.valueOf(phone.get(navigator, "killed")));
        assertTrue(pages.containsKey("/a")); // still in the history
        assertFalse(pages.containsKey("/c"));
    }

    private String calc(String expression, FormFields form) {
        // The form supplies the field values that the @ operator reads; toString gives the result.
        return new Expression(expression, form).toString();
    }

    @Test
    public void calcComputesInFixedPoint() {
        FormFields form = new FormFields();
        form.add(new FieldValue("qty", "3", null));
        // Expressions are postfix. A number prints with a comma and two decimals by default, and
        // "$" takes the place count from the top of the stack, giving three here.
        assertEquals("120,00", calc("120", form));
        assertEquals("120,000", calc("120 3 $", form));
        // 12,5 * 4 = 50, and 1,5 - 3 = -1,5, because the second value is taken from the first.
        assertEquals("50,00", calc("12,5 4 *", form));
        assertEquals("2,50", calc("10 4 /", form));
        assertEquals("-1,50", calc("1,5 3 -", form));
        // @ reads the field qty as "3", # makes it a number, and 3 * 2,50 gives 7,50.
        assertEquals("7,50", calc("'qty' @ # 2,50 *", form));
        assertEquals("Price for 3", calc("'Price for ' 'qty' @ +", form));
        // ? gives the first string when the value on top is 1 and the second when it is 0. ~
        // pushes whether two strings are equal.
        assertEquals("def", calc("'abc' 'def' 0 ?", form));
        assertEquals("abc", calc("'abc' 'def' 1 ?", form));
        assertEquals("yes", calc("'yes' 'no' 'x' 'x' ~ ?", form));
        assertEquals("no", calc("'yes' 'no' 'x' 'y' ~ ?", form));
        assertEquals("def", calc("'abc 'def 0 ?", form)); // strings as the comment writes them
        // A lone leading quote also reads to the blank or the end. Without #, the field's text "3"
        // comes back unchanged.
        assertEquals("3", calc("'qty @", form));
        try {
            // Any operator the parser does not know raises a RuntimeException whose message
            // contains "Illegal OP".
            calc("1 2 &", form);
            fail("an unknown operator");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Illegal OP"));
        }
    }

    @Test
    public void softKeyLabelsMayBeComputed() throws Exception {
        // clabel is evaluated as a calc expression, so "'Next'" yields the plain label Next.
        Object page = page("<jcl><form><rsk clabel=\"'Next'\" href=\"/n\"/></form></jcl>");
        Object form = ((Vector) phone.get(page, "pages")).elementAt(0);
        assertEquals("Next", ((Command) ((Vector) phone.get(form, "commands")).elementAt(0)).getLabel());
    }

    @Test
    public void anImageComingWhileAScreenOfThePhoneIsShownShowsItsPage() throws Exception {
        // Shows a plain LCDUI Form, then sets the navigator's current page, one image left and an
        // empty fragment, as if that page were waiting for its last image.
        phone.call(phone.canvas(), "setScreen", new Form("")); // as the camera's view is shown
        Class<?> navigator = phone.classOf("unnamed.PageNavigator");
        Object page = page("<jcl><form title=\"Async\" asyncImageLoading=\"true\"><img src=\"/i.gif\"/></form></jcl>");
        navigator.getField("current").set(null, page);
        navigator.getField("imagesLeft").setInt(null, 1);
        navigator.getField("fragment").set(null, "");
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("w", "50");
        // Loading the one outstanding image with width 50 completes the page, which then replaces
        // the Form: its title is shown and its first item holds the image.
        phone.call(navigator, "onImageLoaded", "/i.gif", props, GIF);
        assertEquals("Async", phone.title());
        assertTrue(phone.get(phone.call(phone.screen(), "getItem", Integer.valueOf(0)), "image") != null);
    }

    @Test
    public void textWrapsAtBlanksBreaksAndWidth() {
        Binder style = Binder.getDefault(4);
        // The width fits exactly "word word". The first line keeps its trailing blank, the newline
        // ends the second line, and "next" makes three lines of one font height each.
        int width = style.getFont().stringWidth("word word");
        WrappedText text = new WrappedText(style, "word word word\nnext", width);
        assertEquals("[word word , word\n, next]", text.getLines().toString());
        assertEquals(3 * style.getFont().getHeight(), text.getHeight());
        int narrow = style.getFont().stringWidth("abcd");
        // With no blanks to break at, the text is cut by width: each piece fits within four
        // letters' width, the pieces join back to the whole text, and 16 letters need at least
        // four lines.
        WrappedText cut = new WrappedText(style, "abcdefghijklmnop", narrow);
        StringBuffer joined = new StringBuffer();
        for (Object line : cut.getLines()) {
            assertTrue(line + " is too wide", style.getFont().stringWidth((String) line) <= narrow);
            joined.append(line);
        }
        assertEquals("abcdefghijklmnop", joined.toString());
        assertTrue(cut.getLines().size() >= 4);
    }

    @Test
    public void styleSpecsOverrideTheBaseByPart() {
        Binder base = Binder.getDefault(0);
        // With no spec the base object itself is returned, not a copy.
        assertSame(base, Binder.resolve(null, base, 0));
        // Parts are split at '|' and the index picks one. fg sets color, bw:2 lands in values[2],
        // and keys a part does not give keep the base values, like colors[0].
        Binder parts = Binder.resolve("fg:ff0000;bw:2|fg:00ff00", base, 0);
        assertEquals(0xff0000, parts.color);
        assertEquals(2, parts.values[2]);
        assertEquals(base.colors[0], parts.colors[0]);
        // Index 2 with only two parts falls back to the last part.
        assertEquals(0x00ff00, Binder.resolve("fg:ff0000|fg:00ff00", base, 2).color); // the last part serves on
        // bg:0 gives colors[0] = -1, bc:000000 gives borderColor 0, u:1 sets flag bit 512, and the
        // unknown key raises no error.
        Binder none = Binder.resolve("bg:0;bc:000000;u:1;nonsense:1", base, 0);
        assertEquals(-1, none.colors[0]);
        assertEquals(0, none.borderColor);
        assertEquals(512, none.flags & 512);

        MenuScreen screen = new MenuScreen(null);
        Hashtable attributes = new Hashtable();
        attributes.put("s19", "fg:123456");
        attributes.put("symbol", "x.png");
        attributes.put("s", "5");
        // The attribute "s19" styles index 19 of the screen. Index 20 is not given, so it stays
        // the shared default object.
        Binder.bind(attributes, screen);
        assertEquals(0x123456, screen.getStyle(19).color);
        assertSame(Binder.getDefault(20), screen.getStyle(20));
    }

    /** Two frames of 2 x 1 pixels: red blue for 50 ms, then a transparent pixel over red and red */
    private static final byte[] GIF = {
        'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, 0, 0, 0, 0, (byte) 0xff,
        0x21, (byte) 0xf9, 4, 4, 5, 0, 0, 0, 0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0a, 0,
        0x21, (byte) 0xf9, 4, 5, 0, 0, 1, 0, 0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x0c, 0x0a, 0,
        0x3b
    };

    private static int[] pixels(Image image) {
        int[] rgb = new int[2];
        // Reads the two ARGB pixels of the 2 x 1 image into rgb, with a scan length of 2.
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        return rgb;
    }

    @Test
    public void gifFramesComposeWithTheirTimes() {
        FrameSequence frames = new ImageDecoder().decode(new ByteArrayInputStream(GIF));
        assertEquals(2, frames.frameCount);
        assertEquals(50, ((Frame) frames.frames.elementAt(0)).duration);
        assertEquals(100, ((Frame) frames.frames.elementAt(1)).duration); // no delay given
        assertArrayEquals(new int[] {0xffff0000, 0xff0000ff}, pixels(frames.getFrame(0)));
        // The second frame is composed over the first: both pixels read red.
        assertArrayEquals(new int[] {0xffff0000, 0xffff0000}, pixels(frames.getFrame(1)));
        // 120 ms lies past the first frame's 50 ms and within the second frame's span of 50 to 150
        // ms.
        assertSame(frames.getFrame(1), frames.getFrameAt(120));
        try {
            // A stream that ends inside the header yields no frame and raises
            // IllegalArgumentException.
            new ImageDecoder().decode(new ByteArrayInputStream(new byte[] {'G', 'I', 'F', '8'}));
            fail("no frame");
        } catch (IllegalArgumentException e) {
            // as it should
        }
    }

    @Test
    public void packedDataUnpacksFromEveryBlockKind() throws IOException {
        // In every 300 bytes, the first 200 come from four letters and the rest are random. The
        // fixed seed makes each run repeatable.
        byte[] data = new byte[20000];
        Random random = new Random(7);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 300 < 200 ? 'a' + random.nextInt(4) : random.nextInt());
        }
        for (int level : new int[] {0, 1, 9}) { // stored, fixed and dynamic blocks
            // nowrap true gives raw deflate data with no zlib header or checksum, which
            // Decompressor must read as it is.
            Deflater deflater = new Deflater(level, true);
            deflater.setInput(data);
            deflater.finish();
            // A buffer of 30000 bytes holds all of the output for 20000 input bytes, so one
            // deflate call is enough.
            byte[] packed = new byte[30000];
            int n = deflater.deflate(packed);
            byte[] exact = new byte[n];
            System.arraycopy(packed, 0, exact, 0, n);
            assertArrayEquals(data, Decompressor.decompress(exact));
            try {
                // The first half of a valid stream must raise an IOException rather than return
                // short data.
                byte[] cut = new byte[n / 2];
                System.arraycopy(packed, 0, cut, 0, cut.length);
                Decompressor.decompress(cut);
                fail("cut data");
            } catch (IOException e) {
                // as it should
            }
        }
    }
}
