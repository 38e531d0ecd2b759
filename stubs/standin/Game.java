/*
 * Part of the stand-in for the platform's server (see Server.java).
 *
 * A plain game side for unnamed/PuzzleCanvas: two fixed levels on a 5 x 5
 * field, not a real game server. It speaks the game messages as
 * PuzzleCanvas.handleResponse reads them:
 *   'a' rule table   body = the animation rules (see RULES), field af
 *   'g' tile set     body = PNG of tile columns x rows; fields w, h, fw, fh,
 *                    msg<i>, _cache_name, tag
 *   'r' resource     name = resource index, field type, body = the bytes
 *   't' level        body = cell bits (bit y*fw+x), then the tile-shape table
 *                    at offset tt when there is one; fields min, max, to
 *                    (tenths of a second), title, cs, cx, cy, ...
 *   'f' field        body = x, y, columns, rows, then one byte per cell
 *                    (0x80, value, count = a run); fields setDisplay, s,
 *                    title or t, gameOver, lskLabel/lskUrl, rskLabel/rskUrl
 * The client answers a level with 't' (fields t = time left in tenths, ti =
 * shape index; body = x,y pairs), gives up with 'x' and sends soft keys with
 * 'k' (field keyCode).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class Game {
    /** The cache key and tag the client files the tile set under. */
    public static final String TILES_CACHE_NAME = "/game/tiles.png";
    public static final String TILES_TAG = "standin-tiles-1";

    static final int FW = 5, FH = 5;
    static final int TILE_COLS = 4, TILE_ROWS = 2, TILE_SIZE = 16;

    /** Cell values: tile index + 1 (0 draws nothing, negative values animate). */
    static final byte FLOOR = 1, RED = 2, ORANGE = 3, YELLOW = 4, GREEN = 5, BLUE = 6, PURPLE = 7, WALL = 8;
    static final int[] TILE_COLORS = {
        0xD8D8D8, 0xE03030, 0xF09020, 0xF0E040, 0x40C040, 0x4060E0, 0x9040C0, 0x404040
    };

    /**
     * The rule table. A cell holding -i shows RULES[i-1] and steps to -(i+1)
     * on each animation tick; the entry -1 settles the cell on the tile
     * before it. Rule at -1: purple, blue, green, then stays green (a right
     * answer). Rule at -5: purple, blue, yellow, then stays yellow (a hint).
     */
    static final byte[] RULES = {PURPLE, BLUE, GREEN, -1, PURPLE, BLUE, YELLOW, -1};
    static final byte ANIMATE_TO_GREEN = -1, ANIMATE_TO_YELLOW = -5;

    static final String MENU_URL = Site.START_PAGE;
    static final String AGAIN_URL = "/game";

    private int level = -1;
    private int right;
    private byte[] board;
    private boolean running;
    private boolean paused;

    /** The messages that start a game; the tile set comes empty when the client has it cached. */
    public List<Message> start(boolean tilesCached) throws IOException {
        List<Message> out = new ArrayList<Message>();
        level = 0;
        right = 0;
        running = true;

        Map<String, String> f = fields();
        f.put("af", "3"); // 3 x 40 ms per animation step
        out.add(new Message('a', "", f, RULES.clone()));

        f = fields();
        f.put("w", String.valueOf(TILE_COLS));
        f.put("h", String.valueOf(TILE_ROWS));
        f.put("fw", String.valueOf(FW));
        f.put("fh", String.valueOf(FH));
        f.put("msg0", "Right!");
        f.put("msg1", "Wrong!");
        f.put("msg2", "Hint: look for yellow");
        f.put("_cache_name", TILES_CACHE_NAME);
        f.put("tag", TILES_TAG);
        out.add(new Message('g', "", f, tilesCached ? new byte[0] : tilesPng()));

        f = fields();
        f.put("type", "audio/x-wav");
        out.add(new Message('r', "0", f, beepWav()));

        board = levelBoard(0);
        out.add(levelMessage(0));
        Message field = fieldMessage(board);
        field.fields.put("setDisplay", "true");
        out.add(field);
        return out;
    }

    /** Checks an answer ('t'), shows the result, and goes on to the next level or ends. */
    public List<Message> answer(Message t) {
        List<Message> out = new ArrayList<Message>();
        if (!running) {
            out.add(gameOver("No game running"));
            return out;
        }
        boolean ok = isRight(level, t);
        if (ok) {
            right++;
        }
        byte[] shown = board.clone();
        byte[] cells = t.body;
        for (int i = 0; i + 1 < cells.length; i += 2) {
            int x = cells[i], y = cells[i + 1];
            if (level == 1 && ok) {
                // the vertical shape covers two cells
                mark(shown, x, y, ANIMATE_TO_GREEN);
                mark(shown, x, y + 1, ANIMATE_TO_GREEN);
            } else {
                mark(shown, x, y, ok ? ANIMATE_TO_GREEN : RED);
            }
        }
        Message result = fieldMessage(shown);
        result.fields.put("t", ok ? "0" : "1");
        result.fields.put("s", "10"); // wait a second before the next message
        result.fields.put(ok ? "p" : "v", ok ? "0" : "2"); // the beep for a right answer, 200 ms of vibration for a wrong one
        out.add(result);

        level++;
        if (level < 2) {
            board = levelBoard(level);
            out.add(fieldMessage(board));
            out.add(levelMessage(level));
        } else {
            out.add(gameOver("Game over: " + right + " of 2 right"));
        }
        return out;
    }

    /** The client gave up ('x'). */
    public List<Message> giveUp() {
        List<Message> out = new ArrayList<Message>();
        out.add(gameOver(running ? "Given up" : "No game running"));
        return out;
    }

    /**
     * A soft key ('k'): the left key pauses and resumes the game, the right
     * one asks for a hint (a field update); then the level again, as the key
     * cleared it.
     */
    public List<Message> key(Message k) {
        List<Message> out = new ArrayList<Message>();
        if (!running) {
            out.add(gameOver("No game running"));
            return out;
        }
        if ("lsk".equals(k.field("keyCode"))) {
            paused = !paused;
            Message pause = fieldMessage(board);
            pause.fields.put(paused ? "trigger_pause" : "trigger_unpause", paused ? "Paused. Resume with the left key." : "Go on!");
            out.add(pause);
            out.add(levelMessage(level));
            return out;
        }
        byte[] shown = board.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] == YELLOW) {
                shown[i] = ANIMATE_TO_YELLOW;
            }
        }
        Message hint = fieldMessage(shown);
        hint.fields.put("t", "2");
        out.add(hint);
        out.add(levelMessage(level));
        return out;
    }

    private Message gameOver(String title) {
        running = false;
        Message m = fieldMessage(board != null ? board : levelBoard(0));
        m.fields.put("gameOver", "true");
        m.fields.put("title", title);
        m.fields.put("lskLabel", "Menu");
        m.fields.put("lskUrl", MENU_URL);
        m.fields.put("rskLabel", "Again");
        m.fields.put("rskUrl", AGAIN_URL);
        return m;
    }

    private static boolean isRight(int level, Message t) {
        if ("0".equals(t.field("t"))) {
            return false; // time ran out: the body is only the cursor
        }
        byte[] b = t.body;
        if (level == 0) {
            // the two yellow cells, in any order
            if (b.length != 4) {
                return false;
            }
            boolean a = b[0] == 1 && b[1] == 1 && b[2] == 3 && b[3] == 3;
            boolean c = b[0] == 3 && b[1] == 3 && b[2] == 1 && b[3] == 1;
            return a || c;
        }
        // the vertical shape (ti 1) into the vertical gap at 3,2
        return "1".equals(t.field("ti")) && b.length == 2 && b[0] == 3 && b[1] == 2;
    }

    private static void mark(byte[] cells, int x, int y, byte value) {
        if (x >= 0 && y >= 0 && x < FW && y < FH) {
            cells[y * FW + x] = value;
        }
    }

    /** The settled cells of a level. */
    static byte[] levelBoard(int level) {
        byte[] b = new byte[FW * FH];
        if (level == 0) {
            Arrays.fill(b, FLOOR);
            b[1 * FW + 1] = YELLOW;
            b[3 * FW + 3] = YELLOW;
            b[0 * FW + 2] = ORANGE;
            b[4 * FW + 0] = BLUE;
            b[1 * FW + 4] = PURPLE;
            b[2 * FW + 2] = RED;
        } else {
            Arrays.fill(b, WALL);
            b[1 * FW + 1] = FLOOR; // horizontal gap 1,1 - 2,1
            b[1 * FW + 2] = FLOOR;
            b[2 * FW + 3] = FLOOR; // vertical gap 3,2 - 3,3
            b[3 * FW + 3] = FLOOR;
        }
        return b;
    }

    /** The level message: cell bits, and for level 2 the tile-shape table. */
    Message levelMessage(int level) {
        Map<String, String> f = fields();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] bits = new byte[(FW * FH + 7) / 8];
        byte[] cells = levelBoard(level);
        for (int i = 0; i < cells.length; i++) {
            // level 1: every cell may be picked; level 2: only the floor
            if (level == 0 || cells[i] == FLOOR) {
                bits[i >> 3] |= 1 << (i & 7);
            }
        }
        body.write(bits, 0, bits.length);
        f.put("min", level == 0 ? "2" : "1");
        f.put("max", level == 0 ? "2" : "1");
        f.put("to", "300"); // 30 seconds
        f.put("cs", "0"); // resource 0 is the countdown sound
        f.put("ct", "0"); // corner cursor
        f.put("ac", "0000FF"); // arrows
        f.put("cx", "2");
        f.put("cy", "2");
        f.put("useVibration", "true"); // a touch answer vibrates
        if (level == 0) {
            f.put("title", "Pick 2 yellow");
            f.put("keyLabel_rsk", "Hint");
        } else {
            f.put("title", "Fill the gap");
            f.put("keyLabel_rsk", "");
            f.put("keyLabel_lsk", paused ? "Resume" : "Pause");
            f.put("cx", "1");
            f.put("cy", "1");
            // shape table at offset tt: count, then w, h, data offset per shape, then the tiles
            int tt = bits.length;
            int data = tt + 1 + 2 * 3;
            byte[] table = {
                2,
                2, 1, (byte) data,       // shape 0: lying, 2 x 1
                1, 2, (byte) (data + 2), // shape 1: upright, 1 x 2
                BLUE, BLUE,
                BLUE, BLUE
            };
            body.write(table, 0, table.length);
            f.put("tt", String.valueOf(tt));
            f.put("ti", "0");
        }
        return new Message('t', "", f, body.toByteArray());
    }

    /** A field message for the whole board, run-length packed. */
    static Message fieldMessage(byte[] cells) {
        return new Message('f', "", fields(), packField(cells, 0, 0, FW, FH));
    }

    /** x, y, columns, rows, then the cells; a run of 3 or more is 0x80, value, count. */
    static byte[] packField(byte[] cells, int x, int y, int cols, int rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(x);
        out.write(y);
        out.write(cols);
        out.write(rows);
        int i = 0;
        while (i < cells.length) {
            int run = 1;
            while (i + run < cells.length && cells[i + run] == cells[i] && run < 127) {
                run++;
            }
            if (run >= 3 || cells[i] == (byte) 0x80) {
                out.write(0x80);
                out.write(cells[i]);
                out.write(run);
            } else {
                for (int k = 0; k < run; k++) {
                    out.write(cells[i]);
                }
            }
            i += run;
        }
        return out.toByteArray();
    }

    private static Map<String, String> fields() {
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("fastPoll", "true");
        return f;
    }

    private static byte[] tilesPng;

    /** The tile set: TILE_COLS x TILE_ROWS tiles of TILE_SIZE pixels, each a framed colored square. */
    static synchronized byte[] tilesPng() throws IOException {
        if (tilesPng == null) {
            int s = TILE_SIZE;
            BufferedImage img = new BufferedImage(TILE_COLS * s, TILE_ROWS * s, BufferedImage.TYPE_INT_RGB);
            for (int t = 0; t < TILE_COLS * TILE_ROWS; t++) {
                int x0 = (t % TILE_COLS) * s, y0 = (t / TILE_COLS) * s;
                int color = TILE_COLORS[t];
                int dark = (color >> 1) & 0x7F7F7F;
                for (int y = 0; y < s; y++) {
                    for (int x = 0; x < s; x++) {
                        boolean edge = x == 0 || y == 0 || x == s - 1 || y == s - 1;
                        img.setRGB(x0 + x, y0 + y, edge ? dark : color);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            tilesPng = out.toByteArray();
        }
        return tilesPng;
    }

    /** A short beep: 0.12 s of 880 Hz, 8 kHz 8-bit mono PCM in a WAV file. */
    static byte[] beepWav() {
        int rate = 8000, n = rate * 12 / 100;
        byte[] pcm = new byte[n];
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1.0, Math.min(i, n - i) / 80.0);
            pcm[i] = (byte) (128 + (int) (90 * fade * Math.sin(2 * Math.PI * 880 * i / rate)));
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + n);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + n));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1)); // PCM
            out.writeShort(Short.reverseBytes((short) 1)); // mono
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate)); // bytes per second
            out.writeShort(Short.reverseBytes((short) 1)); // block align
            out.writeShort(Short.reverseBytes((short) 8)); // bits per sample
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n));
            out.write(pcm);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
