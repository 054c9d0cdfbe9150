/*
 * Draws numbered game items and framed UI panels from sprite sheets and keeps the static image
 * data those drawings read. Subclasses supply shape drawing and the items numbered 800 and up.
 * Item numbers below 800 are looked up in a byte map read from /uiId.dat, which points to a sheet
 * slot and frame. loadResources must run before drawItem, getWidth or getHeight. It reads the map
 * once, fills the pack through loadPak and then builds the sheet set for GameScreen.loadFlag;
 * loadUiImages fills the slots drawFrameBorder reads. The rest are stateless helpers: cached
 * gradient images, clipped transformed image drawing, pack lookup by name, colon-separated field
 * editing, string replacement and reading characters stored as bit-inverted UTF-8.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;
import main.MainMidlet;

/**
 * Subclasses implement the six abstract methods; the final methods here route item numbers and
 * shapes to them or to the shared static sheets.
 */
public abstract class SpriteRenderer {
    /**
     * Two bytes per item number below 800: byte 2*i is the slot in sprites and byte 2*i+1 is the
     * frame passed to drawFrame. It is null until the first loadResources.
     */
    private static byte[] spriteMap;
    /**
     * Length used when each loader sizes sprites; the first loadResources replaces 39 with the
     * first int in /uiId.dat.
     */
    private static int spriteCount = 39;
    /**
     * Parallel to packNames: entry i holds the decoded bytes of the pack entry named packNames[i].
     * loadPak fills both and releaseResources clears both.
     */
    public static byte[][] packData;
    protected static String[] packNames;
    /**
     * Rebuilt by each sheet loader at length spriteCount; slots a loader skips, or whose image
     * fails to load, stay null.
     */
    private static SpriteSheet[] sprites = null;
    public static Hashtable imageTable = new Hashtable();
    /**
     * Eight sheets from loadUiImages; drawFrameBorder reads slots 2 to 7, three per border style.
     */
    public static SpriteSheet[] uiSprites = null;
    public static Image chestImage = null;
    public static SpriteSheet[] extraSprites = null;
    /**
     * Nineteen slots, filled by loadUiImages only when touch controls are on.
     */
    public static SpriteSheet[] ballSprites = new SpriteSheet[19];
    public static SpriteSheet spareSprite;
    /** Background of the map loading screen when loadFlag is 2 (/loadbg.png). */
    public static ImageHolder loadingBackground;
    /**
     * Created on the first cacheImage call, so it is null until then.
     */
    public static Hashtable namedSprites;
    /**
     * Overwritten as a side effect of each drawImageTransformed call and each non-zero
     * drawImageWithTransform call.
     */
    public static DirectGraphics directGraphics = null;
    public static int pendingFlag = 0;

    public static int FLIP_HORIZONTAL;
    public static int FLIP_VERTICAL;
    public static int ROTATE_90;
    public static int ROTATE_180;
    public static int ROTATE_270;
    public static int MIRROR_ROTATE_90;
    public static int FLIP_VERTICAL_ROTATE_90;

    static {
        FLIP_HORIZONTAL = DirectGraphics.FLIP_HORIZONTAL;
        FLIP_VERTICAL = DirectGraphics.FLIP_VERTICAL;
        ROTATE_90 = DirectGraphics.ROTATE_90;
        ROTATE_180 = DirectGraphics.ROTATE_180;
        ROTATE_270 = DirectGraphics.ROTATE_270;
        MIRROR_ROTATE_90 = 8282;
        FLIP_VERTICAL_ROTATE_90 = 16474;
    }

    /**
     * drawItem calls this for item numbers of 800 and up with 800 subtracted, so item 850 arrives
     * here as 50.
     */
    public abstract void drawSprite(Graphics g, int index, int x, int y, int transform);

    /**
     * getWidth calls this with 800 subtracted; getItemHeight below is reached the same way from
     * getHeight.
     */
    public abstract int getItemWidth(int index);

    public abstract int getItemHeight(int index);

    /**
     * Reached only through drawShape. The two size methods below are reached only through
     * getShapeWidth and getShapeHeight.
     */
    public abstract void paintShape(Graphics g, short[] shape, int x, int y, int width, int height, int flags);

    public abstract int shapeWidth(short[] shape);

    public abstract int shapeHeight(short[] shape);

    /**
     * Picks a drawing path by range. Items 1 to 4 first get a theme shift. Then 10000 to 10009
     * draw nothing, 10020 draws an outline, other values of 10000 and up draw sheet 8, values
     * below 800 use spriteMap, and the rest go to drawSprite or to built-in shapes. Requires
     * loadResources to have run.
     */
    public final void drawItem(Graphics g, int index, int x, int y, int transform) {
        byte theme;
        // A theme above 3 counts as theme 0, so no shift is applied for it.
        if ((theme = Drawing.themeIndex) > 3) {
            theme = 0;
        }
        // items 1..4 have a variant per theme
        if (index > 0 && index < 5 && theme > 0) {
            // The shift is 161 plus four per theme above the first. Theme 2 turns item 3 into 3 +
            // 161 + 4 = 168; theme 1 turns it into 164.
            index += 161 + (theme - 1 << 2);
        }
        if (index >= 10000 && index < 10010) {
            return;
        }
        // getWidth and getHeight return 16 for any number of 10000 or more, so this draws a 16 by
        // 16 outline.
        if (index == 10020) {
            g.setColor(65535);
            g.drawRect(x, y, getWidth(index), getHeight(index));
            return;
        }
        // Every number of 10000 or more that reaches here draws frame 0 of sheet 8 with the
        // caller's transform.
        if (index >= 10010) {
            sprites[8].drawFrame(g, x, y, 0, transform);
        } else if (index < 800) {
            // In the loading modes every item number below 800 uses the caller's transform. The
            // fixed transforms below apply only when loadFlag is 0.
            if (GameScreen.loadFlag != 0) {
                // Item 7, for example, takes its sheet from spriteMap[14] and its frame from
                // spriteMap[15].
                sprites[spriteMap[index << 1]].drawFrame(g, x, y, spriteMap[(index << 1) + 1], transform);
                return;
            }
            // With loadFlag 0, items 7, 10, 28 and 29 ignore the transform argument and each use
            // the fixed transform shown in its branch.
            if (index == 7) {
                sprites[spriteMap[index << 1]].drawFrame(g, x, y, spriteMap[(index << 1) + 1], ROTATE_270);
                return;
            }
            if (index == 10) {
                sprites[spriteMap[index << 1]].drawFrame(g, x, y, spriteMap[(index << 1) + 1], 0);
                return;
            }
            if (index == 28) {
                sprites[spriteMap[index << 1]].drawFrame(g, x, y, spriteMap[(index << 1) + 1], FLIP_VERTICAL);
                return;
            }
            if (index == 29) {
                sprites[spriteMap[index << 1]].drawFrame(g, x, y, spriteMap[(index << 1) + 1], ROTATE_90);
                return;
            }
            sprites[spriteMap[index << 1]].drawFrame(g, x, y, spriteMap[(index << 1) + 1], transform);
        } else {
            // In the loading modes no built-in shape is drawn; every number of 800 or more goes to
            // the subclass.
            if (GameScreen.loadFlag != 0) {
                drawSprite(g, index - 800, x, y, transform);
                return;
            }
            // Items 846 to 849 fill a 30 by 17 ellipse at (x + 5, y + 5) and differ only in color.
            if (index - 800 == 46) {
                g.setColor(13194751);
                g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                return;
            }
            if (index - 800 == 47) {
                g.setColor(16743315);
                g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                return;
            }
            if (index - 800 == 48) {
                g.setColor(4883711);
                g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                return;
            }
            if (index - 800 == 49) {
                g.setColor(572415);
                g.fillArc(x + 5, y + 5, 30, 17, 0, 360);
                return;
            }
            // Items 854 to 857 draw a mark twice in black, one pixel up and one pixel up and
            // right, then once in color at (x, y), which leaves a dark edge. Anchor 20 is TOP |
            // LEFT.
            if (index - 800 == 54) {
                g.setColor(0);
                g.drawString("！", x + 1, y - 1, 20);
                g.drawString("！", x, y - 1, 20);
                g.setColor(7638395);
                g.drawString("！", x, y, 20);
                return;
            }
            if (index - 800 == 55) {
                g.setColor(0);
                g.drawString("！", x + 1, y - 1, 20);
                g.drawString("！", x, y - 1, 20);
                g.setColor(16761856);
                g.drawString("！", x, y, 20);
                return;
            }
            if (index - 800 == 56) {
                g.setColor(0);
                g.drawString("？", x + 1, y - 1, 20);
                g.drawString("？", x, y - 1, 20);
                g.setColor(7638395);
                g.drawString("？", x, y, 20);
                return;
            }
            if (index - 800 == 57) {
                g.setColor(0);
                g.drawString("？", x + 1, y - 1, 20);
                g.drawString("？", x, y - 1, 20);
                g.setColor(16761856);
                g.drawString("？", x, y, 20);
                return;
            }
            // Numbers of 800 and up with no built-in shape reach the subclass with 800 subtracted.
            drawSprite(g, index - 800, x, y, transform);
        }
    }

    /**
     * Passes straight to paintShape; getShapeWidth and getShapeHeight below do the same for the
     * two size methods.
     */
    public final void drawShape(Graphics g, short[] shape, int x, int y, int width, int height, int flags) {
        paintShape(g, shape, x, y, width, height, flags);
    }

    public final int getShapeWidth(short[] shape) {
        return shapeWidth(shape);
    }

    public final int getShapeHeight(short[] shape) {
        return shapeHeight(shape);
    }

    /**
     * Returns 16 for any number of 10000 or more, the mapped sheet's tileWidth below 800, and
     * getItemWidth(index - 800) otherwise. The theme shift drawItem applies to items 1 to 4 is not
     * applied here, so those sizes come from the unshifted item's sheet.
     */
    public final int getWidth(int index) {
        if (index >= 10000) {
            return 16;
        }
        if (index >= 10010) {
            return sprites[8].tileWidth;
        }
        if (index < 800) {
            return sprites[spriteMap[index << 1]].tileWidth;
        }
        return getItemWidth(index - 800);
    }

    /**
     * Same ranges as getWidth, using tileHeight and getItemHeight.
     */
    public final int getHeight(int index) {
        if (index >= 10000) {
            return 16;
        }
        if (index >= 10010) {
            return sprites[8].tileHeight;
        }
        if (index < 800) {
            return sprites[spriteMap[index << 1]].tileHeight;
        }
        return getItemHeight(index - 800);
    }

    /**
     * Loads the pack file /pakName.pak, then the sheet set for the current GameScreen.loadFlag.
     * All sheet loaders replace the sprites array, so a second call discards the earlier sheets.
     */
    public static void loadResources(String pakName) {
        // The map is read only on the first call; later calls reload only the pack and the sheets.
        if (spriteMap == null) {
            InputStream resource = MainMidlet.instance.getClass().getResourceAsStream("/uiId.dat");
            DataInputStream data = new DataInputStream(resource);
            try {
                // File layout: an int sheet count, an int map length, then that many bytes. An
                // IOException is printed and leaves the map partly filled.
                spriteCount = data.readInt();
                int length;
                spriteMap = new byte[length = data.readInt()];
                int i = 0;
                while (i < length) {
                    spriteMap[i] = data.readByte();
                    ++i;
                }
                resource.close();
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The pack is read before the sheets are built.
        SpriteRenderer.loadPak(pakName);
        // Flag 0 and flag 1 each have their own set. Any other flag picks the touch or keypad set
        // from Config.touchEnabled.
        if (GameScreen.loadFlag == 0) {
            SpriteRenderer.loadPhase0Sprites();
        } else if (GameScreen.loadFlag == 1) {
            SpriteRenderer.loadPhase1Sprites();
        } else if (Config.touchEnabled) {
            SpriteRenderer.loadTouchSprites();
        } else {
            SpriteRenderer.loadKeypadSprites();
        }
    }

    /**
     * Builds the flag 1 set. It skips slots 2, 6, 22, 23, 26, 27, 30, 31, 35 and 36, and gives
     * eleven named slots a pair of numbers in the SpriteSheet constructor.
     */
    private static void loadPhase1Sprites() {
        sprites = new SpriteSheet[spriteCount];
        int i = 0;
        while (i < spriteCount) {
            // Skipped slots stay null; a failed load is printed and leaves that one slot null, and
            // the loop goes on.
            if (i != 2 && i != 6 && i != 22 && i != 23 && i != 26 && i != 27 && i != 30 && i != 31 && i != 35 && i != 36) {
                try {
                    if (i == 0) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 6, 9);
                    } else if (i == 7) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 5, 7);
                    } else if (i == 16) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 18, 11);
                    } else if (i == 20) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 15, 14);
                    } else if (i == 11) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 8, 18);
                    } else if (i == 17) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else if (i == 18) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 12, 12);
                    } else if (i == 33) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 13, 15);
                    } else if (i == 34) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else if (i == 37) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 12, 12);
                    } else if (i == 38) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 12, 12);
                    } else {
                        // Every slot not listed above uses the constructor that takes only a name.
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ++i;
        }
    }

    /**
     * Does nothing when loadFlag is 0. Otherwise it rebuilds uiSprites from /ui/ images and, for
     * touch controls, reloads all ball sheets.
     */
    public static void loadUiImages() {
        if (GameScreen.loadFlag != 0) {
            // The chest image loads only for flag 2; otherwise chestImage keeps its earlier value.
            if (GameScreen.loadFlag == 2) {
                chestImage = DataLoader.loadImage("/chest.png");
            }
            // The array is replaced before loading, so a failure partway leaves the later slots
            // null.
            uiSprites = null;
            uiSprites = new SpriteSheet[8];
            int i = 0;
            try {
                while (i < 8) {
                    // Slot 1 is left null when loadFlag is 1.
                    if (i != 1 || GameScreen.loadFlag != 1) {
                        if (Drawing.themeIndex <= 3) {
                            // Theme 2, slot 5 reads /ui/25.png; themes 0 to 3 each use their own
                            // ten-number block.
                            uiSprites[i] = new SpriteSheet(Image.createImage("/ui/" + (Drawing.themeIndex * 10 + i) + ".png"));
                        } else {
                            // Themes above 3 fall back to images 10 to 17.
                            uiSprites[i] = new SpriteSheet(Image.createImage("/ui/" + (i + 10) + ".png"));
                        }
                    }
                    ++i;
                }
                // Ball sheets load only with touch controls; otherwise earlier ones are kept.
                if (!Config.touchEnabled) return;
                // Reads /ball0.png through /ball18.png into the 19 slots.
                int ball = 0;
                while (ball < ballSprites.length) {
                    SpriteRenderer.ballSprites[ball] = new SpriteSheet(Image.createImage("/ball" + ball + ".png"));
                    ++ball;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Same skipped slots as loadKeypadSprites, but sheets 17, 18, 20 and 34 to 38 get 32 and 32 in
     * place of the keypad numbers.
     */
    private static void loadTouchSprites() {
        sprites = new SpriteSheet[spriteCount];
        int i = 0;
        while (i < spriteCount) {
            // Slots 35 and 36 load here, unlike in loadPhase1Sprites.
            if (i != 2 && i != 6 && i != 22 && i != 23 && i != 26 && i != 27 && i != 30 && i != 31) {
                try {
                    if (i == 0) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 6, 9);
                    } else if (i == 7) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 5, 7);
                    } else if (i == 16) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 18, 11);
                    } else if (i == 20) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else if (i == 11) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 8, 18);
                    } else if (i == 17) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else if (i == 18) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else if (i == 33) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 13, 15);
                    } else if (i == 34) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else if (i == 35) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else if (i == 36) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else if (i == 37) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else if (i == 38) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 32, 32);
                    } else {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ++i;
        }
    }

    /**
     * Used when the flag is neither 0 nor 1 and touch controls are off. It gives the same slots as
     * loadTouchSprites their smaller keypad numbers.
     */
    private static void loadKeypadSprites() {
        sprites = new SpriteSheet[spriteCount];
        int i = 0;
        while (i < spriteCount) {
            if (i != 2 && i != 6 && i != 22 && i != 23 && i != 26 && i != 27 && i != 30 && i != 31) {
                try {
                    if (i == 0) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 6, 9);
                    } else if (i == 7) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 5, 7);
                    } else if (i == 16) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 18, 11);
                    } else if (i == 20) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 15, 14);
                    } else if (i == 11) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 8, 18);
                    } else if (i == 17) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else if (i == 18) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 12, 12);
                    } else if (i == 33) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 13, 15);
                    } else if (i == 34) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else if (i == 35) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else if (i == 36) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else if (i == 37) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 12, 12);
                    } else if (i == 38) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 12, 12);
                    } else {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ++i;
        }
    }

    /**
     * Builds the flag 0 set. Only slots up to 19 load, without 2, 6, 9 and 13; every higher slot
     * stays null. Its numbered slots differ from the other sets: here 14, 15, 17, 18 and 19 get
     * the pairs.
     */
    private static void loadPhase0Sprites() {
        sprites = new SpriteSheet[spriteCount];
        int i = 0;
        while (i < spriteCount) {
            if (i != 2 && i != 6 && i != 9 && i != 13 && i <= 19) {
                try {
                    if (i == 0) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 6, 9);
                    } else if (i == 7) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 5, 7);
                    } else if (i == 11) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 8, 18);
                    } else if (i == 14) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else if (i == 15) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 12, 12);
                    } else if (i == 17) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 15, 14);
                    } else if (i == 18) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 13, 15);
                    } else if (i == 19) {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png", 16, 16);
                    } else {
                        sprites[i] = new SpriteSheet(String.valueOf(i) + ".png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ++i;
        }
    }

    /**
     * Fills the rectangle with a gradient by tiling a cached strip 4 pixels thick. Directions 0
     * and 1 tile vertical strips across; directions 2 and 3 tile rotated strips downward. Any
     * other direction draws nothing.
     */
    public static void drawTiledPattern(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int direction) {
        Image image = null;
        switch (direction) {
            case 0:
            case 1:
                // The strip is 4 wide and as tall as the area.
                image = SpriteRenderer.getGradient(4, height, fromColor, toColor, direction);
                break;
            case 2:
            case 3:
                // The strip is built as long as the area is wide, then turned a quarter on screen
                // so it lies across the area.
                image = SpriteRenderer.getGradient(4, width, fromColor, toColor, direction);
                break;
            default:
                break;
        }
        if (image != null) {
            // The caller's clip is saved because clipRect only narrows it. It is restored after
            // tiling.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(x, y, width, height);
            switch (direction) {
                case 0:
                case 1:
                    // repeat the 4 pixel wide strip across the area
                    for (int i = 0; i < width / 4 + 1; i++) {
                        g.drawImage(image, x + (i << 2), y, 0);
                    }
                    break;
                case 2:
                case 3:
                    for (int i = 0; i < height / 4 + 1; i++) {
                        // After the turn each strip covers width by 4 pixels. drawImageTransformed
                        // swaps the clip's sides for this turn.
                        SpriteRenderer.drawImageTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), ROTATE_90, x, y + (i << 2), 20);
                    }
                    break;
                default:
                    break;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Returns a gradient image from the "UI" group of ResourceCache, creating and storing it on a
     * miss. Equal arguments give the same cached image.
     */
    public static Image getGradient(int width, int height, int fromColor, int toColor, int direction) {
        StringBuffer key = new StringBuffer("ui");
        // The key is "ui" followed by the five values with no separators.
        key.append(width).append(height).append(fromColor).append(toColor).append(direction);
        CacheEntry entry = ResourceCache.getEntry("UI", key.toString());
        if (entry == null) {
            Image image = SpriteRenderer.createGradient(width, height, fromColor, toColor, direction);
            entry = new CacheEntry(image);
            ResourceCache.putCache("UI", key.toString(), entry);
        }
        return (Image) entry.value;
    }

    /**
     * Builds an ARGB image: directions 0 and 2 blend from fromColor at the top toward toColor at
     * the bottom; directions 1 and 3 blend from fromColor at both edges toward toColor in the
     * middle. Returns null for a zero or negative size; any other direction leaves every pixel 0.
     */
    private static Image createGradient(int width, int height, int fromColor, int toColor, int direction) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        // The unsigned shift keeps alpha in 0 to 255 even when the top bit of the color is set.
        int startAlpha = fromColor >>> 24;
        int startRed = fromColor >> 16 & 255;
        int startGreen = fromColor >> 8 & 255;
        int startBlue = fromColor & 255;
        int endAlpha = toColor >>> 24;
        int endRed = toColor >> 16 & 255;
        int endGreen = toColor >> 8 & 255;
        int endBlue = toColor & 255;
        if (direction == 0 || direction == 2) {
            // one gradient from the first row to the last
            int row = 0;
            while (row < height) {
                // Each row takes row/height of the way between the colors, so the last row stops
                // short of toColor. For height 4 and red from 0 to 200, rows get 0, 50, 100 and
                // 150.
                int alpha = (endAlpha - startAlpha) * row / height + startAlpha;
                if (alpha > 255) {
                    alpha = 255;
                } else if (alpha < 0) {
                    alpha = 0;
                }
                int red = (endRed - startRed) * row / height + startRed;
                if (red > 255) {
                    red = 255;
                } else if (red < 0) {
                    red = 0;
                }
                int green = (endGreen - startGreen) * row / height + startGreen;
                if (green > 255) {
                    green = 255;
                } else if (green < 0) {
                    green = 0;
                }
                int blue = (endBlue - startBlue) * row / height + startBlue;
                if (blue > 255) {
                    blue = 255;
                } else if (red < 0) {
                    blue = 0;
                }
                // Each row is filled with one color.
                int i = row * width;
                while (i < row * width + width) {
                    pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
                    ++i;
                }
                ++row;
            }
        } else if (direction == 1 || direction == 3) {
            // A one-row strip has no middle, so it is filled with fromColor alone.
            if (height == 1) {
                int i = 0;
                while (i < width) {
                    pixels[i] = fromColor;
                    ++i;
                }
            } else {
                // gradient towards the middle, mirrored into the lower half
                int half = height >> 1;
                int row = 0;
                while (row < half) {
                    // The ramp runs over half the height: for height 6, rows 0, 1 and 2 get 0, 1/3
                    // and 2/3 of the way.
                    int alpha = (endAlpha - startAlpha) * row / half + startAlpha;
                    if (alpha > 255) {
                        alpha = 255;
                    } else if (alpha < 0) {
                        alpha = 0;
                    }
                    int red = (endRed - startRed) * row / half + startRed;
                    if (red > 255) {
                        red = 255;
                    } else if (red < 0) {
                        red = 0;
                    }
                    int green = (endGreen - startGreen) * row / half + startGreen;
                    if (green > 255) {
                        green = 255;
                    } else if (green < 0) {
                        green = 0;
                    }
                    int blue = (endBlue - startBlue) * row / half + startBlue;
                    if (blue > 255) {
                        blue = 255;
                    } else if (red < 0) {
                        blue = 0;
                    }
                    int i = row * width;
                    while (i < row * width + width) {
                        pixels[i] = alpha << 24 | red << 16 | green << 8 | blue;
                        // Index i maps to height*width - 1 - i, so row r is copied to row
                        // height-1-r in reverse column order. Since each row is one color the
                        // reversal does not show. With width 4 and height 6, index 0 goes to 23.
                        pixels[height * width - 1 - i] = pixels[i];
                        ++i;
                    }
                    ++row;
                }
                // With odd height the middle row is not written by the loop. For height 5, half is
                // 2, rows 0 and 1 fill rows 4 and 3, and row 2 copies row 1.
                if ((height & 1) != 0) {
                    int i = 0;
                    while (i < width) {
                        pixels[half * width + i] = pixels[(half - 1) * width + i];
                        ++i;
                    }
                }
            }
        }
        // processAlpha is true, so the alpha channel is kept.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Draws one of three panel frames: style 0 or 3 uses theme colors with item 4 on the corners,
     * style 1 draws a form with title and soft-key bars, style 2 uses fixed colors with item 5 on
     * the corners. Any other style draws nothing.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
        switch (style) {
            case 0:
            case 3: {
                // The outer rectangle and the one inset by 2 use theme color 8; the one inset by 1
                // between them uses color 9.
                g.setColor(Drawing.themeColors[Drawing.themeIndex][8]);
                g.drawRect(x, y, width, height);
                g.drawRect(x + 2, y + 2, width - 4, height - 4);
                g.setColor(Drawing.themeColors[Drawing.themeIndex][9]);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
                // Item 4 goes through drawItem, so its corner pieces follow the theme shift. The
                // four calls use flips and a half turn so that each corner mirrors the top-left
                // one.
                this.drawItem(g, 4, x - 3, y - 3, 0);
                this.drawItem(g, 4, x - 3, y + 3 + height - this.getHeight(4) + 1, FLIP_VERTICAL);
                this.drawItem(g, 4, x + 3 + width - this.getWidth(4) + 1, y - 3, FLIP_HORIZONTAL);
                this.drawItem(g, 4, x + 3 + width - this.getWidth(4) + 1, y + 3 + height - this.getHeight(4) + 1, ROTATE_180);
                break;
            }
            case 1: {
                g.setColor(Drawing.themeColors[Drawing.themeIndex][2]);
                // The top band's height adds y itself, and the bottom band below is placed by
                // height alone, so the layout treats width and height as the far edges of a frame
                // that starts at the origin.
                g.fillRect(x, y, width, y + 5 + FormPage.titleHeight + 4);
                g.fillRect(x, height - (5 + FormPage.softKeyHeight) - 4, width, 5 + FormPage.softKeyHeight + 4);
                // The side strips are 5 wide and span the height minus twice the space above the
                // title bar.
                g.fillRect(x, y + 5 + FormPage.titleHeight, 5, height - (5 + FormPage.titleHeight << 1));
                g.fillRect(width - 5, y + 5 + FormPage.titleHeight, 5, height - (5 + FormPage.titleHeight << 1));
                int innerX = x + 5;
                int innerY = y + 5;
                int innerWidth = width - 10;
                int row = 0;
                // Title bar gradient from theme color 19 to 20 over titleHeight rows. The first
                // and last rows are inset 2 pixels and the second and next-to-last rows 1 pixel,
                // which rounds the corners.
                while (row < FormPage.titleHeight) {
                    g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][19], Drawing.themeColors[Drawing.themeIndex][20], row, FormPage.titleHeight));
                    if (row == 0 || row == FormPage.titleHeight - 1) {
                        g.fillRect(innerX + 2, innerY + row, innerWidth - 4, 1);
                    } else if (row == 1 || row == FormPage.titleHeight - 2) {
                        g.fillRect(innerX + 1, innerY + row, innerWidth - 2, 1);
                    } else {
                        g.fillRect(innerX, innerY + row, innerWidth, 1);
                    }
                    ++row;
                }
                g.setColor(Drawing.themeColors[Drawing.themeIndex][21]);
                row = 0;
                // Horizontal lines every 7 pixels, starting 4 below the bar's top. With
                // titleHeight 20, (20 - 8) / 7 = 1, so lines are drawn at innerY + 4 and innerY +
                // 11.
                while (row <= (FormPage.titleHeight - 8) / 7) {
                    g.drawLine(innerX, innerY + 4 + row * 7, innerX + width - 10 - 1, innerY + 4 + row * 7);
                    ++row;
                }
                row = 0;
                // Vertical lines every 8 pixels from x + 4; (width - 8) / 8 of them.
                while (row < (width - 8) / 8) {
                    g.drawLine(x + 4 + row * 8, innerY, x + 4 + row * 8, innerY + FormPage.titleHeight - 1);
                    ++row;
                }
                g.setColor(Drawing.themeColors[Drawing.themeIndex][22]);
                // Double outline of the title bar, then of the body area below it.
                g.drawRoundRect(innerX, innerY, width - 11, FormPage.titleHeight - 1, 5, 5);
                g.drawRect(x + 6, y + 6, width - 13, FormPage.titleHeight - 3);
                g.drawRoundRect(innerX, innerY + FormPage.titleHeight + 2, innerWidth - 1, height - (5 + FormPage.titleHeight + 2 << 1) - 1, 5, 5);
                g.drawRect(innerX + 1, innerY + FormPage.titleHeight + 2 + 1, innerWidth - 3, height - (5 + FormPage.titleHeight + 2 << 1) - 3);
                int barX = innerX;
                // The soft-key bar sits 5 + softKeyHeight above height and is shaded with the same
                // rounding as the title bar.
                int barY = height - (5 + FormPage.softKeyHeight);
                row = 0;
                while (row < FormPage.softKeyHeight) {
                    g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][19], Drawing.themeColors[Drawing.themeIndex][20], row, FormPage.softKeyHeight));
                    if (row == 0 || row == FormPage.softKeyHeight - 1) {
                        g.fillRect(innerX + 2, barY + row, innerWidth - 4, 1);
                    } else if (row == 1 || row == FormPage.softKeyHeight - 2) {
                        g.fillRect(innerX + 1, barY + row, innerWidth - 2, 1);
                    } else {
                        g.fillRect(innerX, barY + row, innerWidth, 1);
                    }
                    ++row;
                }
                g.setColor(Drawing.themeColors[Drawing.themeIndex][22]);
                g.drawRoundRect(barX, barY, width - 11, FormPage.softKeyHeight - 1, 5, 5);
                g.drawRect(x + 6, barY + 1, width - 13, FormPage.softKeyHeight - 3);
                g.setColor(Drawing.themeColors[Drawing.themeIndex][22]);
                // Final double outline around the whole panel.
                g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 5, 5);
                g.drawRect(x + 2, y + 2, width - 5, height - 5);
                break;
            }
            case 2: {
                // Two black rectangles with fixed-color bevel lines between them: a light top,
                // mid-tone sides and a dark bottom edge.
                g.setColor(0);
                g.drawRect(x, y, width, height);
                g.drawRect(x + 2, y + 2, width - 4, height - 4);
                g.setColor(16764244);
                g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
                g.setColor(14523953);
                g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
                g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
                g.setColor(11228160);
                g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
                // Item 5 corners, placed flush with the frame rather than 3 pixels outside it as
                // in style 0.
                this.drawItem(g, 5, x, y, 0);
                this.drawItem(g, 5, x, y + height - this.getHeight(5) + 1, FLIP_VERTICAL);
                this.drawItem(g, 5, x + width - this.getWidth(5) + 1, y, FLIP_HORIZONTAL);
                this.drawItem(g, 5, x + width - this.getWidth(5) + 1, y + height - this.getHeight(5) + 1, ROTATE_180);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws value as up to three digits spaced 4 pixels apart, where digit d is item 16 + d and
     * leading zeros are left out. A number without a hundreds digit starts 4 pixels further left.
     * Only values 0 to 999 give one item per digit.
     */
    public final void drawNumber(Graphics g, int value, int x, int y) {
        byte[] digits = new byte[3];
        // Example 305: digits 3, 0 and 5.
        digits[0] = (byte) (value / 100);
        digits[1] = (byte) (value % 100 / 10);
        digits[2] = (byte) (value % 10);
        int i = 0;
        while (i < 3) {
            // Both branches give 16 + digit; 0 becomes item 16 and 5 becomes item 21.
            if (digits[i] == 0) {
                digits[i] = 16;
            } else {
                digits[i] = (byte) (digits[i] + 16);
            }
            ++i;
        }
        // A value with a hundreds digit draws it at x. Otherwise x moves left by 4, so the tens
        // and ones land 4 pixels further left.
        if (digits[0] > 16) {
            this.drawItem(g, digits[0], x, y, 0);
        } else {
            x -= 4;
        }
        // The tens digit is drawn if it or the hundreds digit is not 0, so 305 shows its middle 0
        // and 42 shows no leading 0. For 7 only item 23 is drawn, at the original x.
        if (digits[0] > 16 || digits[1] > 16) {
            this.drawItem(g, digits[1], x + 4, y, 0);
        }
        this.drawItem(g, digits[2], x + 8, y, 0);
    }

    /**
     * Draws items 17 to 25, the digits 1 to 9 in drawNumber's numbering, in a row spaced by
     * spacing, starting at x + 1.
     */
    public final void drawSequence(Graphics g, int x, int y, int spacing) {
        int i = 0;
        while (i < 9) {
            this.drawItem(g, i + 17, x + spacing * i + 1, y, 0);
            ++i;
        }
    }

    /** Reads one UTF-8 character whose bytes are stored inverted. */
    public static int readUtfChar(InputStream stream) {
        // Returns the character as an int, or -1 at end of stream or on any malformed or truncated
        // sequence. Callers cannot tell the two apart.
        try {
            int first = stream.read();
            if (first == -1) {
                return first;
            }
            // Inverting all eight bits restores the UTF-8 lead byte: a stored 0xBE becomes 0x41,
            // the character A.
            int lead = (first ^ 255) & 255;
            char result;
            // The top four bits choose the length. 0 to 7 is one byte, 12 and 13 two bytes, 14
            // three bytes. Continuation bytes (8 to 11) and four-byte leads (15) are rejected.
            switch (lead >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    result = (char) lead;
                    break;
                }
                case 12:
                case 13: {
                    // If the stream ends here, read returns -1 and -1 ^ 255 fails the 10xxxxxx
                    // check, so a truncated character also yields -1.
                    int second = stream.read() ^ 255;
                    if ((second & 192) != 128) {
                        throw new UTFDataFormatException();
                    }
                    result = (char) ((lead & 31) << 6 | second & 63);
                    break;
                }
                case 14: {
                    int second = stream.read() ^ 255;
                    int third = stream.read() ^ 255;
                    if ((second & 192) == 128 && (third & 192) == 128) {
                        // Three-byte forms give 16 bits, which fit in a char.
                        result = (char) ((lead & 15) << 12 | (second & 63) << 6 | third & 63);
                        break;
                    }
                    throw new UTFDataFormatException();
                }
                default: {
                    throw new UTFDataFormatException();
                }
            }
            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Replaces occurrences one at a time, rescanning from the start after each one. Text formed by
     * a replacement is replaced again: ("aaa", "aa", "a") gives "aa" and then "a". A null argument
     * returns text unchanged.
     */
    public static final String replaceAll(String text, String target, String replacement) {
        if (text != null && target != null && replacement != null) {
            try {
                while (-1 != text.indexOf(target)) {
                    text = text.substring(0, text.indexOf(target)) + replacement + text.substring(text.indexOf(target) + target.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return text;
        }
        return text;
    }

    /**
     * writeUTF writes a two-byte length followed by the modified UTF-8 bytes. Only the bytes after
     * the length end up in the stream.
     */
    public static InputStream toUtfStream(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            data.writeUTF(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // drop the two byte length prefix written by writeUTF
        byte[] body = new byte[bytes.size() - 2];
        System.arraycopy(bytes.toByteArray(), 2, body, 0, body.length);
        return new ByteArrayInputStream(body);
    }

    /**
     * Returns the fieldIndex-th colon-separated field, counting from 0, or "" for null text or an
     * index past the last field. For "a:bc:d" and index 1, b and c are kept and the scan stops at
     * d, giving "bc".
     */
    public static String getField(String text, int fieldIndex) {
        StringBuffer result = new StringBuffer();
        if (text != null) {
            try {
                int separators = 0;
                int length = text.length();
                int i = 0;
                while (i < length) {
                    char c;
                    if ((c = text.charAt(i)) == ':') {
                        ++separators;
                    } else if (fieldIndex == separators - 1) {
                        break;
                    } else if (fieldIndex == separators) {
                        result.append(c);
                    }
                    ++i;
                }
            } catch (Exception e) {
            }
        }
        return result.toString();
    }

    /**
     * Returns text with the fieldIndex-th colon-separated field replaced by value. "a:bc:d", 1,
     * "X" gives "a:X:d". With index 0, "a:b" and "Z" give "Z:b". An index past the last field
     * copies text unchanged; null or empty text gives "".
     */
    public static String setField(String text, int fieldIndex, String value) {
        StringBuffer result = new StringBuffer();
        int replaced = 0;
        if (text != null) {
            try {
                int separators = 0;
                int length = text.length();
                int i = 0;
                while (i < length) {
                    char c;
                    if ((c = text.charAt(i)) == ':') {
                        ++separators;
                    }
                    // Every character of the target field, its leading colon included, is dropped.
                    // The first one emits the colon again (except for field 0) and value, only
                    // once.
                    if (fieldIndex == separators) {
                        if (replaced == 0) {
                            replaced = 1;
                            if (fieldIndex != 0) {
                                result.append(":");
                            }
                            result.append(value);
                        }
                    } else {
                        result.append(c);
                    }
                    ++i;
                }
            } catch (Exception e) {
            }
        }
        return result.toString();
    }

    /**
     * Draws the region (x, y, width, height) of image with its top-left at (destX, destY), after
     * applying transform. The image is placed so the transformed region lands on the destination,
     * and the clip cuts off the rest. A null image draws nothing, but directGraphics is still set
     * and the clip still restored.
     */
    public static void drawImageTransformed(Graphics g, Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The caller's clip is narrowed to the region on screen. Quarter turns swap the region's
        // width and height on screen, so the clip swaps them too. An unknown transform keeps the
        // caller's clip.
        if (transform == 0 || transform == FLIP_HORIZONTAL || transform == FLIP_VERTICAL || transform == ROTATE_180) {
            g.clipRect(destX, destY, width, height);
        } else if (transform == ROTATE_90 || transform == ROTATE_270 || transform == MIRROR_ROTATE_90 || transform == FLIP_VERTICAL_ROTATE_90) {
            g.clipRect(destX, destY, height, width);
        }
        // Side effect: the shared directGraphics field now belongs to this Graphics.
        SpriteRenderer.directGraphics = DirectUtils.getDirectGraphics(g);
        int offsetX = 0;
        int offsetY = 0;
        if (image != null) {
            if (transform == 0) {
                // Shifting the whole image by the region's corner puts the region at the
                // destination.
                g.drawImage(image, destX - x, destY - y, 20);
            } else {
                DirectGraphics direct = DirectUtils.getDirectGraphics(g);
                // A transform that matches no case below is passed on unchanged with zero offsets.
                int manipulation = transform;
                // offset of the source region inside the transformed image
                if (transform == FLIP_HORIZONTAL) {
                    // Example: image 64 wide, region x 16 and width 16. After a horizontal flip
                    // the region starts at 64 - 16 - 16 = 32, so the image is drawn at destX - 32.
                    offsetX = image.getWidth() - x - width;
                    offsetY = y;
                    manipulation = 8192;
                } else if (transform == FLIP_VERTICAL) {
                    offsetX = x;
                    offsetY = image.getHeight() - y - height;
                    manipulation = 16384;
                } else if (transform == ROTATE_90) {
                    // After a quarter turn the region's x offset comes from the source's vertical
                    // position and its y offset from the horizontal one. ROTATE_90 is drawn with
                    // manipulation 270 and ROTATE_270 with 90.
                    offsetX = image.getHeight() - y - height;
                    offsetY = x;
                    manipulation = 270;
                } else if (transform == ROTATE_180) {
                    offsetX = image.getWidth() - x - width;
                    offsetY = image.getHeight() - y - height;
                    manipulation = 180;
                } else if (transform == ROTATE_270) {
                    offsetX = y;
                    offsetY = image.getWidth() - x - width;
                    manipulation = 90;
                } else if (transform == MIRROR_ROTATE_90) {
                    offsetX = image.getHeight() - y - height;
                    offsetY = image.getWidth() - x - width;
                    manipulation = 8282;
                } else if (transform == FLIP_VERTICAL_ROTATE_90) {
                    offsetX = y;
                    offsetY = x;
                    manipulation = 16474;
                }
                direct.drawImage(image, destX - offsetX, destY - offsetY, 20, manipulation);
            }
        }
        // The clip saved on entry is restored here on every path.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the whole image at (destX, destY) with anchor TOP | LEFT. A non-zero transform goes to
     * DirectGraphics unchanged, with none of the remapping drawImageTransformed does.
     */
    public static void drawImageWithTransform(Graphics g, Image image, int x, int y, int transform, int destX, int destY) {
        if (transform == 0) {
            g.drawImage(image, destX, destY, 20);
        } else {
            SpriteRenderer.directGraphics = DirectUtils.getDirectGraphics(g);
            SpriteRenderer.directGraphics.drawImage(image, destX, destY, 20, transform);
        }
    }

    /**
     * Looks the name up in the loaded pack and decodes its bytes into an image. Returns null when
     * the name is absent or after releaseResources: the missing data raises an exception, which is
     * printed.
     */
    public static Image loadImage(String pakName) {
        Image image = null;
        try {
            // Names are matched after lowercasing, so stored names must be lowercase to be found.
            String key = pakName.toLowerCase();
            int i = 0;
            byte[] data;
            while (true) {
                if (i >= SpriteRenderer.packNames.length) {
                    data = null;
                    break;
                }
                if (key.equals(SpriteRenderer.packNames[i])) {
                    data = SpriteRenderer.packData[i];
                    break;
                }
                ++i;
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * After this, loadImage returns null until loadPak runs again.
     */
    public static void releaseResources() {
        SpriteRenderer.packData = null;
        SpriteRenderer.packNames = null;
        System.gc();
    }

    /**
     * Reads /pakName.pak: a short entry count, that many UTF names, then for each entry three
     * little-endian sizes followed by three chunks that mergeChannels decodes. On failure the
     * error is printed and the arrays stay partly filled.
     */
    public static void loadPak(String pakName) {
        try {
            InputStream resource = MainMidlet.instance.getClass().getResourceAsStream("/" + pakName + ".pak");
            DataInputStream data = new DataInputStream(resource);
            int[] sizes = new int[3];
            // readShort is big-endian and signed, unlike the chunk sizes below.
            int count = data.readShort();
            SpriteRenderer.packData = new byte[count][];
            SpriteRenderer.packNames = new String[count];
            int entry = 0;
            while (entry < count) {
                SpriteRenderer.packNames[entry] = data.readUTF();
                ++entry;
            }
            byte[][] chunks = new byte[3][];
            entry = 0;
            while (entry < count) {
                // each entry is stored as three chunks, sizes in little-endian shorts first
                int part = 0;
                while (part < 3) {
                    byte[] header = new byte[2];
                    data.readFully(header);
                    // Low byte first and unsigned, so bytes 0x34 and 0x12 give 0x1234 = 4660; each
                    // chunk can hold up to 65535 bytes.
                    sizes[part] = (header[1] & 255) << 8 | header[0] & 255;
                    ++part;
                }
                part = 0;
                while (part < 3) {
                    chunks[part] = new byte[sizes[part]];
                    // The chunks array is reused for every entry; mergeChannels copies out of it
                    // before the next entry overwrites it.
                    data.readFully(chunks[part]);
                    ++part;
                }
                SpriteRenderer.packData[entry] = SpriteRenderer.mergeChannels(chunks, sizes);
                ++entry;
            }
            data.close();
            resource.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Joins the chunks in the order 0, 2, 1 and undoes the byte encoding. */
    private static byte[] mergeChannels(byte[][] channels, int[] sizes) {
        // Each chunk's length equals its size, so total is the sum of the three sizes.
        int total = 0;
        int i = 0;
        while (i < 3) {
            total += channels[i].length;
            ++i;
        }
        byte[] result = new byte[total];
        i = 0;
        while (i < sizes[0]) {
            // Each byte b becomes 127 - b as a byte: 0 gives 127, 127 gives 0, and -1 gives 128,
            // stored as -128.
            result[i] = (byte) (127 - channels[0][i]);
            ++i;
        }
        i = 0;
        while (i < sizes[2]) {
            result[i + sizes[0]] = (byte) (127 - channels[2][i]);
            ++i;
        }
        i = 0;
        while (i < sizes[1]) {
            result[i + sizes[0] + sizes[2]] = (byte) (127 - channels[1][i]);
            ++i;
        }
        return result;
    }

    /**
     * Stores the image as a SpriteSheet under the given name, replacing any earlier sheet with
     * that name.
     */
    public static void cacheImage(String pakName, Image image) {
        if (SpriteRenderer.namedSprites == null) {
            SpriteRenderer.namedSprites = new Hashtable();
        }
        SpriteRenderer.namedSprites.put(pakName, new SpriteSheet(image));
    }

    /**
     * Draws a border from three uiSprites sheets starting at 2 + 3 * style: corner, top and bottom
     * piece, side piece. Style 0 uses slots 2 to 4 and style 1 uses 5 to 7. Nothing is drawn
     * before loadUiImages has filled uiSprites.
     */
    public static void drawFrameBorder(Graphics g, int x, int y, int width, int height, int style) {
        if (SpriteRenderer.uiSprites == null) {
        } else {
            // One corner sheet drawn four times: flipped at top-left, plain at top-right,
            // half-turned at bottom-left, flipped vertically at bottom-right. The right corners
            // start 11 in from the right edge and the bottom ones 8 up from the bottom.
            SpriteRenderer.uiSprites[2 + style * 3].drawFrame(g, x, y, 0, FLIP_HORIZONTAL);
            SpriteRenderer.uiSprites[2 + style * 3].drawFrame(g, x + width - 11, y, 0, 0);
            SpriteRenderer.uiSprites[2 + style * 3].drawFrame(g, x, y + height - 8, 0, ROTATE_180);
            SpriteRenderer.uiSprites[2 + style * 3].drawFrame(g, x + width - 11, y + height - 8, 0, FLIP_VERTICAL);
            int i = 0;
            // Pieces every 6 pixels from x + 11. For width 40, (40 - 22) / 6 = 3, so four pieces
            // sit at x + 11 to x + 29 on the top edge and, half-turned, 4 above the bottom edge.
            while (i <= (width - 22) / 6) {
                SpriteRenderer.uiSprites[2 + style * 3 + 1].drawFrame(g, x + 11 + i * 6, y, 0, 0);
                SpriteRenderer.uiSprites[2 + style * 3 + 1].drawFrame(g, x + 11 + i * 6, y + height - 4, 0, ROTATE_180);
                ++i;
            }
            i = 0;
            // Side pieces every 3 pixels from y + 8, flipped on the left edge and plain 4 pixels
            // in from the right edge.
            while (i <= (height - 16) / 3) {
                SpriteRenderer.uiSprites[2 + style * 3 + 2].drawFrame(g, x, y + 8 + i * 3, 0, FLIP_HORIZONTAL);
                SpriteRenderer.uiSprites[2 + style * 3 + 2].drawFrame(g, x + width - 4, y + 8 + i * 3, 0, 0);
                ++i;
            }
        }
    }
}
