/*
 * A dropped item on the map, read from the stream in one pass and then registered. Its field order
 * is close to an NPC's but adds a faction byte, one byte read and discarded, a colour index and a
 * default state. Its sprite row is always loaded by name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.GameScreen;

/**
 * 地图掉落物品
 */
public final class MapPickup extends MapActor {

    public MapPickup() {
        type = 0;
    }

    /**
     * 从数据流读取
     */
    public final void readFromStream(DataInputStream in) {
        try {
            id = in.readLong();

            // Render modes other than 0 and 1 read no position, so x and y keep their current
            // values.
            if (TileMap.renderMode == 0) {
                x = in.readInt();
                y = in.readInt();
            } else if (TileMap.renderMode == 1) {
                // 基于原始地图坐标重算目标地图坐标
                originX = in.readInt();
                originY = in.readInt();
                x = computeScreenX(originX);
                y = computeScreenY(originY);
            }
            solid = in.readByte() == 1;
            faction = in.readByte();
            in.readByte();
            colorIndex = in.readByte();
            speed = in.readShort();
            label = in.readUTF();
            hp = in.readInt();
            mp = in.readInt();
            maxHp = in.readInt();
            maxMp = in.readInt();
            setState(in.readByte());
            stepSize[0] = in.readByte();
            stepSize[1] = (byte) (stepSize[0] >> 1);
            defaultState = in.readByte();
            paramIds = DataLoader.loadSpriteRow(in.readUTF());
            // This is the same regrouping as for NPC sprites: 52 gives index 1 and state 0x0d.
            // paramIds[3] then becomes 6 under load flag 1, or 0 under load flag 0.
            if (paramIds[3] > 0x30) {
                defaultState = new byte[]{0x0e, 0x0d, 0x0a, 0x02, 0x0b, 0x0c, 0x10, 0x0f, 0x12, 0x11, 0x13, 0x14}[(paramIds[3] - 49) / 3];
                if (GameScreen.loadFlag == 1) {
                    byte[] phase1Values = {2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
                    paramIds[3] = phase1Values[(paramIds[3] - 49) / 3];
                } else if (GameScreen.loadFlag == 0) {
                    paramIds[3] = 0;
                }
            }
            hitHeight = (byte) (frameHeight(0, paramIds) + GameScreen.fontHeight);

            loadData();
            tileY = anchorY = TileMap.screenToMapX(x, y);
            tileX = anchorX = TileMap.screenToMapY(x, y);
            ObjectManager.addObject(this);
            TileMap.setOccupied(tileY, tileX, true);

            setAnim((byte) 0);
            setDirection((byte) 1);
        } catch (IOException e) {
        }
    }
}
