// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain MIDP canvas that
// covers the whole screen. Only what GameScreen and HighScoreCanvas use.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, adding commands here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
