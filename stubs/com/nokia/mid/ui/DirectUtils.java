/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves.
 * It plays the phone's part: only the members the game calls, built on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image filled with the colour; MIDP mutable images are opaque, so alpha 0 leaves it as made. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        if ((argb >>> 24) != 0) {
            Graphics g = image.getGraphics();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(0, 0, width, height);
        }
        return image;
    }
}
