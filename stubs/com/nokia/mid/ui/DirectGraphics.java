/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: a small working
 * replacement with only the members GameCanvas uses. DirectUtils.getDirectGraphics gives the
 * implementation, which draws through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike the Nokia interface, ROTATE_90, ROTATE_180 and ROTATE_270 are not declared, so callers
 * pass 90, 180 or 270 directly.
 */
public interface DirectGraphics {

    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /** Mirrors the image top to bottom. */
    int FLIP_VERTICAL = 16384;

    /** Pixel format of drawPixels: 4 bits each of alpha, red, green and blue in one short. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws the image with a manipulation: 0, FLIP_HORIZONTAL, FLIP_VERTICAL, or a turn of 90,
     * 180 or 270 degrees counter-clockwise.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Draws width x height pixels in the given format, starting at offset and scanlength apart,
     * with their alpha when transparency is true.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
