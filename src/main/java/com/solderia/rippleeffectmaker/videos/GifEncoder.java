package com.solderia.rippleeffectmaker.videos;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Writes an animated GIF (GIF89a) frame by frame: each frame gets its own 256-colour table
 * (median cut) and LZW-compressed pixels.
 * The screen size is the one given to start, or the first frame's when -1; other frames are
 * scaled to it.
 */
public class GifEncoder {
    private final boolean loop;
    private int width;
    private int height;
    private boolean screenWritten;

    /** loop: the animation repeats forever (NETSCAPE2.0 block); otherwise it plays once. */
    public GifEncoder(boolean loop) {
        this.loop = loop;
    }

    public void start(OutputStream out, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        screenWritten = false;
        out.write(new byte[]{'G', 'I', 'F', '8', '9', 'a'});
    }

    /** delayMs is rounded to the GIF's 1/100 s. */
    public void addFrame(OutputStream out, Bitmap frame, int delayMs) throws IOException {
        if (width <= 0 || height <= 0) {
            width = frame.getWidth();
            height = frame.getHeight();
        }
        if (!screenWritten) {
            writeShort(out, width);
            writeShort(out, height);
            out.write(0x70); // no global colour table, 8-bit colour resolution
            out.write(0);
            out.write(0);
            if (loop) {
                out.write(new byte[]{0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1});
                writeShort(out, 0);
                out.write(0);
            }
            screenWritten = true;
        }
        Bitmap scaled = frame.getWidth() == width && frame.getHeight() == height ? frame
                : Bitmap.createScaledBitmap(frame, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != frame) scaled.recycle();

        int[] palette = new int[256];
        byte[] indices = quantize(pixels, palette);

        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0x04}); // graphic control: keep the frame, no transparency
        writeShort(out, Math.max(0, (delayMs + 5) / 10));
        out.write(0);
        out.write(0);

        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0x87); // local colour table of 256 entries
        for (int color : palette) {
            out.write((color >> 16) & 0xFF);
            out.write((color >> 8) & 0xFF);
            out.write(color & 0xFF);
        }
        new Lzw(out).encode(indices);
    }

    public void finish(OutputStream out) throws IOException {
        out.write(0x3B);
        out.flush();
    }

    /**
     * Fills palette (RGB) and returns each pixel's palette index: median cut over the colours at
     * 5 bits per channel (the box with the widest channel is split at its pixel median until
     * there are 256), each box's colour the average of its pixels.
     */
    static byte[] quantize(int[] pixels, int[] palette) {
        final int[] counts = new int[32768];
        long[] sums = new long[32768 * 3];
        for (int p : pixels) {
            int key = key(p);
            counts[key]++;
            sums[key * 3] += (p >> 16) & 0xFF;
            sums[key * 3 + 1] += (p >> 8) & 0xFF;
            sums[key * 3 + 2] += p & 0xFF;
        }
        ArrayList<Integer> used = new ArrayList<>();
        for (int key = 0; key < counts.length; key++) if (counts[key] > 0) used.add(key);
        ArrayList<List<Integer>> boxes = new ArrayList<>();
        // per box: its widest channel's range and that channel, worked out once when the box is made
        ArrayList<int[]> spans = new ArrayList<>();
        boxes.add(used);
        spans.add(widestSpan(used));
        while (boxes.size() < 256) {
            int widest = -1, widestRange = 0;
            for (int i = 0; i < boxes.size(); i++) {
                if (spans.get(i)[0] > widestRange) {
                    widest = i;
                    widestRange = spans.get(i)[0];
                }
            }
            if (widest < 0) break;
            List<Integer> box = boxes.remove(widest);
            final int shift = 10 - 5 * spans.remove(widest)[1];
            Collections.sort(box, (a, b) -> ((a >> shift) & 31) - ((b >> shift) & 31));
            long total = 0, half = 0;
            for (int key : box) total += counts[key];
            int cut = 1;
            for (int i = 0; i < box.size() - 1; i++) {
                half += counts[box.get(i)];
                cut = i + 1;
                if (half * 2 >= total) break;
            }
            List<Integer> low = new ArrayList<>(box.subList(0, cut)), high = new ArrayList<>(box.subList(cut, box.size()));
            boxes.add(low);
            spans.add(widestSpan(low));
            boxes.add(high);
            spans.add(widestSpan(high));
        }
        int colors = boxes.size();
        for (int i = 0; i < colors; i++) {
            long n = 0, r = 0, g = 0, b = 0;
            for (int key : boxes.get(i)) {
                n += counts[key];
                r += sums[key * 3];
                g += sums[key * 3 + 1];
                b += sums[key * 3 + 2];
            }
            palette[i] = n == 0 ? 0 : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        }
        int[] map = new int[32768];
        Arrays.fill(map, -1);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int key = key(pixels[i]);
            if (map[key] < 0) map[key] = nearest(palette, colors, pixels[i]);
            indices[i] = (byte) map[key];
        }
        return indices;
    }

    /** {range, channel} of the box's widest channel (the first of equals). */
    private static int[] widestSpan(List<Integer> box) {
        int[] span = {0, 0};
        for (int channel = 0; channel < 3; channel++) {
            int range = range(box, channel);
            if (range > span[0]) {
                span[0] = range;
                span[1] = channel;
            }
        }
        return span;
    }

    private static int range(List<Integer> box, int channel) {
        int shift = 10 - 5 * channel, min = 31, max = 0;
        for (int key : box) {
            int value = (key >> shift) & 31;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return box.size() < 2 ? 0 : max - min;
    }

    private static int key(int p) {
        return ((p >> 9) & 0x7C00) | ((p >> 6) & 0x03E0) | ((p >> 3) & 0x001F);
    }

    private static int nearest(int[] palette, int colors, int p) {
        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < colors; i++) {
            int dr = r - ((palette[i] >> 16) & 0xFF), dg = g - ((palette[i] >> 8) & 0xFF), db = b - (palette[i] & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * Variable-width LZW as GIF wants it (8-bit symbols, codes up to 12 bits, clear code when the
     * table is full), packed LSB first into sub-blocks of at most 255 bytes.
     */
    private static final class Lzw {
        private static final int MIN_CODE_SIZE = 8;
        private static final int MAX_CODES = 4096;
        private static final int HASH_SIZE = 5003;
        private final OutputStream out;
        private final int clearCode = 1 << MIN_CODE_SIZE;
        private final int endCode = clearCode + 1;
        private final int[] hashKeys = new int[HASH_SIZE];
        private final int[] hashCodes = new int[HASH_SIZE];
        private final byte[] block = new byte[255];
        private int blockLength;
        private int bitBuffer;
        private int bitCount;
        private int codeSize;
        private int nextCode;
        private boolean clearing;

        Lzw(OutputStream out) {
            this.out = out;
        }

        void encode(byte[] symbols) throws IOException {
            out.write(MIN_CODE_SIZE);
            resetTable();
            codeSize = MIN_CODE_SIZE + 1;
            emit(clearCode);
            int prefix = symbols.length > 0 ? symbols[0] & 0xFF : 0;
            for (int i = 1; i < symbols.length; i++) {
                int symbol = symbols[i] & 0xFF;
                int key = (symbol << 12) | prefix;
                int slot = (symbol << 4 ^ prefix) % HASH_SIZE;
                while (hashKeys[slot] != -1 && hashKeys[slot] != key) slot = (slot + 1) % HASH_SIZE;
                if (hashKeys[slot] == key) {
                    prefix = hashCodes[slot];
                    continue;
                }
                emit(prefix);
                prefix = symbol;
                if (nextCode < MAX_CODES) {
                    hashKeys[slot] = key;
                    hashCodes[slot] = nextCode++;
                } else {
                    resetTable();
                    clearing = true;
                    emit(clearCode);
                }
            }
            if (symbols.length > 0) emit(prefix);
            emit(endCode);
            if (bitCount > 0) addByte(bitBuffer & 0xFF);
            flushBlock();
            out.write(0);
        }

        private void resetTable() {
            Arrays.fill(hashKeys, -1);
            nextCode = clearCode + 2;
        }

        private void emit(int code) throws IOException {
            bitBuffer |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                addByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
            // The decoder widens its codes one entry behind the encoder, hence the check here.
            if (clearing) {
                codeSize = MIN_CODE_SIZE + 1;
                clearing = false;
            } else if (codeSize < 12 && nextCode > (1 << codeSize) - 1) {
                codeSize++;
            }
        }

        private void addByte(int value) throws IOException {
            block[blockLength++] = (byte) value;
            if (blockLength == 255) flushBlock();
        }

        private void flushBlock() throws IOException {
            if (blockLength == 0) return;
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }
}
