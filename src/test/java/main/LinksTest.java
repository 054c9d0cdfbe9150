/*
 * Tees System.out into a buffer, walks from the sound question through the menu to the more-games
 * screen (state 10), computes the expected link by calling buildResUrl, then presses fire and
 * waits for the output line naming that exact URL.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 5's links: on "more games", fire opens the page the game builds through the phone's platformRequest. */
public class LinksTest {
    @Test
    public void moreGamesOpensItsPage() throws Exception {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Each byte goes both to the buffer and to the real stdout, so the log stays visible while
        // the wait can search it.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                seen.write(b);
                out.write(b);
            }
        }, true, "UTF-8"));
        GameScreen game = Phone.start();
        Phone.waitFor("the sound question", () -> (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(10);
        // Fetched before fire so the waited-for text is known in advance.
        String url = (String) Phone.call(game, "buildResUrl");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the request", () -> seen.toString().contains("handle the following URL: " + url), 5000);
    }
}
