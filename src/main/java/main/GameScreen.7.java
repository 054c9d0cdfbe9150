package main;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.ActionListener;
import unnamed.BaseCanvas;
import unnamed.Camera;
import unnamed.Config;
import unnamed.GameManager;
import unnamed.Listener;
import unnamed.Metrics;
import unnamed.Resources;
import unnamed.WorldMap;

public final class GameScreen extends BaseCanvas implements Listener, ActionListener, Runnable {

    public static int buttonMargin;

    public static int fontHeight;
    public static GameScreen gameScreen;
    public Font font;
    public static byte screenState;
    /**
     * 当前观察的玩家
     */
    public Actor currentView = GameManager.getInstance();

    public static String channelName;

    public static ImageBank helper = new ImageBank(); //图片库

    public static Vector entries = new Vector();

    public static String logUrl = "http://stats.example/log/sl.php";

    public static String passportUrl = "http://account.example";

    public static String registerUrl = GameScreen.apiBaseUrl + "register";

    public static String passwordUrl = GameScreen.apiBaseUrl + "password";

    public static String chargeUrl = GameScreen.apiBaseUrl + "clientCharge";

    public static String balanceUrl = GameScreen.apiBaseUrl + "clientQueryBalance";

    public static String serverListUrl = GameScreen.apiBaseUrl + "listServer";

    public static String channelName2;
    public static String buildVersion;
    public String partnerId = "PARTNER_ID";

    // 非0时绘制头像信息的底框
    public static byte hudFrameMode;

    public static Vector infoMessages;

    // 128宽屏幕下头像信息的左移量
    private byte headerOffset = 0;

    public static byte gameMode;
    public static byte slotSize;
    /**
     * 列间距
     */
    public static byte columns;
    public static boolean compactLayout;

    /**
     * 图片帧
     */
    public static int frameCounter;

    /**
     * 地图标记：{x, y, 类型}
     */
    public byte[][] markers;

    // 位置文字过长时滚动显示
    private boolean scrollLocation;

    public static boolean mapDrawn;

    // 双方比分条
    public static boolean showScoreBar;
    public static int blueScore;
    public static int redScore;
    public static int scorePosition;
    public static int scoreRange;

    // 地图目标标记：-2 不显示
    public static byte markerKind;
    public static int markerY;
    public static int markerX;

    public static Hashtable lookupTable;

    private boolean showMiniMap = true;

    /**
     * 小地图显示参数
     */
    private int originX = defaultOriginX;
    private int originY = defaultOriginY;

    private int scaleX = 0;
    private int scaleY = 0;
    private int mapPixelWidth = 0;
    private int mapPixelHeight = 0;
    private int mapTilesX = 0;
    private int mapTilesY = 0;

    private Image mapTrimImage; //小地图边饰

    private Image mapFrameImage; //小地图边框

    private Image markerIconA;

    private Image markerIconB;

    private static short mapPanelWidth;
    private static short mapPanelHeight;
    private static short centerX;
    private static short centerY;
    private static short mapOffsetX;
    private static short mapOffsetY;
    private static short panelX;
    private static short panelY;

    // 小地图闪烁点计时，-1 为不闪烁
    private byte flashTimer = -1;
    private int flashX = 0;
    private int flashY = 0;

    private int locationScroll;

    /**
     * 天气：1 雨，2 雪
     */
    public byte weatherType;

    private byte particleColumns = 17;
    private byte particleRows = 11;
    private int[][][] particles;

    private void initLayout() {
        mapTrimImage = null;
        mapFrameImage = null;
        markerIconA = null;
        markerIconB = null;
        // 生成地图的尺寸
        if ((mapPanelWidth = (short) ((BaseCanvas.screenWidth >> 2) + 5)) > 65) {
            mapPanelWidth = 65;
        }
        mapPanelHeight = mapPanelWidth;
        // Panel keeps a 10-pixel right margin and a 5-pixel top margin; the centre is where the
        // viewed actor is drawn.
        panelX = (short) (BaseCanvas.screenWidth - mapPanelWidth - 10);
        panelY = 5;
        centerX = (short) (panelX + mapPanelWidth / 2);
        centerY = (short) (panelY + mapPanelHeight / 2);
        // A missing image leaves its field null, so the drawing code must cope with null images.
        try {
            mapTrimImage = Image.createImage("/ui/smallMaptrim.png");
            mapFrameImage = Image.createImage("/ui/smallMapFrom.png");
            markerIconA = Image.createImage("/ui/icon0.png");
            markerIconB = Image.createImage("/ui/icon1.png");
        } catch (Exception e) {
        }
        // 画布确定屏幕尺寸
        if (BaseCanvas.screenWidth == 128) {
            headerOffset = 10;
            gameMode = 2;
            compactLayout = true;
            slotSize = 14;
        } else {
            if (BaseCanvas.screenWidth == 176) {
                gameMode = 22;
            } else {
                gameMode = 40;
            }
            headerOffset = 0;
            slotSize = 16;
            compactLayout = false;
        }
        // Spacing is the width left after the left gutter and nine slots, split into 8 gaps:
        // (176-22-144)/8 = 1, and on 128, (128-2-126)/8 = 0.
        columns = (byte) ((BaseCanvas.screenWidth - gameMode - 9 * slotSize) / 8);
    }

    // 斜视角坐标转小地图屏幕坐标
    private int toScreenX(int tileX, int tileY) {
        // Isometric projection: x follows tileX-tileY and y follows tileX+tileY, both scaled by
        // scaleX/500 and scaleY/500; with both scales 0 every tile lands on the origin.
        return (tileX - tileY) * scaleX / 500 + (mapPixelWidth >> 1) + originX;
    }

    private int toScreenY(int tileX, int tileY) {
        // Recomputed on every call because the minimap sits above the Data text lines, whose count
        // can change between frames; with a 240-high screen, no lines and a 60-pixel map that is
        // 240-20-35-30 = 155.
        originY = BaseCanvas.screenHeight - 20 - 35 - Data.lineCount * (fontHeight + 2) - (mapPixelHeight >> 1);
        return (tileX + tileY) * scaleY / 500 + originY;
    }

    // 把坐标限制在小地图面板范围内
    private int[] clampToPanel(int x, int y) {
        int[] position = new int[2];
        if (y <= panelY) {
            if (panelX >= x) {
                position[0] = panelX;
                position[1] = panelY;
            } else if (x > panelX && x < panelX + mapPanelWidth) {
                position[0] = x;
                position[1] = panelY;
            } else {
                position[0] = panelX + mapPanelWidth;
                position[1] = panelY;
            }
        } else if (y > panelY && y < panelY + mapPanelHeight) {
            if (panelX >= x) {
                position[0] = panelX;
                position[1] = y;
            } else if (x > panelX && x < panelX + mapPanelWidth) {
                position[0] = x;
                position[1] = y;
            } else {
                position[0] = panelX + mapPanelWidth;
                position[1] = y;
            }
        } else if (panelX >= x) {
            position[0] = panelX;
            position[1] = panelY + mapPanelHeight;
        } else if (x > panelX && x < panelX + mapPanelWidth) {
            position[0] = x;
            position[1] = panelY + mapPanelHeight;
        } else {
            position[0] = panelX + mapPanelWidth;
            position[1] = panelY + mapPanelHeight;
        }
        return position;
    }

    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        Camera.draw(graphics);
        // 雨雪粒子
        if (weatherType != 0) {
            graphics.setColor(0x00FFFFFF);
            // particleColumns bounds the first index and particleRows the second; the particle
            // array must be at least 17 by 11.
            for (int row = 0; row < particleColumns; row++) {
                for (int col = 0; col < particleRows; col++) {
                    // Snow falls 1 pixel per frame, rain 10.
                    particles[row][col][1] += (byte) ((weatherType == 2) ? 1
                            : 10);
                    // 落出屏幕后回到顶部
                    if (((weatherType == 1) && (particles[row][col][1] > (BaseCanvas.screenHeight - ((row % 4 == 0) ? 0
                            : ImageBank.randomInt((BaseCanvas.screenHeight >> 1) - 20)))))
                            || ((weatherType == 2) && (particles[row][col][1] > BaseCanvas.screenHeight))) {
                        // Columns are spread evenly across the width and the last is pinned 2
                        // pixels from the right edge; restart is a few pixels above the top.
                        if (row == particleColumns - 1) {
                            particles[row][col][0] = BaseCanvas.screenWidth - 2;
                        } else {
                            particles[row][col][0] = 2 + row * BaseCanvas.screenWidth
                                    / (particleColumns - 1);
                        }
                        particles[row][col][1] = -10 + ImageBank.randomInt(10);
                    }
                    if (weatherType == 2) {
                        // Snow drifts one pixel left or right each frame with roughly even odds.
                        if (ImageBank.randomInt(10) > 4) {
                            particles[row][col][0]++;
                        } else {
                            particles[row][col][0]--;
                        }
                        graphics.drawRect(particles[row][col][0],
                                particles[row][col][1], 1, 1);
                    } else if (weatherType == 1) {
                        graphics.drawLine(particles[row][col][0],
                                particles[row][col][1],
                                particles[row][col][0],
                                particles[row][col][1] + 2);
                    }
                }
            }
        }
        byte textOffset;
        if (showMiniMap) {
            // Offsets shift the projection so the viewed actor's tile lands on the panel centre;
            // every later minimap point adds these same offsets.
            mapOffsetX = (short) (centerX - toScreenX(currentView.tileX, currentView.tileY));
            mapOffsetY = (short) (centerY - toScreenY(currentView.tileX, currentView.tileY));
            int[][] corners = {{0, 0}, {mapTilesX, 0}, {mapTilesX, mapTilesY}, {0, mapTilesY}};
            int[] cornerX = new int[4];
            int[] cornerY = new int[4];
            for (int i = 0; i < 4; i++) {
                cornerX[i] = toScreenX(corners[i][0], corners[i][1]) + mapOffsetX;
                cornerY[i] = toScreenY(corners[i][0], corners[i][1]) + mapOffsetY;
            }
            // Clip one pixel beyond the panel so edge-pinned markers are still visible; it is
            // reset to full screen after the frame images.
            graphics.setClip(panelX - 1, panelY - 1,
                    mapPanelWidth + 2, mapPanelHeight + 2);
            Resources.drawAlphaRect(graphics, panelX, panelY, mapPanelWidth + 5,
                    mapPanelHeight + 5, 2002284143, 2002284143, 0);
            if (markers != null) {
                int markerCount = markers.length;
                for (int i = 0; i < markerCount; i++) {
                    // Only marker types 2, 4 and 5 are drawn; type 4 takes the first icon and 2
                    // and 5 share the second.
                    if ((markers[i][2] == 4)
                            || (markers[i][2] == 2) || (markers[i][2] == 5)) {
                        int screenX = toScreenX(markers[i][0], markers[i][1]) + mapOffsetX;
                        int screenY = toScreenY(markers[i][0], markers[i][1]) + mapOffsetY;
                        graphics.setColor(0x0000FF);
                        int[] clampedPosition = clampToPanel(screenX, screenY);
                        if (markers[i][2] == 4) {
                            graphics.drawImage(markerIconA,
                                    clampedPosition[0] + 2, clampedPosition[1], 17);
                        } else {
                            graphics.drawImage(markerIconB,
                                    clampedPosition[0] + 2, clampedPosition[1], 17);
                        }
                    }
                }
            }
            graphics.setColor(0xFC2400);
            int pointCount = WorldMap.markerPoints.length;
            for (int a1 = 0; a1 < pointCount; a1++) {
                int pointX = WorldMap.markerPoints[a1][0];
                int pointY = WorldMap.markerPoints[a1][1];
                // A point at (-1, -1) is an empty slot and is skipped.
                if ((pointX != -1) || (pointY != -1)) {
                    int[] clampedPosition = clampToPanel(toScreenX(pointX, pointY) + mapOffsetX,
                            toScreenY(pointX, pointY) + mapOffsetY);
                    graphics.fillRect(clampedPosition[0],
                            clampedPosition[1], 3, 3);
                }
            }
            // 玩家点位
            graphics.setColor(0x01FF07);
            graphics.fillRect(centerX, centerY, 4, 4);
            // 同阵营的队友
            graphics.setColor(0x0155FF);
            // Scans a fixed 10 team slots; empty slots, other camps and members with negative
            // tiles (no position) are skipped.
            for (int a1 = 0; a1 < 10; a1++) {
                Actor playerActor = GameManager.getInstance().teamMembers[a1];
                if ((playerActor == null)
                        || (playerActor.camp != currentView.camp)) {
                    continue;
                }
                short memberX = playerActor.tileX;
                short memberY = playerActor.tileY;
                if ((memberX < 0) || (memberY < 0)) {
                    continue;
                }
                int[] clampedPosition = clampToPanel(toScreenX(memberX, memberY) + mapOffsetX,
                        toScreenY(memberX, memberY) + mapOffsetY);
                graphics.fillRect(clampedPosition[0],
                        clampedPosition[1], 4, 4);
            }
            // 闪烁点
            if (flashTimer >= 0) {
                // The timer counts up to just over 100 frames, then returns to -1 to stop; the
                // point shows only when timer mod 5 is 3 or 4, giving the blink.
                if (flashTimer++ > 100) {
                    flashTimer = -1;
                }
                if (flashTimer % 5 > 2) {
                    int[] clampedPosition = clampToPanel(flashX + mapOffsetX,
                            flashY + mapOffsetY);
                    graphics.setColor(0x95430C);
                    graphics.fillRect(clampedPosition[0],
                            clampedPosition[1], 3, 3);
                }
            }
            // 目标标记（小地图坐标）
            int markerScreenX = toScreenX(markerX, markerY);
            int markerScreenY = toScreenY(markerX, markerY);
            if (markerKind != -2) {
                if (markerKind == -1) {
                    helper.drawFrame(graphics, 816
                            + frameCounter % 3, markerScreenX - 3, markerScreenY - 2, 0);
                } else if (markerKind == 0) {
                    helper.drawFrame(graphics, 813
                            + frameCounter % 3, markerScreenX - 3, markerScreenY - 2, 0);
                } else if (markerKind == 1) {
                    helper.drawFrame(graphics, 819
                            + frameCounter % 3, markerScreenX - 3, markerScreenY - 2, 0);
                }
            }
            // 目标标记（场景坐标）
            int markerWorldX = WorldMap.toPixelX(markerX, markerY) - WorldMap.viewX;
            int markerWorldY = WorldMap.toPixelY(markerX, markerY)
                    - WorldMap.viewY
                    - WorldMap.heightAt(markerX, markerY) * WorldMap.heightStep;
            if (markerKind != -2) {
                if (markerKind == -1) {
                    helper.drawFrame(graphics, 816
                            + frameCounter % 3, markerWorldX - 3, markerWorldY - 2, 0);
                } else if (markerKind == 0) {
                    helper.drawFrame(graphics, 813
                            + frameCounter % 3, markerWorldX - 3, markerWorldY - 2, 0);
                } else if (markerKind == 1) {
                    helper.drawFrame(graphics, 819
                            + frameCounter % 3, markerWorldX - 3, markerWorldY - 2, 0);
                }
            }
            // 小地图边饰与边框
            Resources.renderer.drawTransformed(mapTrimImage,
                    panelX + 15, panelY, 6,
                    Resources.TRANS_ROT90);
            Resources.renderer.drawTransformed(mapTrimImage,
                    panelX + 15, panelY
                            + mapPanelHeight, 6, Resources.TRANS_MIRROR_ROT90);
            Resources.renderer.drawTransformed(mapTrimImage,
                    panelX + mapPanelWidth - 15,
                    panelY, 10, Resources.TRANS_MIRROR_ROT90);
            Resources.renderer.drawTransformed(mapTrimImage,
                    panelX + mapPanelWidth - 15,
                    panelY + mapPanelHeight, 10,
                    Resources.TRANS_ROT270);
            Resources.renderer.drawTransformed(mapTrimImage, panelX,
                    panelY + mapPanelHeight - 15, 33,
                    0);
            Resources.renderer.drawTransformed(mapTrimImage, panelX
                    + mapPanelWidth, panelY
                    + mapPanelHeight - 15, 33, Resources.TRANS_MIRROR);

            Resources.renderer.drawTransformed(mapTrimImage, panelX,
                    panelY + 15, 17, Resources.TRANS_MIRROR_ROT180);
            Resources.renderer.drawTransformed(mapTrimImage, panelX
                    + mapPanelWidth, panelY + 15, 17,
                    Resources.TRANS_ROT180);
            Resources.renderer.drawTransformed(mapFrameImage,
                    panelX - 1, panelY
                            + mapPanelHeight + 1, 36, 0);
            Resources.renderer.drawTransformed(mapFrameImage,
                    panelX - 1, panelY - 1, 0,
                    Resources.TRANS_MIRROR_ROT180);
            Resources.renderer.drawTransformed(mapFrameImage,
                    panelX + mapPanelWidth + 1,
                    panelY - 1, 24, Resources.TRANS_ROT180);
            Resources.renderer.drawTransformed(mapFrameImage,
                    panelX + mapPanelWidth + 1,
                    panelY + mapPanelHeight + 1, 40,
                    Resources.TRANS_MIRROR);
            graphics.setClip(0, 0, BaseCanvas.screenWidth,
                    BaseCanvas.screenHeight);
            // Text below the minimap starts after the panel height; with the map hidden it starts
            // at the top.
            textOffset = (byte) mapPanelHeight;
        } else {
            textOffset = 0;
        }
        // 玩家视图和角色的基本信息
        Data.drawLines(graphics, Data.lines);
        drawPlayerEntry(graphics, currentView, 12
                - headerOffset, 0, 18);
        if ((Camera.target != null)
                && (Camera.target != currentView)) {
            drawPlayerEntry(graphics, Camera.target,
                    95 - 3 * headerOffset, 0, 18);
            // 这里可以修改名称的颜色
            graphics.setColor(0xff0000);
            if (Camera.target.name != null) {
                graphics.drawString(
                        Camera.target.name,
                        95 - 3 * headerOffset,
                        24
                                + (infoMessages.size() > 0 ? Metrics.fontHeight + 4
                                        : 0), 0x14);
            }
        } else {
            String location;
            if (WorldMap.sceneType == 0) {
                location = WorldMap.mapName + "("
                        + currentView.tileX + ","
                        + currentView.tileY + ")";
            } else {
                location = Config.title + "("
                        + currentView.instanceX + "," + currentView.instanceY
                        + ")";
            }
            graphics.setColor(0x1DF4);
            // Names wider than the panel plus 10 pixels scroll 4 pixels per frame inside a clip
            // band; once the text's right end passes panelX it restarts from the right screen
            // edge.
            if (font.stringWidth(location) > mapPanelWidth + 10) {
                scrollLocation = true;
            } else {
                scrollLocation = false;
            }
            if (scrollLocation) {
                graphics.setClip(panelX - 10, panelY
                        + textOffset + 4, BaseCanvas.screenWidth - (panelX - 10), 20);
                ImageBank.drawBorderedString(graphics, location, panelX
                                - locationScroll, panelY + textOffset + 4,
                        0x999999, 0x1DF4, 0x14);
                locationScroll += 4;
                if (panelX - locationScroll
                        + font.stringWidth(location) < panelX) {
                    locationScroll = panelX - BaseCanvas.screenWidth;
                }
            } else {
                ImageBank.drawBorderedString(graphics, location,
                        panelX + mapPanelWidth / 2, panelY
                                + textOffset + 4, 0x999999, 0x1DF4, 17);
            }
        }
        if (MessageHandler.enabled) {
            if (getActiveMenu() == null) {
                GameManager.getInstance().drawMenuLayer(graphics);
            }
        } else {
            GameManager.getInstance().drawDefaultLayer(graphics);
        }
        GameManager.getInstance().drawTopLayer(graphics);
        if (getActiveMenu() == null) {
            if (showScoreBar) {
                int iconX = 100;
                int barX = 150;
                if (BaseCanvas.screenWidth > 176) {
                    iconX -= 20;
                } else if (BaseCanvas.screenWidth > 140 && BaseCanvas.screenWidth <= 176) {
                    // Score icons and bar are centred on mid-size screens: 176 gives icon 18 and
                    // bar 88.
                    barX = (iconX = (BaseCanvas.screenWidth - 140) / 2) + 70;
                } else {
                    barX = (iconX = (BaseCanvas.screenWidth - 120) / 2) + 50;
                }

                helper.drawFrame(graphics, 816 + frameCounter % 3, iconX, 27, 0);
                graphics.setColor(0x0000FF);
                graphics.drawString("" + blueScore, iconX + 6, 22, 0x14);
                helper.drawFrame(graphics, 819 + frameCounter % 3, iconX, 45, 0);
                graphics.setColor(0xff0000);
                graphics.drawString("" + redScore, iconX + 6, 40, 0x14);

                graphics.setColor(0xF8CD55);
                graphics.drawRect(barX, 35, 60, 6);
                graphics.setColor(0x0000FF);
                graphics.fillRect(barX + 1, 36, 20, 5);
                graphics.setColor(0x54565B);
                graphics.fillRect(barX + 21, 36, 19, 5);
                graphics.setColor(0x00FF0000);
                graphics.fillRect(barX + 40, 36, 20, 5);
                graphics.setColor(0xFFFFFF);
                // The white marker moves along the 60-pixel bar by scorePosition/scoreRange;
                // scoreRange must be nonzero.
                graphics.fillRect(barX + scorePosition * 60 / scoreRange, 34, 2, 9);
                helper.drawFrame(graphics, 816 + frameCounter % 3, barX - 7, 36, 0);
                helper.drawFrame(graphics, 819 + frameCounter % 3, barX + 63, 36, 0);
            }
        }
    }

    /**
     * 绘制角色的基本信息，包括状态图标、头像、等级、血条和蓝条。
     *
     * @param g
     * @param actor
     * @param x
     * @param y
     * @param barWidth
     */
    public final void drawPlayerEntry(
                Graphics g, Actor actor, int x, int y, int barWidth) {
        if (actor == null) {
            return;
        }
        // Everything moves down one text line while info messages show, matching the target-name
        // offset in drawHud.
        if (infoMessages.size() > 0) {
            y += Metrics.fontHeight + 4;
        }
        for (int d_1 = 0, e = actor.buffIcons.length
                ; d_1 < e; d_1++) {
            if (actor.buffIcons[d_1] != 0) {
                // Buffs sit in a 14-pixel row; below y 22 they go 20 pixels under, otherwise they
                // wrap every 5 icons into 11-pixel rows.
                helper.drawFrame(g, actor.buffIcons[d_1],
                        x + d_1 * 14, y < 22 ? y + 20
                                : y + 4 + 4 + d_1 / 5 * 11, 0);
            }
        }

        actor.refresh();
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (hudFrameMode != 0) {
            g.setColor(0x0);
            g.fillRect(x + 37, y + 9, barWidth, 11);
            g.setColor(10262150);
            g.drawLine(x + 37, y + 10, x + 37
                    + barWidth, y + 10);
            g.drawLine(x + 37, y + 18, x + 37
                    + barWidth, y + 18);
        }
        if (actor.kind == 0) {
            if (GameManager.getInstance().selectedTargetId == actor.id
                            && barWidth == 18) {
                helper.drawIcon(g, 13, x + 43, y + 1, 0);
            } else if (GameManager.getInstance().isTeammate(actor) && barWidth == 18) {
                helper.drawIcon(g, ((actor.iconType == 0) ? 17 : 20),
                        x + 43, y + 1, 0);
            }
        }
        if (hudFrameMode != 0) {
            helper.drawFrame(g, 9, x, y, 0);
        }
        if (hudFrameMode != 0) {
            helper.drawFrame(g, 26, x + 37 + barWidth, y + 9, 0);
        }
        if ((actor.kind == 5)
                || (actor.kind == 0)) {
            GameManager.getInstance();
            Actor.drawPortrait(g, actor.portraitId, x + 11, y + 11);
        } else if (actor.kind == 2) {
            // NPCs with id 1000 or more use a character portrait; lower ids use a fixed frame.
            if (actor.npcId >= 1000) {
                GameManager.getInstance();
                Actor.drawPortrait(g, actor.portraitId, x + 11, y + 11);
            } else {
                helper.drawFrame(g, 800, x + 3, y + 5, 0);
            }
        } else if (actor.kind == 3) {
            helper.drawFrame(g, 852, x + 3, y + 5, 0);
        }
        helper.drawNumber(g, actor.level, x + 25, y + 2);
        if ((currentView == actor) && (Actor.bonusLevel > 0)) {
            if (hudFrameMode != 0) {
                helper.drawFrame(g, 27, x + 37, y, 0);
            }
            helper.drawNumber(g,
                            Actor.bonusLevel, x + 40, y + 2);
        }
        // 血条
        int hp = actor.hp * (barWidth + 17) / actor.maxHp;
        // Held as long so the comparison against 2^31 itself cannot overflow.
        long currentHp = actor.hp;
        int hpShift = 31;
        long hpLimit = 1L;
        while (hpShift-- > 0) {
            hpLimit <<= 1;
        }
        // 乘积会溢出时直接画满
        hpLimit = hpLimit / (17 + barWidth);
        if (currentHp > hpLimit) {
            hp = 17 + barWidth;
        }
        if (hp > 0) {
            g.setColor(0xff0000);
            g.drawLine(x + 27, y + 12, x + 27 + hp
                    , y + 12);
            g.setColor(16731648);
            g.drawLine(x + 27, y + 13, x + 27 + hp
                    , y + 13);
        }
        if (actor.marked) {
            helper.drawFrame(g, 853, x, y, 0);
        }
        // 蓝条
        if (actor.kind == 3) {
            // Type 3 actors take their mana from the GameManager instance rather than from the
            // actor; maxMp must be nonzero there too.
            int mpLength = (int) ((GameManager.getInstance().mp * (barWidth + 8))
                    / GameManager.getInstance().maxMp);
            if (mpLength > 0) {
                g.setColor(0xAEFF);
                g.drawLine(x + 27, y + 15, x + 27
                                + mpLength, y + 15);
                g.setColor(0x66FF);
                g.drawLine(x + 27, y + 16, x + 27
                                + mpLength, y + 16);
            }
        } else {
            // Same mana scaling for every other kind: length is mp*(barWidth+8)/maxMp, so a full
            // bar at barWidth 18 is 26 pixels.
            int mpLength = (int) ((actor.mp * (barWidth + 8))
                    / actor.maxMp);
            if (mpLength > 0) {
                g.setColor(0xAEFF);
                g.drawLine(x + 27, y + 15, x + 27
                                + mpLength, y + 15);
                g.setColor(0x66FF);
                g.drawLine(x + 27, y + 16, x + 27
                                + mpLength, y + 16);
            }
        }
    }
}
