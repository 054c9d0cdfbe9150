/*
 * A static background for a randomly chosen stage. load picks the stage, and loadStage reads its
 * background. Only under load flag 2 does it also read a sprite sheet and tile, frame and motion
 * data. unload frees just the two images, and draw reloads the stage whenever the background is
 * null, so drawing after unload loads it again.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameScreen;

/**
 * 场景数据集
 */
public final class SceneAssets {
    /**
     * 场景图片
     */
    public static Image background;

    /**
     * 动画图片
     */
    private static Image spriteSheet;

    /**
     * 动画数据
     */
    private static Vector tiles;
    private static Vector frames;
    private static Vector motions;

    private static int stageId;

    /**
     * 场景帧递增
     */
    private static int tickCounter = 0;

    /**
     * 场景动画序号
     */
    private static int motionFrame = 0;

    /**
     * 加载场景数据
     */
    public static void load() {
        // One of the stages 3 and 4, at random. The stage id names every resource file. For
        // example, id 4 loads /b4.png, /s4.png and /tile4.dat.
        int base = DataLoader.randomInt(2);
        stageId = base + 3;
        loadStage(stageId);
    }

    /**
     * 根据场景id加载场景数据
     */
    private static void loadStage(int id) {
        try {
            // Loading stops at the first image that fails; a null background then makes draw retry
            // on each call.
            if (GameScreen.loadFlag == 2) {
                spriteSheet = Image.createImage("/s" + id + ".png");
            }
            background = Image.createImage("/b" + id + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (GameScreen.loadFlag == 2) {
            tiles = DataLoader.loadTileVectors("/tile" + id + ".dat", null);
            frames = DataLoader.loadFrameVectors("/frame" + id + ".dat", null);
            motions = DataLoader.loadMotionVectors("/motion" + id + ".dat", null);
            motionFrame = 0;
        }
    }

    public static void unload() {
        spriteSheet = null;
        background = null;
        System.gc();
    }

    /**
     * 绘制背景
     */
    public static void draw(Graphics g, int originX, int originY) {
        if (background == null) {
            loadStage(stageId);
        }
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the given point is the image's
        // bottom centre.
        g.drawImage(background, originX, originY, 33);
        if (GameScreen.loadFlag == 2) {
            DataLoader.drawFrame(g, spriteSheet, frames, ((short[]) motions.elementAt(0))[motionFrame], tiles, originX, originY, false);
            if (GameScreen.loadFlag == 2) {
                motionFrame++;
                // The frame wraps before the motion's last entry: a length of 5 cycles frames 0 to
                // 3.
                if (motionFrame >= ((short[]) motions.elementAt(0)).length - 1) {
                    motionFrame = 0;
                }
            }
        }
    }
}
