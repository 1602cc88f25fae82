/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: a working replacement,
 * written from this game's calls, over the host's MIDP graphics. Pixels are 16-bit ARGB, 4 bits a
 * channel. Reading pixels needs the host's Graphics to be an org.microemu.device.DisplayGraphics,
 * which names the image it draws on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public int getNativePixelFormat() {
        return TYPE_USHORT_4444_ARGB;
    }

    /** Draws the whole image, mirrored left to right when manipulation is FLIP_HORIZONTAL. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /** Copies a rectangle of the image this Graphics draws on into pixels, row after row. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        checkFormat(format);
        Image image = ((DisplayGraphics) graphics).getImage();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000) | ((c >>> 12) & 0x0F00)
                        | ((c >>> 8) & 0x00F0) | ((c >>> 4) & 0x000F));
            }
        }
    }

    /** Draws a rectangle of pixels at x, y; with transparency false the alpha bits are ignored. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                           int height, int manipulation, int format) {
        checkFormat(format);
        if (manipulation != 0) throw new IllegalArgumentException("manipulation " + manipulation);
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int c = ((p & 0xF000) << 16) | ((p & 0x0F00) << 12) | ((p & 0x00F0) << 8) | ((p & 0x000F) << 4);
                argb[row * width + col] = c | (c >>> 4);
            }
        }
        // Drawn as an image, so the Graphics' translation and clip apply.
        Image image = Image.createRGBImage(argb, width, height, transparency);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void checkFormat(int format) {
        if (format != TYPE_USHORT_4444_ARGB) throw new IllegalArgumentException("pixel format " + format);
    }
}
