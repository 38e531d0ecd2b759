package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes a GIF image (GIF87a or GIF89a, still or animated) into a
 * {@link FrameSequence}. Every frame holds the whole logical screen as it
 * looks once that frame is drawn. Broken or truncated data ends the decoding;
 * the frames decoded until then are kept. A decoder is used once.
 */
public final class ImageDecoder {
    /** Largest area accepted, in pixels; larger sizes are taken as broken data */
    private static final int MAX_AREA = 1 << 22;
    /** First row and row step of the four passes of an interlaced image */
    private static final int[] PASS_START = { 0, 4, 2, 1 };
    private static final int[] PASS_STEP = { 8, 8, 4, 2 };

    private InputStream in;
    /** The current data sub-block */
    private final byte[] block = new byte[255];
    private final Vector frames = new Vector();
    /** Size of the logical screen */
    private int width, height;
    /** The logical screen as composed so far, ARGB */
    private int[] picture;
    private int[] globalTable;

    /** The picture before the current frame, for disposal method 3 */
    private int[] saved;

    // graphic control extension of the next frame
    private int delay, transparent = -1, disposal;

    /**
     * Decodes a GIF image.
     *
     * @param input the GIF data
     * @return the frames of the image
     * @throws IllegalArgumentException no frame at all could be decoded
     */
    public FrameSequence decode(InputStream input) {
        in = input;
        try {
            if (read() != 'G' || read() != 'I' || read() != 'F') {
                throw new IOException("not a GIF image");
            }
            read16(); // the version, "87a" or "89a", does not matter
            read();
            width = read16();
            height = read16();
            int flags = read();
            read16(); // background color and pixel aspect ratio
            globalTable = (flags & 0x80) != 0 ? readColorTable(flags) : null;
            picture = new int[area(width, height)];
            // image descriptors and extensions, up to the trailer
            for (int b = in.read(); b == 0x2C || b == 0x21; b = in.read()) {
                if (b == 0x2C) {
                    readFrame();
                } else {
                    readExtension();
                }
            }
        } catch (IOException e) {
            // broken or truncated data: keep the frames decoded so far
        }
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("no GIF frame could be decoded");
        }
        FrameSequence sequence = new FrameSequence();
        sequence.frames = frames;
        sequence.frameCount = frames.size();
        return sequence;
    }

    /** Reads an extension; only the graphic control extension is used */
    private void readExtension() throws IOException {
        int length = read() == 0xF9 ? readBlock() : -1;
        if (length >= 4) {
            int flags = block[0] & 0xff;
            disposal = (flags >> 2) & 7;
            delay = (block[1] & 0xff) | (block[2] & 0xff) << 8;
            transparent = (flags & 1) != 0 ? block[3] & 0xff : -1;
        }
        if (length != 0) {
            skipBlocks();
        }
    }

    /** Reads an image descriptor and its data, and adds the composed frame */
    private void readFrame() throws IOException {
        int x = read16(), y = read16(), w = read16(), h = read16();
        int flags = read();
        int[] table = (flags & 0x80) != 0 ? readColorTable(flags) : globalTable;
        if (table == null) {
            throw new IOException("no color table");
        }
        byte[] pixels = new byte[area(w, h)];
        int count = decodePixels(pixels);

        if (disposal == 3) {
            saved = saved != null ? saved : new int[picture.length];
            System.arraycopy(picture, 0, saved, 0, picture.length);
        }

        // draw the decoded rows, clipped to the logical screen
        boolean interlaced = (flags & 0x40) != 0;
        for (int row = 0, pass = 0, line = 0; row < h; row++) {
            int py = row;
            if (interlaced) {
                while (line >= h) {
                    line = PASS_START[++pass];
                }
                py = line;
                line += PASS_STEP[pass];
            }
            py += y;
            int start = row * w, end = Math.min(count - start, Math.min(w, width - x));
            for (int i = 0; i < end && py < height; i++) {
                int c = pixels[start + i] & 0xff;
                if (c != transparent) {
                    picture[py * width + x + i] = table[c];
                }
            }
        }

        if (count > 0) {
            Frame frame = new Frame();
            frame.image = Image.createRGBImage(picture, width, height, true);
            frame.duration = delay > 0 ? delay * 10 : 100;
            frames.addElement(frame);
        }

        // dispose of the frame before the next one is drawn
        if (disposal == 2) {
            for (int py = y; py < Math.min(y + h, height); py++) {
                for (int px = x; px < Math.min(x + w, width); px++) {
                    picture[py * width + px] = 0;
                }
            }
        } else if (disposal == 3) {
            System.arraycopy(saved, 0, picture, 0, picture.length);
        }
        delay = disposal = 0;
        transparent = -1;
    }

    /**
     * Decodes the LZW data of a frame into color indices, up to the end code,
     * broken data or a full frame; the rest of the data is skipped.
     *
     * @return the number of indices decoded
     */
    private int decodePixels(byte[] pixels) throws IOException {
        int minSize = read();
        if (minSize < 1 || minSize > 8) {
            return 0;
        }
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int clear = 1 << minSize, next = clear + 2, codeSize = minSize + 1;
        int old = -1, first = 0, n = 0, bits = 0, datum = 0, length = 0, pos = 0;
        while (n < pixels.length) {
            while (bits < codeSize) {
                if (pos == length) {
                    if ((length = readBlock()) == 0) {
                        return n; // the data ended without an end code
                    }
                    pos = 0;
                }
                datum |= (block[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                next = clear + 2;
                codeSize = minSize + 1;
                old = -1;
                continue;
            }
            if (code == clear + 1 || code > next || (old < 0 && code >= clear)) {
                break; // end code or broken data
            }
            int current = code, sp = 0;
            if (code == next) {
                stack[sp++] = (byte) first; // the previous string and its first index
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            stack[sp++] = (byte) code;
            first = code;
            if (old >= 0 && next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                if (++next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
            while (sp > 0 && n < pixels.length) {
                pixels[n++] = stack[--sp];
            }
        }
        skipBlocks();
        return n;
    }

    private int[] readColorTable(int flags) throws IOException {
        int[] table = new int[256];
        for (int i = 0, size = 2 << (flags & 7); i < size; i++) {
            table[i] = 0xff000000 | read() << 16 | read() << 8 | read();
        }
        return table;
    }

    /** Reads a data sub-block; returns its length, 0 at the terminator or the end of data */
    private int readBlock() throws IOException {
        int length = in.read(), n = 0;
        for (int r; n < length && (r = in.read(block, n, length - n)) > 0;) {
            n += r;
        }
        return n;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
        }
    }

    /** Returns w * h, refusing empty areas and those larger than {@link #MAX_AREA} */
    private static int area(int w, int h) throws IOException {
        if (w == 0 || h == 0 || (long) w * h > MAX_AREA) {
            throw new IOException("bad image size");
        }
        return w * h;
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private int read16() throws IOException {
        return read() | read() << 8;
    }
}
