/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a Graphics in a
 * DirectGraphics and decodes images into mutable ones.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    /**
     * Decodes the image data and returns a mutable copy of it.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        Image decoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }
}
