/*
 * Drives the whole client from one canvas: it reads app properties and saved records, runs its own
 * frame loop and moves a screen-state machine through splash (0), resource loading (1), title menu
 * (2), map loading (3), play (4), world map (7), intro (8), exit confirm (9) and the link page
 * (10). The Runnable loop polls the socket Connection, sends timed messages, replays queued UI
 * commands and repaints at a paced rate, while paintScreen advances the current state one frame at
 * a time. Forms call back through onCommand, whose "g:" commands in handleCommand cover login,
 * chat, settings, skill layouts and charging. Most state is static and reached through instance,
 * which the constructor sets to itself.
 */
package main;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import unnamed.MapActor;
import unnamed.Hero;
import unnamed.ObjectManager;
import unnamed.Player;
import unnamed.TextMetrics;
import unnamed.CommandListener2;
import unnamed.BaseCanvas;
import unnamed.Painter;
import unnamed.FormPage;
import unnamed.TileMap;
import unnamed.GameStateIo;
import unnamed.Network;
import unnamed.LinkOpener;
import unnamed.Connection;
import java.util.Calendar;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import unnamed.Theme;
import unnamed.SpriteRenderer;
import unnamed.Drawing;
import unnamed.SceneAssets;
import java.io.IOException;
import unnamed.ImageHolder;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import unnamed.UiElement;
import javax.microedition.io.ConnectionNotFoundException;
import unnamed.InputElement;
import unnamed.HttpFetcher;
import unnamed.ItemData;
import unnamed.ContainerNode;
import unnamed.Config;
import unnamed.WorldMap;
import java.util.Date;
import javax.microedition.lcdui.game.Sprite;
import unnamed.SkillEffects;
import unnamed.MapNpc;
import unnamed.GameObject;
import javax.microedition.midlet.MIDlet;
import unnamed.Request;
import unnamed.Messenger;
import unnamed.StartupTask;

public final class GameScreen extends BaseCanvas implements CommandListener2, Painter, Runnable
{
    /**
     * Minimum length of one frame in milliseconds; run waits out whatever part of it the frame's
     * own work did not use.
     */
    private static int frameDelay = 120;
    public static int buttonMargin;
    public static int fontHeight;
    public static GameScreen instance;
    public Font font;
    private volatile Thread gameThread;
    /**
     * Values used in this class: 0 splash, 1 resource loading, 2 title menu, 3 map loading, 4 in
     * game, 7 world map, 8 intro, 9 exit confirm, 10 link page, and 100 from resetState(1).
     * setScreenState runs each state's entry work, but enterGame writes 7 directly and skips it.
     */
    public static byte screenState;
    /**
     * Inside state 4: 0 is normal play and 1 a centred waiting box that returns to 0 after 600
     * frames. setSubState also zeroes frameCounter, so that wait starts counting from the change.
     */
    public static byte subState;
    /**
     * One start time in milliseconds, written by startCooldown and compared by checkCooldown for
     * the splash timers.
     */
    private long[] timestamps = new long[1];
    /**
     * Index of the highlighted title-menu entry; key and touch moves wrap it around the active
     * menu list so it always stays inside that list.
     */
    private byte menuIndex = 0;
    /**
     * Created in loading step 11 and painted by play (state 4) and by the intro.
     */
    private TileMap gameView;
    /**
     * Actor the camera, HUD and mini map centre on; setCurrentView swaps it and copies positions
     * between the hero and viewedPlayer.
     */
    public MapActor currentView = Hero.getInstance();
    public Player viewedPlayer;
    public static Connection connection;
    /**
     * Shared counter: 0..34 for resource loading in state 1, one step per frame, and 0..100
     * percent for map loading in state 3. setScreenState resets it when states 3 and 4 start.
     */
    private static int loadStep;
    /** 1 once this map load's request 33554434 has gone out (case 90), so the completion block does not send it again. */
    private static int requestSent;
    public static String smsText;
    public static String passport;
    public static String password;
    public static String newPassword;
    public static ImageBank imageBank = new ImageBank();
    public static Vector entries = new Vector();
    public static String logUrl = "http://stats.example/log/sl.php";
    public static String passportBaseUrl = "http://accounts.example";
    public static String passportUrl = passportBaseUrl + "/passport/";
    private static String ppBaseUrl = "http://partner.example";
    public static String phoneRequestUrl = passportUrl + "phonerequest";
    public static String loginUrl = passportUrl + "login";
    public static String registerUrl = passportUrl + "register";
    public static String passwordUrl = passportUrl + "password";
    public static String chargeUrl = passportUrl + "clientCharge";
    public static String balanceUrl = passportUrl + "clientQueryBalance";
    public static String serverListUrl = passportUrl + "listServer";
    public static String queryRecordUrl;
    public static String yeePayUrl;
    public static final String pushUrl;
    public static final String registerPromptUrl;
    private HttpFetcher httpRequest = null;
    /**
     * Default id. parseLoginResponse and parseCustResponse put this exact value back when a
     * response does not grant an account, and parseLoginResponse compares against it to set
     * banned.
     */
    public String userId = "b10451295";
    public String loginKey = "";
    /**
     * 0 or 1 as chosen on the connection page and saved under httpKey; loginMode 3 forces 1. The
     * daily phone request and StartupTask only run for 0, and mode 1 refuses charging over 1.
     */
    public byte networkType = 0;
    public static String pendingMessage;
    public byte chatChannel;
    public String chatMessage;
    public int chatTarget;
    public byte mapId;
    public static String channelId;
    public static String gameId;
    /**
     * Build type from the "jad" property, 1 when absent. It picks the memory reserve, whether
     * music exists, whether the loading screen draws the hero, and where the splash jumps to.
     */
    public static byte loadFlag;
    /**
     * Record name of the current skill layout: the role id as text, set whenever a layout is
     * loaded or saved.
     */
    private static String layoutKey;
    /**
     * Record names in the saved store, used by the constructor and by the settings, server, role,
     * tip and phone savers.
     */
    private static String settingsKey;
    private static String httpKey;
    private static String subGameKey;
    private static String lastServerKey;
    private static String oldRoleKey;
    private static String netTipKey;
    public static String phoneKey;
    /**
     * Pairs of (level as text, message) for levels 0 and 1, shown one at a time as a scrolling bar
     * at the top by paintOverlay. addLog keeps at most 15 pairs.
     */
    public static Vector infoMessages;
    /**
     * Same pair layout for levels above 1, shown one at a time as a boxed message near the bottom
     * by paintOverlay.
     */
    private static Vector debugLog;
    /**
     * Pixels the current top-bar message has moved left from the right edge.
     */
    private static short scrollOffset;
    /**
     * Frames the current boxed message has been on screen.
     */
    private static short messageTicks;
    /**
     * Complete passes the current top-bar message has made across the screen.
     */
    private byte scrollPasses = 0;
    /**
     * 10 on 128-pixel-wide screens and 0 otherwise; initLayout sets it and drawMapHud shifts the
     * HUD entries left by it.
     */
    private byte headerOffset = 0;
    /**
     * Hotbar geometry from initLayout: left margin, slot size, gap between the 9 slots and a flag
     * for the 128-pixel layout.
     */
    public static byte hotbarMargin;
    public static byte slotSize;
    public static byte slotGap;
    public static boolean compactLayout;
    /**
     * Text colour for each message level; paintOverlay indexes it with the stored level, so levels
     * 0..4 are the valid ones.
     */
    private int[] colorPalette = {16776960, 16777215, 65280, 16711680, 16155629};
    /**
     * When set, the end of map loading plays the intro (state 8) instead of entering play; it is
     * cleared as the intro starts.
     */
    public boolean introPending;
    /**
     * Painted frames; it drives blinking sprites, the clock refresh, the every-other-frame command
     * queue and the waiting box timeout.
     */
    public static int frameCounter;
    public String[] inputFields = new String[3];
    /**
     * The 26 settings bytes in the layout described on applySettings; loading step 13 builds it
     * from defaults and then the saved record.
     */
    public byte[] settingBytes;
    /**
     * Number drawn on the HUD badge by paintHud while above zero; resetState clears it.
     */
    public byte dataFlag;
    /**
     * In-game menu page, built in loading steps 5 and 7, opened by the menu key, the soft-key icon
     * or touch zone 1.
     */
    public static FormPage mainMenu;
    /**
     * Splash progress in state 0: 0 logos, 1 countdown splash, 2..31 icon animation frames, and 32
     * or more leaves for state 1, where 40 and 48 are the jump targets used.
     */
    private int introStep;
    /**
     * Splash pictures /logo/logo<i>.png. loginMode 1 loads all 14, other modes only 6 and 10, and
     * the array is dropped when the splash ends.
     */
    private static Image[] iconImages;
    private static Image backgroundImage;
    private static Image frameImage;
    public byte pageIndex = 0;
    /**
     * Mini map entries of {tileX, tileY, kind}; drawMapHud draws kinds 2, 4 and 5 only.
     */
    public byte[][] markers;
    /**
     * Set on the splash and by settings byte 10 while playing; setScreenState plays music for
     * states 2 and 4 only when it is set.
     */
    private static boolean musicOn;
    public static boolean netConnected;
    public static boolean soundEnabled;
    public static boolean exitRequested;
    /**
     * Armed while a full-screen form hides the map and exitRequested is set, so the first
     * uncovered frame forces a full map refresh.
     */
    private static boolean pendingRefresh;
    /**
     * Set in loading step 9 when the screen is 180 pixels wide or less.
     */
    private boolean forceExit;
    public static String subGameId;
    public byte loginMode;
    public static String gameName;
    /**
     * Loop turns since the last message 16777224; run sends one every 250 turns, and
     * handleNetworkInfo and the "c:" command restart the count.
     */
    private int heartbeatCounter = 0;
    public static boolean idleFlag;
    private long zoneOffset;
    public static String platformName;
    private Image dxLogo;
    private Image djfcLogo;
    private Image zdfcLogo;
    private Image ppLogo;
    /**
     * Team score bar drawn by drawMapHud when showScoreBar is set; scorePosition runs from 0 to
     * scoreRange across the bar, and each map load resets all of these values.
     */
    public static boolean showScoreBar;
    public static int blueScore;
    public static int redScore;
    public static int scorePosition;
    public static int scoreRange;
    /**
     * -2 means no target marker; -1, 0 and 1 pick the three-frame sprite sets starting at 816, 813
     * and 819.
     */
    public static byte markerKind;
    public static int markerY;
    public static int markerX;
    /**
     * Set by parseLoginResponse; the charge, send and chr1 commands pick a different request type
     * when it is true.
     */
    public static boolean banned;
    private Image logonImage = null;
    public static boolean isTouchDown;
    public static Hashtable imageCache;
    public static Hashtable cache;
    /**
     * Byte total that the flow command reports in whole kilobytes.
     */
    public static int trafficBytes;
    /**
     * [0] is "host:port:subId:extra" in the order handleNetworkInfo reads, so it can be passed
     * back there; [1] is the extra field shown on the logon page.
     */
    private static String[] lastServer;
    private static boolean hasLastServer;
    /**
     * Makes the next handleNetworkInfo store the server it connects to, then clears itself.
     */
    private static boolean saveLastServer;
    public static boolean loggedIn;
    /**
     * Time of the last daily phone request in milliseconds, loaded from the PHONE record at start.
     */
    public static long lastCallTime;
    public static String phoneNumber;
    public static boolean autoLogin;
    /**
     * Cache limits set by the constructor's memory budget.
     */
    public static int recentMapLimit;
    public static byte cacheSizeA;
    public static byte cacheSizeB;
    public static byte cacheSizeC;
    private long lastHeartbeat = 0L;
    /**
     * Bytes of a class name that the constructor passes to Class.forName; only whether the class
     * loads is used.
     */
    private static byte[] probeClassBytes;
    public static boolean emulatorDetected;
    private int statusIconFrame = 0;
    private int barOffset = 0;
    private long frameElapsed;
    public static String[] loadingLines;
    /**
     * Alpha pulse of the title screen: moves by 20 per frame and turns once it passes 235 going up
     * or drops below 100 going down.
     */
    private int pulseAlpha = 100;
    private boolean pulseRising = true;
    /**
     * Half-width of the clip that reveals the highlighted title entry; reset to 0 on each move and
     * grown by 5 per frame up to two character widths plus 5.
     */
    private int highlightSpread;
    /**
     * Y of the title row just above the highlighted entry; touch rows are measured from it.
     */
    private int baseY;
    /**
     * True when settings byte 22 is zero; it also puts the location text below the mini map panel
     * instead of at its top.
     */
    private boolean showMiniMap = true;
    /**
     * Mini map anchor. Map loading recomputes it from the screen and the log rows, and originX and
     * originY then centre the scaled map on it.
     */
    private int defaultOriginX = BaseCanvas.screenWidth - 29;
    private int defaultOriginY = 0;
    private int originX = defaultOriginX;
    private int originY = defaultOriginY;
    /**
     * Thousandths of a pixel per tile, set at map load; toScreenX and toScreenY divide by 500, so
     * a tile step moves twice that amount.
     */
    private int scaleX = 0;
    private int scaleY = 0;
    private int mapPixelWidth = 0;
    private int mapPixelHeight = 0;
    /**
     * Map size in tiles and in mini map pixels, set at map load.
     */
    private int mapTilesX = 0;
    private int mapTilesY = 0;
    /**
     * Mini map trim, frame and marker pictures, loaded by initLayout; any that fail stay null and
     * are then not drawn.
     */
    private Image mapTrimImage;
    private Image mapFrameImage;
    private Image markerIconA;
    private Image markerIconB;
    /**
     * Mini map panel rectangle and its centre from initLayout. The viewed actor is drawn at
     * centerX, centerY and mapOffsetX, mapOffsetY shift the map so its tile lands there.
     */
    private static short mapPanelHeight;
    private static short centerX;
    private static short centerY;
    private static short mapOffsetX;
    private static short mapOffsetY;
    private static short panelY;
    private static short panelX;
    private static short mapPanelWidth;
    /**
     * -1 when idle; lookNpc sets 0 and drawMapHud counts it past 100, showing the point on frames
     * where flashTimer % 5 is 3 or 4.
     */
    private byte flashTimer = -1;
    private int flashX = 0;
    private int flashY = 0;
    private int selectedCell;
    /**
     * 0 for none; 1 and 2 are the two particle styles drawn by drawMapHud.
     */
    public byte weatherType;
    /**
     * Particle grid size; loading step 3 sizes it to one column per 16 pixels and one row per 30
     * pixels of screen, plus one each.
     */
    private byte particleColumns = 17;
    private byte particleRows = 11;
    /**
     * [column][row][0 = x, 1 = y] of each particle.
     */
    private int[][][] particles;
    /**
     * Intro camera position and its current goal; drawIntro moves the camera toward the goal by
     * the hero's step size each frame.
     */
    private int introCameraX;
    private int introCameraY;
    private int introTargetX;
    private int introTargetY;
    /**
     * Index into drawIntro's fade colour table.
     */
    private int fadeIndex;
    /**
     * Number of verse lines revealed so far in the intro; it grows by one each full fade cycle.
     */
    private int versesShown;
    /**
     * Intro layout: bands above and below a window onto the map. Phase 3 slides the lower band
     * down and shrinks the upper one.
     */
    private int upperBandHeight;
    private int windowHeight;
    private int lowerBandHeight;
    private int lowerBandTop;
    private int verseInset;
    /**
     * Intro phase 0..3 as drawIntro steps through them.
     */
    private byte animPhase;
    /**
     * {resource paths} and {content types}, with midiRepeats, passed to MusicPlayer.
     */
    private static String[][] midiResources;
    private static int[] midiRepeats;
    /**
     * Only created when loadFlag is not 0, so each use checks for null.
     */
    private static MusicPlayer music;
    /**
     * Makes the soft-key button blink and shows menuEntries as a bubble while popupTimer is above
     * zero.
     */
    public boolean hasPopup;
    private int popupTimer = 0;
    private int popupDelay = 0;
    /**
     * Chat channel shown in each of the 8 HUD indicator slots, left to right.
     */
    private byte[] channelOrder = {6, 0, 1, 3, 2, 4, 7, 5};
    public boolean autoBattle;
    public String[] menuEntries;
    /**
     * Rectangle of the soft-key button as paintHud last drew it.
     */
    public int hitX;
    public int hitY;
    public int hitW;
    public int hitH;
    public int blinkTick;
    public int listRows;
    /**
     * Pending "page" or "page.item" strings; run replays them on every other frame.
     */
    public static Vector commandQueue;
    /**
     * Checked at the start of each paint, where it exits the app.
     */
    boolean exitPending;
    /**
     * When set, handleNetworkInfo sends three further messages right after connecting and switches
     * to map loading.
     */
    public static boolean autoBindEnabled;
    public static byte roleSlot;
    // 非0时绘制头像信息的底框
    public static byte hudFrameMode;
    // 位置文字过长时滚动显示
    private boolean scrollLocation;
    private int locationScroll;
        private int hours=0, minutes=0;
	    public static byte hitSize;
    // Keep-alive frame count (drawScreen sends 16777239 once it reaches 40).
    public static int tickCount;
    /**
     * Restored into Theme.current on each play frame with no form open.
     */
    private Object themeRef;
    public static byte connectType;
    public static boolean waitingDialog;
    public static boolean waitingForSteps;
    public static boolean showFrame = true;
    public static boolean pathing;
    public static boolean pathHintPending;
    public static boolean showDamageIcons;
    public static boolean listingEnabled;
    // Settings bytes 2, 12 and 21 (sound, vibrate, screen mode) as applySettings stores them.
    public static byte soundMode;
    public static byte vibrateMode;
    public static byte screenMode;
    public boolean busy;
    public boolean moved;
    public Object pendingAction;
    public int autoIndex;
    // Zone mode of the map being played (applyZoneMode).
    public static byte zoneMode;

    static {
        new StringBuffer().append(passportUrl).append("bindmobile").toString();
        new StringBuffer().append(passportUrl).append("forgetpassword").toString();
        // URLs built from passportUrl; the constructor rebuilds most of them when the channel is
        // "pp".
        queryRecordUrl = passportUrl + "clientQueryRecord";
        yeePayUrl = passportBaseUrl + "/yeePay/request";
        pushUrl = passportUrl + "push";
        registerPromptUrl = passportUrl + "registerPrompt";
        pendingMessage = "";
        layoutKey = "";
        settingsKey = "set";
        httpKey = "http";
        subGameKey = "subgame";
        lastServerKey = "old";
        oldRoleKey = "oldRole";
        netTipKey = "nettip";
        phoneKey = "PHONE";
        infoMessages = new Vector();
        debugLog = new Vector();
        scrollOffset = 0;
        messageTicks = 0;
        hotbarMargin = 0;
        slotSize = 0;
        compactLayout = false;
        iconImages = new Image[14];
        subGameId = "0";
        scorePosition = -1;
        scoreRange = 900;
        markerKind = -2;
        markerY = 0;
        markerX = 0;
        trafficBytes = 0;
        lastServer = new String[2];
        lastCallTime = 0L;
        phoneNumber = "";
        recentMapLimit = 5;
        cacheSizeA = 50;
        cacheSizeB = 50;
        probeClassBytes = new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114};
        // One track: its resource path, content type and repeat count, passed together to
        // MusicPlayer.
        midiResources = new String[][]{{"/hill.mid"}, {"audio/midi"}};
        midiRepeats = new int[]{1, 1};
    }

    /**
     * Reads screen size, app properties and saved records, picks URLs and the login mode, and
     * sizes caches from the heap. instance is set before setScreenState(0), which calls
     * instance.startCooldown.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
        super.midlet = midlet;
        BaseCanvas.screenWidth = getWidth();
        BaseCanvas.screenHeight = getHeight();

        // Only whether each property is present counts; any value turns the option on.
        String touchSetting = super.midlet.getAppProperty("ts");
        if (touchSetting != null) {
            Config.touchEnabled = true;
        }

        String bigFontSetting = super.midlet.getAppProperty("bf");
        if (bigFontSetting != null) {
            Config.bigFont = true;
        }

        String bigMemorySetting = super.midlet.getAppProperty("bm");
        if (bigMemorySetting != null) {
            Config.bigMemory = true;
        }

        // Touch builds use the MIDP large font size (16), others the small size (8); the face is
        // the system face and the style plain.
        font = Font.getFont(0, 0, Config.touchEnabled ? 16 : 8);
        // Width of one wide glyph, used as the horizontal margin for the soft-key labels.
        buttonMargin = (byte)font.charWidth('中');
        fontHeight = (byte)font.getHeight();
        TextMetrics.setFont(font);
        MapData.init();
        setSprites(imageBank);

        // Property "game" is "<gameId>-<channelId>", split at the first hyphen; for example
        // "abc-xy" gives gameId "abc" and channelId "xy". Without the property the built-in pair
        // is used.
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
        // "rhas" gives 1, "rhdx" gives 3, anything else 0; loginMode chooses menus, logon pages,
        // splash flow and charging throughout the class.
        loginMode = "rhas".equals(gameId) ? (byte)1 : ("rhdx".equals(gameId) ? (byte)3 : (byte)0);

        gameName = super.midlet.getAppProperty("gn");

        if (gameName == null) {
            gameName = "all_b";
        }

        // TileMap scrolls through its buffer unless the "buf" property is present.
        TileMap.useScrollBuffer = (super.midlet.getAppProperty("buf") == null);

        // Set before saved state is read and before setScreenState(0), both of which reach members
        // through instance.
        instance = this;

        // Saved passport and password come first; the "pp" channel falls back to its "ppuserid"
        // property with an empty password.
        String[] savedUser = ImageBank.readStrings("user", 2);
        if (savedUser != null) {
            passport = savedUser[0];
            password = savedUser[1];
        }
        else if ("pp".equals(channelId)) {
            passport = super.midlet.getAppProperty("ppuserid");
            password = "";
        }

        // The "pp" channel rebuilds the passport URLs on its own base, before anything is sent.
        if ("pp".equals(channelId)) {
            passportBaseUrl = ppBaseUrl;
            passportUrl = passportBaseUrl + "/passport/";
            loginUrl = passportUrl + "login";
            registerUrl = passportUrl + "register";
            passwordUrl = passportUrl + "password";
            chargeUrl = passportUrl + "clientCharge";
            balanceUrl = passportUrl + "clientQueryBalance";
            serverListUrl = passportUrl + "listServer";
            new StringBuffer().append(passportUrl).append("bindmobile").toString();
            new StringBuffer().append(passportUrl).append("forgetpassword").toString();
            queryRecordUrl = passportUrl + "clientQueryRecord";
            yeePayUrl = passportBaseUrl + "/yeePay/request";
        }

        String[] savedSubGame = ImageBank.readStrings(subGameKey, 1);
        if (savedSubGame != null) {
            subGameId = savedSubGame[0];
        }

        // loginMode 3 always uses networkType 1; other modes take the saved choice and stay at 0
        // without one.
        if (loginMode == 3) {
            networkType = 1;
        }
        else {
            byte[] savedNetwork = ImageBank.readBytes(httpKey);
            if (savedNetwork != null) {
                networkType = savedNetwork[0];
            }
        }

        // A saved last server enables the one-tap login paths: menu id 59 and the logon page's
        // prefilled action.
        if ((lastServer = ImageBank.readStrings(lastServerKey, 2)) != null) {
            hasLastServer = true;
        }

        byte[] savedMapId = ImageBank.readBytes(oldRoleKey);
        if (savedMapId != null) {
            mapId = savedMapId[0];
        }

        // Any saved nettip record turns the network tip off; the record's content is not read.
        byte[] savedNetTip = ImageBank.readBytes(netTipKey);
        if (savedNetTip != null) {
            Request.showNetTip = false;
        }

        // The PHONE record holds the last daily-call time and the phone number; checkDailyCall
        // compares against that time.
        String[] savedPhone = ImageBank.readStrings(phoneKey, 2);
        if (savedPhone != null) {
            lastCallTime = Long.parseLong(savedPhone[0]);
            phoneNumber = savedPhone[1];
        }

        byte[] savedImitateState = ImageBank.readBytes("ImitateDownState");
        if (savedImitateState != null) {
            ImitateState.downState = savedImitateState[0];
        }

        // Platform name with spaces removed, or "N/A" when the property is missing.
        String platform = System.getProperty("microedition.platform");
        platformName = (platform == null ? "N/A" : stripSpaces(platform));
        loadSplashImages("/logo/logo");

        // Build type 0 gets no MusicPlayer, which is why every music call checks for null.
        if (loadFlag != 0) {
            music = new MusicPlayer(midiResources[0], midiResources[1], midiRepeats);
        }

        setScreenState((byte)0);

        // Size the caches from the memory left after the reserve for this build type.
        long needMemory;
        // Runtime.totalMemory is the heap size currently allotted, not the free part.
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
        int memoryShort = (currentMemory >= needMemory) ? 0 : 1;
        // Surplus in KB after the build's reserve, less a 200 KB margin. Example for loadFlag 1
        // with 2,200,000 bytes: 356,800 bytes are 348 KB, so cacheBudget is 148 and the >= 100
        // tier below applies: cacheSizeC 50, A and B 50, recentMapLimit (148 - 100) / 5 = 9.
        int surplusMemory = (int)(currentMemory - needMemory) / 1024;
        int cacheBudget = surplusMemory - 200;

        // A heap below the reserve (memoryShort 1) also takes the largest tier; each lower tier
        // gives one recent map per 5 KB above its floor.
        if (cacheBudget >= 300 || memoryShort != 0) {
            cacheSizeC = 100;
            cacheSizeA = 50;
            cacheSizeB = 50;
            recentMapLimit = 20;
        }
        else if (cacheBudget >= 200) {
            cacheSizeC = 100;
            cacheSizeA = 50;
            cacheSizeB = 50;
            recentMapLimit = (cacheBudget - 200) / 5;
        }
        else if (cacheBudget >= 100) {
            cacheSizeC = 50;
            cacheSizeA = 50;
            cacheSizeB = 50;
            recentMapLimit = (cacheBudget - 100) / 5;
        }
        else if (cacheBudget >= 80) {
            cacheSizeC = 30;
            cacheSizeA = 50;
            cacheSizeB = 50;
            recentMapLimit = (cacheBudget - 80) / 5;
        }
        else if (cacheBudget >= 50) {
            cacheSizeC = 30;
            cacheSizeA = 20;
            cacheSizeB = 20;
            recentMapLimit = (cacheBudget - 50) / 5;
        }
        else if (cacheBudget >= 30) {
            cacheSizeC = 30;
            cacheSizeA = 0;
            cacheSizeB = 0;
            recentMapLimit = (cacheBudget - 30) / 5;
        }
        else if (cacheBudget >= 0) {
            cacheSizeC = (byte)cacheBudget;
            cacheSizeA = 0;
            cacheSizeB = 0;
            recentMapLimit = 0;
        }
        else {
            cacheSizeA = 0;
            cacheSizeB = 0;
            recentMapLimit = 0;
            cacheSizeC = 0;
        }

        // Tag the platform name when the probe class can be loaded.
        try {
            Class.forName(new String(probeClassBytes));
            emulatorDetected = true;
            byte[] tmpb2 = { 75, 69, 109, 117, 108, 97, 116, 111, 114 };
            // tmpb2 holds a fixed tag; platformName becomes that tag, an underscore and the
            // earlier name.
            platformName = new StringBuffer().append(new String(tmpb2)).append("_").append(platformName).toString();
        }
        catch (ClassNotFoundException ex) {
            emulatorDetected = false;
        }
    }

    /**
     * Fills the hero's slot grid from the layout saved under the role id, or from the default
     * layout for touch or key input. A record of 18 bytes or less, or one that does not split into
     * exactly 27 comma-separated codes, counts as absent; 27 is the 3 pages of 9 that
     * saveSkillLayout writes.
     */
    public static void loadSkillLayout(long roleId) {
        // Also remembers the role id in layoutKey, which later saves reuse.
        byte[] data = ImageBank.readBytes(layoutKey = Long.toString(roleId));
        if (data != null && data.length <= 18) {
            data = null;
        }
        String content = null;
        if (data != null) {
            try {
                // A decoding failure leaves content null, so the default layout is used.
                content = new String(data, "UTF-8");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        String[] codes = ImageBank.split(content, ',');
        if (codes != null && codes.length != 27) {
            codes = null;
        }
        for (int i = 0; i < Hero.getInstance().slotCodes.length; ++i) {
            // Codes are row-major: page i, slot j is codes[j + i * length]; with 9 slots per page,
            // page 1 slot 2 is codes[11].
            for (int length = Hero.getInstance().slotCodes[i].length, j = 0; j < length; ++j) {
                // without a saved layout, a copy of the default (reset and auto-skill read the default itself)
                Hero.getInstance().slotCodes[i][j] = codes == null ? (Config.touchEnabled ? ImageBank.touchLayout : ImageBank.keyLayout)[i][j] : codes[j + i * length];
            }
        }
    }

    /**
     * Stores the new state and does its entry work: tip text and a fresh load for 3, music for 2
     * and 4, the logo timer for 0, and a clean title for 2. State 1 needs nothing here, and any
     * state other than 2 drops the title logo so it is loaded again next time.
     */
    public final void setScreenState(byte state) {
        switch (screenState = state) {
        case 3: {
            if (loadingLines == null) {
                // Tips are wrapped once per map load; state 4 clears them, so the next load picks
                // a new random tip file.
                loadingLines = wrapText(ImageBank.loadText(ImageBank.tipFiles[ImageBank.randomInt(ImageBank.tipFiles.length)]));
            }
            instance.setForm(null);
            GameStateIo.done = false;
            loadStep = 0;
            // Both counters start over so drawLoading's case 10 and case 90 steps can run again
            // for this load.
            requestSent = 0;
            setInputEnabled(true);
            break;
        }
        case 4: {
            loadStep = 0;
            loadingLines = null;
            subState = 0;
            if (musicOn && music != null) {
                music.play(0, 1, true);
                break;
            }
            break;
        }
        case 0: {
            // Starts the 2-second logo timer that the splash checks.
            instance.startCooldown((byte)0);
            break;
        }
        case 2: {
            // Back at the title, queued messages, the connection reference and any pending message
            // are dropped and input is enabled with no form open.
            infoMessages.removeAllElements();
            debugLog.removeAllElements();
            scrollOffset = 0;
            messageTicks = 0;
            connection = null;
            pendingMessage = "";
            instance.setInputEnabled(true);
            instance.setForm(null);
            if (musicOn && music != null) {
                music.play(0, 1, true);
                break;
            }
            break;
        }
        }
        if (state != 2) {
            this.logonImage = null;
        }
    }

    /**
     * Changes the in-game sub-state, restarting frameCounter so the 600-frame wait of sub-state 1
     * counts from here, and closes any open form.
     */
    public static void setSubState(byte state) {
        subState = state;
        frameCounter = 0;
        instance.setForm(null);
        GameStateIo.done = false;
    }

    /**
     * Switches which actor the camera and HUD follow. Returning to the hero moves the hero to
     * where viewedPlayer stood and clears viewedPlayer; in render mode 1, viewing a type-3 actor
     * first copies the hero's position, motion and frame onto viewedPlayer, so viewedPlayer must
     * already be set then.
     */
    public final void setCurrentView(MapActor view) {
        if (this.viewedPlayer != null && view == Hero.getInstance()) {
            Hero.getInstance().x = this.viewedPlayer.x;
            Hero.getInstance().y = this.viewedPlayer.y;
            Hero.getInstance().originX = this.viewedPlayer.originX;
            Hero.getInstance().originY = this.viewedPlayer.originY;
            this.viewedPlayer = null;
            moved = true;
        }
        if (TileMap.renderMode == 1 && view.type == 3) {
            this.viewedPlayer.x = Hero.getInstance().x;
            this.viewedPlayer.y = Hero.getInstance().y;
            this.viewedPlayer.originX = Hero.getInstance().originX;
            this.viewedPlayer.originY = Hero.getInstance().originY;
            this.viewedPlayer.stepX = Hero.getInstance().moveDx;
            this.viewedPlayer.stepY = Hero.getInstance().moveDy;
            this.viewedPlayer.direction = Hero.getInstance().direction;
            this.viewedPlayer.frameIndex = Hero.getInstance().frameIndex;
        }
        this.currentView = view;
    }

    /**
     * Touch builds only. In play a press goes straight to the viewed actor; on the world map it is
     * forwarded unless it falls in the joystick strip: left of 2 × joyRadius, below the joystick's
     * top edge and above the bottom text line.
     */
    public final void handlePointerPressed(int x, int y) {
        if (Config.touchEnabled) {
            if (screenState == 4) {
                super.pointerConsumed = false;
                currentView.onTouch(x, y);
                isTouchDown = false;
                currentView.onIdle();
            }
            else if (screenState == 7 && (x >= BaseCanvas.joyRadius << 1 || y <= BaseCanvas.joyCenterY - BaseCanvas.joyRadius
                    || y >= BaseCanvas.screenHeight - TextMetrics.lineHeight - 8)) {
                // Presses inside the joystick strip are left to the drag handling in paintScreen.
                WorldMap.pointerPressed(x, y);
            }
        }
    }

    /**
     * During play only the drag's y coordinate reaches the viewed actor.
     */
    public final void handlePointerDragged(int x, int y) {
        if (screenState == 4) {
            this.currentView.onEvent(y);
        }
    }

    /**
     * Touch release dispatch by screenState; several branches return early so one release triggers
     * one action.
     */
    public final void handlePointerReleased(int x, int y) {
        if (screenState == 0) {
            if (this.introStep == 1) {
                // Countdown splash (introStep 1): the bottom 50 pixels left of (screenWidth - 120)
                // / 2 choose music on and right of (screenWidth + 120) / 2 music off; on a
                // 240-pixel screen that is x < 60 and x > 180.
                if (y > BaseCanvas.screenHeight - 50 && x < BaseCanvas.screenWidth - 120 >> 1) {
                    musicOn = true;
                    if (this.loginMode == 1) {
                        ++this.introStep;
                    }
                    else {
                        this.introStep = 48;
                    }
                    return;
                }
                if (y > BaseCanvas.screenHeight - 50 && x > BaseCanvas.screenWidth + 120 >> 1) {
                    musicOn = false;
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
            WorldMap.pointerPressed(x, y);
        }
        else if (screenState == 4) {
            if (!Config.touchEnabled) {
                // Key builds still accept taps: a small square around the soft-key icon drawn at
                // (screenWidth - 20, screenHeight - 41) opens the menu, and any other tap goes to
                // the view.
                if (x > BaseCanvas.screenWidth - 20 && y > BaseCanvas.screenHeight - 41 && x < BaseCanvas.screenWidth - 3 && y < BaseCanvas.screenHeight - 24) {
                    mainMenu.setParent(null);
                    setForm(mainMenu);
                    setInputEnabled(true);
                    clearKeys();
                }
                else {
                    currentView.onTouch(x, y);
                    isTouchDown = false;
                }
            }
            else if (getTouchZone(x, y) == 1) {
                // Touch builds use BaseCanvas's zones: 1 opens the menu, and 2 and 3 add key bits
                // 0x4000 and 0x10000 as if those keys were pressed this frame.
                mainMenu.setParent(null);
                setForm(mainMenu);
                setInputEnabled(true);
                clearKeys();
            }
            else if (getTouchZone(x, y) == 2) {
                instance.keysDown |= 0x4000;
                instance.keysPressed = instance.keysDown;
            }
            else if (getTouchZone(x, y) == 3) {
                instance.keysDown |= 0x10000;
                instance.keysPressed = instance.keysDown;
            }
        }
        else if (screenState == 2) {
            // Zone 2 on the title selects the highlighted entry at once, stopping the music first.
            if (getTouchZone(x, y) == 2) {
                if (music != null) {
                    music.stop();
                }
                this.handleMenuSelection();
                pulseAlpha = 0;
                return;
            }
            // Entries are drawn at baseY (previous), baseY + row (highlighted) and baseY + 2 rows
            // (next), with one more row beyond each. A tap inside the central button width on the
            // next row up or down moves one step and selects, on the outer rows two steps and
            // selects; elsewhere above or below it only steps once. A tap on the highlighted row
            // selects it.
            int length;
            if (this.loginMode == 1) {
                length = ImageBank.menuItemsZw.length;
            }
            else if (this.loginMode == 3) {
                length = ImageBank.menuItemsDx.length;
            }
            else if ("kznet".equals(channelId)) {
                length = ImageBank.menuItemsKznet.length;
            }
            else {
                length = ImageBank.menuItemsDefault.length;
            }
            int buttonWidth = buttonMargin << 2;
            int rowHeight = TextMetrics.lineHeight + 1;
            if (y < this.baseY + rowHeight) {
                if (y > this.baseY && y < this.baseY + rowHeight && x > BaseCanvas.screenWidth - buttonWidth >> 1 && x < BaseCanvas.screenWidth + buttonWidth >> 1) {
                    this.highlightSpread = 0;
                    // Example: 5 entries, index 0, tap on the row above: (0 + 5 - 1) % 5 = 4, then
                    // handleMenuSelection runs for entry 4.
                    this.menuIndex = (byte)((this.menuIndex + length - 1) % length);
                }
                else if ("kznet".equals(channelId) || y <= this.baseY - rowHeight || y >= this.baseY || x <= BaseCanvas.screenWidth - buttonWidth >> 1 || x >= BaseCanvas.screenWidth + buttonWidth >> 1) {
                    // The kznet channel draws no second row above, so there any other tap above
                    // only steps back one.
                    this.highlightSpread = 0;
                    if (--this.menuIndex < 0) {
                        this.menuIndex = (byte)(length - 1);
                        return;
                    }
                    return;
                }
                else {
                    this.highlightSpread = 0;
                    // Second row above: two steps back, for example index 1 of 5 gives (1 + 5 - 2)
                    // % 5 = 4.
                    this.menuIndex = (byte)((this.menuIndex + length - 2) % length);
                }
            }
            else if (y > this.baseY + (rowHeight << 1)) {
                // Same rules below the highlight: one step forward for the next row, two for the
                // row after it.
                if (y > this.baseY + (rowHeight << 1) && y < this.baseY + rowHeight * 3 && x > BaseCanvas.screenWidth - buttonWidth >> 1 && x < BaseCanvas.screenWidth + buttonWidth >> 1) {
                    this.highlightSpread = 0;
                    this.menuIndex = (byte)((this.menuIndex + length + 1) % length);
                }
                else if (y <= this.baseY + rowHeight * 3 || y >= this.baseY + (rowHeight << 2) || x <= BaseCanvas.screenWidth - buttonWidth >> 1 || x >= BaseCanvas.screenWidth + buttonWidth >> 1) {
                    this.highlightSpread = 0;
                    if (++this.menuIndex == length) {
                        this.menuIndex = 0;
                        return;
                    }
                    return;
                }
                else {
                    this.highlightSpread = 0;
                    this.menuIndex = (byte)((this.menuIndex + length + 2) % length);
                }
            }
            this.handleMenuSelection();
        }
        else if (screenState == 10) {
            // Link screen: the bottom-left corner opens the link and the bottom-right corner
            // exits.
            if (y > BaseCanvas.screenHeight - 50 && x < 50) {
                this.startLoad(this.buildResUrl());
                return;
            }
            if (y > BaseCanvas.screenHeight - 50 && x > BaseCanvas.screenWidth - 50) {
                this.exitApp();
                return;
            }
        }
        else if (screenState == 9) {
            // Exit confirm: the bottom-left corner returns to the title and the bottom-right
            // continues to the link screen (10).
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
            // Any tap skips the intro, setting up play the way drawIntro does at its end, without
            // the death-form check.
            ObjectManager.setAllVisible(true);
            TileMap.needsRefresh = true;
            setScreenState((byte)4);
            this.initLayout();
            animPhase = 0;
        }
    }

    /**
     * True when the touch point is left of the joystick's right edge and within its vertical span;
     * only touches there steer by dragging.
     */
    public static boolean isPointerNearCenter() {
        return BaseCanvas.touchPos[0] < BaseCanvas.joyCenterX + BaseCanvas.joyRadius && BaseCanvas.touchPos[1] > BaseCanvas.joyCenterY - BaseCanvas.joyRadius && BaseCanvas.touchPos[1] < BaseCanvas.joyCenterY + BaseCanvas.joyRadius;
    }

    /**
     * Runs one frame: exit check, counters, the sent-once message, the joystick-to-key
     * translation, then the drawing and input of the current screenState. Most states read keys
     * here as well as drawing, so state changes happen during painting.
     */
    public final void paintScreen(Graphics g) {

	if (exitPending) exitApp();

        // Once the value reaches Integer.MAX_VALUE it starts again at 0 instead of going negative.
        if (frameCounter++ >= Integer.MAX_VALUE) frameCounter = 0;

        // Only the frame where the count is exactly 40 can send; afterwards the count is pinned at
        // 45, so the message goes out at most once while the count stays there.
        if (++tickCount >= 40) {
            if (connection != null) {
                if (!connection.isConnected() && tickCount == 40)
                    connection.send(16777239, null);
            }
            tickCount = 45;
        }

	    // A canvas shorter than the stored screen height means full-screen mode was lost, so it is
	    // requested again.
	    if (this.getHeight() < BaseCanvas.screenHeight) { 
			this.setFullScreenMode(true);
		}

		// Turn a drag gesture into direction key flags
		if (Config.touchEnabled && instance.form == null && (screenState == 4 || screenState == 7 || screenState == 100) && (BaseCanvas.pointerDown || BaseCanvas.pointerMoved) && isPointerNearCenter()) {
		    // The drag only counts once the straight-line distance from the touch start passes
		    // BaseCanvas.actionRadius, so small taps never set direction flags.
		    if (ImageBank.isqrt(((BaseCanvas.pointerX - BaseCanvas.joyCenterX) * (BaseCanvas.pointerX - BaseCanvas.joyCenterX)) + ((BaseCanvas.pointerY - BaseCanvas.joyCenterY) * (BaseCanvas.pointerY - BaseCanvas.joyCenterY))) > BaseCanvas.actionRadius) {
				// ratio is the larger of |dx| and |dy| divided by the smaller; 2 or more gives a
				// straight direction, less a diagonal. Flags: 8192 right of centre, 4096 left,
				// 2048 below, 1024 above. Example dx 30, dy 10: ratio 3 gives 8192 only; dx 15, dy
				// 10: ratio 1 gives 8192 | 2048.
				int dx = BaseCanvas.pointerX - BaseCanvas.joyCenterX;
				int dy = BaseCanvas.pointerY - BaseCanvas.joyCenterY;
				// A zero offset becomes 1, so the ratio divisions below never divide by zero.
				if (dx == 0) dx = 1;
				if (dy == 0) dy = 1;
				int ratio;
				if (Math.abs(dx) >= Math.abs(dy)) {
					ratio = Math.abs(dx) / Math.abs(dy);
				} else {
					ratio = Math.abs(dy) / Math.abs(dx);
				}
				// All previous key bits are dropped, so each frame's drag replaces the last
				// direction instead of adding to it.
				instance.keysDown = 0;
				if (dx > 0 && dy > 0) {
			    	if (Math.abs(dx) >= Math.abs(dy)) {
			    	    if (ratio >= 2) {
			        		instance.keysDown |= 8192;
			    	    } else {
			        		instance.keysDown |= 8192;
			        		instance.keysDown |= 2048;
			    	    }
			    	} else if (ratio >= 2) {
			    	    instance.keysDown |= 2048;
			    	} else {
			    	    instance.keysDown |= 8192;
			    	    instance.keysDown |= 2048;
					}
				}
				if (dx < 0 && dy > 0) {
				    if (Math.abs(dx) >= Math.abs(dy)) {
						if (ratio >= 2) {
						    instance.keysDown |= 4096;
						} else {
						    instance.keysDown |= 4096;
						    instance.keysDown |= 2048;
						}
				    } else if (ratio >= 2) {
						instance.keysDown |= 2048;
				    } else {
						instance.keysDown |= 4096;
						instance.keysDown |= 2048;
				    }
				}
				if (dx < 0 && dy < 0) {
				    if (Math.abs(dx) >= Math.abs(dy)) {
						if (ratio >= 2) {
						    instance.keysDown |= 4096;
						} else {
						    instance.keysDown |= 4096;
						    instance.keysDown |= 1024;
						}
				    } else if (ratio >= 2) {
						instance.keysDown |= 1024;
				    } else {
						instance.keysDown |= 4096;
						instance.keysDown |= 1024;
				    }
				}
				if (dx > 0 && dy < 0) {
				   	if (Math.abs(dx) >= Math.abs(dy)) {
						if (ratio >= 2) {
						    instance.keysDown |= 8192;
						} else {
						    instance.keysDown |= 8192;
						    instance.keysDown |= 1024;
						}
				    } else if (ratio >= 2) {
						instance.keysDown |= 1024;
				    } else {
						instance.keysDown |= 8192;
						instance.keysDown |= 1024;
				    }
				}
		    }
		}
        g.setFont(font);
		switch (screenState) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				// Icon spacing for the animation row: 19 pixels for build type 0 and 25 otherwise.
				int iconSpacing = loadFlag == 0 ? 19 : 25;
				// loginMode 3: a logo on white for 2 s, then logo 6 for 2 s, then either straight
				// out (build type 0 jumps to 48) or the countdown splash.
				if (loginMode == 3) {
					switch (introStep) {
					case 0:
						if (dxLogo == null) {
		        			dxLogo = ImageBank.loadImage("/logo/lt.png");
						}
						g.setColor(0xffffff);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(dxLogo, (screenWidth >> 1), screenHeight >> 1, 3);
						if (checkCooldown(2000, (byte)0)) {
							introStep++;
							startCooldown((byte)0);
						}
						break;
					case 1:
						g.drawImage(iconImages[6], (screenWidth >> 1), screenHeight >> 1, 3);
						if (checkCooldown(2000, (byte)0)) {
                            if (loadFlag == 0) {
                                introStep = 48;
                            } else {
                                introStep++;
                                startCooldown((byte)0);                            
                            }
						}
						break;
                    case 2:
                    	drawSplash(g);
                    	break;
					default:
						break;
					}                       
				} else {
				// Other modes: a channel-specific logo for 2 s. Build type 0 then skips the
				// countdown (40 leaves at once, or 2 starts the animation in loginMode 1); other
				// builds go to the countdown splash at step 1.
				if (introStep == 0) {
                    if ("pp".equals(channelId)) {
                        if (ppLogo == null) {
                            ppLogo = ImageBank.loadImage("/pp.png");
                        }
                        g.drawImage(ppLogo, screenWidth >> 1, screenHeight >> 1, 3);
                    } else if ("djfc".equals(channelId)) {
						if (djfcLogo == null) {
						    djfcLogo = ImageBank.loadImage("/logo/dl.png");
						}
                        g.drawImage(iconImages[6], screenWidth >> 1, screenHeight >> 2, 3);
                        g.drawImage(djfcLogo, screenWidth >> 1, screenHeight - (screenHeight >> 2), 3);
                    } else if ("zdfc".equals(channelId)) {
                        if (zdfcLogo == null) {
                            zdfcLogo = ImageBank.loadImage("/logo/y6.png");
                        }
                        g.drawImage(zdfcLogo, screenWidth >> 1, screenHeight >> 1, 3);
                    } else {
                        g.drawImage(iconImages[6], screenWidth >> 1, screenHeight >> 1, 3);
                    }
					// The first check that passes zeroes the timer, so the nested check also
					// passes in the same frame.
					if (checkCooldown(2000, (byte)0)) {
                              if (checkCooldown(2000, (byte)0)) {
                                  if (loadFlag == 0) {
                                      introStep = 40;
                                      if (loginMode == 1) introStep = 2;
                                  } else {
                                      introStep++;
                                      startCooldown((byte)0);
                                  }
                              }
                    }
                } else if (introStep == 1) {
                	ppLogo = null;
                    drawSplash(g);
				} else if (introStep >= 2 && introStep < 10) {
					// Steps 2..31 draw one animation frame each and advance by one, so the
					// animation lasts 30 frames. Only loginMode 1 reaches these steps, and only it
					// loads the icons drawn here.
					g.drawImage(iconImages[7], (screenWidth >> 1), screenHeight >> 1, 3);
					g.drawImage(iconImages[2], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
					g.drawImage(iconImages[0], screenWidth >> 1, screenHeight >> 1, 3);
					g.drawImage(iconImages[1], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);
					introStep++;                              
				} else if (introStep >= 10 && introStep <= 20) {
					g.drawImage(iconImages[7], (screenWidth >> 1), screenHeight >> 1, 3);
					// Steps 10..20 cycle three icon arrangements by introStep % 3.
					if (introStep % 3 == 0) {
					    g.drawImage(iconImages[5], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
					    g.drawImage(iconImages[5], screenWidth >> 1, screenHeight >> 1, 3);
					    g.drawImage(iconImages[5], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);             
					} else if (introStep % 3 == 1) {
                            g.drawImage(iconImages[8], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
                            g.drawImage(iconImages[9], screenWidth >> 1, screenHeight >> 1, 3);
                            g.drawImage(iconImages[8], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);
				} else if (introStep % 3 == 2) {
				    g.drawImage(iconImages[9], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
				    g.drawImage(iconImages[8], screenWidth >> 1, screenHeight >> 1, 3);
				    g.drawImage(iconImages[9], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);
				}
                    introStep++;
                } else if (introStep >= 21 && introStep <= 31) {
                    g.drawImage(iconImages[7], (screenWidth >> 1), screenHeight >> 1, 3);
					g.drawImage(iconImages[3], (screenWidth >> 1) - iconSpacing * 2 - 2, screenHeight >> 1, 3);
					g.drawImage(iconImages[2], screenWidth >> 1, screenHeight >> 1, 3);
					g.drawImage(iconImages[4], (screenWidth >> 1) + iconSpacing * 2 + 2, screenHeight >> 1, 3);                           
					introStep++;
                }}
                // Leaving the splash: icons are freed, state 1 starts resource loading, and the
                // title scene assets load now so state 1 can already draw their background.
                if (introStep >= 32) {
                    introStep = 0;
                    iconImages = null;
                    setScreenState((byte)1);
                    SceneAssets.load();
                    System.gc();
                }
                return;
			case 1:
			  // One loading step per frame
			  switch (loadStep) {
                   case 3:
                       weatherType = 0;
                       // Example on 240 × 320: 240 / 16 + 1 = 16 columns and 320 / 30 + 1 = 11
                       // rows. Columns are spread evenly with the last one pinned 2 pixels from
                       // the right edge, and row j starts at j times a random 30..44 pixels.
                       particleColumns = (byte) (screenWidth / 16 + 1);
                       particleRows = (byte) (screenHeight / 30 + 1);
                       particles = new int[particleColumns][particleRows][2];
                       for (int i = 0; i < particleColumns; i++) {
                           for (int j = 0; j < particleRows; j++) {
                               if (i == particleColumns - 1) {
                                   particles[i][j][0] = screenWidth - 2;
                               } else {
                                   particles[i][j][0] = i * screenWidth
                                           / (particleColumns - 1) + 2;
                               }
                               particles[i][j][1] = j
                                       * (30 + ImageBank.randomInt(15));
                           }
                       }
                       break;
                   case 5:
                       mainMenu = new FormPage(this, this);
                       break;
                   case 7:
                       try {
                           // Menu layout chosen by channel first (djfc) and then by loginMode.
                           String xmlPath = "";
                           if ("djfc".equals(channelId)) {
                               xmlPath = "/xml/mainMenu_dl.xml";
                           } else if ((loginMode == 1)) {
                               xmlPath = "/xml/mainMenu_zw.xml";
                           } else if (loginMode == 0) {
                                xmlPath = "/xml/mainMenu.xml";
                          } else if (loginMode == 3) {
                               xmlPath = "/xml/mainMenu_dx.xml";
                          }
                           mainMenu.load(openResourceStream(xmlPath), "form");
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                       break;
                   case 9:
                       Data.init();
                       // Screens 180 pixels wide or narrower set forceExit.
                       if (screenWidth <= 180) forceExit = true;
                       break;
                   case 11:
                       gameView = new TileMap();
                       TileMap.viewWidth = screenWidth;
                       break;
                   case 13:
                       // Defaults before the saved record: byte 0 theme 2, byte 1 the current
                       // display mode, byte 11 one log row, bytes 22 and 23 zero, which means mini
                       // map and net on.
                       settingBytes = new byte[26];
                       settingBytes[0] = 2;
                       settingBytes[1] = GameObject.displayMode;
                       settingBytes[11] = 1;
                       settingBytes[22] = 0;
                       settingBytes[23] = 0;
                       byte[] record;
                       if ((record = ImageBank.readBytes(settingsKey)) != null) {
                           // An older, shorter record only overwrites its own prefix, so bytes
                           // added later keep their defaults; a record of full length or longer
                           // replaces the array.
                           if (record.length < settingBytes.length) {
                               System.arraycopy(record, 0, settingBytes, 0, record.length);
                           } else {
                               settingBytes = record;
                           }
                       } else {
							// With no save the panel is placed so Data.logRows lines of
							// fontHeight+2 fit above a 20-px bottom margin.
							TileMap.viewHeight = BaseCanvas.screenHeight - 20 - (fontHeight + 2) * Data.logRows;
                       }
                       applySettings(settingBytes);
                       break;
                   case 15:
                       if ((record = ImageBank.readBytes("SetUi")) != null) {
                           // Record SetUi holds the ten RGB colours of the custom theme (slot 4),
                           // 3 bytes each, as saveThemeColors writes them.
                           for (int i = 0; i < 10; i++) {
                               Drawing.themeColors[4][i] = 0;
                               Drawing.themeColors[4][i] |= (record[i * 3] & 0xff) << 16;
                               Drawing.themeColors[4][i] |= (record[i * 3 + 1] & 0xff) << 8;
                               Drawing.themeColors[4][i] |= (record[i * 3 + 2] & 0xff);
                           }
                       }
                       break;
                   case 17:
                       SpriteRenderer.loadResources("xfui");
                       break;
                   case 19:
                       ImageBank.loadPack("sui");
                       break;
                   case 21:
                       MapActor.loadImages();
                       break;
                   case 23:
                       MapActor.loadData();
                       break;
                   case 25:
                       MapActor.loadNpcData();
                       break;
                   case 27:
                       SkillEffects.loadResources();
                       break;
                   case 29:
                       // The raw time-zone offset in milliseconds is stored in zoneOffset.
                       zoneOffset = TimeZone.getDefault().getRawOffset();
                       SpriteRenderer.loadUiImages();
                       break;
               }
               // Capped at 34; the frame that reaches 34 switches to the title below instead of
               // drawing the bar.
               if (++loadStep >= 34)
                   loadStep = 34;
               int progress = loadStep;
               g.setColor(0xf7b963);
               // The logo is loaded once; setScreenState drops it for any state other than 2, so
               // it is reloaded after play.
               if (logonImage == null) {
                   if (loginMode != 1) {
                       Calendar calendar;
                       if ((calendar = Calendar.getInstance()).get(1) == 2010
                               && calendar.get(2) + 1 == 9 && calendar.get(5) > 6
                               && calendar.get(5) < 9 && calendar.get(11) == 10
                               && calendar.get(12) > 0) {
                           calendar.get(12);
                       }
                       logonImage = ImageBank.loadImage("/logon1.png");
                   } else {
                       logonImage = ImageBank.loadImage("/logon1.png");
                   }
               }

               if (SceneAssets.background != null)
                   g.drawImage(SceneAssets.background, screenWidth / 2, screenHeight,
                           Graphics.BOTTOM | Graphics.HCENTER);
               // Logo centred in the space above the 90-pixel bottom strip.
               int logoY = (screenHeight - 90 - logonImage.getHeight()) >> 1;
               int logoX = screenWidth >> 1;
               g.drawImage(logonImage, logoX, logoY, 17);
               if (loadStep >= 34) {
                   setScreenState((byte) 2);
                   return;
               }
               // Shown percent is loadStep * 3 + 1 and the bar is that share of 96 pixels; for
               // example loadStep 20 shows 61% and a 58-pixel bar (61 * 96 / 100).
               g.drawString("加载资源： " + (progress * 3 + 1) + "%", screenWidth >> 1, screenHeight - 50,
                       17);
               g.setColor(0x291900);
               g.fillRoundRect((screenWidth - 100) >> 1, screenHeight - 30, 100,
                       9, 6, 6);
               g.setColor(0xd5ce73);
               g.drawRoundRect((screenWidth - 100) >> 1, screenHeight - 30, 100,
                       9, 6, 6);
               g.setColor(0xdba011);
               g.fillRect(((screenWidth - 100) >> 1) + 2, screenHeight - 28,
                       ((progress * 3 + 1) * 96) / 100, 6);
               g.drawImage(SpriteRenderer.getGradient(98, 6, 0x66000000, 0x000000, 1),
                       ((screenWidth - 100) >> 1) + 2, screenHeight - 28, 0);
			   return;
			case 2:
				// A form that reaches full screen covers the title, so nothing is drawn under it.
				if (super.form != null && (super.form == null || super.form.reachesFullscreen()))
					return;

				if (logonImage == null) {
                    if (loginMode == 1) {
                        logonImage = ImageBank.loadImage("/logon1.png");
                    } else {

                        logonImage = ImageBank.loadImage("/logon1.png");
                    }
                }
				int logoY2 = (screenHeight - 90 - logonImage.getHeight()) >> 1;
				int logoX2 = screenWidth >> 1;

				// Title base row: 100 pixels above the bottom on screens taller than 230, else 70.
				baseY = screenHeight > 230 ? (screenHeight - 100) : (screenHeight - 70);
				
					if (pulseRising) {
						pulseAlpha += 20;
					} else {			   	
						pulseAlpha -= 20;
					}
					if (pulseAlpha > 235) {
						pulseRising = false;
					} else if (pulseAlpha < 100) {
						pulseRising = true;
					}
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				SceneAssets.draw(g, screenWidth / 2, screenHeight);
				g.drawImage(logonImage, logoX2, logoY2, 17);

				String[] menuList;

				if (loginMode == 1) {
				    menuList = ImageBank.getTexts(ImageBank.menuItemsZw);
				} else if (loginMode == 3) {
				    menuList = ImageBank.getTexts(ImageBank.menuItemsDx);
				} else if ("kznet".equals(channelId)) {
					menuList = ImageBank.getTexts(ImageBank.menuItemsKznet);
				} else {
				    menuList = ImageBank.getTexts(ImageBank.menuItemsDefault);
				}
				
				// Widens the reveal clip by 5 pixels per frame up to twice the character width
				// plus 5.
				if (highlightSpread < (TextMetrics.charWidth << 1) + 5) {
					highlightSpread += 5;
				}

				int lineStep = TextMetrics.lineHeight + 1;
				// Item 69 is drawn on both sides of the highlight, the right copy mirrored, and
				// moves outward as the clip widens.
				imageBank.drawItem(g, 69, (screenWidth >> 1) - highlightSpread - imageBank.getWidth(69), baseY + lineStep, 0);
				imageBank.drawItem(g, 69, (screenWidth >> 1) + highlightSpread, baseY + lineStep, SpriteRenderer.FLIP_HORIZONTAL);
				
				// Neighbours wrap around: before index 0 comes the last entry and after the last
				// comes 0.
				int prevIndex = menuIndex - 1 < 0 ? menuList.length - 1 : menuIndex - 1;
				int nextIndex = menuIndex + 1 > menuList.length - 1 ? 0 : menuIndex + 1;
				
				ImageBank.drawText(g, menuList[prevIndex], screenWidth >> 1, baseY, 0, 0xff7010, 17);

				// The second row above is skipped on kznet and on screens exactly 240 pixels tall.
				if (!("kznet".equals(channelId)) && BaseCanvas.screenHeight != 240) {
					ImageBank.drawText(g, menuList[prevIndex - 1 < 0 ? menuList.length - 1 : prevIndex - 1], screenWidth >> 1, baseY - lineStep, 0, 0xff7010, 17);
				}

				ImageBank.drawText(g, menuList[nextIndex], screenWidth >> 1, baseY + (lineStep << 1), 0, 0xff7010, 17);
				ImageBank.drawText(g, menuList[nextIndex + 1 > menuList.length - 1 ? 0 : nextIndex + 1], screenWidth >> 1, baseY + lineStep * 3, 0, 0xff7010, 17);
				// The clip widens with highlightSpread, so the highlighted entry is shown from the centre
				// outward.
				g.setClip((screenWidth >> 1) - highlightSpread, baseY + lineStep, highlightSpread << 1, TextMetrics.lineHeight);
				ImageBank.drawText(g, menuList[menuIndex], screenWidth >> 1, baseY + lineStep, 0, 0xfcff00, 17);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xff7010);
				g.drawString("版本:" + RoleTable.versionName + RoleTable.versionCode, screenWidth >> 1, 5, 17);
                
				// Keys are read only with no form open and the canvas visible. Keys 14 and 17
				// select, closing the music first; 10 and 11 step the highlight with wrap-around.
				if (super.form == null && !BaseCanvas.isHidden()) {
                    int menuListLen;
					if (loginMode == 1) {
                        menuListLen = ImageBank.menuItemsZw.length;
                    } else if (loginMode == 3) {
						menuListLen = ImageBank.menuItemsDx.length;
					} else if ("kznet".equals(channelId)) {
						menuListLen = ImageBank.menuItemsKznet.length;
					} else {
                        menuListLen = ImageBank.menuItemsDefault.length;
					}
					
					if (!wasPressed((byte)14) && !wasPressed((byte)17)) {
						if (wasPressed((byte)10)) {
							highlightSpread = 0;
							menuIndex--;
							if (menuIndex < 0) {
							   menuIndex = (byte) (menuListLen - 1);
                            }
                        } else if (wasPressed((byte)11)) {
							highlightSpread = 0;
							menuIndex++;
							if (menuIndex == menuListLen) {
								menuIndex = 0;
                            }
                        }
					} else {
						if (music != null) {
						    music.close();
						}
						handleMenuSelection();
						pulseAlpha = 0;
					}
					// All keys are cleared every title frame so one press acts only once.
					clearKeys();
                	} 
				break;
			case 3:
				drawLoading(g);
				break;
			case 4:
				switch (subState) {
				    case 0:
						// Menu key (18) and chat key (15) act only when input is ready, the hero
						// is not paused and no form is open.
						if (isInputReady() && !Hero.getInstance().paused && form == null && screenState != 7) {
							if (wasPressed((byte)18)) {
								mainMenu.setParent(null);
								setForm(mainMenu);
								setInputEnabled(true);
								clearKeys();
							} else if (wasPressed((byte)15)) {
								refreshSwitches();
							}
						}
						// Visibility and chat data advance every frame, even when a full-screen
						// form hides the map.
						ObjectManager.updateVisibility();
						Data.update();
				        // Map, effects and HUD are drawn only when no form covers the whole
				        // screen.
				        if (this.form == null || !this.form.reachesFullscreen()) {
                            if (pendingRefresh) {
                                TileMap.needsRefresh = true;
                                pendingRefresh = false;
                            }
				        	this.gameView.paint(g);
                            SkillEffects.drawEffects(g);
                            drawMapHud(g);
                            if (this.form == null) {
						        // The soft-key icon sits rotated above the log while playing and
						        // unrotated near the bottom while a form is open.
						        if (!Config.touchEnabled) {
                                    imageBank.drawItem(g, 62, screenWidth
                                            - 20, screenHeight - 41 , SpriteRenderer.ROTATE_90);
                                }
                                Theme.current = this.themeRef;
                            } else {
						        if (!Config.touchEnabled) {
                                    imageBank.drawItem(g, 62, screenWidth
                                            - 20, screenHeight - TextMetrics.lineHeight - 2, 0);
                                }
                            }
                            paintHud(g, false);
                        } else {
                            // While hidden, exitRequested arms pendingRefresh so the map is fully
                            // redrawn once it is visible again.
                            if (exitRequested && !pendingRefresh) {
                                pendingRefresh = true;
                            }
                            SkillEffects.drawEffects(g);
                        }
                        if (form == null) {
                            idleFlag = true;
                        }
						break;
					case 1:
                        // Waiting box: after 600 frames, at least 72 s at the 120 ms minimum
                        // frame, play resumes by itself.
                        if (frameCounter >= 600) {
                        	setSubState((byte)0);
                        }
                        this.gameView.paint(g);
                        SkillEffects.drawEffects(g);
                        drawMapHud(g);
                        g.setColor(Drawing.themeColors[Drawing.themeIndex][7]);
						g.fillRect((screenWidth - 100) >> 1,
						        ((screenHeight - 30) >> 1) - 15, 100, 30);
                        imageBank.drawPanel(g, (screenWidth - 100) >> 1,
						        ((screenHeight - 30) >> 1) - 15, 100, 30, 3);
                        g.setColor(0xffffff);
                        g.drawString(
                                ImageBank.getText(4),
                                screenWidth >> 1,
						        ((screenHeight - 30) >> 1) - 15 + ((30 - fontHeight) >> 1),
                                17);
						break;
					default:
						break;
				}
				// MapData's panel sits at the right edge, below the mini map panel when that is
				// shown.
				MapData.draw(g, screenWidth - MapData.width - 2,
                        (showMiniMap ? panelY + mapPanelHeight : 0) + TextMetrics.lineHeight + 10);
                // Chat cooldown counters: near Integer.MAX_VALUE they reset to their thresholds
                // instead of wrapping negative, which would block chat again; run does the same
                // while the canvas is hidden.
                if (Data.cycleTicks++ > 2147483642) {
                    Data.cycleTicks = 250;
                }
                if (Data.ticksSinceSay++ > 2147483642) {
                    Data.ticksSinceSay = 30;
                }
			break;
			case 7:
				WorldMap.paint(g);
			break;
			case 8:
				drawIntro(g);
			break;
			case 9:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (loginMode == 1) {
                    if(frameImage == null) {
                        frameImage = ImageBank.loadImage("/logo/logo13.png");
                    }
					g.drawImage(frameImage, screenWidth >> 1, screenHeight - (fontHeight << 1), 17);
				}
				g.setColor(0xffffff);
				// Left label returns to the title and right label continues, matching the touch
				// corners.
				g.drawString("否", buttonMargin, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("是", screenWidth - (buttonMargin << 1), screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("确认退出", screenWidth >> 1, (screenHeight - (fontHeight << 1) - fontHeight) >> 1, 17);
				// Key 18 continues: channels starting with "dj" open the link at once, others go
				// to the link screen first.
				if (wasPressed((byte)18)) {
					if (channelId.startsWith("dj")) {
						startLoad(buildResUrl());
					} else {
						setScreenState((byte) 10);
						clearKeys();
					}
				} else if (wasPressed((byte)17) || wasPressed((byte)14)) {
					setScreenState((byte) 2);
					clearKeys();
				}				
				break;
			case 10:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				String[] moreGamesLines = new String[3];
				// Three promotional lines per login mode and channel.
				switch (loginMode) {
                case 0:
                    if ("pp".equals(channelId)) {
                        moreGamesLines[0] = "更多精彩游戏";
                        moreGamesLines[1] = "尽在星光社区";
                        moreGamesLines[2] = "portal-a.example";
                    } else if (channelId.equals("sy")){
						moreGamesLines[0] = "更多热门游戏";
	                    moreGamesLines[1] = "尽在云端手游";
	                    moreGamesLines[2] = "";
					} else if (channelId.equals("yw12")){
						moreGamesLines[0] = "更多精彩游戏";
	                    moreGamesLines[1] = "";
	                    moreGamesLines[2] = "";
					} else if (channelId.equals("jyw")){
						moreGamesLines[0] = "更多精彩游戏";
	                    moreGamesLines[1] = "尽在远航网";
	                    moreGamesLines[2] = "";
					} else if (channelId.equals("uc") || channelId.equals("uc1") || channelId.equals("uc2")) {
						moreGamesLines[0] = "更多精彩游戏";
	                    moreGamesLines[1] = "尽在蓝海浏览";
	                    moreGamesLines[2] = "";
					} else  {
						moreGamesLines[0] = "更多精彩游戏";
						moreGamesLines[1] = "尽在晨光游戏";
						moreGamesLines[2] = "studio.example";
					}
                  break;
				case 1:
					moreGamesLines[0] = "更多精彩游戏";
					moreGamesLines[1] = "尽在游戏频道";
					moreGamesLines[2] = "portal-b.example";
					break;
				case 3:
					moreGamesLines[0] = "更多精彩游戏";
					moreGamesLines[1] = "尽在游戏频道";
					moreGamesLines[2] = "portal-c.example";
					break;
				default:
					break;
				}
				if (loginMode == 1) {
                    if (backgroundImage == null) {
                        backgroundImage = ImageBank.loadImage("/logo/logo12.png");
                    }

                    if (frameImage == null) {
                        frameImage = ImageBank.loadImage("/logo/logo13.png");
                    }

                    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
					g.drawImage(frameImage, screenWidth >> 1, screenHeight - (fontHeight << 1), 17);
				}
				g.setColor(0xffffff);
				g.drawString("确定", buttonMargin, screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				g.drawString("退出", screenWidth - (buttonMargin * 3), screenHeight - fontHeight - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
		        // The three lines are centred in the space above the two-line label strip.
		        int startY = (screenHeight - (fontHeight << 1) - fontHeight * 3) >> 1;
				for (int i = 0; i < 3; i++) {
				    g.drawString(moreGamesLines[i], screenWidth >> 1, startY + i * fontHeight, 17);
				}
				// Keys 17 or 14 open the link (left label) and key 18 exits (right label).
				if (wasPressed((byte)17) || wasPressed((byte)14)) {
                                   startLoad(buildResUrl());	
					
				} else if (wasPressed((byte)18)) {
					exitApp();
				}				
				break;
			default:
				break;
		}
	}

    /**
     * Draws what lies above every screen: the status icons and the connecting bar while a Request
     * is pending, the scrolling top message and the boxed message. It then gives Network its
     * per-frame turn and returns to the logon page when the socket has closed.
     */
    public final void paintOverlay(Graphics graphics)
    {
        int left;
        String text;
        // Nothing of the status area is drawn while the HUD is hidden (see isHudHidden).
        if(!isHudHidden())
        {
            statusIconFrame++;
            if(statusIconFrame > 5)
            {
                statusIconFrame = 0;
            }
            imageBank.drawItem(graphics, 6, screenWidth - 20, 20, 0);
            imageBank.drawItem(graphics, 14, screenWidth - 30, 20, 0);
            // statusIconFrame cycles 0..5, so icon ids 11..13 are shown two frames each. The x
            // offset differs only for frames 0 and 1.
            imageBank.drawItem(graphics, statusIconFrame / 2 + 11, statusIconFrame == 0 ? screenWidth - 13 : statusIconFrame == 1 ? screenWidth - 14 : screenWidth - 21, 15, 0);
            if(Request.pending)
            {
                // The bar is 60% of the screen wide; a 16 × 4 block slides right 10 pixels per
                // frame inside its clip and restarts at the left.
                int width = screenWidth * 6 / 10;
                left = (screenWidth - width) / 2;
                graphics.setColor(Drawing.themeColors[Drawing.themeIndex][1]);
                graphics.fillRect(left, screenHeight - fontHeight - 2 >> 1, width, 9);
                imageBank.drawPanel(graphics, left, screenHeight - fontHeight - 2 >> 1, width, 9, 3);
                int savedClipX = graphics.getClipX();
                int savedClipY = graphics.getClipY();
                int savedClipWidth = graphics.getClipWidth();
                int savedClipHeight = graphics.getClipHeight();
                graphics.setClip(left + 5, screenHeight - fontHeight - 2 >> 1, width - 10, 9);
                graphics.setColor(Drawing.themeColors[Drawing.themeIndex][26]);
                // 0 means no animation is running, so the block starts just left of the bar.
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
                text = "联网中，请稍后……";
                // Screens 140 pixels wide or less get the shorter text.
                if(screenWidth <= 140)
                {
                    text = "请稍后……";
                }
                ImageBank.drawText(graphics, text, (screenWidth - font.stringWidth(text)) / 2, (screenHeight - fontHeight - 2 >> 1) - fontHeight, 0, Drawing.themeColors[Drawing.themeIndex][3], 20);
            } else
            {
                barOffset = 0;
            }
        }
        int lineHeight = font.getHeight() + 4;// 算出一行的高度
        if(infoMessages.size() > 0)
        {
            // The oldest pair is shown: element 0 is the level and element 1 the text.
            byte colorIndex = (byte)Integer.parseInt(infoMessages.elementAt(0).toString());
            if((text = infoMessages.elementAt(1).toString()) != null)
            {
                int textWidth = font.stringWidth(text);
                // Scrolls 5 pixels per frame from the right edge. Example: a 240-pixel screen and
                // 100-pixel text finish a pass after (240 + 100) / 5 = 68 frames.
                scrollOffset += 5;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, lineHeight);
                graphics.setColor(colorPalette[colorIndex]);
                graphics.drawString(text, screenWidth - scrollOffset, (lineHeight - fontHeight) / 2, 20);
                imageBank.drawPanel(graphics, 0, 0, screenWidth, lineHeight, 3);
                if(screenWidth - scrollOffset + textWidth <= 0)
                {
                    scrollPasses++;
                    scrollOffset = 0;
                }
                // Level 0 stays for two full passes and level 1 for one; the pair is then removed
                // and the counters restart for the next one.
                if(colorIndex == 0 && scrollPasses >= 2 || colorIndex == 1 && scrollPasses > 0)
                {
                    infoMessages.removeElementAt(0);
                    infoMessages.removeElementAt(0);
                    scrollOffset = 0;
                    scrollPasses = 0;
                }
            }
        }
        if(debugLog.size() > 0)
        {
            int boxBottomY = screenHeight - 30;
            int boxWidth = screenWidth - 20;
            byte colorIndex = (byte)Integer.parseInt(debugLog.elementAt(0).toString());
            text = debugLog.elementAt(1).toString();
            // Text is wrapped to the box width, and the box grows upward from 30 pixels above the
            // bottom.
            String[] lines = Drawing.wrapText(text, boxWidth, font);
            int boxHeight = lines.length * font.getHeight() + 4;
            int boxTop = boxBottomY - boxHeight;
            graphics.setColor(0);
            graphics.fillRect(10, boxTop, boxWidth, boxHeight + 5);
            graphics.setColor(colorPalette[colorIndex]);
            for(int i = 0; i < lines.length; i++)
            {
                graphics.drawString(lines[i], screenWidth >> 1, boxTop + 2 + i * font.getHeight(), 17);
            }
            imageBank.drawPanel(graphics, 8, boxTop - 2, boxWidth + 4, boxHeight + 6, 3);
            messageTicks++;
            int limit;
            // The two operation-result texts stay 20 frames; any other text 5 frames.
            if(text.equals("操作成功") || text.equals("操作失败"))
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
        // Gives Network its per-frame processing.
        Network.process();
        // A closed socket resets the game to the logon page with a failure message.
        if(connection != null && connection.isClosed())
        {
            resetState((byte)0);
            showMessage("连接服务器失败，请重新登录！");
        }
    }

    /**
     * Frame loop on gameThread: polls the socket and sends timed messages, replays one queued UI
     * command on every other frame, repaints, and waits out the rest of frameDelay. It ends when
     * gameThread no longer refers to this thread, which exitApp brings about by clearing it.
     */
    public final void run()
    {
        Thread currentThread = Thread.currentThread();
        while(currentThread == gameThread)
        {
            try
            {
                if(connection != null)
                {
                    if(!connection.isClosed())
                    {
                        connection.poll();
                        // Counts loop turns, not milliseconds; 250 turns at the 120 ms minimum
                        // take at least 30 s.
                        heartbeatCounter++;
                        if(heartbeatCounter >= 250 && connection != null)
                        {
                            connection.send(16777224, Long.toString(currentTime));
                            heartbeatCounter = 0;
                        }
                        // loginMode 1 also sends a text message every 60 s with userId padded by
                        // spaces to 10 characters; the default 9-character id gets one space.
                        if(loginMode == 1 && connection != null)
                        {
                            if(currentTime - lastHeartbeat >= 60000L)
                            {
                                String paddedId;
                                for(paddedId = userId; paddedId.length() < 10; paddedId = paddedId + " ")
                                {
                                }
                                try
                                {
                                    connection.sendText("CMCCGAME_userId=" + paddedId);
                                }
                                catch(IOException e)
                                {
                                    e.printStackTrace();
                                }
                                lastHeartbeat = currentTime;

                                System.out.println("________________________发送心跳报文userId:CMCCGAME_userId=" + paddedId + "数据________________");
                            }
                        }
                    }
                }
                long frameStart = ImageBank.currentTime();
                if(isShown())
                {
                    // Only on even frames, so at most one command runs every two frames.
                    if((frameCounter & 1) == 0 && commandQueue != null && commandQueue.size() > 0)
                    {
                        int index;
                        String itemName = null;
                        FormPage page = null;
                        Drawing item = null;
                        // With a form open the command is consumed: the page is looked up, and for
                        // "page.item" the item is focused and pressed as if touched at (1, 1).
                        if(form != null)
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
                                item = page.findByName(itemName);
                            }
                            // An unknown page drops the whole queue.
                            if(page == null)
                            {
                                commandQueue.removeAllElements();
                            } else if(item != null)
                            {
                                page.setFocused(item);
                                item.onPointerPressed(1, 1);
                            }
                        } else
                        {
                            // 没有当前界面时只打开页面，命令留在队列中
                            String command = (String)commandQueue.elementAt(0);
                            // Without a form only the page name is read and the page is opened;
                            // the command stays queued and runs on a later even frame against that
                            // page.
                            if((index = command.indexOf('.')) != -1)
                            {
                                command = command.substring(0, index);
                            }
                            if(command != null)
                            {
                                page = findPage(command);
                            }
                            if(page == null)
                            {
                                commandQueue.removeAllElements();
                            } else
                            {
                                setForm(page);
                            }
                        }
                    }
                    repaint();
                    serviceRepaints();
                } else
                {
                    // While hidden nothing is drawn, but in play the chat data and cooldown
                    // counters keep advancing.
                    if(screenState == 4)
                    {
                        Data.update();
                        if(Data.cycleTicks++ > 2147483642)
                        {
                            Data.cycleTicks = 250;
                        }
                        if(Data.ticksSinceSay++ > 2147483642)
                        {
                            Data.ticksSinceSay = 30;
                        }
                    }
                }
                // Example: a 45 ms frame waits 75 ms; a frame of 120 ms or more only yields.
                frameElapsed = ImageBank.currentTime() - frameStart;
                if(frameElapsed < frameDelay)
                {
                    synchronized(this)
                    {
                        // Object.wait on the canvas returns after the timeout or on a notify of
                        // this object.
                        wait(frameDelay - frameElapsed);
                    }
                } else
                {
                    Thread.yield();
                }

            }
            catch(Exception e)
            {
                // Any exception in a frame is printed and the loop carries on.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new gameThread only when none is set, so a game loop that is already running is left as it is.
     */
    public final synchronized void startThread()
    {
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing gameThread ends run's loop; then the MIDlet is destroyed.
     */
    public final void exitApp()
    {
        gameThread = null;
        super.midlet.notifyDestroyed();
    }

    /**
     * Countdown splash: logo 6 at the top, logo 10 near the bottom and the seconds left. Music
     * starts only when a sound-on key is used.
     */
    private void drawSplash(Graphics graphics)
    {
        graphics.drawImage(iconImages[6], screenWidth >> 1, screenHeight / 6, 17);
        graphics.drawImage(iconImages[10], screenWidth >> 1, screenHeight - 60, 17);
        // Keys 17 and 14 skip the splash with sound on, and key 18 skips it with sound off. The
        // 3-second timeout skips with sound off. In loginMode 1 the skip only advances
        // introStep by one. Otherwise it jumps straight to 48.
        if(!wasPressed((byte)17) && !wasPressed((byte)14))
        {
            if(wasPressed((byte)18))
            {
                if(loginMode == 1)
                {
                    introStep++;
                } else
                {
                    introStep = 48;
                }
                musicOn = false;
            }
        } else
        {
            if(loginMode == 1)
            {
                introStep++;
            } else
            {
                introStep = 48;
            }
            musicOn = true;
            if(music != null)
            {
                music.play(0, 1, true);
            }
        }
        // 3 s after the last startCooldown, which the previous step called as it passed its own
        // check.
        if(checkCooldown(3000, (byte)0))
        {
            if(loginMode == 1)
            {
                introStep++;
            } else
            {
                introStep = 48;
            }
            musicOn = false;
        }
        graphics.setColor(16777215);
        long now = ImageBank.currentTime();
        // 剩余秒数
        if(timestamps[0] + 3000L - now > 0L)
        {
            // Example: 1800 ms left shows 1800 / 1000 + 1 = 2.
            graphics.drawString("" + ((timestamps[0] + 3000L - now) / 1000L + 1L),
                    screenWidth >> 1, screenHeight - 25, 17);
        }
    }

    /**
     * Loads /logo/logo<i>.png into iconImages. loginMode 1 loads all 14; other modes load only
     * indices 6 and 10, which are all their splash paths draw.
     */
    private void loadSplashImages(String path)
    {
        int length = iconImages.length;
        for(int i = 0; i < length; i++)
        {
            if(loginMode != 1)
            {
                if(i == 6 || i == 10)
                {
                    iconImages[i] = ImageBank.loadImage(path + i + ".png");
                }
            } else
            {
                iconImages[i] = ImageBank.loadImage(path + i + ".png");
            }
        }
    }

    /**
     * Map loading screen for state 3, one frame per call: draws tips, the hero preview and a
     * percent bar, then advances loadStep. Case 10 clears the old map state and case 90 sets up
     * the mini map and sends a request, each on the frame loadStep equals it; at 100 the game
     * enters play or the intro.
     */
    private void drawLoading(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Build type 2 shows a background picture, loaded once and released when loading ends.
        if(loadFlag == 2)
        {
            if(SpriteRenderer.loadingBackground == null)
            {
                try
                {
                    SpriteRenderer.loadingBackground = new ImageHolder(Image.createImage("/loadbg.png"));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // If /loadbg.png failed to load, loadingBackground is still null here and no background is drawn.
            if(SpriteRenderer.loadingBackground != null && SpriteRenderer.loadingBackground.image != null)
            {
                graphics.drawImage(SpriteRenderer.loadingBackground.image, screenWidth >> 1, (screenHeight >> 1) - 10, 3);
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
            // The hero preview uses loadStep as its frame counter, cycling through motion sequence
            // sortTable[6][2].
            int frame = loadStep % MapActor.motionData[MapActor.sortTable[6][2]].length;
            short frameId = MapActor.motionData[MapActor.sortTable[6][2]][frame];
            short[] parts;
            if(Hero.getInstance().paramIds != null)
            {
                parts = Hero.getInstance().paramIds;
            } else
            {
                parts = MapActor.npcData[0];
            }
            // In build type 1 a part id above 48 is mapped down through a 12-entry table in steps
            // of 3: 49..51 use entry 0, 52..54 entry 1. parts is the hero's or NPC's own array, so
            // the change stays.
            if(loadFlag == 1 && parts.length >= 4 && parts[3] > 48)
            {
                parts[3] = (short)(new byte[]{2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48})[(parts[3] - 49) / 3];
            }
            MapActor.drawRoleFrame(graphics, MapActor.roleImages, frameId, MapActor.tileData, parts, screenWidth >> 1, screenHeight - 3 * fontHeight - 10, true);
        }
        // Not done yet: jump to 10 on the first frame, then +1 per frame (+5 with fastLoad) until
        // 80, where it waits.
        if(!GameStateIo.done)
        {
            if(loadStep < 10)
            {
                loadStep = 10;
            } else if(loadStep >= 80)
            {
                loadStep = 80;
            } else if(LoadConfig.fastLoad)
            {
                loadStep += 5;
            } else
            {
                loadStep++;
            }
        } else if((loadStep += 10) > 10 && loadStep < 20)
        {
            loadStep = 10;
        } else if(loadStep >= 20 && loadStep < 90)
        {
            loadStep = 90;
        }
        // Once done it climbs +10 per frame: 11..19 drop back to 10 and 20..89 jump to 90.
        // Example: done at 35 gives 45 then 90 (case 90 runs) then 100. A value that passes 90
        // without equalling it, such as 84 + 10 = 94, skips case 90.
        if(loadStep >= 100)
        {
            loadStep = 100;
        }
        // Percent text and a 96-pixel bar; for example 45% fills 96 * 45 / 100 = 43 pixels.
        graphics.drawString("加载资源： " + loadStep + "%", screenWidth >> 1, screenHeight - 3 * fontHeight, 17);
        graphics.setColor(2693376);
        graphics.fillRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
        graphics.setColor(14012019);
        graphics.drawRoundRect(screenWidth - 100 >> 1, screenHeight - 30, 100, 9, 6, 6);
        graphics.setColor(14393361);
        graphics.fillRect((screenWidth - 100 >> 1) + 2, screenHeight - 28, 96 * loadStep / 100, 6);
        graphics.drawImage(SpriteRenderer.getGradient(98, 6, 1711276032, 0, 1), (screenWidth - 100 >> 1) + 2, screenHeight - 28, 0);
        switch(loadStep)
        {
        case 10:
            SkillEffects.clearEffects();
            // The map view leaves 20 pixels plus one (fontHeight + 2) line per log row at the
            // bottom.
            TileMap.viewHeight = screenHeight - 20 - (fontHeight + 2) * Data.logRows;
            MapNpc.clearCache();
            SkillEffects.unload();
            markerKind = -2;
            markerY = 0;
            markerX = 0;
            showScoreBar = false;
            blueScore = 0;
            redScore = 0;
            scorePosition = -1;
            break;

        case 90:
            // The in-game menu reopens with its "man" entry focused.
            mainMenu.setFocused(mainMenu.findByName("man"));
            // Mini map anchor: 35 pixels in from the right edge and above the log area.
            defaultOriginX = screenWidth - 35;
            defaultOriginY = screenHeight - 20 - 35 - Data.logRows * (fontHeight + 2);
            mapTilesX = TileMap.mapWidth;
            mapTilesY = TileMap.mapHeight;
            // 按地图宽高比计算小地图尺寸与缩放（千分比）
            if(mapTilesX != 0 && mapTilesY != 0)
            {
                // Wider maps get 50 pixels of width, others 25 pixels of height, and the other
                // axis uses half or double the scale. Example 100 × 60 tiles: scaleX 50 * 1000 /
                // 100 = 500, scaleY 250, height 250 * 60 / 1000 = 15. Example 40 × 80: scaleY
                // 25000 / 80 = 312, scaleX 624, width 624 * 40 / 1000 = 24.
                if(mapTilesX > mapTilesY)
                {
                    mapPixelWidth = 50;
                    scaleX = mapPixelWidth * 1000;
                    scaleX /= mapTilesX;
                    scaleY = scaleX >> 1;
                    mapPixelHeight = scaleY * mapTilesY;
                    mapPixelHeight /= 1000;
                } else
                {
                    mapPixelHeight = 25;
                    scaleY = mapPixelHeight * 1000;
                    scaleY /= mapTilesY;
                    scaleX = scaleY << 1;
                    mapPixelWidth = scaleX * mapTilesX;
                    mapPixelWidth /= 1000;
                }
                // The map's centre sits on the anchor, and the offsets then move the viewed
                // actor's tile onto the panel centre.
                originX = defaultOriginX - (mapPixelWidth >> 1);
                originY = defaultOriginY - (mapPixelHeight >> 1);
                mapOffsetX = (short)(centerX - toScreenX(currentView.tileY, currentView.tileX));
                mapOffsetY = (short)(centerY - toScreenY(currentView.tileY, currentView.tileX));
            }
            System.gc();
            Hero.getInstance().setState((byte)1);
            connection.send(33554434, null);
            // Marks that request 33554434 has already gone out, so the completion block below, on
            // this frame or a later one, does not send it again.
            requestSent = 1;
            break;

        default:
            break;
        }
        if(loadStep >= 100)
        {
            if(Hero.getInstance().mapFollower != null)
            {
                Hero.getInstance().mapFollower.placeAtTrail();
            }
            // Covers loads where case 90 was skipped, so the request goes out once per load either
            // way.
            if(requestSent == 0)
            {
                connection.send(33554434, null);
            }
            if(!introPending)
            {
                if(!TileMap.currentLevelTitle.equals("盘龙岛") && !TileMap.currentLevelTitle.equals("卧虎村"))
                {
                    applyZoneMode(Data.zoneMode);
                } else
                {
                    applyZoneMode((byte)1);
                }
                setScreenState((byte)4);
                // the map HUD's layout and icons, as the intro's end (state 8) sets them up
                initLayout();
                enterGame();
                TileMap.needsRefresh = true;
                setInputEnabled(true);
                // the loaded map takes the keys, also when a place entered from the world map paused the hero
                setPaused(false);
                Hero.getInstance().ticks = 0;
                // A hero in state 2 on arrival gets the /xml/deathatn.xml form.
                if(Hero.getInstance().state == 2)
                {
                    instance.loadFormResource("/xml/deathatn.xml");
                }
            } else
            {
                // Pending intro: the map is placed at the fixed intro start and the camera stops
                // tracking. The band layout is split into fifths around a half-screen box, with
                // verseInset centring five text lines inside the lower band.
                setScreenState((byte)8);
                introCameraX = 504;
                introCameraY = 122;
                introTargetX = 900;
                introTargetY = 300;
                fadeIndex = 1;
                // Example on a 320-pixel screen: window 150, upper band (320 - 150) / 5 = 34,
                // lower band 136 starting at y 184, and with 14-pixel text verseInset (136 - 70) /
                // 2 = 33.
                windowHeight = (screenHeight >> 1) - 10;
                upperBandHeight = (screenHeight - windowHeight) / 5;
                lowerBandHeight = screenHeight - upperBandHeight - windowHeight;
                lowerBandTop = upperBandHeight + windowHeight;
                verseInset = lowerBandHeight - fontHeight * 5 >> 1;
                ObjectManager.setAllVisible(false);
                TileMap.setCameraPosition(introCameraX, introCameraY);
                introPending = false;
            }
            // The loading background is released once the load ends, whatever the build.
            if(SpriteRenderer.loadingBackground != null)
            {
                SpriteRenderer.loadingBackground = null;
            }
        }
    }

    /**
     * Wraps text to the screen width less 10 pixels in the canvas font; instance must already be
     * set.
     */
    public static String[] wrapText(String text)
    {
        return Drawing.wrapText(text, screenWidth - 10, instance.font);
    }

    /**
     * Acts on the highlighted title entry. The menu id comes from the id table of the same login
     * mode or channel as the texts shown, so each text table and its id table must keep the same
     * order.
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
            // Id 0 opens the logon page and frees the title scene.
            showLogonPage();
            SceneAssets.unload();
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
            // is enabled and lastServer[0] is used. Otherwise a type-1 request is queued.
            if(passport == null)
            {
                saveLastServer = true;
                Network.send(new Request((byte)18));
            } else if(hasLastServer)
            {
                autoBindEnabled = true;
                // lastServer[0] holds the fields in the order handleNetworkInfo reads them.
                handleNetworkInfo(new StringBuffer(lastServer[0]));
            } else
            {
                Network.send(new Request((byte)1));
            }
            // StartupTask starts only while its runCount is 0 and only on networkType 0 in
            // loginMode 0.
            if(networkType == 0 && loginMode == 0 && StartupTask.runCount == 0)
            {
                new StartupTask(true);
            }
            SceneAssets.unload();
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
            FormPage page;
            // The network page focuses the button named after the current networkType, for example
            // "1".
            if((page = findForm("cm")) != null)
            {
                Drawing item;
                if((item = page.findByName(networkType + "")) != null)
                {
                    page.setFocused(item);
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
            Network.send(new Request((byte)13));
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

    /**
     * Starts charging by login mode. Mode 3 when banned sends type 12; otherwise modes 0 and 3
     * open the charge page by a type-7 request with a query URL. Mode 1 refuses over networkType 1
     * and otherwise sends type 12, or type 10 followed by 12.
     */
    private void openChargeScreen() {
        Request chargeRequest = null;
        switch (loginMode) {
            case 3:
                if (banned) {
                    Request loginReq = new Request((byte) 12);
                    Network.send(loginReq);
                    return;
                }
                // not banned: the charge page, as in mode 0
            case 0:
                // The page URL carries passport, gameId, subGameId and channelId; djfc gets its
                // own page file.
                Request chargePageReq = new Request((byte) 7);
                String xmlUi;
                if ("djfc".equals(channelId)) {
                    xmlUi = "dlcharge.xml";
                } else {
                    xmlUi = "charge.xml";
                }
                chargePageReq.setUrl(passportBaseUrl
                        + "/passport/ui?ui=" + xmlUi
                        + "&passport=" + passport
                        + "&game=" + gameId
                        + "&subgame=" + subGameId
                        + "&chanId=" + channelId);
                chargeRequest = chargePageReq;
                break;
            case 1:
                if (networkType == 1) {
                    showMessage("CMNET联网方式不能充值,请在主菜单切换CMWAP联网方式");
                    return;
                }

                if (banned) {
                    Request loginReq = new Request((byte) 12);
                    Network.send(loginReq);
                } else {
                    // setNextType(12) names the request type that follows this one.
                    Request loginReq = new Request((byte) 10);
                    loginReq.setNextType((byte) 12);
                    Network.send(loginReq);
                }
                return;
            default:
                return;
        }
        Network.send(chargeRequest);
    }

    /**
     * Opens the bind page through a type-7 request in state 0.
     */
    private static void openBindPage() {
        Request bindReq = new Request((byte) 7);
        bindReq.state = 0;
        bindReq.setUrl(passportBaseUrl + "/passport/ui?ui=bind.xml");
        Network.send(bindReq);
    }

    /**
     * Shows a form read from a stream; a null stream, for example from a resource that failed to
     * open, is ignored.
     */
    public final void loadForm(InputStream stream) {
        if (stream == null) {
            return;
        }
        showForm(stream);
    }

    /**
     * Reads an encoded resource through openResourceStream and shows it as a form.
     */
    public final void loadFormResource(String resourceName) {
        InputStream stream = openResourceStream(resourceName);
        showForm(stream);
    }

    public final InputStream openResourceStream(String resourceName) {
        try {
            // The resource begins with a big-endian length; every following byte is stored inverted.
            InputStream is = getClass().getResourceAsStream(resourceName);
            // Example: a header 00 00 01 00 means 256 payload bytes, and since each byte is XOR
            // 0xff a stored 0x9e becomes 0x61.
            int len = (is.read() & 0xff) << 24 | (is.read() & 0xff) << 16 | (is.read() & 0xff) << 8 | (is.read() & 0xff);
            byte[] buf = new byte[len];
            for (int i = 0; i < len; i++) {
                buf[i] = (byte) (is.read() ^ 0xff);
            }
            is.close();
            return new ByteArrayInputStream(buf);
        } catch (IOException e) {
            // An IOException gives null, which loadForm ignores.
            return null;
        }
    }

    /**
     * Parses a stream into a new FormPage from its "form" element; any parse error is printed and
     * gives null.
     */
    public final FormPage parseForm(InputStream stream) {
        FormPage reader = new FormPage(this, this);
        try {
            reader.load(stream, "form");
            return reader;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parsed forms are stacked: with a form open the new one becomes its next page, otherwise it
     * becomes the root. Input is enabled either way.
     */
    private void showForm(InputStream stream) {
        FormPage reader = parseForm(stream);
        if (reader == null) {
            return;
        }
        // Forms that ask for updates get this canvas as their soft-key painter, so paint(FormPage,
        // Graphics, int, int) is called for them.
        if (reader.isUpdateRequested()) {
            reader.setSoftKeyPainter((Painter) this);
        }
        if (getForm() != null) {
            getForm().setNext(reader);
        } else {
            setForm(reader);
        }
        setInputEnabled(true);
    }

    /**
     * Dispatches a form command "protocol:rest" by its first letter: r sends a socket message and
     * locks input, u sends one and keeps input, n connects to a game server, g runs a game
     * command, c opens a new socket. Message codes are hexadecimal.
     */
    public final void onCommand(Drawing element, String data) {
        StringBuffer buf = new StringBuffer(data);
        String protocol = UiElement.readUntil(buf, ':');

        // Example "r:1000003:abc" sends code 0x1000003 with payload "abc" and disables input;
        // "r:sm:1000003:abc" sends the same but leaves input enabled.
        if (protocol.startsWith("r")) {
            String command = UiElement.readUntil(buf, ':');
            int code;
            if (command.equals("sm")) {
                code = Integer.parseInt(UiElement.readUntil(buf, ':'), 16);
                setInputEnabled(true);
            } else {
                code = Integer.parseInt(command, 16);
                setInputEnabled(false);
            }
            this.connection.send(code, buf.toString());
            return;
        }
        if (protocol.startsWith("u")) {
            int code = Integer.parseInt(UiElement.readUntil(buf, ':'), 16);
            setInputEnabled(true);
            this.connection.send(code, buf.toString());
            return;
        }
        if (protocol.startsWith("n")) {
            handleNetworkInfo(buf);
            return;
        }
        if (protocol.startsWith("g")) {
            handleCommand(buf);
            return;
        }
        if (protocol.startsWith("c")) {
            setInputEnabled(false);
            String messageIdHex = UiElement.readUntil(buf, ':');
            String host = UiElement.readUntil(buf, ':');
            // Whatever remains after the host is taken as the port.
            if (!buf.toString().equals("")) {
                host = host + ":" + buf.toString();
            }
            if (this.connection != null) {
                this.connection.close();
            }
            this.connection = new Connection("socket://" + host);
            int messageId = Integer.parseInt(messageIdHex, 16);
            this.connection.send(messageId, messageIdHex);
            heartbeatCounter = 0;
        }
    }

    /**
     * Connects to the game server given as host:port:subId:extra, replacing any open connection,
     * and sends the two opening messages with subGameId. Input is disabled here.
     */
    private void handleNetworkInfo(StringBuffer buf) {

        setInputEnabled(false);
        String host = UiElement.readUntil(buf, ':');
        String port = UiElement.readUntil(buf, ':');
        String subId = UiElement.readUntil(buf, ':');
        String extra = UiElement.readUntil(buf, ':');

        subGameId = subId;
        // Only a login that asked for it stores the server, in the same field order so the string
        // can be fed back here later.
        if (saveLastServer) {
            if (lastServer == null) {
                lastServer = new String[2];
            }
            lastServer[0] = host + ":" + port + ":" + subId + ":" + extra;
            lastServer[1] = extra;

            ImageBank.save(new String[]{subGameId}, subGameKey);
            ImageBank.save(new String[]{lastServer[0], lastServer[1]}, lastServerKey);
            saveLastServer = false;
            hasLastServer = true;
        }
        // Credentials are saved on every connect, also when they come through the last-server
        // shortcut.
        ImageBank.save(new String[]{passport, password}, "user");
        if (connection != null) {
            connection.close();
        }
        connection = new Connection("socket://" + host + ":" + port);
        connection.send(0x1000011, subGameId);
        connection.send(0x1000000, null);
        // Auto-bind sends three more messages and starts map loading (state 3) at once.
        if (autoBindEnabled) {
            connection.send(0x12000002, null);
            connection.send(0x3000004, null);
            connection.send(0x03000007, null);

            setScreenState((byte) 3);
        }
        heartbeatCounter = 0;
    }

    /**
     * Runs a "g:" command: the first field is a keyword and the following colon-separated fields
     * are its arguments. Keywords that match no branch do nothing.
     */
    private void handleCommand(StringBuffer buffer) {
        String keyword = UiElement.readUntil(buffer, ':');
        if (keyword.equals("exit")) {
            // exit modes: 0 returns to the logon page, 1 and 2 show the in-game waiting box (1
            // also sends a message), 3 sets spell mode 3 and sends it.
            byte mode = Byte.parseByte(UiElement.readUntil(buffer, ':'));
            if (mode == 0) {
                connection.send(0x1000001, null);
                resetState((byte) 0);
            } else if (mode == 1) {
                setForm(null);
                setSubState((byte) 1);
                connection.send(0x1000009, null);
            } else if (mode == 2) {
                setForm(null);
                setSubState((byte) 1);
            } else if (mode == 3) {
                setForm(null);
                Hero.spellMode = 3;
                setMenuVisible(false);
                connection.send(0x6000019, null);
            }
        } else if (keyword.equals("exit1")) {
            resetState((byte) 0);
        } else if (keyword.equals("state")) {
            byte state = Byte.parseByte(UiElement.readUntil(buffer, ':'));
            setScreenState(state);
        } else if (keyword.equals("subs")) {
            byte state = Byte.parseByte(UiElement.readUntil(buffer, ':'));
            setSubState(state);
        } else if (keyword.equals("skill2")) {
            // skill2 fills the skill detail template from the focused button's value (field 8 the
            // skill id, field 1 the max level) and the skill's data. A zero cast time, cooldown or
            // mana cost shows the no-value text.
            UiElement button = (UiElement) findForm("sk").getFocused();
            ItemData skill = Hero.findSkill(SpriteRenderer.getField(button.getValue(), 8));
            String markup = ImageBank.loadText("/xml/skillDetail.xml");
            markup = SpriteRenderer.replaceAll(markup, "$name", skill.name);
            markup = SpriteRenderer.replaceAll(markup, "$lev", skill.learnedLevel + "/" + SpriteRenderer.getField(button.getValue(), 1));
            markup = SpriteRenderer.replaceAll(markup, "$rl", skill.quality + "");
            markup = SpriteRenderer.replaceAll(markup, "$ty", ImageBank.getTexts(ImageBank.typeNames)[skill.group]);
            byte castSeconds = skill.castSeconds;
            markup = SpriteRenderer.replaceAll(markup, "$sg", castSeconds == 0 ? "无" : Integer.toString(castSeconds) + "秒");
            short cooldown = skill.cooldown;
            markup = SpriteRenderer.replaceAll(markup, "$cd", cooldown == 0 ? "无" : Integer.toString(cooldown) + "秒");
            int mp = skill.manaCost();
            markup = SpriteRenderer.replaceAll(markup, "$mp", mp == 0 ? "无" : Integer.toString(mp));
            markup = SpriteRenderer.replaceAll(markup, "$pic", skill.iconId + "");
            markup = SpriteRenderer.replaceAll(markup, "$de", skill.description);
            byte reqLevel = skill.reqLevel;
            String prereqText;
            // A prerequisite id of "-1" means none.
            if (skill.prereqId.equals("-1")) {
                prereqText = "无";
            } else {
                ItemData prereq = Hero.findSkill(skill.prereqId);
                prereqText = prereq.name + reqLevel + "级";
            }
            markup = SpriteRenderer.replaceAll(markup, "$ps", prereqText);
            loadForm(SpriteRenderer.toUtfStream(markup));
        } else if (keyword.equals("team")) {
            // team picks its page: when the probe class did not load, showTeamScreen decides;
            // otherwise the hero's dirty flag picks group1 or group2.
            if (!emulatorDetected) {
                showTeamScreen();
            } else if (!Hero.getInstance().dirty) {
                loadFormResource("/xml/group2.xml");
            } else {
                loadFormResource("/xml/group1.xml");
            }
        } else if (keyword.equals("team1")) {
            String menuXml = UiElement.readUntil(buffer, ':');
            loadForm(SpriteRenderer.toUtfStream(Hero.getInstance().buildMenu(menuXml)));
        } else if (keyword.equals("import")) {
            buildSkillKeys();
        } else if (keyword.equals("export")) {
            saveSkillLayout(buffer);
        } else if (keyword.equals("say")) {
            // say:channel:text:target:name. Channel 6 needs cycleTicks above 250, channels other
            // than 5 need ticksSinceSay above 30, channel 5 has no limit, and a flag of 1 closes a
            // channel. Example: a second line on channel 1 only 20 frames after the last one shows
            // the too-fast message.
            chatChannel = Byte.parseByte(UiElement.readUntil(buffer, ':'));
            if (chatChannel == 6) {
                if (Data.channelFlags[chatChannel] == 1) {
                    showMessage("该频道已关闭");
                    return;
                } else {
                    if (Data.cycleTicks <= 250) {
                        showMessage("您说话太快了，喝口茶歇会吧^_^");
                        return;
                    }
                }
            } else if (chatChannel != 5) {
                if (Data.channelFlags[chatChannel] == 1) {
                    showMessage("该频道已关闭");
                    return;
                } else {
                    if (Data.ticksSinceSay <= 30) {
                        showMessage("您说话太快了，喝口茶歇会吧^_^");
                        return;
                    }
                }
            }
            String text = UiElement.readUntil(buffer, ':');
            String target = UiElement.readUntil(buffer, ':');
            String name = UiElement.readUntil(buffer, ':');
            if (text != null && text.length() > 0) {
                chatMessage = text;
                if (text != null) {
                    chatTarget = Integer.parseInt(target);
                }
                // Channel 0 lines are also put into the local log first, and with target 0 sent as
                // "name:text".
                if (chatChannel != 0) {
                    connection.send(0x12000000, null);
                } else {
                    Data.addMessage(chatChannel, chatTarget, name, text, true);
                    if (chatTarget == 0) {
                        chatMessage = name + ":" + chatMessage;
                    }
                    connection.send(0x12000001, null);
                }
                // The per-line cooldown restarts only when a line was actually sent.
                Data.ticksSinceSay = 0;
            }
        } else if (keyword.equals("pop")) {
            // pop opens a page. For the two registration pages the login form's name and password
            // fields get the phone number or seven random digits; guest registration also puts the
            // last 6 digits into "ni" and focuses "sub".
            String path = UiElement.readUntil(buffer, ':');
            loadFormResource(path);
            FormPage loginForm;
            Drawing nameField;
            if (!"/xml/reg.xml".equals(path)) {
                if ("/xml/guestReg.xml".equals(path) && (loginForm = findForm("login")) != null) {
                    String phone = getPhone(7);
                    if ((nameField = loginForm.findByName("name")) != null) {
                        ((InputElement) nameField).setText(phone);
                        ((InputElement) loginForm.findByName("password")).setText(phone);
                        ((InputElement) loginForm.findByName("password1")).setText(phone);
                        ((InputElement) loginForm.findByName("ni")).setText(phone.substring(phone.length() - 6, phone.length()));
                        loginForm.setFocused(loginForm.findByName("sub"));
                    }
                }
            } else {
                if ((loginForm = findForm("login")) != null) {
                    String phone = getPhone(7);
                    if ((nameField = loginForm.findByName("name")) != null) {
                        ((InputElement) nameField).setText(phone);
                        ((InputElement) loginForm.findByName("password")).setText(phone);
                        ((InputElement) loginForm.findByName("password1")).setText(phone);
                        loginForm.setFocused(loginForm.findByName("sub"));
                    }
                }
            }
        } else if (keyword.equals("register")) {
            // register stores the credentials, then sends type 0x1c with byte 0 and byte 24
            // (kznet) or 2.
            passport = UiElement.readUntil(buffer, ':');
            password = UiElement.readUntil(buffer, ':');
            Request request = new Request((byte) 0x1c);
            request.writeByte((byte) 0);
            if ("kznet".equals(channelId)) {
                request.writeByte((byte) 0x18);
            } else {
                request.writeByte((byte) 2);
            }
            Network.send(request);
        } else if (keyword.equals("modifypd")) {
            // modifypd stores passport, old and new password, then sends type 26 (kznet) or 5.
            passport = UiElement.readUntil(buffer, ':');
            password = UiElement.readUntil(buffer, ':');
            newPassword = UiElement.readUntil(buffer, ':');
            if ("kznet".equals(channelId)) {
                Network.send(new Request((byte) 26));
            } else {
                Network.send(new Request((byte) 5));
            }
        } else if (keyword.equals("logon")) {
            // logon stores the server on connect and sends the login. loginMode 1 on networkType 0
            // without a ban sends type 10 carrying the login type as a byte; otherwise type 22
            // (kznet) or 1 goes alone.
            saveLastServer = true;
            passport = UiElement.readUntil(buffer, ':');
            password = UiElement.readUntil(buffer, ':');
            autoBindEnabled = false;
            Request request = null;
            if (loginMode != 3) {
                checkDailyCall();
                if (networkType == 0) {
                    if (loginMode == 1) {
                        if (!banned) {
                            request = new Request((byte) 0x0A);
                        }
                    } else if (loginMode == 0 && StartupTask.runCount == 0) {
                        new StartupTask(true);
                    }
                }
            }
            if (request != null) {
                if ("kznet".equals(channelId)) {
                    request.writeByte((byte) 22);
                } else {
                    request.writeByte((byte) 1);
                }
                Network.send(request);
            } else {
                if ("kznet".equals(channelId)) {
                    Network.send(new Request((byte) 22));
                } else {
                    Network.send(new Request((byte) 1));
                }
            }
        } else if ("get".equals(keyword)) {
            // get only stores credentials and runs the daily check; it sends no login and will not
            // store the server.
            passport = UiElement.readUntil(buffer, ':');
            password = UiElement.readUntil(buffer, ':');
            checkDailyCall();
            saveLastServer = false;
            if (networkType == 0 && loginMode == 0) {
                if (StartupTask.runCount == 0) {
                    new StartupTask(true);
                }
            }
        } else if (keyword.equals("creatRole")) {
            loadFormResource("/xml/creatRole.xml");
        } else if (keyword.equals("enter")) {
            // enter:<index> picks a role by its RoleTable row, saves its map id, resets the hero
            // and sends the entry messages before map loading starts.
            String roleIndex = buffer.toString();
            roleSlot = ImageBank.parseSlot(RoleTable.roles[Integer.parseInt(roleIndex)][6]);
            mapId = RoleTable.mapIds[Integer.parseInt(roleIndex)];
            Hero.getInstance().resetState((byte) 0);
            Hero.getInstance().refreshCooldowns();
            MapData.clear();
            ImageBank.save(new byte[]{mapId}, oldRoleKey);
            connection.send(0x1000003, null);
            connection.send(0x12000002, null);
            connection.send(0x3000004, null);
            connection.send(0x3000007, null);
            setScreenState((byte) 3);
        } else if (keyword.equals("family")) {
            String path = UiElement.readUntil(buffer, ':');
            loadFormResource(path);
        } else if (keyword.equals("priChat")) {
            String targetId = UiElement.readUntil(buffer, ':');
            refreshSwitches();
            Data.chatForm.selectLabel("1");
            ((InputElement) Data.chatForm.findByName("othName")).setText(ObjectManager.target.label);
            InputElement talkField = (InputElement) Data.chatForm.findByName("talk1");
            ((UiElement) Data.chatForm.findByName("send1")).setText(targetId);
            if (talkField != null) {
                Data.chatForm.setFocused(talkField);
                talkField.open(Data.chatForm, true);
            }
        } else if (keyword.equals("addbarChat")) {
            if (Data.barChatPending) {
                updatePrivateChatList();
                Data.barChatPending = false;
            }
        } else {
            if (keyword.equals("barChat")) {
                String name = UiElement.readUntil(buffer, ':');
                String target = UiElement.readUntil(buffer, ':');
                String text = UiElement.readUntil(buffer, ':');
                if (text != null && text.length() > 0) {
                    chatMessage = text;
                    if (target != null) {
                        chatTarget = Integer.parseInt(target);
                    }
                    Data.addMessage((byte) 0, chatTarget, name, text, true);
                    connection.send(0x12000001, null);
                    updatePrivateChatList();
                }
            } else if (keyword.equals("trade")) {
                showMessage("请求已发送，等待对方接受");
            } else if (keyword.equals("chat")) {
                refreshSwitches();
            } else if (keyword.equals("lookNpc")) {
                // lookNpc:x,y walks to that tile. Zero coordinates become 1; build type 0 refuses
                // on render mode 2 maps. The mini map flashes the target for about 100 frames.
                String position = UiElement.readUntil(buffer, ':');
                int comma = position.indexOf(",");
                short x = Short.parseShort(position.substring(0, comma));
                short y = Short.parseShort(position.substring(comma + 1, position.length()));
                if (x == 0)
                    x += 1;
                if (y == 0)
                    y += 1;
                if (loadFlag == 0 && TileMap.renderMode == 2) {
                    showMessage("此地图不支持寻径");
                } else {
                    flashTimer = 0;
                    flashX = toScreenX(y, x);
                    flashY = toScreenY(y, x);
                    currentView.setDestination(x, y, false);
                    isTouchDown = true;
                }
            } else if (keyword.equals("setting")) {
                // setting carries all 26 bytes in order; they are applied, saved and reported with
                // three messages.
                for (int i = 0; i < 26; i++) {
                    settingBytes[i] = (byte) (Integer.parseInt(UiElement.readUntil(buffer, ':')));
                }
                applyAndSaveSettings(settingBytes);
                connection.send(0x12000002, null);
                connection.send(0x3000004, null);
                connection.send(0x3000007, null);
            } else if (keyword.equals("worldmap")) {
                WorldMap.session = keyword;
                enterGame();
            } else if (keyword.equals("cm")) {
                networkType = (byte) Integer.parseInt(UiElement.readUntil(buffer, ':'));
                ImageBank.save(new byte[]{networkType}, httpKey);
            } else if (keyword.equals("back")) {
                if (connection != null)
                    connection.close();
                setScreenState((byte) 2);
            } else if (keyword.equals("chaUI")) {
                Drawing.themeIndex = (byte) Integer.parseInt(UiElement.readUntil(buffer, ':'));
            } else if (keyword.equals("help")) {
                String markup = ImageBank.loadText("/xml/helpc.xml");
                markup = SpriteRenderer.replaceAll(markup, "$tl", UiElement.readUntil(buffer, ':'));
                markup = SpriteRenderer.replaceAll(markup, "$con", UiElement.readUntil(buffer, ':'));
                loadForm(SpriteRenderer.toUtfStream(markup));
            } else if (keyword.equals("countdown")) {
                connection.send(0x1000031, null);
            } else if (keyword.equals("popSet")) {
                // popSet fills the settings template. Field 0 of the auto skill code is "0" or "1"
                // for a real skill or item; anything else shows the placeholder with id -1.
                String skillGrid = buildSkillGridHtml();
                String markup = ImageBank.loadText("/xml/setform.xml");
                markup = SpriteRenderer.replaceAll(markup, "$skill", skillGrid);
                String autoSkill = Hero.getInstance().slotCodes[0][4];
                String slotState = SpriteRenderer.getField(autoSkill, 0);
                if (slotState.equals("0") || slotState.equals("1")) {
                    markup = SpriteRenderer.replaceAll(markup, "$skname", SpriteRenderer.getField(autoSkill, 2));
                    markup = SpriteRenderer.replaceAll(markup, "$defsk", autoSkill);
                    markup = SpriteRenderer.replaceAll(markup, "$sktime", "" + Hero.getInstance().castSeconds);
                } else {
                    markup = SpriteRenderer.replaceAll(markup, "$skname", "选择技能");
                    markup = SpriteRenderer.replaceAll(markup, "$defsk", "-1");
                    markup = SpriteRenderer.replaceAll(markup, "$sktime", "0");
                }
                FormPage page = new FormPage(this, this);
                try {
                    page.load(SpriteRenderer.toUtfStream(markup), "form");
                } catch (Exception e) {
                    System.out.println("loadsetForm error");
                }
                FormPage channelPanel = page.findChild("cc");
                FormPage switchPanel = page.findChild("tban");
                settingBytes[1] = GameObject.displayMode;
                // Buttons by index: 0..3 on the page with colorTable[i]; 10 music (1 when off) and
                // 11 log rows; 12 colorTable[2]; 13..19 in "tban"; 20 colorTable[6]; 22 and 23
                // on/off; 4..9, 24 and 25 in "cc". Index 21 has no button.
                for (int i = 0; i < 26; i++) {
                    if (i < 4) {
                        Drawing button = page.findByName(i + "");
                        if (button instanceof UiElement) {
                            ((UiElement) button).setColor(ImageBank.colorTable[i][settingBytes[i]]);
                            ((UiElement) button).setText(settingBytes[i] + "");
                        }
                    } else if (i >= 10 && i != 24 && i != 25) {
                        if (i < 12) {
                            Drawing button = page.findByName(i + "");
                            if (button instanceof UiElement) {
                                ((UiElement) button).setColor(i == 10 ? ImageBank.colorTable[4][(byte) (!musicOn ? 1 : 0)] : ImageBank.colorTable[5][Data.logRows]);
                                ((UiElement) button).setText(i == 10 ? (byte) (!musicOn ? 1 : 0) + "" : Data.logRows + "");
                            }
                        } else if (i < 13) {
                            Drawing button = page.findByName(i + "");
                            if (button instanceof UiElement) {
                                ((UiElement) button).setColor(ImageBank.colorTable[2][settingBytes[i]]);
                                ((UiElement) button).setText(settingBytes[i] + "");
                            }
                        } else if (i < 20) {
                            Drawing button = switchPanel.findByName(i + "");
                            if (button instanceof UiElement) {
                                ((UiElement) button).setColor(ImageBank.colorTable[4][settingBytes[i]]);
                                ((UiElement) button).setText(settingBytes[i] + "");
                            }
                        } else if (i == 20) {
                            Drawing button = page.findByName(i + "");
                            if (button instanceof UiElement) {
                                ((UiElement) button).setColor(ImageBank.colorTable[6][settingBytes[i]]);
                                ((UiElement) button).setText(settingBytes[i] + "");
                            }
                        } else if (i == 22) {
                            Drawing button = page.findByName(i + "");
                            if (button instanceof UiElement) {
                                ((UiElement) button).setColor(ImageBank.colorTable[4][settingBytes[22]]);
                                ((UiElement) button).setText(settingBytes[22] + "");
                            }
                        } else if (i == 23) {
                            Drawing button = page.findByName(i + "");
                            if (button instanceof UiElement) {
                                ((UiElement) button).setColor(ImageBank.colorTable[4][settingBytes[23]]);
                                ((UiElement) button).setText(settingBytes[23] + "");
                            }
                        }
                    } else {
                        Drawing button = channelPanel.findByName(i + "");
                        if (button instanceof UiElement) {
                            ((UiElement) button).setColor(ImageBank.colorTable[4][settingBytes[i]]);
                            ((UiElement) button).setText(settingBytes[i] + "");
                        }
                    }
                } // for
                page.setParent(null);
                setForm(page);
                setMenuVisible(true);
            } else if (keyword.equals("chatset")) {
                // chatset carries bytes 4..9 and then 24 and 25, the eight channel flags.
                for (int i = 4; i < 10; i++) {
                    String value = UiElement.readUntil(buffer, ':');
                    settingBytes[i] = Byte.parseByte(value);
                }
                settingBytes[24] = Byte.parseByte(UiElement.readUntil(buffer, ':'));
                settingBytes[25] = Byte.parseByte(UiElement.readUntil(buffer, ':'));
                applyAndSaveSettings(settingBytes);
                connection.send(0x12000002, null);
            } else if (keyword.equals("pri")) {
                String targetId = UiElement.readUntil(buffer, ':');
                String targetName = UiElement.readUntil(buffer, ':');
                Data.chatForm.selectLabel("1");
                ((InputElement) Data.chatForm.findByName("othName")).setText(targetName);
                InputElement talkField = (InputElement) Data.chatForm.findByName("talk1");
                ((UiElement) Data.chatForm.findByName("send1")).setText(targetId);
                if (talkField != null) {
                    Data.chatForm.setFocused(talkField);
                    talkField.open(Data.chatForm, true);
                }
            } else if (keyword.equals("chach")) {
                String mode = UiElement.readUntil(buffer, ':');
                Data.setMode(Integer.parseInt(mode));
            } else if (keyword.equals("adduic")) {
                // adduic reads ten hex colours into the custom theme, slot 5 forced to black. A
                // bad value stops reading: colours read so far stay in themeColors[4], but the
                // theme is neither selected nor saved.
                boolean valid = true;
                for (int i = 0; i < 10; i++) {
                    if (i == 5) {
                        Drawing.themeColors[4][i] = 0x0;
                    } else {
                        try {
                            Drawing.themeColors[4][i] = Integer.parseInt(UiElement.readUntil(buffer, ':'), 16) & 0xffffff;
                        } catch (Exception e) {
                            valid = false;
                            System.out.println("iserroe");
                            break;
                        }
                    }
                }
                if (valid) {
                    Drawing.themeIndex = 0x4;
                    saveThemeColors();
                }
            } else if (keyword.equals("send")) {
                String channel = UiElement.readUntil(buffer, ':');
                String user = UiElement.readUntil(buffer, ':');
                // The rest of the buffer, colons included, is the message text.
                String text = buffer.toString();
                Messenger.sendChat(Integer.parseInt(channel), text, user);
            } else if (keyword.equals("send1")) {
                Messenger.pendingChannel = Integer.parseInt(UiElement.readUntil(buffer, ':'));
                Network.send(new Request((byte) 0x0B));
            } else if (keyword.equals("send2")) {
                if (loginMode == 0) {
                    if (!banned) {
                        Request request = new Request((byte) 0x0A);
                        request.writeByte((byte) 0x14);
                        Network.send(request);
                    }
                    setMenuVisible(false);
                    connection.send(0x100000F, null);
                } else {
                    loadFormResource("/xml/banHelp.xml");
                }
            } else if (keyword.equals("send3")) {
                if (loginMode == 0) {
                    if (!banned) {
                        Request request = new Request((byte) 0x0A);
                        request.writeByte((byte) 0x14);
                        Network.send(request);
                    }
                }
            } else if (keyword.equals("ini2")) {
                FormPage page;
                if ((page = instance.findForm("DangLe")) != null) {
                    ((InputElement) page.findByName("UserId")).setText(passport.toString());
                }
            } else if (keyword.equals("ini3")) {
                FormPage page;
                if ((page = instance.findForm("wzf")) != null) {
                    ((InputElement) page.findByName("UserId")).setText(passport.toString());
                }
            } else if (keyword.equals("imitateDown")) {
                new StartupTask(false);
            } else if (keyword.equals("sendC")) {
                String spellMode = UiElement.readUntil(buffer, ':');
                Hero.spellMode = Byte.parseByte(spellMode);
                connection.send(0x6000019, null);
            } else if (keyword.equals("rbk")) {
                FormPage skillKeys = findForm("ssk");
                if (skillKeys != null) {
                    // rbk puts the default icon, name and code back on each skill key button "<i *
                    // 9 + j>a" whose default is not empty. Item ids start at 50, so id 52 uses
                    // itemTable[2].
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 9; j++) {
                            if (!(Config.touchEnabled ? ImageBank.touchLayout : ImageBank.keyLayout)[i][j].startsWith("-1")) {
                                UiElement button = (UiElement) skillKeys.findByName((i * 9 + j) + "a");
                                short actionId = Short.parseShort(SpriteRenderer.getField((Config.touchEnabled ? ImageBank.touchLayout : ImageBank.keyLayout)[i][j], 1));
                                // as buildSkillKeys fills a cell: icon, name, and the slot code that export saves
                                button.setPicIndex(Integer.parseInt(ImageBank.itemTable[actionId - 50][1]));
                                button.setText(ImageBank.itemTable[actionId - 50][2]);
                                button.setValue(ImageBank.itemTable[actionId - 50][0]);
                            }
                        }
                    }
                }
            } else if (keyword.equals("clsnet")) {
                connection.close();
            } else if (keyword.equals("upd")) {
                String url = UiElement.readUntil(buffer, ':');
                startLoad("http://" + url);
            } else if (keyword.equals("del")) {
                // The first field is skipped; the second is the role index whose record name sits
                // in column 7.
                UiElement.readUntil(buffer, ':');
                ImageBank.removeRecord(RoleTable.roles[Integer.parseInt(UiElement.readUntil(buffer, ':'))][7]);
            } else if (keyword.equals("chr")) {
                openChargeScreen();
            } else if (keyword.equals("chr1")) {
                if (screenState != 0x4) {
                    Request request;
                    if (banned) {
                        request = new Request((byte) 0x0C);
                    } else {
                        request = new Request((byte) 0x0A);
                        request.writeByte((byte) 0x0C);
                    }
                    Network.send(request);
                } else {
                    setMenuVisible(false);
                    connection.send(0x100000F, null);
                }
            } else if (keyword.equals("sms")) {
                String channel = UiElement.readUntil(buffer, ':');
                smsText = UiElement.readUntil(buffer, ':');
                Messenger.sendChat(Integer.parseInt(channel), smsText, Messenger.chatUser);
            } else if (keyword.equals("lchr")) {
                // lchr passes the rest of the buffer unparsed into a type-4 request.
                Request request = new Request((byte) 0x04);
                request.writeBuffer(buffer);
                Network.send(request);
            } else if (keyword.equals("lo2")) {
                openBindPage();
            } else if (keyword.equals("lo3")) {
                saveLastServer = true;
                passport = UiElement.readUntil(buffer, ':');
                password = UiElement.readUntil(buffer, ':');
                if ("kznet".equals(channelId)) {
                    Network.send(new Request((byte) 27));
                } else {
                    Request request = new Request((byte) 1);
                    Network.send(request);
                }
                if (networkType == 0 && loginMode == 0 && StartupTask.runCount == 0) {
                    new StartupTask(true);
                }
            } else if (keyword.equals("bdste")) {
                FormPage page = instance.findForm("bd");
                if (page != null) {
                    page.setNext(page.findChild("bdste"));
                }
                FormPage bindForm = instance.findForm("bdste");
                if (bindForm != null) {
                    InputElement nameField = (InputElement) bindForm.findByName("n");
                    nameField.setText(passport);
                }
            } else if (keyword.equals("lo4")) {
                String user = UiElement.readUntil(buffer, ':');
                Request request = new Request((byte) 0x15);
                String url = passportBaseUrl + "/passport/getBindStatus?user="
                        + user + "&game=" + gameId
                        + "&o_type=stream_s&detail=1";
                request.writeString(url);
                Network.send(request);
            } else if (keyword.equals("vsm")) {
                try {
                    midlet.platformRequest("http://" + UiElement.readUntil(buffer, ':'));
                } catch (ConnectionNotFoundException e) {
                    setMenuVisible(true);
                    System.out.println("访问网站出错！");
                    e.printStackTrace();
                }
                setMenuVisible(true);
            } else if (keyword.equals("htp")) {
                setMenuVisible(false);
                httpRequest = null;
                httpRequest = new HttpFetcher("http://" + buffer.toString(), null, networkType);
                httpRequest.begin();
            } else if (keyword.equals("compa")) {
                String url = "http://" + UiElement.readUntil(buffer, ':');
                String type = UiElement.readUntil(buffer, ':');
                Request request = null;
                // An empty type field means request type 4.
                if ("".equals(type)) {
                    request = new Request(Byte.parseByte("4"));
                } else {
                    request = new Request(Byte.parseByte(type));
                }
                request.writeString(url);
                Network.send(request);
            } else if ("idk".equals(keyword)) {
                parseLoginResponse(UiElement.readUntil(buffer, ':'));
            } else if ("ldc".equals(keyword)) {
                Request request = new Request((byte) 7);
                String url = passportUrl + "passport/ui?ui=charge.xml&passport="
                        + passport + "&game=" + gameId
                        + "&subgame=" + subGameId + "&chanId="
                        + channelId + "&userId=" + userId
                        + "&key=" + loginKey;
                request.writeString(url);
                Network.send(request);
            } else if ("yecx".equals(keyword)) {
                pageIndex = Byte.parseByte(UiElement.readUntil(buffer, ':'));
                Network.send(new Request((byte) 0x06));
            } else if ("query".equals(keyword)) {
                Request request = new Request((byte) 0x08);
                request.writeFields(UiElement.readUntil(buffer, ':'), UiElement.readUntil(buffer, ':'),
                        UiElement.readUntil(buffer, ':'));
                Network.send(request);
            } else if ("bcds".equals(keyword)) {
                loadFormResource("/xml/dianMenu.xml");
            } else if ("world".equals(keyword)) {
                // world:status: 0 resets the world map, 1 sends the location key, 2 sends a
                // request without payload, 3 enters the sub map; 1 and 2 also hide the menu.
                byte status = Byte.parseByte(UiElement.readUntil(buffer, ':'));
                if (status == 0) {
                    WorldMap.reset();
                } else if (status == 1) {
                    connection.send(0x2000005, WorldMap.getLocationKey());
                    setMenuVisible(false);
                } else if (status == 2) {
                    connection.send(0x2000008, null);
                    setMenuVisible(false);
                } else if (status == 3) {
                    WorldMap.enterSubMap();
                }
            } else if ("tuijian".equals(keyword)) {
                Request request = new Request((byte) 0x09);
                request.writeTail(UiElement.readUntil(buffer, ':'));
                Network.send(request);

            } else if ("popAutoSk".equals(keyword)) {
                // Same template filling as popSet, but the page is stacked on an open form instead
                // of replacing it.
                String skillGrid = buildSkillGridHtml();
                String markup = ImageBank.loadText("/xml/autoskill.xml");
                markup = SpriteRenderer.replaceAll(markup, "$skill", skillGrid);
                String autoSkill = Hero.getInstance().slotCodes[0][4];
                String slotState = SpriteRenderer.getField(autoSkill, 0);
                if (slotState.equals("0") || slotState.equals("1")) {
                    markup = SpriteRenderer.replaceAll(markup, "$skname", SpriteRenderer.getField(autoSkill, 2));
                    markup = SpriteRenderer.replaceAll(markup, "$defsk", autoSkill);
                    markup = SpriteRenderer.replaceAll(markup, "$sktime", "" + Hero.getInstance().castSeconds);
                } else {
                    markup = SpriteRenderer.replaceAll(markup, "$skname", "选择技能");
                    markup = SpriteRenderer.replaceAll(markup, "$defsk", "-1");
                    markup = SpriteRenderer.replaceAll(markup, "$sktime", "0");
                }
                FormPage page = new FormPage(this, this);
                try {
                    page.load(SpriteRenderer.toUtfStream(markup), "form");
                } catch (Exception e) {
                    System.out.println("loadsetForm error");
                }
                page.setParent(null);
                if (getForm() != null) {
                    getForm().setNext(page);
                } else {
                    setForm(page);
                }
                setMenuVisible(true);
            } else if ("saveAutoSk".equals(keyword)) {
                // saveAutoSk writes settings byte 21, then applies and saves all bytes.
                settingBytes[21] = Byte.parseByte(buffer.toString());
                applyAndSaveSettings(settingBytes);
            } else if ("autoskill".equals(keyword)) {
                // autoskill sets the auto slot [0][4]; an empty code restores the default and
                // clears castSeconds.
                String slotCode = buffer.toString();
                if (!slotCode.equals("")) {
                    autoIndex = 0;
                    Hero.getInstance().setSlot((byte) 0, (byte) 4, slotCode);
                } else {
                    Hero.getInstance().setSlot((byte) 0, (byte) 4, (Config.touchEnabled ? ImageBank.touchLayout : ImageBank.keyLayout)[0][4]);
                    Hero.getInstance().castSeconds = 0;
                }
            } else if ("flow".equals(keyword)) {
                // Bytes to whole kilobytes: 5000 >> 10 = 4.
                int kilobytes = trafficBytes >> 10;
                showMessage("您此次游戏已使用流量" + kilobytes + "k");
            } else if ("nettip".equals(keyword)) {
                // nettip saves a one-byte record; the constructor only checks that it exists, so
                // the tip stays off after a restart.
                ImageBank.save(new byte[]{1}, netTipKey);
                Request.busy = false;
            } else if ("zw".equals(keyword)) {
                String name = UiElement.readUntil(buffer, ':');
                if (networkType == 0 && !banned) {
                    Request request = new Request((byte) 0x0A);
                    if ("1".equals(name)) {
                        request.writeByte((byte) 20);
                    }
                    Network.send(request);
                }

            }
        }
    }

    /**
     * At a map load's end (no session) only the world-map node states are asked for. The game menu's
     * 世界地图 opens a session: with a world map held it shows at once and closes the session; with
     * none, the world map is asked for too (0x02000003) and input waits for it.
     */
    public final void enterGame() {
        if(WorldMap.session == null || WorldMap.nodes == null) {
            if(WorldMap.session != null) {
                connection.send(33554435, null);
            }
            connection.send(637534208, "");
            setInputEnabled(false);
        } else {
            // screenState is set directly, so setScreenState's entry work is skipped.
            screenState = 7;
            WorldMap.close();
            setInputEnabled(true);
            clearKeys();
            connection.send(637534208, "");
        }
    }

    /**
     * Adds the last private line (Data.privateLine) to the "prichart" list inside the "bar" widget. It
     * returns quietly when there is no root, no "bar" widget, or the child is missing or not a list.
     */
    private void updatePrivateChatList() {
        if (getForm() == null) return;
        ContainerNode widget = (ContainerNode) getForm().findByName("bar");
        if(widget != null) {
            Drawing listWidget = widget.findByName("prichart");
            if(listWidget == null || !(listWidget instanceof ContainerNode)) {
                return ;
            }
            
            ContainerNode list = (ContainerNode) listWidget;
            InputStream is = SpriteRenderer.toUtfStream(Data.privateLine);            
            // The private line is markup and is parsed into one element here.
            Drawing line = Drawing.readDrawing(is, instance, instance);
            
            // The list is capped at nine entries before the data is set, so a longer list is cut
            // back to nine.
            if(list.getCount() > 9) {
                list.setCount(9);
            }
            
            list.insertChild(line, 0);
        }

        return ;
    }

    /**
     * Link opened from the exit path: fixed per login mode and channel, while the generic one
     * carries game, sub game, passport when known, and channel as query parameters. A login mode
     * without a case gives an empty string.
     */
    private String buildResUrl() {
        StringBuffer url = new StringBuffer();
        
        switch(loginMode) {
        case 0:
            if("pp".equals(channelId)) {
                url.append("http://m.portal-a.example/openapi/i.php?ct=game&ac=jz&appid=YOUR_APP_ID");
            } else if("sy".equals(channelId)) {
                url.append("http://zq.portal-b.example/jzol/?p=slcy004");
            } else if("dj".equals(channelId)) {
                url.append("http://3g.portal-c.example/bbs/wml/fcs.jw?act=listall&forumId=3715");
            } else if(channelId.startsWith("dj")) {
            	url.append("http://zt.portal-c.example/a091111_netgame_forum_promotion/index.pih?fid=3715&cid=108"); 
            } else if("yw12".equals(channelId)) {
                url.append("http://game.portal-d.example/?from=7511");
            } else if("jyw".equals(channelId)) {
                url.append("http://portal-e.example/Url.Aspx?Id=418&Type=Go");
            } else if("uc".equals(channelId) || "uc1".equals(channelId) || "uc2".equals(channelId)) {
                url.append("http://g.portal-f.example");
            } else {
                url.append("http://games.example/more?");
                
                url.append("game=").append(gameId);
                url.append("&subgame=").append(subGameId);
                
                if (passport != null) {
                    url.append("&passport=").append(passport);
                }

                url.append("&chanId=").append(channelId);
            }
            break;            
        case 1:
            url.append("http://go.portal-g.example/gcomm1/portal/spchannel.do?url=http://gamepie.portal-g.example/wap/s.do?j=3channel");
            break;
        case 3:
            url.append("http://wapgame.portal-h.example");
            break;
        }
        
        return url.toString();
    }

    /**
     * team0 when the hero has no children, team1 when the hero is new, team2 otherwise.
     */
    public final void showTeamScreen() {
        if(!Hero.getInstance().hasAnyChild()) {
            loadFormResource("/xml/team0.xml");
        } else if(Hero.getInstance().isNew) {
            loadFormResource("/xml/team1.xml");
        } else {
            loadFormResource("/xml/team2.xml");
        }    
    }

    /**
     * Applies the bytes, then stores the same array under the settings record.
     */
    private void applyAndSaveSettings(byte[] content) {
        applySettings(content);
        ImageBank.save(content, settingsKey);
    }

    /**
     * Settings byte layout: 0 theme, 1 board type, 2 sound, 3 mode, 4..9 flags 0..5, 10 music
     * on (only read in state 4), 11 log rows, 12 vibrate, 20 actor sound, 21 screen mode, 22
     * header, 23 net, 24..25 flags 6..7. For bytes 10, 20, 22 and 23, zero means "on".
     */
    private void applySettings(byte[] settings) {
        Drawing.themeIndex = settings[0];
        GameObject.displayMode = settings[1];
        GameObject.debugLevel = 0;
        
        soundMode = settings[2];
        vibrateMode = settings[12];

        // Bytes 4..9 become channel flags 0..5; a 1 in a flag closes that channel for say.
        for(int i = 0; i < 6; ++i) {
            Data.channelFlags[i] = settings[i + 4];
        }
        
        Data.channelFlags[6] = settings[24];
        Data.channelFlags[7] = settings[25];
        
        // Only state 4 reacts to byte 10. There a zero starts the music and a non-zero stops
        // it.
        if(screenState == 4) {
            musicOn = settings[10] == 0;
            if(music != null) {
                if(!musicOn) {
                    music.stop();
                } else {                    
                    music.play(0, 1, true);
                }
            }
        }        
        
        Data.setMode(settings[3]);
        // Data mode 1 hides the log (0 rows); other modes use byte 11.
        if(Data.mode == 1) {
            setLogRows((byte) 0);
        } else {
            setLogRows(settings[11]);
        }
        
        Data.currentMode = Data.nextMode;
        soundEnabled = settings[20] == 0;
        screenMode = settings[21];
        // Bytes 22 and 23 are read only when the array is longer than 22 bytes. Shorter arrays
        // leave showMiniMap and netConnected unchanged.
        if(settings.length > 22) {
            showMiniMap = settings[22] == 0;
            netConnected = settings[23] == 0;
        }
        
        SpriteRenderer.loadUiImages();
    }

    private static void saveThemeColors() {
        // Ten colours of the custom theme, three bytes (RGB) each
        byte[] uiData = new byte[30];
        int i;
        for(i = 0; i < 10; ++i) {
            // Example: 0x1A2B3C gives bytes 0x1A, 0x2B, 0x3C; each cast keeps the low 8 bits.
            uiData[i * 3] = (byte) (Drawing.themeColors[4][i] >> 16);
            uiData[i * 3 + 1] = (byte) (Drawing.themeColors[4][i] >> 8);
            uiData[i * 3 + 2] = (byte) (Drawing.themeColors[4][i]);
        }
        
        ImageBank.save(uiData, "SetUi");
    }

    /**
     * Fills the message template's $text and shows it, stacked on any open form.
     */
    public final void showMessage(String text) {
        InputStream data = SpriteRenderer.toUtfStream(SpriteRenderer.replaceAll(ImageBank.loadText("/xml/message.xml"), "$text", text));
        
        showForm(data);
        setInputEnabled(true);
    }

    /**
     * Syncs the switch fields named "4".."9" and "24".."25" with settingBytes. A stored 1 sets value
     * "1", and any other byte sets value "0". These are the same indices that applySettings reads
     * as flags.
     */
    private void refreshSwitches() {
        FormPage switchPanel = Data.chatForm.findChild("set");
        for(int i = 4; i < 10; ++i) { 
            ((InputElement) switchPanel.findByName(Integer.toString(i))).setLabel(settingBytes[i] == 1 ? "\u5173" : "\u5f00");
            ((InputElement) switchPanel.findByName(Integer.toString(i))).setValue(settingBytes[i] == 1 ? "1" : "0");
        }
        
        for(int i = 24; i < 26; ++i) {
            ((InputElement) switchPanel.findByName(Integer.toString(i))).setLabel(settingBytes[i] == 1 ? "\u5173" : "\u5f00");
            ((InputElement) switchPanel.findByName(Integer.toString(i))).setValue(settingBytes[i] == 1 ? "1" : "0");
        }
        
        setForm(Data.chatForm);
        Data.setChatTab(Data.chatTab);
        
        setInputEnabled(true);      
        clearKeys();
    }

    /**
     * Builds the skill key form: a grid of every learned, usable skill and item plus the fixed
     * item table, 9 cells per row, then marks each hero slot button with its current content.
     */
    private void buildSkillKeys() {
        // Entries are "source:id:name:icon" (0 = bag item, 1 = shop item) or item table keys
        Vector allItems = new Vector();
        int length = Hero.skills.entries.length;
        for(int i = 0; i < length; ++i) {
            ItemData item = Hero.skills.entries[i];
            // Only entries with a learned level above 0 and a non-zero kind are offered.
            if(item.learnedLevel > 0 && item.kind != 0) {
                allItems.addElement("0:" + item.id + ":" + item.name + ":" + item.iconId);
            }
        }
        if(Hero.items != null) {
            int shopLength = Hero.items.length;
            for(int i = 0; i < shopLength; ++i) {
                ItemData item = Hero.items[i];
                if(item.learnedLevel > 0 && item.kind != 0) {
                    allItems.addElement("1:" + item.id + ":" + item.name + ":" + item.iconId);
                }
            }
        }
        int tableLength = ImageBank.itemTable.length;
        for(int i = 0; i < tableLength; ++i) {
            allItems.addElement(ImageBank.itemTable[i][0]);
        }
        
        StringBuffer htmlBuf = new StringBuffer();
        String skillTemplate = "<td><a nm='$nm' pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
        // Rows round up: 20 entries give 3 rows, the last with 7 empty cells.
        int rowCount = allItems.size() % 9 == 0 ? allItems.size() / 9 : allItems.size() / 9 + 1;
        
        for(int row = 0; row < rowCount; ++row) {
            htmlBuf.append("<tr>");
            for(int col = 0; col < 9; ++col) {
                int index = row * 9 + col;
                String htmlCell = null;
                if(index < allItems.size()) {
                    String cellData = (String) allItems.elementAt(index);
                    String cellType = SpriteRenderer.getField(cellData, 0);
                    String cellId = SpriteRenderer.getField(cellData, 1);                    
                    if(cellType.equals("0")) {
                        ItemData item = Hero.findSkill(cellId);
                        htmlCell = SpriteRenderer.replaceAll(skillTemplate,  "$nm", cellData);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$pic", Integer.toString(item.iconId));
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v1", item.name);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v2", item.description);
                    } else if(cellType.equals("1")) {
                        ItemData item = Hero.findItem(cellId);
                        htmlCell = SpriteRenderer.replaceAll(skillTemplate,  "$nm", cellData);                        
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$pic", "" + item.iconId);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v1", item.name);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v2", item.description);
                    } else if(cellType.equals("2")) {
                        htmlCell = SpriteRenderer.replaceAll(skillTemplate, "$nm", cellData);                        
                        // Item table ids start at 50.
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$pic", ImageBank.itemTable[Short.parseShort(cellId) - 50][1]);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v1", ImageBank.itemTable[Short.parseShort(cellId) - 50][2]);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v2", ImageBank.itemTable[Short.parseShort(cellId) - 50][3]);                        
                    }
                } else {
                    // Empty cells use picture 10000 and blank values.
                    htmlCell = SpriteRenderer.replaceAll(skillTemplate, "$pic", Integer.toString(10000));
                    htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v1", "");
                    htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v2", "");
                }
                
                htmlBuf.append(htmlCell);
            }
            
            htmlBuf.append("</tr>");
        }
        
        String xml = ImageBank.loadText(Config.touchEnabled ? "/xml/skillKey_touch.xml" : "/xml/skillKey.xml");
        xml = SpriteRenderer.replaceAll(xml, "$fun", htmlBuf.toString());
        showForm(SpriteRenderer.toUtfStream(xml));
        
        FormPage skillContainer = findForm("ssk");
        if(skillContainer != null) {
            // Buttons are named "<j + i * slotCount>a", the same order as the saved layout; "-1"
            // slots and missing buttons are skipped.
            for(int i = 0; i < Hero.getInstance().slotCodes.length; ++i) {
                int slotCount = Hero.getInstance().slotCodes[i].length;
                for(int j = 0; j < slotCount; ++j) {
                    UiElement button = (UiElement) skillContainer.findByName((j + i * slotCount) + "a");
                    String saved = Hero.getInstance().slotCodes[i][j];
                    String slotType = SpriteRenderer.getField(saved, 0);
                    String slotId = SpriteRenderer.getField(saved, 1);
                    String slotName = SpriteRenderer.getField(saved, 2);
                    String slotIcon = SpriteRenderer.getField(saved, 3);
                    if(button == null || slotType.equals("-1")) {
                        continue;
                    }
                    
                    button.setValue(saved);
                    if(slotType.equals("0")) {
                        ItemData item = Hero.findSkill(slotId);
                        if(item != null) {
                            button.setText(item.name);
                            button.setPicIndex(item.iconId);
                        }
                    } else if(slotType.equals("1")) {
                        short iconIndex = Short.parseShort(slotIcon);
                        button.setText(slotName);
                        button.setPicIndex(iconIndex);
                    } else if(slotType.equals("2")) {
                        button.setText(ImageBank.itemTable[Short.parseShort(slotId) - 50][2]);
                        button.setPicIndex(Integer.parseInt(ImageBank.itemTable[Short.parseShort(slotId) - 50][1]));
                    }
                    
                }
            }
        }
        
    }

    /**
     * Grid markup of learned skills and items only, for the settings and auto skill forms. Each
     * cell is named by its index and carries the full code, and empty cells carry "-1".
     */
    private static String buildSkillGridHtml() {
        int index;
        Vector allItems = new Vector();
        int length = Hero.skills.entries.length;
        for(int i = 0; i < length; ++i) {
            ItemData item = Hero.skills.entries[i];
            if(item.learnedLevel > 0 && item.kind != 0) {
                allItems.addElement("0:" + item.id + ":" + item.name + ":" + item.iconId);
            }
        }
        if(Hero.items != null) {
            int shopLength = Hero.items.length;
            for(int i = 0; i < shopLength; ++i) {
                ItemData item = Hero.items[i];
                if(item.learnedLevel > 0 && item.kind != 0) {
                    allItems.addElement("1:" + item.id + ":" + item.name + ":" + item.iconId);
                }
            }
        }
        
        StringBuffer htmlBuf = new StringBuffer();
        String skillTemplate = "<td><a nm='$nm' pic='$pic' cmd='' val='$v:$desc' type='cell' oc='ope()'></a></td>";
        
        int rowCount = allItems.size() % 9 == 0 ? allItems.size() / 9 : allItems.size() / 9 + 1;
        
        for(int row = 0; row < rowCount; ++row) {
            htmlBuf.append("<tr>");
            for(int col = 0; col < 9; ++col) {
                index = row * 9 + col;
                String htmlCell = null;
                if(index < allItems.size()) {
                    String cellData = (String) allItems.elementAt(index);
                    String cellType = SpriteRenderer.getField(cellData, 0);
                    String cellId = SpriteRenderer.getField(cellData, 1);                    
                    if(cellType.equals("0")) {
                        ItemData item = Hero.findSkill(cellId);
                        htmlCell = SpriteRenderer.replaceAll(skillTemplate,  "$nm", "" + index);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$pic", Integer.toString(item.iconId));
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v", cellData);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$desc", item.description);
                    } else if(cellType.equals("1")) {
                        ItemData item = Hero.findItem(cellId);
                        htmlCell = SpriteRenderer.replaceAll(skillTemplate,  "$nm", "" + index);                        
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$pic", "" + item.iconId);                        
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v", cellData);
                        htmlCell = SpriteRenderer.replaceAll(htmlCell, "$desc", item.description);                            
                    }
                } else {
                    htmlCell = SpriteRenderer.replaceAll(skillTemplate,  "$nm", "" + index);
                    htmlCell = SpriteRenderer.replaceAll(htmlCell, "$pic", Integer.toString(10000));
                    htmlCell = SpriteRenderer.replaceAll(htmlCell, "$v", "-1");
                    htmlCell = SpriteRenderer.replaceAll(htmlCell, "$desc", "");
                }
                
                htmlBuf.append(htmlCell);
            }
            
            htmlBuf.append("</tr>");
        }
        
        return htmlBuf.toString();
    }

    /**
     * Applies and saves a layout sent as 27 comma-separated codes; the raw text is stored as UTF-8
     * under the role id, where loadSkillLayout reads it. With fewer codes the loop throws, the
     * exception is printed and nothing is saved, though slots already copied keep their new codes.
     */
    private static void saveSkillLayout(StringBuffer buffer) {
        try {
            layoutKey = Long.toString(Hero.getInstance().id);
            
            String[] items = ImageBank.split(buffer.toString(), ',');
            int i;
            int j;
            
            for(i = 0; i < Hero.getInstance().slotCodes.length; ++i) {
                j = Hero.getInstance().slotCodes[i].length;
                int k = 0;
                while(k < j) {
                    Hero.getInstance().slotCodes[i][k] = items[k + i * j];
                    ++k;
                }
            }
            
            byte[] output = buffer.toString().getBytes("UTF-8");
            ImageBank.save(output, layoutKey);
            Hero.getInstance().updateSlotFlags();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same as saveSkillLayout, but the split codes are joined with commas again before saving.
     */
    private static void saveSkillLayoutJoined(StringBuffer buffer) {
        try {
            layoutKey = Long.toString(Hero.getInstance().id);
            String[] items = ImageBank.split(buffer.toString(), ',');
            int i;
            int j;
            
            for(i = 0; i < Hero.getInstance().slotCodes.length; ++i) {
                j = Hero.getInstance().slotCodes[i].length;
                int k = 0;
                while(k < j) {
                    Hero.getInstance().slotCodes[i][k] = items[k + i * j];
                    ++k;
                }
            }
            
            String joined = ImageBank.join(items, ',');
            byte[] output = joined.getBytes("UTF-8");
            ImageBank.save(output, layoutKey);
            Hero.getInstance().updateSlotFlags();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes the hero's current grid as one comma list; the trailing comma is removed before
     * saving.
     */
    public final void saveSkillSlots() {
        StringBuffer buffer = new StringBuffer();
        int j;
        for(int i = 0; i < Hero.getInstance().slotCodes.length; ++i) {
            for(j = 0; j < Hero.getInstance().slotCodes[i].length; ++j) {
                buffer.append(Hero.getInstance().slotCodes[i][j]);
                buffer.append(",");
            }
        }
        
        buffer.deleteCharAt(buffer.length() - 1);
        saveSkillLayoutJoined(buffer);
    }

    /**
     * Painter callback for forms that asked for updates: a one-line status on skill pages, role
     * stats on role pages, and a two-line description on shop pages, all from the focused
     * element's value.
     */
    public final void paint(FormPage item, Graphics g, int x, int y) {
        if("sk".equals(item.type) || "ask".equals(item.type)) {
            UiElement button = (UiElement) item.getFocused();
            if(button == null) {
                return;
            }
            if(!button.getName().equals("newsa")) {
                int color = Drawing.themeColors[Drawing.themeIndex][3];
                g.setColor(color);
                String data = button.getValue();
                // Value fields: 0 current level, 1 max level, 7 bonus, 9 type text. For example 3,
                // 10 and 2 show "3/10+2"; a bonus of 0 is left out.
                int current = Integer.parseInt(SpriteRenderer.getField(data, 0));
                int maxLevel = Integer.parseInt(SpriteRenderer.getField(data, 1));
                int level = Integer.parseInt(SpriteRenderer.getField(data, 7));
                String type = SpriteRenderer.getField(data, 9);
                UiElement points = (UiElement) item.findByName("skillPoints");        
                int pts = Integer.parseInt(points.getValue());
                String text = type + current + "/" + maxLevel + (level == 0 ? "" : "+" + level) + ImageBank.getText(21) + pts;
                g.drawString(text, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
                // Key 15 runs the page script processSkillPoint().
                if(wasPressed((byte) 15)) {
                    item.getScript().run("processSkillPoint()");
                }
            }
        } else if("sr".equals(item.type)) {
            if(RoleTable.roleClasses == null || RoleTable.roleClasses.length == 0) {
                return;
            }
            
            if(item.getFocused() == null) {
                return;
            }
            
            String id = item.getFocused().getName();
            // Only items whose name starts with "p" and whose value is a non-negative role class are
            // filled in. The role class indexes RoleTable.roleClasses directly.
            if(id == null || !id.startsWith("p")) {
                return;
            }
            
            byte roleClass = Byte.parseByte(((UiElement) item.getFocused()).getValue());
            if(roleClass < 0) {
                return;
            }
            
            // s0..s2 take role class columns 0..2, and s3 gets columns 3, 5 and 4 combined with +.
            for(int i = 0; i < 3; ++i) {
                ((UiElement) item.findByName("s" + i)).setValue(RoleTable.roleClasses[roleClass][i]);
            }
            
            ((UiElement) item.findByName("s3")).setValue(RoleTable.roleClasses[roleClass][3] + RoleTable.roleClasses[roleClass][5] + RoleTable.roleClasses[roleClass][4]);
        } else if("newshop".equals(item.type)) {
            UiElement button = (UiElement) item.getFocused();
            if(button == null) {
                return;
            }
            
            if(button.getName() != null && button.getName().substring(0, 1).equals("s")) {
                String data = button.getValue();
                // Shop values are "<hex colour>:<description>"; an empty colour draws nothing.
                String colorHex = SpriteRenderer.getField(data, 0);
                if(!colorHex.equals("")) {
                    g.setColor(Integer.parseInt(colorHex, 16));
                    String desc = SpriteRenderer.getField(data, 1);
                    String[] lines = Drawing.wrapText(desc, BaseCanvas.screenWidth - x * 2, font);
                    for(int i = 0; i < lines.length; ++i) {
                        // Only two lines fit; the third is replaced by an ellipsis
                        if(i == 2) {
                            g.drawString("\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026", x + 2, y + 2 + 2 * font.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
                            break;
                        } else {
                            g.drawString(lines[i], x + 2, y + 2 + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
    }

    /**
     * True once requiredDelay ms have passed since startCooldown; it then zeroes the stored time,
     * so later calls keep returning true until startCooldown runs again.
     */
    private final boolean checkCooldown(int requiredDelay, byte slotIndex) {
        if(timestamps[0] + requiredDelay > ImageBank.currentTime()) {
            return false;
        } else {
            timestamps[0] = 0L;
            return true;
        }
    }

    private final void startCooldown(byte slotIndex) {
        timestamps[0] = ImageBank.currentTime();
    }

    /**
     * Sets the mini map panel and hotbar geometry for the screen size and reloads the panel
     * pictures; any that fail stay null and drawTransformed then skips them.
     */
    public final void initLayout() {
        mapTrimImage = null;
        mapFrameImage = null;
        markerIconA = null;
        markerIconB = null;
        // 生成地图的尺寸
        if ((mapPanelWidth = (short) ((BaseCanvas.screenWidth >> 2) + 5)) > 65) {
            mapPanelWidth = 65;
        }
        mapPanelHeight = mapPanelWidth;
        panelX = (short) (BaseCanvas.screenWidth - mapPanelWidth - 10);
        panelY = 5;
        centerX = (short) (panelX + mapPanelWidth / 2);
        centerY = (short) (panelY + mapPanelHeight / 2);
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
            hotbarMargin = 2;
            compactLayout = true;
            slotSize = 14;
        } else {
            if (BaseCanvas.screenWidth == 176) {
                hotbarMargin = 22;
            } else {
                hotbarMargin = 40;
            }
            headerOffset = 0;
            slotSize = 16;
            compactLayout = false;
        }
        // Gap between the 9 hotbar slots: 240 pixels give (240 - 40 - 144) / 8 = 7, and 128 give
        // (128 - 2 - 126) / 8 = 0.
        slotGap = (byte) ((BaseCanvas.screenWidth - hotbarMargin - 9 * slotSize) / 8);
    }

    // 斜视角坐标转小地图屏幕坐标
    private int toScreenX(int tileX, int tileY) {
        // (tileX - tileY) * scaleX / 500 pixels from the map's centre column; with scaleX 500 each
        // tile of difference is one pixel.
        return (tileX - tileY) * scaleX / 500 + (mapPixelWidth >> 1) + originX;
    }

    /**
     * Also recomputes originY from the current log rows on every call, so the mini map follows log
     * resizing.
     */
    private int toScreenY(int tileX, int tileY) {
        originY = BaseCanvas.screenHeight - 20 - 35 - Data.logRows * (fontHeight + 2) - (mapPixelHeight >> 1);
        // Example: tiles (3, 5) with scaleY 250 land 8 * 250 / 500 = 4 pixels below originY.
        return (tileX + tileY) * scaleY / 500 + originY;
    }

    // 把坐标限制在小地图面板范围内
    private int[] clampToPanel(int x, int y) {
        // Each axis is clamped to the panel's edges; a point left of panelX and above panelY
        // becomes the top-left corner.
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

    /**
     * Draws everything over the map in play: objects, weather, the mini map with markers, team and
     * flash points, the target marker on the mini map and in the scene, the panel frame, the
     * viewed and targeted actors' entries, the location text, skill buttons or bar, and the team
     * score bar.
     */
    private void drawMapHud(Graphics graphics) {
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        ObjectManager.drawObjects(graphics);
        // 雨雪粒子
        if (weatherType != 0) {
            graphics.setColor(0x00FFFFFF);
            for (int column = 0; column < particleColumns; column++) {
                for (int row = 0; row < particleRows; row++) {
                    // Style 2 falls 1 pixel per frame and drifts by 1 pixel either way; style 1
                    // falls 10 pixels and is drawn as a 3-pixel line.
                    particles[column][row][1] += weatherType == 2 ? 1 : 10;
                    // 落出屏幕后回到顶部
                    if (((weatherType == 1) && (particles[column][row][1] > (BaseCanvas.screenHeight - ((column % 4 == 0) ? 0
                            : ImageBank.randomInt((BaseCanvas.screenHeight >> 1) - 20)))))
                            || ((weatherType == 2) && (particles[column][row][1] > BaseCanvas.screenHeight))) {
                        // Respawn just above the top, y -10..-1, in the column's fixed x. Style 1
                        // resets at a random height between mid-screen and the bottom, except in
                        // every fourth column, which only resets at the bottom.
                        if (column == particleColumns - 1) {
                            particles[column][row][0] = BaseCanvas.screenWidth - 2;
                        } else {
                            particles[column][row][0] = 2 + column * BaseCanvas.screenWidth
                                    / (particleColumns - 1);
                        }
                        particles[column][row][1] = -10 + ImageBank.randomInt(10);
                    }
                    if (weatherType == 2) {
                        if (ImageBank.randomInt(10) > 4) {
                            particles[column][row][0]++;
                        } else {
                            particles[column][row][0]--;
                        }
                        graphics.drawRect(particles[column][row][0],
                                particles[column][row][1], 1, 1);
                    } else if (weatherType == 1) {
                        graphics.drawLine(particles[column][row][0],
                                particles[column][row][1],
                                particles[column][row][0],
                                particles[column][row][1] + 2);
                    }
                }
            }
        }
        byte textOffset;
        if (showMiniMap) {
            // Offsets put the viewed actor's tile on the panel centre; tiles are passed as (tileY,
            // tileX) for every actor here.
            mapOffsetX = (short) (centerX - toScreenX(currentView.tileY, currentView.tileX));
            mapOffsetY = (short) (centerY - toScreenY(currentView.tileY, currentView.tileX));
            int[][] corners = {{0, 0}, {mapTilesX, 0}, {mapTilesX, mapTilesY}, {0, mapTilesY}};
            int[] cornerX = new int[4];
            int[] cornerY = new int[4];
            for (int i = 0; i < 4; i++) {
                cornerX[i] = toScreenX(corners[i][0], corners[i][1]) + mapOffsetX;
                cornerY[i] = toScreenY(corners[i][0], corners[i][1]) + mapOffsetY;
            }
            graphics.setClip(panelX - 1, panelY - 1,
                    mapPanelWidth + 2, mapPanelHeight + 2);
            // Panel background tiled with one fixed ARGB colour.
            SpriteRenderer.drawTiledPattern(graphics, panelX, panelY, mapPanelWidth + 5,
                    mapPanelHeight + 5, 2002284143, 2002284143, 0);
            if (markers != null) {
                int markerCount = markers.length;
                for (int i = 0; i < markerCount; i++) {
                    // Kind 4 uses icon0, kinds 2 and 5 icon1; markers outside the panel stick to
                    // its edge.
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
            int pointCount = TileMap.markerPositions.length;
            for (int i = 0; i < pointCount; i++) {
                int pointX = TileMap.markerPositions[i][0];
                int pointY = TileMap.markerPositions[i][1];
                // (-1, -1) marks an unused slot.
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
            // Up to 10 hero children of the viewed actor's faction with valid tiles are drawn in
            // blue.
            for (int i = 0; i < 10; i++) {
                MapActor playerActor = Hero.getInstance().children[i];
                if ((playerActor == null)
                        || (playerActor.faction != currentView.faction)) {
                    continue;
                }
                short memberX = playerActor.tileX;
                short memberY = playerActor.tileY;
                if ((memberX < 0) || (memberY < 0)) {
                    continue;
                }
                int[] clampedPosition = clampToPanel(toScreenX(memberY, memberX) + mapOffsetX,
                        toScreenY(memberY, memberX) + mapOffsetY);
                graphics.fillRect(clampedPosition[0],
                        clampedPosition[1], 4, 4);
            }
            // 闪烁点
            if (flashTimer >= 0) {
                // Visible on frames where flashTimer % 5 is 3 or 4, for about 100 frames.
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
            int markerScreenX = toScreenX(markerX, markerY) + mapOffsetX;
            int markerScreenY = toScreenY(markerX, markerY) + mapOffsetY;
            // Three-frame animation: base sprite plus frameCounter % 3.
            if (markerKind != -2) {
                if (markerKind == -1) {
                    imageBank.drawItem(graphics, 816
                            + frameCounter % 3, markerScreenX - 3, markerScreenY - 2, 0);
                } else if (markerKind == 0) {
                    imageBank.drawItem(graphics, 813
                            + frameCounter % 3, markerScreenX - 3, markerScreenY - 2, 0);
                } else if (markerKind == 1) {
                    imageBank.drawItem(graphics, 819
                            + frameCounter % 3, markerScreenX - 3, markerScreenY - 2, 0);
                }
            }
            // 目标标记（场景坐标）
            int markerWorldX = TileMap.tileToScreenX(markerX, markerY) - TileMap.cameraX;
            int markerWorldY = TileMap.tileToScreenY(markerX, markerY)
                    - TileMap.cameraY
                    - TileMap.getTileHeight(markerX, markerY) * TileMap.elevationStep;
            if (markerKind != -2) {
                if (markerKind == -1) {
                    imageBank.drawItem(graphics, 816
                            + frameCounter % 3, markerWorldX - 3, markerWorldY - 2, 0);
                } else if (markerKind == 0) {
                    imageBank.drawItem(graphics, 813
                            + frameCounter % 3, markerWorldX - 3, markerWorldY - 2, 0);
                } else if (markerKind == 1) {
                    imageBank.drawItem(graphics, 819
                            + frameCounter % 3, markerWorldX - 3, markerWorldY - 2, 0);
                }
            }
            // 小地图边饰与边框
            drawTransformed(graphics, mapTrimImage,
                    panelX + 15, panelY, 6,
                    Sprite.TRANS_ROT90);
            drawTransformed(graphics, mapTrimImage,
                    panelX + 15, panelY
                            + mapPanelHeight, 6, Sprite.TRANS_MIRROR_ROT90);
            drawTransformed(graphics, mapTrimImage,
                    panelX + mapPanelWidth - 15,
                    panelY, 10, Sprite.TRANS_MIRROR_ROT90);
            drawTransformed(graphics, mapTrimImage,
                    panelX + mapPanelWidth - 15,
                    panelY + mapPanelHeight, 10,
                    Sprite.TRANS_ROT270);
            drawTransformed(graphics, mapTrimImage, panelX,
                    panelY + mapPanelHeight - 15, 33,
                    0);
            drawTransformed(graphics, mapTrimImage, panelX
                    + mapPanelWidth, panelY
                    + mapPanelHeight - 15, 33, Sprite.TRANS_MIRROR);

            drawTransformed(graphics, mapTrimImage, panelX,
                    panelY + 15, 17, Sprite.TRANS_MIRROR_ROT180);
            drawTransformed(graphics, mapTrimImage, panelX
                    + mapPanelWidth, panelY + 15, 17,
                    Sprite.TRANS_ROT180);
            // Frame corners use MIDP anchors: 36 bottom-left, 0 top-left, 24 top-right, 40
            // bottom-right.
            drawTransformed(graphics, mapFrameImage,
                    panelX - 1, panelY
                            + mapPanelHeight + 1, 36, 0);
            drawTransformed(graphics, mapFrameImage,
                    panelX - 1, panelY - 1, 0,
                    Sprite.TRANS_MIRROR_ROT180);
            drawTransformed(graphics, mapFrameImage,
                    panelX + mapPanelWidth + 1,
                    panelY - 1, 24, Sprite.TRANS_ROT180);
            drawTransformed(graphics, mapFrameImage,
                    panelX + mapPanelWidth + 1,
                    panelY + mapPanelHeight + 1, 40,
                    Sprite.TRANS_MIRROR);
            graphics.setClip(0, 0, BaseCanvas.screenWidth,
                    BaseCanvas.screenHeight);
            // The location line goes below the mini map when it is shown.
            textOffset = (byte) mapPanelHeight;
        } else {
            textOffset = 0;
        }
        // 玩家视图和角色的基本信息
        Data.drawLines(graphics, Data.lines);
        drawPlayerEntry(graphics, currentView, 12
                - headerOffset, 0, 18);
        // A target other than the viewed actor gets its own entry at x 95 with its name in red
        // below; otherwise the location is shown.
        if ((ObjectManager.target != null)
                && (ObjectManager.target != currentView)) {
            drawPlayerEntry(graphics, ObjectManager.target,
                    95 - 3 * headerOffset, 0, 18);
            // 这里可以修改名称的颜色
            graphics.setColor(0xff0000);
            if (ObjectManager.target.label != null) {
                graphics.drawString(
                        ObjectManager.target.label,
                        95 - 3 * headerOffset,
                        24
                                + (infoMessages.size() > 0 ? TextMetrics.lineHeight + 4
                                        : 0), 0x14);
            }
        } else {
            String location;
            // Render mode 0 shows the level title with tile coordinates, other modes the config
            // title with origin coordinates.
            if (TileMap.renderMode == 0) {
                location = TileMap.currentLevelTitle + "("
                        + currentView.tileX + ","
                        + currentView.tileY + ")";
            } else {
                location = Config.title + "("
                        + currentView.originX + "," + currentView.originY
                        + ")";
            }
            graphics.setColor(0x1DF4);
            // Text wider than the panel plus 10 pixels scrolls left 4 pixels per frame inside a
            // clip from 10 pixels left of the panel to the screen edge.
            if (font.stringWidth(location) > mapPanelWidth + 10) {
                scrollLocation = true;
            } else {
                scrollLocation = false;
            }
            if (scrollLocation) {
                graphics.setClip(panelX - 10, panelY
                        + textOffset + 4, BaseCanvas.screenWidth - (panelX - 10), 20);
                ImageBank.drawText(graphics, location, panelX
                                - locationScroll, panelY + textOffset + 4,
                        0x999999, 0x1DF4, 0x14);
                locationScroll += 4;
                // Once the text's right end passes panelX it restarts at the right screen edge
                // (negative scroll).
                if (panelX - locationScroll
                        + font.stringWidth(location) < panelX) {
                    locationScroll = panelX - BaseCanvas.screenWidth;
                }
            } else {
                ImageBank.drawText(graphics, location,
                        panelX + mapPanelWidth / 2, panelY
                                + textOffset + 4, 0x999999, 0x1DF4, 17);
            }
        }
        // Touch builds draw spell buttons only with no form open; key builds always draw the bar.
        if (Config.touchEnabled) {
            if (getActiveForm() == null) {
                Hero.getInstance().paintSpells(graphics);
            }
        } else {
            Hero.getInstance().paintBar(graphics);
        }
        Hero.getInstance().paintChildren(graphics);
        if (getActiveForm() == null) {
            if (showScoreBar) {
                int iconX = 100;
                int barX = 150;
                // Placement by width: above 176 pixels icons at 80 and bar at 150; 141..176 a
                // centred 140-pixel group; narrower a centred 120-pixel group.
                if (BaseCanvas.screenWidth > 176) {
                    iconX -= 20;
                } else if (BaseCanvas.screenWidth > 140 && BaseCanvas.screenWidth <= 176) {
                    barX = (iconX = (BaseCanvas.screenWidth - 140) / 2) + 70;
                } else {
                    barX = (iconX = (BaseCanvas.screenWidth - 120) / 2) + 50;
                }

                imageBank.drawItem(graphics, 816 + frameCounter % 3, iconX, 27, 0);
                graphics.setColor(0x0000FF);
                graphics.drawString("" + blueScore, iconX + 6, 22, 0x14);
                imageBank.drawItem(graphics, 819 + frameCounter % 3, iconX, 45, 0);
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
                // Marker x = scorePosition * 60 / scoreRange: 450 of 900 puts it 30 pixels in, the
                // middle, and -1 gives 0.
                graphics.fillRect(barX + scorePosition * 60 / scoreRange, 34, 2, 9);
                imageBank.drawItem(graphics, 816 + frameCounter % 3, barX - 7, 36, 0);
                imageBank.drawItem(graphics, 819 + frameCounter % 3, barX + 63, 36, 0);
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
                Graphics g, MapActor actor, int x, int y, int barWidth) {
        if (actor == null) {
            return;
        }
        // The entry moves down one line plus 4 pixels while the top message bar is showing.
        if (infoMessages.size() > 0) {
            y += TextMetrics.lineHeight + 4;
        }
        // Status icons 14 pixels apart; near the top (y < 22) in one row 20 pixels down, otherwise
        // 5 per row, rows 11 pixels apart.
        for (int i = 0, count = actor.slots.length
                ; i < count; i++) {
            if (actor.slots[i] != 0) {
                imageBank.drawItem(g, actor.slots[i],
                        x + i * 14, y < 22 ? y + 20
                                : y + 4 + 4 + i / 5 * 11, 0);
            }
        }

        actor.fixStats();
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
        // Players (type 0) get a target mark or faction icon, only in the 18-wide main entry.
        if (actor.type == 0) {
            if (Hero.getInstance().targetId == actor.id
                            && barWidth == 18) {
                imageBank.drawItem(g, 13, x + 43, y + 1, 0);
            } else if (Hero.getInstance().hasChild(actor) && barWidth == 18) {
                imageBank.drawItem(g, ((actor.faction == 0) ? 17 : 20),
                        x + 43, y + 1, 0);
            }
        }
        if (hudFrameMode != 0) {
            imageBank.drawItem(g, 9, x, y, 0);
        }
        if (hudFrameMode != 0) {
            imageBank.drawItem(g, 26, x + 37 + barWidth, y + 9, 0);
        }
        // Portrait: types 0 and 5 always, type 2 only for sprite ids from 1000; other type 2
        // actors and type 3 use fixed icons.
        if ((actor.type == 5)
                || (actor.type == 0)) {
            Hero.getInstance();
            MapActor.drawPortrait(g, actor.spriteId, x + 11, y + 11);
        } else if (actor.type == 2) {
            if (actor.spriteId >= 1000) {
                Hero.getInstance();
                MapActor.drawPortrait(g, actor.spriteId, x + 11, y + 11);
            } else {
                imageBank.drawItem(g, 800, x + 3, y + 5, 0);
            }
        } else if (actor.type == 3) {
            imageBank.drawItem(g, 852, x + 3, y + 5, 0);
        }
        imageBank.drawNumber(g, actor.level, x + 25, y + 2);
        // The viewed actor also shows globalMode when it is positive.
        if ((currentView == actor) && (MapActor.globalMode > 0)) {
            if (hudFrameMode != 0) {
                imageBank.drawItem(g, 27, x + 37, y, 0);
            }
            imageBank.drawNumber(g,
                            MapActor.globalMode, x + 40, y + 2);
        }
        // 血条
        int hp = actor.hp * (barWidth + 17) / actor.maxHp;
        // The bar is barWidth + 17 pixels. Example barWidth 18, hp 500 of 1000: 500 * 35 / 1000 =
        // 17 pixels.
        long currentHp = actor.hp;
        int hpShift = 31;
        long hpLimit = 1L;
        while (hpShift-- > 0) {
            hpLimit <<= 1;
        }
        // 乘积会溢出时直接画满
        hpLimit = hpLimit / (17 + barWidth);
        // hpLimit is 2^31 / (17 + barWidth); for 35 pixels that is 61,356,675, above which hp * 35
        // would pass Integer.MAX_VALUE.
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
        if (actor.isNew) {
            imageBank.drawItem(g, 853, x, y, 0);
        }
        // 蓝条
        if (actor.type == 3) {
            // Type 3 shows the hero's mana, other types their own; the bar is barWidth + 8 pixels.
            int mpLength = (Hero.getInstance().mp * (barWidth + 8))
                    / Hero.getInstance().maxMp;
            if (mpLength > 0) {
                g.setColor(0xAEFF);
                g.drawLine(x + 27, y + 15, x + 27
                                + mpLength, y + 15);
                g.setColor(0x66FF);
                g.drawLine(x + 27, y + 16, x + 27
                                + mpLength, y + 16);
            }
        } else {
            int mpLength = (actor.mp * (barWidth + 8))
                    / actor.maxMp;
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

	/**
	 * Clears objects, chat data, hero state, music, message queues and the pending action. Type 0
	 * then closes the socket and returns to the logon page on the title; type 1 goes to state 100.
	 * Other types only do the shared clearing.
	 */
	public final void resetState(byte type)
    {
        if (busy)
        {
            busy = false;
        }
        ObjectManager.objects.removeAllElements();
        ObjectManager.target=null;
        dataFlag = 0;
        Data.clear();
        Hero.getInstance().resetState((byte) 0);
        if(music!=null)music.close();
        MapActor.activeCount = 0;
        infoMessages.removeAllElements();
        debugLog.removeAllElements();
        pendingAction = null;
        switch (type)
        {
            case 0:
            	if(connection!=null)connection.close();
                ObjectManager.clear();
                setForm(null);
                loadStep = 0;
                setScreenState((byte) 2);
                showLogonPage();
                return;
            case 1:
            	ObjectManager.clear();
                setScreenState((byte) 100);
                return;
        }
    }

	/**
	 * Builds the logon page for the login mode and channel. Mode 3 loads a fixed page; others fill
	 * $net, $oc, $act and $old from the network type and the last server. A known passport is then
	 * written into the name and password fields, masked for display but kept as the value.
	 */
	private void showLogonPage()
	{
        autoBindEnabled = false;
    	String logonPage;
    	if(loginMode==3)
    	{
    		logonPage = "logon_dx";
    	}
    	else if(loginMode==0)
    	{
            if ("pp".equals(channelId))
                logonPage = "logon_pp";
            else if("zdfc".equals(channelId)) {
            	logonPage = "logon_y6";
            }
            else
            {
                logonPage = "logon_fw";
           }
    	}
    	else
    	{
    		logonPage = "logon_zw";
    	}
    	// $act "n:<server>" makes the page's action connect straight to the saved server through
    	// onCommand's n branch.
    	if(loginMode!=3)
    	{
    		 logonPage= ImageBank.loadText("/xml/"+logonPage+".xml");
             logonPage= SpriteRenderer.replaceAll(logonPage,"$net",networkType==0?"CMWAP":"CMNET");
    	     if(hasLastServer)
             {
                 if ("kznet".equals(channelId))
                 {
                     logonPage = SpriteRenderer.replaceAll(logonPage,"$oc","check()");
                     logonPage = SpriteRenderer.replaceAll(logonPage,"$old",lastServer[1]);
                 }
                 else {
                     logonPage = SpriteRenderer.replaceAll(logonPage,"$act","n:"+lastServer[0]);
                     logonPage = SpriteRenderer.replaceAll(logonPage,"$oc","check1()");
                     logonPage = SpriteRenderer.replaceAll(logonPage,"$old",lastServer[1]);
                 }
             }
             else
             {
                 // Without a saved server the old-server field shows the no-value text.
                 logonPage = SpriteRenderer.replaceAll(logonPage,"$oc","check()");
                 logonPage = SpriteRenderer.replaceAll(logonPage,"$old","无");
             }
             showForm(SpriteRenderer.toUtfStream(logonPage));
    	}
    	else
    	{
    		loadFormResource("/xml/"+logonPage+".xml");
    	}
	    // The page just shown must contain a "logon" page with these three fields.
	    if( passport != null ) {
	    	
		    ((InputElement)findForm("logon").findByName("name")).setText(passport);  
		    ((InputElement)findForm("logon").findByName("password")).setText(InputElement.mask(password));     
		    ((InputElement)findForm("logon").findByName("password")).setValue(password); 
	    }
        setInputEnabled(true);
	}

	/**
	 * Intro for state 8, one frame per call. Phase 0 pans from the fixed start toward (900, 300),
	 * phase 1 moves to the camera that centres the hero, phase 2 runs a 20-frame colour cycle,
	 * phase 3 slides the lower band off. Verses appear meanwhile, and the intro ends when the band
	 * leaves the screen or key 15 is pressed.
	 */
	private void drawIntro(Graphics graphics) { 
		int[] fadeColors=new int[]{3156250, 3811610, 4204826, 4860186, 5253402, 5908762, 6301978, 6957338, 7361588, 8016948, 8419146,
				9074506, 9467722, 10123082, 657769, 11184489, 11564874, 12220234, 12626281, 13281641};
		
		String[] verses={"隋兵动地来，君王尚晏安。","须知天下窄，不及井中宽。","楼外烽交白，溪边血染丹。","无情是残月，依旧凭栏干。"};
		switch (animPhase) {
		case 0:
			// Both axes move together while both are below the goal; then the goal becomes the
			// camera centring the hero, raised by his tile's elevation.
			if(introCameraX<introTargetX&&introCameraY<introTargetY)
			{
				introCameraX+=Hero.getInstance().stepSize[0];
				introCameraY+=Hero.getInstance().stepSize[1];
				
			}
			else
			{
				introTargetX=Hero.getInstance().x-(TileMap.viewWidth>>1);
				introTargetY=Hero.getInstance().y-(TileMap.viewHeight>>1)-TileMap.elevationStep*TileMap.getTileHeight(Hero.getInstance().tileY, Hero.getInstance().tileX);
				animPhase=1;
			}
			break;
		case 1:
			
			if(introCameraX<introTargetX	)
			{
				introCameraX+=Hero.getInstance().stepSize[0];
			}
			else
			{
				// An axis at or past its goal snaps onto it.
				introCameraX=introTargetX;
			}
			if(introCameraY<introTargetY)
			{
				introCameraY+=Hero.getInstance().stepSize[1];
			}
			else
			{
				introCameraY=introTargetY;
			}
			if(introCameraX==introTargetX&&introCameraY==introTargetY)
			{
				animPhase=2;
				// Phase 2 counts fadeIndex down from 20; at 0 phase 3 starts.
				fadeIndex=fadeColors.length;
			}
			break;
		case 2:
			
			fadeIndex--;
			if(fadeIndex==0)animPhase=3;
			break;
		case 3:
			// 4 pixels per frame: from y 184 on a 320-pixel screen that takes 34 frames.
			lowerBandTop+=4;
			upperBandHeight--;
			break;
		}  
		gameView.paint(graphics);

		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		Data.drawMessages(graphics, Data.logRows);
			Hero.getInstance().render(graphics);
		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		drawGradient(graphics, 0, upperBandHeight);
		drawGradient(graphics, lowerBandTop, lowerBandHeight);

	    TileMap.setCameraPosition(introCameraX,introCameraY);
		

		if(animPhase!=2)
		{
			// fadeIndex walks through the colour table, and each full cycle reveals one more verse
			// line through versesShown.
			fadeIndex++;
			if(fadeIndex>=fadeColors.length)
			{
				fadeIndex=0;
				versesShown++;
			}
		}
		if(animPhase!=3)
		{
			int verseCount=verses.length;
			// Lines appear one by one; the newest one cycles through the fade colours
			for(int line=0;line<(versesShown>verseCount?verseCount:versesShown);line++){
				if(animPhase!=2)
				{
					if(versesShown<=verseCount)
					{
						if((line+1)==versesShown)
						{
							graphics.setColor(fadeColors[fadeIndex]);
						}else
						{
							graphics.setColor(0xc7a969);
						}
					}
					else
					{
						graphics.setColor(0xc7a969);
					}
				}
				else
				{
					// In phase 2 fadeIndex runs 19..0, so % 4 keeps the index valid while every
					// line cycles colours.
					graphics.setColor(fadeColors[fadeIndex%verseCount]);
				}
					
				graphics.drawString(verses[line],BaseCanvas.screenWidth>>1, lowerBandTop+verseInset+line*fontHeight,Graphics.TOP|Graphics.HCENTER);
			}
		}
		imageBank.drawPanel(graphics, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, 1);
		if(animPhase!=3)
		{
			graphics.setColor(0xffffff);
			graphics.drawString("九州",BaseCanvas.screenWidth>>1,8,Graphics.TOP|Graphics.HCENTER);
			if(loginMode!=3)
				graphics.drawString("按*键跳过",BaseCanvas.screenWidth>>1,BaseCanvas.screenHeight-fontHeight-8,Graphics.TOP|Graphics.HCENTER);
		}
		
		
		// Ending sets up play as map loading would: visible objects, refreshed map and layout, and
		// the death form for a dead hero.
		if (lowerBandTop >= BaseCanvas.screenHeight||wasPressed((byte)15))
		{
			ObjectManager.setAllVisible(true);
			TileMap.needsRefresh= true;
			setScreenState((byte)4);
			initLayout();
			clearKeys();
			if(Hero.getInstance().state==2)
			{
				instance.loadFormResource("/xml/deathatn.xml");
			}
		}   
	}

	/**
	 * Fills the band one line at a time, blending theme colour 0 at the top toward colour 1 at the
	 * bottom.
	 */
	private static void drawGradient(Graphics g, int y, int height)
	{
		for (int i = 0; i < height; i++)
		{
			g.setColor(Drawing.blendColor(Drawing.themeColors[Drawing.themeIndex][0],
					Drawing.themeColors[Drawing.themeIndex][1], i, height));
			g.fillRect(0, y + i, BaseCanvas.screenWidth, 1);
		}
	}		

	/**
	 * Levels 0 and 1 go to the top-bar queue, higher levels to the boxed queue. A pair is added
	 * each call; above 30 elements the oldest pair is dropped, so each queue keeps the newest 15.
	 */
	public static void addLog(String text, int level) {
		Vector log = level <= 1 ? infoMessages : debugLog;
		log.addElement(Integer.toString(level));
		log.addElement(text);
		
		if (log.size() > 30) {
			log.removeElementAt(0);
			log.removeElementAt(0);
		}
	}

	/**
	 * Music is closed and keys cleared both when the canvas is hidden and when it is shown again.
	 */
	public final void hideNotify() {
		if (music != null) {
			music.close();
		}
		clearKeys();
	}

	public final void showNotify() {
		if (music != null) {
			music.close();
		}
		clearKeys();
	}

	  // Returns the requested line of the text, or null past the last one
	  private static String getLine(String text, int line)
	  {
	  	// Carriage returns become line breaks, so "a\r\nb" splits as "a", "", "b"; this call runs
	  	// before the null check below, so text must not be null here.
	  	text = text.replace('\r', '\n');

	  	
        if (text!= null && !text.endsWith("\n"))
            text = text + "\n";

        String value = null;
        if (text != null) {
            for (int index = 0; index < line; index++) {
                if (text.indexOf('\n') + 1 <= text.length())
                    text = text.substring(text.indexOf('\n') + 1);
            }
            value = text.indexOf('\n') != -1 ? text.substring(0, text.indexOf('\n'))
                    : null;
        }
        return value;	  		  		    	
	  					
	  }

   	/**
   	 * Reads "userId=", "key=" and "hRet=" lines. An id other than the default with hRet not "1"
   	 * sets banned and keeps the id and key; otherwise the default id and an empty key are
   	 * restored. Example: "userId=x\nhRet=0" sets banned with userId "x".
   	 */
   	public final void parseLoginResponse(String params) {
	  	String para;
	  	String hRet="";
		for(int line=0;(para = getLine(params, line)  )!= null; line++)
	  	{
          if(para.startsWith("userId="))
          {
              userId = para.substring(para.indexOf("userId=")+7);
          }
          else if(para.startsWith("key="))
          {
              loginKey = para.substring(para.indexOf("key=")+4);
          }
          else if(para.startsWith("hRet="))
          {
        	  hRet = para.substring(para.indexOf("hRet=")+5);
          }
	  	}
	  	if(!userId.equals("b10451295")&&!hRet.equals("1")&&userId!=null)
	  	{
	  		banned=true;
	  	}else
	  	{
	  	userId="b10451295";
    	loginKey = "";
	  		banned=false;
	  	}
	}

   	/**
   	 * Reads custId, mobilePhone, hRet and md5code lines; hRet "1" restores the default id and an
   	 * empty key.
   	 */
   	public final void parseCustResponse(String params) {
   		String line;
      	String hRet="";
 		for (int indexLine = 0; (line = getLine(params, indexLine))  != null; indexLine++)
        {
          if(line.startsWith("custId="))
          {
              userId = line.substring(line.indexOf("custId=")+7);
          }
          else if(line.startsWith("mobilePhone="))
          {
              phoneNumber = line.substring(line.indexOf("mobilePhone=")+12);
          }
          else if(line.startsWith("hRet="))
          {
        	  hRet = line.substring(line.indexOf("hRet=")+5);
          }
          else if(line.startsWith("md5code="))
          {
        	  loginKey = line.substring(line.indexOf("md5code=")+8);
          }
        }
 		if(userId==null||hRet.equals("1"))
 		{
 			userId="b10451295";
 	    	loginKey = "";
 		}
    }

	/**
	 * Hands the URL to a LinkOpener for this canvas and starts it; null is ignored.
	 */
	private void startLoad(String url) {
		if (url == null) {
			return;
		}

		final LinkOpener loader = new LinkOpener(this, url);

		loader.start();
	}

	/**
	 * Sets the number of chat log rows and shrinks the map view to fit. Nothing happens when the
	 * count is unchanged and the view height is already set. Example: 5 lines and 3 rows drop the
	 * 2 oldest; with fontHeight 14 on a 320-pixel screen the view becomes 320 - 20 - 16 * 3 = 252.
	 */
	private static void setLogRows(byte rows) {
		if (rows == Data.logRows && TileMap.viewHeight != 0) {
			return;
		}

		// Drop the oldest lines that no longer fit
		if (Data.lines.size() > rows) {
			byte count = (byte) (Data.lines.size() - rows);
			for (int i = 0; i < count; i++) {
				Data.lines.removeElementAt(0);
				Data.lineTypes.removeElementAt(0);
			}
		}
			Data.logRows = rows;

			TileMap.viewHeight = GameScreen.screenHeight - 20 - (fontHeight + 2) * Data.logRows;
			TileMap.needsRefresh = true;
	}

    /**
     * Draws the play HUD over the map or over a form (overForm): the unread badge, the clock,
     * eight chat channel lights and, in key builds, the menu button with its hotkey number. Only
     * state 4 draws anything.
     */
    public final void paintHud(Graphics g, boolean overForm) {
        if (screenState != 4) {
            return;
        }

        int buttonX;

        
		int count = Data.lines.size();

		if(!overForm&&dataFlag>0)
		{
			int badgeX, badgeY;
			// Touch builds put the badge above the log lines; key builds 80 pixels from the right,
			// above the log or near the bottom in mode 1.
			if (Config.touchEnabled) {
				badgeX = (GameScreen.screenWidth - Data.panelWidth) >> 1;
					badgeY = GameScreen.screenHeight - count * (TextMetrics.lineHeight + 4) - 62;
			} else {
				badgeX = GameScreen.screenWidth - 80;
				if (Data.mode == 1) {
					badgeY = GameScreen.screenHeight - 20 - 26;
				} else {
					badgeY = GameScreen.screenHeight - 20 - 20 - Data.logRows * (fontHeight+4);
				}
			}
			if (Config.touchEnabled) {
				g.drawImage(SpriteRenderer.ballSprites[12].image, badgeX, badgeY, 0);
				
			}else{
				imageBank.drawItem(g, 63,  badgeX, badgeY, 0);
			}
		    imageBank.drawNumber(g, dataFlag,badgeX-9, badgeY);
		}

		int clockX = GameScreen.screenWidth - 50;
		int clockY;
		if (!overForm) {
			if (Config.touchEnabled) {
				clockX = GameScreen.screenWidth - 180;
				clockY = GameScreen.screenHeight - count * (TextMetrics.lineHeight + 4) - 60;

			} else {
				if (Data.mode == 1) {
					clockY = GameScreen.screenHeight - 20 - 20;
				} else {
					clockY = GameScreen.screenHeight - 20 - 18 - Data.logRows * (fontHeight+4);
				}
			}


		} else {

			clockY = GameScreen.screenHeight - 18;
			clockX = (GameScreen.screenWidth >> 1) - 10;
		}

		// Local time of day from currentTime plus the zone offset, refreshed every 50 frames.
		// Example: 3,723,000 ms gives hour 1 and minute 2, drawn with a leading zero as 1:02.
		long localTime = currentTime + zoneOffset;
		if (frameCounter % 50 == 0) {
			hours = (int) ((localTime / 3600000) % 24);
			minutes = (int) ((localTime / 60000) % 60);
		}
		imageBank.drawNumber(g, hours, clockX - 4, clockY);
		imageBank.drawItem(g, 174, clockX + 6, clockY, 0);
		if (minutes > 9) {
			imageBank.drawNumber(g, minutes, clockX + 12, clockY);
		} else {
			imageBank.drawNumber(g, 0, clockX + 7, clockY);
			imageBank.drawNumber(g, minutes, clockX + 12, clockY);
		}

			// The lights start 11 pixels left of the clock, 5 pixels apart.
			clockX -= 11;
      		for (int i = 0; i < 8; i++) {
      			// channelOrder maps the 8 indicator slots to chat channels; a channel with unread
      			// lines flashes green on every fourth frame, otherwise the slot is blue.
      			if (Data.unreadChannels[channelOrder[i]] && frameCounter % 4 == 0) {
      				g.setColor(0, 255, 0);
      			} else {
      				g.setColor(0, 0, 255);
      			}
      			g.fillRect(clockX + i * 5, clockY + 8, 4, 2);
      			g.setColor(0x948f8f);
      			g.drawRect(clockX + i * 5 - 1, clockY + 7, 5, 3);
      		}

		if (!Config.touchEnabled && !overForm) {
			blinkTick++;

			// Button at the right edge above the clock; with no log rows it moves up by hitSize -
			// 2.
			buttonX = GameScreen.screenWidth - hitSize - 2;
			int buttonY = clockY - hitSize + 10;
			if(Data.logRows==0)
			{
				buttonY-=(hitSize-2);
			}
			
			if (hasPopup) {
				if (blinkTick % 4 < 2) {
					imageBank.drawItem(g, 577, buttonX, buttonY,
							0);
				} else {
					imageBank.drawItem(g, 578,
							buttonX, buttonY, 0);
				}

				// The bubble shows while popupTimer counts down and the entries exist with a
				// non-empty first line.
				if (--popupTimer > 0 && menuEntries != null && !menuEntries[0].equals("")) {
					Drawing.drawBubble(g, menuEntries, MapNpc.bubbleWidth,
							menuEntries.length * fontHeight,
							buttonX - MapNpc.bubbleWidth, buttonY -
							menuEntries.length * fontHeight, (byte) 1);
				}
			} else {
				imageBank.drawItem(g, 577,
						buttonX, buttonY, 0);
			}

			String slotCode;
			
			// The first slot on the current page holding code 2 with id 79 gets its 1-based number
			// drawn next to the button.
			for (int i = 0; i < 9; i++) {

	  				slotCode = Hero.getInstance().slotCodes[Hero.getInstance().pageIndex][i];
	  				if (SpriteRenderer.getField(slotCode, 0).equals("2") && Short.parseShort(SpriteRenderer.getField(slotCode, 1)) == 79) 
	  				{
						imageBank.drawNumber( g, i+1,buttonX-5, buttonY);
	  					break;
	  				}
  			}
			// Remembers the rectangle the button was just drawn in.
			hitX = buttonX;
			hitY = buttonY;
			hitW = hitSize;
			hitH = hitSize;
		}
	}

    public static boolean isEnabled() {
        return false;
    }

    /**
     * Returns the stored phone number unless it is empty or the fixed placeholder number;
     * otherwise seven random decimal digits.
     */
    private static String getPhone(int length) {

        if (phoneNumber != null && !"".equals(phoneNumber) && !"13810008888".equals(phoneNumber))  {
            return phoneNumber;
        }else {
            StringBuffer builder = new StringBuffer();
            for (int i = 0; i < 7; i++) {
                builder.append(ImageBank.randomInt(10));
            }
            return builder.toString();
        }
    }

    public final void onTick() {}

	/**
	 * Lookup order: the current form, then mainMenu, then the root page; the first non-null
	 * match wins.
	 */
	private FormPage findPage(String path)
	{
		FormPage page = null;
		if( super.form != null )
		{
			page = findForm(path);
		}
		if( page == null )
		{
			if( (page = mainMenu.findChild(path)) != null )
			{
				return page;
			}
		}
		if( page == null )
		{
			if( (page= Data.chatForm.findChild(path)) != null )
			{
				return page;
			}
		}
		return page;
	}

	/**
	 * On networkType 0, requests the phone number (type 28) at most once per whole day: the gap is
	 * cut to whole days, so 47 hours counts as 1 and sends, 23 hours as 0 and does not.
	 * lastCallTime is updated in memory here.
	 */
	private void checkDailyCall() {
		if (networkType != 0) {
			return;
		}

		long curTime = new Date().getTime();
		long diff = curTime - lastCallTime;
		diff = diff / 1000 / 60 / 60 / 24;
		if (diff >= 1) {
			Request request = new Request((byte) 28);
			request.writeByte((byte) 0);
			Network.send(request);
			lastCallTime = curTime;
			System.out.println("取了电话号码！" + lastCallTime);
		}
	}

	/**
	 * Removes plain spaces only, so other whitespace stays; "a b c" becomes "abc".
	 */
	private static final String stripSpaces(String source) {
		
	    final char[] chars = source.toCharArray();
		StringBuffer text = new StringBuffer();
	    int count = chars.length;
	    for (int i = 0; i < count; i++) {
	    	if( chars[i] != ' ' )
	    	{
		    	text.append( chars[i] );
	    	}
	    }
		return text.toString();
	}

    /**
     * Draws the whole image with a MIDP sprite transform; a missing image draws nothing.
     */
    private static void drawTransformed(Graphics g, Image image, int x, int y, int anchor, int transform) {
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Keeps the zone mode of the map just entered: the stored Data.zoneMode, or 1 on the two
     * starter maps. Nothing else in the client reads it yet.
     */
    private void applyZoneMode(byte mode) {
        zoneMode = mode;
    }

    /**
     * The HUD is not drawn while a form that reaches full screen covers it, nor on the splash and
     * loading screens (screenState 0 and 1), before loading step 17 has read its icons.
     */
    public final boolean isHudHidden() {
        return screenState < 2 || form != null && form.reachesFullscreen();
    }

    /**
     * Opens the in-game menu form, as the left soft key does in state 4.
     */
    public final void openInventory() {
        mainMenu.setParent(null);
        setForm(mainMenu);
        setInputEnabled(true);
    }

    /**
     * Pauses or resumes the hero; BaseCanvas ignores touches while it is paused.
     */
    public final void setPaused(boolean paused) {
        Hero.getInstance().paused = paused;
    }
}
