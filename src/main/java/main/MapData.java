package main;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in. A HUD item of the game screen: set up once the font is known (GameScreen's
 * constructor), drawn every game frame at the top right, right-aligned below the minimap, and
 * cleared when a role enters the game. Nothing else in the program refers to it, so what it shows
 * is not known: it shows nothing and takes no width. (unnamed.MapData, the streaming map's level
 * cell, is another class.)
 */
public final class MapData {
    public static int width;

    public static void init() {
    }

    public static void draw(Graphics g, int x, int y) {
    }

    public static void clear() {
    }
}
