// Stand-in for the TR OCR engine SDK (com.idcard): what the stand-in engine "reads" from a card picture.
// A card picture carries its printed fields in a strip of 8x8 px cells from its top left corner, row by row
// (dark cell = 1): 16 bits 0xCA5D, 16 bits length, then the UTF-8 text "name|sex|nation|birth|address|number".
// The head photo is the block at 65-95% of the width, 30-90% of the height. A picture without the strip
// carries no card.
package com.idcard;

import java.nio.charset.StandardCharsets;

public final class CardImage {
    public static final int CELL = 8;
    static final int MAGIC = 0xCA5D;

    private CardImage() {
    }

    /** Reads the card's fields from a luminance plane (0..255 per pixel); null when it carries no card. */
    public static String[] read(int[] lum, int width, int height) {
        int cols = width / CELL;
        int rows = height / CELL;
        if (cols == 0 || rows == 0) {
            return null;
        }
        int magic = bits(lum, width, cols, rows, 0, 16);
        if (magic != MAGIC) {
            return null;
        }
        int len = bits(lum, width, cols, rows, 16, 16);
        if (len <= 0 || 32 + len * 8 > cols * rows) {
            return null;
        }
        byte[] text = new byte[len];
        for (int i = 0; i < len; i++) {
            text[i] = (byte) bits(lum, width, cols, rows, 32 + i * 8, 8);
        }
        String[] fields = new String(text, StandardCharsets.UTF_8).split("\\|", -1);
        return fields.length == 6 ? fields : null;
    }

    private static int bits(int[] lum, int width, int cols, int rows, int from, int n) {
        int v = 0;
        for (int i = from; i < from + n; i++) {
            int x = (i % cols) * CELL + CELL / 2;
            int y = (i / cols) * CELL + CELL / 2;
            v = (v << 1) | (lum[y * width + x] < 128 ? 1 : 0);
        }
        return v;
    }

    /** The luminance of an NV21 camera frame (its Y plane). */
    public static int[] lumOfNv21(byte[] nv21, int width, int height) {
        int[] lum = new int[width * height];
        for (int i = 0; i < lum.length; i++) {
            lum[i] = nv21[i] & 0xFF;
        }
        return lum;
    }

    /** The luminance of ARGB pixels. */
    public static int[] lumOfArgb(int[] argb) {
        int[] lum = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            lum[i] = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
        }
        return lum;
    }
}
