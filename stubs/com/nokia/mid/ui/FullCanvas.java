// Plain stand-in for the phone's Nokia UI API, which no registry serves: a Canvas shown full
// screen. Only what GameMidlet uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
