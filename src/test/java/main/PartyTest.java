/*
 * Drives one or two extra roles as raw socket clients of the game server while the emulated phone
 * plays the hero, and checks what the phone shows of them. Mate.enter registers each role over the
 * passport's HTTP address, logs on, creates and enters it, and keeps the role's id for lookups in
 * ObjectManager. The tests run in name order: the party test invites, lists, moves and cycles
 * members, then leaves the party, and the pet test walks the hero into the field and has its pet
 * strike. Both share the hero in the static field set once before them.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Hero;
import unnamed.MapActor;
import unnamed.MapFollower;
import unnamed.ObjectManager;
import unnamed.TileMap;

/**
 * Job 6: a second role (a plain socket client) on the map, invited through the player menu; the party list and the
 * members' points on the minimap; the pet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
    /** A second role: a plain socket client speaking the README's framing. */
    static final class Mate {
        final Socket socket;
        final DataOutputStream out;
        /**
         * Filled by the reader thread as {Integer id, byte[] payload} pairs; await drains it from
         * the test thread.
         */
        final LinkedBlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
        /**
         * Set by enter from the role's own hero record.
         */
        long id;

        Mate(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reads frames as int id, int length, then that many payload bytes; a closed socket
            // ends the loop through its IOException.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        int id = in.readInt();
                        byte[] p = new byte[in.readInt()];
                        in.readFully(p);
                        frames.add(new Object[] {id, p});
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // A daemon thread, so a mate whose socket is never closed does not keep the test JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
        }

        void send(int id, byte[] payload) throws IOException {
            // Holds a frame's id, length and payload together if two threads send at once.
            synchronized (out) {
                out.writeInt(id);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        }

        /**
         * Raw UTF-8 bytes with no length prefix, unlike writeUTF.
         */
        void send(int id, String text) throws IOException {
            send(id, text.getBytes(StandardCharsets.UTF_8));
        }

        /** Waits for the next frame with this id; returns its payload. */
        byte[] await(int id) throws InterruptedException {
            // Waits up to 15 seconds in 200 ms polls; frames with another id are taken off the
            // queue and dropped, so a later await for such a frame would fail.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
                Object[] f = frames.poll(200, TimeUnit.MILLISECONDS);
                if (f != null && (Integer) f[0] == id) {
                    return (byte[]) f[1];
                }
            }
            throw new AssertionError("no frame " + Integer.toHexString(id));
        }

        /** Steps to a tile of the 24-tile-high village (GameServer's x and y of tile a, b). */
        void moveTo(int a, int b) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            // Isometric tile to pixel with tiles 64 by 32 on a 24-tile-high map; for a 5, b 7: x =
            // (-128 >> 1) + 768 = 704, y = (384 >> 1) + 16 = 208.
            d.writeInt((64 * (a - b) >> 1) + 64 * 24 / 2);
            d.writeInt((32 * (a + b) >> 1) + 16);
            send(0x03000000, bytes.toByteArray());
        }

        /** Registers, logs on, creates and enters a role named name. */
        static Mate enter(String name) throws Exception {
            String url = (String) Phone.get(GameScreen.connection, "url");
            // The port is the digits after the last colon of the phone's connection url, so the
            // mate reaches the same server.
            Mate m = new Mate(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
            String passport = GameScreen.passportBaseUrl;
            // The response body is discarded; only the request itself matters.
            new java.net.URL(passport + "/passport/register?passport=" + name + "&password=pw").openStream().close();
            m.send(0x01000011, "");
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(name);
            d.writeUTF("pw");
            d.writeBoolean(false);
            m.send(0x01000000, b.toByteArray());
            // One 0x01001001 answers the log-on, the second answers the role's creation.
            m.await(0x01001001);
            m.send(0x01000002, "name=" + name);
            m.await(0x01001001);
            m.send(0x01000003, new byte[] {0});
            // The hero record starts with two ints, level and experience, so the role's long id
            // sits at byte 8.
            m.id = new DataInputStream(new java.io.ByteArrayInputStream(m.await(0x03001000), 8, 8)).readLong();
            // Reports the map as loaded; the test after enter waits for the role to show up on the
            // phone.
            m.send(0x02000002, new byte[0]);
            return m;
        }
    }

    static Hero h;

    @BeforeClass
    public static void onTheMap() throws Exception {
        Phone.enterMap();
        h = Hero.getInstance();
    }

    @Test
    public void a_inviteAMateThePartyList() throws Exception {
        Mate mate = Mate.enter("mate");
        Phone.waitFor("the mate on the map", () -> ObjectManager.findObjectById(mate.id) != null, 10000);
        // The phone's own object for the mate, which the later checks compare against.
        MapActor m = (MapActor) ObjectManager.findObjectById(mate.id);
        mate.moveTo(5, 7);
        Phone.waitFor("the mate on 5,7", () -> m.tileY == 5 && m.tileX == 7, 10000);
        // The first tap selects the mate, the second opens the player menu.
        MapTest.tap(5, 7);
        Phone.waitFor("the mate selected", () -> ObjectManager.target == m, 5000);
        MapTest.tap(5, 7);
        Phone.waitFor("the player menu", () -> Phone.top() != null, 5000);
        InGameTest.choose("邀请组队");
        mate.await(0x0E001000);
        // Accepts the invitation by naming the hero's id.
        mate.send(0x0E000000, "join:" + h.id);
        // A member standing on the map is listed as that same map object.
        Phone.waitFor("the mate in the party", () -> h.findChild(mate.id) == m, 10000);
        InGameTest.backToMap();
        // the list at the left edge: the member's entry, its hp bar (red) at x 27.., y 25 + 11 + 12
        Phone.waitFor("the member's hp bar", () -> Phone.screen().getRGB(30, 48) == 0xffff0000, 5000);

        // the mate's blue point on the minimap goes while it is on another map (the world map's 野外), and is back
        // when it is here again; it stays listed
        short px = (Short) Phone.get(GameScreen.class, "panelX"), py = (Short) Phone.get(GameScreen.class, "panelY");
        short side = (Short) Phone.get(GameScreen.class, "mapPanelWidth");
        Phone.waitFor("the mate's point", () -> HudTest.shows(0x0155ff, px, py, side + 3, side + 3), 5000);
        // Moves the mate to map 1; the party then lists it through a new object built from the
        // frame's fields, hence the check for a different object.
        mate.send(0x02000008, new byte[] {0, 0, 0, 1});
        Phone.waitFor("the mate listed off the map", () -> h.findChild(mate.id) != null && h.findChild(mate.id) != m, 10000);
        // Gives the screen time to repaint before the pixel check.
        Thread.sleep(500);
        assertFalse("the point gone", HudTest.shows(0x0155ff, px, py, side + 3, side + 3));
        mate.send(0x02000008, new byte[] {0, 0, 0, 0});
        // The mate must report its map loaded again before the phone places it here.
        mate.send(0x02000002, new byte[0]);
        Phone.waitFor("the point back", () -> HudTest.shows(0x0155ff, px, py, side + 3, side + 3), 10000);

        // a second mate joins; a key on action 72 steps the target through the party: mate, mate2, the hero, mate
        Mate mate2 = Mate.enter("mate2");
        Phone.waitFor("the second mate on the map", () -> ObjectManager.findObjectById(mate2.id) != null, 10000);
        // Invites through the command string rather than the menu.
        GameScreen.instance.onCommand(null, "r:E000000:invite:" + mate2.id);
        mate2.await(0x0E001000);
        mate2.send(0x0E000000, "join:" + h.id);
        Phone.waitFor("two mates in the party", () -> h.countChildren() == 2, 10000);
        InGameTest.backToMap(); // the team page the invitation answers
        // Slot 8 of the first page is key '9', here set to action 72.
        h.slotCodes[0][8] = "2:72";
        Phone.waitFor("the hero as target", () -> ObjectManager.target == h, 5000);
        // Each press moves the target one step through mate, mate2 and the hero, wrapping back to
        // mate.
        for (long id : new long[] {mate.id, mate2.id, h.id, mate.id}) {
            Phone.press('9');
            assertEquals(id, ObjectManager.target.id);
        }

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForForm("name", "main");
        InGameTest.choose("队伍");
        Phone.waitForForm("name", "team");
        InGameTest.choose("离开队伍");
        Phone.waitFor("the party gone", () -> !h.hasAnyChild(), 10000);
        InGameTest.backToMap();
    }

    /**
     * The follower whose followId is the hero's id, or null when there is none.
     */
    static MapFollower pet() {
        for (Object o : ObjectManager.objects) {
            if (o instanceof MapFollower && ((MapFollower) o).followId == h.id) {
                return (MapFollower) o;
            }
        }
        return null;
    }

    /**
     * Chebyshev distance in tiles, so a diagonal neighbour counts as 1.
     */
    static int distance(MapActor a, MapActor b) {
        return Math.max(Math.abs(a.tileY - b.tileY), Math.abs(a.tileX - b.tileX));
    }

    @Test
    public void b_petFollowsAndFights() throws Exception {
        MapFollower pet = pet();
        assertNotNull(pet);
        // Walks diagonally from 7,7 to 19,19 in steps of two; holding DOWN then leaves the map for
        // the field.
        for (int t = 7; t < 20; t += 2) {
            MapTest.walkTo(t, t);
        }
        Phone.waitFor("the pet behind the hero", () -> distance(pet, h) <= 1, 5000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
        Phone.waitFor("the field", () -> "野外".equals(TileMap.currentLevelTitle) && GameScreen.screenState == 4, 6000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        // The field gets its own pet object, which is why pet() is looked up again below.
        Phone.waitFor("the pet in the field", () -> pet() != null, 10000);
        MapTest.walkTo(6, 3);
        MapTest.walkTo(9, 3);
        MapTest.walkTo(12, 4);
        // the hot-key page's save with the default layout, whose third page holds the pet's actions
        String keys = "";
        for (String[] page : ImageBank.keyLayout) {
            keys += "," + String.join(",", page);
        }
        GameScreen.instance.onCommand(null, "g:export:" + keys.substring(1));
        // Each '0' turns the hot-key bar one page, so two presses reach the third page with the
        // pet's actions.
        Phone.press('0');
        Phone.waitFor("page 2", () -> (Byte) Phone.get(h, "pageIndex") == 1 && !h.barOpen, 5000);
        Phone.press('0');
        Phone.waitFor("page 3", () -> (Byte) Phone.get(h, "pageIndex") == 2 && !h.barOpen, 5000);
        MapFollower fighter = pet();
        MapActor wolf = (MapActor) ObjectManager.findObjectAt((short) 5, (short) 14);
        // the pet's strike with no monster chosen (no target, or the hero itself): nothing happens
        assertTrue(ObjectManager.target == null || ObjectManager.target == h);
        // Key '2' on that page is the pet's strike; with no monster chosen, the wolf keeps 60 hp
        // and the pet stays beside the hero.
        Phone.press('2');
        Thread.sleep(1500);
        assertEquals(60, wolf.hp);
        assertTrue(distance(fighter, h) <= 1);

        // Tapping the wolf's tile makes it the target; the pet then goes to it, hurts it and comes
        // back.
        MapTest.tap(14, 5);
        Phone.waitFor("the wolf selected", () -> ObjectManager.target == wolf, 5000);
        Phone.press('2');
        Phone.waitFor("the pet at the wolf", () -> distance(fighter, wolf) <= 2, 10000);
        Phone.waitFor("the wolf hurt", () -> wolf.hp < 60, 5000);
        Phone.waitFor("the pet back", () -> distance(fighter, h) <= 1, 10000);
    }
}
