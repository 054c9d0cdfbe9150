package unnamed;

/**
 * The game screen stores its theme reference here each frame it draws the map with no overlay
 * (GameScreen.drawScreen). Nothing in the client reads it.
 */
public final class Theme {
    public static Object current;
}
