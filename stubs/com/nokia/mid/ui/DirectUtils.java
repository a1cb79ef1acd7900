/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: a small working
 * replacement with only the member GameCanvas uses. Its DirectGraphics draws through the MIDP 2.0
 * Graphics it wraps: images with Graphics.drawRegion, pixels as an RGB image with their alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Unlike Nokia's DirectUtils, the createImage methods are absent.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Nokia turns counter-clockwise; the MIDP 2.0 transforms turn clockwise.
            int transform;
            // Only single exact values are matched, so a flip combined with a turn by bitwise or,
            // which the Nokia API accepts, falls to TRANS_NONE here.
            switch (manipulation) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case 90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }

        /**
         * The manipulation and format arguments are ignored: pixels are always read as 4444 ARGB
         * and drawn unturned, whereas the Nokia API applies both.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            // Only the part inside the clip is built and drawn.
            int left = Math.max(x, g.getClipX());
            int top = Math.max(y, g.getClipY());
            int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
            int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
            if (left >= right || top >= bottom) {
                return;
            }
            int w = right - left;
            int h = bottom - top;
            int[] argb = new int[w * h];
            for (int row = 0; row < h; row++) {
                int from = offset + (top - y + row) * scanlength + (left - x);
                for (int col = 0; col < w; col++) {
                    int p = pixels[from + col];
                    int a = transparency ? (p >> 12) & 0xF : 0xF;
                    int r = (p >> 8) & 0xF;
                    int gr = (p >> 4) & 0xF;
                    int b = p & 0xF;
                    argb[row * w + col] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
                }
            }
            // MicroEmulator's drawRGB stores the pixels without blending them, so they go through
            // an RGB image, which Graphics.drawImage draws with its alpha.
            g.drawImage(Image.createRGBImage(argb, w, h, transparency), left, top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
