package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Decodes incoming map messages into static game state and builds outgoing map payloads. Each
 * message id has a fixed field order, and reads must follow it exactly.
 */
public final class GameStateIo {

    /** Set once map data has been loaded; stops the repaint timers. */
    public static boolean done;

    /**
     * Applies an incoming map message.
     */
    public static void loadState(final int modeId, final byte[] data) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream dis = new DataInputStream(bais);

        // Every read moves the stream forward, so a case that reads a field out of order shifts
        // all later fields. Ids with no case here are ignored.
        switch (modeId) {
            case 0x02001000: {
                TileMap.mapName = dis.readUTF();
                // This byte is discarded but must still be read so that effectMode lines up.
                dis.readByte();
                GameCanvas.instance.effectMode = dis.readByte();
                // A count byte of 0 leaves the hotspot arrays empty. Negative counts are rejected
                // before allocation.
                byte hotspotCount = readCount(dis);
                TileMap.hotspots = null;
                TileMap.hotspots = new int[hotspotCount][2];
                TileMap.hotspotLabels = new String[hotspotCount];
                for (int i = 0; i < hotspotCount; i++) {
                    TileMap.hotspots[i][0] = dis.readInt();
                    TileMap.hotspots[i][1] = dis.readInt();
                    TileMap.hotspotLabels[i] = dis.readUTF();
                }
                byte[] mapData = newBlock(dis);
                for (int i = 0; i < mapData.length; i++) {
                    mapData[i] = dis.readByte();
                }
                // Objects are cleared before loading. The repaint thread starts before loadData so
                // the screen keeps updating while it runs, and done is set only afterwards, which
                // ends that thread.
                ObjectManager.clear();
                if (GameCanvas.loadPhase != 0) new RepaintTimerOne().start();
                TileMap.loadData(mapData);
                done = true;
                break;
            }
            case 0x02001001:
                TileMap.tileStates = null;
                TileMap.loadMode = 0;
                TileMap.currentMap = dis.readUTF();
                TileMap.mapName = dis.readUTF();
                TileMap.levelId = dis.readInt();
                TileMap.initMap();
                TileMap.mapDescription = dis.readUTF();
                // The literal placeholder "description" is never shown as a loading tip.
                if (!"description".equals(TileMap.mapDescription)) {
                    GameCanvas.loadingTips = GameCanvas.wrapText(TileMap.mapDescription);
                }
                ((PlayerHero) Hero.getInstance()).x = dis.readInt();
                ((PlayerHero) Hero.getInstance()).y = dis.readInt();
                Hero.getInstance().originX = ((PlayerHero) Hero.getInstance()).x;
                ((PlayerHero) Hero.getInstance()).originY = ((PlayerHero) Hero.getInstance()).y;
                Hero.getInstance().attackPower = ((PlayerHero) Hero.getInstance()).x;
                Hero.getInstance().defense = ((PlayerHero) Hero.getInstance()).y;
                TileMap.width = dis.readInt();
                // The stored height is one more than the sent value; for example, 20 on the wire
                // gives 21.
                TileMap.height = dis.readInt() + 1;

                if (GameCanvas.state == 4 || GameCanvas.state == 7) {
                    GameCanvas.instance.setScreenState((byte) 3);
                }
                // When this map is already held locally, reply with 0x02000006, whose payload
                // saveState builds from the stored map names.
                if (TileMap.hasMap(TileMap.currentMap)) {
                    GameCanvas.connection.send(0x02000006, null);
                }
                break;
            case 0x02001002:
                GameCanvas.setMenuMode((byte) 0);
                Hero.moveTowardTarget(GameCanvas.instance.hero);
                break;
            case 0x02001003:
                GameCanvas.instance.effectMode = dis.readByte();
                break;
            case 0x02001004:
                WorldMap.load(dis);
                GameCanvas.state = 7;
                ((MainCanvas) GameCanvas.instance).setPaused(true);
                ((MainCanvas) GameCanvas.instance).refreshScreen();
                break;
            case 0x02001005:
                TileMap.applyTile(dis.readShort(), dis.readShort(), dis.readByte(), dis.readByte(),
                        dis.readByte());
                break;
            case 0x02001010: {
                SpriteRenderer.releaseResources();
                TileMap.puzzle.countingCells = true;
                TileMap.puzzle.loaded = false;
                TileMap.puzzle.failed = false;
                TileMap.puzzle.finished = false;
                TileMap.puzzle.armed = false;
                TileMap.puzzle.pendingLoads = 0;
                // Puzzle loads use loadMode 1, or 2 with puzzleMode when loadPhase is 0. Message
                // 0x02001011 later checks for 2.
                TileMap.loadMode = 1;
                if (GameCanvas.loadPhase == 0) {
                    TileMap.loadMode = 2;
                    TileMap.puzzleMode = true;
                }
                TileMap.puzzle.enabled = true;
                TileMap.mapInfo.mapName = dis.readUTF();
                TileMap.mapInfo.title = dis.readUTF();
                TileMap.mapInfo.description = dis.readUTF();
                Hero.getInstance().originX = dis.readInt();
                ((PlayerHero) Hero.getInstance()).originY = dis.readInt();
                TileMap.mapInfo.width = dis.readInt();
                TileMap.mapInfo.height = dis.readInt();
                TileMap.mapInfo.difficulty = dis.readByte();
                byte[] mapData = newBlock(dis);
                dis.readFully(mapData);
                byte exitCount = readCount(dis);
                TileMap.mapInfo.exits = null;
                TileMap.mapInfo.exits = new int[exitCount][2];
                TileMap.mapInfo.exitOpen = null;
                TileMap.mapInfo.exitOpen = new boolean[exitCount];
                TileMap.mapInfo.exitKind = new byte[exitCount];
                TileMap.mapInfo.exitNames = new String[exitCount];
                for (int i = 0; i < exitCount; i++) {
                    TileMap.mapInfo.exits[i][0] = dis.readInt();
                    TileMap.mapInfo.exits[i][1] = dis.readInt();
                    TileMap.mapInfo.exitNames[i] = dis.readUTF();
                }
                TileMap.mapInfo.loadData(mapData);
                // The tile count comes from the existing tileImages array before it is replaced by
                // an empty one of the same length. Every tileStates slot starts at -1.
                short tileCount = (short) TileMap.tileImages.length;
                TileMap.tileStates = new short[tileCount];
                for (short i = 0; i < tileCount; i++) {
                    TileMap.tileStates[i] = -1;
                }
                TileMap.tileImages = null;
                TileMap.tileImages = new Image[tileCount];
                GameCanvas.instance.setScreenState((byte) 3);
                break;
            }
            case 0x02001011: {
                if (TileMap.loadMode == 2) {
                    GameCanvas.instance.setScreenState((byte) 3);
                }
                TileMap.mapInfo.mapName = dis.readUTF();
                TileMap.mapInfo.stepCount = dis.readShort();
                byte[] mapData = newBlock(dis);
                dis.readFully(mapData);
                // Only loadMode 2 rebuilds the full map. Other modes apply the block to mapInfo.
                // done ends up true either way.
                if (TileMap.loadMode == 2) {
                    ObjectManager.clear();
                    if (GameCanvas.loadPhase != 0) new RepaintTimerTwo().start();
                    TileMap.loadData(mapData);
                    done = true;
                } else {
                    TileMap.mapInfo.applyData(mapData);
                }
                done = true;
                break;
            }
            case 0x02001012:
                TileMap.seed = dis.readInt();
                break;
            case 0x02001013: {
                byte[] mapData = newBlock(dis);
                for (int i = 0; i < mapData.length; i++) mapData[i] = dis.readByte();
                ObjectManager.clear();
                if (GameCanvas.loadPhase != 0) new RepaintTimerFour().start();
                TileMap.loadData(mapData);
                done = true;
                break;
            }
            case 0x02001014: {
                TileMap.mapName = dis.readUTF();
                dis.readByte();
                GameCanvas.instance.effectMode = dis.readByte();
                byte hotspotCount = readCount(dis);
                TileMap.hotspots = null;
                TileMap.hotspots = new int[hotspotCount][2];
                TileMap.hotspotLabels = new String[hotspotCount];
                for (int i = 0; i < hotspotCount; i++) {
                    TileMap.hotspots[i][0] = dis.readInt();
                    TileMap.hotspots[i][1] = dis.readInt();
                    TileMap.hotspotLabels[i] = dis.readUTF();
                }
                SavedMap saved;
                // The map is loaded only if a saved copy of currentMap exists. Otherwise nothing
                // is loaded and done is left unchanged.
                if ((saved = TileMap.findSavedMap(TileMap.currentMap)) != null) {
                    ObjectManager.clear();
                    TileMap.levelId = saved.levelId;
                    TileMap.initMap();
                    if (GameCanvas.loadPhase != 0) new RepaintTimerThree().start();
                    TileMap.loadData(saved.mapData);
                    done = true;
                }
                break;
            }
            default:
                break;
        }
        dis.close();
        bais.close();
    }

    /**
     * Reads a length prefix and returns an unfilled buffer of that size; the caller reads the
     * bytes. The length must be between 0 and the bytes left in the stream, so an oversized length
     * fails before allocation.
     */
    private static byte[] newBlock(final DataInputStream dis) throws IOException {
        final int length = dis.readInt();
        if (length < 0 || length > dis.available()) {
            throw new IOException("Invalid block length: " + length);
        }
        return new byte[length];
    }

    /**
     * Counts are signed bytes, so only 0 to 127 pass.
     */
    private static byte readCount(final DataInputStream dis) throws IOException {
        final byte count = dis.readByte();
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        return count;
    }

    /**
     * Builds the payload of an outgoing map message.
     */
    public static byte[] saveState(final int modeId) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        switch (modeId) {
            case 0x02000001:
                // Clears done so that a later load can stop the repaint thread it starts.
                done = false;
                dos.writeByte(TileMap.mapMode);
                break;
            case 0x02000006: {
                byte count = (byte) TileMap.mapNames.size();
                String[] entries = TileMap.getNames();
                // The count byte comes first, then one UTF string per name.
                dos.writeByte(count);
                for (int i = 0; i < count; i++) {
                    dos.writeUTF(entries[i]);
                }
                break;
            }
            case 0x02000007:
                dos.writeUTF(TileMap.currentMap);
                break;
            case 0x02000008:
                dos.writeInt(WorldMap.selected);
                break;
            case 0x02000010:
                dos.writeUTF(TileMap.mapInfo.mapName);
                dos.writeShort(TileMap.puzzle.currentCell);
                break;
            default:
                break;
        }
        // DataOutputStream writes straight through to baos, so the bytes are complete before the
        // streams are closed.
        byte[] result = baos.toByteArray();
        dos.close();
        baos.close();
        return result;
    }

}
