/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a small working
 * replacement with only what GameCanvas uses. It is a MIDP 2.0 Canvas that fills the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, it defines none of the soft-key codes.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
