package main;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.MapData;
import unnamed.Level;
import unnamed.Actor;
import unnamed.GameManager;
import unnamed.Camera;
import unnamed.Resources;
import unnamed.Listener;
import unnamed.BaseCanvas;
import unnamed.ColorUtil;
import unnamed.ActionListener;
import unnamed.DataReader;
import unnamed.ImageHolder;
import unnamed.Connection;
import unnamed.HudPanel;
import unnamed.LoadState;
import unnamed.Map;
import unnamed.Audio;

public final class GameScreen extends BaseCanvas implements Listener, ActionListener, Runnable
{
    //游戏帧延时
    private static int frameDelay = 120;
    public static int lastSelection;
    //记录当前游戏帧字体高度用于计算坐标
    public static int fontHeight;
    public static GameScreen instance;
    public Font font;
    private volatile Thread gameThread;
    public static byte screenState;
    private long[] timestamps = new long[1];
    //菜单
    private byte menuIndex = 0;
    private Map map;
    public Actor currentView = GameManager.getInstance();
    //网络类
    public static Connection connection;
    private static int loadProgress;
    public static String userName;
    public static String passport;
    // 图片帮助类
    public static ImageBank helper = new ImageBank();
    public static Vector entries = new Vector();
    public static String logUrl = "http://stats.example/log/sl.php";
    public static String passportUrl = "http://passport.example";
    public static String registerUrl = new StringBuffer().append(GameScreen.serverBase).append("register").toString();
    public static String passwordUrl = new StringBuffer().append(GameScreen.serverBase).append("password").toString();
    public static String serverListUrl = new StringBuffer().append(GameScreen.serverBase).append("listServer").toString();
    public static final String buildTag;
    public String userId = "USER_ID";
    public String userKey = "";
    public byte networkType = 0;
    public int channelIndex;
    public static String channelId;
    public static byte loadFlag;
    //系统红色聊天信息 黄色信息 对话框聊天信息
    public static Vector infoMessages;
    private static Vector debugLog;
    private static short scrollOffset;
    private static short messageTicks;
    private byte pressState = 0;
    public static byte markerType;
    public static byte pollCount;
    //消息文字颜色
    private int[] colorPalette = {16776960, 16777215, 65280, 16711680, 16155629};
    public boolean introPending;
    public static int frameCounter;
    public static DataReader formResource;
    private int countdownTicks;
    private static Image[] iconImages;
    private static boolean soundEnabled;
    public byte loginMode;
    private int heartbeatCounter = 0;
    public static String serverAddress;
    public static boolean selectionActive;
    public static int selectedRow;
    public static int selectedColumn;
    public static int selectedTarget;
    public static byte targetType;
    public static int targetX;
    public static int targetY;
    public static Hashtable cache;
    private static String[] credentials;
    private static boolean connectedFlag;
    private static boolean errorPending;
    public static boolean autoBindEnabled;
    public static long lastCallTime;
    private long lastHeartbeat = 0L;
    private int countdownDraw = 0;
    private int barOffset = 0;
    private long frameElapsed;
    public static String[] loadingLines;
    //小地图位置与缩放
    private int miniCenterX = screenWidth - 29;
    private int miniCenterY = 0;
    private int miniLeft = miniCenterX;
    private int miniTop = miniCenterY;
    private int scaleX = 0;
    private int scaleY = 0;
    private int miniWidth = 0;
    private int miniHeight = 0;
    private int mapWidth = 0;
    private int mapHeight = 0;
    private static short centerX;
    private static short centerY;
    private static short offsetX;
    private static short offsetY;
    private int introX;
    private int introY;
    private int introLimitX;
    private int introLimitY;
    private int introStep;
    private int dialogGapA;
    private int dialogHeight;
    private int dialogGapB;
    private int dialogSpan;
    private int dialogInset;
    private static SoundPlayer soundPlayer;
    public static Vector commandQueue;

    public final void drawHud(Graphics graphics)
    {
        int margin;
        int left;
        String string;
        if(!isHudHidden())
        {
            countdownDraw++;
            if(countdownDraw > 5)
            {
                countdownDraw = 0;
            }
            helper.drawIcon(graphics, 6, screenWidth - 20, 20, 0);
            helper.drawIcon(graphics, 14, screenWidth - 30, 20, 0);
            // countdownDraw cycles 0..5, so icon ids 11..13 are shown two frames each. The x
            // offset differs only for frames 0 and 1.
            helper.drawIcon(graphics, countdownDraw / 2 + 11, countdownDraw == 0 ? screenWidth - 13 : countdownDraw == 1 ? screenWidth - 14 : screenWidth - 21, 15, 0);
            if(Request.pending)
            {
                int width = screenWidth * 6 / 10;
                left = (screenWidth - width) / 2;
                graphics.setColor(ColorUtil.themeColors[ColorUtil.themeIndex][1]);
                graphics.fillRect(left, screenHeight - fontHeight - 2 >> 1, width, 9);
                helper.drawBorder(graphics, left, screenHeight - fontHeight - 2 >> 1, width, 9, 3);
                // The caller's clip is saved and restored so the moving bar is cut to the inner
                // box without affecting later drawing.
                int savedClipX = graphics.getClipX();
                int savedClipY = graphics.getClipY();
                int savedClipWidth = graphics.getClipWidth();
                int savedClipHeight = graphics.getClipHeight();
                graphics.setClip(left + 5, screenHeight - fontHeight - 2 >> 1, width - 10, 9);
                graphics.setColor(ColorUtil.themeColors[ColorUtil.themeIndex][26]);
                // A barOffset of 0 means "not started". Each frame the bar is moved 10 pixels
                // right inside the clipped box and restarts at left - 16 once it passes the right
                // edge. It is reset to 0 when no request is pending.
                if(barOffset == 0)
                {
                    barOffset = left - 16;
                }
                graphics.fillRect(barOffset, (screenHeight - fontHeight - 2 >> 1) + 3, 16, 4);
                barOffset += 10;
                if(barOffset >= screenWidth - left)
                {
                    barOffset = left - 16;
                }
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                margin = 0;
                string = "联网中，请稍后……";
                if(screenWidth <= 140)
                {
                    string = "请稍后……";
                }
                ImageBank.drawText(graphics, string, (screenWidth - font.stringWidth(string)) / 2, (screenHeight - fontHeight - 2 >> 1) - fontHeight, margin, ColorUtil.themeColors[ColorUtil.themeIndex][3], 20);
            } else
            {
                barOffset = 0;
            }
        }
        int lineHeight = font.getHeight() + 4;// 算出一行的高度
        if(infoMessages.size() > 0)
        {
            // infoMessages holds pairs: a colour index, which must fit colorPalette (0..4),
            // followed by the text. Both entries of a pair are removed together.
            byte colorIndex = (byte)Integer.parseInt(infoMessages.elementAt(0).toString());
            if((string = infoMessages.elementAt(1).toString()) != null)
            {
                int textWidth = font.stringWidth(string);
                scrollOffset += 5;
                if(screenState != 3)
                {
                    byte state = screenState;
                }
                margin = 0;
                graphics.setColor(0);
                graphics.fillRect(margin, margin, screenWidth, lineHeight);
                graphics.setColor(colorPalette[colorIndex]);
                graphics.drawString(string, screenWidth - scrollOffset, (lineHeight - fontHeight) / 2, 20);
                helper.drawBorder(graphics, margin, margin, screenWidth, lineHeight, 3);
                // When the text has fully scrolled off the left edge, one pass is counted and
                // scrolling restarts. Colour 0 messages are dropped after two passes and colour 1
                // after one. Other colours are never removed here.
                if(screenWidth - scrollOffset + textWidth <= margin)
                {
                    pressState++;
                    scrollOffset = (short)margin;
                }
                if(colorIndex == margin && pressState >= 2 || colorIndex == 1 && pressState > margin)
                {
                    infoMessages.removeElementAt(margin);
                    infoMessages.removeElementAt(margin);
                    scrollOffset = (short)margin;
                    pressState = (byte)margin;
                }
            }
        }
        // debugLog also holds colour/text pairs. The two success and failure texts stay for 20
        // frames and everything else for 5, after which the pair is removed.
        if(debugLog.size() > 0)
        {
            int boxBottomY = screenHeight - 30;
            int boxWidth = screenWidth - 20;
            byte colorIndex = (byte)Integer.parseInt(debugLog.elementAt(0).toString());
            string = debugLog.elementAt(1).toString();
            String[] lines = ColorUtil.splitLines(string, boxWidth, font);
            int boxHeight = lines.length * font.getHeight() + 4;
            int boxTop = boxBottomY - boxHeight;
            graphics.setColor(0);
            graphics.fillRect(10, boxTop, boxWidth, boxHeight + 5);
            graphics.setColor(colorPalette[colorIndex]);
            for(left = 0; left < lines.length; left++)
            {
                graphics.drawString(lines[left], screenWidth >> 1, boxTop + 2 + left * font.getHeight(), 17);
            }
            helper.drawBorder(graphics, 8, boxTop - 2, boxWidth + 4, boxHeight + 6, 3);
            messageTicks++;
            int limit;
            if(string.equals("操作成功") || string.equals("操作失败"))
            {
                limit = 20;
            } else
            {
                limit = 5;
            }
            if(messageTicks > limit)
            {
                debugLog.removeElementAt(0);
                debugLog.removeElementAt(0);
                messageTicks = 0;
            }
        }
        Network.process();
        // A connection that has been closed resets the game state and tells the user to log in
        // again. This check runs on every HUD draw.
        if(connection != null && connection.isClosed())
        {
            resetState((byte)0);
            showMessage("连接服务器失败，请重新登录！");
        }
    }

    public final void run()
    {
        Thread currentThread = Thread.currentThread();
        // The loop runs only while this thread is still the current gameThread. Setting gameThread
        // to null, as exitApp does, ends it after the current iteration.
        while(currentThread == gameThread)
        {
            try
            {
                if(connection != null)
                {
                    if(!connection.isClosed())
                    {
                        connection.poll();
                        heartbeatCounter++;
                        // A heartbeat command is sent every 250 polled iterations. With the
                        // nominal 120 ms frame, that is roughly every 30 seconds.
                        if(heartbeatCounter >= 250)
                        {
                            connection.send(16777224, Long.toString(currentTime));
                            heartbeatCounter = 0;
                        }
                        if(loginMode == 1)
                        {
                            // In loginMode 1, an extra text heartbeat goes out at most once every
                            // 60 seconds. lastHeartbeat is updated even if sendText throws.
                            if(currentTime - lastHeartbeat >= 60000L)
                            {
                                String paddedId;
                                // The user id is right-padded with spaces to at least 10
                                // characters. Longer ids are left as they are.
                                for(paddedId = userId; paddedId.length() < 10; paddedId = new StringBuffer().append(paddedId).append(" ").toString())
                                {
                                }
                                try
                                {
                                    connection.sendText(new StringBuffer().append("CMCCGAME_userId=").append(paddedId).toString());
                                }
                                catch(IOException e)
                                {
                                    e.printStackTrace();
                                }
                                lastHeartbeat = currentTime;

                                System.out.println(new StringBuffer().append("________________________发送心跳报文userId:CMCCGAME_userId=").append(paddedId).append("数据________________").toString());
                            }
                        }
                    }
                }
                long frameStart = ImageBank.currentTime();
                if(isShown())
                {
                    // Commands are handled only on even frames and one at a time. With a form
                    // open, the first entry is removed and its "page.item" parts are selected.
                    // With no form open, the page is only shown and the command stays queued for a
                    // later even frame. An unknown page name clears the whole queue.
                    if((frameCounter & 1) == 0 && commandQueue != null && commandQueue.size() > 0)
                    {
                        int index;
                        String itemName = null;
                        DataReader page = null;
                        ColorUtil item = null;
                        if(currentForm != null)
                        {
                            String command = (String)commandQueue.elementAt(0);
                            commandQueue.removeElementAt(0);
                            if((index = command.indexOf('.')) != -1)
                            {
                                String pageName = command.substring(0, index);
                                itemName = command.substring(index + 1);
                                command = pageName;
                            }
                            if(command != null)
                            {
                                page = findPage(command);
                            }
                            if(itemName != null && page != null)
                            {
                                item = page.findItem(itemName);
                            }
                            if(page == null)
                            {
                                commandQueue.removeAllElements();
                            } else if(item != null)
                            {
                                page.select(item);
                                item.setState(1, 1);
                            }
                        } else
                        {
                            // 没有当前界面时只打开页面，命令留在队列中
                            String commands = (String)commandQueue.elementAt(0);
                            if((index = commands.indexOf('.')) != -1)
                            {
                                commands = commands.substring(0, index);
                            }
                            if(commands != null)
                            {
                                page = findPage(commands);
                            }
                            if(page == null)
                            {
                                commandQueue.removeAllElements();
                            } else
                            {
                                showForm(page);
                            }
                        }
                    }
                    repaint();
                    serviceRepaints();
                } else
                {
                    if(screenState == 4)
                    {
                        Data.tick();
                        // Each counter is wrapped back to its starting value just before it
                        // reaches Integer.MAX_VALUE, so the post-increment can never overflow into
                        // negative values.
                        if(Data.cycleTicks++ > 2147483642)
                        {
                            Data.cycleTicks = 250;
                        }
                        if(Data.stepTicks++ > 2147483642)
                        {
                            Data.stepTicks = 30;
                        }
                    }
                }
                // Each loop iteration is padded to frameDelay milliseconds by waiting on this
                // object. The wait is done under synchronized because Object.wait requires the
                // monitor. Frames that overrun only yield.
                frameElapsed = ImageBank.currentTime() - frameStart;
                if(frameElapsed < frameDelay)
                {
                    synchronized(this)
                    {
                        wait((long)frameDelay - frameElapsed);
                    }
                } else
                {
                    Thread.yield();
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A gameThread that already exists is started again. Calling this twice on a live thread makes
     * Thread.start throw IllegalThreadStateException.
     */
    public final synchronized void startThread()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }

    public final void exitApp()
    {
        gameThread = null;
        super.midlet.notifyDestroyed();
    }

    private void drawSplash(Graphics graphics)
    {
        graphics.drawImage(iconImages[6], screenWidth >> 1, screenHeight / 6, 17);
        graphics.drawImage(iconImages[10], screenWidth >> 1, screenHeight - 60, 17);
        // Keys 17 and 14 skip the splash with sound on, and key 18 skips it with sound off. The
        // 3-second timeout skips with sound off. In loginMode 1 the skip only advances
        // countdownTicks by one. Otherwise it jumps straight to 48.
        if(!isKeyPressed((byte)17) && !isKeyPressed((byte)14))
        {
            if(isKeyPressed((byte)18))
            {
                if(loginMode == 1)
                {
                    countdownTicks++;
                } else
                {
                    countdownTicks = 48;
                }
                soundEnabled = false;
            }
        } else
        {
            if(loginMode == 1)
            {
                countdownTicks++;
            } else
            {
                countdownTicks = 48;
            }
            soundEnabled = true;
            if(soundPlayer != null)
            {
                soundPlayer.play(1, 1, true);
            }
        }
        if(hasElapsed(3000, (byte)0))
        {
            if(loginMode == 1)
            {
                countdownTicks++;
            } else
            {
                countdownTicks = 48;
            }
            soundEnabled = false;
        }
        graphics.setColor(16777215);
        long now = ImageBank.currentTime();
        // 剩余秒数
        if(timestamps[0] + 3000L - now > 0L)
        {
            graphics.drawString(new StringBuffer().append("").append((timestamps[0] + 3000L - now) / 1000L + 1L).toString(),
                    screenWidth >> 1, screenHeight - 25, 17);
        }
    }

    private void loadSplashImages(String path)
    {
        int length = iconImages.length;
        for(int i = 0; i < length; i++)
        {
            // In loginMode 1 every splash image is loaded. Otherwise only indices 6 and 10 are
            // loaded, which are the two that drawSplash uses.
            if(loginMode != 1)
            {
                if(i == 6 || i == 10)
                {
                    iconImages[i] = ImageBank.loadImage(new StringBuffer().append(path).append(i).append(".png").toString());
                }
            } else
            {
                iconImages[i] = ImageBank.loadImage(new StringBuffer().append(path).append(i).append(".png").toString());
            }
        }
    }

    private void drawLoading(Graphics graphics)
    {
        int requestSent = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(loadFlag == 2)
        {
            if(Resources.loadingBackground == null)
            {
                try
                {
                    Resources.loadingBackground = new ImageHolder(Image.createImage("/loadbg.png"));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // If /loadbg.png failed to load, loadingBackground is still null here, so this
            // dereference would fail.
            if(Resources.loadingBackground.image != null)
            {
                graphics.drawImage(Resources.loadingBackground.image, screenWidth >> 1, (screenHeight >> 1) - 10, 3);
            }
        }
        graphics.setColor(65535);
        int length = loadingLines.length;
        for(int i = 0; i < length; i++)
        {
            graphics.drawString(loadingLines[i], screenWidth >> 1, 20 + fontHeight * i, 17);
        }
        if(loadFlag != 0)
        {
            int frame = loadProgress % Actor.actionFrames[Actor.actionTable[6][2]].length;
            short frameId = Actor.actionFrames[Actor.actionTable[6][2]][frame];
            short[] parts;
            if(GameManager.getInstance().parts != null)
            {
                parts = GameManager.getInstance().parts;
            } else
            {
                parts = Actor.defaultParts[0];
            }
            if(loadFlag == 1 && parts.length >= 4 && parts[3] > 48)
            {
                // When parts[3] is above 48 on a type-1 load, it is remapped through the table by
                // (parts[3] - 49) / 3, so 49..51 map to the first entry and 82..84 to the last;
                // values above 84 would index past the table. The remap writes into the array, so
                // GameManager's parts or the shared default parts stay changed afterwards.
                parts[3] = (short)(new byte[]{2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48})[(parts[3] - 49) / 3];
            }
            Actor.drawFigure(graphics, Actor.sprites, frameId, Actor.frameData, parts, screenWidth >> 1, screenHeight - 3 * fontHeight - 10, true);
        }
        // While loading is still running, progress is held between 10 and 80. Values below 10 are
        // raised to exactly 10 so the setup in case 10 runs, and the bar never passes 80 until
        // LoadState reports it has finished.
        if(!LoadState.finished)
        {
            if(loadProgress < 10)
            {
                loadProgress = 10;
            } else if(loadProgress >= 80)
            {
                loadProgress = 80;
            } else if(LoadConfig.fastLoad)
            {
                loadProgress += 5;
            } else
            {
                loadProgress++;
            }
        } else if((loadProgress += 10) > 10 && loadProgress < 20)
        {
            loadProgress = 10;
        } else if(loadProgress >= 20 && loadProgress < 90)
        {
            loadProgress = 90;
        }
        if(loadProgress >= 100)
        {
            loadProgress = 100;
        }
        graphics.drawString(new StringBuffer().append("加载资源： ").append(loadProgress).append("%")
                .toString(), screenWidth >> 1, screenHeight - 3 * fontHeight, 17);
        graphics.setColor(2693376);
        graphics.fillRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
        graphics.setColor(14012019);
        graphics.drawRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
        graphics.setColor(14393361);
        graphics.fillRect((screenWidth - 100 >> 1) + 2, screenHeight - 28, 96 * loadProgress / 100, 6);
        graphics.drawImage(Resources.createAlphaImage(98, 6, 1711276032, 0, 1), (screenWidth - 100 >> 1) + 2, screenHeight - 28, 0);
        // This switch matches exact values only. Case 10 resets the HUD and the selection state.
        // Case 90 sizes the minimap and sends request 33554434. Neither case runs if progress
        // steps past its value.
        switch(loadProgress)
        {
        case 10:
            HudPanel.clear();
            Map.chatTop = screenHeight - 20 - (fontHeight + 2) * Data.chatLines;
            Level.init();
            HudPanel.setup();
            targetType = -2;
            targetX = 0;
            targetY = 0;
            selectionActive = false;
            selectedRow = 0;
            selectedColumn = 0;
            selectedTarget = -1;
            break;

        case 90:
            formResource.select(formResource.findItem("man"));
            miniCenterX = screenWidth - 35;
            miniCenterY = screenHeight - 20 - 35 - Data.chatLines * (fontHeight + 2);
            mapWidth = Map.width;
            mapHeight = Map.height;
            // 按地图宽高比计算小地图尺寸与缩放（千分比）
            if(mapWidth != 0 && mapHeight != 0)
            {
                if(mapWidth > mapHeight)
                {
                    miniWidth = 50;
                    scaleX = miniWidth * 1000;
                    scaleX /= mapWidth;
                    scaleY = scaleX >> 1;
                    miniHeight = scaleY * mapHeight;
                    miniHeight /= 1000;
                } else
                {
                    miniHeight = 25;
                    scaleY = miniHeight * 1000;
                    scaleY /= mapHeight;
                    scaleX = scaleY << 1;
                    miniWidth = scaleX * mapWidth;
                    miniWidth /= 1000;
                }
                miniLeft = miniCenterX - (miniWidth >> 1);
                miniTop = miniCenterY - (miniHeight >> 1);
                // The offsets store how far the view's minimap point sits from the stored centre,
                // so the minimap is laid out after its size has been set. These values are
                // computed only when both map sizes are non-zero.
                offsetX = (short)(centerX - toMiniMapX(currentView.posX, currentView.posY));
                offsetY = (short)(centerY - toMiniMapY(currentView.posX, currentView.posY));
            }
            System.gc();
            GameManager.getInstance().setState((byte)1);
            connection.send(33554434, null);
            // Marks that request 33554434 has already gone out this frame, so the completion block
            // below does not send it again. When progress jumps from 90 to 100 on a later frame,
            // this local is 0 again and the request is sent a second time.
            requestSent = 1;
            break;

        default:
            break;
        }
        if(loadProgress >= 100)
        {
            if(GameManager.getInstance().companion != null)
            {
                GameManager.getInstance().companion.refresh();
            }
            if(requestSent == 0)
            {
                connection.send(33554434, null);
            }
            if(!introPending)
            {
                // The two named maps always use zone mode 1. Every other map uses the stored
                // Data.zoneMode.
                if(!Map.name.equals("盘龙岛") && !Map.name.equals("卧虎村"))
                {
                    applyZoneMode(Data.zoneMode);
                } else
                {
                    applyZoneMode((byte)1);
                }
                setScreenState((byte)4);
                enterGame();
                Map.ready = true;
                setReady(true);
                GameManager.getInstance().idleTicks = 0;
                if(GameManager.getInstance().lifeState == 2)
                {
                    instance.loadFormResource("/xml/deathatn.xml");
                }
            } else
            {
                // Pending intro: the map is placed at the fixed intro start and the camera stops
                // tracking. The dialog layout is split into fifths around a half-screen box, with
                // dialogInset centring five text lines inside the lower gap.
                setScreenState((byte)8);
                introX = 504;
                introY = 122;
                introLimitX = 900;
                introLimitY = 300;
                introStep = 1;
                dialogHeight = (screenHeight >> 1) - 10;
                dialogGapA = (screenHeight - dialogHeight) / 5;
                dialogGapB = screenHeight - dialogGapA - dialogHeight;
                dialogSpan = dialogGapA + dialogHeight;
                dialogInset = dialogGapB - fontHeight * 5 >> 1;
                Camera.setTracking(false);
                Map.setPosition(introX, introY);
                introPending = false;
            }
            if(Resources.loadingBackground != null)
            {
                Resources.loadingBackground = null;
            }
        }
    }

    public static String[] wrapText(String text)
    {
        return ColorUtil.splitLines(text, screenWidth - 10, instance.font);
    }

    /**
     * The menu id comes from the table for the login mode or channel, indexed by menuIndex. Mode 1
     * is checked first, then mode 3, then the "kznet" channel. Unknown ids do nothing.
     */
    private void handleMenuSelection()
    {
        short menuId;
        if(loginMode == 1)
        {
            menuId = ImageBank.menuIdsMobile[menuIndex];
        } else
        {
            if(loginMode == 3)
            {
                menuId = ImageBank.menuIdsTelecom[menuIndex];
            } else if("kznet".equals(channelId))
            {
                menuId = ImageBank.menuIdsKznet[menuIndex];
            } else
            {
                menuId = ImageBank.menuIdsDefault[menuIndex];
            }
        }
        switch(menuId)
        {
        case 0:
            exitToMenu();
            Audio.stopAll();
            return;

        case 1:
            if(loginMode == 3)
            {
                loadFormResource("/xml/gamehelp_dx.xml");
                return;
            }
            loadFormResource("/xml/gamehelp.xml");
            return;

        case 59:
            checkDailyCall();
            // With no passport, a type-18 request is queued. With a stored connection, auto-bind
            // is enabled and credentials[0] is used. Otherwise a type-1 request is queued.
            if(passport == null)
            {
                errorPending = true;
                Network.submit(new Request((byte)18));
            } else if(connectedFlag)
            {
                autoBindEnabled = true;
                handleNetworkInfo(new StringBuffer(credentials[0]));
            } else
            {
                Network.submit(new Request((byte)1));
            }
            if(networkType == 0 && loginMode == 0 && StartupTask.runCount == 0)
            {
                new StartupTask(true);
            }
            Audio.stopAll();
            MapData.clear();
            return;

        case 57:
            openBindPage();
            return;

        case 3:
            setScreenState((byte)9);
            return;

        case 56:
            if(loginMode == 3)
            {
                loadFormResource("/xml/setCm_dx.xml");
            } else
            {
                loadFormResource("/xml/setCm.xml");
            }
            DataReader page;
            if((page = findForm("cm")) != null)
            {
                ColorUtil item;
                // The network-type item is found by its decimal text, for example "0", and
                // preselected.
                if((item = page.findItem(new StringBuffer().append(networkType).append("").toString())) != null)
                {
                    page.select(item);
                }
            }
            return;

        case 54:
        case 58:
            openChargeScreen();
            return;

        case 55:
            setScreenState((byte)10);
            return;

        case 53:
            Network.submit(new Request((byte)13));
            return;

        case 2:
        case 60:
            if(loginMode == 1)
            {
                loadFormResource("/xml/about_zw.xml");
                return;
            }
            if("pp".equals(channelId))
            {
                loadFormResource("/xml/about_pp.xml");
                return;
            }
            loadFormResource("/xml/about.xml");
            return;

        default:
            return;
        }
    }

}
