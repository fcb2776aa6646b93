/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves: a Canvas that takes the
 * whole screen, through MIDP 2.0's setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
