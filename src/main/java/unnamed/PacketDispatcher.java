/*
 * Decodes one server message at a time: the static dispatch method wraps the payload bytes in a
 * DataInputStream and branches on the message id. Each case reads its fields in the exact order
 * the payload lays them out and writes the result into shared static state on Hero, ObjectManager,
 * GameScreen, TileMap, RoleTable, WorldMap and MapActor. Many cases look up a map object by a long
 * id and skip the update when no object has that id. Objects taken off the map can be kept in held
 * lists and later put back by the relist case. Separately, an instance owns a table of ItemData
 * entries: the count constructor allocates it and readEntries fills it from a stream in a fixed
 * field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import main.Data;
import main.GameScreen;
import main.RoleTable;

/**
 * Applies server messages to the game state, selected by message id.
 * An instance holds a table of item entries filled by
 * {@link #readEntries(DataInputStream)}.
 */
public class PacketDispatcher {
    /**
     * Allocated only by the count constructor and filled in place by readEntries, which takes its
     * entry count from this array's length; it stays null after the no-argument constructor.
     */
    public ItemData[] entries;

    /**
     * Leaves entries null, so readEntries needs an instance built with the count constructor.
     */
    public PacketDispatcher() {
    }

    /**
     * Reads happen only inside the branch chosen by packetId, and an id with no case reads
     * nothing. A payload shorter than a case expects ends in an EOFException that propagates to
     * the caller, except for the optional move-mode byte and the ItemData read in the
     * learned-skill case. Because reads are positional, adding or moving a field in any case
     * changes how every later field of that message is read.
     */
    public static void dispatch(int packetId, byte[] payload) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(bis);
        // These locals are declared once because all cases share the switch's single scope. Each
        // case assigns them before it uses them.
        Hero hero;
        MapActor actor;
        long objId;
        int n;
        String slotType;
        String slotId;
        ItemData def;
        switch (packetId) {
            case 0x01001000:
                // Group 1: a message from the login server (a refused login or role name). On the
                // loading screen (a quick start or a chosen role refused) the player goes back to
                // the logon form first, as a lost connection does.
                if (GameScreen.screenState == 3) {
                    GameScreen.instance.resetState((byte) 0);
                }
                GameScreen.instance.showMessage(in.readUTF());
                break;
            case 0x01001002:
                // Group 1: the role being entered is new; its intro plays once its map has loaded.
                GameScreen.instance.introPending = true;
                break;
            case 0x01001001:
                // Group 1: the role list. B n, n x (8 x U roles[i][0..7], B mapId), then B m,
                // m x (6 x U roleClasses[t][0..5]), then the rest of the payload is the role screen's
                // form page.
                n = in.readByte();
                // The count is a signed byte, so a count above 127 reads as negative and the array
                // allocation throws. Each role takes eight UTF strings followed by one map-id
                // byte.
                RoleTable.roles = new String[n][8];
                RoleTable.mapIds = new byte[n];
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < 8; j++) {
                        RoleTable.roles[i][j] = in.readUTF();
                    }
                    RoleTable.mapIds[i] = in.readByte();
                }
                // The second count is read only after all role rows, so the class table follows
                // the role table directly in the payload.
                n = in.readByte();
                RoleTable.roleClasses = new String[n][6];
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < 6; j++) {
                        RoleTable.roleClasses[i][j] = in.readUTF();
                    }
                }
                if (GameScreen.screenState == 3) {
                    // a quick start with no last role to enter: the list stands over the main
                    // menu, where its 返回 leads
                    GameScreen.screenState = 2;
                }
                // loadForm is handed the stream with the tables already consumed, so the form page
                // must come last in the payload.
                GameScreen.instance.loadForm(in);
                break;
            case 0x0E001000:
                // Group 14: an in-game menu page; the whole payload is the form's XML.
                GameScreen.instance.loadForm(in);
                break;
            case 0x12001000:
                // Group 18: a chat line. B channel, I sender id, U sender name, U text; arguments
                // are read left to right.
                Data.addMessage(in.readByte(), in.readInt(), in.readUTF(), in.readUTF(), false);
                break;
            case 50335744:
                // loadSkillLayout is given the hero's id after readFromStream has run, so the
                // layout matches the record just read. After that the view is moved to the hero
                // and input is turned back on.
                Hero.getInstance().readFromStream(in);
                GameScreen.loadSkillLayout(Hero.getInstance().id); // the role's hot-key layout
                GameScreen.instance.setCurrentView(Hero.getInstance());
                GameScreen.instance.setInputEnabled(true);
                break;
            case 50335745:
                // The target position is read as two ints, x first and then y.
                int x = in.readInt();
                int y = in.readInt();
                byte moveMode = 0;
                try {
                    // If the payload ends after the coordinates, readByte throws EOFException. The
                    // catch leaves moveMode at 0, so the hero is placed with moveTo.
                    moveMode = in.readByte();
                } catch (Exception e) {
                    // the mode byte may be absent
                }
                hero = Hero.getInstance();
                // Mode 1 walks the hero with walkTo. Any other mode, including a missing byte,
                // places it with moveTo. In both cases the tile map is flagged for refresh.
                if (moveMode == 1) {
                    hero.walkTo(x, y);
                } else {
                    hero.moveTo(x, y);
                }
                TileMap.needsRefresh = true;
                break;
            case 50335746:
                hero = Hero.getInstance();
                // The order is a short speed, an int level and an int exp. Effect 99 then plays on
                // the hero.
                hero.speed = in.readShort();
                hero.level = in.readInt();
                hero.exp = in.readInt();
                SkillEffects.addEffectAt(hero, 99, true);
                break;
            case 50335747:
                hero = Hero.getInstance();
                // hp is read first, then mp.
                hero.hp = in.readInt();
                hero.mp = in.readInt();
                break;
            case 50335748:
                Hero.getInstance().level = in.readInt();
                break;
            case 50335749:
                hero = Hero.getInstance();
                hero.setState(in.readByte());
                break;
            case 50335750:
                Hero.getInstance().maxHp = in.readInt();
                break;
            case 50335751:
                Hero.getInstance().maxMp = in.readInt();
                break;
            case 50335753:
                Hero.getInstance();
                Hero.viewRadius = in.readByte();
                break;
            case 50335754:
                // An int count is followed by that many pairs of shorts. For example, a count of 2
                // reads 8 more bytes. The steps are appended after any steps already pending, and
                // waitingForSteps is cleared only once the whole list has been read.
                int totalSteps = in.readInt();
                for (n = 0; n < totalSteps; n++) {
                    short[] step = new short[2];
                    step[0] = in.readShort();
                    step[1] = in.readShort();
                    Hero.getInstance().pendingSteps.addElement(step);
                }
                GameScreen.waitingForSteps = false;
                break;
            case 67112960:
                // A sub-byte selects how the rest of the payload is read. 0 is a pickup replacing
                // a bag entry, and 1, 2 and 3 build a LootDrop, MapNpc or Player from the stream.
                // Any other value reads nothing more.
                byte broadcastSub = in.readByte();
                switch (broadcastSub) {
                    case 0:
                        MapPickup pickupNew = new MapPickup();
                        pickupNew.readFromStream(in);
                        // The new pickup is kept only when the hero already has a child with the
                        // same id. It inherits that child's isNew mark and hitValue, and then the
                        // old child is removed before the new one is added. Without a matching
                        // child the parsed pickup is discarded.
                        MapActor existingBag = Hero.getInstance().findChild(pickupNew.id);
                        if (existingBag != null) {
                            if (existingBag.isNew) {
                                pickupNew.isNew = true;
                            }
                            pickupNew.hitValue = existingBag.hitValue;
                            Hero.getInstance().removeChild(pickupNew.id);
                            Hero.getInstance().addChild(pickupNew);
                        }
                        break;
                    case 1:
                        new LootDrop().readFrom(in);
                        break;
                    case 2:
                        new MapNpc().readFromStream(in);
                        break;
                    case 3:
                        new Player().readFromStream(in);
                        break;
                    default:
                        break;
                }
                break;
            case 67112961:
                // Before a MapActor leaves the map, its state effect is cancelled and its map
                // follower and attachment effect are removed. Type 2 objects are then kept in the
                // held NPC list and type 0 objects in the held role list, where the relist case
                // can restore them. Other types are simply dropped.
                long liveId = in.readLong();
                GameObject live = ObjectManager.findObjectById(liveId);
                if (live != null) {
                    if (live instanceof MapActor) {
                        ((MapActor) live).cancelStateEffect();
                        if (((MapActor) live).mapFollower != null) {
                            ObjectManager.removeObject(((MapActor) live).mapFollower);
                        }
                        if (live.attachment != null) {
                            ObjectManager.removeEffect(live.attachment.id);
                        }
                    }
                    ObjectManager.removeObject(live);
                    if (live.type == 2) {
                        ObjectManager.addToHeldNpcs(live);
                    } else if (live.type == 0) {
                        ObjectManager.addToHeldRoles(live);
                    }
                }
                break;
            case 67112962:
                // Type 5 objects and players in touchMode ignore movement and leave the
                // coordinates unread. If no map object has the id, a bag child with that id is
                // moved with moveTo instead of walkTo.
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    if (actor.type == 5) {
                        return;
                    }
                    if (actor.type == 3 && ((Player) actor).touchMode) {
                        return;
                    }
                    // Java evaluates arguments left to right, so the first int is x and the second
                    // is y.
                    actor.walkTo(in.readInt(), in.readInt());
                } else if ((actor = Hero.getInstance().findChild(objId)) != null) {
                    actor.moveTo(in.readInt(), in.readInt());
                }
                break;
            case 67112963:
                objId = in.readLong();
                // Only an object on the map gets effect 99 for a speed change. A bag child with
                // the id just takes the new speed.
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    actor.speed = in.readShort();
                    SkillEffects.addEffectAt(actor, 99, true);
                } else if ((actor = Hero.getInstance().findChild(objId)) != null) {
                    actor.speed = in.readShort();
                }
                break;
            case 67112964:
                objId = in.readLong();
                // A map object and a bag child are updated the same way: hp first, then mp.
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    actor.hp = in.readInt();
                    actor.mp = in.readInt();
                } else if ((actor = Hero.getInstance().findChild(objId)) != null) {
                    actor.hp = in.readInt();
                    actor.mp = in.readInt();
                }
                break;
            case 67112965:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                // The state byte is read before the lookup, so it is consumed even when the object
                // is missing.
                byte nextState = in.readByte();
                if (actor != null) {
                    // When the hero's own state returns to 0 while another player is being viewed,
                    // the view switches back to the hero, effect 101 plays and the map is
                    // refreshed. viewedPlayer itself is not cleared here.
                    if (actor.id == Hero.getInstance().id &&
                            GameScreen.instance.viewedPlayer != null && nextState == 0) {
                        GameScreen.instance.setCurrentView(Hero.getInstance());
                        SkillEffects.addEffectAt(Hero.getInstance(), 101, true);
                        TileMap.needsRefresh = true;
                    }
                    actor.setState(nextState);
                }
                break;
            case 67112966:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    actor.maxHp = in.readInt();
                }
                break;
            case 67112967:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    actor.maxMp = in.readInt();
                }
                break;
            case 67112968:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // Only the byte value 1 makes the object solid. Any other value clears it.
                    actor.solid = in.readByte() == 1;
                }
                break;
            case 67112970:
                objId = in.readLong();
                // The id is cast to MapNpc, so it must name an NPC object. The bubble gets a style
                // byte and the text wrapped to MapNpc.bubbleWidth in the screen font. The timer is
                // then reset to 0 and the height recomputed, so the bubble restarts visible.
                MapNpc npcRef = (MapNpc) ObjectManager.findObjectById(objId);
                if (npcRef != null) {
                    npcRef.bubbleStyle = in.readByte();
                    npcRef.lines = null;
                    npcRef.lines = Drawing.wrapText(in.readUTF(),
                            MapNpc.bubbleWidth, GameScreen.instance.font);
                    npcRef.bubbleVisible = true;
                    npcRef.bubbleTimer = 0;
                    npcRef.computeBubbleHeight();
                }
                break;
            case 67112971:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // When the sprite row has at least four values and the fourth is above 48,
                    // (value - 49) / 3 indexes two 12-entry tables. Values 49 to 84 give indexes 0
                    // to 11. For example, 55 gives (55 - 49) / 3 = 2, so defaultState becomes 10.
                    // With loadFlag 1 the fourth value becomes 17, with loadFlag 0 it becomes 0,
                    // and with other flags it stays 55.
                    actor.paramIds = DataLoader.loadSpriteRow(in.readUTF());
                    if (actor.paramIds != null &&
                            actor.paramIds.length >= 4 && actor.paramIds[3] > 48) {
                        byte[] map = new byte[]{14, 13, 10, 2, 11, 12, 16, 15, 18, 17, 19, 20};
                        actor.defaultState = map[(byte) ((actor.paramIds[3] - 49) / 3)];
                        if (GameScreen.loadFlag == 1) {
                            byte[] effectMap = {2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
                            actor.paramIds[3] = (short) effectMap[(actor.paramIds[3] - 49) / 3];
                        } else if (GameScreen.loadFlag == 0) {
                            actor.paramIds[3] = 0;
                        }
                    }
                }
                break;
            case 67112972:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // An empty title string is stored as null, so an empty title and no title look
                    // the same to code that checks for null.
                    actor.titleLabel = in.readUTF();
                    if ("".equals(actor.titleLabel)) {
                        actor.titleLabel = null;
                    }
                }
                break;
            case 67112973:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // As with the title, an empty name string is stored as null.
                    actor.nameLabel = in.readUTF();
                    if ("".equals(actor.nameLabel)) {
                        actor.nameLabel = null;
                    }
                }
                break;
            case 67112974:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // An odd first size is lowered by one to make it even, and the second size is
                    // half of the result. For example, 7 becomes 6 and 3. The map is refreshed
                    // only when the object's type matches the current view object's type and both
                    // sizes are non-zero.
                    actor.stepSize[0] = in.readByte();
                    if (actor.stepSize[0] % 2 != 0) {
                        int sizeVal = (short) (actor.stepSize[0] - 1);
                        actor.stepSize[0] = (byte) sizeVal;
                    }
                    actor.stepSize[1] = (byte) (actor.stepSize[0] >> 1);
                    if (actor.type == ((GameObject) GameScreen.instance.currentView).type &&
                            actor.stepSize[0] != 0 && actor.stepSize[1] != 0) {
                        TileMap.needsRefresh = true;
                    }
                }
                break;
            case 67112975:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // The effect id is a short taken from the payload and played at the object.
                    SkillEffects.addEffectAt(actor, in.readShort(), true);
                }
                break;
            case 67112976:
                objId = in.readLong();
                // List type 2 looks in the held NPC list and type 0 in the held role list. Any
                // other type stops reading here, and nothing is logged.
                byte listType = in.readByte();
                MapActor relistObj = null;
                if (listType == 2) {
                    relistObj = (MapActor) ObjectManager.findHeldNpc(objId);
                } else if (listType == 0) {
                    relistObj = (MapActor) ObjectManager.findHeldRole(objId);
                } else {
                    break;
                }
                if (relistObj != null) {
                    // In render mode 0 the two ints are screen coordinates. Otherwise they are
                    // origin coordinates that are converted to screen coordinates through the
                    // object's own compute methods.
                    if (TileMap.renderMode == 0) {
                        relistObj.x = in.readInt();
                        relistObj.y = in.readInt();
                    } else {
                        relistObj.originX = in.readInt();
                        relistObj.originY = in.readInt();
                        relistObj.x = relistObj.computeScreenX(relistObj.originX);
                        relistObj.y = relistObj.computeScreenY(relistObj.originY);
                    }
                    // tileX and anchorX come from screenToMapY, and tileY and anchorY come from
                    // screenToMapX. The marker case uses the same pairing.
                    relistObj.tileX = relistObj.anchorX = TileMap.screenToMapY(relistObj.x, relistObj.y);
                    relistObj.tileY = relistObj.anchorY = TileMap.screenToMapX(relistObj.x, relistObj.y);
                    // After the state byte, only NPCs carry three more fields: a solid byte, then
                    // hp and mp.
                    relistObj.setState(in.readByte());
                    if (listType == 2) {
                        relistObj.solid = in.readByte() == 1;
                        relistObj.hp = in.readInt();
                        relistObj.mp = in.readInt();
                    }
                    // The object goes back into the live object list and leaves its held list.
                    // This reverses the removal case.
                    ObjectManager.objects.addElement(relistObj);
                    if (listType == 2) {
                        ObjectManager.heldNpcs.removeElement(relistObj);
                        break;
                    }
                    if (listType == 0) {
                        ObjectManager.heldRoles.removeElement(relistObj);
                    }
                    break;
                }
                // An id found in neither held list is passed to logObject, and the rest of the
                // payload is not read.
                ObjectManager.logObject(objId);
                break;
            case 83890176:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // A byte and an int are passed to showDamage with the flag false. The second
                    // damage case for other objects passes true.
                    actor.showDamage(in.readByte(), in.readInt(), false);
                }
                break;
            case 83890177:
                // The leading object id is skipped, and the damage always goes to the hero.
                in.readLong();
                hero = Hero.getInstance();
                hero.showDamage(in.readByte(), in.readInt(), false);
                // The log line appears only when a form is open and showFrame is set. Clearing
                // showFrame suppresses it for later hits until showFrame is set again.
                if (GameScreen.instance.getActiveForm() != null && GameScreen.showFrame) {
                    GameScreen.addLog("您正在被攻击", 3);
                    GameScreen.showFrame = false;
                }
                break;
            case 83890178:
                // The attacker and target ids are read up front, so both are consumed even if
                // neither object exists.
                MapActor attacker = (MapActor) ObjectManager.findObjectById(in.readLong());
                MapActor target = (MapActor) ObjectManager.findObjectById(in.readLong());
                if (attacker != null && target != null) {
                    MapActor.face(attacker, target);
                    // A type 9 attacker is a MapFollower and starts following the target as well
                    // as facing it.
                    if (attacker.type == 9) {
                        ((MapFollower) attacker).startFollowing(target);
                    }
                }
                if (attacker != null) {
                    // A type 0 attacker in state 11 or 12 stops the case here, so neither the
                    // attack animation nor the hit effect plays.
                    if (attacker.type == 0) {
                        if (attacker.state == 11 ||
                                attacker.state == 12) {
                            return;
                        }
                    }
                    // A player in touchMode also stops the case. Otherwise a player animates
                    // through its follower, while other attackers animate themselves.
                    if (attacker.type == 3) {
                        Player player = (Player) attacker;
                        if (player.touchMode) {
                            return;
                        }
                        player.follower.setAnim((byte) 2);
                    } else {
                        attacker.setAnim((byte) 2);
                    }
                }
                // The hit effect needs an active target. It is 75 when the attacker is a player
                // and 3 otherwise, including when the attacker is unknown.
                if (!(target == null || target.active == false)) {
                    if (attacker != null && attacker.type == 3) {
                        SkillEffects.addEffectAt(target, 75, true);
                    } else {
                        SkillEffects.addEffectAt(target, 3, true);
                    }
                }
                break;
            case 83890184:
                hero = Hero.getInstance();
                // Gold is replaced, not added to.
                hero.gold = in.readInt();
                break;
            case 117444608:
                Hero.getInstance();
                // Without a loaded skill table the payload is ignored and only input is
                // re-enabled.
                if (Hero.skills == null) {
                    GameScreen.instance.setInputEnabled(true);
                    return;
                }
                // The first byte is the hero's unspent skill points. The byte after it is skipped.
                Hero.getInstance().skillPoints = in.readByte();
                in.readByte();
                // One level byte is read for each entry of Hero.skills in table order, so the
                // payload must have exactly as many bytes as the table has entries.
                n = Hero.skills.entries.length;
                for (int i = 0; i < n; i++) {
                    byte skillLevel = in.readByte();
                    Hero.skills.entries[i].learnedLevel = skillLevel;
                }

                Hero.getInstance().refreshCooldowns();
                // In the "sk" form, each element is named by the skill's decimal index. setField
                // writes the new level into field 0 of that element's value, and a separate
                // element shows the remaining points.
                ContainerNode form = GameScreen.instance.findForm("sk");
                if (form != null) {
                    for (n = 0; n < Hero.skills.entries.length; n++) {
                        UiElement slot = (UiElement) form.findByName(n + "");
                        if (slot != null) {
                            String oldValue = slot.getValue();
                            slot.setValue(SpriteRenderer.setField(oldValue, 0, "" + Hero.skills.entries[n].learnedLevel));
                        }
                    }
                    UiElement slot = (UiElement) form.findByName("skillPoints");
                    if (slot != null) {
                        slot.setValue("" + Hero.getInstance().skillPoints);
                    }
                }
                // Hot-key slots whose type field is "0" and whose skill is learned with a non-zero
                // kind are rebuilt from fields 0 to 3 joined by colons. Anything after the fourth
                // field, such as a ":x" mark, is not carried over.
                for (n = 0; n < Hero.getInstance().slotCodes.length; n++) {
                    for (int j = 0; j < Hero.getInstance().slotCodes[n].length; j++) {
                        String origValue = Hero.getInstance().slotCodes[n][j];
                        slotType = SpriteRenderer.getField(origValue, 0);
                        String slotKey = SpriteRenderer.getField(origValue, 1);
                        String slotName = SpriteRenderer.getField(origValue, 2);
                        String slotIcon = SpriteRenderer.getField(origValue, 3);
                        if (slotType.equals("0")) {
                            def = Hero.findSkill(slotKey);
                            if (def != null && def.learnedLevel > 0 && def.kind != 0) {
                                Hero.getInstance().slotCodes[n][j] =
                                        slotType + ":" + slotKey + ":" + slotName + ":" + slotIcon;
                            }
                        }
                    }
                }

                // The slot layout is saved after every skill refresh, whether or not a slot
                // changed.
                GameScreen.instance.saveSkillSlots();
                break;
            case 117444609:
                // The source id, target id and an effect-id byte are read before the lookups. Both
                // objects must exist for anything to play.
                objId = in.readLong();
                long targetObjId = in.readLong();
                byte animFrame = in.readByte();
                MapActor srcActor = (MapActor) ObjectManager.findObjectById(objId);
                MapActor dstActor = (MapActor) ObjectManager.findObjectById(targetObjId);
                if (srcActor != null && dstActor != null) {
                    // When the source is also the target, the effect plays without a facing
                    // change. Otherwise the source turns to the target first.
                    if (objId == targetObjId) {
                        SkillEffects.addEffectAt(srcActor, animFrame, true);
                    } else {
                        MapActor.face(srcActor, dstActor);
                        SkillEffects.addEffectAt(dstActor, animFrame, true);
                    }
                }
                break;
            case 117444610:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // The short value is handed to addSlot on the object.
                    actor.addSlot(in.readShort());
                }
                break;
            case 117444611:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // The short value is handed to removeSlot on the object.
                    actor.removeSlot(in.readShort());
                }
                break;
            case 117444612:
                // The block is a short length followed by that many bytes. readFully throws
                // EOFException if fewer bytes remain. A length above 32767 reads as negative, and
                // the array allocation throws.
                int payloadLen = in.readShort();
                byte[] tableData = new byte[payloadLen];
                in.readFully(tableData);
                Hero.loadSkillTable(tableData);
                break;
            case 117444614:
                // An IOException while reading the entry is printed and not rethrown, so the rest
                // of the case runs with whatever fields were read.
                ItemData skillDef = new ItemData();
                try {
                    skillDef.readFrom(in);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Hero.items and Hero.itemCooldownTimes are parallel arrays. Index i in one always belongs
                // to index i in the other, and both grow or shrink together.
                if (Hero.items == null) {
                    Hero.items = new ItemData[1];
                    Hero.items[0] = skillDef;
                    Hero.itemCooldownTimes = new long[1];
                } else {
                    // An id that is already known ends the case with no log and no slot change.
                    int knownIndex = Hero.indexOfItem(skillDef.id);
                    if (knownIndex != -1) {
                        break;
                    }
                    // Both arrays grow by one, and the new entry goes at the end. For example,
                    // with 3 items the new entry lands at index 3, and its cooldown slot starts at
                    // the default 0.
                    int count = Hero.items.length;
                    ItemData[] oldItems = Hero.items;
                    Hero.items = new ItemData[count + 1];
                    for (int i = 0; i < oldItems.length; i++) {
                        Hero.items[i] = oldItems[i];
                    }
                    Hero.items[count] = skillDef;
                    long[] oldCooldowns = Hero.itemCooldownTimes;
                    Hero.itemCooldownTimes = new long[count + 1];
                    for (int i = 0; i < oldCooldowns.length; i++) {
                        Hero.itemCooldownTimes[i] = oldCooldowns[i];
                    }
                }
                GameScreen.addLog("得到技能" + skillDef.name, 2);
                // A kind 0 entry is logged but never placed on the hot-key bar.
                if (skillDef.kind == 0) {
                    return;
                }
                // Refresh hotbar slots already holding this skill; otherwise put it into the first empty slot
                boolean assigned = false;
                // With touch input only the first five slots of each page are searched. The log
                // numbers are 1-based, so page index 0 and slot index 2 are reported as page 1,
                // key 3.
                for (int pageIdx = 0; pageIdx < Hero.getInstance().slotCodes.length; pageIdx++) {
                    for (int slotIdx = 0; slotIdx < (Config.touchEnabled ? 5 : Hero.getInstance().slotCodes[pageIdx].length); slotIdx++) {
                        String entry = Hero.getInstance().slotCodes[pageIdx][slotIdx];
                        String entryType = SpriteRenderer.getField(entry, 0);
                        String entryId = SpriteRenderer.getField(entry, 1);
                        String entryName = SpriteRenderer.getField(entry, 2);
                        String entryIcon = SpriteRenderer.getField(entry, 3);
                        if (entryType.equals("1"))
                        {
                            if (skillDef.id.equals(entryId))
                            {
                                // The slot is rebuilt from its first four fields, so a ":x" mark
                                // left by the removal case is dropped and the slot becomes usable
                                // again.
                                Hero.getInstance().slotCodes[pageIdx][slotIdx] =
                                        entryType + ":" + entryId + ":" + entryName + ":" + entryIcon;
                                GameScreen.addLog("设置在第" + (pageIdx + 1) + "栏第" + (slotIdx + 1) + "键位上", 2);
                                assigned = true;
                            }
                        }
                    }
                }
                if (assigned) {
                    GameScreen.instance.saveSkillSlots();
                    return;
                }
                // The first slot equal to "-1:-1:-1:-1", in page order and then slot order,
                // receives the skill, and the case returns at once. If no slot is empty, the skill
                // is not placed anywhere.
                for (int pageIdx = 0; pageIdx < Hero.getInstance().slotCodes.length; pageIdx++) {
                    for (int slotIdx = 0; slotIdx < (Config.touchEnabled ? 5 : Hero.getInstance().slotCodes[pageIdx].length); slotIdx++) {
                        String entry = Hero.getInstance().slotCodes[pageIdx][slotIdx];
                        if (entry.equals("-1:-1:-1:-1"))
                        {
                            Hero.getInstance().slotCodes[pageIdx][slotIdx] =
                                    "1:" + skillDef.id + ":" + skillDef.name + ":" + skillDef.iconId;
                            GameScreen.instance.saveSkillSlots();
                            GameScreen.addLog("设置在第" + (pageIdx + 1) + "栏第" + (slotIdx + 1) + "键位上", 2);
                            return;
                        }
                    }
                }
                break;
            case 117444615:
                // The leading byte is skipped before the id string is read.
                in.readByte();
                String clearId = in.readUTF();
                if (Hero.items == null || Hero.items.length == 0) {
                    return;
                }
                n = Hero.items.length;
                int removedIndex = Hero.indexOfItem(clearId);
                if (removedIndex != -1) {
                    ItemData removed = Hero.items[removedIndex];
                    GameScreen.addLog("取消技能" + removed.name, 2);
                    // Removing the only entry sets both arrays to null, which is the empty state
                    // the learned-skill case checks for.
                    if (n == 1) {
                        Hero.items = null;
                        Hero.itemCooldownTimes = null;
                    } else {
                        // The remaining entries are copied in order with the gap closed. For
                        // example, removing index 1 of 4 gives the old entries 0, 2 and 3, and the
                        // cooldowns move with them.
                        ItemData[] oldItems = Hero.items;
                        Hero.items = new ItemData[n - 1];
                        long[] cooldowns = Hero.itemCooldownTimes;
                        Hero.itemCooldownTimes = new long[n - 1];
                        for (int i = 0; i < removedIndex; i++) {
                            Hero.items[i] = oldItems[i];
                            Hero.itemCooldownTimes[i] = cooldowns[i];
                        }
                        for (int i = removedIndex; i < n - 1; i++) {
                            Hero.items[i] = oldItems[i + 1];
                            Hero.itemCooldownTimes[i] = cooldowns[i + 1];
                        }
                    }
                    // For a kind 0 entry the case ends once the arrays are updated, because such
                    // entries never reach the hot-key bar.
                    if (removed.kind == 0) {
                        return;
                    }
                    for (int pageIdx = 0; pageIdx < Hero.getInstance().slotCodes.length; pageIdx++) {
                        for (int slotIdx = 0; slotIdx < (Config.touchEnabled ? 5 : Hero.getInstance().slotCodes[pageIdx].length); slotIdx++) {
                            slotType = SpriteRenderer.getField(Hero.getInstance().slotCodes[pageIdx][slotIdx], 0);
                            slotId = SpriteRenderer.getField(Hero.getInstance().slotCodes[pageIdx][slotIdx], 1);
                            if (slotType.equals("1")) {
                                if (clearId.equals(slotId)) {
                                    // The ":x" suffix is added only once per slot, and the layout
                                    // is saved each time a slot is marked.
                                    if (!Hero.getInstance().slotCodes[pageIdx][slotIdx].endsWith(":x")) {
                                        Hero.getInstance().slotCodes[pageIdx][slotIdx] =
                                                Hero.getInstance().slotCodes[pageIdx][slotIdx] + ":x";
                                        GameScreen.instance.saveSkillSlots();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 117444616:
                // Arguments are evaluated left to right, so the short is read before loadSkill
                // reads anything else from the stream.
                SkillEffects.loadSkill(in, in.readShort());
                break;
            case 117444617:
                // The order is the slot kind byte, the learned level byte, the old id string and
                // then the full ItemData record. The learned level byte overrides whatever level
                // the record carries.
                byte slotKind = in.readByte();
                byte learnedLevel = in.readByte();
                String oldId = in.readUTF();
                def = new ItemData();
                def.readFrom(in);
                def.learnedLevel = learnedLevel;
                int skillIdx = Hero.indexOfSkill(oldId);
                // An old id missing from the skill table leaves the table and the slots untouched,
                // although the whole payload has already been read.
                if (skillIdx >= 0) {
                    Hero.skills.entries[skillIdx] = def;
                    boolean updated = false;
                    for (int pageIdx = 0; pageIdx < Hero.getInstance().slotCodes.length; pageIdx++) {
                        // Every page is scanned using the length of page 0, so pages are expected
                        // to be the same length. Unlike the other slot loops, this one is not
                        // limited to five slots on touch input.
                        for (int slotIdx = 0; slotIdx < Hero.getInstance().slotCodes[0].length; slotIdx++) {
                            slotType = SpriteRenderer.getField(Hero.getInstance().slotCodes[pageIdx][slotIdx], 0);
                            slotId = SpriteRenderer.getField(Hero.getInstance().slotCodes[pageIdx][slotIdx], 1);
                            // The slot type is compared with the decimal text of slotKind.
                            if (slotType.equals(slotKind + "")) {
                                if (slotId.equals(oldId)) {
                                    Hero.getInstance().slotCodes[pageIdx][slotIdx] =
                                            slotKind + ":" + def.id + ":" + def.name + ":" + def.iconId;
                                    // A replacement with level 0 or below keeps the new id, name
                                    // and icon but gets the ":x" mark.
                                    if (def.learnedLevel <= 0) {
                                        if (!Hero.getInstance().slotCodes[pageIdx][slotIdx].endsWith(":x")) {
                                            Hero.getInstance().slotCodes[pageIdx][slotIdx] =
                                                    Hero.getInstance().slotCodes[pageIdx][slotIdx] + ":x";
                                        }
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                    // The layout is saved once, and only if at least one slot changed.
                    if (updated) {
                        GameScreen.instance.saveSkillSlots();
                    }
                }
                break;
            case 167776257:
                // When the object is on the map, it is added to the hero's children unless it is
                // type 5 or already a child, and the remaining fields are not read.
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    if (actor.type != 5 && Hero.getInstance().findChild(actor.id) == null) {
                        Hero.getInstance().addChild(actor);
                    }
                    break;
                }
                // An object that is not on the map is built from the message fields, with no
                // position (negative tiles: the minimap skips it). If it is already in the bag,
                // those fields stay unread.
                if (Hero.getInstance().findChild(objId) == null) {
                    MapActor member = new MapActor();
                    member.id = objId;
                    member.setTile((short) -1, (short) -1);
                    member.label = in.readUTF();
                    member.hp = in.readInt();
                    member.mp = in.readInt();
                    member.maxHp = in.readInt();
                    member.maxMp = in.readInt();
                    member.speed = in.readShort();
                    member.paramIds = DataLoader.loadSpriteRow(in.readUTF());
                    Hero.getInstance().addChild(member);
                }
                break;
            case 167776258:
                objId = in.readLong();
                // The bag child is removed by id.
                Hero.getInstance().removeChild(objId);
                break;
            case 167776259:
                // All bag children are cleared in one step.
                Hero.getInstance().clearChildren();
                break;
            case 167776260:
                objId = in.readLong();
                // The id is passed to markActiveChild on the hero.
                Hero.getInstance().markActiveChild(objId);
                break;
            case 167776261:
                objId = in.readLong();
                actor = Hero.getInstance().findChild(objId);
                if (actor != null) {
                    // Only a bag child with this id takes the new hitValue. Map objects are not
                    // searched.
                    actor.hitValue = in.readInt();
                }
                break;
            case 167776262:
                // A single byte sets the static MapActor.globalMode.
                MapActor.globalMode = in.readByte();
                break;
            case 167776263:
                // A single boolean sets the static Hero.dirty flag.
                Hero.dirty = in.readBoolean();
                break;
            case 201330688:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    ((MapNpc) actor).icon = in.readByte();
                }
                break;
            case 201330689:
                // The marker count is a short, followed by three bytes per marker. For example, 2
                // markers read 6 bytes. The new array replaces the old markers as a whole.
                int markerCount = in.readShort();
                byte[][] markers = new byte[markerCount][3];
                for (int i = 0; i < markerCount; i++) {
                    markers[i][0] = in.readByte();
                    markers[i][1] = in.readByte();
                    markers[i][2] = in.readByte();
                }
                GameScreen.instance.markers = null;
                GameScreen.instance.markers = markers;
                break;
            case 201330690:
                // The id is read first, and then MapNpc.cacheText is given the stream together
                // with that id.
                short fallbackNpcId = in.readShort();
                MapNpc.cacheText(in, fallbackNpcId);
                int objCount = ObjectManager.objects.size();
                for (int i = 0; i < objCount; i++) {
                    GameObject obj = (GameObject) ObjectManager.objects.elementAt(i);
                    // Only type 2 objects waiting on this fallback id are updated. Nulls and other
                    // objects are skipped.
                    if (!(obj == null || obj.type != 2 || ((MapNpc) obj).fallbackId != fallbackNpcId)) {
                        // The image id is the textIndex entry stored under the decimal text of the
                        // fallback id, parsed as a short. Setting fallbackId to -1 afterwards
                        // keeps a later message from matching this NPC again.
                        short mappedId = Short.parseShort((String) MapNpc.textIndex.get(fallbackNpcId + ""));
                        obj.imageId = mappedId;
                        ((MapNpc) obj).fallbackId = -1L;
                        // For image ids below 1000, the hit height is the frame height of the
                        // first motion in the NPC's sortTable1 row plus the font height.
                        if (mappedId < 1000) {
                            ((MapNpc) obj).hitHeight = (short) (MapActor.npcFrameHeight(
                                    (int) ((short[]) MapActor.motionsFor(mappedId).elementAt(((short[]) MapActor.sortTable1.elementAt(mappedId))[0]))[1],
                                    mappedId)
                                    + GameScreen.fontHeight);
                        }
                    }
                }
                break;
            case 201330691:
                objId = in.readLong();
                // Both bytes are read before the lookup, so they are consumed even when the update
                // is rejected.
                byte hitVal = in.readByte();
                byte animFlag = in.readByte();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                // The update applies only to type 2 objects where hitVal * 3 + 3 fits in the
                // sprite's sortTable1 row. For example, with a row of length 9, hitVal 2 is
                // accepted (2 * 3 + 3 = 9) and hitVal 3 is rejected.
                if (!(actor == null || actor.type != 2 ||
                        hitVal * 3 + 3 > ((short[]) MapActor.sortTable1.elementAt(actor.spriteId)).length)) {
                    actor.hitHeight = hitVal;
                    actor.animFlag = animFlag;
                }
                break;
            case 251662336:
                // The long value replaces the hero's lastActionTime.
                Hero.getInstance().lastActionTime = in.readLong();
                break;
            case 352325632:
                // The record is parsed into a fresh Player. If a map object already has that id,
                // the existing object is viewed instead and the parsed copy is dropped.
                GameScreen.instance.viewedPlayer = new Player();
                GameScreen.instance.viewedPlayer.readFromStream(in);
                GameObject match = ObjectManager.findObjectById(GameScreen.instance.viewedPlayer.id);
                if (match != null) {
                    GameScreen.instance.viewedPlayer = (Player) match;
                }
                GameScreen.instance.setCurrentView(GameScreen.instance.viewedPlayer);
                // In hero state 12 the viewed player is put in touchMode, which makes the movement
                // and attack cases ignore it. Otherwise it is marked locked.
                if (Hero.getInstance().state == 12) {
                    GameScreen.instance.viewedPlayer.touchMode = true;
                } else {
                    GameScreen.instance.viewedPlayer.locked = true;
                }
                GameScreen.instance.setForm(null);
                SkillEffects.addEffectAt(GameScreen.instance.viewedPlayer, 100, true);
                TileMap.needsRefresh = true;
                break;
            case 352325633:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    ((Player) actor).setFollowerStep(in.readByte());
                }
                break;
            case 352325635:
                // The message has no payload, and Hero.reset runs.
                Hero.reset();
                break;
            case 385880064:
                // A boolean value and an index byte follow the id. With loadFlag 0 every index
                // sets isAsleep. With loadFlag 1 every index except 2 sets isAsleep, and 2 sets
                // isPoisoned. With other flags, indexes 0 to 8 each set their own flag. Indexes
                // above 8 change no flag, but the rest of the case still runs.
                actor = (MapActor) ObjectManager.findObjectById(in.readLong());
                if (actor != null) {
                    boolean isVisible = in.readBoolean();
                    byte partIdx = in.readByte();
                    if (partIdx == 0 ||
                            GameScreen.loadFlag == 0) {
                        actor.isAsleep = isVisible;
                    } else if (partIdx == 1) {
                        if (GameScreen.loadFlag == 1) {
                            actor.isAsleep = isVisible;
                        } else {
                            actor.isConfused = isVisible;
                        }
                    } else if (partIdx == 2) {
                        actor.isPoisoned = isVisible;
                    } else if (partIdx == 3) {
                        if (GameScreen.loadFlag == 1) {
                            actor.isAsleep = isVisible;
                        } else {
                            actor.isSilenced = isVisible;
                        }
                    } else if (partIdx == 4) {
                        if (GameScreen.loadFlag == 1) {
                            actor.isAsleep = isVisible;
                        } else {
                            actor.isStunned = isVisible;
                        }
                    } else if (partIdx == 5) {
                        if (GameScreen.loadFlag == 1) {
                            actor.isAsleep = isVisible;
                        } else {
                            actor.isRooted = isVisible;
                        }
                    } else if (partIdx == 6) {
                        if (GameScreen.loadFlag == 1) {
                            actor.isAsleep = isVisible;
                        } else {
                            actor.isBlinded = isVisible;
                        }
                    } else if (partIdx == 7) {
                        if (GameScreen.loadFlag == 1) {
                            actor.isAsleep = isVisible;
                        } else {
                            actor.isSlowed = isVisible;
                        }
                    } else if (partIdx == 8) {
                        if (GameScreen.loadFlag == 1) {
                            actor.isAsleep = isVisible;
                        } else {
                            actor.isCursed = isVisible;
                        }
                    }
                    // The body width is 123 or 274 depending on loadFlag. When no status flag is
                    // left set, the animation resets to 0 and the width drops to 0. The hit height
                    // is the frame height for that width plus the font height, cast to a byte.
                    int bodyW = GameScreen.loadFlag == 0 ? 123 : 274;
                    boolean hasAny = actor.isAsleep || actor.isConfused || actor.isPoisoned ||
                            actor.isSilenced || actor.isStunned || actor.isRooted ||
                            actor.isBlinded || actor.isSlowed || actor.isCursed;
                    if (!hasAny) {
                        actor.setAnim((byte) 0);
                        bodyW = 0;
                    }
                    // Whenever the message targets the hero and its state is not 2, input is
                    // re-enabled, the form closes and effect 100 plays. This happens whether a
                    // flag was set or cleared.
                    if (actor == Hero.getInstance() && Hero.getInstance().state != 2) {
                        GameScreen.instance.setInputEnabled(true);
                        GameScreen.instance.setForm(null);
                        SkillEffects.addEffectAt(actor, 100, true);
                    }
                    actor.hitHeight = (byte) (MapActor.frameHeight(bodyW, actor.paramIds) +
                            GameScreen.fontHeight);
                }
                break;
            case 536875008:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor == null) {
                    // An unknown id builds a MapFollower from the stream and assigns the id after
                    // construction. A known id must be a MapFollower, whose header is re-read.
                    MapFollower follower = new MapFollower(in);
                    follower.id = objId;
                } else {
                    ((MapFollower) actor).readHeader(in);
                }
                break;
            case 536875009:
                actor = (MapActor) ObjectManager.findObjectById(in.readLong());
                if (actor != null) {
                    SkillEffects.addEffectAt(actor, 99, true);
                }
                break;
            case 536875010:
                actor = (MapActor) ObjectManager.findObjectById(in.readLong());
                if (actor != null) {
                    ((MapFollower) actor).leader.mapFollower = null;
                    ObjectManager.removeObject(actor);
                }
                break;
            case 536875011:
                actor = (MapActor) ObjectManager.findObjectById(in.readLong());
                if (actor != null) {
                    ((MapFollower) actor).startFollowing(((MapFollower) actor).leader);
                }
                break;
            case 536875012:
                actor = (MapActor) ObjectManager.findObjectById(in.readLong());
                if (actor != null) {
                    // The new label is a UTF string.
                    actor.label = in.readUTF();
                }
                break;
            case 536875013:
                actor = (MapActor) ObjectManager.findObjectById(in.readLong());
                if (actor != null) {
                    ((MapFollower) actor).levelUpText[0] = in.readUTF();
                    ((MapFollower) actor).showLevelUp = true;
                }
                break;
            case 536875014:
                // A boolean sets the static Hero.followerEnabled.
                Hero.followerEnabled = in.readBoolean();
                break;
            case 620822528:
                // Subtype 0 carries one long. Subtype 1 carries two longs and a byte, read in
                // argument order. Other subtypes create nothing and stop reading. MapPoint.load
                // reads the rest of the payload.
                byte subType = in.readByte();
                MapPoint mapPoint = null;
                if (subType == 0) {
                    mapPoint = new MapPoint(in.readLong(), subType);
                } else if (subType == 1) {
                    mapPoint = new MapPoint(in.readLong(), in.readLong(), subType, in.readByte());
                }
                if (mapPoint != null) {
                    mapPoint.load(in);
                }
                break;
            case 620822529:
                // The long is the id of the effect to remove.
                ObjectManager.removeEffect(in.readLong());
                break;
            case 620822530:
                // Arguments are read left to right: two longs, then an int.
                ObjectManager.updateEffect(in.readLong(), in.readLong(), in.readInt());
                break;
            case 620822531:
                // This message always uses the subtype 1 form: two longs, then a byte.
                MapPoint effectSub = new MapPoint(in.readLong(), in.readLong(), (byte) 1, in.readByte());
                effectSub.load(in);
                break;
            case 637599744:
                // The order is position, range, blue score and red score, and the bar is shown.
                GameScreen.showScoreBar = true;
                GameScreen.scorePosition = in.readInt();
                GameScreen.scoreRange = in.readInt();
                GameScreen.blueScore = in.readInt();
                GameScreen.redScore = in.readInt();
                break;
            case 637599745:
            // Both ids hide the bar, zero the scores and set the position to -1.
            case 637599746:
                GameScreen.showScoreBar = false;
                GameScreen.blueScore = 0;
                GameScreen.redScore = 0;
                GameScreen.scorePosition = -1;
                break;
            case 637599747:
                // The marker kind byte is followed by two tile ints. These are converted to screen
                // coordinates and then back through screenToMapY for markerX and screenToMapX for
                // markerY.
                GameScreen.markerKind = in.readByte();
                int cursorTileX = in.readInt();
                int cursorTileY = in.readInt();
                int cursorX = TileMap.tileToScreenX(cursorTileX, cursorTileY);
                int cursorY = TileMap.tileToScreenY(cursorTileX, cursorTileY);
                GameScreen.markerX = TileMap.screenToMapY(cursorX, cursorY);
                GameScreen.markerY = TileMap.screenToMapX(cursorX, cursorY);
                break;
            case 637599748:
                // The table is rebuilt from scratch on each message. Each map id maps to the
                // decimal text of its link byte, and a repeated id keeps its last value.
                WorldMap.nodeStates = new Hashtable<String, String>();
                short linkCount = in.readShort();
                for (int i = 0; i < linkCount; i++) {
                    String mapId = in.readUTF();
                    byte linkType = in.readByte();
                    WorldMap.nodeStates.put(mapId, linkType + "");
                }
                break;
            case 671092736:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // Stopping pursuit drops the path queue and resets the animation to 0.
                    // Starting it sets animation 23 and closes the form. Effect 100 plays on the
                    // hero in both cases, even when the object is another actor.
                    actor.pursuing = in.readBoolean();
                    if (!actor.pursuing) {
                        actor.pathQueue = null;
                        actor.setAnim((byte) 0);
                        SkillEffects.addEffectAt(Hero.getInstance(), 100, true);
                    } else {
                        actor.setAnim((byte) 23);
                        SkillEffects.addEffectAt(Hero.getInstance(), 100, true);
                        GameScreen.instance.setForm(null);
                    }
                }
                break;
            case 671092737:
                MapActor self = Hero.getInstance();
                // A new queue replaces the old one only while the hero is pursuing. Otherwise the
                // points are appended to the current queue.
                if (self.pursuing) {
                    self.pathQueue = new Vector();
                }
                // Each point takes 9 bytes: two ints and a byte stored as the third int. For
                // example, a count of 2 reads 4 + 18 = 22 bytes.
                int pathCount = in.readInt();
                for (int i = 0; i < pathCount; i++) {
                    int[] pathPoint = new int[3];
                    pathPoint[0] = in.readInt();
                    pathPoint[1] = in.readInt();
                    pathPoint[2] = in.readByte();
                    self.pathQueue.addElement(pathPoint);
                }
                break;
            case 822149120:
                hero = Hero.getInstance();
                // Damage to the hero is shown with the flag true.
                hero.showDamage(in.readByte(), in.readInt(), true);
                break;
            case 822149121:
                objId = in.readLong();
                actor = (MapActor) ObjectManager.findObjectById(objId);
                if (actor != null) {
                    // Damage to another object is shown with the flag true. The earlier damage
                    // case passes false.
                    actor.showDamage(in.readByte(), in.readInt(), true);
                }
                break;
            default:
                break;
        }
        // Closing a ByteArrayInputStream has no effect, so cases that return early leave no
        // resource open.
        in.close();
        bis.close();
    }

    /**
     * Each slot gets its own new ItemData, so readEntries can fill the objects in place. A count
     * of 0 gives an empty table, and readEntries then reads nothing.
     */
    public PacketDispatcher(int count) {
        entries = new ItemData[count];
        for (int i = 0; i < count; i++) {
            entries[i] = new ItemData();
        }
    }

    /**
     * No count is read from the stream: exactly entries.length records are read in a fixed order.
     * Each record is a type byte, then id, name and description strings. Then come group, kind and
     * quality bytes, a prerequisite string, and cast-type, cast-parameter and weapon bytes.
     * Shorts, bytes and shorts follow after the cooldown. Existing ItemData objects are
     * overwritten in place.
     */
    public void readEntries(DataInputStream in) throws IOException {
        int n = entries.length;
        for (int i = 0; i < n; ++i) {
            entries[i].type = in.readByte();
            entries[i].id = in.readUTF();
            entries[i].name = in.readUTF();
            entries[i].description = in.readUTF();
            entries[i].group = in.readByte();
            entries[i].kind = in.readByte();
            entries[i].quality = in.readByte();
            entries[i].prereqId = in.readUTF();
            entries[i].castType = in.readByte();
            entries[i].castParam = in.readByte();
            entries[i].requiredWeapon = in.readByte();
            entries[i].cooldown = in.readShort();
            // For kind 2 the value just read is replaced with the hero's skill delay in
            // whole seconds, so 2500 becomes 2. The short is still read first to keep the stream
            // aligned.
            if (entries[i].kind == 2) {
                entries[i].cooldown = (short) (Hero.getInstance().attackDelay / 1000);
            }
            // The remaining fields are a short action id, required-level and cast-seconds bytes,
            // and shorts for base cost, cost per level and icon id.
            entries[i].actionId = in.readShort();
            entries[i].reqLevel = in.readByte();
            entries[i].castSeconds = in.readByte();
            entries[i].baseCost = in.readShort();
            entries[i].costPerLevel = in.readShort();
            entries[i].iconId = in.readShort();
        }
    }
}
