package app.core.render;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

import app.text.ExportProgress;

/**
 * Writes images as the frames of an animated GIF89a that loops forever.
 */
public final class Renderer {

    /** The stream to which the GIF is written. */
    private final OutputStream out;

    /** The pixels of the previous frame, or null before the first frame. */
    private int[] previous;

    /** The colours of the current palette, RGB888. */
    private final int[] palette = new int[256];

    /** Per 15-bit colour bucket: a pixel count, then a cached palette index. */
    private int[] buckets;

    /** Exact colour table: keys (RGB888 or -1) and their palette indices. */
    private final int[] colorKeys = new int[512];
    private final int[] colorIndices = new int[512];

    /** The LZW dictionary: keys (prefix code and byte, or -1) and codes. */
    private final int[] hashKeys = new int[5003];
    private final int[] hashCodes = new int[5003];

    /** The current data sub-block. */
    private final byte[] block = new byte[255];
    private int blockLength;

    /** Bits waiting to be written, and their number. */
    private int bitBuffer;
    private int bitCount;

    /** The current LZW code width and the next free code. */
    private int codeWidth;
    private int nextCode;

    public Renderer(OutputStream out) {
        this.out = out;
    }

    /**
     * Adds one frame.
     *
     * @param image the frame; the first one sets the size of the animation.
     * @param delayCs how long the frame is shown, in hundredths of a second.
     * @param colorMode true for a palette built from the frame's colours,
     *        false for a fixed 6x7x6 palette.
     * @param frameMode true to write only the area that changed.
     * @param progress the progress bar to update, or null.
     */
    public void addFrame(Image image, int delayCs, boolean colorMode,
            boolean frameMode, ExportProgress progress) throws IOException {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        addFrame(pixels, width, height, delayCs, colorMode, frameMode, progress);
    }

    void addFrame(int[] pixels, int width, int height, int delayCs,
            boolean colorMode, boolean frameMode, ExportProgress progress)
            throws IOException {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        if (previous == null) {
            out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a'});
            writeShort(width);
            writeShort(height);
            out.write(0x70);                             // no global colour table
            out.write(0);                                // background
            out.write(0);                                // aspect ratio
            out.write(new byte[] {0x21, (byte) 0xFF, 11,
                'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0',
                3, 1, 0, 0, 0});                         // loop forever
        }

        // The area to write: the box of changed pixels, or the whole frame.
        int left = 0, top = 0, right = width - 1, bottom = height - 1;
        if (frameMode && previous != null) {
            left = width;
            top = height;
            right = -1;
            bottom = -1;
            for (int y = 0, i = 0; y < height; y++) {
                for (int x = 0; x < width; x++, i++) {
                    if (pixels[i] != previous[i]) {
                        if (x < left) left = x;
                        if (x > right) right = x;
                        if (y < top) top = y;
                        bottom = y;
                    }
                }
            }
            if (right < 0) {
                left = top = right = bottom = 0;
            }
        }
        int w = right - left + 1, h = bottom - top + 1;

        // Graphic Control Extension
        out.write(new byte[] {0x21, (byte) 0xF9, 4,
            (byte) (frameMode ? 0x04 : 0x00),            // 1 = do not dispose
            (byte) delayCs, (byte) (delayCs >> 8), 0, 0});

        // Image Descriptor with a 256-entry local colour table
        out.write(0x2C);
        writeShort(left);
        writeShort(top);
        writeShort(w);
        writeShort(h);
        out.write(0x87);
        boolean exact = false;
        if (colorMode) {
            exact = buildPalette(pixels, width, left, top, w, h);
        } else {
            for (int r = 0, i = 0; r < 6; r++) {
                for (int g = 0; g < 7; g++) {
                    for (int b = 0; b < 6; b++) {
                        palette[i++] = (r * 51 << 16) | (g * 255 / 6 << 8) | (b * 51);
                    }
                }
            }
            palette[252] = palette[253] = palette[254] = palette[255] = 0;
        }
        byte[] table = new byte[768];
        for (int i = 0, j = 0; i < 256; i++) {
            table[j++] = (byte) (palette[i] >> 16);
            table[j++] = (byte) (palette[i] >> 8);
            table[j++] = (byte) palette[i];
        }
        out.write(table);

        // LZW-compressed indices
        if (progress != null) {
            progress.setMax(h);
            progress.resetProgress(0);
        }
        out.write(8);
        startCodes();
        int prefix = -1;
        for (int y = top; y <= bottom; y++) {
            for (int i = y * width + left, end = i + w; i < end; i++) {
                int c = pixels[i], index;
                if (!colorMode) {
                    index = ((((c >> 16) * 5 + 127) / 255 * 7)
                            + (((c >> 8) & 0xFF) * 6 + 127) / 255) * 6
                            + ((c & 0xFF) * 5 + 127) / 255;
                } else if (exact) {
                    index = colorIndices[findColor(c)];
                } else {
                    int bucket = toBucket(c);
                    index = buckets[bucket];
                    if (index < 0) {
                        index = buckets[bucket] = nearestIndex(fromBucket(bucket), palette);
                    }
                }
                prefix = encode(prefix, index);
            }
            if (progress != null) progress.advance(1);
        }
        writeCode(prefix);
        writeCode(257);                                  // end code
        if (bitCount > 0) {
            writeByte(bitBuffer);
        }
        flushBlock();
        out.write(0);

        previous = pixels;
    }

    /** Writes the trailer and flushes the stream; does not close it. */
    public void finish() throws IOException {
        out.write(0x3B);
        out.flush();
    }

    /**
     * Finds the palette entry nearest to a colour, by squared RGB distance.
     *
     * @param rgb the colour; alpha is ignored.
     * @param palette the colours to choose from.
     * @return the index of the nearest colour.
     */
    public static int nearestIndex(int rgb, int[] palette) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((palette[i] >> 16) & 0xFF) - r;
            int dg = ((palette[i] >> 8) & 0xFF) - g;
            int db = (palette[i] & 0xFF) - b;
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
                if (distance == 0) break;
            }
        }
        return best;
    }

    /**
     * Builds the palette from the colours of an area: the colours themselves
     * when there are at most 256, else a median cut of 15-bit buckets.
     *
     * @return true if the palette holds every colour exactly.
     */
    private boolean buildPalette(int[] pixels, int width, int left, int top,
            int w, int h) {
        for (int i = 0; i < 512; i++) {
            colorKeys[i] = -1;
        }
        int count = 0;
        for (int y = top; y < top + h && count <= 256; y++) {
            for (int i = y * width + left, end = i + w; i < end; i++) {
                int slot = findColor(pixels[i]);
                if (colorKeys[slot] < 0) {
                    if (count == 256) {
                        count++;
                        break;
                    }
                    colorKeys[slot] = pixels[i];
                    colorIndices[slot] = count;
                    palette[count++] = pixels[i];
                }
            }
        }
        if (count <= 256) {
            for (int i = count; i < 256; i++) {
                palette[i] = 0;
            }
            return true;
        }

        // Median cut over 5-bit-per-channel buckets.
        if (buckets == null) {
            buckets = new int[32768];
        }
        for (int i = 0; i < 32768; i++) {
            buckets[i] = 0;
        }
        for (int y = top; y < top + h; y++) {
            for (int i = y * width + left, end = i + w; i < end; i++) {
                buckets[toBucket(pixels[i])]++;
            }
        }
        int n = 0;
        for (int bucket = 0; bucket < 32768; bucket++) {
            if (buckets[bucket] > 0) n++;
        }
        int[] list = new int[n], sorted = new int[n];
        n = 0;
        for (int bucket = 0; bucket < 32768; bucket++) {
            if (buckets[bucket] > 0) list[n++] = bucket;
        }
        int[] starts = new int[257], totals = new int[256];
        starts[1] = n;
        totals[0] = w * h;
        int boxes = 1;
        while (boxes < 256) {
            int box = -1;
            for (int i = 0; i < boxes; i++) {
                if (starts[i + 1] - starts[i] > 1 && (box < 0 || totals[i] > totals[box])) {
                    box = i;
                }
            }
            if (box < 0) break;
            int s = starts[box], e = starts[box + 1];

            // Sort the box along its widest channel (a counting sort).
            int shift = 0, widest = -1;
            for (int c = 0; c <= 10; c += 5) {
                int min = 31, max = 0;
                for (int i = s; i < e; i++) {
                    int v = (list[i] >> c) & 0x1F;
                    if (v < min) min = v;
                    if (v > max) max = v;
                }
                if (max - min > widest) {
                    widest = max - min;
                    shift = c;
                }
            }
            int[] offsets = new int[33];
            for (int i = s; i < e; i++) {
                offsets[((list[i] >> shift) & 0x1F) + 1]++;
            }
            for (int v = 0; v < 32; v++) {
                offsets[v + 1] += offsets[v];
            }
            for (int i = s; i < e; i++) {
                sorted[s + offsets[(list[i] >> shift) & 0x1F]++] = list[i];
            }
            System.arraycopy(sorted, s, list, s, e - s);

            // Split at the median pixel.
            int m = s, sum = 0;
            while (m < e - 1 && (sum + buckets[list[m]]) * 2 < totals[box]) {
                sum += buckets[list[m++]];
            }
            if (m == s) {
                sum = buckets[list[m++]];
            }
            System.arraycopy(starts, box + 1, starts, box + 2, boxes - box);
            System.arraycopy(totals, box + 1, totals, box + 2, boxes - box - 1);
            starts[box + 1] = m;
            totals[box + 1] = totals[box] - sum;
            totals[box] = sum;
            boxes++;
        }
        for (int i = 0; i < 256; i++) {
            int r = 0, g = 0, b = 0;
            if (i < boxes) {
                for (int j = starts[i]; j < starts[i + 1]; j++) {
                    int c = fromBucket(list[j]), k = buckets[list[j]];
                    r += ((c >> 16) & 0xFF) * k;
                    g += ((c >> 8) & 0xFF) * k;
                    b += (c & 0xFF) * k;
                }
                r /= totals[i];
                g /= totals[i];
                b /= totals[i];
            }
            palette[i] = (r << 16) | (g << 8) | b;
        }
        for (int i = 0; i < 32768; i++) {
            buckets[i] = -1;
        }
        return false;
    }

    /** Returns the slot of a colour in the exact colour table, or a free slot. */
    private int findColor(int rgb) {
        int slot = (rgb * 0x9E3779B1) >>> 23;
        while (colorKeys[slot] >= 0 && colorKeys[slot] != rgb) {
            slot = (slot + 1) & 511;
        }
        return slot;
    }

    private static int toBucket(int rgb) {
        return ((rgb >> 9) & 0x7C00) | ((rgb >> 6) & 0x3E0) | ((rgb >> 3) & 0x1F);
    }

    private static int fromBucket(int bucket) {
        int r = bucket >> 10, g = (bucket >> 5) & 0x1F, b = bucket & 0x1F;
        return ((r << 3 | r >> 2) << 16) | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
    }

    /** Starts a code stream with a clear code. */
    private void startCodes() throws IOException {
        blockLength = 0;
        bitBuffer = 0;
        bitCount = 0;
        codeWidth = 9;
        nextCode = 258;
        writeCode(256);
        clearTable();
    }

    private void clearTable() {
        for (int i = 0; i < hashKeys.length; i++) {
            hashKeys[i] = -1;
        }
    }

    /**
     * Extends the current string by one index, writing a code when the
     * longer string is not in the dictionary.
     *
     * @return the code of the current string.
     */
    private int encode(int prefix, int index) throws IOException {
        if (prefix < 0) {
            return index;
        }
        int key = (index << 12) | prefix;
        int slot = key % hashKeys.length;
        while (hashKeys[slot] >= 0) {
            if (hashKeys[slot] == key) {
                return hashCodes[slot];
            }
            slot = (slot + 1) % hashKeys.length;
        }
        writeCode(prefix);
        if (nextCode < 4096) {
            hashKeys[slot] = key;
            hashCodes[slot] = nextCode++;
        } else {
            writeCode(256);                              // clear code
            codeWidth = 9;
            nextCode = 258;
            clearTable();
        }
        return index;
    }

    /** Writes a code and widens the codes once the dictionary needs it. */
    private void writeCode(int code) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += codeWidth;
        while (bitCount >= 8) {
            writeByte(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        if (nextCode >= 1 << codeWidth && codeWidth < 12) {
            codeWidth++;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
