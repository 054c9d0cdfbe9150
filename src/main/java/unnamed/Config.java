package unnamed;

/**
 * Device and game flags. GameScreen sets them from the app properties at start-up: "ts" (touch
 * screen: touch controls, large font, joystick and ball sprites, the lw/lh layout attributes and the
 * five-slot hot-key bar), "bf" (big font) and "bm" (big memory: frames and some map images are
 * composed once and cached).
 */
public final class Config {
    public static boolean touchEnabled;
    public static boolean bigFont;
    public static boolean bigMemory;
    /** Set once a saved map has been applied (TileMap). */
    public static boolean mapLocked;
    /** Title of the current instance map, shown in the HUD in place of the map name. */
    public static String title = "";
}
