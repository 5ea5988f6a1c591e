package unnamed;

import java.util.Random;
import com.ea.sdk.SDKMIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * Central game state: input and timing bookkeeping and the mode state machine.
 */
public final class GameEngine implements Tickable, Drawable, ViewMetrics {
    /**
     * The pause state is static and shared by every engine instance.
     */
    private static boolean paused = false;
    private static int frameDelta;
    private static GameEngine instance;
    static int heldMask;
    private static int pressedMask;
    private static int releasedMask;
    private static int pendingPress;
    private static int pendingRelease;
    private static int inputDelay;
    private static long lastSaveTime;
    static long systemTime = 0L;
    private static int nextMode;
    private static int prevMode;
    private static int mode;
    private static int pendingMode;
    private static int splashTimer;
    private static boolean pendingRun = false;
    private static Skin skin;
    private static CanvasPainter canvas;
    private static boolean tickComplete;
    private static final String[] optionNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int dline;
    static int skyColor;
    private static int transitionTimer;
    private static int mapScrollIndex;
    private static int lastAction;
    private static boolean forceRedraw;
    /**
     * These read Screen while this class initialises, so Screen's screen size must already be
     * set by then.
     */
    private static int scrollX = Screen.screenWidth;
    private static int scrollY = Screen.screenHeight;
    private static int lastDeltaX;
    private static int lastDeltaY;
    private static int deltaX;
    private static int deltaY;
    private static int lowX2;
    private static int highX2;
    private static int lowY2;
    private static int highY2;
    private static int cursorY;
    private static PendingBlit[] tileCache = new PendingBlit[24];
    private static int cachedMinX;
    private static int cameraMode = 0;
    private static int mapWidth;
    private static int mapHeight;
    private static int scrollSteps;
    private static int yellowTimer;
    /**
     * Four ints per region, so eight regions.
     */
    private static int[] pathBuffer = new int[32];
    private static byte[] smallBuffer = new byte[8];
    private static int regionCount = 0;
    private static int peopleCount = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    private static int markerState = 0;
    private static Sprite focusUnit;
    private static int followOffsetX;
    private static int followOffsetY;
    private static int searchX;
    private static int searchY;
    private static int originX;
    private static int originY;
    private static int destX;
    /**
     * objects, tileIdsB, bufferTimes and stageIdsB all hold 320 entries.
     */
    static Sprite[] objects = new Sprite[320];
    static int frameCount = 0;
    static int frameTick = 0;
    private static int spriteCount = 0;
    private static int spritePtr = 0;
    private static short[] spriteIds;
    private static int dirtyCount;
    private static Sprite[] pendingUnits = null;
    private static int pendingCount = 0;
    static Sprite player;
    static Sprite opponent;
    static Sprite targetSprite;
    static Sprite hoverSprite;
    private static int savedPhase;
    private static int savedPhaseB;
    private static int savedPhaseC;
    private static int[] flags2 = new int[4];
    static int flags3;
    private static int pendingState = -1;
    private static int lastChoice;
    private static RenderTarget textBuffer = new RenderTarget();
    private static short[] cellIds;
    private static short[] itemFlags = new short[6];
    /**
     * itemIconIds, flagTable, itemIconAltIds and resourceCounts all have 41 entries. They must
     * stay the same length if they are read with the same index.
     */
    public static final short[] itemIconIds = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471,
            472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492,
            350, 493, 494, 495, 496, 316};
    private static boolean[] flagTable = {true, true, true, true, true, false, true, true, true, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    private static short[] itemIconAltIds = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509,
            510, 511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529,
            530, 531, 532, 533, 316};
    static byte[] resourceCounts = new byte[41];
    private static int recipeBank = 0;
    /**
     * Integer.MIN_VALUE is used as the unset marker here and in savedMapRow, currentStep, sortX,
     * sortY, hitMinX and hitMinY.
     */
    // Integer.MIN_VALUE means the text box has no title.
    private static int selectedId = Integer.MIN_VALUE;
    private static int playerHP;
    private static int playerMaxHP;
    private static int playerDefense;
    private static int playerCritical;
    private static int playerElement;
    private static int playerSpeed;
    private static int partnerId;
    private static RenderTarget topTitle = new RenderTarget();
    private static short[] itemIdsB;
    private static int pageSize;
    private static int cursorIndex;
    private static int itemCount;
    private static int topPageSize;
    private static RenderTarget bottomText = new RenderTarget();
    private static short[] bottomItems;
    private static int bottomSlot;
    private static int bottomPageSize;
    private static int altCursor;
    private static int altCount;
    private static int selectedPos;
    private static boolean actionLocked = false;
    private static int scrollOffset = 0;
    private static RenderTarget detailLabel = null;
    private static int slideOffset = -25;
    private static int animTimer = 0;
    private static int scrollTimer = 0;
    private static int slideMax = 24;
    private static int hasDetail;
    private static RenderTarget detailText = null;
    private static RenderTarget titleText = new RenderTarget();
    private static int selectedIndex = -1;
    private static int mask = 0;
    private static int lastSelected = -1;
    private static int slideAction = 0;
    private static int scrollY2 = -29;
    private static int difficulty = 31;
    static int scrollRowOffset = 0;
    private static int bannerHeight = 0;
    private static int fadeTarget = 0;
    private static int fadeStep = 8;
    /**
     * statusLabelIds and statusLabelAltIds both have 29 entries, and the last six are the same in
     * both.
     */
    public static final short[] statusLabelIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395,
            396, 398, 399, 400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    public static final short[] statusLabelAltIds = {408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419,
            420, 421, 422, 423, 424, 425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};
    public static int[] topIndices = null;
    public static final int[] tabOrder = {0, 4, 2};
    public static int frameSkip = 0;
    public static int pendingPhase;
    private static boolean inGame = false;
    private static int selectedOption;
    private static short[] dialogIds = {282, 276, 277, 291};
    private static int hitCount;
    private static int pageCount;
    private static int comboCount;
    private static int bonusCount;
    private static int[] rowItemIds;
    private static int maxRows;
    private static boolean[] selectedFlags;
    private static int selectedCount;
    private static int originX2;
    private static int originY2;
    private static int delayTimer2;
    private static int visibleRows;
    private static int cooldown;
    private static int keyLatch = 0;
    private static int lastLatch = 0;
    private static int holdTicks = 0;
    private static int holdCount = 0;
    private static int firstRow = -1;
    private static int holdMax = 0;
    private static int rowHeight = 0;
    private static int holdDir = -1;
    static int baseAtk;
    static int baseDef;
    static int baseMag;
    private static int baseLuck;
    private static int baseSpd;
    private static int baseC;
    private static int baseA;
    private static int baseB;
    private static int editStart;
    private static int cooldown2;
    private static boolean musicOn;
    private static boolean sfxOn;
    private static boolean vibrateOn;
    private static boolean autoSave;
    private static boolean editing;
    private static int frameIndex;
    private static int[] frames;
    private static int infoIcon;
    private static int cursorIcon;
    private static int listIndex;
    private static boolean dirtyMenu = false;
    private static int idleCounter = 0;
    /**
     * Each row starts with the text id shown in the list; render reads no other element of a row.
     */
    private static int[][] comboGroups = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    private static int[] tileOrder = {353, 373, 363};
    /**
     * Every row has an even length.
     */
    private static byte[][] curveTable = {{-1, -1}, {28, -1}, {27, 1, 28, -1},
            {26, -1, 27, 1, 28, -1, 11, -3, 16, -2, 19, -2}, {26, -1, 27, 1, 28, -1, 29, -1, 11, -3, 16, -2, 19, -2},
            {26, -1, 28, -1, 29, -1, 36, 1, 11, -3, 16, -2, 19, -2},
            {24, 1, 28, -1, 29, -1, 31, 1, 36, 1, 11, -3, 16, -2, 19, -2}};
    private static int targetIndex;
    private static int targetDepth;
    private static int lastAxis;
    private static boolean darkBorder = false;
    private static int hintCount = 0;
    private static int hintIndex = 0;
    private static short[] tileIdsB = new short[320];
    private static int[] bufferTimes = new int[320];
    private static short[] stageIdsB = new short[320];
    private static int hudCount = 0;
    private static int progressMax = 0;
    public static int pageIndex = 0;
    private static short[] titleIds = {295, 317, 319, 320};
    private static short[] pairTable = {4, 5, 4, 3, 4, 3, 2, 3};
    /**
     * Two entries per menu kind, for the four kinds in menuItemIds.
     */
    private static short[] offsetTable = {297, 280, 297, 287, 297, 287, 581, 287};
    /**
     * One id list per menu kind. titleIds, pairTable (two per kind), edgeA and edgeB are all sized
     * for these four.
     */
    private static short[][] menuItemIds = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
            {321, 322, 323, 324, 325, 326, 327},
            {545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
    private static int menuIndex;
    private static int menuSkip;
    private static int scrollIcon;
    private static boolean isBusy;
    /**
     * Indexed by menuIndex, so menuIndex must be 0..3.
     */
    private static int[] edgeA = new int[4];
    private static int[] edgeB = new int[4];
    private static int[] lineBuffer = new int[Screen.screenWidth];
    static int[] colorSlots = new int[4];
    /**
     * Its 91 slots cover 0 to 90 inclusive.
     */
    private static int[] angleTable = new int[91];
    static Random random = new Random();
    /**
     * Tangent steps scaled by 10000, indexed by the number of subdivisions. Only indexes 2, 4 and 6
     * are filled, with 1, 3 and 5 values. Every other index is null.
     */
    private static int[][] slopeTable = {null, null, {10000}, null, {4142, 10000, 24142}, null,
            {2679, 5773, 10000, 17320, 37320}};
    private static int[][] curveA;
    private static byte[][] curveB;
    private static int pendingSlot = -1;
    private static int[] widths;
    private static int[] heights;
    private static int[] xs;
    private static int[] ys;
    private static byte[] codeBytes;
    private static int[] ids;
    private static int[] hits;
    private static int[] deltas;
    private static int[] sizes;
    private static byte[] scratchBytes;
    private static int pendingX;
    private static int pendingY;
    private static int pendingZ;
    private static long lastTime;
    public static int screenX;
    public static int screenY;
    private static int[] flagRow;
    public static int lastIndex;
    private static int animFrame;
    private static RenderTarget listFont;
    public static Object loadedImage;
    private static Object backImage;
    private static Object fontHighlight;
    private static Object canvasHandle;
    private static Object disabledFont;
    private static short[] tileIds;
    private static short[] groupTable;
    private static byte[] keyBytes;
    static SpriteSheet[] sprites;
    private static int mapState;
    private static int cursorIndex2;
    private static short[] stageTable;
    private static int[] stageFlagTable;
    private static short[][] levelData;
    private static int currentLevel;
    private static int lastMapRow;
    private static int clearedStages;
    private static byte[][] regionTiles;
    private static int savedMapRow;
    private static int currentStep;
    private static int paramHeight;
    private static int recordIndex;
    private static int recordX;
    private static int recordY;
    private static short[] tileCosts;
    private static byte[] tileFlags;
    private static int tilesPerRow;
    private static int tilesX;
    private static int tilesCountY;
    static int tileRow;
    static int tileCol;
    private static byte[] tileBytes;
    private static int maxLines;
    private static int tilesY;
    private static int focusWidget;
    public static ActionScriptVm display;
    private static int phase;
    public static int activeCount;
    public static boolean soundEnabled;
    private static int hitCount2;
    private static int velocityX;
    private static int velocityY;
    private static int pushX;
    private static int pushY;
    private static int actionType;
    private static byte[] dataBytes;
    private static byte[][] cachedPaths;
    private static byte[] cachedLengths;
    private static short cachedPathCount;
    private static byte[] saveBlock;
    private static byte[] actionBytes;
    private static int lastPhase;
    private static short lastTile;
    private static short[] actionData;
    public static int sortX;
    private static int sortY;
    public static int hitMinX;
    public static int hitMinY;
    private static int bufferSize;
    private static short[] frameBuffer;
    private static byte[] frontierBytes;
    private static int frontierSize;
    public static short[] eventShorts;
    public static int eventIndex;
    private static int eventCount;
    static int eventX;
    private static int lastMode2;
    static int eventY;
    static boolean paletteDirty;
    static boolean soundDirty;
    /**
     * State that the game objects keep here: one bit per object kind that freezes it, the
     * one-frame hit flash of the type 11 beam, the flag that restores a decoded shortStats[2] on
     * load, and the hero-hit redraw flag.
     */
    static int pauseMask;
    static boolean hitFlash;
    static boolean confirmed;
    static boolean redrawPending;
    private static short[] idShorts;
    private static int[] regionBuffer;
    static int[] activeIds;
    static int[] activeTypes;
    private static int[] rowFlags;
    private static int[][] activeData;
    private static int[] bufferRow;
    private static int lastEvent;
    private static int eventTarget;
    private static int eventParam;
    private static int actionTimer;
    private static int[][] optionRanges;
    static int lineCount;
    static int lineStart;
    private static byte currentPhase;
    private static ScreenTable screenTable;
    private static int[] menuOrder;
    private static long lastVibrateTime;
    private static int eventTimer;
    private static int cursorSlot;
    private static int pendingHold;
    private static int holdFlag;
    private static int holdFlagB;
    private static RenderTarget listFont2;
    private static short[] listWidths;
    private static int pendingIcon;
    private static int activeIcon;
    private static int idleTicks;
    private static int bottomLimit;
    private static int quarterHeight;
    private static int threeQuarterHeight;
    public static int cameraX;
    private static boolean enabled;
    private static int lastMenu;
    private static int lastSlot;
    static int mapScroll;
    private static Sprite pendingFocus;
    private static Sprite pendingItem;
    private static RenderTarget stateBuffer;
    private static int keyTimer;
    static int keyRepeatCount;
    private static int keyMask;
    private static int keyRow;
    private static int keyColumn;
    private static int keyDelay;
    private static int keyStep;
    private static int[] offsets;
    private static boolean autoRepeat;
    private static RenderTarget keyBuffer;
    private static short[] keyBounds;
    private static int bonusA;
    private static int bonusB;
    private static int comboTimer;
    private static boolean menuOpen;
    private static int currentLevel2;
    private static int levelCap;
    private static int levelStep;
    public static int flashTimer;
    private static short combo;
    public static int alternateTimer;
    private static int dropTimer;
    private static int animTick;
    private static Animation animation;

    static {
        byte[] circleOffsetsX = {11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
        byte[] circleOffsetsY = {0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
        lastTime = 0L;
        animFrame = -1;
        tileIds = new short[]{80, 80, 48, 80, 80, 80, 80, 80, 112, 80, 80, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80,
                80, 80, 112, 80, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
                80, 80, 80, 80, 80, 80, 80, 80, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 112, 80,
                80, 80, 80, 80, 80, 80, 80};
        // The table holds 80 pairs whose second value runs 0 to 79 in order. That matches the 80
        // entries in tileIds and sprites. The first value is -1 for indexes 5, 6 and 69.
        groupTable = new short[]{88, 0, 92, 1, 94, 2, 96, 3, 98, 4, -1, 5, -1, 6, 102, 7, 104, 8, 108, 9, 110, 10, 112,
                11, 114, 12, 120, 13, 122, 14, 124, 15, 128, 16, 130, 17, 132, 18, 134, 19, 136, 20, 138, 21, 140, 22,
                142, 23, 144, 24, 152, 25, 154, 26, 156, 27, 158, 28, 160, 29, 162, 30, 164, 31, 166, 32, 116, 33, 118,
                34, 168, 35, 170, 36, 174, 37, 176, 38, 178, 39, 180, 40, 182, 41, 184, 42, 186, 43, 188, 44, 190, 45,
                194, 46, 200, 47, 202, 48, 172, 49, 196, 50, 204, 51, 192, 52, 84, 53, 86, 54, 206, 55, 208, 56, 210,
                57, 212, 58, 214, 59, 216, 60, 218, 61, 220, 62, 222, 63, 126, 64, 146, 65, 148, 66, 150, 67, 90, 68,
                -1, 69, 100, 70, 106, 71, 198, 72, 224, 73, 226, 74, 228, 75, 230, 76, 232, 77, 234, 78, 236, 79};
        keyBytes = new byte[]{74, 75, 76, 77, 78, 79};
        sprites = new SpriteSheet[80];
        // The table holds seven rows of nine values, and the last value in each row counts 1 to 7.
        // stageFlagTable and regionTiles also have seven entries. levelData has eight because its
        // entry 0 is the shared range.
        stageTable = new short[]{-1, 60, 61, 0, 2101, 266, 4, 0, 1, -1, 62, 63, 0, 2201, 267, 61, 0, 2, -1, 64, 65, 0,
                2401, 268, 87, 0, 3, -1, 66, 67, 0, 2501, 269, 156, 0, 4, -1, 68, 69, 0, 2601, 270, 169, 0, 5, -1, 70,
                71, 0, 2701, 271, 208, 0, 6, -1, 72, 73, 0, 2801, 272, 227, 0, 7};
        stageFlagTable = new int[]{528533249, 529516305, 529518455, 536870911, 536870911, 536870911, 536870911};
        levelData = new short[][]{{238, 254}, {254, 292}, {292, 326}, {326, 377}, {377, 390}, {390, 421}, {421, 443},
                {443, 460}};
        currentLevel = -1;
        lastMapRow = -1;
        clearedStages = 0;
        // Each row is a list of triples whose first value counts from 0. The third value is always
        // the second plus 30.
        regionTiles = new byte[][]{{0, 0, 30, 1, 1, 31, 2, 2, 32, 3, 3, 33, 4, 4, 34, 5, 5, 35, 6, 6, 36},
                {0, 7, 37, 1, 8, 38, 2, 9, 39, 3, 10, 40, 4, 11, 41, 5, 12, 42, 6, 13, 43},
                {0, 16, 46, 1, 15, 45, 2, 14, 44, 3, 17, 47}, {0, 18, 48, 1, 19, 49, 2, 20, 50},
                {0, 21, 51, 1, 22, 52, 2, 23, 53}, {0, 24, 54, 1, 25, 55, 2, 26, 56}, {0, 27, 57, 1, 28, 58, 2, 29, 59}};
        savedMapRow = Integer.MIN_VALUE;
        currentStep = Integer.MIN_VALUE;
        focusWidget = -1;
        soundEnabled = false;
        dataBytes = new byte[2048];
        cachedPaths = new byte[20][];
        cachedLengths = new byte[20];
        saveBlock = new byte[1024];
        actionBytes = new byte[60];
        lastPhase = 0;
        lastTile = 0;
        actionData = new short[80];
        sortX = Integer.MIN_VALUE;
        sortY = Integer.MIN_VALUE;
        hitMinX = Integer.MIN_VALUE;
        hitMinY = Integer.MIN_VALUE;
        bufferSize = 2048;
        // frameBuffer holds three times bufferSize: 3 * 2048 = 6144.
        frameBuffer = new short[6144];
        frontierBytes = null;
        frontierSize = 0;
        eventIndex = 0;
        eventCount = 0;
        eventX = 0;
        lastMode2 = 0;
        eventY = 0;
        paletteDirty = false;
        soundDirty = false;
        regionBuffer = null;
        activeIds = null;
        activeTypes = null;
        rowFlags = null;
        activeData = null;
        bufferRow = null;
        lastEvent = 0;
        actionTimer = 0;
        optionRanges = null;
        lineCount = 0;
        lineStart = 0;
        currentPhase = 2;
        screenTable = ScreenTable.create();
        menuOrder = new int[]{460, 461, 462, 463, 464, 465, 466, 467, 468, 469, 470, 471, 472, 461, 461};
        lastVibrateTime = -1L;
        short[] extraTextIds = {299, 298, 302, 301, 621, 622, 288};
        cursorSlot = -1;
        pendingHold = 0;
        holdFlag = 0;
        holdFlagB = 0;
        listFont2 = new RenderTarget();
        listWidths = null;
        pendingIcon = 0;
        activeIcon = 0;
        idleTicks = 0;
        // The product is taken before dividing so integer rounding happens once. quarterHeight is
        // 20% and threeQuarterHeight is 60% of screenHeight; a 320-pixel screen gives 64 and 192.
        bottomLimit = Screen.screenWidth - 30;
        quarterHeight = Screen.screenHeight * 20 / 100;
        threeQuarterHeight = Screen.screenHeight * 60 / 100;
        cameraX = 0;
        enabled = true;
        lastMenu = 0;
        lastSlot = 0;
        mapScroll = 0;
        pendingFocus = null;
        pendingItem = null;
        stateBuffer = null;
        offsets = new int[]{0, -42, 21, -21, 0, 10, -21, -21};
        autoRepeat = false;
        menuOpen = true;
        String[] cheatCodes = {"1379", "9731", "9931", "9933", "9937", "7731", "7733", "7713", "7719", "7737"};
        String[] cheatEffects = {"MAGIC POINT +100", "WIGGENWELD +1", "REVIVE +1", "DECOY +1", "GOD MODE", "END CHAPTER"};
        animation = null;
    }

    public GameEngine() {
        // The last constructed engine becomes the shared instance, and the engine starts in state
        // 0.
        instance = this;
        setState(0);
    }

    public static void resume() {
        if (paused) {
            try {
                // The one-second wait happens before paused is cleared, and an interrupted sleep
                // is ignored.
                Thread.sleep(1000L);
            } catch (Exception e) {}
            paused = false;
            // Restarting the frame clock here keeps the first frameDelta after a pause short.
            lastSaveTime = Clock.now();
            // New presses are ignored for five ticks so keys pressed while resuming are not acted
            // on.
            resetInput(5);
            // Only the play modes listed in isPlayState go through state 4 on resume.
            if (isPlayState()) {
                playVoice(4, true);
            }
        }
    }

    private static boolean isPlayState() {
        if (mode != 7 && mode != 16 && mode != 18 && mode != 24 && mode != 20 && mode != 8 && mode != 9) {
            return false;
        }
        return true;
    }

    public static void pause() {
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {}
        paused = true;
        stopVoice();
        if (mode == 13) {
            if (mode == 13) {
                disableFlag(12);
                disableFlag(2);
            }
            // In mode 13, player is dereferenced, so it must be set before pause can run in that
            // mode.
            if (player.intStats[2] == 18) {
                player.setAction(7);
                disableFlag(0);
            }
            autoRepeat = false;
            enableFlag(3);
        }
        // Input is also dropped for ten ticks after pausing.
        resetInput(10);
    }

    private static boolean isHeld(int key) {
        if ((heldMask & key) != 0) {
            return true;
        }
        return false;
    }

    static boolean isPressed(int key) {
        if ((pressedMask & key) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isReleased(int key) {
        if ((releasedMask & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears all input state and ignores new input for the given number of ticks.
     */
    static void resetInput(int delay) {
        // Queued presses and releases are dropped too, so nothing queued before the reset takes
        // effect afterwards.
        inputDelay = delay;
        heldMask = 0;
        pressedMask = 0;
        releasedMask = 0;
        pendingPress = 0;
        pendingRelease = 0;
    }

    public static void queueInput(int key) {
        // Presses are dropped during the input delay, but releases (addPendingRelease) are not. A
        // key held across a reset can still be released.
        if (inputDelay > 0) {
            return;
        }
        // In mode 19, keys go to animation, not the masks. animation starts null, so it must be
        // set before mode 19 is entered.
        if (mode == 19) {
            animation.queueKey(key);
            return;
        }
        pendingPress |= key;
    }

    public static void addPendingRelease(int key) {
        pendingRelease |= key;
    }

    public static void tick() {
        // systemTime advances on every call, even while paused. frameDelta does not.
        systemTime += 1L;
        Thread.yield();
        if (paused) {
            return;
        }
        long now;
        // On resume, lastSaveTime is reset, so this delta never includes the time spent paused.
        frameDelta = (int) ((now = Clock.now()) - lastSaveTime);
        lastSaveTime = now;
        if (inputDelay > 0) {
            inputDelay--;
        }
        // Apply queued presses and releases; the pressed masks get the keys that went down this tick
        int previousHeld = heldMask;
        // Release is applied before press, so a key released and pressed again in the same tick
        // stays held. Pressed keys are those held now but not last tick: previousHeld 0b0011,
        // pendingRelease 0b0001 and pendingPress 0b0100 give heldMask 0b0110 and pressedMask
        // 0b0100.
        releasedMask = pressedMask = (heldMask = heldMask & ~pendingRelease | pendingPress) & ~previousHeld;
        // A release is kept only for a key that was also pressed this tick. A tap that went down
        // and up between ticks is therefore held for one tick and cleared on the next. Every other
        // release has already been applied above.
        pendingRelease &= pendingPress;
        pendingPress = 0;
        // tickComplete is false only while the state machine is running inside this tick.
        tickComplete = false;
        // Run the state machine again while a state change asks for it
        do {
            runStateMachine();
        } while (pendingRun);
        tickComplete = true;
    }

    /**
     * Cases not listed here only change mode. prevMode is reset to -1 on every change.
     */
    private static void setState(int state) {
        switch (state) {
            case 1:
                {
                    SpriteSheet hpdhLogo = sprites[0];
                    hpdhLogo.load("/logo.png");
                    splashTimer = 3000;
                    clearBackground();
                    SpriteSheet.bindPainter(canvas);
                    hpdhLogo.drawFrame(0, Screen.screenWidth / 2, Screen.screenHeight / 2, 0);
                    break;
                }
            case 2:
                {
                    // State 2 releases the sprite loaded in state 1, and state 5 releases the one
                    // loaded here. The splash states are expected to run in that order.
                    sprites[0].release();
                    SpriteSheet companyLogo = sprites[1];
                    companyLogo.load("/wb.png");
                    companyLogo.flags |= 0x1000;
                    splashTimer = 3000;
                    clearBackground();
                    SpriteSheet.bindPainter(canvas);
                    companyLogo.drawFrame(0, Screen.screenWidth / 2, Screen.screenHeight / 2, 0);
                    break;
                }
            case 3:
                SpriteSheet.bindPainter(canvas);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
                splashTimer = 3000;
                break;
            case 5:
                sprites[1].release();
                clearBackground();
                resetWidgetFlags(0);
                hudCount = 0;
                // In state 5 the progress limit is mapState + 4, and in state 11 it is a fixed
                // 100.
                progressMax = mapState + 4;
                break;
            case 11:
                clearBackground();
                hudCount = 0;
                progressMax = 100;
                break;
            case 20:
                buildHeader();
                break;
            case 22:
                initList(-1, 628);
                splashTimer = 6000;
                break;
            case 23:
                if (mode != 6) {
                    // Drop the current level's script blocks; the shared blocks (levelData[0])
                    // stay loaded.
                    short[] levelRange;
                    // currentLevel starts at -1, which points this lookup at the shared range in
                    // levelData[0]. Level n uses levelData[n + 1], so currentLevel must be 0 to 6
                    // here. For example, currentLevel 2 reads {326, 377} and removes ids 326 to
                    // 376. The ranges are half-open.
                    for (int id = (levelRange = levelData[currentLevel + 1])[0]; id < levelRange[1]; id++) {
                        display.removeBlock(id);
                    }
                    clearCache();
                    clearScripts();
                    resetActors();
                    display.clearFrames();
                    tileFlags = null;
                    tileCosts = null;
                    tileBytes = null;
                    pendingUnits = null;
                    pendingCount = 0;
                    // The caches, actors, script frames, map arrays and pendingUnits were dropped
                    // just above, before the collection is asked for.
                    System.gc();
                }
                hudCount = 0;
                sprites[54].activate(86);
                sprites[53].activate(84);
                clearBackground();
                SpriteSheet.bindPainter(canvas);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
                resetWidgetFlags(1);
                progressMax = 0;
                progressMax = mapState;
                // Once the reload screen is drawn, the looping menu music (track 4) starts.
                playVoice(4, true);
                break;
            default:
                break;
        }
        // mode is assigned only after the switch, so case 23 can still read the state being left
        // (the mode != 6 test). Moving this line up would break that check.
        mode = state;
        prevMode = -1;
    }

	private static int bufferIndex;
	private static int frameCounter2;
	private static int anchorX;
	private static int delayTimer;
	private static int bonusPoints = 0;
	static int attackLevel;
	static int defenseLevel;
	static int keyCount;
	private static boolean ignoreInput;
	private static int[] rowA;
	private static int[] rowB;
	private static int[] rowC;
	private static int[] palette;
	private static int tileCount;
	private static int prevX;
	private static int prevY;
	public static int bonus;
	public static int eventFlags;
	private static int messageFlags;
	private static int idleCount;

	/**
	 * Runs one tick of the current state. Exceptions are dropped so a failing tick does not stop
	 * the loop. In play states scene 4 runs first with the display in mode 1.
	 */
	private static synchronized void runStateMachine() {
		try {
			GameEngine.pendingRun = false;
			GameEngine.nextMode++;
			GameEngine.prevMode++;
			if (isPlayState()) {
				GameEngine.screenTable.setMode(1);
				playVoice(4, true);
				GameEngine.screenTable.setMode(0);
			}
			switch (GameEngine.mode) {
				case 0: {
					GameEngine.skin = TextRenderer.createBuffer(GameEngine.scrollX, GameEngine.scrollY);
					GameEngine.delayTimer = GameEngine.scrollX;
					GameEngine.lastAction = GameEngine.scrollY;
					GameEngine.canvas = GameEngine.skin.getGraphics();
					// tileIds and sprites must each hold at least 80 entries.
					for (int i = 0; i < 80; i++) {
						GameEngine.sprites[i] = new SpriteSheet(GameEngine.tileIds[i]);
					}
					// little-endian 32-bit values
					byte[] angleBytes = RecordReader.readRecord(74);
					// angleTable has 91 entries, so record 74 must hold at least 364 bytes. For
					// example, bytes 01 02 00 00 give 513.
					int entry = 0;
					int offset = 0;
					while (entry < GameEngine.angleTable.length) {
						GameEngine.angleTable[entry] = angleBytes[offset] & 0xFF | (angleBytes[offset + 1] & 0xFF) << 8 | (angleBytes[offset + 2] & 0xFF) << 16
								| (angleBytes[offset + 3] & 0xFF) << 24;
						entry++;
						offset += 4;
					}
					TextRenderer.setHeader(Assets.load("/hdr"));
					GameEngine.listFont = new RenderTarget("");
					byte[] fontPng = RecordReader.readRecord(76);
					byte[] fontMetrics = RecordReader.readRecord(75);
					// canvasHandle starts as the normal font and is replaced by the second font
					// set below.
					GameEngine.canvasHandle = GameEngine.loadedImage = TextRenderer.createFont(TextRenderer.createImage(fontPng, fontPng.length), fontMetrics);
					TextRenderer.setFont(GameEngine.loadedImage);
					GameEngine.disabledFont = GameEngine.backImage = TextRenderer.createFont(buildBitmap(fontPng, RecordReader.readRecord(77)));
					GameEngine.fontHighlight = TextRenderer.createFont(buildBitmap(fontPng, RecordReader.readRecord(78)));
					byte[] secondFontPng = RecordReader.readRecord(80);
					byte[] secondFontMetrics = RecordReader.readRecord(79);
					TextRenderer.setFont(GameEngine.canvasHandle = TextRenderer.createFont(TextRenderer.createImage(secondFontPng, secondFontPng.length), secondFontMetrics));
					GameEngine.disabledFont = TextRenderer.createFont(buildBitmap(secondFontPng, RecordReader.readRecord(81)));
					openMoreGames();
					// If a load throws, the remaining sprite setup here is skipped and startup
					// still continues.
					try {
						RecordReader logoReader = new RecordReader(82);
						GameEngine.sprites[0].load(logoReader);
						logoReader.close();
						RecordReader companyLogoReader = new RecordReader(83);
						GameEngine.sprites[1].load(companyLogoReader);
						companyLogoReader.close();
						GameEngine.sprites[17].activate(130);
					} catch (Exception ex) {
					}
					GameEngine.currentPhase |= 2;
					syncRecordStore(0, false);
					GameEngine.animFrame = TextRenderer.validLanguage(GameEngine.animFrame);
					setState(1);
					return;
				}
				case 1: {
					if ((GameEngine.splashTimer -= GameEngine.frameDelta) <= 0) {
						setState(2);
						return;
					}
					return;
				}
				case 2: {
					if ((GameEngine.splashTimer -= GameEngine.frameDelta) <= 0) {
						setState(5);
						return;
					}
					return;
				}
				case 3: {
					GameEngine.splashTimer -= GameEngine.frameDelta;
					// Leaves on release of 4112 or when the timer runs out, whichever comes first.
					if (!isReleased(4112) && GameEngine.splashTimer > 0) {
						return;
					}
					setState(6);
					return;
				}
				// One loading step per tick, chosen by hudCount. The increment sits inside the
				// try, so a step that throws is retried on the next tick. Steps 4 up to
				// progressMax-1 each release one widget. At progressMax the state moves to 3.
				case 5: {
					System.gc();
					try {
						if (GameEngine.hudCount == 0) {
							TextRenderer.setLanguage(GameEngine.animFrame);
							TextRenderer.loadMenuBank(8);
						}
						else if (GameEngine.hudCount == 1) {
							GameEngine.screenTable.attachTo(GameEngine.instance);
						}
						else if (GameEngine.hudCount != 2) {
							if (GameEngine.hudCount == 3) {
								(GameEngine.display = new ActionScriptVm()).setHandler(SoundData.scriptHandler);
								GameEngine.display.clearBlocks();
								GameEngine.display.clearFrames();
								GameEngine.display.resetRegisters();
							}
							else if (GameEngine.hudCount < GameEngine.progressMax) {
								releaseNextWidget();
							}
							else if (GameEngine.hudCount == GameEngine.progressMax) {
								syncRecordStore(0, true);
								setState(3);
							}
						}
						GameEngine.hudCount++;
					}
					catch (Exception ex) {
					}
					System.gc();
					return;
				}
				case 6: {
					if (isReleased(8912992)) {
						setVoice(isReleased(32));
						resetInput(0);
						setState(23);
					}
					return;
				}
				case 7: {
					TextRenderer.setFont(GameEngine.canvasHandle);
					int lineHeight = TextRenderer.getLineHeight() + 4;
					if (isHeld(4112)) {
						if (GameEngine.isBusy) {
							return;
						}
						resetInput(0);
						handleCommand(GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]);
					}
					else if (isReleased(33283)) {
						if (GameEngine.isBusy || GameEngine.edgeA[GameEngine.menuIndex] == 2 && GameEngine.clearedStages <= 1) {
							return;
						}
						// lineHeight is the font value plus 4, so with viewWidth 176 and
						// lineHeight 20, 8 entries fit.
						int visibleItems = MenuArea.height / lineHeight;
						int count = GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]].length;
						int dir = isReleased(513) ? -1 : 1;
						// Moving up from the first entry of a list longer than the window sets the
						// cursor to count, so the modulo below lands on the last entry, with the
						// window scrolled to the end. For example, count 18 and 8 visible give
						// skip 10 and cursor 17.
						if (count > visibleItems && GameEngine.edgeB[GameEngine.menuIndex] == 0 && dir < 0) {
							GameEngine.menuSkip = count - visibleItems;
							GameEngine.edgeB[GameEngine.menuIndex] = count;
						}
						// Adding count keeps the left side non-negative, so Java's % stays in
						// 0..count-1. For example, cursor 0, dir -1, count 6 gives 5.
						GameEngine.edgeB[GameEngine.menuIndex] = (dir + GameEngine.edgeB[GameEngine.menuIndex] + count) % count;
						// skip entries that are hidden or not available
						for (short itemId = GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]; itemId < 0 || itemId == 279 && !GameEngine.animation.isAvailable()
								|| itemId == 281 && GameEngine.lastMapRow == -1 || itemId == 319 && GameEngine.clearedStages <= 0 || GameEngine.edgeA[GameEngine.menuIndex] == 2 && isEnabledBit(itemId - 321); itemId = GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]) {
							GameEngine.edgeB[GameEngine.menuIndex] = (dir + GameEngine.edgeB[GameEngine.menuIndex] + count) % count;
						}
						if (GameEngine.edgeB[GameEngine.menuIndex] >= count && dir < 0) {
							GameEngine.menuSkip = GameEngine.edgeB[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.edgeB[GameEngine.menuIndex] >= visibleItems && dir > 0) {
							GameEngine.menuSkip = GameEngine.edgeB[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.edgeB[GameEngine.menuIndex] < GameEngine.menuSkip) {
							GameEngine.menuSkip = GameEngine.edgeB[GameEngine.menuIndex];
						}
						resetInput(0);
					}
					else if (isReleased(8912992)) {
						// Two bindings per menu kind, picked by whether input 8912960 was
						// released. 297 acts on the highlighted entry, other positive values are
						// run as commands, and anything else does nothing.
						short binding = GameEngine.offsetTable[(GameEngine.edgeA[GameEngine.menuIndex] << 1) + (isReleased(8912960) ? 1 : 0)];
						resetInput(0);
						if (binding == 297) {
							handleCommand(GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]);
						}
						else if (binding > 0) {
							handleCommand(binding);
						}
					}
					GameEngine.scrollIcon = ++GameEngine.scrollIcon % GameEngine.sprites[2].getStepCount(0);
					resetInput(0);
					return;
				}
				case 8: {
					// Pressing 4144 along with the wider set restarts from stage 0. Any other key
					// in that set returns to the menu.
					if (isPressed(8917104)) {
						if (isPressed(4144)) {
							resetSelection();
							resetSession();
							resetProgress();
							loadPreset(0);
							startStage(0);
							return;
						}
						setState(7);
						resetInput(0);
					}
					return;
				}
				case 9: {
					if (isReleased(4144)) {
						setState(22);
						return;
					}
					if (isReleased(8912960)) {
						setState(7);
						resetInput(0);
					}
					return;
				}
				case 10: {
					if (isReleased(32)) {
						resetInput(0);
						GameEngine.screenTable.reset();
						// stageTable holds nine shorts per level, and entry 3 is the stage
						// entered. For example, level 2 reads index 21.
						enterRecord(GameEngine.stageTable[GameEngine.currentLevel * 9 + 3], false);
					}
					scrollList();
					return;
				}
				case 11: {
					try {
						// loadPhase is raised at the start of every call, so each branch here runs
						// on its own tick.
						if (GameEngine.prevMode == 0) {
							// Integer.MIN_VALUE in currentStep marks that no level is loaded yet
							// (set in state 23). Only a loaded level is released and saved.
							if (GameEngine.currentStep != Integer.MIN_VALUE) {
								saveSprites(false);
								syncSaveBlock(true);
							}
							GameEngine.currentStep = GameEngine.recordIndex;
							clearSprites();
							GameEngine.hudCount = 5;
							return;
						}
						if (GameEngine.prevMode == 1) {
							for (int i = 0; i < 80; i++) {
								SpriteSheet sprite;
								if ((sprite = GameEngine.sprites[i]) != null) {
									sprite.dropImages();
								}
							}
							System.gc();
							try {
								RecordReader mapReader = new RecordReader(GameEngine.recordX);
								GameEngine.focusWidget = GameEngine.keyBytes[mapReader.read()];
								// The tile count is an unsigned byte, so 0..255 shorts follow.
								GameEngine.tileCosts = new short[GameEngine.tileCount = mapReader.read() & 0xFF];
								for (int j = 0; j < GameEngine.tileCount; j++) {
									GameEngine.tileCosts[j] = mapReader.readShort();
								}
								GameEngine.tilesPerRow = mapReader.read() & 0xFF;
								GameEngine.tilesX = mapReader.read() & 0xFF;
								GameEngine.tilesCountY = GameEngine.tilesPerRow * GameEngine.tilesX;
								// Tiles are 32 pixels square. For example, 20 tiles per row gives
								// a map 640 pixels wide.
								GameEngine.tileRow = GameEngine.tilesPerRow << 5;
								GameEngine.tileCol = GameEngine.tilesX << 5;
								GameEngine.mapWidth = GameEngine.tileRow - Screen.viewWidth;
								GameEngine.mapHeight = GameEngine.tileCol - Screen.viewHeight;
								// Map data holds two bytes per tile.
								GameEngine.tileFlags = Assets.load(mapReader, GameEngine.tilesCountY << 1, new byte[GameEngine.tilesCountY << 1]);
								// The collision grid has 4 cells per tile on each axis, which
								// makes them 8-pixel cells. For example, a 20x15 tile map gives an
								// 80x60 grid of 4800 bytes.
								GameEngine.maxLines = GameEngine.tilesPerRow << 2;
								GameEngine.tilesY = GameEngine.tilesX << 2;
								clearBytes(GameEngine.tileBytes = new byte[GameEngine.maxLines * GameEngine.tilesY]);
								mapReader.close();
							}
							catch (Exception ex) {
							}
							GameEngine.hudCount = 10;
							return;
						}
						if (GameEngine.prevMode == 2) {
							try {
								boolean playerCreated = false;
								RecordReader actorReader = new RecordReader(GameEngine.recordY);
								SaveStream cacheStream = new SaveStream();
								// The cached state is restored only when entering play (lastKey
								// 13) and a cache exists for this step.
								boolean restoreState = GameEngine.pendingMode == 13 && GameEngine.cachedPaths[GameEngine.currentStep] != null;
								if (restoreState) {
									cacheStream.setBuffer(GameEngine.cachedPaths[GameEngine.currentStep]);
								}
								GameEngine.cachedPathCount = 0;
								while (actorReader.available() > 0) {
									int recordType;
									switch (recordType = actorReader.read() & 0xFF) {
										case 0: {
											// Only the first type-0 record becomes the player and
											// sets the saved position. Later ones are still read
											// so the stream stays aligned, then discarded.
											Sprite actor = newActor(0).decode(actorReader);
											if (GameEngine.player == null) {
												playerCreated = true;
												GameEngine.player = actor;
												GameEngine.savedPhase = actor.posX;
												GameEngine.savedPhaseB = GameEngine.player.posY;
												GameEngine.savedPhaseC = GameEngine.player.byteStats[0];
											}
											continue;
										}
										case 1: {
											// fill a rectangle of the collision grid (8-pixel cells)
											short x = actorReader.readShort();
											short y = actorReader.readShort();
											// The stored value plus one, narrowed to a byte, is
											// written to every covered cell.
											int fillValue = 1 + actorReader.read();
											short w = actorReader.readShort();
											short h = actorReader.readShort();
											byte cellValue = (byte) fillValue;
											int bottom = y + h;
											short top = y;
											int right = x + w;
											short left = x;
											// A coordinate moves to the next 8-pixel cell only
											// when its remainder is above 4. For example, x 13
											// gives cell 2 and x 12 gives cell 1. Negative values
											// keep a non-positive remainder and are clamped to 0
											// below.
											int cellLeft = (x % 8 > 4) ? (left / 8 + 1) : (left / 8);
											int cellRight = (right % 8 > 4) ? (right / 8 + 1) : (right / 8);
											int cellTop = (top % 8 > 4) ? (top / 8 + 1) : (top / 8);
											int cellBottom = (bottom % 8 > 4) ? (bottom / 8 + 1) : (bottom / 8);
											if (cellLeft < 0) {
												cellLeft = 0;
											}
											if (cellRight < 0) {
												cellRight = 0;
											}
											// Edges are clamped to the grid so the fill never
											// leaves the grid.
											if (cellLeft > GameEngine.maxLines) {
												cellLeft = GameEngine.maxLines;
											}
											if (cellRight > GameEngine.maxLines) {
												cellRight = GameEngine.maxLines;
											}
											if (cellTop < 0) {
												cellTop = 0;
											}
											if (cellBottom < 0) {
												cellBottom = 0;
											}
											if (cellTop > GameEngine.tilesY) {
												cellTop = GameEngine.tilesY;
											}
											if (cellBottom > GameEngine.tilesY) {
												cellBottom = GameEngine.tilesY;
											}
											// cell starts at the top-left one. rowSkip jumps from the
											// end of one filled row to the start of the next. For
											// example, stride 80, cellLeft 2, cellRight 5 fills 3 cells and
											// then skips 77.
											int cell = cellTop * GameEngine.maxLines + cellLeft;
											int rowSkip = GameEngine.maxLines + cellLeft - cellRight;
											while (cellTop < cellBottom) {
												int column = cellLeft;
												while (column < cellRight) {
													GameEngine.tileBytes[cell] = cellValue;
													column++;
													cell++;
												}
												cellTop++;
												cell += rowSkip;
											}
											continue;
										}
										case 50: {
											short eventId = actorReader.readShort();
											int scriptFrame = actorReader.readShort();
											int scriptId = actorReader.read();
											int argCount = actorReader.read();
											int[] args = null;
											if (argCount > 0) {
												args = new int[argCount];
												for (int k = 0; k < argCount; k++) {
													args[k] = actorReader.readShort();
												}
											}
											int found;
											// A positive event id found by binarySearch replaces
											// the frame read from the record.
											if (eventId > 0 && (found = binarySearch(5, eventId)) != Integer.MIN_VALUE) {
												scriptFrame = found;
											}
											// Script 0 is not spawned again when restoring a step
											// whose cached length is nonzero. Script 1 always
											// spawns, and other ids are read and dropped.
											if (scriptId == 0) {
												if (restoreState && GameEngine.cachedLengths[GameEngine.currentStep] != 0) {
													continue;
												}
												GameEngine.display.spawnFrame(scriptFrame, args, argCount);
												continue;
											}
											if (scriptId == 1) {
												GameEngine.display.spawnFrame(scriptFrame, args, argCount);
											}
											continue;
										}
										// The six shorts (12 bytes) are still read so the next
										// type byte lines up.
										case 101: {
											// skipped record
											actorReader.readShort();
											actorReader.readShort();
											actorReader.readShort();
											actorReader.readShort();
											actorReader.readShort();
											actorReader.readShort();
											continue;
										}
										// Five shorts and four bytes (14 bytes) are read to keep
										// the stream aligned.
										case 102: {
											// skipped record
											actorReader.readShort();
											actorReader.readShort();
											actorReader.readShort();
											actorReader.readShort();
											actorReader.readShort();
											actorReader.read();
											actorReader.read();
											actorReader.read();
											actorReader.read();
											continue;
										}
										case 103: {
											short left = actorReader.readShort();
											short top = actorReader.readShort();
											int right = left + actorReader.readShort();
											int bottom = top + actorReader.readShort();
											// Each region takes four ints: start x and y less the
											// view offset, and the absolute end (start plus size).
											// pathBuffer holds 32 ints, so at most eight
											// regions fit.
											int slot = GameEngine.regionCount << 2;
											GameEngine.pathBuffer[slot++] = left - Screen.viewWidth;
											GameEngine.pathBuffer[slot++] = top - Screen.viewHeight;
											GameEngine.pathBuffer[slot++] = right;
											GameEngine.pathBuffer[slot] = bottom;
											GameEngine.regionCount++;
											continue;
										}
										default: {
											Sprite actor;
											addActor(actor = newActor(recordType).decode(actorReader));
											// Spawned actors are numbered from 1 in file order.
											// When restoring, their state is read from the cached
											// stream in that same order, so the order of records
											// and the cache must match.
											if (actor.isMovable()) {
												actor.slot = ++GameEngine.cachedPathCount;
												if (restoreState) {
													actor.load(cacheStream);
												}
											}
											// Records the index of the first actor not of the
											// listed types. spriteCount, checked next, also
											// counts types 7 and 52. The update loop in state 13
											// starts there.
											if (GameEngine.frameTick == 0 && recordType != 3 && recordType != 15 && recordType != 7 && recordType != 50 && recordType != 52
													&& recordType != 14 && recordType != 53) {
												GameEngine.frameTick = GameEngine.frameCount - 1;
											}
											if (GameEngine.spriteCount == 0 && recordType != 3 && recordType != 15 && recordType != 50 && recordType != 14 && recordType != 53) {
												GameEngine.spriteCount = GameEngine.frameCount - 1;
											}
											continue;
										}
									}
								}
								actorReader.close();
								System.gc();
								GameEngine.player.setFacing(0);
								// Extra actors saved with the step follow in the cache as a count
								// short, then a type byte plus state for each. They are read after
								// the level's own actors.
								if (restoreState) {
									short extraCount = cacheStream.readShort();
									for (int i = 0; i < extraCount; i++) {
										addActor(newActor(cacheStream.readByte()).load(cacheStream));
									}
									cacheStream.close();
								}
								// When the player already existed, it goes to the unit named by
								// flags2[0] if that is positive. Setting flags2[0] to -1 then uses
								// that target up.
								if (!playerCreated) {
									if (GameEngine.flags2[0] > 0) {
										Sprite entryUnit;
										if ((entryUnit = findUnitById(GameEngine.flags2[0])) != null) {
											GameEngine.savedPhase = entryUnit.posX;
											GameEngine.savedPhaseB = entryUnit.posY;
											GameEngine.savedPhaseC = entryUnit.byteStats[0];
											GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
										}
										GameEngine.flags2[0] = -1;
									}
									else {
										GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
									}
								}
								else {
									GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
								}
								for (int j = 0; j < GameEngine.pendingCount; j++) {
									if (GameEngine.pendingUnits[j] != null) {
										Sprite carried;
										// Carried-over type 9 actors are placed at the unit in
										// flags2[1] or flags2[2], chosen by stats[2]. They fall
										// back to the player's position.
										if ((carried = GameEngine.pendingUnits[j]).kind == 9) {
											int flagSlot = (carried.byteStats[2] == 0) ? 1 : 2;
											Sprite anchor;
											if ((anchor = findUnitById(GameEngine.flags2[flagSlot])) != null) {
												carried.setPosition(anchor.posX, anchor.posY);
												carried.setFacing(anchor.byteStats[0]);
											}
											else {
												carried.setPosition(GameEngine.player.posX, GameEngine.player.posY);
											}
										}
										addActor(carried);
									}
								}
								// Clearing pending keeps carried-over actors from being added
								// again on the next load.
								GameEngine.pendingUnits = null;
								GameEngine.pendingCount = 0;
								GameEngine.forceRedraw = true;
							}
							catch (Exception ex) {
							}
							resetWidgetFlags(2);
							GameEngine.hudCount = 15;
							return;
						}
						if (GameEngine.prevMode < 3 + GameEngine.mapState) {
							releaseNextWidget();
							// hudCount serves as a percentage: 5, 10, 15, then 15..95 across
							// widgets, then 100. For example, with 4 widgets and loadPhase 5 it is
							// 15+80*2/4 = 55. With no widgets this branch is never entered, so the
							// division cannot run.
							GameEngine.hudCount = 15 + 80 * (GameEngine.prevMode - 3) / GameEngine.mapState;
							return;
						}
						if (GameEngine.prevMode == 3 + GameEngine.mapState) {
							for (int j = 0; j < GameEngine.frameCount; j++) {
								GameEngine.objects[j].tick2();
							}
							GameEngine.cameraX = 0;
							clearActiveKeyBits(-1);
							// A play load adds the player, target and hover sprites after all
							// level actors. Other loads only center the view.
							if (GameEngine.pendingMode == 13) {
								addActor(GameEngine.player);
								addActor(GameEngine.targetSprite = newActor(201));
								addActor(GameEngine.hoverSprite = newActor(202));
								updateCamera(true);
								GameEngine.bannerHeight = 0;
								GameEngine.fadeTarget = 0;
								disableFlag(9);
								if (GameEngine.currentStep != Integer.MIN_VALUE) {
									syncSaveBlock(false);
								}
								if (GameEngine.eventCount == 0) {
									syncRecordStore(1, true);
								}
								else {
									syncSaveBlock(true);
								}
								syncRecordStore(0, true);
								GameEngine.display.runFrames();
								resetTarget();
								computePath();
							}
							else {
								centerOn(Screen.screenWidth / 2, Screen.screenHeight / 2);
							}
							GameEngine.hudCount = 100;
							GameEngine.paletteDirty = false;
							return;
						}
						if (GameEngine.prevMode == 4 + GameEngine.mapState) {
							beginTransition(false, GameEngine.pendingMode);
						}
						return;
					}
					catch (Exception ex) {
						return;
					}
				}
				case 12: {
					GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
					beginTransition(false, 13);
					return;
				}
				case 13: {
					GameEngine.keyColumn++;
					// tutorial steps, one bit each
					steps: for (int i = 0; i < 23; i++) {
						int bit;
						if (isSelected(bit = 1 << i)) {
							switch (bit) {
								case 2:
									if (GameEngine.opponent != null && GameEngine.opponent.kind == 2) {
										tryOpenItem(2, 583, 0);
										if ((GameEngine.pendingFocus = GameEngine.opponent) == null) {
											clearActiveKeyBits(bit);
											break steps;
										}
										(GameEngine.pendingItem = newActor(5)).spriteIndex = 62;
										GameEngine.pendingItem.setMode(1);
										GameEngine.pendingItem.posX = GameEngine.pendingFocus.posX;
										GameEngine.pendingItem.posY = GameEngine.pendingFocus.posY;
										GameEngine.pendingItem.facing = 2;
										addActor(GameEngine.pendingItem);
									}
									break;
								case 4:
									if (GameEngine.player.state == 6 && GameEngine.player.intStats[2] == 18) {
										tryOpenItem(4, 584, 0);
									}
									break;
								case 32:
									if (GameEngine.eventX == 1 && GameEngine.player.byteStats[2] <= 62) {
										tryOpenItem(32, 587, 0);
									}
									break;
								case 64:
									if (GameEngine.eventX == 0 && GameEngine.player.byteStats[2] <= 62 && GameEngine.selectedIndex == 0) {
										tryOpenItem(64, 589, 0);
									}
									break;
								case 128:
									if (GameEngine.eventX == 1 && GameEngine.player.byteStats[2] <= 62 && GameEngine.selectedIndex == 1) {
										tryOpenItem(128, 590, 0);
									}
									break;
								case 256:
									if (!GameEngine.dirtyMenu && GameEngine.eventX == 1 && GameEngine.player.byteStats[2] <= 62 && GameEngine.resourceCounts[3] > 0) {
										tryOpenItem(256, 591, 0);
									}
									break;
								case 1024:
									if (GameEngine.eventX == 3 && GameEngine.resourceCounts[1] > 0 && GameEngine.opponent != null && GameEngine.opponent.kind == 12) {
										tryOpenItem(1024, 593, 0);
									}
									break;
								case 2048:
									if (GameEngine.eventX == 1 && GameEngine.opponent != null && GameEngine.opponent.kind == 12) {
										tryOpenItem(2048, 594, 0);
									}
									break;
								case 4096:
									if (GameEngine.selectedIndex == 2) {
										tryOpenItem(4096, 595, 0);
									}
									break;
								case 65536:
									if (GameEngine.eventX == 0) {
										tryOpenItem(65536, 599, 0);
									}
									break;
								case 524288:
									if (GameEngine.eventX == 0 && GameEngine.bonusPoints >= 100) {
										tryOpenItem(524288, 602, 0);
									}
									break;
								default:
									break;
							}
						}
						else if ((GameEngine.mapScroll & bit) != 0) {
							switch (bit) {
								case 1:
									GameEngine.keyMask = 0;
									if (GameEngine.sortX != Integer.MIN_VALUE && GameEngine.hitMinX >= 0 && GameEngine.hitMinY >= 0) {
										int sector;
										// angleSector gives a sector 0..7. evenSector is that sector
										// rounded down to even. An odd sector also sets the next
										// even one, wrapping 8 to 0. For example, sector 3 gives
										// evenSector 2 and nextSector 4, and sector 7 gives evenSector 6 and nextSector 0.
										int evenSector = (sector = angleSector(GameEngine.hitMinX - GameEngine.player.posX, GameEngine.hitMinY - GameEngine.player.posY)) / 2 << 1;
										int nextSector = -1;
										if ((sector & 1) != 0) {
											nextSector = (sector + 1) % 8;
										}
										// Minus binds tighter than &, so the index is (5 - dir/2)
										// & 3. For example, evenSector 2 gives (5-1)&3 = 0 and nextSector 4
										// gives (5-2)&3 = 3.
										GameEngine.keyMask |= Sprite.DIRECTION_FLAGS[5 - (evenSector >> 1) & 3];
										if (nextSector != -1) {
											GameEngine.keyMask |= Sprite.DIRECTION_FLAGS[5 - (nextSector >> 1) & 3];
										}
									}
									continue;
								case 2:
									if (isHeld(4112) && GameEngine.opponent == GameEngine.pendingFocus) {
										clearActiveKey(2);
									}
									continue;
								case 4:
									if (GameEngine.player.state == 6 && GameEngine.player.intStats[2] == 18) {
										if (GameEngine.stateBuffer != null) {
											showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
											GameEngine.pendingState = 0;
											GameEngine.heldMask = 0;
											GameEngine.stateBuffer = null;
										}
										if (GameEngine.opponent != null && GameEngine.hitCount2 == GameEngine.opponent.shortStats[4]) {
											clearActiveKey(4);
										}
									}
									continue;
								case 8:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												addCameraBits(197116);
												GameEngine.keyDelay = 0;
											}
											continue;
										case 8:
											if (GameEngine.opponent == null) {
												clearActiveKeyBits(bit);
											}
											else if (GameEngine.player.state == 6) {
												clearActiveKey(bit);
											}
											if (isHeld(4112)) {
												if (GameEngine.keyDelay < 10) {
													GameEngine.keyDelay++;
												}
												continue;
											}
											GameEngine.keyDelay = 0;
											continue;
										default:
											continue;
									}
								case 16:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												addCameraBits(2088956);
												GameEngine.keyColumn = 0;
											}
											continue;
										case 8:
											if (GameEngine.pendingFocus != null) {
												int dx = GameEngine.pendingFocus.posX - GameEngine.opponent.posX;
												int dy = GameEngine.pendingFocus.posY - GameEngine.opponent.posY;
												// Completes when within 30 pixels, compared squared.
												// For example, dx 20 and dy 20 give 800.
												if (dx * dx + dy * dy < 900) {
													clearActiveKey(bit);
												}
												continue;
											}
											clearActiveKey(bit);
											continue;
										default:
											continue;
									}
								case 32:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isReloading()) {
												RenderTarget text = TextRenderer.getText(588, GameEngine.stateBuffer);
												GameEngine.stateBuffer = text;
												showPage(text, 1, Integer.MIN_VALUE, 0);
												clearActiveKey(32);
												continue;
											}
											if (GameEngine.eventX == 1 && GameEngine.selectedIndex == 4) {
												if (isPressed(-131073)) {
													showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												}
												continue;
											}
											clearActiveKeyBits(32);
											continue;
										default:
											continue;
									}
								case 64:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.selectedIndex != 0) {
												clearActiveKeyBits(64);
												continue;
											}
											if (isPressed(131072)) {
												clearActiveKey(64);
												continue;
											}
											if (isPressed(-131073)) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
											}
											continue;
										default:
											continue;
									}
								case 128:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isBuilding()) {
												clearActiveKey(128);
												continue;
											}
											if (GameEngine.selectedIndex != 1) {
												clearActiveKeyBits(128);
												continue;
											}
											if (isPressed(-131073)) {
												showText(GameEngine.stateBuffer);
											}
											continue;
										default:
											continue;
									}
								case 256:
									if (GameEngine.stateBuffer != null) {
										showText(GameEngine.stateBuffer);
										GameEngine.stateBuffer = null;
									}
									clearActiveKey(256);
									continue;
								case 1024:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												spawnWaypoint();
												addCameraBits(1032190);
											}
											continue;
										case 8:
											if (isPressed(43535)) {
												clearActiveKey(bit);
											}
											continue;
										default:
											continue;
									}
								case 2048:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												addCameraBits(2097150);
												(GameEngine.pendingItem = newActor(5)).spriteIndex = 62;
												GameEngine.pendingItem.setMode(0);
												GameEngine.pendingItem.posX = GameEngine.player.posX;
												GameEngine.pendingItem.posY = GameEngine.player.posY;
												GameEngine.pendingItem.facing = 2;
												addActor(GameEngine.pendingItem);
											}
											continue;
										case 8:
											if (isPressed(128)) {
												GameEngine.keyColumn = 0;
												removeActor(GameEngine.pendingItem);
												GameEngine.keyRepeatCount = 9;
											}
											continue;
										case 9:
											// keyColumn rises once per tick in this state, so
											// this waits 10 ticks.
											if (GameEngine.keyColumn >= 10) {
												clearActiveKey(bit);
											}
											continue;
										default:
											continue;
									}
								case 4096:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.eventX != 3 && GameEngine.eventX != 4) {
												if (GameEngine.selectedIndex != 2) {
													clearActiveKeyBits(4096);
													continue;
												}
												if (isPressed(-131073)) {
													showText(GameEngine.stateBuffer);
												}
												continue;
											}
											GameEngine.keyRepeatCount = 3;
											continue;
										case 3:
											if (isPressed(43535)) {
												clearActiveKey(4096);
											}
											continue;
										default:
											continue;
									}
								case 8192:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											addCameraBits(2097150);
											GameEngine.keyRepeatCount = 5;
											GameEngine.prevX = GameEngine.dline;
											GameEngine.prevY = GameEngine.skyColor;
											centerOn(GameEngine.pendingFocus.posX, GameEngine.pendingFocus.posY);
											continue;
										case 4:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.stateBuffer = null;
											}
											if ((GameEngine.flags3 & 2) == 0) {
												GameEngine.keyRepeatCount = 11;
												followActor(GameEngine.player, 0, 0);
												clearActiveKey(bit);
											}
											continue;
										case 5:
											// wait until the view stops scrolling
											if (GameEngine.dline == GameEngine.prevX && GameEngine.skyColor == GameEngine.prevY) {
												GameEngine.keyRepeatCount = 10;
												GameEngine.keyColumn = 0;
											}
											GameEngine.prevX = GameEngine.dline;
											GameEngine.prevY = GameEngine.skyColor;
											continue;
										case 10:
											// Holds for 6 ticks after scrolling stops.
											if (GameEngine.keyColumn >= 6) {
												GameEngine.keyRepeatCount = 4;
											}
											continue;
										default:
											continue;
									}
								case 16384:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.stateBuffer = null;
												addCameraBits(2097150);
											}
											if ((GameEngine.flags3 & 2) == 0) {
												GameEngine.keyRepeatCount = 5;
												GameEngine.prevX = GameEngine.dline;
												GameEngine.prevY = GameEngine.skyColor;
												centerOn(GameEngine.pendingFocus.posX, GameEngine.pendingFocus.posY);
											}
											continue;
										case 5:
											if (GameEngine.dline == GameEngine.prevX && GameEngine.skyColor == GameEngine.prevY) {
												GameEngine.keyRepeatCount = 10;
												GameEngine.keyColumn = 0;
											}
											GameEngine.prevX = GameEngine.dline;
											GameEngine.prevY = GameEngine.skyColor;
											continue;
										case 10:
											if (GameEngine.keyColumn >= 6) {
												followActor(GameEngine.player, 0, 0);
												clearActiveKey(bit);
											}
											continue;
										default:
											continue;
									}
								case 65536:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(197118);
											}
											break;
										case 2:
											if (isPressed(32)) {
												clearActiveKey(bit);
											}
											break;
										default:
											break;
									}
									break;
								case 524288:
								case 1048576:
								case 2097152:
									break;
								default:
									continue;
							}
							// Only bits whose case ends in break get here: 65536, 524288, 1048576
							// and 2097152. Every other step ends in continue and skips this shared
							// sequence. Bit 65536 runs its own switch first and then this one in
							// the same tick, so a keyRepeatCount it sets to 2 is checked here at
							// once.
							switch (GameEngine.keyRepeatCount) {
								case 1:
									if (GameEngine.stateBuffer != null) {
										showText(GameEngine.stateBuffer);
										GameEngine.keyRepeatCount = 2;
										addCameraBits(2097150);
									}
									break;
								case 2:
									if (isPressed(32)) {
										GameEngine.keyRepeatCount = 7;
									}
									break;
								case 7:
									if ((GameEngine.flags3 & 0x10) == 0) {
										clearActiveKey(bit);
									}
									break;
								default:
									break;
							}
						}
					}
					// pageIndex is cleared before the object updates and checked right after them.
					GameEngine.pageIndex = 0;
					// Actors before spriteCount are not updated here.
					for (int i = GameEngine.spriteCount; i < GameEngine.frameCount; i++) {
						GameEngine.objects[i].update2();
					}
					if (GameEngine.pageIndex > 0) {
						if (Sprite.cannotRevive()) {
							showAction(318, 1, 289, 1, 2);
						}
						else if (GameEngine.resourceCounts[5] < GameEngine.pageIndex) {
							showAction(318, 1, 289, 1, 2);
						}
					}
					GameEngine.display.runFrames();
					stepCamera();
					updateView();
					processInput();
					switch (GameEngine.eventX) {
						case 0:
							if (hasFlag(0) && GameEngine.player.byteStats[2] <= 31 && GameEngine.player.byteStats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								handleSlot(0, 1, 3);
								break;
							}
							handleSlot(0, 2, 3);
							if (hasFlag(2) && GameEngine.resourceCounts[0] > 0) {
								handleSlot(2, 1, 2);
							}
							break;
						case 1:
						case 2:
							if (hasFlag(0) && GameEngine.player.byteStats[2] <= 31 && GameEngine.player.byteStats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								handleSlot(0, 1, 3);
							}
							else {
								handleSlot(0, 2, 3);
								if (!GameEngine.player.isBuilding() && !GameEngine.player.isReloading()) {
									if (hasFlag(1) && GameEngine.opponent != null && GameEngine.opponent.kind == 33 && GameEngine.resourceCounts[4] > 0) {
										handleSlot(1, 1, 2);
									}
									else if (hasFlag(4) && (GameEngine.player.intStats[10] & 0x4000) != 0) {
										handleSlot(4, 1, 2);
									}
								}
							}
							// Modes 2 and 4 end after 10 ticks of eventY. If the earlier mode
							// was 1, input is cancelled instead.
							if (GameEngine.eventX == 2 && GameEngine.eventY >= 10) {
								if (GameEngine.lastMode2 == 1) {
									restartMode();
									break;
								}
								applyMode(0);
							}
							break;
						case 4:
							if (GameEngine.eventY >= 10) {
								if (GameEngine.lastMode2 == 1) {
									restartMode();
									break;
								}
								applyMode(GameEngine.lastMode2);
							}
							break;
						default:
							break;
					}
					GameEngine.eventY++;
					for (int slot = 0; slot < 3; slot++) {
						if (GameEngine.activeIds[slot] != -1 && GameEngine.activeTypes[slot] == 1) {
							int id = GameEngine.activeIds[slot];
							int kind = GameEngine.rowFlags[slot];
							int[] conditions = GameEngine.activeData[slot];
							boolean met = true;
							switch (kind) {
								case 1:
									// conditions holds groups of four ints: tag, id, required, current.
									// Only tag-4 groups are tested. Once every condition holds,
									// bufferRow is set to 10 and counts down one per tick, so
									// the slot reaches state 2 ten ticks later.
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4) {
												int required = conditions[k + 2];
												if (conditions[k + 3] < required) {
													met = false;
													break;
												}
											}
										}
										if (met) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 4:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4 && conditions[k + 3] != 1) {
												met = false;
												break;
											}
										}
										if (met) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 7:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4) {
												int eventId = conditions[k + 1];
												int required = conditions[k + 2];
												// A counter is raised on every tick that sees the
												// matching event. Because the scan stops at the
												// first unmet entry, entries after it are not
												// counted on that tick.
												if (GameEngine.lastEvent == 2 && eventId == GameEngine.eventTarget) {
													conditions[k + 3]++;
												}
												if (conditions[k + 3] < required) {
													met = false;
													break;
												}
											}
										}
										if (met) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 8:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4) {
												int statIndex = conditions[k + 1];
												// The stored requirement is scaled by 100. For
												// example, 3 needs attackLevel of at least 300.
												int requiredLevel = conditions[k + 2] * 100;
												switch (statIndex) {
													case 0:
														if (GameEngine.attackLevel < requiredLevel) {
															met = false;
														}
														break;
													case 1:
														if (GameEngine.defenseLevel < requiredLevel) {
															met = false;
														}
														break;
													case 2:
														if (GameEngine.keyCount < requiredLevel) {
															met = false;
														}
														break;
													default:
														break;
												}
											}
										}
										if (met) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 13:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4 && conditions[k + 3] != 1) {
												met = false;
												break;
											}
										}
										if (met) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								// Unlike the other kinds, this one has no ten-tick countdown. The
								// slot reaches state 2 on the first tick all listed units match.
								// findUnitById must find every listed id.
								case 16:
									for (int k = 0; k < conditions.length; k += 4) {
										Sprite unit;
										if (conditions[k] == 4 && (unit = findUnitById(conditions[k + 1])).shortStats[6] != unit.shortStats[9]) {
											met = false;
											break;
										}
									}
									if (met) {
										setActiveState(slot, id, 2);
									}
									break;
								case 17:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4) {
												int required = conditions[k + 2];
												if (conditions[k + 3] < required) {
													met = false;
													break;
												}
											}
										}
										if (met) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 18:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4) {
												int resourceIndex = conditions[k + 1];
												int required = conditions[k + 2];
												if (GameEngine.resourceCounts[resourceIndex] < required) {
													met = false;
													break;
												}
											}
										}
										if (met) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								default:
									break;
							}
						}
					}
					GameEngine.actionTimer++;
					GameEngine.idleCount++;
					// At most one message is shown per tick. The text ids are 545+bit and 563+bit,
					// so bit 3 uses 548 and 566. Since idleCount resets after each message, bits
					// above 6 wait until more than 10 ticks have passed.
					if (GameEngine.messageFlags != 0) {
						int bit = 0;
						while (bit < 18) {
							// shortly after a message only the first seven entries may show
							if (GameEngine.idleCount <= 10 && bit > 6 || (GameEngine.messageFlags & 1 << bit) == 0) {
								bit++;
								continue;
							}
							RenderTarget message = new RenderTarget(200, 0);
							if (bit != Integer.MIN_VALUE) {
								RenderTarget textTitle = TextRenderer.getText(bit + 545, null);
								message.append(textTitle);
								message.append(" : ");
								message.append(TextRenderer.getText(bit + 563, textTitle));
								showBuffer(message, 1, 582);
							}
							GameEngine.messageFlags &= ~(1 << bit);
							GameEngine.idleCount = 0;
							break;
						}
					}
					advanceTimer();
					return;
				}
				case 14: {
					stepCamera();
					updateView();
					processInput();
					advanceTimer();
					return;
				}
				case 16: {
					break;
				}
				case 18: {
					if (isReleased(8912992)) {
						if (isReleased(32)) {
							resetSession();
							deleteSaveStore();
							GameEngine.eventTimer = 0;
						}
						resetInput(0);
						setState(16);
					}
					return;
				}
				case 19: {
					if (GameEngine.animation.isRunning()) {
						GameEngine.animation.step();
						break;
					}
					setState(7);
					break;
				}
				case 20: {
					if (isReleased(8912960)) {
						resetInput(0);
						setState(7);
					}
					handleSlider();
					return;
				}
				case 22: {
					// The timer is clamped at 0, so a large timeStep cannot make it negative.
					if ((GameEngine.splashTimer = Math.max(GameEngine.splashTimer - GameEngine.frameDelta, 0)) == 0 || isReleased(4144)) {
						GameEngine.display.clearBlocks();
						GameEngine.display.clearFrames();
						GameEngine.display.resetRegisters();
						SDKMIDlet.a();
						resetInput(0);
					}
					scrollList();
					return;
				}
				// One widget is released per tick. A throwing release skips the increment and
				// repeats. On reaching progressMax the menu opens with no level marked loaded.
				case 23: {
					if (GameEngine.animation == null) {
						openMoreGames();
					}
					try {
						releaseNextWidget();
						GameEngine.hudCount++;
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					if (GameEngine.hudCount == GameEngine.progressMax) {
						GameEngine.hudCount = GameEngine.progressMax;
						setState(7);
						GameEngine.currentStep = Integer.MIN_VALUE;
						GameEngine.pendingMode = 7;
						GameEngine.menuSkip = 0;
						GameEngine.ignoreInput = false;
					}
					return;
				}
				case 24: {
					if (isReleased(8912960)) {
						resetInput(0);
						setState(7);
						return;
					}
					handleSlider();
					return;
				}
				case 25: {
					return;
				}
				// Mode 1 counts up and switches after more than 10 ticks, keeping the mode set
				// only when entering state 13. Mode 2 counts down to 0, and entering 13 enables
				// flag 2.
				case 26: {
					stepCamera();
					updateView();
					advanceTimer();
					if (GameEngine.lastAxis == 1) {
						if (++GameEngine.targetIndex > 10) {
							if (GameEngine.targetDepth != 13) {
								GameEngine.lastAxis = 0;
							}
							setState(GameEngine.targetDepth);
						}
						return;
					}
					if (GameEngine.lastAxis == 2 && --GameEngine.targetIndex <= 0) {
						GameEngine.lastAxis = 0;
						if (GameEngine.targetDepth == 13) {
							enableFlag(2);
						}
						setState(GameEngine.targetDepth);
					}
					return;
				}
				default: {
					return;
				}
			}
			// Only states 16 and 19 break out of the switch to reach this pause handling. Every
			// other state returns first.
			if (isReleased(8912960)) {
				syncRecordStore(0, true);
				resetInput(0);
				GameEngine.eventTimer = 0;
				setState(7);
			}
			handleMenuInput();
			resetInput(0);
			return;
		}
		catch (Exception e) {
		}
	}

	/**
	 * The clip is reset first so the clear covers the whole screen whatever clip was left.
	 */
	private static void clearBackground() {
		GameEngine.canvas.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		GameEngine.canvas.setColor(0);
		GameEngine.canvas.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
	}


/**
 * All game and UI state is held in static fields. render reads it and changes only loaded,
 * animIndex, originX2, originY2, visibleRows, frames and lineWidths.
 */
    private static int offsetX;
    private static int offsetY;
    private static short[] lineWidths;
    private static int inputModeA;
    private static int subCursor;
    private static short[] frameIds;
    private static int lastInput;
    private static int altFlag;

    // Paints one frame for the current state; does nothing until a repaint has been requested.
    public static void render(CanvasPainter out) {

        // A paint happens only after tickComplete has been set. The flag is cleared before drawing
        // starts, so each request yields at most one paint, even if drawing throws.
        if (!tickComplete) {
            return;
        }
        tickComplete = false;

        TextRenderer.setPainter(out);
        SpriteSheet.bindPainter(out);

        try {
            // advanceTimer selects what is painted, and states without a case draw nothing.
            switch (mode) {
            // States 1 to 3 only copy skin to the top-left corner.
            case 2:
            case 3:
            case 1:
                out.drawImageAt(skin, 0, 0, 0);
                break;

            case 23:
            case 5:
                // States 5 and 23 draw the progress bar only while hudCount is positive; state 11
                // always draws it.
                if (hudCount > 0) {
                    drawProgressBar(out);
                }
                break;

            case 0:
                out.setColor(0);
                out.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                break;

            case 11:
                drawProgressBar(out);
                break;

            case 16:
                drawMainMenu(out);
                break;

            case 26:
            case 14:
            case 13:
                if (!forceRedraw) {
                    // skin is drawn as a wrap-around buffer split at (offsetX, offsetY).
                    // The part from the split to delayTimer x lastAction lands at the screen's
                    // top-left, and the part before the split is placed after it. With delayTimer
                    // 240 and offsetX 100, columns 100..239 go to x 0..139 and columns 0..99 go to
                    // x 140..239. Pieces of zero width or height are skipped.
                    if (delayTimer - offsetX != 0) {
                        if (lastAction - offsetY != 0) {
                            out.drawImage(skin, offsetX, offsetY, delayTimer - offsetX, lastAction - offsetY, 0, 0, 0, 20);
                        }

                        if (offsetY != 0) {
                            out.drawImage(skin, offsetX, 0, delayTimer - offsetX, offsetY, 0, 0, lastAction - offsetY, 20);
                        }
                    }

                    if (offsetX != 0) {
                        if (lastAction - offsetY != 0) {
                            out.drawImage(skin, 0, offsetY, offsetX, lastAction - offsetY, 0, delayTimer - offsetX, 0, 20);
                        }

                        if (offsetY != 0) {
                            out.drawImage(skin, 0, 0, offsetX, offsetY, 0, delayTimer - offsetX, lastAction - offsetY, 20);
                        }
                    }

                    out.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

                    int listCount = 0;
                    int overlayCount = 0;
                    // Layer 0 is drawn at once, in object order and before everything else. Layer
                    // 1 is collected for depth sorting and layer 2 as overlays; any other layer is
                    // not drawn here. frameCount must stay within 320, the size of tileIdsB,
                    // bufferTimes and stageIdsB.
                    for (short objIndex = 0; objIndex < frameCount; objIndex++) {
                        Sprite sprite = objects[objIndex];
                        int layer = sprite.speed;
                        if (layer == 0) {
                            // Layer-0 sprites of type 3 or 15 are never drawn by this pass.
                            if (sprite.kind == 3 || sprite.kind == 15) {
                                continue;
                            }

                            // Bounds are read as {left, top, right, bottom} in world coordinates.
                            // The sprite is kept when that box overlaps the view from (dline,
                            // skyColor) to (dline + Screen.screenWidth, skyColor + Screen.screenHeight), edges
                            // included.
                            int[] bounds = sprite.getIconBox();
                            if (dline + Screen.screenWidth >= bounds[0] && dline <= bounds[2] && skyColor + Screen.screenHeight >= bounds[1]
                                    && skyColor <= bounds[3]) {
                                sprite.render(out);
                            }
                        } else if (layer != 1) {
                            if (layer == 2) {
                                stageIdsB[overlayCount++] = objIndex;
                            }
                        } else {
                            int[] bounds = sprite.getIconBox();
                            // A layer-1 sprite of type 0 is always sorted in, even off screen or
                            // when getIconBox returns null. Other types need non-null bounds that
                            // overlap the view.
                            if (sprite.kind == 0
                                    || (bounds != null && dline + Screen.screenWidth >= bounds[0] && dline <= bounds[2]
                                            && skyColor + Screen.screenHeight >= bounds[1] && skyColor <= bounds[3])) {
                                // Sort key: y in the high half, x in the low half.
                                bufferTimes[objIndex] = (sprite.posY & 65535) << 16 | sprite.posX & 65535;
                                tileIdsB[listCount++] = objIndex;
                            }
                        }
                    }

                    // bufferTimes is indexed by object index, not by list position. With nothing
                    // collected, the call gets -1 as its upper bound.
                    quickSort(0, listCount - 1);
                    // The player highlight is drawn later only if the player passed the cull above
                    // and was drawn this frame.
                    boolean playerDrawn = false;

                    for (int i = 0; i < listCount; i++) {
                        Sprite sprite = objects[tileIdsB[i]];
                        sprite.render(out);
                        if (!sprite.equals(player)) continue;
                        playerDrawn = true;
                    }

                    // Overlay sprites of type 13 are held back here and drawn after the extra
                    // overlay pass, so they end up above it.
                    for (int i = 0; i < overlayCount; i++) {
                        Sprite sprite = objects[stageIdsB[i]];
                        if (sprite.kind != 13) {
                            sprite.render(out);
                        }
                    }

                    // In game modes 1 and 2, type-12 sprites without flag 16 get a second, overlay
                    // pass after all sorted sprites, so no later sprite in the sort covers that
                    // part.
                    if (eventX == 1 || eventX == 2) {
                        for (int i = 0; i < listCount; i++) {
                            Sprite sprite = objects[tileIdsB[i]];
                            if (sprite.kind == 12 && (sprite.flags & 16) == 0) {
                                sprite.drawHealthBar(out);
                            }
                        }
                    }

                    for (int i = 0; i < overlayCount; i++) {
                        Sprite sprite = objects[stageIdsB[i]];
                        if (sprite.kind == 13) {
                            sprite.render(out);
                        }
                    }

                    // Drawn after all sprites and overlays so the highlight sits on top. It is
                    // skipped while dirty is set.
                    if (playerDrawn && !paletteDirty) {
                        player.render2(out);
                    }

                    // One hint is drawn per set bit of mapScroll, bits 0 to 22 only; higher bits
                    // are ignored. The frames of sprites[62] come in two rows: 0..4 normal, and
                    // 5..9 for a key held outside a menu.
                    if (mapScroll != 0) {

                        SpriteSheet arrowSprite = sprites[62];
                        int bit;
                        int arrow;
                        int secondArrow;
                        int pressedIndex;
                        int evenSector;
                        int nextSector;

                        for (int i = 0; i < 23; i++) {
                            bit = 1 << i;
                            if ((mapScroll & bit) == 0) {
                                continue;
                            }

                            switch (bit) {
                                case 4096:
                                case 128:
                                case 64:
                                case 32: {
                                    // These four bits share one effect, which is drawn only with
                                    // keyRepeatCount 2 in state 13.
                                    if (keyRepeatCount != 2 || mode != 13) {
                                        break;
                                    }

                                    SpriteSheet effectSprite = sprites[2];
                                    effectSprite.drawAnimation(4, keyStep, 14, Frame.bottom - 35, 0);

                                    // keyStep is one counter shared by every looping effect in
                                    // this method. It advances once per drawn effect, so two
                                    // active effects in a frame step it twice.
                                    if (++keyStep >= effectSprite.getStepCount(4)) {
                                        keyStep = 0;
                                    }

                                    break;
                                }
                                case 1:
                                    // Each direction key present in keyMask gets an arrow, offset
                                    // from the player by the pair offsets[2 * key], offsets[2 *
                                    // key + 1].
                                    for (int key = 0, keyCount = Sprite.DIRECTION_FLAGS.length; key < keyCount; key++) {

                                        if ((keyMask & Sprite.DIRECTION_FLAGS[key]) != 0) {
                                            pressedIndex = key;
                                            if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[key])) {
                                                pressedIndex += 5;
                                            }

                                            arrowSprite.drawFrame(pressedIndex,
                                                    player.posX - dline + offsets[key << 1],
                                                    player.posY - skyColor + offsets[(key << 1) + 1],
                                                    0);
                                        }
                                    }

                                    break;
                                case 8: {
                                    pressedIndex = 4;
                                    if (!inGame && isHeld(4112)) {
                                        pressedIndex = 9;
                                    }

                                    final int drawX = player.posX - dline;
                                    final int drawY = player.posY - skyColor;

                                    arrowSprite.drawFrame(pressedIndex, drawX, drawY, 0);

                                    out.setColor(16711680);
                                    // The bar width scales with pulse using integer division:
                                    // pulse 10 gives 19 px and pulse 5 gives 9 px.
                                    out.fillRect(drawX - 9, drawY + 9, 19 * keyDelay / 10, 3);
                                    break;
                                }
                                case 65536:
                                case 524288:
                                case 1048576:
                                case 2097152: {
                                    if (keyRepeatCount != 7) {
                                        break;
                                    }

                                    // Bit 65536 maps to slot 0, 2097152 to 1, 524288 to 3 and
                                    // 1048576 to 4; slot 2 is never used. The x below works out to
                                    // 22 + 34 * slot, i.e. 22, 56, 124 or 158.
                                    pressedIndex = 0;
                                    if (bit == 524288) {
                                        pressedIndex = 3;
                                    } else if (bit == 1048576) {
                                        pressedIndex = 4;
                                    } else if (bit != 65536) {
                                        pressedIndex = 1;
                                    }
                                    SpriteSheet effectSprite = sprites[2];
                                    effectSprite.drawAnimation(4, keyStep, 22 + pressedIndex * 34, 18,
                                            0);

                                    if (++keyStep >= effectSprite.getStepCount(4)) {
                                        keyStep = 0;
                                    }

                                    break;
                                }
                                case 4:
                                    if (player.state != 6 || player.intStats[2] != 18) {
                                        break;
                                    }

                                    // This is the sector of the vector from the cursor to
                                    // (intStats[4], intStats[5]), shifted by four: 6 becomes 2 and 1
                                    // becomes 5.
                                    pressedIndex = (angleSector(player.intStats[4] - opponent.posX,
                                            player.intStats[5] - opponent.posY) + 4)
                                            % 8;

                                    // Rounds the sector down to an even one (5 becomes 4). An odd
                                    // sector also takes the next sector (5 gives 6, 7 gives 0), so
                                    // a diagonal shows two arrows.
                                    evenSector = pressedIndex / 2 << 1;
                                    nextSector = -1;
                                    if ((pressedIndex & 1) != 0) {
                                        nextSector = (pressedIndex + 1) % 8;
                                    }

                                    out.setColor(16777215);

                                    // This parses as (5 - evenSector / 2) & 3, because &
                                    // binds more weakly than -. Even sectors 0, 2, 4 and 6 give
                                    // arrows 1, 0, 3 and 2. The arrow is drawn 35 px from the
                                    // cursor along that direction.
                                    arrow = 5 - (evenSector >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrow])) {
                                        arrowSprite.drawFrame(5 + arrow, opponent.posX - dline + Sprite.DIRECTION_ID[arrow] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(arrow, opponent.posX - dline + Sprite.DIRECTION_ID[arrow] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrow] * 35, 0);
                                    }

                                    if (nextSector == -1) {
                                        break;
                                    }
                                    secondArrow = 5 - (nextSector >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrow])) {
                                        arrowSprite.drawFrame(5 + secondArrow, opponent.posX - dline + Sprite.DIRECTION_ID[secondArrow] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[secondArrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(secondArrow, opponent.posX - dline + Sprite.DIRECTION_ID[secondArrow] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[secondArrow] * 35, 0);
                                    }

                                    break;
                                case 16:
                                    if (player.state != 6 || player.intStats[2] != 11) {
                                        break;
                                    }

                                    // Same arrows as the case above, but here the vector runs from
                                    // pendingFocus to the cursor, the reverse of the one used
                                    // there.
                                    pressedIndex = (angleSector(opponent.posX - pendingFocus.posX,
                                            opponent.posY - pendingFocus.posY) + 4)
                                            % 8;

                                    evenSector = pressedIndex / 2 << 1;
                                    nextSector = -1;
                                    if ((pressedIndex & 1) != 0) {
                                        nextSector = (pressedIndex + 1) % 8;
                                    }

                                    out.setColor(16777215);

                                    arrow = 5 - (evenSector >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrow])) {
                                        arrowSprite.drawFrame(5 + arrow, opponent.posX - dline + Sprite.DIRECTION_ID[arrow] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(arrow, opponent.posX - dline + Sprite.DIRECTION_ID[arrow] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrow] * 35, 0);
                                    }

                                    if (nextSector == -1) {
                                        break;
                                    }
                                    secondArrow = 5 - (nextSector >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrow])) {
                                        arrowSprite.drawFrame(5 + secondArrow, opponent.posX - dline + Sprite.DIRECTION_ID[secondArrow] * 35,opponent.posY - skyColor + Sprite.STATE_FLAGS[secondArrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(secondArrow, opponent.posX - dline + Sprite.DIRECTION_ID[secondArrow] * 35, opponent.posY - skyColor + Sprite.STATE_FLAGS[secondArrow] * 35, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    if (mode != 7 && mode != 16) {
                        int panelBits = flags3;
                        int panel = 0;
                        // The 22 px strip at Screen.barY is cleared before any panel draws.
                        out.setColor(0);
                        out.fillRect(0, Screen.barY, Screen.screenWidth, 22);

                        // Each set bit of flags3 selects one overlay panel, lowest bit first.
                        for (; panelBits != 0; panel++) {
                            // The panel number equals the bit position. Panels exist for bits
                            // 0..12, and the loop ends once no higher bit is left.
                            if ((panelBits & 1) == 0) {
                                panelBits = panelBits >> 1;
                            } else {
                                switch (panel) {
                                case 0: {
                                    drawSelection(out);

                                    int frameIndex = sprites[player.spriteIndex].getFrameIndex(player.animId, player.animStep);
                                    int[] pivot = sprites[player.spriteIndex].anchorPoint(frameIndex, player.posX, player.posY, 0);

                                    // Pivot and target are shifted left by 6, i.e. multiplied by
                                    // 64, before drawTrail: a pivot x of 10 becomes 640.
                                    final int startX = pivot[0] << 6;
                                    final int startY = pivot[1] << 6;
                                    final int endX = player.intStats[4] << 6;
                                    final int endY = player.intStats[5] << 6;
                                    final int thickness = player.intStats[3];

                                    drawCurve(out, startX, startY, endX, endY, thickness, thickness, 200);
                                    break;
                                }
                                case 2: {
                                    int wrapped = 0;
                                    short[] hintLines = null;
                                    SpriteSheet uiSprite = sprites[2];
                                    // Everything in this panel is drawn only while bannerHeight is
                                    // 0.
                                    if (bannerHeight == 0) {
                                        if (scrollRowOffset > 0) {
                                            out.setColor(0);
                                            out.fillRect(0, 0, Screen.screenWidth, scrollRowOffset);
                                            uiSprite.drawFrame(4, Screen.screenWidth >> 1, scrollRowOffset, 0);
                                        }
                                        if (bannerHeight == 0 && detailText != null && hasDetail != 0) {
                                            hintLines = TextRenderer.wrapText(titleText, Screen.screenWidth * 3 / 4);
                                            // Element 0 of the wrapText result is the line count,
                                            // as the drawLines calls use it. More than one line
                                            // grows the bar from 22 to 33 px and lifts it by 11.
                                            wrapped = hintLines[0] > 1 ? 1 : 0;
                                        }
                                        int barY = wrapped != 0 ? Screen.barY - 11 : Screen.barY;
                                        int barHeight = wrapped != 0 ? 33 : 22;
                                        out.setColor(0);
                                        out.fillRect(0, barY, Screen.screenWidth, barHeight);
                                        SpriteSheet.bindPainter(out);
                                        uiSprite.drawFrame(4, Screen.screenWidth >> 1, barY, 0);
                                        uiSprite.drawFrame(5, PointerPos.x, PointerPos.y, 0);
                                        int menuFrame = Integer.MIN_VALUE;
                                        // States 1, 2 and 4 use the even frame 2 * selectedIndex,
                                        // and state 3 uses the odd frame after it; selectedIndex 2
                                        // gives 4 or 5. Any other state leaves Integer.MIN_VALUE,
                                        // and no frame is drawn.
                                        switch (slideAction) {
                                            case 1:
                                            case 2:
                                            case 4:
                                                menuFrame = selectedIndex << 1;
                                                break;
                                            case 3:
                                                menuFrame = (selectedIndex << 1) + 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (menuFrame != Integer.MIN_VALUE) {
                                            SpriteSheet menuSprite = sprites[13];
                                            SpriteSheet.bindPainter(out);
                                            menuSprite.drawFrame(menuFrame, scrollY2, Frame.bottom, 0);
                                        }
                                        if (!paletteDirty) {
                                            drawSideIcons(out, 0, 1);
                                        }
                                        // With bit 0x800 set and keyRepeatCount 9, the detail text
                                        // blinks: it shows only when frameCounter3 % 2 is
                                        // positive.
                                        if (detailText != null && ((mapScroll & 0x800) == 0 || keyRepeatCount != 9 || keyColumn % 2 > 0)) {
                                            TextRenderer.setFont(loadedImage);
                                            // The detail text is raised by the height of the
                                            // wrapped hint, less 2 px: two lines of 12 px lift it
                                            // by 22.
                                            int textOffset = hintLines[0] * TextRenderer.getLineHeight() - 2;
                                            TextRenderer.setFont(canvasHandle);
                                            TextRenderer.drawText(detailText, Screen.messageX, Screen.messageY - textOffset, 33);
                                            if (hasDetail != 0) {
                                                TextRenderer.setFont(loadedImage);
                                                TextRenderer.drawLines(titleText, hintLines, 1, hintLines[0], Screen.hintX, Screen.hintY, 33);
                                            }
                                        }
                                        // 0x390000 is bits 16, 19, 20 and 21, the same four bits
                                        // as the effect group above. Here the shared keyStep
                                        // wraps at 6.
                                        if ((mapScroll & 0x390000) != 0 && keyRepeatCount == 2) {
                                            sprites[2].drawAnimation(7, keyStep, 14, Screen.screenHeight - 14, 0);
                                            if (++keyStep >= 6) {
                                                keyStep = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    TextRenderer.setFont(canvasHandle);
                                    int rowHeight = TextRenderer.getLineHeight() + 4;
                                    drawStatusBar(out, 293, 4, 3);
                                    int rowY = 60;
                                    for (int option = 0; option < dialogIds.length; option++) {
                                        if (selectedOption == option) {
                                            // The highlight starts rowHeight / 8 above the row: a
                                            // 16 px row is shaded from 2 px higher.
                                            drawTintedBar(out, -1435340174, 0, rowY - (rowHeight >> 3), Screen.screenWidth, rowHeight);
                                        }
                                        TextRenderer.setFont(selectedOption == option ? canvasHandle : loadedImage);
                                        drawSlot(dialogIds[option], MenuColumn.centerX, rowY, 1);
                                        rowY += rowHeight;
                                    }
                                    break;
                                }
                                case 5:
                                    drawFooter(out);
                                    break;
                                case 1: {
                                    SpriteSheet uiSprite = sprites[2];
                                    if (lastInput == 1) {
                                        drawTintedBar(out, -1610612736, 0, DialogLayout.boxY, DialogLayout.boxWidth, DialogLayout.boxHeight);
                                        uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.boxY + DialogLayout.boxHeight, 0);
                                        uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.boxY, 0);
                                        int titleLineHeight = 0;
                                        int titleLines = 0;
                                        if (selectedId != Integer.MIN_VALUE) {
                                            titleLineHeight = TextRenderer.getLineHeight();
                                            TextRenderer.setFont(canvasHandle);
                                            titleLines = readAndDraw(selectedId, Screen.screenWidth >> 1, DialogLayout.boxY + 3, Screen.screenWidth, 1);
                                            uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.boxY + TextRenderer.getLineHeight() * titleLines, 0);
                                        }
                                        TextRenderer.setFont(loadedImage);
                                        short lineCount = lineWidths[0];
                                        // Paging over wrapped lines. With 11 lines, pageSize 4 and
                                        // cursorIndex 2, shown is 3 and drawing starts at entry 9,
                                        // since entry 0 holds the line count. The text is centred
                                        // in the height left under the title.
                                        int shown = Math.min(pageSize, lineCount - cursorIndex * pageSize);
                                        int textX = Screen.screenWidth >> 1;
                                        int textY = DialogLayout.boxY + titleLineHeight * titleLines
                                                + (DialogLayout.boxHeight - titleLineHeight * titleLines - shown * TextRenderer.getLineHeight() >> 1);
                                        TextRenderer.drawLines(textBuffer, lineWidths, 1 + cursorIndex * pageSize, shown, textX, textY, 1);
                                        TextRenderer.setFont(loadedImage);
                                        // On the last page (cursorIndex >= itemCount - 1) with
                                        // altFlag 1, the side icons switch from 10 to the pair 4
                                        // and 5.
                                        if (altFlag == 1 && cursorIndex >= itemCount - 1) {
                                            drawSideIcons(out, 4, 5);
                                            break;
                                        }
                                        drawSideIcons(out, 10, -1);
                                        break;
                                    }
                                    // Two-panel layout. lastInput decides which panel gets the
                                    // extra shade and when it is drawn. A shade drawn before a
                                    // panel's text leaves the text on top; a shade drawn after
                                    // covers it. With 0 the top text stays clear and the bottom
                                    // text is shaded; with 2 it is the reverse.
                                    drawTintedBar(out, -1879048192, 0, 0, Screen.screenWidth, DialogLayout.panelHeight);
                                    if (lastInput == 0) {
                                        drawTintedBar(out, 1342177280, 0, 0, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    short topLines = 0;
                                    if (frameIds != null) {
                                        topLines = frameIds[0];
                                    }
                                    int topIcon = mapCode(inputModeA);
                                    if (topLines > 0) {
                                        int shown = Math.min(topPageSize, topLines - subCursor * topPageSize);
                                        TextRenderer.setFont(canvasHandle);
                                        int titleHeight = TextRenderer.getLineHeight();
                                        int areaHeight = DialogLayout.panelHeight - titleHeight - 10;
                                        TextRenderer.setFont(loadedImage);
                                        int textY = titleHeight + 5 + (areaHeight - shown * TextRenderer.getLineHeight() >> 1);
                                        // The text moves right by 52 px to make room when the top
                                        // slot has an icon; mapCode returns Integer.MIN_VALUE when
                                        // there is none.
                                        TextRenderer.drawLines(topTitle, frameIds, 1 + subCursor * topPageSize, shown,
                                                2 + (topIcon == Integer.MIN_VALUE ? 0 : 52), textY, 4);
                                    }
                                    if (lastInput == 2) {
                                        drawTintedBar(out, 1342177280, 0, 0, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.panelHeight, 0);
                                    TextRenderer.setFont(canvasHandle);
                                    int topTextId = toSpriteId(inputModeA);
                                    int topTitleLines = 1;
                                    // A negative text id means no title, and one title line is
                                    // assumed for the edge drawn below.
                                    if (topTextId >= 0) {
                                        topTitleLines = readAndDraw(topTextId, Screen.screenWidth - 4, 2, Screen.screenWidth - 5, 8);
                                    }
                                    uiSprite.drawFrame(4, Screen.screenWidth, 2 + TextRenderer.getLineHeight() * topTitleLines, 0);
                                    if (topIcon != Integer.MIN_VALUE) {
                                        uiSprite.drawFrameAnchored(topIcon, 0, DialogLayout.topIconY, 32);
                                    }
                                    int bottomIcon = mapCode(bottomSlot);
                                    drawTintedBar(out, -1879048192, 0, DialogLayout.bottomPanelY, Screen.screenWidth, DialogLayout.panelHeight);
                                    if (lastInput == 2) {
                                        drawTintedBar(out, 1342177280, 0, DialogLayout.bottomPanelY, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    short bottomLines = 0;
                                    if (bottomItems != null) {
                                        bottomLines = bottomItems[0];
                                    }
                                    if (bottomLines > 0) {
                                        int shown = Math.min(bottomPageSize, bottomLines - altCursor * bottomPageSize);
                                        TextRenderer.setFont(canvasHandle);
                                        int titleHeight = TextRenderer.getLineHeight();
                                        TextRenderer.setFont(loadedImage);
                                        int areaHeight = DialogLayout.panelHeight - titleHeight - 10;
                                        int textY = DialogLayout.bottomPanelY + titleHeight + 5 + (areaHeight - shown * TextRenderer.getLineHeight() >> 1);
                                        TextRenderer.drawLines(bottomText, bottomItems, 1 + altCursor * bottomPageSize, shown, 2, textY, 4);
                                    }
                                    if (lastInput == 0) {
                                        drawTintedBar(out, 1342177280, 0, DialogLayout.bottomPanelY, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.bottomPanelY, 0);
                                    TextRenderer.setFont(canvasHandle);
                                    int bottomTextId = toSpriteId(bottomSlot);
                                    int bottomTitleLines = 1;
                                    if (bottomTextId >= 0) {
                                        bottomTitleLines = readAndDraw(bottomTextId, 2, DialogLayout.bottomPanelY + 2, Screen.screenWidth - 5, 4);
                                    }
                                    uiSprite.drawFrame(4, 0, DialogLayout.bottomPanelY + 2 + TextRenderer.getLineHeight() * bottomTitleLines, 0);
                                    if (bottomIcon != Integer.MIN_VALUE) {
                                        uiSprite.drawFrameAnchored(bottomIcon, DialogLayout.bottomIconX, DialogLayout.bottomPanelY + DialogLayout.bottomIconOffset, 34);
                                    }
                                    drawSideIcons(out, 10, -1);
                                    break;
                                }
                                case 6:
                                    drawStatusBar(out, 276, -1, 3);
                                    drawOptionsList(out, Screen.screenWidth >> 1, 60);
                                    break;
                                case 4: {
                                    int innerWidth = Screen.screenWidth - 14;
                                    SpriteSheet frameSprite = sprites[15];
                                    SpriteSheet.bindPainter(out);
                                    int cornerHeight = frameSprite.getFrameHeight(2);
                                    int tabHeight = frameSprite.getFrameHeight(0);
                                    int innerHeight = Screen.screenHeight - 7 - tabHeight - (cornerHeight << 1);
                                    // With dirtyMenu, the tabs are not drawn and only the stats page
                                    // shows, using frame 33 instead of the selected tab's frame.
                                    if (!dirtyMenu) {
                                        frameSprite.drawFrame(hitCount, 4, cornerHeight + 18, 0);
                                        for (int tab = 0; tab < 5; tab++) {
                                            // idleCounter is a bit mask of visible tabs, and the
                                            // selected tab (hitCount) is raised by half a tab
                                            // height. Tab x is 17 + 34 * tab, so tabs 0..4 sit at
                                            // 17..153.
                                            if ((idleCounter & 1 << tab) != 0) {
                                                if (tab == hitCount) {
                                                    frameSprite.drawAnimation(1, cursorIcon, 17 + tab * 34, 18 - (tabHeight >> 1), 0);
                                                } else {
                                                    frameSprite.drawAnimation(1, cursorIcon, 17 + tab * 34, 18, 0);
                                                }
                                            }
                                        }
                                    } else {
                                        frameSprite.drawFrame(33, 4, cornerHeight + 18, 0);
                                    }
                                    out.setColor(3424569);
                                    out.fillRect(4, tabHeight + 18, innerWidth, innerHeight);
                                    int edgeWidth = frameSprite.getFrameHeight(34);
                                    int edgeHeight = frameSprite.getFrameHeight(34);
                                    int sideHeight = frameSprite.getFrameHeight(36);
                                    int columns = Screen.screenWidth / edgeWidth;
                                    int halfColumns = (Screen.screenWidth >> 1) / edgeWidth;
                                    int rows = Screen.screenHeight % sideHeight == 0 ? innerHeight / sideHeight + 1 : innerHeight / sideHeight;
                                    int halfRows = (innerHeight >> 1) / sideHeight;
                                    int bottomEdgeY = Screen.screenHeight - (cornerHeight << 1) - 3;
                                    // The border is tiled from both ends toward the middle. The
                                    // first halfRows or halfColumns tiles run from the top or left
                                    // edge, and the rest are counted back from the far end.
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(37, 4, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(37, 4, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(39, Screen.screenWidth - 7, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(39, Screen.screenWidth - 7, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    frameSprite.drawFrame(41, 4, tabHeight + 18 + edgeHeight, 0);
                                    frameSprite.drawFrame(42, Screen.screenWidth - 7, tabHeight + 18 + edgeHeight, 0);
                                    frameSprite.drawFrame(43, 4, bottomEdgeY, 0);
                                    frameSprite.drawFrame(44, Screen.screenWidth - 7, bottomEdgeY, 0);
                                    for (int k = 0; k < halfColumns; k++) {
                                        frameSprite.drawFrame(34, 4 + k * edgeWidth, tabHeight + 18, 0);
                                    }
                                    for (int k = columns; k > halfColumns; k--) {
                                        frameSprite.drawFrame(34, k * edgeWidth - 18, tabHeight + 18, 0);
                                    }
                                    for (int k = 0; k < halfColumns; k++) {
                                        frameSprite.drawFrame(35, 4 + k * edgeWidth, bottomEdgeY, 0);
                                    }
                                    for (int k = columns; k > halfColumns; k--) {
                                        frameSprite.drawFrame(35, k * edgeWidth - 18, bottomEdgeY, 0);
                                    }
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(38, 4, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(38, 4, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(36, Screen.screenWidth - 7, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(36, Screen.screenWidth - 7, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    frameSprite.drawFrame(45, 4, tabHeight + 18, 0);
                                    frameSprite.drawFrame(46, Screen.screenWidth - 7, tabHeight + 18, 0);
                                    frameSprite.drawFrame(47, 4, bottomEdgeY, 0);
                                    frameSprite.drawFrame(48, Screen.screenWidth - 7, bottomEdgeY, 0);
                                    frameSprite.drawFrame(40, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 0);
                                    if (dirtyMenu) {
                                        drawSummary(out);
                                        break;
                                    }
                                    switch (hitCount) {
                                        case 0:
                                            drawSummary(out);
                                            break;
                                        case 1: {
                                            TextRenderer.setFont(canvasHandle);
                                            int right = Screen.screenWidth - 7;
                                            originX2 = Screen.screenWidth >> 1;
                                            originY2 = 18 + sprites[15].getFrameHeight(2) + 2;
                                            drawSlot(304 + hitCount, originX2, originY2, 1);
                                            int scrollbarX = right - sprites[15].getFrameWidth(13);
                                            int scrollbarY = originY2 + 13;
                                            int scrollbarBottom = ScreenMetrics.contentBottom;
                                            originY2 += 26;
                                            TextRenderer.setFont(backImage);
                                            frameIndex = 20;
                                            // Rows that fit the list area at 26 px each, capped at
                                            // cooldown: 130 px of room gives 5 rows. Rows start at
                                            // the scroll offset delayTimer2.
                                            if ((visibleRows = (ScreenMetrics.contentBottom - originY2) / 26) >= cooldown) {
                                                visibleRows = cooldown;
                                            }
                                            if (comboCount < cooldown) {
                                                for (int row = delayTimer2; row < delayTimer2 + visibleRows; row++) {
                                                    TextRenderer.getText(itemIconIds[frames[row]], textBuffer);
                                                    // The label reads count, "X ", then the item name,
                                                    // with 10 extra chars reserved for the number and
                                                    // separator. resourceCounts and itemIconIds are
                                                    // indexed alike.
                                                    RenderTarget label = new RenderTarget(textBuffer.length() + 10, 0);
                                                    label.append(resourceCounts[frames[row]]);
                                                    label.append("X ");
                                                    label.append(textBuffer);
                                                    if (row == comboCount) {
                                                        out.setColor(1846318);
                                                        out.fillRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        out.setColor(0);
                                                        out.drawRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        drawTextRow(out, label, 17, originY2, 17, right - 7 - 10, canvasHandle, 4);
                                                    } else {
                                                        drawTintedBar(out, 855638016, 4, originY2 - 3, right, frameIndex - 3);
                                                        TextRenderer.setFont(backImage);
                                                        // Unselected rows are clipped to a 13 px strip
                                                        // starting at x 17. The previous clip is saved and
                                                        // put back so later drawing is not cut.
                                                        int[] clip = new int[4];
                                                        clip[0] = out.getClipX();
                                                        clip[1] = out.getClipY();
                                                        clip[2] = out.getClipWidth();
                                                        clip[3] = out.getClipHeight();
                                                        out.setClip(17, originY2, right - 24, 13);
                                                        TextRenderer.drawText(label, 17, originY2, 4);
                                                        out.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                    }
                                                    originY2 += 26;
                                                }
                                            }
                                            if (visibleRows < bonusCount) {
                                                drawArrows(out, scrollbarX, scrollbarY, scrollbarBottom);
                                            }
                                            TextRenderer.setFont(canvasHandle);
                                            // The use prompt appears only when the confirm dialog
                                            // is not shown and the selected item passes
                                            // canUseItem.
                                            if (!autoSave && canUseItem(frames[comboCount])) {
                                                drawAt(TextRenderer.getText(335, null).concat(TextRenderer.getText(629, null)), originX2, ScreenMetrics.contentBottom + 3);
                                            }
                                            if (autoSave) {
                                                drawDetailPanel(out);
                                                break;
                                            }
                                            drawSideIcons(out, 2, 3);
                                            break;
                                        }
                                        case 2: {
                                            TextRenderer.setFont(canvasHandle);
                                            int right = Screen.screenWidth - 7;
                                            originX2 = Screen.screenWidth >> 1;
                                            originY2 = 18 + sprites[15].getFrameHeight(2) + 2;
                                            drawSlot(304 + hitCount, originX2, originY2, 1);
                                            originY2 += 26;
                                            TextRenderer.setFont(loadedImage);
                                            frameIndex = 20;
                                            TextRenderer.setFont(backImage);
                                            frameIndex = 20;
                                            // Same row fit as the item list, but capped at
                                            // bonusCount. Rows index comboGroups, and only
                                            // element 0 of a row, its text id, is read here.
                                            if ((visibleRows = (ScreenMetrics.contentBottom - originY2) / 26) >= bonusCount) {
                                                visibleRows = bonusCount;
                                            }
                                            if (comboCount < bonusCount) {
                                                for (int row = delayTimer2; row < delayTimer2 + visibleRows; row++) {
                                                    TextRenderer.getText(comboGroups[row][0], textBuffer);
                                                    RenderTarget label = new RenderTarget(textBuffer.length(), 0);
                                                    label.append(textBuffer);
                                                    if (row == comboCount) {
                                                        out.setColor(1846318);
                                                        out.fillRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        out.setColor(0);
                                                        out.drawRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        drawTextRow(out, label, 17, originY2, 17, right - 7 - 10, canvasHandle, 4);
                                                    } else {
                                                        drawTintedBar(out, 855638016, 4, originY2 - 3, right, frameIndex - 3);
                                                        TextRenderer.setFont(backImage);
                                                        TextRenderer.drawText(label, 17, originY2, 4);
                                                    }
                                                    originY2 += 26;
                                                }
                                            }
                                            if (vibrateOn) {
                                                SpriteSheet barSprite = sprites[15];
                                                SpriteSheet.bindPainter(out);
                                                int barOffset = barSprite.getFrameHeight(15);
                                                int barWidth = Screen.screenWidth - 56 - 4;
                                                out.setColor(1846318);
                                                out.fillRect(4, (Screen.screenHeight >> 1) - 50, right, 100);
                                                out.setColor(0);
                                                out.drawRect(4, (Screen.screenHeight >> 1) - 50, right, 100);
                                                barSprite.drawAnimation(0, infoIcon, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - 12, 0);
                                                // The fill shrinks by barWidth / 29 for each count
                                                // above 7. On a 240 px screen barWidth is 180 and
                                                // the step is 6, so cooldown2 17 gives 120 px and
                                                // cooldown2 8 gives 174 px.
                                                int fill = barWidth - barWidth / 29 * (cooldown2 - 7);
                                                if (cooldown2 > 7) {
                                                    drawSlot(comboGroups[comboCount][0], Screen.screenWidth >> 1,
                                                            (Screen.screenHeight >> 1) - 25 + barOffset + 13, 1);
                                                    drawSlot(339, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - 25 + barOffset, 1);
                                                    out.setColor(0);
                                                    out.fillRect(28, (Screen.screenHeight >> 1) + barOffset + 13, Screen.screenWidth - 56, 7);
                                                    out.setColor(65280);
                                                    out.fillRect(30, (Screen.screenHeight >> 1) + barOffset + 13 + 2, fill, 3);
                                                } else {
                                                    // At 7 or below, the bar is replaced by a prompt
                                                    // that swaps fonts on each count, so it blinks.
                                                    if (cooldown2 % 2 == 0) {
                                                        TextRenderer.setFont(canvasHandle);
                                                    } else {
                                                        TextRenderer.setFont(backImage);
                                                    }
                                                    drawSlot(comboGroups[comboCount][0], Screen.screenWidth >> 1,
                                                            (Screen.screenHeight >> 1) - 25 + barOffset + 13, 1);
                                                    drawSlot(340, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - 25 + barOffset + 26, 1);
                                                }
                                            }
                                            TextRenderer.setFont(canvasHandle);
                                            // The buy or status line and the icons appear only
                                            // after the countdown ends and no popup is shown. When
                                            // autoSave is set, the confirm dialog takes their
                                            // place.
                                            if (cooldown2 <= 0 && !vibrateOn) {
                                                if (autoSave) {
                                                    drawDetailPanel(out);
                                                    break;
                                                }
                                                if (sfxOn) {
                                                    drawAt(TextRenderer.getText(332, null).concat(TextRenderer.getText(629, null)), originX2, ScreenMetrics.contentBottom + 3);
                                                } else {
                                                    drawSlot(331, originX2, ScreenMetrics.contentBottom + 3, 3);
                                                }
                                                drawSideIcons(out, 2, 3);
                                                break;
                                            }
                                            if (autoSave) {
                                                drawDetailPanel(out);
                                                break;
                                            }
                                            drawSideIcons(out, -1, 3);
                                            break;
                                        }
                                        case 3:
                                            drawStatsPage(out);
                                            break;
                                        case 4:
                                            drawMenu(out);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 7:
                                    drawStatusBar(out, Integer.MIN_VALUE, 10, Integer.MIN_VALUE);
                                    drawSlot(292, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 1);
                                    break;
                                case 8:
                                    drawStatusBar(out, 291, 4, 5);
                                    drawSlot(286, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 1);
                                    break;
                                case 9:
                                    if (bannerHeight > 0) {
                                        out.setColor(0);
                                        out.fillRect(0, 0, Screen.screenWidth, bannerHeight);
                                        out.fillRect(0, Screen.screenHeight - bannerHeight, Screen.screenWidth, bannerHeight);
                                    }
                                    break;
                                case 10:
                                    drawHud(out);
                                    break;
                                case 11:
                                    clearScreen(out);
                                    drawListWithScroll(out);
                                    break;
                                case 12:
                                    drawPopup(out);
                                    break;
                                default:
                                    break;
                                }

                                panelBits = panelBits >> 1;
                            }
                        }
                    }
                }

                if (lastAxis != 0) {
                    // Each bar is Screen.screenHeight / 2 / 10 times targetIndex, with the integer
                    // division done first. A height of 320 gives 16 px per step, so targetIndex 5
                    // makes 80 px bars and 10 closes the whole screen. The bars are drawn last in
                    // this state, so they cover sprites and panels.
                    int barHeight = Screen.screenHeight / 2 / 10 * targetIndex;
                    // darkBorder picks between the two fill colours.
                    out.setColor(darkBorder ? -16777216 : -1);
                    out.fillRect(0, 0, Screen.screenWidth, barHeight);
                    out.fillRect(0, Screen.screenHeight - barHeight, Screen.screenWidth, barHeight);
                }
                break;
            case 19:
                if (!animation.isRunning()) {
                    break;
                }

                animation.draw(out);
                break;
            case 18:
                drawHelpScreen(out);
                break;
            case 22:
                clearScreen(out);
                drawListWithScroll(out);
                break;
            case 24:
                drawPromoScreen(out);
                break;
            case 6:
                clearScreen(out);
                TextRenderer.setFont(canvasHandle);
                drawSlot(290, Screen.screenWidth / 2, Screen.screenHeight / 2, 3);
                drawSideIcons(out, 4, 5);
                break;
            case 20:
                drawTitle(out);
                break;
            case 7: {
                TextRenderer.setFont(canvasHandle);
                int fontHeight = TextRenderer.getLineHeight();
                int rowHeight = fontHeight + 4;
                clearScreen(out);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
                TextRenderer.setFont(loadedImage);
                short[] items = menuItemIds[edgeA[menuIndex]];
                int panelWidth = Screen.screenWidth;
                TextRenderer.setFont(canvasHandle);
                int centerX = panelWidth >> 1;
                int rowY = 80;
                int maxTextWidth = Screen.screenWidth - (Screen.screenWidth >> 2);
                if (panelWidth > Screen.screenWidth) {
                    panelWidth = Screen.screenWidth;
                    centerX = panelWidth >> 1;
                }
                SpriteSheet uiSprite = sprites[2];
                int skip = menuSkip;
                int length = items.length;
                int shownCount = 0;
                // Sized for the entries from menuSkip onward, so menuSkip must not exceed the list
                // length.
                int[] visibleIds = new int[length - skip];
                int[] visibleSlots = new int[length - skip];
                int visibleCount = 0;
                for (int k = 0; k < length; k++) {
                    short id = items[k];
                    // Entries are filtered before display. Negative ids never show, 279 needs
                    // animation.isAvailable(), 281 needs lastMapRow other than -1, and 319 needs
                    // clearedStages above 0. shownCount counts every entry that passes;
                    // visibleCount counts only those at or after menuSkip.
                    if (id >= 0 && (id != 279 || animation.isAvailable()) && (id != 281 || lastMapRow != -1)
                            && (id != 319 || clearedStages > 0)) {
                        shownCount++;
                        if (k >= skip) {
                            visibleIds[visibleCount] = id;
                            // The original index is kept because edgeB and the eventFlags
                            // bits refer to positions in the full list, not in the visible one.
                            visibleSlots[visibleCount] = k;
                            visibleCount++;
                        }
                    }
                }
                // Rows are capped by what fits in MenuArea. With 5 rows of 16 px, the panel is 5 *
                // 16 + 26 = 106 px.
                int maxRows = MenuArea.height / rowHeight;
                int rows = Math.min(visibleCount, maxRows);
                int panelHeight = rows * rowHeight + 26;
                drawTintedBar(out, -436207616, 0, 80, panelWidth, 20);
                drawTintedBar(out, -1442840576, 0, 100, panelWidth, panelHeight);
                uiSprite.drawFrame(4, Screen.screenWidth >> 1, 80, 0);
                uiSprite.drawFrame(4, Screen.screenWidth >> 1, 99, 0);
                uiSprite.drawFrame(4, Screen.screenWidth >> 1, panelHeight + 100 - 1, 0);
                drawSlot(titleIds[edgeA[menuIndex]], centerX, 80 + (20 - fontHeight >> 1), 1);
                rowY += 20;
                TextRenderer.setFont(loadedImage);
                rowY += 9;
                // Scroll arrows show when more entries pass the filter than fit, except in list
                // kind 2 until clearedStages exceeds 1. shownCount here includes entries before
                // menuSkip.
                if (shownCount > maxRows && (edgeA[menuIndex] != 2 || clearedStages > 1)) {
                    uiSprite.drawAnimation(0, scrollIcon, Screen.screenWidth >> 1, 109, 0);
                }
                rowY += 6;
                for (int row = 0; row < rows; row++) {
                    int id = visibleIds[row];
                    TextRenderer.getText(id, listFont);
                    // List kind 3 shows a check mark per entry from the eventFlags bit at its
                    // index, and unchecked unselected rows are shaded.
                    if (edgeA[menuIndex] == 3) {
                        SpriteSheet checkSprite = sprites[61];
                        SpriteSheet.bindPainter(out);
                        int checkWidth = checkSprite.getFrameWidth(1);
                        int checkHeight = checkSprite.getFrameHeight(1);
                        if (visibleSlots[row] == edgeB[menuIndex]) {
                            TextRenderer.setFont(canvasHandle);
                            int textWidth = TextRenderer.getTextWidth(TextRenderer.getText(id, listFont));
                            // Text wider than three quarters of the screen is capped. Capped rows
                            // are drawn clipped rather than centred through drawSlot.
                            if (textWidth > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                            drawTintedBar(out, -1435340174, 0, rowY - 2, Screen.screenWidth, rowHeight + 2);
                            if ((eventFlags & 1 << visibleSlots[row]) != 0) {
                                checkSprite.drawFrame(2, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            } else {
                                checkSprite.drawFrame(1, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            }
                            drawTextRow(out, TextRenderer.getText(id, textBuffer), (Screen.screenWidth >> 1) - (textWidth >> 1), rowY,
                                    (Screen.screenWidth >> 1) - (textWidth >> 1), Screen.screenWidth - 30, canvasHandle, 4);
                        } else {
                            TextRenderer.setFont(loadedImage);
                            int textWidth = TextRenderer.getTextWidth(TextRenderer.getText(id, listFont));
                            if (textWidth > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                            if (textWidth == maxTextWidth) {
                                int[] clip = new int[4];
                                clip[0] = out.getClipX();
                                clip[1] = out.getClipY();
                                clip[2] = out.getClipWidth();
                                clip[3] = out.getClipHeight();
                                out.setClip((Screen.screenWidth >> 1) - (textWidth >> 1), rowY, (Screen.screenWidth >> 1) + (textWidth >> 1) - 20, 13);
                                TextRenderer.drawText(TextRenderer.getText(id, textBuffer), (Screen.screenWidth >> 1) - (textWidth >> 1), rowY, 4);
                                out.setClip(clip[0], clip[1], clip[2], clip[3]);
                            } else {
                                drawSlot(id, centerX, rowY, 1);
                            }
                            if ((eventFlags & 1 << visibleSlots[row]) != 0) {
                                checkSprite.drawFrame(2, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            } else {
                                checkSprite.drawFrame(1, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                                drawTintedBar(out, -2113929216, 0, rowY - (TextRenderer.getLineHeight() >> 3), panelWidth, rowHeight);
                            }
                        }
                    } else if (visibleSlots[row] == edgeB[menuIndex]) {
                        TextRenderer.setFont(canvasHandle);
                        TextRenderer.getText(id, listFont);
                        drawTintedBar(out, -1435340174, centerX - (Screen.screenWidth >> 1), rowY - 2, Screen.screenWidth, rowHeight + 2);
                        drawTextRow(out, TextRenderer.getText(id, textBuffer), centerX, rowY, 10, Screen.screenWidth - 10, canvasHandle, 1);
                    } else {
                        if (id == 279) {
                            TextRenderer.setFont(fontHighlight);
                        } else {
                            TextRenderer.setFont(loadedImage);
                        }
                        drawSlot(id, centerX, rowY, 1);
                        // Kind 2 holds ids 321..327, so this checks indexes 0..6.
                        if (edgeA[menuIndex] == 2 && isEnabledBit(id - 321)) {
                            drawTintedBar(out, -2113929216, 0, rowY - 2, panelWidth, rowHeight);
                        }
                    }
                    rowY += rowHeight;
                }
                rowY += 2;
                if (shownCount > maxRows && (edgeA[menuIndex] != 2 || clearedStages > 1)) {
                    SpriteSheet.bindPainter(out);
                    uiSprite.drawAnimation(1, scrollIcon, Screen.screenWidth >> 1, rowY, 0);
                }
                // The side icons come from pairTable at 2 * kind: kinds 0..2 give 4 and 5, and
                // kind 3 gives 2 and 3.
                short firstIcon = pairTable[edgeA[menuIndex] << 1];
                if (edgeA[menuIndex] == 3 && isUnlocked(edgeB[menuIndex]) || isBusy) {
                    drawSideIcons(out, -1, 3);
                } else {
                    drawSideIcons(out, firstIcon, firstIcon + 1);
                }
                if (isBusy) {
                    TextRenderer.setFont(canvasHandle);
                    int titleHeight = TextRenderer.getLineHeight();
                    int textWidth = Screen.screenWidth - 20;
                    int boxHeight = (Screen.screenHeight >> 1) - 20;
                    originX2 = Screen.screenWidth >> 1;
                    originY2 = 80;
                    out.setColor(0);
                    out.fillRect(0, originY2 + 20 - 4, Screen.screenWidth, boxHeight);
                    SpriteSheet edge = sprites[2];
                    edge.drawFrame(4, Screen.screenWidth >> 1, originY2 + 20 - 4, 1);
                    edge.drawFrame(4, Screen.screenWidth >> 1, originY2 + 20 - 4 + boxHeight, 1);
                    originY2 += titleHeight + 10;
                    drawSlot(menuItemIds[edgeA[menuIndex]][edgeB[menuIndex]], 10, originY2, 4);
                    TextRenderer.setFont(loadedImage);
                    int bodyHeight = TextRenderer.getLineHeight();
                    originY2 += bodyHeight + 10;
                    // The body text is id 563 plus the cursor position. Wrapping it overwrites
                    // lineWidths, which panel 1 also pages through.
                    TextRenderer.getText(563 + edgeB[menuIndex], textBuffer);
                    lineWidths = TextRenderer.wrapText(textBuffer, textWidth - 40);
                    TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], 20, originY2, 0);
                    drawSideIcons(out, -1, 3);
                }
                break;
            }
            case 9:
                clearScreen(out);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
                TextRenderer.setFont(loadedImage);

                // This parses as (height - lineHeight) >> 1: 320 - 12 puts the row at 154.
                int y = Screen.screenHeight - TextRenderer.getLineHeight() >> 1;
                drawTintedBar(out, -1442840576, 0, y - 20, Screen.screenWidth, 40);

                SpriteSheet panelSprite = sprites[2];
                panelSprite.drawFrame(4, Screen.screenWidth >> 1, y - 20, 1);
                panelSprite.drawFrame(4, Screen.screenWidth >> 1, y + 20, 1);

                drawSlot(286, Screen.screenWidth >> 1, y, 3);
                drawSideIcons(out, 4, 5);
                break;
            case 10:
                clearScreen(out);
                drawListWithScroll(out);
                break;
            case 8:
                clearScreen(out);
                TextRenderer.setFont(loadedImage);
                readAndDraw(275, Screen.screenWidth / 2, Screen.screenHeight / 2, Screen.screenWidth - 4, 3);
                drawSideIcons(out, 4, 5);
            // State 8 falls through into these cases, which draw nothing.
            case 4:
            default:
            }
        } catch (Exception ignored) {
            // Any exception ends the rest of the frame without a report. tickComplete is already false,
            // so nothing is painted again until the next request.
            return;
        }
    }

    private static int moveStep;
    private static int anchorY;
    private static int blitCount;
    private static int dirtyFlag;
    private static int savedX = 0;
    private static int savedY = 0;

    /**
     * Serialises the session in a fixed order that readState must mirror field for field; adding,
     * removing or reordering a write here breaks every existing save unless readState changes the
     * same way.
     */
    private static void writeState(SaveStream stream) {
        // Stored as one byte, so this tile value must fit in -128..127 to read back unchanged into
        // savedMapRow.
        stream.writeByte(regionTiles[currentLevel][currentStep * 3]);
        stream.writeInt(lastSlot);
        stream.writeInt(lastMenu);
        stream.writeInt(mapScroll);
        transferAll(stream, true);
        transferStats(stream, true);
        transferItemFlags(stream, true);
        transferState(stream, true);
        stream.writeInt(sortX);
        stream.writeBytes(resourceCounts, resourceCounts.length);
        stream.writeInt(pendingPhase);

        for(int index = 0; index < 3; ++index) {
            stream.writeInt(topIndices[index]);
        }

        stream.writeInt(player.intStats[10]);
        stream.writeInt(player.posX);
        stream.writeInt(player.posY);
        // The layout here (three ints then one byte) is read back as setFlag, savedPhase,
        // savedPhaseB and savedPhaseC, so the two sides must keep the same widths.
        stream.writeByte(player.byteStats[0]);
        stream.writeInt(Sprite.count);
        if(dirtyMenu) {
            stream.writeByte((byte)1);
        } else {
            stream.writeByte((byte)0);
        }

        // Written as a signed byte, so a difficulty above 127 reads back negative; the default 31
        // fits.
        stream.writeByte((byte)difficulty);
        // readState always reads exactly 20 bytes here, so cachedLengths must hold 20 entries.
        stream.writeBytes(cachedLengths, cachedLengths.length);
        // The same eventCount test guards the read, so eventCount must have the same value (1 or
        // not 1) when saving and when loading, or the stream goes out of step.
        if(eventCount != 1) {
            for(int slot = 0; slot < 20; ++slot) {
                if(cachedPaths[slot] == null) {
                    // A zero length means no path; an empty non-null path is therefore loaded back
                    // as null.
                    stream.writeShort((short)0);
                } else {
                    byte[] path = cachedPaths[slot];
                    stream.writeShort((short)path.length);
                    stream.writeBytes(path, path.length);
                }
            }
        }

    }

    /**
     * Precondition: topIndices must already hold at least 3 entries, because resetAll sets it to null
     * and this method writes into it without allocating.
     */
    private static void readState(SaveStream stream) {
        savedMapRow = stream.readByte();
        lastSlot = stream.readInt();
        lastMenu = stream.readInt();
        mapScroll = stream.readInt();
        transferAll(stream, false);
        transferStats(stream, false);
        transferItemFlags(stream, false);
        transferState(stream, false);
        findTarget(stream.readInt());
        stream.readBytes(resourceCounts.length, resourceCounts);
        pendingPhase = stream.readInt();

        for(int index = 0; index < 3; ++index) {
            topIndices[index] = stream.readInt();
        }

        // A player is created only if none exists, so the status read next always has a target.
        if(player == null) {
            player = newActor(0);
        }

        player.setFlag(stream.readInt());
        savedPhase = stream.readInt();
        savedPhaseB = stream.readInt();
        savedPhaseC = stream.readByte();
        Sprite.count = stream.readInt();
        dirtyMenu = stream.readByte() == 1;
        difficulty = stream.readByte();
        cachedLengths = stream.readBytes(20, new byte[20]);
        if(eventCount != 1) {
            for(int slot = 0; slot < 20; ++slot) {
                short length;
                if((length = stream.readShort()) == 0) {
                    cachedPaths[slot] = null;
                } else {
                    cachedPaths[slot] = stream.readBytes(length, new byte[length]);
                }
            }
        }

    }

    private static void resetSession() {
        lastMapRow = -1;
        clearedStages = 0;
        // Unlike deleteSaveStore, which sets -1, this uses Integer.MIN_VALUE.
        savedMapRow = Integer.MIN_VALUE;
        eventFlags = 0;
        resetAll();
    }

    private static void resetAll() {
        lastSlot = 0;
        lastMenu = 0;
        mapScroll = 0;
        bonusA = 0;
        bonusB = 0;
        animTick = 0;
        bonus = 0;
        combo = 0;
        attackLevel = 0;
        defenseLevel = 0;
        keyCount = 0;
        bonusPoints = 0;
        sortX = Integer.MIN_VALUE;
        sortY = Integer.MIN_VALUE;
        hitMinX = Integer.MIN_VALUE;
        hitMinY = Integer.MIN_VALUE;
        clearBytes(resourceCounts);
        pendingPhase = 0;
        topIndices = null;
        savedPhase = 0;
        savedPhaseB = 0;
        savedPhaseC = 0;
        Sprite.count = 0;
        dirtyMenu = false;
        difficulty = 31;
        clearBytes(cachedLengths);

        for(int slot = 0; slot < 20; ++slot) {
            cachedPaths[slot] = null;
        }

    }

    /**
     * The options record is rewritten with lastMapRow = -1 before the save store is deleted, so
     * the stored options no longer point at a level; any failure is ignored.
     */
    private static void deleteSaveStore() {
        try {
            lastMapRow = -1;
            savedMapRow = -1;
            syncRecordStore(0, true);
            RecordStore.deleteRecordStore(optionNames[1]);
        } catch (Exception e) {
        }

    }

    /**
     * optionNames[0] holds options (store 0) and optionNames[1] the game state (store 1). Each
     * store keeps a single record: the first one found is overwritten, or one is added if the
     * store is empty.
     */
    private static void syncRecordStore(int storeIndex, boolean save) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(optionNames[storeIndex], true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            SaveStream stream;
            if(save) {
                (stream = new SaveStream()).setBuffer(new byte[6144]);
                // Format marker checked on load
                stream.writeByte((byte)2);
                switch(storeIndex) {
                    case 0:
                        stream.writeByte((byte)animFrame);
                        stream.writeByte(currentPhase);
                        // Stored as a signed byte so that -1 survives the round trip; level
                        // numbers must stay within -128..127.
                        stream.writeByte((byte)lastMapRow);
                        stream.writeShort((short)clearedStages);
                        stream.writeInt(eventFlags);
                        if(enabled) {
                            stream.writeByte((byte)1);
                        } else {
                            stream.writeByte((byte)0);
                        }
                        break;
                    case 1:
                        writeState(stream);
                        // These record which level and step the saved state belongs to.
                        lastMapRow = currentLevel;
                        savedMapRow = currentStep;
                }

                if(records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), stream.buffer, 0, stream.length);
                } else {
                    store.addRecord(stream.buffer, 0, stream.length);
                }

                stream.close();
                System.gc();
            } else if(records.hasNextElement()) {
                int recordId = records.nextRecordId();
                (stream = new SaveStream()).setBuffer(store.getRecord(recordId));
                // A record without marker 2 is skipped and leaves the current state untouched.
                if(stream.readByte() == 2) {
                    switch(storeIndex) {
                        case 0:
                            animFrame = stream.readByte();
                            currentPhase = stream.readByte();
                            lastMapRow = stream.readByte();
                            clearedStages = stream.readShort();
                            eventFlags = stream.readInt();
                            if(stream.readByte() == 1) {
                                enabled = true;
                            } else {
                                enabled = false;
                            }
                            break;
                        case 1:
                            readState(stream);
                    }
                }

                stream.close();
                System.gc();
            }

            records.destroy();
        } catch (Exception e) {
            // Only a failed load resets the session; a failed save keeps the state in memory.
            if(!save) {
                resetSession();
            }
        }

        // Closing is kept outside the first try so the store is closed even when reading or
        // writing threw.
        try {
            if(store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Uses the same layout as the save record but without the format marker, in the in-memory
     * saveBlock.
     */
    private static void syncSaveBlock(boolean save) {
        SaveStream stream;
        if(save) {
            (stream = new SaveStream()).setBuffer(saveBlock);
            writeState(stream);
            stream.close();
            System.gc();
        } else {
            (stream = new SaveStream()).setBuffer(saveBlock);
            readState(stream);
            System.gc();
        }

    }

    /**
     * The back buffer is delayTimer by lastAction pixels and wraps around: offsetX/offsetY mark
     * where map column anchorX and row anchorY sit in it. A move smaller than the buffer only
     * redraws the newly exposed strips; a larger one, or forceRedraw, redraws everything through
     * startScroll.
     */
    private static void updateView() {
        int viewX = dline;
        int viewY = skyColor;
        dirtyFlag = 0;
        if(forceRedraw) {
            startScroll(viewX, viewY);
            forceRedraw = false;
        } else {
            blitCount = 0;
            int deltaX;
            // Example with delayTimer 240: offsetX 200, deltaX 60 gives offsetX 260, wrapped to
            // 20; map columns anchorX+240.. fill buffer columns 200..239 (40 px), then
            // anchorX+280.. fill 0..19 (20 px).
            if((deltaX = viewX - frameCounter2) > -delayTimer && deltaX < delayTimer) {
                if(deltaX != 0) {
                    int previousOffsetX = offsetX;
                    if((offsetX += deltaX) >= delayTimer) {
                        offsetX -= delayTimer;
                        blitHorizontalStrip(anchorX + delayTimer, previousOffsetX, delayTimer - previousOffsetX);
                        blitHorizontalStrip(anchorX + delayTimer + (delayTimer - previousOffsetX), 0, offsetX);
                    } else if(offsetX < 0) {
                        offsetX += delayTimer;
                        blitHorizontalStrip(anchorX + deltaX, offsetX, delayTimer - offsetX);
                        blitHorizontalStrip(anchorX + deltaX + delayTimer - offsetX, 0, previousOffsetX);
                    } else if(deltaX > 0) {
                        blitHorizontalStrip(anchorX + delayTimer, previousOffsetX, deltaX);
                    } else {
                        blitHorizontalStrip(anchorX + deltaX, previousOffsetX + deltaX, -deltaX);
                    }
                }

                anchorX = viewX;
                frameCounter2 = viewX;
                // -1 means the whole buffer was queued by startScroll and is kept as is.
                if(dirtyFlag != -1) {
                    dirtyFlag = blitCount;
                }

                int deltaY;
                if((deltaY = viewY - cursorY) > -lastAction && deltaY < lastAction) {
                    if(deltaY != 0) {
                        int previousOffsetY = offsetY;
                        if((offsetY += deltaY) >= lastAction) {
                            offsetY -= lastAction;
                            blitVerticalStrip(anchorY + lastAction, previousOffsetY, lastAction - previousOffsetY);
                            blitVerticalStrip(anchorY + lastAction + (lastAction - previousOffsetY), 0, offsetY);
                        } else if(offsetY < 0) {
                            offsetY += lastAction;
                            blitVerticalStrip(anchorY + deltaY, offsetY, lastAction - offsetY);
                            blitVerticalStrip(anchorY + deltaY + lastAction - offsetY, 0, previousOffsetY);
                        } else if(deltaY > 0) {
                            blitVerticalStrip(anchorY + lastAction, previousOffsetY, deltaY);
                        } else {
                            blitVerticalStrip(anchorY + deltaY, previousOffsetY + deltaY, -deltaY);
                        }
                    }

                    anchorY = viewY;
                    cursorY = viewY;
                } else {
                    startScroll(viewX, viewY);
                }
            } else {
                startScroll(viewX, viewY);
            }
        }

        // At most 8 blits are queued per frame (two strips per axis, each split in two at the
        // wrap), within the 24 entries of tileCache.
        for(int index = 0; index < blitCount; ++index) {
            PendingBlit blit = tileCache[index];
            drawMapRegion(blit.screenX, blit.screenY, blit.width, blit.height, blit.mapX, blit.mapY, false);
        }
    }

    private static void drawMapRegion(int screenX, int screenY, int width, int height, int mapX, int mapY, boolean flag) {
        // Split large areas so each pass covers at most 12288 pixels
        while(width * height > 12288) {
            if(width > height) {
                drawMapRegion(screenX, screenY, width >> 1, height, mapX, mapY, flag);
                int nextX = screenX + (width >> 1);
                mapX += width >> 1;
                width -= width >> 1;
                screenX = nextX;
            } else {
                drawMapRegion(screenX, screenY, width, height >> 1, mapX, mapY, flag);
                int nextY = screenY + (height >> 1);
                mapY += height >> 1;
                height -= height >> 1;
                screenY = nextY;
            }
        }

        canvas.setClip(screenX, screenY, width, height);
        SpriteSheet.bindPainter(canvas);
        int tileX = mapX / Grid.tileWidth;
        int tileY = mapY / Grid.tileHeight;
        int rowStart = tileX + tileY * tilesPerRow;
        int startX = (tileX << 5) - mapX + screenX;
        int drawY = (tileY << 5) - mapY + screenY;

        while(drawY < height + screenY) {
            int tileIndex = rowStart;
            int drawX = startX;
            while(drawX < width + screenX) {
                int cell;
                int tileId;
                short tile;
                // Each map cell takes two bytes, tile id then flags; id 255 or a negative
                // tileCosts entry means nothing is drawn. The range check also skips cells before
                // or past the map.
                if((cell = tileIndex << 1) >= 0 && cell < tileFlags.length && (tileId = tileFlags[cell] & 255) != 255 && (tile = tileCosts[tileId]) >= 0) {
                    int cellFlags = tileFlags[cell + 1] & 255;
                    int tileDrawX = drawX;
                    int tileDrawY = drawY;
                    // Bits 1 and 2 shift the draw anchor by one 32-pixel tile; when bit 4 is set
                    // the axes swap and a clear bit 2 shifts X instead.
                    if((cellFlags & 4) != 0) {
                        if((cellFlags & 1) != 0) {
                            tileDrawY += Grid.tileHeight;
                        }

                        if((cellFlags & 2) == 0) {
                            tileDrawX += Grid.tileWidth;
                        }
                    } else {
                        if((cellFlags & 1) != 0) {
                            tileDrawX += Grid.tileWidth;
                        }

                        if((cellFlags & 2) != 0) {
                            tileDrawY += Grid.tileHeight;
                        }
                    }

                    sprites[focusWidget].drawFrame(tile, tileDrawX, tileDrawY, cellFlags);
                }

                drawX += Grid.tileWidth;
                ++tileIndex;
            }

            drawY += Grid.tileHeight;
            rowStart += tilesPerRow;
        }

        // dline/skyColor are moved temporarily so objects draw relative to this buffer region,
        // and restored afterwards because the camera relies on them.
        int previousScrollX = dline;
        int previousScrollY = skyColor;
        dline = mapX - screenX;
        skyColor = mapY - screenY;
        // Culling bounds are widened by 94 and 136 pixels so objects that overlap the region edge
        // are still drawn.
        int left = mapX - 94;
        int top = mapY - 136;
        int right = mapX + width + 94;
        int bottom = mapY + height + 136;

        for(int index = 0; index < frameCount; ++index) {
            Sprite object;
            if((object = objects[index]).speed == 0 && (object.kind == 3 || object.kind == 15)) {
                object.draw(canvas, mapX, mapY, width, height, left, top, right, bottom);
            }
        }

        dline = previousScrollX;
        skyColor = previousScrollY;
        SpriteSheet.clipState = 0;
    }

    private static void startScroll(int x, int y) {
        dirtyFlag = -1;
        anchorX = x;
        anchorY = y;
        offsetX = 0;
        offsetY = 0;
        frameCounter2 = x;
        cursorY = y;
        blitCount = 0;
        queueBlit(x, y, offsetX, offsetY, delayTimer, lastAction);
    }

    private static void blitHorizontalStrip(int mapX, int screenX, int width) {
        if(width == 0) {
            return;
        }

        queueBlit(mapX, anchorY, screenX, offsetY, width, lastAction - offsetY);
        if(offsetY != 0) {
            queueBlit(mapX, anchorY + (lastAction - offsetY), screenX, 0, width, offsetY);
        }

    }

    private static void blitVerticalStrip(int mapY, int screenY, int height) {
        if(height == 0) {
            return;
        }

        queueBlit(anchorX, mapY, offsetX, screenY, delayTimer - offsetX, height);
        if(offsetX != 0) {
            queueBlit(anchorX + (delayTimer - offsetX), mapY, 0, screenY, offsetX, height);
        }

    }

    /**
     * Coordinates are narrowed to short, so they must stay within -32768..32767.
     */
    private static void queueBlit(int mapX, int mapY, int screenX, int screenY, int width, int height) {
        PendingBlit blit;
        (blit = new PendingBlit()).mapX = (short)mapX;
        blit.mapY = (short)mapY;
        blit.screenX = (short)screenX;
        blit.screenY = (short)screenY;
        blit.width = (short)width;
        blit.height = (short)height;
        tileCache[blitCount++] = blit;
    }

    /**
     * With limitStep the view moves at most 32 pixels per axis per call.
     */
    private static void setScrollTarget(int x, int y, boolean limitStep) {
        if(limitStep) {
            if(x > dline + 32) {
                x = dline + 32;
            }

            if(x < dline - 32) {
                x = dline - 32;
            }

            if(y > skyColor + 32) {
                y = skyColor + 32;
            }

            if(y < skyColor - 32) {
                y = skyColor - 32;
            }
        }

        dline = x;
        skyColor = y;
    }

    /**
     * Clamps the wanted origin to 0..mapWidth and 0..mapHeight, then pushes it out of blocking
     * regions; the result goes to savedX/savedY.
     */
    private static void setViewOrigin(int x, int y) {
        int clampedX;
        if((clampedX = x) < 0) {
            clampedX = 0;
        }

        if(clampedX > mapWidth) {
            clampedX = mapWidth;
        }

        if(y < 0) {
            y = 0;
        }

        if(y > mapHeight) {
            y = mapHeight;
        }

        originX = clampedX;
        originY = y;
        searchX = clampedX;
        searchY = y;

        // Clears the visited flags; regionCount must not exceed 8, the size of smallBuffer and of
        // pathBuffer (4 ints per region).
        for(int region = 0; region < regionCount; ++region) {
            smallBuffer[region] = 0;
        }

        searchRegionPath();
        savedX = searchX;
        savedY = searchY;
    }

    // Moves the search point out of blocking regions, returning the cost of the best position found
    private static int searchRegionPath() {
        int x = searchX;
        int y = searchY;

        int hit;
        found: {
            if(x >= 0) {
                if(x <= mapWidth) {
                    if(y < 0) {
                        hit = -1;
                    } else {
                        if(y > mapHeight) {
                            hit = -1;
                        } else {
                            int offset = 0;

                            for(int region = 0; region < regionCount; ++region) {
                                int left = pathBuffer[offset++];
                                int top = pathBuffer[offset++];
                                int right = pathBuffer[offset++];
                                int bottom = pathBuffer[offset++];
                                // Strict comparisons treat a point on a region edge as outside,
                                // which is what lets moving to an edge leave the region.
                                if(x < right && x > left && y < bottom && y > top) {
                                    hit = region + 1;
                                    break found;
                                }
                            }

                            hit = 0;
                        }
                    }
                } else {
                    hit = -1;
                }
            } else {
                hit = -1;
            }
        }

        // Only when both target coordinates are non-zero must the candidate view contain the
        // target.
        if(targetX != 0 && targetY != 0) {
            if(targetX < searchX || targetX > searchX + Screen.viewWidth || targetY < searchY || targetY > searchY + Screen.viewHeight) {
                return 100000;
            }
        }

        if(hit == 0) {
            return Math.abs(searchX - originX) + Math.abs(searchY - originY);
        } else if(hit < 0) {
            return 100000;
        } else if(smallBuffer[--hit] != 0) {
            return 100000;
        } else {
            smallBuffer[hit] = 1;
            int offset = hit << 2;
            int left = pathBuffer[offset++];
            int top = pathBuffer[offset++];
            int right = pathBuffer[offset++];
            int bottom = pathBuffer[offset];
            int startX = searchX;
            int startY = searchY;
            int bestCost = 100000;
            int bestX = 0;
            int bestY = 0;
            searchX = left;
            int cost;
            if((cost = searchRegionPath()) < 100000) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            searchX = startX;
            searchY = startY;
            searchX = right;
            if((cost = searchRegionPath()) < bestCost) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            searchX = startX;
            searchY = startY;
            searchY = top;
            if((cost = searchRegionPath()) < bestCost) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            searchX = startX;
            searchY = startY;
            searchY = bottom;
            if((cost = searchRegionPath()) < bestCost) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            // If every edge fails, the search point ends at (0,0) and 100000 is returned.
            searchX = bestX;
            searchY = bestY;
            smallBuffer[hit] = 0;
            return bestCost;
        }
    }

    static void updateCamera(boolean snap) {
        if(snap) {
            byte direction = player.byteStats[0];
            targetX = player.posX;
            targetY = player.posY - 32;
            // Looks one tile ahead in the player's facing direction and centres the view there,
            // then jumps straight to it.
            setViewOrigin(targetX + Sprite.DIRECTION_ID[direction] * Grid.tileWidth - Screen.viewWidth / 2, targetY + Sprite.STATE_FLAGS[direction] * Grid.tileHeight - Screen.viewHeight / 2);
            dline = savedX;
            skyColor = savedY;
        }

        if(eventX == 1) {
            cameraMode = 5;
        } else {
            cameraMode = 0;
        }

    }

    private static void centerOn(int posX, int posY) {
        targetX = 0;
        targetY = 0;
        setViewOrigin(posX - Screen.viewWidth / 2, posY - Screen.viewHeight / 2);
        cameraMode = 1;
    }

    static void snapCenterTo(int posX, int posY) {
        targetX = 0;
        targetY = 0;
        setViewOrigin(posX - Screen.viewWidth / 2, posY - Screen.viewHeight / 2);
        dline = savedX;
        skyColor = savedY;
        cameraMode = 2;
    }

    private static void followActor(Sprite actor, int offsetX, int offsetY) {
        focusUnit = actor;
        followOffsetX = offsetX;
        followOffsetY = offsetY;
        cameraMode = 3;
    }

    private static void stepCamera() {
        switch(cameraMode) {
            case 0:
                if(player != null) {
                    byte direction = player.byteStats[0];
                    targetX = player.posX;
                    targetY = player.posY - 32;
                    setViewOrigin(targetX + Sprite.DIRECTION_ID[direction] * Grid.tileWidth - Screen.viewWidth / 2, targetY + Sprite.STATE_FLAGS[direction] * Grid.tileHeight - Screen.viewHeight / 2);
                    // >> binds weaker than +, so this is (3*dline + savedX) >> 2, a quarter of
                    // the way toward savedX. Example: dline 100, savedX 180 gives 120, deltaX
                    // 20.
                    int deltaX = (3 * dline + savedX >> 2) - dline;
                    int deltaY = (3 * skyColor + savedY >> 2) - skyColor;
                    // A jump in the target of more than twice the last delta restarts the ramp, so
                    // the view eases in over 10 frames; at moveStep 3 the 20 px delta moves 6 px.
                    if(Math.abs(lastDeltaX) << 1 < Math.abs(deltaX) || Math.abs(lastDeltaY) << 1 < Math.abs(deltaY)) {
                        moveStep = 0;
                    }

                    if(moveStep < 10) {
                        ++moveStep;
                    }

                    int nextX;
                    int nextY;
                    if(moveStep >= 10) {
                        nextX = dline + deltaX;
                        nextY = skyColor + deltaY;
                    } else {
                        nextX = dline + deltaX * moveStep / 10;
                        nextY = skyColor + deltaY * moveStep / 10;
                    }

                    lastDeltaX = deltaX;
                    lastDeltaY = deltaY;
                    setScrollTarget(nextX, nextY, true);
                    return;
                }
                break;
            case 1:
                targetX = 0;
                targetY = 0;
                // Eases an eighth of the way per frame.
                setScrollTarget(7 * dline + savedX >> 3, 7 * skyColor + savedY >> 3, true);
                return;
            case 2:
                targetX = 0;
                targetY = 0;
                setScrollTarget(dline + savedX >> 1, skyColor + savedY >> 1, true);
                return;
            case 3:
                targetX = focusUnit.posX;
                targetY = focusUnit.posY - 32;
                setViewOrigin(targetX + followOffsetX - Screen.viewWidth / 2, targetY + followOffsetY - Screen.viewHeight / 2);
                setScrollTarget(3 * dline + savedX >> 2, 3 * skyColor + savedY >> 2, true);
                return;
            case 4:
                if(scrollSteps == 0) {
                    dline = savedX;
                    skyColor = savedY;
                    cameraMode = 2;
                    return;
                }

                targetX = 0;
                targetY = 0;
                // Linear approach over scrollSteps frames: 0 toward 100 with 4 steps gives 25, 50,
                // 75, 100, then mode 2 takes over.
                setScrollTarget(((scrollSteps - 1) * dline + savedX) / scrollSteps, ((scrollSteps - 1) * skyColor + savedY) / scrollSteps, false);
                --scrollSteps;
                return;
            case 5:
                if(player == null) {
                    return;
                }

                if(eventX == 1 && opponent != null && opponent.isActive()) {
                    targetX = player.posX + opponent.posX >> 1;
                    targetY = player.posY + opponent.posY >> 1;
                    SpriteSheet sheet = sprites[player.spriteIndex];
                    int frame;
                    // A frame index of 0 or less uses frame 4 instead.
                    if((frame = player.animId) <= 0) {
                        frame = 4;
                    }

                    short frameId = sheet.animStarts[frame];
                    sheet.drawFrame(sheet.stepFrames[frameId] & 255, player.posX, player.posY, player.speed);
                    // SpriteSheet.coords is read right after drawFrame, and its y replaces the
                    // midpoint when the cursor is below the player.
                    int[] coords = SpriteSheet.coords;
                    if(player.posY < opponent.posY) {
                        targetY = coords[1] - 13 + opponent.posY >> 1;
                    }
                } else {
                    targetX = player.posX;
                    targetY = player.posY;
                }

                setViewOrigin(targetX - Screen.viewWidth / 2, targetY - (Screen.viewHeight / 2 + 13));
                setScrollTarget(3 * dline + savedX >> 2, 3 * skyColor + savedY >> 2, true);
                return;
            case 6:
                targetX = player.posX;
                targetY = player.posY - 35;
                setViewOrigin(targetX - Screen.viewWidth / 2, targetY - Screen.viewHeight / 2);
                setScrollTarget(7 * dline + savedX >> 3, 7 * skyColor + savedY >> 3, true);
        }

    }

    private static void clearActors() {
        frameCount = 0;
        frameTick = 0;
        spriteCount = 0;
    }

    private static void resetActors() {
        player = null;
        opponent = null;
        spriteIds = null;
        targetSprite = null;
        hoverSprite = null;
        frameCount = 0;
        frameTick = 0;
        spriteCount = 0;
        dirtyCount = 0;
    }

    static Sprite newActor(int kind) {
        return new Sprite(kind);
    }

    /**
     * Returns the slot used, or -1 when all 320 slots are taken. spritePtr only grows.
     */
    static int addActor(Sprite actor) {
        if(frameCount >= 320) {
            return -1;
        } else {
            int slot = frameCount;
            objects[slot] = actor;
            ++frameCount;
            if(spritePtr <= actor.slot) {
                spritePtr = actor.slot + 1;
            }

            return slot;
        }
    }

    /**
     * Removal swaps the last object into the freed slot, so object order is not kept. spriteIds
     * entries naming the removed slot become -1 and those naming the old last slot are moved to
     * the new one.
     */
    static void removeActor(Sprite actor) {
        for(int index = 0; index < frameCount; ++index) {
            if(objects[index].target != null && objects[index].target == actor) {
                objects[index].target = null;
            }

            if(objects[index] == actor) {
                if(opponent == objects[index]) {
                    objects[index].activate(false);
                    opponent = null;
                }

                objects[index] = null;
                --frameCount;
                objects[index] = objects[frameCount];
                objects[frameCount] = null;

                for(int slot = 0; slot < dirtyCount; ++slot) {
                    if(spriteIds[slot] == index) {
                        spriteIds[slot] = -1;
                    } else if(spriteIds[slot] == frameCount) {
                        spriteIds[slot] = (short)index;
                    }
                }
                // The object moved into this slot is checked on the next pass.
                --index;
            }
        }

    }


/**
 * Central game state: the actor table, the handle table that refers to actors,
 * the overlay flags that switch the screen mode, and overlay drawing helpers.
 */

    private static int scratchB;

    private static int lastPage;

    private static int attackBonus;

    private static int defenseBonus;

    private static int editC;

    public static Sprite findUnitById(final int id) {
        // Id 16000 always resolves to the player; other ids are matched from the newest actor
        // down.
        if (id == 16000) {
            return player;
        }
        if (id < 0) {
            return null;
        }

        for (int i = frameCount - 1; i >= 0; i--) {
            if (objects[i].slot == id) {
                return objects[i];
            }
        }
        return null;
    }

    static int allocateUnit(final int kind) {
        // The returned handle is spritePtr as read before newActor runs, and it replaces the
        // sprite's id; -1 when addActor rejects the sprite.
        int handle = spritePtr;
        final Sprite sprite = newActor(kind);
        sprite.slot = handle;
        sprite.state = 0;

        if (addActor(sprite) >= 0) {
            return handle;
        }
        return -1;
    }

    static int getHandle(final Sprite sprite) {
        int slot = -1;

        for (int i = frameCount - 1; i >= 0; i--) {
            if (objects[i] == sprite) {
                slot = i;
                break;
            }
        }

        // Handles index spriteIds, capped at 50; -1 means the sprite is not in the actor table or
        // the handle table is full, even if the sprite already holds a handle.
        if (slot < 0 || slot >= frameCount || dirtyCount >= 50) {
            return -1;
        }

        int freeSlot = -1;

        // An existing handle for this slot is returned as is; otherwise the last freed entry (-1)
        // is reused before the table grows.
        for (int i = 0; i < dirtyCount; i++) {
            if (spriteIds[i] == -1) {
                freeSlot = i;
            }
            if (spriteIds[i] == slot) {
                return i;
            }
        }

        if (freeSlot == -1) {
            freeSlot = dirtyCount++;
        }

        spriteIds[freeSlot] = (short) slot;
        return freeSlot;
    }

    static Sprite getUnitByHandle(final int handle) {
        if (handle < 0 || handle >= dirtyCount) {
            return null;
        }

        // A handle stores an array index, so it is null once that index falls at or beyond
        // frameCount.
        final short slot = spriteIds[handle];
        if (slot < 0 || slot >= frameCount) {
            return null;
        }

        return objects[slot];
    }

    private static boolean allUnitsIdle() {
        // Actors below frameTick, null entries and actors that do not follow the player do not count.
        for (int i = frameTick; i < frameCount; i++) {
            if (objects[i] != null && objects[i].isAggressive() && !objects[i].isInPlayerRange()) {
                return false;
            }
        }
        return true;
    }

    private static void clearPending() {
        for (int i = 0; i < pendingCount; i++) {
            if (pendingUnits[i] != null) {
                removeActor(pendingUnits[i]);
            }
        }
    }

    private static void drawStatusBar(final CanvasPainter painter, final int statusValue, final int leftIcon, final int rightIcon) {
        drawTintedBar(painter, 0xFF000000, 0, 0, Cursor.width, 35);
        drawTintedBar(painter, 0xA0000000, 0, 35, Cursor.width, Cursor.panelHeight);
        drawTintedBar(painter, 0xFF000000, 0, 35 + Cursor.panelHeight, Cursor.width, 35);
        sprites[2].drawFrame(4, Screen.screenWidth >> 1, 35, 0);
        sprites[2].drawFrame(4, Screen.screenWidth >> 1, 35 + Cursor.panelHeight, 0);

        // Integer.MIN_VALUE means no status value, so music and the slot are skipped.
        if (statusValue != Integer.MIN_VALUE) {
            TextRenderer.setFont(canvasHandle);
            drawSlot(statusValue, Cursor.valueX, 18, 1);
        }
        drawSideIcons(painter, leftIcon, rightIcon);
    }

    private static void drawSideIcons(final CanvasPainter painter, final int left, final int right) {
        final SpriteSheet icons = sprites[17];
        SpriteSheet.bindPainter(painter);
        int rightX = 0;

        // -1 leaves that side without an icon.
        if (right != -1) {
            rightX = Screen.screenWidth - 10;
        }
        if (left != -1) {
            icons.drawFrame(left, 0, Screen.screenHeight - 14, 0);
        }
        if (right != -1) {
            icons.drawFrame(right, rightX, Screen.screenHeight - 14, 0);
        }
    }

    static void enableFlag(final int flag) {
        int bit = 0;
        // Flag -1 gives bit 0, so nothing is set, but lastChoice and pendingState are still
        // updated.
        if (flag != -1) {
            bit = 1 << flag;
        }
        if ((flags3 & bit) != 0) {
            return;
        }
        // Flags in mask 0xdfa switch to state 14 and remember the state to return to
        if (mode == 0xe) {
            // While in state 14, further mask flags are ignored, so lastChoice keeps the state
            // from before the overlay opened; state 11 returns to 13 instead.
            if ((bit & 0xdfa) != 0) {
                return;
            }
        } else if (mode == 0xb) {
            lastChoice = 13;
        } else {
            lastChoice = mode;
        }
        flags3 |= bit;
        // 0xdfa holds bits 1, 3-8, 10 and 11; flag 4 gives 0x10, which is in the mask, while flag
        // 12 is not.
        if ((bit & 0xdfa) != 0) {
            setState(14);
        }
        if (flag == 3) {
            selectedOption = 0;
        }
        if (flag == 4) {
            hitCount = 0;
            lastPage = 0;
            comboCount = 0;
            bonusCount = 0;
            // Working copies start from the current levels and key count; buildPageContent runs
            // only after every field is reset.
            attackBonus = attackLevel;
            defenseBonus = defenseLevel;
            editC = keyCount;
            delayTimer2 = 0;
            cooldown = 0;
            musicOn = false;
            vibrateOn = false;
            editing = false;
            autoSave = false;
            cooldown2 = 0;
            frameIndex = 0;
            buildPageContent();
        }
        pendingState = 2;
    }

    static void disableFlag(final int flag) {
        final int bit = 1 << flag;
        if ((flags3 & bit) == 0) {
            return;
        }
        flags3 &= ~bit;
        // Closing flag 12 rewinds the scroll to its starting offset of -25.
        if (flag == 0xc) {
            slideOffset = -25;
            scrollTimer = 0;
        }
        // Return to the remembered state once no mask flag remains set
        if ((bit & 0xdfa) != 0 && (flags3 & 0xdfa) == 0) {
            setState(lastChoice);
        }
    }

/*
 * Per-frame input handling for menus and screens, resource and item helpers,
 * and a code lookup table.
 */
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutMargin;
    private static boolean showOverlay;
    private static int anchorMode;
    static int loadStep = 0;
    static Sprite intentCursor;
    static Sprite cursorBackdrop;
    /*
     * itemFlags has six entries: markItemFlag uses slots 0 and 3, and transferItemFlags saves all of them.
     */
    /*
     * resourceCounts is indexed by resource id 0..40; addResource routes id 40 to the bonus points instead.
     */
    private static int subCount;
    private static int upKeyMask;
    private static int downKeyMask;
    /*
     * slideOffset: -25 is the hidden resting position of the sliding banner used by screen 12.
     */
    static int noticeCount = 0;
    /*
     * dialogIds is the menu order on screen 3; selectedOption indexes this array.
     */
    // comboGroups, per entry: two ids, the item gained, then (amount, resource) pairs it costs
    /*
     * edgeA/edgeB: menu stack with room for four levels; menuIndex is the top.
     */
    public static int activeArea;
    static int stageResult;

    private static void processInput() {
        // With no screen active, a mode of 13 hands the keys to the in-game HUD input (handleInput).
        if (flags3 == 0 && mode == 13) {
            handleInput();
            return;
        }

        int screenBits = flags3;
        // screenBits is a local copy of flags3, so screens enabled or disabled while handling one bit do
        // not change which screens run this tick. Bit n is handled by case n, lowest bit first;
        // bit 0 has no case and does nothing here.
        for (int screen = 0; screenBits != 0; screen++, screenBits >>= 1) {
            if ((screenBits & 1) != 0) {
                switch (screen) {
                    case 1: {
                        if (lastInput == 1) {// handle up/down
                            if (isHeld(upKeyMask)) {
                                setPendingArg(1);

                                // Clears the up key's bits from heldMask once it has been acted on.
                                heldMask = heldMask & ~upKeyMask;
                                if (cursorIndex < itemCount - 1) {
                                    cursorIndex++;
                                } else {
                                    updateAction();
                                }
                            } else if (isHeld(downKeyMask) && altFlag == 1) {
                                setPendingArg(0);

                                heldMask = heldMask & ~downKeyMask;
                                if (cursorIndex >= itemCount - 1) {
                                    updateAction();
                                } else if (cursorIndex > 0) {
                                    cursorIndex--;
                                }
                            }

                        } else {
                            // selection is a working copy of either the sub cursor or the alt
                            // cursor, chosen by lastInput, and it is written back after the key
                            // handling.
                            int selection;
                            int count;

                            if (lastInput == 0) {
                                selection = subCursor;
                                count = subCount;
                            } else {
                                selection = altCursor;
                                count = altCount;
                            }

                            if (isHeld(upKeyMask)) {
                                resetInput(0);
                                setPendingArg(1);

                                if (selection < count - 1) {
                                    selection++;
                                } else {
                                    updateAction();
                                    pendingRun = true;
                                }
                            } else if (isHeld(downKeyMask)) {
                                setPendingArg(0);
                                heldMask = heldMask & ~downKeyMask;

                                if (altFlag == 1 && selection >= count - 1) {
                                    updateAction();
                                } else if (selection > 0) {
                                    selection--;
                                }
                            }

                            if (lastInput == 0)
                                subCursor = selection;
                            else
                                altCursor = selection;
                        }
                        break;
                    }
                    case 2:
                        handleInput();
                        break;
                    case 3:
                        inGame = true;
                        if (isReleased(33283)) {
                            // Adding the array length before the modulo keeps the result
                            // non-negative: moving back from 0 gives (0 - 1 + 4) % 4 = 3.
                            selectedOption = (selectedOption
                                    + (isReleased(513) ? -1 : 1)
                                    + dialogIds.length) % dialogIds.length;
                        } else if (isPressed(8912960)) {
                            disableFlag(3);
                            if (lastChoice == 13)
                                enableFlag(2);
                            inGame = false;
                            if (player.intStats[2] == 18) {
                                player.setAction(7);
                                disableFlag(0);
                            }
                            autoRepeat = false;
                        } else if (isPressed(32) || isHeld(4112)) {
                            resetInput(0);

                            switch (dialogIds[selectedOption]) {
                                case 276:
                                    disableFlag(3);
                                    enableFlag(6);
                                    break;
                                case 277:
                                    disableFlag(3);
                                    enableFlag(5);
                                    buildHeader();
                                    break;
                                case 282:
                                    disableFlag(3);
                                    if (lastChoice == 13)
                                        enableFlag(2);
                                    inGame = false;
                                    if (player.intStats[2] == 18) {
                                        player.setAction(7);
                                        disableFlag(0);
                                    }
                                    autoRepeat = false;
                                    break;
                                case 291:
                                    disableFlag(3);
                                    enableFlag(8);
                                    break;
                            }
                        }
                        break;
                    case 4: {
                        // Leaving the case here also skips the cursor icon animation at the end of
                        // case 4.
                        if (dirtyMenu) {
                            handleNavigation();
                            break;
                        }

                        // Page changes are blocked while the stat editor or the purchase cooldown
                        // is active. Pages run 0..4 and wrap: left from 0 goes to 4 and right from
                        // 4 goes to 0. Range mode and the hold state are reset on every change.
                        if (isPressed(2052)) {
                            if (!musicOn && !vibrateOn) {
                                clearFlag(lastPage);

                                resetInput(0);

                                if (hitCount > 0) hitCount = lastPage - 1;
                                else if (hitCount == 0) hitCount = 4;

                                lastPage = hitCount;
                                buildPageContent();
                                holdCount = 0;
                                firstRow = -1;
                                holdMax = 0;

                                autoSave = false;
                            }
                        } else if (isPressed(8200) && !musicOn && !vibrateOn) {
                            clearFlag(lastPage);
                            resetInput(0);

                            if (hitCount < 4) hitCount = lastPage + 1;
                            else if (hitCount == 4) hitCount = 0;

                            lastPage = hitCount;
                            buildPageContent();
                            holdCount = 0;
                            firstRow = -1;
                            holdMax = 0;

                            autoSave = false;
                        }

                        // On page 3, confirm outside range mode switches to editing stats, and
                        // that blocks page changes.
                        if (!autoSave && hitCount == 3 && isPressed(4112)) {
                            musicOn = true;
                        }

                        switch (hitCount) {
                            case 0: {
                                handleNavigation();
                                break;
                            }
                            case 1:
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!autoSave && canUseItem(frames[comboCount])) {
                                            useItem(frames[comboCount]);
                                            // The list is rebuilt once the used item runs out, so
                                            // the row no longer shows an empty entry.
                                            if (resourceCounts[frames[comboCount]] <= 0)
                                                buildItemList();
                                        }
                                    } else if (isPressed(32770)) {
                                        if (autoSave) {
                                            // In range mode, up and down adjust holdCount within
                                            // 0..holdMax instead of moving the row, and holdDir
                                            // records the last direction.
                                            if (++holdCount > holdMax) holdCount = holdMax;
                                            holdDir = 1;
                                        } else {
                                            if (comboCount < bonusCount - 1) {
                                                // delayTimer2 is the first visible row. When the
                                                // cursor steps one past the window, the window
                                                // scrolls by one. For example, with 5 visible rows
                                                // and a first row of 0, moving from row 4 to row 5
                                                // makes the first row 1.
                                                if (++comboCount >= visibleRows) {
                                                    if (comboCount == delayTimer2 + visibleRows) delayTimer2++;
                                                }
                                            }
                                        }
                                    } else if (isPressed(513)) {
                                        if (autoSave) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else {
                                            if (comboCount > 0) {
                                                // Moving above the first visible row scrolls the
                                                // window up by one.
                                                if (--comboCount < delayTimer2) delayTimer2--;
                                            }
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (autoSave) autoSave = false;
                                        else {
                                            disableFlag(4);
                                            if (lastChoice == 13)
                                                enableFlag(2);
                                            if (player.intStats[2] == 18) {
                                                player.setAction(7);
                                                disableFlag(0);
                                            }
                                            autoRepeat = false;
                                        }

                                        holdCount = 0;
                                        firstRow = -1;
                                        holdMax = 0;

                                        autoSave = false;
                                    } else if (isPressed(32)) {
                                        autoSave = true;
                                    }
                                }
                                break;
                            case 2: {
                                bonusCount = comboGroups.length;
                                // The info icon advances one frame per tick, wrapping at the frame
                                // count of animation 0.
                                infoIcon = ++infoIcon % sprites[15].getStepCount(0);

                                boolean canBuy = true;
                                // Index 3 onward holds (amount, resource) pairs, so i is an amount
                                // and i + 1 a resource. For example, entry {462, 499, 3, 1, 19, 2,
                                // 10} needs 1 of resource 19 and 2 of resource 10 to gain item 3.
                                for (int i = 3; i < comboGroups[comboCount].length; i += 2)
                                    if (resourceCounts[comboGroups[comboCount][i + 1]] < comboGroups[comboCount][i])
                                        canBuy = false;
                                // The local result is copied to the static field sfxOn,
                                // so the flag is kept after this handler returns.
                                GameEngine.sfxOn = canBuy;
                                // After a purchase, cooldown2 counts 36 ticks. Until the back key
                                // clears vibrateOn after the count reaches 0, buying, moving and
                                // page switching are blocked.
                                if (cooldown2 > 0) {
                                    if (--cooldown2 == 0) playVoice(14, false);
                                    vibrateOn = true;
                                }
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!autoSave && canBuy && !vibrateOn) {
                                            cooldown2 = 36;
                                            for (int i = 3; i < comboGroups[comboCount].length; i += 2)
                                                if (resourceCounts[comboGroups[comboCount][i + 1]] >= comboGroups[comboCount][i])
                                                    addResource(comboGroups[comboCount][i + 1], -comboGroups[comboCount][i]);
                                            // The amount gained rises with keyCount. Item 2 gives
                                            // 2 from 100, 3 from 500 and 4 from 900. Item 3 gives
                                            // 2 from 800. Item 5 gives 2 from 700 and 3 from 1000.
                                            // Every other item gives 1.
                                            int gain = 1;
                                            switch (comboGroups[comboCount][2]) {
                                                case 2:
                                                    if (keyCount >= 900) gain = 4;
                                                    else if (keyCount >= 500) gain = 3;
                                                    else if (keyCount >= 100) gain = 2;
                                                    break;
                                                case 3:
                                                    if (keyCount >= 800) gain = 2;
                                                    break;
                                                case 5:
                                                    if (keyCount >= 1000) gain = 3;
                                                    else if (keyCount >= 700) gain = 2;
                                                    break;
                                            }
                                            addResource(comboGroups[comboCount][2], gain);
                                            fireEvents(2, comboGroups[comboCount][2], -1);
                                        }
                                    } else if (isPressed(32770)) {
                                        if (autoSave) {
                                            if (++holdCount > holdMax) holdCount = holdMax;
                                            holdDir = 1;
                                        } else if (!vibrateOn) {
                                            if (comboCount < bonusCount - 1) comboCount++;
                                            else comboCount = bonusCount - 1;
                                        }
                                    } else if (isPressed(513)) {
                                        if (autoSave) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else if (!vibrateOn) {
                                            if (comboCount > 0) comboCount--;
                                            else comboCount = 0;
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (!musicOn) {
                                            if (vibrateOn) {
                                                if (cooldown2 == 0) vibrateOn = false;
                                            } else if (autoSave) {
                                                autoSave = false;
                                            } else {
                                                disableFlag(4);
                                                if (lastChoice == 13)
                                                    enableFlag(2);
                                                if (player.intStats[2] == 18) {
                                                    player.setAction(7);
                                                    disableFlag(0);
                                                }
                                                autoRepeat = false;
                                                idleCounter = 0;
                                            }
                                            holdCount = 0;
                                            firstRow = -1;
                                            holdMax = 0;
                                            autoSave = false;
                                        }
                                    } else if (isPressed(32) && !vibrateOn) {
                                        autoSave = true;
                                    }
                                }
                                break;
                            }
                            case 3:
                                bonusCount = 3;
                                if (isPressed(4112)) {
                                    if (!autoSave) {
                                        if (musicOn && !editing) {
                                            // Entering edit mode snapshots the three levels and
                                            // the point total, so back can undo all spending done
                                            // in the editor.
                                            baseA = attackLevel;
                                            baseB = defenseLevel;
                                            baseC = keyCount;
                                            attackBonus = baseA;
                                            defenseBonus = baseB;
                                            editC = baseC;
                                            editStart = bonusPoints;
                                            editing = true;
                                        }
                                    }
                                } else if (isPressed(32770)) {
                                    if (musicOn) {
                                        if (comboCount < bonusCount - 1) comboCount++;
                                        else comboCount = bonusCount - 1;
                                    }
                                } else if (isPressed(513)) {
                                    if (musicOn) {
                                        if (comboCount > 0) comboCount--;
                                        else comboCount = 0;
                                    }
                                } else if (isPressed(8912960)) {
                                    if (autoSave) {
                                        autoSave = false;
                                    } else if (musicOn) {
                                        // Back discards the edit by restoring the points held at
                                        // entry; the drafts are not written back.
                                        if (bonusPoints != editStart) bonusPoints = editStart;
                                        musicOn = false;
                                    } else {
                                        disableFlag(4);
                                        if (lastChoice == 13) enableFlag(2);
                                        if (player.intStats[2] == 18) {
                                            player.setAction(7);
                                            disableFlag(0);
                                        }
                                        autoRepeat = false;
                                        idleCounter = 0;
                                    }
                                    editing = false;
                                } else if (isPressed(32)) {
                                    // Commit writes a draft back only where it exceeds its base,
                                    // so lowering a value in the editor never lowers the stored
                                    // level.
                                    if (musicOn) {
                                        if (attackBonus > baseA) attackLevel = attackBonus;
                                        if (defenseBonus > baseB) defenseLevel = defenseBonus;
                                        if (editC > baseC) keyCount = editC;
                                        autoSave = false;
                                        musicOn = false;
                                    } else autoSave = true;
                                    editing = false;
                                }
                                // Raising a draft costs 100 points only once it passes the
                                // committed level, and it caps at 1000. With fewer than 100
                                // points, a draft can only climb back up to its base. For example,
                                // attackLevel 300 and 250 points: two presses give 500 and leave
                                // 50 points; a third press does nothing.
                                if (isReleased(8200)) {
                                    switch (comboCount) {
                                        case 0:
                                            if (bonusPoints >= 100) {
                                                if (attackBonus < 1000) {
                                                    attackBonus += 100;
                                                    if (attackLevel < attackBonus)
                                                        bonusPoints -= 100;
                                                }
                                            } else if (attackBonus < baseA)
                                                attackBonus += 100;
                                            break;
                                        case 1:
                                            if (bonusPoints >= 100) {
                                                if (defenseBonus < 1000) {
                                                    defenseBonus += 100;
                                                    if (defenseLevel < defenseBonus)
                                                        bonusPoints -= 100;
                                                }
                                            } else if (defenseBonus < baseB)
                                                defenseBonus += 100;
                                            break;
                                        case 2:
                                            if (bonusPoints >= 100) {
                                                if (editC < 1000) {
                                                    editC += 100;
                                                    if (keyCount < editC)
                                                        bonusPoints -= 100;
                                                }
                                            } else if (editC < baseC)
                                                editC += 100;
                                            break;
                                    }
                                } else if (isReleased(2052)) {
                                    switch (comboCount) {
                                        case 0:
                                            if (attackBonus > 0) {
                                                if (attackBonus > attackLevel)
                                                    bonusPoints += 100;
                                                attackBonus -= 100;
                                            }
                                            break;
                                        case 1:
                                            if (defenseBonus > 0) {
                                                if (defenseBonus > defenseLevel)
                                                    bonusPoints += 100;
                                                defenseBonus -= 100;
                                            }
                                            break;
                                        case 2:
                                            if (editC > 0) {
                                                if (editC > keyCount)
                                                    bonusPoints += 100;
                                                editC -= 100;
                                            }
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!autoSave && comboCount < 8 && hasFlag(comboCount)) {
                                            if (comboCount < maxRows && selectedCount < 3
                                                    && comboCount < rowItemIds.length
                                                    && hasItemFlag(rowItemIds[comboCount])) {
                                                // With more than one row selected, a press toggles
                                                // the row. With one or none selected, it can only
                                                // select, so the last selected row cannot be cleared
                                                // here. Nothing is added once three are selected.
                                                if (selectedCount > 1)
                                                    selectedFlags[comboCount] = !selectedFlags[comboCount];
                                                else if (selectedCount <= 1 && !selectedFlags[comboCount])
                                                    selectedFlags[comboCount] = true;
                                            }
                                            // At the limit of three, pressing a selected row
                                            // clears it.
                                            if (selectedCount == 3 && selectedFlags[comboCount]) {
                                                selectedFlags[comboCount] = false;
                                                selectedCount--;
                                            }
                                            // The count is always recomputed from the flags, so it
                                            // matches selectedFlags whatever the branches above
                                            // did.
                                            selectedCount = 0;
                                            for (int row = 0; row < selectedFlags.length; row++)
                                                if (selectedFlags[row]) selectedCount++;
                                            // rebuild the slot list, keeping the current slot on the same item
                                            int selectedItem = topIndices[frameSkip];
                                            for (int slot = 0; slot < topIndices.length; slot++)
                                                topIndices[slot] = -1;
                                            for (int row = 0, slot = 0; row < selectedFlags.length; row++) {
                                                if (hasFlag(row) && selectedFlags[row]) {
                                                    topIndices[slot] = row;
                                                    if (selectedItem == topIndices[slot]) frameSkip = slot;
                                                    slot++;
                                                }
                                                // Only as many selected rows as topIndices has slots are
                                                // kept; the rest are dropped from the list.
                                                if (slot >= topIndices.length) break;
                                            }
                                            // If the remembered item is no longer selected, the
                                            // slot falls back to the first one.
                                            if (topIndices[frameSkip] == -1) frameSkip = 0;
                                            if (opponent != null && opponent.kind == 12) {
                                                opponent.activate(true);
                                            }
                                        }
                                    } else if (isPressed(32770)) {
                                        if (autoSave) {
                                            if (++holdCount > holdMax) holdCount = holdMax;
                                            holdDir = 1;
                                        } else {
                                            if (comboCount < bonusCount - 1) {
                                                if (++comboCount >= visibleRows) {
                                                    if (comboCount == delayTimer2 + visibleRows) delayTimer2++;
                                                }
                                            }
                                        }
                                    } else if (isPressed(513)) {
                                        if (autoSave) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else {
                                            if (comboCount > 0) {
                                                if (--comboCount < delayTimer2) delayTimer2--;
                                            }
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (autoSave) autoSave = false;
                                        else {
                                            disableFlag(4);
                                            if (lastChoice == 13)
                                                enableFlag(2);
                                            if (player.intStats[2] == 18) {
                                                player.setAction(7);
                                                disableFlag(0);
                                            }
                                            autoRepeat = false;
                                            idleCounter = 0;
                                        }
                                        holdCount = 0;
                                        firstRow = -1;
                                        holdMax = 0;
                                        autoSave = false;
                                    } else if (isPressed(32) && hasFlag(comboCount)) {
                                        autoSave = true;
                                    }
                                }
                                break;
                        }
                        // The cursor icon advances one frame per tick, wrapping at the frame count
                        // of animation 1.
                        cursorIcon = ++cursorIcon % sprites[15].getStepCount(1);
                        break;
                    }
                    case 5:
                        if (isReleased(8912960)) {
                            resetInput(0);
                            disableFlag(5);
                            enableFlag(3);
                        }
                        handleSlider();
                        break;
                    case 6:
                        if (isReleased(8912960)) {
                            // The help screen syncs the record store before returning to screen 3.
                            syncRecordStore(0, true);
                            resetInput(0);
                            eventTimer = 0;
                            disableFlag(6);
                            enableFlag(3);
                        }
                        handleMenuInput();
                        break;
                    case 7:
                        // The 32 key returns to screen 3, and the back key goes to screen 4.
                        if (isReleased(32) || isReleased(8912960)) {
                            resetInput(0);
                            eventTimer = 0;
                            disableFlag(7);
                            if (isReleased(32)) enableFlag(3);
                            if (isReleased(8912960)) enableFlag(4);
                        }
                        break;
                    case 8:
                        if (isReleased(32)) {
                            setState(23);
                            inGame = false;
                            menuIndex = -1;
                            // menuIndex starts at -1, so the pre-increment puts this first entry
                            // at slot 0.
                            edgeA[++menuIndex] = 0;

                        } else if (isReleased(8912960)) {
                            resetInput(0);
                            eventTimer = 0;
                            disableFlag(8);
                            enableFlag(3);
                        }
                        break;
                    // The loop stops only on exact equality, so the distance to fadeTarget must be
                    // a multiple of fadeStep.
                    case 9:// slide the banner toward its target
                        if (bannerHeight != fadeTarget)
                            bannerHeight += fadeStep;
                        else
                            disableFlag(9);
                        break;
                    case 10:
                        if (isHeld(4144)) {
                            disableFlag(10);
                            // With no events left, either the game ends after level 6 or the next
                            // stage is loaded. Otherwise a panel is opened.
                            if (eventCount == 0) {
                                if (currentLevel == 6) {
                                    finishGame();
                                    beginTransition(true, 23);
                                    menuIndex = 0;
                                    // menuIndex is set to 0 and then pre-incremented, so this
                                    // entry goes into slot 1.
                                    edgeA[++menuIndex] = 1;
                                    edgeB[menuIndex] = 1;
                                } else {
                                    clearCache();
                                    clearScripts();
                                    resetActors();
                                    display.clearFrames();

                                    short[] range = levelData[currentLevel + 1];
                                    // Removes display blocks in the half-open range [range[0],
                                    // range[1]) taken from the next level's entry.
                                    for (int i = range[0]; i < range[1]; i++)
                                        display.removeBlock(i);
                                    // The map arrays are dropped before System.gc so their memory
                                    // can be reclaimed before startStage loads the next stage.
                                    tileFlags = null;
                                    tileCosts = null;
                                    tileBytes = null;
                                    System.gc();

                                    startStage(currentLevel + 1);
                                }
                            } else {
                                beginTransition(true, 23);
                                menuIndex = 0;
                                edgeA[++menuIndex] = 2;
                                edgeB[menuIndex] = 0;
                            }
                        }
                        break;
                    case 11:
                        if (isReleased(32)) {
                            disableFlag(11);
                            beginTransition(false, 13);
                        }
                        scrollList();
                        break;
                    // The banner moves from -25 to 0 in steps of 5 (five ticks), holds for about
                    // 30 ticks of animTimer, then moves back and turns its own flag off. A
                    // scrollTimer of 0 means idle.
                    case 12:// slide in, hold for 30 ticks, slide out
                        switch (scrollTimer) {
                            case 1:
                                if (slideOffset < 0) slideOffset += 5;
                                else {
                                    slideOffset = 0;
                                    scrollTimer = 2;
                                    animTimer = 0;
                                }
                                break;
                            case 2:
                                if (animTimer >= 30) scrollTimer = 3;
                                break;
                            case 3:
                                if (slideOffset > -25) slideOffset -= 5;
                                else {
                                    slideOffset = -25;
                                    scrollTimer = 0;
                                    disableFlag(12);
                                }

                                break;
                        }
                        animTimer++;
                        break;
                }
            }
        }
    }

    private static void clearItemFlags() {
        itemFlags[0] = 0;
        itemFlags[3] = 0;
    }

    private static void markItemFlag(int group) {
        // Writes slot group * 3, so group must be 0 or 1 for the six-entry array; clearItemFlags resets
        // exactly those two slots.
        itemFlags[group * 3] = 2;
    }

    private static void transferItemFlags(SaveStream stream, boolean save) {
        // Save and load walk all six entries in the same order, so the stream stays aligned either
        // way.
        for (int i = 0; i < itemFlags.length; i++)
            if (save) stream.writeShort(itemFlags[i]);
            else {
                itemFlags[i] = stream.readShort();
            }
    }

    static void addResource(int resource, int amount) {
        // Resource 40 never touches resourceCounts here; it feeds the bonus points that the stat
        // editor on page 3 spends.
        if (resource == 40) {
            bonusB += amount;
            bonusPoints += amount;
        } else {
            // resourceCounts is a byte array, so a gain stops at 127, the most a byte holds.
            resourceCounts[resource] = (byte) Math.min(127, resourceCounts[resource] + amount);
            // A negative amount never leaves a count below zero, so spending more than is held
            // just empties it.
            if (resourceCounts[resource] < 0) resourceCounts[resource] = 0;

            // Only gains raise the notice, fire events, unlock achievements and trigger the event;
            // losses stay silent.
            if (amount > 0) {
                lastEvent = 1;
                eventTarget = resource;

                fireEvents(1, resource, -1);

                if (resource == 35) {
                    // The achievement is unlocked only while bit 0x8000 of eventFlags is clear;
                    // bit 0x10000 gates the next one the same way.
                    if ((eventFlags & 0x8000) == 0)
                        setEventFlag((short) 15);
                } else if (resource == 34) {
                    if ((eventFlags & 0x10000) == 0)
                        setEventFlag((short) 16);
                }

                if (isSelected(2097152)) {
                    tryOpenItem(2097152, 604, 0);
                }
            }

        }
    }

    /**
     * Codes not listed, such as 0, 9 and 11, map to 14. Several codes share a result, and -1 maps
     * to Integer.MIN_VALUE.
     */
    private static int mapCode(int code) {
        switch (code) {
            case -1:
                return Integer.MIN_VALUE;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 7;
            case 4:
                return 8;
            case 5:
                return 9;
            case 6:
                return 10;
            case 7:
                return 11;
            case 8:
                return 12;
            case 10:
            case 22:
                return 14;
            case 12:
                return 16;
            case 13:
                return 14;
            case 14:
                return 17;
            case 15:
                return 6;
            case 16:
                return 7;
            case 17:
                return 9;
            case 18:
                return 17;
            case 19:
                return 10;
            case 20:
                return 15;
            case 21:
                return 15;
            default:
                return 14;
        }
    }

    private static void finishGame() {
        // After the last chapter no next stage is entered and saved, so the cleared-stage bit
        // and achievement that chapter end just set are written to the options record here.
        syncRecordStore(0, true);
    }



   /*
    * statusLabelIds: 29 ids, one per slot bit 0..28; lowestBit, bitMask and selectFirstFlag use the same bound.
    */
   static int flags1;
   private static int pendingArg;
   /*
    * Popup height is 25 + slideOffset, so starting at -25 gives a height of 0.
    */
   /*
    * scrollY2: -29 is the fully hidden position of the slot menu; handleInput slides it between here and 0.
    */
   private static int pressedKey;
   private static boolean needsRefresh;
   private static boolean pendingClear;

   private static int toSpriteId(int code) {
      // Integer.MIN_VALUE is the no-sprite result for -1, 0, 4, 9, 11 and any code outside 1..22.
      switch (code) {
         case -1:
            return Integer.MIN_VALUE;
         case 0:
         case 4:
         case 9:
         case 11:
         default:
            return Integer.MIN_VALUE;
         case 1:
            return 248;
         case 2:
            return 250;
         case 3:
            return 249;
         case 5:
            return 251;
         case 6:
            return 252;
         case 7:
            return 253;
         case 8:
            return 254;
         case 10:
            return 446;
         case 12:
            return 256;
         case 13:
            return 257;
         case 14:
            return 258;
         case 15:
            return 259;
         case 16:
            return 260;
         case 17:
            return 261;
         case 18:
            return 262;
         case 19:
            return 263;
         case 20:
            return 264;
         case 21:
            return 265;
         case 22:
            return 255;
      }
   }

   private static void updateAction() {
      disableFlag(1);
      enableFlag(pendingState);
      // Only kind-1 pages carry a choice. pendingArg 1 takes the first branch of each action type,
      // and anything else takes the second.
      if(altFlag == 1) {
         switch(scrollOffset) {
         case 1:
            if(pendingArg == 1) {
               setActiveState(2, getRangeLow(lineStart), 1);
            } else {
               setActiveState(2, getRangeLow(lineStart), 3);
            }

            return;
         case 2:
            if(pendingArg == 1) {
               advanceFrame();
               soundDirty = true;
               restartStage(currentLevel);
            } else {
               setState(23);
            }
         default:
         }
      }
   }

   static void showTextAt(int id, int arg) {
      RenderTarget text = TextRenderer.getText(id, null);
      showPage(text, 1, arg, 0);
   }

   private static void showText(RenderTarget text) {
      showPage(text, 1, Integer.MIN_VALUE, 0);
   }

   static void showAction(int textId, int region, int id, int kind, int action) {
      scrollOffset = action;
      RenderTarget text = null;
      if(textId == 106) {
         // Ids 106 and 117 get a second text appended; all other ids load alone.
         text = TextRenderer.getText(textId, null).concat(TextRenderer.getText(630, null));
      } else if(textId == 117) {
         text = TextRenderer.getText(textId, null).concat(TextRenderer.getText(631, null));
      }

      if(text == null) {
         text = TextRenderer.getText(textId, null);
      }
      showPage(text, region, id, kind);
   }

   static void showBuffer(RenderTarget text, int ignored, int id) {
      showPage(text, 1, id, 0);
   }

   private static void showPage(RenderTarget page, int region, int id, int kind) {
      resetInput(0);
      actionLocked = false;
      disableFlag(2);
      enableFlag(1);
      altFlag = kind;

      // Kinds 0 and 1 choose the keys that page up and down; other kinds keep the previous masks.
      switch(kind) {
      case 0:
         if(region == 1) {
            upKeyMask = 32;
            downKeyMask = 2048;
         } else {
            upKeyMask = 4144;
            downKeyMask = 2048;
         }
         break;
      case 1:
         upKeyMask = 32;
         downKeyMask = 8912960;
      }

      if(region == 1) {
         selectedId = id;
         int width = LayoutMetrics.pageWidth;
         int height = LayoutMetrics.pageHeight;
         // An id other than the sentinel reserves room for a header line in the other font, plus 5
         // px.
         if(selectedId != Integer.MIN_VALUE) {
            TextRenderer.setFont(canvasHandle);
            height -= TextRenderer.getLineHeight() + 5;
         }
         TextRenderer.setFont(loadedImage);
         int lineHeight = TextRenderer.getLineHeight();
         textBuffer = page;
         short count;
         // Element 0 of the wrapped table is the line count. One line of height is held back, so a
         // height of 200 with 20 px lines gives (200 - 20) / 20 = 9 lines per page, and 20 lines
         // make (20 + 9 - 1) / 9 = 3 pages.
         pageSize = Math.min(count = (lineWidths = TextRenderer.wrapText(page, width))[0], (height - lineHeight) / lineHeight);
         itemCount = pageSize > 0 ? (count + pageSize - 1) / pageSize : 0;
         cursorIndex = 0;
         lastInput = 1;
      } else {
         int textWidth;
         int maxHeight;
         RenderTarget target;
         if(region == 0) {
            // 52 px are taken from the width when the slot maps to an icon.
            textWidth = LayoutMetrics.topWidth - 4 - (mapCode(inputModeA) != Integer.MIN_VALUE?52:0);
            maxHeight = LayoutMetrics.topHeight - 10;
            topTitle = page;
            target = page;
         } else {
            textWidth = LayoutMetrics.bottomWidth - 4 - (mapCode(bottomSlot) != Integer.MIN_VALUE?52:0);
            maxHeight = LayoutMetrics.bottomHeight - 10;
            bottomText = page;
            target = page;
         }

         TextRenderer.setFont(loadedImage);
         int lineH = TextRenderer.getLineHeight();
         short[] widths = TextRenderer.wrapText(target, textWidth);
         TextRenderer.setFont(canvasHandle);
         int headerH = TextRenderer.getLineHeight();
         if(region == 0) {
            frameIds = widths;
         } else {
            bottomItems = widths;
         }

         short count = widths[0];
         int perPage = 0;
         int pages = 0;
         // Empty text leaves zero pages and skips the division, which would otherwise divide by
         // zero.
         if(count > 0) {
            perPage = Math.min(count, (maxHeight - headerH) / lineH);
            pages = (count + perPage - 1) / perPage;
         }

         // Only regions 0 and 2 keep paging state; any other region still stores its text and line
         // table.
         if(region == 0) {
            topPageSize = perPage;
            subCursor = 0;
            subCount = pages;
         } else if(region == 2) {
            bottomPageSize = perPage;
            altCursor = 0;
            altCount = pages;
         }

         lastInput = region;
      }

   }

   /**
    * pendingArg is recorded only for kind-1 pages, matching the check in updateAction.
    */
   private static void setPendingArg(int value) {
      if(altFlag == 1) {
         pendingArg = value;
      }

   }

   private static void showCounter(int textId, int current, int total) {
      RenderTarget text = new RenderTarget(50, 0);
      RenderTarget temp = new RenderTarget();
      TextRenderer.getText(textId, temp);
      text.append(temp);
      text.append(" ");
      text.append(current);
      text.append(" / ");
      text.append(total);
      enableFlag(12);
      detailLabel = text;
      scrollTimer = 1;
   }

   private static void drawPopup(CanvasPainter painter) {
      // showCounter sets scrollTimer to 1; while it is 0, nothing is drawn.
      if(scrollTimer != 0) {
         int popupW = TextRenderer.getTextWidth(detailLabel) + 8;
         // Shift binds looser than minus, so x is (screenWidth - popupW) / 2. A 100 px label on a
         // 240 px screen gives popupW 108 and x 66.
         drawTintedBar(painter, -1610612736, Screen.screenWidth - popupW >> 1, 0, popupW, 25 + slideOffset);
         painter.setColor(0);
         painter.drawRect(Screen.screenWidth - popupW >> 1, 0, popupW, 25 + slideOffset);
         TextRenderer.drawText(detailLabel, Screen.screenWidth >> 1, 5 + slideOffset + TextRenderer.getLineHeight(), 33);
      }

   }

   // Picks the first set bit of hasDetail, wrapping over the 29 item slots
   private static void selectFirstFlag() {
      int bit = 0;

      // Ends only when hasDetail has at least one bit in 0..28, which callers must ensure. Both
      // callers skip the call when hasDetail is 0.
      while(true) {
         if((hasDetail & 1 << bit) != 0) {
            slideMax = bit;
            TextRenderer.getText(statusLabelIds[slideMax], titleText);
            return;
         }

         bit = (bit + 1) % 29;
      }
   }

   static void setDetail(int textId, int flag) {
      if(flag == 0) {
         // A zero flag suppresses the text, so detailText stays null and no slot is selected.
         textId = -1;
      }

      detailText = null;
      hasDetail = flag;
      if(textId != -1) {
         TextRenderer.getText(textId, detailText = new RenderTarget());
         if(hasDetail != 0) {
            selectFirstFlag();
         }
      }

   }

   static void setDetailText(RenderTarget text, int flag) {
      detailText = null;
      hasDetail = flag;
      if(text != null) {
         detailText = text;
         if(hasDetail != 0) {
            selectFirstFlag();
         }
      }

   }

   private static void handleInput() {
      if(eventX != 1 && eventX != 2) {
         // scrollRowOffset steps by 4 toward 13 in modes 1 and 2 and back toward 0 otherwise. It
         // overshoots to 16 (0, 4, 8, 12, 16).
         if(scrollRowOffset > 0) {
            scrollRowOffset -= 4;
         }
      } else if(scrollRowOffset < 13) {
         scrollRowOffset += 4;
      }

      if(!paletteDirty) {
         if(isPressed(8912960)) {
            disableFlag(12);
            disableFlag(2);
            enableFlag(3);
         } else if(isPressed(32)) {
            disableFlag(12);
            disableFlag(2);
            enableFlag(4);
         } else if(detailText != null && hasDetail != 0 && (player.flags & 256) == 0) {
            if(isReleased(4112) && opponent != null && opponent.kind != 12 && player.state != 3 && player.state != 6) {
               if(player.state != 4 && player.state != 5 && player.state != 7) {
                  player.handleCommand(slideMax);
               }
            }

            if(isPressed(128)) {
               if(opponent != null && opponent.kind == 12 && opponent.state != 13) {
                  int i;
                  // Searches forward from the entry after frameSkip, wrapping around. When i equals
                  // the length, it revisits frameSkip itself. If every entry is -1, frameSkip stays
                  // put and no detail is set.
                  for(i = 1; i <= topIndices.length; ++i) {
                     if(topIndices[(frameSkip + i) % topIndices.length] != -1) {
                        frameSkip = (frameSkip + i) % topIndices.length;
                        break;
                     }
                  }

                  if(topIndices[frameSkip] != -1) {
                     setDetailText(opponent.encounterTrack(), 1 << topIndices[frameSkip]);
                  }
               }
            }
         }

         switch(slideAction) {
         case 1:
            // Slide-in: scrollY2 climbs by 11 from -29 (-18, -7, 4), and the first non-negative
            // value is clamped to 0 on the next tick, which opens state 2.
            if(scrollY2 < 0) {
               scrollY2 += 11;
            } else {
               scrollY2 = 0;
               changeState(2);
            }

            if(isReleased(131072)) {
               changeState(3);
               return;
            }
            break;
         case 2:
            if(isReleased(131072)) {
               changeState(3);
               return;
            }
            break;
         case 3:
            // State 3 lasts one tick; after the action has run, the menu falls back to open.
            changeState(2);
            break;
         case 4:
            // Slide-out: from 0 it falls to -11, -22 and -33, is then clamped to -29, and the menu
            // returns to idle.
            if(scrollY2 > -29) {
               scrollY2 -= 11;
               return;
            }

            scrollY2 = -29;
            changeState(0);
            // A slot queued while this one was open becomes the new selection and starts sliding
            // in at once.
            if(lastSelected != -1) {
               changeState(1);
               selectedIndex = lastSelected;
               lastSelected = -1;
               return;
            }
         }
      }

   }

   private static void resetSelection() {
      selectedIndex = -1;
      mask = 0;
      lastSelected = -1;
      slideAction = 0;
      scrollY2 = -29;
   }

   private static boolean isAllowed(int bit) {
      if((difficulty & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static void handleSlot(int slot, int action, int level) {
      if(action == 1) {
         // Only slots whose bit is set in difficulty may open; the initial 31 allows slots 0 to 4.
         if((difficulty & 1 << slot) == 0) {
            return;
         }

         if(slideAction == 0) {
            changeState(1);
            selectedIndex = slot;
            lastSelected = -1;
            mask = level;
            return;
         }

         // While a slot is open, a different slot is queued only if its level is at least the
         // current mask, so a lower-level request cannot displace a higher one.
         if(selectedIndex != slot && lastSelected != slot && mask <= level) {
            changeState(4);
            lastSelected = slot;
            mask = level;
            return;
         }
      } else {
         // Any other action releases the slot: it closes the slot if shown and drops it from the
         // queue.
         if(selectedIndex == slot && slideAction != 0) {
            mask = 0;
            changeState(4);
         }

         if(lastSelected == slot) {
            lastSelected = -1;
         }
      }

   }

   private static void changeState(int mode) {
      slideAction = mode;
      // Entering state 3 fires the selected slot's action. Slots 0 and 3 then release themselves
      // through handleSlot, which moves the menu to state 4 before this call returns. The other
      // slots stay in 3 until handleInput moves them back.
      if(mode == 3) {
         switch(selectedIndex) {
         case 0:
            addActiveKey(64);
            useItem(2);
            handleSlot(0, 2, 3);
            return;
         case 1:
            if(!player.isBuilding() && !player.isReloading()) {
               addActiveKey(128);
               useItem(4);
            }
            break;
         case 2:
            addActiveKey(4096);
            setMode(3);
            return;
         case 3:
            setMode(0);
            handleSlot(3, 2, 3);
            return;
         case 4:
            if(!player.isBuilding() && !player.isReloading()) {
               player.launchMissile();
               return;
            }
         }
      }

   }

   private static boolean hasFlag(int bit) {
      if((pendingPhase & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean hasItemFlag(int bit) {
      if((player.intStats[10] & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static int lowestBit(int value) {
      // Integer.MIN_VALUE is returned when no bit in 0..28 is set.
      for(int bit = 0; bit < 29; ++bit) {
         if((value & 1 << bit) != 0) {
            return bit;
         }
      }

      return Integer.MIN_VALUE;
   }

   static int bitMask(int index) {
      // Indices of 29 and above give Integer.MIN_VALUE, which as a mask is bit 31 alone and never
      // matches a slot.
      if(index < 29) {
         return 1 << index;
      } else {
         return Integer.MIN_VALUE;
      }
   }

   private static void clearFlag(int bit) {
      idleCounter &= ~(1 << bit);
   }

   // Text wider than the row scrolls as a looping marquee drawn twice inside a clip
   private static void drawTextRow(CanvasPainter painter, RenderTarget text, int x, int y, int startX, int endX, Object font, int align) {
      TextRenderer.setFont(font);
      // The marquee offsets are static and shared by every call, so only one row at a time may
      // scroll. drawMenu sends only the highlighted row through here.
      lastLatch = -TextRenderer.getTextWidth(text);
      // Text narrower than the row span is drawn once without scrolling.
      if(TextRenderer.getTextWidth(text) < endX - startX) {
         TextRenderer.drawText(text, x, y, align);
      } else {
         if(keyLatch == 0) {
            // Two copies of the text leapfrog each other. The second starts one text width plus 40
            // px behind the first, so a width of 100 puts holdTicks at 140 while keyLatch is 0.
            holdTicks = keyLatch - lastLatch + 40;
         }

         // Each copy moves 2 px left per call. Once it is fully past the left edge (offset below
         // minus the width), it is placed width + 40 px after the other copy, so the gap stays
         // constant.
         if(keyLatch > lastLatch) {
            keyLatch -= 2;
         } else {
            keyLatch = holdTicks - lastLatch + 40;
         }

         if(holdTicks > lastLatch) {
            holdTicks -= 2;
         } else {
            holdTicks = keyLatch - lastLatch + 40;
         }

         // The painter is narrowed to the row span for the two copies, then restored from the
         // saved values.
         int[] saved;
         (saved = new int[4])[0] = painter.getClipX();
         saved[1] = painter.getClipY();
         saved[2] = painter.getClipWidth();
         saved[3] = painter.getClipHeight();
         painter.setClip(startX, 0, endX - startX, Screen.screenHeight);
         TextRenderer.drawText(text, startX + keyLatch, y, 4);
         TextRenderer.drawText(text, startX + holdTicks, y, 4);
         painter.setClip(saved[0], saved[1], saved[2], saved[3]);
      }

   }

   private static void drawMenu(CanvasPainter painter) {
      TextRenderer.setFont(canvasHandle);
      int rightX = Screen.screenWidth - 7;
      originX2 = Screen.screenWidth >> 1;
      originY2 = 18 + sprites[15].getFrameHeight(2) + 2;
      drawSlot(304 + hitCount, originX2, originY2, 1);
      int valueX = rightX - sprites[15].getFrameWidth(13);
      int rowBottom = originY2 + 13;
      int listBottom = ScreenMetrics.contentBottom;
      originY2 += 32;
      SpriteSheet sprite;
      int cellW = (sprite = sprites[15]).getFrameWidth(10);
      int iconW = sprite.getFrameWidth(26);
      SpriteSheet.bindPainter(painter);
      TextRenderer.setFont(canvasHandle);
      drawTintedBar(painter, -1425931774, 4, originY2 - 3, rightX, frameIndex - 3);
      drawSlot(430, 11, originY2 - 1, 4);
      originX2 += iconW << 1;
      int shown = 0;

      int row;
      for(row = 0; row < 3; ++row) {
         sprite.drawFrame(31, originX2 + (iconW + 1) * row + 2, originY2 - 1, 0);
      }

      // Up to three chosen rows overlay the three empty frames, using frame 26 for rows 0-2, 27
      // for rows 3-5 and 28 for rows 6-7.
      for(row = 0; row < 8; ++row) {
         if(selectedFlags[row]) {
            if(row < 3) {
               sprite.drawFrame(26, originX2 + (iconW + 1) * shown, originY2 - 1, 0);
            } else if(row >= 3 && row < 6) {
               sprite.drawFrame(27, originX2 + (iconW + 1) * shown, originY2 - 1, 0);
            } else if(row >= 6 && row < 8) {
               sprite.drawFrame(28, originX2 + (iconW + 1) * shown, originY2 - 1, 0);
            }

            ++shown;
         }

         if(shown >= 3) {
            break;
         }
      }

      originY2 += 26;
      TextRenderer.setFont(backImage);
      frameIndex = 20;
      // Rows are 26 px tall, so a contentBottom of 300 with originY2 at 144 fits 6 rows. The count
      // is capped at bonusCount.
      visibleRows = (ScreenMetrics.contentBottom - originY2) / 26;
      originX2 = iconW + 10 + 7;
      if(visibleRows >= bonusCount) {
         visibleRows = bonusCount;
      }

      if(comboCount < bonusCount) {
         // delayTimer2 is the first visible row and comboCount the highlighted one. Because row
         // indexes statusLabelIds, delayTimer2 + visibleRows must not exceed 29.
         for(row = delayTimer2; row < delayTimer2 + visibleRows; ++row) {
            TextRenderer.getText(statusLabelIds[row], textBuffer);
            RenderTarget copy;
            (copy = new RenderTarget(textBuffer.length(), 0)).append(textBuffer);
            if(row == 7) {
               sprite.drawFrameAnchored(25, Screen.screenWidth >> 1, originY2 + 13, 1);
            }

            if(row == comboCount) {
               painter.setColor(1846318);
               painter.fillRect(7, originY2 - 3, rightX - 7, frameIndex - 3);
               painter.setColor(0);
               painter.drawRect(7, originY2 - 3, rightX - 7, frameIndex - 3);
               drawTextRow(painter, copy, originX2, originY2, originX2, rightX - (10 + (iconW << 1)), canvasHandle, 4);
            } else {
               drawTintedBar(painter, 855638016, 4, originY2 - 3, rightX, frameIndex - 3);
               TextRenderer.setFont(backImage);
               int[] saved;
               (saved = new int[4])[0] = painter.getClipX();
               saved[1] = painter.getClipY();
               saved[2] = painter.getClipWidth();
               saved[3] = painter.getClipHeight();
               painter.setClip(originX2, originY2, rightX - 10 - (iconW << 2), 13);
               TextRenderer.drawText(copy, originX2, originY2, 4);
               painter.setClip(saved[0], saved[1], saved[2], saved[3]);
            }

            // Left icon: owned rows below 8 use their group frame, owned rows from 8 up use 30,
            // and rows not owned use 29.
            if(row < 8 && hasFlag(row)) {
               if(row < 3) {
                  sprite.drawFrame(26, 10 + (cellW >> 1), originY2 - 1, 0);
               } else if(row >= 3 && row < 6) {
                  sprite.drawFrame(27, 10 + (cellW >> 1), originY2 - 1, 0);
               } else if(row >= 6 && row < 8) {
                  sprite.drawFrame(28, 10 + (cellW >> 1), originY2 - 1, 0);
               }
            } else if(row >= 8 && hasFlag(row)) {
               sprite.drawFrame(30, 10 + (cellW >> 1), originY2 - 1, 0);
            } else if(!hasFlag(row)) {
               sprite.drawFrame(29, 10 + (cellW >> 1), originY2 - 1, 0);
            }

            if(row < 8) {
               if(hasFlag(row)) {
                  sprite.drawFrame(32, valueX - (cellW >> 1) + 2, originY2 - 1, 0);
               }

               // Unchosen rows show frame 24 when three are already chosen or the row's item flag
               // is missing. They show 31 only if owned.
               if(row < maxRows && !selectedFlags[row]) {
                  if(selectedCount == 3 || row < rowItemIds.length && !hasItemFlag(rowItemIds[row])) {
                     sprite.drawFrame(24, valueX - (cellW >> 1) + 2, originY2 - 1, 0);
                  } else if(hasFlag(row)) {
                     sprite.drawFrame(31, valueX - (cellW >> 1) + 2, originY2 - 1, 0);
                  } else {
                     sprite.drawFrame(24, valueX - (cellW >> 1) + 2, originY2 - 1, 0);
                  }
               }
            }

            originY2 += 26;
         }
      }

      // Arrows appear only when the list is longer than the rows shown.
      if(visibleRows < bonusCount) {
         drawArrows(painter, valueX, rowBottom + 26 + 6, listBottom);
      }

      TextRenderer.setFont(canvasHandle);
      // The prompt shows only when the highlighted row can be toggled: one row chosen and this is
      // another row, two chosen, or three chosen and this is one of them.
      if(!autoSave && comboCount < 8 && hasFlag(comboCount) && (selectedCount == 1 && !selectedFlags[comboCount] || selectedCount == 2 || selectedCount == 3 && selectedFlags[comboCount])) {
         RenderTarget label = TextRenderer.getText(431, null).concat(TextRenderer.getText(629, null));
         int centerX = Screen.screenWidth >> 1;
         int labelY = ScreenMetrics.contentBottom + 3;
         TextRenderer.drawText(label, centerX, labelY, 3);
      }

      if(autoSave && hasFlag(comboCount)) {
         drawDetailPanel(painter);
      } else if(hasFlag(comboCount)) {
         drawSideIcons(painter, 2, 3);
      } else {
         drawSideIcons(painter, -1, 3);
      }
   }

   private static void advanceFrame() {
      // Before a retry the failed attempt's cached actors are dropped; restartStage reloads them
      // from the save. Its running script frames end too, as on every other way out of a level.
      clearCache();
      display.clearFrames();
   }



    private static int focusState;
    /*
     * comboGroups: column 2 is the item index whose text ids sit in columns 0 and 1. Row 0 has 2, and
     * itemIconIds[2] is 461 while itemIconAltIds[2] is 498. The remaining columns are (count, item
     * index) pairs read by drawDetailPanel.
     */
    /*
     * tileOrder: base text id for each stats row, indexed by comboCount 0..2.
     */
    // slopeTable: tan() of evenly spaced angles, scaled by 10000

    private static void drawStatsPage(CanvasPainter canvas) {
        TextRenderer.setFont(canvasHandle);

        int panelWidth  = Screen.screenWidth - 7;
        int headerHeight = 18 + sprites[15].getFrameHeight(2);
        originX2 = Screen.screenWidth >> 1;
        originY2 = headerHeight + 2;
        drawSlot(304 + hitCount, originX2, originY2, 1);

        int arrowX    = panelWidth - sprites[15].getFrameWidth(13);
        int upArrowY    = originY2 + 13;
        int downArrowY   = ScreenMetrics.baseY;
        originY2 = originY2 + 19;
        originX2 = Screen.screenWidth >> 1;

        SpriteSheet sprite = sprites[15];

        SpriteSheet.bindPainter(canvas);

        int cellW = sprite.getFrameWidth(10), cellH = sprite.getFrameHeight(10);

        TextRenderer.setFont(backImage);
        TextRenderer.getText(333, textBuffer);
        RenderTarget pointsText;
        (pointsText = new RenderTarget(textBuffer.length() + 60, 0)).append(textBuffer);
        pointsText.append(" = ");
        pointsText.append(bonusPoints);
        TextRenderer.drawText(pointsText, originX2, originY2, 1);

        originY2 += 13;

        if (!musicOn) {
            TextRenderer.setFont(canvasHandle);
            // While key bit 0x80000 is active the hint blinks, using disabledFont on 3 of every 5
            // ticks.
            if (((mapScroll & 0x80000) != 0)
                    && (systemTime % 5L < 3L)) {
                TextRenderer.setFont(disabledFont);
            }
            if (!autoSave) {
                RenderTarget prompt = TextRenderer.getText(334, null);
                prompt = prompt.concat(TextRenderer.getText(629, null));
                int promptX = originX2;
                int promptY = ScreenMetrics.baseY + 3;
                TextRenderer.drawText(prompt, promptX, promptY, 3);
            }

            TextRenderer.setFont(backImage);

            // The bar is ten cells of cellW with 1 px gaps, plus 3. With cellW = 8, barWidth is 93.
            for (int row = 0, level = 0,
                    barWidth = 2 + ((cellW + 1) * 10 + 1);
                   row < 3; row++) {
                originX2 = (Screen.screenWidth >> 1) - (barWidth >> 2);
                originY2 += 6;

                /* draw text */
                drawSlot(row + 328, 10, originY2, 4);

                /* bullet bg */
                canvas.setColor(3810070);
                canvas.fillRect(originX2 - 1, originY2 - 1, barWidth - 2, cellH + 2);

                int barX = originX2;


                /* Level empty */
                for (int cell = 1; cell <= 10; cell++) {
                    if (row == 0) level = attackBonus / 100;
                    else if (row == 1) level = defenseBonus / 100;
                    else if (row == 2) level = editC / 100;
                    // draw frame
                    sprite.drawFrame(10, originX2, originY2, 0);
                    originX2 += cellW + 1;
                }
                originX2 = barX;

                /* Level full */
                for (int cell = 1; cell <= 10; cell++) {
                    // Levels are stored in hundreds, so a value of 350 fills cells 1 to 3.
                    if (row == 0) level = attackLevel / 100;
                    else if (row == 1) level = defenseLevel / 100;
                    else if (row == 2) level = keyCount / 100;

                    // These are drawn after the empty frames so that filled cells cover them.
                    if (cell <= level) {
                        // draw frame
                        sprite.drawFrame(11, originX2, originY2, 0);
                    }
                    originX2 += cellW + 1;
                }
                originY2 += 26;
            }

            if (!autoSave) {
                drawSideIcons(canvas, 2, 3);
            }
        } else {
            for (int row = 0, level = 0,
                    barWidth = 2 + ((cellW + 1) * 10 + 1);
                          row < 3; row++) {
                originX2 = (Screen.screenWidth >> 1) - (barWidth >> 2);

                if (row == comboCount) {
                    drawTintedBar(canvas, 0x55000000, 4, originY2,
                            panelWidth, 26);

                    canvas.setColor(52709);
                    canvas.drawLine(4, originY2, panelWidth + 4, originY2);
                    canvas.drawLine(4, originY2 + 26,
                            panelWidth + 4, originY2 + 26);
                }

                originY2 += 7;

                // A label too wide for the space left of the bar goes through drawTextBox instead
                // of being cut to the region.
                if ((row == comboCount)
                        && (TextRenderer.getTextWidth(
                                    TextRenderer.getText(row + 328, textBuffer))
                            > (panelWidth - barWidth - 14 - 8))) {
                    drawTextRow(canvas, TextRenderer.getText(row + 328, textBuffer), 10, originY2, 10, panelWidth - barWidth - 14 - 8, backImage, 4);
                } else {
                    int[] saved;

                    (saved = new int[4])[0] = canvas.getClipX();
                    saved[1] = canvas.getClipY();
                    saved[2] = canvas.getClipWidth();
                    saved[3] = canvas.getClipHeight();

                    canvas.setClip(10, originY2, panelWidth - 24, 13);
                    TextRenderer.drawText(TextRenderer.getText(row + 328, textBuffer), 10, originY2, 4);
                    canvas.setClip(saved[0], saved[1], saved[2], saved[3]);
                }

                canvas.setColor(3810070);
                canvas.fillRect(originX2 - 1, originY2 - 1, barWidth - 2, cellH + 2);

                // level here! (init)
                if (row == 0)
                    level = attackBonus / 100;
                else if (row == 1)
                    level = defenseBonus / 100;
                else if (row == 2) { level = editC / 100;
                }

                if (row == comboCount) {
                    canvas.setColor(2976374);
                    canvas.fillRect(originX2 - 1, originY2 - 1, barWidth - 2, cellH + 2);

                    // The left marker appears only while the bonus level can drop (above 0), and
                    // the right one only while it can rise (below 10).
                    if (level > 0) {
                        sprite.drawFrame(9, originX2 - 2,
                                originY2 + (cellH >> 1), 0);
                    }
                    if (level < 10) {
                        sprite.drawFrame(6,
                                originX2 + barWidth - 2,
                                originY2 + (cellH >> 1), 0);
                    }
                }

                int barX = originX2;

                for (int cell = 1; cell <= 10; cell++) {
                    if (row == 0)
                        level = attackBonus / 100;
                    else if (row == 1)
                        level = defenseBonus / 100;
                    else if (row == 2) {
                        level = editC / 100;
                    }
                    if (cell <= level) {
                        if (row == comboCount) {
                            // Level descriptions are consecutive text ids starting at
                            // tileOrder[row], so level 3 of row 0 uses 353 + 2. The box is cleared
                            // and redrawn for every filled cell, so the text left on screen
                            // belongs to the last filled cell, which is the current level.
                            TextRenderer.getText(tileOrder[comboCount] + cell - 1, textBuffer);

                            lineWidths = TextRenderer.wrapText(textBuffer, panelWidth - 14);

                            int[] saved;
                            (saved = new int[4])[0] = canvas.getClipX();
                            saved[1] = canvas.getClipY();
                            saved[2] = canvas.getClipWidth();
                            saved[3] = canvas.getClipHeight();
                            canvas.setClip(4,ScreenMetrics.baseY - 26, panelWidth, 52);
                            canvas.setColor(1846318);
                            canvas.fillRect(4, ScreenMetrics.baseY - 26, panelWidth, 52);
                            TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], 13, ScreenMetrics.baseY - 26 + 6, 0);
                            canvas.setClip(saved[0], saved[1], saved[2], saved[3]);
                        }
                        // Frame 12 marks bonus cells, and frame 19 adds a marker on the highest
                        // bonus cell of the selected row. Frame 11 for the base level is drawn
                        // over these afterwards.
                        sprite.drawFrame(12, originX2, originY2, 0);
                        if (row == comboCount && cell == level)
                            sprite.drawFrame(19, originX2, originY2, 0);
                    } else {
                        sprite.drawFrame(10, originX2, originY2, 0);
                    }
                    originX2 += cellW + 1;
                }
                originX2 = barX;

                for (int cell = 1; cell <= 10; cell++) {
                    if (row == 0)
                        level = attackLevel / 100;
                    else if (row == 1)
                        level = defenseLevel / 100;
                    else if (row == 2)
                        level = keyCount / 100;
                    if (cell <= level) {
                        // draw full
                        sprite.drawFrame(11, originX2, originY2, 0);
                    }
                    originX2 += cellW + 1;
                }
                originY2 += 16;
            }
            if (!autoSave) {
                drawSideIcons(canvas, 4, 5);
            }
        } /* arrows */
        if (visibleRows < bonusCount) {
            drawArrows(canvas, arrowX,
                    upArrowY, downArrowY);
        }
        // Drawn last so the detail panel sits on top of the bars.
        if (autoSave)
            drawDetailPanel(canvas);
    }

    private static void drawSummary(CanvasPainter canvas) {
        TextRenderer.setFont(canvasHandle);

        int panelWidth  = Screen.screenWidth - 7;
        int headerHeight = 18 + sprites[15].getFrameHeight(2);

        originX2 = Screen.screenWidth >> 1;
        originY2 = headerHeight + 2;
        int arrowX = panelWidth - sprites[15].getFrameWidth(13);
        int upArrowY = originY2 + 13;
        int downArrowY = ScreenMetrics.baseY;

        drawSlot(304 + hitCount, originX2, originY2, 1);

        originY2 += 13;

        if (itemFlags[0] == 1) {
            SpriteSheet sprite = sprites[15];
            SpriteSheet.bindPainter(canvas);

            // The up arrow shows once the page starts past the first entry.
            if (currentLevel2 > 1) {
                // draw frame
                sprite.drawFrame(13, arrowX,
                        upArrowY, 0);
            }
            // The down arrow shows while more entries follow the visible page. For example, with
            // currentLevel2 = 1, levelStep 5 and levelCap 8, entries 1..5 are shown and 5 < 8.
            if (currentLevel2 + levelStep - 1 < levelCap) {
                // draw frame
                sprite.drawFrame(14, arrowX, downArrowY, 0);
            }

            drawSliderBar(10, originY2 + 7,
                    ScreenMetrics.baseY - 45 - 26,
                    ScreenMetrics.baseY - 45 - 26, 4);
        }

        drawSideIcons(canvas, -1, 3);
    }

    private static void handleNavigation() {
        handleSlider();
        // Nothing moves while 4112 is pressed. 32770 moves down, clamped to bonusCount - 1; when
        // bonusCount is 0, this sets comboCount to -1. 513 moves up, clamped to 0.
        if (!isPressed(4112))
           if (!isPressed(32770)) {
                if (isPressed(513)) {
                    if ((comboCount > 0))
                        comboCount--;
                    else
                        comboCount = 0;
                } else if (isPressed(8912960)) {
                    disableFlag(4);
                    if (lastChoice == 13) {
                        enableFlag(2);
                    }
                    if (player.intStats[2] == 18) {
                        player.setAction(7);
                        disableFlag(0);
                    }
                    autoRepeat =  false;
                    idleCounter = 0;
                }
            } else if ((comboCount >= (bonusCount - 1)))
                comboCount = bonusCount - 1;
            else
                comboCount++;
    }

    private static void drawDetailPanel(CanvasPainter canvas) {
        int titleId = -1;

        int bodyId = -1;

        switch (hitCount) {
            case 0:
                titleId = -1;
                bodyId = -1;
                break;
            case 1:
                // comboCount is a position in the built item list, translated to an item index
                // through frames.
                titleId = itemIconIds[frames[comboCount]];
                bodyId = itemIconAltIds[frames[comboCount]];
                break;
            case 2:
                titleId = comboGroups[comboCount][0];
                bodyId = comboGroups[comboCount][1];
                break;
            case 3:
                titleId = 307;
                bodyId = 624;
                break;
            case 4:
                titleId = statusLabelIds[comboCount];
                bodyId = statusLabelAltIds[comboCount];
                break;
            default:
                break;
        }

        TextRenderer.setFont(canvasHandle);

        int panelWidth = Screen.screenWidth - 7;
        originX2 = Screen.screenWidth >> 1;
        int headerHeight = 18 + sprites[15].getFrameHeight(2) + 3;
        originY2 = headerHeight + 26;
        int panelTop = originY2;

        int panelHeight = (Screen.screenHeight >> 1) + (Screen.screenHeight >> 4);

        canvas.setColor(1846318);
        canvas.fillRect(4, originY2 - 3, panelWidth, panelHeight);
        canvas.setColor(0);
        canvas.drawRect(4, originY2 - 3, panelWidth, panelHeight);

        TextRenderer.setFont(loadedImage);

        // Vertical gap below the title text.
        frameIndex = 16;
        if (titleId != -1) {
            originY2 += 3;

            drawTextRow(canvas, TextRenderer.getText(titleId, textBuffer), 10, originY2, 10, panelWidth - 7 - 10, loadedImage, 4);

            TextRenderer.setFont(backImage);
        }
        originY2 += frameIndex;
        if (bodyId != -1) {
            TextRenderer.getText(bodyId, textBuffer);
            RenderTarget body;

            if (hitCount == 2) {
                // The extra 300 px leaves room for the count and item pairs appended after the
                // text.
                body = new RenderTarget(textBuffer.length() + 300, textBuffer.getHeight());
            } else {
                body = new RenderTarget(textBuffer.length(), textBuffer.getHeight());
            }
            body.append(textBuffer);

            if (hitCount == 2) {
                // Each row of comboGroups is {text id, alt text id, item index, then (count,
                // item index) pairs}. Starting at 3 and advancing i twice per pass reads one pair,
                // so every row needs complete pairs after column 2. For example, row {462, 499, 3,
                // 1, 19, 2, 10} appends "1X" item 19, then "2X" item 10.
                for (int i = 3; i < comboGroups[comboCount].length; i++) {
                    body.append("|  ");
                    body.append(comboGroups[comboCount][i]);
                    body.append("X ");
                    i++;
                    TextRenderer.getText(itemIconIds[comboGroups[comboCount][i]], textBuffer);
                    body.append(textBuffer);
                }
            }
            short[] lines = TextRenderer.wrapText(body, panelWidth - 14 - 7);
            int rowsShown;

            // Paging applies only when the wrapped lines, at 13 px each, overflow panelHeight; a
            // page then holds panelHeight / 15 lines. With panelHeight = 180 and 30 lines there
            // are 12 lines per page and holdMax is 2. Page 2 starts at row 25 and shows 30 - 24 = 6 rows.
            if (lines[0] * 13 > panelHeight) {
                int linesPerPage = panelHeight / 15;
                holdMax = (lines[0] - 1) / linesPerPage;

                // Rows passed to drawLines count from 1, hence the +1.
                firstRow = holdCount * linesPerPage + 1;

                if (holdCount == holdMax)
                    linesPerPage = lines[0] - holdMax * linesPerPage;
                rowsShown = linesPerPage;
            } else {
                rowsShown = lines[0];
                firstRow = holdCount * rowsShown + 1;
            }
            TextRenderer.drawLines(body, lines, firstRow, rowsShown, 17, originY2, 0);
            originY2 += lines[0] * 13;

            if (holdMax > 0) {
                /* draw scrollbar */
                canvas.fillRect(panelWidth - 7, panelTop + 7, 7, panelHeight - 21);
                // The track is split into holdMax + 1 equal steps. With panelHeight = 180 and
                // holdMax = 2, each step is (180 - 21) / 3 = 53 px.
                rowHeight = (panelHeight - 21) / (holdMax + 1);
                canvas.setColor(1846318);
                canvas.fillRect(panelWidth - 6, panelTop + 8 + rowHeight * holdCount, 5, rowHeight - 2);
                int bottomArrowY = panelTop + panelHeight - 14;

                if (holdDir != -1) {
                    canvas.setColor(0);

                    if (holdDir == 0) {
                        int arrowY = panelTop + panelHeight - 14;
                        canvas.drawLine(panelWidth - 7, arrowY + 2, panelWidth, arrowY + 2);
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, arrowY + 11, panelWidth - 7, arrowY + 2);
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, arrowY + 11, panelWidth, arrowY + 2);
                        // holdDir is cleared after one draw, so the pressed arrow shows for a
                        // single frame unless it is set again.
                        holdDir = -1;
                    } else if (holdDir == 1) {
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, panelTop - 2, panelWidth - 7, panelTop + 7 - 3);
                        canvas.drawLine(panelWidth - 7, panelTop + 7 - 3, panelWidth, panelTop + 7 - 3);
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, panelTop - 2, panelWidth, panelTop + 7 - 3);
                        holdDir = -1;
                    }
                } else {
                    canvas.setColor(0);
                    canvas.fillTriangle((panelWidth + panelWidth - 7) / 2, panelTop - 2, panelWidth, panelTop + 7 - 3, panelWidth - 7, panelTop + 7 - 3);
                    canvas.fillTriangle(panelWidth - 7, bottomArrowY + 2, (panelWidth + panelWidth - 7) / 2, bottomArrowY + 11, panelWidth, bottomArrowY + 2);
                }
            }
        }
        drawSideIcons(canvas, -1, 3);
    }

    private static void drawArrows(CanvasPainter canvas, int x, int upY, int downY) {
        // Arrows appear only when the list has more entries than visible rows: up while not on the
        // first entry, down while not on the last.
        if (visibleRows < bonusCount) {
            SpriteSheet sprite = sprites[15];

            SpriteSheet.bindPainter(canvas);

            if ((comboCount > 0)) {
                // draw frame
                sprite.drawFrame(13, x, upY, 0);
            }
            if ((comboCount < (bonusCount - 1))) {
                // draw frame
                sprite.drawFrame(14, x, downY, 0);
            }
        }
    }

    private static void buildPageContent() {
        clearFlag(lastPage);

        RenderTarget text = null;

        switch (hitCount) {
            case 1:
                comboCount = 0;
                delayTimer2 = 0;

                buildItemList();
                break;

            case 0:
                // Two passes run over the two groups of three in itemFlags: the first sums widths
                // to size the target, and the second fills it. The 20 px starting width covers the
                // "||" and "|||" separators. A group whose flag is not 1 or whose text id is -1 is
                // skipped in both passes, so text is non-null whenever the second pass appends.
                int width = 20;
                RenderTarget last = null;
                for (int group = 0; group < 2; group++) {
                    int base = group * 3;
                    if ((itemFlags[base] == 1) && (itemFlags[base + 1] != -1)) {
                        RenderTarget label = null;

                        if (group == 0) {
                            label = TextRenderer.getText(313, null);
                        } else {
                            label = TextRenderer.getText(314, null);
                        }
                        width += label.length();

                        last = TextRenderer.getText(itemFlags[base + 1], null);
                        width += last.length();
                    }
                }
                if (last != null) {
                    // Height is taken from the last text measured.
                    text = new RenderTarget(width, last.getHeight());
                }

                for (int group = 0; group < 2; group++) {
                    int base = group * 3;
                    if ((itemFlags[base] == 1) && (itemFlags[base + 1] != -1)) {
                        if (group == 0) {
                            text.append(TextRenderer.getText(313, null));
                        } else {
                            text.append(TextRenderer.getText(314, null));
                        }
                        text.append("||");
                        text.append(TextRenderer.getText(itemFlags[base + 1], null));

                        if (group == 0) {
                            text.append("|||");
                        }
                    }
                }
                if (text != null) {
                    initSlider(text, Screen.screenWidth - 14, ScreenMetrics.baseY - 45 - 26);
                }
                break;

            case 2:
                comboCount = 0;
                delayTimer2 = 0;

                bonusCount = comboGroups.length;
                break;

            case 3:
                comboCount = 0;
                delayTimer2 = 0;
                break;

            case 4:
                comboCount = 0; delayTimer2 = 0;

                maxRows = 8;
                int ownedCount = 0;

                // Only ids 0..22 are checked, and rowItemIds receives exactly the set ones, in
                // ascending order.
                for (int id = 0; id < 23; id++) {
                    if (hasFlag(id))
                        ownedCount++;
                }
                int foundCount = 0;

                int found[] = new int[23];

                for (int id = 0; id < 23; id++) {
                    if (hasFlag(id)) {
                        found[foundCount] = id;
                        foundCount++;
                    }
                }

                rowItemIds = new int[ownedCount];


                for (int i = 0; i < ownedCount; i++)
                    rowItemIds[i] = found[i];
                selectedFlags = new boolean[maxRows];

                // The list length is fixed at 23 regardless of how many ids were found.
                bonusCount = 23;

                selectedCount = 0;

                for (int i = 0; i < selectedFlags.length; i++)
                    selectedFlags[i] = false;

                // topIndices must be non-null here, and every selected value must be below maxRows (8)
                // because it indexes selectedFlags.
                for (int i = 0; i < topIndices.length; i++) {
                    if (hasFlag(topIndices[i]) && (topIndices[i] != -1)) {
                        selectedFlags[topIndices[i]] = true;
                        selectedCount++;
                    }
                }
                // With nothing selected, entry 0 becomes the selection so that one entry is always
                // marked.
                if (selectedCount == 0) {
                    topIndices[0] = 0;
                    selectedCount = 1;
                    selectedFlags[topIndices[0]] = true;
                }
                break;

            default:
                break;
        }
    }

    private static void useItem(int index) {
        boolean consume = false;
        boolean closeMenu = false;

        switch (index) {
            // Switches mode and closes the menu without consuming anything.
            case 0:
                setMode(3);
                closeMenu = true;
                break;

            case 1:
                spawnWaypoint();
                consume = true;
                closeMenu = true;
                break;

            case 2:
                player.byteStats[3] = 125;
                player.byteStats[5] = 1;
                consume = true;
                closeMenu = true;
                break;

            case 3:
                addActiveKey(256);
                player.intStats[11] = 300;
                // The base duration is 300; it rises to 400 when keyCount is 200..299 and to 500
                // from 300 upward.
                if (keyCount >= 300)
                    player.intStats[11] += 200;
                else if (keyCount >= 200)
                    player.intStats[11] += 100;
                consume = true;
                closeMenu = true;
                break;

            // Consumes the item but leaves the menu open.
            case 4:
                player.startBuild();
                consume = true;
                break;

            // stats holds bytes, so the sum is cast and then read as unsigned. For example, 120 +
            // 10 becomes byte -126, and & 0xff turns that into 130, which is above 125 and gets
            // capped.
            case 6:
                if (player.byteStats[5] == 1)
                    player.byteStats[3] = (byte) (player.byteStats[3] + 10);
                else
                    player.byteStats[3] = (byte) (player.byteStats[2] + 10);
                if ((player.byteStats[3] & 0xff) > 125) {
                    player.byteStats[3] = 125;
                    closeMenu = true;
                }

                player.byteStats[5] = 1;
                // This case consumes the item itself and sets consume to false, so the item is not
                // removed twice and no actor is spawned. The menu closes only when the cap was
                // hit.
                addResource(index, -1);
                consume = false;
                break;

            default:
                break;
        }
        // When consume is set, the item is consumed here and a type-13 actor showing the item's icon
        // is spawned 26 px above the player.
        if (consume) {
            addResource(index, -1);
            Sprite sprite;

            (sprite = newActor(13)).setup(player.posX, player.posY - 26, 10, itemIconIds[index]);

            sprite.setTargets(-1, 2, 1);

            addActor(sprite);
        }

        // closeMenu closes the menu, but only when mode is 14, using the same steps as the
        // close key in handleNavigation.
        if (closeMenu && (mode == 14)) {
            disableFlag(4);
            if (lastChoice == 13) {
                enableFlag(2);
            }
            if (player.intStats[2] == 18) {
                player.setAction(7);
                disableFlag(0);
            }
            autoRepeat =  false;
            resetInput(0);
        }
    }

    private static boolean canUseItem(int item) {
        switch (item) {
            case 0:
                if ((eventX != 0) || (player.isReloading())
                    || (player.isBuilding())
                    || (Sprite.isPlayerUnit())) {
                    return false;
                }
                break;

            case 1:
                if ((eventX == 1) || (eventX == 2)) {
                    return false;
                }
                break;

            case 2:
                if (player.byteStats[2] == 125) {
                    return false;
                }
                if ((player.byteStats[5] == 1)
                    && (player.byteStats[3] > player.byteStats[2])) {
                    return false;
                }
                break;

            case 3:
                if (player.hasOrder()) {
                    return false;
                }
                break;

            case 4:
                if (((sprites[68].flags & 0x1000) == 0)
                    || (player.isBuilding()) || (player.isReloading())) {
                    return false;
                }
                break;

            // Blocked once either stat has reached the 125 cap.
            case 6:
                if ((player.byteStats[2] >= 125)
                    || (player.byteStats[3] >= 125))
                    return false;
                break;

            default:
                break;
        }
        // After the per-item checks, flagTable decides. Only indices 0 to 4 and 6 to 8 are true,
        // so every other item is always refused. item must be below 41, the table length.
        return flagTable[item];
    }

    private static void buildItemList() {
        int count = 0;
        int[] list = new int[41];

        // Index 40 is left out of the list even when owned. cooldown and bonusCount both receive
        // the count, and frames maps a list position to an item index.
        for (int i = 0; i < 41; i++) {
            if ((resourceCounts[i] > 0)
                    && (itemIconIds[i] != -1)
                    && (i != 40)) {
                list[count] = i;
                count++;
            }
        }
        cooldown = count;
        bonusCount = count;
        frames = null;
        frames = new int[cooldown];
        for (int i = 0; i < cooldown; i++) {
            frames[i] = list[i];
        }
    }

    private static void transferState(SaveStream save, boolean write) {
        // Write order and read order must match: attackLevel, defenseLevel, keyCount, bonusPoints.
        if (write) {
            save.writeInt(attackLevel);
            save.writeInt(defenseLevel);
            save.writeInt(keyCount);
            save.writeInt(bonusPoints);
        } else {
            attackLevel = save.readInt();
            defenseLevel = save.readInt();
            keyCount = save.readInt();
            bonusPoints = save.readInt();
        }
    }

    private static void loadPreset(int level) {
        attackLevel = defenseLevel = keyCount = bonusPoints = 0;
        clearBytes(resourceCounts);

        // Base stock given at every level before the per-level additions.
        resourceCounts[2] = 1;
        resourceCounts[3] = 1;
        resourceCounts[5] = 2;
        resourceCounts[23] = 1;
        resourceCounts[25] = 1;
        resourceCounts[26] = 1;
        resourceCounts[28] = 1;
        resourceCounts[29] = 1;
        resourceCounts[38] = 1;
        resourceCounts[39] = 1;
        resourceCounts[0] = 1;
        resourceCounts[11] = 3;
        resourceCounts[16] = 2;
        resourceCounts[19] = 2;
        resourceCounts[37] = 1;

        // Entries are (item index, amount) pairs added on top of the base stock. An index of -1
        // skips its pair.
        byte[] offsets = curveTable[level];

        for (int i = 0; i < offsets.length; i += 2) {
            if (offsets[i] != -1) {
                resourceCounts[offsets[i]] += offsets[i + 1];
            }
        }
        // 300 points per level, capped at 1200, so level 4 and above all get 1200.
        bonusPoints = level * 300;

        if (bonusPoints > 1200) {
            bonusPoints = 1200;
        }
    }



    static int levelState;
    public static int modeFlags;

    /**
     * Both paths enter state 26 and keep target for when the transition ends. Fading out starts
     * the border at 0; otherwise it starts at 10 with a forced redraw.
     */
    private static void beginTransition(boolean fadeOut, int target) {
        targetDepth = target;
        darkBorder = true;
        if (fadeOut) {
            targetIndex = 0;
            disableFlag(2);
            lastAxis = 1;
        } else {
            targetIndex = 10;
            forceRedraw = true;
            lastAxis = 2;
        }
        setState(26);
    }

    /**
     * The first argument is the vertical position and the second a text id. Returns the position
     * for the next label. A label that would pass Screen.screenHeight - 40 is not drawn, and the
     * position comes back unchanged. hintCount keeps the highest count asked for and hintIndex the
     * last one drawn, so drawHud can show that labels were cut off.
     */
    private static int drawLabel(int top, int textId, RenderTarget text, int count) {
        int result = top;
        if (hintCount < count) {
            hintCount = count;
        }
        if (count < 0) {
            return result;
        }
        TextRenderer.getText(textId, textBuffer);
        lineWidths = TextRenderer.wrapText(textBuffer, TextLayout.wrapWidth);
        // The first entry of the wrap result is used as the line count, so this is the label
        // height.
        int height = lineWidths[0] * TextRenderer.getLineHeight();

        if (result + height + 11 > Screen.screenHeight - 40) {
            return result;
        }
        TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], 11, result, 4);
        TextRenderer.drawText(text, Screen.screenWidth - 20, result + (height - TextRenderer.getLineHeight() >> 1), 8);
        hintIndex = count;
        return result + height + 11;
    }

    private static void drawHud(CanvasPainter painter) {
        int part = 0;
        int minutes = 0;
        SpriteSheet panel = sprites[2];

        painter.setColor(0);
        painter.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        drawTintedBar(painter, -1610612736, 0, 40, Screen.screenWidth, Screen.screenHeight - 80);

        panel.drawFrame(4, Screen.screenWidth >> 1, 40, 0);
        panel.drawFrame(4, Screen.screenWidth >> 1, Screen.screenHeight - 40, 0);

        if (hintIndex != hintCount) {
            sprites[2].drawFrame(2, Screen.screenWidth >> 1, Screen.screenHeight - 40 + 10, 0);
        }

        TextRenderer.setFont(canvasHandle);
        // stageTable holds 9 entries per level; entry 5 is the title text id.
        TextRenderer.getText(stageTable[currentLevel * 9 + 5], textBuffer);
        TextRenderer.setFont(canvasHandle);
        lineWidths = TextRenderer.wrapText(textBuffer, Screen.screenWidth);
        TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], Screen.screenWidth >> 1, 7, 1);
        drawSlot(539, Screen.screenWidth >> 1, 43, 1);
        TextRenderer.setFont(loadedImage);

        StringBuffer time = new StringBuffer();
        // bonusA is in milliseconds. Hours appear only when nonzero; minutes and seconds always
        // use two digits. For example, 3725000 gives "01:02:05" and 65000 gives "01:05".
        if ((part = bonusA / 3600000) != 0) {
            if (part < 10) {
                time.append('0').append(part).append(':');
            } else {
                time.append(part).append(':');
            }
        }
        if ((minutes = (bonusA - part * 3600000) / 60000) >= 0) {
            if (minutes < 10) {
                time.append('0').append(minutes).append(':');
            } else {
                time.append(minutes).append(':');
            }
        }
        if ((part = (bonusA - part * 3600000 - minutes * 60000) / 1000) < 10) {
            time.append('0').append(part);
        } else {
            time.append(part);
        }
        int nextY = drawLabel(drawLabel(74, 300, new RenderTarget(time.toString()), 0), 541, new RenderTarget(String.valueOf(bonusB)), 1);

        // The guard keeps an animTick of 0 from dividing; the percentage is then clamped to
        // 0..100.
        int percent = 0;
        if (animTick > 0) {
            percent = bonus * 100 / animTick;
        }

        if (percent >= 100) {
            percent = 100;
        } else if (percent <= 0) {
            percent = 0;
        }

        drawLabel(nextY, 540, new RenderTarget(String.valueOf(percent)), 1);
        drawSideIcons(painter, 10, -1);
    }

    private static void drawProgressBar(CanvasPainter painter) {
        painter.drawImageAt(skin, 0, 0, 0);
        int barY = Screen.screenHeight - 10;
        int barWidth = Screen.screenWidth - 4 - 1;

        TextRenderer.setFont(canvasHandle);
        drawTintedBar(painter, -1610612736, 2, barY - TextRenderer.getLineHeight(), Screen.screenWidth, TextRenderer.getLineHeight());
        drawSlot(294, 2, barY - TextRenderer.getLineHeight(), 4);

        painter.setColor(-1);
        painter.drawRect(2, barY, barWidth, 7);
        painter.setColor(-5592406);
        // The inner fill is inset 2 pixels and scales with hudCount/progressMax; progressMax must
        // be nonzero. With barWidth 235, half progress fills 115 pixels.
        painter.fillRect(4, barY + 2, (barWidth - 4) * hudCount / progressMax, 4);
    }

    private static void clearScreen(CanvasPainter painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Sorts tileIdsB[left..right] ascending by the bufferTimes of each stored index. The first
     * element is swapped to the end as the pivot, and equal keys go to the left part. The left
     * part recurses while the loop handles the right part.
     */
    private static void quickSort(int left, int right) {
        while (right > left) {
            int pivot = bufferTimes[tileIdsB[left]];
            short tmp = tileIdsB[left];
            tileIdsB[left] = tileIdsB[right];
            tileIdsB[right] = tmp;
            int store = left;
            for (int i = left; i < right; i++) {
                if (bufferTimes[tileIdsB[i]] <= pivot) {
                    short swap = tileIdsB[store];
                    tileIdsB[store] = tileIdsB[i];
                    tileIdsB[i] = swap;
                    store++;
                }
            }
            short swap = tileIdsB[store];
            tileIdsB[store] = tileIdsB[right];
            tileIdsB[right] = swap;
            quickSort(left, store - 1);
            left = store + 1;
        }
    }

    private static void handleCommand(int command) {
        int cursor;
        switch (command) {
            case 274:
                eventCount = 0;
                // With saved progress, state 8 is entered instead of starting stage 0 directly.
                if (lastMapRow >= 0 || clearedStages > 0) {
                    setState(8);
                } else {
                    stopVoice();
                    loadCommonTiles();
                    loadPreset(0);
                    startStage(0);
                }
                break;
            case 276:
                setState(16);
                break;
            case 277:
                setState(20);
                break;
            case 279:
                stopVoice();

                playSound(9);
                animation.open("mnu");
                setState(19);
                break;
            case 281:
                eventCount = 0;
                stopVoice();
                loadCommonTiles();
                restartStage(lastMapRow);
                break;
            case 278:
                String version = "";
                try {
                    version = SDKMIDlet.a("MIDlet-Version").trim();
                } catch (Exception ex) {
                    StringBuffer message = new StringBuffer("Initwrap:");
                    message.append(ex);
                    System.out.println(message.toString());
                    ex.printStackTrace();
                }

                RenderTarget versionText = TextRenderer.getText(303, null).format(version);
                initSlider(versionText, Popup.wrapWidth, Popup.pageHeight);
                setState(24);
                break;
            case 280:
                setState(9);
                break;
            case 317:
                // Pushes a menu level; edgeA and edgeB hold 4 levels. The cursor starts on
                // the second entry when lastMapRow is -1.
                edgeA[++menuIndex] = 1;
                cursor = menuIndex;
                int firstEntry = lastMapRow == -1 ? 1 : 0;
                edgeB[cursor] = firstEntry;
                break;
            case 319:
                edgeA[++menuIndex] = 2;
                edgeB[menuIndex] = 0;
                break;
            case 320:
                edgeA[++menuIndex] = 3;
                edgeB[menuIndex] = 0;
                break;
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 326:
            case 327:
                eventCount = 1;
                resetAll();
                loadCommonTiles();
                // Commands 321..327 select levels 0..6.
                int levelIndex = command - 321;
                loadPreset(levelIndex);
                startStage(levelIndex);
                break;
            case 581:
                if (!isBusy && !isUnlocked(edgeB[menuIndex])) {
                    isBusy = true;
                }
                break;
            case 287:
                // Back first closes the bonus view; only after that does it pop a menu level.
                if (isBusy) {
                    isBusy = false;
                } else {
                    menuIndex--;
                    menuSkip = 0;
                }
                break;
        }
    }

    /**
     * The colour is written once into lineBuffer, which has Screen.screenWidth entries, so span is clamped
     * to that width. Each row is then pushed with drawPixels with alpha processing on. Rows above
     * y 0 and rows lying wholly left of the screen are skipped. A row that is only partly off the
     * left edge is shortened and drawn from x 0.
     */
    static void drawTintedBar(CanvasPainter painter, int color, int x, int y, int w, int rows) {
        int span = w;
        int dstX = x;
        int[] pixels = lineBuffer;
        int stride = Screen.screenWidth;
        if (span > Screen.screenWidth) {
            span = Screen.screenWidth;
        }
        fillArray(lineBuffer, color);
        int row = 0;
        while (row < rows) {
            int rowY = y + row;
            int rowSpan = span;
            dstX = x;
            if (x >= -rowSpan && rowY >= 0) {
                if (x < 0) {
                    rowSpan += x;
                    dstX = 0;
                    System.arraycopy(pixels, 0, pixels, 0, rowSpan);
                }
                // The right edge is clipped to the screen too: MicroEmulator refuses rows that
                // run past it.
                if (dstX + rowSpan > stride) {
                    rowSpan = stride - dstX;
                }
                painter.drawPixels(pixels, 0, stride, dstX, rowY, rowSpan, 1, true);
            }
            row++;
        }
    }

    /**
     * Stores edges rather than size: left, top, left+w, top+h.
     */
    public static int[] setRect(int[] rect, int x, int y, int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
        return rect;
    }

    public static void unionRect(int[] out, int[] a, int[] b) {
        out[0] = Math.min(a[0], b[0]);
        out[1] = Math.min(a[1], b[1]);
        out[2] = Math.max(a[2], b[2]);
        out[3] = Math.max(a[3], b[3]);
    }

    public static void inflateRect(int[] out, int[] src) {
        out[0] = src[0] - 3;
        out[1] = src[1] - 3;
        out[2] = src[2] + 3;
        out[3] = src[3] + 3;
    }

    /**
     * A rect counts as offscreen unless it reaches at least 10 pixels into the view on both axes.
     */
    public static boolean isOffscreen(int[] r) {
        if (r[2] - dline < 10) {
            return true;
        }
        if (r[0] - dline > Screen.viewWidth - 10) {
            return true;
        }
        if (r[3] - skyColor < 10) {
            return true;
        }
        return r[1] - skyColor > Screen.viewHeight - 10;
    }

    /**
     * The comparisons are inclusive, so rectangles that only share an edge count as intersecting.
     */
    public static boolean intersects(int[] a, int[] b) {
        if (a[0] > b[2]) {
            return false;
        }
        if (a[2] < b[0]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return a[3] >= b[1];
    }

    /**
     * Fills by doubling: each arraycopy copies the already filled prefix. A 10-entry array takes
     * copies of 1, 2 and 4 entries, then the last 2. An empty array is left untouched.
     */
    private static void fillArray(int[] arr, int value) {
        int fill;
        int count = arr.length;
        if (count > 0) {
            arr[0] = value;
        }
        for (fill = 1; fill < count; fill += fill) {
            System.arraycopy(arr, 0, arr, fill, count - fill < fill ? count - fill : fill);
        }
    }

    /**
     * Same doubling fill as fillArray, with zero.
     */
    private static void clearBytes(byte[] arr) {
        int fill;
        int count = arr.length;
        if (count > 0) {
            arr[0] = 0;
        }
        for (fill = 1; fill < count; fill += fill) {
            System.arraycopy(arr, 0, arr, fill, count - fill < fill ? count - fill : fill);
        }
    }

    /**
     * header needs room for data from offset 41 onward. Returns null when image creation throws.
     */
    private static Skin buildBitmap(byte[] header, byte[] data) {
        Skin result = null;
        System.arraycopy(data, 0, header, 41, data.length);
        try {
            result = TextRenderer.createImage(header, header.length);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * value is a 16.16 fraction. At or above 65536 the result is 0, and at or below 0 it is 90.
     * Otherwise it is the i with angleTable[i+1] < value < angleTable[i-1], or -1 when no entry fits.
     */
    public static int lookupAngle(long value) {
        if (value >= 65536L) {
            return 0;
        }
        if (value <= 0L) {
            return 90;
        }
        int last = angleTable.length - 1;
        for (int i = 1; i < last; ++i) {
            if (angleTable[i - 1] <= value || angleTable[i + 1] >= value)
                continue;
            return i;
        }
        return -1;
    }

    /**
     * Folds any angle, negative ones included, into 0..359 before reading the 91-entry quarter
     * table. For example, -30 becomes 330 and reads angleTable[30].
     */
    public static int sin(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else {
            angle %= 360;
        }
        if (angle <= 90) {
            return angleTable[angle];
        }
        if (angle <= 180) {
            return -angleTable[180 - angle];
        }
        if (angle <= 270) {
            return -angleTable[angle - 180];
        }
        return angleTable[360 - angle];
    }

    public static int cos(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else {
            angle %= 360;
        }
        if (angle <= 90) {
            return angleTable[90 - angle];
        }
        if (angle <= 180) {
            return angleTable[angle - 90];
        }
        if (angle <= 270) {
            return -angleTable[270 - angle];
        }
        return -angleTable[angle - 270];
    }

    /**
     * The quadrant comes from the signs of x and y. lookupAngle receives |y| divided by the
     * rounded-down length as a 16.16 fraction. For x=3, y=4 the guesses run 13, 7, 5, 5, giving
     * length 5 and ratio (4<<16)/5 = 52428. When x is 0, only the sign of y matters, giving 0 or
     * 180.
     */
    public static int atan2(long x, long y) {
        int angle;
        if (x == 0L) {
            angle = y >= 0L ? 0 : 180;
        } else {
            long sum = y * y + x * x;
            long result;
            if (sum != 0L) {
                // integer square root by Newton's iteration
                long guess = sum + 1L >> 1;
                long lastDelta = guess;
                while (true) {
                    long next = guess + sum / guess >> 1;
                    long delta = Math.abs(next - guess);
                    if (delta >= lastDelta) {
                        result = guess;
                        break;
                    }
                    lastDelta = delta;
                    guess = next;
                }
            } else {
                result = 0L;
            }
            if (x > 0L) {
                if (y >= 0L) {
                    angle = lookupAngle(Math.abs((y << 16) / result));
                } else {
                    angle = 180 - lookupAngle(Math.abs((y << 16) / result));
                }
            } else if (y >= 0L) {
                angle = -lookupAngle(Math.abs((y << 16) / result));
            } else {
                angle = lookupAngle(Math.abs((y << 16) / result)) - 180;
            }
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Stops when the Newton step no longer shrinks and returns the last guess. For n=10 the
     * guesses are 5, 3, 3, giving 3.
     */
    public static int isqrt(int n) {
        if (n == 0) {
            return 0;
        }
        int result = n + 1 >> 1;
        long lastDelta = result;
        while (true) {
            int newResult = result + n / result >> 1;
            long diff = Math.abs(newResult - result);
            if (diff < lastDelta) {
                lastDelta = diff;
                result = newResult;
                continue;
            }
            return result;
        }
    }

    /**
     * Returns one of 8 sectors, 0..7, each made of two of 16 half-sectors. The +1 before >>1 puts
     * sector 0 across the positive x axis. y is negated first. Slopes in slopeTable[4] are compared
     * as slope*|x| against |y|*10000. For example, (10, 0) gives 0 and (0, -10) gives 2.
     */
    public static int angleSector(int x, int y) {
        int negY = -y;
        int sectorBase = 0;

        int[] ratios = slopeTable[4];
        int absX;
        int absY;

        if (x >= 0 && negY >= 0 || x <= 0 && negY <= 0) {
            sectorBase = x >= 0 && negY >= 0 ? sectorBase : 8;
            absX = Math.abs(x);
            absY = Math.abs(negY);

            for (int i = 0; i < ratios.length; ++i) {
                if (ratios[i] * absX < absY * 10000)
                    continue;
                sectorBase += i;
                return (sectorBase + 1) % 16 >> 1;
            }
            sectorBase += ratios.length;
        } else {
            sectorBase = x <= 0 && negY >= 0 ? 4 : 12;
            absX = Math.abs(x);
            absY = Math.abs(negY);
            for (int i = ratios.length - 1; i >= 0; --i) {
                if (ratios[i] * absX > absY * 10000)
                    continue;
                sectorBase += ratios.length - 1 - i;
                return (sectorBase + 1) % 16 >> 1;
            }
            sectorBase += ratios.length;
        }
        return (sectorBase + 1) % 16 >> 1;
    }

    /**
     * The result is scaled by 65536. Angles within 45 degrees of 0 or 180 divide x by sin(angle);
     * all others divide y by cos(angle). atan2 receives the arguments as (y, x).
     */
    public static final int rayLength(int x, int y) {
        int angle = atan2(y, x);
        return Math.abs(((angle + 45) % 360 / 90 & 1) == 0 ? (x << 16) / sin(angle) : (y << 16) / cos(angle));
    }

    /**
     * Midpoint displacement in 1/64-pixel coordinates. The midpoint moves by -6..5 times size on
     * each axis, size halves every level, and a piece is drawn once size drops below minSize. The
     * first half recurses; the loop continues on the second half with its ends swapped.
     */
    private static void drawSubdivided(CanvasPainter painter, int x0, int y0, int x1, int y1, int minSize, int size, int color) {
        while (true) {
            if (size < minSize) {
                painter.setColor(color);
                painter.drawLine((x0 >> 6) - dline, (y0 >> 6) - skyColor, (x1 >> 6) - dline, (y1 >> 6) - skyColor);
                return;
            }
            int mx = x1 + x0 >> 1;
            int my = y1 + y0 >> 1;
            mx += (randomRange(0, 12) - 6) * size;
            my += (randomRange(0, 12) - 6) * size;
            drawSubdivided(painter, x0, y0, mx, my, minSize, size >> 1, color);
            x0 = x1;
            y0 = y1;
            x1 = mx;
            y1 = my;
            size >>= 1;
        }
    }

    /**
     * With size 64 and minSize 16, each diagonal splits three times into 8 segments. w and h are
     * 2..7 pixels, so the X spans up to 14 pixels each way before displacement.
     */
    public static void drawSparks(CanvasPainter painter, int cx, int cy) {
        int w = randomRange(2, 8);
        int h = randomRange(2, 8);
        drawSubdivided(painter, cx - (w << 6), cy - (h << 6), cx + (w << 6), cy + (h << 6), 16, 64, 0xffffff);
        drawSubdivided(painter, cx - (w << 6), cy + (h << 6), cx + (w << 6), cy - (h << 6), 16, 64, 0xffffff);
    }

    /**
     * Both link lists start with -1, so the first drawCurve finds no previous frame to blend with.
     */
    static void initBuffers() {
        curveA = new int[8][];
        for (int i = 0; i < 8; ++i) {
            curveA[i] = new int[64];
        }
        curveB = new byte[2][];
        for (int i = 0; i < 2; ++i) {
            curveB[i] = new byte[64];
        }
        pendingSlot = 0;
        swapBuffers();
        codeBytes[0] = -1;
        scratchBytes[0] = -1;
    }

    /**
     * pendingSlot picks which half of the eight point arrays and two link arrays is written now.
     * The other half is read as the previous frame. Each half is four coordinate arrays of 64
     * entries plus one link array.
     */
    private static void swapBuffers() {
        int current = pendingSlot;
        codeBytes = curveB[current];
        int base = current << 2;
        widths = curveA[base++];
        heights = curveA[base++];
        xs = curveA[base++];
        ys = curveA[base];
        int other = 1 - pendingSlot;
        scratchBytes = curveB[other];
        int otherBase = other << 2;
        ids = curveA[otherBase++];
        hits = curveA[otherBase++];
        deltas = curveA[otherBase++];
        sizes = curveA[otherBase];
    }

    static void drawCurve(CanvasPainter painter, int x0, int y0, int x1, int y1, int thickA, int thickB, int spriteFrame) {
        if (pendingSlot < 0) {
            initBuffers();
        }
        // Jitter of 256 lets the second strand sit up to about 4 pixels off the first. The
        // starting spread of 1024 lets midpoints move up to about 16 pixels.
        pendingY = 256;
        pendingZ = 512;
        widths[0] = x0;
        heights[0] = y0;
        xs[0] = x0;
        ys[0] = y0;
        codeBytes[0] = 1;
        widths[1] = x1;
        heights[1] = y1;
        xs[1] = x1;
        ys[1] = y1;
        codeBytes[1] = -1;
        pendingX = 2;
        subdivide(0, 1, 1024);
        SpriteSheet sprite = sprites[0];
        byte indexB = 0;
        byte indexA = 0;
        // Blends each new node with the node at the same list position from the previous call by
        // halving their sum, so the bolt drifts between frames instead of jumping. The walk stops
        // when either list ends, and any later nodes keep their raw positions.
        while (codeBytes[indexA] >= 0 && scratchBytes[indexB] >= 0) {
            byte nextA = codeBytes[indexA];
            byte nextB = scratchBytes[indexB];
            widths[indexA] = widths[indexA] + ids[indexB] >> 1;
            heights[indexA] = heights[indexA] + hits[indexB] >> 1;
            xs[indexA] = xs[indexA] + deltas[indexB] >> 1;
            ys[indexA] = ys[indexA] + sizes[indexB] >> 1;
            indexA = nextA;
            indexB = nextB;
        }
        byte node = 0;
        // Each node carries two points, and the strands cross: X1 of one node joins X2 of the
        // next, and X2 joins X1. The sprite frame sits at the midpoint of the second join.
        while (codeBytes[node] >= 0) {
            byte next = codeBytes[node];
            painter.setColor(thickA);
            painter.drawLine((widths[node] >> 6) - dline, (heights[node] >> 6) - skyColor, (xs[next] >> 6) - dline, (ys[next] >> 6) - skyColor);
            painter.setColor(thickB);
            painter.drawLine((xs[node] >> 6) - dline, (ys[node] >> 6) - skyColor, (widths[next] >> 6) - dline, (heights[next] >> 6) - skyColor);
            sprite.drawFrame(spriteFrame, (widths[next] + xs[node] >> 1 >> 6) - dline, (heights[next] + ys[node] >> 1 >> 6) - skyColor, 0);
            node = next;
        }
        // Flipping the index makes this call's points the previous set (ids..sizes and
        // scratchBytes) for the next call, which then writes into the other set.
        pendingSlot = 1 - pendingSlot;
        swapBuffers();
    }

    /**
     * Inserts a node between from and to, recurses on the left piece and loops on the right,
     * halving spread at each level. It stops at 64 nodes, the array size, which also keeps every
     * index within a byte. Coordinates are in 1/64 pixel, so a tolerance of 512 ends splitting at
     * 8 pixels of Manhattan distance.
     */
    private static void subdivide(int from, int to, int spread) {
        while (pendingX < 64) {
            int x1 = widths[from];
            int y1 = heights[from];
            int x2 = widths[to];
            int y2 = heights[to];
            if (Math.abs(x2 - x1) + Math.abs(y2 - y1) <= pendingZ) {
                return;
            }
            int midX = (x1 + x2 >> 1) + randomRange(-spread, spread);
            int midY = (y1 + y2 >> 1) + randomRange(-spread, spread);
            int ctrlX = midX + randomRange(-pendingY, pendingY);
            int ctrlY = midY + randomRange(-pendingY, pendingY);
            int newIdx = pendingX++;
            widths[newIdx] = midX;
            heights[newIdx] = midY;
            xs[newIdx] = ctrlX;
            ys[newIdx] = ctrlY;
            codeBytes[from] = (byte) newIdx;
            codeBytes[newIdx] = (byte) to;
            spread >>= 1;
            subdivide(from, newIdx, spread);
            from = newIdx;
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom() {
        return (int) ((lastTime = lastTime * 25214903917L + 11L & 0xffffffffffffL) >>> 16);
    }

    public static final int randomBelow(int n) {
        return Math.abs(nextRandom()) % n;
    }

    public static final int randomBit() {
        return nextRandom() & 1;
    }

    /**
     * min is inclusive and max exclusive; max must exceed min or the % divides by zero.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(nextRandom()) % (max - min);
    }

    /**
     * Tiles are tested before objects, so when both block, the hit data describes the tile.
     */
    public static boolean isBlocked(int x, int y) {
        if (isTileBlocked(x, y)) {
            return true;
        }
        if (findHitObject(x, y, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Tiles are 8 pixels. Anything outside the map counts as blocked. Short-circuiting means index
     * is read only after the bounds checks pass. On a hit, flagRow is set to the shared
     * colorSlots array holding the tile rect, and lastIndex -1 marks a tile rather than an object.
     */
    public static boolean isTileBlocked(int x, int y) {
        int tileX = x / 8;
        int tileY = y / 8;
        int index = maxLines * tileY + tileX;

        if (x < 0 || y < 0 || x >= tileRow || y >= tileCol || tileBytes[index] != 0) {

            setRect(flagRow = colorSlots, tileX << 3, tileY << 3, 8, 8);
            lastIndex = -1;
            return true;
        }
        return false;
    }


    private static byte[] aByte;
    static int globalState;

    public static boolean findHitObject(int x, int y, int filter) {
        // Sprites with flag 0x80 are skipped. The first match in list order wins, and right and
        // bottom edges are exclusive.
        for (int idx = frameTick; idx < frameCount; ++idx) {    // loop over sprites
            if ((objects[idx].flags & 0x80) == 0) {
                if (matchesFilter(objects[idx], filter)) {    // filter option 0 means all
                    int[] bounds = objects[idx].getSecondaryBox();
                    if (bounds != null &&
                            x >= bounds[0] && x < bounds[2] &&    // check hit horizontal
                            y >= bounds[1] && y < bounds[3]) {    // check hit vertical
                        flagRow = bounds;
                        lastIndex = idx;
                        return true;    // found a hit
                    }
                }
            }
        }
        return false;
    }

    public static boolean findInteractable(int x, int y) {
        for (int idx = frameTick; idx < frameCount; ++idx) {
            // Only sprites with one of the bits in 0x4e000 count. The hit area is widened by 6
            // pixels across and 12 pixels down and up.
            if ((objects[idx].flags & 0x80) == 0 &&
                    (objects[idx].flags & 0x4e000) != 0) {
                int[] bounds;
                // types 31 and 32 use their alternate bounds
                if (objects[idx].kind == 31 || objects[idx].kind == 32)
                    bounds = objects[idx].getHitBox();
                else
                if (objects[idx].kind == 12)    // type 12 uses a 12x12 box around its position
                    bounds = setRect(colorSlots, objects[idx].posX - 6, objects[idx].posY - 6, 12, 12);
                else
                    bounds = objects[idx].getSecondaryBox();
                if (bounds != null && x >= bounds[0] - 6 && x < bounds[2] + 6 && y >= bounds[1] - 12 && y < bounds[3] + 12) {
                    flagRow = bounds;
                    lastIndex = idx;
                    return true;
                }
            }
        }
        return false;
    }

    // test box (x1, y1) to (x2, y2)
    public static boolean testRect(int x1, int y1, int x2, int y2) {
        // In camera mode 2, the viewport margins block like walls: 16 pixels at the sides, 13 + 44
        // at the top and 22 at the bottom. Later edge checks overwrite earlier ones, so bottom
        // wins over top, top over right, and right over left.
        if (cameraMode == 2 && (x1 < savedX + 16 || y1 < savedY + 13 + 44 || x2 >= savedX + Screen.screenWidth - 16 || y2 >= savedY + Screen.screenHeight - 22)) {
            flagRow = colorSlots;
            if (x1 < savedX + 16) {
                setRect(flagRow, savedX + 16 - 8, savedY, 8, Screen.screenHeight - 22);
            }
            if (x2 >= savedX + Screen.screenWidth - 16) {
                setRect(flagRow, savedX + Screen.screenWidth - 16, savedY, 8, Screen.screenHeight - 22);
            }
            if (y1 <= savedY + 13 + 44) {
                setRect(flagRow, savedX, savedY + 13 + 44 - 8, Screen.screenWidth, 8);
            }
            if (y2 >= savedY + Screen.screenHeight - 22) {
                setRect(flagRow, savedX, savedY + Screen.screenHeight - 22, Screen.screenWidth, 8);
            }
            lastIndex = -1;
            return true;
        }
        // The order is screen edges, then tiles with mask 3, then sprites. The first source that
        // hits sets flagRow.
        if (testTiles(x1, y1, x2, y2, 3)) {
            return true;
        }
        if (testObjectsRect(x1, y1, x2, y2)) {
            return true;
        }
        return false;
    }

    // tests the 8x8 collision cells covered by the box against the given bit mask
    public static boolean testTiles(int x1, int y1, int x2, int y2, int flags) {
        // The end cell is exclusive: x1 = 5, x2 = 17 gives cells 0 to 2. Columns clamp to [0,
        // maxLines] and rows clamp to [0, tilesY], so an off-map box scans nothing.
        int c1 = x1 / 8;
        int c2 = (x2 - 1) / 8 + 1;
        int r1 = y1 / 8;
        int r2 = (y2 - 1) / 8 + 1;
        if (c1 < 0) {
            c1 = 0;
        }
        if (c2 < 0) {
            c2 = 0;
        }
        if (c1 > maxLines) {
            c1 = maxLines;
        }
        if (c2 > maxLines) {
            c2 = maxLines;
        }
        if (r1 < 0) {
            r1 = 0;
        }
        if (r2 < 0) {
            r2 = 0;
        }
        if (r1 > tilesY) {
            r1 = tilesY;
        }
        if (r2 > tilesY) {
            r2 = tilesY;
        }
        int idx = r1 * maxLines + c1;
        // adv jumps from one past the last scanned column to the first column of the next row.
        int adv = maxLines + c1 - c2;
        for (int r = r1; r < r2; ++r) {
            for (int c = c1; c < c2; ++c) {
                if ((tileBytes[idx] & flags) != 0) {
                    // Tile hits write into the shared colorSlots array and set lastIndex to -1 to
                    // tell them apart from sprite hits.
                    setRect(flagRow = colorSlots, c << 3, r << 3, 8, 8);
                    lastIndex = -1;
                    return true;
                }
                ++idx;
            }
            idx += adv;
        }
        return false;
    }

    public static boolean testObjectsRect(int x1, int y1, int x2, int y2) {
        for (int idx = frameTick; idx < frameCount; ++idx) {
            if (matchesFilter(objects[idx], 0)) {
                int[] bounds = objects[idx].getSecondaryBox();
                // Edges that only touch do not count as overlap.
                if (bounds != null &&
                        x2 > bounds[0] && x1 < bounds[2] &&
                        y2 > bounds[1] && y1 < bounds[3]) {
                    flagRow = bounds;
                    lastIndex = idx;
                    return true;
                }
            }
        }
        return false;
    }

    // moves from (srcX, srcY) toward (dstX, dstY), sliding around a blocking box;
    // returns the index of the blocker or -1
    public static int resolveStep(int srcX, int srcY, int dstX, int dstY) {
        // Positions carry 6 fraction bits (64 units per pixel). The test box is plus or minus 256
        // units, 8x8 pixels. For example, dstX = 640 gives pixel columns 6 to 14.
        int srcCol = srcX >> 6;
        int srcRow = srcY >> 6;
        int dstCol = dstX >> 6;
        int dstRow = dstY >> 6;
        int c1a = dstX - 256 >> 6;
        int r1a = dstY - 256 >> 6;
        int c1b = dstX + 256 >> 6;
        int r1b = dstY + 256 >> 6;
        int c2a = srcX - 256 >> 6;
        int r2a = srcY - 256 >> 6;
        int c2b = srcX + 256 >> 6;
        int r2b = srcY + 256 >> 6;
        if (!testRect(c1a, r1a, c1b, r1b)) {
            screenX = dstX;
            screenY = dstY;
            return -1;
        }
        // The blocker is read now because the slide tests below overwrite lastIndex and flagRow.
        // It is returned even when a slide succeeds.
        int result = lastIndex;
        screenX = srcX;
        screenY = srcY;
        // A straight vertical move slides 2 pixels sideways when the mover overlaps the blocker's
        // edge by less than 8 pixels and both the shifted box and the strip beside the blocker are
        // free. The result snaps to whole pixels: srcX = 700 gives (10 - 2) << 6 = 512.
        if (srcCol == dstCol) {
            int left = flagRow[0];
            int right = flagRow[2];
            if (c2b - 8 < left && !testRect(c2a - 2, r2a, c2b - 2, r2b) && !testRect(left - 1 - 8, r1a, left - 1, r1b)) {
                screenX = srcCol - 2 << 6;
            } else if (c2a + 8 > right && !testRect(c2a + 2, r2a, c2b + 2, r2b) && !testRect(right + 1, r1a, right + 1 + 8, r1b)) {
                screenX = srcCol + 2 << 6;
            }
        } else if (srcRow == dstRow) {
            int top = flagRow[1];
            int bottom = flagRow[3];
            if (r2b - 8 < top && !testRect(c2a, r2a - 2, c2b, r2b - 2) && !testRect(c1a, top - 1 - 8, c1b, top - 1)) {
                screenY = srcRow - 2 << 6;
            } else if (r2a + 8 > bottom && !testRect(c2a, r2a + 2, c2b, r2b + 2) && !testRect(c1a, bottom + 1, c1b, bottom + 1 + 8)) {
                screenY = srcRow + 2 << 6;
            }
        } else {
            // On a diagonal move, it first keeps the new Y with the old X, then the new X with the
            // old Y.
            if (!testRect(c2a, r1a, c2b, r1b)) {
                screenY = dstY;
            } else if (!testRect(c1a, r2a, c1b, r2b)) {
                screenX = dstX;
            }
        }
        return result;
    }

    /**
     * The scans run in 8-pixel steps in the order 0, 2, 3, 1. Each step wants a point outside
     * every sprite with a clear mask-3 line back. The strict comparison lets the earlier direction
     * win a tie, and the result is -1 when none is found.
     */
    public static int findClearDirection(int x, int y) {
        int best = -1;
        int distance = -1;
        int probe = y;
        boolean searching = true;
        while (searching && probe >= 0) {
            if (!findHitObject(x, probe, 0) && !traceLine(x, probe, x, y, 3)) {
                distance = y - probe;
                searching = false;
            } else {
                probe -= 8;
            }
        }
        int direction = -1;
        if (distance >= 0) {
            direction = 0;
            best = distance;
        }
        searching = true;
        probe = y;
        distance = -1;
        while (searching && probe <= tilesY << 3) {
            if (!findHitObject(x, probe, 0) && !traceLine(x, probe, x, y, 3)) {
                distance = probe - y;
                searching = false;
            } else {
                probe += 8;
            }
        }
        if (distance >= 0 && (best == -1 || distance < best)) {
            direction = 2;
            best = distance;
        }
        searching = true;
        probe = x;
        distance = -1;
        while (searching && probe >= 0) {
            if (!findHitObject(probe, y, 0) && !traceLine(probe, y, x, y, 3)) {
                distance = x - probe;
                searching = false;
            } else {
                probe -= 8;
            }
        }
        if (distance >= 0 && (best == -1 || distance < best)) {
            direction = 3;
            best = distance;
        }
        searching = true;
        probe = x;
        distance = -1;
        while (searching && probe <= maxLines << 3) {
            if (!findHitObject(probe, y, 0) && !traceLine(probe, y, x, y, 3)) {
                distance = probe - x;
                searching = false;
            } else {
                probe += 8;
            }
        }
        if (distance >= 0 && (best == -1 || distance < best)) {
            direction = 1;
        }
        return direction;
    }

    public static boolean testPath(int x1, int y1, int x2, int y2, int filter) {
        if (traceLine(x1, y1, x2, y2, 1) || traceRay(x1, y1, x2, y2, filter)) {
            return true;
        }
        return false;
    }

    private static boolean testPathCombined(int x1, int y1, int x2, int y2) {
        if (traceLine(x1, y1, x2, y2, 3) || traceRay(x1, y1, x2, y2, 7)) {
            return true;
        }
        return false;
    }

    // walks the collision cells along the line; true when a cell matches the mask
    // or an end point lies outside the map
    public static boolean traceLine(int x1, int y1, int x2, int y2, int flags) {
        // An end point off the map counts as blocked. This check also keeps the % and / below on
        // non-negative values and the cell index inside the array.
        if (x1 < 0 || x1 >= tileRow || x2 < 0 || x2 >= tileRow || y1 < 0 || y1 >= tileCol || y2 < 0 || y2 >= tileCol) {
            return true;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int sx = x1 % 8;
        int sy = y1 % 8;
        int row = y1 / 8;
        int col = x1 / 8;
        int pitch = tileRow / 8;
        int cell = pitch * row + col;
        int stepX = 1;
        int stepY = pitch;
        if (dx < 0) {
            stepX = -1;
            dx = -dx;
            // Mirroring the in-cell offset lets negative steps use the same positive-direction
            // error arithmetic.
            sx = 7 - sx;
        }
        if (dy < 0) {
            stepY = -pitch;
            dy = -dy;
            sy = 7 - sy;
        }
        int error = sy * dx - sx * dy << 1;
        int remaining;
        int minorStep;
        boolean xMajor;
        int major;
        int majorStep;
        if (dx > dy) {
            xMajor = true;
            major = dx;
            remaining = dx + sx;
            // Error terms are scaled by 16 (<< 3 << 1) so cell-sized steps stay in integers.
            minorStep = dy << 3 << 1;
            majorStep = dx << 3 << 1;
        } else {
            xMajor = false;
            major = dy;
            error = -error;
            remaining = dy + sy;
            minorStep = dx << 3 << 1;
            majorStep = dy << 3 << 1;
        }
        int threshold = majorStep - major;
        // There is one pass per cell boundary crossed on the major axis. A line that does not
        // reach the next boundary tests no cell, so a zero-length line returns false.
        while (remaining >= 8) {
            if ((tileBytes[cell] & flags) != 0) {
                return true;
            }
            if ((error += minorStep) >= threshold) {
                error -= majorStep;
                cell += (xMajor ? stepY : stepX);
                if (Math.abs(error) >= major && (tileBytes[cell] & flags) != 0) {
                    return true;
                }
            }
            cell += (xMajor ? stepX : stepY);
            remaining -= 8;
        }
        return false;
    }

    // looks for a sprite matching the filter whose bounds the line crosses
    public static boolean traceRay(int x1, int y1, int x2, int y2, int filter) {
        // (dx, dy) is a normal of the line and k makes dx*x + dy*y + k zero at (x1, y1), so the
        // sign of that sum tells which side of the line a point lies on.
        int dx = y2 - y1;
        int dy = -(x2 - x1);
        int k = -y1 * dy - x1 * dx;
        int xMin = x1;
        int xMax = x2;
        if (x1 > x2) {
            xMin = x2;
            xMax = x1;
        }
        int yMin = y1;
        int yMax = y2;
        if (y1 > y2) {
            yMin = y2;
            yMax = y1;
        }
        // Unlike the other searches, a miss here leaves flagRow null and lastIndex -1.
        flagRow = null;
        lastIndex = -1;
        for (int idx = frameTick; idx < frameCount; ++idx) {
            Sprite obj = objects[idx];
            if (obj == null || !matchesFilter(objects[idx], filter)) {
                continue;
            }
            int[] bounds = objects[idx].getSecondaryBox();
            // Filters 2 to 5 test the expanded bounds instead of the plain ones.
            if (filter == 2 || filter == 3 || filter == 4 || filter == 5) {
                bounds = objects[idx].getHitBox();
            }
            if (bounds != null) {
                int left = bounds[0];
                int top = bounds[1];
                int right = bounds[2];
                int bottom = bounds[3];
                if (left <= xMax && right >= xMin && top <= yMax && bottom >= yMin) {
                    int leftDx = left * dx;
                    int topDy = top * dy;
                    int rightDx = right * dx;
                    int bottomDy = bottom * dy;
                    int leftSum = k + leftDx;
                    int rightSum = k + rightDx;
                    int topLeft = leftSum + topDy;
                    int topRight = rightSum + topDy;
                    int bottomRight = rightSum + bottomDy;
                    int bottomLeft = leftSum + bottomDy;
                    int distance = Integer.MAX_VALUE;
                    // Opposite signs on two adjacent corners mean the line crosses that edge. With
                    // dx zero, topLeft equals topRight and bottomRight equals bottomLeft, so
                    // the branches that divide by dx never run. With dy zero, the same holds for
                    // the branches that divide by dy.
                    if ((topLeft ^ topRight) < 0) {
                        distance = Math.min(distance, Math.abs((k + topDy) / dx - x1) + Math.abs(top - y1));
                    }
                    if ((bottomRight ^ bottomLeft) < 0) {
                        distance = Math.min(distance, Math.abs((k + bottomDy) / dx - x1) + Math.abs(bottom - y1));
                    }
                    if ((topRight ^ bottomRight) < 0) {
                        distance = Math.min(distance, Math.abs(right - x1) + Math.abs(rightSum / dy - y1));
                    }
                    if ((topLeft ^ bottomLeft) < 0) {
                        distance = Math.min(distance, Math.abs(left - x1) + Math.abs(leftSum / dy - y1));
                    }
                    // distance is only compared with MAX_VALUE, so the last crossing sprite in list
                    // order is reported, not the nearest. A zero-length ray makes every corner sum
                    // zero and never hits.
                    if (distance < Integer.MAX_VALUE) {
                        flagRow = bounds;
                        lastIndex = idx;
                    }
                }
            }
        }
        if (flagRow != null) {
            return true;
        }
        return false;
    }

    private static boolean matchesFilter(Sprite sprite, int filter) {
        boolean result = false;
        switch (filter) {
            case 0: // any
                result = true;
                break;
            case 1:
                // byteStats is read only for type 2 sprites.
                if (sprite.kind == 2) {
                    result = (sprite.byteStats[1] == 6 && sprite.state == 0)
                            || sprite.byteStats[3] == 20;
                }
                break;
            case 2:
                result = sprite.kind == 2;
                break;
            case 3:
                result = sprite.kind == 12 || sprite.kind == 0 || sprite.kind == 33 || sprite.kind == 31 || sprite.kind == 32 || sprite.kind == 34 || sprite.kind == 35 || sprite.kind == 40 || (sprite.kind == 9 && sprite.state != 5 && sprite.state != 12) || sprite.kind == 51 || (sprite.kind == 2 && sprite.byteStats[3] == 2) || (sprite.kind == 2 && sprite.byteStats[3] == 4) || (sprite.kind == 2 && sprite.byteStats[3] == 20) || (sprite.kind == 2 && sprite.byteStats[3] == 16) || (sprite.kind == 2 && sprite.byteStats[1] == 6 && sprite.state == 0);
                break;
            case 4:
                result = sprite.kind == 34;
                break;
            case 5:
                result = sprite.kind == 12 || sprite.kind == 0 || sprite.kind == 9 || (sprite.kind == 2 && sprite.byteStats[3] == 2) || (sprite.kind == 2 && sprite.byteStats[3] == 4) || (sprite.kind == 2 && sprite.byteStats[3] == 20) || (sprite.kind == 2 && sprite.byteStats[3] == 16) || (sprite.kind == 2 && sprite.byteStats[1] == 6 && sprite.state == 0);
                break;
            case 6:
                result = sprite.kind == 34 || sprite.kind == 40 || (sprite.kind == 2 && sprite.byteStats[3] == 0) || (sprite.kind == 2 && sprite.byteStats[3] == 1) || (sprite.kind == 2 && sprite.byteStats[3] == 2) || (sprite.kind == 2 && sprite.byteStats[3] == 4) || (sprite.kind == 2 && sprite.byteStats[3] == 20) || (sprite.kind == 2 && sprite.byteStats[3] == 16) || (sprite.kind == 2 && sprite.byteStats[1] == 6 && sprite.state == 0);
                break;
            case 7:
                if (sprite.kind == 2) {
                    // pendingPhase acts as a mask over Sprite.TBL_ANIMATION_TIMES_ORIGIN, indexed by
                    // byteStats[5] and state.
                    int animFlags = pendingPhase & Sprite.TBL_ANIMATION_TIMES_ORIGIN[sprite.byteStats[5]][sprite.state];
                    result = sprite.byteStats[3] != 3 && sprite.byteStats[3] != 21 && ((animFlags & 0x80000) == 0) && ((animFlags & 0x400000) == 0) && sprite.byteStats[1] != 6 && ((animFlags & 0x200000) == 0);
                }
                break;
            // An unknown filter matches nothing.
            default:
                break;
        }
        return result;
    }

    private static void drawSlot(int id, int x, int y, int anchor) {
        TextRenderer.drawText(TextRenderer.getText(id, listFont), x, y, anchor);
    }

    private static void drawAt(RenderTarget target, int x, int y) {
        TextRenderer.drawText(target, x, y, 3);
    }

    private static int readAndDraw(int id, int x, int y, int width, int anchor) {
        // The first element is the line count, and the line starts follow from element 1.
        short[] lines = TextRenderer.wrapText(TextRenderer.getText(id, listFont), width);
        TextRenderer.drawLines(TextRenderer.getText(id, listFont), lines, 1, lines[0], x, y, anchor);
        return lines[0];
    }

    private static void resetWidgetFlags(int currentStage) {
        cursorIndex2 = 0;
        mapState = 0;
        for (int idx = 0; idx < 80; ++idx) {
            SpriteSheet widget = sprites[idx];
            if (widget != null) {
                // -2049 is ~0x800, so every widget's mark is cleared before the stage marks are
                // set. This relies on sprites holding at least 80 entries.
                widget.flags &= -2049;
            }
        }
        sprites[2].flags |= 0x800;
        sprites[17].flags |= 0x800;
        sprites[64].flags |= 0x800;
        if (currentStage == 0) {
            sprites[54].flags |= 0x800;
            sprites[53].flags |= 0x800;
        } else if (currentStage == 1) {
            sprites[54].flags |= 0x800;
            sprites[53].flags |= 0x800;
            sprites[61].flags |= 0x800;
        } else if (currentStage == 2) {
            sprites[0].flags |= 0x800;
            sprites[7].flags |= 0x800;
            sprites[14].flags |= 0x800;
            sprites[3].flags |= 0x800;
            sprites[1].flags |= 0x800;
            sprites[11].flags |= 0x800;
            sprites[49].flags |= 0x800;
            sprites[15].flags |= 0x800;
            sprites[13].flags |= 0x800;
            sprites[70].flags |= 0x800;
            sprites[62].flags |= 0x800;
            sprites[37].flags |= 0x800;
            sprites[9].flags |= 0x800;
            if ((pendingPhase & 0x20) != 0) {
                sprites[18].flags |= 0x800;
            }
            if (objects != null) {
                for (int idx = 0; idx < frameCount; ++idx) {
                    objects[idx].markSpriteFlags();
                }
            }
            if (focusWidget >= 0) {
                sprites[focusWidget].flags |= 0x800;
            }
        }
        // groupTable holds (id, widget index) pairs. Unmarked widgets with 0x1000 set are
        // refreshed. Marked widgets without it are counted as pending.
        for (int idx = 0; idx < groupTable.length; idx += 2) {
            SpriteSheet widget = sprites[groupTable[idx + 1]];
            if ((widget.flags & 0x800) == 0) {
                if ((widget.flags & 0x1000) != 0) {
                    widget.release();
                }
            } else if ((widget.flags & 0x1000) == 0) {
                ++mapState;
            }
        }
    }

    private static void releaseNextWidget() {
        // Each call activates at most one pending widget and resumes from cursorIndex2. System.gc
        // runs even when nothing was activated.
        while (cursorIndex2 < groupTable.length) {
            SpriteSheet widget = sprites[groupTable[cursorIndex2 + 1]];
            if ((widget.flags & 0x800) != 0 && (widget.flags & 0x1000) == 0) {
                widget.activate(groupTable[cursorIndex2]);
                cursorIndex2 += 2;
                break;
            }
            cursorIndex2 += 2;
        }
        System.gc();
    }

    private static boolean isEnabledBit(int id) {
        // This returns true when the bit is clear. Java masks the shift count to 5 bits, so id 32
        // tests bit 0 again.
        if ((clearedStages & 1 << id) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isUnlocked(int id) {
        if ((eventFlags & 1 << id) == 0) {
            return true;
        }
        return false;
    }


    /**
     * Resets per-stage state and loads the stage's data. stageTable holds 9 shorts per stage;
     * offsets 1, 2, 4, 5, 6 and 8 are read here and in startStage, and -1 marks an absent block.
     * Returns the stage's base offset, or -1 if any load step throws.
     */
    private static int loadStage(int stageIndex) {
        clearItemFlags();
        flags3 = 0;
        player = null;
        opponent = null;
        targetSprite = null;
        hoverSprite = null;
        eventX = 0;
        lastMode2 = 0;
        // Integer.MIN_VALUE means there is no current step, so the first enterRecord after a load
        // never matches it.
        currentStep = Integer.MIN_VALUE;
        pendingPhase = stageFlagTable[stageIndex];
        sortX = Integer.MIN_VALUE;
        dirtyMenu = false;
        difficulty = 31;
        currentLevel = stageIndex;
        // topIndices is created once and kept across stage loads; it starts with every slot at -1.
        if (topIndices == null) {
            topIndices = new int[3];
            frameSkip = 0;
            fillArray(topIndices, -1);
        }

        // Slot i gets tabOrder[i] when that bit of pendingPhase is set, otherwise -1. For
        // pendingPhase 0b10001, bits 0 and 4 are set and topIndices becomes {0, 4, -1}.
        if (eventCount == 1 || currentLevel == 0) {
            for (int idx = 0; idx < tabOrder.length; idx++) {
                if ((pendingPhase & 1 << tabOrder[idx]) != 0) {
                    topIndices[idx] = tabOrder[idx];
                } else {
                    topIndices[idx] = -1;
                }
            }
        }

        try {
            int base = currentLevel * 9;
            // levelData[0] is the common range read by loadCommonTiles, so stage ranges start at
            // index 1. Each range is [start, end) of tile ids.
            short[] range = levelData[currentLevel + 1];

            int idx;
            for (idx = range[0]; idx < range[1]; idx++) {
                loadTile(idx);
            }

            short blockId;
            if ((blockId = stageTable[base + 1]) != -1) {
                RecordReader reader = new RecordReader(blockId);
                int count = reader.length();
                lastPhase = 0;
                lastTile = 0;

                // Each record is 7 bytes: short, byte (region index), short, short
                for (idx = 0; idx < count; idx += 7) {
                    short trigger = reader.readShort();
                    int regionIndex = reader.read();
                    short targetX = reader.readShort();
                    short targetY = reader.readShort();
                    // Four shorts per record. The second short holds the id byte of the region
                    // triple the record names, not the index itself. actionData needs room for
                    // four shorts per 7-byte record.
                    int slot = lastTile << 2;
                    actionData[slot] = trigger;
                    actionData[slot + 1] = regionTiles[currentLevel][regionIndex * 3];
                    actionData[slot + 2] = targetX;
                    actionData[slot + 3] = targetY;
                    lastTile++;
                }

                reader.close();
            }

            if (stageTable[base + 2] != -1) {
                short idBlock;
                RecordReader reader = new RecordReader(idBlock = stageTable[base + 2]);
                // Two bytes per short; an odd trailing byte is not read.
                idShorts = new short[reader.length() >> 1];

                for (idx = 0; idx < idShorts.length; idx++) {
                    idShorts[idx] = reader.readShort();
                }

                reader.close();
                regionBuffer = new int[3];
                activeIds = new int[3];
                activeTypes = new int[3];
                rowFlags = new int[3];
                activeData = new int[3][];
                bufferRow = new int[3];
                optionRanges = new int[5][2];
                resetRanges();
            }

            short fontId;
            if ((fontId = stageTable[base + 8]) != -1) {
                TextRenderer.loadChapterBank(fontId);
            }

            short stateId;
            // Only a positive id runs a state block, while the other entries test for -1.
            if ((stateId = stageTable[base + 4]) > 0) {
                setStateBlock(stateId, 0, 0);
                display.runFrames();
            }

            System.gc();
            return base;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * A fresh start clears the bonus and combo counters before loading. restartStage keeps them
     * and resumes from the saved record instead.
     */
    private static void startStage(int stageIndex) {
        animation = null;
        resetTarget();
        clearActors();
        menuOpen = true;
        bonusA = 0;
        bonusB = 0;
        animTick = 0;
        bonus = 0;
        combo = 0;
        int stageBase = loadStage(stageIndex);
        initList(stageTable[stageBase + 5], stageTable[stageBase + 6]);
        setState(10);
    }

    private static void restartStage(int stageIndex) {
        animation = null;
        sortX = Integer.MIN_VALUE;
        resetTarget();
        clearActors();
        loadStage(stageIndex);
        // eventCount 0 restores from the record store and any other value from the save block.
        // Command 53 uses the same split when saving.
        if (eventCount == 0) {
            syncRecordStore(1, false);
        } else {
            syncSaveBlock(false);
        }

        // sync false enters state 11 directly rather than through beginTransition.
        enterRecord(savedMapRow, false);
    }

    private static void saveSprites(boolean markRestorable) {
        int wrapCount = 0;
        // Snapshot of the whole array. The reordering below is only for writing the save, and the
        // snapshot is put back at the end.
        Sprite[] saved = new Sprite[320];

        int idx;
        for (idx = 0; idx < 320; idx++) {
            saved[idx] = objects[idx];
        }

        // Temporarily move active units into their save slots; units without one go to the end
        for (idx = 0; idx < frameCount; idx++) {
            Sprite unit;
            if ((unit = objects[idx]) != null && unit.isMovable()) {
                int target;
                // slot 1 maps to save slot 0. A slot of 0 or less has no save slot, so it takes
                // one from the top: 319, then 318, and so on.
                if ((target = unit.slot - 1) < 0) {
                    target = 319 - wrapCount++;
                }

                // Swapping and stepping idx back re-examines the unit that came from target, so it
                // also reaches its own slot. Active units are expected to have distinct slot
                // values.
                if (target != idx) {
                    objects[idx] = objects[target];
                    objects[target] = unit;
                    idx--;
                }
            }
        }

        SaveStream stream;
        (stream = new SaveStream()).setBuffer(dataBytes);
        if (markRestorable) {
            cachedLengths[currentStep] = 1;
        }

        int slot;
        Sprite unit;
        // The first cachedPathCount slots are written by position. An empty or inactive slot writes a
        // single -1 byte, so later slots keep their place when read back.
        for (slot = 0; slot < cachedPathCount; slot++) {
            if ((unit = objects[slot]) != null && unit.isMovable()) {
                unit.save(stream);
            } else {
                stream.writeByte((byte) -1);
            }
        }

        // Units without a slot follow as a count, then a kind byte ahead of each unit's data,
        // since their position carries no meaning.
        stream.writeShort((short) wrapCount);

        // Read from the lowest wrapped slot upward, which is the reverse of the order they were
        // placed in.
        for (slot = 320 - wrapCount; slot < 320; slot++) {
            stream.writeByte((byte) objects[slot].kind);
            objects[slot].save(stream);
        }

        // The cached buffer is reused only when its size matches exactly, so each entry is always
        // exactly the record's length.
        if (cachedPaths[currentStep] == null || cachedPaths[currentStep].length != stream.length) {
            cachedPaths[currentStep] = new byte[stream.length];
        }

        System.arraycopy(stream.buffer, 0, cachedPaths[currentStep], 0, stream.length);
        stream.close();

        // Put the original order back so the live objects array is unaffected by the save.
        for (idx = 0; idx < 320; idx++) {
            objects[idx] = saved[idx];
        }
    }

    private static void clearSprites() {
        tileCosts = null;
        tileFlags = null;
        tileBytes = null;
        System.gc();

        // Only slots below frameCount are cleared.
        for (int idx = 0; idx < frameCount; idx++) {
            objects[idx] = null;
        }

        System.gc();
        spriteIds = new short[50];
        frameCount = 0;
        frameTick = 0;
        spriteCount = 0;
        dirtyCount = 0;
        regionCount = 0;
        mapWidth = 0;
        mapHeight = 0;
    }

    /**
     * regionTiles[level] is a list of 3-byte triples: id, x, y. The triple whose id matches
     * recordId gives recordIndex; for example, a match at byte 6 gives index 2. With no match,
     * recordIndex becomes Integer.MIN_VALUE and nothing else changes.
     */
    private static void enterRecord(int recordId, boolean sync) {
        byte[] levelTiles = regionTiles[currentLevel];
        int pos = 0;

        int found;
        while (true) {
            if (pos >= levelTiles.length) {
                found = Integer.MIN_VALUE;
                break;
            }

            if (levelTiles[pos] == recordId) {
                found = pos / 3;
                break;
            }

            pos += 3;
        }

        recordIndex = found;
        if (found == Integer.MIN_VALUE) {
            return;
        }

        byte[] tiles = regionTiles[currentLevel];
        // Entering the step that is already current only opens menu state 12, keeping position and
        // mode.
        if (recordIndex == currentStep) {
            pendingMode = 13;
            beginTransition(true, 12);
        } else {
            int offset = recordIndex * 3;
            recordX = tiles[offset + 1];
            recordY = tiles[offset + 2];
            pendingMode = 13;
            // Mode 3 survives a record change; every other mode resets to 0.
            if (eventX != 3) {
                eventX = 0;
                lastMode2 = 0;
            }

            if (player != null) {
                player.setFacing(0);
            }

            setDetail(-1, 0);
            if (opponent != null) {
                opponent = null;
            }

            if (sync) {
                beginTransition(true, 11);
            } else {
                setState(11);
            }
        }
    }

    private static void loadCommonTiles() {
        short[] range = levelData[0];

        for (int idx = range[0]; idx < range[1]; idx++) {
            loadTile(idx);
        }
    }

    /**
     * Stops the menu music and loads the common tiles, as a new game does before loading its
     * first stage.
     */
    private static void resetProgress() {
        stopVoice();
        loadCommonTiles();
    }

    private static void loadTile(int tileId) {
        byte[] block = RecordReader.readRecord(tileId);
        display.addBlock(block);
    }

    public static int setStateInt(int id, int value) {
        int[] args;
        (args = new int[1])[0] = value;
        display.spawnFrame(id, args, 1);
        return 0;
    }

    /**
     * Always returns 0. The four arguments go in as argA, argB, 0, 0.
     */
    public static int setStateBlock(int id, int argA, int argB) {
        int[] args;
        (args = new int[4])[0] = argA;
        args[1] = argB;
        args[2] = 0;
        args[3] = 0;
        display.spawnFrame(id, args, 4);
        return 0;
    }

    /**
     * Every case reads its full operand list from the VM, including values it ignores (cases 10
     * and 26), so the next command starts at the right offset. Cases that call findUnitById
     * without a null check need the id to exist.
     */
    public final void executeCommand(int command, ActionScriptVm vm) {
        switch (command) {
            case 1:
                int unitId = vm.readShort();
                int arg1 = vm.readShort();
                int arg2 = vm.readShort();
                findUnitById(unitId).setPosition(arg1, arg2);
                break;
            case 2:
                Sprite unit;
                if ((unit = findUnitById(vm.readShort())) != null) {
                    removeActor(unit);
                }
                break;
            case 3:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                int arg3 = vm.readShort();
                unit = findUnitById(unitId);
                // 16000 selects the camera itself rather than a unit. arg3 picks the updateCamera
                // mode, and the offsets are not used.
                if (unitId == 16000) {
                    if (arg3 == 0) {
                        updateCamera(false);
                    } else {
                        updateCamera(true);
                    }
                    break;
                }
                if (arg3 == 0) {
                    followActor(unit, arg1, arg2);
                } else {
                    snapCenterTo(unit.posX + arg1, unit.posY + arg2);
                }
                break;
            case 4:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null) {
                    unit.flags |= arg1;
                }
                break;
            case 5:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null) {
                    unit.flags &= ~arg1;
                }
                break;
            case 6:
                setProperty(vm.readShort(), vm.readShort(), vm.readShort());
                break;
            case 7:
                vm.pushToFrame((unit = findUnitById(vm.readShort())) != null ? unit.state : 0);
                break;
            case 8:
                setProperty(vm.readShort(), 1, vm.readShort());
                break;
            case 9:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                if (unitId == -1) {
                    // An id of -1 is passed on as Integer.MIN_VALUE.
                    unitId = Integer.MIN_VALUE;
                }

                showAction(arg1, arg2, unitId, arg3, 0);
                break;
            case 10:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                vm.readShort();
                vm.readShort();
                // itemFlags holds two 3-short entries: a set marker, then x and y. unitId must
                // therefore be 0 or 1.
                int base = unitId * 3;
                itemFlags[base] = 1;
                itemFlags[base + 1] = (short) arg1;
                itemFlags[base + 2] = (short) arg2;
                break;
            case 11:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                // Runs only when every unit is idle. Otherwise a message is shown and the operands
                // already read are dropped.
                if (allUnitsIdle()) {
                    flags2[0] = arg1;
                    flags2[1] = arg2;
                    flags2[2] = arg3;
                    resetInput(1);
                    player.setFacing(0);
                    pendingCount = 0;
                    // pendingUnits has room for five units.
                    pendingUnits = new Sprite[5];

                    for (int idx = frameTick; idx < frameCount; idx++) {
                        if (objects[idx] != null && (unit = objects[idx]).isInPlayerRange()) {
                            switch (unit.kind) {
                                // Kind 9 units also reset their counter and animation, then fall
                                // through so they are queued like every other unit.
                                case 9:
                                    unit.state = 1;
                                    unit.byteStats[0] = 0;
                                    unit.tick2();
                                default:
                                    unit.slot = 0;
                                    unit.target = null;
                                    pendingUnits[pendingCount] = unit;
                                    pendingCount++;
                            }
                        }
                    }

                    enterRecord(unitId, true);
                } else {
                    showTextAt(538, 309);
                }
                break;
            case 12:
                addResource(vm.readShort(), vm.readShort());
                break;
            case 13:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                int value = unitId;
                if (arg1 == 0) {
                    inputModeA = value;
                    if (frameIds != null) {
                        frameIds[0] = 0;
                    }
                }

                if (arg1 == 2) {
                    bottomSlot = value;
                    if (bottomItems != null) {
                        bottomItems[0] = 0;
                    }
                }

                lastInput = Integer.MIN_VALUE;
                break;
            case 14:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                (unit = newActor(13)).setup(unitId, arg1, arg3, arg2);
                addActor(unit);
                break;
            case 15:
                int bit = vm.readInt();
                player.setFlag(1 << bit);
                break;
            case 16:
                bit = vm.readInt();
                player.clearFlag(1 << bit);
                break;
            case 17:
                if (eventCount == 0) {
                    clearedStages |= 1 << currentLevel;
                    if ((eventFlags & 1 << currentLevel) == 0) {
                        setEventFlag((short) currentLevel);
                    }
                }

                hintCount = 0;
                hintIndex = 0;
                menuOpen = false;
                disableFlag(12);
                disableFlag(2);
                enableFlag(10);
                playVoice(0, false);
                break;
            case 18:
                int pos = lastPhase;
                // Each entry takes a fixed 5-byte slot: a lead byte, then up to four more.
                // lastPhase advances by 5 whatever the count is.
                actionBytes[pos] = (byte) vm.readShort();
                ++pos;
                int count = vm.readShort();

                for (int n = 0; n < count; n++) {
                    actionBytes[pos + n] = (byte) vm.readShort();
                }

                lastPhase += 5;
                break;
            case 19:
                findTarget(vm.readShort());
                break;
            case 20:
                setActiveState(1, vm.readShort(), vm.readShort());
                break;
            case 21:
                setActiveState(0, vm.readShort(), vm.readShort());
                break;
            case 22:
                setActiveState(2, vm.readShort(), vm.readShort());
                break;
            case 23:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                // optionRanges has five rows, so lineCount must stay in 0 to 4 here.
                optionRanges[lineCount][0] = unitId;
                optionRanges[lineCount][1] = arg1;
                ++lineCount;
                break;
            case 24:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                (unit = new Sprite(19)).init((short) unitId, (short) arg1, (short) arg2, (short) arg1, (short) arg2, -1);
                unit.tick2();
                addActor(unit);
                break;
            case 25:
                unitId = 1 << vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                tryOpenItem(unitId, arg1, arg2);
                break;
            case 26:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                clearActiveKey(1 << unitId);
                break;
            case 27:
                beginTransition(true, 13);
                break;
            case 28:
                beginTransition(false, 13);
                break;
            case 29:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null && unit.kind == 9) {
                    unit.shortStats[0] = (short) arg1;
                    unit.shortStats[1] = (short) arg2;
                    unit.byteStats[0] = 0;
                    unit.setState2(2);
                }
                break;
            case 30:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                playVoice(unitId, arg1 > 0);
                break;
            case 31:
                resetProgress();
                break;
            case 32:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                if (arg2 == 0) {
                    centerOn(unitId, arg1);
                } else {
                    snapCenterTo(unitId, arg1);
                }
                break;
            case 33:
                unitId = vm.readShort();
                enableFlag(11);
                beginTransition(false, 14);
                initList(-1, unitId);
                break;
            case 34:
                unitId = vm.readShort();
                if ((arg1 = vm.readShort()) == 1 && !allUnitsIdle()) {
                    showTextAt(538, 309);
                } else {
                    findUnitById(unitId).setAlerted(arg1 != 0);
                }
                break;
            case 35:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                findUnitById(unitId).setTarget(arg1, arg2);
                break;
            case 36:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).addStatusFlags(arg1);
                break;
            case 37:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).clearStatusFlags(arg1);
                break;
            case 38:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).speed = arg1;
                break;
            case 39:
                findUnitById(vm.readShort()).clearChain();
                break;
            case 40:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).setWaypoint(arg1);
                break;
            case 41:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                Sprite unitA = findUnitById(unitId);
                Sprite unitB;
                int dx = (unitB = findUnitById(arg1)).posX - unitA.posX;
                int dy = unitB.posY - unitA.posY;
                // Pushes the squared distance, so no square root is taken. Units 3 apart in x and
                // 4 apart in y push 25.
                vm.pushToFrame(dx * dx + dy * dy);
                break;
            case 42:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                int y = arg1;
                int x = unitId;
                targetX = 0;
                targetY = 0;
                // Shifting by half the screen puts (x, y) at the centre of the view. arg2 sets the
                // number of scroll steps that camera mode 4 uses.
                setViewOrigin(x - (Screen.screenWidth / 2), y - (Screen.screenHeight / 2));
                scrollSteps = arg2;
                cameraMode = 4;
                break;
            case 43:
                bit = vm.readInt();
                player.addUpgrade(bit);
                break;
            case 44:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                unitA = findUnitById(unitId);
                unitB = findUnitById(arg1);
                findUnitById(arg2).startEncounter(unitA, unitB);
                break;
            case 45:
                setMode(vm.readShort());
                break;
            case 46:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null) {
                    if (opponent != null) {
                        opponent.activate(false);
                    }

                    opponent = unit;
                    player.setDestination((short) opponent.posX, (short) opponent.posY);
                }

                player.handleCommand(arg1);
                break;
            case 47:
                setState(23);
                break;
            case 48:
                setEventFlag((short) vm.readShort());
                break;
            case 49:
                bit = 1 << vm.readShort();
                // A bit that is already held is not marked as newly pressed.
                if ((lastSlot & bit) == 0) {
                    lastMenu |= bit;
                }
                break;
            case 50:
                bit = 1 << vm.readShort();
                lastMenu &= ~bit;
                break;
            case 51:
                if (vm.readByte() > 0) {
                    // The fade moves in steps of 8: from 0 to 32 takes four steps, and the way
                    // back uses -8.
                    fadeTarget = 32;
                    fadeStep = 8;
                    enableFlag(9);
                } else {
                    fadeTarget = 0;
                    fadeStep = -8;
                    enableFlag(9);
                }
                break;
            case 52:
                if (vm.readByte() > 0) {
                    paletteDirty = true;
                    cameraMode = 6;
                } else {
                    paletteDirty = false;
                    cameraMode = 0;
                }
                break;
            case 53:
                saveSprites(true);
                if (eventCount == 0) {
                    syncRecordStore(1, true);
                } else {
                    syncSaveBlock(true);
                }

                unit = newActor(13);
                x = dline + (Screen.screenWidth >> 1);
                y = skyColor + (Screen.screenHeight >> 1);
                if (player != null) {
                    x = player.posX;
                    // With a player present, the marker sits 26 above the player's position.
                    y = player.posY - 26;
                }

                unit.setup(x, y, 20, 292);
                addActor(unit);
                break;
            case 54:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                unitA = findUnitById(unitId);
                unitB = findUnitById(arg1);
                if (unitA != null && unitB != null) {
                    // Kind 9 links to the other unit. Kind 0 walks to it and uses frame 4, or
                    // frame 52 in modes 1 and 2, offset by its animation state.
                    if (unitA.kind == 9) {
                        unitA.setState2(1);
                        unitA.engage(unitB);
                    } else if (unitA.kind == 0) {
                        unitA.setDestination((short) unitB.posX, (short) unitB.posY);
                        unitA.setFacing(0);
                        if (eventX != 1 && eventX != 2) {
                            unitA.startAnimation(4 + unitA.byteStats[0]);
                        } else {
                            unitA.startAnimation(52 + unitA.byteStats[0]);
                        }
                    }
                }
                break;
            case 55:
                if (vm.readByte() > 0) {
                    dirtyMenu = true;
                } else {
                    dirtyMenu = false;
                }
                break;
            case 56:
                unitId = vm.readByte();
                if (vm.readByte() > 0) {
                    // A positive second byte clears the bit and applies it; otherwise the bit is
                    // set again. The starting value 31 has bits 0 to 4 set.
                    difficulty &= ~(1 << unitId);
                    handleSlot(unitId, 2, mask);
                } else {
                    difficulty |= 1 << unitId;
                }
        }
    }

    /**
     * Unknown queries return 0. Query 1 returns 1 only while targetIndex is zero or negative.
     */
    public final int queryValue(int query) {
        int result = 0;
        switch (query) {
            case 1:
                result = targetIndex <= 0 ? 1 : 0;
                break;
            case 2:
                result = Screen.screenWidth;
                break;
            case 3:
                result = Screen.screenHeight;
        }

        return result;
    }


    private static boolean gamePlayable;
    private static int cacheCountA2;
    private static int cursorX;
    public static int lastFrame = 0;
    static int waypointCount;

    /**
     * Sets one property of the player or of the unit with the given id.
     */
    private static void setProperty(int unitId, int field, int value)
    {
        // Field 0 and field 8 ignore the id. Unknown fields, and ids with no unit, change nothing.
        switch (field)
        {
            case 0:
                player.state = value;
                break;
            case 1:
            {
                Sprite sprite;
                if ((sprite = findUnitById(unitId)) != null)
                {
                    if (sprite.kind == 0)
                    {
                        sprite.setAction(value);
                    }
                    else if (sprite.kind == 2)
                    {
                        sprite.setMode(value);
                    }
                    else if (sprite.kind == 12)
                    {
                        sprite.setState(value);
                    }
                    else if (sprite.kind == 9)
                    {
                        sprite.setState2(value);
                    }
                    else if (sprite.kind == 35)
                    {
                        sprite.setState4(value);
                    }
                    else if (sprite.kind == 31)
                    {
                        sprite.setState3(value);
                    }
                    else if (sprite.kind == 51)
                    {
                        sprite.setPatrolState(value);
                    }
                    else
                    {
                        sprite.state = value;
                    }
                }
            }
            break;
            case 2:
            {
                Sprite sprite;
                if ((sprite = findUnitById(unitId)) != null)
                {
                    sprite.setPosition(value, sprite.posY);
                }
            }
            break;
            case 3:
            {
                Sprite sprite;
                if ((sprite = findUnitById(unitId)) != null)
                {
                    sprite.setPosition(sprite.posX, value);
                }
            }
            break;
            case 4:
            {
                Sprite sprite;
                if ((sprite = findUnitById(unitId)) != null)
                {
                    // 16000 is the id that refers to the player, which needs
                    // the three-argument setPosition instead of setFacing.
                    if (unitId == 16000)
                    {
                        // If it's the player being updated
                        player.setPosition(player.posX, player.posY, value);
                    }
                    else
                    {
                        sprite.setFacing(value);
                    }
                }
            }
            break;
            case 5:
            {
                Sprite sprite;
                if ((sprite = findUnitById(unitId)) != null)
                {
                    sprite.startAnimation(value);
                }
            }
            break;
            case 6:
            {
                Sprite sprite;
                if ((sprite = findUnitById(unitId)) != null)
                {
                    sprite.animStep = value;
                }
            }
            break;
            case 7:
            {
                Sprite sprite;
                if ((sprite = findUnitById(unitId)) != null)
                {
                    sprite.speed = value;
                }
            }
            break;
            case 8:
                pendingArg = value;
                break;
        }
    }

    public static void resetPhase()
    {
        phase = 0;
    }

    public static void stepPhase()
    {
        switch (phase)
        {
            case 0:
                if (opponent != null && opponent.kind == 19)
                {
                    Sprite effect = newActor(13);
                    if (opponent.kind == 19)
                    {
                        effect.setup(player.posX, player.posY - 26, 10, 400);
                        // byteStats[0] indexes itemIconIds, so it must be 0..40 here.
                        effect.setTargets(itemIconIds[opponent.byteStats[0]], 1, opponent.byteStats[3]);
                    }
                    else
                    {
                        effect.setup(player.posX, player.posY - 26, 10, 400);
                    }
                    addActor(effect);
                    phase = 1;
                }
                else
                {
                    updateCamera(false);
                    player.setAction(7);
                }
                break;
            case 1:
                if (opponent != null && opponent.kind == 19)
                {
                    int frameId = sprites[player.spriteIndex].getFrameIndex(player.animId, player.animStep);
                    int[] coords = sprites[player.spriteIndex].anchorPoint(frameId, player.posX, player.posY, 0);
                    int dx = coords[0] - opponent.posX;
                    int dy = coords[1] - opponent.posY;
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10)
                    {
                        phase = 2;
                        playVoice(10, false);
                    }
                    else
                    {
                        // With isqrt as an integer square root, dist is eight times the distance
                        // and the step works out to about 10 pixels per axis length. For dx=30,
                        // dy=40: isqrt(160000)=400, speed=40960/3200=12, so x moves 360>>6=5 and y
                        // moves 480>>6=7. The earlier check keeps |dx| or |dy| at least 10 here,
                        // so dist is never zero.
                        int dist = isqrt(dx * dx + dy * dy << 6);
                        int speed = 40960 / (dist << 3);
                        opponent.posX += dx * speed >> 6;
                        opponent.posY += dy * speed >> 6;
                    }
                }
                else
                {
                    updateCamera(false);
                    player.setAction(7);
                }
                break;
            case 2:
                byte[] stats;
                if (opponent != null && opponent.kind == 19)
                {
                    // A negative byteStats[0] adds nothing and leaves the unit in place; the camera
                    // and player are still reset.
                    if ((stats = opponent.byteStats)[0] >= 0)
                    {
                        addResource(stats[0], stats[3]);
                        removeActor(opponent);
                    }
                    updateCamera(false);
                    player.setAction(7);
                }
                else
                {
                    updateCamera(false);
                    player.setAction(7);
                }
                break;
        }
    }

    public static void beginTurn()
    {
        phase = 0;
        followActor(opponent, 0, 0);
        playVoice(8, false);
    }

    public static void cancelSelection()
    {
        if (opponent == null)
        {
            return;
        }
        if (opponent.intStats == null)
        {
            return;
        }
        if (opponent.kind != 2)
        {
            return;
        }
        int[] controlData;
        // These values mirror updateDrag. A non-negative z takes the release values (z=-449,
        // 64,64,64,0), otherwise the out-of-range cancel values (0,0,0,64).
        if ((controlData = opponent.intStats)[5] >= 0)
        {
            controlData[5] = -449;
            controlData[6] = 64;
            controlData[7] = 64;
            controlData[8] = 64;
            controlData[9] = 0;
        }
        else
        {
            controlData[6] = 0;
            controlData[7] = 0;
            controlData[8] = 0;
            controlData[9] = 64;
        }
        phase = 3;
        opponent.activate(false);
        opponent = null;
        updateCamera(false);
        player.setAction(7);
    }

    public static void updateDrag()
    {
        int[] controlData = null;
        short[] spriteConfig = null;
        byte[] frameData = null;
        // Forcing phase 3 when there is no type-2 selection matters: cases 0 and 1 dereference
        // controlData, spriteConfig and frameData, while case 3 only resets the camera and player.
        if (opponent == null || opponent.kind != 2)
        {
            // If no selection, cancel
            phase = 3;
        }
        else
        {
            controlData = opponent.intStats;
            spriteConfig = opponent.shortStats;
            frameData = opponent.byteStats;
        }
        switch (phase)
        {
            case 0:
            {
                opponent.initPosition();
                controlData[6] = 64;
                controlData[7] = 64;
                controlData[8] = 64;
                controlData[9] = 0;
                frameData[6] = 3;
                frameData[7] = 0;
                frameData[8] = 32;
                int cx = opponent.posX;
                int cy = opponent.posY;
                int[] playerData;
                (playerData = player.intStats)[4] = cx;
                playerData[5] = cy;
                Sprite marker;
                (marker = newActor(13)).setup(player.posX, player.posY - 26, 10, 403);
                addActor(marker);
                phase = 1;
                return;
            }
            case 1:
            {
                if (player.faceTowards(opponent.posX, opponent.posY))
                {
                    // The frame is saved and restored around startAnimation, so turning keeps the
                    // current frame index. Animations 12..15 follow the facing in byteStats[0].
                    int savedStep = player.animStep;
                    player.startAnimation(12 + player.byteStats[0]);
                    player.animStep = savedStep;
                }
                if (opponent.state != 1)
                {
                    controlData[9] = 256;
                    phase = 3;
                }
                int centerX = controlData[3];
                int centerY = controlData[4];
                int z = controlData[5];
                // shortStats[2] must be non-zero. A larger value gives a slower cursor; for example,
                // shortStats[2]=64 moves the centre 128 per tick.
                int radius = 64 + 4096 / spriteConfig[2];
                // Each mask tests two bits, so either bit of the pair moves the centre. The same
                // four masks are used by the slide and aim loops.
                if ((heldMask & 0x804) != 0)
                {
                    centerX = Math.max(-1024, centerX - radius);
                }
                if ((heldMask & 0x2008) != 0)
                {
                    centerX = Math.min(1024, centerX + radius);
                }
                if ((heldMask & 0x201) != 0)
                {
                    centerY = Math.max(-1024, centerY - radius);
                }
                if ((heldMask & 0x8002) != 0)
                {
                    centerY = Math.min(1024, centerY + radius);
                }
                // The clamp above stops at exactly ±1024, so holding a direction until the limit
                // always ends the drag here.
                if (Math.abs(centerX) >= 1024 || Math.abs(centerY) >= 1024)
                {
                    // If drag range exhausted, cancel
                    controlData[6] = 0;
                    controlData[7] = 0;
                    controlData[8] = 0;
                    controlData[9] = 64;
                    phase = 3;
                }
                // Later checks overwrite phase, so a release on this tick sets phase 2 even if the
                // state or range checks above already chose phase 3.
                if (isReleased(4112))
                {
                    z = -449;
                    phase = 2;
                }
                controlData[3] = centerX;
                controlData[4] = centerY;
                controlData[5] = z;
                int[] playerData = player.intStats;
                // Fade the marker from white towards red as the offset grows
                int shade = Math.max(0, 250 - (Math.max(Math.abs(centerX), Math.abs(centerY)) << 8) / 1024);
                playerData[3] = 16711680 | shade << 8 | shade;
                return;
            }
            case 2:
                // The drag finishes only once controlData[2] drops below 64. Without a selection
                // it finishes at once.
                int frameOffset = controlData != null ? controlData[2] >> 6 : 0;
                if (frameOffset > 0)
                {
                    return;
                }
                break;
            case 3:
                break;
            default:
                return;
        }
        updateCamera(false);
        player.setAction(7);
    }

    public static void spawnProjectile()
    {
        phase = 0;
        Sprite projectile;
        if ((projectile = findUnitById(allocateUnit(36))) != null)
        {
            projectile.spriteIndex = 35;
            projectile.speed = 2;
            int spawnX = player.posX;
            int spawnY = player.posY;
            byte facing;
            // Facing 0..3 steps 30 pixels up, right, down or left, with speed 832 along that axis,
            // which matches the ±832 limits in updateSlide.
            switch (facing = player.byteStats[0])
            {
                case 0:
                    spawnY -= 30;
                    projectile.intStats[1] = -832;
                    break;
                case 1:
                    spawnX += 30;
                    projectile.intStats[0] = 832;
                    break;
                case 2:
                    spawnY += 30;
                    projectile.intStats[1] = 832;
                    break;
                case 3:
                    spawnX -= 30;
                    projectile.intStats[0] = -832;
                    break;
            }
            projectile.startAnimation(facing);
            projectile.setPosition(spawnX, spawnY);
        }
        // Assigned even when allocation failed, so the slide loop then sees a null selection and
        // ends.
        opponent = projectile;
        followActor(projectile, 0, 0);
        playVoice(2, false);
    }

    public static void finishSprite()
    {
        if (opponent == null)
        {
            return;
        }
        Sprite projectile;
        // Only a type-36 unit, the kind spawnProjectile creates, is removed; the camera is reset
        // either way.
        if (opponent != null && opponent.kind == 36)
        {
            projectile = opponent;
            removeActor(projectile);
        }
        updateCamera(false);
    }

    public static void updateSlide()
    {
        int[] controlData = null;
        if (opponent == null)
        {
            phase = 3;
        }
        else
        {
            controlData = opponent.intStats;
        }
        switch (phase)
        {
            case 0:
            {
                int[] playerData;
                (playerData = player.intStats)[4] = opponent.posX;
                playerData[5] = opponent.posY;
                phase = 1;
            }
            break;
            case 1:
            {
                if (player.faceTowards(opponent.posX, opponent.posY))
                {
                    int savedStep = player.animStep;
                    player.startAnimation(12 + player.byteStats[0]);
                    player.animStep = savedStep;
                }
                int controlX = controlData[0];
                int controlY = controlData[1];
                if ((heldMask & 0x804) != 0)
                {
                    controlX = Math.max(-832, controlX - 128);
                }
                if ((heldMask & 0x2008) != 0)
                {
                    controlX = Math.min(832, controlX + 128);
                }
                if ((heldMask & 0x201) != 0)
                {
                    controlY = Math.max(-832, controlY - 128);
                }
                if ((heldMask & 0x8002) != 0)
                {
                    controlY = Math.min(832, controlY + 128);
                }
                controlData[0] = controlX;
                controlData[1] = controlY;
                int[] playerData;
                (playerData = player.intStats)[4] = opponent.posX;
                playerData[5] = opponent.posY - 40;
                // Same fade as the drag marker but scaled to the ±832 slide range. Offset 0 gives
                // 250, offset 416 gives 122, and offset 832 gives 250-256, which is clamped to 0.
                int shade = Math.max(0, 250 - (Math.max(Math.abs(controlX), Math.abs(controlY)) << 8) / 832);
                playerData[3] = 16711680 | shade << 8 | shade;
            }
            break;
            case 2:
            case 3:
                finishSprite();
                player.setAction(7);
                break;
        }
    }

    /**
     * Places a type-38 unit in front of the player; while that spot is blocked,
     * the unit is stepped back towards the player.
     */
    private static void spawnWaypoint()
    {
        Sprite waypoint;
        if ((waypoint = findUnitById(allocateUnit(38))) != null)
        {
            waypoint.spriteIndex = 37;
            waypoint.speed = 1;
            int ax = player.posX;
            int ay = player.posY;
            int dx = 0;
            int dy = 0;
            switch (player.byteStats[0])
            {
                case 0:
                    ay -= 20;
                    dy = 20;
                    break;
                case 1:
                    ax += 20;
                    dx = -20;
                    break;
                case 2:
                    ay += 20;
                    dy = -20;
                    break;
                case 3:
                    ax -= 20;
                    dx = 20;
                    break;
            }
            int adjusted = 0;
            // Each blocked spot steps the unit 20 pixels back towards the player. If it moved, the
            // player is turned to face it.
            while (isBlocked(ax, ay))
            {
                ax += dx;
                ay += dy;
                adjusted = 1;
            }
            int dir = Sprite.quadrantOf(ax - player.posX, ay - player.posY);
            waypoint.setFacing(dir);
            waypoint.setPosition(ax, ay);
            waypoint.shortStats[0] = 0;
            waypoint.state = 0;
            waypoint.initSpeed();
            if (adjusted != 0)
            {
                player.setPosition(player.posX, player.posY, dir);
            }
            player.setAction(13);
        }
        waypoint.activate(true);
        opponent = waypoint;
        followActor(waypoint, 0, 0);
        playVoice(8, false);
    }

    public static void reset()
    {
        hitCount2 = 0;
        // Sets the length of followTarget's phase-1 wait. enableFlag(0) is undone by
        // disableFlag(0) when followTarget finishes.
        activeCount = 7;
        pushX = 0;
        pushY = 0;
        phase = 0;
        enableFlag(0);
        playVoice(7, false);
    }

    public static void followTarget()
    {
        if (opponent == null || opponent.kind != 2)
        {
            phase = 4;
            playVoice(9, false);
        }
        int[] playerData = player.intStats;
        int cx = opponent.posX - dline;
        int cy = opponent.posY - skyColor;
        int offsetX = 0;
        int offsetY = 0;
        // Keeps the target point at least 27 pixels inside the view edges. For example, cx=10
        // gives offsetX=17, so the point is drawn at 27.
        if (cx < 27)
        {
            offsetX = 27 - cx;
        }
        else if (cx > Screen.viewWidth - 27)
        {
            offsetX = Screen.viewWidth - 27 - cx;
        }
        if (cy < 27)
        {
            offsetY = 27 - cy;
        }
        else if (cy > Screen.viewHeight - 27)
        {
            offsetY = Screen.viewHeight - 27 - cy;
        }
        switch (phase)
        {
            case 0:
            {
                phase = 1;
                Sprite effect;
                (effect = newActor(13)).setup(player.posX, player.posY - 26, 10, 402);
                addActor(effect);
                playerData[4] += offsetX;
                playerData[5] += offsetY;
            }
            break;
            case 1:
                // reset() sets activeCount to 7, so this wait lasts 7 ticks and phase 2 starts with
                // a timer of 0, rolling a velocity at once.
                if (--activeCount == 0)
                {
                    phase = 2;
                }
                break;
            case 2:
            {
                if (activeCount == 0)
                {
                    activeCount = 25;
                    short speed = 23;
                    int base = 0;
                    if (randomBelow(100) <= 100)
                    {
                        speed = opponent.shortStats[5];
                        base = 23;
                    }
                    // Speed is rerolled every 25 ticks. With shortStats[5]=50 the result is (0..49 +
                    // 23) / 25, that is 0 to 2 per tick on each axis, with a random sign.
                    velocityX = (randomBelow(speed) + base) / 25;
                    velocityY = (randomBelow(speed) + base) / 25;
                    int signX = randomBelow(2);
                    int signY = randomBelow(2);
                    if (signX == 0)
                    {
                        velocityX = -velocityX;
                    }
                    if (signY == 0)
                    {
                        velocityY = -velocityY;
                    }
                }
                --activeCount;
                // Steering builds up by one per tick to at most ±4. Reversing first halves the
                // opposite push, and with no key held the push halves each tick, truncating
                // towards zero.
                if ((heldMask & 0x804) != 0)
                {
                    if (pushX > 0)
                    {
                        pushX /= 2;
                    }
                    if (--pushX < -4)
                    {
                        pushX = -4;
                    }
                }
                else if ((heldMask & 0x2008) != 0)
                {
                    if (pushX < 0)
                    {
                        pushX /= 2;
                    }
                    if (++pushX > 4)
                    {
                        pushX = 4;
                    }
                }
                else
                {
                    pushX /= 2;
                }
                if ((heldMask & 0x201) != 0)
                {
                    if (pushY > 0)
                    {
                        pushY /= 2;
                    }
                    if (--pushY < -4)
                    {
                        pushY = -4;
                    }
                }
                else if ((heldMask & 0x8002) != 0)
                {
                    if (pushY < 0)
                    {
                        pushY /= 2;
                    }
                    if (++pushY > 4)
                    {
                        pushY = 4;
                    }
                }
                else
                {
                    pushY /= 2;
                }
                int ex = (playerData[4] += velocityX + pushX) - opponent.posX - offsetX;
                int ey = (playerData[5] += velocityY + pushY) - opponent.posY - offsetY;
                // The count rises on every tick that the aim is within 23 pixels of the on-screen
                // unit position. Outside, it falls only on even timer ticks.
                if (ex * ex + ey * ey < 23 * 23)
                {
                    ++hitCount2;
                }
                else if (activeCount % 2 == 0)
                {
                    --hitCount2;
                }
                // Reaching shortStats[4] succeeds and returning to 0 fails; both tests are equalities
                // against hitCount2.
                if (hitCount2 == opponent.shortStats[4])
                {
                    phase = 3;
                }
                else if (hitCount2 == 0)
                {
                    phase = 4;
                    playVoice(9, false);
                }
            }
            break;
            // There is no break, so success falls through into the shared cleanup of case 4.
            case 3:
                opponent.setMode(5);
                playVoice(6, false);
                opponent.activate(false);
            case 4:
                player.setAction(7);
                disableFlag(0);
                if (autoRepeat)
                {
                    enableFlag(2);
                    autoRepeat = false;
                }
                break;
        }
    }

    /**
     * Draws a progress arc around the selected unit and a marker at the player's aim point.
     */
    static void drawSelection(CanvasPainter canvas)
    {
        if (opponent == null || opponent.kind != 2)
        {
            return;
        }
        // For example, 5 hits out of shortStats[4]=20 gives 90 degrees. shortStats[4] must be non-zero.
        int selectedFractionOfCircle = 360 * hitCount2 / opponent.shortStats[4];
        int cx = opponent.posX - dline;
        int cy = opponent.posY - skyColor;
        int offsetX = 0;
        int offsetY = 0;
        if (cx < 27)
        {
            offsetX = 27 - cx;
        }
        if (cx > Screen.viewWidth - 27)
        {
            offsetX = Screen.viewWidth - 27 - cx;
        }
        if (cy < 27)
        {
            offsetY = 27 - cy;
        }
        else if (cy > Screen.viewHeight - 27)
        {
            offsetY = Screen.viewHeight - 27 - cy;
        }
        int centerX = cx + offsetX;
        int centerY = cy + offsetY;
        canvas.setColor(65280);
        // Radii 23 to 26 draw a ring 4 pixels thick, each pass in arcs of at most 90 degrees.
        for (int radius = 23; radius < 27; ++radius)
        {
            int startAngle = 0;
            int arcRemaining = selectedFractionOfCircle;
            while (arcRemaining > 0)
            {
                canvas.drawArc(centerX - radius, centerY - radius, radius << 1, radius << 1, startAngle, Math.min(90, arcRemaining));
                startAngle += 90;
                arcRemaining -= 90;
            }
        }
        int[] playerData = player.intStats;
        sprites[51].drawFrame(0, centerX, centerY, 0);
        canvas.setColor(16777215);
        // Five parallel diagonal strokes, 13 pixels long and shifted -2..2 on both axes, form a
        // thick marker at the aim point.
        for (int i = -2; i <= 2; ++i)
        {
            canvas.drawLine(playerData[4] - dline + i, playerData[5] - skyColor + i, playerData[4] - dline + i + 13, playerData[5] - skyColor + i + 13);
        }
    }

    public static void setActionType(int type)
    {
        actionType = type;
        player.byteStats[7] = 0;
        switch (type)
        {
            case 128:
                player.byteStats[7] = 12;
                break;
            case 2:
                player.byteStats[7] = 2;
                break;
            case 64:
                player.byteStats[7] = 20;
                // Action 64 costs 20, 17 from attackLevel 900 and 14 from 1000. Types not listed
                // leave byteStats[7] at 0.
                if (attackLevel >= 1000)
                {
                    player.byteStats[7] -= 6;
                }
                else if (attackLevel >= 900)
                {
                    player.byteStats[7] -= 3;
                }
                break;
            case 8192:
                player.byteStats[7] = 4;
                break;
            case 1:
                player.byteStats[7] = 1;
                break;
            case 32:
                player.byteStats[7] = 4;
                break;
            case 8:
                player.byteStats[7] = 5;
                break;
            case 16:
                player.byteStats[7] = 8;
                break;
            case 4096:
                player.byteStats[7] = 4;
                break;
            case 4:
                player.byteStats[7] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Get icon index for a kind.
     *
     * @param kind kind value
     * @return icon index
     */
    public static int iconIndexFor(int kind)
    {
        int icon = 60;
        switch (kind)
        {
            case 2:
                icon = 58;
                break;
            case 13:
            case 1:
            case 10:
            case 4:
                icon = 61;
                break;
            case 0:
                icon = 57;
                break;
            // Kind 7 maps to 59 here but shares 48 with kinds 1, 4, 10 and 13 in iconIndexAltFor;
            // unlisted kinds give 60.
            case 7:
                icon = 59;
                break;
        }
        return icon;
    }

    /**
     * Get the alternative icon index for a kind.
     */
    public static int iconIndexAltFor(int kind)
    {
        int icon = 60;
        switch (kind)
        {
            case 2:
                icon = 51;
                break;
            default:
                break;
            case 13:
            case 1:
            case 10:
            case 4:
            case 7:
                icon = 48;
                break;
            case 0:
                icon = 54;
                break;
        }
        return icon;
    }

    /**
     * Spawns the actors for the current action type, starting at the player.
     */
    public static void drawActionIcons()
    {
        Sprite actionIcon = newActor(11);
        int frameIdx = sprites[player.spriteIndex].getFrameIndex(player.animId, player.animStep);
        int[] playerPixel;
        int actionX = (playerPixel = sprites[player.spriteIndex].anchorPoint(frameIdx, player.posX, player.posY, 0))[0];
        int actionY = playerPixel[1] + 29;
        int frame = 29;
        int actionFrame;
        switch (actionType)
        {
            case 4:
                actionFrame = 8;
                break;
            case 128:
                actionFrame = 14;
                break;
            case 32:
                actionFrame = 25;
                break;
            case 512:
                actionFrame = 13;
                break;
            default:
                actionFrame = 3;
                break;
            case 1:
                actionFrame = 2;
                break;
            case 8:
                actionFrame = 3;
                break;
            case 64:
                actionFrame = 17;
                break;
            case 256:
                actionFrame = 12;
                break;
            case 8192:
                actionFrame = 23;
                break;
            case 4096:
                actionFrame = 6;
                break;
            case 1048576:
                actionFrame = 16;
                break;
            case 131072:
                actionFrame = 9;
                break;
            case 2097152:
                actionFrame = 26;
                break;
            case 1024:
                actionFrame = 20;
                break;
            case 16:
                actionFrame = 1;
                break;
            case 2:
                actionFrame = 15;
                break;
            case 4194304:
                actionFrame = 0;
                break;
            case 32768:
                actionFrame = 30;
                break;
        }
        // actionFrame 6 comes only from actionType 4096. It uses frame 3 unless the selection rule
        // below sets 0.
        if (actionFrame == 6)
        {
            frame = 3;
        }
        if (opponent != null)
        {
            if (opponent.kind == 31 || opponent.kind == 32)
            {
                frame = 0;
            }
            else if (opponent.kind == 35)
            {
                frame = 0;
                // A type-35 selection with byteStats[2]==2 moves the aim point to that unit's anchor,
                // so every projectile below targets it.
                if (opponent.byteStats[2] == 2)
                {
                    int frameIdx2 = sprites[opponent.spriteIndex].getFrameIndex(opponent.animId, opponent.animStep);
                    int[] anchor = sprites[opponent.spriteIndex].anchorPoint(frameIdx2, opponent.posX, opponent.posY, 0);
                    player.intStats[4] = anchor[0];
                    player.intStats[5] = anchor[1];
                }
            }
            else if (opponent.kind == 12 && opponent.state == 10)
            {
                frame = 0;
            }
        }
        // actionFrame 13 comes only from actionType 512.
        if (actionFrame == 13 && attackLevel >= 500)
        {
            // Two extra actors, anchor to either side of the aim line
            int dxp = player.intStats[4] - actionX;
            // Adding 270 turns the aim angle a quarter circle, so the extra actors sit 30 pixels
            // to either side of the aim line. Dividing by 65536 treats sin and cos as 16.16 fixed
            // point; at angle 0, dxpr=0 and dypr=30.
            int angle = (atan2(player.intStats[5] - actionY, dxp) + 270) % 360;
            int dxpr = 30 * sin(angle) / 65536;
            int dypr = 30 * cos(angle) / 65536;
            Sprite actionActor = newActor(11);
            Sprite actionActor2 = newActor(11);
            actionActor.initNewSprite(actionFrame, actionX, actionY, 29, player.intStats[4] - dxpr, player.intStats[5] - dypr, frame, 16000);
            actionActor2.initNewSprite(actionFrame, actionX, actionY, 29, player.intStats[4] + dxpr, player.intStats[5] + dypr, frame, 16000);
            addActor(actionActor);
            addActor(actionActor2);
        }
        actionIcon.initNewSprite(actionFrame, actionX, actionY, 29, player.intStats[4], player.intStats[5], frame, 16000);
        addActor(actionIcon);
        ++animTick;
        if (opponent != null && opponent.kind == 12)
        {
            opponent.reactToAttack(actionIcon);
        }
        short iconId;
        // lowestBit must return an index within the 29 entries of statusLabelIds; an entry of -1 means
        // no icon.
        if ((iconId = statusLabelIds[lowestBit(actionType)]) != -1)
        {
            Sprite labelActor;
            int yp = player.posY - 26;
            int xp = player.posX;
            // If the icon would come within 22 pixels of the view top, it is moved down to player
            // height and to the side nearer the screen centre.
            if (yp - skyColor - 22 < 0)
            {
                yp = player.posY;
                if (xp - dline > Screen.screenWidth >> 1)
                {
                    xp -= 29;
                }
                else
                {
                    xp += 29;
                }
            }
            (labelActor = newActor(13)).setup(xp, yp, 10, iconId);
            addActor(labelActor);
        }
    }


    public static int extraScore;

    /**
     * Clears the 20 path cache slots, so both cache arrays must hold at least 20 entries.
     */
    private static void clearCache() {
        for (int i = 0; i < 20; i++) {
            cachedPaths[i] = null;
            cachedLengths[i] = 0;
        }
        System.gc();
    }

    /**
     * actionData holds lastTile records of four shorts: trigger, target region, x, y. sortY
     * keeps the record's offset. It stays Integer.MIN_VALUE when no record matches, which makes
     * computePath return with no target.
     */
    private static void findTarget(int trigger) {
        sortX = Integer.MIN_VALUE;
        sortY = Integer.MIN_VALUE;
        int end = lastTile * 4;
        for (int i = 0; i < end; i += 4) {
            if (actionData[i] == trigger) {
                sortX = trigger;
                sortY = i;
                break;
            }
        }
        // resetTarget must run first, because computePath returns at once while hitMinX and hitMinY
        // are both set.
        resetTarget();
        computePath();
    }

    private static void resetTarget() {
        hitMinX = Integer.MIN_VALUE;
        hitMinY = Integer.MIN_VALUE;
        eventShorts = null;
    }

    /**
     * Runs only when no target is cached. In the same region the target is the record's point.
     * Otherwise it is the centre of the link object leading into the first region on the route.
     * When nothing is found, hitMinX and hitMinY stay Integer.MIN_VALUE.
     */
    private static void computePath() {
        if (hitMinX != Integer.MIN_VALUE && hitMinY != Integer.MIN_VALUE) return;
        if (currentStep == Integer.MIN_VALUE) return;
        hitMinX = Integer.MIN_VALUE;
        hitMinY = Integer.MIN_VALUE;
        if (sortY < 0) return;
        if (objects == null) return;
        // Each step takes three bytes in regionTiles, and the first one is its region.
        byte from = regionTiles[currentLevel][currentStep * 3];
        short to = actionData[sortY + 1];
        if (from != to) {
            // Breadth-first search over the region links to find the first region on the way to the target.
            byte src = from;
            int[] queue = new int[100];
            int head = 0;
            int tail = 0;
            // Region ids index prev directly, so they must lie in 0..127.
            int[] prev = new int[128];
            for (int i = 0; i < 128; i++) prev[i] = Integer.MIN_VALUE;
            queue[tail++] = src;
            boolean found = false;
            while (!found && head < tail) {
                int cur = queue[head++];
                int pos = -1;
                int limit = lastPhase;
                // actionBytes holds records of five bytes: a region id, then four neighbour ids,
                // with -1 meaning no link.
                for (int p = 0, step = 5; p < limit; p += step) {
                    if (actionBytes[p] == cur) {
                        pos = p;
                        break;
                    }
                }
                if (pos == -1) continue;
                pos++;
                for (int dir = 0; dir < 4; dir++) {
                    byte neigh = actionBytes[pos + dir];
                    if (neigh == -1) continue;
                    if (prev[neigh] == Integer.MIN_VALUE) {
                        queue[tail++] = neigh;
                        prev[neigh] = cur;
                        if (neigh == to) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            // Walks back from the target to the region whose predecessor is the start, which is
            // the first hop. An unreachable target leaves p as Integer.MIN_VALUE.
            int p = to;
            while (true) {
                int np = prev[p];
                if (np == Integer.MIN_VALUE) { p = Integer.MIN_VALUE; break; }
                if (np == src) { break; }
                p = np;
            }
            if (p != Integer.MIN_VALUE) {
                for (int i = spriteCount; i < frameCount; i++) {
                    Sprite s = objects[i];
                    // A link object is kind 7 with shortStats[4] equal to 2011 and shortStats[0]
                    // naming the region it leads to. Its centre is its position plus half of
                    // shortStats[1] and shortStats[2].
                    if (s.kind == 7 && s.shortStats[4] == 2011 && s.shortStats[0] == p) {
                        hitMinX = s.posX + (s.shortStats[1] >> 1);
                        hitMinY = s.posY + (s.shortStats[2] >> 1);
                        break;
                    }
                }
            }
        } else {
            hitMinX = actionData[sortY + 2];
            hitMinY = actionData[sortY + 3];
        }
        eventShorts = null;
        eventShorts = findShortestPath(player.posX, player.posY, hitMinX, hitMinY);
    }

    /**
     * Paths store (y, x) pairs. Scanning from the end, this returns the index of the farthest
     * waypoint for which testPathCombined reports false, the case findShortestPath treats as a
     * direct line. It returns -1 when none does.
     */
    public static int findPathGap(short[] path, int x, int y) {
        int gap = -1;
        for (int i = path.length - 2; i >= 0; i -= 2) {
            int tx = path[i + 1], ty = path[i];
            if (!testPathCombined(x, y, tx, ty)) {
                gap = i;
                break;
            }
        }
        return gap;
    }

    /**
     * The result is all of second, followed by first from startIndex on, so startIndex must not
     * exceed first.length. For lengths 4 and 6 with startIndex 2 the result has 8 entries.
     */
    public static short[] splicePath(short[] first, short[] second, int startIndex) {
        short[] merged = new short[second.length + first.length - startIndex];
        System.arraycopy(second, 0, merged, 0, second.length);
        for (int i = second.length; i < merged.length; i++) merged[i] = first[startIndex + (i - second.length)];
        return merged;
    }

    // Breadth-first search on a 16-pixel grid; the result holds (y, x) pairs of cell centres.
    public static short[] findShortestPath(int fromX, int fromY, int toX, int toY) {
        // Cell rows come from y and columns from x. A point (40, 24) lies in row 1, column 2, whose
        // centre is x 40, y 24.
        int gridW = tileRow / 16;
        int gridH = tileCol / 16;
        // One bit per grid cell, plus a spare byte for the rounding of the division by 8.
        frontierBytes = new byte[(gridW * gridH >> 3) + 1];
        boolean direct = !testPathCombined(fromX, fromY, toX, toY);
        // When testPathCombined reports false, no search is made and the single-waypoint fallback
        // is returned.
        if (!direct) {
            try {
                frontierSize = 0;
                int row = fromY / 16, col = fromX / 16;
                int endRow = toY / 16, endCol = toX / 16;
                int step = 0;
                int head = 0;
                boolean foundExit = false;
                while ((row != endRow || col != endCol) && !foundExit) {
                    for (int dRow = -1; dRow <= 1; dRow++) {
                        int nRow = row + dRow;
                        if (nRow >= gridH || nRow < 0) continue;
                        for (int dCol = -1; dCol <= 1; dCol++) {
                            int nCol = col + dCol;
                            if (nCol >= gridW || nCol < 0) continue;
                            if (dRow == 0 && dCol == 0) continue;
                            if (nRow == endRow && nCol == endCol) { foundExit = true; break; }
                            if (nRow >= gridH || nCol >= gridW) continue;
                            int bitIdx = nRow * gridW + nCol;
                            int bitRem = bitIdx & 7;
                            int bitDiv = bitIdx >> 3;
                            if ((frontierBytes[bitDiv] & (1 << bitRem)) != 0) {
                                frontierBytes[bitDiv] |= 1 << bitRem;
                                continue;
                            }
                            int nStep = step + 1;
                            boolean ok = true;
                            int pxSub = nCol * 16 + 8;
                            int pySub = nRow * 16 + 8;
                            if (!(nRow < 0 || nCol < 0 || pxSub > tileRow || pySub > tileCol)) {
                                // Each 16-pixel cell covers 2x2 collision cells of 8 pixels, with
                                // maxLines entries per collision row. Any covered cell
                                // outside the map counts as blocked.
                                for (int j = nRow * 2; j < (nRow * 2) + 2; j++) {
                                    for (int k = nCol * 2; k < (nCol * 2) + 2; k++) {
                                        int kx = k, ky = j, idx = (maxLines * ky) + kx;
                                        boolean cell = (kx < 0 || ky < 0 || kx << 3 >= tileRow || ky << 3 >= tileCol) || (tileBytes[idx] != 0);
                                        if (cell) { ok = false; break; }
                                    }
                                    if (!ok) break;
                                }
                                // Frontier entries are triples (row, column, step). A cell already
                                // queued at the same or a lower step is not queued again.
                                for (int j = 0; ok && j < frontierSize; j += 3) {
                                    if (frameBuffer[j] != nRow || frameBuffer[j + 1] != nCol) continue;
                                    if (nStep >= frameBuffer[j + 2]) { ok = false; break; }
                                }
                                if (ok) ok = !findHitObject(pxSub, pySub, 7);
                            } else { ok = false; }
                            if (!ok) { frontierBytes[bitDiv] |= 1 << bitRem; continue; }
                            frameBuffer[frontierSize] = (short) nRow;
                            frameBuffer[frontierSize + 1] = (short) nCol;
                            frameBuffer[frontierSize + 2] = (short) (step + 1);
                            frontierSize += 3;
                            // Reaching the capacity of bufferSize - 1 entries ends the search as
                            // if the exit were found. The returned path then reaches only as far
                            // as the cell being expanded.
                            if (frontierSize >= (bufferSize - 1) * 3) {
                                System.out.println("Shortest path Stack Overflow");
                                foundExit = true;
                                break;
                            }
                            frontierBytes[bitDiv] |= 1 << bitRem;
                        }
                        if (foundExit) break;
                    }
                    if (foundExit) break;
                    if (head >= frontierSize) break;
                    row = frameBuffer[head];
                    col = frameBuffer[head + 1];
                    step = frameBuffer[head + 2];
                    head += 3;
                }
                frontierBytes = null;
                if (foundExit) {
                    // From the newest entry down, the walk picks each neighbour of the current
                    // cell whose step is not higher and writes its centre at slot step - 1. The
                    // start cell is never in the frontier and the target cell is never written, so
                    // the path runs from the first step to the cell next to the target.
                    short[] out = new short[step << 1];
                    for (int j = frontierSize - 3; j >= 0; j -= 3) {
                        if (step < frameBuffer[j + 2]) continue;
                        if (row - frameBuffer[j] > 1) continue;
                        if (row - frameBuffer[j] < -1) continue;
                        if (col - frameBuffer[j + 1] > 1) continue;
                        if (col - frameBuffer[j + 1] < -1) continue;
                        row = frameBuffer[j];
                        col = frameBuffer[j + 1];
                        out[(step - 1) << 1] = (short) (row * 16 + 8);
                        out[((step - 1) << 1) + 1] = (short) (col * 16 + 8);
                        step--;
                    }
                    return out;
                }
            } catch (Exception e) {
            }
        }
        // Reached when no search is needed, when start and target share a cell, when the frontier
        // runs empty, or when the search throws. The result is a single waypoint at the target.
        short[] fallback = new short[2];
        fallback[1] = (short) toX;
        fallback[0] = (short) toY;
        return fallback;
    }

    /**
     * Repeats of the last requested mode are ignored. A request of 3, or of 0 while in mode 3,
     * maps to mode 4; everything else maps to 2. applyMode has no branch for 4, so it only records
     * the mode and resets eventY.
     */
    public static void setMode(int toMode) {
        if (lastMode2 == toMode) return;
        lastMode2 = toMode;
        if (toMode == 3) {
            applyMode(4);
            return;
        }
        if (toMode == 0) {
            if (eventX == 3) {
                applyMode(4);
                return;
            }
            applyMode(2);
            return;
        }
        applyMode(2);
    }

    public static void applyMode(int newMode) {
        // Leaving mode 0 or 2 while the player is in state 6 or 3 first ends its pending action 19
        // or 18.
        if ((eventX == 0 || eventX == 2) && (player.state == 6 || player.state == 3)) {
            int action = player.intStats[2];
            if (action == 19) {
                cancelSelection();
            } else if (action == 18) {
                player.setAction(7);
                disableFlag(0);
                if (autoRepeat) {
                    enableFlag(2);
                    autoRepeat = false;
                }
            }
        }
        eventY = 0;
        eventX = newMode;
        switch (newMode) {
            case 0:
                // Modes 0, 1 and 3 store themselves in lastMode2, so a later setMode with that
                // value is ignored. Mode 2 does not.
                lastMode2 = eventX;
                player.flags &= ~1024;
                handleSlot(3, 2, 3);
                break;
            case 1:
                lastMode2 = eventX;
                handleSlot(2, 2, 2);
                player.flags &= ~1024;
                break;
            case 2:
                handleSlot(2, 2, 2);
                player.flags &= ~1024;
                player.selectTarget(true, false);
                break;
            case 3:
                lastMode2 = eventX;
                player.flags |= 1024;
                handleSlot(3, 1, 3);
                break;
        }
    }

    private static void restartMode() {
        applyMode(1);
        // Set after applyMode, so the camera mode is 5 whatever applyMode did.
        cameraMode = 5;
    }

    public static void stopMovement() {
        setMode(0);
        if (cameraMode != 2) cameraMode = 0;
    }

    private static void clearScripts() {
        idShorts = null;
        optionRanges = null;
    }

    // A node with children becomes 2 when every child is in state 2 or 3, otherwise 1.
    private static boolean updateLinkState(int id) {
        // Node layout in idShorts: 0 id, 1 state, 2 parameter, 3 offset of effect blocks, 4 offset
        // of the first child or 0, 5 offset of data triples, 6 triple count, 8 offset of the next
        // sibling or 0 for the last. Only nodes in state 1 or 2 that have children are updated,
        // and only then is true returned.
        int children = idShorts[id + 4];
        if (children == 0) return false;
        int firstChild = id + children;
        int link = idShorts[id + 1];
        if (link != 1 && link != 2) return false;
        boolean allDone = true;
        int child = firstChild;
        while (true) {
            link = idShorts[child + 1];
            if (link != 2 && link != 3) {
                allDone = false;
                break;
            }
            if (idShorts[child + 8] == 0) break;
            child += idShorts[child + 8];
        }
        idShorts[id + 1] = (short) (allDone ? 2 : 1);
        return true;
    }

    /**
     * Searches the sibling chain starting at nodeIndex, and its subtrees, up to index length. A
     * node already in the requested state is left alone, and the search goes on below and after
     * it. Each ancestor of a changed node gets its link state recomputed.
     */
    private static boolean propagateState(int nodeIndex, int id, int type, int length) {
        while (true) {
            if (id == idShorts[nodeIndex] && idShorts[nodeIndex + 1] != type) {
                idShorts[nodeIndex + 1] = (short) type;
                int nodeStart = idShorts[nodeIndex + 4];
                int nodeLen = idShorts[nodeIndex + 8];
                int nodeEnd = nodeLen == 0 ? length : nodeIndex + nodeLen;
                int vLen = nodeStart == 0 ? nodeEnd : nodeIndex + nodeStart;
                int eEnd;
                // Effect blocks run from offset 3 to the first child or the node's end. Each block
                // starts with a state and the offset to the next block (0 for the last), followed
                // by triples; code 3 calls setStateInt.
                for (int eStart = nodeIndex + idShorts[nodeIndex + 3]; idShorts[nodeIndex + 3] != 0 && eStart < vLen; eStart = eEnd) {
                    int next = idShorts[eStart + 1];
                    eEnd = next == 0 ? vLen : eStart + next;
                    if (idShorts[eStart] == type) {
                        for (int e = eStart + 2; e < eEnd; e += 3) {
                            if (idShorts[e] == 3) {
                                setStateInt(idShorts[e + 1], idShorts[e + 2]);
                            }
                        }
                    }
                }
                updateLinkState(nodeIndex);
                return true;
            }
            int nodeLen = idShorts[nodeIndex + 8];
            int nodeStart = idShorts[nodeIndex + 4];
            if (nodeStart != 0 && propagateState(nodeIndex + nodeStart, id, type, nodeLen == 0 ? length : nodeIndex + nodeLen)) {
                return updateLinkState(nodeIndex);
            }
            if (nodeLen == 0) {
                return false;
            }
            nodeIndex += nodeLen;
        }
    }

    public static int findEventValue(int type) {
        int out = Integer.MIN_VALUE;
        // Only slots 0 to 2 that are active and of type 1 count, and the first matching record
        // wins.
        for (int i = 0; i < 3; i++) {
            if (activeIds[i] == -1 || activeTypes[i] != 1 || out != Integer.MIN_VALUE)
                continue;
            int kind = rowFlags[i];
            int slotType = activeTypes[i];
            int[] records = activeData[i];
            switch (slotType) {
                case 1: {
                    out = Integer.MIN_VALUE;
                    switch (kind) {
                        case 1:
                        case 18:
                            for (int z = 0; z < records.length; z += 4) {
                                if (records[z] != 4) continue;
                                int cmd = records[(z + 1)];
                                int value = records[(z + 2)];
                                if (cmd != type) continue;
                                out = value;
                                break;
                            }
                            break;
                    }
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Records in activeData are four ints: tag 4, command, limit, progress counter. Event 1 drives
     * kinds 1 and 18, event 2 drives kind 7, and event 3 drives kinds 4, 13 and 17. Kind 17
     * matches the index argument; the others match the state argument. The pending fields are
     * reset before returning.
     */
    public static void fireEvents(int type, int state, int index) {
        lastEvent = type;
        eventParam = index;
        eventTarget = state;
        for (int i = 0; i < 3; i++) {
            if (activeIds[i] == -1 || activeTypes[i] != 1) continue;
            int kind = rowFlags[i];
            int slotType = activeTypes[i];
            int[] records = activeData[i];
            switch (slotType) {
                case 1: {
                    boolean req = false;
                    switch (kind) {
                        case 1: {
                            for (int z = 0; z < records.length; z += 4) {
                                if (records[z] != 4) continue;
                                int cmd = records[(z + 1)];
                                int max = records[(z + 2)];
                                // The counter keeps rising past the limit, but progress is emitted
                                // only while it is within the limit.
                                if (lastEvent == 1 && cmd == eventTarget) {
                                    records[(z + 3)]++;
                                    if (records[(z + 3)] <= max) {
                                        showCounter(itemIconIds[eventTarget], records[(z + 3)], max);
                                    } else continue;
                                } else continue;
                            }
                        }
                        break;
                        case 4: {
                            for (int z = 0; z < records.length; z += 4) {
                                if (records[z] != 4) continue;
                                int cmd = records[(z + 1)];
                                if (lastEvent == 3 && cmd == eventTarget) {
                                    records[(z + 3)] = 1;
                                } else continue;
                            }
                            break;
                        }
                        case 7:
                            for (int z = 0; z < records.length; z += 4) {
                                if (records[z] != 4) continue;
                                int cmd = records[(z + 1)];
                                if (lastEvent == 2 && cmd == eventTarget) {
                                    records[(z + 3)]++;
                                } else continue;
                            }
                            break;
                        case 13: {
                            // Emits at most once per call, giving the number of completed records
                            // out of all tagged records, and only when this event matched one.
                            int max = 0;
                            int done = 0;
                            for (int z = 0; z < records.length; z += 4) {
                                if (records[z] != 4) continue;
                                max++;
                                int cmd = records[(z + 1)];
                                if (lastEvent == 3 && cmd == eventTarget) {
                                    records[(z + 3)] = 1;
                                    req = true;
                                }
                                if (records[(z + 3)] == 1) {
                                    done++;
                                }
                            }
                            if (req) showCounter(347, done, max);
                        }
                        break;
                        case 17: {
                            for (int z = 0; z < records.length; z += 4) {
                                if (records[z] != 4) continue;
                                int cmd = records[(z + 1)];
                                int limit = records[(z + 2)];
                                if (lastEvent == 3 && cmd == eventParam) {
                                    records[(z + 3)]++;
                                    showCounter(345, records[(z + 3)], limit);
                                }
                            }
                            break;
                        }
                        case 18:
                            for (int z = 0; z < records.length; z += 4) {
                                if (records[z] != 4) continue;
                                int cmd = records[(z + 1)];
                                int limit = records[(z + 2)];
                                // Emits the current resource count against the target only while
                                // the count has not passed it.
                                if (lastEvent == 1 && cmd == eventTarget && resourceCounts[cmd] <= limit) {
                                    showCounter(itemIconIds[eventTarget], resourceCounts[cmd], limit);
                                } else continue;
                            }
                            break;
                    }
                    continue;
                }
            }
        }
        lastEvent = 0;
        eventParam = -1;
        eventTarget = -1;
    }

    private static void setActiveState(int index, int id, int type) {
        // An id already held by slot 0 is always handled in slot 0.
        if (id == activeIds[0]) {
            index = 0;
        }
        switch (type) {
            case 1:
                if (index == 0) {
                    // Activating slot 0 resets item flags and ranges; other slots keep them.
                    clearItemFlags();
                    resetRanges();
                }
                loadScriptNode(index, 0, id);
                activeIds[index] = id;
                if (activeData[index] != null) {
                    for (int b = 0; b < activeData[index].length; b += 4) {
                        int cmd = activeData[index][b];
                        int stateId = activeData[index][(b + 1)];
                        int value = activeData[index][(b + 2)];
                        // Code 6 records set state values once, on activation.
                        if (cmd == 6) {
                            setStateInt(stateId, value);
                        }
                    }
                }
                break;
            case 2:
                activeIds[index] = -1;
                // Finishing slot 0 also clears slots 1 and 2.
                if (index == 0) {
                    activeIds[1] = -1;
                    activeIds[2] = -1;
                    resetRanges();
                    markItemFlag(0);
                    itemFlags[3] = 0;
                } else if (index == 2) {
                    Sprite s = newActor(13);
                    s.setup(player.posX, player.posY - 52, 20, 316);
                    s.setTargets(-1, 1, 100);
                    addActor(s);
                    addResource(40, 100);
                    lineStart++;
                    markItemFlag(1);
                }
                break;
        }
        // loadScriptNode set activeTypes from the node. After the tree is updated, it is
        // overwritten here with the requested type.
        propagateState(0, id, type, idShorts.length);
        activeTypes[index] = type;
    }

    /**
     * Depth-first search of the whole tree. Data triples are widened to four ints, and the fourth,
     * a progress counter, starts at 0. The walk does not stop at a match, so with duplicate ids
     * the last one visited wins.
     */
    private static void loadScriptNode(int index, int nodeIndex, int id) {
        while (true) {
            int nodeId = idShorts[nodeIndex];
            if (id == nodeId) {
                GameEngine.regionBuffer[index] = nodeIndex;
                activeTypes[index] = idShorts[nodeIndex + 1];
                rowFlags[index] = idShorts[nodeIndex + 2];
                if (idShorts[nodeIndex + 6] > 0) {
                    activeData[index] = new int[idShorts[nodeIndex + 6] << 2];
                    for (int i = 0; i < idShorts[nodeIndex + 6]; i++) {
                        activeData[index][(i << 2)] = idShorts[(nodeIndex + idShorts[nodeIndex + 5] + i * 3)];
                        activeData[index][(i << 2) + 1] = idShorts[(nodeIndex + idShorts[nodeIndex + 5] + i * 3 + 1)];
                        activeData[index][(i << 2) + 2] = idShorts[(nodeIndex + idShorts[nodeIndex + 5] + i * 3 + 2)];
                    }
                } else {
                    activeData[index] = new int[0];
                }
            } else if (idShorts[nodeIndex + 4] != 0) {
                loadScriptNode(index, nodeIndex + idShorts[nodeIndex + 4], id);
            }
            if (idShorts[nodeIndex + 8] == 0) {
                return;
            }
            nodeIndex += idShorts[nodeIndex + 8];
        }
    }

    /**
     * Children are searched before a node's own definition blocks. Only the block whose state
     * equals the node's state field is read, as triples of type, index and value. Returns
     * Integer.MIN_VALUE when nothing matches.
     */
    private static int findScriptValue(int nodeIndex, int end, int type, int index) {
        while (nodeIndex < end) {
            int defStart = idShorts[nodeIndex + 3];
            int defLen = idShorts[nodeIndex + 4];
            int nextIndex = idShorts[nodeIndex + 8];
            int nodeEnd;
            if (nextIndex == 0) {
                nodeEnd = end;
            } else {
                nodeEnd = nodeIndex + idShorts[nodeIndex + 8];
            }
            int found = 0x0;
            if (defLen != 0 && (found = findScriptValue(nodeIndex + defLen, nodeEnd, type, index)) != Integer.MIN_VALUE) {
                return found;
            }
            if (defStart == 0) {
                nodeIndex = nodeEnd;
            } else {
                int defId = idShorts[nodeIndex + 1];
                defLen = defLen == 0 ? nodeEnd : nodeIndex + defLen;
                int defEnd;
                for (defStart = nodeIndex + defStart; defStart < defLen; defStart = defEnd) {
                    defEnd = idShorts[defStart + 1] != 0 ? defStart + idShorts[defStart + 1] : defLen;
                    if (idShorts[defStart] == defId) {
                        for (int p = defStart + 2; p < defEnd; p += 3) {
                            if (idShorts[p] == type && idShorts[p + 1] == index) {
                                return idShorts[p + 2];
                            }
                        }
                    }
                }
                nodeIndex = nodeEnd;
            }
        }
        return Integer.MIN_VALUE;
    }



    private static boolean waiting;

    private static boolean suspended;

    private static boolean finished;

    public static int binarySearch(int type, int index)
    {
        // Integer.MIN_VALUE is returned when no table is loaded.
        if(idShorts == null)
            return Integer.MIN_VALUE;
        return findScriptValue(0, idShorts.length, type, index);
    }

    // Each node keeps its child offset at +4 and its next-sibling offset at +8 (0 ends the list)
    private static void transferRange(SaveStream stream, int start, int end, boolean write)
    {
        int next;
        for(; start < end; start = next)
        {
            if(write)
                stream.writeShort(idShorts[start + 1]);
            else
                idShorts[start + 1] = stream.readShort();
            short childOffset = idShorts[start + 4];
            short nextOffset = idShorts[start + 8];
            // A zero sibling offset makes this the last node, so its children run up to the
            // parent's end; otherwise they stop at the next sibling.
            next = nextOffset == 0 ? end : start + nextOffset;
            if(childOffset != 0)
                transferRange(stream, start + childOffset, next, write);
        }

    }

    /**
     * With write set this saves, otherwise it loads. Both branches must keep the same field order,
     * and every value goes through a short, so anything outside -32768..32767 is not restored as
     * written.
     */
    private static void transferAll(SaveStream stream, boolean write)
    {
        transferRange(stream, 0, idShorts.length, write);
        if(write)
        {
            for(int i = 0; i < 3; i++)
            {
                stream.writeShort((short)activeIds[i]);
                stream.writeShort((short)activeTypes[i]);
                // An empty slot writes a count of 0, so on load the entry loop below runs zero
                // times for it.
                if(activeIds[i] == -1 || activeData[i] == null)
                {
                    stream.writeShort((short)0);
                    continue;
                }
                // Only every fourth entry's value at +3 is stored. For example, 12 entries save a
                // count of 3 and three values.
                stream.writeShort((short)(activeData[i].length / 4));
                for(int k = 0; k < activeData[i].length; k += 4)
                    stream.writeShort((short)activeData[i][k + 3]);

            }

        } else
        {
            for(int j = 0; j < 3; j++)
            {
                activeIds[j] = stream.readShort();
                activeTypes[j] = stream.readShort();
                // loadScriptNode runs before the saved values are read back into activeData[j].
                if(activeIds[j] != -1)
                    loadScriptNode(j, 0, activeIds[j]);
                short count = stream.readShort();
                int pos = 0;
                for(int n = 0; n < count; n++)
                {
                    activeData[j][pos + 3] = stream.readShort();
                    pos += 4;
                }

            }

        }
        if(write)
        {
            stream.writeShort((short)lineCount);
            stream.writeShort((short)lineStart);
        } else
        {
            lineCount = stream.readShort();
            lineStart = stream.readShort();
        }
        for(int k = 0; k < 5; k++)
            if(write)
            {
                stream.writeShort((short)optionRanges[k][0]);
                stream.writeShort((short)optionRanges[k][1]);
            } else
            {
                optionRanges[k][0] = stream.readShort();
                optionRanges[k][1] = stream.readShort();
            }

    }

    private static void resetRanges()
    {
        lineStart = 0;
        lineCount = 0;
    }

    public static int getRangeLow(int index)
    {
        // lineCount counts the valid range entries. Indices past it return Integer.MIN_VALUE.
        if(index < lineCount)
            return optionRanges[index][0];
        else
            return Integer.MIN_VALUE;
    }

    public static int getRangeHigh(int index)
    {
        if(index < lineCount)
            return optionRanges[index][1];
        else
            return Integer.MIN_VALUE;
    }

    public static void drawCenterIcon(CanvasPainter painter, int x, int y)
    {
        SpriteSheet sprite = sprites[15];
        SpriteSheet.bindPainter(painter);
        // The frame cycles with actionTimer, and the position is converted from world to screen by
        // subtracting the scroll.
        sprite.drawAnimation(1, actionTimer % sprite.getStepCount(1), x - dline, y - skyColor, 0);
    }

    public final byte[] loadBytes(int id)
    {
        return ResourceStore.readBytes(id);
    }

    public static void playSound(int id)
    {
        playVoice(id, false);
    }

    private static void playVoice(int id, boolean loop)
    {
        if(id < 0)
            return;
        if((currentPhase & 1) != 0)
        {
            // Any call within 1500 ms of the last accepted one is dropped, not queued.
            if(Clock.now() - lastVibrateTime < 1500L)
                return;
            lastVibrateTime = Clock.now();
            // A true loop repeats the sound with no end until stopVoice or setVoice(false).
            if(loop)
                screenTable.setLoopCount(-1);
            else
                screenTable.setLoopCount(1);
            screenTable.play(menuOrder[id]);
        }
    }

    private static void stopVoice()
    {
        if((currentPhase & 1) != 0)
            screenTable.stop();
    }

    private static boolean isVoiceOn()
    {
        return (currentPhase & 1) != 0;
    }

    private static void setVoice(boolean on)
    {
        if(on)
        {
            currentPhase |= 1;
        } else
        {
            // Turning voice off also stops what is playing now. Turning it on starts nothing.
            currentPhase &= ~1;
            screenTable.stop();
        }
    }

    private static boolean isSoundOn()
    {
        return (currentPhase & 2) != 0;
    }

    private static void handleMenuInput()
    {
        if(isReleased(513))
        {
            // Adding 4 before the modulo keeps the index non-negative when stepping back from 0.
            // Entry 3 is skipped under the same condition that hides it in drawOptionsList. Only
            // one entry can be hidden, so a single extra step is enough.
            eventTimer = (eventTimer - 1 + 4) % 4;
            if(eventTimer == 3 && (lastMapRow == -1 || mode == 14))
                eventTimer = (eventTimer - 1 + 4) % 4;
            // Clears input so one press moves the cursor only one row.
            resetInput(0);
        } else
        if(isReleased(32770))
        {
            eventTimer = (eventTimer + 1 + 4) % 4;
            if(eventTimer == 3 && (lastMapRow == -1 || mode == 14))
                eventTimer = (eventTimer + 1 + 4) % 4;
            resetInput(0);
        } else
        if(isPressed(4144))
        {
            resetInput(0);
            switch(eventTimer)
            {
            default:
                break;

            case 2:
                enabled = !enabled;
                break;

            case 3:
                setState(18);
                break;

            case 0:
                // If this turns voice off, the following playVoice call does nothing because bit 1
                // is already cleared.
                setVoice(!isVoiceOn());
                if(inGame)
                    playVoice(1, false);
                else
                    playVoice(4, true);
                break;

            case 1:
                boolean soundOn = !isSoundOn();
                if(soundOn)
                    currentPhase |= 2;
                else
                    currentPhase &= ~2;
                break;
            }
        }
    }

    private static void drawMainMenu(CanvasPainter painter)
    {
        TextRenderer.setFont(fontHighlight);
        int lineHeight = TextRenderer.getLineHeight();
        int rowPitch = 4 + lineHeight;
        clearScreen(painter);
        // Anything below the game area on taller screens is filled in colour 0.
        if(Screen.screenHeight > Screen.gameHeight)
        {
            painter.setColor(0);
            painter.fillRect(0, Screen.gameHeight, Screen.screenWidth, Screen.screenHeight - Screen.gameHeight);
        }
        TextRenderer.setFont(loadedImage);
        int panelWidth = Screen.screenWidth;
        int entryCount = 4;
        if(inGame)
            entryCount--;
        if(lastMapRow == -1 || mode == 14)
            entryCount--;
        // The panel height is one (line height + 4) row per entry, plus 4. With 12 px lines and 4
        // entries it is 16*4+4=68.
        int panelHeight = rowPitch * entryCount + 4;
        sprites[54].drawFrame(0, 0, 0, 0);
        sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
        SpriteSheet sprite = sprites[2];
        int centerX = panelWidth >> 1;
        drawTintedBar(painter, -436207616, 0, 80, panelWidth, 20);
        drawTintedBar(painter, -1442840576, 0, 100, panelWidth, panelHeight);
        sprite.drawFrame(4, Screen.screenWidth >> 1, 80, 0);
        sprite.drawFrame(4, Screen.screenWidth >> 1, 99, 0);
        sprite.drawFrame(4, Screen.screenWidth >> 1, (100 + panelHeight) - 1, 0);
        TextRenderer.setFont(fontHighlight);
        // The shift applies to (20 - lineHeight), centring the text in the 20 px band at y 80. A 12 px line
        // gives y 84.
        drawSlot(276, centerX, 80 + (20 - lineHeight >> 1), 1);
        drawOptionsList(painter, centerX, 100);
    }

    private static void drawOptionsList(CanvasPainter painter, int x, int y)
    {
        TextRenderer.setFont(fontHighlight);
        int rowPitch = TextRenderer.getLineHeight() + 4;
        y += 4;
        // The highlight bar is one row pitch tall and moves by eventTimer rows. Its x is shifted
        // left by half the width, so a centred x gives a full-width bar.
        drawTintedBar(painter, -1435340174, x - (Screen.screenWidth >> 1), (y + rowPitch * eventTimer) - 2, Screen.screenWidth, rowPitch);
        TextRenderer.setFont(eventTimer != 0 ? loadedImage : fontHighlight);
        drawSlot(isVoiceOn() ? 299 : 298, x, y, 1);
        y += rowPitch;
        TextRenderer.setFont(eventTimer != 1 ? loadedImage : fontHighlight);
        drawSlot(isSoundOn() ? 302 : 301, x, y, 1);
        y += rowPitch;
        Object font = eventTimer != 2 ? loadedImage : fontHighlight;
        TextRenderer.setFont(font);
        drawSlot(enabled ? 621 : 622, x, y, 1);
        if(lastMapRow != -1 && mode != 14)
        {
            y += rowPitch;
            font = eventTimer != 3 ? loadedImage : fontHighlight;
            TextRenderer.setFont(font);
            drawSlot(288, x, y, 1);
        }
        drawSideIcons(painter, 4, 3);
    }

    private static void drawHelpScreen(CanvasPainter painter)
    {
        clearScreen(painter);
        int centerX = Screen.screenWidth >> 1;
        TextRenderer.setFont(fontHighlight);
        drawSlot(288, centerX, 20, 1);
        TextRenderer.setFont(loadedImage);
        drawSlot(286, Screen.screenWidth / 2, Screen.screenHeight / 2, 3);
        drawSideIcons(painter, 4, 5);
    }

    private static void buildHeader()
    {
        // The +4 reserves room for the two "||" separators.
        int length = TextRenderer.getText(625, null).length() + TextRenderer.getText(626, null).length() + TextRenderer.getText(338, null).length() + 4;
        RenderTarget text = new RenderTarget(length, 0);
        text.append(TextRenderer.getText(625, null));
        text.append("||");
        text.append(TextRenderer.getText(626, null));
        text.append("||");
        text.append(TextRenderer.getText(338, null));
        initSlider(text, Layout.textWidth, Layout.textHeight);
    }

    private static void drawTitle(CanvasPainter painter)
    {
        clearScreen(painter);
        sprites[54].drawFrame(0, 0, 0, 0);
        drawFooter(painter);
    }

    private static void drawFooter(CanvasPainter painter)
    {
        drawStatusBar(painter, 277, -1, 3);
        drawSliderArrows(Layout.boxTop, Layout.boxHeight);
        drawSliderBar(Screen.screenWidth >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight, 1);
    }

    private static void initList(int titleId, int textId)
    {
        cursorSlot = titleId;
        TextRenderer.getText(textId, listFont2);
        TextRenderer.setFont(loadedImage);
        pendingIcon = TextRenderer.getLineHeight();
        listWidths = TextRenderer.wrapText(listFont2, bottomLimit);
        activeIcon = listWidths[0];
        idleTicks = threeQuarterHeight / pendingIcon;
        pendingHold = 0;
        holdFlag = 1;
        // holdFlagB is the last page index, that is the page count rounded up, minus one. With 25
        // lines and 10 rows per page it is 25/10-1=1, and the remainder bumps it to 2.
        holdFlagB = activeIcon / idleTicks - 1;
        if(activeIcon % idleTicks != 0)
            holdFlagB++;
        // The last page shows only the leftover lines. For example, page 2 of 25 starts at line
        // 21, so it gets 25%10=5 rows. Lines are counted from 1 because listWidths[0] holds the
        // line count.
        if((holdFlag + idleTicks) - 1 > activeIcon)
            idleTicks = activeIcon % idleTicks;
    }

    private static void scrollList()
    {
        if(isHeld(2052))
        {
            pendingHold--;
            if(pendingHold < 0)
                pendingHold = 0;
            // Start again from a full page, since the previous page may have shrunk idleTicks.
            idleTicks = threeQuarterHeight / pendingIcon;
            holdFlag = pendingHold * idleTicks + 1;
            if((holdFlag + idleTicks) - 1 > activeIcon)
                idleTicks = activeIcon % idleTicks;
        }
        if(isHeld(8200))
        {
            pendingHold++;
            if(pendingHold > holdFlagB)
                pendingHold = holdFlagB;
            idleTicks = threeQuarterHeight / pendingIcon;
            holdFlag = pendingHold * idleTicks + 1;
            if((holdFlag + idleTicks) - 1 > activeIcon)
                idleTicks = activeIcon % idleTicks;
        }
    }

    private static void drawListWithScroll(CanvasPainter painter)
    {
        try
        {
            SpriteSheet.bindPainter(painter);
            int margin = quarterHeight;
            sprites[64].drawFrame(0, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 0);
            sprites[2].drawFrame(4, Screen.screenWidth >> 1, margin, 0);
            sprites[2].drawFrame(4, Screen.screenWidth >> 1, (Screen.screenHeight - margin) + (pendingIcon >> 1), 0);
            if(cursorSlot != -1)
            {
                TextRenderer.setFont(fontHighlight);
                readAndDraw(cursorSlot, Screen.screenWidth >> 1, 14, Screen.screenWidth, 1);
            }
            TextRenderer.setFont(loadedImage);
            // Division binds tighter than the shift, so this is half the rows per page. A single
            // short page is centred vertically, otherwise it starts one row below the top.
            if(holdFlagB == 0 && idleTicks <= threeQuarterHeight / pendingIcon >> 1)
                originY2 = (Screen.screenHeight >> 1) - pendingIcon * (idleTicks >> 1);
            else
                originY2 = margin + pendingIcon;
            TextRenderer.drawLines(listFont2, listWidths, holdFlag, idleTicks, Screen.screenWidth >> 1, originY2 - 8, 1);
            margin -= 13;
            if(holdFlagB > 0)
            {
                for(int page = 0; page <= holdFlagB; page++)
                {
                    // Page dots are 14 px apart and centred on the screen. The arrows below sit 10
                    // px outside the first and last dot.
                    int dotX = (Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1) + page * 14;
                    sprites[2].drawAnimation(3, 0, dotX, (Screen.screenHeight - margin) + 14, 0);
                }

                int markerX = (Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1) + 14 * pendingHold;
                int frameCount = sprites[2].getStepCount(2);
                sprites[2].drawAnimation(2, nextMode % frameCount, markerX, (Screen.screenHeight - margin) + 14, 0);
            }
            if(holdFlagB > 0)
                if(pendingHold != 0)
                {
                    if(isHeld(2052))
                        sprites[2].drawFrame(34, ((Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1)) - 10, (Screen.screenHeight - margin) + 3, 0);
                    else
                        sprites[2].drawFrame(25, ((Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1)) - 10, (Screen.screenHeight - margin) + 3, 0);
                } else
                {
                    sprites[2].drawFrame(38, ((Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1)) - 10, (Screen.screenHeight - margin) + 3, 0);
                }
            if(holdFlagB > 0)
                if(pendingHold != holdFlagB)
                {
                    if(isHeld(8200))
                        sprites[2].drawFrame(33, ((Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1) + 10) + 14 * holdFlagB, (Screen.screenHeight - margin) + 3, 0);
                    else
                        sprites[2].drawFrame(24, ((Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1) + 10) + 14 * holdFlagB, (Screen.screenHeight - margin) + 3, 0);
                } else
                {
                    sprites[2].drawFrame(37, ((Screen.screenWidth >> 1) - ((holdFlagB * 14) >> 1) + 10) + 14 * holdFlagB, (Screen.screenHeight - margin) + 3, 0);
                }
            drawSideIcons(painter, 11, -1);
        }
        catch(Exception exception)
        {
            System.out.println("ex:" + exception);
            exception.printStackTrace();
        }
    }

    private static void addCameraBits(int bits)
    {
        cameraX |= bits;
    }

    public static boolean isSelected(int bits)
    {
        // Uses & so both sides are always evaluated. True only while enabled and a requested bit
        // is down, not already active and not yet consumed.
        return enabled & (lastMenu & ~mapScroll & ~lastSlot & bits) != 0;
    }

    public static void addActiveKey(int bits)
    {
        lastSlot |= bits;
    }

    public static void tryOpenItem(int bits, int textId, int unitId)
    {
        if(paletteDirty)
            return;
        if(!enabled)
            return;
        if((lastSlot & bits) != 0)
            return;
        if((lastMenu & bits) == 0 || mapScroll != 0)
            return;
        RenderTarget hint = new RenderTarget();
        if(textId != -1 && (bits & 1) == 0)
        {
            hint = null;
            if(textId == 594)
            {
                hint = TextRenderer.getText(textId, null).concat(TextRenderer.getText(634, null));
            } else
            {
                if(textId == 583)
                {
                    hint = TextRenderer.getText(textId, null).concat(TextRenderer.getText(629, null));
                }
                if(textId == 585)
                {
                    hint = TextRenderer.getText(textId, null).concat(TextRenderer.getText(632, null));
                }
                if(textId == 587 || textId == 589 || textId == 590)
                {
                    hint = TextRenderer.getText(textId, null).concat(TextRenderer.getText(633, null));
                }
                if(textId == 599 || textId == 602 || textId == 603)
                {
                    hint = TextRenderer.getText(textId, null).concat(TextRenderer.getText(631, null));
                }
                if(textId == 584 || textId == 586)
                    hint = TextRenderer.getText(textId, null).concat(TextRenderer.getText(635, null));
            }
            if(hint == null)
                hint = TextRenderer.getText(textId, null);
        } else
        {
            hint = null;
        }
        // Bits that are already active are dropped. If none are left, nothing changes.
        int newBits = bits;
        if((mapScroll & newBits) != 0)
            newBits &= ~(mapScroll & newBits);
        if(newBits == 0)
            return;
        keyColumn = 0;
        keyStep = 0;
        autoRepeat = true;
        keyRepeatCount = 1;
        cameraX = 0;
        mapScroll |= newBits;
        // Bits in this mask keep their hint for later. Others show it at once and are cleared
        // right away, which also marks them held so they do not fire again.
        if((newBits & 0x397dfe) != 0)
            stateBuffer = hint;
        else
        if(hint != null)
        {
            showText(hint);
            heldMask = 0;
            clearActiveKey(newBits);
        }
        // Matches only when exactly one of these bits remains.
        switch(newBits)
        {
        default:
            break;

        case 1:
            keyMask = 0;
            break;

        case 16:
        case 16384:
            pendingFocus = findUnitById(unitId);
            if(pendingFocus == null)
            {
                // A missing unit clears the bit without marking it held, so it can trigger again.
                // Case 8192 marks it held.
                clearActiveKeyBits(newBits);
                break;
            }
            pendingItem = newActor(5);
            pendingItem.kind = 62;
            pendingItem.setAction(12);
            pendingItem.posX = pendingFocus.posX;
            pendingItem.posY = pendingFocus.posY;
            // The marker is placed above the unit, 34 px up for 16384 and 68 px up for 16.
            if(newBits == 16384)
                pendingItem.posY -= 34;
            else
                pendingItem.posY -= 68;
            pendingItem.speed = 2;
            addActor(pendingItem);
            break;

        case 8192:
            pendingFocus = findUnitById(unitId);
            if(pendingFocus == null)
                clearActiveKey(newBits);
            break;
        }
    }

    /**
     * Unlike clearActiveKeyBits, this also releases the key and marks it consumed.
     */
    private static void clearActiveKey(int bits)
    {
        if((mapScroll & bits) == 0)
            return;
        clearActiveKeyBits(bits);
        lastMenu &= ~bits;
        lastSlot |= bits;
    }

    private static void clearActiveKeyBits(int bits)
    {
        if((mapScroll & bits) == 0)
        {
            return;
        } else
        {
            mapScroll &= ~bits;
            if(pendingItem != null)
            {
                // The marker actor belongs to the active state and goes away with it.
                removeActor(pendingItem);
                pendingItem = null;
            }
            cameraX = 0;
            return;
        }
    }

    private static void drawPromoScreen(CanvasPainter painter)
    {
        clearScreen(painter);
        sprites[54].drawFrame(0, 0, 0, 0);
        drawStatusBar(painter, 278, -1, 3);
        drawSliderArrows(Layout.boxTop, Layout.boxHeight);
        drawSliderBar(Screen.screenWidth >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight, 1);
    }

    private static void initSlider(RenderTarget text, int width, int height)
    {
        keyBuffer = text;
        keyBounds = TextRenderer.wrapText(text, width);
        levelCap = keyBounds[0];
        TextRenderer.setFont(loadedImage);
        levelStep = height / TextRenderer.getLineHeight();
        // Lines per page never exceed the total, so short text shows as one page.
        levelStep = levelStep <= levelCap ? levelStep : levelCap;
        currentLevel2 = 1;
    }

    private static void handleSlider()
    {
        if(isReleased(513))
        {
            resetInput(0);
            // Going back a page is clamped to the first line.
            if(currentLevel2 > levelStep)
                currentLevel2 -= levelStep;
            else
                currentLevel2 = 1;
        }
        if(isReleased(32770))
        {
            resetInput(0);
            // Advances a page while a full page still remains, otherwise snaps so the last page
            // ends at levelCap. With 23 lines and 10 per page, 1 becomes 11, then 14, which shows
            // lines 14 to 23.
            if((currentLevel2 + 2 * levelStep) - 1 < levelCap)
                currentLevel2 += levelStep;
            else
                currentLevel2 = (levelCap - levelStep) + 1;
        }
    }

    private static void drawSliderBar(int x, int y, int boxHeight, int textHeight, int anchor)
    {
        if(keyBuffer != null)
        {
            TextRenderer.setFont(loadedImage);
            // The text block is centred vertically inside the box of height boxHeight.
            TextRenderer.drawLines(keyBuffer, keyBounds, currentLevel2, levelStep, x, y + ((boxHeight - textHeight) >> 1), anchor);
        }
    }

    private static void drawSliderArrows(int top, int height)
    {
        SpriteSheet sprite = sprites[2];
        if(currentLevel2 > 1)
            sprite.drawFrame(0, Screen.screenWidth >> 1, top + 2, 0);
        // The down arrow is shown only while lines remain past the current page.
        if(currentLevel2 + levelStep - 1 < levelCap)
            sprite.drawFrame(2, Screen.screenWidth >> 1, (top + height) - 2, 0);
    }

    private static void advanceTimer()
    {
        if(!menuOpen)
        {
            return;
        }
        else
        {
            // bonusA accumulates frameDelta only while the timer runs.
            bonusA += frameDelta;
            return;
        }
    }

    private static void transferStats(SaveStream stream, boolean write)
    {
        // Four ints then a short, and the load side must read them in the same order.
        if(write)
        {
            stream.writeInt(bonusA);
            stream.writeInt(bonusB);
            stream.writeInt(animTick);
            stream.writeInt(bonus);
            stream.writeShort(combo);
            return;
        } else
        {
            bonusA = stream.readInt();
            bonusB = stream.readInt();
            animTick = stream.readInt();
            bonus = stream.readInt();
            combo = stream.readShort();
            return;
        }
    }

    static void setEventFlag(short flagIndex)
    {
        // Java masks the shift count to 5 bits, so flagIndex must be 0..31 or it wraps onto a
        // lower bit. Only the first set marks the flag dirty and resets idleCount.
        if((eventFlags & 1 << flagIndex) == 0)
        {
            eventFlags |= 1 << flagIndex;
            messageFlags |= 1 << flagIndex;
            idleCount = 0;
        }
    }

    private static void openMoreGames()
    {
        animation = new MoreGamesView(Screen.screenWidth, Screen.screenHeight);
        animation.setContent(Assets.load("/moregames"));
        // The view takes five font slots in this order, and slot 4 holds the disabled font.
        Object fonts[] = new Object[5];
        fonts[0] = loadedImage;
        fonts[1] = loadedImage;
        fonts[2] = fontHighlight;
        fonts[3] = loadedImage;
        fonts[4] = disabledFont;
        animation.setFonts(fonts);
    }

}
