package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.Hero;
import unnamed.TileMap;

/** Part 2, job 1 on the map: walking by taps (path search round the village wall), a refused tap, the exit to 野外 (its map shows, the world map seen before). */
public class MapTest {
    /** Taps the screen over the centre of a tile of the current map. */
    static void tap(int tileY, int tileX) throws InterruptedException {
        int x = TileMap.tileToScreenX(tileY, tileX) - TileMap.cameraX, y = TileMap.tileToScreenY(tileY, tileX) - TileMap.cameraY;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        Thread.sleep(40);
        display.pointerReleased(x, y);
    }

    static void walkTo(int tileY, int tileX) throws InterruptedException {
        tap(tileY, tileX);
        Hero h = Hero.getInstance();
        Phone.waitFor("the hero on " + tileY + "," + tileX, () -> h.tileY == tileY && h.tileX == tileX, 6000);
    }

    @Test
    public void tapsRoundTheWallThenTheExit() throws Exception {
        Phone.enterMap();
        Hero h = Hero.getInstance();
        Phone.waitFor("the view on the hero", () -> h.x - TileMap.cameraX == TileMap.viewWidth / 2, 5000);
        assertEquals("新手村", TileMap.currentLevelTitle);
        WorldMapTest.open(); // seen once: the exit's map load below still ends on the new map
        Phone.press(Phone.RIGHT_SOFT);
        walkTo(7, 7);
        walkTo(9, 9);
        walkTo(11, 11);
        // the wall: a tap on it leaves the hero where it stands
        tap(12, 9);
        Thread.sleep(1000);
        assertEquals(11, h.tileY);
        assertEquals(11, h.tileX);
        // behind the wall: the path search goes round it through the gap
        walkTo(13, 13);
        walkTo(15, 15);
        walkTo(17, 17);
        walkTo(19, 19);
        // a step by key onto the exit: the server moves the role to the other map
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        Phone.waitFor("the other map", () -> "野外".equals(TileMap.currentLevelTitle), 6000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        WorldMapTest.onTheNewMap("野外");
    }
}
