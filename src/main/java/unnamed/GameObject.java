package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base map object. render and update do nothing here and are overridden per type.
 */
public class GameObject {
    // 对象类型标识
    public byte type;

    // 显示标签
    public String label;
    // 坐标
    public int x, y;

    // 等比地图坐标
    public int originX, originY;

    // 锚点瓦片
    public short anchorX, anchorY;

    // 当前占格
    public short tileX, tileY;

    // 目标占格
    public short targetTileX, targetTileY;

    // 所在占格上次位置
    public short lastTileX, lastTileY;

    public short imageId;

    // 是否默认阻移
    public boolean solid;

    // 唯一标识
    public long id;

    public byte state;

    // 是否可用
    public boolean active = true;

    // 显示方式
    public static byte displayMode = 0;
    public static byte debugLevel = 0;

    public MapPoint attachment;

    /**
     * 渲染地图对象
     */
    public void render(Graphics g) {
    }

    /**
     * 更新地图对象
     */
    public void update() {
    }

    /**
     * 屏幕坐标
     */
    public final int screenX() {
        // World x minus the map scroll offset.
        return x - TileMap.cameraX;
    }

    /**
     * 屏幕坐标
     */
    public final int screenY() {
        // Lifts the object by the height level of its current tile. For example, level 2 with an
        // elevation step of 16 draws it 32 px higher.
        return y - TileMap.cameraY - TileMap.getTileHeight(this.tileY, this.tileX) * TileMap.elevationStep;
    }

    /**
     * 是否可用
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * 根据等比地图坐标 计算出当前map的坐标
     *
     * @param originX 等比地图坐标
     */
    public final int computeScreenX(int originX) {
        // Type 5 objects keep their own position. Others are placed at the same offset from the
        // hero as in original coordinates. For example, originX 300, hero originX 200 and hero x
        // 120 give 220.
        if (this.type == 5) {
            return x;
        } else {
            return originX - Hero.getInstance().originX + Hero.getInstance().x;
        }
    }

    /**
     * 根据等比地图坐标 计算出当前map的坐标
     *
     * @param originY 等比地图坐标
     */
    public final int computeScreenY(int originY) {
        if (this.type == 5) {
            return y;
        } else {
            return originY - Hero.getInstance().originY + Hero.getInstance().y;
        }
    }

    /**
     * 更新占格
     *
     * @param x 列
     * @param y 行
     */
    public final void setTile(short x, short y) {
        this.tileX = x;
        this.tileY = y;
    }

    /**
     * 设置目标占格
     *
     * @param x 列
     * @param y 行
     */
    public final void setTarget(short x, short y) {
        this.targetTileX = x;
        this.targetTileY = y;
    }

    /**
     * 更新锚点占格
     */
    public final void setAnchor(short anchorY, short anchorX) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }
}
