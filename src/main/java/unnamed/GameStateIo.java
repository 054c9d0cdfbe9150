/*
 * Decodes incoming map messages into the static state of TileMap, Hero, GameScreen and WorldMap,
 * and encodes outgoing map requests. Each case reads or writes its fields in a fixed order that
 * must match the other side. The done flag coordinates with the repaint timer threads. Sending
 * 0x02000001 clears it, a load case may start a timer, and the timer runs until the map data has
 * been loaded and done is set. The helpers newBlock and readCount check sizes from the wire before
 * arrays are allocated.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import main.GameScreen;

public final class GameStateIo {

    /** Set once map data has been loaded; stops the repaint timers. */
    public static boolean done;

    /**
     * Applies an incoming map message.
     */
    public static void loadState(final int messageId, final byte[] data) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
        final DataInputStream dis = new DataInputStream(bais);

        switch (messageId) {
            case 0x02001000: {
                TileMap.currentLevelTitle = dis.readUTF();
                // This byte is discarded but must still be read so that weatherType lines up.
                dis.readByte();
                GameScreen.instance.weatherType = dis.readByte();
                // readCount rejects negative bytes, so the count is between 0 and 127.
                byte hotspotCount = readCount(dis);
                TileMap.markerPositions = null;
                TileMap.markerPositions = new int[hotspotCount][2];
                TileMap.markerNames = new String[hotspotCount];
                for (int i = 0; i < hotspotCount; i++) {
                    TileMap.markerPositions[i][0] = dis.readInt();
                    TileMap.markerPositions[i][1] = dis.readInt();
                    TileMap.markerNames[i] = dis.readUTF();
                }
                // newBlock only allocates; this loop fills the block from the stream one byte at a
                // time.
                byte[] mapData = newBlock(dis);
                for (int i = 0; i < mapData.length; i++) {
                    mapData[i] = dis.readByte();
                }
                // Objects are cleared and the repaint timer is started before the possibly slow
                // loadMap call, so the screen keeps refreshing during the load; setting done
                // afterwards stops that timer.
                ObjectManager.clear();
                if (GameScreen.loadFlag != 0) new RepaintTimerOne().start();
                TileMap.loadMap(mapData);
                done = true;
                break;
            }
            case 0x02001001:
                TileMap.usedImages = null;
                // Resetting renderMode to 0 makes later position messages built in
                // CacheEntry.serialize send the hero's x and y rather than its origin.
                TileMap.renderMode = 0;
                TileMap.currentMapId = dis.readUTF();
                TileMap.currentLevelTitle = dis.readUTF();
                TileMap.backgroundColor = dis.readInt();
                TileMap.loadBackground();
                TileMap.defaultDescription = dis.readUTF();
                // The wrapped loading text is replaced only when the description is something
                // other than the exact string "description".
                if (!"description".equals(TileMap.defaultDescription)) {
                    GameScreen.loadingLines = GameScreen.wrapText(TileMap.defaultDescription);
                }
                Hero.getInstance().x = dis.readInt();
                Hero.getInstance().y = dis.readInt();
                // The received position is copied into origin and entry as well, so all three
                // start equal on a new map.
                Hero.getInstance().originX = Hero.getInstance().x;
                Hero.getInstance().originY = Hero.getInstance().y;
                Hero.getInstance().entryX = Hero.getInstance().x;
                Hero.getInstance().entryY = Hero.getInstance().y;
                TileMap.placeNode = dis.readInt();
                // placeMap is stored one more than the sent value; for example, 20 on the wire
                // gives 21.
                TileMap.placeMap = dis.readInt() + 1;

                // Moves to state 3 only from states 4 or 7; state 7 is the value set below when
                // the world map arrives.
                if (GameScreen.screenState == 4 || GameScreen.screenState == 7) {
                    GameScreen.instance.setScreenState((byte) 3);
                }
                // When the map id is already in the recent-map list, this replies with message
                // 0x02000006, which saveState fills with the recent map names.
                if (TileMap.containsRecentMap(TileMap.currentMapId)) {
                    GameScreen.connection.send(0x02000006, null);
                }
                break;
            case 0x02001002:
                GameScreen.setSubState((byte) 0);
                Hero.separateFrom(GameScreen.instance.currentView);
                break;
            case 0x02001003:
                GameScreen.instance.weatherType = dis.readByte();
                break;
            case 0x02001004:
                WorldMap.load(dis);
                // The state is assigned directly rather than through setScreenState.
                GameScreen.screenState = 7;
                GameScreen.instance.setPaused(true);
                // the answer to the request that disabled input (as enterGame enables it for the world map)
                GameScreen.instance.setInputEnabled(true);
                GameScreen.instance.clearKeys();
                break;
            case 0x02001005:
                // Java evaluates arguments left to right, so the stream is read as short, short,
                // byte, byte, byte in that order.
                TileMap.fillTileHeight(dis.readShort(), dis.readShort(), dis.readByte(), dis.readByte(),
                        dis.readByte());
                break;
            case 0x02001010: {
                // The cell-window flags and pending count are reset before the new streamed map is
                // described.
                SpriteRenderer.releaseResources();
                TileMap.cellWindow.countingCells = true;
                TileMap.cellWindow.fromCache = false;
                TileMap.cellWindow.requested = false;
                TileMap.cellWindow.cacheCopied = false;
                TileMap.cellWindow.requestsArrived = false;
                TileMap.cellWindow.pendingLoads = 0;
                // Streamed-map loads use renderMode 1, or 2 with streamedMode when loadFlag is 0. Message
                // 0x02001011 later checks for 2.
                TileMap.renderMode = 1;
                if (GameScreen.loadFlag == 0) {
                    TileMap.renderMode = 2;
                    TileMap.streamedMode = true;
                }
                TileMap.cellWindow.enabled = true;
                TileMap.mapGrid.mapName = dis.readUTF();
                Config.title = dis.readUTF();
                TileMap.mapGrid.description = dis.readUTF();
                Hero.getInstance().originX = dis.readInt();
                Hero.getInstance().originY = dis.readInt();
                TileMap.mapGrid.rows = dis.readInt();
                TileMap.mapGrid.cols = dis.readInt();
                TileMap.mapGrid.difficulty = dis.readByte();
                byte[] mapData = newBlock(dis);
                // readFully fills the whole block; newBlock has already checked that this many
                // bytes remain.
                dis.readFully(mapData);
                // All four exit arrays share this count; markerFlags and exitKind stay at their
                // defaults of false and 0 here, and only the positions and names are read.
                byte exitCount = readCount(dis);
                TileMap.mapGrid.exits = null;
                TileMap.mapGrid.exits = new int[exitCount][2];
                TileMap.mapGrid.markerFlags = null;
                TileMap.mapGrid.markerFlags = new boolean[exitCount];
                TileMap.mapGrid.exitKind = new byte[exitCount];
                TileMap.mapGrid.exitNames = new String[exitCount];
                for (int i = 0; i < exitCount; i++) {
                    TileMap.mapGrid.exits[i][0] = dis.readInt();
                    TileMap.mapGrid.exits[i][1] = dis.readInt();
                    TileMap.mapGrid.exitNames[i] = dis.readUTF();
                }
                TileMap.mapGrid.loadData(mapData);
                // The tile count comes from the existing tileImages array before it is replaced by
                // an empty one of the same length. Every usedImages slot starts at -1.
                short tileCount = (short) TileMap.tileImages.length;
                TileMap.usedImages = new short[tileCount];
                for (short i = 0; i < tileCount; i++) {
                    TileMap.usedImages[i] = -1;
                }
                TileMap.tileImages = null;
                TileMap.tileImages = new Image[tileCount];
                GameScreen.instance.setScreenState((byte) 3);
                break;
            }
            case 0x02001011: {
                if (TileMap.renderMode == 2) {
                    GameScreen.instance.setScreenState((byte) 3);
                }
                TileMap.mapGrid.mapName = dis.readUTF();
                // Selects which cell of the streamed map the following block belongs to.
                TileMap.mapGrid.cellIndex = dis.readShort();
                byte[] mapData = newBlock(dis);
                dis.readFully(mapData);
                // Only renderMode 2 rebuilds the full map. Other modes apply the block to mapGrid.
                // done ends up true either way.
                if (TileMap.renderMode == 2) {
                    ObjectManager.clear();
                    if (GameScreen.loadFlag != 0) new RepaintTimerTwo().start();
                    TileMap.loadMap(mapData);
                    done = true;
                } else {
                    TileMap.mapGrid.applyData(mapData);
                }
                done = true;
                break;
            }
            case 0x02001012:
                TileMap.seed = dis.readInt();
                break;
            // Carries only a map block with no header; it is loaded the same way as in 0x02001000.
            case 0x02001013: {
                byte[] mapData = newBlock(dis);
                for (int i = 0; i < mapData.length; i++) mapData[i] = dis.readByte();
                ObjectManager.clear();
                if (GameScreen.loadFlag != 0) new RepaintTimerFour().start();
                TileMap.loadMap(mapData);
                done = true;
                break;
            }
            // Reads the same header as 0x02001000, but takes the map data and background colour
            // from the recent-map entry for currentMapId. When no entry matches, nothing is loaded
            // and done is left as it was.
            case 0x02001014: {
                TileMap.currentLevelTitle = dis.readUTF();
                dis.readByte();
                GameScreen.instance.weatherType = dis.readByte();
                byte hotspotCount = readCount(dis);
                TileMap.markerPositions = null;
                TileMap.markerPositions = new int[hotspotCount][2];
                TileMap.markerNames = new String[hotspotCount];
                for (int i = 0; i < hotspotCount; i++) {
                    TileMap.markerPositions[i][0] = dis.readInt();
                    TileMap.markerPositions[i][1] = dis.readInt();
                    TileMap.markerNames[i] = dis.readUTF();
                }
                RecentMap saved;
                if ((saved = TileMap.selectRecentMap(TileMap.currentMapId)) != null) {
                    ObjectManager.clear();
                    TileMap.backgroundColor = saved.color;
                    TileMap.loadBackground();
                    if (GameScreen.loadFlag != 0) new RepaintTimerThree().start();
                    TileMap.loadMap(saved.data);
                    done = true;
                }
                break;
            }
            default:
                break;
        }
        // Closing happens only after a case completes; an IOException from a read leaves this
        // method before it.
        dis.close();
        bais.close();
    }

    /**
     * Reads a four-byte length and allocates an array of that size without reading its contents.
     * For example, a length of 10 with only 6 bytes left in the message throws IOException, as
     * does any negative length.
     */
    private static byte[] newBlock(final DataInputStream dis) throws IOException {
        final int length = dis.readInt();
        if (length < 0 || length > dis.available()) {
            throw new IOException("Invalid block length: " + length);
        }
        return new byte[length];
    }

    /**
     * Reads a signed byte count; a wire byte of 0x80 reads as -128 and is rejected, so valid
     * counts are 0 to 127.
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
    public static byte[] saveState(final int messageId) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        switch (messageId) {
            case 0x02000001:
                // Requesting a map clears done, so that a repaint timer started by the following
                // load runs until that load finishes.
                done = false;
                dos.writeByte(TileMap.pendingMode);
                break;
            case 0x02000006: {
                // The list size is narrowed to a byte and written first, followed by that many
                // names from getRecentMapNames.
                byte count = (byte) TileMap.recentMaps.size();
                String[] entries = TileMap.getRecentMapNames();
                dos.writeByte(count);
                for (int i = 0; i < count; i++) {
                    dos.writeUTF(entries[i]);
                }
                break;
            }
            case 0x02000007:
                dos.writeUTF(TileMap.currentMapId);
                break;
            case 0x02000008:
                dos.writeInt(WorldMap.selected);
                break;
            case 0x02000010:
                dos.writeUTF(TileMap.mapGrid.mapName);
                // The map name is followed by the current cell as a two-byte short.
                dos.writeShort(TileMap.cellWindow.currentCell);
                break;
            default:
                break;
        }
        // Unlisted ids produce an empty array, never null.
        byte[] result = baos.toByteArray();
        dos.close();
        baos.close();
        return result;
    }

}
