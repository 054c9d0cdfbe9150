package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.BaseCanvas;
import unnamed.TileMap;
import unnamed.WorldMap;

/**
 * Job 8, the world map: opened from the game menu's 世界地图 (the first time asked from the server, then at once) over
 * the hero's place, left by a tap and opened again, moved between places, left by the way back to the world, a region
 * searched that has no places yet, the other searched, a place entered: the new map shows and takes the keys.
 */
public class WorldMapTest {
    static final int LEFT = -3, RIGHT = -4;

    /** Map 0 is the world; map r + 1 the places of region r. */
    static int shown() {
        return (Integer) Phone.get(WorldMap.class, "currentMap");
    }

    /** Opens the world map the way a player does: the game menu's 世界地图; no page stays over it. */
    static void open() throws InterruptedException {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "main");
        InGameTest.choose("世界地图");
        Phone.waitForScreen(7);
        assertNull(Phone.top());
    }

    /** After a map load the loaded map shows, and stays, with the game menu on its key. */
    static void onTheNewMap(String title) throws InterruptedException {
        Phone.waitFor(title, () -> title.equals(TileMap.currentLevelTitle) && GameScreen.screenState == 4, 10000);
        Thread.sleep(1000);
        assertEquals(4, GameScreen.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "main");
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void searchEnterAndBack() throws Exception {
        Phone.enterMap();
        assertNull(WorldMap.nodes); // none held yet: the game asks the server
        open();
        // the places of the hero's region, the cursor on the hero's place (新手村, node 0)
        assertEquals(1, shown());
        assertEquals(0, WorldMap.selected);
        // left by tapping 返回 (bottom right) it leaves the game as the key does: the game menu opens again
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(BaseCanvas.screenWidth - 20, BaseCanvas.screenHeight - 8);
        display.pointerReleased(BaseCanvas.screenWidth - 20, BaseCanvas.screenHeight - 8);
        Phone.waitForScreen(4);
        open();
        Phone.press(RIGHT);
        assertEquals("野外", names()[WorldMap.selected]);
        Phone.press(LEFT, Phone.DOWN); // down from 新手村: the way back to the world
        assertEquals(3, WorldMap.selected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the world", () -> shown() == 0, 5000);
        assertEquals(2, WorldMap.nodes.length);
        // search 东海: a region with no places yet, only the way back
        Phone.press(RIGHT);
        search();
        Phone.waitFor("the region", () -> shown() == 2, 5000);
        assertEquals(1, WorldMap.nodes.length);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the world again", () -> shown() == 0 && WorldMap.selected == 1, 5000);
        Phone.press(LEFT);
        search();
        Phone.waitFor("中州's places", () -> shown() == 1, 5000);
        // enter 野外
        Phone.press(RIGHT, Phone.FIRE);
        Phone.waitForForm("title", "世界地图");
        InGameTest.choose("进入此地");
        onTheNewMap("野外");
        // held now: the world map opens again on the hero's new place
        open();
        assertEquals(1, shown());
        assertEquals("野外", names()[WorldMap.selected]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(4);
    }

    static String[] names() {
        return (String[]) Phone.get(WorldMap.class, "names");
    }

    /** On the world: confirm opens the search page, 查看区域 shows the region's places. */
    static void search() throws InterruptedException {
        Phone.press(Phone.FIRE);
        Phone.waitForForm("title", "世界地图");
        InGameTest.choose("查看区域");
    }
}
