/*
 * Moves, animates and draws one actor on the tile map, and holds the static role and model tables
 * that its drawing shares with the portrait and icon helpers. Each tick, update() picks a movement
 * branch: pathQueue pursuit for type 5, stepToward for other pursuers, think(0) greedy steps or
 * think(1) pathfinder routes. It then refreshes the tile and grid cell, the tile occupancy and the
 * animation frame. Destinations enter through walkTo or setDestination and end in
 * assignDestination, whose pathDirty flag makes think(1) call TileMap.findPath once. setState and
 * setAnim turn game states and status flags into looping effects and animation numbers that
 * advanceFrame and render read, and loadData, loadNpcData and loadImages must have run before any
 * drawing method.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;

/**
 * Behaviour branches on the inherited type code. Types 0 and 5 always draw role frames built from
 * paramIds. Types 2, 3, 9 and 10 draw role frames when spriteId is 1000 or more and model frames
 * otherwise, and render draws no body for other types. update casts type 3 to Player, so an actor
 * of that type must be one. Screen position (x, y) and grid position (originX, originY) move
 * together: each step of moveByDir and stepForward adds the same amount to both.
 */
public class MapActor extends GameObject {
    /**
     * npcData holds one parts array per row. npcDataIndex chooses the row, and drawPortrait uses
     * it for ids from 1000. sortTable[animation][facing row] gives the motionData row for role
     * sprites, with the facing row taken from facingRow.
     */
    public static short[][] npcData, sortTable;
    /**
     * One short[] per model number. Entry animation * 3 + facing row names a motion inside the
     * motion vector that motionsFor returns for that model.
     */
    public static Vector sortTable1;
    /**
     * Faction 0 picks the badge images starting at 816, and any other value picks those starting
     * at 819. colorIndex indexes barColors, so it must stay within 0 to 5.
     */
    public byte faction = 0, colorIndex = 0;
    public short speed = 0;
    /**
     * setAnim sets hp to 0 whenever the animation becomes 3, and fixStats repairs inconsistent
     * pairs.
     */
    public int maxHp, hp, maxMp, mp;
    /**
     * The value 9 means no override. Any other value replaces every action animation requested
     * through setAnim before status flags are applied, except for type 2 model sprites.
     */
    public byte defaultState = 9;
    /**
     * One row per tile. Each variant takes four shorts starting at (variant << 2): source x,
     * source y, width in the high byte with height in the low byte, then anchor x in the high byte
     * with anchor y in the low byte.
     */
    public static short[][] tileData;
    /**
     * Per tile, the index of the sheet in the image array given to drawRoleFrame. An entry of -1
     * is rewritten to 0 the first time drawRoleFrame meets it.
     */
    private static byte[] spellData;
    /**
     * Per role frame, triples of (tile << 6 | flags, offsetX, offsetY). Within the flags, bit 0x10
     * marks a horizontal flip and the low four bits give a rotation of 0 to 3 quarter turns.
     */
    private static short[][] frameData;
    /**
     * Rows of role frame numbers: sortTable picks the row and frameIndex the position within it.
     */
    public static short[][] motionData;
    /**
     * equipData[group][equipment][slot part] gives the tile variant drawn for that equipment, or
     * -1 to hide that single part.
     */
    private static byte[][][] equipData;
    /**
     * Per tile, the pair {group, slot part}. The group selects the entry of the parts array, and
     * the slot part selects the last index into equipData.
     */
    private static byte[][] equipGroupData;
    /**
     * Parts array passed to drawRoleFrame. Entry g is the equipment chosen for group g, and a
     * negative entry hides the whole group.
     */
    public short[] paramIds;
    /**
     * Frame data for models below 94 and from 1000 upward, loaded once by loadNpcData. Models 94
     * to 999 read the public Alt vectors instead, through motionsFor, framesFor and tilesFor.
     */
    private static Vector tileVectors, frameVectors, motionVectors;
    public static Vector tileVectorsAlt, frameVectorsAlt, motionVectorsAlt;
    /**
     * The number of sheets depends on GameScreen.loadFlag: 15 for flag 2, 7 for flag 1 and 1
     * otherwise. spellData entries index into this array.
     */
    public static Image[] roleImages;
    /**
     * The sheet imageFor returns for every model outside 94 to 999.
     */
    private static Image markImage;
    /**
     * Sheets for models 94 to 999, keyed by the model number written as a decimal string.
     */
    public static Hashtable imageCache;
    /**
     * Directions run from 0 to 7. stepForward moves 0 up, 1 down, 2 left and 3 right on screen,
     * and 4 to 7 diagonally. animFlag is read only for type 2, by setAnim and advanceFrame.
     */
    public byte direction, animState, animFlag;
    /**
     * Position inside the current motion row. advanceFrame and render both wrap it to 0 when it
     * passes the row length, which can happen right after a change to a shorter motion.
     */
    public byte frameIndex;
    /**
     * Pixels per step, horizontal at index 0 and vertical at index 1. A diagonal step of
     * stepForward therefore moves 4 across and 2 up or down.
     */
    public byte[] stepSize = {4, 2};
    /**
     * Values of 1000 or more select the role tables and paramIds. Lower values are model numbers
     * into the vector tables.
     */
    public short spriteId;
    /**
     * pathMode records which axis the last successful tryTurn favoured: 1 makes think(0) retry
     * along the tileY axis, 0 along the tileX axis. stuckTicks counts think(0) steps since the
     * last accepted destination, and at 60 the actor is snapped onto it.
     */
    private byte pathMode, stuckTicks;
    /**
     * assignDestination sets this when the destination differs from the current tile. think(1)
     * then runs TileMap.findPath once and clears it, and stopMoving also clears it.
     */
    private boolean pathDirty;
    public boolean ready;
    /**
     * Ten entries, where 0 marks a free slot. addSlot fills the first free one, removeSlot clears
     * the first match, and slotTier reads the highest occupied index.
     */
    public short[] slots = new short[10];
    /**
     * Pixels above the drawing point at which the label, name, title and target icons sit.
     */
    public short hitHeight = 40;
    public String nameLabel, titleLabel;
    public static byte globalMode;
    public int tickOffset;
    /**
     * The looping effect started by setState. startStateEffect removes any old one before adding a
     * new one, so each actor holds at most one effect through this field.
     */
    private EffectInstance effect;
    public MapFollower mapFollower;
    /**
     * setAnim tests these flags in a fixed order, so when several are set only the first one found
     * counts. For action animations slowed is tested before cursed. For idle, walk and animation
     * 4, cursed is tested before slowed.
     */
    public boolean isAsleep, isConfused, isPoisoned, isSilenced, isStunned, isRooted, 
    isBlinded, isSlowed, isCursed;
    /**
     * Switches update to its pursuit branches, makes setAnim lock the animation on 23, and lets
     * render lift the body and labels.
     */
    public boolean pursuing;
    /**
     * For the view actor: seeking is set while it walks toward the current target, and reached once
     * it stands in range of it or on its destination (think).
     */
    public boolean reached, seeking;
    /**
     * Party entries: isNew marks the member picked in the party list; hitValue is the value the
     * server updates for a member (0x0A000005).
     */
    public boolean isNew;
    public int hitValue;
    /** Raised once a Player (sprite 1002) has its appearance. */
    public boolean visible;
    /**
     * Level shown beside the portrait in the party and target panels (the hero reads its own from
     * its stream).
     */
    public int level;
    /** Reset with the object lists when a map is left. */
    public static int activeCount;
    /**
     * Each entry is an int[]. Element 0 is compared with tileY and element 1 with tileX (with
     * targetTileY and targetTileX outside mode 0). Element 2 is the lift in pixels by which render
     * raises the body and labels.
     */
    public Vector pathQueue;
    /**
     * When set, setAnim turns idle (0) into 8 and walk (1) into 9, unless a status flag remaps
     * them again afterwards.
     */
    public boolean isGhost;
    public static boolean showOthers = true;
    /**
     * Added to Hero.viewRadius and to the target's own value, this gives the range at which a
     * seeking view actor counts as having reached its target.
     */
    public byte aggroRange = 5;	
    public byte drawnHeight = 0;
    /**
     * pathCells holds the PathNode list from TileMap.findPath and is consumed from its last
     * element. pendingSteps holds short[] {row, column} waypoints that think(1) turns into
     * destinations one by one; setDestination clears it.
     */
    public Vector pathCells = new Vector<>(), pendingSteps = new Vector<>();
    /**
     * damageKinds, damageValues and damageTimers form five parallel slots. A value of 0 marks a
     * free slot, and a negative value is drawn with the negative glyph set. The timer is both the
     * rise in pixels and what ends the number.
     */
    byte[] damageKinds = new byte[5];
    int[] damageValues = new int[5];
    byte[] damageTimers = new byte[5];
    /**
     * Indexed by colorIndex for the small bar drawn beside labels of actors that are not the
     * hero's target, when GameScreen.loadFlag is 0.
     */
    private static int[] barColors = {16737792, 16776960, 13209, 10079743, 104756, 10898373};
    /**
     * The last direction applied by the pursuit steering. Starting at -1 means the first step can
     * never count as a reversal.
     */
    private byte prevDir = -1;
    /**
     * turnCount counts ticks spent on a delayed reversal. pendingTurn holds the reversed direction
     * and pendingTurnDir the sideways direction used meanwhile. update and stepToward share all
     * three fields.
     */
    private int turnCount;
    private byte pendingTurn = -1, pendingTurnDir = -1;
    /**
     * The {tileY change, tileX change} for each direction. Directions 0 to 3 change both tile
     * coordinates and 4 to 7 change only one. tryMove, tryTurn and findOpenDirection test the cell
     * at this offset before choosing a direction.
     */
    private static final byte[][] moveOffsets = {
        {-1, -1}, {1, 1}, {-1, 1}, {1, -1},
        {-1, 0}, {0, -1}, {0, 1}, {1, 0}
    };
    /**
     * Row 0 is for unflipped parts and row 1 for flipped ones. The column is the rotation of 0 to
     * 3 quarter turns read from frameData.
     */
    private static int[][] roleTransforms = {
        {0, SpriteRenderer.ROTATE_90, SpriteRenderer.ROTATE_180, SpriteRenderer.ROTATE_270},
        {SpriteRenderer.FLIP_HORIZONTAL, SpriteRenderer.FLIP_VERTICAL_ROTATE_90, SpriteRenderer.FLIP_VERTICAL, SpriteRenderer.MIRROR_ROTATE_90}
    };

    /**
     * Removing any existing effect first keeps only one state effect registered with SkillEffects
     * for this actor.
     */
    private void startStateEffect(int motion) {
        if (effect != null) {
            cancelStateEffect();
        }
        effect = new EffectInstance(this, motion, false);
        SkillEffects.addEffectObject(effect);
    }

    /**
     * Dropping the reference after removal means a later startStateEffect will not try to remove
     * the same effect again. setState calls this for every state that has no effect of its own.
     */
    public final void cancelStateEffect() {
        SkillEffects.removeEffectObject(effect);
        effect = null;
    }

    /**
     * Math.abs before the modulo keeps the result within 0 to 7 for negative input. Worked: -1
     * gives 1, -3 gives 3 and 9 gives 1.
     */
    public final void setDirection(byte newDir) {
        direction = (byte) (Math.abs(newDir) % 8);
    }

    public void readFromStream(DataInputStream stream) {
    }

    /**
     * One tick: choose a movement branch, then refresh the tile and grid cell, move the occupancy
     * mark when the tile changed, advance the animation, and reassert the animation for states 2
     * and 9.
     */
    public void update() {
        // Breaking out of this block skips only the rest of the movement choice. The tile refresh,
        // occupancy and animation code below still runs.
        pathStep:
        {
            // In state 2 no branch moves the actor, and pursuit ends.
            if (state != 2) {
                if (type == 5) {
                    if (pursuing) {
                        // A pursuing type 5 actor walks toward the head of pathQueue. Once the
                        // queue is empty, the else branch ends pursuit.
                        if (pathQueue != null && pathQueue.size() > 0) {
                            
                            // The mode is read once for the choice of coordinates. The flag-32
                            // test further down reads TileMap.renderMode again.
                            byte mode = TileMap.renderMode;
                            // --- Move along path logic ---
                            if (pathQueue != null && pathQueue.size() > 0) {
                                int[] target = (int[]) pathQueue.elementAt(0);
                                int tx = target[0], ty = target[1];
                                int dx = 0, dy = 0;

                                // --- Calculate delta in the appropriate coordinate systems ---
                                if (mode == 0) {
                                    // When the actor stands on the head target, that entry is
                                    // dropped and nothing moves this tick, so the next tick steers
                                    // toward the following entry.
                                    if (ty == tileX && tx == tileY) {
                                        pathQueue.removeElementAt(0);
                                        break pathStep;
                                    }
                                    // The queue is emptied, but this tick still steers toward
                                    // these coordinates. The range test before moving keeps the
                                    // actor in place, so it only turns.
                                    if ((ty < 0 || ty > TileMap.mapHeight) || (tx < 0 || tx > TileMap.mapWidth)) {
                                        pathQueue.removeAllElements();
                                    }

                                    // dx and dy are pixel distances to the target cell: from the
                                    // screen position (x, y) in mode 0, and from originX and
                                    // originY in grid modes.
                                    int cellPx = TileMap.tileToScreenX(tx, ty), cellPy = TileMap.tileToScreenY(tx, ty);
                                    dx = cellPx - x;
                                    dy = cellPy - y;
                                } else {
                                    if (ty == targetTileX && tx == targetTileY) {
                                        pathQueue.removeElementAt(0);
                                        break pathStep;
                                    }
                                    if ((ty < 0 || ty > TileMap.mapGrid.cols) || (tx < 0 || tx > TileMap.mapGrid.rows)) {
                                        pathQueue.removeAllElements();
                                    }

                                    int cellPx = TileMap.mapGrid.pixelXOf(tx, ty), cellPy = TileMap.mapGrid.pixelYOf(tx, ty);
                                    dx = cellPx - originX;
                                    dy = cellPy - originY;
                                }

                                // --- Pick the main and the secondary direction from the delta ---
                                byte dir = (byte) (direction % 4), altDir = -1;
                                // The axis with the larger distance gives the main direction (0
                                // up, 1 down, 2 left, 3 right in pixel space). A lead of at least
                                // twice TileMap.tileHeight (TileMap.tileWidth for y) gives a straight
                                // step; a smaller lead adds the other axis as a secondary step.
                                // Worked with TileMap.tileHeight 8: dx 30, dy -10 leads by 20 and moves right
                                // only; dx 20, dy -10 leads by 10 and moves right and up. Equal
                                // magnitudes keep direction % 4 with no secondary step.
                                if (absValue(dx) - absValue(dy) >= 2 * TileMap.tileHeight) {
                                    if (dx > 0) {
                                        dir = 3;
                                    } else if (dx < 0) {
                                        dir = 2;
                                    }
                                } else if (absValue(dx) - absValue(dy) > 0
                                        && absValue(dx) - absValue(dy) < 2 * TileMap.tileHeight) {
                                    if (absValue(dx) >= absValue(dy)) {
                                        if (dx >= 0) {
                                            dir = 3;
                                        } else if (dx < 0) {
                                            dir = 2;
                                        } else {
                                            dir = -1;
                                        }
                                        if (dy > 0) {
                                            altDir = 1;
                                        } else if (dy < 0) {
                                            altDir = 0;
                                        } else {
                                            altDir = -1;
                                        }
                                    } else if (absValue(dx) < absValue(dy)) {
                                        if (dy > 0) {
                                            dir = 1;
                                        } else if (dy < 0) {
                                            dir = 0;
                                        }
                                        if (dx > 0) {
                                            altDir = 3;
                                        } else if (dx < 0) {
                                            altDir = 2;
                                        } else {
                                            altDir = -1;
                                        }
                                    }
                                } else if (absValue(dy) - absValue(dx) >= 2 * TileMap.tileWidth) {
                                    if (dy > 0) {
                                        dir = 1;
                                    } else if (dy < 0) {
                                        dir = 0;
                                    }
                                } else if (absValue(dy) - absValue(dx) > 0
                                        && absValue(dy) - absValue(dx) < 2 * TileMap.tileWidth) {
                                    if (absValue(dy) >= absValue(dx)) {
                                        if (dy >= 0) {
                                            dir = 1;
                                        } else if (dy < 0) {
                                            dir = 0;
                                        } else {
                                            dir = -1;
                                        }
                                        if (dx > 0) {
                                            altDir = 3;
                                        } else if (dx < 0) {
                                            altDir = 2;
                                        } else {
                                            altDir = -1;
                                        }
                                    } else if (absValue(dy) < absValue(dx)) {
                                        if (dx > 0) {
                                            dir = 3;
                                        } else if (dx < 0) {
                                            dir = 2;
                                        }
                                        if (dy > 0) {
                                            altDir = 1;
                                        } else if (dy < 0) {
                                            altDir = 0;
                                        } else {
                                            altDir = -1;
                                        }
                                    }
                                }

                                // A main direction of -1 takes the secondary one instead, which
                                // leaves no secondary step. With neither, the actor faces down
                                // (1).
                                if (dir < 0) {
                                    if (altDir >= 0) {
                                        dir = altDir;
                                        altDir = -1;
                                    } else {
                                        dir = 1;
                                    }
                                }
                                // a direct reversal is delayed by a few ticks in a sideways direction
                                if (dir != prevDir) {
                                    if (prevDir == 0 && dir == 1) {
                                        pendingTurn = dir;
                                        if (altDir != -1) {
                                            pendingTurnDir = altDir;
                                        } else {
                                            pendingTurnDir = 3;
                                        }
                                    } else if (prevDir == 1 && dir == 0) {
                                        pendingTurn = dir;
                                        if (altDir != -1) {
                                            pendingTurnDir = altDir;
                                        } else {
                                            pendingTurnDir = 2;
                                        }
                                    } else if (prevDir == 2 && dir == 3) {
                                        pendingTurn = dir;
                                        if (altDir != -1) {
                                            pendingTurnDir = altDir;
                                        } else {
                                            pendingTurnDir = 1;
                                        }
                                    } else if (prevDir == 3 && dir == 2) {
                                        pendingTurn = dir;
                                        if (altDir != -1) {
                                            pendingTurnDir = altDir;
                                        } else {
                                            pendingTurnDir = 0;
                                        }
                                    }
                                }
                                // Worked: walking up (0) and then needing down (1) sets
                                // pendingTurn to 1 and, with no secondary step, the sideways
                                // direction to 3. That tick and the next three use 3 while
                                // turnCount climbs from 1 to 4. On the fifth tick turnCount
                                // reaches 5, so direction 1 is applied and the counters reset.
                                if (pendingTurn != -1) {
                                    turnCount++;
                                    dir = pendingTurnDir;
                                    if (turnCount >= 5) {
                                        turnCount = 0;
                                        dir = pendingTurn;
                                        pendingTurn = -1;
                                        pendingTurnDir = -1;
                                    }
                                }
                                // prevDir keeps the direction actually applied, so the sideways
                                // ticks of a delayed turn are not themselves taken as reversals.
                                setDirection(dir);
                                prevDir = dir;
                                
                                // --- Move unless standing on a cell flagged 32 ---
                                if (TileMap.renderMode == 2 || tileY < 0 || tileY > TileMap.mapWidth || tileX < 0 || tileX > TileMap.mapHeight
                                            || TileMap.tileFlags[tileY][tileX] != 32) {
                                    // This branch runs unless the actor stands on a tile flagged
                                    // 32, where it turns without moving. Render mode 2 and tiles
                                    // outside the tested range skip the flag lookup, because the
                                    // range tests come before the array access.
                                    if (mode == 0) {
                                        if ((ty >= 0 && ty <= TileMap.mapHeight) && (tx >= 0 && tx <= TileMap.mapWidth)) {
                                            // The main and secondary steps are both applied, so a
                                            // mixed move covers stepSize[0] horizontally and
                                            // stepSize[1] vertically in one tick. A secondary of
                                            // -1 moves nothing.
                                            moveByDir(dir);
                                            moveByDir(altDir);
                                        }
                                        // Recomputing the tile straight after moving lets the
                                        // arrival check below drop the head entry on the same
                                        // tick.
                                        setTile(TileMap.screenToMapY(x, y), TileMap.screenToMapX(x, y));
                                        if (ty == tileX && tx == tileY) {
                                            pathQueue.removeElementAt(0);
                                        }
                                    } else {
                                        if ((ty >= 0 && ty <= TileMap.mapGrid.cols) && (tx >= 0 && tx <= TileMap.mapGrid.rows)) {
                                            moveByDir(dir);
                                            moveByDir(altDir);
                                        }
                                        setTile(TileMap.screenToMapY(x, y), TileMap.screenToMapX(x, y));
                                        // Outside mode 0, arrival is judged on the grid cell, so
                                        // the grid target is refreshed from the origin before the
                                        // comparison.
                                        setTarget(TileMap.mapGrid.columnAt(originX, originY), TileMap.mapGrid.rowAt(originX, originY));
                                        if (ty == targetTileX && tx == targetTileY) {
                                            pathQueue.removeElementAt(0);
                                        }
                                    }
                                }
                            }
                        } else {
                            // The queue has run out: pursuit ends and message 0x28000000 is sent
                            // with no payload. In render mode 2, the hero's target cell and
                            // TileMap.lastTileX and lastTileY are first set from the hero's grid
                            // origin, and then the sub-state switches to 1.
                            pursuing = false;
                            GameScreen.connection.send(0x28000000, null);
                            if (TileMap.renderMode == 2) {
                                TileMap.lastTileX = Hero.getInstance().targetTileX
                                    = TileMap.mapGrid.columnAt(Hero.getInstance().originX, Hero.getInstance().originY);
                                TileMap.lastTileY = Hero.getInstance().targetTileY
                                    = TileMap.mapGrid.rowAt(Hero.getInstance().originX, Hero.getInstance().originY);
                                GameScreen.setSubState((byte) 1);
                            }
                        }
                    } else {
                        // A type 5 actor that is not pursuing follows the pathfinder route of
                        // think(1).
                        think((byte) 1);
                    }
                } else if (type == 3) {
                    // Type 3 is cast to Player. In touch mode or while locked it follows the
                    // pathfinder route; otherwise it takes the greedy step of think(0).
                    if (((Player) this).touchMode
                            || ((Player) this).locked) {
                        think((byte) 1);
                    } else {
                        think((byte) 0);
                    }
                } else if (!pursuing) {
                    // Other types walk greedily when not pursuing. When pursuing, the branches
                    // below move them pixel by pixel toward the anchor cell until the tile (mode
                    // 0) or the grid cell (other modes) matches it, which ends pursuit.
                    think((byte) 0);
                } else if (TileMap.renderMode == 0) {
                    if (tileY != anchorY || tileX != anchorX) {
                        stepToward(anchorY, anchorX, TileMap.renderMode);
                    } else {
                        pursuing = false;
                    }
                } else if (targetTileY != anchorY || targetTileX != anchorX) {
                    stepToward(anchorY, anchorX, TileMap.renderMode);
                } else {
                    pursuing = false;
                }
            } else {
                pursuing = false;
            }
        }
        // This runs after every branch, including the early break, so the tile and grid cell
        // reflect this tick's movement before the occupancy update.
        setTile(TileMap.screenToMapY(x, y), TileMap.screenToMapX(x, y));
        if (TileMap.renderMode != 0) {
            setTarget(TileMap.mapGrid.columnAt(originX, originY), TileMap.mapGrid.rowAt(originX, originY));
        }
        
        // On a tile change the old cell is released first. The current cell is marked again every
        // tick further down, so its mark is restored even if something else cleared it.
        if (tileY != lastTileY || tileX != lastTileX) {
            TileMap.setOccupied(lastTileY, lastTileX, false);
            // In mode 1, any sprite sharing the hero's type updates the cell window on each cell
            // change.
            if (type == GameScreen.instance.currentView.type && TileMap.renderMode == 1) {
                TileMap.cellWindow.updateWindow();
            }
            lastTileY = tileY;
            lastTileX = tileX;
            byte height = TileMap.getTileHeight(tileY, tileX);
            // drawnHeight jumps up to the new cell's height at once. render() lowers it by 2 per
            // frame while it is higher.
            if (drawnHeight <= height) {
                drawnHeight = TileMap.getTileHeight(lastTileY, lastTileX);
            }
        }
        // The frame advances before the state check, so a forced animation change below keeps
        // whatever frameIndex advanceFrame left.
        advanceFrame();
        TileMap.setOccupied(tileY, tileX, true);
        // States 2 and 9 reassert their animation every tick, because setAnim can refuse a change
        // (for example while pursuing on animation 23) and a later call can replace it. In state 2
        // the method returns right after the request.
        switch (state) {
            case 2:
                if (animState != 3) {
                    setAnim((byte) 3);
                    return;
                }
                break;
            case 9:
                if (animState != 7) {
                    setAnim((byte) 7);
                }
                break;
        }
    }
    
    /**
     * In mode 1, the change in grid origin is applied to the screen position with the opposite
     * sign, then the new origin is stored and the tile and grid cell are refreshed. Worked: moving
     * originX from 100 to 96 adds 4 to x. Mode 0 sets the screen position directly, and other
     * modes ignore the call. The parameter originX shadows the field.
     */
    public final void moveTo(int originX, int y) {
        if (TileMap.renderMode == 1) {
            x += (this.originX - originX);
            this.y += (originY - y);
            this.originX = originX;
            originY = y;
            setTile(TileMap.screenToMapY(x, this.y), TileMap.screenToMapX(x, this.y));
            setTarget(TileMap.mapGrid.columnAt(this.originX, originY), TileMap.mapGrid.rowAt(this.originX, originY));
        } else if (TileMap.renderMode == 0) {
            x = (short) originX;
            this.y = (short) y;
            setTile(TileMap.screenToMapY(x, this.y), TileMap.screenToMapX(x, this.y));
        }        
    }

    /**
     * Sets destTile from a column and row. In mode 1, unless direct, the cell is shifted by the
     * cell window offset for its row. An unwalkable result is ignored and the previous destination is
     * kept. A changed destination clears reached on the hero (type 5) or on the follower, and
     * marks the path for recomputation in think(1).
     */
    private void assignDestination(short col, short row, boolean direct) {
        short destCol = col;
        short destRow = row;
        if (!direct && TileMap.renderMode == 1) {
            // the streamed map shifts the requested cell by the offset of its row
            destCol = CellWindow.cellX(col, TileMap.cellWindow.indexOfCell(TileMap.mapGrid.cellId(row, col)));
            destRow = CellWindow.cellY(row, TileMap.cellWindow.indexOfCell(TileMap.mapGrid.cellId(row, col)));
        }
        if (!TileMap.isWalkable(destRow, destCol)) {
            return;
        }
        anchorX = destCol;
        anchorY = destRow;
        // The stuck counter restarts for every accepted destination, even an unchanged one, so
        // think(0) gets a fresh 60 steps.
        stuckTicks = 0;
        if (anchorX != tileX || anchorY != tileY) {
            // Only the actor being viewed clears a reached flag: the Hero instance's flag when it
            // is type 5, otherwise the view's flag. Path recomputation is flagged for any actor.
            if (GameScreen.instance.currentView.id == id) {
                if (type == 5) {
                    Hero.getInstance().reached = false;
                } else if (GameScreen.instance.currentView != null) {
                    GameScreen.instance.currentView.reached = false;
                }
            }
            pathDirty = true;
        }
    }

    /**
     * Dropping pendingSteps makes a new destination replace any queued waypoints. think(1) calls
     * assignDestination directly, so the rest of its queue survives.
     */
    public final void setDestination(short col, short row, boolean direct) {
        assignDestination(col, row, direct);
        pendingSteps.removeAllElements();
    }

    /**
     * Mode 1 converts the screen point through the map grid and lets the cell window shift the
     * cell. Mode 0 converts through TileMap and uses the cell as given. Other modes ignore the
     * call.
     */
    public final void walkTo(int screenX, int screenY) {
        if (TileMap.renderMode == 1) {
            setDestination(TileMap.mapGrid.columnAt(screenX, screenY), TileMap.mapGrid.rowAt(screenX, screenY), false);
            return;
        }
        if (TileMap.renderMode == 0) {
            setDestination(TileMap.screenToMapY(screenX, screenY), TileMap.screenToMapX(screenX, screenY), true);
        }
    }

    /**
     * For the viewed actor, only the first matching transition has side effects. Leaving state 2
     * spawns effect 98, clears keys, respawns the hero, shows the menu and sets sub-state 0.
     * Leaving or entering 9, entering 12 and leaving 11 show the menu. Other actors only get
     * effect 98, when leaving state 2.
     */
    public final void setState(byte newState) {
        if (id == GameScreen.instance.currentView.id) {
            if (state == 2 && newState != 2) {
                SkillEffects.addEffectAt(this, 98, true);
                GameScreen.instance.clearKeys();
                Hero.getInstance().onRespawn();
                GameScreen.instance.setMenuVisible(true);
                GameScreen.setSubState((byte) 0);
                StatusFlags.refresh = true;
            } else if (state == 9 && newState != 9) {
                GameScreen.instance.clearKeys();
                GameScreen.instance.setMenuVisible(true);
            } else if (state != 9 && newState == 9) {
                GameScreen.instance.setMenuVisible(true);
            } else if (newState == 12) {
                GameScreen.instance.setMenuVisible(true);
            } else if (state == 11 && newState != 11) {
                GameScreen.instance.setMenuVisible(true);
            }
        } else if (state == 2 && newState != 2) {
            SkillEffects.addEffectAt(this, 98, true);
        }
        // The new state is stored before the switch, so setAnim and any effect started below
        // already see it.
        state = newState;
        // States 1 and 3 to 8 start a looping effect and return to keep it. Every other state
        // falls through to cancelStateEffect.
        switch (newState) {
            case 0:
                setAnim((byte) 0);
                break;
            case 1:
                startStateEffect(95);
                return;
            case 2:
                // When the hero's current target enters state 2, ObjectManager's target is handed
                // back to the view actor.
                if (this == ObjectManager.target) {
                    ObjectManager.setTarget(GameScreen.instance.currentView, false);
                }
                // Animation 3 is requested, the effect is cancelled and animation 3 is requested
                // again; then frameIndex restarts at 0 so the animation plays from its first
                // frame. setAnim also sets hp to 0 for animation 3.
                setAnim((byte) 3);
                if (id == GameScreen.instance.currentView.id) {
                    GameScreen.instance.loadFormResource("/xml/deathatn.xml");
                }
                cancelStateEffect();
                setAnim((byte) 3);
                frameIndex = 0;
                break;
            case 3:
                startStateEffect(93);
                return;
            case 4:
                startStateEffect(92);
                return;
            case 5:
                startStateEffect(97);
                return;
            case 6:
                startStateEffect(22);
                return;
            case 7:
                startStateEffect(96);
                return;
            case 8:
                startStateEffect(94);
                return;
            case 9:
                setAnim((byte) 7);
                break;
            default:
                break;
        }
        cancelStateEffect();
    }

    /**
     * The value goes into the first zero slot; with all ten taken it is dropped. Storing 0 would
     * leave the slot looking free.
     */
    public final void addSlot(short value) {
        int length = slots.length;
        for (int n = 0; n < length; n++) {
            if (slots[n] == 0) {
                slots[n] = value;
                return;
            }
        }
    }

    /**
     * Only the first matching slot is cleared, so a value stored twice needs two calls.
     */
    public final void removeSlot(short value) {
        int length = slots.length;
        for (int n = 0; n < length; n++) {
            if (slots[n] == value) {
                slots[n] = 0;
                return;
            }
        }
    }

    /**
     * Kind 0 takes one greedy step toward the anchor each tick. Kind 1 follows the pathfinder
     * route and then the queued waypoints. Any other kind does nothing.
     */
    public final void think(byte kind) {
        switch (kind) {
            case 0:
                {
                    // At the destination, idle is set unless an action animation is still playing.
                    if (anchorY == tileY && anchorX == tileX) {
                        if (!isActionAnim(animState)) {
                            setAnim((byte) 0);
                            return;
                        }
                        break;
                    }
                    // stuck for too long: snap onto the destination cell
                    if (stuckTicks >= 60) {
                        // The snap moves only x and y; originX and originY keep their values.
                        x = (short) TileMap.tileToScreenX(anchorY, anchorX);
                        y = (short) TileMap.tileToScreenY(anchorY, anchorX);
                        setAnim((byte) 0);
                        stuckTicks = 0;
                        return;
                    }
                    // try a diagonal step when the destination lies on a diagonal
                    int step = 0;
                    boolean turned;
                    while (true) {
                        if (step >= 20) {
                            turned = false;
                            break;
                        }
                        if (anchorX - step != tileX || anchorY - step != tileY) {
                            if (anchorX + step == tileX && anchorY + step == tileY) {
                                if (tryMove((byte) 0)) {
                                    // A diagonal whose two side cells are both blocked is not
                                    // taken, even though tryMove already set the direction.
                                    if (!isDiagonalBlocked(tileX, tileY, 0)) {
                                        turned = true;
                                        break;
                                    }
                                } else if (tryEitherTurn((byte) 4, (byte) 1, (byte) 5, (byte) 0)) {
                                    turned = true;
                                    break;
                                }
                            } else if (anchorX - step == tileX && anchorY + step == tileY) {
                                if (tryMove((byte) 2)) {
                                    if (!isDiagonalBlocked(tileX, tileY, 2)) {
                                        turned = true;
                                        break;
                                    }
                                } else if (tryEitherTurn((byte) 4, (byte) 1, (byte) 6, (byte) 0)) {
                                    turned = true;
                                    break;
                                }
                            } else if (anchorX + step == tileX && anchorY - step == tileY) {
                                if (tryMove((byte) 3)) {
                                    if (!isDiagonalBlocked(tileX, tileY, 3)) {
                                        turned = true;
                                        break;
                                    }
                                } else if (tryEitherTurn((byte) 7, (byte) 1, (byte) 5, (byte) 0)) {
                                    turned = true;
                                    break;
                                }
                            }
                            step++;
                            continue;
                        }
                        if (tryMove((byte) 1)) {
                            if (!isDiagonalBlocked(tileX, tileY, 1)) {
                                turned = true;
                                break;
                            }
                        } else if (tryEitherTurn((byte) 6, (byte) 0, (byte) 7, (byte) 1)) {
                            turned = true;
                            break;
                        }
                        turned = true;
                        break;
                    }
                    // No diagonal matched, so the code tries a straight line along the anchor's
                    // row or column.
                    if (!turned) {
                        // try a straight step when the destination shares a row or a column
                        boolean aligned;
                        if (anchorX == tileX) {
                            if (anchorY > tileY) {
                                if (TileMap.isWalkable(tileY + 1, tileX)) {
                                    setDirection((byte) 7);
                                    aligned = true;
                                } else if (tryEitherTurn((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                    aligned = true;
                                } else {
                                    aligned = false;
                                }
                            } else if (anchorY < tileY) {
                                if (TileMap.isWalkable(tileY - 1, tileX)) {
                                    setDirection((byte) 4);
                                    aligned = true;
                                } else if (tryEitherTurn((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                    aligned = true;
                                } else {
                                    aligned = false;
                                }
                            } else {
                                aligned = false;
                            }
                        } else if (anchorY == tileY) {
                            if (anchorX > tileX) {
                                if (TileMap.isWalkable(tileY, tileX + 1)) {
                                    setDirection((byte) 6);
                                    aligned = true;
                                } else if (tryEitherTurn((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                    aligned = true;
                                } else {
                                    aligned = false;
                                }
                            } else if (anchorX < tileX) {
                                if (TileMap.isWalkable(tileY, tileX - 1)) {
                                    setDirection((byte) 5);
                                    aligned = true;
                                } else if (tryEitherTurn((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                    aligned = true;
                                } else {
                                    aligned = false;
                                }
                            } else {
                                aligned = false;
                            }
                        } else {
                            aligned = false;
                        }
                        // With neither a diagonal nor a straight line, pathMode decides the axis:
                        // 1 moves along tileY first, 0 along tileX. When the move and both turns
                        // fail, the first walkable neighbour is chosen.
                        if (!aligned) {
                            if (pathMode == 1) {
                                if (anchorY > tileY) {
                                    if (!tryMove((byte) 7) && !tryEitherTurn((byte) 5, (byte) 1, (byte) 5, (byte) 1)) {
                                        setDirection(findOpenDirection());
                                    }
                                } else if (anchorY < tileY && !tryMove((byte) 4)
                                        && !tryEitherTurn((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                    setDirection(findOpenDirection());
                                }
                            } else if (pathMode == 0) {
                                if (anchorX > tileX) {
                                    if (!tryMove((byte) 6) && !tryEitherTurn((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                        setDirection(findOpenDirection());
                                    }
                                } else if (anchorX < tileX && !tryMove((byte) 5)
                                        && !tryEitherTurn((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                    setDirection(findOpenDirection());
                                }
                            }
                        }
                    }
                    // A step is always taken in the current direction, which keeps its previous
                    // value when no candidate above was walkable. Each step counts toward the snap
                    // at 60.
                    stepForward();
                    stuckTicks++;
                    return;
                }
            case 1:
                {
                    // At the destination the route is cleared, and the next waypoint, if any,
                    // becomes the destination through assignDestination. That call shifts the cell
                    // in mode 1 and sets pathDirty when the cell differs from the current tile.
                    if (anchorY == tileY && anchorX == tileX) {
                        GameScreen.pathing = false;
                        pathCells.removeAllElements();
                        if (pendingSteps.size() == 0) {
                            return;
                        }
                        // Waypoints are stored as {row, column}, while assignDestination takes the
                        // column first.
                        short[] next = (short[]) pendingSteps.elementAt(0);
                        anchorY = next[0];
                        anchorX = next[1];
                        pendingSteps.removeElementAt(0);
                        if (TileMap.renderMode == 1) {
                            assignDestination(next[1], next[0], false);
                        } else if (TileMap.renderMode == 0) {
                            assignDestination(next[1], next[0], true);
                        }
                    }
                    // findPath runs once per changed destination, not every tick, so a route that
                    // came back empty stays empty until the destination changes again.
                    if (pathDirty) {
                        pathCells = TileMap.findPath(tileY, tileX, anchorY, anchorX);
                        pathDirty = false;
                    }
                    boolean moving = true;
                    // The viewed actor stops short once it is seeking and within reach of its
                    // target. It sets the matching reached flag and drops the rest of the route.
                    if (GameScreen.instance.currentView.id == id) {
                        if (type == 5) {
                            if (Hero.getInstance().seeking && Hero.getInstance().canReach((byte) 2)) {
                                Hero.getInstance().reached = true;
                                pathCells.removeAllElements();
                                return;
                            }
                        } else if (GameScreen.instance.currentView.seeking) {
                            MapActor target = ObjectManager.target;
                            Hero.getInstance();
                            // Worked: with Hero.viewRadius at 3 and both aggroRange values at the
                            // default 5, the target counts as reached within 13.
                            if (ObjectManager.isInRange(target, Hero.viewRadius + aggroRange + ObjectManager.target.aggroRange)) {
                                GameScreen.instance.currentView.reached = true;
                                pathCells.removeAllElements();
                                return;
                            }
                        }
                    }
                    // The last node is the one to enter next, and it is removed once the actor
                    // stands on it.
                    if (pathCells.size() > 0) {
                        GameScreen.pathing = true;
                        int last = pathCells.size() - 1;
                        PathNode node = (PathNode) pathCells.elementAt(last);
                        // The node id is row * TileMap.mapHeight + column (TileMap.findPath). Worked: mapHeight 40 and index
                        // 123 give column 3, row 3.
                        int col = node.id % TileMap.mapHeight;
                        int row = node.id / TileMap.mapHeight;
                        // Reaching the node removes it but leaves moving true, so this tick still
                        // steps in the previous direction.
                        if (tileX == col && tileY == row) {
                            pathCells.removeElementAt(last);
                        } else if (tileX == col - 1 && tileY == row - 1) {
                            // Each neighbouring node maps to the direction whose moveOffsets entry
                            // leads onto it. A node that is not a neighbour stops movement for
                            // this tick.
                            setDirection((byte) 1);
                        } else if (tileX == col + 1 && tileY == row + 1) {
                            setDirection((byte) 0);
                        } else if (tileX == col + 1 && tileY == row - 1) {
                            setDirection((byte) 3);
                        } else if (tileX == col - 1 && tileY == row + 1) {
                            setDirection((byte) 2);
                        } else if (tileX == col && tileY == row - 1) {
                            setDirection((byte) 7);
                        } else if (tileX == col && tileY == row + 1) {
                            setDirection((byte) 4);
                        } else if (tileX == col - 1 && tileY == row) {
                            setDirection((byte) 6);
                        } else if (tileX == col + 1 && tileY == row) {
                            setDirection((byte) 5);
                        } else {
                            moving = false;
                        }
                        // The Hero instance's pathFinished flag is raised while the last node is
                        // being walked and no waypoints remain, whichever actor runs this code.
                        if (last == 0 && pendingSteps.size() == 0) {
                            Hero.getInstance().pathFinished = true;
                        }
                    } else {
                        // An empty route with queued waypoints loads the next waypoint and does
                        // not step this tick.
                        if (pendingSteps.size() > 0) {
                            short[] next = (short[]) pendingSteps.elementAt(0);
                            anchorY = next[0];
                            anchorX = next[1];
                            pendingSteps.removeElementAt(0);
                            if (TileMap.renderMode == 1) {
                                assignDestination(next[1], next[0], false);
                                return;
                            }
                            if (TileMap.renderMode == 0) {
                                assignDestination(next[1], next[0], true);
                            }
                            return;
                        }
                        // With nothing left, the actor stops, GameScreen.pathing is cleared, and
                        // the log line of kind 4 is shown once if GameScreen.pathHintPending was
                        // raised.
                        moving = false;
                        GameScreen.pathing = false;
                        if (GameScreen.pathHintPending) {
                            GameScreen.addLog("\u5bfb\u5f84\u8fdb\u884c\u4e2d\uff0c\u8bf7\u7a0d\u540e\uff01", 4);
                            GameScreen.pathHintPending = false;
                        }
                    }
                    if (moving) {
                        stepForward();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Steers one tick toward the cell (row, col) with the same main and secondary direction choice
     * and the same reversal delay as the pursuit code in update, sharing prevDir and the turn
     * counters with it. Mode 0 measures from the screen position and checks bounds against
     * TileMap's size; other modes use the map grid and originX and originY. Nothing happens at the
     * target or out of range.
     */
    private void stepToward(int row, int col, byte mode) {
        if (mode == 0) {
            if (col == tileX && row == tileY) {
                return;
            }
            if (col < 0 || col > TileMap.mapHeight || row < 0 || row > TileMap.mapWidth) {
                return;
            }
        } else {
            if (col == targetTileX && row == targetTileY) {
                return;
            }
            if (col < 0 || col > TileMap.mapGrid.cols || row < 0 || row > TileMap.mapGrid.rows) {
                return;
            }
        }
        int dx;
        int dy;
        if (mode == 0) {
            int cellPx = TileMap.tileToScreenX(row, col);
            int cellPy = TileMap.tileToScreenY(row, col);
            dx = cellPx - x;
            dy = cellPy - y;
        } else {
            int cellPx = TileMap.mapGrid.pixelXOf(row, col);
            int cellPy = TileMap.mapGrid.pixelYOf(row, col);
            dx = cellPx - originX;
            dy = cellPy - originY;
        }
        // Worked with TileMap.tileWidth at 16: dx 10 and dy 40 give a vertical lead of 30, less
        // than 32, so the main direction is down (1) with a secondary step right (3). With dy at
        // 50 the lead is 40 and the move is down only.
        byte dir = (byte) (direction % 4);
        int altDir = -1;
        if (absValue(dx) - absValue(dy) >= 2 * TileMap.tileHeight) {
            if (dx > 0) {
                dir = 3;
            } else if (dx < 0) {
                dir = 2;
            }
        } else if (absValue(dx) - absValue(dy) > 0 && absValue(dx) - absValue(dy) < 2 * TileMap.tileHeight) {
            if (absValue(dx) >= absValue(dy)) {
                if (dx >= 0) {
                    dir = 3;
                } else if (dx < 0) {
                    dir = 2;
                } else {
                    dir = -1;
                }
                if (dy > 0) {
                    altDir = 1;
                } else if (dy < 0) {
                    altDir = 0;
                } else {
                    altDir = -1;
                }
            } else if (absValue(dx) < absValue(dy)) {
                if (dy > 0) {
                    dir = 1;
                } else if (dy < 0) {
                    dir = 0;
                }
                if (dx > 0) {
                    altDir = 3;
                } else if (dx < 0) {
                    altDir = 2;
                } else {
                    altDir = -1;
                }
            }
        } else if (absValue(dy) - absValue(dx) >= 2 * TileMap.tileWidth) {
            if (dy > 0) {
                dir = 1;
            } else if (dy < 0) {
                dir = 0;
            }
        } else if (absValue(dy) - absValue(dx) > 0 && absValue(dy) - absValue(dx) < 2 * TileMap.tileWidth) {
            if (absValue(dy) >= absValue(dx)) {
                if (dy >= 0) {
                    dir = 1;
                } else if (dy < 0) {
                    dir = 0;
                } else {
                    dir = -1;
                }
                if (dx > 0) {
                    altDir = 3;
                } else if (dx < 0) {
                    altDir = 2;
                } else {
                    altDir = -1;
                }
            } else if (absValue(dy) < absValue(dx)) {
                if (dx > 0) {
                    dir = 3;
                } else if (dx < 0) {
                    dir = 2;
                }
                if (dy > 0) {
                    altDir = 1;
                } else if (dy < 0) {
                    altDir = 0;
                } else {
                    altDir = -1;
                }
            }
        }
        // A main direction of -1 takes the secondary one, and with neither the actor faces down
        // (1).
        if (dir < 0) {
            if (altDir >= 0) {
                dir = (byte) altDir;
                altDir = -1;
            } else {
                dir = 1;
            }
        }
        if (dir != prevDir) {
            if (prevDir == 0 && dir == 1) {
                pendingTurn = dir;
                if (altDir != -1) {
                    pendingTurnDir = (byte) altDir;
                } else {
                    pendingTurnDir = 3;
                }
            } else if (prevDir == 1 && dir == 0) {
                pendingTurn = dir;
                if (altDir != -1) {
                    pendingTurnDir = (byte) altDir;
                } else {
                    pendingTurnDir = 2;
                }
            } else if (prevDir == 2 && dir == 3) {
                pendingTurn = dir;
                if (altDir != -1) {
                    pendingTurnDir = (byte) altDir;
                } else {
                    pendingTurnDir = 1;
                }
            } else if (prevDir == 3 && dir == 2) {
                pendingTurn = dir;
                if (altDir != -1) {
                    pendingTurnDir = (byte) altDir;
                } else {
                    pendingTurnDir = 0;
                }
            }
        }
        if (pendingTurn != -1) {
            turnCount++;
            dir = pendingTurnDir;
            if (turnCount >= 5) {
                turnCount = 0;
                dir = pendingTurn;
                pendingTurn = -1;
                pendingTurnDir = -1;
            }
        }
        setDirection(dir);
        prevDir = dir;
        // Mode 0 refreshes only the tile. Other modes also refresh the grid cell, which the
        // pursuit branch of update compares with the anchor.
        if (mode == 0) {
            if (col >= 0 && col <= TileMap.mapHeight && row >= 0 && row <= TileMap.mapWidth) {
                moveByDir(dir);
                moveByDir(altDir);
            }
            setTile(TileMap.screenToMapY(x, y), TileMap.screenToMapX(x, y));
            return;
        }
        if (col >= 0 && col <= TileMap.mapGrid.cols && row >= 0 && row <= TileMap.mapGrid.rows) {
            moveByDir(dir);
            moveByDir(altDir);
        }
        setTile(TileMap.screenToMapY(x, y), TileMap.screenToMapX(x, y));
        setTarget(TileMap.mapGrid.columnAt(originX, originY), TileMap.mapGrid.rowAt(originX, originY));
    }

    /**
     * Absolute value used by the direction choice to compare the two distances.
     */
    private static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Only directions 0 to 3 move, by one stepSize along a single axis. A direction of -1 or 4 to
     * 7 moves nothing but still requests the walk animation.
     */
    private void moveByDir(int dir) {
        setAnim((byte) 1);
        switch (dir) {
            case 0:
                y -= stepSize[1];
                originY -= stepSize[1];
                return;
            case 1:
                y += stepSize[1];
                originY += stepSize[1];
                return;
            case 2:
                x -= stepSize[0];
                originX -= stepSize[0];
                return;
            case 3:
                x += stepSize[0];
                originX += stepSize[0];
                break;
            default:
                break;
        }
    }

    /**
     * Moves one step in the current direction: 0 to 3 along one axis and 4 to 7 along both.
     * Worked: direction 5 adds stepSize[0] (4) to x and subtracts stepSize[1] (2) from y, and the
     * origin moves by the same amounts.
     */
    private void stepForward() {
        setAnim((byte) 1);
        switch (direction) {
            case 0:
                y -= stepSize[1];
                originY -= stepSize[1];
                return;
            case 1:
                y += stepSize[1];
                originY += stepSize[1];
                return;
            case 2:
                x -= stepSize[0];
                originX -= stepSize[0];
                return;
            case 3:
                x += stepSize[0];
                originX += stepSize[0];
                return;
            case 4:
                x -= stepSize[0];
                y -= stepSize[1];
                originX -= stepSize[0];
                originY -= stepSize[1];
                return;
            case 5:
                x += stepSize[0];
                y -= stepSize[1];
                originX += stepSize[0];
                originY -= stepSize[1];
                return;
            case 6:
                x -= stepSize[0];
                y += stepSize[1];
                originX -= stepSize[0];
                originY += stepSize[1];
                return;
            case 7:
                x += stepSize[0];
                y += stepSize[1];
                originX += stepSize[0];
                originY += stepSize[1];
                break;
            default:
                break;
        }
    }

    // true when both cells beside a diagonal step are blocked
    private static boolean isDiagonalBlocked(int col, int row, int corner) {
        // Corner numbers match directions 0 to 3. The two side cells tested are the ones reached
        // by applying only one coordinate of that direction's offset, so one open side is enough
        // to allow the step.
        switch (corner) {
            case 0:
                if (!TileMap.isWalkable(row - 1, col) && !TileMap.isWalkable(row, col - 1)) {
                    return true;
                }
                break;
            case 1:
                if (!TileMap.isWalkable(row + 1, col) && !TileMap.isWalkable(row, col + 1)) {
                    return true;
                }
                break;
            case 2:
                if (!TileMap.isWalkable(row - 1, col) && !TileMap.isWalkable(row, col + 1)) {
                    return true;
                }
                break;
            case 3:
                if (!TileMap.isWalkable(row + 1, col) && !TileMap.isWalkable(row, col - 1)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Works like tryMove, but also records the axis preference that think(0) reads on later ticks.
     */
    private boolean tryTurn(byte dir, byte mode) {
        if (TileMap.isWalkable(tileY + moveOffsets[dir][0], tileX + moveOffsets[dir][1])) {
            setDirection(dir);
            pathMode = mode;
            return true;
        }
        return false;
    }

    /**
     * A random 0 or 1 decides the order. On 0 the first turn is tried before the second; otherwise
     * the second goes first and the first is the fallback. Either way both are tried before
     * returning false.
     */
    private boolean tryEitherTurn(byte firstDir, byte firstMode, byte secondDir, byte secondMode) {
        if (DataLoader.randomInt(2) == 0 && tryTurn(firstDir, firstMode)) {
            return true;
        }
        if (tryTurn(secondDir, secondMode)) {
            return true;
        }
        if (tryTurn(firstDir, firstMode)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the direction only when the neighbour in that direction is walkable, and leaves
     * pathMode unchanged.
     */
    private boolean tryMove(byte dir) {
        if (TileMap.isWalkable(tileY + moveOffsets[dir][0], tileX + moveOffsets[dir][1])) {
            setDirection(dir);
            return true;
        }
        return false;
    }

    /**
     * Scans directions 0 to 7. With no walkable neighbour, the result -1 becomes direction 1 in
     * setDirection.
     */
    private byte findOpenDirection() {
        int length = moveOffsets.length;
        // The first walkable neighbour in index order wins, so the two-coordinate moves 0 to 3 are
        // preferred over the single-axis moves 4 to 7.
        for (int n = 0; n < length; n++) {
            if (TileMap.isWalkable(tileY + moveOffsets[n][0], tileX + moveOffsets[n][1])) {
                return (byte) n;
            }
        }
        return -1;
    }

    /**
     * Draws the marker, body, attachments, labels and at most one floating damage number. It also
     * decays drawnHeight, so calling it changes state every frame.
     */
    public void render(Graphics graphics) {
        // The marker on the selected target alternates between two images each frame: a solid
        // actor uses the pair from 846, others the pair from 848. The marker is not drawn while
        // pursuing.
        if (this == ObjectManager.target && !pursuing) {
            int markX = screenX();
            int markY = screenY();
            if (solid) {
                GameScreen.imageBank.drawItem(graphics, 846 + GameScreen.frameCounter % 2, markX - 20, markY - 13, 0);
            } else {
                GameScreen.imageBank.drawItem(graphics, 848 + GameScreen.frameCounter % 2, markX - 20, markY - 13, 0);
            }
        }
        // While pursuing, a filled ellipse 20 by 15 is drawn at the screen position.
        if (pursuing) {
            graphics.setColor(3224372);
            graphics.fillArc(screenX(), screenY(), 20, 15, 0, 360);
        }
        // Worked: a drawnHeight of 9 over a tile of height 4 becomes 7, 5 and 3 on three frames,
        // and 4 on the fourth.
        byte height = TileMap.getTileHeight(tileY, tileX);
        if (drawnHeight > height) {
            drawnHeight -= 2;
        } else {
            drawnHeight = height;
        }
        // In state 2 the attachment effect is removed from ObjectManager by its id. The field
        // itself is not cleared here.
        if (state == 2 && attachment != null) {
            ObjectManager.removeEffect(attachment.id);
        }
        // Layer 0 attachments are drawn before the body and layer 1 attachments after it.
        if (attachment != null && attachment.layer == 0) {
            attachment.draw(graphics);
        }
        switch (type) {
            case 0:
                {
                    // The wrap covers a change to a shorter motion made since advanceFrame last
                    // ran.
                    if (frameIndex >= motionData[sortTable[animState][facingRow(direction)]].length) {
                        frameIndex = 0;
                    }
                    // With showOthers off, only the body of a type 0 actor other than the target
                    // is skipped; its labels and damage numbers are still drawn.
                    if (!showOthers && this != ObjectManager.target) {
                        break;
                    }
                    int drawY;
                    // A pursuing type 0 actor is drawn 50 pixels higher. Type 5 takes its lift
                    // from the head of pathQueue instead.
                    if (pursuing) {
                        drawY = y - TileMap.cameraY - 50;
                    } else {
                        drawY = screenY();
                    }
                    drawRoleFrame(graphics, roleImages, motionData[sortTable[animState][facingRow(direction)]][frameIndex],
                            tileData, paramIds, screenX(), drawY, isMirrored());
                    break;
                }
            case 2:
            case 3:
            case 9:
            case 10:
                {
                    // Role sprites use the shared tables with paramIds. Models look up their
                    // motion through sortTable1 and draw through drawNpcFrame, with bounds
                    // computed for the current frame.
                    if (spriteId >= 1000) {
                        if (frameIndex >= motionData[sortTable[animState][facingRow(direction)]].length) {
                            frameIndex = 0;
                        }
                        drawRoleFrame(graphics, roleImages, motionData[sortTable[animState][facingRow(direction)]][frameIndex],
                                tileData, paramIds, screenX(), screenY(), isMirrored());
                        break;
                    }
                    // Worked: animation 4 in facing row 0 reads entry 4 * 3 + 0 = 12 of the
                    // model's sortTable1 row.
                    if (frameIndex >= ((short[]) motionsFor(spriteId).elementAt(
                            ((short[]) sortTable1.elementAt(spriteId))[animState * 3 + facingRow(direction)])).length) {
                        frameIndex = 0;
                    }
                    int[] boundsX = npcBoundsX(((short[]) motionsFor(spriteId).elementAt(
                            ((short[]) sortTable1.elementAt(spriteId))[animState * 3 + facingRow(direction)]))[frameIndex],
                            spriteId);
                    int[] boundsY = npcBoundsY(((short[]) motionsFor(spriteId).elementAt(
                            ((short[]) sortTable1.elementAt(spriteId))[animState * 3 + facingRow(direction)]))[frameIndex],
                            spriteId);
                    drawNpcFrame(graphics, imageFor(spriteId), framesFor(spriteId),
                            ((short[]) motionsFor(spriteId).elementAt(
                                    ((short[]) sortTable1.elementAt(spriteId))[animState * 3 + facingRow(direction)]))[frameIndex],
                            tilesFor(spriteId), screenX(), screenY(), boundsX, boundsY, isMirrored());
                    break;
                }
            case 5:
                {
                    if (frameIndex >= motionData[sortTable[animState][facingRow(direction)]].length) {
                        frameIndex = 0;
                    }
                    int drawY;
                    if (pursuing && pathQueue != null && pathQueue.size() > 0) {
                        int lift = ((int[]) pathQueue.elementAt(0))[2];
                        drawY = y - TileMap.cameraY - lift;
                    } else {
                        drawY = screenY();
                    }
                    drawRoleFrame(graphics, roleImages, motionData[sortTable[animState][facingRow(direction)]][frameIndex],
                            tileData, paramIds, screenX(), drawY, isMirrored());
                    break;
                }
            default:
                break;
        }
        if (attachment != null && attachment.layer == 1) {
            attachment.draw(graphics);
        }
        screenX();
        screenY();
        if (type == 5 || type == 0) {
            int labelY;
            if (pursuing && pathQueue != null && pathQueue.size() > 0) {
                int lift = ((int[]) pathQueue.elementAt(0))[2];
                labelY = y - TileMap.cameraY - lift;
            } else if (pursuing && pathQueue == null) {
                labelY = y - TileMap.cameraY - 50;
            } else {
                labelY = screenY();
            }
            // The hero's current target gets an icon cycling over three images from 813. Every
            // other actor gets a bar coloured by colorIndex when GameScreen.loadFlag is 0, plus a
            // faction badge cycling over three images.
            if (id == Hero.getInstance().targetId) {
                GameScreen.imageBank.drawItem(graphics, 813 + GameScreen.frameCounter % 3, screenX() - 5,
                        labelY - hitHeight + GameScreen.fontHeight - 1, 0);
            } else {
                if (GameScreen.loadFlag == 0) {
                    graphics.setColor(barColors[colorIndex]);
                    graphics.fillRect(screenX() - 6, labelY - hitHeight + GameScreen.fontHeight, 10, 5);
                }
                if (faction == 0) {
                    GameScreen.imageBank.drawItem(graphics, 816 + GameScreen.frameCounter % 3, screenX() - 3,
                            labelY - hitHeight + GameScreen.fontHeight - 1, 0);
                } else {
                    GameScreen.imageBank.drawItem(graphics, 819 + GameScreen.frameCounter % 3, screenX() - 3,
                            labelY - hitHeight + GameScreen.fontHeight - 1, 0);
                }
            }
        }
        // A non-solid type 2 actor shows its whole label in display mode 0 or when it is the
        // target, and only the first character of the label otherwise.
        if (type == 2 && !solid) {
            if (GameObject.displayMode != 0 && this != ObjectManager.target) {
                DataLoader.drawText(graphics, label.substring(0, 1), screenX(), screenY() - hitHeight, 0, 22781, 17);
            } else {
                DataLoader.drawText(graphics, label, screenX(), screenY() - hitHeight, 0, 22781, 17);
            }
        } else if (type != 9 && (GameObject.displayMode == 0 || this == ObjectManager.target)) {
            // Type 9 never gets a label here, and other types get one in display mode 0 or when
            // they are the target. Solid actors use one colour, changed for type 2 in state 14.
            // Non-solid type 2 actors use the same colour as the short label above.
            int color = 16776960;
            if (solid) {
                color = 16711680;
                if (type == 2 && state == 14) {
                    color = 16758456;
                }
            } else if (type == 2) {
                color = 22781;
            }
            int labelY;
            // The label follows the same lift as the body: the head of pathQueue, a fixed 50 when
            // pursuing with no queue, and otherwise the screen position.
            if (pursuing && pathQueue != null && pathQueue.size() > 0) {
                int lift = ((int[]) pathQueue.elementAt(0))[2];
                labelY = y - TileMap.cameraY - lift;
            } else if (pursuing && pathQueue == null) {
                labelY = y - TileMap.cameraY - 50;
            } else {
                labelY = screenY();
            }
            DataLoader.drawText(graphics, label, screenX(), labelY - hitHeight, 0, color, 17);
            if (type == 5 || type == 0) {
                // nameLabel and titleLabel are placed left of the label by half its width
                // (nameWidth measures label) plus half of GameScreen.buttonMargin. A title shifts
                // one more buttonMargin to the left when a name is present.
                if (nameLabel != null) {
                    DataLoader.drawText(graphics, nameLabel,
                            screenX() - (nameWidth() >> 1) - (GameScreen.buttonMargin >> 1), labelY - hitHeight, 0,
                            65297, 17);
                }
                if (titleLabel != null) {
                    int titleX;
                    if (nameLabel == null) {
                        titleX = screenX() - (nameWidth() >> 1) - (GameScreen.buttonMargin >> 1);
                    } else {
                        titleX = screenX() - (nameWidth() >> 1) - (GameScreen.buttonMargin >> 1) - GameScreen.buttonMargin;
                    }
                    DataLoader.drawText(graphics, titleLabel, titleX, labelY - hitHeight, 0, 16711934, 17);
                }
            }
        }
        // only the first pending damage number is drawn and advanced each frame
        byte slot = 0;
        while (slot < 5) {
            // For positive values with GameScreen.showDamageIcons set, kinds 2 and 4 draw fixed
            // icons. Outside states 3 to 8, kind 1 draws an icon and other kinds draw the number.
            // Inside states 3 to 8, other kinds draw icon 860. Without icons the number is always
            // drawn, with the hostile glyph set following solid.
            if (damageValues[slot] > 0) {
                if (GameScreen.showDamageIcons) {
                    if (damageKinds[slot] == 2) {
                        GameScreen.imageBank.drawItem(graphics, 858, screenX() - 8, screenY() - 30 - damageTimers[slot], 0);
                    } else if (damageKinds[slot] == 4) {
                        GameScreen.imageBank.drawItem(graphics, 859, screenX() - 8, screenY() - 30 - damageTimers[slot], 0);
                    } else if (state != 4 && state != 3 && state != 5 && state != 6 && state != 7 && state != 8) {
                        if (damageKinds[slot] == 1) {
                            GameScreen.imageBank.drawItem(graphics, 801, screenX() - 8,
                                    screenY() - 30 - damageTimers[slot], 0);
                        } else {
                            drawNumber(graphics, screenX() - (digitCount(damageValues[slot]) * 10 >> 1),
                                    screenY() - 30 - damageTimers[slot], damageValues[slot], damageKinds[slot], solid,
                                    false);
                        }
                    } else {
                        GameScreen.imageBank.drawItem(graphics, 860, screenX() - 8, screenY() - 30 - damageTimers[slot], 0);
                    }
                } else {
                    drawNumber(graphics, screenX() - (digitCount(damageValues[slot]) * 10 >> 1),
                            screenY() - 30 - damageTimers[slot], damageValues[slot], damageKinds[slot], solid, false);
                }
                // Worked: the timer goes 0, 7, 14, 21, 25, 29 and then 33, which frees the slot. A
                // number therefore shows on six frames, rising 7 pixels at first and then 4.
                if (damageTimers[slot] < 20) {
                    damageTimers[slot] += 7;
                } else {
                    damageTimers[slot] += 4;
                }
                if (damageTimers[slot] >= 30) {
                    damageValues[slot] = 0;
                    return;
                }
                break;
            }
            // Slots holding 0 are skipped. A negative value is drawn with the negative glyph set
            // and is retired by the same timer.
            if (damageValues[slot] >= 0) {
                slot++;
                continue;
            }
            drawNumber(graphics, screenX() - (digitCount(damageValues[slot]) * 10 >> 1),
                    screenY() - 30 - damageTimers[slot], damageValues[slot], damageKinds[slot], false, true);
            if (damageTimers[slot] < 20) {
                damageTimers[slot] += 7;
            } else {
                damageTimers[slot] += 4;
            }
            if (damageTimers[slot] >= 30) {
                damageValues[slot] = 0;
                return;
            }
            break;
        }
    }

    /**
     * digitCount returns one more than the number of decimal digits, and entry 0 of the array is
     * left for the leading glyph. Worked: 345 gives 4 entries, filled as 345 / 100 = 3, then (345
     * - 300) / 10 = 4, then (345 - 4 * 10) % 10 = 5.
     */
    private static void drawNumber(Graphics graphics, int x, int y, int value, byte kind, boolean hostile,
            boolean negative) {
        if (negative) {
            value = 0 - value;
        }
        byte digits;
        byte[] digitValues = new byte[digits = digitCount(value)];
        // slot 0 holds the sign glyph, the rest the decimal digits
        for (int d = 1; d < digits; d++) {
            // The d == 1 case is tested first, so a one-digit value is taken whole as value / 1.
            if (d == 1) {
                digitValues[d] = (byte) (value / powerOfTen(10, digits - 2));
            } else if (d == digits - 1) {
                digitValues[d] = (byte) ((value - digitValues[d - 1] * powerOfTen(10, digits - d)) % 10);
            } else {
                int consumed = 0;
                for (int k = 2; k <= d; k++) {
                    consumed += digitValues[k - 1] * powerOfTen(10, digits - k);
                }
                digitValues[d] = (byte) ((value - consumed) / powerOfTen(10, digits - d - 1));
            }
        }
        int glyphBase;
        // Glyph sets start at 800 plus 61 for negative values, 22 for kind 3, 33 for hostile and 2
        // otherwise. Digit n is drawn from base + 800 + n and the leading glyph from base + 810,
        // with glyphs 10 pixels apart.
        if (negative) {
            glyphBase = 61;
        } else if (kind == 3) {
            glyphBase = 22;
        } else if (hostile) {
            glyphBase = 33;
        } else {
            glyphBase = 2;
        }
        for (int d = 0; d < digits; d++) {
            if (d == 0) {
                GameScreen.imageBank.drawItem(graphics, glyphBase + 800 + 10, x + d * 10, y, 0);
            } else {
                GameScreen.imageBank.drawItem(graphics, glyphBase + 800 + digitValues[d], x + d * 10, y, 0);
            }
        }
    }

    /**
     * Worked: 7 gives 2, 45 gives 3 and 99999999 gives 9. Values of 10^8 and above leave the count
     * at 1, so only the leading glyph is drawn.
     */
    private static byte digitCount(int value) {
        byte count = 1;
        for (int n = 1; n <= 8; n++) {
            if (value < powerOfTen(10, n)) {
                count = (byte) (n + 1);
                break;
            }
        }
        return count;
    }

    /**
     * The base argument is not read. The result is 10 multiplied up to the exponent, and 1 for
     * exponent 0. Worked: exponent 3 gives 1000.
     */
    private static int powerOfTen(int base, int exponent) {
        if (exponent == 0) {
            return 1;
        }
        int result = 10;
        for (int n = 1; n < exponent; n++) {
            result *= 10;
        }
        return result;
    }

    /**
     * With negate the value is stored negative, which render draws with the negative glyph set. A
     * new number takes the first free slot; when all five are busy it overwrites slot 0 and
     * restarts its timer. Kind 1 always stores 1, so its slot stays positive.
     */
    public final void showDamage(byte kind, int value, boolean negate) {
        if (negate) {
            value = -value;
        }
        boolean full = true;
        byte slot = 0;
        while (slot < 5) {
            if (damageValues[slot] != 0) {
                slot++;
                continue;
            }
            full = false;
            damageKinds[slot] = kind;
            damageValues[slot] = value;
            damageTimers[slot] = 0;
            if (kind == 1) {
                damageValues[slot] = 1;
            }
            break;
        }
        if (full) {
            damageKinds[0] = kind;
            damageValues[0] = value;
            damageTimers[0] = 0;
            if (kind == 1) {
                damageValues[0] = 1;
            }
        }
    }

    /**
     * Role sprites (types 0 and 5, or spriteId from 1000) step through motionData, and models step
     * through their motion vector. At the end of a motion, an action animation returns to idle;
     * any other animation loops.
     */
    public final void advanceFrame() {
        switch (type) {
            case 0:
            case 5:
                if (++frameIndex >= motionData[sortTable[animState][facingRow(direction)]].length) {
                    frameIndex = 0;
                    if (isActionAnim(animState)) {
                        setAnim((byte) 0);
                        return;
                    }
                }
                break;
            case 2:
            case 3:
            case 9:
            case 10:
                if (spriteId >= 1000) {
                    if (++frameIndex >= motionData[sortTable[animState][facingRow(direction)]].length) {
                        frameIndex = 0;
                        if (isActionAnim(animState)) {
                            setAnim((byte) 0);
                            return;
                        }
                        if (animState == 3) {
                            frameIndex = 0;
                            return;
                        }
                    }
                    break;
                }
                // The index is wrapped before the increment because the motion may have changed
                // since the last tick.
                if (frameIndex >= ((short[]) motionsFor(spriteId).elementAt(
                        ((short[]) sortTable1.elementAt(spriteId))[animState * 3 + facingRow(direction)])).length) {
                    frameIndex = 0;
                }
                if (++frameIndex >= ((short[]) motionsFor(spriteId).elementAt(
                        ((short[]) sortTable1.elementAt(spriteId))[animState * 3 + facingRow(direction)])).length) {
                    frameIndex = 0;
                    if (isActionAnim(animState)) {
                        setAnim((byte) 0);
                        return;
                    }
                    // A type 2 model from 94 upward is deactivated once animation 3 finishes.
                    // Other models loop animation 3.
                    if (animState == 3) {
                        if (type == 2 && spriteId >= 94) {
                            active = false;
                            return;
                        }
                        break;
                    }
                    // When a type 2 animation of 4 or more finishes, animFlag is cleared and the
                    // actor returns to idle, a change the animFlag rule in setAnim would otherwise
                    // refuse.
                    if (type == 2 && animState >= 4) {
                        animFlag = 0;
                        setAnim((byte) 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order. The change is refused while pursuing on 23, when an action
     * animation would interrupt another, and for type 2 while animFlag is 1 on animation 4 or
     * more. Action animations then pass through defaultState and status flags. Ghosts remap idle
     * and walk, animation 3 sets hp to 0, status flags remap idle, walk and 4, and pursuit forces
     * 23.
     */
    public final void setAnim(byte anim) {
        if (pursuing && animState == 23) {
            return;
        }
        if (isActionAnim(animState) && isActionAnim(anim)) {
            return;
        }
        if (type == 2) {
            if (animState >= 4 && animFlag == 1) {
                return;
            }
            animFlag = 0;
        }
        animState = anim;
        // Worked with isPoisoned: requesting 2 stores 2, finds it is an action and, with
        // defaultState 9, swaps it for 34. Requesting 1 passes this block and becomes 33 in the
        // remap below.
        if (isActionAnim(animState)) {
            if (defaultState != 9) {
                animState = defaultState;
            }
            if (type == 2 && spriteId < 1000) {
                animState = anim;
            }
            if (isAsleep) {
                animState = 22;
            } else if (isConfused) {
                animState = 26;
            } else if (isSilenced) {
                if (GameScreen.loadFlag == 1) {
                    animState = 26;
                } else {
                    animState = 30;
                }
            } else if (isPoisoned) {
                animState = 34;
            } else if (isStunned) {
                animState = 38;
            } else if (isRooted) {
                animState = 42;
            } else if (isBlinded) {
                animState = 46;
            } else if (isSlowed) {
                animState = 54;
            } else if (isCursed) {
                animState = 50;
            }
        }
        if (isGhost) {
            if (anim == 0) {
                animState = 8;
            } else if (anim == 1) {
                animState = 9;
            }
        }
        if (animState == 3) {
            hp = 0;
        }
        // This remap looks at the requested animation, not at animState, so an action already
        // replaced above keeps its value. Silenced actors get different numbers when
        // GameScreen.loadFlag is 1.
        if (isAsleep) {
            if (anim == 0) {
                animState = 5;
            } else if (anim == 1) {
                animState = 6;
            } else if (anim == 4) {
                animState = 21;
            }
        } else if (isConfused) {
            if (anim == 0) {
                animState = 24;
            } else if (anim == 1) {
                animState = 25;
            } else if (anim == 4) {
                animState = 27;
            }
        } else if (isSilenced) {
            if (anim == 0) {
                if (GameScreen.loadFlag == 1) {
                    animState = 24;
                } else {
                    animState = 28;
                }
            } else if (anim == 1) {
                if (GameScreen.loadFlag == 1) {
                    animState = 25;
                } else {
                    animState = 29;
                }
            } else if (anim == 4) {
                if (GameScreen.loadFlag == 1) {
                    animState = 27;
                } else {
                    animState = 31;
                }
            }
        } else if (isPoisoned) {
            if (anim == 0) {
                animState = 32;
            } else if (anim == 1) {
                animState = 33;
            } else if (anim == 4) {
                animState = 35;
            }
        } else if (isStunned) {
            if (anim == 0) {
                animState = 36;
            } else if (anim == 1) {
                animState = 37;
            } else if (anim == 4) {
                animState = 39;
            }
        } else if (isRooted) {
            if (anim == 0) {
                animState = 40;
            } else if (anim == 1) {
                animState = 41;
            } else if (anim == 4) {
                animState = 43;
            }
        } else if (isBlinded) {
            if (anim == 0) {
                animState = 44;
            } else if (anim == 1) {
                animState = 45;
            } else if (anim == 4) {
                animState = 47;
            }
        } else if (isCursed) {
            if (anim == 0) {
                animState = 48;
            } else if (anim == 1) {
                animState = 49;
            } else if (anim == 4) {
                animState = 51;
            }
        } else if (isSlowed) {
            if (anim == 0) {
                animState = 52;
            } else if (anim == 1) {
                animState = 53;
            } else if (anim == 4) {
                animState = 55;
            }
        }
        // Pursuit turns idle, walk and animation 4 into 23, and the first check then holds 23
        // until pursuit ends.
        if (pursuing && (anim == 0 || anim == 1 || anim == 4)) {
            animState = 23;
        }
    }

    /**
     * Directions 3, 5 and 7 reuse the art of 2, 4 and 6 mirrored, since facingRow sends all of 2
     * to 7 to row 2.
     */
    private boolean isMirrored() {
        if (direction != 3 && direction != 5 && direction != 7) {
            return false;
        }
        return true;
    }

    /**
     * Guarded by tileData, so the role tables load once and later calls do nothing.
     */
    public static void loadData() {
        if (tileData != null) {
            return;
        }
        tileData = DataLoader.readTileTable("/tile.dat");
        spellData = DataLoader.loadBytes("/spell.dat");
        frameData = DataLoader.readFrameTable("/frame.dat");
        motionData = DataLoader.readMotionTable("/motion.dat");
        equipData = DataLoader.readEquipTable("/equip.dat");
        equipGroupData = DataLoader.readByteTable("/eg.dat");
        sortTable = DataLoader.readSortTable("/sort.dat");
    }

    /**
     * Guarded by tileVectors, so the base model tables load once. The Alt vectors are not loaded
     * here.
     */
    public static void loadNpcData() {
        if (tileVectors != null) {
            return;
        }
        tileVectors = DataLoader.loadTileVectors("/tile1.dat", (Vector) null);
        frameVectors = DataLoader.loadFrameVectors("/frame1.dat", (Vector) null);
        motionVectors = DataLoader.loadMotionVectors("/motion1.dat", null);
        sortTable1 = DataLoader.loadSortTable("/sort1.dat", null);
        npcData = DataLoader.readNpcTable("/npcData.dat");
    }

    /**
     * Loads the sheets s0.png upward from the "role" pack, plus m.png. There is no guard, so each
     * call replaces roleImages and markImage with fresh loads.
     */
    public static void loadImages() {
        SpriteRenderer.loadPak("role");
        int count;
        if (GameScreen.loadFlag == 2) {
            count = 15;
        } else if (GameScreen.loadFlag == 1) {
            count = 7;
        } else {
            count = 1;
        }
        roleImages = new Image[count];
        for (int n = 0; n < roleImages.length; n++) {
            roleImages[n] = SpriteRenderer.loadImage("s" + n + ".png");
        }
        markImage = SpriteRenderer.loadImage("m.png");
    }

    /**
     * Turns self toward target by comparing tiles. When both coordinates differ the result is 0 to
     * 3, when one differs it is 4 to 7, and an equal tile leaves the direction unchanged. Worked:
     * self at (tileY 5, tileX 5) and target at (3, 3) gives 0, whose offset (-1, -1) points at the
     * target.
     */
    public static void face(MapActor self, MapActor target) {
        if (self.tileY != target.tileY && self.tileX != target.tileX) {
            if (self.tileY > target.tileY && self.tileX > target.tileX) {
                self.setDirection((byte) 0);
                return;
            }
            if (self.tileY < target.tileY && self.tileX < target.tileX) {
                self.setDirection((byte) 1);
                return;
            }
            if (self.tileY > target.tileY && self.tileX < target.tileX) {
                self.setDirection((byte) 2);
                return;
            }
            if (self.tileY < target.tileY && self.tileX > target.tileX) {
                self.setDirection((byte) 3);
                return;
            }
        } else {
            if (self.tileY != target.tileY && self.tileX == target.tileX) {
                if (self.tileY > target.tileY) {
                    self.setDirection((byte) 4);
                    return;
                }
                self.setDirection((byte) 7);
                return;
            }
            if (self.tileY == target.tileY && self.tileX != target.tileX) {
                if (self.tileX > target.tileX) {
                    self.setDirection((byte) 5);
                    return;
                }
                self.setDirection((byte) 6);
            }
        }
    }

    /**
     * Sums the GameScreen font's character widths over label. render uses the result to place
     * nameLabel and titleLabel.
     */
    public final int nameWidth() {
        int width = 0;
        int length = label.length();
        for (int n = 0; n < length; n++) {
            width += GameScreen.instance.font.charWidth(label.charAt(n));
        }
        return width;
    }

    /**
     * Frame entries are triples of (tile << 6 | flags, offsetX, offsetY), where a value of 1 in
     * bits 3 to 5 means flip and bits 0 to 2 hold the rotation. boundsX and boundsY hold {width,
     * left or top} relative to (x, y). Parts are drawn straight to graphics; with Config.bigMemory
     * they are instead composed once, unmirrored, into a cached image.
     */
    private static void drawNpcFrame(Graphics graphics, Image image, Vector frames, short frame, Vector tiles, int x,
            int y, int[] boundsX, int[] boundsY, boolean mirror) {
        // In the unmirrored row, rotations 1 and 3 map to ROT270 and ROT90, the reverse of
        // roleTransforms.
        int[][] transforms = {{0, SpriteRenderer.ROTATE_270, SpriteRenderer.ROTATE_180, SpriteRenderer.ROTATE_90},
                {SpriteRenderer.FLIP_HORIZONTAL, SpriteRenderer.FLIP_VERTICAL_ROTATE_90, SpriteRenderer.FLIP_VERTICAL, SpriteRenderer.MIRROR_ROTATE_90}};
        Hashtable cache = (Hashtable) ResourceCache.getCache("FRAME");
        // The "m" prefix (base models) and the "a" prefix (models 94 to 999, whose frames are
        // numbered in tables of their own) keep these entries apart from each other and from
        // role frames, whose keys start with "r".
        StringBuffer key = new StringBuffer((frames == frameVectorsAlt ? "a" : "m") + frame);
        CacheEntry entry = null;
        Image cacheImage = null;
        Graphics cacheGraphics = null;
        boolean mirrored = mirror;
        if (Config.bigMemory) {
            entry = (CacheEntry) cache.get(key.toString());
        }
        // A cached image is reused with mirroring applied as a single flip. Worked: boundsX {30,
        // -12} places the unmirrored image from x - 12 and the mirrored one from x - 18. The
        // mirrored image spans x - 18 to x + 12, the reflection of x - 12 to x + 18 about x.
        if (entry != null) {
            Image cached = (Image) entry.getValue();
            SpriteRenderer.drawImageTransformed(graphics, cached, 0, 0, cached.getWidth(), cached.getHeight(), mirror ? SpriteRenderer.FLIP_HORIZONTAL : 0,
                    mirror ? x - (boundsX[1] + boundsX[0]) : x + boundsX[1], y + boundsY[1], 20);
            return;
        }
        // compose the frame into an offscreen image that is cached afterwards
        if (Config.bigMemory && boundsX[0] > 0 && boundsY[0] > 0) {
            int[] pixels = new int[boundsX[0] * boundsY[0]];
            for (int n = 0; n < pixels.length; n++) {
                pixels[n] = 0;
            }
            cacheImage = DataLoader.prepareImage(DirectUtils.createImage(boundsX[0], boundsY[0], 0), 0);
            cacheGraphics = cacheImage.getGraphics();
        }
        int partCount = ((short[]) frames.elementAt(frame)).length / 3;
        for (int p = 0; p < partCount; p++) {
            short tile;
            // A tile of -1 ends the frame. Returning here also skips showing and caching any
            // offscreen image started above.
            if ((tile = (short) (((short[]) frames.elementAt(frame))[p * 3] >> 6)) == -1) {
                return;
            }
            boolean flip;
            boolean flipOriginal = flip = (((short[]) frames.elementAt(frame))[p * 3] & 0x3f) >> 3 == 1;
            byte rotation = (byte) (((short[]) frames.elementAt(frame))[p * 3] & 7);
            byte width = (byte) (((short[]) tiles.elementAt(tile))[2] >> 8);
            byte height = (byte) ((short[]) tiles.elementAt(tile))[2];
            short offsetX = ((short[]) frames.elementAt(frame))[p * 3 + 1];
            short offsetY = ((short[]) frames.elementAt(frame))[p * 3 + 2];
            byte adjustX = 0;
            byte adjustY = 0;
            byte spanX = width;
            byte spanY = height;
            if (rotation == 1 || rotation == 3) {
                spanX = height;
                spanY = width;
            }
            // While composing for the cache, parts are drawn unmirrored, because the whole image
            // is flipped when shown.
            if (Config.bigMemory) {
                mirrored = false;
            }
            // Mirroring a part toggles its flip, negates its x offset and reverses its rotation:
            // (4 - r) % 4 swaps 1 and 3 and keeps 0 and 2.
            if (mirrored) {
                flip = mirrored ^ flip;
                offsetX = (short) -offsetX;
                rotation = (byte) ((4 - rotation) % 4);
            }
            // adjustX and adjustY are subtracted from the part's offsets. They depend on flip,
            // rotation and mirroring and use the span after rotation.
            if (flip) {
                adjustX = spanX;
            }
            switch (rotation) {
                case 1:
                    adjustX = spanX;
                    if (!mirrored) {
                        adjustY = 0;
                        break;
                    }
                    adjustY = spanY;
                    break;
                case 2:
                    adjustY = spanY;
                    if (mirrored) {
                        adjustX = 0;
                        break;
                    }
                    adjustX = spanX;
                    break;
                case 3:
                    adjustX = 0;
                    if (!mirrored) {
                        adjustY = spanY;
                    }
                    break;
                default:
                    break;
            }
            // Direct drawing uses the possibly toggled flip. The cache path uses flipOriginal and
            // draws relative to the bounds' left and top so that the part lands inside the image.
            if (cacheGraphics == null) {
                SpriteRenderer.drawImageTransformed(graphics, image, ((short[]) tiles.elementAt(tile))[0], ((short[]) tiles.elementAt(tile))[1],
                        width, height, transforms[flip ? 1 : 0][rotation], x + (offsetX - adjustX),
                        y + (offsetY - adjustY), 20);
            } else {
                SpriteRenderer.drawImageTransformed(cacheGraphics, image, ((short[]) tiles.elementAt(tile))[0],
                        ((short[]) tiles.elementAt(tile))[1], width, height, transforms[flipOriginal ? 1 : 0][rotation],
                        -boundsX[1] + (offsetX - adjustX), -boundsY[1] + (offsetY - adjustY), 20);
            }
        }
        // A newly composed image is drawn once the same way as a cached one, then stored under its
        // key for later frames.
        if (cacheImage != null) {
            SpriteRenderer.drawImageTransformed(graphics, cacheImage, 0, 0, cacheImage.getWidth(), cacheImage.getHeight(),
                    mirror ? SpriteRenderer.FLIP_HORIZONTAL : 0, mirror ? x - (boundsX[1] + boundsX[0]) : x + boundsX[1],
                    y + boundsY[1], 20);
            ResourceCache.putCache("FRAME", key.toString(), new CacheEntry(cacheImage));
        }
    }

    /**
     * Draws one role frame built from equipment layers. parts[group] picks the equipment for each
     * layer group; a negative entry hides the whole group, and an equipData entry of -1 hides a
     * single part. With Config.bigMemory the frame is composed once, unmirrored, into an
     * offscreen image. That image is reused later, and mirroring is applied to it as a whole.
     */
    public static void drawRoleFrame(Graphics graphics, Image[] images, int frame, short[][] tiles, short[] parts,
            int x, int y, boolean mirror) {
        short[] layout = frameData[frame];
        Hashtable cache = (Hashtable) ResourceCache.getCache("FRAME");
        // The key joins the frame number with the first 17 equipment entries, each after a
        // comma, so the same frame with different equipment gets its own cache image.
        StringBuffer key = new StringBuffer("r" + frame);
        for (int n = 0; n < parts.length && n < 17; n++) {
            key.append(',').append(parts[n]);
        }
        CacheEntry entry = null;
        Image cacheImage = null;
        Graphics cacheGraphics = null;
        boolean mirrored = mirror;
        if (Config.bigMemory) {
            entry = (CacheEntry) cache.get(key.toString());
        }
        // The cached image is stored without its bounds, so they are recomputed on every reuse to
        // place it.
        if (entry != null) {
            int[] boundsX = frameBoundsX(frame, parts);
            int[] boundsY = frameBoundsY(frame, parts);
            Image cached = (Image) entry.getValue();
            SpriteRenderer.drawImageTransformed(graphics, cached, 0, 0, cached.getWidth(), cached.getHeight(), mirror ? SpriteRenderer.FLIP_HORIZONTAL : 0,
                    mirror ? x - (boundsX[1] + boundsX[0]) : x + boundsX[1], y + boundsY[1], 20);
            return;
        }
        int[] boundsX = null;
        int[] boundsY = null;
        // Bounds are needed only for composing. Without Config.bigMemory they stay null, and the
        // test below stops at its first condition.
        if (Config.bigMemory) {
            boundsX = frameBoundsX(frame, parts);
            boundsY = frameBoundsY(frame, parts);
        }
        // compose the frame into an offscreen image that is cached afterwards
        if (Config.bigMemory && boundsX[0] > 0 && boundsY[0] > 0) {
            cacheImage = DataLoader.prepareImage(DirectUtils.createImage(boundsX[0], boundsY[0], 0), 0);
            cacheGraphics = cacheImage.getGraphics();
        }
        int partCount = layout.length / 3;
        for (int p = 0; p < partCount; p++) {
            short tile;
            // A part whose tile is -1 is skipped and the loop continues.
            if ((tile = (short) (layout[p * 3] >> 6)) != -1) {
                byte slotPart = equipGroupData[tile][1];
                byte group = equipGroupData[tile][0];
                short equip;
                if ((equip = parts[group]) >= 0) {
                    byte index = -1;
                    // An equipment number outside equipData prints a stack trace and leaves index
                    // at -1, so only that part is skipped.
                    try {
                        index = equipData[group][equip][slotPart];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (index != -1) {
                        boolean flip;
                        // Role frames keep the flip in bit 0x10 and the rotation in the low four
                        // bits, unlike model frames.
                        boolean flipOriginal = flip = (layout[p * 3] & 0xff & 0x10) == 16;
                        byte rotation = (byte) (layout[p * 3] & 0xf);
                        byte width = (byte) (tiles[tile][(index << 2) + 2] >> 8);
                        byte height = (byte) tiles[tile][(index << 2) + 2];
                        byte anchorX = (byte) (tiles[tile][(index << 2) + 3] >> 8);
                        byte anchorY = (byte) tiles[tile][(index << 2) + 3];
                        short offsetX = layout[p * 3 + 1];
                        short offsetY = layout[p * 3 + 2];
                        // The adjustments start at the variant's anchor and are changed below by
                        // flip, rotation and mirroring, using the span after rotation.
                        byte adjustX = anchorX;
                        byte adjustY = anchorY;
                        byte spanX = width;
                        byte spanY = height;
                        if (rotation == 1 || rotation == 3) {
                            spanX = height;
                            spanY = width;
                        }
                        if (Config.bigMemory) {
                            mirrored = false;
                        }
                        if (mirrored) {
                            flip = mirrored ^ flip;
                            offsetX = (short) -offsetX;
                            rotation = (byte) ((4 - rotation) % 4);
                        }
                        if (flip) {
                            adjustX = (byte) (spanX - anchorX);
                        }
                        switch (rotation) {
                            case 1:
                                adjustX = (byte) (spanX - anchorY);
                                if (mirrored) {
                                    adjustY = (byte) (spanY - anchorX);
                                    break;
                                }
                                adjustY = anchorY;
                                break;
                            case 2:
                                adjustY = (byte) (spanY - anchorY);
                                if (mirrored) {
                                    adjustX = anchorX;
                                    break;
                                }
                                adjustX = (byte) (spanX - anchorX);
                                break;
                            case 3:
                                if (mirrored) {
                                    adjustX = anchorX;
                                    break;
                                }
                                adjustX = anchorY;
                                adjustY = (byte) (spanY - anchorX);
                                break;
                            default:
                                break;
                        }
                        // A sheet index of -1 is rewritten to 0 in the shared table, so later
                        // frames read sheet 0 for that tile.
                        if (spellData[tile] == -1) {
                            spellData[tile] = 0;
                        }
                        if (cacheGraphics == null) {
                            SpriteRenderer.drawImageTransformed(graphics, images[spellData[tile]], tiles[tile][index << 2],
                                    tiles[tile][(index << 2) + 1], width, height, roleTransforms[flip ? 1 : 0][rotation],
                                    x + (offsetX - adjustX), y + (offsetY - adjustY), 20);
                        } else {
                            SpriteRenderer.drawImageTransformed(cacheGraphics, images[spellData[tile]], tiles[tile][index << 2],
                                    tiles[tile][(index << 2) + 1], width, height,
                                    roleTransforms[flipOriginal ? 1 : 0][rotation], -boundsX[1] + (offsetX - adjustX),
                                    -boundsY[1] + (offsetY - adjustY), 20);
                        }
                    }
                }
            }
        }
        if (cacheImage != null) {
            SpriteRenderer.drawImageTransformed(graphics, cacheImage, 0, 0, cacheImage.getWidth(), cacheImage.getHeight(),
                    mirror ? SpriteRenderer.FLIP_HORIZONTAL : 0, mirror ? x - (boundsX[1] + boundsX[0]) : x + boundsX[1],
                    y + boundsY[1], 20);
            ResourceCache.putCache("FRAME", key.toString(), new CacheEntry(cacheImage));
        }
    }

    /**
     * The counter at parts[length - 2] picks the frame. Values from 10000 index the motion named
     * in parts[length - 3] by counter % 10000; lower values index the motion in parts[length - 4].
     * A counter past the end of its motion is written back as 10000 or 0, so this call changes
     * parts. Worked: counter 10003 on a motion of three frames resets to 10000 and uses frame 0.
     */
    public static int currentFrameWidth(short[] parts) {
        if (parts == null) {
            return 0;
        }
        // the second last entry is the frame counter; values from 10000 up use the alternate motion
        int counter = parts.length - 2;
        short frame;
        if (parts[counter] >= 10000) {
            if (parts[counter] % 10000 >= motionData[parts[counter - 1]].length) {
                parts[counter] = 10000;
            }
            frame = motionData[parts[counter - 1]][parts[counter] % 10000];
        } else {
            if (parts[counter] >= motionData[parts[counter - 2]].length) {
                parts[counter] = 0;
            }
            frame = motionData[parts[counter - 2]][parts[counter]];
        }
        return frameWidth(frame, parts);
    }

    /**
     * The extent runs from each visible part's left edge (offsetX minus anchor x) to that edge
     * plus its width, ignoring flip and rotation. A frame with no visible part returns -2000,
     * because min and max keep their starting values.
     */
    public static int frameWidth(int frame, short[] parts) {
        int min = 1000;
        int max = -1000;
        int partCount = frameData[frame].length / 3;
        for (int p = 0; p < partCount; p++) {
            byte tile;
            // A part counts only when its tile is not negative and its equipment group is not
            // hidden.
            if ((tile = (byte) (frameData[frame][p * 3] >> 6)) >= 0 && parts[equipGroupData[tile][0]] >= 0) {
                short index = (short) equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]];
                if (tile != -1 && index != -1) {
                    byte width = (byte) (tileData[tile][(index << 2) + 2] >> 8);
                    byte anchorX = (byte) (tileData[tile][(index << 2) + 3] >> 8);
                    int left = frameData[frame][p * 3 + 1] - anchorX;
                    if (min > left) {
                        min = left;
                    }
                    if (max < left + width) {
                        max = left + width;
                    }
                }
            }
        }
        return max - min;
    }

    /**
     * Left edges here allow for flip and rotation. The result is {width + 20, left - 10}, giving
     * 10 pixels of margin on each side of the composed image. Worked: parts spanning -12 to 18
     * give {50, -22}.
     */
    private static int[] frameBoundsX(int frame, short[] parts) {
        int[] bounds = new int[2];
        int min = 1000;
        int max = -1000;
        int partCount = frameData[frame].length / 3;
        for (int p = 0; p < partCount; p++) {
            byte tile;
            if ((tile = (byte) (frameData[frame][p * 3] >> 6)) >= 0 && parts[equipGroupData[tile][0]] >= 0) {
                short index = (short) equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]];
                if (tile != -1 && index != -1) {
                    byte width = (byte) (tileData[tile][(index << 2) + 2] >> 8);
                    byte height = (byte) tileData[tile][(index << 2) + 2];
                    byte anchorX = (byte) (tileData[tile][(index << 2) + 3] >> 8);
                    byte anchorY = (byte) tileData[tile][(index << 2) + 3];
                    int flip = (frameData[frame][p * 3] & 0xff & 0x10) == 16 ? 1 : 0;
                    byte rotation = (byte) (frameData[frame][p * 3] & 0xf);
                    byte adjust = anchorX;
                    byte span = width;
                    if (rotation == 1 || rotation == 3) {
                        span = height;
                    }
                    if (flip != 0) {
                        adjust = (byte) (span - anchorX);
                    }
                    switch (rotation) {
                        case 1:
                            adjust = (byte) (span - anchorY);
                            break;
                        case 2:
                            if (flip != 0) {
                                adjust = anchorX;
                                break;
                            }
                            adjust = (byte) (span - anchorX);
                            break;
                        case 3:
                            if (flip != 0) {
                                adjust = anchorX;
                                break;
                            }
                            adjust = anchorY;
                            break;
                        default:
                            break;
                    }
                    int left = frameData[frame][p * 3 + 1] - adjust;
                    if (min > left) {
                        min = left;
                    }
                    if (max < left + width) {
                        max = left + width;
                    }
                }
            }
        }
        bounds[0] = max - min + 20;
        bounds[1] = min - 10;
        return bounds;
    }

    /**
     * Follows the same counter rules as currentFrameWidth, including the write-back to parts.
     */
    public static int currentFrameHeight(short[] parts) {
        if (parts == null) {
            return 0;
        }
        int counter = parts.length - 2;
        short frame;
        if (parts[counter] >= 10000) {
            if (parts[counter] % 10000 >= motionData[parts[counter - 1]].length) {
                parts[counter] = 10000;
            }
            frame = motionData[parts[counter - 1]][parts[counter] % 10000];
        } else {
            if (parts[counter] >= motionData[parts[counter - 2]].length) {
                parts[counter] = 0;
            }
            frame = motionData[parts[counter - 2]][parts[counter]];
        }
        return frameHeight(frame, parts);
    }

    public static int frameHeight(int frame, short[] parts) {
        int[] extent = new int[2];
        int partCount = frameData[frame].length / 3;
        for (int p = 0; p < partCount; p++) {
            byte tile;
            if ((tile = (byte) (frameData[frame][p * 3] >> 6)) >= 0 && parts[equipGroupData[tile][0]] >= 0) {
                short index = (short) equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]];
                if (tile != -1 && index != -1) {
                    byte rotation = (byte) (frameData[frame][p * 3] & 0xf);
                    byte height = (byte) tileData[tile][(index << 2) + 2];
                    byte anchorX = (byte) (tileData[tile][(index << 2) + 3] >> 8);
                    byte anchorY = (byte) tileData[tile][(index << 2) + 3];
                    int top = -frameData[frame][p * 3 + 2];
                    byte adjust = anchorY;
                    byte span = height;
                    switch (rotation) {
                        case 1:
                            adjust = anchorY;
                            break;
                        case 2:
                            adjust = (byte) (span - anchorY);
                            break;
                        case 3:
                            adjust = (byte) (span - anchorX);
                            break;
                        default:
                            break;
                    }
                    if (extent[0] < top + adjust) {
                        extent[0] = top + adjust;
                    }
                    if (extent[1] > top - (height - adjust)) {
                        extent[1] = top - (height - adjust);
                    }
                }
            }
        }
        return extent[0] - extent[1];
    }

    /**
     * Returns {height, top} with no margin, allowing for each part's rotation and flip.
     */
    private static int[] frameBoundsY(int frame, short[] parts) {
        int[] bounds = new int[2];
        int min = 1000;
        int max = -1000;
        int partCount = frameData[frame].length / 3;
        for (int p = 0; p < partCount; p++) {
            byte tile;
            if ((tile = (byte) (frameData[frame][p * 3] >> 6)) >= 0 && parts[equipGroupData[tile][0]] >= 0) {
                short index = (short) equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]];
                if (tile != -1 && index != -1) {
                    byte width = (byte) (tileData[tile][(index << 2) + 2] >> 8);
                    byte height = (byte) tileData[tile][(index << 2) + 2];
                    byte anchorX = (byte) (tileData[tile][(index << 2) + 3] >> 8);
                    byte anchorY = (byte) tileData[tile][(index << 2) + 3];
                    int flip = (frameData[frame][p * 3] & 0xff & 0x10) == 16 ? 1 : 0;
                    byte rotation = (byte) (frameData[frame][p * 3] & 0xf);
                    byte adjust = anchorY;
                    byte span = height;
                    if (rotation == 1 || rotation == 3) {
                        span = width;
                    }
                    switch (rotation) {
                        case 1:
                            if (flip == 0) {
                                adjust = anchorY;
                                break;
                            }
                            adjust = (byte) (span - anchorX);
                            break;
                        case 2:
                            adjust = (byte) (span - anchorY);
                            break;
                        case 3:
                            if (flip == 0) {
                                adjust = (byte) (span - anchorX);
                            }
                            break;
                        default:
                            break;
                    }
                    int top = frameData[frame][p * 3 + 2] - adjust;
                    if (min > top) {
                        min = top;
                    }
                    if (max < top + height) {
                        max = top + height;
                    }
                }
            }
        }
        bounds[0] = max - min;
        bounds[1] = min;
        return bounds;
    }

    /**
     * Computes the same extent as npcBoundsY but returns only the height. Flip and rotation are
     * not considered.
     */
    public static int npcFrameHeight(int frame, short model) {
        short min = 1000;
        int max = -1000;
        int partCount = ((short[]) framesFor(model).elementAt(frame)).length / 3;
        for (int p = 0; p < partCount; p++) {
            short tile = (short) (((short[]) framesFor(model).elementAt(frame))[p * 3] >> 6);
            byte height = (byte) ((short[]) tilesFor(model).elementAt(tile))[2];
            short top = ((short[]) framesFor(model).elementAt(frame))[p * 3 + 2];
            if (min > top) {
                min = top;
            }
            if (max < top + height) {
                max = top + height;
            }
        }
        return max - min;
    }

    /**
     * Returns {height, top} of a model frame, from each part's y offset and tile height.
     */
    private static int[] npcBoundsY(int frame, short model) {
        int[] bounds = new int[2];
        short min = 1000;
        int max = -1000;
        int partCount = ((short[]) framesFor(model).elementAt(frame)).length / 3;
        for (int p = 0; p < partCount; p++) {
            short tile = (short) (((short[]) framesFor(model).elementAt(frame))[p * 3] >> 6);
            byte height = (byte) ((short[]) tilesFor(model).elementAt(tile))[2];
            short top = ((short[]) framesFor(model).elementAt(frame))[p * 3 + 2];
            if (min > top) {
                min = top;
            }
            if (max < top + height) {
                max = top + height;
            }
        }
        bounds[0] = max - min;
        bounds[1] = min;
        return bounds;
    }

    /**
     * Width of a model frame from x offsets and tile widths, without the flip shift that
     * npcBoundsX applies.
     */
    public static int npcFrameWidth(int frame, short model) {
        short min = 1000;
        int max = -1000;
        int partCount = ((short[]) framesFor(model).elementAt(frame)).length / 3;
        for (int p = 0; p < partCount; p++) {
            short tile = (short) (((short[]) framesFor(model).elementAt(frame))[p * 3] >> 6);
            byte width = (byte) (((short[]) tilesFor(model).elementAt(tile))[2] >> 8);
            short left = ((short[]) framesFor(model).elementAt(frame))[p * 3 + 1];
            if (min > left) {
                min = left;
            }
            if (max < left + width) {
                max = left + width;
            }
        }
        return max - min;
    }

    /**
     * A flipped part (1 in bits 3 to 5) starts its width to the left of its offset. The result is
     * {width, left}.
     */
    private static int[] npcBoundsX(int frame, short model) {
        int[] bounds = new int[2];
        int min = 1000;
        int max = -1000;
        int partCount = ((short[]) framesFor(model).elementAt(frame)).length / 3;
        for (int p = 0; p < partCount; p++) {
            short tile = (short) (((short[]) framesFor(model).elementAt(frame))[p * 3] >> 6);
            byte width = (byte) (((short[]) tilesFor(model).elementAt(tile))[2] >> 8);
            int flip = (((short[]) framesFor(model).elementAt(frame))[p * 3] & 0x3f) >> 3 == 1 ? 1 : 0;
            byte adjust = 0;
            if (flip != 0) {
                adjust = width;
            }
            int left = ((short[]) framesFor(model).elementAt(frame))[p * 3 + 1] - adjust;
            if (min > left) {
                min = left;
            }
            if (max < left + width) {
                max = left + width;
            }
        }
        bounds[0] = max - min;
        bounds[1] = min;
        return bounds;
    }

    /**
     * The counter advances before the frame is chosen, so each call shows the next frame of the
     * parts array's motion, wrapping by the rules of currentFrameWidth. The frame is centred
     * horizontally in the box, and its feet are placed so that the frame height is centred
     * vertically. Worked: a box height of 60 and a frame height of 40 put the feet at y + 50.
     */
    public static void drawAnimated(Graphics graphics, short[] parts, int x, int y, int width, int height) {
        if (parts == null) {
            return;
        }
        int counter = parts.length - 2;
        parts[counter]++;
        short frame;
        if (parts[counter] >= 10000) {
            if (parts[counter] % 10000 >= motionData[parts[counter - 1]].length) {
                parts[counter] = 10000;
            }
            frame = motionData[parts[counter - 1]][parts[counter] % 10000];
        } else {
            if (parts[counter] >= motionData[parts[counter - 2]].length) {
                parts[counter] = 0;
            }
            frame = motionData[parts[counter - 2]][parts[counter]];
        }
        int frameH = currentFrameHeight(parts);
        drawRoleFrame(graphics, roleImages, frame, tileData, parts, x + (width >> 1), y + (height - (height - frameH >> 1)),
                false);
    }

    /**
     * Ids below 1000 draw the first frame of the model's sortTable1 entry 1 (animation 0, facing
     * row 1) through drawNpcFrame, placed by its bounds. Other ids draw the first frame of role
     * motion sortTable[0][1], with the parts row chosen by npcDataIndex.
     */
    public static void drawPortrait(Graphics graphics, int npcId, int x, int y) {
        if (npcId < 1000) {
            short model;
            int[] boundsX = npcBoundsX(((short[]) motionsFor(model = NpcInfo.spriteIdFor((short) npcId))
                    .elementAt(((short[]) sortTable1.elementAt(model))[1]))[0], model);
            int[] boundsY = npcBoundsY(((short[]) motionsFor(model)
                    .elementAt(((short[]) sortTable1.elementAt(model))[1]))[0], model);
            drawNpcFrame(graphics, imageFor(model), framesFor(model),
                    ((short[]) motionsFor(model).elementAt(((short[]) sortTable1.elementAt(model))[1]))[0],
                    tilesFor(model), x + (boundsX[0] >> 1), y + boundsY[0] + 2, boundsX, boundsY, false);
            return;
        }
        int width = frameWidth(motionData[sortTable[0][1]][0], npcData[npcDataIndex(npcId)]);
        int height = frameHeight(motionData[sortTable[0][1]][0], npcData[npcDataIndex(npcId)]);
        drawRoleFrame(graphics, roleImages, motionData[sortTable[0][1]][0], tileData, npcData[npcDataIndex(npcId)],
                x + (width >> 1), y + height, false);
    }

    /**
     * Clears the route and the queue and makes the current tile the destination, so think sees an
     * arrival. Directions 4 to 7 are replaced with a pick from DataLoader.randomInt(4).
     */
    public final void stopMoving() {
        pathCells.removeAllElements();
        pendingSteps.removeAllElements();
        anchorY = tileY;
        anchorX = tileX;
        if (direction >= 4) {
            direction = (byte) DataLoader.randomInt(4);
        }
        pathDirty = false;
    }

    /**
     * The head part is read from triple 9, 10 or 11 of frame 0 (entries 27, 30 or 33), chosen by
     * GameScreen.loadFlag. A hidden group draws image 800 instead, and a hidden variant falls back
     * to variant 0. The icon is centred on (x, y).
     */
    public static void drawHeadIconCentered(Graphics graphics, short[] parts, int x, int y) {
        int part;
        if (GameScreen.loadFlag == 2) {
            part = 30;
        } else if (GameScreen.loadFlag == 1) {
            part = 27;
        } else {
            part = 33;
        }
        byte tile = (byte) (frameData[0][part] >> 6);
        if (parts[equipGroupData[tile][0]] < 0) {
            GameScreen.imageBank.drawItem(graphics, 800, x - 8, y - 7, 0);
            return;
        }
        byte index;
        if ((index = equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]]) < 0) {
            index = 0;
        }
        if (index >= 0) {
            byte width = (byte) (tileData[tile][(index << 2) + 2] >> 8);
            byte height = (byte) tileData[tile][(index << 2) + 2];
            SpriteRenderer.drawImageTransformed(graphics, roleImages[spellData[tile]], tileData[tile][index << 2],
                    tileData[tile][(index << 2) + 1], width, height, 0, x - (width >> 1), y - (height >> 1), 20);
        }
    }

    /**
     * Drawn top-left aligned at (x, y). A hidden variant falls back to variant 0.
     */
    public static void drawHeadIcon(Graphics graphics, short[] parts, int x, int y) {
        int part;
        if (GameScreen.loadFlag == 2) {
            part = 30;
        } else if (GameScreen.loadFlag == 1) {
            part = 27;
        } else {
            part = 33;
        }
        // Part selection and the fallback image match drawHeadIconCentered; only the alignment
        // differs.
        byte tile = (byte) (frameData[0][part] >> 6);
        if (parts[equipGroupData[tile][0]] < 0) {
            GameScreen.imageBank.drawItem(graphics, 800, x, y, 0);
            return;
        }
        byte index;
        if ((index = equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]]) < 0) {
            index = 0;
        }
        byte width = (byte) (tileData[tile][(index << 2) + 2] >> 8);
        byte height = (byte) tileData[tile][(index << 2) + 2];
        SpriteRenderer.drawImageTransformed(graphics, roleImages[spellData[tile]], tileData[tile][index << 2],
                tileData[tile][(index << 2) + 1], width, height, 0, x, y, 20);
    }

    /**
     * Uses the part at offset 27 for every detail level. The width is the high byte of tile entry
     * [2]; headIconHeight takes the low byte. A hidden variant counts as variant 0.
     */
    public static int headIconWidth(short[] parts) {
        byte tile = (byte) (frameData[0][27] >> 6);
        byte index;
        if ((index = equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]]) < 0) {
            index = 0;
        }
        return tileData[tile][(index << 2) + 2] >> 8;
    }

    public static int headIconHeight(short[] parts) {
        byte tile = (byte) (frameData[0][27] >> 6);
        byte index;
        if ((index = equipData[equipGroupData[tile][0]][parts[equipGroupData[tile][0]]][equipGroupData[tile][1]]) < 0) {
            index = 0;
        }
        return tileData[tile][(index << 2) + 2] & 0xff;
    }

    public void onTouch(int x, int y) {
    }

    public void onEvent(int event) {
    }

    public void onIdle() {
    }

    /**
     * Worked: ids 1000 to 1049 give row 0 and 1050 to 1099 give row 19. Ids 1100 to 1499 give (id
     * - 1100) % 19, so 1130 gives 11. From 1500, the row is (id + 19 - 1500) % 23, so 1523 gives
     * 19. Ids below 1000 give 0.
     */
    private static int npcDataIndex(int npcId) {
        int index = 0;
        if (npcId >= 1000 && npcId < 1100) {
            if (npcId <= 1049) {
                index = 0;
            } else {
                index = 19;
            }
        } else if (npcId >= 1100 && npcId < 1500) {
            index = npcId % 1100 % 19;
        } else if (npcId >= 1500) {
            index = (npcId + 19 - 1500) % 23;
        }
        return index;
    }

    /**
     * Directions 0 and 1 have their own rows. Directions 2 to 7 share row 2, mirrored for 3, 5 and
     * 7.
     */
    private static byte facingRow(byte dir) {
        if (dir >= 2) {
            return 2;
        }
        return dir;
    }

    // animations that play once and then return to the idle animation
    public static boolean isActionAnim(byte anim) {
        // Action animations are 2 and 10 to 20, plus the status actions that setAnim substitutes
        // (22, 26, 30, 34, 38, 42, 46, 50, 54). A substituted action therefore still ends and
        // returns to idle.
        if (anim != 2 && (anim < 10 || anim > 20)) {
            if (anim != 22 && anim != 26 && anim != 30 && anim != 26 && anim != 34 && anim != 38 && anim != 42
                    && anim != 46 && anim != 50 && anim != 54) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Reads the highest slot holding a positive value. No such slot, or only slot 0, gives 0;
     * slots 1 to 4 give 1, and slots 5 to 9 give 2.
     */
    public final byte slotTier() {
        byte last = 0;
        for (int n = slots.length - 1; n >= 0; n--) {
            if (slots[n] > 0) {
                last = (byte) n;
                break;
            }
        }
        if (last == 0) {
            return 0;
        }
        if (last < 5) {
            return 1;
        }
        return 2;
    }

    /**
     * Each pair falls back to 1 and 1 unless the first is positive, the second is not negative and
     * the first is at least the second. Worked: maxHp 3 with hp 5 becomes 1 and 1; 5
     * with 3 is kept.
     */
    public final void fixStats() {
        if (hp < 0 || maxHp <= 0 || maxHp < hp) {
            maxHp = 1;
            hp = 1;
        }
        if (mp < 0 || maxMp <= 0 || maxMp < mp) {
            maxMp = 1;
            mp = 1;
        }
    }

    // models from 94 up to 999 come from the alternate data set
    public static Vector motionsFor(short model) {
        // A model's motions, frames and tiles always come from the same set, so the ranges in
        // motionsFor, framesFor, tilesFor and imageFor must stay equal.
        if (model >= 94 && model < 1000) {
            return motionVectorsAlt;
        }
        return motionVectors;
    }

    private static Vector framesFor(short model) {
        if (model >= 94 && model < 1000) {
            return frameVectorsAlt;
        }
        return frameVectors;
    }

    private static Vector tilesFor(short model) {
        if (model >= 94 && model < 1000) {
            return tileVectorsAlt;
        }
        return tileVectors;
    }

    private static Image imageFor(short model) {
        if (model >= 94 && model < 1000) {
            return (Image) imageCache.get("" + model);
        }
        return markImage;
    }
}
