package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.BaseCanvas;
import unnamed.Hero;
import unnamed.CellWindow;
import unnamed.TileMap;

/**
 * Job 9, the streamed map 荒原 (60×60 tiles in cells of 10×10, cell id = row * 6 + column): the client holds a
 * window of 3×3 cells round the hero's cell; walking within half a cell of the window's edge shifts it, asks for
 * the cells that come in, and takes back from its cache the ones it held before; a step across two edges at once
 * shifts it diagonally. Column 30 is a road.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreamMapTest {
    static CellWindow window;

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
        window = TileMap.cellWindow;
    }

    /** Taps a tile (not one the hero's own sprite covers: up to three rows or columns up) and waits for the hero on it. */
    static void walkTo(int row, int col) throws InterruptedException {
        tapRoad(row, col);
        Phone.waitFor("the hero on " + row + "," + col, () -> Hero.getInstance().tileY == row && Hero.getInstance().tileX == col, 6000);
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

    /** Taps the tile at window row and column (raised by its height, as it is drawn) once the hero rests. */
    static void tapRoad(int row, int col) throws InterruptedException {
        Hero h = Hero.getInstance();
        for (int x = h.x, y = h.y, still = 0; still < 3; x = h.x, y = h.y) {
            long frame = BaseCanvas.currentTime;
            Phone.waitFor("a frame", () -> BaseCanvas.currentTime != frame, 2000);
            still = h.x == x && h.y == y ? still + 1 : 0;
        }
        int x = TileMap.tileToScreenX(row, col) - TileMap.cameraX;
        int y = TileMap.tileToScreenY(row, col) - TileMap.cameraY - TileMap.getTileHeight(row, col) * TileMap.elevationStep;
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
        // the game thread sets the new centre first, then moves the hero into the shifted window
        Phone.waitFor("the shift", () -> window.cellIds[4] == 15 && Hero.getInstance().tileY >= 10, 10000);
        Phone.waitFor("the new cells", () -> ((Vector) Phone.get(window, "moveQueue")).isEmpty(), 10000);
        assertArrayEquals(new short[] {8, 9, 10, 14, 15, 16, 20, 21, 22}, window.cellIds);
        assertHero(14, 24);
        assertTrue("the top line was asked for", window.requested);
        assertCellLine(0);
    }

    @Test
    public void b_crossingBackTakesTheCachedCells() throws Exception {
        // down the road a row a tap (the screen is small): at window row 26 (level row 36) the window shifts back
        for (int row = 15; row < 26; row++) {
            walkTo(row, 10);
        }
        TileMap.objectData = new byte[0]; // as on a level whose cells carry no objects
        tapRoad(26, 10);
        Phone.waitFor("the shift back", () -> window.cellIds[4] == 21, 10000);
        assertArrayEquals(new short[] {14, 15, 16, 20, 21, 22, 26, 27, 28}, window.cellIds);
        Phone.waitFor("the hero at rest", () -> Hero.getInstance().tileY == 16, 5000);
        assertHero(16, 36);
        assertTrue("copied from the cache", window.fromCache);
        assertFalse("nothing asked for", window.requested);
        assertCellLine(20);
    }

    @Test
    public void c_aDiagonalShiftMovesTheCentreToTheCorner() throws Exception {
        // up the road two rows a tap to window row 8, then west and round to (5,5), level (25,25)
        int[][] steps = {{14, 10}, {12, 10}, {10, 10}, {8, 10}, {8, 8}, {8, 6}, {9, 5}, {7, 5}, {5, 5}};
        for (int[] step : steps) {
            walkTo(step[0], step[1]);
        }
        short[][] centre = new short[10][];
        byte[][] centreFlags = new byte[10][];
        for (int i = 0; i < 10; i++) {
            centre[i] = Arrays.copyOfRange(TileMap.tileIds[10 + i], 10, 20);
            centreFlags[i] = Arrays.copyOfRange(TileMap.tileFlags[10 + i], 10, 20);
        }
        TileMap.objectData = new byte[0]; // no objects, as in b_
        // the way to (2,4) starts with a step up-left to (4,4), across both edges at once: the window shifts a cell
        // up and left, and the hero (level (24,24)) stands on (14,14)
        tapRoad(2, 4);
        Phone.waitFor("the hero on 14,14", () -> Hero.getInstance().tileY == 14 && Hero.getInstance().tileX == 14, 6000);
        assertArrayEquals(new short[] {7, 8, 9, 13, 14, 15, 19, 20, 21}, window.cellIds);
        for (int i = 0; i < 10; i++) {
            assertArrayEquals("the old centre, now the lower right cell", centre[i], Arrays.copyOfRange(TileMap.tileIds[20 + i], 20, 30));
            assertArrayEquals(centreFlags[i], Arrays.copyOfRange(TileMap.tileFlags[20 + i], 20, 30));
        }
    }
}
