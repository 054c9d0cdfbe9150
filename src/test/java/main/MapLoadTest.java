package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 8: the map loading screen shows a tip; a new role's intro follows the map load, and '*' skips it. */
public class MapLoadTest {
    @Test
    public void loadingTipThenIntro() throws Exception {
        GameScreen game = Phone.startWithAccount("bob", "pw");
        Phone.logOn("bob", "pw");
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "role");
        Phone.createRole("ann");
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3);
        // the loading screen shows a tip until the map's header brings the map's own description
        String[] lines = (String[]) Phone.get(game, "loadingLines");
        Phone.waitFor("the map header", () -> "新手村".equals(unnamed.TileMap.currentLevelTitle), 5000);
        String[] described = GameScreen.wrapText(unnamed.TileMap.defaultDescription);
        assertTrue(Arrays.equals(lines, described) || Arrays.stream(ImageBank.tipFiles)
                .anyMatch(tip -> Arrays.equals(lines, GameScreen.wrapText(ImageBank.loadText(tip)))));
        assertArrayEquals(described, (String[]) Phone.get(game, "loadingLines"));

        Phone.waitForScreen(8);
        Phone.press('*');
        Phone.waitFor("the intro skipped", () -> GameScreen.screenState == 4, 2000);
        assertEquals(false, Phone.get(game, "introPending"));
        assertEquals("ann", Phone.get(unnamed.Hero.getInstance(), "label"));
    }
}
