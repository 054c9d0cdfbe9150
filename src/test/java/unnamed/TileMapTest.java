package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import main.GameScreen;

/**
 * The rules walking rests on: tile projection and picking (a tap on a tile's centre picks it), walkability and heights,
 * path search; the maps kept for a return.
 */
public class TileMapTest {
    /**
     * A 6×6 map of 64×32 tiles: a wall across tileY 2 with a gap at tileX 5; tile (4,0) is 3 levels high, (4,1) 2 levels.
     */
    @Before
    public void smallMap() {
        TileMap.mapWidth = TileMap.mapHeight = 6;
        TileMap.tileWidth = 64;
        TileMap.tileHeight = 32;
        TileMap.originX = 6 * 64 / 2;
        TileMap.elevationStep = 16;
        TileMap.renderMode = 0;
        TileMap.tileIds = new short[6][6];
        TileMap.tileFlags = new byte[6][6];
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                TileMap.tileIds[y][x] = (short) (y == 2 && x < 5 ? 0 : 0x4000);
            }
        }
        TileMap.tileFlags[4][0] = 3;
        TileMap.tileFlags[4][1] = 2;
    }

    @Test
    public void projectionAndPicking() {
        int x = TileMap.tileToScreenX(2, 1), y = TileMap.tileToScreenY(2, 1);
        assertEquals(224, x);
        assertEquals(64, y);
        assertEquals(2, TileMap.screenToMapX(x, y));
        assertEquals(1, TileMap.screenToMapY(x, y));
        assertEquals(2 << 16 | 1, TileMap.findBestTile(x, y));
    }

    @Test
    public void walkabilityAndHeights() {
        assertTrue(TileMap.isWalkable(1, 0));
        assertFalse("the wall", TileMap.isWalkable(2, 0));
        assertFalse("off the map", TileMap.isWalkable(6, 0));
        assertFalse("into the wall", canMove(2, 0, 1, 0));
        assertTrue("up 2 levels", canMove(4, 1, 3, 1));
        assertFalse("up 3 levels", canMove(4, 0, 3, 0));
        assertTrue("down 3 levels", canMove(3, 0, 4, 0));
    }

    private static boolean canMove(int toY, int toX, int fromY, int fromX) {
        return TileMap.canMoveAt(TileMap.tileToScreenX(toY, toX), TileMap.tileToScreenY(toY, toX), fromY, fromX);
    }

    @Test
    public void pathSearch() {
        // round the wall through the gap at (2,5); the path runs from the goal back, without the start
        Vector path = TileMap.findPath(0, 0, 4, 0);
        assertEquals(4 * 6, ((PathNode) path.firstElement()).id);
        assertEquals(1 * 6 + 1, ((PathNode) path.lastElement()).id);
        boolean throughGap = false;
        for (int i = 0; i < path.size(); i++) {
            int id = ((PathNode) path.elementAt(i)).id;
            assertTrue("no wall tile on the way", TileMap.isWalkable(id / 6, id % 6));
            throughGap |= id == 2 * 6 + 5;
        }
        assertTrue(throughGap);
        // closing the gap leaves no way: an empty path (the hero, already seeking, asks no server path)
        TileMap.tileIds[2][5] = 0;
        Hero.getInstance().seeking = true;
        assertEquals(0, TileMap.findPath(0, 0, 4, 0).size());
        // a path that ends where it starts, or on the first tile of the map
        assertEquals(1 * 6 + 1, ((PathNode) TileMap.findPath(1, 1, 1, 1).firstElement()).id);
        assertEquals(0, ((PathNode) TileMap.findPath(1, 1, 0, 0).firstElement()).id);
    }

    @Test
    public void recentMaps() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            GameScreen.connection = new Connection("socket://127.0.0.1:" + server.getLocalPort());
            RecentMap a = new RecentMap(), b = new RecentMap();
            a.name = "a";
            b.name = "b";
            TileMap.recentMaps = new Vector();
            TileMap.recentMaps.addElement(a);
            TileMap.recentMaps.addElement(b);
            assertSame(a, TileMap.selectRecentMap("a"));
            assertSame("the most recent last", a, TileMap.recentMaps.lastElement());
            // a map not kept: none, and the server is asked for it
            TileMap.currentMapId = "c";
            assertNull(TileMap.selectRecentMap("c"));
            DataInputStream in = new DataInputStream(server.accept().getInputStream());
            assertEquals(0x02000007, in.readInt());
            in.readInt();
            assertEquals("c", in.readUTF());
            GameScreen.connection.close();
        }
    }
}
