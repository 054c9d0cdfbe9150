package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2 on the default (China Mobile) menu: moving, and opening log in, quick start, help, about, exit, more games. */
public class MenuTest {
    @Test
    public void entriesMoveAndOpen() throws Exception {
        GameScreen game = Phone.start(Phone.passport());
        Phone.waitFor("the sound question", () -> (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(2);
        assertEquals("sound off", false, Phone.get(GameScreen.class, "musicOn"));
        String[] labels = ImageBank.getTexts(ImageBank.menuItemsZw);

        Phone.press(Phone.UP);
        Phone.waitFor("up from the first entry to wrap to the last", () -> (Byte) Phone.get(game, "menuIndex") == 5, 5000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(labels[0], Phone.waitForForm("name", "logon").title);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        // quick start without a saved passport: the network tip (shown once, closed by its 确定), then the passport's
        // register prompt, whose 返回 goes back to the menu
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the network tip", () -> Phone.top() != null, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "login");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("title", labels[2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForForm("title", labels[4]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();

        // exit: the confirmation, whose "no" goes back to the menu
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(2);

        // more games, whose right soft key leaves the game
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitForScreen(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the MIDlet to end", () -> Phone.get(game, "gameThread") == null, 5000);
    }
}
