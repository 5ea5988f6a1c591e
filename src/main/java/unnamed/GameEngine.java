package unnamed;

import java.util.Random;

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
     * These read Canvas2 while this class initialises, so Canvas2's screen size must already be
     * set by then.
     */
    private static int scrollX = Canvas2.centerX;
    private static int scrollY = Canvas2.centerY;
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
    private static int[] lineBuffer = new int[Canvas2.screenWidth];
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
    static Sprite2[] sprites;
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
        sprites = new Sprite2[80];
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
        bottomLimit = Canvas2.screenWidth - 30;
        quarterHeight = Canvas2.screenHeight * 20 / 100;
        threeQuarterHeight = Canvas2.screenHeight * 60 / 100;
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
        releasedMask = pressedMask = (heldMask = (heldMask &= ~pendingRelease) | pendingPress) & ~previousHeld;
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
                    Sprite2 hpdhLogo = sprites[0];
                    hpdhLogo.load("/logo.png");
                    splashTimer = 3000;
                    clearBackground();
                    Sprite2.bindPainter(canvas);
                    hpdhLogo.drawFrame(0, Canvas2.screenWidth / 2, Canvas2.screenHeight / 2, 0);
                    break;
                }
            case 2:
                {
                    // State 2 releases the sprite loaded in state 1, and state 5 releases the one
                    // loaded here. The splash states are expected to run in that order.
                    sprites[0].release();
                    Sprite2 companyLogo = sprites[1];
                    companyLogo.load("/wb.png");
                    companyLogo.flags |= 0x1000;
                    splashTimer = 3000;
                    clearBackground();
                    Sprite2.bindPainter(canvas);
                    companyLogo.drawFrame(0, Canvas2.screenWidth / 2, Canvas2.screenHeight / 2, 0);
                    break;
                }
            case 3:
                Sprite2.bindPainter(canvas);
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
                Sprite2.bindPainter(canvas);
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
}
