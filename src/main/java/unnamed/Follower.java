/*
 * Moves a companion along a Player's path through a four-entry queue of owner positions: each
 * update puts the follower at the oldest entry and appends the owner's position when it has
 * changed, so it walks the same path a few moves behind. The constructor seeds the queue in a
 * straight line ending at the owner, registers the follower with ObjectManager and claims its
 * tile, and update carries that tile claim along. render draws trailCount small animated icons
 * above its head.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class Follower extends MapActor {

    private Player owner;
    /**
     * Index 0 is the oldest point and index 3 the newest; each row is x, y, direction.
     */
    private short[][] trail = new short[4][3];  // 轨迹点
    byte trailCount = 1;                        // 轨迹显示数量

    public Follower(Player owner) {
        super();
        this.owner = owner;
        super.spriteId = 73;
        if (GameScreen.loadFlag == 0) {
            super.spriteId = 8;
        }

        super.type = 10;
        // Each loop pushes from three steps out down to the owner's own point, leaving trail[0]
        // farthest away and trail[3] on the owner. A direction outside 0 to 3 pushes nothing, so
        // the follower starts at the zero-filled first row.
        if (owner.direction == 0) {
            for (int ii = 3; ii >= 0; --ii) {
                this.pushTrailPoint(owner.x, owner.y + ii * super.stepSize[1], 0);
            }
        }
        if (owner.direction == 1) {
            for (int ii = 3; ii >= 0; --ii) {
                this.pushTrailPoint(owner.x, owner.y - ii * super.stepSize[1], 1);
            }
        }
        if (owner.direction == 2) {
            for (int ii = 3; ii >= 0; --ii) {
                this.pushTrailPoint(owner.x + ii * super.stepSize[0], owner.y, 2);
            }
        }
        if (owner.direction == 3) {
            for (int ii = 3; ii >= 0; --ii) {
                this.pushTrailPoint(owner.x - ii * super.stepSize[0], owner.y, 3);
            }
        }
        this.moveTo(trail[0][0], trail[0][1]);
        super.tileY = super.anchorY = super.lastTileY = TileMap.screenToMapX(trail[0][0], trail[0][1]);
        super.tileX = super.anchorX = super.lastTileX = TileMap.screenToMapY(trail[0][0], trail[0][1]);
        this.setDirection(owner.direction);
        super.stepSize = owner.stepSize;
        ObjectManager.addObject(this);
        TileMap.setOccupied(super.tileY, super.tileX, true);
        super.hitHeight = (short) (MapActor.npcFrameHeight(((short[]) MapActor.motionsFor(this.spriteId).elementAt(
                ((short[]) MapActor.sortTable1.elementAt(this.spriteId))[0]))[0], this.spriteId)
                + GameScreen.fontHeight);
    }

    //--- 跟随主人移动
    public final void update() {
        
        // Position is read before the owner's point is pushed, so an owner move reaches the
        // follower only after three more moves; while the owner stands still the queue is
        // unchanged and the follower waits.
        super.x = trail[0][0];
        super.y = trail[0][1];
        this.setDirection((byte) trail[0][2]);
        int ownerX = this.owner.x;
        int ownerY = this.owner.y;
        if (this.trail[3][0] != ownerX || this.trail[3][1] != ownerY) {
            this.pushTrailPoint(ownerX, ownerY, this.owner.direction);
        }

        if (super.animState == 1) {
             this.think((byte) 0);
        }

       this.setTile(TileMap.screenToMapY(super.x, super.y), TileMap.screenToMapX(super.x, super.y));
       // The old tile is freed only when the tile changes, and the current tile is marked again on
       // every update after advanceFrame.
       if (super.tileY != super.lastTileY || super.tileX != super.lastTileX) {
           TileMap.setOccupied(super.lastTileY, super.lastTileX, false);
           super.lastTileY = super.tileY;
           super.lastTileX = super.tileX;
           byte zone;
           // Because lastTile was just set to tile, this raises drawnHeight to the new zone and
           // never lowers it. Level 1 on zone 3 becomes 3; level 3 on zone 1 stays 3.
           if (this.drawnHeight <= (zone = TileMap.getTileHeight(super.tileY, super.tileX))) {
               this.drawnHeight = TileMap.getTileHeight(super.lastTileY, super.lastTileX);
           }
       }
       advanceFrame();
       TileMap.setOccupied(super.tileY, super.tileX, true);
    }
    
    //--- 绘制图形
    public final void render(Graphics g) {
        super.render(g);
        int iconBase;
        if (this.owner.faction == 0) {
            iconBase = 16;
        } else {
            iconBase = 19;
        }

        // Icons start 15 pixels left of screenX and step 7 pixels apart; trailCount 3 gives
        // offsets -15, -8 and -1.
        for (int ii = 0; ii < this.trailCount; ++ii) {
            GameScreen.imageBank.drawItem(g, iconBase + 800 + GameScreen.frameCounter % 3, this.screenX() - 15 + ii * 7, this.screenY() - this.hitHeight + GameScreen.fontHeight - 1, 0);
        }

    }

    //--- 在尾部压入一个点
    private void pushTrailPoint(int x, int y, int dir) {
        for (int ii = 0; ii < 3; ++ii) {
            this.trail[ii][0] = this.trail[ii + 1][0];
            this.trail[ii][1] = this.trail[ii + 1][1];
            this.trail[ii][2] = this.trail[ii + 1][2];
        }
        this.trail[3][0] = (short) x;
        this.trail[3][1] = (short) y;
        this.trail[3][2] = (short) dir;
    }
}
