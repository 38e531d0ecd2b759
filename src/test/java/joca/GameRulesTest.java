/*
 * Creates the puzzle canvas by reflection inside the running MIDlet and feeds it server messages
 * through handleResponse, each made of a one-character id, a field table and a body. begin sends a
 * 'g' message with the grid settings and a PNG tile image before each test. The tests read
 * cellState, cursorX, cursorY and answerCount back by reflection, and call drawGrid to step the
 * animation. answer swaps in an unconnected Environment so the packet sent for a full trail stays
 * pending and can be parsed.
 */
package joca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the puzzle: the run-length packed field, the rule-table
 * animation, the cursor's wrap at its bounds, the answer trail and back, and
 * the answer sent when the trail is full.
 */
public class GameRulesTest {
    private Phone phone;
    private Object game;

    @Before
    public void begin() throws Exception {
        phone = Phone.start();
        phone.waitForTitle("Connection issue");
        Class<?> type = phone.classOf("unnamed.PuzzleCanvas");
        phone.call(type, "createInstance");
        game = phone.call(type, "getInstance");
        // The image only has to be a valid 32 by 16 PNG; its pixels are never checked.
        BufferedImage tiles = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tiles, "png", png);
        message('g', "w=4,h=2,fw=5,fh=4", png.toByteArray());
    }

    /**
     * Parses "k=v,k=v" and splits each pair at its first '='; an empty string gives a single empty
     * pair, which the length check skips.
     */
    private void message(char id, String fields, byte[] body) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (String pair : fields.split(",")) {
            if (pair.length() > 0) {
                table.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // The second argument is always passed as "".
        phone.call(game, "handleResponse", Character.valueOf(id), "", table, body);
    }

    private byte[] cells() {
        return (byte[]) phone.get(game, "cellState");
    }

    @Test
    public void theFieldUnpacksRunsIntoItsRectangle() {
        message('f', "", new byte[] {1, 0, 3, 2, 5, (byte) 0x80, 7, 4, 6});
        // The expected array holds all 20 cells, so it shows both the unpacked values and the
        // cells left at 0.
        assertArrayEquals(new byte[] {0, 5, 7, 7, 0, 0, 7, 7, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, cells());
        message('f', "", new byte[] {4, 3, 2, 1, 1, 1}); // what does not fit the field is left out
        assertEquals(1, cells()[19]);
        assertEquals(0, cells()[15]);
    }

    /**
     * Draws onto a 100 by 100 offscreen image and returns drawGrid's boolean result.
     */
    private boolean tick() {
        Graphics g = Image.createImage(100, 100).getGraphics();
        return ((Boolean) phone.call(game, "drawGrid", g, Integer.valueOf(0), Integer.valueOf(0), Boolean.TRUE)).booleanValue();
    }

    @Test
    public void cellsAnimateThroughTheRuleTable() {
        // -1: tiles 3, 4, then settle on 4; -4: tiles 2, 6, then back to -4
        message('a', "", new byte[] {3, 4, -1, 2, 6, -2});
        message('f', "", new byte[] {0, 0, 2, 1, -1, -4});
        assertTrue(tick());
        // According to the asserted values, cell 0 goes from -1 to -2, then -3, then settles at 4,
        // while cell 1 goes from -4 to -5 to -6 and back to -4, then -5.
        assertArrayEquals(new byte[] {-2, -5}, new byte[] {cells()[0], cells()[1]});
        tick();
        assertArrayEquals(new byte[] {-3, -6}, new byte[] {cells()[0], cells()[1]});
        tick();
        assertArrayEquals(new byte[] {4, -4}, new byte[] {cells()[0], cells()[1]});
        tick();
        assertEquals(-5, cells()[1]);
    }

    private int get(String field) {
        return ((Integer) phone.get(game, field)).intValue();
    }

    @Test
    public void theCursorWrapsRefusesClosedCellsAndBackTakesTheLastAnswer() throws Exception {
        // open cells 0,0 = bit 0, 2,1 = bit 7 and 4,3 = bit 19
        message('t', "min=1,max=2,to=300,cx=0,cy=0", new byte[] {(byte) 0x81, 0, 0x08});
        // From 0,0, LEFT wraps x to 4 and UP wraps y to 3, the far corner of the field.
        phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.LEFT));
        phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.UP));
        assertEquals("4,3", get("cursorX") + "," + get("cursorY"));
        phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.FIRE));
        assertEquals(1, get("answerCount"));
        // RIGHT from x 4 wraps to 0, and FIRE there adds nothing because 0,3 is closed.
        phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.RIGHT));
        assertEquals(0, get("cursorX"));
        phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.FIRE)); // 0,3 is closed
        assertEquals(1, get("answerCount"));
        // The Back command drops the last answer and returns the cursor to the cell it was given
        // at.
        phone.call(game, "onCommand", new Command("Back", Command.CANCEL, 0), null);
        assertEquals(0, get("answerCount"));
        assertEquals("4,3", get("cursorX") + "," + get("cursorY"));

        // a full trail goes to the server, with the time left
        Hashtable<String, String> fields = new Hashtable<String, String>();
        assertArrayEquals(new byte[] {4, 3, 2, 1}, answer(fields));
        // The level allows 300, and the time left must still be above 250 when the trail is sent.
        assertTrue(fields.toString(), Integer.parseInt(fields.get("t")) > 250);
        // and so it does on a level without a time limit
        message('t', "min=1,max=2,cx=4,cy=3", new byte[] {(byte) 0x81, 0, 0x08});
        assertArrayEquals(new byte[] {4, 3, 2, 1}, answer(fields));
    }

    /** Answers 4,3 and 2,1 by keys, from 4,3: gives the fields and the trail sent */
    private byte[] answer(Hashtable<String, String> fields) throws Exception {
        // The Environment is built with the MIDlet and null, and the static connection is put back
        // in finally, even if a key call throws.
        Object connection = phone.classOf("unnamed.Environment").getConstructors()[0].newInstance(phone.get("joca.Joca", "midlet"), null);
        java.lang.reflect.Field current = phone.classOf("joca.Joca").getField("connection");
        Object failed = current.get(null);
        current.set(null, connection); // not connected: what is sent stays pending
        try {
            // FIRE at 4,3, then two LEFT and two UP reach 2,1; the second FIRE fills the trail of
            // max 2 and sends it.
            phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.FIRE));
            phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.LEFT));
            phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.LEFT));
            phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.UP));
            phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.UP));
            phone.call(game, "onKeyPressed", Integer.valueOf(Canvas.FIRE));
        } finally {
            current.set(null, failed);
        }
        // The pending packet is read as: type byte 't', one UTF string that is skipped, an int
        // count of UTF key and value pairs, then an int length and the trail bytes.
        DataInputStream sent = new DataInputStream(new ByteArrayInputStream((byte[]) phone.get(connection, "pendingPacket")));
        assertEquals('t', sent.read());
        sent.readUTF();
        for (int n = sent.readInt(); n > 0; n--) {
            fields.put(sent.readUTF(), sent.readUTF());
        }
        byte[] trail = new byte[sent.readInt()];
        sent.readFully(trail);
        return trail;
    }
}
