package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton for the player's own character. It owns the action bar (three pages of nine slots), up
 * to ten party members in children, and key/touch input handling.
 */
public final class Hero extends Icon {
	public byte facingX = 0;
	public byte facingY = 0;
	public static SkillList skills;
	public static ItemDef[] items;
	public Icon[] children;
	private static Hero instance;
	public int level;
	private short lastTileY;
	private short lastTileX;
	private int moveDx;
	private int moveDy;
	private byte aimX;
	private byte aimY;
	boolean active;
	public static boolean menuOpen = false;
	public static boolean dirty = false;
	/**
	 * Indexed [direction][candidate]{dx, dy}. Directions 0..3 come from key codes 10..13 minus 10.
	 * Candidate 0 is the straight step and 1 and 2 are the two diagonals, tried in that order by
	 * moveTo.
	 */
	public static byte[][][] neighbourOffsets = {
			{ { 0, -1 }, { -1, -1 }, { 1, -1 } },
			{ { 0, 1 }, { -1, 1 }, { 1, 1 } },
			{ { -1, 0 }, { -1, -1 }, { -1, 1 } },
			{ { 1, 0 }, { 1, -1 }, { 1, 1 } },
	};
	private static long[] skillCooldownTimes;
	public static long[] itemCooldownTimes;
	/**
	 * Absolute times in the GameCanvas.currentTime clock at which each slot may fire again. A slot
	 * is ready once currentTime passes its value.
	 */
	public long[][] slotReadyTimes = new long[3][9];
	/**
	 * Each slot is "code:index:...:icon", split on ':' by ImageUtil.splitField. Code -1 is empty,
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
	private long lastActionTime;
	/**
	 * Subtracting 10 from these key codes gives directions 0..3. Array order sets priority when
	 * several keys are held.
	 */
	public static final byte[] keyCodesA = { 10, 11, 12, 13 };
	/**
	 * Subtracting 1 from these key codes gives slot indexes 0..8.
	 */
	public static final byte[] keyCodesB = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	public byte pageIndex;
	public byte slotIndex;
	private byte pressedSlot;
	public int targetId;
	/**
	 * The placeholders $name, $pid, $id and $m are filled per party member by buildMenu.
	 */
	private String menuTemplate = "<a pic='$pid' pl='min' cmd='r1:$m:$id' oc='setOpe(false)'>$name</a>`";
	public int hitPoints;
	public int maxHitPoints;
	public static long lastTargetId;
	public static byte spellMode = 0;
	public short inviteDelay = 3000;
	public byte castSeconds;
	public long castStartTime;
	public long castDuration;
	public byte pendingPage;
	public byte pendingSlot;
	public byte pendingX;
	public byte pendingY;
	public long lastMoveTime;
	public boolean waitingForTrade;
	private byte savedX;
	private byte savedY;
	public boolean tradeRequested;
	private long lastRefreshTime = 0;
	public static byte viewRadius = 30;
	public int scrollOffset;
	public int ticks;
	private int barOffset = 20;
	public boolean barOpen;
	private boolean barRising;
	public boolean flagged;
	private boolean blinkOn = false;
	private int blinkTicks;
	public int exp;
	/**
	 * Offsets are measured back from the bottom-right screen corner, so the buttons stay anchored
	 * to that corner at any screen size.
	 */
	public static int[][] spellPositions = { { 93, 20 }, { 115, 58 },
			{ 100, 100 }, { 58, 115 }, { 20, 93 } };
	public static int[][] menuPositions = { { 425, 23 }, { 360, 23 },
			{ 295, 23 }, { 230, 23 }, { 165, 23 } };
	private int touchY;

	/**
	 * Ready times start at 1000, so every slot counts as ready once the clock passes one second.
	 */
	private Hero() {
		this.kind = 5;
		this.children = new Icon[10];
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
	 * Reads the hero record in a fixed field order that must match the sender exactly. If an
	 * IOException occurs, it is swallowed and the fields read before the failure keep their new
	 * values.
	 */
	public final void loadState(DataInputStream dis) {
		try {
			this.isBusy = false;
			this.isDead = false;
			this.isHidden = false;
			this.isFrozen = false;
			this.isLocked = false;
			this.isHostile = false;
			this.isMoving = false;
			this.isVisible = false;
			this.isSelectable = false;
			this.lastRefreshTime = GameCanvas.currentTime;
			this.level = dis.readInt();
			this.exp = dis.readInt();
			this.entityId = dis.readLong();
			this.kind = 5;
			Game.setCurrentHeroId(this.entityId);
			this.faction = dis.readByte();
			// This byte is read only to advance the stream; its value is not kept.
			dis.readByte();
			this.rank = dis.readByte();
			this.spriteId = dis.readShort();
			this.name = dis.readUTF();
			this.pixelX = dis.readInt();
			this.power = dis.readInt();
			this.pixelY = dis.readInt();
			this.attack = dis.readInt();
			this.state = dis.readByte();
			if (this.state != 2)
				startAction(this.state);
			this.aimOffset[0] = dis.readByte();
			// The second aim component is always half of the first.
			this.aimOffset[1] = ((byte) (this.aimOffset[0] >> 1));
			this.weaponType = dis.readByte();
			viewRadius = dis.readByte();
			this.stats = ImageLoader.parseStats(dis.readUTF());
			// Values from 49 up select a 12-entry table by (stats[3] - 49) / 3. For example, 55
			// gives index 2. Only values 49..84 stay inside the table.
			if (this.stats[3] > 48) {
				byte x = new byte[] { 14, 13, 10, 2, 11, 12, 16, 15, 18, 17,
						19, 20 }[((this.stats[3] - 49) / 3)];
				this.weaponType = x;
				// The difficulty level decides what replaces stats[3]: another table entry when
				// dif is 1, zero when dif is 0, and no change otherwise.
				if (Game.dif == 1) {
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
					this.stats[3] = ((short) lv[((this.stats[3] - 49) / 3)]);
				} else if (Game.dif == 0) {
					this.stats[3] = 0;
				}
			}
			getInstance().clearChildren();
			this.rankIndex = ((byte) (sumStats(0, this.stats) + Game.rankBonus));
			// Registers the hero with SpriteList only if it is not already listed, so reloading
			// the state never adds a duplicate.
			if (SpriteList.findById(this.entityId) == null) {
				setState((byte) 0);
				enterState((byte) 1);

				SpriteList.add(this);
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Sets the current, last, map and grid tiles to the same value. This keeps update from
	 * treating the hero as having just moved, and lets the idle check (gridX == tileX) pass.
	 */
	public final void syncPosition() {
		short mapTileX = TileMap.screenToMapX(this.worldX, this.worldY);
		this.tileX = mapTileX;
		this.lastTileX = mapTileX;
		this.mapX = mapTileX;
		this.gridX = mapTileX;
		short mapTileY = TileMap.screenToMapY(this.worldX, this.worldY);
		this.tileY = mapTileY;
		this.lastTileY = mapTileY;
		this.mapY = mapTileY;
		this.gridY = mapTileY;
		TileMap.isPassableFrom(this.tileX, this.tileY, true);
	}

	/**
	 * The first byte of the decrypted table is the skill count. The per-skill cooldown array is
	 * rebuilt to match that count, so earlier cooldowns are dropped.
	 */
	public static final void loadSkillTable(byte[] data) {
		try {
			Crypt crypt = new Crypt();
			byte[] decompressed = crypt.decrypt(data);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(
					decompressed);
			DataInputStream skillData = new DataInputStream(byteStream);
			skills = new SkillList(skillData.readByte());
			skills.load(skillData);
			skillData.close();
			byteStream.close();
			skillCooldownTimes = null;
			skillCooldownTimes = new long[skills.skills.length];
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static final void reset() {
	}

	public static Skill findSkill(String key) {
		if (skills != null) {
			for (int i = 0; i < skills.skills.length; i++) {
				if (skills.skills[i].key.equals(key)) {
					return skills.skills[i];
				}
			}
		}
		return null;
	}

	public static int indexOfSkill(String key) {
		if (skills != null) {
			for (int i = 0; i < skills.skills.length; i++) {
				if (skills.skills[i].key.equals(key)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int indexOfItem(String key) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].key.equals(key)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static ItemDef findItem(String key) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].key.equals(key)) {
					return items[i];
				}
			}
		}
		return null;
	}

	/**
	 * While casting (state 100), a ring fills around the hero. Sweep = elapsed × (380000 /
	 * castDuration) / 1000 degrees. For a 2000 ms cast that is 190° after one second. The divisor
	 * is non-zero because state 100 is entered only when castDuration is not 0.
	 */
	public final void paint(Graphics g) {
		int cx = centerX();
		int cy = centerY();
		if (this.state == 100) {
			g.setColor(71, 153, 243);
			g.fillArc(cx - 32, cy - 20, 64, 40, 180, (int) ((GameCanvas.currentTime - this.castStartTime)
					* (380000L / this.castDuration) / 1000L));
		}
		super.paint(g);
	}

	/**
	 * Draws the bottom action bar, the progress strip and the nine slots of the current page,
	 * along with their cooldown and disabled overlays.
	 */
	public final void paintBar(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (this.barOpen) {
			// Page-flip animation. barOffset goes 20 → 10 → 0; at 0 the page advances and the bar
			// rises 10 → 20, then barOpen clears. Page index wraps 2 → 0.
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
		g.setColor(0);
		g.fillRect(0, GameCanvas.screenHeight - 25, GameCanvas.screenWidth, 25);
		g.setColor(Gradient.palette[Gradient.paletteIndex][7]);
		g.fillRect(0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth, 20);
		if (!Game.hideHud) {
			Game.spriteDrawer.drawFrame(g, 1, 0, GameCanvas.screenHeight - 24, 0);
			Game.spriteDrawer.drawFrame(g, 1, GameCanvas.screenWidth
					- Game.spriteDrawer.frameWidth(1), GameCanvas.screenHeight - 24,
					ImageUtil.colorIndex);
		}
		// Keeps exp from being zero so the divide below cannot fail. Progress is then shown as
		// empty.
		if (exp == 0) {
			exp = 1;
			level = 0;
		}
		// The strip is cut into 10 px cells. For a 240 px screen: div = 21, full width = 210, and
		// level 30 of exp 60 fills 105 px.
		int div = (GameCanvas.screenWidth - 30) / 10;
		long w = div * 10;
		if (level < exp) {
			w = level * w / exp;
		}
		for (int i = 0; i < w; i++) {
			g.setColor(Gradient.blend(16384767, 7667709, i, (int) w));
			g.fillRect((GameCanvas.screenWidth - (div * 10) >> 1) + i,
					(GameCanvas.screenHeight - 20 - 4), 1, 2);
		}
		g.setColor(Gradient.palette[Gradient.paletteIndex][10]);
		for (int i = 0; i < div; i++) {
			g.drawRect(
					(GameCanvas.screenWidth - (div * 10) >> 1) + i * 10,
					(GameCanvas.screenHeight - 20 - 5), 10, 3
			);
		}
		// Centres a 12 px icon inside a slot.
		byte offset = (byte) (Game.slotSize - 12 >> 1);
		int len = slotCodes[0].length;
		for (int i = 0; i < len; i++) {
			int sx = Game.hudWidth / 2;
			sx += i * (Game.slotSize + Game.slotGap);
			String slot = slotCodes[pageIndex][i];
			String codeStr = ImageUtil.splitField(slot, 0);
			String index = ImageUtil.splitField(slot, 1);
			String itemX = ImageUtil.splitField(slot, 3);
			String itemY = ImageUtil.splitField(slot, 4);
			g.setColor(0);
			g.drawRect(sx - 1, GameCanvas.screenHeight - barOffset - 1,
					Game.slotSize + 2, Game.slotSize + 2);
			g.setColor(Gradient.palette[Gradient.paletteIndex][10]);
			g.drawRect(sx, GameCanvas.screenHeight - barOffset,
					Game.slotSize, Game.slotSize);
			g.setColor(0);
			g.drawRect(sx + 1, GameCanvas.screenHeight - barOffset + 1,
					Game.slotSize - 2, Game.slotSize - 2);
			g.drawRect(sx + 2, GameCanvas.screenHeight - barOffset + 2,
					Game.slotSize - 4, Game.slotSize - 4);
			if (!codeStr.equals("-1")) {
				if (codeStr.equals("0")) {
					Skill sk = findSkill(index);
					if (sk != null) {
						Game.spriteDrawer.drawFrame(
								g,
								sk.iconIndex,
								(sx + offset + 1),
								(GameCanvas.screenHeight - barOffset + offset + 1),
								0
						);
					} else {
						// A slot whose skill no longer exists is emptied, and the bar is rebuilt.
						slotCodes[pageIndex][i] = "-1:-1:-1:-1";
						Game.instance.rebuildSlots();
					}
				} else if (codeStr.equals("1")) {
					short iconId = Short.parseShort(itemX);
					Game.spriteDrawer.drawFrame(g, iconId, sx + offset + 1,
							GameCanvas.screenHeight - barOffset + offset + 1, 0
					);
					ItemDef item = findItem(index);
					// The endsWith check stops ":x" from being appended again on every frame.
					if ((item == null) && (!slotCodes[pageIndex][i].endsWith(":x"))) {
						StringBuffer sb = new StringBuffer();
						slotCodes[pageIndex][i] = (sb.append(slotCodes[pageIndex][i]).append(":x").toString());
					}
				} else if (codeStr.equals("2")) {
					int actionId = Short.parseShort(index);
					// Built-in action ids start at 50; row id - 50 of itemTable holds the icon.
					int id = Integer.parseInt(ImageLoader.itemTable[(actionId - 50)][1]);
					int iconOffset;
					if ((id != 7) && (id != 10) && (id != 28) && (id != 29)) {
						iconOffset = 0;
					} else {
						iconOffset = 2;
					}
					int icon = Integer.parseInt(ImageLoader.itemTable[(actionId - 50)][1]);
					Game.spriteDrawer.drawFrame(g, icon, sx + offset + iconOffset,
							GameCanvas.screenHeight - barOffset + offset + iconOffset, 0
					);
				}
				if (itemY.equals("x")) {
					int c = g.getColor();
					g.setColor(16711680);
					g.drawLine(sx, GameCanvas.screenHeight - barOffset,
							sx + Game.slotSize, (GameCanvas.screenHeight
							- barOffset + Game.slotSize));
					g.drawLine(sx + 1,
							GameCanvas.screenHeight - barOffset, sx + 1
									+ Game.slotSize, (GameCanvas.screenHeight
									- barOffset + Game.slotSize));
					g.drawLine(sx, GameCanvas.screenHeight - barOffset
							+ Game.slotSize, sx + Game.slotSize,
							GameCanvas.screenHeight - barOffset);
					g.drawLine(sx + 1, GameCanvas.screenHeight
							- barOffset + Game.slotSize, sx + 1
							+ Game.slotSize, GameCanvas.screenHeight
							- barOffset);
					g.setColor(c);
				}
			}
			// The cooldown overlay covers skills, items and timed actions. For an empty slot the
			// index "-1" still parses, so parseShort does not throw.
			if ((codeStr.equals("0"))
					|| (codeStr.equals("1"))
					|| (isTimedAction(Short.parseShort(index)))) {
				long slotCooldown = 20000L;
				Skill sk;
				if (codeStr.equals("0")) {
					sk = findSkill(index);
					if (sk != null) {
						slotCooldown = sk.cooldownSeconds * 1000;
					}
				} else if (codeStr.equals("1")) {
					ItemDef item = findItem(index);
					if (item != null) {
						slotCooldown = item.cooldownSeconds * 1000;
					}
				} else if (codeStr.equals("2")) {
					if (Short.parseShort(index) == 50) {
						slotCooldown = 60000L;
					} else if (Short.parseShort(index) == 62) {
						slotCooldown = 5000L;
					}
				}
				int slotX = sx;
				int slotY = GameCanvas.screenHeight - barOffset;
				// d is milliseconds per degree of overlay. For a 20000 ms cooldown, d = 55, and
				// 11000 ms remaining draws 200°. If the skill or item lookup fails, the cooldown
				// stays at 20000 ms.
				int d = (int) (slotCooldown / 360L);
				long remaining = this.slotReadyTimes[this.pageIndex][i]
						- GameCanvas.currentTime;
				int arcAngle = remaining <= 0L ? 0 : (int) (remaining / d);
				if (arcAngle > 0) {
					int pc = g.getColor();
					g.setColor(4692467);
					int cx = g.getClipX();
					int cy = g.getClipY();
					int cw = g.getClipWidth();
					int ch = g.getClipHeight();
					// The clip is narrowed to the slot interior so the oversized arc cannot spill
					// out, then the previous clip is restored.
					g.setClip(sx + 1, (GameCanvas.screenHeight - barOffset + 1),
							Game.slotSize - 1, Game.slotSize - 1);
					g.fillArc(slotX - 2, slotY - 2, Game.slotSize + 4,
							Game.slotSize + 4, 0, arcAngle);
					g.setClip(cx, cy, cw, ch);
					g.setColor(pc);
				}
			}
			if (this.flagged) {
				// A flagged slot is one whose string ends in the two-character marker. Its outline
				// blinks, toggling every 4 ticks; the tick counter wraps at 10000.
				if (slot.substring(slot.length() - 2).equals("背包")) {
					if (this.blinkOn) {
						g.setColor(65535);
						g.drawRect(sx, GameCanvas.screenHeight
								- barOffset, Game.slotSize, Game.slotSize);
					}
					if (this.blinkTicks < 10000)
						this.blinkTicks += 1;
					else {
						this.blinkTicks = 0;
					}
					if (this.blinkTicks % 4 == 0)
						this.blinkOn = (!this.blinkOn);
				}
				g.setColor(Gradient.palette[Gradient.paletteIndex][10]);
			}
		}
		Game.spriteDrawer.drawCursor(g, Game.hudWidth / 2, GameCanvas.screenHeight
				- barOffset, Game.slotSize + Game.slotGap);
		g.drawLine(Game.hudWidth / 2, GameCanvas.screenHeight - 2, GameCanvas.screenWidth
				- Game.hudWidth / 2, GameCanvas.screenHeight - 2);
		g.setColor(0);
		g.drawLine(Game.hudWidth / 2, GameCanvas.screenHeight - 3, GameCanvas.screenWidth
				- Game.hudWidth / 2, GameCanvas.screenHeight - 3);
	}

	/**
	 * Touch layout. It shows only the first five slots of the page, around the bottom-right
	 * corner, plus five menu buttons. A button under the pointer is drawn highlighted.
	 */
	public final void paintSpells(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		byte gapButton = -1;
		byte gapMenu = -1;
		if ((GameCanvas.pointerPos[0] != -1) && (GameCanvas.pointerPos[1] != -1)) {
			for (int i = 0; i < spellPositions.length; i++) {
				int dx = GameCanvas.pointerPos[0]
						- (GameCanvas.screenWidth - spellPositions[i][0]);
				int dy = GameCanvas.pointerPos[1]
						- (GameCanvas.screenHeight - spellPositions[i][1]);
				int dist = dx * dx + dy * dy;
				// Uses the same radius test as onPress, so the highlighted button is the one a tap
				// would hit.
				if (ImageLoader.distance(dist) < 20) {
					gapButton = (byte) i;
				}
			}
			for (int i = 0; i < menuPositions.length; i++) {
				int dx = GameCanvas.pointerPos[0]
						- (GameCanvas.screenWidth - menuPositions[i][0]);
				int dy = GameCanvas.pointerPos[1]
						- (GameCanvas.screenHeight - menuPositions[i][1]);
				int dist = dx * dx + dy * dy;
				if (ImageLoader.distance(dist) < 20) {
					gapMenu = (byte) i;
				}
			}
		}
		// In this layout the page changes at once, with no slide animation.
		if (this.barOpen) {
			this.barOpen = false;
			this.pageIndex = ((byte) (this.pageIndex + 1));
			if (this.pageIndex > 2)
				this.pageIndex = 0;
		}
		int len = this.slotCodes[0].length;
		for (int i = 0; i < len && i < 5; i++) {
			String slot = this.slotCodes[this.pageIndex][i];
			String codeStr = ImageUtil.splitField(slot, 0);
			String index = ImageUtil.splitField(slot, 1);
			String itemX = ImageUtil.splitField(slot, 3);
			String itemY = ImageUtil.splitField(slot, 4);
			if ((!codeStr.equals("-1")) && (!itemY.equals("x"))) {
				if (codeStr.equals("0")) {
					Skill sk = findSkill(index);
					if (sk != null) {
						Game.spriteDrawer.drawFrame(
								g,
								sk.iconIndex,
								(GameCanvas.screenWidth
										- spellPositions[i][0] - 16),
								(GameCanvas.screenHeight
										- spellPositions[i][1] - 16), 0
						);
						if (i == -1)
							Game.spriteDrawer.drawFrame(
									g,
									sk.iconIndex,
									(GameCanvas.screenWidth
											- spellPositions[i][0] - 16),
									(GameCanvas.screenHeight
											- spellPositions[i][1] - 16), 0
							);
					} else {
						this.slotCodes[this.pageIndex][i] = "-1:-1:-1:-1";
						Game.instance.rebuildSlots();
					}
				} else if (codeStr.equals("1")) {
					short iconId = Short.parseShort(itemX);
					Game.spriteDrawer.drawFrame(
							g,
							iconId,
							(GameCanvas.screenWidth - spellPositions[i][0] - 16),
							(GameCanvas.screenHeight - spellPositions[i][1] - 16),
							0);
					if (i == -1)
						Game.spriteDrawer.drawFrame(
								g,
								iconId,
								(GameCanvas.screenWidth
										- spellPositions[i][0] - 16),
								(GameCanvas.screenHeight
										- spellPositions[i][1] - 16), 0
						);
					ItemDef item = findItem(index);
					if ((item == null) && (!this.slotCodes[this.pageIndex][i].endsWith(":x"))) {
						StringBuffer sb = new StringBuffer();
						this.slotCodes[this.pageIndex][i] = (sb.append(this.slotCodes[this.pageIndex][i]).append(":x").toString());
					}
				} else if (codeStr.equals("2")) {
					int actionId = Short.parseShort(index);
					Integer.parseInt(ImageLoader.itemTable[(actionId - 50)][1]);
					int icon = Integer.parseInt(ImageLoader.itemTable[(actionId - 50)][1]);
					Game.spriteDrawer.drawFrame(
							g,
							icon,
							(GameCanvas.screenWidth
									- spellPositions[i][0] - 16),
							(GameCanvas.screenHeight
									- spellPositions[i][1] - 16), 0);
					if (i == -1)
						Game.spriteDrawer.drawFrame(
								g,
								icon,
								(GameCanvas.screenWidth
										- spellPositions[i][0] - 16),
								(GameCanvas.screenHeight
										- spellPositions[i][1] - 16), 0
						);
				}
			}
			if ((codeStr.equals("0"))
					|| (codeStr.equals("1"))
					|| (isTimedAction(Short.parseShort(index)))) {
				long slotCooldown = 20000L;
				Skill sk;
				if (codeStr.equals("0")) {
					sk = findSkill(index);
					if (sk != null) {
						slotCooldown = sk.cooldownSeconds * 1000;
					}
				} else if (codeStr.equals("1")) {
					ItemDef item = findItem(index);
					if (item != null) {
						slotCooldown = item.cooldownSeconds * 1000;
					}
				} else if (codeStr.equals("2")) {
					if (Short.parseShort(index) == 50) {
						slotCooldown = 60000L;
					} else if (Short.parseShort(index) == 62) {
						slotCooldown = 5000L;
					}
				}
				int d = (int) (slotCooldown / 360L);
				long remaining = this.slotReadyTimes[this.pageIndex][i]
						- GameCanvas.currentTime;
				int arcAngle = remaining <= 0L ? 0 : (int) (remaining / d);
				if (arcAngle > 0) {
					int pc = g.getColor();
					g.setColor(4692467);
					int cx = g.getClipX();
					int cy = g.getClipY();
					int cw = g.getClipWidth();
					int ch = g.getClipHeight();
					g.fillArc((GameCanvas.screenWidth - spellPositions[i][0] - 16),
							(GameCanvas.screenHeight - spellPositions[i][1] - 16), 36, 36, 0, arcAngle);
					g.setClip(cx, cy, cw, ch);
					g.setColor(pc);
				}
			}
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
				g.setColor(Gradient.palette[Gradient.paletteIndex][10]);
			}
		}
		for (int i = 0; i < spellPositions.length; i++) {
			if (i == gapButton)
				g.drawImage(
						ImageUtil.icons[10].image,
						(GameCanvas.screenWidth
								- (spellPositions[i][0])),
						(GameCanvas.screenHeight
								- (spellPositions[i][1])), 3
				);
			else
				g.drawImage(ImageUtil.icons[1].image,
						(GameCanvas.screenWidth
								- (spellPositions[i][0])),
						(GameCanvas.screenHeight
								- (spellPositions[i][1])), 3
				);
		}
		for (int i = 0; i < menuPositions.length; i++) {
			if (i == 3) {
				if (Game.instance.dialogShown) {
					// Menu button 3 alternates between two images every two ticks while a dialog
					// is pending.
					int ox = Game.instance.blinkTick % 4;
					if (ox < 2) {
						g.drawImage(ImageUtil.icons[11].image, GameCanvas.screenWidth - menuPositions[i][0],
								GameCanvas.screenHeight - menuPositions[i][1], 3
						);
					} else {
						g.drawImage(ImageUtil.icons[(i + 5)].image, GameCanvas.screenWidth - menuPositions[i][0],
								GameCanvas.screenHeight - menuPositions[i][1], 3
						);
					}
				} else {
					g.drawImage(ImageUtil.icons[(i + 5)].image, GameCanvas.screenWidth - menuPositions[i][0], GameCanvas.screenHeight - menuPositions[i][1], 3);
				}
			} else {
				g.drawImage(ImageUtil.icons[(i + 5)].image, GameCanvas.screenWidth - menuPositions[i][0], GameCanvas.screenHeight - menuPositions[i][1], 3);
			}
			if (i == gapMenu)
				g.drawImage(
						ImageUtil.icons[10].image,
						GameCanvas.screenWidth
								- (menuPositions[i][0]),
						GameCanvas.screenHeight
								- (menuPositions[i][1]), 3
				);
		}
	}

	/**
	 * Lists party members down the left edge. When requests are queued, every label moves down by
	 * one font height plus 4 px.
	 */
	public final void paintChildren(Graphics g) {
		boolean hasPending = false;
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == null)
				continue;
			if (Game.pendingRequests.size() > 0)
				hasPending = true;
			g.setColor(2045931);
			String shortName = this.children[i].name;
			// Names longer than two characters are cut to two characters followed by "..".
			if (this.children[i].name.length() > 2) {
				shortName = this.children[i].name.substring(0, 2) + "..";
			}
			g.drawString(
					shortName,
					39,
					(20
							+ countChildren() * 11
							+ i * 25 + (hasPending ? Fonts.fontHeight + 4
							: 0)), 20
			);
			Game.instance.drawChild(g, this.children[i],
					0,
					25 * (i + 1) + countChildren() * 11,
					3
			);
		}
	}

	/**
	 * Puts the member in the first free slot and marks it as in a menu. If all ten slots are full,
	 * the member is silently not added. Duplicates are not checked.
	 */
	public final void addChild(Icon s) {
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == null) {
				this.children[i] = s;
				this.children[i].inMenu = true;
				return;
			}
		}
	}

	public final boolean hasChild(Icon s) {
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == s) {
				return true;
			}
		}
		return false;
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
	 * Removes only the first member with this id.
	 */
	public final void removeChild(long id) {
		for (int i = 0; i < 10; i++) {
			if ((this.children[i] == null) || (this.children[i].entityId != id)) {
				continue;
			}
			// inMenu is cleared only while the entity is still listed and themeIndex is 3..6.
			if ((SpriteList.findById(id) != null)
					&& ((Entity.themeIndex == 3)
					|| (Entity.themeIndex == 4)
					|| (Entity.themeIndex == 5) || (Entity.themeIndex == 6))) {
				this.children[i].inMenu = false;
			}
			this.children[i] = null;

			return;
		}
	}

	public final void clearChildren() {
		((GameCanvas) Game.instance).setBusy(true);
		for (int i = 0; i < 10; i++) {
			this.children[i] = null;
		}
		if (selected) {
			selected = false;
		}
		dirty = false;
	}

	/**
	 * The hero's own id resolves to the hero itself, not to a party slot.
	 */
	public final Icon findChild(long id) {
		if (id == this.entityId) {
			return this;
		}
		for (int i = 0; i < 10; i++) {
			if ((this.children[i] == null) || (this.children[i].entityId != id)) {
				continue;
			}
			return this.children[i];
		}

		return null;
	}

	public final void markActiveChild(long entityId) {
		if (entityId == this.entityId)
			this.selected = true;
		else {
			this.selected = false;
		}
		for (int i = 0; i < 10; i++) {
			if (this.children[i] == null)
				continue;
			if (this.children[i].entityId == entityId)
				this.children[i].selected = true;
			else {
				this.children[i].selected = false;
			}
		}
	}

	/**
	 * Produces one link per party member. The selected member gets picture id 70, and all others
	 * get -1.
	 */
	public final String buildMenu(String menuXml) {
		StringBuffer out = new StringBuffer();
		out.append("<form pl='fw' w='80' h='100'>");
		for (int i = 0; i < 10; i++) {
			if (this.children[i] != null) {
				String form = ImageUtil.replace(this.menuTemplate, "$name",
						this.children[i].name);
				if (this.children[i].selected)
					form = ImageUtil.replace(form, "$pid", "70");
				else {
					form = ImageUtil.replace(form, "$pid", "-1");
				}

				form = ImageUtil.replace(form, "$id",
						Long.toString(this.children[i].entityId));
				form = ImageUtil.replace(form, "$m", menuXml);
				out.append(form);
			}
		}
		out.append("</form>");
		return out.toString();
	}

	/**
	 * Runs once per frame and dispatches on state. Idle and moving states take input; 9 and 2 show
	 * their own dialogs; 100 is a timed cast.
	 */
	public final void update() {
		if (forceRedraw) {
			((GameCanvas) Game.instance).refreshView();
		}
		switch (this.state) {
			case 1:
			case 7:
			case 8:
			case 17:
			case 10:
			case 0:
				// The position refresh fires at most once per second, and only after a tile change
				// onto a blocked tile or when forceRedraw is set.
				if ((GameCanvas.currentTime - this.lastRefreshTime >= 1000L)
						&& ((this.lastTileY != this.tileY)
						|| (this.lastTileX != this.tileX))) {
					this.lastTileY = this.tileY;
					this.lastTileX = this.tileX;
					if ((TileMap.isBlocked(this.tileX, this.tileY)) || (forceRedraw)) {
						Game.eventQueue.push(50331648, null);
						this.lastRefreshTime = GameCanvas.currentTime;
					}
				}
				// Releasing every direction key resets aim, so the next press starts from
				// aimOffset again.
				if (findKeyIndex(keyCodesA, (byte) 10) == -1) {
					this.aimX = (this.aimY = 0);
				}
				if (((((GameCanvas) Game.instance).getDialog() == null)
						|| (((GameCanvas) Game.instance).getDialog().key.equals("sm")))
						&& ((GameCanvas) Game.instance).canOpenMenu()
						&& this.inMenu
						&& canAct()) {
					// Input priority: direction, then use (14), clear selection (16), slot keys,
					// page bar (0), menu (17), and finally idling on a non-placeable tile.
					if ((this.pressedSlot = findKeyIndex(keyCodesA, (byte) 10)) != -1) {
						moveTo(this.pressedSlot);
					} else if (((GameCanvas) Game.instance).canUse((byte) 14)) {
						useSlot((byte) -1, (byte) -1);
					} else if (((GameCanvas) Game.instance).canUse((byte) 16)) {
						SpriteList.clearSelection();
						if (this != SpriteList.selected) {
							Icon.attachTo(this, SpriteList.selected);
						}
						((GameCanvas) Game.instance).refreshView();
					} else if ((this.slotIndex = findKeyIndex(keyCodesB, (byte) 1)) != -1) {
						activateSlot(this.slotIndex);
					} else if (((GameCanvas) Game.instance).canUse((byte) 0)) {
						this.barOpen = true;
					} else if (((GameCanvas) Game.instance).canUse((byte) 17)) {
						openMenu();
					} else if ((!Icon.isPlaceable(this.tileType))
							&& (this.gridX == this.tileX)
							&& (this.gridY == this.tileY)) {
						setState((byte) 0);
					}
					// An attack that was waiting on a target is retried with the slot saved by
					// useSlot. Losing the target drops both pending flags.
					if ((SpriteList.selected != null)
							&& (SpriteList.selected != this)) {
						if (this.waitingForTrade) {
							useSlot(this.savedX, this.savedY);
						}
					} else {
						this.waitingForTrade = false;
						this.tradeRequested = false;
					}
				}
				if (this.active) {
					SpriteList.select(getInstance(), true);
					this.active = false;
					if (SpriteList.hasSelectable(true)) {
						Icon.attachTo(this, SpriteList.selected);
						if (!Hero.menuOpen) {
							openMenu();
						}
					}
				}
				// Opens the shop only while standing still on one of the listed tile types, or
				// when a dialog is waiting, next to a marker, and not paused.
				if (((Game.waitingDialog)
						|| (this.tileType == 1)
						|| (this.tileType == 6) || (this.tileType == 25)
						|| (this.tileType == 29)
						|| (this.tileType == 25)
						|| (this.tileType == 33)
						|| (this.tileType == 37)
						|| (this.tileType == 41)
						|| (this.tileType == 45)
						|| (this.tileType == 49)
						|| (this.tileType == 53))
						&& (isNearShop(this.tileY, this.tileX))
						&& (Game.pauseMode == 0)) {
					setState((byte) 0);
					Game.setMode((byte) 1);
					Game.eventQueue.push(50331648, null);
					Game.eventQueue.push(33554433, null);
					Game.waitingDialog = false;
				}
				break;
			case 9:
				if (((GameCanvas) Game.instance).getDialog() == null) {
					if (findKeyIndex(keyCodesA, (byte) 10) != -1) {
						Game.instance.loadXml("/xml/exitMin.xml");
					} else if ((this.slotIndex = findKeyIndex(keyCodesB, (byte) 1)) != -1) {
						String slotData = this.slotCodes[this.pageIndex][this.slotIndex];
						String code = ImageUtil.splitField(slotData, 0);
						String index = ImageUtil.splitField(slotData, 1);
						// While in state 9, only the slots that move or leave (actions 50 and
						// 65..68) can be used.
						if (code.equals("2")
								&& ((Short.parseShort(index) == 50) || (Short.parseShort(index) == 65)
								|| (Short.parseShort(index) == 66)
								|| (Short.parseShort(index) == 67)
								|| (Short.parseShort(index) == 68))) {
							activateSlot(this.slotIndex);
						}
					}
				}
				endTurn();
				break;
			case 2:
				// Loads the death screen only once, while no menu named "death" is open.
				if (((GameCanvas) Game.instance).findMenu("death") == null) {
					Game.instance.loadXml("/xml/deathatn.xml");
				}
				endTurn();
				break;
			case 100:
				setState((byte) 4);
				// Applies the stored slot once the cast time has elapsed. Input, losing the
				// target, or the cast conditions no longer holding cancels the cast.
				if (GameCanvas.currentTime - this.castStartTime >= this.castDuration) {
					this.applySlot(this.pendingPage, this.pendingSlot);
					startAction((byte) 0);
				}
				if ((this.pressedSlot = findKeyIndex(keyCodesA, (byte) 10)) != -1) {
					this.moveTo(this.pressedSlot);
					this.endCast();
				} else if (((GameCanvas) Game.instance).canUse((byte) 14)) {
					useSlot((byte) -1, (byte) -1);
					endCast();
				} else if (((GameCanvas) Game.instance).canUse((byte) 16)) {
					SpriteList.clearSelection();
					endCast();
				} else {
					byte action;
					if ((action = findKeyIndex(keyCodesB, (byte) 1)) != -1) {
						endCast();
						this.slotIndex = action;
						activateSlot(this.slotIndex);
					}
				}
				if ((SpriteList.selected == null) || (!canUse(this.pendingX, this.pendingY))) {
					endCast();
				}
				endTurn();
				break;
			default:
				endTurn();
				break;
		}

		// Base movement and animation run only when not paused.
		if (Game.pauseMode == 0) {
			super.update();
		}
	}

	/**
	 * Handles a press. Touch mode hits the round buttons. Key mode hits the bottom bar. Either
	 * mode then treats a press in the map area as selecting, looting or walking.
	 */
	public final void onPress(int x, int y) {
		this.touchY = y;
		if ((((GameCanvas) Game.instance).getDialog() != null)
				|| (!((GameCanvas) Game.instance).canOpenMenu()) || (!this.inMenu)) {
			return;
		}
		if (!canAct()) {
			return;
		}
		if (Config.touchMode) {
			if (Game.inTransition()) {
				return;
			}
			// Round buttons respond only while the canvas reports a selection.
			if (((GameCanvas) Game.instance).hasSelection()) {
				for (int i = 0; i < spellPositions.length; i++) {
					int dx = x
							- (GameCanvas.screenWidth - spellPositions[i][0]);
					int dy = y
							- (GameCanvas.screenHeight - spellPositions[i][1]);
					int dist = dx * dx + dy * dy;
					if (ImageLoader.distance(dist) < 20) {
						this.slotIndex = ((byte) i);
						activateSlot(this.slotIndex);

						return;
					}
				}
				for (int i = 0; i < menuPositions.length; i++) {
					int dx = x
							- (GameCanvas.screenWidth - menuPositions[i][0]);
					int dy = y
							- (GameCanvas.screenHeight - menuPositions[i][1]);
					int dist = dx * dx + dy * dy;
					if (ImageLoader.distance(dist) < 20) {
						if (i == 0) {
							((GameCanvas) Game.instance).setBusy(false);
							Game.instance
									.openScreen(
											null,
											Game.instance.worldId == 1 ? "r:100000A"
													: "r:E000000:root"
									);
							return;
						}
						if (i == 1) {
							((GameCanvas) Game.instance).setBusy(false);
							Game.eventQueue.push(100663296, null);
							if (this.flagged) {
								Game.eventQueue.push(100663297,
										"0:0");
								this.flagged = false;
							}
							((GameCanvas) Game.instance).refreshView();

							return;
						} else if (i == 2) {
							((GameCanvas) Game.instance).setBusy(false);
							Game.instance.openScreen(null, "r:07000007");

							return;
						} else if (i == 3) {
							((GameCanvas) Game.instance).setBusy(false);
							Game.eventQueue.push(50331658, null);
							Game.instance.dialogShown = false;
							((GameCanvas) Game.instance).refreshView();

							return;
						}
						if (i == 4) {
							this.barOpen = true;
						}

						return;
					}
				}
			}
		} else if ((y > GameCanvas.screenHeight - 20)
				&& (y < GameCanvas.screenHeight - 2)) {
			if (!canAct()) {
				return;
			}
			// States 7, 8 and 9 ignore bar taps.
			if ((state == 7) || (state == 8) || (state == 9)) {
				return;
			}
			if ((x > Game.hudWidth / 2)
					&& (x < GameCanvas.screenWidth - Game.hudWidth / 2)) {
				// Slot = (x - hudWidth/2) / (slotSize + slotGap). For hudWidth 40, slotSize 20,
				// gap 4 and x = 70, that is 50 / 24 = slot 2. Values of 9 and above are ignored by
				// activateSlot.
				this.slotIndex = ((byte) ((x - Game.hudWidth / 2) / (Game.slotSize + Game.slotGap)));
				activateSlot(this.slotIndex);
			} else if (x > GameCanvas.screenWidth - Game.hudWidth / 2) {
				((GameCanvas) Game.instance).showMenu = true;
			}
		} else if ((y <= GameCanvas.screenHeight - 20)
				&& (y >= GameCanvas.screenHeight - 20 - 4)
				&& (x > Game.hudWidth / 2)
				&& (x < Game.hudWidth / 2 + Game.slotSize)) {
			// A tap on the thin strip above the first slot flips the page.
			this.barOpen = true;
		}
		// In touch mode, the map area excludes the right 70 px and the 150 × 150 px bottom-right
		// block that holds the buttons.
		if ((y <= TileMap.viewHeight - 5)
				&& ((Config.touchMode)
				&& ((x <= GameCanvas.screenWidth - 150) || (y <= GameCanvas.screenHeight - 150))
				&& (x < GameCanvas.screenWidth - 70)
				|| (!Config.touchMode))) {
			if ((!Config.touchMode)
					&& (y >= Game.instance.buttonY)
					&& (y <= Game.instance.buttonY
					+ Game.instance.buttonH)
					&& (x >= Game.instance.buttonX)
					&& (x <= Game.instance.buttonX + Game.instance.buttonW)) {
				((GameCanvas) Game.instance).setBusy(false);
				Game.eventQueue.push(50331658, null);
				Game.instance.dialogShown = false;
				((GameCanvas) Game.instance).refreshView();

				return;
			}
			this.waitingForTrade = false;
			this.tradeRequested = false;

			// packed map position: high 16 bits one axis, low 16 bits the other
			int mapPos = TileMap.screenToMap(x + TileMap.cameraX, y
					+ TileMap.cameraY);
			int mapTileX = mapPos >> 16;
			short mapTileY = (short) mapPos;

			// The map lookup takes its two packed halves in this order: low half first, high half
			// second.
			Entity target = SpriteList.findAt(mapTileY, (short) mapTileX);
			if (target == null) {
				if (GameCanvas.checkTouch(GameCanvas.touchX,
						GameCanvas.touchY) != 0)
					return;
			} else {
				// Tapping the current target opens its menu. If that menu is not used, the default
				// slot is used instead.
				if (target == SpriteList.selected) {
					if (!openMenu()) {
						useSlot((byte) -1, (byte) -1);
						return;
					}
					return;
				}
				// Kind 1 entities are looted by id, not selected.
				if (target.kind == 1) {
					lastTargetId = target.entityId;
					Game.eventQueue.push(100663320, null);
					return;
				}
				if (SpriteList.canSelect((Icon) target,
						SpriteList.allowAll)) {
					SpriteList.select((Icon) target, true);
					Icon.attachTo(this, (Icon) target);
					return;
				}
			}
			// A press on empty ground walks there and plays action 102 at the tapped point.
			moveToTile(mapTileY, (short) mapTileX, true);
			Actions.performAt(x + TileMap.cameraX, y + TileMap.cameraY,
					102, true);
		}
	}

	public final void clearTouch() {
		this.touchY = -1;
	}

	/**
	 * A drag of more than 6 px that starts in the bottom 35 px flips the page.
	 */
	public final void onDrag(int y) {
		if ((this.touchY > GameCanvas.screenHeight - 35)
				&& (y - this.touchY > 6))
			this.barOpen = true;
	}

	/**
	 * Input is refused outside a menu and in states 2..6.
	 */
	private boolean canAct() {
		if (!this.inMenu)
			return false;
		if ((this.state == 3) || (this.state == 4) || (this.state == 5)
				|| (this.state == 6) || (this.state == 2)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the selection is a non-attackable entity and its menu or event was
	 * handled. For attackable targets it returns false, so callers attack instead.
	 */
	private boolean openMenu() {
		endTurn();
		((GameCanvas) Game.instance).refreshView();
		String menu;
		if ((SpriteList.selected != null)
				&& (SpriteList.selected != this)) {
			Icon.attachTo(this, SpriteList.selected);
			if (!SpriteList.selected.attackable) {
				if (((Entity) SpriteList.selected).kind == 2) {
					Game.eventQueue.push(201326593, null);
					this.waitingForTrade = false;
					this.tradeRequested = false;
					return true;
				}
				// Kinds other than 0 and 3 get an empty menu.
				menu = "";
				if (((Entity) SpriteList.selected).kind == 0) {
					if (SpriteList.selected.faction == this.faction)
						menu = ImageLoader
								.readText("/xml/leftMenu1.xml");
					else {
						menu = ImageLoader
								.readText("/xml/leftMenu2.xml");
					}
				} else if (((Entity) SpriteList.selected).kind == 3) {
					menu = ImageLoader.readText("/xml/leftMenu3.xml");
				}

				menu = ImageUtil.replace(menu, "$id",
						Long.toString(((Entity) SpriteList.selected).entityId));
				InputStream input = ImageUtil.openStream(menu);
				Game.instance.loadScreen(input);

				this.waitingForTrade = false;
				this.tradeRequested = false;

				return true;
			}
		}
		return false;
	}

	/**
	 * Steps one frame in direction dir (0..3). If the straight step is blocked, each diagonal is
	 * tried before giving up.
	 */
	private void moveTo(byte dir) {
		this.waitingForTrade = false;
		this.tradeRequested = false;
		enterState(dir);
		setState((byte) 1);
		// Past 16 px, aim grows by 8 per frame up to aimOffset. Below that, both components are
		// set directly to aimOffset.
		if ((this.aimX > 15) || (this.aimY > 15)) {
			if (this.aimX < this.aimOffset[0]) {
				this.aimX = ((byte) (this.aimX + 8));
			}

			if (this.aimX >= this.aimOffset[0]) {
				this.aimX = this.aimOffset[0];
			}

			if (this.aimY < this.aimOffset[1]) {
				this.aimY = ((byte) (this.aimY + 8));
			}

			if (this.aimY >= this.aimOffset[1]) {
				this.aimY = this.aimOffset[1];
			}
		} else {
			this.aimX = this.aimOffset[0];
			this.aimY = this.aimOffset[1];
		}
		boolean moved = false;
		for (int i = 0; i < 3; i++) {
			if (this.aimX > 6) {
				int x = this.worldX;
				int y = this.worldY;
				// walk the path in steps of 4 so no blocked tile is skipped
				for (int j = 0; j < this.aimX + 4; j += 4) {
					if (j > this.aimX) {
						j = this.aimX;
					}

					if (!TileMap.isPassable(
							x + neighbourOffsets[dir][i][0] * j, y
									+ neighbourOffsets[dir][i][1] * j,
							this.tileX, this.tileY)) {
						moved = false;
						break;
					}
					moved = true;
				}

				if (!moved)
					continue;
			}
			if (TileMap.isPassable(
					this.worldX + neighbourOffsets[dir][i][0]
							* this.aimX, this.worldY
							+ neighbourOffsets[dir][i][1] * this.aimX,
					this.tileX, this.tileY)) {
				moved = true;
				this.moveDx = (neighbourOffsets[dir][i][0] * this.aimX);
				this.moveDy = (neighbourOffsets[dir][i][1] * this.aimX);
				break;
			}
		}

		// Fallback that uses aimY for the vertical part.
		if (!moved) {
			for (int i = 0; i < 3; i++) {
				if (TileMap.isPassable(
						this.worldX + neighbourOffsets[dir][i][0]
								* this.aimX, this.worldY
								+ neighbourOffsets[dir][i][1]
								* this.aimY, this.tileX, this.tileY)) {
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

		this.worldX += this.moveDx;
		this.worldY += this.moveDy;

		this.offsetX += this.moveDx;
		this.offsetY += this.moveDy;

		this.gridY = (this.tileY = TileMap.screenToMapY(this.worldX,
				this.worldY));

		this.gridX = (this.tileX = TileMap.screenToMapX(this.worldX,
				this.worldY));

		// Key movement replaces any queued path.
		this.pathNodes.removeAllElements();
	}

	/**
	 * Uses slot (xSlot, ySlot) on the selected target. -1 means the default slot, page 0 slot 4,
	 * and is saved as -1 so the retry in update uses the default again.
	 */
	private void useSlot(byte xSlot, byte ySlot) {
		if (tryTradeWith(this))
			return;
		if (SpriteList.hasSelectable(false))
			return;
		if (openMenu())
			return;
		attachTo(this, SpriteList.selected);
		if (this.state == 8)
			return;
		if (xSlot == -1) {
			xSlot = 0;
			this.savedX = -1;
		} else {
			this.savedX = xSlot;
		}
		if (ySlot == -1) {
			ySlot = 4;
			this.savedY = -1;
		} else {
			this.savedY = ySlot;
		}
		String slot = this.slotCodes[xSlot][ySlot];
		String codeStr = ImageUtil.splitField(slot, 0);
		if ((codeStr.equals("0")) || (codeStr.equals("1"))) {
			if ((SpriteList.selected == null) || (SpriteList.selected == this)
					|| (SpriteList.selected.state == 2)
					|| (!SpriteList.selected.attackable))
				return;
			// Skill and item slots are throttled by castSeconds; each use blocks the next for
			// castSeconds × 1000 ms.
			if (this.lastActionTime < GameCanvas.currentTime) {
				this.slotIndex = 4;
				byte pending = this.slotIndex;
				if (canCast(pending)) {
					if (this.castDuration == 0L) {
						Game.eventQueue.push(117440516, null);
						applySlot(this.pageIndex, pending);
						endCast();
					} else {
						this.pendingPage = this.pageIndex;
						this.pendingSlot = pending;
						this.castStartTime = GameCanvas.currentTime;
						startAction((byte) 100);
						Game.eventQueue.push(117440516, null);
					}
					((GameCanvas) Game.instance).refreshView();
				}
				this.lastActionTime = (GameCanvas.currentTime + this.castSeconds * 1000);
				this.waitingForTrade = true;
			}
			return;
		}
		setState((byte) 2);
		if ((SpriteList.selected == null) || (SpriteList.selected == this)
				|| (SpriteList.selected.state == 2)
				|| (!SpriteList.selected.attackable))
			return;
		if (this.lastActionTime >= GameCanvas.currentTime)
			return;
		// When in range, an attack is sent and further attacks wait inviteDelay ms (3000 by
		// default). When out of range, the hero walks toward the target and tradeRequested is set.
		if (canAfford((byte) 2)) {
			Game.eventQueue.push(83886080, null);
			this.lastActionTime = (GameCanvas.currentTime + this.inviteDelay);
			Actions.performOn(SpriteList.selected, 163, true);
			this.waitingForTrade = true;
			this.tradeRequested = false;
			return;
		}
		this.tradeRequested = true;
		moveToTile(SpriteList.selected.tileY, SpriteList.selected.tileX, true);
	}

	/**
	 * Returns the first pressed key code minus offset, or -1 when none is pressed.
	 */
	private static byte findKeyIndex(byte[] keyCodes, byte offset) {
		int len = keyCodes.length;
		for (int i = 0; i < len; i++) {
			if (((GameCanvas) Game.instance).canUse(
					keyCodes[i])) {
				return (byte) (keyCodes[i] - offset);
			}
		}
		return -1;
	}

	/**
	 * Cast types 0 and 1 need no target. Otherwise castParam 1 needs an attackable target, 0 a
	 * non-attackable one, and 2 anything.
	 */
	public static boolean canUse(byte castType, byte castParam) {
		if ((castType == 0) || (castType == 1)) {
			return true;
		}
		switch (castParam) {
			case 1:
				if ((SpriteList.selected != null)
						&& (SpriteList.selected.attackable)) {
					return true;
				}
				return false;
			case 0:
				if ((SpriteList.selected != null)
						&& (!SpriteList.selected.attackable)) {
					return true;
				}
				return false;
			case 2:
				return true;
		}
		return false;
	}

	/**
	 * Only requirement 2 is checked, as a range test of viewRadius plus both bonuses. That check
	 * dereferences SpriteList.selected, so a target must exist.
	 */
	public final boolean canAfford(byte castRequired) {
		if ((castRequired == 2)
				&& (!SpriteList.canSelect(
				SpriteList.selected,
				viewRadius + this.bonus
						+ SpriteList.selected.bonus))) {
			return false;
		}
		return true;
	}

	/**
	 * Checks every condition for firing the slot. Only on success does it store castDuration and
	 * the cast type and param that update re-checks during state 100.
	 */
	private boolean canCast(byte index) {
		String slot = this.slotCodes[this.pageIndex][index];
		String code = ImageUtil.splitField(slot, 0);
		String codeStr = ImageUtil.splitField(slot, 1);
		Skill sk;
		// An ItemDef is assigned to a Skill variable here, so items are checked with the same
		// fields as skills.
		if (code.equals("1")) {
			sk = findItem(codeStr);
		} else {
			if (!code.endsWith("0"))
				return false;
			sk = findSkill(codeStr);
		}
		if (sk == null) {
			return false;
		}
		if ((!canAct()) || (this.state == 7) || (sk.stock <= 0)
				|| (this.state == 8)
				|| (this.slotReadyTimes[this.pageIndex][index] > GameCanvas.currentTime)
				|| ((sk.requiredWeapon != -1) && (this.weaponType != sk.requiredWeapon))
				|| (this.power < sk.requiredLevel())
				|| (!canUse(sk.castType, sk.castParam))
				|| (!canAfford(sk.requiredSlot))) {
			return false;
		}
		this.castDuration = (sk.durationSeconds * 1000);
		this.pendingX = sk.castType;
		this.pendingY = sk.castParam;

		return true;
	}

	/**
	 * Fires slot index of the current page. Built-in actions run directly. Page 0 slot 4 is the
	 * default attack. Skills and items fire at once when castDuration is 0, and otherwise start a
	 * timed cast.
	 */
	private void activateSlot(byte index) {
		if (index >= 9) {
			return;
		}
		String[] pageData = this.slotCodes[this.pageIndex];
		String codeStr = ImageUtil.splitField(pageData[index], 0);
		String codeIdx = ImageUtil.splitField(pageData[index], 1);
		if ((codeStr.equals("-1"))) {
			return;
		}
		if ((codeStr.equals("2"))) {
			short code = Short.parseShort(codeIdx);
			// Only actions 60, 61 and 62 have a cooldown.
			if ((isTimedAction(code))
					&& (this.slotReadyTimes[this.pageIndex][index] > GameCanvas.currentTime)) {
				return;
			}

			switch (code) {
				case 50:
					((GameCanvas) Game.instance).setBusy(false);
					if (this.state == 9)
						Game.eventQueue.push(134217729, null);
					else {
						Game.eventQueue.push(134217732, null);
					}
					((GameCanvas) Game.instance).refreshView();

					break;
				case 51:
					((GameCanvas) Game.instance).setBusy(false);

					Game.eventQueue.push(285212681, null);

					break;
				case 52:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(100663296, null);
					if (this.flagged) {
						Game.eventQueue.push(100663297,
								"0:0");
						this.flagged = false;
					}
					((GameCanvas) Game.instance).refreshView();

					break;
				case 53:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(50331650, null);
					((GameCanvas) Game.instance).refreshView();

					break;
				case 54:
					Game.instance.closeMenu();
					((GameCanvas) Game.instance).refreshView();

					break;
				case 55:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(150994948, null);
					((GameCanvas) Game.instance).refreshView();

					break;
				case 56:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(184549381, null);

					break;
				case 57:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(385875968, null);
					((GameCanvas) Game.instance).refreshView();

					break;
				case 58:
					// Cycles themeIndex through 0..4.
					Entity.themeIndex = ((byte) ((Entity.themeIndex + 1) % 5));
					Entity.themeOffset = 0;
					Game.setPage(
							ImageLoader.modes[1][Entity.themeIndex], 4);
					((GameCanvas) Game.instance).refreshView();

					break;
				case 59:
					useSlot(this.pageIndex, index);

					break;
				case 60:
					spellMode = 0;
					Game.eventQueue.push(100663321,
							null);
					break;
				case 61:
					spellMode = 1;
					Game.eventQueue.push(100663321,
							null);
					break;
				case 62:
					spellMode = 2;
					Game.eventQueue.push(100663321,
							null);
					break;
				case 63:
					Game.instance.toggleMode();
					((GameCanvas) Game.instance).refreshView();

					break;
				case 64:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(201326595, null);
					((GameCanvas) Game.instance).refreshView();

					break;
				case 65:
				case 66:
				case 67:
				case 68:
					if (((GameCanvas) Game.instance).getDialog() == null) {
						if (this.state == 9)
							Game.instance.loadXml("/xml/exitMin.xml");
						else {
							// Actions 65..68 move in directions 0..3.
							moveTo((byte) (code - 65));
						}
					}
					break;
				case 69:
					SpriteList.select(this, true);

					break;
				case 70:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(218103808, null);
					((GameCanvas) Game.instance).refreshView();

					break;
				case 71:
					SpriteList.clearSelection();
					if (this != SpriteList.selected) {
						Icon.attachTo(this, SpriteList.selected);
					}
					((GameCanvas) Game.instance).refreshView();

					break;
				// Cycles the selection through the party, with the hero appended last. A target
				// outside the party resets the selection to the hero.
				case 72:
					if (this.children == null) {
						SpriteList.select(this, true);
					}

					Vector targetList = new Vector();
					int i = 0;
					for (int j = this.children.length; i < j; i++) {
						if (this.children[i] != null) {
							targetList.addElement(this.children[i]);
						}
					}
					targetList.addElement(this);

					if (SpriteList.selected == null)
						return;

					if ((findChild(SpriteList.selected.entityId) == null)
							&& (SpriteList.selected.entityId != getInstance().entityId)) {
						SpriteList.select(getInstance(), true);
					} else {
						i = -1;
						int k = 0;
						for (int j = targetList.size(); k < j; k++) {
							if (((Entity) targetList.elementAt(k)).entityId == SpriteList.selected.entityId) {
								i = k;
							}
						}

						// cycle through the party starting at the current target
						k = 0;
						for (int j = targetList.size(); k < j; k++) {
							Icon s = (Icon) targetList.elementAt((i + k)
									% j);
							if ((SpriteList.findById(s.entityId) != null)
									&& (SpriteList.canSelect(s,
									SpriteList.allowAll))) {
								SpriteList.select(s, true);
							}
						}
					}

					break;
				case 73:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(352321544, ":");
					((GameCanvas) Game.instance).refreshView();

					break;
				case 74:
					if (getInstance().navigator != null) {
						Game.eventQueue.push(536870913, ":");
					} else {
						Game.eventQueue.push(536870912, ":");
					}
					((GameCanvas) Game.instance).refreshView();

					break;
				case 75:
					if (getInstance().navigator != null) {
						Game.eventQueue.push(536870926, null);
					}
					((GameCanvas) Game.instance).refreshView();

					break;
				case 76:
					if ((SpriteList.selected != null)
							&& (((Entity) SpriteList.selected).kind == 0)) {
						Game.eventQueue.push(587202561,
								new StringBuffer().append("1:")
										.append(((Entity) SpriteList.selected).entityId).toString());
					}
					((GameCanvas) Game.instance).refreshView();

					break;
				case 77:
					Game.eventQueue.push(536870928, "");
					((GameCanvas) Game.instance).refreshView();

					break;
				case 78:
					Game.eventQueue.push(536870929, "");
					((GameCanvas) Game.instance).refreshView();

					break;
				case 79:
					((GameCanvas) Game.instance).setBusy(false);
					Game.eventQueue.push(50331658, null);
					Game.instance.dialogShown = false;
					((GameCanvas) Game.instance).refreshView();
			}

			// Every slot on every page holding the identical string shares the cooldown. 60 and 61
			// wait 20 s; 62 waits 5 s.
			if (isTimedAction(code)) {
				int j = 0;
				for (int k = this.slotCodes.length; j < k; j++) {
					int i1 = 0;
					for (int l1 = 9; i1 < l1; i1++)
						if (this.slotCodes[this.pageIndex][index]
								.equals(this.slotCodes[j][i1])) {
							ImageUtil.splitField(this.slotCodes[j][i1], 0);
							String skillIndexStr = ImageUtil.splitField(
									this.slotCodes[j][i1], 1);
							int spellId = Short.parseShort(skillIndexStr);
							switch (spellId) {
								case 60:
								case 61:
									this.slotReadyTimes[j][i1] = (GameCanvas.currentTime + 20000L);
									break;
								case 50:
									this.slotReadyTimes[j][i1] = (GameCanvas.currentTime + 60000L);
									break;
								case 62:
									this.slotReadyTimes[j][i1] = (GameCanvas.currentTime + 5000L);
									break;
							}
						}
				}
			}
			return;
		}
		if ((this.pageIndex == 0) && (index == 4)) {
			useSlot((byte) 0, (byte) 4);
			return;
		}
		if (canCast(index)) {
			if (this.castDuration == 0L) {
				Game.eventQueue.push(117440516, null);
				applySlot(this.pageIndex, index);
				endCast();
			} else {
				this.pendingPage = this.pageIndex;
				this.pendingSlot = index;
				this.castStartTime = GameCanvas.currentTime;
				startAction((byte) 100);
				Game.eventQueue.push(117440516, null);
			}
			((GameCanvas) Game.instance).refreshView();
		}
	}

	/**
	 * Performs the slot's action and starts its cooldown. The skill or item must exist, and for
	 * items itemCooldownTimes must be non-null, since both are dereferenced directly.
	 */
	public final void applySlot(byte page, byte index) {
		this.pageIndex = page;
		this.slotIndex = index;
		String[] pageData = this.slotCodes[this.pageIndex];
		String code = ImageUtil.splitField(pageData[this.slotIndex], 0);
		String codeStr = ImageUtil.splitField(pageData[this.slotIndex], 1);
		if ((code.equals("1"))) {
			ItemDef item = findItem(codeStr);
			// Cast types: 0 on self, 1 at own centre, 2 on the selected entity, 3 at its centre.
			// Screen centres are shifted by the camera offset to match performAt's coordinates.
			switch (item.castType) {
				case 0:
					// In states 11 and 12, a self-targeted item goes to
					// Game.instance.defaultTarget instead.
					if ((this.state == 11) || (this.state == 12)) {
						Actions.performOn(Game.instance.defaultTarget,
								item.actionId, true);
						break;
					}
					Actions.performOn(this, item.actionId,
							true);
					break;
				case 1:
					Actions.performAt(centerX() + TileMap.cameraX, centerY()
							+ TileMap.cameraY, item.actionId, true);
					break;
				case 2:
					Actions.performOn(SpriteList.selected, item.actionId, true);
					break;
				case 3:
					Actions.performAt(SpriteList.selected.centerX()
									+ TileMap.cameraX, SpriteList.selected.centerY()
									+ TileMap.cameraY, item.actionId,
							true
					);
			}
		} else {
			Skill skill;
			if (code.equals("0")) {
				skill = findSkill(codeStr);
				switch (skill.castType) {
					case 0:
						Actions.performOn(this, skill.actionId, true);
						break;
					case 1:
						Actions.performAt(centerX() + TileMap.cameraX, centerY()
								+ TileMap.cameraY, skill.actionId, true);
						break;
					case 2:
						Actions.performOn(SpriteList.selected, skill.actionId,
								true);
						break;
					case 3:
						Actions.performAt(SpriteList.selected.centerX()
										+ TileMap.cameraX, SpriteList.selected.centerY()
										+ TileMap.cameraY, skill.actionId,
								true);
				}
			}
		}
		Game.eventQueue.push(117440513, null);
		int i = 0;
		// The cooldown is copied to every identical slot and to the shared per-key arrays, so
		// refreshCooldowns can restore it later.
		for (int j = this.slotCodes.length; i < j; i++) {
			int k = 0;
			for (int l = 9; k < l; k++) {
				String slotData = this.slotCodes[this.pageIndex][this.slotIndex];
				String skillCodeStr = ImageUtil.splitField(slotData, 0);
				String skillIndexStr = ImageUtil.splitField(slotData, 1);
				if (this.slotCodes[this.pageIndex][this.slotIndex]
						.equals(this.slotCodes[i][k])) {
					if ((skillCodeStr.equals("0"))) {
						Skill sk = findSkill(skillIndexStr);
						this.slotReadyTimes[i][k] = (skillCooldownTimes[indexOfSkill(skillIndexStr)] = GameCanvas.currentTime + sk.cooldownSeconds * 1000);
					} else if ((skillCodeStr.equals("1"))) {
						ItemDef it = findItem(skillIndexStr);
						this.slotReadyTimes[i][k] = (itemCooldownTimes[indexOfItem(skillIndexStr)] = GameCanvas.currentTime + it.cooldownSeconds * 1000);
					}
				}
			}
		}
	}

	/**
	 * Returns the current slot as a Skill. Items are returned through the same type, and the
	 * result is null for other codes.
	 */
	public final Skill currentSlotSkill() {
		String slot = this.slotCodes[this.pageIndex][this.slotIndex];
		String slotCode = ImageUtil.splitField(slot, 0);
		String rawIndex = ImageUtil.splitField(slot, 1);

		if ((slotCode.equals("1")))
			return findItem(rawIndex);
		if ((slotCode.equals("0"))) {
			return findSkill(rawIndex);
		}
		return null;
	}

	/**
	 * If a kind 1 entity with loot stands on the target's tile, it is looted and true is returned.
	 */
	public static boolean tryTradeWith(Icon target) {
		int i = 0;
		for (int j = SpriteList.count(); i < j; i++) {
			Entity tgt = SpriteList.get(i);
			if ((tgt.kind == 1) && (tgt.tileX == target.tileX)
					&& (tgt.tileY == target.tileY) && (((Sprite) tgt).hasLoot())) {
				lastTargetId = tgt.entityId;
				Game.eventQueue.push(100663320, null);
				((GameCanvas) Game.instance).refreshView();
				((Sprite) tgt).tradeNow();
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks skill slots on pages 0 and 1 with ":x" once their stock reaches 0.
	 */
	public final void updateSlotFlags() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 9; j++) {
				String slot = this.slotCodes[i][j];
				String code = ImageUtil.splitField(slot, 0);
				String index = ImageUtil.splitField(slot, 1);
				if (code.equals("0")) {
					Skill sk = findSkill(index);
					if ((sk != null) && (sk.stock <= 0)
							&& (!this.slotCodes[i][j].endsWith(":x"))) {
						StringBuffer sb = new StringBuffer();
						this.slotCodes[i][j] = (sb.append(this.slotCodes[i][j]).append(":x").toString());
					}
				}
			}
		}
	}

	/**
	 * Leaves the casting state only if a cast is in progress; other states are untouched.
	 */
	public final void endCast() {
		if (this.state == 100) {
			this.state = 0;
			setState((byte) 0);
		}
	}

	/**
	 * Clears per-session input and path state. Kind 1 keeps the skill and item tables; any other
	 * kind also drops them and their cooldowns.
	 */
	public final void resetState(byte kind) {
		this.waitingForTrade = false;
		this.tradeRequested = false;
		this.slotFlags = new byte[5];
		this.targetTimes = new int[5];
		this.slotCounts = new byte[5];
		this.childQueue.removeAllElements();
		this.pathNodes.removeAllElements();
		if (kind == 1) {
			return;
		}
		cacheNames = null;
		cacheValues = null;
		skills = null;
		items = null;
		skillCooldownTimes = null;
		itemCooldownTimes = null;
		for (int i = 0, j = flagCodes.length; i < j; i++)
			flagCodes[i] = 0;
	}

	/**
	 * Matches the 2 × 2 tile block at each marker. For a marker {10, 20}, row 10 or 11 with col 20
	 * or 21 matches. The marker index is stored in TileMap.pendingMode. Returns false while the
	 * hero is between tiles.
	 */
	public static boolean isNearShop(short col, short row) {
		if ((getInstance().tileX != getInstance().gridX)
				|| (getInstance().tileY != getInstance().gridY)) {
			return false;
		}
		boolean match = false;
		byte count = (byte) TileMap.markerPositions.length;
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
	 * Moves the entity by two tiles to the first of the 12 neighbour offsets that passes both
	 * checks. It moves at most once and does nothing if no offset qualifies.
	 */
	public static void separateFrom(Icon entity) {
		boolean moved = false;
		for (int z = 0; z < neighbourOffsets.length; z++) {
			for (int m = 0; m < neighbourOffsets[z].length; m++) {
				if ((!isNearShop(
						(short) (entity.tileY + (neighbourOffsets[z][m][0] << 1)),
						(short) (entity.tileX + (neighbourOffsets[z][m][1] << 1))
				))
						&& (TileMap.isBlocked(
						(short) (entity.tileX + (neighbourOffsets[z][m][1] << 1)),
						(short) (entity.tileY + (neighbourOffsets[z][m][0] << 1))
				))) {
					moved = true;
					entity.placeAt(
							TileMap.tileToScreenX(
									entity.tileX + (neighbourOffsets[z][m][1] << 1),
									entity.tileY + (neighbourOffsets[z][m][0] << 1)
							),
							TileMap.tileToScreenY(
									entity.tileX + (neighbourOffsets[z][m][1] << 1),
									entity.tileY + (neighbourOffsets[z][m][0] << 1)
							)
					);
					TileMap.needsRefresh = true;
					break;
				}
			}
			if (moved)
				return;
		}
	}

	public final void refreshCooldowns() {
		int i;
		int j;
		int k;
		// Without the shared tables, slots on pages 0 and 1 become ready now and page 2 is left
		// unchanged. With the tables, each slot copies its key's shared time, and unknown keys
		// keep their old value.
		if ((skillCooldownTimes == null) && (itemCooldownTimes == null)) {
			i = 0;
			for (int readyLen = 2; i < readyLen; i++) {
				j = 0;
				for (k = this.slotReadyTimes[i].length; j < k; j++)
					this.slotReadyTimes[i][j] = GameCanvas.currentTime;
			}
		} else {
			i = 0;
			for (int j2 = this.slotCodes.length; i < j2; i++) {
				j = 0;
				for (int k2 = this.slotCodes[i].length; j < k2; j++) {
					k = j;
					String slot = this.slotCodes[i][k];
					String code = ImageUtil.splitField(slot, 0);
					String index = ImageUtil.splitField(slot, 1);
					if (code.equals("0")) {
						if (skillCooldownTimes != null) {
							int idx = indexOfSkill(index);
							if (idx >= 0) {
								this.slotReadyTimes[i][j] = skillCooldownTimes[idx];
							}

						} else {
							this.slotReadyTimes[i][j] = GameCanvas.currentTime;
						}
					} else if (code.equals("1")) {
						if (itemCooldownTimes != null) {
							int idx = indexOfItem(index);
							if (idx >= 0) {
								this.slotReadyTimes[i][j] = itemCooldownTimes[idx];
							}
						} else {
							this.slotReadyTimes[i][j] = GameCanvas.currentTime;
						}
					} else {
						this.slotReadyTimes[i][j] = GameCanvas.currentTime;
					}
				}
			}
		}
	}

	/**
	 * Action 60 + spell. Spells 0 and 1 get 20 s, spell 2 gets 5 s, and ready == false makes the
	 * slot ready now.
	 */
	public final void setCooldowns(byte spell, boolean ready) {
		int i = 0;
		for (int len = this.slotCodes.length; i < len; i++) {
			int j = 0;
			for (int len1 = 9; j < len1; j++) {
				if ((ImageUtil.splitField(this.slotCodes[i][j], 0)
						.equals("2"))) {
					int spellId = Short.parseShort(ImageUtil.splitField(
							this.slotCodes[i][j], 1));
					if (spellId == spell + 60) {
						switch (spell) {
							case 0:
							case 1:
								this.slotReadyTimes[i][j] = (GameCanvas.currentTime + 20000L);
								break;
							case 2:
								this.slotReadyTimes[i][j] = (GameCanvas.currentTime + 5000L);
						}

						if (!ready)
							this.slotReadyTimes[i][j] = GameCanvas.currentTime;
					}
				}
			}
		}
	}

	/**
	 * True only for actions 60, 61 and 62.
	 */
	private static boolean isTimedAction(short id) {
		if ((id != 60) && (id != 60) && (id != 61) && (id != 62)) {
			return false;
		}
		return true;
	}

	/**
	 * Always writes page 0 slot 4 with the first four fields, so any ":x" marker is dropped.
	 */
	public final void setSlot(byte x2, byte y2, String slot) {
		String code = ImageUtil.splitField(slot, 0);
		String codeStr = ImageUtil.splitField(slot, 1);
		String skillIndex = ImageUtil.splitField(slot, 2);
		String skillName = ImageUtil.splitField(slot, 3);
		this.slotCodes[0][4] = (code + ':' + codeStr + ':' + skillIndex + ':' + skillName);
		Game.instance.rebuildSlots();
	}
}
