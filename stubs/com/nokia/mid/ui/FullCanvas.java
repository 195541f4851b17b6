/*
 * Stand-in for the Nokia UI API, which no package registry serves: a small working replacement
 * written from the game's calls. FullCanvas is a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
