/*
 * An NPC actor plus a shared cache of extra sprite data. readFromStream reads one NPC, remaps its
 * sprite id, marks its tile and registers it. cacheText appends a sprite's tile, frame and motion
 * data and its image, and records in textIndex the sortTable1 index that replaces that id.
 * readFromStream and MapFollower look ids up in textIndex, and clearCache reports the cached ids
 * and drops what was added. Ids of 1000 and up take their rows through pickSprite or
 * loadSpriteFromName.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;

/**
 * 地图NPC
 */
public class MapNpc extends MapActor {
    /**
     * 头像标识
     */
    public byte icon;

    /**
     * NPC说话气泡-持续时间
     */
    public int bubbleTimer;

    public byte priority = 0;

    /**
     * NPC说话气泡-是否显示
     */
    public boolean bubbleVisible = false;

    /**
     * NPC说话气泡-宽度
     */
    public static byte bubbleWidth = 80;

    /**
     * NPC说话气泡-文本区高度
     */
    private int bubbleHeight = 0;

    /**
     * 说话气泡-文本内容
     */
    public String[] lines;

    /**
     * 未缓存文本形象时保存的原形象id
     */
    public long fallbackId = -1L;
    /** Bubble style byte sent with the speech text (67112970). */
    public byte bubbleStyle;
    /** Half the width of the role frame (ids 1000 and up). */
    public byte halfSize;

    /**
     * 文本自定义动画索引表
     */
    public static Hashtable textIndex;

    public MapNpc() {
        type = 2; // 设置地图对象类型
    }

    /**
     * 从数据流读取
     */
    public final void readFromStream(DataInputStream in) {
        try {
            // Fields come in a fixed order, ending with a resource name only for sprite ids of
            // 1000 and up. In render mode 0 the position is used as read; otherwise it is placed
            // relative to the hero's origin and screen position.
            id = in.readLong();
            if (TileMap.renderMode == 0) {
                x = in.readInt();
                y = in.readInt();
            } else {
                // 基于原始地图坐标重算目标地图坐标
                originX = in.readInt();
                originY = in.readInt();

                x = computeScreenX(originX);
                y = computeScreenY(originY);
            }
            solid = (in.readByte() == 1);
            speed = in.readShort();
            label = in.readUTF();
            spriteId = in.readShort();
            if ((GameScreen.loadFlag == 1 || GameScreen.loadFlag == 0) && spriteId >= 79 && spriteId < 94) {
                spriteId = 74;
            }
            // Ids 94 to 999 are text sprites. One already cached by cacheText is replaced by its
            // sortTable1 index; otherwise its id is kept in fallbackId and sprite 74 is shown.
            if (spriteId < 1000 && spriteId >= 94) {
                // 已缓存的文本形象使用索引映射
                if (textIndex != null && textIndex.get("" + spriteId) != null) {
                    spriteId = Short.parseShort((String) textIndex.get("" + spriteId));
                } else {
                    // 未缓存时使用默认形象
                    this.fallbackId = spriteId;
                    spriteId = 74;
                }
            }
            hp = in.readInt();
            mp = in.readInt();
            maxHp = in.readInt();
            maxMp = in.readInt();
            setState(in.readByte());
            stepSize[0] = in.readByte();

            // Steps of 10 or more are capped at 8, and the second axis takes half: 6 gives 6 and
            // 3, and 12 gives 8 and 4.
            if (stepSize[0] >= 10) {
                stepSize[0] = 8;
            }
            stepSize[1] = (byte) (stepSize[0] >> 1);
            icon = in.readByte();

            loadNpcData();
            tileY = anchorY = lastTileY = TileMap.screenToMapX(x, y);
            tileX = anchorX = lastTileX = TileMap.screenToMapY(x, y);
            TileMap.setOccupied(tileY, tileX, true);
            ObjectManager.addObject(this);

            // 动画状态
            setDirection((byte) 1);
            setAnim((byte) 0);

            if(spriteId < 1000){
                spriteId = MapNpc.normalizeId(spriteId);
                // Label height is one font line plus the height of the frame named by the second
                // entry of the motion that sortTable1 lists first for this sprite.
                hitHeight = (short) (npcFrameHeight(((short[]) motionsFor(spriteId).elementAt(((short[]) sortTable1.elementAt(spriteId))[0]))[1], spriteId) + GameScreen.fontHeight);
            } else {
                String resource = in.readUTF();

                if(resource == null || resource.equals("")) {
                    pickSprite(spriteId);
                    hitHeight = (short) (frameHeight(0, paramIds) + GameScreen.fontHeight);
                    halfSize = (byte) (MapActor.currentFrameWidth(paramIds) >> 1);
                } else {
                    loadSpriteFromName(spriteId, resource);
                    hitHeight = 65;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void cacheText(DataInputStream in, short id) {
        // A repeated id returns before reading anything from the stream. A new id is mapped to
        // sortTable1's size before loading, the index readFromStream later uses in place of the
        // id. The image is stored in imageCache under that same index string.
        try {
            if (textIndex == null) {
                textIndex = new Hashtable();
            }
            if (textIndex.get("" + id) != null) {
                return;
            }
            textIndex.put("" + id, "" + sortTable1.size());

            tileVectorsAlt = DataLoader.loadTileVectors(in, tileVectorsAlt);
            frameVectorsAlt = DataLoader.loadFrameVectors(in, frameVectorsAlt);
            motionVectorsAlt = DataLoader.loadMotionVectors(in, motionVectorsAlt);
            sortTable1 = DataLoader.loadSortTable(in, sortTable1);
            String index = (String) textIndex.get("" + id);
            if(imageCache == null) {
                imageCache = new Hashtable();
            }
            if(imageCache.get(index) == null) {
                imageCache.put(index, Image.createImage(in));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearCache() {
        String expelled = "";
        // Cached ids are joined with colons and sent only when there are any. Ids 95 and 120 give
        // "95:120" or "120:95", since Hashtable order is not fixed, and substring drops the
        // trailing colon.
        if (textIndex != null && textIndex.size() > 0) {
            Enumeration e = textIndex.keys();
            while (e.hasMoreElements()) {
                expelled += e.nextElement() + ":";
            }
            expelled = expelled.substring(0, expelled.length() - 1);
            GameScreen.connection.send(201326597, expelled);
        }
        tileVectorsAlt = null;
        frameVectorsAlt = null;
        motionVectorsAlt = null;
        // Trims sortTable1 back to its first 94 entries: a size of 97 removes indices 96, 95 and
        // 94.
        for (int i = sortTable1.size() - 1; i >= 94; i--) {
            sortTable1.removeElementAt(i);
        }
        imageCache = null;
        textIndex = null;
    }

    /**
     * 绘制NPC及头像
     */
    public void render(Graphics g) {
        super.render(g);
        // Icons 0 and 5 draw nothing. The icon is item 853 + icon, so icon 2 draws 855. It sits 10
        // px left of the name's left edge, or of half the button margin when displayMode is
        // nonzero and this NPC isn't the target.
        if (this.icon == 0 || this.icon == 5) {
            return;
        }
        int offsetX;
        if (GameObject.displayMode != 0 && this != ObjectManager.target) {
            offsetX = screenX() - (GameScreen.buttonMargin >> 1) - 10;
        } else {
            offsetX = screenX() - (this.nameWidth() >> 1) - 10;
        }
        GameScreen.imageBank.drawItem(g, 800 + this.icon + 53, offsetX, screenY() - hitHeight, 0);
    }

    /**
     * 计算消息泡文本区高度
     */
    public final void computeBubbleHeight() {
        this.bubbleHeight = lines.length * GameScreen.fontHeight;
    }

    /**
     * 绘制消息泡
     */
    public final void drawBubble(Graphics g) {
        if (!this.bubbleVisible) return;
        // The check reads the timer before incrementing, so from 0 the bubble is drawn on 37
        // calls, the last one also hiding it. The timer is not reset here.
        if (this.bubbleTimer++ > 35) {
            this.bubbleVisible = false;
        }
        Drawing.drawBubble(g, this.lines, bubbleWidth, bubbleHeight, screenX() - 18 - bubbleWidth, screenY() - hitHeight - 5, (byte) 1);
    }

    /**
     * 生成默认动画数据
     */
    public final void pickSprite(short id) {
        // Ids 1000 to 1099 take a fixed row and set ready. Under a nonzero load flag, 1100 to 1499
        // use row (id % 1100) % 19, so 1125 gives row 6, and 1500 and up use (id + 19 − 1500) %
        // 23, so 1500 gives row 19. Ids below 1000 leave paramIds unchanged.
        if (GameScreen.loadFlag == 0) {
            if (id >= 1000 && id < 1100) {
                if (id <= 1049) {
                    paramIds = npcData[0];
                } else {
                    paramIds = npcData[1];
                }
                ready = true;
            } else if (id >= 1100 && id < 1500) {
                paramIds = npcData[0];
            } else if (id >= 1500) {
                paramIds = npcData[0];
            }
        } else {
            if (id >= 1000 && id < 1100) {
                if (id <= 1049) {
                    if (id == 1001) {
                        paramIds = npcData[0];
                    } else if (id == 1002) {
                        paramIds = npcData[1];
                    } else {
                        paramIds = npcData[2];
                    }
                } else {
                    paramIds = npcData[19];
                }
                ready = true;
            } else if (id >= 1100 && id < 1500) {
                paramIds = npcData[(id % 1100) % 19];
            } else if (id >= 1500) {
                paramIds = npcData[(id + 19 - 1500) % 23];
            }
            // paramIds is the npcData row itself, so the rewrites below change it for every NPC
            // sharing that row.
            byte[] statesBy8 = {0x0e, 0x0d, 0x02, 0x0a, 0x0b, 0x0c, 0x10, 0x0f, 0x11, 0x12, 0x13, 0x14};
            int len = statesBy8.length;
            for (int i = 0; i < len; i++) {
                // paramIds[3] picks the default state in groups of eight: 20 lies in 16..23, so i
                // = 2 and the state is 0x02.
                if (paramIds[3] >= (i << 3) && paramIds[3] <= (i << 3) + 7) {
                    defaultState = statesBy8[i];
                    break;
                }
            }

            byte[] statesBy3 = {0x0e, 0x0d, 0x0a, 0x02, 0x0b, 0x0c, 0x10, 0x0f, 0x12, 0x11, 0x13, 0x14};
            // Values above 48 are regrouped in threes from 49 and override that state: 55 gives
            // index 2 and state 0x0a. Under load flag 1, paramIds[3] then becomes 17.
            if (paramIds[3] > 0x30) {
                defaultState = statesBy3[(byte) ((paramIds[3] - 49) / 3)];
                if (GameScreen.loadFlag == 1) {
                    byte[] phase1Values = {2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
                    paramIds[3] = phase1Values[(paramIds[3] - 49) / 3];
                } else if (GameScreen.loadFlag == 0) {
                    paramIds[3] = 0;
                }
            }
        }
    }

    /**
     * 自定义文本形象
     */
    public final void loadSpriteFromName(short id, String name) {
        // Only ids 1000 to 1099 set ready, whether or not the row loads.
        if (id >= 1000 && id < 1100) {
            ready = true;
        }
        try {
            // If loading fails, paramIds keeps its previous value.
            paramIds = DataLoader.loadSpriteRow(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static short normalizeId(short spriteId) {
        // This runs only under load flag 0. Ids up to 73 become the index of the range holding
        // them, so 30 gives 3 and 73 gives 8, and ids above 73 give 8. Other load flags return the
        // id unchanged.
        if (GameScreen.loadFlag == 0) {
            if (spriteId <= 73) {
                byte[][] idRanges = {
                    {0, 9},
                    {10, 16},
                    {17, 24},
                    {25, 36},
                    {37, 44},
                    {45, 59},
                    {60, 68},
                    {69, 72},
                    {73, 73}};
                for (short i = 0; i < idRanges.length; i++) {
                    if (spriteId >= idRanges[i][0] && spriteId <= idRanges[i][1]) {
                        spriteId = i;
                        break;
                    }
                }
            } else {
                spriteId = 8;
            }
        }
        return spriteId;
    }
}
