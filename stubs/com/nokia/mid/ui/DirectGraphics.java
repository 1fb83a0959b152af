/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: mirrored images and
 * 4444 ARGB pixels (one short per pixel, alpha in the top four bits) over a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    /** javax.microedition.lcdui.game.Sprite.TRANS_MIRROR */
    private static final int TRANS_MIRROR = 2;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? TRANS_MIRROR : 0;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor);
    }

    public int getNativePixelFormat() {
        return TYPE_USHORT_4444_ARGB;
    }

    /**
     * Draws 4444 ARGB pixels; without transparency every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                int argb = 0;
                for (int shift = 12; shift >= 0; shift -= 4) {
                    argb = (argb << 8) | (((pixel >> shift) & 0xF) * 0x11);
                }
                if (!transparency) {
                    argb |= 0xFF000000;
                }
                rgb[row * width + col] = argb;
            }
        }
        // Drawn as an image, so that alpha blends over what is there and the clip holds.
        graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads the pixels of the mutable image that this Graphics draws into, as 4444 ARGB.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        Image image;
        try {
            // The emulator's Graphics of a mutable image names its image through getImage().
            image = (Image) graphics.getClass().getMethod("getImage", new Class[0])
                    .invoke(graphics, new Object[0]);
        } catch (Exception e) {
            throw new IllegalArgumentException("Graphics of no image: " + e);
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = rgb[row * width + col];
                int pixel = 0;
                for (int shift = 28; shift >= 4; shift -= 8) {
                    pixel = (pixel << 4) | ((argb >>> shift) & 0xF);
                }
                pixels[offset + row * scanlength + col] = (short) pixel;
            }
        }
    }
}
