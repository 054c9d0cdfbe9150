package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the splash asks about sound, the loading screen runs its steps, the main menu comes up. */
public class StartTest {
    @Test
    public void soundYesThenLoadingThenMainMenu() throws Exception {
        GameScreen game = Phone.start();
        Phone.waitFor("the sound question", () -> GameScreen.screenState == 0 && (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(1);
        Phone.waitForScreen(2);
        assertEquals("sound on", true, Phone.get(GameScreen.class, "musicOn"));
        // what the loading steps leave behind: the menu's form page, the settings, the map view
        assertNotNull(Phone.get(game, "mainMenu"));
        assertEquals(26, game.settingBytes.length);
        assertNotNull(Phone.get(game, "gameView"));
        assertEquals(34, Phone.get(game, "loadStep"));
        // starting again, as a second resume would, keeps the game loop that runs
        Object loop = Phone.get(game, "gameThread");
        game.startThread();
        assertEquals(loop, Phone.get(game, "gameThread"));
    }
}
