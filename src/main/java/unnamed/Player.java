/*
 * Controls one player character on the map: built from a network record, it takes key and touch
 * input, steps through tiles checked by TileMap and sends position, action and item messages
 * through GameScreen.connection. readFromStream must run first, since it registers the player,
 * marks its tile and creates the Follower used later. Each update picks an input path by
 * touchMode, or by the Hero being in state 11 when touchMode is off, then dispatches on this
 * player's state, with state 100 timing a cast, before super.update ends the frame. Slot actions
 * share canUseItem and cast fields kept on the Hero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class Player extends MapActor {

    /**
     * Selects the full input path in update, onTouch and the slot actions; readFromStream copies
     * it from the viewed player with the same id.
     */
    boolean touchMode;
    boolean locked;
    /** The tile last reported to the server. */
    private short reportTileX;
    private short reportTileY;
    private byte moveDirection;       // 按方向键得到的移动方向
    /**
     * Offset applied by the latest stepToward, zero when every candidate was blocked.
     */
    public int stepX;              // 单步移动距离
    public int stepY;
    /**
     * Absolute time before which interactWithTarget sends no further attack.
     */
    private long cooldownUntil;        // 攻击冷却结束时间
    /**
     * Set when the record is read, so the first position report waits at least a second.
     */
    private long lastUpdateTime = 0;     // 上次发送位置的时间戳
    public boolean engaged;             // 正在攻击
    private static short cooldownMillis = 3000;     // 攻击间隔（毫秒）
    Follower follower;          // 跟随物
    /**
     * Row of the last touch, reset to -1 by onIdle; onEvent measures drags from it.
     */
    private int touchY;

    public Player() {
        super();
        super.type = 3;
    }

    //--- 加载玩家状态
    public final void readFromStream(DataInputStream stream) {
        String text;

        try {
            lastUpdateTime = BaseCanvas.currentTime;
            super.id = stream.readLong();
            super.spriteId = 1002;
            // A player whose id is already on the map is kept as it is; this copy returns without
            // reading the rest of the record and is never added.
            if (ObjectManager.findObjectById(super.id) != null) {
                return;
            }

            // 与待显示的视图对应时接管其触控模式
            if (GameScreen.instance.viewedPlayer != null && GameScreen.instance.viewedPlayer.id == super.id) {
                touchMode = GameScreen.instance.viewedPlayer.touchMode;
                GameScreen.instance.setCurrentView(this);
            }

            // 读取2个坐标
            if (TileMap.renderMode == 0) {
                super.x = stream.readInt();
                super.y = stream.readInt();
            } else if (TileMap.renderMode == 1) {
                super.originX = stream.readInt();
                super.originY = stream.readInt();
                super.x = computeScreenX(super.originX);
                super.y = computeScreenY(super.originY);
            }

            super.solid = stream.readByte() == 1;
            super.faction = stream.readByte();
            super.speed = stream.readShort();
            super.label = stream.readUTF();
            stream.readShort();				// 读取后丢弃
            super.hp = stream.readInt();
            super.mp = stream.readInt();
            super.maxHp = stream.readInt();
            super.maxMp = stream.readInt();
            super.stepSize[0] = stream.readByte();
            // The half step feeds the vertical retry in stepToward; a full step of 8 gives 4.
            super.stepSize[1] = (byte) (super.stepSize[0] >> 1);

            //  计算瓦片坐标
            super.tileY = super.lastTileY = super.anchorY = TileMap.screenToMapX(super.x, super.y);
            // The report baseline starts at the loaded tile, so update reports nothing until the
            // player leaves it.
            reportTileY = super.tileY;
            super.tileX = super.lastTileX = super.anchorX = TileMap.screenToMapY(super.x, super.y);
            reportTileX = super.tileX;

            // 加入对象管理器, 并设置初始状态
            ObjectManager.addObject(this);
            setDirection((byte) 1);
            if (super.spriteId == 1002) {
                // A null or empty appearance reuses the Hero's. Any other text is its own appearance row.
                if ((text = stream.readUTF()) == null || text.equals("")) {
                    super.paramIds = Hero.getInstance().paramIds;
                    super.hitHeight = (short) (MapActor.frameHeight(0, super.paramIds) + GameScreen.fontHeight);
                } else {
                    super.paramIds = DataLoader.loadSpriteRow(text);
                    super.hitHeight = 80 - 15;
                }
                super.visible = true;
            }
            setAnim((byte) 0);
            MapActor.loadData();
            TileMap.setOccupied(super.tileY, super.tileX, true);
            // Created last because the Follower constructor reads this player's position, facing
            // and step size.
            this.follower = new Follower(this);
            
        } catch (IOException e) {
            // a record cut short leaves no half-built player on the map
            ObjectManager.removeObject(this);
        }
    }

    // 设置跟随物显示的数量
    public final void setFollowerStep(byte count) {
        // Needs the follower that readFromStream creates.
        this.follower.trailCount = count;
    }

    //--- 逻辑更新
    public final void update() {		
        if (touchMode) {

            // 根据状态处理交互逻辑
            switch (super.state) {
                // These states take input. The report runs first, at most once per 1000 ms and
                // only when the tile differs from the last report: after a report at 5000 and a
                // tile change at 5400, the next goes at the first update at or after 6000.
                case 0, 1, 7, 8, 10, 17 -> {
                    if (BaseCanvas.currentTime - lastUpdateTime >= 1000L
                            && (reportTileX != this.tileX || reportTileY != super.tileY)) {
                        reportTileX = this.tileX;
                        reportTileY = super.tileY;
                        GameScreen.connection.send(352321537, null);
                        lastUpdateTime = BaseCanvas.currentTime;
                    }

                    // 无弹窗时并且界面稳定时采用快捷键
                    if (GameScreen.instance.getActiveForm() == null && GameScreen.instance.isInputReady() && this.canAct()) {

                        // 方向键：移动一步
                        if ((this.moveDirection = findReachableKey(Hero.directionKeys, (byte) 10)) != -1) {
                            this.stepToward(this.moveDirection);
                        } // 快捷键
                        else if ((Hero.getInstance().slotIndex = findReachableKey(Hero.slotKeys, (byte) 1)) != -1) {
                            this.runMenuAction(Hero.getInstance().slotIndex);
                        } // 与目标交互
                        else if (GameScreen.instance.wasPressed((byte) 14)) {
                            this.interactWithTarget();
                        } // 选择下一个目标
                        else if (GameScreen.instance.wasPressed((byte) 16)) {
                            ObjectManager.selectNextTarget();
                            if (this != ObjectManager.target) {
                                MapActor.face(this, ObjectManager.target);
                            }
                            GameScreen.instance.clearKeys();
                        } // 目标菜单
                        else if (GameScreen.instance.wasPressed((byte) 17)) {
                            this.showFriendMenu();
                        } // 打开菜单
                        else if (GameScreen.instance.wasPressed((byte) 0)) {
                            Hero.getInstance().barOpen = true;
                        }

                        // 没有目标或目标是自己时取消攻击
                        if (ObjectManager.target == null || ObjectManager.target == this) {
                            this.engaged = false;
                            this.seeking = false;
                        } // 攻击状态下继续攻击
                        else if (this.engaged) {
                            this.interactWithTarget();
                        } 
                    } 

                    // 站在特定格子上时通知服务器
                    if (super.animState == 9 && Hero.isAtExit(this.tileX, super.tileY) && GameScreen.connectType == 0) {
                        this.setAnim((byte) 0);
                        GameScreen.setSubState((byte) 1);
                        GameScreen.connection.send(352321550, null);
                    }
                }
                case 100 -> {
                    // 施法状态：检测动作完成或打断
                    if (BaseCanvas.currentTime - Hero.getInstance().castStartTime >= Hero.getInstance().castDuration) {
                        Hero.getInstance().applySlot(Hero.getInstance().pendingPage, Hero.getInstance().pendingSlot);
                        this.setState((byte) 0);
                    }

                    // 施法期间的任何操作都会取消施法
                    byte slot;
                    if ((this.moveDirection = findReachableKey(Hero.directionKeys, (byte) 10)) != -1) {
                        this.stepToward(this.moveDirection);
                        Hero.getInstance().endCast();
                    } else if (GameScreen.instance.wasPressed((byte) 14)) {
                        this.interactWithTarget();
                        Hero.getInstance().endCast();
                    } else if (GameScreen.instance.wasPressed((byte) 16)) {
                        ObjectManager.selectNextTarget();
                        Hero.getInstance().endCast();
                    } else if ((slot = findReachableKey(Hero.slotKeys, (byte) 1)) != -1) {
                        Hero.getInstance().endCast();
                        this.runMenuAction(slot);
                    }
                    // 目标不存在或不满足条件时取消施法
                    if (ObjectManager.target != null) {
                        if (!Hero.canUse(Hero.getInstance().pendingCastType, Hero.getInstance().pendingCastParam)) {
                            Hero.getInstance().endCast();
                        }
                    } else {
                        Hero.getInstance().endCast();
                    }
                    // stopMoving runs on every update in state 100, whichever branch ran above.
                    this.stopMoving();
                }
                default -> {
                    // Any other state only stops movement.
                    this.stopMoving();
                }
            }

        } else if (Hero.getInstance().state == 11) {
            switch (super.state) {
                case 0, 1, 7, 8, 10, 17 -> {
                    // Input is also accepted while the form keyed "sm" is open.
                    if ((GameScreen.instance.getActiveForm() == null 
                            || "sm".equals(GameScreen.instance.getActiveForm().key))
                            && GameScreen.instance.isInputReady() && super.active) {
                        if ((Hero.getInstance().slotIndex = findReachableKey(Hero.slotKeys, (byte) 1)) != -1) {
                            this.runSecondaryMenuAction(Hero.getInstance().slotIndex);
                        } else if (GameScreen.instance.wasPressed((byte) 0)) {
                            Hero.getInstance().barOpen = true;
                        } else if (GameScreen.instance.wasPressed((byte) 16)) {
                            ObjectManager.selectNextTarget();
                            if (this != ObjectManager.target) {
                                MapActor.face(this, ObjectManager.target);
                            }
                            GameScreen.instance.clearKeys();
                        } else if (GameScreen.instance.wasPressed((byte) 14)) {
                            // Key 14 here only drops the target when the target is this player.
                            if (this == ObjectManager.target) {
                                ObjectManager.updateTarget(false);
                            }
                            GameScreen.instance.clearKeys();
                        }
                    }
                }
                // Same cast timing as in touch mode, but only target cycling and slot keys can end
                // the cast.
                case 100 -> {
                    if (BaseCanvas.currentTime - Hero.getInstance().castStartTime >= Hero.getInstance().castDuration) {
                            Hero.getInstance().applySlot(Hero.getInstance().pendingPage, Hero.getInstance().pendingSlot);
                            this.setState((byte) 0);
                    }

                    byte slot;
                    if (GameScreen.instance.wasPressed((byte) 16)) {
                        ObjectManager.selectNextTarget();
                        Hero.getInstance().endCast();
                    } else if ((slot = findReachableKey(Hero.slotKeys, (byte) 1)) != -1) {
                        Hero.getInstance().endCast();
                        this.runSecondaryMenuAction(slot);
                    }
                    if (ObjectManager.target != null) {
                        if (!Hero.canUse(Hero.getInstance().pendingCastType, Hero.getInstance().pendingCastParam)) {
                            Hero.getInstance().endCast();
                        }
                    } else {
                        Hero.getInstance().endCast();
                    }
                    this.stopMoving();
                }
                default -> {
                }
            }
        }

        // 调用父类更新逻辑
        super.update();
    }

    // 查找按下的键，返回键值减去偏移，无则返回 -1
    private static byte findReachableKey(byte[] keyIds, byte offset) {
        // Returns on the first pressed key in array order, so earlier entries win when several are
        // pressed. With offset 10, key id 12 gives 2.
        int length = keyIds.length;
        for (int i = 0; i < length; ++i) {
            if (GameScreen.instance.wasPressed(keyIds[i])) {
                return (byte) (keyIds[i] - offset);
            }
        }
        return -1;
    }

    //--- 向指定方向移动一步
    private void stepToward(byte dir) {
        // A manual step cancels any attack or chase.
        this.engaged = false;
        this.seeking = false;
        this.setDirection(dir);
        this.setAnim((byte) 9);
        int found = 0;

        // 依次尝试三个候选偏移
        int idx;
        // Each direction has three candidate offsets in Hero.neighbourOffsets, tried in order with
        // both axes scaled by the full step; the first that canMoveAt accepts is used.
        for (idx = 0; idx < 3; ++idx) {
            if (TileMap.canMoveAt(super.x + Hero.neighbourOffsets[dir][idx][0] * super.stepSize[0],
                    super.y + Hero.neighbourOffsets[dir][idx][1] * super.stepSize[0], super.tileY, super.tileX)) {
                found = 1;
                this.stepX = Hero.neighbourOffsets[dir][idx][0] * super.stepSize[0];
                this.stepY = Hero.neighbourOffsets[dir][idx][1] * super.stepSize[0];
                break;
            }
        }

        // 纵向改用半步再试
        if (found == 0) {
            // The retry keeps the full horizontal step but uses the half vertical one. With steps
            // 8 and 4 and offset (1, -1), the tries are (+8, -8) and then (+8, -4).
            for (idx = 0; idx < 3; ++idx) {
                if (TileMap.canMoveAt(super.x + Hero.neighbourOffsets[dir][idx][0] * super.stepSize[0],
                        super.y + Hero.neighbourOffsets[dir][idx][1] * super.stepSize[1], super.tileY, super.tileX)) {
                    found = 1;
                    this.stepX = Hero.neighbourOffsets[dir][idx][0] * super.stepSize[0];
                    this.stepY = Hero.neighbourOffsets[dir][idx][1] * super.stepSize[1];
                    break;
                }
            }
        }
        // 完全阻挡时停止
        if (found == 0) {
            this.stepY = 0;
            this.stepX = 0;
        }

        // 更新坐标
        super.x += this.stepX;
        super.y += this.stepY;
        super.originX += this.stepX;
        super.originY += this.stepY;
        super.anchorX = super.tileX = TileMap.screenToMapY(super.x, super.y);
        super.anchorY = super.tileY = TileMap.screenToMapX(super.x, super.y);
    }

    //--- 对非敌对目标弹出菜单
    private boolean showFriendMenu() {
        // Returns true for any non-solid target other than this player, ending the interaction
        // without an attack: type 2 gets no menu, while types 0 and 3 load their menu form. Solid,
        // missing or self targets return false, and callers then go on to attack or move.
        this.stopMoving();
        GameScreen.instance.clearKeys();
        if (ObjectManager.target != null && ObjectManager.target != this) {
            MapActor.face(this, ObjectManager.target);
            if (!ObjectManager.target.solid) {
                if (ObjectManager.target.type == 2) {
                    this.engaged = false;
                    this.seeking = false;
                    return true;
                } else {
                    String menuXml = "";
                    if (ObjectManager.target.type == 0) {
                        menuXml = DataLoader.readTextResource("/xml/leftMenu4.xml");
                    } else if (ObjectManager.target.type == 3) {
                        menuXml = DataLoader.readTextResource("/xml/leftMenu5.xml");
                    }
                    // The "$id" placeholder becomes the target's id in decimal.
                    String xml = SpriteRenderer.replaceAll(menuXml, "$id", Long.toString(ObjectManager.target.id));
                    InputStream stream = SpriteRenderer.toUtfStream(xml);
                    GameScreen.instance.loadForm(stream);
                    this.engaged = false;
                    this.seeking = false;
                    return true;
                }
            }
        }

        return false;
    }

    //--- 目标交互
    private void interactWithTarget() {
        // Loot comes first: when Hero.tryLoot handles it, nothing else happens. A self-target is
        // then cleared, and a non-solid target is passed to showFriendMenu.
        if (!Hero.tryLoot(this)) {
            if (this == ObjectManager.target) {
                ObjectManager.updateTarget(false);
            } else if (!this.showFriendMenu()) {
                // The follower's animation is set on every call that gets this far, whether or not
                // an attack follows.
                this.follower.setAnim((byte) 2);
                // Attacking needs a solid target other than this player and a lapsed cooldown; the
                // test is strict, so after an attack at 10000 ms the next can go only after 13000.
                if (ObjectManager.target != null && ObjectManager.target != this && ObjectManager.target.solid && this.cooldownUntil < BaseCanvas.currentTime) {
                    // Inside Hero.viewRadius the player faces the target, sends the message,
                    // starts the cooldown and shows effect 75 on the target.
                    if (ObjectManager.isInRange(ObjectManager.target, Hero.viewRadius)) {
                        MapActor.face(this, ObjectManager.target);
                        GameScreen.connection.send(352321538, null);
                        this.cooldownUntil = BaseCanvas.currentTime + cooldownMillis;
                        SkillEffects.addEffectAt(ObjectManager.target, 75, true);
                        this.engaged = true;
                        this.seeking = false;
                    } else {
                        this.engaged = false;
                        this.seeking = true;
                        // An out-of-range target is chased. seeking marks the chase, and a later
                        // call attacks once the target is in range.
                        this.setDestination(ObjectManager.target.tileX, ObjectManager.target.tileY, true);
                    }
                }

            }
        }
    }

    //--- 触屏点击 
    public final void onTouch(int touchx, int touchy) {

        // Kept for onEvent, which opens the bar when a touch near the bottom edge is dragged
        // downward.
        this.touchY = touchy;
        // Touches are ignored while a form is open, input is not ready, or canAct refuses.
        if (GameScreen.instance.getActiveForm() == null && GameScreen.instance.isInputReady() && this.canAct()) {

            if (Config.touchEnabled) {
                if (GameScreen.instance.isMenuOpen()) {
                    // 判断是否点击环形菜单
                    int dx, dy;
                    // Ring entries are placed relative to the bottom-right corner; a touch hits
                    // when DataLoader.distance of the squared offset is below 20. The first hit
                    // runs the slot action for the current mode and ends the touch.
                    for (int ii = 0; ii < Hero.spellPositions.length; ++ii) {
                        dx = touchx - (BaseCanvas.screenWidth - Hero.spellPositions[ii][0]);
                        dy = touchy - (BaseCanvas.screenHeight - Hero.spellPositions[ii][1]);
                        if (DataLoader.distance(dx * dx + dy * dy) < 20) {
                            Hero.getInstance().slotIndex = (byte) ii;
                            if (this.touchMode) {
                                this.runMenuAction(Hero.getInstance().slotIndex);
                            } else {
                                this.runSecondaryMenuAction(Hero.getInstance().slotIndex);
                            }
                            return;
                        }
                    }

                    // 判断是否点击底部菜单
                    for (int ii = 0; ii < Hero.menuPositions.length; ++ii) {
                        dx = touchx - (BaseCanvas.screenWidth - Hero.menuPositions[ii][0]);
                        dy = touchy - (BaseCanvas.screenHeight - Hero.menuPositions[ii][1]);
                        if (DataLoader.distance(dx * dx + dy * dy) < 20) {
                            if (ii == 0) {
                                GameScreen.instance.setMenuVisible(false);
                                GameScreen.instance.onCommand(null, GameScreen.instance.loginMode == 1 ? "r:100000A" : "r:E000000:root");
                            } else if (ii == 1) {
                                GameScreen.instance.setMenuVisible(false);
                                GameScreen.connection.send(100663296, null);
                                if (Hero.getInstance().flagged) {
                                    GameScreen.connection.send(100663297, "0:0");
                                    Hero.getInstance().flagged = false;
                                }
                                GameScreen.instance.clearKeys();
                            } else if (ii == 2) {
                                GameScreen.instance.setMenuVisible(false);
                                GameScreen.instance.onCommand(null, "r:07000007");
                            } else if (ii == 3) {
                                GameScreen.instance.setMenuVisible(false);
                                GameScreen.connection.send(50331658, null);
                                GameScreen.instance.hasPopup = false;
                                GameScreen.instance.clearKeys();
                            } else if (ii == 4) {
                                Hero.getInstance().barOpen = true;
                            }

                            return;
                        }
                    }
                }
            } // 判断底部栏
            else if (touchy > BaseCanvas.screenHeight - 20 && touchy < BaseCanvas.screenHeight - 2 && touchx > GameScreen.hotbarMargin / 2 && touchx < BaseCanvas.screenWidth - GameScreen.hotbarMargin / 2) {
                // The slot index is the cell the touch falls in. For example, with hotbarMargin 40,
                // slotSize 20 and slotGap 4, touchx 70 gives (70 - 20) / 24 = 2.
                Hero.getInstance().slotIndex = (byte) ((touchx - GameScreen.hotbarMargin / 2) / (GameScreen.slotSize + GameScreen.slotGap));
                if (this.touchMode) {
                    this.runMenuAction(Hero.getInstance().slotIndex);
                } else {
                    this.runSecondaryMenuAction(Hero.getInstance().slotIndex);
                }
            }

            // The map area ends 5 pixels above mapHeight.
            if (touchy <= TileMap.mapHeight - 5) {
                // Without touch support, a touch inside GameScreen's hit rectangle sends a message
                // and clears the popup instead of acting on the map.
                if (!Config.touchEnabled && touchy >= GameScreen.instance.hitY
                        && touchy <= GameScreen.instance.hitY + GameScreen.instance.hitH
                        && touchx >= GameScreen.instance.hitX
                        && touchx <= GameScreen.instance.hitX + GameScreen.instance.hitW) {
                    GameScreen.connection.send(50331658, null);
                    GameScreen.instance.hasPopup = false;
                } else {
                    int packed;
                    if (this.touchMode) {
                        this.engaged = false;
                        this.seeking = false;
                        // The touch is shifted by the scroll offset into map pixels. findBestTile
                        // returns the column in the high 16 bits and the row in the low 16 bits.
                        packed = TileMap.findBestTile(touchx + TileMap.cameraX, touchy + TileMap.cameraY);
                        short col = (short) (packed >> 16);
                        short row = (short) packed;
                        // The tapped tile is passed as (row, col), the argument order findObjectAt
                        // and setDestination take.
                        GameObject hit = ObjectManager.findObjectAt(row, col);
                        if (hit != null) {
                            if (hit == ObjectManager.target) {
                                if (this.showFriendMenu()) {
                                    return;
                                }
                                // When canReach(2) fails, the player walks to the tile two rows
                                // and one column from the tapped one instead of interacting.
                                if (Hero.getInstance().canReach((byte) 2)) {
                                    this.interactWithTarget();
                                } else {
                                    this.setDestination((short) (row + 2), (short) (col + 1), true);
                                }
                            } else if (hit.type != 1) {
                                // Only objects within attackRange can be selected by tap. Type 1
                                // objects are never selected.
                                if (ObjectManager.isInRange((MapActor) hit, ObjectManager.attackRange)) {
                                    ObjectManager.setTarget((MapActor) hit, true);
                                    MapActor.face(this, (MapActor) hit);
                                }

                            }
                        } else {
                            // An empty tile starts a walk there and marks the tapped map point
                            // with effect 102.
                            this.setDestination(row, col, true);
                            SkillEffects.addEffect(touchx + TileMap.cameraX, touchy + TileMap.cameraY, 102, true);
                        }
                    } else {
                        // Without touchMode a tap only selects a new target within attackRange; it
                        // neither faces it nor walks, and tapping the current target does nothing.
                        this.engaged = false;
                        this.seeking = false;
                        packed = TileMap.findBestTile(touchx + TileMap.cameraX, touchy + TileMap.cameraY);
                        short col = (short) (packed >> 16);
                        short row = (short) packed;
                        GameObject hit = ObjectManager.findObjectAt(row, col);
                        if (hit != null && hit != ObjectManager.target) {
                            if (hit.type != 1) {
                                if (ObjectManager.isInRange((MapActor) hit, ObjectManager.attackRange)) {
                                    ObjectManager.setTarget((MapActor) hit, true);
                                }

                            }
                        }
                    }
                }
            }

        }
    }

    //--- 执行快捷键动作
    private void runMenuAction(byte slotIndex) {
        // Slot codes hold an action type in field 0 and a parameter in field 1: "2" is a built-in
        // command number, "1" an item. A non-numeric command parameter makes Short.parseShort
        // throw NumberFormatException out of this method.
        String itemStr = Hero.getInstance().slotCodes[Hero.getInstance().pageIndex][slotIndex];
        String action = SpriteRenderer.getField(itemStr, 0);
        String param = SpriteRenderer.getField(itemStr, 1);
        if (action.equals("2")) {   // 内置命令
            short cmd;
            switch (cmd = Short.parseShort(param)) {
                case 58 -> {
                    // Cycles the display mode 0, 1, 2 and back to 0, resetting debugLevel and
                    // logging the mode's icon.
                    GameObject.displayMode = (byte) ((GameObject.displayMode + 1) % 3);
                    GameObject.debugLevel = 0;
                    GameScreen.addLog(DataLoader.modeIcons[1][GameObject.displayMode], 4);
                }
                case 59 ->
                    this.interactWithTarget();
                case 63 ->
                    {
                        GameScreen.instance.openInventory();
                        GameScreen.instance.clearKeys();
                    }
                case 64 ->
                    {
                        GameScreen.instance.setMenuVisible(false);
                        GameScreen.connection.send(201326595, null);
                        GameScreen.instance.clearKeys();
                    }
                // Commands 65 to 68 map to directions 0 to 3.
                case 65, 66, 67, 68 ->      //  按方向移动一步
                    this.stepToward((byte) (cmd - 65));
                case 73 ->
                    {
                        GameScreen.instance.setMenuVisible(false);
                        GameScreen.connection.send(352321536, null);
                        GameScreen.instance.clearKeys();
                    }
                case 79 ->
                    {
                        GameScreen.instance.setMenuVisible(false);
                        GameScreen.connection.send(50331658, null);
                        GameScreen.instance.hasPopup = false;
                        GameScreen.instance.clearKeys();
                    }
                default -> {
                }
            }
        } // 物品动作
        else if (action.equals("1") && this.canUseItem(slotIndex)) {
            if (Hero.getInstance().castDuration == 0L) {        // 立即生效
                GameScreen.connection.send(117440516, null);
                Hero.getInstance().applySlot(Hero.getInstance().pageIndex, slotIndex);
                Hero.getInstance().endCast();
            } else {                        // 需要读条
                Hero.getInstance().pendingPage = Hero.getInstance().pageIndex;
                Hero.getInstance().pendingSlot = slotIndex;
                Hero.getInstance().castStartTime = BaseCanvas.currentTime;
                this.setState((byte) 100);
                GameScreen.connection.send(117440516, null);
            }
            GameScreen.instance.clearKeys();
        }
    }

    //--- 绘制角色和施法读条
    public final void render(Graphics g) {
        int screenX = this.screenX();
        int screenY = this.screenY();

        // 施法中绘制读条扇形
        if (this.state == 100) {
            g.setColor(71, 153, 243);
            g.fillArc(screenX - 32, screenY - 20, 64, 40, 180, (int) ((BaseCanvas.currentTime - Hero.getInstance().castStartTime)
                    * (380000L / Hero.getInstance().castDuration) / 1000L));
        }

        super.render(g);
    }

    //--- 检查物品使用条件
    private boolean canUseItem(byte slotIndex) {
        String type, value;
        // Only type "1" slots whose item Hero.findItem finds qualify. The item must be learned,
        // its slot ready time reached, its weapon requirement -1 or equal to defaultState, its
        // mana cost covered, its cast type and parameter accepted by Hero.canUse and its kind
        // reachable.
        if ((type = SpriteRenderer.getField(Hero.getInstance().slotCodes[Hero.getInstance().pageIndex][slotIndex], 0)).equals("1")) {
            ItemData item;
            if ((item = Hero.findItem(value = SpriteRenderer.getField(Hero.getInstance().slotCodes[Hero.getInstance().pageIndex][slotIndex], 1))) == null) {
                return false;
            } else if (item.learnedLevel > 0 && Hero.getInstance().slotReadyTimes[Hero.getInstance().pageIndex][slotIndex] <= BaseCanvas.currentTime && (item.requiredWeapon == -1 || this.defaultState == item.requiredWeapon) && Hero.getInstance().mp >= item.manaCost() && Hero.canUse(item.castType, item.castParam) && Hero.getInstance().canReach(item.kind)) {
                // Cast fields are written only on success, with seconds turned into ms:
                // castSeconds 2 gives 2000.
                Hero.getInstance().castDuration = item.castSeconds * 1000;
                Hero.getInstance().pendingCastType = item.castType;
                Hero.getInstance().pendingCastParam = item.castParam;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    //--- 非触控模式下的快捷键动作
    private void runSecondaryMenuAction(byte slotIndex) {
        // Same slot layout and item handling as runMenuAction, but only commands 58, 63, 73 and 79
        // are honoured; others, such as the interact and step commands, do nothing here.
        String itemInfo = Hero.getInstance().slotCodes[Hero.getInstance().pageIndex][slotIndex];
        String actionType = SpriteRenderer.getField(itemInfo, 0);
        String actionValue = SpriteRenderer.getField(itemInfo, 1);

        if (actionType.equals("2")) {
            short cmdIndex = Short.parseShort(actionValue);
            switch (cmdIndex) {
                case 58 -> {        //  切换显示模式
                    GameObject.displayMode = (byte) ((GameObject.displayMode + 1) % 3);
                    GameObject.debugLevel = 0;
                    GameScreen.addLog(DataLoader.modeIcons[1][GameObject.displayMode], 4);
                }
                case 63 -> {        //  打开物品栏
                    GameScreen.instance.openInventory();
                    GameScreen.instance.clearKeys();
                }
                case 73 -> {
                    GameScreen.instance.setMenuVisible(false);
                    GameScreen.connection.send(352321536, null);
                    GameScreen.instance.clearKeys();
                }
                case 79 -> {
                    GameScreen.instance.setMenuVisible(false);
                    GameScreen.connection.send(50331658, null);
                    GameScreen.instance.hasPopup = false;
                    GameScreen.instance.clearKeys();
                }
                default -> {
                }
            }
        } else if (actionType.equals("1") && this.canUseItem(slotIndex)) {
            if (Hero.getInstance().castDuration == 0L) {        // 立即生效
                GameScreen.connection.send(117440516, null);
                Hero.getInstance().applySlot(Hero.getInstance().pageIndex, slotIndex);
                Hero.getInstance().endCast();
            } else {                        // 需要读条
                Hero.getInstance().pendingPage = Hero.getInstance().pageIndex;
                Hero.getInstance().pendingSlot = slotIndex;
                Hero.getInstance().castStartTime = BaseCanvas.currentTime;
                this.setState((byte) 100);
                GameScreen.connection.send(117440516, null);
            }
            GameScreen.instance.clearKeys();
        }
    }

    //--- 是否可以行动
    private boolean canAct() {
        // An inactive player, or one in states 2 to 6, cannot act; every other state can.
        if (!super.active) {
            return false;
        } else {
            return super.state == 3 || super.state == 4 || super.state == 5 || super.state == 6
                    || super.state == 2 ? false : true;
        }
    }

    // 清除触摸坐标
    public final void onIdle() {
        // -1 fails onEvent's bottom-edge test on any screen taller than 34 pixels, so a drag needs
        // a fresh touch.
        this.touchY = -1;
    }

    // 从屏幕底部向下拖动时打开菜单
    public final void onEvent(int y) {
        // Opens the bar when the touch began in the bottom 35 pixels and has moved down more than
        // 6. With screenHeight 320, a touch at 300 dragged to 310 qualifies.
        if (this.touchY > BaseCanvas.screenHeight - 35 && y - this.touchY > 6) {
            Hero.getInstance().barOpen = true;
        }

    }
}
