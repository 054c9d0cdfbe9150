package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.GameObject;
import unnamed.Hero;
import unnamed.MapActor;
import unnamed.ObjectManager;
import unnamed.PacketDispatcher;
import unnamed.Player;
import unnamed.TileMap;

/**
 * Job 5: another role arrives, walks and leaves; the menu on another role (invite, a private line); taking over a
 * Player view (hot key 73). The other role is a plain socket client of the game stand-in (README "Framing"); then the
 * records these rest on, and the locked view's keys during a cast.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OtherRolesTest {
    static GameScreen game;

    @BeforeClass
    public static void onTheMap() throws Exception {
        game = Phone.enterMap();
    }

    /** A second role on the game server: frames out, and the frames it got as "id:payload" (UTF-8) lines. */
    static final class OtherRole {
        final Socket socket;
        final DataOutputStream out;
        final Vector<String> got = new Vector<>();

        OtherRole(String passport) throws Exception {
            new java.net.URL(GameScreen.passportBaseUrl + "/passport/register?passport=" + passport + "&password=pw").openStream().close();
            String[] host = ((String) Phone.get(GameScreen.connection, "url")).substring("socket://".length()).split(":");
            socket = new Socket(host[0], Integer.parseInt(host[1]));
            out = new DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        int id = in.readInt();
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        got.add(Integer.toHexString(id) + ":" + new String(payload, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(0x01000011, new byte[0]);
            ByteArrayOutputStream login = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(login);
            d.writeUTF(passport);
            d.writeUTF("pw");
            d.writeBoolean(false);
            send(0x01000000, login.toByteArray());
            waitFor("1001001:");
        }

        void send(int id, byte[] payload) throws IOException {
            out.writeInt(id);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        void waitFor(String prefix) throws InterruptedException {
            Phone.waitFor("a frame " + prefix, () -> new java.util.ArrayList<>(got).stream().anyMatch(f -> f.startsWith(prefix)), 10000);
        }

        /** Steps to the centre of a tile (0x03000000 I x, I y). */
        void moveTo(int tileY, int tileX) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(TileMap.tileToScreenX(tileY, tileX));
            d.writeInt(TileMap.tileToScreenY(tileY, tileX));
            send(0x03000000, b.toByteArray());
        }
    }

    static MapActor named(String name) {
        for (Object o : ObjectManager.objects.toArray()) {
            if (name.equals(((MapActor) o).label)) {
                return (MapActor) o;
            }
        }
        return null;
    }

    @Test
    public void a_anotherRoleArrivesWalksIsInvitedAndLeaves() throws Exception {
        OtherRole walker = new OtherRole("walker");
        walker.send(0x01000002, "name=路人".getBytes(StandardCharsets.UTF_8));
        walker.send(0x01000003, new byte[] {0});
        walker.waitFor("2001000:");
        walker.send(0x02000002, new byte[0]); // its map is loaded: now the others see it
        Phone.waitFor("the other role", () -> named("路人") != null, 10000);
        MapActor other = named("路人");
        assertEquals(0, ((GameObject) other).type);
        assertEquals(5, other.tileY);
        assertEquals(5, other.tileX);

        walker.moveTo(5, 7);
        Phone.waitFor("the other role on 5,7", () -> other.tileY == 5 && other.tileX == 7, 10000);

        // its menu: a tap chooses it, a second tap opens the menu for a role of the hero's camp
        MapTest.tap(5, 7);
        Phone.waitFor("the other role chosen", () -> ObjectManager.target == other, 5000);
        MapTest.tap(5, 7);
        Phone.waitFor("its menu", () -> Phone.top() != null && Phone.text(Phone.top()).contains("邀请组队"), 5000);
        InGameTest.choose("邀请组队");
        walker.waitFor("e001000:<form tl='组队邀请'>tester邀请你加入队伍。");
        InGameTest.backToMap();

        // 私聊 from its menu: the chat page's private tab to it, its text box open; the line typed there reaches it
        MapTest.tap(5, 7);
        Phone.waitFor("its menu", () -> Phone.top() != null && Phone.text(Phone.top()).contains("私聊"), 5000);
        InGameTest.choose("私聊");
        assertEquals("路人", ((unnamed.InputElement) Phone.waitForForm("name", "chat").findDeep("othName")).value);
        Phone.type("你好");
        InGameTest.choose("发送");
        Phone.waitFor("the line at 路人", () -> new java.util.ArrayList<>(walker.got).stream().anyMatch(f -> f.startsWith("12001000:") && f.endsWith("你好")), 5000);
        InGameTest.backToMap();

        walker.socket.close();
        Phone.waitFor("the other role gone", () -> ObjectManager.findObjectById(other.id) == null, 10000);
    }

    /** Another role's record (0x04001000 kind 0, MapPickup.readFromStream) and the menu for a role of another camp. */
    @Test
    public void b_roleRecordOtherCampMenu() throws Exception {
        Hero hero = Hero.getInstance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeLong(90001);
        out.writeInt(TileMap.tileToScreenX(hero.tileY, hero.tileX + 2));
        out.writeInt(TileMap.tileToScreenY(hero.tileY, hero.tileX + 2));
        out.writeByte(0);
        out.writeByte(1); // camp 1: not the hero's
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(4);
        out.writeUTF("外人");
        for (int v : new int[] {70, 20, 90, 30}) {
            out.writeInt(v);
        }
        out.writeByte(0);
        out.writeByte(8);
        out.writeByte(0);
        out.writeUTF("0,0,0,0,0,0");
        PacketDispatcher.dispatch(0x04001000, bytes.toByteArray());
        MapActor stranger = (MapActor) ObjectManager.findObjectById(90001);
        assertEquals("外人", stranger.label);
        assertEquals(1, stranger.faction);
        assertEquals(hero.tileX + 2, stranger.tileX);
        assertEquals(70, stranger.hp);
        assertEquals(30, stranger.maxMp);

        // its menu offers only a private line (no team for another camp)
        MapTest.tap(stranger.tileY, stranger.tileX);
        Phone.waitFor("the stranger chosen", () -> ObjectManager.target == stranger, 5000);
        MapTest.tap(stranger.tileY, stranger.tileX);
        Phone.waitFor("its menu", () -> Phone.top() != null, 5000);
        assertEquals("私聊", Phone.text(Phone.top()));
        InGameTest.backToMap();
    }

    @Test
    public void c_takeOverAPlayerViewAndGiveItBack() throws Exception {
        Hero hero = Hero.getInstance();
        Phone.press('0'); // the hot keys' second page, whose key 5 is action 73
        Phone.waitFor("page 2", () -> hero.pageIndex == 1, 5000);
        Phone.press('5');
        Phone.waitFor("the view on a Player", () -> game.currentView instanceof Player, 10000);
        Player view = (Player) game.currentView;
        assertEquals("tester的化身", view.label);
        assertSame("the hero's look (no appearance of its own)", hero.paramIds, view.paramIds);
        assertEquals(12, hero.state);
        assertTrue("steered by the keys", (Boolean) Phone.get(view, "touchMode"));
        Phone.waitFor("the hero hidden", () -> !hero.active, 5000);
        int fromY = view.tileY;

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.DOWN);
        Phone.waitFor("the view two tiles on", () -> view.tileY >= fromY + 2, 10000);
        display.keyReleased(Phone.DOWN);
        Phone.waitFor("the camera on the view", () -> view.x - TileMap.cameraX == TileMap.viewWidth / 2, 5000);
        Thread.sleep(1500); // its position report (one a second)

        Phone.press('5'); // action 73 again, from the view
        Phone.waitFor("the view back on the hero", () -> game.currentView == hero, 10000);
        Phone.waitFor("the Player gone", () -> ObjectManager.findObjectById(view.id) == null, 5000);
        assertEquals("the hero where the view stood", view.x, hero.x);
        assertEquals(0, hero.state);
        assertNull(game.viewedPlayer);
        // the hero walks again
        MapTest.walkTo(view.tileY + 1, view.tileX + 1);
    }

    /** 0x15001000 for a Player already on the map: that object becomes the view; outside hero state 12 it is locked. */
    @Test
    public void d_playerViewRecordForAKnownPlayer() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeLong(90002);
        out.writeInt(TileMap.tileToScreenX(6, 6));
        out.writeInt(TileMap.tileToScreenY(6, 6));
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(4);
        out.writeUTF("傀儡");
        out.writeShort(0);
        for (int v : new int[] {50, 0, 50, 0}) {
            out.writeInt(v);
        }
        out.writeByte(8);
        out.writeUTF("");
        byte[] record = bytes.toByteArray();
        PacketDispatcher.dispatch(0x04001000, record);
        GameObject puppet = ObjectManager.findObjectById(90002);
        assertEquals(3, puppet.type);
        int count = ObjectManager.objects.size();

        PacketDispatcher.dispatch(0x15001000, java.util.Arrays.copyOfRange(record, 1, record.length));
        assertEquals("no second copy", count, ObjectManager.objects.size());
        assertSame(puppet, game.currentView);
        assertTrue((Boolean) Phone.get(puppet, "locked"));
        assertFalse((Boolean) Phone.get(puppet, "touchMode"));

        // the record cut short before its appearance, for another id: no half-built Player stays on the map
        byte[] cut = java.util.Arrays.copyOf(record, record.length - 2);
        cut[8]++; // id 90003
        PacketDispatcher.dispatch(0x04001000, cut);
        assertNull(ObjectManager.findObjectById(90003));
    }

    /** The locked view while the hero is in state 11 and a cast runs: a key on a step (action 65) moves nothing. */
    @Test
    public void e_lockedViewCastingIgnoresAStepKey() throws Exception {
        Hero hero = Hero.getInstance();
        Player puppet = (Player) game.currentView;
        PacketDispatcher.dispatch(0x04001005, java.nio.ByteBuffer.allocate(9).putLong(hero.id).put((byte) 11).array());
        hero.castStartTime = unnamed.BaseCanvas.currentTime;
        hero.castDuration = 60000;
        puppet.setState((byte) 100);
        hero.slotCodes[hero.pageIndex][0] = "2:65";
        int x = puppet.x, y = puppet.y;
        Phone.press('1');
        assertEquals(x, puppet.x);
        assertEquals(y, puppet.y);
    }
}
