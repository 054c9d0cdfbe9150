/*
 * Represents the player's own character as one shared MapActor. readFromStream loads its stats,
 * and each frame update turns key presses (and onTouch turns taps) into walking, target selection,
 * slot use and messages on GameScreen.connection. Slots are three pages of nine colon-separated
 * strings. activateSlot and useSlot check a slot through canCast; applySlot then places the effect
 * and stamps the cooldown on every identical slot, either at once or after cast state 100 has run
 * for castDuration. paintBar and paintSpells draw the same slots as a bottom hotbar or as round
 * touch buttons with cooldown arcs. The static skill and item tables are filled by loadSkillTable
 * and emptied by resetState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameScreen;

public final class Hero extends MapActor {
	public byte facingX = 0;
	public byte facingY = 0;
	/**
	 * Skill table built by loadSkillTable. findSkill and indexOfSkill search its entries by id,
	 * and skillCooldownTimes is kept parallel to them.
	 */
	public static PacketDispatcher skills;
	/**
	 * Item table searched by id in findItem and indexOfItem. While it is null every lookup gives
	 * null or -1, which paintBar shows as an ":x" mark on item slots.
	 */
	public static ItemData[] items;
	/**
	 * Party list with exactly ten places, where null means an empty place. addChild fills the
	 * lowest empty index, and the loops here count to 10 instead of reading the length (action 72
	 * reads the length).
	 */
	public MapActor[] children;
	/**
	 * Created on the first getInstance call and returned unchanged afterwards.
	 */
	private static Hero instance;
	/**
	 * Tile last compared for a position report. update compares it with tileX/tileY to notice a
	 * tile change, and syncPosition sets it equal so a placement does not count as one.
	 */
	private short reportTileX;
	private short reportTileY;
	/**
	 * Pixel offset applied by the latest moveTo; both are 0 when no candidate step was free.
	 */
	public int moveDx;
	public int moveDy;
	/**
	 * Step lengths used by moveTo, capped at stepSize[0] and stepSize[1]. update zeroes both
	 * whenever no direction key is pressed.
	 */
	private byte aimX;
	private byte aimY;
	/**
	 * One-shot request handled by update even while a form is open: it selects the hero, tries
	 * ObjectManager.updateTarget, and on success faces the target and may open its menu; then it
	 * clears itself.
	 */
	boolean autoTarget;
	/**
	 * While true, update's autoTarget branch faces the new target without opening its menu.
	 */
	public static boolean menuOpen = false;
	/**
	 * Cleared by clearChildren.
	 */
	public static boolean dirty = false;
	/**
	 * Step vectors indexed by direction, where 0 is −y, 1 is +y, 2 is −x and 3 is +x, as produced
	 * by directionKeys minus 10. Each row lists the straight step first and then its two
	 * diagonals, so moveTo can slide along an obstacle. separateFrom doubles them to look two
	 * tiles away.
	 */
	public static byte[][][] neighbourOffsets = {
			{ { 0, -1 }, { -1, -1 }, { 1, -1 } },
			{ { 0, 1 }, { -1, 1 }, { 1, 1 } },
			{ { -1, 0 }, { -1, -1 }, { -1, 1 } },
			{ { 1, 0 }, { 1, -1 }, { 1, 1 } },
	};
	/**
	 * Absolute ready time per skill, parallel to skills.entries by index. applySlot writes it, and
	 * refreshCooldowns copies it back into slotReadyTimes. loadSkillTable replaces it with zeroes,
	 * which read as ready.
	 */
	private static long[] skillCooldownTimes;
	/**
	 * Ready time per item, indexed as in items through indexOfItem.
	 */
	public static long[] itemCooldownTimes;
	/**
	 * Absolute times in the BaseCanvas.currentTime clock at which each slot may fire again. A slot
	 * is ready once currentTime passes its value.
	 */
	public long[][] slotReadyTimes = new long[3][9];
	/**
	 * Each slot is "code:index:...:icon", split on ':' by SpriteRenderer.getField. Code -1 is empty,
	 * 0 a skill key, 1 an item key, and 2 a built-in action numbered from 50. Appending ":x" makes
	 * field 4 read "x", which marks the slot as unusable.
	 */
	public String[][] slotCodes = { { "-1:-1:-1:-1", "-1:-1:-1:-1",
			"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
			"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1" },
			{ "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1" },
			{ "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1", "-1:-1:-1:-1",
					"-1:-1:-1:-1", "-1:-1:-1:-1" } };
	/**
	 * Clock time until which useSlot refuses another skill, item or attack.
	 */
	public long lastActionTime;
	/**
	 * Key codes 10..13. findKeyIndex subtracts 10 to give the direction 0..3 used as the first
	 * index of neighbourOffsets.
	 */
	public static final byte[] directionKeys = { 10, 11, 12, 13 };
	/**
	 * Key codes 1..9. findKeyIndex subtracts 1 to give slot 0..8 on the current page.
	 */
	public static final byte[] slotKeys = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Current page of slotCodes, 0..2. The page flip in paintBar and paintSpells wraps it from 2
	 * back to 0, and useSlot and applySlot also set it.
	 */
	public byte pageIndex;
	public byte slotIndex;
	/**
	 * Direction 0..3 pressed in the current frame, or -1.
	 */
	private byte pressedDirection;
	public int targetId;
	/**
	 * Link template for buildMenu; $name, $pid, $id and $m are filled in for each party member.
	 */
	private String menuTemplate = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
	public int hitPoints;
	public int maxHitPoints;
	/**
	 * Id of the drop last asked for, set just before the loot message is sent.
	 */
	public static long lastLootId;
	/**
	 * Mode 0, 1 or 2 chosen by actions 60, 61 and 62, set before the mode message goes out.
	 */
	public static byte spellMode = 0;
	/**
	 * Milliseconds a basic attack blocks the next one.
	 */
	public short attackDelay = 3000;
	/**
	 * Seconds a skill or item use blocks the next use, applied through lastActionTime.
	 */
	public byte castSeconds;
	/**
	 * Start of the current cast in the BaseCanvas.currentTime clock; render and update measure
	 * elapsed time from it.
	 */
	public long castStartTime;
	/**
	 * Cast length in milliseconds, set by canCast from the entry's castSeconds. Zero means the
	 * slot applies at once, and state 100 is not entered from useSlot or activateSlot.
	 */
	public long castDuration;
	/**
	 * Page and slot to apply when the cast in state 100 completes.
	 */
	public byte pendingPage;
	public byte pendingSlot;
	/**
	 * Cast type and parameter of the pending cast. update rechecks them each frame with canUse and
	 * cancels the cast once they fail.
	 */
	public byte pendingCastType;
	public byte pendingCastParam;
	public long lastMoveTime;
	/**
	 * While true and a target other than the hero is selected, update calls useSlot with savedPage
	 * and savedSlot every frame. The use therefore repeats whenever lastActionTime lets it
	 * through.
	 */
	public boolean engaged;
	/**
	 * Page and slot of the last useSlot call, kept as -1 for the default slot.
	 */
	private byte savedPage;
	private byte savedSlot;
	/**
	 * Time of the last position report. readFromStream sets it, so the first report after loading
	 * waits a second.
	 */
	private long lastRefreshTime = 0;
	/**
	 * Base range to which canReach adds both actors' aggroRange; read from the stream.
	 */
	public static byte viewRadius = 30;
	public int scrollOffset;
	public int ticks;
	/**
	 * Height in pixels of the hotbar above the bottom edge. It is 20 when shown and steps by 10
	 * toward 0 and back during a page flip.
	 */
	private int barOffset = 20;
	/**
	 * Requests one page flip. paintBar animates it, and paintSpells applies it at once.
	 */
	public boolean barOpen;
	/**
	 * True on the way back up, after the page changed at offset 0.
	 */
	private boolean barRising;
	/**
	 * When set, slots whose string ends with the two-character suffix tested in paintBar blink.
	 * Menu button 1 and action 52 send an extra "0:0" message and clear it.
	 */
	public boolean flagged;
	/**
	 * Toggles every fourth blink tick. blinkTicks wraps to 0 after 10000.
	 */
	private boolean blinkOn = false;
	private int blinkTicks;
	/**
	 * Denominator of the progress bar in paintBar, with level as the numerator.
	 */
	public int exp;
	/**
	 * Offsets from the bottom-right corner to the centres of the five round slot buttons. A touch
	 * that passes the distance test against 20 from a centre counts as a hit.
	 */
	public static int[][] spellPositions = { { 93, 20 }, { 115, 58 },
			{ 100, 100 }, { 58, 115 }, { 20, 93 } };
	/**
	 * Offsets to the five menu buttons in the same convention; onTouch handles them in order 0..4.
	 */
	public static int[][] menuPositions = { { 425, 23 }, { 360, 23 },
			{ 295, 23 }, { 230, 23 }, { 165, 23 } };
	/**
	 * y of the touch that began the current gesture, or -1 after onIdle; onEvent compares later
	 * positions with it.
	 */
	private int touchY;
	/** While set, the canvas ignores touches on the map (GameScreen.setPaused). */
	public boolean paused;
	/** The hero flies over a grid of maps; TileMap then draws no map and ignores heights. */
	public boolean flying;
	/** Set by MapActor while the hero heads for the last node of its path. */
	public boolean pathFinished;
	/** Unspent skill points. */
	public byte skillPoints;
	public static boolean followerEnabled;
	public int gold;
	/** The hero's position when the current map was entered. */
	public int entryX;
	public int entryY;

	/**
	 * Private, so only getInstance builds the hero. Ready times start at 1000, so every slot reads
	 * as ready once the clock passes one second.
	 */
	private Hero() {
		this.type = 5;
		this.children = new MapActor[10];
		for (int i = 0; i < this.slotReadyTimes.length; i++) {
			for (int j = 0; j < 9; j++)
				this.slotReadyTimes[i][j] = 1000L;
		}
	}

	public static Hero getInstance() {
		if (instance == null) {
			instance = new Hero();
		}
		return instance;
	}

	/**
	 * Reads the hero's state in a fixed field order: level, exp, id, faction, one ignored byte,
	 * colour, speed, label, hp, mp, their maxima, state, step size, default state, view radius and
	 * a sprite row name. An IOException stops reading without any message, so fields read before
	 * it keep their new values and the hero is not registered.
	 */
	public final void readFromStream(DataInputStream dis) {
		try {
			// Status flags are cleared first because the stream carries none of them.
			this.isAsleep = false;
			this.isConfused = false;
			this.isPoisoned = false;
			this.isSilenced = false;
			this.isStunned = false;
			this.isRooted = false;
			this.isBlinded = false;
			this.isSlowed = false;
			this.isCursed = false;
			// Starts the one-second spacing of position reports at the moment of loading.
			this.lastRefreshTime = BaseCanvas.currentTime;
			this.level = dis.readInt();
			this.exp = dis.readInt();
			this.id = dis.readLong();
			this.type = 5;
			this.faction = dis.readByte();
			// Read and dropped to keep the following fields aligned.
			dis.readByte();
			this.colorIndex = dis.readByte();
			this.speed = dis.readShort();
			this.label = dis.readUTF();
			this.hp = dis.readInt();
			this.mp = dis.readInt();
			this.maxHp = dis.readInt();
			this.maxMp = dis.readInt();
			this.state = dis.readByte();
			// State 2 is stored without calling setState.
			if (this.state != 2)
				setState(this.state);
			// The y step is half the x step, so 12 gives 6; moveTo caps aimX and aimY at these
			// values.
			this.stepSize[0] = dis.readByte();
			this.stepSize[1] = ((byte) (this.stepSize[0] >> 1));
			this.defaultState = dis.readByte();
			viewRadius = dis.readByte();
			this.paramIds = DataLoader.loadSpriteRow(dis.readUTF());
			// Values above 48 pick a default state from a twelve-entry table by (value − 49) / 3.
			// For example, 55 gives index 2 and state 10.
			if (this.paramIds[3] > 48) {
				byte weaponState = new byte[] { 14, 13, 10, 2, 11, 12, 16, 15, 18, 17,
						19, 20 }[((this.paramIds[3] - 49) / 3)];
				this.defaultState = weaponState;
				// With loadFlag 1 the same index remaps paramIds[3] through lv, so 55 becomes 17.
				// With loadFlag 0 it is cleared to 0, and any other flag keeps the value.
				if (GameScreen.loadFlag == 1) {
					byte[] lv = new byte[12];
					lv[0] = 2;
					lv[1] = 6;
					lv[2] = 17;
					lv[3] = 13;
					lv[4] = 19;
					lv[5] = 24;
					lv[6] = 28;
					lv[7] = 31;
					lv[8] = 39;
					lv[9] = 34;
					lv[10] = 44;
					lv[11] = 48;
					this.paramIds[3] = ((short) lv[((this.paramIds[3] - 49) / 3)]);
				} else if (GameScreen.loadFlag == 0) {
					this.paramIds[3] = 0;
				}
			}
			// Reloading empties the party list and shows the menu again.
			getInstance().clearChildren();
			// Hit height is the first frame's height plus one text line, so the label above the
			// sprite is included.
			this.hitHeight = ((short) (frameHeight(0, this.paramIds) + GameScreen.fontHeight));
			// Registers the hero with ObjectManager only if it is not already listed, so reloading
			// the state never adds a duplicate.
			if (ObjectManager.findObjectById(this.id) == null) {
				setAnim((byte) 0);
				setDirection((byte) 1);

				ObjectManager.addObject(this);
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Sets the current, last, map and grid tiles to the same value. This keeps update from
	 * treating the hero as having just moved, and lets the idle check (anchorY == tileY) pass.
	 */
	public final void syncPosition() {
		// The result of screenToMapX goes into the fields named Y, and screenToMapY into those
		// named X. The rest of the class keeps this pairing; for example, setOccupied and
		// isWalkable take (tileY, tileX).
		short mapTileX = TileMap.screenToMapX(this.x, this.y);
		this.tileY = mapTileX;
		this.reportTileY = mapTileX;
		this.lastTileY = mapTileX;
		this.anchorY = mapTileX;
		short mapTileY = TileMap.screenToMapY(this.x, this.y);
		this.tileX = mapTileY;
		this.reportTileX = mapTileY;
		this.lastTileX = mapTileY;
		this.anchorX = mapTileY;
		// Marks the hero's tile as occupied on the map.
		TileMap.setOccupied(this.tileY, this.tileX, true);
	}

	/**
	 * Decrypts the data with Crypt, passes the first byte to the PacketDispatcher constructor and
	 * lets readEntries read the rest. The cooldown table is then rebuilt at the new size with
	 * zeroes, so earlier skill cooldowns are dropped. On an IOException the stack trace is printed
	 * and the method returns.
	 */
	public static final void loadSkillTable(byte[] data) {
		try {
			Crypt crypt = new Crypt();
			byte[] decrypted = crypt.decrypt(data);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(
					decrypted);
			DataInputStream skillData = new DataInputStream(byteStream);
			skills = new PacketDispatcher(skillData.readByte());
			skills.readEntries(skillData);
			skillData.close();
			byteStream.close();
			skillCooldownTimes = null;
			skillCooldownTimes = new long[skills.entries.length];
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static final void reset() {
	}

	/**
	 * Linear search by id using equals; the first match wins, and null is returned while skills is
	 * null.
	 */
	public static ItemData findSkill(String key) {
		if (skills != null) {
			for (int i = 0; i < skills.entries.length; i++) {
				if (skills.entries[i].id.equals(key)) {
					return skills.entries[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the position of the first entry whose id equals key, which is the index into
	 * skillCooldownTimes, or -1.
	 */
	public static int indexOfSkill(String key) {
		if (skills != null) {
			for (int i = 0; i < skills.entries.length; i++) {
				if (skills.entries[i].id.equals(key)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Position in items used to index itemCooldownTimes, or -1.
	 */
	public static int indexOfItem(String key) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].id.equals(key)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Same search over items; null while the table is not loaded or no id matches.
	 */
	public static ItemData findItem(String key) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].id.equals(key)) {
					return items[i];
				}
			}
		}
		return null;
	}

	/**
	 * In cast state 100, draws a blue arc from 180° before the sprite, so the sprite covers it.
	 * The angle is elapsed × (380000 / castDuration) / 1000; for a 2000 ms cast, 1000 ms elapsed
	 * gives 1000 × 190 / 1000 = 190°.
	 */
	public final void render(Graphics g) {
		int cx = screenX();
		int cy = screenY();
		if (this.state == 100) {
			g.setColor(71, 153, 243);
			g.fillArc(cx - 32, cy - 20, 64, 40, 180, (int) ((BaseCanvas.currentTime - this.castStartTime)
					* (380000L / this.castDuration) / 1000L));
		}
		super.render(g);
	}

	/**
	 * Draws the bottom hotbar for the current page and runs the page-flip animation. With barOpen
	 * set, barOffset goes 20 → 10 → 0, the page advances at 0, then it goes 10 → 20 and barOpen
	 * clears. One flip therefore takes four frames.
	 */
	public final void paintBar(Graphics g) {
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (this.barOpen) {
			if (this.barRising) {
				this.barOffset += 10;
				if (this.barOffset >= 20) {
					this.barOpen = (this.barRising = false);
				}
			} else {
				this.barOffset -= 10;
			}
			if (this.barOffset == 0) {
				this.barRising = true;
				this.pageIndex = ((byte) (this.pageIndex + 1));
				if (this.pageIndex > 2) {
					this.pageIndex = 0;
				}
			}
		}
		// Black base strip 25 px tall, then a 20 px strip in theme colour 7.
		g.setColor(0);
		g.fillRect(0, BaseCanvas.screenHeight - 25, BaseCanvas.screenWidth, 25);
		g.setColor(Drawing.themeColors[Drawing.themeIndex][7]);
		g.fillRect(0, BaseCanvas.screenHeight - 20, BaseCanvas.screenWidth, 20);
		if (!GameScreen.instance.isHudHidden()) {
			GameScreen.imageBank.drawItem(g, 1, 0, BaseCanvas.screenHeight - 24, 0);
			GameScreen.imageBank.drawItem(g, 1, BaseCanvas.screenWidth
					- GameScreen.imageBank.getWidth(1), BaseCanvas.screenHeight - 24,
					SpriteRenderer.FLIP_HORIZONTAL);
		}
		// A zero exp would divide by zero below, so it becomes 1 and level becomes 0, which gives
		// an empty bar.
		if (exp == 0) {
			exp = 1;
			level = 0;
		}
		// The bar is div cells of 10 px, centred. For screenWidth 240, div is 21 and the full
		// width of 210 starts at x 15; level 30 of exp 60 fills 105 px.
		int div = (BaseCanvas.screenWidth - 30) / 10;
		long w = div * 10;
		if (level < exp) {
			w = level * w / exp;
		}
		// Each filled pixel column gets its own colour from Drawing.blendColor for its position i
		// out of w.
		for (int i = 0; i < w; i++) {
			g.setColor(Drawing.blendColor(16384767, 7667709, i, (int) w));
			g.fillRect((BaseCanvas.screenWidth - (div * 10) >> 1) + i,
					(BaseCanvas.screenHeight - 20 - 4), 1, 2);
		}
		g.setColor(Drawing.themeColors[Drawing.themeIndex][10]);
		for (int i = 0; i < div; i++) {
			g.drawRect(
					(BaseCanvas.screenWidth - (div * 10) >> 1) + i * 10,
					(BaseCanvas.screenHeight - 20 - 5), 10, 3
			);
		}
		// Icon inset of (slotSize − 12) / 2, for example 6 for a 24 px slot.
		byte offset = (byte) (GameScreen.slotSize - 12 >> 1);
		// Every page has nine slots, so page 0's length serves for all pages.
		int len = slotCodes[0].length;
		for (int i = 0; i < len; i++) {
			int sx = GameScreen.hotbarMargin / 2;
			sx += i * (GameScreen.slotSize + GameScreen.slotGap);
			String slot = slotCodes[pageIndex][i];
			String codeStr = SpriteRenderer.getField(slot, 0);
			String index = SpriteRenderer.getField(slot, 1);
			String iconField = SpriteRenderer.getField(slot, 3);
			String markField = SpriteRenderer.getField(slot, 4);
			g.setColor(0);
			g.drawRect(sx - 1, BaseCanvas.screenHeight - barOffset - 1,
					GameScreen.slotSize + 2, GameScreen.slotSize + 2);
			g.setColor(Drawing.themeColors[Drawing.themeIndex][10]);
			g.drawRect(sx, BaseCanvas.screenHeight - barOffset,
					GameScreen.slotSize, GameScreen.slotSize);
			g.setColor(0);
			g.drawRect(sx + 1, BaseCanvas.screenHeight - barOffset + 1,
					GameScreen.slotSize - 2, GameScreen.slotSize - 2);
			g.drawRect(sx + 2, BaseCanvas.screenHeight - barOffset + 2,
					GameScreen.slotSize - 4, GameScreen.slotSize - 4);
			// A skill missing from the table empties its slot and saves the slots. An item missing
			// from the table keeps its slot but gains ":x" once. Items draw the icon stored in
			// field 3 of the slot string, so they still show while the item is absent.
			if (!codeStr.equals("-1")) {
				if (codeStr.equals("0")) {
					ItemData sk = findSkill(index);
					if (sk != null) {
						GameScreen.imageBank.drawItem(
								g,
								sk.iconId,
								(sx + offset + 1),
								(BaseCanvas.screenHeight - barOffset + offset + 1),
								0
						);
					} else {
						slotCodes[pageIndex][i] = "-1:-1:-1:-1";
						GameScreen.instance.saveSkillSlots();
					}
				} else if (codeStr.equals("1")) {
					short iconId = Short.parseShort(iconField);
					GameScreen.imageBank.drawItem(g, iconId, sx + offset + 1,
							BaseCanvas.screenHeight - barOffset + offset + 1, 0
					);
					ItemData item = findItem(index);
					if ((item == null) && (!slotCodes[pageIndex][i].endsWith(":x"))) {
						slotCodes[pageIndex][i] = slotCodes[pageIndex][i] + ":x";
					}
				} else if (codeStr.equals("2")) {
					// Actions are numbered from 50, so row actionId − 50 of DataLoader.itemTable
					// is used, and column 1 is read both as an id and as the icon. Ids 7, 10, 28
					// and 29 are drawn 2 px in; other actions are drawn at the plain inset.
					int actionId = Short.parseShort(index);
					int id = Integer.parseInt(DataLoader.itemTable[(actionId - 50)][1]);
					int iconOffset;
					if ((id != 7) && (id != 10) && (id != 28) && (id != 29)) {
						iconOffset = 0;
					} else {
						iconOffset = 2;
					}
					int icon = Integer.parseInt(DataLoader.itemTable[(actionId - 50)][1]);
					GameScreen.imageBank.drawItem(g, icon, sx + offset + iconOffset,
							BaseCanvas.screenHeight - barOffset + offset + iconOffset, 0
					);
				}
				// Draws a red cross over the slot, doubling each diagonal one pixel to the right
				// for thickness, then restores the previous colour.
				if (markField.equals("x")) {
					int c = g.getColor();
					g.setColor(16711680);
					g.drawLine(sx, BaseCanvas.screenHeight - barOffset,
							sx + GameScreen.slotSize, (BaseCanvas.screenHeight
							- barOffset + GameScreen.slotSize));
					g.drawLine(sx + 1,
							BaseCanvas.screenHeight - barOffset, sx + 1
									+ GameScreen.slotSize, (BaseCanvas.screenHeight
									- barOffset + GameScreen.slotSize));
					g.drawLine(sx, BaseCanvas.screenHeight - barOffset
							+ GameScreen.slotSize, sx + GameScreen.slotSize,
							BaseCanvas.screenHeight - barOffset);
					g.drawLine(sx + 1, BaseCanvas.screenHeight
							- barOffset + GameScreen.slotSize, sx + 1
							+ GameScreen.slotSize, BaseCanvas.screenHeight
							- barOffset);
					g.setColor(c);
				}
			}
			// Codes 0 and 1 short-circuit before index is parsed, so only action slots reach
			// isTimedAction. An empty slot parses as -1 and gets no overlay.
			if ((codeStr.equals("0"))
					|| (codeStr.equals("1"))
					|| (isTimedAction(Short.parseShort(index)))) {
				long slotCooldown = 20000L;
				ItemData sk;
				if (codeStr.equals("0")) {
					sk = findSkill(index);
					if (sk != null) {
						slotCooldown = sk.cooldown * 1000;
					}
				} else if (codeStr.equals("1")) {
					ItemData item = findItem(index);
					if (item != null) {
						slotCooldown = item.cooldown * 1000;
					}
				} else if (codeStr.equals("2")) {
					if (Short.parseShort(index) == 50) {
						slotCooldown = 60000L;
					} else if (Short.parseShort(index) == 62) {
						slotCooldown = 5000L;
					}
				}
				int slotX = sx;
				int slotY = BaseCanvas.screenHeight - barOffset;
				// Milliseconds per degree of overlay: for a 20000 ms cooldown, msPerDegree = 55, and
				// 11000 ms remaining draws 200°. If the skill or item lookup fails, the cooldown
				// stays at 20000 ms.
				int msPerDegree = (int) (slotCooldown / 360L);
				long remaining = this.slotReadyTimes[this.pageIndex][i]
						- BaseCanvas.currentTime;
				int arcAngle = remaining <= 0L ? 0 : (int) (remaining / msPerDegree);
				if (arcAngle > 0) {
					int pc = g.getColor();
					g.setColor(4692467);
					int cx = g.getClipX();
					int cy = g.getClipY();
					int cw = g.getClipWidth();
					int ch = g.getClipHeight();
					// The clip is limited to the slot interior while the arc is drawn 2 px larger
					// than the slot, so the sweep fills the corners. The earlier clip is restored
					// afterwards.
					g.setClip(sx + 1, (BaseCanvas.screenHeight - barOffset + 1),
							GameScreen.slotSize - 1, GameScreen.slotSize - 1);
					g.fillArc(slotX - 2, slotY - 2, GameScreen.slotSize + 4,
							GameScreen.slotSize + 4, 0, arcAngle);
					g.setClip(cx, cy, cw, ch);
					g.setColor(pc);
				}
			}
			// The blink counter advances once for each matching slot per frame, and the highlight
			// rectangle is drawn only while blinkOn is set.
			if (this.flagged) {
				if (slot.substring(slot.length() - 2).equals("背包")) {
					if (this.blinkOn) {
						g.setColor(65535);
						g.drawRect(sx, BaseCanvas.screenHeight
								- barOffset, GameScreen.slotSize, GameScreen.slotSize);
					}
					if (this.blinkTicks < 10000)
						this.blinkTicks += 1;
					else {
						this.blinkTicks = 0;
					}
					if (this.blinkTicks % 4 == 0)
						this.blinkOn = (!this.blinkOn);
				}
				g.setColor(Drawing.themeColors[Drawing.themeIndex][10]);
			}
		}
		// Overlays one image per slot at the slot pitch, then draws two lines along the bottom
		// edge.
		GameScreen.imageBank.drawSequence(g, GameScreen.hotbarMargin / 2, BaseCanvas.screenHeight
				- barOffset, GameScreen.slotSize + GameScreen.slotGap);
		g.drawLine(GameScreen.hotbarMargin / 2, BaseCanvas.screenHeight - 2, BaseCanvas.screenWidth
				- GameScreen.hotbarMargin / 2, BaseCanvas.screenHeight - 2);
		g.setColor(0);
		g.drawLine(GameScreen.hotbarMargin / 2, BaseCanvas.screenHeight - 3, BaseCanvas.screenWidth
				- GameScreen.hotbarMargin / 2, BaseCanvas.screenHeight - 3);
	}

	/**
	 * Draws the touch layout: the first five slots of the current page on the round spell buttons
	 * with cooldown arcs, then the buttons themselves and the five menu buttons. A button under
	 * the current touch is drawn with ball sprite 10.
	 */
	public final void paintSpells(Graphics g) {
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		byte touchedButton = -1;
		byte touchedMenu = -1;
		// Hit tests pass the squared distance to DataLoader.distance and compare the result with
		// 20. Where circles overlap, the last match wins.
		if ((BaseCanvas.touchPos[0] != -1) && (BaseCanvas.touchPos[1] != -1)) {
			for (int i = 0; i < spellPositions.length; i++) {
				int dx = BaseCanvas.touchPos[0]
						- (BaseCanvas.screenWidth - spellPositions[i][0]);
				int dy = BaseCanvas.touchPos[1]
						- (BaseCanvas.screenHeight - spellPositions[i][1]);
				int dist = dx * dx + dy * dy;
				if (DataLoader.distance(dist) < 20) {
					touchedButton = (byte) i;
				}
			}
			for (int i = 0; i < menuPositions.length; i++) {
				int dx = BaseCanvas.touchPos[0]
						- (BaseCanvas.screenWidth - menuPositions[i][0]);
				int dy = BaseCanvas.touchPos[1]
						- (BaseCanvas.screenHeight - menuPositions[i][1]);
				int dist = dx * dx + dy * dy;
				if (DataLoader.distance(dist) < 20) {
					touchedMenu = (byte) i;
				}
			}
		}
		// In this layout a pending flip changes the page at once, with no animation.
		if (this.barOpen) {
			this.barOpen = false;
			this.pageIndex = ((byte) (this.pageIndex + 1));
			if (this.pageIndex > 2)
				this.pageIndex = 0;
		}
		int len = this.slotCodes[0].length;
		// Only five slots fit the five buttons, so slots 5..8 of the page are not shown here.
		// Slots marked ":x" get no icon but still get a cooldown arc.
		for (int i = 0; i < len && i < 5; i++) {
			String slot = this.slotCodes[this.pageIndex][i];
			String codeStr = SpriteRenderer.getField(slot, 0);
			String index = SpriteRenderer.getField(slot, 1);
			String iconField = SpriteRenderer.getField(slot, 3);
			String markField = SpriteRenderer.getField(slot, 4);
			if ((!codeStr.equals("-1")) && (!markField.equals("x"))) {
				if (codeStr.equals("0")) {
					ItemData sk = findSkill(index);
					if (sk != null) {
						GameScreen.imageBank.drawItem(
								g,
								sk.iconId,
								(BaseCanvas.screenWidth
										- spellPositions[i][0] - 16),
								(BaseCanvas.screenHeight
										- spellPositions[i][1] - 16), 0
						);
						if (i == -1)
							GameScreen.imageBank.drawItem(
									g,
									sk.iconId,
									(BaseCanvas.screenWidth
											- spellPositions[i][0] - 16),
									(BaseCanvas.screenHeight
											- spellPositions[i][1] - 16), 0
							);
					} else {
						this.slotCodes[this.pageIndex][i] = "-1:-1:-1:-1";
						GameScreen.instance.saveSkillSlots();
					}
				} else if (codeStr.equals("1")) {
					short iconId = Short.parseShort(iconField);
					GameScreen.imageBank.drawItem(
							g,
							iconId,
							(BaseCanvas.screenWidth - spellPositions[i][0] - 16),
							(BaseCanvas.screenHeight - spellPositions[i][1] - 16),
							0);
					if (i == -1)
						GameScreen.imageBank.drawItem(
								g,
								iconId,
								(BaseCanvas.screenWidth
										- spellPositions[i][0] - 16),
								(BaseCanvas.screenHeight
										- spellPositions[i][1] - 16), 0
						);
					ItemData item = findItem(index);
					if ((item == null) && (!this.slotCodes[this.pageIndex][i].endsWith(":x"))) {
						this.slotCodes[this.pageIndex][i] = this.slotCodes[this.pageIndex][i] + ":x";
					}
				} else if (codeStr.equals("2")) {
					int actionId = Short.parseShort(index);
					Integer.parseInt(DataLoader.itemTable[(actionId - 50)][1]);
					int icon = Integer.parseInt(DataLoader.itemTable[(actionId - 50)][1]);
					GameScreen.imageBank.drawItem(
							g,
							icon,
							(BaseCanvas.screenWidth
									- spellPositions[i][0] - 16),
							(BaseCanvas.screenHeight
									- spellPositions[i][1] - 16), 0);
					if (i == -1)
						GameScreen.imageBank.drawItem(
								g,
								icon,
								(BaseCanvas.screenWidth
										- spellPositions[i][0] - 16),
								(BaseCanvas.screenHeight
										- spellPositions[i][1] - 16), 0
						);
				}
			}
			// Same cooldown rules as paintBar: the skill or item cooldown, 60 s for action 50, 5 s
			// for action 62, and 20 s for everything else, including a missing entry.
			if ((codeStr.equals("0"))
					|| (codeStr.equals("1"))
					|| (isTimedAction(Short.parseShort(index)))) {
				long slotCooldown = 20000L;
				ItemData sk;
				if (codeStr.equals("0")) {
					sk = findSkill(index);
					if (sk != null) {
						slotCooldown = sk.cooldown * 1000;
					}
				} else if (codeStr.equals("1")) {
					ItemData item = findItem(index);
					if (item != null) {
						slotCooldown = item.cooldown * 1000;
					}
				} else if (codeStr.equals("2")) {
					if (Short.parseShort(index) == 50) {
						slotCooldown = 60000L;
					} else if (Short.parseShort(index) == 62) {
						slotCooldown = 5000L;
					}
				}
				int msPerDegree = (int) (slotCooldown / 360L);
				long remaining = this.slotReadyTimes[this.pageIndex][i]
						- BaseCanvas.currentTime;
				int arcAngle = remaining <= 0L ? 0 : (int) (remaining / msPerDegree);
				if (arcAngle > 0) {
					int pc = g.getColor();
					g.setColor(4692467);
					int cx = g.getClipX();
					int cy = g.getClipY();
					int cw = g.getClipWidth();
					int ch = g.getClipHeight();
					// The arc is a 36 px square starting at the icon's corner; the clip read
					// before it is set back unchanged.
					g.fillArc((BaseCanvas.screenWidth - spellPositions[i][0] - 16),
							(BaseCanvas.screenHeight - spellPositions[i][1] - 16), 36, 36, 0, arcAngle);
					g.setClip(cx, cy, cw, ch);
					g.setColor(pc);
				}
			}
			// Only the blink state advances here; this layout draws no highlight.
			if (this.flagged) {
				if (slot.substring(slot.length() - 2).equals("背包")) {
					if (this.blinkTicks < 10000)
						this.blinkTicks += 1;
					else {
						this.blinkTicks = 0;
					}
					if (this.blinkTicks % 4 == 0)
						this.blinkOn = (!this.blinkOn);
				}
				g.setColor(Drawing.themeColors[Drawing.themeIndex][10]);
			}
		}
		// Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the positions are button centres.
		for (int i = 0; i < spellPositions.length; i++) {
			if (i == touchedButton)
				g.drawImage(
						SpriteRenderer.ballSprites[10].image,
						(BaseCanvas.screenWidth
								- (spellPositions[i][0])),
						(BaseCanvas.screenHeight
								- (spellPositions[i][1])), 3
				);
			else
				g.drawImage(SpriteRenderer.ballSprites[1].image,
						(BaseCanvas.screenWidth
								- (spellPositions[i][0])),
						(BaseCanvas.screenHeight
								- (spellPositions[i][1])), 3
				);
		}
		// Menu buttons use ball sprites 5..9. Button 3 alternates with sprite 11 while a popup
		// waits: two blink ticks on, two off.
		for (int i = 0; i < menuPositions.length; i++) {
			if (i == 3) {
				if (GameScreen.instance.hasPopup) {
					int blinkPhase = GameScreen.instance.blinkTick % 4;
					if (blinkPhase < 2) {
						g.drawImage(SpriteRenderer.ballSprites[11].image, BaseCanvas.screenWidth - menuPositions[i][0],
								BaseCanvas.screenHeight - menuPositions[i][1], 3
						);
					} else {
						g.drawImage(SpriteRenderer.ballSprites[(i + 5)].image, BaseCanvas.screenWidth - menuPositions[i][0],
								BaseCanvas.screenHeight - menuPositions[i][1], 3
						);
					}
				} else {
					g.drawImage(SpriteRenderer.ballSprites[(i + 5)].image, BaseCanvas.screenWidth - menuPositions[i][0], BaseCanvas.screenHeight - menuPositions[i][1], 3);
				}
			} else {
				g.drawImage(SpriteRenderer.ballSprites[(i + 5)].image, BaseCanvas.screenWidth - menuPositions[i][0], BaseCanvas.screenHeight - menuPositions[i][1], 3);
			}
			if (i == touchedMenu)
				g.drawImage(
						SpriteRenderer.ballSprites[10].image,
						BaseCanvas.screenWidth
								- (menuPositions[i][0]),
						BaseCanvas.screenHeight
								- (menuPositions[i][1]), 3
				);
		}
	}

	/**
	 * Lists party members at the left edge, with names cut to two characters plus "..". Each
	 * name's y is 20 + count × 11 + i × 25, so with two members index 1 is at 67. Once
	 * Request.pending is seen, that name and all later ones move down by a text line plus 4.
	 */
	public final void paintChildren(Graphics g) {
		boolean hasPending = false;
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == null)
				continue;
			if (Request.pending)
				hasPending = true;
			g.setColor(2045931);
			String shortName = this.children[i].label;
			if (this.children[i].label.length() > 2) {
				shortName = this.children[i].label.substring(0, 2) + "..";
			}
			g.drawString(
					shortName,
					39,
					(20
							+ countChildren() * 11
							+ i * 25 + (hasPending ? GameScreen.fontHeight + 4
							: 0)), 20
			);
			GameScreen.instance.drawPlayerEntry(g, this.children[i],
					0,
					25 * (i + 1) + countChildren() * 11,
					3
			);
		}
	}

	/**
	 * Puts s in the lowest empty place and marks it active. Nothing happens when all ten places
	 * are taken, and a member already listed is added again.
	 */
	public final void addChild(MapActor s) {
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == null) {
				this.children[i] = s;
				this.children[i].active = true;
				return;
			}
		}
	}

	/**
	 * Compares references, not ids.
	 */
	public final boolean hasChild(MapActor s) {
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == s) {
				return true;
			}
		}
		return false;
	}

	public final int countChildren() {
		int count = 0;
		for (int i = 0; i < 10; i++) {
			if (this.children[i] != null) {
				count++;
			}
		}
		return count;
	}

	public final boolean hasAnyChild() {
		for (int i = 0; i < 10; i++) {
			if (this.children[i] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the first member with this id; nothing happens when none matches.
	 */
	public final void removeChild(long id) {
		for (int i = 0; i < 10; i++) {
			if ((this.children[i] == null) || (this.children[i].id != id)) {
				continue;
			}
			// active is cleared only while the entity is still listed and displayMode is 3..6.
			if ((ObjectManager.findObjectById(id) != null)
					&& ((GameObject.displayMode == 3)
					|| (GameObject.displayMode == 4)
					|| (GameObject.displayMode == 5) || (GameObject.displayMode == 6))) {
				this.children[i].active = false;
			}
			this.children[i] = null;

			return;
		}
	}

	/**
	 * Empties the party, shows the menu, and clears the hero's own mark and the dirty flag.
	 */
	public final void clearChildren() {
		GameScreen.instance.setMenuVisible(true);
		for (int i = 0; i < 10; i++) {
			this.children[i] = null;
		}
		if (isNew) {
			isNew = false;
		}
		dirty = false;
	}

	/**
	 * The hero's own id returns the hero, so callers can look up any party member including the
	 * hero.
	 */
	public final MapActor findChild(long id) {
		if (id == this.id) {
			return this;
		}
		for (int i = 0; i < 10; i++) {
			if ((this.children[i] == null) || (this.children[i].id != id)) {
				continue;
			}
			return this.children[i];
		}

		return null;
	}

	/**
	 * Marks the hero or the party member with this id and clears the mark on all others; an
	 * unknown id leaves all of them unmarked.
	 */
	public final void markActiveChild(long id) {
		if (id == this.id)
			this.isNew = true;
		else {
			this.isNew = false;
		}
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == null)
				continue;
			if (this.children[i].id == id)
				this.children[i].isNew = true;
			else {
				this.children[i].isNew = false;
			}
		}
	}

	/**
	 * Produces one link per party member. The marked (isNew) member gets picture id 70, and all others
	 * get -1.
	 */
	public final String buildMenu(String menuXml) {
		StringBuffer out = new StringBuffer();
		out.append("<form pl='fw' w='80' h='100'>");
		for (int i = 0; i < 10; i++) {
			if (this.children[i] != null) {
				String form = SpriteRenderer.replaceAll(this.menuTemplate, "$name",
						this.children[i].label);
				if (this.children[i].isNew)
					form = SpriteRenderer.replaceAll(form, "$pid", "70");
				else {
					form = SpriteRenderer.replaceAll(form, "$pid", "-1");
				}

				form = SpriteRenderer.replaceAll(form, "$id",
						Long.toString(this.children[i].id));
				// $m is replaced last, so the text of menuXml is inserted as it is and not
				// searched for the other placeholders.
				form = SpriteRenderer.replaceAll(form, "$m", menuXml);
				out.append(form);
			}
		}
		out.append("</form>");
		return out.toString();
	}

	/**
	 * Runs once per frame and dispatches on state, then lets MapActor.update move the hero while
	 * subState is 0. States 0, 1, 7, 8, 10 and 17 take normal input. State 9 allows only the exit
	 * form and a few actions, state 2 shows the death form, state 100 runs a cast, and every other
	 * state stops movement.
	 */
	public final void update() {
		// While steps are awaited, key presses are dropped so that nothing below reacts to them.
		if (GameScreen.waitingForSteps) {
			GameScreen.instance.clearKeys();
		}
		switch (this.state) {
			case 1:
			case 7:
			case 8:
			case 17:
			case 10:
			case 0:
				// The position refresh fires at most once per second, and only after a tile change
				// onto a blocked tile or when GameScreen.waitingForSteps is set.
				if ((BaseCanvas.currentTime - this.lastRefreshTime >= 1000L)
						&& ((this.reportTileX != this.tileX)
						|| (this.reportTileY != this.tileY))) {
					// The report tile is updated whether or not the message goes out, so each tile
					// change is weighed only once.
					this.reportTileX = this.tileX;
					this.reportTileY = this.tileY;
					if ((TileMap.isWalkable(this.tileY, this.tileX)) || (GameScreen.waitingForSteps)) {
						GameScreen.connection.send(50331648, null);
						this.lastRefreshTime = BaseCanvas.currentTime;
					}
				}
				// Releasing every direction key resets aim, so the next press starts from
				// stepSize again.
				if (findKeyIndex(directionKeys, (byte) 10) == -1) {
					this.aimX = (this.aimY = 0);
				}
				// Input is read only when no form is open or the open form is keyed "sm", and only
				// while canAct holds. At most one action runs per frame, in this order: direction,
				// key 14 (default slot), key 16 (next target), slot keys, key 0 (page flip), key
				// 17 (menu), and otherwise the idle animation once the hero stands on its anchor
				// tile.
				if (((GameScreen.instance.getActiveForm() == null)
						|| ("sm".equals(GameScreen.instance.getActiveForm().key)))
						&& GameScreen.instance.isInputReady()
						&& this.active
						&& canAct()) {
					if ((this.pressedDirection = findKeyIndex(directionKeys, (byte) 10)) != -1) {
						moveTo(this.pressedDirection);
					} else if (GameScreen.instance.wasPressed((byte) 14)) {
						useSlot((byte) -1, (byte) -1);
					} else if (GameScreen.instance.wasPressed((byte) 16)) {
						ObjectManager.selectNextTarget();
						if (this != ObjectManager.target) {
							MapActor.face(this, ObjectManager.target);
						}
						GameScreen.instance.clearKeys();
					} else if ((this.slotIndex = findKeyIndex(slotKeys, (byte) 1)) != -1) {
						activateSlot(this.slotIndex);
					} else if (GameScreen.instance.wasPressed((byte) 0)) {
						this.barOpen = true;
					} else if (GameScreen.instance.wasPressed((byte) 17)) {
						openMenu();
					} else if ((!MapActor.isActionAnim(this.animState))
							&& (this.anchorY == this.tileY)
							&& (this.anchorX == this.tileX)) {
						setAnim((byte) 0);
					}
					// Repeats the last use while engaged. Losing the target, or selecting the
					// hero, ends both the engagement and the approach.
					if ((ObjectManager.target != null)
							&& (ObjectManager.target != this)) {
						if (this.engaged) {
							useSlot(this.savedPage, this.savedSlot);
						}
					} else {
						this.engaged = false;
						this.seeking = false;
					}
				}
				if (this.autoTarget) {
					ObjectManager.setTarget(getInstance(), true);
					this.autoTarget = false;
					if (ObjectManager.updateTarget(true)) {
						MapActor.face(this, ObjectManager.target);
						if (!Hero.menuOpen) {
							openMenu();
						}
					}
				}
				// Takes the exit (the marker index goes out with 0x02000001) only in one of the listed
				// animation states, or when a dialog is waiting, next to a marker, and not paused.
				if (((GameScreen.waitingDialog)
						|| (this.animState == 1)
						|| (this.animState == 6) || (this.animState == 25)
						|| (this.animState == 29)
						|| (this.animState == 25)
						|| (this.animState == 33)
						|| (this.animState == 37)
						|| (this.animState == 41)
						|| (this.animState == 45)
						|| (this.animState == 49)
						|| (this.animState == 53))
						&& (isAtExit(this.tileX, this.tileY))
						&& (GameScreen.subState == 0)) {
					// subState 1 stops super.update at the end of this frame, so the hero halts on
					// the exit.
					setAnim((byte) 0);
					GameScreen.setSubState((byte) 1);
					GameScreen.connection.send(50331648, null);
					GameScreen.connection.send(33554433, null);
					GameScreen.waitingDialog = false;
				}
				break;
			// In state 9 a direction key opens the exit form instead of moving, and slot keys act
			// only for actions 50 and 65..68.
			case 9:
				if (GameScreen.instance.getActiveForm() == null) {
					if (findKeyIndex(directionKeys, (byte) 10) != -1) {
						GameScreen.instance.loadFormResource("/xml/exitMin.xml");
					} else if ((this.slotIndex = findKeyIndex(slotKeys, (byte) 1)) != -1) {
						String slotData = this.slotCodes[this.pageIndex][this.slotIndex];
						String code = SpriteRenderer.getField(slotData, 0);
						String index = SpriteRenderer.getField(slotData, 1);
						if (code.equals("2")
								&& ((Short.parseShort(index) == 50) || (Short.parseShort(index) == 65)
								|| (Short.parseShort(index) == 66)
								|| (Short.parseShort(index) == 67)
								|| (Short.parseShort(index) == 68))) {
							activateSlot(this.slotIndex);
						}
					}
				}
				stopMoving();
				break;
			// findForm keeps the death form from being loaded again every frame.
			case 2:
				if (GameScreen.instance.findForm("death") == null) {
					GameScreen.instance.loadFormResource("/xml/deathatn.xml");
				}
				stopMoving();
				break;
			// Each frame of a cast: once castDuration has passed, the pending slot is applied and
			// the state returns to 0. A direction, attack, target or slot key cancels the cast, as
			// does losing the target or failing canUse; a slot key then activates the new slot.
			case 100:
				setAnim((byte) 4);
				if (BaseCanvas.currentTime - this.castStartTime >= this.castDuration) {
					this.applySlot(this.pendingPage, this.pendingSlot);
					setState((byte) 0);
				}
				if ((this.pressedDirection = findKeyIndex(directionKeys, (byte) 10)) != -1) {
					this.moveTo(this.pressedDirection);
					this.endCast();
				} else if (GameScreen.instance.wasPressed((byte) 14)) {
					useSlot((byte) -1, (byte) -1);
					endCast();
				} else if (GameScreen.instance.wasPressed((byte) 16)) {
					ObjectManager.selectNextTarget();
					endCast();
				} else {
					byte slot;
					if ((slot = findKeyIndex(slotKeys, (byte) 1)) != -1) {
						endCast();
						this.slotIndex = slot;
						activateSlot(this.slotIndex);
					}
				}
				if ((ObjectManager.target == null) || (!canUse(this.pendingCastType, this.pendingCastParam))) {
					endCast();
				}
				stopMoving();
				break;
			default:
				stopMoving();
				break;
		}

		// Path movement is left to MapActor.update, which is skipped while a substate such as the
		// exit is active.
		if (GameScreen.subState == 0) {
			super.update();
		}
	}

	/**
	 * Handles a tap. With Config.touchEnabled it tests the round slot and menu buttons while the
	 * menu is open; otherwise it tests the bottom hotbar strip and the handle above its first
	 * slot. Taps that hit none of these and lie in the map area select, loot, attack or walk.
	 */
	public final void onTouch(int x, int y) {
		// Stored before any check, so onEvent sees where the gesture began even when the tap
		// itself is ignored.
		this.touchY = y;
		if ((GameScreen.instance.getActiveForm() != null)
				|| (!GameScreen.instance.isInputReady()) || (!this.active)) {
			return;
		}
		if (!canAct()) {
			return;
		}
		// In touch mode, a tap near the screen centre is ignored.
		if (Config.touchEnabled) {
			if (GameScreen.isPointerNearCenter()) {
				return;
			}
			if (GameScreen.instance.isMenuOpen()) {
				for (int i = 0; i < spellPositions.length; i++) {
					int dx = x
							- (BaseCanvas.screenWidth - spellPositions[i][0]);
					int dy = y
							- (BaseCanvas.screenHeight - spellPositions[i][1]);
					int dist = dx * dx + dy * dy;
					if (DataLoader.distance(dist) < 20) {
						this.slotIndex = ((byte) i);
						activateSlot(this.slotIndex);

						return;
					}
				}
				for (int i = 0; i < menuPositions.length; i++) {
					int dx = x
							- (BaseCanvas.screenWidth - menuPositions[i][0]);
					int dy = y
							- (BaseCanvas.screenHeight - menuPositions[i][1]);
					int dist = dx * dx + dy * dy;
					if (DataLoader.distance(dist) < 20) {
						// Button 0 runs a command chosen by loginMode. Button 1 sends its message
						// and clears flagged, button 2 runs a fixed command, button 3 sends its
						// message and clears the popup, and button 4 requests a page flip.
						if (i == 0) {
							GameScreen.instance.setMenuVisible(false);
							GameScreen.instance
									.onCommand(
											null,
											GameScreen.instance.loginMode == 1 ? "r:100000A"
													: "r:E000000:root"
									);
							return;
						}
						if (i == 1) {
							GameScreen.instance.setMenuVisible(false);
							GameScreen.connection.send(100663296, null);
							if (this.flagged) {
								GameScreen.connection.send(100663297,
										"0:0");
								this.flagged = false;
							}
							GameScreen.instance.clearKeys();

							return;
						} else if (i == 2) {
							GameScreen.instance.setMenuVisible(false);
							GameScreen.instance.onCommand(null, "r:07000007");

							return;
						} else if (i == 3) {
							GameScreen.instance.setMenuVisible(false);
							GameScreen.connection.send(50331658, null);
							GameScreen.instance.hasPopup = false;
							GameScreen.instance.clearKeys();

							return;
						}
						if (i == 4) {
							this.barOpen = true;
						}

						return;
					}
				}
			}
		} else if ((y > BaseCanvas.screenHeight - 20)
				&& (y < BaseCanvas.screenHeight - 2)) {
			// Handles the strip between 20 and 2 px above the bottom edge, where the hotbar slots
			// sit.
			if (!canAct()) {
				return;
			}
			// The hotbar cannot be used in states 7, 8 and 9.
			if ((state == 7) || (state == 8) || (state == 9)) {
				return;
			}
			if ((x > GameScreen.hotbarMargin / 2)
					&& (x < BaseCanvas.screenWidth - GameScreen.hotbarMargin / 2)) {
				// The slot comes from the x position. With hotbarMargin 20, slotSize 20 and
				// slotGap 4, x = 60 gives (60 − 10) / 24 = 2; activateSlot ignores results of 9 or
				// more.
				this.slotIndex = ((byte) ((x - GameScreen.hotbarMargin / 2) / (GameScreen.slotSize + GameScreen.slotGap)));
				activateSlot(this.slotIndex);
			} else if (x > BaseCanvas.screenWidth - GameScreen.hotbarMargin / 2) {
				// A tap past the bar's right end shows the menu instead.
				GameScreen.instance.setMenuVisible(true);
			}
		} else if ((y <= BaseCanvas.screenHeight - 20)
				&& (y >= BaseCanvas.screenHeight - 20 - 4)
				&& (x > GameScreen.hotbarMargin / 2)
				&& (x < GameScreen.hotbarMargin / 2 + GameScreen.slotSize)) {
			// The 4 px band just above the strip, over the first slot, flips the page.
			this.barOpen = true;
		}
		// Map taps need y at least 5 px above the bottom of the map view. In touch mode the right
		// 70 px column and the 150 px square at the bottom-right corner, where the buttons sit,
		// are excluded.
		if ((y <= TileMap.viewHeight - 5)
				&& ((Config.touchEnabled)
				&& ((x <= BaseCanvas.screenWidth - 150) || (y <= BaseCanvas.screenHeight - 150))
				&& (x < BaseCanvas.screenWidth - 70)
				|| (!Config.touchEnabled))) {
			// In key mode, a tap on GameScreen's hit rectangle answers the popup instead of acting
			// on the map.
			if ((!Config.touchEnabled)
					&& (y >= GameScreen.instance.hitY)
					&& (y <= GameScreen.instance.hitY
					+ GameScreen.instance.hitH)
					&& (x >= GameScreen.instance.hitX)
					&& (x <= GameScreen.instance.hitX + GameScreen.instance.hitW)) {
				GameScreen.instance.setMenuVisible(false);
				GameScreen.connection.send(50331658, null);
				GameScreen.instance.hasPopup = false;
				GameScreen.instance.clearKeys();

				return;
			}
			// A map tap ends any engagement before a new action is chosen.
			this.engaged = false;
			this.seeking = false;

			// packed map position: high 16 bits one axis, low 16 bits the other
			int mapPos = TileMap.findBestTile(x + TileMap.cameraX, y
					+ TileMap.cameraY);
			int mapTileX = mapPos >> 16;
			short mapTileY = (short) mapPos;

			GameObject target = ObjectManager.findObjectAt(mapTileY, (short) mapTileX);
			// Tapping an empty tile leads to walking only when BaseCanvas.getTouchZone gives 0 for
			// the pointer.
			if (target == null) {
				if (BaseCanvas.getTouchZone(BaseCanvas.pointerX,
						BaseCanvas.pointerY) != 0)
					return;
			} else {
				// A second tap on the current target opens its menu, or attacks with the default
				// slot when openMenu declines.
				if (target == ObjectManager.target) {
					if (!openMenu()) {
						useSlot((byte) -1, (byte) -1);
						return;
					}
					return;
				}
				// Type 1 objects are looted by id, not selected.
				if (target.type == 1) {
					lastLootId = target.id;
					GameScreen.connection.send(100663320, null);
					return;
				}
				// Targets in attack range are selected and faced; others fall through to walking
				// toward their tile.
				if (ObjectManager.isInRange((MapActor) target,
						ObjectManager.attackRange)) {
					ObjectManager.setTarget((MapActor) target, true);
					MapActor.face(this, (MapActor) target);
					return;
				}
			}
			// Walks to the tapped tile and shows marker effect 102 at the tapped world point.
			setDestination(mapTileY, (short) mapTileX, true);
			SkillEffects.addEffect(x + TileMap.cameraX, y + TileMap.cameraY,
					102, true);
		}
	}

	/**
	 * Clears the gesture start, so a later onEvent cannot open the bar.
	 */
	public final void onIdle() {
		this.touchY = -1;
	}

	/**
	 * A downward drag of more than 6 px that began in the bottom 35 px flips the page. For
	 * screenHeight 320, a touch at 300 dragged to 310 qualifies.
	 */
	public final void onEvent(int y) {
		if ((this.touchY > BaseCanvas.screenHeight - 35)
				&& (y - this.touchY > 6))
			this.barOpen = true;
	}

	/**
	 * An inactive hero, or one in states 2 to 6, cannot act.
	 */
	private boolean canAct() {
		if (!this.active)
			return false;
		if ((this.state == 3) || (this.state == 4) || (this.state == 5)
				|| (this.state == 6) || (this.state == 2)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the selection is a non-solid entity and its menu or event was
	 * handled. For solid targets it returns false, so callers attack instead.
	 */
	private boolean openMenu() {
		// Movement stops and keys are cleared even when no menu opens.
		stopMoving();
		GameScreen.instance.clearKeys();
		String menu;
		if ((ObjectManager.target != null)
				&& (ObjectManager.target != this)) {
			MapActor.face(this, ObjectManager.target);
			if (!ObjectManager.target.solid) {
				// Type 2 objects get a message instead of a menu.
				if (ObjectManager.target.type == 2) {
					GameScreen.connection.send(201326593, null);
					this.engaged = false;
					this.seeking = false;
					return true;
				}
				// Types other than 0 and 3 get an empty menu.
				menu = "";
				// Type 0 targets get one of two menus, depending on whether their faction matches
				// the hero's.
				if (ObjectManager.target.type == 0) {
					if (ObjectManager.target.faction == this.faction)
						menu = DataLoader
								.readTextResource("/xml/leftMenu1.xml");
					else {
						menu = DataLoader
								.readTextResource("/xml/leftMenu2.xml");
					}
				} else if (ObjectManager.target.type == 3) {
					menu = DataLoader.readTextResource("/xml/leftMenu3.xml");
				}

				// The target id replaces $id in the chosen menu text before it is loaded as a
				// form.
				menu = SpriteRenderer.replaceAll(menu, "$id",
						Long.toString(ObjectManager.target.id));
				InputStream input = SpriteRenderer.toUtfStream(menu);
				GameScreen.instance.loadForm(input);

				this.engaged = false;
				this.seeking = false;

				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the hero one step in direction dir (0..3), trying the straight step first and then the
	 * two diagonals from neighbourOffsets so it can slide past an obstacle. The step is applied at
	 * once in pixels and the tile is recomputed. Any path is dropped, so MapActor.update does not
	 * keep walking afterwards.
	 */
	private void moveTo(byte dir) {
		this.engaged = false;
		this.seeking = false;
		setDirection(dir);
		setAnim((byte) 1);
		// Past 16 px, aim grows by 8 per frame up to stepSize. Below that, both components are
		// set directly to stepSize.
		if ((this.aimX > 15) || (this.aimY > 15)) {
			if (this.aimX < this.stepSize[0]) {
				this.aimX = ((byte) (this.aimX + 8));
			}

			if (this.aimX >= this.stepSize[0]) {
				this.aimX = this.stepSize[0];
			}

			if (this.aimY < this.stepSize[1]) {
				this.aimY = ((byte) (this.aimY + 8));
			}

			if (this.aimY >= this.stepSize[1]) {
				this.aimY = this.stepSize[1];
			}
		} else {
			this.aimX = this.stepSize[0];
			this.aimY = this.stepSize[1];
		}
		boolean moved = false;
		// The first pass uses aimX on both axes. When aimX is above 6, the path is probed every 4
		// px and the last probe is clamped to aimX; for aimX 10 the probes are at 0, 4, 8 and 10.
		for (int i = 0; i < 3; i++) {
			if (this.aimX > 6) {
				int x = this.x;
				int y = this.y;
				// walk the path in steps of 4 so no blocked tile is skipped
				for (int j = 0; j < this.aimX + 4; j += 4) {
					if (j > this.aimX) {
						j = this.aimX;
					}

					if (!TileMap.canMoveAt(
							x + neighbourOffsets[dir][i][0] * j, y
									+ neighbourOffsets[dir][i][1] * j,
							this.tileY, this.tileX)) {
						moved = false;
						break;
					}
					moved = true;
				}

				if (!moved)
					continue;
			}
			if (TileMap.canMoveAt(
					this.x + neighbourOffsets[dir][i][0]
							* this.aimX, this.y
							+ neighbourOffsets[dir][i][1] * this.aimX,
					this.tileY, this.tileX)) {
				moved = true;
				this.moveDx = (neighbourOffsets[dir][i][0] * this.aimX);
				this.moveDy = (neighbourOffsets[dir][i][1] * this.aimX);
				break;
			}
		}

		// The fallback pass uses aimY, half the x step, for the y component, so a shorter step may
		// fit where the full one did not.
		if (!moved) {
			for (int i = 0; i < 3; i++) {
				if (TileMap.canMoveAt(
						this.x + neighbourOffsets[dir][i][0]
								* this.aimX, this.y
								+ neighbourOffsets[dir][i][1]
								* this.aimY, this.tileY, this.tileX)) {
					moved = true;
					this.moveDx = (neighbourOffsets[dir][i][0] * this.aimX);
					this.moveDy = (neighbourOffsets[dir][i][1] * this.aimY);
					break;
				}
			}

		}

		if (!moved) {
			this.moveDy = (this.moveDx = 0);
		}

		this.x += this.moveDx;
		this.y += this.moveDy;

		// The origin shifts together with the position.
		this.originX += this.moveDx;
		this.originY += this.moveDy;

		this.anchorX = (this.tileX = TileMap.screenToMapY(this.x,
				this.y));

		this.anchorY = (this.tileY = TileMap.screenToMapX(this.x,
				this.y));

		this.pathCells.removeAllElements();
	}

	/**
	 * Uses slot (page, slot) on the selected target. -1 means the default slot, page 0 slot 4,
	 * and is saved as -1 so the retry in update uses the default again.
	 */
	private void useSlot(byte page, byte slot) {
		// The order matters. Standing on loot picks it up first, then a true result from
		// ObjectManager.updateTarget ends the call, then a non-solid target opens its menu. Only a
		// solid target reaches the slot use or attack below.
		if (tryLoot(this))
			return;
		if (ObjectManager.updateTarget(false))
			return;
		if (openMenu())
			return;
		face(this, ObjectManager.target);
		// Nothing is used in state 8.
		if (this.state == 8)
			return;
		if (page == -1) {
			page = 0;
			this.savedPage = -1;
		} else {
			this.savedPage = page;
		}
		if (slot == -1) {
			slot = 4;
			this.savedSlot = -1;
		} else {
			this.savedSlot = slot;
		}
		String slotCode = this.slotCodes[page][slot];
		String codeStr = SpriteRenderer.getField(slotCode, 0);
		if ((codeStr.equals("0")) || (codeStr.equals("1"))) {
			// Skill and item slots need a target that is solid, not in state 2 and not the hero.
			if ((ObjectManager.target == null) || (ObjectManager.target == this)
					|| (ObjectManager.target.state == 2)
					|| (!ObjectManager.target.solid))
				return;
			// ItemData and item slots are throttled by castSeconds; each use blocks the next for
			// castSeconds × 1000 ms.
			if (this.lastActionTime < BaseCanvas.currentTime) {
				this.slotIndex = slot;
				byte pending = this.slotIndex;
				if (canCast(page, pending)) {
					// the cast start (CacheEntry) names the skill of the current page and slot
					this.pageIndex = page;
					// Casts with no duration apply at once. Others enter state 100, and update
					// applies them once castDuration has passed.
					if (this.castDuration == 0L) {
						GameScreen.connection.send(117440516, null);
						applySlot(this.pageIndex, pending);
						endCast();
					} else {
						this.pendingPage = this.pageIndex;
						this.pendingSlot = pending;
						this.castStartTime = BaseCanvas.currentTime;
						setState((byte) 100);
						GameScreen.connection.send(117440516, null);
					}
					GameScreen.instance.clearKeys();
				}
				// The throttle and engaged are set even when canCast failed, so update retries the
				// slot each time the throttle expires.
				this.lastActionTime = (BaseCanvas.currentTime + this.castSeconds * 1000);
				this.engaged = true;
			}
			return;
		}
		// Any other slot code makes a basic attack with animation 2.
		setAnim((byte) 2);
		if ((ObjectManager.target == null) || (ObjectManager.target == this)
				|| (ObjectManager.target.state == 2)
				|| (!ObjectManager.target.solid))
			return;
		if (this.lastActionTime >= BaseCanvas.currentTime)
			return;
		// When in range, an attack is sent and further attacks wait attackDelay ms (3000 by
		// default). When out of range, the hero walks toward the target and seeking is set.
		if (canReach((byte) 2)) {
			GameScreen.connection.send(83886080, null);
			this.lastActionTime = (BaseCanvas.currentTime + this.attackDelay);
			SkillEffects.addEffectAt(ObjectManager.target, 163, true);
			this.engaged = true;
			this.seeking = false;
			return;
		}
		this.seeking = true;
		setDestination(ObjectManager.target.tileX, ObjectManager.target.tileY, true);
	}

	/**
	 * Returns the first pressed key in array order minus offset; for example, key 12 with offset
	 * 10 gives direction 2. Returns -1 when none is pressed.
	 */
	private static byte findKeyIndex(byte[] keyCodes, byte offset) {
		int len = keyCodes.length;
		for (int i = 0; i < len; i++) {
			if (GameScreen.instance.wasPressed(
					keyCodes[i])) {
				return (byte) (keyCodes[i] - offset);
			}
		}
		return -1;
	}

	/**
	 * Cast types 0 and 1 need no target. Otherwise castParam 1 needs an solid target, 0 a
	 * non-solid one, and 2 anything.
	 */
	public static boolean canUse(byte castType, byte castParam) {
		if ((castType == 0) || (castType == 1)) {
			return true;
		}
		switch (castParam) {
			case 1:
				if ((ObjectManager.target != null)
						&& (ObjectManager.target.solid)) {
					return true;
				}
				return false;
			case 0:
				if ((ObjectManager.target != null)
						&& (!ObjectManager.target.solid)) {
					return true;
				}
				return false;
			case 2:
				return true;
		}
		// Any other castParam fails.
		return false;
	}

	/**
	 * Only kind 2 is checked, as a range test of viewRadius plus both bonuses. That check
	 * dereferences ObjectManager.target, so a target must exist.
	 */
	public final boolean canReach(byte kind) {
		if ((kind == 2)
				&& (!ObjectManager.isInRange(
				ObjectManager.target,
				viewRadius + this.aggroRange
						+ ObjectManager.target.aggroRange))) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the slot can be used now and, on success, stores the cast length and target
	 * rules for the pending cast; castSeconds 2 gives a castDuration of 2000 ms. On failure those
	 * fields keep their previous values.
	 */
	private boolean canCast(byte page, byte index) {
		String slot = this.slotCodes[page][index];
		String code = SpriteRenderer.getField(slot, 0);
		String key = SpriteRenderer.getField(slot, 1);
		ItemData sk;
		// An ItemData is assigned to a ItemData variable here, so items are checked with the same
		// fields as skills.
		if (code.equals("1")) {
			sk = findItem(key);
		} else {
			if (!code.endsWith("0"))
				return false;
			sk = findSkill(key);
		}
		if (sk == null) {
			return false;
		}
		// Fails when the hero cannot act or is in state 7 or 8, the entry is unlearned, the slot
		// is cooling down, a required weapon state differs from defaultState, mana is short, or
		// the target or range rule fails.
		if ((!canAct()) || (this.state == 7) || (sk.learnedLevel <= 0)
				|| (this.state == 8)
				|| (this.slotReadyTimes[page][index] > BaseCanvas.currentTime)
				|| ((sk.requiredWeapon != -1) && (this.defaultState != sk.requiredWeapon))
				|| (this.mp < sk.manaCost())
				|| (!canUse(sk.castType, sk.castParam))
				|| (!canReach(sk.kind))) {
			return false;
		}
		this.castDuration = (sk.castSeconds * 1000);
		this.pendingCastType = sk.castType;
		this.pendingCastParam = sk.castParam;

		return true;
	}

	/**
	 * Runs slot index of the current page from a key or tap. Action slots (code 2) run their
	 * built-in command. Page 0 slot 4 goes through useSlot with its target checks. Other skill and
	 * item slots are checked with canCast and applied either at once or after a cast.
	 */
	private void activateSlot(byte index) {
		// Indexes beyond the nine slots, such as a tap right of the last slot, are ignored.
		if (index >= 9) {
			return;
		}
		String[] pageData = this.slotCodes[this.pageIndex];
		String codeStr = SpriteRenderer.getField(pageData[index], 0);
		String codeIdx = SpriteRenderer.getField(pageData[index], 1);
		if ((codeStr.equals("-1"))) {
			return;
		}
		if ((codeStr.equals("2"))) {
			short code = Short.parseShort(codeIdx);
			// Only actions 50, 60, 61 and 62 have a cooldown.
			if ((isTimedAction(code))
					&& (this.slotReadyTimes[this.pageIndex][index] > BaseCanvas.currentTime)) {
				return;
			}

			// Commands 50..79. Most hide the menu, send one message and clear keys; numbers
			// without a case do nothing.
			switch (code) {
				case 50:
					GameScreen.instance.setMenuVisible(false);
					if (this.state == 9)
						GameScreen.connection.send(134217729, null);
					else {
						GameScreen.connection.send(134217732, null);
					}
					GameScreen.instance.clearKeys();

					break;
				case 51:
					GameScreen.instance.setMenuVisible(false);

					GameScreen.connection.send(285212681, null);

					break;
				case 52:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(100663296, null);
					if (this.flagged) {
						GameScreen.connection.send(100663297,
								"0:0");
						this.flagged = false;
					}
					GameScreen.instance.clearKeys();

					break;
				case 53:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(50331650, null);
					GameScreen.instance.clearKeys();

					break;
				case 54:
					GameScreen.instance.clearKeys();
					GameScreen.instance.clearKeys();

					break;
				case 55:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(150994948, null);
					GameScreen.instance.clearKeys();

					break;
				case 56:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(184549381, null);

					break;
				case 57:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(385875968, null);
					GameScreen.instance.clearKeys();

					break;
				case 58:
					// Cycles displayMode through 0..4.
					GameObject.displayMode = ((byte) ((GameObject.displayMode + 1) % 5));
					// Also resets debugLevel and logs the icon for the new mode.
					GameObject.debugLevel = 0;
					GameScreen.addLog(
							DataLoader.modeIcons[1][GameObject.displayMode], 4);
					GameScreen.instance.clearKeys();

					break;
				case 59:
					useSlot(this.pageIndex, index);

					break;
				case 60:
					spellMode = 0;
					GameScreen.connection.send(100663321,
							null);
					break;
				case 61:
					spellMode = 1;
					GameScreen.connection.send(100663321,
							null);
					break;
				case 62:
					spellMode = 2;
					GameScreen.connection.send(100663321,
							null);
					break;
				case 63:
					GameScreen.instance.openInventory();
					GameScreen.instance.clearKeys();

					break;
				case 64:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(201326595, null);
					GameScreen.instance.clearKeys();

					break;
				case 65:
				case 66:
				case 67:
				case 68:
					// Actions 65..68 become directions 0..3 by subtracting 65. In state 9 the exit
					// form opens instead of moving.
					if (GameScreen.instance.getActiveForm() == null) {
						if (this.state == 9)
							GameScreen.instance.loadFormResource("/xml/exitMin.xml");
						else {
							moveTo((byte) (code - 65));
						}
					}
					break;
				case 69:
					ObjectManager.setTarget(this, true);

					break;
				case 70:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(218103808, null);
					GameScreen.instance.clearKeys();

					break;
				case 71:
					ObjectManager.selectNextTarget();
					if (this != ObjectManager.target) {
						MapActor.face(this, ObjectManager.target);
					}
					GameScreen.instance.clearKeys();

					break;
				case 72:
					if (this.children == null) {
						ObjectManager.setTarget(this, true);
					}

					// Candidates are the party members followed by the hero. If the current target
					// is outside the party, the hero is selected. Otherwise the search starts
					// after the target's position and wraps around: with list [A, B, hero] and
					// target B it checks the hero, then A, and takes the first that is listed and
					// in attack range. If none is, the target stays.
					Vector targetList = new Vector();
					int i = 0;
					for (int j = this.children.length; i < j; i++) {
						if (this.children[i] != null) {
							targetList.addElement(this.children[i]);
						}
					}
					targetList.addElement(this);

					if (ObjectManager.target == null)
						return;

					if ((findChild(ObjectManager.target.id) == null)
							&& (ObjectManager.target.id != getInstance().id)) {
						ObjectManager.setTarget(getInstance(), true);
					} else {
						i = -1;
						int k = 0;
						for (int j = targetList.size(); k < j; k++) {
							if (((GameObject) targetList.elementAt(k)).id == ObjectManager.target.id) {
								i = k;
							}
						}

						// cycle through the party to the next member in range after the current target
						k = 1;
						for (int j = targetList.size(); k < j; k++) {
							MapActor s = (MapActor) targetList.elementAt((i + k)
									% j);
							if ((ObjectManager.findObjectById(s.id) != null)
									&& (ObjectManager.isInRange(s,
									ObjectManager.attackRange))) {
								ObjectManager.setTarget(s, true);
								break;
							}
						}
					}

					break;
				case 73:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(352321544, ":");
					GameScreen.instance.clearKeys();

					break;
				case 74:
					// A different message is sent when a map follower is present.
					if (getInstance().mapFollower != null) {
						GameScreen.connection.send(536870913, ":");
					} else {
						GameScreen.connection.send(536870912, ":");
					}
					GameScreen.instance.clearKeys();

					break;
				case 75:
					if (getInstance().mapFollower != null) {
						GameScreen.connection.send(536870926, null);
					}
					GameScreen.instance.clearKeys();

					break;
				case 76:
					// Only type 0 targets are sent, with the payload "1:" followed by the target
					// id.
					if ((ObjectManager.target != null)
							&& (ObjectManager.target.type == 0)) {
						GameScreen.connection.send(587202561,
								"1:" + ObjectManager.target.id);
					}
					GameScreen.instance.clearKeys();

					break;
				case 77:
					GameScreen.connection.send(536870928, "");
					GameScreen.instance.clearKeys();

					break;
				case 78:
					GameScreen.connection.send(536870929, "");
					GameScreen.instance.clearKeys();

					break;
				case 79:
					GameScreen.instance.setMenuVisible(false);
					GameScreen.connection.send(50331658, null);
					GameScreen.instance.hasPopup = false;
					GameScreen.instance.clearKeys();
			}

			// Every slot on every page holding the identical string shares the cooldown. 60 and 61
			// wait 20 s; 50 waits 60 s and 62 waits 5 s.
			if (isTimedAction(code)) {
				int page = 0;
				for (int pageCount = this.slotCodes.length; page < pageCount; page++) {
					int slot = 0;
					for (int slotCount = 9; slot < slotCount; slot++)
						if (this.slotCodes[this.pageIndex][index]
								.equals(this.slotCodes[page][slot])) {
							SpriteRenderer.getField(this.slotCodes[page][slot], 0);
							String skillIndexStr = SpriteRenderer.getField(
									this.slotCodes[page][slot], 1);
							int spellId = Short.parseShort(skillIndexStr);
							switch (spellId) {
								case 60:
								case 61:
									this.slotReadyTimes[page][slot] = (BaseCanvas.currentTime + 20000L);
									break;
								case 50:
									this.slotReadyTimes[page][slot] = (BaseCanvas.currentTime + 60000L);
									break;
								case 62:
									this.slotReadyTimes[page][slot] = (BaseCanvas.currentTime + 5000L);
									break;
							}
						}
				}
			}
			return;
		}
		// Page 0 slot 4 is the default slot, the same one attack key 14 uses, so it goes through
		// useSlot.
		if ((this.pageIndex == 0) && (index == 4)) {
			useSlot((byte) 0, (byte) 4);
			return;
		}
		if (canCast(this.pageIndex, index)) {
			if (this.castDuration == 0L) {
				GameScreen.connection.send(117440516, null);
				applySlot(this.pageIndex, index);
				endCast();
			} else {
				this.pendingPage = this.pageIndex;
				this.pendingSlot = index;
				this.castStartTime = BaseCanvas.currentTime;
				setState((byte) 100);
				GameScreen.connection.send(117440516, null);
			}
			GameScreen.instance.clearKeys();
		}
	}

	/**
	 * Applies the slot at (page, index): places the skill or item effect, sends the use message
	 * and starts the cooldown. It expects the entry to exist, which canCast checks before each
	 * call in this class. By castType, effect 0 goes on the hero, 1 at the hero's world position,
	 * 2 attached to the target and 3 at the target's world position; types 2 and 3 expect a
	 * target.
	 */
	public final void applySlot(byte page, byte index) {
		this.pageIndex = page;
		this.slotIndex = index;
		String[] pageData = this.slotCodes[this.pageIndex];
		String code = SpriteRenderer.getField(pageData[this.slotIndex], 0);
		String key = SpriteRenderer.getField(pageData[this.slotIndex], 1);
		if ((code.equals("1"))) {
			ItemData item = findItem(key);
			switch (item.castType) {
				case 0:
					// In states 11 and 12, a self-targeted item goes to
					// GameScreen.instance.currentView instead.
					if ((this.state == 11) || (this.state == 12)) {
						SkillEffects.addEffectAt(GameScreen.instance.currentView,
								item.actionId, true);
						break;
					}
					SkillEffects.addEffectAt(this, item.actionId,
							true);
					break;
				case 1:
					SkillEffects.addEffect(screenX() + TileMap.cameraX, screenY()
							+ TileMap.cameraY, item.actionId, true);
					break;
				case 2:
					SkillEffects.addEffectAt(ObjectManager.target, item.actionId, true);
					break;
				case 3:
					SkillEffects.addEffect(ObjectManager.target.screenX()
									+ TileMap.cameraX, ObjectManager.target.screenY()
									+ TileMap.cameraY, item.actionId,
							true
					);
			}
		} else {
			ItemData skill;
			if (code.equals("0")) {
				skill = findSkill(key);
				switch (skill.castType) {
					case 0:
						SkillEffects.addEffectAt(this, skill.actionId, true);
						break;
					case 1:
						SkillEffects.addEffect(screenX() + TileMap.cameraX, screenY()
								+ TileMap.cameraY, skill.actionId, true);
						break;
					case 2:
						SkillEffects.addEffectAt(ObjectManager.target, skill.actionId,
								true);
						break;
					case 3:
						SkillEffects.addEffect(ObjectManager.target.screenX()
										+ TileMap.cameraX, ObjectManager.target.screenY()
										+ TileMap.cameraY, skill.actionId,
								true);
				}
			}
		}
		GameScreen.connection.send(117440513, null);
		// Every slot on any page holding the same string gets the new ready time, and so does the
		// per-skill or per-item table, so refreshCooldowns can restore it. A cooldown of 8 gives
		// now + 8000 ms.
		int i = 0;
		for (int j = this.slotCodes.length; i < j; i++) {
			int k = 0;
			for (int l = 9; k < l; k++) {
				String slotData = this.slotCodes[this.pageIndex][this.slotIndex];
				String skillCodeStr = SpriteRenderer.getField(slotData, 0);
				String skillIndexStr = SpriteRenderer.getField(slotData, 1);
				if (this.slotCodes[this.pageIndex][this.slotIndex]
						.equals(this.slotCodes[i][k])) {
					if ((skillCodeStr.equals("0"))) {
						ItemData sk = findSkill(skillIndexStr);
						this.slotReadyTimes[i][k] = (skillCooldownTimes[indexOfSkill(skillIndexStr)] = BaseCanvas.currentTime + sk.cooldown * 1000);
					} else if ((skillCodeStr.equals("1"))) {
						ItemData it = findItem(skillIndexStr);
						this.slotReadyTimes[i][k] = (itemCooldownTimes[indexOfItem(skillIndexStr)] = BaseCanvas.currentTime + it.cooldown * 1000);
					}
				}
			}
		}
	}

	/**
	 * Returns the current slot as a ItemData. Items are returned through the same type, and the
	 * result is null for other codes.
	 */
	public final ItemData currentSlotSkill() {
		String slot = this.slotCodes[this.pageIndex][this.slotIndex];
		String slotCode = SpriteRenderer.getField(slot, 0);
		String rawIndex = SpriteRenderer.getField(slot, 1);

		if ((slotCode.equals("1")))
			return findItem(rawIndex);
		if ((slotCode.equals("0"))) {
			return findSkill(rawIndex);
		}
		return null;
	}

	/**
	 * Picks up the first type 1 drop on the target's tile whose timer is active: it records the
	 * drop's id, sends the loot message and resets the timer. Returns false when no drop matches.
	 */
	public static boolean tryLoot(MapActor target) {
		int i = 0;
		for (int j = ObjectManager.getObjectCount(); i < j; i++) {
			GameObject drop = ObjectManager.getObjectAt(i);
			if ((drop.type == 1) && (drop.tileY == target.tileY)
					&& (drop.tileX == target.tileX) && (((LootDrop) drop).isTimerActive())) {
				lastLootId = drop.id;
				GameScreen.connection.send(100663320, null);
				GameScreen.instance.clearKeys();
				((LootDrop) drop).resetTimer();
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks unlearned skills (learnedLevel 0 or less) with ":x" once, on pages 0 and 1 only; marks
	 * are never removed here.
	 */
	public final void updateSlotFlags() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 9; j++) {
				String slot = this.slotCodes[i][j];
				String code = SpriteRenderer.getField(slot, 0);
				String index = SpriteRenderer.getField(slot, 1);
				if (code.equals("0")) {
					ItemData sk = findSkill(index);
					if ((sk != null) && (sk.learnedLevel <= 0)
							&& (!this.slotCodes[i][j].endsWith(":x"))) {
						this.slotCodes[i][j] = this.slotCodes[i][j] + ":x";
					}
				}
			}
		}
	}

	/**
	 * Runs when the hero leaves the death state (MapActor.setState): pending input and the path
	 * are dropped, the skill and item tables are kept.
	 */
	public final void onRespawn() {
		resetState((byte) 1);
	}

	/**
	 * Leaves the cast state by writing state directly, not through setState; any other state is
	 * left alone.
	 */
	public final void endCast() {
		if (this.state == 100) {
			this.state = 0;
			setAnim((byte) 0);
		}
	}

	/**
	 * Ends the engagement and clears damage numbers, queued steps and the path. Kind 1 stops
	 * there. Any other kind also drops the text index, the image cache, the skill and item tables
	 * and their cooldown tables, and zeroes slots; after that, refreshCooldowns marks pages 0 and
	 * 1 ready.
	 */
	public final void resetState(byte kind) {
		this.engaged = false;
		this.seeking = false;
		this.damageKinds = new byte[5];
		this.damageValues = new int[5];
		this.damageTimers = new byte[5];
		this.pendingSteps.removeAllElements();
		this.pathCells.removeAllElements();
		if (kind == 1) {
			return;
		}
		MapNpc.textIndex = null;
		imageCache = null;
		skills = null;
		items = null;
		skillCooldownTimes = null;
		itemCooldownTimes = null;
		for (int i = 0, j = slots.length; i < j; i++)
			slots[i] = 0;
	}

	/**
	 * Matches the 2 × 2 tile block at each exit marker. For a marker {10, 20}, row 10 or 11 with col 20
	 * or 21 matches. The marker index is stored in TileMap.pendingMode. Returns false while the
	 * hero is between tiles.
	 */
	public static boolean isAtExit(short col, short row) {
		if ((getInstance().tileY != getInstance().anchorY)
				|| (getInstance().tileX != getInstance().anchorX)) {
			return false;
		}
		boolean match = false;
		byte count = (byte) TileMap.markerPositions.length;
		// The first marker whose block contains the tile wins.
		for (byte i = 0; i < count; i++) {
			if (((col == TileMap.markerPositions[i][1])
					|| (col == TileMap.markerPositions[i][1] + 1))
					&& ((row == TileMap.markerPositions[i][0]) || (row == TileMap.markerPositions[i][0] + 1))) {
				TileMap.pendingMode = i;
				match = true;
				break;
			}
		}
		return match;
	}

	/**
	 * Moves entity to the first walkable tile two tiles away, trying directions 0..3 and, in each,
	 * the straight offset before the diagonals, and skipping tiles that isAtExit matches. isAtExit
	 * checks the hero's anchor, so while the hero is between tiles no candidate is skipped as an
	 * exit, and a match also writes TileMap.pendingMode. When no tile qualifies, the entity stays
	 * where it is.
	 */
	public static void separateFrom(MapActor entity) {
		boolean moved = false;
		for (int dir = 0; dir < neighbourOffsets.length; dir++) {
			for (int candidate = 0; candidate < neighbourOffsets[dir].length; candidate++) {
				if ((!isAtExit(
						(short) (entity.tileX + (neighbourOffsets[dir][candidate][0] << 1)),
						(short) (entity.tileY + (neighbourOffsets[dir][candidate][1] << 1))
				))
						&& (TileMap.isWalkable(
						(short) (entity.tileY + (neighbourOffsets[dir][candidate][1] << 1)),
						(short) (entity.tileX + (neighbourOffsets[dir][candidate][0] << 1))
				))) {
					moved = true;
					entity.moveTo(
							TileMap.tileToScreenX(
									entity.tileY + (neighbourOffsets[dir][candidate][1] << 1),
									entity.tileX + (neighbourOffsets[dir][candidate][0] << 1)
							),
							TileMap.tileToScreenY(
									entity.tileY + (neighbourOffsets[dir][candidate][1] << 1),
									entity.tileX + (neighbourOffsets[dir][candidate][0] << 1)
							)
					);
					// Asks the map to redraw after the jump.
					TileMap.needsRefresh = true;
					break;
				}
			}
			if (moved)
				return;
		}
	}

	/**
	 * Rebuilds slotReadyTimes after the tables change. With both cooldown tables null, pages 0 and
	 * 1 become ready now. Otherwise skill and item slots copy their table's ready time, slots
	 * whose entry is missing keep their own, and all other slots become ready now.
	 */
	public final void refreshCooldowns() {
		int i;
		int j;
		int k;
		if ((skillCooldownTimes == null) && (itemCooldownTimes == null)) {
			i = 0;
			for (int pageCount = 2; i < pageCount; i++) {
				j = 0;
				for (k = this.slotReadyTimes[i].length; j < k; j++)
					this.slotReadyTimes[i][j] = BaseCanvas.currentTime;
			}
		} else {
			i = 0;
			for (int pageCount = this.slotCodes.length; i < pageCount; i++) {
				j = 0;
				for (int slotCount = this.slotCodes[i].length; j < slotCount; j++) {
					k = j;
					String slot = this.slotCodes[i][k];
					String code = SpriteRenderer.getField(slot, 0);
					String index = SpriteRenderer.getField(slot, 1);
					if (code.equals("0")) {
						if (skillCooldownTimes != null) {
							int idx = indexOfSkill(index);
							if (idx >= 0) {
								this.slotReadyTimes[i][j] = skillCooldownTimes[idx];
							}

						} else {
							this.slotReadyTimes[i][j] = BaseCanvas.currentTime;
						}
					} else if (code.equals("1")) {
						if (itemCooldownTimes != null) {
							int idx = indexOfItem(index);
							if (idx >= 0) {
								this.slotReadyTimes[i][j] = itemCooldownTimes[idx];
							}
						} else {
							this.slotReadyTimes[i][j] = BaseCanvas.currentTime;
						}
					} else {
						this.slotReadyTimes[i][j] = BaseCanvas.currentTime;
					}
				}
			}
		}
	}

	/**
	 * Sets the cooldown of action slots numbered 60 + spell. Spell 2 matches action 62 and waits 5
	 * s, while 0 and 1 wait 20 s; with ready false the slot is made ready now instead.
	 */
	public final void setCooldowns(byte spell, boolean ready) {
		int i = 0;
		for (int len = this.slotCodes.length; i < len; i++) {
			int j = 0;
			for (int len1 = 9; j < len1; j++) {
				if ((SpriteRenderer.getField(this.slotCodes[i][j], 0)
						.equals("2"))) {
					int spellId = Short.parseShort(SpriteRenderer.getField(
							this.slotCodes[i][j], 1));
					if (spellId == spell + 60) {
						switch (spell) {
							case 0:
							case 1:
								this.slotReadyTimes[i][j] = (BaseCanvas.currentTime + 20000L);
								break;
							case 2:
								this.slotReadyTimes[i][j] = (BaseCanvas.currentTime + 5000L);
						}

						if (!ready)
							this.slotReadyTimes[i][j] = BaseCanvas.currentTime;
					}
				}
			}
		}
	}

	/**
	 * True only for actions 50, 60, 61 and 62.
	 */
	private static boolean isTimedAction(short id) {
		if ((id != 50) && (id != 60) && (id != 61) && (id != 62)) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the first four fields of slot into page 0, slot 4 (the default slot) and saves the
	 * slots; a fifth ":x" field is not copied.
	 */
	public final void setSlot(byte page, byte index, String slot) {
		String code = SpriteRenderer.getField(slot, 0);
		String codeStr = SpriteRenderer.getField(slot, 1);
		String skillIndex = SpriteRenderer.getField(slot, 2);
		String skillName = SpriteRenderer.getField(slot, 3);
		this.slotCodes[0][4] = (code + ':' + codeStr + ':' + skillIndex + ':' + skillName);
		GameScreen.instance.saveSkillSlots();
	}
}
