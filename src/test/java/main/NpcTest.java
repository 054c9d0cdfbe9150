package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapNpc;
import unnamed.ObjectManager;
import unnamed.PacketDispatcher;
import unnamed.TileMap;

/**
 * Job 4: talking to an NPC, its speech bubble and the marker over its head; then the NPC record they rest on, a record
 * sent again and a text sprite.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {
    @BeforeClass
    public static void onTheMap() throws Exception {
        Phone.enterMap();
    }

    static MapNpc npc(String name) throws InterruptedException {
        MapNpc[] found = new MapNpc[1];
        Phone.waitFor("the NPC " + name, () -> {
            for (Object o : ObjectManager.objects.toArray()) {
                if (o instanceof MapNpc && name.equals(((MapNpc) o).label)) {
                    found[0] = (MapNpc) o;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    @Test
    public void a_talkToTheVillageHead() throws Exception {
        MapNpc head = npc("村长"), trader = npc("商人");
        assertEquals("a marker over its head", 2, head.icon);
        // the trader stands too far for a tap (beyond ObjectManager.attackRange): not chosen, nothing said
        MapTest.tap(14, 11);
        Thread.sleep(1000);
        assertNotSame(trader, ObjectManager.target);
        // a tap chooses the village head, a second tap talks to it
        MapTest.tap(7, 5);
        Phone.waitFor("the village head chosen", () -> ObjectManager.target == head, 5000);
        MapTest.tap(7, 5);
        Phone.waitFor("its speech bubble", () -> head.bubbleVisible, 5000);
        assertEquals("欢迎来到新手村，tester！", String.join("", head.lines));
        Phone.waitFor("its marker off", () -> head.icon == 0, 5000);
        assertFalse(trader.bubbleVisible);
        assertEquals(2, trader.icon);
        // the bubble shows for 36 drawn frames, then goes
        Phone.waitFor("the bubble gone", () -> !head.bubbleVisible, 10000);
    }

    /** The NPC record (0x04001000 kind 2) as MapNpc.readFromStream reads it, and the marker and bubble messages. */
    @Test
    public void b_npcRecordMarkerAndBubble() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeLong(777);
        out.writeInt(TileMap.tileToScreenX(9, 6));
        out.writeInt(TileMap.tileToScreenY(9, 6));
        out.writeByte(0); // not attackable
        out.writeShort(4);
        out.writeUTF("老人");
        out.writeShort(2);
        for (int v : new int[] {30, 0, 40, 0}) {
            out.writeInt(v);
        }
        out.writeByte(0);
        out.writeByte(12); // a step of 10 or more is cut to 8
        out.writeByte(1);
        PacketDispatcher.dispatch(0x04001000, bytes.toByteArray());
        MapNpc old = (MapNpc) ObjectManager.findObjectById(777);
        assertEquals("老人", old.label);
        assertArrayEquals(new int[] {9, 6, 30, 40, 8, 4, 1}, new int[] {old.tileY, old.tileX, old.hp, old.maxHp,
                old.stepSize[0], old.stepSize[1], old.icon});
        assertFalse(old.solid);

        PacketDispatcher.dispatch(0x0C001000, new byte[] {0, 0, 0, 0, 0, 0, 3, 9, 5});
        assertEquals(5, old.icon);
        // a line for an id not on the map changes nothing
        bytes.reset();
        out.writeLong(778);
        out.writeByte(0);
        out.writeUTF("谁在说话？");
        PacketDispatcher.dispatch(0x0400100A, bytes.toByteArray());
        assertFalse(old.bubbleVisible);
        bytes.reset();
        out.writeLong(777);
        out.writeByte(1);
        out.writeUTF("年轻人，你从哪里来？要到哪里去？");
        PacketDispatcher.dispatch(0x0400100A, bytes.toByteArray());
        assertEquals(1, old.bubbleStyle);
        assertEquals("a long line wraps", true, old.lines.length > 1);
        assertEquals("年轻人，你从哪里来？要到哪里去？", String.join("", old.lines));
    }

    /** An NPC record whose sprite is text sprite 120, not sent yet: the NPC waits on it. */
    static byte[] signpost(long id, int tileX) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeLong(id);
        out.writeInt(TileMap.tileToScreenX(10, tileX));
        out.writeInt(TileMap.tileToScreenY(10, tileX));
        out.writeByte(0);
        out.writeShort(4);
        out.writeUTF("路标");
        out.writeShort(120);
        out.write(new byte[19]); // hp, mp, their maxima, state, step, marker
        return bytes.toByteArray();
    }

    @Test
    public void c_recordAgainAndTextSprite() throws Exception {
        // a record for an NPC already on the map replaces it
        PacketDispatcher.dispatch(0x04001000, signpost(781, 5));
        MapNpc first = (MapNpc) ObjectManager.findObjectById(781);
        int count = ObjectManager.objects.size();
        PacketDispatcher.dispatch(0x04001000, signpost(781, 5));
        assertEquals(count, ObjectManager.objects.size());
        assertNotSame(first, ObjectManager.findObjectById(781));

        // a second one waits on the same sprite; its tables (one tile, frame, motion, sort row) and image reach both
        PacketDispatcher.dispatch(0x04001000, signpost(782, 6));
        MapNpc a = (MapNpc) ObjectManager.findObjectById(781), b = (MapNpc) ObjectManager.findObjectById(782);
        assertEquals(120, b.fallbackId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(120);
        for (short[] table : new short[][] {{0, 0, 16 << 8 | 16}, {0, 0, -16}, {0, 0}, {0}}) {
            out.writeShort(1);
            out.writeShort(table.length);
            for (short v : table) {
                out.writeShort(v);
            }
        }
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
        PacketDispatcher.dispatch(0x0C001002, bytes.toByteArray());
        assertArrayEquals(new long[] {-1, -1}, new long[] {a.fallbackId, b.fallbackId});
        assertEquals(a.imageId, b.imageId);
        assertEquals(a.hitHeight, b.hitHeight);
    }
}
