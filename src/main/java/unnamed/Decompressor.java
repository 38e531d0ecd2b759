package unnamed;

import java.io.IOException;

/**
 * Inflates raw DEFLATE data (RFC 1951, without a zlib or gzip header), as
 * written by {@code java.util.zip.Deflater} with {@code nowrap} set.
 */
public final class Decompressor {
    /** Base lengths and extra bits of the length symbols 257..285 */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51,
            59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4,
            4, 5, 5, 5, 5, 0 };
    /** Base distances and extra bits of the distance symbols 0..29 */
    private static final int[] DISTANCE_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
            513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DISTANCE_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9,
            10, 10, 11, 11, 12, 12, 13, 13 };
    /** Order in which the lengths of the code length code are stored */
    private static final int[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private byte[] in;
    private int pos, bitBuffer, bitCount;
    private byte[] out = new byte[4096];
    private int outLength;

    /**
     * Inflates raw DEFLATE data.
     *
     * @param data the compressed data
     * @return the inflated data
     * @throws IOException the data is corrupt or ends early
     */
    public static byte[] decompress(byte[] data) throws IOException {
        Decompressor d = new Decompressor();
        d.in = data;
        int last;
        do {
            last = d.bits(1);
            int type = d.bits(2);
            if (type == 0) {
                d.stored();
            } else if (type == 1) {
                byte[] lengths = new byte[288 + 30];
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : i < 288 ? 8 : 5);
                }
                d.codes(table(lengths, 0, 288), table(lengths, 288, 30));
            } else if (type == 2) {
                d.dynamic();
            } else {
                throw new IOException("bad block type");
            }
        } while (last == 0);
        byte[] result = new byte[d.outLength];
        System.arraycopy(d.out, 0, result, 0, d.outLength);
        return result;
    }

    /** Copies a stored block, which starts at the next byte */
    private void stored() throws IOException {
        bitBuffer = bitCount = 0;
        int length = bits(16);
        if (bits(16) != (~length & 0xffff)) {
            throw new IOException("bad stored block length");
        }
        if (pos + length > in.length) {
            throw new IOException("unexpected end of data");
        }
        ensure(length);
        System.arraycopy(in, pos, out, outLength, length);
        pos += length;
        outLength += length;
    }

    /** Reads the code lengths of a dynamic block, then inflates it */
    private void dynamic() throws IOException {
        int literals = bits(5) + 257, total = literals + bits(5) + 1, count = bits(4) + 4;
        if (literals > 286 || total - literals > 30) {
            throw new IOException("bad code counts");
        }
        byte[] lengths = new byte[19];
        for (int i = 0; i < count; i++) {
            lengths[ORDER[i]] = (byte) bits(3);
        }
        int[] lengthCode = table(lengths, 0, 19);
        lengths = new byte[total];
        for (int i = 0; i < total;) {
            int symbol = decode(lengthCode), value = symbol, repeat = 1;
            if (symbol == 16) {
                value = i > 0 ? lengths[i - 1] : -1; // repeats the previous length
                repeat = 3 + bits(2);
            } else if (symbol > 16) {
                value = 0;
                repeat = symbol == 17 ? 3 + bits(3) : 11 + bits(7);
            }
            if (value < 0 || i + repeat > total) {
                throw new IOException("bad code lengths");
            }
            while (repeat-- > 0) {
                lengths[i++] = (byte) value;
            }
        }
        if (lengths[256] == 0) {
            throw new IOException("no end of block code");
        }
        codes(table(lengths, 0, literals), table(lengths, literals, total - literals));
    }

    /** Inflates the symbols of a Huffman coded block up to its end code */
    private void codes(int[] literalCode, int[] distanceCode) throws IOException {
        for (int symbol; (symbol = decode(literalCode)) != 256;) {
            if (symbol < 256) {
                ensure(1);
                out[outLength++] = (byte) symbol;
                continue;
            }
            if ((symbol -= 257) >= 29) {
                throw new IOException("bad length code");
            }
            int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
            if ((symbol = decode(distanceCode)) >= 30) {
                throw new IOException("bad distance code");
            }
            int distance = DISTANCE_BASE[symbol] + bits(DISTANCE_EXTRA[symbol]);
            if (distance > outLength) {
                throw new IOException("distance too far back");
            }
            ensure(length);
            for (int i = 0; i < length; i++, outLength++) {
                out[outLength] = out[outLength - distance];
            }
        }
    }

    /**
     * Builds a canonical Huffman code from code lengths: at 0..15 the number
     * of codes of each length, then the symbols in the order of their codes.
     */
    private static int[] table(byte[] lengths, int offset, int count) throws IOException {
        int[] table = new int[16 + count];
        for (int i = 0; i < count; i++) {
            table[lengths[offset + i]]++;
        }
        int[] next = new int[16];
        for (int len = 1, left = 1; len < 16; len++) {
            if ((left = (left << 1) - table[len]) < 0) {
                throw new IOException("over-subscribed code");
            }
            next[len] = len == 1 ? 16 : next[len - 1] + table[len - 1];
        }
        for (int i = 0; i < count; i++) {
            if (lengths[offset + i] != 0) {
                table[next[lengths[offset + i]]++] = i;
            }
        }
        return table;
    }

    /** Reads one symbol of a code made by {@link #table}, a bit at a time */
    private int decode(int[] table) throws IOException {
        for (int len = 1, code = 0, first = 0, index = 16; len < 16; len++) {
            code |= bits(1);
            int count = table[len];
            if (code - first < count) {
                return table[index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new IOException("bad code");
    }

    private int bits(int n) throws IOException {
        while (bitCount < n) {
            if (pos >= in.length) {
                throw new IOException("unexpected end of data");
            }
            bitBuffer |= (in[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << n) - 1);
        bitBuffer >>>= n;
        bitCount -= n;
        return value;
    }

    /** Makes room for n more bytes of output */
    private void ensure(int n) {
        if (outLength + n > out.length) {
            byte[] bigger = new byte[Math.max(out.length * 2, outLength + n)];
            System.arraycopy(out, 0, bigger, 0, outLength);
            out = bigger;
        }
    }
}
