/*
 * Stand-in for the Nokia UI API, which no package registry serves: a small working replacement
 * written from the game's calls. Only the pixel drawing that the game uses is here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Draws width x height pixels of format 4444 (ARGB, four bits each) read from pixels at
     * offset, scanlength apart, with manipulation 8192 mirroring them left to right.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
