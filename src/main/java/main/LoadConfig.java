package main;

/**
 * Map-loading option: with fastLoad the loading bar moves 5 steps a frame instead of 1 while the
 * map is still coming in (GameScreen.drawLoading). Nothing in the client sets it.
 */
public final class LoadConfig {
    public static boolean fastLoad;
}
