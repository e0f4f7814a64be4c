/*
 * Reads a TIFF file that stays open in a RandomAccessFile. open checks the header, fixes the byte
 * order and walks the chain of IFDs, keeping each page's offset. renderPage later seeks back to
 * one offset, collects that IFD's tags and decodes the strips row by row into ARGB pixels. The
 * byte order set in open is shared by every reader helper, so a successful open must come before
 * any render. release closes the file and empties the page list, so renderPage returns null until
 * the next open succeeds.
 */
package imagetransform;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

/**
 * A baseline TIFF reader (Android has no TIFF codec): counts the pages (IFDs) of a file and
 * renders one page to a Bitmap. Strip images are supported, uncompressed or with PackBits, LZW or
 * Deflate compression (with the horizontal predictor), as bilevel, grey (1/4/8/16 bits), palette or
 * RGB(A) (8/16 bits). Tiled and CCITT-fax pages are not supported and render as null.
 */
public class TiffDecoder {
    /**
     * Caps the IFD chain walked by open, so a long or corrupt chain cannot grow the page list
     * without end.
     */
    private static final int MAX_PAGES = 10000;
    /** Pages are sampled down to at most this many pixels. */
    private static final long MAX_PIXELS = 16L * 1024 * 1024;

    private RandomAccessFile file = null;
    /**
     * Set from the header ("II" little-endian, "MM" big-endian); every multi-byte read and 16-bit
     * sample depends on it.
     */
    private boolean littleEndian = true;
    /**
     * File offsets of each page's IFD, in chain order; renderPage's index is a position in this
     * list.
     */
    private final List<Long> pages = new ArrayList<>();

    /** Opens path and lists its pages; false when it is not a readable TIFF file. */
    public boolean open(String path) {
        release();
        try {
            file = new RandomAccessFile(path, "r");
            byte[] header = new byte[8];
            file.readFully(header);
            if (header[0] == 'I' && header[1] == 'I') {
                littleEndian = true;
            } else if (header[0] == 'M' && header[1] == 'M') {
                littleEndian = false;
            } else {
                release();
                return false;
            }
            // The two bytes after the byte-order mark must read 42 in that byte order.
            if (u16(header, 2) != 42) {
                release();
                return false;
            }
            long offset = u32(header, 4);
            // Stops at a zero or out-of-file offset, at the page cap, or at an offset already
            // seen, so a chain pointing back to an earlier IFD cannot loop forever.
            while (offset > 0 && offset < file.length() && pages.size() < MAX_PAGES && !pages.contains(offset)) {
                pages.add(offset);
                file.seek(offset);
                int count = readU16();
                // An IFD is a 2-byte entry count, 12 bytes per entry, then the 4-byte next offset:
                // 10 entries at offset 8 put the next offset at 8 + 2 + 120 = 130.
                file.seek(offset + 2 + count * 12L);
                offset = readU32();
            }
            if (pages.isEmpty()) {
                release();
                return false;
            }
            return true;
        } catch (Exception e) {
            release();
            return false;
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    /** Closes the file; the decoder can open another one afterwards. */
    public void release() {
        // With the list empty, renderPage rejects every index.
        pages.clear();
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception ignored) {
        }
        file = null;
    }

    //------------------------------------------------------------------
    // Reading
    //------------------------------------------------------------------
    private int u16(byte[] b, int i) {
        return littleEndian ? ((b[i] & 0xff) | (b[i + 1] & 0xff) << 8) : ((b[i] & 0xff) << 8 | (b[i + 1] & 0xff));
    }

    private long u32(byte[] b, int i) {
        // Built in a long so offsets of 2^31 and up stay positive.
        long v = littleEndian
                ? ((b[i] & 0xffL) | (b[i + 1] & 0xffL) << 8 | (b[i + 2] & 0xffL) << 16 | (b[i + 3] & 0xffL) << 24)
                : ((b[i] & 0xffL) << 24 | (b[i + 1] & 0xffL) << 16 | (b[i + 2] & 0xffL) << 8 | (b[i + 3] & 0xffL));
        return v;
    }

    private int readU16() throws Exception {
        byte[] b = new byte[2];
        file.readFully(b);
        return u16(b, 0);
    }

    private long readU32() throws Exception {
        byte[] b = new byte[4];
        file.readFully(b);
        return u32(b, 0);
    }

    /** The values of one IFD entry (SHORT or LONG, or BYTE). */
    private long[] readValues(int type, long count, byte[] entry) throws Exception {
        // Type 3 (SHORT) takes 2 bytes, type 4 (LONG) 4, and type 1 (BYTE), the only other type
        // passed in, 1.
        int size = (type == 3) ? 2 : (type == 4 ? 4 : 1);
        // An empty or implausibly long count yields no values, so the caller's default applies
        // through first.
        if (count <= 0 || count > 1 << 24) {
            return new long[0];
        }
        byte[] raw;
        // Values fitting in 4 bytes sit left-justified in the entry's value field (bytes 8 to 11),
        // as for a SHORT with count 2; larger arrays are at the offset that field holds.
        if (size * count <= 4) {
            raw = new byte[4];
            System.arraycopy(entry, 8, raw, 0, 4);
        } else {
            raw = new byte[(int) (size * count)];
            file.seek(u32(entry, 8));
            file.readFully(raw);
        }
        long[] values = new long[(int) count];
        for (int i = 0; i < count; i++) {
            values[i] = (size == 2) ? u16(raw, i * 2) : (size == 4 ? u32(raw, i * 4) : (raw[i] & 0xff));
        }
        return values;
    }

    private static long first(long[] values, long def) {
        return (values == null || values.length == 0) ? def : values[0];
    }

    //------------------------------------------------------------------
    // Rendering
    //------------------------------------------------------------------
    /** The page at index as a Bitmap; null when it cannot be decoded. */
    public Bitmap renderPage(Context context, int index) {
        if (file == null || index < 0 || index >= pages.size()) {
            return null;
        }
        try {
            // One slot per tag number; entries of other types stay null and read as absent.
            long[][] tags = new long[65536][];
            file.seek(pages.get(index));
            int count = readU16();
            byte[] entries = new byte[count * 12];
            file.readFully(entries);
            for (int i = 0; i < count; i++) {
                byte[] entry = new byte[12];
                System.arraycopy(entries, i * 12, entry, 0, 12);
                int tag = u16(entry, 0);
                int type = u16(entry, 2);
                if (type == 1 || type == 3 || type == 4) {
                    tags[tag] = readValues(type, u32(entry, 4), entry);
                }
            }
            // Missing tags take baseline defaults: 1 bit, no compression, one sample, chunky
            // layout, no predictor, and one strip covering all rows.
            int width = (int) first(tags[256], 0);
            int height = (int) first(tags[257], 0);
            int bits = (int) first(tags[258], 1);
            int compression = (int) first(tags[259], 1);
            int photometric = (int) first(tags[262], 1);
            int samples = (int) first(tags[277], 1);
            int rowsPerStrip = (int) Math.min(first(tags[278], height), height);
            int planar = (int) first(tags[284], 1);
            int predictor = (int) first(tags[317], 1);
            long[] offsets = tags[273];
            long[] counts = tags[279];
            if (width <= 0 || height <= 0 || offsets == null || counts == null || planar != 1
                    || (bits != 1 && bits != 4 && bits != 8 && bits != 16) || rowsPerStrip <= 0) {
                return null;
            }
            // Bytes per row, rounded up: 10 one-bit pixels take (10 + 7) / 8 = 2 bytes; 10 RGB
            // pixels of 8 bits take 30.
            int rowBytes = (width * samples * bits + 7) / 8;
            int bpp = Math.max(1, samples * bits / 8);

            // Smallest step keeping the output within MAX_PIXELS: an 8000 x 6000 page (48M pixels)
            // gets step 2 and a 4000 x 3000 bitmap.
            int step = 1;
            while ((long) (width / step) * (height / step) > MAX_PIXELS) {
                step++;
            }
            int outW = Math.max(1, width / step);
            int outH = Math.max(1, height / step);
            int[] pixels = new int[outW * outH];

            for (int s = 0; s < offsets.length && s < counts.length; s++) {
                // Strip s starts at row s * rowsPerStrip; the last strip may hold fewer rows.
                int firstRow = s * rowsPerStrip;
                if (firstRow >= height) {
                    break;
                }
                int rows = Math.min(rowsPerStrip, height - firstRow);
                byte[] raw = new byte[(int) counts[s]];
                file.seek(offsets[s]);
                file.readFully(raw);
                // Expects rowBytes times rows bytes; an unsupported compression fails the whole
                // page.
                byte[] strip = decompress(compression, raw, rowBytes * rows);
                if (strip == null) {
                    return null;
                }
                for (int r = 0; r < rows; r++) {
                    int y = firstRow + r;
                    // Nearest-neighbour downsampling keeps every step-th row and column, starting
                    // at 0.
                    if (y % step != 0 || y / step >= outH) {
                        continue;
                    }
                    int rowStart = r * rowBytes;
                    // A short strip ends at its last complete row; rows never written stay 0,
                    // transparent black.
                    if (rowStart + rowBytes > strip.length) {
                        break;
                    }
                    // Undoes horizontal differencing in place, left to right, each byte adding the
                    // already restored byte one pixel earlier, with byte wraparound. Restoring
                    // only kept rows suffices because each row is differenced on its own.
                    if (predictor == 2 && bits == 8) {
                        for (int i = bpp; i < rowBytes; i++) {
                            strip[rowStart + i] += strip[rowStart + i - bpp];
                        }
                    } else if (predictor == 2 && bits == 16) {
                        // 16-bit samples are summed as whole values and written back in file byte
                        // order, keeping the low 16 bits.
                        for (int i = samples; i < width * samples; i++) {
                            int v = rawSample(strip, rowStart, i, 16) + rawSample(strip, rowStart, i - samples, 16);
                            strip[rowStart + i * 2 + (littleEndian ? 0 : 1)] = (byte) v;
                            strip[rowStart + i * 2 + (littleEndian ? 1 : 0)] = (byte) (v >> 8);
                        }
                    }
                    for (int x = 0; x < width; x += step) {
                        if (x / step >= outW) {
                            break;
                        }
                        pixels[(y / step) * outW + x / step] = pixel(strip, rowStart, x, bits, samples,
                                photometric, tags[320]);
                    }
                }
            }
            return Bitmap.createBitmap(pixels, outW, outH, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Sample number i (of the given bits) of the row starting at rowStart, scaled to 0..255. */
    private int sample(byte[] data, int rowStart, int i, int bits) {
        // 1-bit samples are MSB-first and map to 0 or 255; 4-bit samples take the high nibble
        // first, and 15 * 17 = 255.
        switch (bits) {
            case 1:
                return ((data[rowStart + (i >> 3)] >> (7 - (i & 7))) & 1) * 255;
            case 4:
                return ((data[rowStart + (i >> 1)] >> ((i & 1) == 0 ? 4 : 0)) & 0x0f) * 17;
            case 16: {
                // Keeps only the more significant byte, whose position depends on the byte order.
                int hi = littleEndian ? data[rowStart + i * 2 + 1] : data[rowStart + i * 2];
                return hi & 0xff;
            }
            default:
                return data[rowStart + i] & 0xff;
        }
    }

    /**
     * Unscaled variant, so palette indices and full 16-bit values survive.
     */
    private int rawSample(byte[] data, int rowStart, int i, int bits) {
        switch (bits) {
            case 1:
                return (data[rowStart + (i >> 3)] >> (7 - (i & 7))) & 1;
            case 4:
                return (data[rowStart + (i >> 1)] >> ((i & 1) == 0 ? 4 : 0)) & 0x0f;
            case 16:
                return littleEndian ? ((data[rowStart + i * 2] & 0xff) | (data[rowStart + i * 2 + 1] & 0xff) << 8)
                        : ((data[rowStart + i * 2] & 0xff) << 8 | (data[rowStart + i * 2 + 1] & 0xff));
            default:
                return data[rowStart + i] & 0xff;
        }
    }

    private int pixel(byte[] data, int rowStart, int x, int bits, int samples, int photometric, long[] colorMap) {
        // Reads the first three samples; a fourth (alpha) only widens the stride.
        if (photometric == 2 && samples >= 3) {
            int r = sample(data, rowStart, x * samples, bits);
            int g = sample(data, rowStart, x * samples + 1, bits);
            int b = sample(data, rowStart, x * samples + 2, bits);
            return 0xff000000 | r << 16 | g << 8 | b;
        }
        // The color map holds 3 * 2^bits 16-bit values, all reds, then greens, then blues, each
        // cut to its high byte: with 8 bits, index 5's green is colorMap[256 + 5].
        if (photometric == 3 && colorMap != null) {
            int n = 1 << bits;
            int v = rawSample(data, rowStart, x * samples, bits);
            if (colorMap.length >= n * 3 && v < n) {
                int r = (int) (colorMap[v] >> 8) & 0xff;
                int g = (int) (colorMap[n + v] >> 8) & 0xff;
                int b = (int) (colorMap[2 * n + v] >> 8) & 0xff;
                return 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        // Grey, and palette pixels without a usable map, use the first sample; photometric 0 means
        // white is zero, so it is inverted.
        int v = sample(data, rowStart, x * samples, bits);
        if (photometric == 0) {
            v = 255 - v;
        }
        return 0xff000000 | v << 16 | v << 8 | v;
    }

    /** The strip data of the given size, or null for an unsupported compression. */
    private static byte[] decompress(int compression, byte[] raw, int size) throws Exception {
        switch (compression) {
            case 1:
                // Returned as read, so its length may differ from size.
                return raw;
            case 32773:
                return unpackBits(raw, size);
            case 5:
                return lzw(raw, size);
            case 8:
            case 32946: {
                Inflater inflater = new Inflater();
                inflater.setInput(raw);
                byte[] out = new byte[size];
                int n = 0;
                while (n < size && !inflater.finished()) {
                    int got = inflater.inflate(out, n, size - n);
                    // Stops once nothing comes out and the inflater needs input or a dictionary,
                    // so truncated data cannot loop; the rest of out stays zero.
                    if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    n += got;
                }
                inflater.end();
                return out;
            }
            default:
                return null;
        }
    }

    /**
     * A header n of 0..127 copies the next n + 1 bytes, -1..-127 repeats the next byte 1 - n
     * times, -128 is skipped: [2, a, b, c] gives abc, [-3, x] gives xxxx; output past the input
     * stays zero.
     */
    private static byte[] unpackBits(byte[] raw, int size) {
        byte[] out = new byte[size];
        int i = 0, o = 0;
        while (i < raw.length && o < size) {
            int n = raw[i++];
            if (n >= 0) {
                for (int k = 0; k <= n && i < raw.length && o < size; k++) {
                    out[o++] = raw[i++];
                }
            } else if (n != -128 && i < raw.length) {
                byte b = raw[i++];
                for (int k = 0; k <= -n && o < size; k++) {
                    out[o++] = b;
                }
            }
        }
        return out;
    }

    /** TIFF LZW: MSB-first codes of 9 to 12 bits, code 256 clears, 257 ends, early change. */
    private static byte[] lzw(byte[] raw, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++) {
            table[i] = new byte[]{(byte) i};
        }
        // Codes 256 and 257 are clear and end, so new entries start at 258.
        int next = 258;
        int codeLen = 9;
        long bitBuf = 0;
        int bitCount = 0;
        int pos = 0;
        byte[] prev = null;
        while (out.size() < size) {
            while (bitCount < codeLen && pos < raw.length) {
                // New bytes enter at the low end; at most codeLen + 7 unread bits are kept, so
                // bits shifted off the top are already consumed.
                bitBuf = (bitBuf << 8) | (raw[pos++] & 0xff);
                bitCount += 8;
            }
            if (bitCount < codeLen) {
                break;
            }
            int code = (int) ((bitBuf >> (bitCount - codeLen)) & ((1 << codeLen) - 1));
            bitCount -= codeLen;
            if (code == 257) {
                break;
            }
            // After a clear, the next code is output without adding an entry.
            if (code == 256) {
                next = 258;
                codeLen = 9;
                prev = null;
                continue;
            }
            byte[] entry;
            if (code < next && table[code] != null) {
                entry = table[code];
            } else if (prev != null && code == next) {
                entry = new byte[prev.length + 1];
                System.arraycopy(prev, 0, entry, 0, prev.length);
                entry[prev.length] = prev[0];
            } else {
                // Any other code is corrupt; decoding stops and the output is zero-padded.
                break;
            }
            out.write(entry, 0, entry.length);
            if (prev != null && next < 4096) {
                byte[] added = new byte[prev.length + 1];
                System.arraycopy(prev, 0, added, 0, prev.length);
                added[prev.length] = entry[0];
                table[next++] = added;
            }
            prev = entry;
            // Early change: 10-bit codes start once next reaches 511, 11 and 12 bits at 1023 and
            // 2047.
            if (next + 1 >= (1 << codeLen) && codeLen < 12) {
                codeLen++;
            }
        }
        byte[] result = out.toByteArray();
        // Short output is zero-padded to size; longer output, from a last string that overruns, is
        // returned whole.
        if (result.length < size) {
            byte[] padded = new byte[size];
            System.arraycopy(result, 0, padded, 0, result.length);
            return padded;
        }
        return result;
    }
}
