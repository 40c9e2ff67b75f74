package app.filebrowser;

import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════════════
//  STRING TABLE — хранилище строк с типами и поиском по хешу
// ═══════════════════════════════════════════════════════════════════════════

/**
 * Byte-level string table.
 * <p>
 * Format per entry in the internal byte buffer:
 * <pre>
 * [ type (1 byte) | length (2 bytes) | UTF-16 chars (2 bytes each) | hash (4 bytes) | number (4 bytes) ]
 * </pre>
 * Types are also kept in a separate byte array indexed by entry ordinal.
 * <p>
 * All multi-byte integers are stored in little-endian (LE) order.
 */
public final class StringTable {

    /**
     * Raw byte buffer. Grows in 1 KB steps when needed.
     */
    private byte[] data = new byte[1024];

    /**
     * Byte-offset of every entry in {@link #data}. Grows by 32 slots.
     */
    private int[] offsets = new int[32];

    /**
     * Type tag for each entry. Entries added by {@link #indexOf(String)} have type 1.
     * Parallel array to {@link #offsets}.
     */
    byte[] types = new byte[32];

    /**
     * Current write cursor in {@link #data}.
     */
    private int offset = 0;

    /**
     * Number of entries in the table.
     */
    int count = 0;

    // ── Internal helpers ──────────────────────────────────────────────

    /**
     * Writes {@code value} into {@link #data} starting at {@link #offset},
     * little-endian, using {@code size} bytes. Only sizes 1–4 are
     * handled; any other size is a no-op.
     *
     * @param value the numeric value to write
     * @param size  number of bytes to write (1, 2, 3, or 4)
     */
    private void writeValue(int value, int size) {
        // Assumes addString has already grown data so that size bytes fit after offset.
        byte[] buf = data;

        switch (size) {
            case 4:
                buf[offset++] = (byte) (value);
                buf[offset++] = (byte) (value >>> 8);
                buf[offset++] = (byte) (value >>> 16);
                // The top byte uses a signed shift. Casting to byte makes it identical to >>>
                // here.
                buf[offset++] = (byte) (value >> 24);
                break;
            case 3:
                buf[offset++] = (byte) (value);
                buf[offset++] = (byte) (value >>> 8);
                buf[offset++] = (byte) (value >>> 16);
                break;
            case 2:
                buf[offset++] = (byte) (value);
                buf[offset++] = (byte) (value >>> 8);
                break;
            case 1:
                buf[offset++] = (byte) (value);
                break;
        }
    }

    /**
     * Reads a little-endian number of {@code size} bytes from
     * {@link #data} starting at {@code pos}.
     *
     * @param pos  byte offset in {@link #data}
     * @param size number of bytes to read (1, 2, 3, or 4)
     * @return the integer value
     */
    private int readValue(int pos, int size) {
        int value = 0;

        switch (size) {
            case 4:
                // With size 4 the last term can set the sign bit, so a stored negative int reads
                // back unchanged.
                value = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + ((data[pos + 3] & 0xFF) << 24);
                break;
            case 3:
                value = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16);
                break;
            case 2:
                value = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
                break;
            case 1:
                value = data[pos] & 0xFF;
                break;
        }
        return value;
    }

    /**
     * Reads a string at entry start index {@code i} from the byte buffer.
     * Skips the type byte, reads the length, then reconstructs characters.
     *
     * @param i byte-offset of the entry (as returned by {@link #addString})
     * @return the decoded string
     */
    private String getString(int i) {
        // Layout after the entry offset: one type byte, then a 2-byte length, then length chars of
        // 2 bytes each.
        i++;
        int n = readValue(i, 2);
        i += 2;
        String s = "";
        for (int k = 0; k < n; k++) {
            // Rebuilds the string once per char, so decoding costs O(n²) in the length.
            s = new StringBuffer().append(s).append((char) readValue(i, 2)).toString();
            i += 2;
        }
        return s;
    }

    // ── Public write API ──────────────────────────────────────────────

    /**
     * Appends a string to the table.
     *
     * @param str    string to append
     * @param type   type tag
     * @param number trailing integer value
     * @return the byte-offset of the entry in {@link #data}
     */
    public final int addString(String str, int type, int number) {
        int start = offset;
        int length = str.length();
        // The slot is used before the growth check below. That is safe only because growth
        // triggers while 4 or more free slots remain.
        offsets[count] = offset;
        types[count++] = (byte) type;

        // Grow data buffer if needed: 1 type + 2 length + 2 bytes per char + 4 hash + 4 number
        if (offset + (length << 1) + 11 >= data.length - 1) {
            byte[] grown = new byte[data.length + (length << 1) + 1024];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        // Grow offset/type arrays if needed
        if (count >= offsets.length - 4) {
            int[] grownOffsets = new int[offsets.length + 32];
            System.arraycopy(offsets, 0, grownOffsets, 0, offsets.length);
            offsets = grownOffsets;
            byte[] grownTypes = new byte[grownOffsets.length];
            System.arraycopy(types, 0, grownTypes, 0, types.length);
            types = grownTypes;
        }

        // Write header + chars + hash + number
        writeValue(type, 1);
        writeValue(length, 2);
        for (int i = 0; i < length; i++) {
            // Chars are stored as UTF-16 code units. Lengths above 65535 would be cut to 16 bits.
            writeValue(str.charAt(i), 2);
        }
        // The hash is stored with each entry so indexOf can compare without decoding the string.
        writeValue(hash(str), 4);
        writeValue(number, 4);

        return start;
    }

    // ── Hash & deduplication ──────────────────────────────────────────

    /**
     * Computes a simple hash over the string's characters, starting from
     * {@code length - 1} and walking from the last character down to index 1.
     *
     * @param str string to hash
     * @return integer hash value
     */
    private static int hash(String str) {
        int n;
        // Index 0 is never read, so strings that differ only in their first char hash the same.
        // For "ab": start at 1, c = 'b' (98), n becomes 0, and sum = 1 + 98 = 99.
        int sum = n = str.length() - 1;
        while (n > 0) {
            char c = str.charAt(n--);
            sum += c + (n * (c + 2));
        }
        return sum;
    }

    /**
     * Finds an entry with type 1 whose stored hash matches that of {@code str}.
     * If no match is found, appends the string with type 1 and returns its new offset.
     *
     * @param str the string to look up
     * @return offset of the matching entry, or the offset of the newly added entry
     */
    public final int indexOf(String str) {
        int h = hash(str);

        for (int i = 0; i < count; i++) {
            if (1 == types[i]) {
                int pos;
                // Skips the type byte, the 2-byte length and 2*length char bytes to land on the
                // hash. Equal hashes are a match only when the strings are equal too.
                pos = offsets[i] + 1 + (readValue(pos = offsets[i] + 1, 2) << 1) + 2;
                if (h == readValue(pos, 4) && str.equals(getString(offsets[i]))) {
                    return offsets[i];
                }
            }
        }
        // Only type-1 entries take part in deduplication. Entries added with another type are
        // never matched.
        return addString(str, 1, 0);
    }

    // ── Query API ─────────────────────────────────────────────────────

    /**
     * Returns the number of entries with type 0.
     * This is a linear scan over the {@link #types} array.
     *
     * @return count of type-0 entries
     */
    public final int countStrings() {
        int total = 0;
        for (int i = 0; i < count; i++) {
            if (0 == types[i]) {
                total++;
            }
        }
        return total;
    }

    /**
     * Returns the string of entry ordinal {@code i}.
     *
     * @param i entry ordinal
     * @return the decoded string
     */
    public final String getItem(int i) {
        return getString(offsets[i]);
    }

    /**
     * Reads the trailing number of entry ordinal {@code i} and decodes the
     * entry stored at that byte-offset. Computes
     * {@code offsets[i] + 1 + (length << 1) + 6} to skip the type byte,
     * the length, the characters and the hash.
     *
     * @param i entry ordinal
     * @return the decoded string of the referenced entry
     */
    public final String readItem(int i) {
        // Adds 6 rather than 4 because the 1 past offsets[i] is not counted back: 1 + 2 (length) +
        // 2n (chars) + 4 (hash) + 1 - 1. The stored number is then used as a byte offset of
        // another entry.
        return getString(readValue(i = offsets[i] + 1 + (readValue(i = offsets[i] + 1, 2) << 1) + 6, 4));
    }

    // ── Image scaling ─────────────────────────────────────────────────

    /**
     * Scales an {@link Image} to the given dimensions using nearest-neighbor
     * interpolation. The source image is read into an ARGB int array, then
     * sampled for each destination pixel using fixed-point (16.16) ratios.
     *
     * @param src  source image
     * @param dstW destination width in pixels
     * @param dstH destination height in pixels
     * @return new int array of length {@code dstW * dstH} (palette-free, ARGB)
     */
    public static int[] scaleImage(Image src, int dstW, int dstH) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();

        // Width or height of 0 for the destination throws ArithmeticException in the divisions
        // below.
        int[] srcSamples = new int[srcW * srcH];
        src.getRGB(srcSamples, 0, srcW, 0, 0, srcW, srcH);

        int[] dstSamples = new int[dstW * dstH];

        // 16.16 fixed-point ratios for nearest-neighbor sampling
        int fx = (srcW << 16) / dstW + 1;
        int fy = (srcH << 16) / dstH + 1;

        int k = 0; // destination sample index
        for (int i = 0; i < dstH; i++) {
            for (int j = 0; j < dstW; j++) {
                dstSamples[k++] = srcSamples[(srcW * (i * fy >> 16)) + (j * fx >> 16)];
            }
        }
        return dstSamples;
    }
}
