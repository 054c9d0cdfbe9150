package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Drawing;

/**
 * Job 3's UI colours: the custom palette (theme 4) from a saved "SetUi" record is loaded at start; g:adduic sets a new
 * one (the sixth colour is always black), applies and stores it; a colour that is no hex number changes nothing.
 */
public class UiColoursTest {
    @Test
    public void savedLoadedSetAndKept() throws Exception {
        GameScreen game = Phone.start();
        byte[] saved = new byte[30];
        saved[0] = 0x12;
        saved[1] = (byte) 0xab;
        saved[2] = 0x34;
        ImageBank.save(saved, "SetUi");
        Phone.waitFor("the sound question", () -> (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        assertEquals(0x12ab34, Drawing.themeColors[4][0]);

        game.onCommand(null, "g:adduic:ff0000:00ff00:0000ff:111111:222222:333333:444444:555555:666666");
        assertEquals(4, Drawing.themeIndex);
        assertEquals(0xff0000, Drawing.themeColors[4][0]);
        assertEquals(0, Drawing.themeColors[4][5]);
        assertEquals(0x333333, Drawing.themeColors[4][6]);
        byte[] kept = ImageBank.readBytes("SetUi");
        assertArrayEquals(new byte[] {(byte) 0xff, 0, 0}, java.util.Arrays.copyOf(kept, 3));

        Drawing.themeIndex = 1;
        game.onCommand(null, "g:adduic:zz");
        assertEquals(1, Drawing.themeIndex);
        assertArrayEquals(kept, ImageBank.readBytes("SetUi"));
    }
}
