package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the one member the
 * game calls.
 */
public interface DirectGraphics {

    /**
     * Draws img at (x, y) with anchor. manipulation is 0, 8192 (horizontal flip), 16384 (vertical
     * flip) or 180 (rotation by 180 degrees).
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
