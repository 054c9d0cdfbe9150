package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseCanvas;
import unnamed.Config;
import unnamed.Drawing;
import unnamed.FormPage;
import unnamed.MapActor;
import unnamed.ResourceCache;
import unnamed.SpriteRenderer;
import unnamed.TextMetrics;
import unnamed.UiElement;

/**
 * The rules jobs 1 and 2 rest on: the settings bytes, the record stores, form parsing, links, layout and commands, key
 * masks; drawing that keeps to its area, and role frames composed once per equipment.
 */
public class RulesTest {
    /** A short saved settings record: theme 1, board 0, sound 2, mode 0, chat flags 1,0,1,0,1,0, byte 10, 3 log rows. */
    static final byte[] SAVED = {1, 0, 2, 0, 1, 0, 1, 0, 1, 0, 0, 3};
    static GameScreen game;

    @BeforeClass
    public static void startWithSavedSettings() throws Exception {
        game = Phone.start();
        ImageBank.save(SAVED, "set");
        Phone.waitFor("the sound question", () -> (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(2);
    }

    @Test
    public void settingsBytes() {
        // loading: a shorter saved record replaces only the leading bytes of the 26 defaults
        assertEquals(26, game.settingBytes.length);
        assertArrayEquals(SAVED, Arrays.copyOf(game.settingBytes, SAVED.length));
        assertEquals(1, Drawing.themeIndex);
        assertEquals(2, GameScreen.soundMode);
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 0, 0, 0}, Data.channelFlags);
        assertEquals(3, Data.logRows);
        assertTrue("byte 20 defaults to 0: sound on", GameScreen.soundEnabled);

        // the settings page's save: applied, then stored; mode 1 forces no log rows
        byte[] full = new byte[26];
        full[3] = 1;
        full[11] = 4;
        full[20] = 1;
        full[24] = 1;
        full[25] = 1;
        Phone.call(game, "applyAndSaveSettings", (Object) full);
        assertEquals(0, Data.logRows);
        assertFalse(GameScreen.soundEnabled);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 1}, Data.channelFlags);
        assertArrayEquals(full, ImageBank.readBytes("set"));
    }

    @Test
    public void recordStores() {
        ImageBank.save(new String[] {"a", "b"}, "t");
        ImageBank.save(new String[] {"c"}, "t");
        assertNull("a save replaces the store: one record left", ImageBank.readStrings("t", 2));
        assertArrayEquals(new String[] {"c"}, ImageBank.readStrings("t", 1));
        ImageBank.removeRecord("t");
        assertNull(ImageBank.readBytes("t"));
    }

    @Test
    public void formCommandCarriesItsInputs() throws Exception {
        String[] sent = new String[1];
        FormPage form = new FormPage(game, (element, command) -> sent[0] = command);
        String xml = "<form nm='role' tl='建角色'><i nm='name' val='bob'>名</i><i nm='job' val='2'>职</i>"
                + "<a nm='ok' cmd='r:1000002'>建</a></form>";
        form.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "form");
        assertEquals("建角色", form.title);
        Phone.call(form.findByName("ok"), "execute");
        assertEquals("r:1000002:name=bob:job=2", sent[0]);
    }

    @Test
    public void formLinksAndLayout() throws Exception {
        // a page given a page as parent becomes that page's next
        FormPage below = new FormPage(game, null), top = new FormPage(game, null);
        top.setParent(below);
        assertSame(top, below.getNext());

        // a block read on its own has no parent and renders
        Graphics g = Image.createImage(176, 208).getGraphics();
        Drawing.readDrawing(utf("<tb></tb>"), game, null).render(g, new TextMetrics());

        // a table nested in a cell leaves what follows it in the cell where it would stand without it
        String cell = "<form><tb><tr><td>%s<a nm='after'>b</a></td></tr></tb></form>";
        assertEquals(afterTop(String.format(cell, "")), afterTop(String.format(cell, "<tb></tb>")));

        // an equation of fewer than two codes is none
        UiElement pic = new UiElement(null);
        pic.parseCodes("001");
        assertNull(pic.encodeCodes());
    }

    static ByteArrayInputStream utf(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The top of element "after" once the form is painted on a canvas of its own. */
    static int afterTop(String xml) throws Exception {
        FormPage form = new FormPage(keyCanvas(), null);
        form.load(utf(xml), "form");
        form.paint(Image.createImage(176, 208).getGraphics(), null);
        return form.findByName("after").top;
    }

    static BaseCanvas keyCanvas() {
        return new BaseCanvas(MainMidlet.instance) {
            public void paintScreen(Graphics g) {
            }

            public void paintHud(Graphics g, boolean b) {
            }
        };
    }

    @Test
    public void keyMasks() {
        BaseCanvas keys = keyCanvas();
        keys.onKeyPressed('2');
        keys.onKeyPressed(Phone.UP);
        assertEquals("no game action while a digit is held", 1 << 2, Phone.get(keys, "keysDown"));
        keys.onKeyReleased('2');
        keys.onKeyPressed(Phone.LEFT_SOFT);
        keys.onKeyPressed(Phone.FIRE);
        assertEquals(1 << 17 | 1 << 14, Phone.get(keys, "keysPressed"));
        assertTrue(keys.isMenuOpen());
        keys.onKeyPressed(Phone.DOWN);
        assertEquals("down clears every held bit", 1 << 11, Phone.get(keys, "keysDown"));
        keys.onKeyReleased(Phone.DOWN);
        assertEquals(0, Phone.get(keys, "keysDown"));
        // soft keys reported as 21 and 22 are released too
        keys.onKeyPressed(21);
        keys.onKeyPressed(22);
        keys.onKeyReleased(21);
        keys.onKeyReleased(22);
        assertEquals(0, Phone.get(keys, "keysDown"));
        assertFalse(keys.isMenuOpen());
    }

    @Test
    public void drawing() {
        // strips across the area (direction 2) stop at its last row: an area 6 rows high paints rows 0-5 of 8
        Image canvas = Image.createImage(8, 8);
        Graphics g = canvas.getGraphics();
        SpriteRenderer.drawTiledPattern(g, 0, 0, 8, 6, 0xff000000, 0xff000000, 2);
        int[] column = new int[8];
        canvas.getRGB(column, 0, 1, 0, 0, 1, 8);
        for (int y = 0; y < 8; y++) {
            assertEquals("row " + y, y < 6 ? 0 : 0xffffff, column[y] & 0xffffff);
        }
        // a role frame is composed and kept once per equipment: equipment 1 and 23 is not 12 and 3
        Hashtable frames = (Hashtable) ResourceCache.getCache("FRAME");
        int kept = frames.size();
        Config.bigMemory = true;
        MapActor.drawRoleFrame(g, MapActor.roleImages, 0, MapActor.tileData, new short[] {1, 23}, 4, 8, false);
        MapActor.drawRoleFrame(g, MapActor.roleImages, 0, MapActor.tileData, new short[] {12, 3}, 4, 8, false);
        Config.bigMemory = false;
        assertEquals(kept + 2, frames.size());
    }
}
