package main;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.TimeZone;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.TileMap;

/**
 * Job 7: the HUD over the map. In the village: the minimap (the hero's point at its centre, the exit's marker pinned
 * to its edge), the clock, the server's line at the bottom. In the field: rain, the hunt's score bar, the exit's
 * marker on the side where the view shows the exit.
 */
public class HudTest {
    /** Whether the display shows rgb anywhere in the rectangle. */
    static boolean shows(int rgb, int x, int y, int w, int h) {
        BufferedImage screen = Phone.screen();
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((screen.getRGB(i, j) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void villageThenField() throws Exception {
        GameScreen game = Phone.enterMap();
        short cx = (Short) Phone.get(GameScreen.class, "centerX"), cy = (Short) Phone.get(GameScreen.class, "centerY");
        short px = (Short) Phone.get(GameScreen.class, "panelX"), py = (Short) Phone.get(GameScreen.class, "panelY");
        short side = (Short) Phone.get(GameScreen.class, "mapPanelWidth");
        Phone.waitFor("the hero's point", () -> shows(0x01ff07, cx, cy, 4, 4), 5000);
        Phone.waitFor("the exit's marker", () -> shows(0xfc2400, px, py, side + 3, side + 3), 5000);
        Phone.waitFor("the server's line", () -> Data.lines.contains("系统:你来到了新手村。"), 5000);
        long now = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 60000;
        Phone.waitFor("the clock", () -> Math.abs((Integer) Phone.get(game, "hours") * 60 + (Integer) Phone.get(game, "minutes")
                - now % 1440) <= 1, 15000);
        assertEquals(0, game.weatherType);

        for (int t = 7; t < 20; t += 2) {
            MapTest.walkTo(t, t);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        Phone.waitFor("the field", () -> "野外".equals(TileMap.currentLevelTitle) && GameScreen.screenState == 4, 6000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        // the game thread sets the map message's title, then its weather
        Phone.waitFor("rain", () -> game.weatherType == 1, 1000);
        int[][][] rain = (int[][][]) Phone.get(game, "particles");
        int drop = rain[0][0][1];
        Phone.waitFor("the rain falling", () -> rain[0][0][1] != drop, 5000);
        // the score bar: its frame (gold) and the blue third, on a 176-wide screen at x 88, y 35
        Phone.waitFor("the score bar", () -> GameScreen.showScoreBar && shows(0xf8cd55, 88, 35, 1, 1) && shows(0x0000ff, 89, 36, 1, 1), 5000);
        assertEquals(0, GameScreen.blueScore + GameScreen.redScore);
        // three tiles from the exit (1,1), which the view shows up and to the left: so does the minimap
        MapTest.walkTo(6, 3);
        Phone.waitFor("the exit's marker left of the hero's point", () -> shows(0xfc2400, px, py, cx - px - 3, cy - py - 3)
                && !shows(0xfc2400, cx + 4, py, px + side - cx - 3, side), 5000);
    }
}
