package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 2 on the menu of the other login mode (a game id other than rhas/rhdx): network type, bind, top-up and the
 * server list (the last three from the passport stand-in), and the exit confirmation's "yes". The splash is left
 * to its timeout (job 1), which starts the game without sound.
 */
public class MenuOtherModeTest {
    @Test
    public void networkBindTopUpServersExit() throws Exception {
        String[] props = Phone.passport();
        GameScreen game = Phone.start(props[0], props[1], props[2], "game: demo-at");
        Phone.waitForScreen(2);
        assertEquals("sound off", false, Phone.get(GameScreen.class, "musicOn"));

        // network type: choose the second (CMNET), kept in RMS; opened again, it is focused
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("name", "cm");
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu();
        assertEquals(1, game.networkType);
        assertArrayEquals(new byte[] {1}, ImageBank.readBytes("http"));
        Phone.press(Phone.FIRE);
        assertEquals("1", Phone.get(Phone.waitForForm("name", "cm").getFocused(), "name"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        // the first request shows the network tip, whose link lets it go
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the network tip", () -> Phone.top() != null, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "bind");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("name", "charge");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("name", "svr");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(10); // "yes" leads to more games
    }
}
