package main;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.MapData;
import unnamed.Actor;
import unnamed.GameManager;
import unnamed.Camera;
import unnamed.ListItem;
import unnamed.Metrics;
import unnamed.Listener;
import unnamed.BaseCanvas;
import unnamed.ActionListener;
import unnamed.DataReader;
import unnamed.HudPanel;
import unnamed.LoadState;
import unnamed.Network;
import unnamed.Loader;
import unnamed.Connection;

public final class GameScreen extends BaseCanvas implements Listener, ActionListener, Runnable
{
    private static int frameDelay = 120;
    public static int buttonMargin;
    public static int fontHeight;
    public static GameScreen instance;
    public Font font;
    private volatile Thread gameThread;
    public static byte screenState;
    public static byte subState;
    private long[] timeBuffer = new long[1];
    private byte menuIndex = 0;
    private HudPanel gameView;
    public Actor currentView = GameManager.getInstance();
    public ListItem pendingState;
    public static Connection connection;
    private static int loadStep;
    public static String channelName2;
    public static String passport;
    public static String password;
    public static String gameFlavor;
    public static ImageBank imageBank = new ImageBank();
    public static Vector eventQueue = new Vector();
    public static String logUrl = "http://stats.example/log/sl.php";
    public static String passportBaseUrl = "http://accounts.example";
    public static String passportUrl = new StringBuffer().append(passportBaseUrl).append("/passport/").toString();
    private static String ppBaseUrl = "http://partner.example";
    public static String phoneRequestUrl = new StringBuffer().append(passportUrl).append("phonerequest").toString();
    public static String loginUrl = new StringBuffer().append(passportUrl).append("login").toString();
    public static String registerUrl = new StringBuffer().append(passportUrl).append("register").toString();
    public static String passwordUrl = new StringBuffer().append(passportUrl).append("password").toString();
    public static String chargeUrl = new StringBuffer().append(passportUrl).append("clientCharge").toString();
    public static String balanceUrl = new StringBuffer().append(passportUrl).append("clientQueryBalance").toString();
    public static String serverListUrl = new StringBuffer().append(passportUrl).append("listServer").toString();
    public static String lastMessage;
    public static String channelName;
    public static final String baseUrl;
    public static final String buildTag;
    private Loader httpRequest = null;
    public String userId = "b10451295";
    public String loginKey = "";
    public byte networkType = 0;
    public static String pendingMessage;
    public byte viewMode;
    public String statusText;
    public int chatTarget;
    public byte chatChannel;
    public static String channelId;
    public static String gameId;
    public static byte loadFlag;
    private static String lastQuery;
    private static String settingsKey;
    private static String httpKey;
    private static String subGameKey;
    private static String oldKey;
    private static String oldRoleKey;
    private static String netTipKey;
    public static String loginType;
    public static Vector infoMessages;
    private static Vector debugLog;
    private static short scrollOffset;
    private static short messageTicks;
    private byte pressState = 0;
    private byte moveState = 0;
    public static byte gameMode;
    public static byte gameState;
    public static byte columns;
    public static boolean compactLayout;
    private int[] textColors = {16776960, 16777215, 65280, 16711680, 16155629};
    public boolean active;
    public static int frameCounter;
    public String[] inputFields = new String[3];
    public byte[] payload;
    public byte payloadType;
    public static DataReader gameScreen;
    private int introStep;
    private static Image[] iconImages;
    private static Image backgroundImage;
    private static Image frameImage;
    public byte selectedSlot = 0;
    public byte[][] slotData;
    private static boolean actionHeld;
    public static boolean netConnected;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    private static boolean pendingRefresh;
    private boolean loginPending;
    public static String subGameId;
    public byte loginMode;
    public static String gameName;
    private int heartbeatCounter = 0;
    public static boolean idleFlag;
    private long lastKeyTime;
    public static String platformName;
    private Image logoImage;
    private Image splashImage;
    private Image titleImage;
    private Image buttonImage;
    public static boolean isPaused;
    public static int loadProgress;
    public static int clientLevel;
    public static int serverIndex;
    public static int progressTotal;
    public static byte markerType;
    public static int lastPosition;
    public static int pollCount;
    public static boolean banned;
    private Image logonImage = null;
    public static boolean isTouchDown;
    public static Hashtable imageCache;
    public static Hashtable cache;
    public static int cacheCount;
    private static String[] credentials;
    private static boolean connectedFlag;
    private static boolean errorPending;
    public static boolean loggedIn;
    public static long lastCallTime;
    public static String currentPage;
    public static boolean autoLogin;
    public static int scrollStep;
    public static byte cacheSizeA;
    public static byte cacheSizeB;
    public static byte cacheSizeC;
    private long lastHeartbeat = 0L;
    private static byte[] probeClassBytes;
    public static boolean emulatorDetected;
    private int tickCount = 0;
    private int tickTotal = 0;
    private long frameElapsed;
    public static String[] loadingLines;
    private int menuTimer = 100;
    private boolean firstFrame = true;
    private int idleTime;
    private int baseY;
    private boolean menuVisible = true;
    private int menuTop = BaseCanvas.screenWidth - 29;
    private int menuOffset = 0;
    private int targetTop = menuTop;
    private int targetOffset = menuOffset;
    private int barUnitA = 0;
    private int barUnitB = 0;
    private int barWidth = 0;
    private int barHeight = 0;
    private int hintWidth = 0;
    private int hintHeight = 0;
    private Image mapFrameImage;
    private Image arrowImage;
    private Image cursorImage;
    private Image panelImage;
    private static short mapPanelHeight;
    private static short centerX;
    private static short centerY;
    private static short offsetX;
    private static short offsetY;
    private static short bottomInset;
    private static short topInset;
    private static short sideInset;
    private byte direction = -1;
    private int lastRow = 0;
    private int lastColumn = 0;
    private int selectedCell;
    public byte effectType;
    private byte cellHeight = 17;
    private byte cellWidth = 11;
    private int[][][] gridCells;
    private int curX;
    private int curY;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int dialogGapB;
    private int dialogGapA;
    private int dialogBottom;
    private int dialogSpan;
    private int dialogInset;
    private byte animPhase;
    private static String[][] midiResources;
    private static int[] midiRepeats;
    private static Popup dialog;
    boolean hasPopup;
    private int popupTimer = 0;
    private int popupDelay = 0;
    private byte[] directionOrder = {6, 0, 1, 3, 2, 4, 7, 5};
    public boolean autoBattle;
    public String[] optionLabels;
    public int autoSkillIndex;
    public int listTop;
    public int listLeft;
    public int listWidth;
    public int listHeight;
    public int listRows;
    public static Vector commandQueue;

    static {
        new StringBuffer().append(passportUrl).append("bindmobile").toString();
        new StringBuffer().append(passportUrl).append("forgetpassword").toString();
        lastMessage = new StringBuffer().append(passportUrl).append("clientQueryRecord").toString();
        channelName = new StringBuffer().append(passportBaseUrl).append("/yeePay/request").toString();
        baseUrl = new StringBuffer().append(passportUrl).append("push").toString();
        buildTag = new StringBuffer().append(passportUrl).append("registerPrompt").toString();
        pendingMessage = "";
        lastQuery = "";
        settingsKey = "set";
        httpKey = "http";
        subGameKey = "subgame";
        oldKey = "old";
        oldRoleKey = "oldRole";
        netTipKey = "nettip";
        loginType = "PHONE";
        infoMessages = new Vector();
        debugLog = new Vector();
        scrollOffset = 0;
        messageTicks = 0;
        gameMode = 0;
        gameState = 0;
        compactLayout = false;
        iconImages = new Image[14];
        subGameId = "0";
        serverIndex = -1;
        progressTotal = 900;
        markerType = -2;
        lastPosition = 0;
        pollCount = 0;
        cacheCount = 0;
        credentials = new String[2];
        lastCallTime = 0L;
        currentPage = "";
        scrollStep = 5;
        cacheSizeA = 50;
        cacheSizeB = 50;
        probeClassBytes = new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114};
        midiResources = new String[][]{{"/hill.mid"}, {"audio/midi"}};
        midiRepeats = new int[]{1, 1};
    }

    public GameScreen(AppHost midlet) {
        super(midlet);
        super.midlet = midlet;
        BaseCanvas.screenWidth = getWidth();
        BaseCanvas.screenHeight = getHeight();

        String ts1 = super.midlet.getAppProperty("ts");
        if (ts1 != null) {
            DeviceInfo.touchEnabled = true;
        }

        String bf1 = super.midlet.getAppProperty("bf");
        if (bf1 != null) {
            DeviceInfo.bigFont = true;
        }

        String bm1 = super.midlet.getAppProperty("bm");
        if (bm1 != null) {
            DeviceInfo.bigMemory = true;
        }

        font = Font.getFont(0, 0, DeviceInfo.touchEnabled ? 16 : 8);
        buttonMargin = (byte)font.charWidth('中');
        fontHeight = (byte)font.getHeight();
        Metrics.setFont(font);
        MapData.init();
        setImageBank(imageBank);

        String game = super.midlet.getAppProperty("game");
        if (game == null) {
            gameId = "rhas";
            channelId = "at";
        }
        else {
            gameId = game.substring(0, game.indexOf("-"));
            channelId = game.substring(game.indexOf("-") + 1, game.length());
        }

        String jadType = super.midlet.getAppProperty("jad");
        if (jadType == null) {
            loadFlag = 1;
        }
        else {
            loadFlag = Byte.parseByte(jadType);
        }
        loginMode = "rhas".equals(gameId) ? (byte)1 : ("rhdx".equals(gameId) ? (byte)3 : (byte)0);

        gameName = super.midlet.getAppProperty("gn");

        if (gameName == null) {
            gameName = "all_b";
        }

        HudPanel.noBuffer = (super.midlet.getAppProperty("buf") == null);

        instance = this;

        String[] kstr = ImageBank.readStrings("user", 2);
        if (kstr != null) {
            passport = kstr[0];
            password = kstr[1];
        }
        else if ("pp".equals(channelId)) {
            passport = super.midlet.getAppProperty("ppuserid");
            password = "";
        }

        if ("pp".equals(channelId)) {
            passportBaseUrl = ppBaseUrl;
            passportUrl = new StringBuffer().append(passportBaseUrl).append("/passport/").toString();
            loginUrl = new StringBuffer().append(passportUrl).append("login").toString();
            registerUrl = new StringBuffer().append(passportUrl).append("register").toString();
            passwordUrl = new StringBuffer().append(passportUrl).append("password").toString();
            chargeUrl = new StringBuffer().append(passportUrl).append("clientCharge").toString();
            balanceUrl = new StringBuffer().append(passportUrl).append("clientQueryBalance").toString();
            serverListUrl = new StringBuffer().append(passportUrl).append("listServer").toString();
            new StringBuffer().append(passportUrl).append("bindmobile").toString();
            new StringBuffer().append(passportUrl).append("forgetpassword").toString();
            lastMessage = new StringBuffer().append(passportUrl).append("clientQueryRecord").toString();
            channelName = new StringBuffer().append(passportBaseUrl).append("/yeePay/request").toString();
        }

        String[] dataArray = ImageBank.readStrings(subGameKey, 1);
        if (dataArray != null) {
            subGameId = dataArray[0];
        }

        if (loginMode == 3) {
            networkType = 1;
        }
        else {
            byte[] dd1 = ImageBank.readBytes(httpKey);
            if (dd1 != null) {
                networkType = dd1[0];
            }
        }

        if ((credentials = ImageBank.readStrings(oldKey, 2)) != null) {
            connectedFlag = true;
        }

        byte[] dectb1 = ImageBank.readBytes(oldRoleKey);
        if (dectb1 != null) {
            chatChannel = dectb1[0];
        }

        byte[] dectb11 = ImageBank.readBytes(netTipKey);
        if (dectb11 != null) {
            Request.showNetTip = false;
        }

        String[] strDectb11 = ImageBank.readStrings(loginType, 2);
        if (strDectb11 != null) {
            lastCallTime = Long.parseLong(strDectb11[0]);
            currentPage = strDectb11[1];
        }

        byte[] dd2 = ImageBank.readBytes("ImitateDownState");
        if (dd2 != null) {
            ImitateState.downState = dd2[0];
        }

        String p = System.getProperty("microedition.platform");
        platformName = (p == null ? "N/A" : stripSpaces(p));
        loadImages("/logo/logo");

        if (loadFlag != 0) {
            dialog = new Popup(midiResources[0], midiResources[1], midiRepeats);
        }

        setScreenState((byte)0);

        // Size the caches from the memory left after the reserve for this build type.
        long needMemory;
        long currentMemory = Runtime.getRuntime().totalMemory();
        if (loadFlag == 2) {
            needMemory = 2560000L;
        }
        else if (loadFlag == 1) {
            needMemory = 1843200L;
        }
        else if (loadFlag == 0) {
            needMemory = 1126400L;
        }
        else {
            needMemory = 0L;
        }
        int memoryOver = (currentMemory >= needMemory) ? 0 : 1;
        int surplusMemory = (int)(currentMemory - needMemory) / 1024;
        int n6 = surplusMemory - 200;

        if (n6 >= 300 || memoryOver != 0) {
            cacheSizeC = 100;
            cacheSizeA = 50;
            cacheSizeB = 50;
            scrollStep = 20;
        }
        else if (n6 >= 200) {
            cacheSizeC = 100;
            cacheSizeA = 50;
            cacheSizeB = 50;
            scrollStep = (n6 - 100) / 5;
        }
        else if (n6 >= 100) {
            cacheSizeC = 50;
            cacheSizeA = 50;
            cacheSizeB = 50;
            scrollStep = (n6 - 100) / 5;
        }
        else if (n6 >= 80) {
            cacheSizeC = 30;
            cacheSizeA = 50;
            cacheSizeB = 50;
            scrollStep = (n6 - 80) / 5;
        }
        else if (n6 >= 50) {
            cacheSizeC = 30;
            cacheSizeA = 20;
            cacheSizeB = 20;
            scrollStep = (n6 - 50) / 5;
        }
        else if (n6 >= 30) {
            cacheSizeC = 30;
            cacheSizeA = 0;
            cacheSizeB = 0;
            scrollStep = (n6 - 30) / 5;
        }
        else if (n6 >= 0) {
            cacheSizeC = (byte)n6;
            cacheSizeA = 0;
            cacheSizeB = 0;
            scrollStep = 0;
        }
        else {
            cacheSizeA = 0;
            cacheSizeB = 0;
            scrollStep = 0;
            cacheSizeC = 0;
        }

        // Tag the platform name when the probe class can be loaded.
        try {
            Class.forName(new String(probeClassBytes));
            emulatorDetected = true;
            byte[] tmpb2 = { 75, 69, 109, 117, 108, 97, 116, 111, 114 };
            platformName = new StringBuffer().append(new String(tmpb2)).append("_").append(platformName).toString();
        }
        catch (ClassNotFoundException ex) {
            emulatorDetected = false;
        }
    }

    public static void loadConfig(long timestamp) {
        lastQuery = null;
        byte[] data = ImageBank.readBytes(lastQuery = Long.toString(timestamp));
        if (data != null && data.length <= 18) {
            data = null;
        }
        String content = null;
        if (data != null) {
            try {
                content = new String(data, "UTF-8");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        String[] array = ImageBank.split(content, ',');
        if (array != null && array.length != 27) {
            array = null;
        }
        if (array == null) {
            GameManager.getInstance().layoutTable = (DeviceInfo.touchEnabled ? ImageBank.touchLayout : ImageBank.keyLayout);
            return;
        }
        for (int i = 0; i < GameManager.getInstance().layoutTable.length; ++i) {
            for (int length = GameManager.getInstance().layoutTable[i].length, j = 0; j < length; ++j) {
                GameManager.getInstance().layoutTable[i][j] = array[j + i * length];
            }
        }
    }

    public final void setScreenState(byte state) {
        switch (screenState = state) {
        case 3: {
            if (loadingLines == null) {
                loadingLines = wrapText(ImageBank.loadText(ImageBank.tipFiles[ImageBank.randomInt(ImageBank.tipFiles.length)]));
            }
            instance.showForm(null);
            LoadState.running = false;
            loadStep = 0;
            setDirty(true);
            break;
        }
        case 4: {
            loadStep = 0;
            loadingLines = null;
            subState = 0;
            if (actionHeld && dialog != null) {
                dialog.play(0, 1, true);
                break;
            }
            break;
        }
        case 0: {
            instance.startCooldown((byte)0);
            break;
        }
        case 2: {
            infoMessages.removeAllElements();
            debugLog.removeAllElements();
            scrollOffset = 0;
            messageTicks = 0;
            connection = null;
            pendingMessage = "";
            instance.setDirty(true);
            instance.showForm(null);
            if (actionHeld && dialog != null) {
                dialog.play(0, 1, true);
                break;
            }
            break;
        }
        }
        if (state != 2) {
            this.logonImage = null;
        }
    }

    public static void setSubState(byte n) {
        subState = n;
        frameCounter = 0;
        instance.showForm(null);
        LoadState.running = false;
    }

    public final void setCurrentView(Actor newState) {
        if (this.pendingState != null && newState == GameManager.getInstance()) {
            GameManager.getInstance().posX = this.pendingState.posX;
            GameManager.getInstance().posY = this.pendingState.posY;
            GameManager.getInstance().targetX = this.pendingState.targetX;
            GameManager.getInstance().targetY = this.pendingState.targetY;
            this.pendingState = null;
            GameManager.getInstance().moved = true;
        }
        if (HudPanel.mode == 1 && newState.kind == 3) {
            this.pendingState.posX = GameManager.getInstance().posX;
            this.pendingState.posY = GameManager.getInstance().posY;
            this.pendingState.targetX = GameManager.getInstance().targetX;
            this.pendingState.targetY = GameManager.getInstance().targetY;
            this.pendingState.stepX = GameManager.getInstance().stepX;
            this.pendingState.stepY = GameManager.getInstance().stepY;
            this.pendingState.facing = GameManager.getInstance().facing;
            this.pendingState.frame = GameManager.getInstance().frame;
        }
        this.currentView = newState;
    }

    public final void handlePointerPressed(int n2, int n3) {
        if (DeviceInfo.touchEnabled) {
            if (screenState == 4) {
                super.needsRepaint = false;
                currentView.pointerPressed(n2, n3);
                isTouchDown = false;
                currentView.commitTouch();
            }
            else if (screenState == 7 && (n2 >= BaseCanvas.padRadius << 1 || n3 <= BaseCanvas.padCenterY - BaseCanvas.padRadius
                    || n3 >= BaseCanvas.screenHeight - Metrics.lineHeight - 8)) {
                Network.handleTouch(n2, n3);
            }
        }
    }

    public final void handlePointerDragged(int n, int n2) {
        if (screenState == 4) {
            this.currentView.pointerDragged(n2);
        }
    }

    public final void handleClick(int x, int y) {
        if (screenState == 0) {
            if (this.introStep == 1) {
                if (y > BaseCanvas.screenHeight - 50 && x < BaseCanvas.screenWidth - 120 >> 1) {
                    actionHeld = true;
                    if (this.loginMode == 1) {
                        ++this.introStep;
                    }
                    else {
                        this.introStep = 48;
                    }
                    return;
                }
                if (y > BaseCanvas.screenHeight - 50 && x > BaseCanvas.screenWidth + 120 >> 1) {
                    actionHeld = false;
                    if (this.loginMode == 1) {
                        ++this.introStep;
                    }
                    else {
                        this.introStep = 48;
                    }
                    return;
                }
            }
        }
        else if (screenState == 7) {
            Network.handleTouch(x, y);
        }
        else if (screenState == 4) {
            if (!DeviceInfo.touchEnabled) {
                if (x > BaseCanvas.screenWidth - 20 && y > BaseCanvas.screenHeight - 41 && x < BaseCanvas.screenWidth - 3 && y < BaseCanvas.screenHeight - 24) {
                    gameScreen.setParent(null);
                    showForm(gameScreen);
                    setDirty(true);
                    clearKeys();
                }
                else {
                    currentView.pointerPressed(x, y);
                    isTouchDown = false;
                }
            }
            else if (hitSoftKey(x, y) == 1) {
                gameScreen.setParent(null);
                showForm(gameScreen);
                setDirty(true);
                clearKeys();
            }
            else if (hitSoftKey(x, y) == 2) {
                instance.heldKeys |= 0x4000;
                instance.pressedKeys = instance.heldKeys;
            }
            else if (hitSoftKey(x, y) == 3) {
                instance.heldKeys |= 0x10000;
                instance.pressedKeys = instance.heldKeys;
            }
        }
        else if (screenState == 2) {
            if (hitSoftKey(x, y) == 2) {
                if (dialog != null) {
                    dialog.stop();
                }
                this.handleMenuSelection();
                menuTimer = 0;
                return;
            }
            int length;
            if (this.loginMode == 1) {
                length = ImageBank.rhasMenu.length;
            }
            else if (this.loginMode == 3) {
                length = ImageBank.rhdxMenu.length;
            }
            else if ("kznet".equals(channelId)) {
                length = ImageBank.kznetMenu.length;
            }
            else {
                length = ImageBank.defaultMenu.length;
            }
            int n5 = buttonMargin << 2;
            int n6 = Metrics.lineHeight + 1;
            if (y < this.baseY + n6) {
                if (y > this.baseY && y < this.baseY + n6 && x > BaseCanvas.screenWidth - n5 >> 1 && x < BaseCanvas.screenWidth + n5 >> 1) {
                    this.idleTime = 0;
                    this.menuIndex = (byte)((this.menuIndex + length - 1) % length);
                }
                else if ("kznet".equals(channelId) || y <= this.baseY - n6 || y >= this.baseY || x <= BaseCanvas.screenWidth - n5 >> 1 || x >= BaseCanvas.screenWidth + n5 >> 1) {
                    this.idleTime = 0;
                    if (--this.menuIndex < 0) {
                        this.menuIndex = (byte)(length - 1);
                        return;
                    }
                    return;
                }
                else {
                    this.idleTime = 0;
                    this.menuIndex = (byte)((this.menuIndex + length - 2) % length);
                }
            }
            else if (y > this.baseY + (n6 << 1)) {
                if (y > this.baseY + (n6 << 1) && y < this.baseY + n6 * 3 && x > BaseCanvas.screenWidth - n5 >> 1 && x < BaseCanvas.screenWidth + n5 >> 1) {
                    this.idleTime = 0;
                    this.menuIndex = (byte)((this.menuIndex + length + 1) % length);
                }
                else if (y <= this.baseY + n6 * 3 || y >= this.baseY + (n6 << 2) || x <= BaseCanvas.screenWidth - n5 >> 1 || x >= BaseCanvas.screenWidth + n5 >> 1) {
                    this.idleTime = 0;
                    if (++this.menuIndex == length) {
                        this.menuIndex = 0;
                        return;
                    }
                    return;
                }
                else {
                    this.idleTime = 0;
                    this.menuIndex = (byte)((this.menuIndex + length + 2) % length);
                }
            }
            this.handleMenuSelection();
        }
        else if (screenState == 10) {
            if (y > BaseCanvas.screenHeight - 50 && x < 50) {
                this.startLoad(this.buildUrl());
                return;
            }
            if (y > BaseCanvas.screenHeight - 50 && x > BaseCanvas.screenWidth - 50) {
                this.exitApp();
                return;
            }
        }
        else if (screenState == 9) {
            if (y > BaseCanvas.screenHeight - 50 && x < 50) {
                this.setScreenState((byte)2);
                this.clearKeys();
            }
            else if (y > BaseCanvas.screenHeight - 50 && x > BaseCanvas.screenWidth - 50) {
                this.setScreenState((byte)10);
                this.clearKeys();
            }
        }
        else if (screenState == 8) {
            Camera.setEnabled(true);
            HudPanel.resumed = true;
            setScreenState((byte)4);
            this.initLayout();
            animPhase = 0;
        }
    }

    public static boolean isPointerNearCenter() {
        return BaseCanvas.pointerPos[0] < BaseCanvas.padCenterX + BaseCanvas.padRadius && BaseCanvas.pointerPos[1] > BaseCanvas.padCenterY - BaseCanvas.padRadius && BaseCanvas.pointerPos[1] < BaseCanvas.padCenterY + BaseCanvas.padRadius;
    }
}
