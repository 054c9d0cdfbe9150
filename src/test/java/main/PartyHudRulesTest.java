package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameStateIo;
import unnamed.Hero;
import unnamed.MapActor;
import unnamed.MapPickup;
import unnamed.ObjectManager;
import unnamed.PacketDispatcher;

/**
 * The rules jobs 6 and 7 rest on: the hero's own record and the bars the HUD draws from it, the party messages and the
 * party list, the minimap's pinning, the info and chat lines, the score bar and weather messages.
 */
public class PartyHudRulesTest {
    static GameScreen game;
    static final Hero h = Hero.getInstance();

    /** A payload written field by field: Integer, Long, Short (as short), Byte, String (UTF). */
    static byte[] payload(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (Object f : fields) {
            if (f instanceof Integer) {
                d.writeInt((Integer) f);
            } else if (f instanceof Long) {
                d.writeLong((Long) f);
            } else if (f instanceof Short) {
                d.writeShort((Short) f);
            } else if (f instanceof Byte) {
                d.writeByte((Byte) f);
            } else {
                d.writeUTF((String) f);
            }
        }
        return bytes.toByteArray();
    }

    /** The hero record (0x03001000) as the game server writes it. */
    static void heroRecord(int hp, int mp, int maxHp, int maxMp) throws IOException {
        PacketDispatcher.dispatch(0x03001000, payload(7, 140, 42L, (byte) 1, (byte) 9, (byte) 2, (short) 4, "英雄", hp, mp,
                maxHp, maxMp, (byte) 0, (byte) 8, (byte) 0, (byte) 30, "0,0,0,0,0,0"));
    }

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
        Phone.waitFor("the sound question", () -> (Integer) Phone.get(game, "introStep") == 1, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        heroRecord(50, 10, 100, 40);
    }

    /** Whether the pixel of img at x, y has the colour rgb. */
    static boolean at(Image img, int x, int y, int rgb) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return (px[0] & 0xffffff) == rgb;
    }

    @Test
    public void heroRecordAndItsBars() throws Exception {
        assertEquals(7, h.level);
        assertEquals(140, h.exp);
        assertEquals(42, h.id);
        assertEquals(1, h.faction);
        assertEquals(2, h.colorIndex);
        assertEquals("英雄", h.label);
        // hp, mp, max hp, max mp
        assertArrayEquals(new int[] {50, 10, 100, 40}, new int[] {h.hp, h.mp, h.maxHp, h.maxMp});
        assertArrayEquals(new byte[] {8, 4}, new byte[] {h.stepSize[0], h.stepSize[1]});
        assertEquals(30, Hero.viewRadius);
        assertSame(h, ObjectManager.findObjectById(42));

        // the HUD's entry at x 12: hp 50 of 100 fills 17 of 35 pixels (red, row 12), mp 10 of 40 6 of 26 (row 15)
        Image img = Image.createImage(176, 60);
        game.drawPlayerEntry(img.getGraphics(), h, 12, 0, 18);
        assertTrue(at(img, 12 + 27 + 17, 12, 0xff0000));
        assertFalse(at(img, 12 + 27 + 19, 12, 0xff0000));
        assertTrue(at(img, 12 + 27 + 6, 15, 0x00aeff));
        assertFalse(at(img, 12 + 27 + 8, 15, 0x00aeff));

        // a record with more hp than its maximum: the bar is drawn full
        heroRecord(150, 10, 100, 40);
        img = Image.createImage(176, 60);
        game.drawPlayerEntry(img.getGraphics(), h, 12, 0, 18);
        assertTrue(at(img, 12 + 27 + 35, 12, 0xff0000));
        heroRecord(50, 10, 100, 40);
    }

    @Test
    public void partyMessagesAndList() throws Exception {
        MapPickup near = new MapPickup();
        near.id = 7;
        near.label = "近邻";
        ObjectManager.addObject(near);
        // a member on the map is that map object; sent twice, it is listed once
        PacketDispatcher.dispatch(0x0A001001, payload(7L));
        PacketDispatcher.dispatch(0x0A001001, payload(7L));
        assertSame(near, h.findChild(7));
        assertEquals(1, h.countChildren());
        // a member elsewhere is built from the fields: name, hp, mp, max hp, max mp, speed, appearance
        PacketDispatcher.dispatch(0x0A001001, payload(8L, "远方的伙伴", 30, 5, 60, 10, (short) 4, "0,0,0,0,0,0"));
        MapActor far = h.findChild(8);
        assertEquals("远方的伙伴", far.label);
        assertEquals(60, far.maxHp);
        // the hero itself is never listed
        PacketDispatcher.dispatch(0x0A001001, payload(42L));
        assertEquals(2, h.countChildren());

        // the list at the left edge: rows 25 apart below 2 × 11; the far member's hp 30 of 60 fills 10 of 20 pixels
        Image img = Image.createImage(176, 120);
        h.paintChildren(img.getGraphics());
        assertTrue(at(img, 27 + 10, 25 * 2 + 22 + 12, 0xff0000));
        assertFalse(at(img, 27 + 12, 25 * 2 + 22 + 12, 0xff0000));

        // the leader's mark picks the team page: a member's, then the leader's
        PacketDispatcher.dispatch(0x0A001004, payload(8L));
        assertTrue(far.isNew);
        game.showTeamScreen();
        assertEquals("队伍", Phone.top().title);
        PacketDispatcher.dispatch(0x0A001004, payload(42L));
        assertFalse(far.isNew);
        game.showTeamScreen();
        assertEquals("队伍（队长）", Phone.top().title);

        PacketDispatcher.dispatch(0x0A001002, payload(7L));
        assertNull(h.findChild(7));
        PacketDispatcher.dispatch(0x0A001003, new byte[0]);
        assertFalse(h.hasAnyChild());
        // a hero record (entering a map) empties the list too
        PacketDispatcher.dispatch(0x0A001001, payload(7L));
        heroRecord(50, 10, 100, 40);
        assertFalse(h.hasAnyChild());
        game.setForm(null);
    }

    @Test
    public void minimapPinsLinesScoreAndWeather() throws Exception {
        game.initLayout(); // the minimap's panel, as when a map loads
        short px = (Short) Phone.get(GameScreen.class, "panelX"), py = (Short) Phone.get(GameScreen.class, "panelY");
        short side = (Short) Phone.get(GameScreen.class, "mapPanelWidth");
        assertArrayEquals(new int[] {px + 3, py + 4}, (int[]) Phone.call(game, "clampToPanel", px + 3, py + 4));
        assertArrayEquals("left of the panel: on its left edge", new int[] {px, py + 4}, (int[]) Phone.call(game, "clampToPanel", 0, py + 4));
        assertArrayEquals("far below and right: its corner", new int[] {px + side, py + side},
                (int[]) Phone.call(game, "clampToPanel", 9999, 9999));

        // levels 0 and 1 scroll at the top, higher ones are toasts; 15 messages at most, the oldest goes
        GameScreen.addLog("操作失败", 1);
        GameScreen.addLog("您正在被攻击", 3);
        assertEquals("操作失败", GameScreen.infoMessages.elementAt(1));
        assertEquals("您正在被攻击", ((java.util.Vector) Phone.get(GameScreen.class, "debugLog")).elementAt(1));
        for (int i = 0; i < 15; i++) {
            GameScreen.addLog("第" + i + "条", 0);
        }
        assertEquals(30, GameScreen.infoMessages.size());
        assertEquals("第0条", GameScreen.infoMessages.elementAt(1));
        // chat lines at the bottom: as many as the log rows
        for (int i = 0; i < Data.logRows + 1; i++) {
            Data.addMessage((byte) 5, 0, "系统", "消息" + i, false);
        }
        assertEquals(Data.logRows, Data.lines.size());
        assertEquals("系统:消息" + Data.logRows, Data.lines.lastElement());

        PacketDispatcher.dispatch(0x26010000, payload(120, 900, 3, 5));
        assertTrue(GameScreen.showScoreBar);
        assertArrayEquals(new int[] {120, 900, 3, 5},
                new int[] {GameScreen.scorePosition, GameScreen.scoreRange, GameScreen.blueScore, GameScreen.redScore});
        PacketDispatcher.dispatch(0x26010001, new byte[0]);
        assertFalse(GameScreen.showScoreBar);
        assertEquals(-1, GameScreen.scorePosition);
        assertNotEquals(0, GameScreen.scoreRange);

        GameStateIo.loadState(0x02001003, new byte[] {2});
        assertEquals("snow", 2, game.weatherType);
    }
}
