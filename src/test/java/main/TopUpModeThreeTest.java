package main;

import org.junit.Test;

/** Job 6 in login mode 3 (game rhdx) with an account that is not banned: a charge command opens the charge page. */
public class TopUpModeThreeTest {
    @Test
    public void chargePage() throws Exception {
        String[] props = Phone.passport();
        GameScreen game = Phone.start(props[0], props[1], props[2], "game: rhdx-at");
        Phone.waitForScreen(2);
        game.onCommand(null, "g:chr");
        Phone.waitFor("the network tip", () -> Phone.top() != null, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForForm("name", "charge");
    }
}
