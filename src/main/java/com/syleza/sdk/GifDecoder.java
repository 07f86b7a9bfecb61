/*
 * Parses a whole GIF in read, recording each image's position, size, colour table, transparency,
 * disposal and delay and where its compressed data starts, without decoding any pixels. advance
 * then LZW-decodes only the next frame, first undoing the previous one as its disposal method
 * asks, and paints it onto a screen-sized ARGB canvas; getFrame copies that canvas into a Bitmap.
 * Calls go read (returning STATUS_OK), then advance, then getFrame and getDelay. Parsing and
 * on-demand decoding share the byte cursor pos.
 */
package com.syleza.sdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes GIF87a/GIF89a data: read parses it, then advance moves to the next frame and getFrame
 * gives that frame composed over the earlier ones, as the animation shows it.
 */
class GifDecoder {

    static final int STATUS_OK = 0;
    static final int STATUS_FORMAT_ERROR = 1;
    static final int STATUS_OPEN_ERROR = 2;

    /**
     * The most entries an LZW table holds, which is all that 12-bit codes can address.
     */
    private static final int MAX_CODES = 4096;

    private static class Frame {
        /**
         * dataStart is the offset of the LZW minimum code size byte; transparent is a colour index
         * or -1; delay is in ms.
         */
        int x, y, w, h, transparent, dispose, delay, dataStart;
        boolean interlace;
        int[] table;
    }

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private final List<Frame> frames = new ArrayList<>();
    /**
     * -1 before the first advance, and after that the index of the frame shown on the canvas.
     */
    private int current = -1;
    private int[] canvas;
    /**
     * A copy of the canvas taken before drawing a frame whose disposal is 3, put back before the
     * next frame is drawn.
     */
    private int[] restore;

    /**
     * STATUS_OK when at least one frame was found, STATUS_FORMAT_ERROR for data that is not a
     * GIF, STATUS_OPEN_ERROR for no data.
     */
    int read(byte[] bytes) {
        frames.clear();
        current = -1;
        if (bytes == null || bytes.length == 0) {
            return STATUS_OPEN_ERROR;
        }
        data = bytes;
        pos = 0;
        try {
            // Only the signature is checked; the jump to offset 6 passes over the three version
            // bytes, so 87a and 89a are read alike.
            if (readByte() != 'G' || readByte() != 'I' || readByte() != 'F') {
                return STATUS_FORMAT_ERROR;
            }
            pos = 6;
            width = readShort();
            height = readShort();
            int packed = readByte();
            // Passes over the background colour index and the pixel aspect ratio bytes.
            pos += 2;
            // Bit 0x80 marks a global colour table of 2 << n entries, where n is the low three
            // bits: n = 7 gives 256 entries.
            int[] globalTable = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : null;
            int transparent = -1, dispose = 0, delay = 0;
            boolean more = true;
            while (more) {
                int code = readByte();
                // 0x2C starts an image descriptor; the values from the last graphic control
                // extension go to this frame and are then reset.
                if (code == 0x2C) {
                    Frame frame = new Frame();
                    frame.x = readShort();
                    frame.y = readShort();
                    frame.w = readShort();
                    frame.h = readShort();
                    int flags = readByte();
                    frame.interlace = (flags & 0x40) != 0;
                    frame.table = (flags & 0x80) != 0 ? readTable(2 << (flags & 7)) : globalTable;
                    frame.transparent = transparent;
                    frame.dispose = dispose;
                    frame.delay = delay;
                    frame.dataStart = pos;
                    // Steps over the minimum code size byte and the data sub-blocks; decodePixels
                    // reads them later.
                    pos++;
                    skipBlocks();
                    // A frame with no local and no global colour table cannot be coloured, so the
                    // whole file is rejected.
                    if (frame.table == null) {
                        return STATUS_FORMAT_ERROR;
                    }
                    frames.add(frame);
                    transparent = -1;
                    dispose = 0;
                    delay = 0;
                } else if (code == 0x21) {
                    // Only the graphic control extension (label 0xF9) is read; every other kind of
                    // extension is skipped block by block.
                    if (readByte() == 0xF9) {
                        // Passes over the block size byte.
                        pos++;
                        int flags = readByte();
                        // The disposal method sits in bits 2 to 4, and bit 0 says whether the
                        // transparent index is used.
                        dispose = (flags >> 2) & 7;
                        // The delay is stored in hundredths of a second, so 5 becomes 50 ms.
                        delay = readShort() * 10;
                        int index = readByte();
                        transparent = (flags & 1) != 0 ? index : -1;
                    }
                    skipBlocks();
                } else {
                    more = false;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // truncated data: the frames read so far are kept
        }
        if (frames.isEmpty() || width <= 0 || height <= 0) {
            return STATUS_FORMAT_ERROR;
        }
        // Starts all zeros, which is fully transparent in ARGB; nothing is painted until advance.
        canvas = new int[width * height];
        return STATUS_OK;
    }

    int getFrameCount() {
        return frames.size();
    }

    /**
     * Moves to the next frame, back to the first after the last, and draws it.
     */
    void advance() {
        if (frames.isEmpty()) {
            return;
        }
        Frame previous = current >= 0 ? frames.get(current) : null;
        current = (current + 1) % frames.size();
        // Wrapping back to the first frame clears the canvas, so a new loop shows nothing left
        // over from the last frame.
        if (current == 0) {
            Arrays.fill(canvas, 0);
        } else if (previous.dispose == 2) {
            for (int row = previous.y; row < Math.min(height, previous.y + previous.h); row++) {
                int start = row * width + previous.x;
                Arrays.fill(canvas, start, start + Math.max(0, Math.min(previous.w, width - previous.x)), 0);
            }
        } else if (previous.dispose == 3 && restore != null) {
            System.arraycopy(restore, 0, canvas, 0, canvas.length);
        }
        Frame frame = frames.get(current);
        // The snapshot is taken before drawing, so it holds the state this frame must be undone
        // back to.
        if (frame.dispose == 3) {
            restore = canvas.clone();
        }
        draw(frame, decodePixels(frame));
    }

    /**
     * The current frame's delay in ms; GIFs that give none (or under 20 ms) get 100 ms.
     */
    int getDelay() {
        int delay = current >= 0 ? frames.get(current).delay : 0;
        // For example, a stored delay of 0 or 10 ms gives 100 ms, while 50 ms is kept.
        return delay < 20 ? 100 : delay;
    }

    Bitmap getFrame() {
        // Each call makes a new Bitmap from a copy of the pixels, so later advances leave a
        // returned bitmap unchanged.
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    private void draw(Frame frame, byte[] pixels) {
        int pass = 1, increment = 8, interlaceLine = 0;
        for (int i = 0; i < frame.h; i++) {
            int line = i;
            if (frame.interlace) {
                if (interlaceLine >= frame.h) {
                    pass++;
                    interlaceLine = pass == 2 ? 4 : pass == 3 ? 2 : 1;
                    increment = pass == 2 ? 8 : pass == 3 ? 4 : 2;
                }
                line = interlaceLine;
                interlaceLine += increment;
            }
            int row = frame.y + line;
            if (row >= height) {
                continue;
            }
            for (int col = 0; col < frame.w && frame.x + col < width; col++) {
                int index = pixels[i * frame.w + col] & 0xFF;
                // A transparent pixel leaves the canvas as it is, so earlier frames show through;
                // an index past the end of the table is skipped as well.
                if (index != frame.transparent && index < frame.table.length) {
                    canvas[row * width + frame.x + col] = frame.table[index];
                }
            }
        }
    }

    /**
     * LZW-decodes a frame's image data into colour indexes.
     */
    private byte[] decodePixels(Frame frame) {
        byte[] pixels = new byte[frame.w * frame.h];
        // Moves the shared parse cursor back to this frame's data.
        pos = frame.dataStart;
        int minCodeSize = readByte();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int size;
        // Joins the data sub-blocks into one run; the length checks stop a block that runs past
        // the end of the data from throwing.
        while (pos < data.length && (size = readByte()) > 0) {
            blocks.write(data, pos, Math.min(size, data.length - pos));
            pos += size;
        }
        byte[] input = blocks.toByteArray();

        // With minimum code size 8, clear is 256, the end code 257, the first free entry 258, and
        // codes start at 9 bits.
        int clear = 1 << minCodeSize, end = clear + 1, available = clear + 2;
        int codeSize = minCodeSize + 1, mask = (1 << codeSize) - 1, old = -1, first = 0;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        int bits = 0, datum = 0, in = 0, top = 0, out = 0;
        while (out < pixels.length) {
            // The stack holds the current code's string back to front; a new code is read only
            // once it is empty, and each pass pops one pixel.
            if (top == 0) {
                while (bits < codeSize && in < input.length) {
                    // Codes are packed least significant bit first across bytes.
                    datum |= (input[in++] & 0xFF) << bits;
                    bits += 8;
                }
                // Running out of bits stops decoding; pixels not reached stay 0 and are drawn with
                // colour index 0 unless that index is transparent.
                if (bits < codeSize) {
                    break;
                }
                int code = datum & mask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    // A clear code resets the code width and empties the table back to the single
                    // colour entries.
                    codeSize = minCodeSize + 1;
                    mask = (1 << codeSize) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                // A code beyond the next free slot cannot be decoded, so it stops decoding just as
                // the end code does.
                if (code == end || code > available) {
                    break;
                }
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = code;
                    first = code;
                } else {
                    int inCode = code;
                    // A code equal to the next free slot stands for the string being defined now:
                    // the previous string plus its own first index.
                    if (code == available) {
                        stack[top++] = (byte) first;
                        code = old;
                    }
                    // Walks the prefix chain, pushing suffixes, until it reaches a single colour
                    // index.
                    while (code >= clear) {
                        stack[top++] = suffix[code];
                        code = prefix[code];
                    }
                    first = suffix[code] & 0xFF;
                    stack[top++] = (byte) first;
                    // Adds the previous string plus this string's first index as a new entry; at
                    // 4096 entries the table stops growing and codes stay at 12 bits.
                    if (available < MAX_CODES) {
                        prefix[available] = (short) old;
                        suffix[available] = (byte) first;
                        available++;
                        // The width grows when the next free code reaches a power of two: at 9
                        // bits the mask is 511, and when available becomes 512 the mask becomes
                        // 1023 and codes are 10 bits.
                        if ((available & mask) == 0 && available < MAX_CODES) {
                            codeSize++;
                            mask += available;
                        }
                    }
                    old = inCode;
                }
            }
            pixels[out++] = stack[--top];
        }
        return pixels;
    }

    private int[] readTable(int entries) {
        int[] table = new int[entries];
        for (int i = 0; i < entries; i++) {
            // Each entry is 3 bytes of red, green and blue, made fully opaque.
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    /**
     * Each sub-block is a size byte and then that many bytes; the zero size byte that ends the run
     * is consumed too.
     */
    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readShort() {
        // Little-endian: the bytes 0x10, 0x01 give 272.
        return readByte() | (readByte() << 8);
    }

    private int readByte() {
        // Unsigned; reading past the end throws ArrayIndexOutOfBoundsException, which read handles
        // as truncated data.
        return data[pos++] & 0xFF;
    }
}
