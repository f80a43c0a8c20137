package com.alvivex;

/**
 * Colour helpers of the colour picker: joining a picked colour with its alpha, and writing a
 * colour as hex digits.
 */
public class ColorUtils {

    /**
     * The colour's red, green and blue with the given alpha (0-255).
     */
    public static int withAlpha(int color, int alpha) {
        return ((alpha & 0xff) << 24) | (color & 0x00ffffff);
    }

    /**
     * The colour's ARGB value in lower-case hex digits without leading zeros, e.g. "c4000000", or
     * "ff0000" for a fully transparent red.
     */
    public static String toHex(int color) {
        return Integer.toHexString(color);
    }
}
