/*
 * Stand-in for the Nokia UI API, which no package registry serves: a small working replacement
 * written from the game's calls. It draws 4444 pixels as an RGB image, which the Graphics clips
 * and blends.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int column = (manipulation & 8192) != 0 ? width - 1 - col : col;
                        int p = pixels[offset + row * scanlength + column];
                        // Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
                        rgb[row * width + col] = ((p >> 12 & 15) * 17) << 24
                                | ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8
                                | (p & 15) * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
