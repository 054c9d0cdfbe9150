package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.BaseCanvas;
import unnamed.Hero;
import unnamed.SlidePuzzleBoard;
import unnamed.TileMap;

/**
 * Job 9, the streamed map 荒原 (60×60 tiles in cells of 10×10, cell id = row * 6 + column): the client holds a
 * window of 3×3 cells round the hero's cell; walking within half a cell of the window's edge shifts it, asks for
 * the cells that come in, and takes back from its cache the ones it held before. Column 30 is a road.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreamMapTest {
    static SlidePuzzleBoard window;

    @BeforeClass
    public static void onTheStreamedMap() throws Exception {
        Phone.enterMap();
        WorldMapTest.open();
        Phone.press(WorldMapTest.RIGHT, WorldMapTest.RIGHT, Phone.FIRE); // 荒原, the third place
        Phone.waitForForm("title", "世界地图");
        InGameTest.choose("进入此地");
        Phone.waitFor("the streamed map loading", () -> TileMap.renderMode == 1 && GameScreen.screenState == 3, 10000);
        Phone.waitForScreen(4);
        Phone.waitFor("the hero at the spawn", () -> Hero.getInstance().tileY == 10 && Hero.getInstance().targetTileY == 30, 5000);
        window = TileMap.puzzle;
    }

    static void assertHero(int tileY, int levelRow) {
        Hero h = Hero.getInstance();
        assertEquals("window row", tileY, h.tileY);
        assertEquals(10, h.tileX);
        assertEquals("level row", levelRow, h.targetTileY);
        assertEquals(30, h.targetTileX);
    }

    /** Window rows from..from+9 on the road come to hold the server's tiles (walkable, loaded). */
    static void assertCellLine(int from) throws InterruptedException {
        for (int row = from; row < from + 10; row++) {
            int r = row;
            Phone.waitFor("row " + row, () -> (TileMap.tileIds[r][10] & 0x4000) != 0 && TileMap.tileFlags[r][10] != 32, 10000);
        }
    }

    /** Taps the road tile at window row (raised by its height, as it is drawn) once the hero rests. */
    static void tapRoad(int row) throws InterruptedException {
        Hero h = Hero.getInstance();
        for (int x = h.x, y = h.y, still = 0; still < 3; x = h.x, y = h.y) {
            long frame = BaseCanvas.currentTime;
            Phone.waitFor("a frame", () -> BaseCanvas.currentTime != frame, 2000);
            still = h.x == x && h.y == y ? still + 1 : 0;
        }
        int x = TileMap.tileToScreenX(row, 10) - TileMap.cameraX;
        int y = TileMap.tileToScreenY(row, 10) - TileMap.cameraY - TileMap.getTileHeight(row, 10) * TileMap.elevationStep;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
    }

    @Test
    public void a_crossingAnEdgeAsksForTheNextCells() throws Exception {
        assertArrayEquals(new short[] {14, 15, 16, 20, 21, 22, 26, 27, 28}, window.cellIds);
        assertHero(10, 30);
        // a rock on the edge between this cell and the one above: a tap on it leaves the hero where it stands
        MapTest.tap(9, 11);
        Thread.sleep(1500);
        assertHero(10, 30);
        // up the road: at window row 4 (level row 24) the window shifts up a cell, the hero stays at row 24
        MapTest.tap(4, 10);
        Phone.waitFor("the shift", () -> window.cellIds[4] == 15, 10000);
        Phone.waitFor("the new cells", () -> ((Vector) Phone.get(window, "moveQueue")).isEmpty(), 10000);
        assertArrayEquals(new short[] {8, 9, 10, 14, 15, 16, 20, 21, 22}, window.cellIds);
        assertHero(14, 24);
        assertTrue("the top line was asked for", window.failed);
        assertCellLine(0);
    }

    @Test
    public void b_crossingBackTakesTheCachedCells() throws Exception {
        // down the road a row a tap (the screen is small): at window row 26 (level row 36) the window shifts back
        for (int row = 15; row < 26; row++) {
            tapRoad(row);
            int at = row;
            Phone.waitFor("the hero on row " + row, () -> Hero.getInstance().tileY == at, 6000);
        }
        tapRoad(26);
        Phone.waitFor("the shift back", () -> window.cellIds[4] == 21, 10000);
        assertArrayEquals(new short[] {14, 15, 16, 20, 21, 22, 26, 27, 28}, window.cellIds);
        Phone.waitFor("the hero at rest", () -> Hero.getInstance().tileY == 16, 5000);
        assertHero(16, 36);
        assertTrue("copied from the cache", window.loaded);
        assertFalse("nothing asked for", window.failed);
        assertCellLine(20);
    }
}
