/*
 * A follower that trails a leader actor. The constructor reads its header, finds the leader
 * through ObjectManager, links itself as the leader's mapFollower, seeds a ten-point trail behind
 * it and resolves its sprite. Each update either replays the trail one point per call or walks
 * toward the actor set by startFollowing. When that walk ends with the leader as target, it
 * rebuilds the trail behind the leader. The tile it occupies is freed and re-marked as it moves.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class MapFollower extends MapNpc {
    /**
     * Rows hold x, y and direction. Index 0 is the oldest point, the one the follower moves to
     * next, and index 9 is the newest.
     */
    private short[][] trail = new short[10][3];

    public long followId;
    MapActor leader; // 要跟随的目标
    /**
     * Either the leader or the actor passed to startFollowing; update rebuilds the trail only when
     * it is the leader.
     */
    private MapActor currentTarget; // 当前跟随目标
    private int textColor = 22014;

    public String[] levelUpText = new String[]{"升级了！"};
    private boolean returning = true;
    public boolean showLevelUp;

    public MapFollower(DataInputStream in) {
        try {
            followId = in.readLong();
            speed = in.readShort();
            label = in.readUTF();
            spriteId = in.readShort();
            if ((GameScreen.loadFlag == 1 || GameScreen.loadFlag == 0) && spriteId >= 79 && spriteId < 94) {
                spriteId = 74;
            }
            textColor = in.readInt();

            type = 9; // 设置地图对象类型

            currentTarget =  leader = (MapActor)ObjectManager.findObjectById(followId);
            // With no registered object for followId the constructor stops here, with no trail, no
            // placement and no sprite.
            if(leader == null) {
                return;
            }

            leader.mapFollower = this;

            // 按队长朝向在其身后填充轨迹
            if(leader.direction == 0) {
                // Pushing from i = 9 down to 0 leaves the farthest point in trail[0] and the
                // leader's own spot in trail[9]. For direction 0 with stepSize[1] = 2, trail[0] is
                // 18 px below the leader.
                for (int i = 9; i >= 0; i--) {
                    pushTrail(leader.x, leader.y + i * stepSize[1], 0);
                }
            }
            if(leader.direction == 1) {
                for (int i = 9; i >= 0; i--) {
                    pushTrail(leader.x, leader.y - i * stepSize[1], 1);
                }
            }
            if(leader.direction == 2) {
                for (int i = 9; i >= 0; i--) {
                    pushTrail(leader.x + i * stepSize[0], leader.y, 2);
                }
            }
            if(leader.direction == 3) {
                for (int i = 9; i >= 0; i--) {
                    pushTrail(leader.x - i * stepSize[0], leader.y, 3);
                }
            }
            // The follower is always placed in screen state 4, and otherwise only when its leader
            // is not the hero. An unplaced follower is not registered with ObjectManager here.
            if(GameScreen.screenState == 4) {
                placeAtTrail();
            } else {
                if (leader.id != Hero.getInstance().id) {
                    placeAtTrail();
                }
            }
            spriteId = MapNpc.normalizeId(spriteId);
            if (spriteId < 1000) {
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
                hitHeight = (short) (npcFrameHeight(((short[]) motionsFor(spriteId).elementAt(((short[]) sortTable1.elementAt(spriteId))[0]))[0], spriteId) + GameScreen.fontHeight);
            } else {
                // Ids of 1000 and up carry one more string, so how much is read depends on the id.
                // A non-empty name loads that row with a fixed height of 65.
                String resource = in.readUTF();

                if(resource == null || resource.equals("")) {
                    pickSprite(spriteId);
                    hitHeight = (short) (frameHeight(0, paramIds) + GameScreen.fontHeight);
                } else {
                    loadSpriteFromName(spriteId, resource);
                    hitHeight = 65;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把队员放在队长身后轨迹的起点
     */
    public final void placeAtTrail() {
        // The oldest trail point becomes the current, anchor and last tile at once, so the first
        // update sees no tile change.
        moveTo(trail[0][0], trail[0][1]);

        tileY = anchorY = lastTileY = TileMap.screenToMapX(trail[0][0], trail[0][1]);
        tileX = anchorX = lastTileX = TileMap.screenToMapY(trail[0][0], trail[0][1]);
        setDirection(leader.direction);
        stepSize[0] = 4;
        stepSize[1] = 4;
        ObjectManager.addObject(this);
        TileMap.setOccupied(tileY, tileX, true);
    }

    /**
     * 从数据流读取
     */
    public final void readHeader(DataInputStream in) {
        try {
            followId = in.readLong();
            speed = in.readShort();
            label = in.readUTF();
            spriteId = in.readShort();
            textColor = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void pushTrail(int x, int y, int direction) {
        for (int i = 0; i < 9; i++) {
            trail[i][0] = trail[i + 1][0];
            trail[i][1] = trail[i + 1][1];
            trail[i][2] = trail[i + 1][2];
        }
        trail[9][0] = (short) x;
        trail[9][1] = (short) y;
        trail[9][2] = (short) direction;
    }

    /**
     * 开始向指定目标移动
     */
    public final void startFollowing(MapActor target) {
        currentTarget = target;
        // Aims two rows above the target: a target at column 5, row 8 gives column 5, row 6.
        setDestination(currentTarget.tileX, (short) (currentTarget.tileY - 2), true);
        setAnim((byte) 1);
        returning = false;
    }

    public final void update() {
        if(returning) {
            // A point pushed now reaches trail[0] after nine more pushes and is moved to on the
            // tenth following update. The follower therefore lags its target by ten updates, 10 px
            // up and to the left.
            moveTo(trail[0][0], trail[0][1]);
            setDirection((byte) trail[0][2]);
            pushTrail(currentTarget.x - 10, currentTarget.y - 10, currentTarget.direction);
        } else {
            think((byte) 0);
        }
        if (animState == 0) {
            // With the leader as target, ten copies of its offset position fill the trail, so the
            // follower stands there and then replays as usual. With any other target it switches
            // to animation 2 and keeps facing that target.
            if (currentTarget == leader) {
                returning = true;
                for (int i = 9; i >= 0; i--) {
                    pushTrail(leader.x - 10, leader.y - 10, currentTarget.direction);
                }
                setAnim((byte) 1);
            } else {
                setAnim((byte) 2);
            }
        } else if (animState == 2) {
            face(this, currentTarget);
        }
        setTile(TileMap.screenToMapY(this.x, this.y), TileMap.screenToMapX(this.x, this.y));
        if (tileY != lastTileY || tileX != lastTileX) {
            TileMap.setOccupied(lastTileY, lastTileX, false);
            lastTileY = tileY;
            lastTileX = tileX;
            byte zone = TileMap.getTileHeight(tileY, tileX);
            // lastTile already equals the new tile here, so drawnHeight rises to this tile's height.
            if (drawnHeight <= zone) {
                drawnHeight = TileMap.getTileHeight(lastTileY, lastTileX);
            }
        }
        advanceFrame();
        TileMap.setOccupied(tileY, tileX, true);
    }

    public final void render(Graphics g) {
        super.render(g);
        if (GameObject.displayMode == 0) {
            // In display mode 0 every follower shows its label; in other modes only a follower of
            // the hero does.
            DataLoader.drawText(g, label, screenX(), screenY() - hitHeight, 0, textColor, 17);
        } else if (this.followId == Hero.getInstance().id) { // 主角时
            DataLoader.drawText(g, label, screenX(), screenY() - hitHeight, 0, textColor, 17);
        }

        if (showLevelUp) {
            // The bubble is centred above the label: 4 characters at charWidth 12 make it 48 px
            // wide, with its left edge at screenX() − 24.
            Drawing.drawBubble(g, levelUpText, levelUpText[0].length() * TextMetrics.charWidth, GameScreen.fontHeight + 1, screenX() - (levelUpText[0].length() * TextMetrics.charWidth >> 1), screenY() - hitHeight - GameScreen.fontHeight - 1, (byte) 0);
            if (GameScreen.frameCounter % 10 > 8) {
                showLevelUp = false;
            }
        }
    }
}
