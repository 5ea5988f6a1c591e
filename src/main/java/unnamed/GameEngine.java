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
    private static long lastTickTime;
    static long tickCounter = 0L;
    private static int stateRuns;
    private static int stateTicks;
    private static int mode;
    private static int pendingMode;
    private static int splashTimer;
    private static boolean pendingRun = false;
    private static Skin backBuffer;
    private static CanvasPainter canvas;
    private static boolean tickComplete;
    private static final String[] recordStoreNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int viewLeft;
    static int viewTop;
    private static int transitionTimer;
    private static int mapScrollIndex;
    private static int bufferWrapHeight;
    private static boolean forceRedraw;
    /**
     * These read Screen while this class initialises, so Screen's screen size must already be
     * set by then.
     */
    private static int backBufferWidth = Screen.screenWidth;
    private static int backBufferHeight = Screen.screenHeight;
    private static int lastDeltaX;
    private static int lastDeltaY;
    private static int deltaX;
    private static int deltaY;
    private static int lowX2;
    private static int highX2;
    private static int lowY2;
    private static int highY2;
    private static int lastViewY;
    private static PendingBlit[] pendingBlits = new PendingBlit[24];
    private static int cachedMinX;
    private static int cameraMode = 0;
    private static int maxViewX;
    private static int maxViewY;
    private static int scrollSteps;
    private static int yellowTimer;
    /**
     * Four ints per region, so eight regions.
     */
    private static int[] regionBounds = new int[32];
    private static byte[] regionVisited = new byte[8];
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
     * objects, drawOrder, drawKeys and overlayOrder all hold 320 entries.
     */
    static Sprite[] objects = new Sprite[320];
    static int actorCount = 0;
    static int firstInteractiveActor = 0;
    private static int firstUpdatedActor = 0;
    private static int nextUnitId = 0;
    private static short[] handleSlots;
    private static int handleCount;
    private static Sprite[] carriedUnits = null;
    private static int carriedCount = 0;
    static Sprite player;
    static Sprite currentTarget;
    static Sprite targetMarker;
    static Sprite hoverSprite;
    private static int entryX;
    private static int entryY;
    private static int entryFacing;
    private static int[] entryUnitIds = new int[4];
    static int overlayFlags;
    private static int afterTextFlag = -1;
    private static int overlayReturnState;
    private static RenderTarget textBuffer = new RenderTarget();
    private static short[] cellIds;
    private static short[] journalEntries = new short[6];
    /**
     * itemNameIds, itemUsable, itemDescIds and resourceCounts all have 41 entries. They must
     * stay the same length if they are read with the same index.
     */
    public static final short[] itemNameIds = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471,
            472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492,
            350, 493, 494, 495, 496, 316};
    private static boolean[] itemUsable = {true, true, true, true, true, false, true, true, true, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    private static short[] itemDescIds = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509,
            510, 511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529,
            530, 531, 532, 533, 316};
    static byte[] resourceCounts = new byte[41];
    private static int recipeBank = 0;
    /**
     * Integer.MIN_VALUE is used as the unset marker here and in savedStepId, currentStep, goalTrigger,
     * goalRecordOffset, goalX and goalY.
     */
    // Integer.MIN_VALUE means the text box has no title.
    private static int boxTitleId = Integer.MIN_VALUE;
    private static int playerHP;
    private static int playerMaxHP;
    private static int playerDefense;
    private static int playerCritical;
    private static int playerElement;
    private static int playerSpeed;
    private static int partnerId;
    private static RenderTarget topPanelText = new RenderTarget();
    private static short[] itemIdsB;
    private static int boxPageLines;
    private static int boxPage;
    private static int boxPageCount;
    private static int topPanelPageLines;
    private static RenderTarget bottomPanelText = new RenderTarget();
    private static short[] bottomPanelLines;
    private static int bottomSpeaker;
    private static int bottomPanelPageLines;
    private static int bottomPanelPage;
    private static int bottomPanelPageCount;
    private static int selectedPos;
    private static boolean actionLocked = false;
    private static int choiceAction = 0;
    private static RenderTarget popupText = null;
    private static int slideOffset = -25;
    private static int popupHoldTicks = 0;
    private static int popupPhase = 0;
    private static int detailAction = 24;
    private static int detailActions;
    private static RenderTarget detailText = null;
    private static RenderTarget detailActionLabel = new RenderTarget();
    private static int quickSlot = -1;
    private static int quickSlotPriority = 0;
    private static int queuedQuickSlot = -1;
    private static int quickSlotState = 0;
    private static int quickSlotX = -29;
    private static int enabledQuickSlots = 31;
    static int topBarHeight = 0;
    private static int bannerHeight = 0;
    private static int fadeTarget = 0;
    private static int fadeStep = 8;
    /**
     * abilityNameIds and abilityDescIds both have 29 entries, and the last six are the same in
     * both.
     */
    public static final short[] abilityNameIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395,
            396, 398, 399, 400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    public static final short[] abilityDescIds = {408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419,
            420, 421, 422, 423, 424, 425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};
    public static int[] equippedAbilities = null;
    public static final int[] equipSlotDefaults = {0, 4, 2};
    public static int equippedSlot = 0;
    public static int ownedAbilities;
    private static boolean inPauseMenu = false;
    private static int selectedOption;
    private static short[] pauseMenuIds = {282, 276, 277, 291};
    private static int journalTab;
    private static int pageCount;
    private static int journalRow;
    private static int journalRowCount;
    private static int[] ownedAbilityList;
    private static int equipableRows;
    private static boolean[] equippedRows;
    private static int equippedCount;
    private static int penX;
    private static int penY;
    private static int journalFirstRow;
    private static int visibleRows;
    private static int itemListLength;
    private static int marqueeFirstX = 0;
    private static int marqueeMinX = 0;
    private static int marqueeSecondX = 0;
    private static int detailPage = 0;
    private static int detailFirstLine = -1;
    private static int detailLastPage = 0;
    private static int detailThumbHeight = 0;
    private static int detailScrollDir = -1;
    static int baseAtk;
    static int baseDef;
    static int baseMag;
    private static int baseLuck;
    private static int baseSpd;
    private static int savedThirdLevel;
    private static int savedAttackLevel;
    private static int savedDefenseLevel;
    private static int savedUpgradePoints;
    private static int brewTimer;
    private static boolean upgradeEditing;
    private static boolean canBrew;
    private static boolean brewing;
    private static boolean detailShown;
    private static boolean upgradeEditStarted;
    private static int journalRowHeight;
    private static int[] itemList;
    private static int brewAnimFrame;
    private static int tabMarkFrame;
    private static int listIndex;
    private static boolean journalSummaryOnly = false;
    private static int tabMarkMask = 0;
    /**
     * Each row starts with the text id shown in the list; render reads no other element of a row.
     */
    private static int[][] recipes = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    private static int[] upgradeTextIds = {353, 373, 363};
    /**
     * Every row has an even length.
     */
    private static byte[][] levelStartItems = {{-1, -1}, {28, -1}, {27, 1, 28, -1},
            {26, -1, 27, 1, 28, -1, 11, -3, 16, -2, 19, -2}, {26, -1, 27, 1, 28, -1, 29, -1, 11, -3, 16, -2, 19, -2},
            {26, -1, 28, -1, 29, -1, 36, 1, 11, -3, 16, -2, 19, -2},
            {24, 1, 28, -1, 29, -1, 31, 1, 36, 1, 11, -3, 16, -2, 19, -2}};
    private static int transitionStep;
    private static int transitionTarget;
    private static int transitionKind;
    private static boolean darkBorder = false;
    private static int lastResultRow = 0;
    private static int lastDrawnResultRow = 0;
    private static short[] drawOrder = new short[320];
    private static int[] drawKeys = new int[320];
    private static short[] overlayOrder = new short[320];
    private static int loadProgress = 0;
    private static int loadProgressMax = 0;
    public static int downedAllyCount = 0;
    private static short[] menuTitleIds = {295, 317, 319, 320};
    private static short[] menuSoftKeyIcons = {4, 5, 4, 3, 4, 3, 2, 3};
    /**
     * Two entries per menu kind, for the four kinds in menuItemIds.
     */
    private static short[] menuSoftKeyCommands = {297, 280, 297, 287, 297, 287, 581, 287};
    /**
     * One id list per menu kind. menuTitleIds, menuSoftKeyIcons (two per kind), menuStackKinds and menuStackCursors are all sized
     * for these four.
     */
    private static short[][] menuItemIds = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
            {321, 322, 323, 324, 325, 326, 327},
            {545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
    private static int menuIndex;
    private static int menuSkip;
    private static int menuArrowFrame;
    private static boolean extraInfoShown;
    /**
     * Indexed by menuIndex, so menuIndex must be 0..3.
     */
    private static int[] menuStackKinds = new int[4];
    private static int[] menuStackCursors = new int[4];
    private static int[] lineBuffer = new int[Screen.screenWidth];
    static int[] scratchRect = new int[4];
    /**
     * Its 91 slots cover 0 to 90 inclusive.
     */
    private static int[] quarterWaveTable = new int[91];
    static Random random = new Random();
    /**
     * Tangent steps scaled by 10000, indexed by the number of subdivisions. Only indexes 2, 4 and 6
     * are filled, with 1, 3 and 5 values. Every other index is null.
     */
    private static int[][] slopeTable = {null, null, {10000}, null, {4142, 10000, 24142}, null,
            {2679, 5773, 10000, 17320, 37320}};
    private static int[][] curvePoints;
    private static byte[][] curveLinks;
    private static int curveHalf = -1;
    private static int[] curveX1;
    private static int[] curveY1;
    private static int[] curveX2;
    private static int[] curveY2;
    private static byte[] curveNext;
    private static int[] prevCurveX1;
    private static int[] prevCurveY1;
    private static int[] prevCurveX2;
    private static int[] prevCurveY2;
    private static byte[] prevCurveNext;
    private static int curveNodeCount;
    private static int curveJitter;
    private static int curveMinSplit;
    private static long randomSeed;
    public static int resolvedX;
    public static int resolvedY;
    private static int[] hitBounds;
    public static int hitIndex;
    private static int languageIndex;
    private static RenderTarget labelText;
    public static Object normalFont;
    private static Object tintedFont;
    private static Object fontHighlight;
    private static Object titleFont;
    private static Object disabledFont;
    private static short[] tileIds;
    private static short[] sheetRecordIds;
    private static byte[] tilesetSheets;
    static SpriteSheet[] sprites;
    private static int pendingSheetCount;
    private static int sheetLoadCursor;
    private static short[] stageTable;
    private static int[] startAbilities;
    private static short[][] scriptBlockRanges;
    private static int currentLevel;
    private static int savedLevel;
    private static int clearedStages;
    private static byte[][] levelSteps;
    private static int savedStepId;
    private static int currentStep;
    private static int paramHeight;
    private static int nextStep;
    private static int stepMapRecord;
    private static int stepActorRecord;
    private static short[] tileFrames;
    private static byte[] mapCells;
    private static int tilesPerRow;
    private static int mapTilesHigh;
    private static int mapTileCount;
    static int mapPixelWidth;
    static int mapPixelHeight;
    private static byte[] collisionGrid;
    private static int gridWidth;
    private static int gridHeight;
    private static int tilesetSheet;
    public static ActionScriptVm scriptVm;
    private static int phase;
    public static int aimTimer;
    public static boolean soundEnabled;
    private static int aimHits;
    private static int velocityX;
    private static int velocityY;
    private static int pushX;
    private static int pushY;
    private static int actionType;
    private static byte[] actorSaveBuffer;
    private static byte[][] stepActorStates;
    private static byte[] savedMidStep;
    private static short numberedActorCount;
    private static byte[] saveBlock;
    private static byte[] regionLinks;
    private static int regionLinkBytes;
    private static short goalRecordCount;
    private static short[] goalRecords;
    public static int goalTrigger;
    private static int goalRecordOffset;
    public static int goalX;
    public static int goalY;
    private static int frontierCapacity;
    private static short[] pathFrontier;
    private static byte[] visitedCells;
    private static int frontierSize;
    public static short[] goalPath;
    public static int goalPathIndex;
    private static int chapterReplay;
    static int playMode;
    private static int requestedPlayMode;
    static int playModeTicks;
    static boolean inCutscene;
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
    private static short[] questTree;
    private static int[] questNodeIndex;
    static int[] questIds;
    static int[] questStates;
    private static int[] questKinds;
    private static int[][] questConditions;
    private static int[] questDoneDelays;
    private static int lastEvent;
    private static int eventTarget;
    private static int eventParam;
    private static int playTicks;
    private static int[][] sideQuestOffers;
    static int sideQuestOfferCount;
    static int nextSideQuestOffer;
    private static byte audioFlags;
    private static ScreenTable soundPlayer;
    private static int[] trackIds;
    private static long lastTrackTime;
    private static int optionsCursor;
    private static int listTitleId;
    private static int listPage;
    private static int listFirstLine;
    private static int listLastPage;
    private static RenderTarget listText;
    private static short[] listLines;
    private static int listLineHeight;
    private static int listLineCount;
    private static int listPageRows;
    private static int listWrapWidth;
    private static int listTop;
    private static int listAreaHeight;
    public static int hintKeyMask;
    private static boolean hintsEnabled;
    private static int requestedHints;
    private static int finishedHints;
    static int activeHints;
    private static Sprite hintUnit;
    private static Sprite hintMarker;
    private static RenderTarget hintText;
    private static int keyTimer;
    static int hintStep;
    private static int hintArrowMask;
    private static int keyRow;
    private static int hintTicks;
    private static int hintHoldTicks;
    private static int hintAnimFrame;
    private static int[] hintArrowOffsets;
    private static boolean autoRepeat;
    private static RenderTarget pagedText;
    private static short[] pagedTextLines;
    private static int playTime;
    private static int pointsEarned;
    private static int comboTimer;
    private static boolean clockRunning;
    private static int pagedFirstLine;
    private static int pagedLineCount;
    private static int pagedPageLines;
    public static int flashTimer;
    private static short combo;
    public static int alternateTimer;
    private static int dropTimer;
    private static int shotsFired;
    private static Animation moreGamesView;

    static {
        byte[] circleOffsetsX = {11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
        byte[] circleOffsetsY = {0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
        randomSeed = 0L;
        languageIndex = -1;
        tileIds = new short[]{80, 80, 48, 80, 80, 80, 80, 80, 112, 80, 80, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80,
                80, 80, 112, 80, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
                80, 80, 80, 80, 80, 80, 80, 80, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 112, 80,
                80, 80, 80, 80, 80, 80, 80};
        // The table holds 80 pairs whose second value runs 0 to 79 in order. That matches the 80
        // entries in tileIds and sprites. The first value is -1 for indexes 5, 6 and 69.
        sheetRecordIds = new short[]{88, 0, 92, 1, 94, 2, 96, 3, 98, 4, -1, 5, -1, 6, 102, 7, 104, 8, 108, 9, 110, 10, 112,
                11, 114, 12, 120, 13, 122, 14, 124, 15, 128, 16, 130, 17, 132, 18, 134, 19, 136, 20, 138, 21, 140, 22,
                142, 23, 144, 24, 152, 25, 154, 26, 156, 27, 158, 28, 160, 29, 162, 30, 164, 31, 166, 32, 116, 33, 118,
                34, 168, 35, 170, 36, 174, 37, 176, 38, 178, 39, 180, 40, 182, 41, 184, 42, 186, 43, 188, 44, 190, 45,
                194, 46, 200, 47, 202, 48, 172, 49, 196, 50, 204, 51, 192, 52, 84, 53, 86, 54, 206, 55, 208, 56, 210,
                57, 212, 58, 214, 59, 216, 60, 218, 61, 220, 62, 222, 63, 126, 64, 146, 65, 148, 66, 150, 67, 90, 68,
                -1, 69, 100, 70, 106, 71, 198, 72, 224, 73, 226, 74, 228, 75, 230, 76, 232, 77, 234, 78, 236, 79};
        tilesetSheets = new byte[]{74, 75, 76, 77, 78, 79};
        sprites = new SpriteSheet[80];
        // The table holds seven rows of nine values, and the last value in each row counts 1 to 7.
        // startAbilities and levelSteps also have seven entries. scriptBlockRanges has eight because its
        // entry 0 is the shared range.
        stageTable = new short[]{-1, 60, 61, 0, 2101, 266, 4, 0, 1, -1, 62, 63, 0, 2201, 267, 61, 0, 2, -1, 64, 65, 0,
                2401, 268, 87, 0, 3, -1, 66, 67, 0, 2501, 269, 156, 0, 4, -1, 68, 69, 0, 2601, 270, 169, 0, 5, -1, 70,
                71, 0, 2701, 271, 208, 0, 6, -1, 72, 73, 0, 2801, 272, 227, 0, 7};
        startAbilities = new int[]{528533249, 529516305, 529518455, 536870911, 536870911, 536870911, 536870911};
        scriptBlockRanges = new short[][]{{238, 254}, {254, 292}, {292, 326}, {326, 377}, {377, 390}, {390, 421}, {421, 443},
                {443, 460}};
        currentLevel = -1;
        savedLevel = -1;
        clearedStages = 0;
        // Each row is a list of triples whose first value counts from 0. The third value is always
        // the second plus 30.
        levelSteps = new byte[][]{{0, 0, 30, 1, 1, 31, 2, 2, 32, 3, 3, 33, 4, 4, 34, 5, 5, 35, 6, 6, 36},
                {0, 7, 37, 1, 8, 38, 2, 9, 39, 3, 10, 40, 4, 11, 41, 5, 12, 42, 6, 13, 43},
                {0, 16, 46, 1, 15, 45, 2, 14, 44, 3, 17, 47}, {0, 18, 48, 1, 19, 49, 2, 20, 50},
                {0, 21, 51, 1, 22, 52, 2, 23, 53}, {0, 24, 54, 1, 25, 55, 2, 26, 56}, {0, 27, 57, 1, 28, 58, 2, 29, 59}};
        savedStepId = Integer.MIN_VALUE;
        currentStep = Integer.MIN_VALUE;
        tilesetSheet = -1;
        soundEnabled = false;
        actorSaveBuffer = new byte[2048];
        stepActorStates = new byte[20][];
        savedMidStep = new byte[20];
        saveBlock = new byte[1024];
        regionLinks = new byte[60];
        regionLinkBytes = 0;
        goalRecordCount = 0;
        goalRecords = new short[80];
        goalTrigger = Integer.MIN_VALUE;
        goalRecordOffset = Integer.MIN_VALUE;
        goalX = Integer.MIN_VALUE;
        goalY = Integer.MIN_VALUE;
        frontierCapacity = 2048;
        // pathFrontier holds three times frontierCapacity: 3 * 2048 = 6144.
        pathFrontier = new short[6144];
        visitedCells = null;
        frontierSize = 0;
        goalPathIndex = 0;
        chapterReplay = 0;
        playMode = 0;
        requestedPlayMode = 0;
        playModeTicks = 0;
        inCutscene = false;
        soundDirty = false;
        questNodeIndex = null;
        questIds = null;
        questStates = null;
        questKinds = null;
        questConditions = null;
        questDoneDelays = null;
        lastEvent = 0;
        playTicks = 0;
        sideQuestOffers = null;
        sideQuestOfferCount = 0;
        nextSideQuestOffer = 0;
        audioFlags = 2;
        soundPlayer = ScreenTable.create();
        trackIds = new int[]{460, 461, 462, 463, 464, 465, 466, 467, 468, 469, 470, 471, 472, 461, 461};
        lastTrackTime = -1L;
        short[] extraTextIds = {299, 298, 302, 301, 621, 622, 288};
        listTitleId = -1;
        listPage = 0;
        listFirstLine = 0;
        listLastPage = 0;
        listText = new RenderTarget();
        listLines = null;
        listLineHeight = 0;
        listLineCount = 0;
        listPageRows = 0;
        // The product is taken before dividing so integer rounding happens once. listTop is
        // 20% and listAreaHeight is 60% of screenHeight; a 320-pixel screen gives 64 and 192.
        listWrapWidth = Screen.screenWidth - 30;
        listTop = Screen.screenHeight * 20 / 100;
        listAreaHeight = Screen.screenHeight * 60 / 100;
        hintKeyMask = 0;
        hintsEnabled = true;
        requestedHints = 0;
        finishedHints = 0;
        activeHints = 0;
        hintUnit = null;
        hintMarker = null;
        hintText = null;
        hintArrowOffsets = new int[]{0, -42, 21, -21, 0, 10, -21, -21};
        autoRepeat = false;
        clockRunning = true;
        String[] cheatCodes = {"1379", "9731", "9931", "9933", "9937", "7731", "7733", "7713", "7719", "7737"};
        String[] cheatEffects = {"MAGIC POINT +100", "WIGGENWELD +1", "REVIVE +1", "DECOY +1", "GOD MODE", "END CHAPTER"};
        moreGamesView = null;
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
            lastTickTime = Clock.now();
            // New presses are ignored for five ticks so keys pressed while resuming are not acted
            // on.
            resetInput(5);
            // Only the play modes listed in isMenuState go through state 4 on resume.
            if (isMenuState()) {
                playTrack(4, true);
            }
        }
    }

    private static boolean isMenuState() {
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
        stopTrack();
        if (mode == 13) {
            if (mode == 13) {
                closeOverlay(12);
                closeOverlay(2);
            }
            // In mode 13, player is dereferenced, so it must be set before pause can run in that
            // mode.
            if (player.intStats[2] == 18) {
                player.setAction(7);
                closeOverlay(0);
            }
            autoRepeat = false;
            openOverlay(3);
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
            moreGamesView.queueKey(key);
            return;
        }
        pendingPress |= key;
    }

    public static void addPendingRelease(int key) {
        pendingRelease |= key;
    }

    public static void tick() {
        // tickCounter advances on every call, even while paused. frameDelta does not.
        tickCounter += 1L;
        Thread.yield();
        if (paused) {
            return;
        }
        long now;
        // On resume, lastTickTime is reset, so this delta never includes the time spent paused.
        frameDelta = (int) ((now = Clock.now()) - lastTickTime);
        lastTickTime = now;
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
     * Cases not listed here only change mode. stateTicks is reset to -1 on every change.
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
                sprites[53].drawFrameAnchored(languageIndex >= 0 ? languageIndex : 0, ViewMetrics.halfWidth, 5, 1);
                splashTimer = 3000;
                break;
            case 5:
                sprites[1].release();
                clearBackground();
                markNeededSheets(0);
                loadProgress = 0;
                // In state 5 the progress limit is pendingSheetCount + 4, and in state 11 it is a fixed
                // 100.
                loadProgressMax = pendingSheetCount + 4;
                break;
            case 11:
                clearBackground();
                loadProgress = 0;
                loadProgressMax = 100;
                break;
            case 20:
                buildHelpText();
                break;
            case 22:
                initList(-1, 628);
                splashTimer = 6000;
                break;
            case 23:
                if (mode != 6) {
                    // Drop the current level's script blocks; the shared blocks (scriptBlockRanges[0])
                    // stay loaded.
                    short[] levelRange;
                    // currentLevel starts at -1, which points this lookup at the shared range in
                    // scriptBlockRanges[0]. Level n uses scriptBlockRanges[n + 1], so currentLevel must be 0 to 6
                    // here. For example, currentLevel 2 reads {326, 377} and removes ids 326 to
                    // 376. The ranges are half-open.
                    for (int id = (levelRange = scriptBlockRanges[currentLevel + 1])[0]; id < levelRange[1]; id++) {
                        scriptVm.removeBlock(id);
                    }
                    clearStepStates();
                    clearQuests();
                    resetActors();
                    scriptVm.clearFrames();
                    mapCells = null;
                    tileFrames = null;
                    collisionGrid = null;
                    carriedUnits = null;
                    carriedCount = 0;
                    // The caches, actors, script frames, map arrays and carriedUnits were dropped
                    // just above, before the collection is asked for.
                    System.gc();
                }
                loadProgress = 0;
                sprites[54].activate(86);
                sprites[53].activate(84);
                clearBackground();
                SpriteSheet.bindPainter(canvas);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(languageIndex >= 0 ? languageIndex : 0, ViewMetrics.halfWidth, 5, 1);
                markNeededSheets(1);
                loadProgressMax = 0;
                loadProgressMax = pendingSheetCount;
                // Once the reload screen is drawn, the looping menu music (track 4) starts.
                playTrack(4, true);
                break;
            default:
                break;
        }
        // mode is assigned only after the switch, so case 23 can still read the state being left
        // (the mode != 6 test). Moving this line up would break that check.
        mode = state;
        stateTicks = -1;
    }

	private static int bufferIndex;
	private static int lastViewX;
	private static int anchorX;
	private static int bufferWrapWidth;
	private static int upgradePoints = 0;
	static int attackLevel;
	static int defenseLevel;
	static int thirdUpgradeLevel;
	private static boolean ignoreInput;
	private static int[] rowA;
	private static int[] rowB;
	private static int[] rowC;
	private static int[] palette;
	private static int tileFrameCount;
	private static int hintLastViewX;
	private static int hintLastViewY;
	public static int shotsHit;
	public static int unlockedExtras;
	private static int pendingExtraNotices;
	private static int ticksSinceNotice;

	/**
	 * Runs one tick of the current state. Exceptions are dropped so a failing tick does not stop
	 * the loop. In play states scene 4 runs first with the display in mode 1.
	 */
	private static synchronized void runStateMachine() {
		try {
			GameEngine.pendingRun = false;
			GameEngine.stateRuns++;
			GameEngine.stateTicks++;
			if (isMenuState()) {
				GameEngine.soundPlayer.setMode(1);
				playTrack(4, true);
				GameEngine.soundPlayer.setMode(0);
			}
			switch (GameEngine.mode) {
				case 0: {
					GameEngine.backBuffer = TextRenderer.createBuffer(GameEngine.backBufferWidth, GameEngine.backBufferHeight);
					GameEngine.bufferWrapWidth = GameEngine.backBufferWidth;
					GameEngine.bufferWrapHeight = GameEngine.backBufferHeight;
					GameEngine.canvas = GameEngine.backBuffer.getGraphics();
					// tileIds and sprites must each hold at least 80 entries.
					for (int i = 0; i < 80; i++) {
						GameEngine.sprites[i] = new SpriteSheet(GameEngine.tileIds[i]);
					}
					// little-endian 32-bit values
					byte[] angleBytes = RecordReader.readRecord(74);
					// quarterWaveTable has 91 entries, so record 74 must hold at least 364 bytes. For
					// example, bytes 01 02 00 00 give 513.
					int entry = 0;
					int offset = 0;
					while (entry < GameEngine.quarterWaveTable.length) {
						GameEngine.quarterWaveTable[entry] = angleBytes[offset] & 0xFF | (angleBytes[offset + 1] & 0xFF) << 8 | (angleBytes[offset + 2] & 0xFF) << 16
								| (angleBytes[offset + 3] & 0xFF) << 24;
						entry++;
						offset += 4;
					}
					TextRenderer.setHeader(Assets.load("/hdr"));
					GameEngine.labelText = new RenderTarget("");
					byte[] fontPng = RecordReader.readRecord(76);
					byte[] fontMetrics = RecordReader.readRecord(75);
					// titleFont starts as the normal font and is replaced by the second font
					// set below.
					GameEngine.titleFont = GameEngine.normalFont = TextRenderer.createFont(TextRenderer.createImage(fontPng, fontPng.length), fontMetrics);
					TextRenderer.setFont(GameEngine.normalFont);
					GameEngine.disabledFont = GameEngine.tintedFont = TextRenderer.createFont(buildBitmap(fontPng, RecordReader.readRecord(77)));
					GameEngine.fontHighlight = TextRenderer.createFont(buildBitmap(fontPng, RecordReader.readRecord(78)));
					byte[] secondFontPng = RecordReader.readRecord(80);
					byte[] secondFontMetrics = RecordReader.readRecord(79);
					TextRenderer.setFont(GameEngine.titleFont = TextRenderer.createFont(TextRenderer.createImage(secondFontPng, secondFontPng.length), secondFontMetrics));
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
					GameEngine.audioFlags |= 2;
					syncRecordStore(0, false);
					GameEngine.languageIndex = TextRenderer.validLanguage(GameEngine.languageIndex);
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
				// One loading step per tick, chosen by loadProgress. The increment sits inside the
				// try, so a step that throws is retried on the next tick. Steps 4 up to
				// loadProgressMax-1 each release one widget. At loadProgressMax the state moves to 3.
				case 5: {
					System.gc();
					try {
						if (GameEngine.loadProgress == 0) {
							TextRenderer.setLanguage(GameEngine.languageIndex);
							TextRenderer.loadMenuBank(8);
						}
						else if (GameEngine.loadProgress == 1) {
							GameEngine.soundPlayer.attachTo(GameEngine.instance);
						}
						else if (GameEngine.loadProgress != 2) {
							if (GameEngine.loadProgress == 3) {
								(GameEngine.scriptVm = new ActionScriptVm()).setHandler(SoundData.scriptHandler);
								GameEngine.scriptVm.clearBlocks();
								GameEngine.scriptVm.clearFrames();
								GameEngine.scriptVm.resetRegisters();
							}
							else if (GameEngine.loadProgress < GameEngine.loadProgressMax) {
								loadNextSheet();
							}
							else if (GameEngine.loadProgress == GameEngine.loadProgressMax) {
								syncRecordStore(0, true);
								setState(3);
							}
						}
						GameEngine.loadProgress++;
					}
					catch (Exception ex) {
					}
					System.gc();
					return;
				}
				case 6: {
					if (isReleased(8912992)) {
						setMusicOn(isReleased(32));
						resetInput(0);
						setState(23);
					}
					return;
				}
				case 7: {
					TextRenderer.setFont(GameEngine.titleFont);
					int lineHeight = TextRenderer.getLineHeight() + 4;
					if (isHeld(4112)) {
						if (GameEngine.extraInfoShown) {
							return;
						}
						resetInput(0);
						handleCommand(GameEngine.menuItemIds[GameEngine.menuStackKinds[GameEngine.menuIndex]][GameEngine.menuStackCursors[GameEngine.menuIndex]]);
					}
					else if (isReleased(33283)) {
						if (GameEngine.extraInfoShown || GameEngine.menuStackKinds[GameEngine.menuIndex] == 2 && GameEngine.clearedStages <= 1) {
							return;
						}
						// lineHeight is the font value plus 4, so with viewWidth 176 and
						// lineHeight 20, 8 entries fit.
						int visibleItems = MenuArea.height / lineHeight;
						int count = GameEngine.menuItemIds[GameEngine.menuStackKinds[GameEngine.menuIndex]].length;
						int dir = isReleased(513) ? -1 : 1;
						// Moving up from the first entry of a list longer than the window sets the
						// cursor to count, so the modulo below lands on the last entry, with the
						// window scrolled to the end. For example, count 18 and 8 visible give
						// skip 10 and cursor 17.
						if (count > visibleItems && GameEngine.menuStackCursors[GameEngine.menuIndex] == 0 && dir < 0) {
							GameEngine.menuSkip = count - visibleItems;
							GameEngine.menuStackCursors[GameEngine.menuIndex] = count;
						}
						// Adding count keeps the left side non-negative, so Java's % stays in
						// 0..count-1. For example, cursor 0, dir -1, count 6 gives 5.
						GameEngine.menuStackCursors[GameEngine.menuIndex] = (dir + GameEngine.menuStackCursors[GameEngine.menuIndex] + count) % count;
						// skip entries that are hidden or not available
						for (short itemId = GameEngine.menuItemIds[GameEngine.menuStackKinds[GameEngine.menuIndex]][GameEngine.menuStackCursors[GameEngine.menuIndex]]; itemId < 0 || itemId == 279 && !GameEngine.moreGamesView.isAvailable()
								|| itemId == 281 && GameEngine.savedLevel == -1 || itemId == 319 && GameEngine.clearedStages <= 0 || GameEngine.menuStackKinds[GameEngine.menuIndex] == 2 && isChapterNotCleared(itemId - 321); itemId = GameEngine.menuItemIds[GameEngine.menuStackKinds[GameEngine.menuIndex]][GameEngine.menuStackCursors[GameEngine.menuIndex]]) {
							GameEngine.menuStackCursors[GameEngine.menuIndex] = (dir + GameEngine.menuStackCursors[GameEngine.menuIndex] + count) % count;
						}
						if (GameEngine.menuStackCursors[GameEngine.menuIndex] >= count && dir < 0) {
							GameEngine.menuSkip = GameEngine.menuStackCursors[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.menuStackCursors[GameEngine.menuIndex] >= visibleItems && dir > 0) {
							GameEngine.menuSkip = GameEngine.menuStackCursors[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.menuStackCursors[GameEngine.menuIndex] < GameEngine.menuSkip) {
							GameEngine.menuSkip = GameEngine.menuStackCursors[GameEngine.menuIndex];
						}
						resetInput(0);
					}
					else if (isReleased(8912992)) {
						// Two bindings per menu kind, picked by whether input 8912960 was
						// released. 297 acts on the highlighted entry, other positive values are
						// run as commands, and anything else does nothing.
						short binding = GameEngine.menuSoftKeyCommands[(GameEngine.menuStackKinds[GameEngine.menuIndex] << 1) + (isReleased(8912960) ? 1 : 0)];
						resetInput(0);
						if (binding == 297) {
							handleCommand(GameEngine.menuItemIds[GameEngine.menuStackKinds[GameEngine.menuIndex]][GameEngine.menuStackCursors[GameEngine.menuIndex]]);
						}
						else if (binding > 0) {
							handleCommand(binding);
						}
					}
					GameEngine.menuArrowFrame = ++GameEngine.menuArrowFrame % GameEngine.sprites[2].getStepCount(0);
					resetInput(0);
					return;
				}
				case 8: {
					// Pressing 4144 along with the wider set restarts from stage 0. Any other key
					// in that set returns to the menu.
					if (isPressed(8917104)) {
						if (isPressed(4144)) {
							resetQuickSlot();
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
						GameEngine.soundPlayer.reset();
						// stageTable holds nine shorts per level, and entry 3 is the stage
						// entered. For example, level 2 reads index 21.
						enterStep(GameEngine.stageTable[GameEngine.currentLevel * 9 + 3], false);
					}
					scrollList();
					return;
				}
				case 11: {
					try {
						// stateTicks is raised at the start of every call, so each branch here runs
						// on its own tick.
						if (GameEngine.stateTicks == 0) {
							// Integer.MIN_VALUE in currentStep marks that no level is loaded yet
							// (set in state 23). Only a loaded level is released and saved.
							if (GameEngine.currentStep != Integer.MIN_VALUE) {
								saveStepActors(false);
								syncSaveBlock(true);
							}
							GameEngine.currentStep = GameEngine.nextStep;
							clearStepData();
							GameEngine.loadProgress = 5;
							return;
						}
						if (GameEngine.stateTicks == 1) {
							for (int i = 0; i < 80; i++) {
								SpriteSheet sprite;
								if ((sprite = GameEngine.sprites[i]) != null) {
									sprite.dropImages();
								}
							}
							System.gc();
							try {
								RecordReader mapReader = new RecordReader(GameEngine.stepMapRecord);
								GameEngine.tilesetSheet = GameEngine.tilesetSheets[mapReader.read()];
								// The tile count is an unsigned byte, so 0..255 shorts follow.
								GameEngine.tileFrames = new short[GameEngine.tileFrameCount = mapReader.read() & 0xFF];
								for (int j = 0; j < GameEngine.tileFrameCount; j++) {
									GameEngine.tileFrames[j] = mapReader.readShort();
								}
								GameEngine.tilesPerRow = mapReader.read() & 0xFF;
								GameEngine.mapTilesHigh = mapReader.read() & 0xFF;
								GameEngine.mapTileCount = GameEngine.tilesPerRow * GameEngine.mapTilesHigh;
								// Tiles are 32 pixels square. For example, 20 tiles per row gives
								// a map 640 pixels wide.
								GameEngine.mapPixelWidth = GameEngine.tilesPerRow << 5;
								GameEngine.mapPixelHeight = GameEngine.mapTilesHigh << 5;
								GameEngine.maxViewX = GameEngine.mapPixelWidth - Screen.viewWidth;
								GameEngine.maxViewY = GameEngine.mapPixelHeight - Screen.viewHeight;
								// Map data holds two bytes per tile.
								GameEngine.mapCells = Assets.load(mapReader, GameEngine.mapTileCount << 1, new byte[GameEngine.mapTileCount << 1]);
								// The collision grid has 4 cells per tile on each axis, which
								// makes them 8-pixel cells. For example, a 20x15 tile map gives an
								// 80x60 grid of 4800 bytes.
								GameEngine.gridWidth = GameEngine.tilesPerRow << 2;
								GameEngine.gridHeight = GameEngine.mapTilesHigh << 2;
								clearBytes(GameEngine.collisionGrid = new byte[GameEngine.gridWidth * GameEngine.gridHeight]);
								mapReader.close();
							}
							catch (Exception ex) {
							}
							GameEngine.loadProgress = 10;
							return;
						}
						if (GameEngine.stateTicks == 2) {
							try {
								boolean playerCreated = false;
								RecordReader actorReader = new RecordReader(GameEngine.stepActorRecord);
								SaveStream cacheStream = new SaveStream();
								// The cached state is restored only when entering play (pendingMode
								// 13) and a cache exists for this step.
								boolean restoreState = GameEngine.pendingMode == 13 && GameEngine.stepActorStates[GameEngine.currentStep] != null;
								if (restoreState) {
									cacheStream.setBuffer(GameEngine.stepActorStates[GameEngine.currentStep]);
								}
								GameEngine.numberedActorCount = 0;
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
												GameEngine.entryX = actor.posX;
												GameEngine.entryY = GameEngine.player.posY;
												GameEngine.entryFacing = GameEngine.player.byteStats[0];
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
											if (cellLeft > GameEngine.gridWidth) {
												cellLeft = GameEngine.gridWidth;
											}
											if (cellRight > GameEngine.gridWidth) {
												cellRight = GameEngine.gridWidth;
											}
											if (cellTop < 0) {
												cellTop = 0;
											}
											if (cellBottom < 0) {
												cellBottom = 0;
											}
											if (cellTop > GameEngine.gridHeight) {
												cellTop = GameEngine.gridHeight;
											}
											if (cellBottom > GameEngine.gridHeight) {
												cellBottom = GameEngine.gridHeight;
											}
											// cell starts at the top-left one. rowSkip jumps from the
											// end of one filled row to the start of the next. For
											// example, stride 80, cellLeft 2, cellRight 5 fills 3 cells and
											// then skips 77.
											int cell = cellTop * GameEngine.gridWidth + cellLeft;
											int rowSkip = GameEngine.gridWidth + cellLeft - cellRight;
											while (cellTop < cellBottom) {
												int column = cellLeft;
												while (column < cellRight) {
													GameEngine.collisionGrid[cell] = cellValue;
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
											// A positive event id found by lookupQuestValue replaces
											// the frame read from the record.
											if (eventId > 0 && (found = lookupQuestValue(5, eventId)) != Integer.MIN_VALUE) {
												scriptFrame = found;
											}
											// Script 0 is not spawned again when restoring a step
											// whose cached length is nonzero. Script 1 always
											// spawns, and other ids are read and dropped.
											if (scriptId == 0) {
												if (restoreState && GameEngine.savedMidStep[GameEngine.currentStep] != 0) {
													continue;
												}
												GameEngine.scriptVm.spawnFrame(scriptFrame, args, argCount);
												continue;
											}
											if (scriptId == 1) {
												GameEngine.scriptVm.spawnFrame(scriptFrame, args, argCount);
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
											// regionBounds holds 32 ints, so at most eight
											// regions fit.
											int slot = GameEngine.regionCount << 2;
											GameEngine.regionBounds[slot++] = left - Screen.viewWidth;
											GameEngine.regionBounds[slot++] = top - Screen.viewHeight;
											GameEngine.regionBounds[slot++] = right;
											GameEngine.regionBounds[slot] = bottom;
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
												actor.actorId = ++GameEngine.numberedActorCount;
												if (restoreState) {
													actor.load(cacheStream);
												}
											}
											// Records the index of the first actor not of the
											// listed types. firstUpdatedActor, checked next, also
											// counts types 7 and 52. The update loop in state 13
											// starts there.
											if (GameEngine.firstInteractiveActor == 0 && recordType != 3 && recordType != 15 && recordType != 7 && recordType != 50 && recordType != 52
													&& recordType != 14 && recordType != 53) {
												GameEngine.firstInteractiveActor = GameEngine.actorCount - 1;
											}
											if (GameEngine.firstUpdatedActor == 0 && recordType != 3 && recordType != 15 && recordType != 50 && recordType != 14 && recordType != 53) {
												GameEngine.firstUpdatedActor = GameEngine.actorCount - 1;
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
								// entryUnitIds[0] if that is positive. Setting entryUnitIds[0] to -1 then uses
								// that target up.
								if (!playerCreated) {
									if (GameEngine.entryUnitIds[0] > 0) {
										Sprite entryUnit;
										if ((entryUnit = findUnitById(GameEngine.entryUnitIds[0])) != null) {
											GameEngine.entryX = entryUnit.posX;
											GameEngine.entryY = entryUnit.posY;
											GameEngine.entryFacing = entryUnit.byteStats[0];
											GameEngine.player.setPosition(GameEngine.entryX, GameEngine.entryY, GameEngine.entryFacing);
										}
										GameEngine.entryUnitIds[0] = -1;
									}
									else {
										GameEngine.player.setPosition(GameEngine.entryX, GameEngine.entryY, GameEngine.entryFacing);
									}
								}
								else {
									GameEngine.player.setPosition(GameEngine.entryX, GameEngine.entryY, GameEngine.entryFacing);
								}
								for (int j = 0; j < GameEngine.carriedCount; j++) {
									if (GameEngine.carriedUnits[j] != null) {
										Sprite carried;
										// Carried-over type 9 actors are placed at the unit in
										// entryUnitIds[1] or entryUnitIds[2], chosen by stats[2]. They fall
										// back to the player's position.
										if ((carried = GameEngine.carriedUnits[j]).kind == 9) {
											int flagSlot = (carried.byteStats[2] == 0) ? 1 : 2;
											Sprite anchor;
											if ((anchor = findUnitById(GameEngine.entryUnitIds[flagSlot])) != null) {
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
								GameEngine.carriedUnits = null;
								GameEngine.carriedCount = 0;
								GameEngine.forceRedraw = true;
							}
							catch (Exception ex) {
							}
							markNeededSheets(2);
							GameEngine.loadProgress = 15;
							return;
						}
						if (GameEngine.stateTicks < 3 + GameEngine.pendingSheetCount) {
							loadNextSheet();
							// loadProgress serves as a percentage: 5, 10, 15, then 15..95 across
							// widgets, then 100. For example, with 4 widgets and stateTicks 5 it is
							// 15+80*2/4 = 55. With no widgets this branch is never entered, so the
							// division cannot run.
							GameEngine.loadProgress = 15 + 80 * (GameEngine.stateTicks - 3) / GameEngine.pendingSheetCount;
							return;
						}
						if (GameEngine.stateTicks == 3 + GameEngine.pendingSheetCount) {
							for (int j = 0; j < GameEngine.actorCount; j++) {
								GameEngine.objects[j].applyPendingState();
							}
							GameEngine.hintKeyMask = 0;
							dropHint(-1);
							// A play load adds the player, target and hover sprites after all
							// level actors. Other loads only center the view.
							if (GameEngine.pendingMode == 13) {
								addActor(GameEngine.player);
								addActor(GameEngine.targetMarker = newActor(201));
								addActor(GameEngine.hoverSprite = newActor(202));
								updateCamera(true);
								GameEngine.bannerHeight = 0;
								GameEngine.fadeTarget = 0;
								closeOverlay(9);
								if (GameEngine.currentStep != Integer.MIN_VALUE) {
									syncSaveBlock(false);
								}
								if (GameEngine.chapterReplay == 0) {
									syncRecordStore(1, true);
								}
								else {
									syncSaveBlock(true);
								}
								syncRecordStore(0, true);
								GameEngine.scriptVm.runFrames();
								clearGoalPoint();
								computeGoalPath();
							}
							else {
								centerOn(Screen.screenWidth / 2, Screen.screenHeight / 2);
							}
							GameEngine.loadProgress = 100;
							GameEngine.inCutscene = false;
							return;
						}
						if (GameEngine.stateTicks == 4 + GameEngine.pendingSheetCount) {
							beginTransition(false, GameEngine.pendingMode);
						}
						return;
					}
					catch (Exception ex) {
						return;
					}
				}
				case 12: {
					GameEngine.player.setPosition(GameEngine.entryX, GameEngine.entryY, GameEngine.entryFacing);
					beginTransition(false, 13);
					return;
				}
				case 13: {
					GameEngine.hintTicks++;
					// tutorial steps, one bit each
					steps: for (int i = 0; i < 23; i++) {
						int bit;
						if (isHintPending(bit = 1 << i)) {
							switch (bit) {
								case 2:
									if (GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 2) {
										startHint(2, 583, 0);
										if ((GameEngine.hintUnit = GameEngine.currentTarget) == null) {
											dropHint(bit);
											break steps;
										}
										(GameEngine.hintMarker = newActor(5)).spriteIndex = 62;
										GameEngine.hintMarker.setMode(1);
										GameEngine.hintMarker.posX = GameEngine.hintUnit.posX;
										GameEngine.hintMarker.posY = GameEngine.hintUnit.posY;
										GameEngine.hintMarker.facing = 2;
										addActor(GameEngine.hintMarker);
									}
									break;
								case 4:
									if (GameEngine.player.state == 6 && GameEngine.player.intStats[2] == 18) {
										startHint(4, 584, 0);
									}
									break;
								case 32:
									if (GameEngine.playMode == 1 && GameEngine.player.byteStats[2] <= 62) {
										startHint(32, 587, 0);
									}
									break;
								case 64:
									if (GameEngine.playMode == 0 && GameEngine.player.byteStats[2] <= 62 && GameEngine.quickSlot == 0) {
										startHint(64, 589, 0);
									}
									break;
								case 128:
									if (GameEngine.playMode == 1 && GameEngine.player.byteStats[2] <= 62 && GameEngine.quickSlot == 1) {
										startHint(128, 590, 0);
									}
									break;
								case 256:
									if (!GameEngine.journalSummaryOnly && GameEngine.playMode == 1 && GameEngine.player.byteStats[2] <= 62 && GameEngine.resourceCounts[3] > 0) {
										startHint(256, 591, 0);
									}
									break;
								case 1024:
									if (GameEngine.playMode == 3 && GameEngine.resourceCounts[1] > 0 && GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 12) {
										startHint(1024, 593, 0);
									}
									break;
								case 2048:
									if (GameEngine.playMode == 1 && GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 12) {
										startHint(2048, 594, 0);
									}
									break;
								case 4096:
									if (GameEngine.quickSlot == 2) {
										startHint(4096, 595, 0);
									}
									break;
								case 65536:
									if (GameEngine.playMode == 0) {
										startHint(65536, 599, 0);
									}
									break;
								case 524288:
									if (GameEngine.playMode == 0 && GameEngine.upgradePoints >= 100) {
										startHint(524288, 602, 0);
									}
									break;
								default:
									break;
							}
						}
						else if ((GameEngine.activeHints & bit) != 0) {
							switch (bit) {
								case 1:
									GameEngine.hintArrowMask = 0;
									if (GameEngine.goalTrigger != Integer.MIN_VALUE && GameEngine.goalX >= 0 && GameEngine.goalY >= 0) {
										int sector;
										// angleSector gives a sector 0..7. evenSector is that sector
										// rounded down to even. An odd sector also sets the next
										// even one, wrapping 8 to 0. For example, sector 3 gives
										// evenSector 2 and nextSector 4, and sector 7 gives evenSector 6 and nextSector 0.
										int evenSector = (sector = angleSector(GameEngine.goalX - GameEngine.player.posX, GameEngine.goalY - GameEngine.player.posY)) / 2 << 1;
										int nextSector = -1;
										if ((sector & 1) != 0) {
											nextSector = (sector + 1) % 8;
										}
										// Minus binds tighter than &, so the index is (5 - dir/2)
										// & 3. For example, evenSector 2 gives (5-1)&3 = 0 and nextSector 4
										// gives (5-2)&3 = 3.
										GameEngine.hintArrowMask |= Sprite.DIRECTION_KEYS[5 - (evenSector >> 1) & 3];
										if (nextSector != -1) {
											GameEngine.hintArrowMask |= Sprite.DIRECTION_KEYS[5 - (nextSector >> 1) & 3];
										}
									}
									continue;
								case 2:
									if (isHeld(4112) && GameEngine.currentTarget == GameEngine.hintUnit) {
										finishHint(2);
									}
									continue;
								case 4:
									if (GameEngine.player.state == 6 && GameEngine.player.intStats[2] == 18) {
										if (GameEngine.hintText != null) {
											showPage(GameEngine.hintText, 1, Integer.MIN_VALUE, 0);
											GameEngine.afterTextFlag = 0;
											GameEngine.heldMask = 0;
											GameEngine.hintText = null;
										}
										if (GameEngine.currentTarget != null && GameEngine.aimHits == GameEngine.currentTarget.shortStats[4]) {
											finishHint(4);
										}
									}
									continue;
								case 8:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintStep = 8;
												addHintKeys(197116);
												GameEngine.hintHoldTicks = 0;
											}
											continue;
										case 8:
											if (GameEngine.currentTarget == null) {
												dropHint(bit);
											}
											else if (GameEngine.player.state == 6) {
												finishHint(bit);
											}
											if (isHeld(4112)) {
												if (GameEngine.hintHoldTicks < 10) {
													GameEngine.hintHoldTicks++;
												}
												continue;
											}
											GameEngine.hintHoldTicks = 0;
											continue;
										default:
											continue;
									}
								case 16:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintStep = 8;
												addHintKeys(2088956);
												GameEngine.hintTicks = 0;
											}
											continue;
										case 8:
											if (GameEngine.hintUnit != null) {
												int dx = GameEngine.hintUnit.posX - GameEngine.currentTarget.posX;
												int dy = GameEngine.hintUnit.posY - GameEngine.currentTarget.posY;
												// Completes when within 30 pixels, compared squared.
												// For example, dx 20 and dy 20 give 800.
												if (dx * dx + dy * dy < 900) {
													finishHint(bit);
												}
												continue;
											}
											finishHint(bit);
											continue;
										default:
											continue;
									}
								case 32:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showPage(GameEngine.hintText, 1, Integer.MIN_VALUE, 0);
												GameEngine.hintStep = 2;
												addHintKeys(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isShieldUp()) {
												RenderTarget text = TextRenderer.getText(588, GameEngine.hintText);
												GameEngine.hintText = text;
												showPage(text, 1, Integer.MIN_VALUE, 0);
												finishHint(32);
												continue;
											}
											if (GameEngine.playMode == 1 && GameEngine.quickSlot == 4) {
												if (isPressed(-131073)) {
													showPage(GameEngine.hintText, 1, Integer.MIN_VALUE, 0);
												}
												continue;
											}
											dropHint(32);
											continue;
										default:
											continue;
									}
								case 64:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showPage(GameEngine.hintText, 1, Integer.MIN_VALUE, 0);
												GameEngine.hintStep = 2;
												addHintKeys(198140);
											}
											continue;
										case 2:
											if (GameEngine.quickSlot != 0) {
												dropHint(64);
												continue;
											}
											if (isPressed(131072)) {
												finishHint(64);
												continue;
											}
											if (isPressed(-131073)) {
												showPage(GameEngine.hintText, 1, Integer.MIN_VALUE, 0);
											}
											continue;
										default:
											continue;
									}
								case 128:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showPage(GameEngine.hintText, 1, Integer.MIN_VALUE, 0);
												GameEngine.hintStep = 2;
												addHintKeys(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isBuilding()) {
												finishHint(128);
												continue;
											}
											if (GameEngine.quickSlot != 1) {
												dropHint(128);
												continue;
											}
											if (isPressed(-131073)) {
												showText(GameEngine.hintText);
											}
											continue;
										default:
											continue;
									}
								case 256:
									if (GameEngine.hintText != null) {
										showText(GameEngine.hintText);
										GameEngine.hintText = null;
									}
									finishHint(256);
									continue;
								case 1024:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintStep = 8;
												spawnWaypoint();
												addHintKeys(1032190);
											}
											continue;
										case 8:
											if (isPressed(43535)) {
												finishHint(bit);
											}
											continue;
										default:
											continue;
									}
								case 2048:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintStep = 8;
												addHintKeys(2097150);
												(GameEngine.hintMarker = newActor(5)).spriteIndex = 62;
												GameEngine.hintMarker.setMode(0);
												GameEngine.hintMarker.posX = GameEngine.player.posX;
												GameEngine.hintMarker.posY = GameEngine.player.posY;
												GameEngine.hintMarker.facing = 2;
												addActor(GameEngine.hintMarker);
											}
											continue;
										case 8:
											if (isPressed(128)) {
												GameEngine.hintTicks = 0;
												removeActor(GameEngine.hintMarker);
												GameEngine.hintStep = 9;
											}
											continue;
										case 9:
											// hintTicks rises once per tick in this state, so
											// this waits 10 ticks.
											if (GameEngine.hintTicks >= 10) {
												finishHint(bit);
											}
											continue;
										default:
											continue;
									}
								case 4096:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintStep = 2;
												addHintKeys(198140);
											}
											continue;
										case 2:
											if (GameEngine.playMode != 3 && GameEngine.playMode != 4) {
												if (GameEngine.quickSlot != 2) {
													dropHint(4096);
													continue;
												}
												if (isPressed(-131073)) {
													showText(GameEngine.hintText);
												}
												continue;
											}
											GameEngine.hintStep = 3;
											continue;
										case 3:
											if (isPressed(43535)) {
												finishHint(4096);
											}
											continue;
										default:
											continue;
									}
								case 8192:
									switch (GameEngine.hintStep) {
										case 1:
											addHintKeys(2097150);
											GameEngine.hintStep = 5;
											GameEngine.hintLastViewX = GameEngine.viewLeft;
											GameEngine.hintLastViewY = GameEngine.viewTop;
											centerOn(GameEngine.hintUnit.posX, GameEngine.hintUnit.posY);
											continue;
										case 4:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintText = null;
											}
											if ((GameEngine.overlayFlags & 2) == 0) {
												GameEngine.hintStep = 11;
												followActor(GameEngine.player, 0, 0);
												finishHint(bit);
											}
											continue;
										case 5:
											// wait until the view stops scrolling
											if (GameEngine.viewLeft == GameEngine.hintLastViewX && GameEngine.viewTop == GameEngine.hintLastViewY) {
												GameEngine.hintStep = 10;
												GameEngine.hintTicks = 0;
											}
											GameEngine.hintLastViewX = GameEngine.viewLeft;
											GameEngine.hintLastViewY = GameEngine.viewTop;
											continue;
										case 10:
											// Holds for 6 ticks after scrolling stops.
											if (GameEngine.hintTicks >= 6) {
												GameEngine.hintStep = 4;
											}
											continue;
										default:
											continue;
									}
								case 16384:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintText = null;
												addHintKeys(2097150);
											}
											if ((GameEngine.overlayFlags & 2) == 0) {
												GameEngine.hintStep = 5;
												GameEngine.hintLastViewX = GameEngine.viewLeft;
												GameEngine.hintLastViewY = GameEngine.viewTop;
												centerOn(GameEngine.hintUnit.posX, GameEngine.hintUnit.posY);
											}
											continue;
										case 5:
											if (GameEngine.viewLeft == GameEngine.hintLastViewX && GameEngine.viewTop == GameEngine.hintLastViewY) {
												GameEngine.hintStep = 10;
												GameEngine.hintTicks = 0;
											}
											GameEngine.hintLastViewX = GameEngine.viewLeft;
											GameEngine.hintLastViewY = GameEngine.viewTop;
											continue;
										case 10:
											if (GameEngine.hintTicks >= 6) {
												followActor(GameEngine.player, 0, 0);
												finishHint(bit);
											}
											continue;
										default:
											continue;
									}
								case 65536:
									switch (GameEngine.hintStep) {
										case 1:
											if (GameEngine.hintText != null) {
												showText(GameEngine.hintText);
												GameEngine.hintStep = 2;
												addHintKeys(197118);
											}
											break;
										case 2:
											if (isPressed(32)) {
												finishHint(bit);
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
							// the same tick, so a hintStep it sets to 2 is checked here at
							// once.
							switch (GameEngine.hintStep) {
								case 1:
									if (GameEngine.hintText != null) {
										showText(GameEngine.hintText);
										GameEngine.hintStep = 2;
										addHintKeys(2097150);
									}
									break;
								case 2:
									if (isPressed(32)) {
										GameEngine.hintStep = 7;
									}
									break;
								case 7:
									if ((GameEngine.overlayFlags & 0x10) == 0) {
										finishHint(bit);
									}
									break;
								default:
									break;
							}
						}
					}
					// downedAllyCount is cleared before the object updates and checked right after them.
					GameEngine.downedAllyCount = 0;
					// Actors before firstUpdatedActor are not updated here.
					for (int i = GameEngine.firstUpdatedActor; i < GameEngine.actorCount; i++) {
						GameEngine.objects[i].updateTick();
					}
					if (GameEngine.downedAllyCount > 0) {
						if (Sprite.cannotRevive()) {
							showAction(318, 1, 289, 1, 2);
						}
						else if (GameEngine.resourceCounts[5] < GameEngine.downedAllyCount) {
							showAction(318, 1, 289, 1, 2);
						}
					}
					GameEngine.scriptVm.runFrames();
					stepCamera();
					updateView();
					processInput();
					switch (GameEngine.playMode) {
						case 0:
							if (ownsAbility(0) && GameEngine.player.byteStats[2] <= 31 && GameEngine.player.byteStats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								handleSlot(0, 1, 3);
								break;
							}
							handleSlot(0, 2, 3);
							if (ownsAbility(2) && GameEngine.resourceCounts[0] > 0) {
								handleSlot(2, 1, 2);
							}
							break;
						case 1:
						case 2:
							if (ownsAbility(0) && GameEngine.player.byteStats[2] <= 31 && GameEngine.player.byteStats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								handleSlot(0, 1, 3);
							}
							else {
								handleSlot(0, 2, 3);
								if (!GameEngine.player.isBuilding() && !GameEngine.player.isShieldUp()) {
									if (ownsAbility(1) && GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 33 && GameEngine.resourceCounts[4] > 0) {
										handleSlot(1, 1, 2);
									}
									else if (ownsAbility(4) && (GameEngine.player.intStats[10] & 0x4000) != 0) {
										handleSlot(4, 1, 2);
									}
								}
							}
							// Modes 2 and 4 end after 10 ticks of playModeTicks. If the earlier mode
							// was 1, input is cancelled instead.
							if (GameEngine.playMode == 2 && GameEngine.playModeTicks >= 10) {
								if (GameEngine.requestedPlayMode == 1) {
									restartMode();
									break;
								}
								setPlayMode(0);
							}
							break;
						case 4:
							if (GameEngine.playModeTicks >= 10) {
								if (GameEngine.requestedPlayMode == 1) {
									restartMode();
									break;
								}
								setPlayMode(GameEngine.requestedPlayMode);
							}
							break;
						default:
							break;
					}
					GameEngine.playModeTicks++;
					for (int slot = 0; slot < 3; slot++) {
						if (GameEngine.questIds[slot] != -1 && GameEngine.questStates[slot] == 1) {
							int id = GameEngine.questIds[slot];
							int kind = GameEngine.questKinds[slot];
							int[] conditions = GameEngine.questConditions[slot];
							boolean met = true;
							switch (kind) {
								case 1:
									// conditions holds groups of four ints: tag, id, required, current.
									// Only tag-4 groups are tested. Once every condition holds,
									// questDoneDelays is set to 10 and counts down one per tick, so
									// the slot reaches state 2 ten ticks later.
									if (GameEngine.questDoneDelays[slot] <= 0) {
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
											GameEngine.questDoneDelays[slot] = 10;
										}
										break;
									}
									GameEngine.questDoneDelays[slot]--;
									if (GameEngine.questDoneDelays[slot] <= 0) {
										setQuestState(slot, id, 2);
									}
									break;
								case 4:
									if (GameEngine.questDoneDelays[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4 && conditions[k + 3] != 1) {
												met = false;
												break;
											}
										}
										if (met) {
											GameEngine.questDoneDelays[slot] = 10;
										}
										break;
									}
									GameEngine.questDoneDelays[slot]--;
									if (GameEngine.questDoneDelays[slot] <= 0) {
										setQuestState(slot, id, 2);
									}
									break;
								case 7:
									if (GameEngine.questDoneDelays[slot] <= 0) {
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
											GameEngine.questDoneDelays[slot] = 10;
										}
										break;
									}
									GameEngine.questDoneDelays[slot]--;
									if (GameEngine.questDoneDelays[slot] <= 0) {
										setQuestState(slot, id, 2);
									}
									break;
								case 8:
									if (GameEngine.questDoneDelays[slot] <= 0) {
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
														if (GameEngine.thirdUpgradeLevel < requiredLevel) {
															met = false;
														}
														break;
													default:
														break;
												}
											}
										}
										if (met) {
											GameEngine.questDoneDelays[slot] = 10;
										}
										break;
									}
									GameEngine.questDoneDelays[slot]--;
									if (GameEngine.questDoneDelays[slot] <= 0) {
										setQuestState(slot, id, 2);
									}
									break;
								case 13:
									if (GameEngine.questDoneDelays[slot] <= 0) {
										for (int k = 0; k < conditions.length; k += 4) {
											if (conditions[k] == 4 && conditions[k + 3] != 1) {
												met = false;
												break;
											}
										}
										if (met) {
											GameEngine.questDoneDelays[slot] = 10;
										}
										break;
									}
									GameEngine.questDoneDelays[slot]--;
									if (GameEngine.questDoneDelays[slot] <= 0) {
										setQuestState(slot, id, 2);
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
										setQuestState(slot, id, 2);
									}
									break;
								case 17:
									if (GameEngine.questDoneDelays[slot] <= 0) {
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
											GameEngine.questDoneDelays[slot] = 10;
										}
										break;
									}
									GameEngine.questDoneDelays[slot]--;
									if (GameEngine.questDoneDelays[slot] <= 0) {
										setQuestState(slot, id, 2);
									}
									break;
								case 18:
									if (GameEngine.questDoneDelays[slot] <= 0) {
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
											GameEngine.questDoneDelays[slot] = 10;
										}
										break;
									}
									GameEngine.questDoneDelays[slot]--;
									if (GameEngine.questDoneDelays[slot] <= 0) {
										setQuestState(slot, id, 2);
									}
									break;
								default:
									break;
							}
						}
					}
					GameEngine.playTicks++;
					GameEngine.ticksSinceNotice++;
					// At most one message is shown per tick. The text ids are 545+bit and 563+bit,
					// so bit 3 uses 548 and 566. Since ticksSinceNotice resets after each message, bits
					// above 6 wait until more than 10 ticks have passed.
					if (GameEngine.pendingExtraNotices != 0) {
						int bit = 0;
						while (bit < 18) {
							// shortly after a message only the first seven entries may show
							if (GameEngine.ticksSinceNotice <= 10 && bit > 6 || (GameEngine.pendingExtraNotices & 1 << bit) == 0) {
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
							GameEngine.pendingExtraNotices &= ~(1 << bit);
							GameEngine.ticksSinceNotice = 0;
							break;
						}
					}
					advancePlayTime();
					return;
				}
				case 14: {
					stepCamera();
					updateView();
					processInput();
					advancePlayTime();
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
							GameEngine.optionsCursor = 0;
						}
						resetInput(0);
						setState(16);
					}
					return;
				}
				case 19: {
					if (GameEngine.moreGamesView.isRunning()) {
						GameEngine.moreGamesView.step();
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
					handlePagedTextKeys();
					return;
				}
				case 22: {
					// The timer is clamped at 0, so a large frameDelta cannot make it negative.
					if ((GameEngine.splashTimer = Math.max(GameEngine.splashTimer - GameEngine.frameDelta, 0)) == 0 || isReleased(4144)) {
						GameEngine.scriptVm.clearBlocks();
						GameEngine.scriptVm.clearFrames();
						GameEngine.scriptVm.resetRegisters();
						SDKMIDlet.a();
						resetInput(0);
					}
					scrollList();
					return;
				}
				// One widget is released per tick. A throwing release skips the increment and
				// repeats. On reaching loadProgressMax the menu opens with no level marked loaded.
				case 23: {
					if (GameEngine.moreGamesView == null) {
						openMoreGames();
					}
					try {
						loadNextSheet();
						GameEngine.loadProgress++;
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					if (GameEngine.loadProgress == GameEngine.loadProgressMax) {
						GameEngine.loadProgress = GameEngine.loadProgressMax;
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
					handlePagedTextKeys();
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
					advancePlayTime();
					if (GameEngine.transitionKind == 1) {
						if (++GameEngine.transitionStep > 10) {
							if (GameEngine.transitionTarget != 13) {
								GameEngine.transitionKind = 0;
							}
							setState(GameEngine.transitionTarget);
						}
						return;
					}
					if (GameEngine.transitionKind == 2 && --GameEngine.transitionStep <= 0) {
						GameEngine.transitionKind = 0;
						if (GameEngine.transitionTarget == 13) {
							openOverlay(2);
						}
						setState(GameEngine.transitionTarget);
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
				GameEngine.optionsCursor = 0;
				setState(7);
			}
			handleOptionsInput();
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


/*
 * render reads the static state. Besides the draw-order arrays it changes only tickComplete,
 * hintAnimFrame, penX, penY, visibleRows, journalRowHeight and lineStarts.
 */
    private static int offsetX;
    private static int offsetY;
    private static short[] lineStarts;
    private static int topSpeaker;
    private static int topPanelPage;
    private static short[] topPanelLines;
    private static int activeTextRegion;
    private static int textBoxKind;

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
            // advancePlayTime selects what is painted, and states without a case draw nothing.
            switch (mode) {
            // States 1 to 3 only copy backBuffer to the top-left corner.
            case 2:
            case 3:
            case 1:
                out.drawImageAt(backBuffer, 0, 0, 0);
                break;

            case 23:
            case 5:
                // States 5 and 23 draw the progress bar only while loadProgress is positive; state 11
                // always draws it.
                if (loadProgress > 0) {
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
                drawOptionsScreen(out);
                break;

            case 26:
            case 14:
            case 13:
                if (!forceRedraw) {
                    // backBuffer is drawn as a wrap-around buffer split at (offsetX, offsetY).
                    // The part from the split to bufferWrapWidth x bufferWrapHeight lands at the screen's
                    // top-left, and the part before the split is placed after it. With bufferWrapWidth
                    // 240 and offsetX 100, columns 100..239 go to x 0..139 and columns 0..99 go to
                    // x 140..239. Pieces of zero width or height are skipped.
                    if (bufferWrapWidth - offsetX != 0) {
                        if (bufferWrapHeight - offsetY != 0) {
                            out.drawImage(backBuffer, offsetX, offsetY, bufferWrapWidth - offsetX, bufferWrapHeight - offsetY, 0, 0, 0, 20);
                        }

                        if (offsetY != 0) {
                            out.drawImage(backBuffer, offsetX, 0, bufferWrapWidth - offsetX, offsetY, 0, 0, bufferWrapHeight - offsetY, 20);
                        }
                    }

                    if (offsetX != 0) {
                        if (bufferWrapHeight - offsetY != 0) {
                            out.drawImage(backBuffer, 0, offsetY, offsetX, bufferWrapHeight - offsetY, 0, bufferWrapWidth - offsetX, 0, 20);
                        }

                        if (offsetY != 0) {
                            out.drawImage(backBuffer, 0, 0, offsetX, offsetY, 0, bufferWrapWidth - offsetX, bufferWrapHeight - offsetY, 20);
                        }
                    }

                    out.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

                    int listCount = 0;
                    int overlayCount = 0;
                    // Layer 0 is drawn at once, in object order and before everything else. Layer
                    // 1 is collected for depth sorting and layer 2 as overlays; any other layer is
                    // not drawn here. actorCount must stay within 320, the size of drawOrder,
                    // drawKeys and overlayOrder.
                    for (short objIndex = 0; objIndex < actorCount; objIndex++) {
                        Sprite sprite = objects[objIndex];
                        int layer = sprite.drawLayer;
                        if (layer == 0) {
                            // Layer-0 sprites of type 3 or 15 are never drawn by this pass.
                            if (sprite.kind == 3 || sprite.kind == 15) {
                                continue;
                            }

                            // Bounds are read as {left, top, right, bottom} in world coordinates.
                            // The sprite is kept when that box overlaps the view from (viewLeft,
                            // viewTop) to (viewLeft + Screen.screenWidth, viewTop + Screen.screenHeight), edges
                            // included.
                            int[] bounds = sprite.getDrawBox();
                            if (viewLeft + Screen.screenWidth >= bounds[0] && viewLeft <= bounds[2] && viewTop + Screen.screenHeight >= bounds[1]
                                    && viewTop <= bounds[3]) {
                                sprite.render(out);
                            }
                        } else if (layer != 1) {
                            if (layer == 2) {
                                overlayOrder[overlayCount++] = objIndex;
                            }
                        } else {
                            int[] bounds = sprite.getDrawBox();
                            // A layer-1 sprite of type 0 is always sorted in, even off screen or
                            // when getDrawBox returns null. Other types need non-null bounds that
                            // overlap the view.
                            if (sprite.kind == 0
                                    || (bounds != null && viewLeft + Screen.screenWidth >= bounds[0] && viewLeft <= bounds[2]
                                            && viewTop + Screen.screenHeight >= bounds[1] && viewTop <= bounds[3])) {
                                // Sort key: y in the high half, x in the low half.
                                drawKeys[objIndex] = (sprite.posY & 65535) << 16 | sprite.posX & 65535;
                                drawOrder[listCount++] = objIndex;
                            }
                        }
                    }

                    // drawKeys is indexed by object index, not by list position. With nothing
                    // collected, the call gets -1 as its upper bound.
                    quickSort(0, listCount - 1);
                    // The player highlight is drawn later only if the player passed the cull above
                    // and was drawn this frame.
                    boolean playerDrawn = false;

                    for (int i = 0; i < listCount; i++) {
                        Sprite sprite = objects[drawOrder[i]];
                        sprite.render(out);
                        if (!sprite.equals(player)) continue;
                        playerDrawn = true;
                    }

                    // Overlay sprites of type 13 are held back here and drawn after the extra
                    // overlay pass, so they end up above it.
                    for (int i = 0; i < overlayCount; i++) {
                        Sprite sprite = objects[overlayOrder[i]];
                        if (sprite.kind != 13) {
                            sprite.render(out);
                        }
                    }

                    // In game modes 1 and 2, type-12 sprites without flag 16 get a second, overlay
                    // pass after all sorted sprites, so no later sprite in the sort covers that
                    // part.
                    if (playMode == 1 || playMode == 2) {
                        for (int i = 0; i < listCount; i++) {
                            Sprite sprite = objects[drawOrder[i]];
                            if (sprite.kind == 12 && (sprite.flags & 16) == 0) {
                                sprite.drawHealthBar(out);
                            }
                        }
                    }

                    for (int i = 0; i < overlayCount; i++) {
                        Sprite sprite = objects[overlayOrder[i]];
                        if (sprite.kind == 13) {
                            sprite.render(out);
                        }
                    }

                    // Drawn after all sprites and overlays so the highlight sits on top. It is
                    // skipped while dirty is set.
                    if (playerDrawn && !inCutscene) {
                        player.drawPlayerHealthBar(out);
                    }

                    // One hint is drawn per set bit of activeHints, bits 0 to 22 only; higher bits
                    // are ignored. The frames of sprites[62] come in two rows: 0..4 normal, and
                    // 5..9 for a key held outside a menu.
                    if (activeHints != 0) {

                        SpriteSheet arrowSprite = sprites[62];
                        int bit;
                        int arrow;
                        int secondArrow;
                        int pressedIndex;
                        int evenSector;
                        int nextSector;

                        for (int i = 0; i < 23; i++) {
                            bit = 1 << i;
                            if ((activeHints & bit) == 0) {
                                continue;
                            }

                            switch (bit) {
                                case 4096:
                                case 128:
                                case 64:
                                case 32: {
                                    // These four bits share one effect, which is drawn only with
                                    // hintStep 2 in state 13.
                                    if (hintStep != 2 || mode != 13) {
                                        break;
                                    }

                                    SpriteSheet effectSprite = sprites[2];
                                    effectSprite.drawAnimation(4, hintAnimFrame, 14, Frame.bottom - 35, 0);

                                    // hintAnimFrame is one counter shared by every looping effect in
                                    // this method. It advances once per drawn effect, so two
                                    // active effects in a frame step it twice.
                                    if (++hintAnimFrame >= effectSprite.getStepCount(4)) {
                                        hintAnimFrame = 0;
                                    }

                                    break;
                                }
                                case 1:
                                    // Each direction key present in hintArrowMask gets an arrow, offset
                                    // from the player by the pair hintArrowOffsets[2 * key], hintArrowOffsets[2 *
                                    // key + 1].
                                    for (int key = 0, keyCount = Sprite.DIRECTION_KEYS.length; key < keyCount; key++) {

                                        if ((hintArrowMask & Sprite.DIRECTION_KEYS[key]) != 0) {
                                            pressedIndex = key;
                                            if (!inPauseMenu && isHeld(Sprite.DIRECTION_KEYS[key])) {
                                                pressedIndex += 5;
                                            }

                                            arrowSprite.drawFrame(pressedIndex,
                                                    player.posX - viewLeft + hintArrowOffsets[key << 1],
                                                    player.posY - viewTop + hintArrowOffsets[(key << 1) + 1],
                                                    0);
                                        }
                                    }

                                    break;
                                case 8: {
                                    pressedIndex = 4;
                                    if (!inPauseMenu && isHeld(4112)) {
                                        pressedIndex = 9;
                                    }

                                    final int drawX = player.posX - viewLeft;
                                    final int drawY = player.posY - viewTop;

                                    arrowSprite.drawFrame(pressedIndex, drawX, drawY, 0);

                                    out.setColor(16711680);
                                    // The bar width scales with pulse using integer division:
                                    // pulse 10 gives 19 px and pulse 5 gives 9 px.
                                    out.fillRect(drawX - 9, drawY + 9, 19 * hintHoldTicks / 10, 3);
                                    break;
                                }
                                case 65536:
                                case 524288:
                                case 1048576:
                                case 2097152: {
                                    if (hintStep != 7) {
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
                                    effectSprite.drawAnimation(4, hintAnimFrame, 22 + pressedIndex * 34, 18,
                                            0);

                                    if (++hintAnimFrame >= effectSprite.getStepCount(4)) {
                                        hintAnimFrame = 0;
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
                                    pressedIndex = (angleSector(player.intStats[4] - currentTarget.posX,
                                            player.intStats[5] - currentTarget.posY) + 4)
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
                                    if (!inPauseMenu && isHeld(Sprite.DIRECTION_KEYS[arrow])) {
                                        arrowSprite.drawFrame(5 + arrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[arrow] * 35,
                                                currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[arrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(arrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[arrow] * 35,
                                                currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[arrow] * 35, 0);
                                    }

                                    if (nextSector == -1) {
                                        break;
                                    }
                                    secondArrow = 5 - (nextSector >> 1) & 3;
                                    if (!inPauseMenu && isHeld(Sprite.DIRECTION_KEYS[arrow])) {
                                        arrowSprite.drawFrame(5 + secondArrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[secondArrow] * 35,
                                                currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[secondArrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(secondArrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[secondArrow] * 35,
                                                currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[secondArrow] * 35, 0);
                                    }

                                    break;
                                case 16:
                                    if (player.state != 6 || player.intStats[2] != 11) {
                                        break;
                                    }

                                    // Same arrows as the case above, but here the vector runs from
                                    // hintUnit to the cursor, the reverse of the one used
                                    // there.
                                    pressedIndex = (angleSector(currentTarget.posX - hintUnit.posX,
                                            currentTarget.posY - hintUnit.posY) + 4)
                                            % 8;

                                    evenSector = pressedIndex / 2 << 1;
                                    nextSector = -1;
                                    if ((pressedIndex & 1) != 0) {
                                        nextSector = (pressedIndex + 1) % 8;
                                    }

                                    out.setColor(16777215);

                                    arrow = 5 - (evenSector >> 1) & 3;
                                    if (!inPauseMenu && isHeld(Sprite.DIRECTION_KEYS[arrow])) {
                                        arrowSprite.drawFrame(5 + arrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[arrow] * 35,
                                                currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[arrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(arrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[arrow] * 35,
                                                currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[arrow] * 35, 0);
                                    }

                                    if (nextSector == -1) {
                                        break;
                                    }
                                    secondArrow = 5 - (nextSector >> 1) & 3;
                                    if (!inPauseMenu && isHeld(Sprite.DIRECTION_KEYS[arrow])) {
                                        arrowSprite.drawFrame(5 + secondArrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[secondArrow] * 35,currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[secondArrow] * 35, 0);
                                    } else {
                                        arrowSprite.drawFrame(secondArrow, currentTarget.posX - viewLeft + Sprite.DIRECTION_STEP_X[secondArrow] * 35, currentTarget.posY - viewTop + Sprite.DIRECTION_STEP_Y[secondArrow] * 35, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    if (mode != 7 && mode != 16) {
                        int panelBits = overlayFlags;
                        int panel = 0;
                        // The 22 px strip at Screen.barY is cleared before any panel draws.
                        out.setColor(0);
                        out.fillRect(0, Screen.barY, Screen.screenWidth, 22);

                        // Each set bit of overlayFlags selects one overlay panel, lowest bit first.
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
                                    // 64, before drawCurve: a pivot x of 10 becomes 640.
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
                                        if (topBarHeight > 0) {
                                            out.setColor(0);
                                            out.fillRect(0, 0, Screen.screenWidth, topBarHeight);
                                            uiSprite.drawFrame(4, Screen.screenWidth >> 1, topBarHeight, 0);
                                        }
                                        if (bannerHeight == 0 && detailText != null && detailActions != 0) {
                                            hintLines = TextRenderer.wrapText(detailActionLabel, Screen.screenWidth * 3 / 4);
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
                                        // States 1, 2 and 4 use the even frame 2 * quickSlot,
                                        // and state 3 uses the odd frame after it; quickSlot 2
                                        // gives 4 or 5. Any other state leaves Integer.MIN_VALUE,
                                        // and no frame is drawn.
                                        switch (quickSlotState) {
                                            case 1:
                                            case 2:
                                            case 4:
                                                menuFrame = quickSlot << 1;
                                                break;
                                            case 3:
                                                menuFrame = (quickSlot << 1) + 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (menuFrame != Integer.MIN_VALUE) {
                                            SpriteSheet menuSprite = sprites[13];
                                            SpriteSheet.bindPainter(out);
                                            menuSprite.drawFrame(menuFrame, quickSlotX, Frame.bottom, 0);
                                        }
                                        if (!inCutscene) {
                                            drawSoftKeyIcons(out, 0, 1);
                                        }
                                        // With bit 0x800 set and hintStep 9, the detail text
                                        // blinks: it shows only when hintTicks % 2 is
                                        // positive.
                                        if (detailText != null && ((activeHints & 0x800) == 0 || hintStep != 9 || hintTicks % 2 > 0)) {
                                            TextRenderer.setFont(normalFont);
                                            // The detail text is raised by the height of the
                                            // wrapped hint, less 2 px: two lines of 12 px lift it
                                            // by 22.
                                            int textOffset = hintLines[0] * TextRenderer.getLineHeight() - 2;
                                            TextRenderer.setFont(titleFont);
                                            TextRenderer.drawText(detailText, Screen.messageX, Screen.messageY - textOffset, 33);
                                            if (detailActions != 0) {
                                                TextRenderer.setFont(normalFont);
                                                TextRenderer.drawLines(detailActionLabel, hintLines, 1, hintLines[0], Screen.hintX, Screen.hintY, 33);
                                            }
                                        }
                                        // 0x390000 is bits 16, 19, 20 and 21, the same four bits
                                        // as the effect group above. Here the shared hintAnimFrame
                                        // wraps at 6.
                                        if ((activeHints & 0x390000) != 0 && hintStep == 2) {
                                            sprites[2].drawAnimation(7, hintAnimFrame, 14, Screen.screenHeight - 14, 0);
                                            if (++hintAnimFrame >= 6) {
                                                hintAnimFrame = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    TextRenderer.setFont(titleFont);
                                    int rowHeight = TextRenderer.getLineHeight() + 4;
                                    drawTitledPanel(out, 293, 4, 3);
                                    int rowY = 60;
                                    for (int option = 0; option < pauseMenuIds.length; option++) {
                                        if (selectedOption == option) {
                                            // The highlight starts rowHeight / 8 above the row: a
                                            // 16 px row is shaded from 2 px higher.
                                            drawTintedBar(out, -1435340174, 0, rowY - (rowHeight >> 3), Screen.screenWidth, rowHeight);
                                        }
                                        TextRenderer.setFont(selectedOption == option ? titleFont : normalFont);
                                        drawTextId(pauseMenuIds[option], MenuColumn.centerX, rowY, 1);
                                        rowY += rowHeight;
                                    }
                                    break;
                                }
                                case 5:
                                    drawHelpPanel(out);
                                    break;
                                case 1: {
                                    SpriteSheet uiSprite = sprites[2];
                                    if (activeTextRegion == 1) {
                                        drawTintedBar(out, -1610612736, 0, DialogLayout.boxY, DialogLayout.boxWidth, DialogLayout.boxHeight);
                                        uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.boxY + DialogLayout.boxHeight, 0);
                                        uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.boxY, 0);
                                        int titleLineHeight = 0;
                                        int titleLines = 0;
                                        if (boxTitleId != Integer.MIN_VALUE) {
                                            titleLineHeight = TextRenderer.getLineHeight();
                                            TextRenderer.setFont(titleFont);
                                            titleLines = drawWrappedText(boxTitleId, Screen.screenWidth >> 1, DialogLayout.boxY + 3, Screen.screenWidth, 1);
                                            uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.boxY + TextRenderer.getLineHeight() * titleLines, 0);
                                        }
                                        TextRenderer.setFont(normalFont);
                                        short lineCount = lineStarts[0];
                                        // Paging over wrapped lines. With 11 lines, boxPageLines 4 and
                                        // boxPage 2, shown is 3 and drawing starts at entry 9,
                                        // since entry 0 holds the line count. The text is centred
                                        // in the height left under the title.
                                        int shown = Math.min(boxPageLines, lineCount - boxPage * boxPageLines);
                                        int textX = Screen.screenWidth >> 1;
                                        int textY = DialogLayout.boxY + titleLineHeight * titleLines
                                                + (DialogLayout.boxHeight - titleLineHeight * titleLines - shown * TextRenderer.getLineHeight() >> 1);
                                        TextRenderer.drawLines(textBuffer, lineStarts, 1 + boxPage * boxPageLines, shown, textX, textY, 1);
                                        TextRenderer.setFont(normalFont);
                                        // On the last page (boxPage >= boxPageCount - 1) with
                                        // textBoxKind 1, the side icons switch from 10 to the pair 4
                                        // and 5.
                                        if (textBoxKind == 1 && boxPage >= boxPageCount - 1) {
                                            drawSoftKeyIcons(out, 4, 5);
                                            break;
                                        }
                                        drawSoftKeyIcons(out, 10, -1);
                                        break;
                                    }
                                    // Two-panel layout. activeTextRegion decides which panel gets the
                                    // extra shade and when it is drawn. A shade drawn before a
                                    // panel's text leaves the text on top; a shade drawn after
                                    // covers it. With 0 the top text stays clear and the bottom
                                    // text is shaded; with 2 it is the reverse.
                                    drawTintedBar(out, -1879048192, 0, 0, Screen.screenWidth, DialogLayout.panelHeight);
                                    if (activeTextRegion == 0) {
                                        drawTintedBar(out, 1342177280, 0, 0, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    short topLines = 0;
                                    if (topPanelLines != null) {
                                        topLines = topPanelLines[0];
                                    }
                                    int topIcon = speakerPortraitFrame(topSpeaker);
                                    if (topLines > 0) {
                                        int shown = Math.min(topPanelPageLines, topLines - topPanelPage * topPanelPageLines);
                                        TextRenderer.setFont(titleFont);
                                        int titleHeight = TextRenderer.getLineHeight();
                                        int areaHeight = DialogLayout.panelHeight - titleHeight - 10;
                                        TextRenderer.setFont(normalFont);
                                        int textY = titleHeight + 5 + (areaHeight - shown * TextRenderer.getLineHeight() >> 1);
                                        // The text moves right by 52 px to make room when the top
                                        // slot has an icon; speakerPortraitFrame returns Integer.MIN_VALUE when
                                        // there is none.
                                        TextRenderer.drawLines(topPanelText, topPanelLines, 1 + topPanelPage * topPanelPageLines, shown,
                                                2 + (topIcon == Integer.MIN_VALUE ? 0 : 52), textY, 4);
                                    }
                                    if (activeTextRegion == 2) {
                                        drawTintedBar(out, 1342177280, 0, 0, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.panelHeight, 0);
                                    TextRenderer.setFont(titleFont);
                                    int topTextId = speakerNameId(topSpeaker);
                                    int topTitleLines = 1;
                                    // A negative text id means no title, and one title line is
                                    // assumed for the edge drawn below.
                                    if (topTextId >= 0) {
                                        topTitleLines = drawWrappedText(topTextId, Screen.screenWidth - 4, 2, Screen.screenWidth - 5, 8);
                                    }
                                    uiSprite.drawFrame(4, Screen.screenWidth, 2 + TextRenderer.getLineHeight() * topTitleLines, 0);
                                    if (topIcon != Integer.MIN_VALUE) {
                                        uiSprite.drawFrameAnchored(topIcon, 0, DialogLayout.topIconY, 32);
                                    }
                                    int bottomIcon = speakerPortraitFrame(bottomSpeaker);
                                    drawTintedBar(out, -1879048192, 0, DialogLayout.bottomPanelY, Screen.screenWidth, DialogLayout.panelHeight);
                                    if (activeTextRegion == 2) {
                                        drawTintedBar(out, 1342177280, 0, DialogLayout.bottomPanelY, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    short bottomLines = 0;
                                    if (bottomPanelLines != null) {
                                        bottomLines = bottomPanelLines[0];
                                    }
                                    if (bottomLines > 0) {
                                        int shown = Math.min(bottomPanelPageLines, bottomLines - bottomPanelPage * bottomPanelPageLines);
                                        TextRenderer.setFont(titleFont);
                                        int titleHeight = TextRenderer.getLineHeight();
                                        TextRenderer.setFont(normalFont);
                                        int areaHeight = DialogLayout.panelHeight - titleHeight - 10;
                                        int textY = DialogLayout.bottomPanelY + titleHeight + 5 + (areaHeight - shown * TextRenderer.getLineHeight() >> 1);
                                        TextRenderer.drawLines(bottomPanelText, bottomPanelLines, 1 + bottomPanelPage * bottomPanelPageLines, shown, 2, textY, 4);
                                    }
                                    if (activeTextRegion == 0) {
                                        drawTintedBar(out, 1342177280, 0, DialogLayout.bottomPanelY, Screen.screenWidth, DialogLayout.panelHeight);
                                    }
                                    uiSprite.drawFrame(4, Screen.screenWidth >> 1, DialogLayout.bottomPanelY, 0);
                                    TextRenderer.setFont(titleFont);
                                    int bottomTextId = speakerNameId(bottomSpeaker);
                                    int bottomTitleLines = 1;
                                    if (bottomTextId >= 0) {
                                        bottomTitleLines = drawWrappedText(bottomTextId, 2, DialogLayout.bottomPanelY + 2, Screen.screenWidth - 5, 4);
                                    }
                                    uiSprite.drawFrame(4, 0, DialogLayout.bottomPanelY + 2 + TextRenderer.getLineHeight() * bottomTitleLines, 0);
                                    if (bottomIcon != Integer.MIN_VALUE) {
                                        uiSprite.drawFrameAnchored(bottomIcon, DialogLayout.bottomIconX, DialogLayout.bottomPanelY + DialogLayout.bottomIconOffset, 34);
                                    }
                                    drawSoftKeyIcons(out, 10, -1);
                                    break;
                                }
                                case 6:
                                    drawTitledPanel(out, 276, -1, 3);
                                    drawOptionsList(out, Screen.screenWidth >> 1, 60);
                                    break;
                                case 4: {
                                    int innerWidth = Screen.screenWidth - 14;
                                    SpriteSheet frameSprite = sprites[15];
                                    SpriteSheet.bindPainter(out);
                                    int cornerHeight = frameSprite.getFrameHeight(2);
                                    int tabHeight = frameSprite.getFrameHeight(0);
                                    int innerHeight = Screen.screenHeight - 7 - tabHeight - (cornerHeight << 1);
                                    // With journalSummaryOnly, the tabs are not drawn and only the stats page
                                    // shows, using frame 33 instead of the selected tab's frame.
                                    if (!journalSummaryOnly) {
                                        frameSprite.drawFrame(journalTab, 4, cornerHeight + 18, 0);
                                        for (int tab = 0; tab < 5; tab++) {
                                            // tabMarkMask is a bit mask of visible tabs, and the
                                            // selected tab (journalTab) is raised by half a tab
                                            // height. Tab x is 17 + 34 * tab, so tabs 0..4 sit at
                                            // 17..153.
                                            if ((tabMarkMask & 1 << tab) != 0) {
                                                if (tab == journalTab) {
                                                    frameSprite.drawAnimation(1, tabMarkFrame, 17 + tab * 34, 18 - (tabHeight >> 1), 0);
                                                } else {
                                                    frameSprite.drawAnimation(1, tabMarkFrame, 17 + tab * 34, 18, 0);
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
                                    if (journalSummaryOnly) {
                                        drawSummary(out);
                                        break;
                                    }
                                    switch (journalTab) {
                                        case 0:
                                            drawSummary(out);
                                            break;
                                        case 1: {
                                            TextRenderer.setFont(titleFont);
                                            int right = Screen.screenWidth - 7;
                                            penX = Screen.screenWidth >> 1;
                                            penY = 18 + sprites[15].getFrameHeight(2) + 2;
                                            drawTextId(304 + journalTab, penX, penY, 1);
                                            int scrollbarX = right - sprites[15].getFrameWidth(13);
                                            int scrollbarY = penY + 13;
                                            int scrollbarBottom = ScreenMetrics.contentBottom;
                                            penY += 26;
                                            TextRenderer.setFont(tintedFont);
                                            journalRowHeight = 20;
                                            // Rows that fit the list area at 26 px each, capped at
                                            // itemListLength: 130 px of room gives 5 rows. Rows start at
                                            // the scroll offset journalFirstRow.
                                            if ((visibleRows = (ScreenMetrics.contentBottom - penY) / 26) >= itemListLength) {
                                                visibleRows = itemListLength;
                                            }
                                            if (journalRow < itemListLength) {
                                                for (int row = journalFirstRow; row < journalFirstRow + visibleRows; row++) {
                                                    TextRenderer.getText(itemNameIds[itemList[row]], textBuffer);
                                                    // The label reads count, "X ", then the item name,
                                                    // with 10 extra chars reserved for the number and
                                                    // separator. resourceCounts and itemNameIds are
                                                    // indexed alike.
                                                    RenderTarget label = new RenderTarget(textBuffer.length() + 10, 0);
                                                    label.append(resourceCounts[itemList[row]]);
                                                    label.append("X ");
                                                    label.append(textBuffer);
                                                    if (row == journalRow) {
                                                        out.setColor(1846318);
                                                        out.fillRect(7, penY - 3, right - 7, journalRowHeight - 3);
                                                        out.setColor(0);
                                                        out.drawRect(7, penY - 3, right - 7, journalRowHeight - 3);
                                                        drawTextRow(out, label, 17, penY, 17, right - 7 - 10, titleFont, 4);
                                                    } else {
                                                        drawTintedBar(out, 855638016, 4, penY - 3, right, journalRowHeight - 3);
                                                        TextRenderer.setFont(tintedFont);
                                                        // Unselected rows are clipped to a 13 px strip
                                                        // starting at x 17. The previous clip is saved and
                                                        // put back so later drawing is not cut.
                                                        int[] clip = new int[4];
                                                        clip[0] = out.getClipX();
                                                        clip[1] = out.getClipY();
                                                        clip[2] = out.getClipWidth();
                                                        clip[3] = out.getClipHeight();
                                                        out.setClip(17, penY, right - 24, 13);
                                                        TextRenderer.drawText(label, 17, penY, 4);
                                                        out.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                    }
                                                    penY += 26;
                                                }
                                            }
                                            if (visibleRows < journalRowCount) {
                                                drawArrows(out, scrollbarX, scrollbarY, scrollbarBottom);
                                            }
                                            TextRenderer.setFont(titleFont);
                                            // The use prompt appears only when the confirm dialog
                                            // is not shown and the selected item passes
                                            // canUseItem.
                                            if (!detailShown && canUseItem(itemList[journalRow])) {
                                                drawTextCentered(TextRenderer.getText(335, null).concat(TextRenderer.getText(629, null)), penX, ScreenMetrics.contentBottom + 3);
                                            }
                                            if (detailShown) {
                                                drawDetailPanel(out);
                                                break;
                                            }
                                            drawSoftKeyIcons(out, 2, 3);
                                            break;
                                        }
                                        case 2: {
                                            TextRenderer.setFont(titleFont);
                                            int right = Screen.screenWidth - 7;
                                            penX = Screen.screenWidth >> 1;
                                            penY = 18 + sprites[15].getFrameHeight(2) + 2;
                                            drawTextId(304 + journalTab, penX, penY, 1);
                                            penY += 26;
                                            TextRenderer.setFont(normalFont);
                                            journalRowHeight = 20;
                                            TextRenderer.setFont(tintedFont);
                                            journalRowHeight = 20;
                                            // Same row fit as the item list, but capped at
                                            // journalRowCount. Rows index recipes, and only
                                            // element 0 of a row, its text id, is read here.
                                            if ((visibleRows = (ScreenMetrics.contentBottom - penY) / 26) >= journalRowCount) {
                                                visibleRows = journalRowCount;
                                            }
                                            if (journalRow < journalRowCount) {
                                                for (int row = journalFirstRow; row < journalFirstRow + visibleRows; row++) {
                                                    TextRenderer.getText(recipes[row][0], textBuffer);
                                                    RenderTarget label = new RenderTarget(textBuffer.length(), 0);
                                                    label.append(textBuffer);
                                                    if (row == journalRow) {
                                                        out.setColor(1846318);
                                                        out.fillRect(7, penY - 3, right - 7, journalRowHeight - 3);
                                                        out.setColor(0);
                                                        out.drawRect(7, penY - 3, right - 7, journalRowHeight - 3);
                                                        drawTextRow(out, label, 17, penY, 17, right - 7 - 10, titleFont, 4);
                                                    } else {
                                                        drawTintedBar(out, 855638016, 4, penY - 3, right, journalRowHeight - 3);
                                                        TextRenderer.setFont(tintedFont);
                                                        TextRenderer.drawText(label, 17, penY, 4);
                                                    }
                                                    penY += 26;
                                                }
                                            }
                                            if (brewing) {
                                                SpriteSheet barSprite = sprites[15];
                                                SpriteSheet.bindPainter(out);
                                                int barOffset = barSprite.getFrameHeight(15);
                                                int barWidth = Screen.screenWidth - 56 - 4;
                                                out.setColor(1846318);
                                                out.fillRect(4, (Screen.screenHeight >> 1) - 50, right, 100);
                                                out.setColor(0);
                                                out.drawRect(4, (Screen.screenHeight >> 1) - 50, right, 100);
                                                barSprite.drawAnimation(0, brewAnimFrame, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - 12, 0);
                                                // The fill shrinks by barWidth / 29 for each count
                                                // above 7. On a 240 px screen barWidth is 180 and
                                                // the step is 6, so brewTimer 17 gives 120 px and
                                                // brewTimer 8 gives 174 px.
                                                int fill = barWidth - barWidth / 29 * (brewTimer - 7);
                                                if (brewTimer > 7) {
                                                    drawTextId(recipes[journalRow][0], Screen.screenWidth >> 1,
                                                            (Screen.screenHeight >> 1) - 25 + barOffset + 13, 1);
                                                    drawTextId(339, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - 25 + barOffset, 1);
                                                    out.setColor(0);
                                                    out.fillRect(28, (Screen.screenHeight >> 1) + barOffset + 13, Screen.screenWidth - 56, 7);
                                                    out.setColor(65280);
                                                    out.fillRect(30, (Screen.screenHeight >> 1) + barOffset + 13 + 2, fill, 3);
                                                } else {
                                                    // At 7 or below, the bar is replaced by a prompt
                                                    // that swaps fonts on each count, so it blinks.
                                                    if (brewTimer % 2 == 0) {
                                                        TextRenderer.setFont(titleFont);
                                                    } else {
                                                        TextRenderer.setFont(tintedFont);
                                                    }
                                                    drawTextId(recipes[journalRow][0], Screen.screenWidth >> 1,
                                                            (Screen.screenHeight >> 1) - 25 + barOffset + 13, 1);
                                                    drawTextId(340, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - 25 + barOffset + 26, 1);
                                                }
                                            }
                                            TextRenderer.setFont(titleFont);
                                            // The buy or status line and the icons appear only
                                            // after the countdown ends and no popup is shown. When
                                            // detailShown is set, the confirm dialog takes their
                                            // place.
                                            if (brewTimer <= 0 && !brewing) {
                                                if (detailShown) {
                                                    drawDetailPanel(out);
                                                    break;
                                                }
                                                if (canBrew) {
                                                    drawTextCentered(TextRenderer.getText(332, null).concat(TextRenderer.getText(629, null)), penX, ScreenMetrics.contentBottom + 3);
                                                } else {
                                                    drawTextId(331, penX, ScreenMetrics.contentBottom + 3, 3);
                                                }
                                                drawSoftKeyIcons(out, 2, 3);
                                                break;
                                            }
                                            if (detailShown) {
                                                drawDetailPanel(out);
                                                break;
                                            }
                                            drawSoftKeyIcons(out, -1, 3);
                                            break;
                                        }
                                        case 3:
                                            drawStatsPage(out);
                                            break;
                                        case 4:
                                            drawAbilitiesPage(out);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 7:
                                    drawTitledPanel(out, Integer.MIN_VALUE, 10, Integer.MIN_VALUE);
                                    drawTextId(292, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 1);
                                    break;
                                case 8:
                                    drawTitledPanel(out, 291, 4, 5);
                                    drawTextId(286, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 1);
                                    break;
                                case 9:
                                    if (bannerHeight > 0) {
                                        out.setColor(0);
                                        out.fillRect(0, 0, Screen.screenWidth, bannerHeight);
                                        out.fillRect(0, Screen.screenHeight - bannerHeight, Screen.screenWidth, bannerHeight);
                                    }
                                    break;
                                case 10:
                                    drawChapterResult(out);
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

                if (transitionKind != 0) {
                    // Each bar is Screen.screenHeight / 2 / 10 times transitionStep, with the integer
                    // division done first. A height of 320 gives 16 px per step, so transitionStep 5
                    // makes 80 px bars and 10 closes the whole screen. The bars are drawn last in
                    // this state, so they cover sprites and panels.
                    int barHeight = Screen.screenHeight / 2 / 10 * transitionStep;
                    // darkBorder picks between the two fill colours.
                    out.setColor(darkBorder ? -16777216 : -1);
                    out.fillRect(0, 0, Screen.screenWidth, barHeight);
                    out.fillRect(0, Screen.screenHeight - barHeight, Screen.screenWidth, barHeight);
                }
                break;
            case 19:
                if (!moreGamesView.isRunning()) {
                    break;
                }

                moreGamesView.draw(out);
                break;
            case 18:
                drawResetConfirm(out);
                break;
            case 22:
                clearScreen(out);
                drawListWithScroll(out);
                break;
            case 24:
                drawAboutScreen(out);
                break;
            case 6:
                clearScreen(out);
                TextRenderer.setFont(titleFont);
                drawTextId(290, Screen.screenWidth / 2, Screen.screenHeight / 2, 3);
                drawSoftKeyIcons(out, 4, 5);
                break;
            case 20:
                drawHelpPage(out);
                break;
            case 7: {
                TextRenderer.setFont(titleFont);
                int fontHeight = TextRenderer.getLineHeight();
                int rowHeight = fontHeight + 4;
                clearScreen(out);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(languageIndex >= 0 ? languageIndex : 0, ViewMetrics.halfWidth, 5, 1);
                TextRenderer.setFont(normalFont);
                short[] items = menuItemIds[menuStackKinds[menuIndex]];
                int panelWidth = Screen.screenWidth;
                TextRenderer.setFont(titleFont);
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
                    // moreGamesView.isAvailable(), 281 needs savedLevel other than -1, and 319 needs
                    // clearedStages above 0. shownCount counts every entry that passes;
                    // visibleCount counts only those at or after menuSkip.
                    if (id >= 0 && (id != 279 || moreGamesView.isAvailable()) && (id != 281 || savedLevel != -1)
                            && (id != 319 || clearedStages > 0)) {
                        shownCount++;
                        if (k >= skip) {
                            visibleIds[visibleCount] = id;
                            // The original index is kept because menuStackCursors and the unlockedExtras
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
                drawTextId(menuTitleIds[menuStackKinds[menuIndex]], centerX, 80 + (20 - fontHeight >> 1), 1);
                rowY += 20;
                TextRenderer.setFont(normalFont);
                rowY += 9;
                // Scroll arrows show when more entries pass the filter than fit, except in list
                // kind 2 until clearedStages exceeds 1. shownCount here includes entries before
                // menuSkip.
                if (shownCount > maxRows && (menuStackKinds[menuIndex] != 2 || clearedStages > 1)) {
                    uiSprite.drawAnimation(0, menuArrowFrame, Screen.screenWidth >> 1, 109, 0);
                }
                rowY += 6;
                for (int row = 0; row < rows; row++) {
                    int id = visibleIds[row];
                    TextRenderer.getText(id, labelText);
                    // List kind 3 shows a check mark per entry from the unlockedExtras bit at its
                    // index, and unchecked unselected rows are shaded.
                    if (menuStackKinds[menuIndex] == 3) {
                        SpriteSheet checkSprite = sprites[61];
                        SpriteSheet.bindPainter(out);
                        int checkWidth = checkSprite.getFrameWidth(1);
                        int checkHeight = checkSprite.getFrameHeight(1);
                        if (visibleSlots[row] == menuStackCursors[menuIndex]) {
                            TextRenderer.setFont(titleFont);
                            int textWidth = TextRenderer.getTextWidth(TextRenderer.getText(id, labelText));
                            // Text wider than three quarters of the screen is capped. Capped rows
                            // are drawn clipped rather than centred through drawTextId.
                            if (textWidth > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                            drawTintedBar(out, -1435340174, 0, rowY - 2, Screen.screenWidth, rowHeight + 2);
                            if ((unlockedExtras & 1 << visibleSlots[row]) != 0) {
                                checkSprite.drawFrame(2, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            } else {
                                checkSprite.drawFrame(1, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            }
                            drawTextRow(out, TextRenderer.getText(id, textBuffer), (Screen.screenWidth >> 1) - (textWidth >> 1), rowY,
                                    (Screen.screenWidth >> 1) - (textWidth >> 1), Screen.screenWidth - 30, titleFont, 4);
                        } else {
                            TextRenderer.setFont(normalFont);
                            int textWidth = TextRenderer.getTextWidth(TextRenderer.getText(id, labelText));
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
                                drawTextId(id, centerX, rowY, 1);
                            }
                            if ((unlockedExtras & 1 << visibleSlots[row]) != 0) {
                                checkSprite.drawFrame(2, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            } else {
                                checkSprite.drawFrame(1, (Screen.screenWidth >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                                drawTintedBar(out, -2113929216, 0, rowY - (TextRenderer.getLineHeight() >> 3), panelWidth, rowHeight);
                            }
                        }
                    } else if (visibleSlots[row] == menuStackCursors[menuIndex]) {
                        TextRenderer.setFont(titleFont);
                        TextRenderer.getText(id, labelText);
                        drawTintedBar(out, -1435340174, centerX - (Screen.screenWidth >> 1), rowY - 2, Screen.screenWidth, rowHeight + 2);
                        drawTextRow(out, TextRenderer.getText(id, textBuffer), centerX, rowY, 10, Screen.screenWidth - 10, titleFont, 1);
                    } else {
                        if (id == 279) {
                            TextRenderer.setFont(fontHighlight);
                        } else {
                            TextRenderer.setFont(normalFont);
                        }
                        drawTextId(id, centerX, rowY, 1);
                        // Kind 2 holds ids 321..327, so this checks indexes 0..6.
                        if (menuStackKinds[menuIndex] == 2 && isChapterNotCleared(id - 321)) {
                            drawTintedBar(out, -2113929216, 0, rowY - 2, panelWidth, rowHeight);
                        }
                    }
                    rowY += rowHeight;
                }
                rowY += 2;
                if (shownCount > maxRows && (menuStackKinds[menuIndex] != 2 || clearedStages > 1)) {
                    SpriteSheet.bindPainter(out);
                    uiSprite.drawAnimation(1, menuArrowFrame, Screen.screenWidth >> 1, rowY, 0);
                }
                // The side icons come from menuSoftKeyIcons at 2 * kind: kinds 0..2 give 4 and 5, and
                // kind 3 gives 2 and 3.
                short firstIcon = menuSoftKeyIcons[menuStackKinds[menuIndex] << 1];
                if (menuStackKinds[menuIndex] == 3 && isExtraLocked(menuStackCursors[menuIndex]) || extraInfoShown) {
                    drawSoftKeyIcons(out, -1, 3);
                } else {
                    drawSoftKeyIcons(out, firstIcon, firstIcon + 1);
                }
                if (extraInfoShown) {
                    TextRenderer.setFont(titleFont);
                    int titleHeight = TextRenderer.getLineHeight();
                    int textWidth = Screen.screenWidth - 20;
                    int boxHeight = (Screen.screenHeight >> 1) - 20;
                    penX = Screen.screenWidth >> 1;
                    penY = 80;
                    out.setColor(0);
                    out.fillRect(0, penY + 20 - 4, Screen.screenWidth, boxHeight);
                    SpriteSheet edge = sprites[2];
                    edge.drawFrame(4, Screen.screenWidth >> 1, penY + 20 - 4, 1);
                    edge.drawFrame(4, Screen.screenWidth >> 1, penY + 20 - 4 + boxHeight, 1);
                    penY += titleHeight + 10;
                    drawTextId(menuItemIds[menuStackKinds[menuIndex]][menuStackCursors[menuIndex]], 10, penY, 4);
                    TextRenderer.setFont(normalFont);
                    int bodyHeight = TextRenderer.getLineHeight();
                    penY += bodyHeight + 10;
                    // The body text is id 563 plus the cursor position. Wrapping it overwrites
                    // lineStarts, which panel 1 also pages through.
                    TextRenderer.getText(563 + menuStackCursors[menuIndex], textBuffer);
                    lineStarts = TextRenderer.wrapText(textBuffer, textWidth - 40);
                    TextRenderer.drawLines(textBuffer, lineStarts, 1, lineStarts[0], 20, penY, 0);
                    drawSoftKeyIcons(out, -1, 3);
                }
                break;
            }
            case 9:
                clearScreen(out);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(languageIndex >= 0 ? languageIndex : 0, ViewMetrics.halfWidth, 5, 1);
                TextRenderer.setFont(normalFont);

                // This parses as (height - lineHeight) >> 1: 320 - 12 puts the row at 154.
                int y = Screen.screenHeight - TextRenderer.getLineHeight() >> 1;
                drawTintedBar(out, -1442840576, 0, y - 20, Screen.screenWidth, 40);

                SpriteSheet panelSprite = sprites[2];
                panelSprite.drawFrame(4, Screen.screenWidth >> 1, y - 20, 1);
                panelSprite.drawFrame(4, Screen.screenWidth >> 1, y + 20, 1);

                drawTextId(286, Screen.screenWidth >> 1, y, 3);
                drawSoftKeyIcons(out, 4, 5);
                break;
            case 10:
                clearScreen(out);
                drawListWithScroll(out);
                break;
            case 8:
                clearScreen(out);
                TextRenderer.setFont(normalFont);
                drawWrappedText(275, Screen.screenWidth / 2, Screen.screenHeight / 2, Screen.screenWidth - 4, 3);
                drawSoftKeyIcons(out, 4, 5);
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
    private static int cameraGoalX = 0;
    private static int cameraGoalY = 0;

    /**
     * Serialises the session in a fixed order that readState must mirror field for field; adding,
     * removing or reordering a write here breaks every existing save unless readState changes the
     * same way.
     */
    private static void writeState(SaveStream stream) {
        // Stored as one byte, so this tile value must fit in -128..127 to read back unchanged into
        // savedStepId.
        stream.writeByte(levelSteps[currentLevel][currentStep * 3]);
        stream.writeInt(finishedHints);
        stream.writeInt(requestedHints);
        stream.writeInt(activeHints);
        transferQuests(stream, true);
        transferResultStats(stream, true);
        transferJournalEntries(stream, true);
        transferUpgrades(stream, true);
        stream.writeInt(goalTrigger);
        stream.writeBytes(resourceCounts, resourceCounts.length);
        stream.writeInt(ownedAbilities);

        for(int index = 0; index < 3; ++index) {
            stream.writeInt(equippedAbilities[index]);
        }

        stream.writeInt(player.intStats[10]);
        stream.writeInt(player.posX);
        stream.writeInt(player.posY);
        // The layout here (three ints then one byte) is read back as addAbilityBits, entryX,
        // entryY and entryFacing, so the two sides must keep the same widths.
        stream.writeByte(player.byteStats[0]);
        stream.writeInt(Sprite.minionCount);
        if(journalSummaryOnly) {
            stream.writeByte((byte)1);
        } else {
            stream.writeByte((byte)0);
        }

        // Written as a signed byte, so an enabledQuickSlots above 127 reads back negative; the default 31
        // fits.
        stream.writeByte((byte)enabledQuickSlots);
        // readState always reads exactly 20 bytes here, so savedMidStep must hold 20 entries.
        stream.writeBytes(savedMidStep, savedMidStep.length);
        // The same chapterReplay test guards the read, so chapterReplay must have the same value (1 or
        // not 1) when saving and when loading, or the stream goes out of step.
        if(chapterReplay != 1) {
            for(int slot = 0; slot < 20; ++slot) {
                if(stepActorStates[slot] == null) {
                    // A zero length means no path; an empty non-null path is therefore loaded back
                    // as null.
                    stream.writeShort((short)0);
                } else {
                    byte[] path = stepActorStates[slot];
                    stream.writeShort((short)path.length);
                    stream.writeBytes(path, path.length);
                }
            }
        }

    }

    /**
     * Precondition: equippedAbilities must already hold at least 3 entries, because resetAll sets it to null
     * and this method writes into it without allocating.
     */
    private static void readState(SaveStream stream) {
        savedStepId = stream.readByte();
        finishedHints = stream.readInt();
        requestedHints = stream.readInt();
        activeHints = stream.readInt();
        transferQuests(stream, false);
        transferResultStats(stream, false);
        transferJournalEntries(stream, false);
        transferUpgrades(stream, false);
        setGoal(stream.readInt());
        stream.readBytes(resourceCounts.length, resourceCounts);
        ownedAbilities = stream.readInt();

        for(int index = 0; index < 3; ++index) {
            equippedAbilities[index] = stream.readInt();
        }

        // A player is created only if none exists, so the status read next always has a target.
        if(player == null) {
            player = newActor(0);
        }

        player.addAbilityBits(stream.readInt());
        entryX = stream.readInt();
        entryY = stream.readInt();
        entryFacing = stream.readByte();
        Sprite.minionCount = stream.readInt();
        journalSummaryOnly = stream.readByte() == 1;
        enabledQuickSlots = stream.readByte();
        savedMidStep = stream.readBytes(20, new byte[20]);
        if(chapterReplay != 1) {
            for(int slot = 0; slot < 20; ++slot) {
                short length;
                if((length = stream.readShort()) == 0) {
                    stepActorStates[slot] = null;
                } else {
                    stepActorStates[slot] = stream.readBytes(length, new byte[length]);
                }
            }
        }

    }

    private static void resetSession() {
        savedLevel = -1;
        clearedStages = 0;
        // Unlike deleteSaveStore, which sets -1, this uses Integer.MIN_VALUE.
        savedStepId = Integer.MIN_VALUE;
        unlockedExtras = 0;
        resetAll();
    }

    private static void resetAll() {
        finishedHints = 0;
        requestedHints = 0;
        activeHints = 0;
        playTime = 0;
        pointsEarned = 0;
        shotsFired = 0;
        shotsHit = 0;
        combo = 0;
        attackLevel = 0;
        defenseLevel = 0;
        thirdUpgradeLevel = 0;
        upgradePoints = 0;
        goalTrigger = Integer.MIN_VALUE;
        goalRecordOffset = Integer.MIN_VALUE;
        goalX = Integer.MIN_VALUE;
        goalY = Integer.MIN_VALUE;
        clearBytes(resourceCounts);
        ownedAbilities = 0;
        equippedAbilities = null;
        entryX = 0;
        entryY = 0;
        entryFacing = 0;
        Sprite.minionCount = 0;
        journalSummaryOnly = false;
        enabledQuickSlots = 31;
        clearBytes(savedMidStep);

        for(int slot = 0; slot < 20; ++slot) {
            stepActorStates[slot] = null;
        }

    }

    /**
     * The options record is rewritten with savedLevel = -1 before the save store is deleted, so
     * the stored options no longer point at a level; any failure is ignored.
     */
    private static void deleteSaveStore() {
        try {
            savedLevel = -1;
            savedStepId = -1;
            syncRecordStore(0, true);
            RecordStore.deleteRecordStore(recordStoreNames[1]);
        } catch (Exception e) {
        }

    }

    /**
     * recordStoreNames[0] holds options (store 0) and recordStoreNames[1] the game state (store 1). Each
     * store keeps a single record: the first one found is overwritten, or one is added if the
     * store is empty.
     */
    private static void syncRecordStore(int storeIndex, boolean save) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(recordStoreNames[storeIndex], true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            SaveStream stream;
            if(save) {
                (stream = new SaveStream()).setBuffer(new byte[6144]);
                // Format marker checked on load
                stream.writeByte((byte)2);
                switch(storeIndex) {
                    case 0:
                        stream.writeByte((byte)languageIndex);
                        stream.writeByte(audioFlags);
                        // Stored as a signed byte so that -1 survives the round trip; level
                        // numbers must stay within -128..127.
                        stream.writeByte((byte)savedLevel);
                        stream.writeShort((short)clearedStages);
                        stream.writeInt(unlockedExtras);
                        if(hintsEnabled) {
                            stream.writeByte((byte)1);
                        } else {
                            stream.writeByte((byte)0);
                        }
                        break;
                    case 1:
                        writeState(stream);
                        // These record which level and step the saved state belongs to.
                        savedLevel = currentLevel;
                        savedStepId = currentStep;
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
                            languageIndex = stream.readByte();
                            audioFlags = stream.readByte();
                            savedLevel = stream.readByte();
                            clearedStages = stream.readShort();
                            unlockedExtras = stream.readInt();
                            if(stream.readByte() == 1) {
                                hintsEnabled = true;
                            } else {
                                hintsEnabled = false;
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
     * The back buffer is bufferWrapWidth by bufferWrapHeight pixels and wraps around: offsetX/offsetY mark
     * where map column anchorX and row anchorY sit in it. A move smaller than the buffer only
     * redraws the newly exposed strips; a larger one, or forceRedraw, redraws everything through
     * redrawWholeBuffer.
     */
    private static void updateView() {
        int viewX = viewLeft;
        int viewY = viewTop;
        dirtyFlag = 0;
        if(forceRedraw) {
            redrawWholeBuffer(viewX, viewY);
            forceRedraw = false;
        } else {
            blitCount = 0;
            int deltaX;
            // Example with bufferWrapWidth 240: offsetX 200, deltaX 60 gives offsetX 260, wrapped to
            // 20; map columns anchorX+240.. fill buffer columns 200..239 (40 px), then
            // anchorX+280.. fill 0..19 (20 px).
            if((deltaX = viewX - lastViewX) > -bufferWrapWidth && deltaX < bufferWrapWidth) {
                if(deltaX != 0) {
                    int previousOffsetX = offsetX;
                    if((offsetX += deltaX) >= bufferWrapWidth) {
                        offsetX -= bufferWrapWidth;
                        blitHorizontalStrip(anchorX + bufferWrapWidth, previousOffsetX, bufferWrapWidth - previousOffsetX);
                        blitHorizontalStrip(anchorX + bufferWrapWidth + (bufferWrapWidth - previousOffsetX), 0, offsetX);
                    } else if(offsetX < 0) {
                        offsetX += bufferWrapWidth;
                        blitHorizontalStrip(anchorX + deltaX, offsetX, bufferWrapWidth - offsetX);
                        blitHorizontalStrip(anchorX + deltaX + bufferWrapWidth - offsetX, 0, previousOffsetX);
                    } else if(deltaX > 0) {
                        blitHorizontalStrip(anchorX + bufferWrapWidth, previousOffsetX, deltaX);
                    } else {
                        blitHorizontalStrip(anchorX + deltaX, previousOffsetX + deltaX, -deltaX);
                    }
                }

                anchorX = viewX;
                lastViewX = viewX;
                // -1 means the whole buffer was queued by redrawWholeBuffer and is kept as is.
                if(dirtyFlag != -1) {
                    dirtyFlag = blitCount;
                }

                int deltaY;
                if((deltaY = viewY - lastViewY) > -bufferWrapHeight && deltaY < bufferWrapHeight) {
                    if(deltaY != 0) {
                        int previousOffsetY = offsetY;
                        if((offsetY += deltaY) >= bufferWrapHeight) {
                            offsetY -= bufferWrapHeight;
                            blitVerticalStrip(anchorY + bufferWrapHeight, previousOffsetY, bufferWrapHeight - previousOffsetY);
                            blitVerticalStrip(anchorY + bufferWrapHeight + (bufferWrapHeight - previousOffsetY), 0, offsetY);
                        } else if(offsetY < 0) {
                            offsetY += bufferWrapHeight;
                            blitVerticalStrip(anchorY + deltaY, offsetY, bufferWrapHeight - offsetY);
                            blitVerticalStrip(anchorY + deltaY + bufferWrapHeight - offsetY, 0, previousOffsetY);
                        } else if(deltaY > 0) {
                            blitVerticalStrip(anchorY + bufferWrapHeight, previousOffsetY, deltaY);
                        } else {
                            blitVerticalStrip(anchorY + deltaY, previousOffsetY + deltaY, -deltaY);
                        }
                    }

                    anchorY = viewY;
                    lastViewY = viewY;
                } else {
                    redrawWholeBuffer(viewX, viewY);
                }
            } else {
                redrawWholeBuffer(viewX, viewY);
            }
        }

        // At most 8 blits are queued per frame (two strips per axis, each split in two at the
        // wrap), within the 24 entries of pendingBlits.
        for(int index = 0; index < blitCount; ++index) {
            PendingBlit blit = pendingBlits[index];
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
                // tileFrames entry means nothing is drawn. The range check also skips cells before
                // or past the map.
                if((cell = tileIndex << 1) >= 0 && cell < mapCells.length && (tileId = mapCells[cell] & 255) != 255 && (tile = tileFrames[tileId]) >= 0) {
                    int cellFlags = mapCells[cell + 1] & 255;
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

                    sprites[tilesetSheet].drawFrame(tile, tileDrawX, tileDrawY, cellFlags);
                }

                drawX += Grid.tileWidth;
                ++tileIndex;
            }

            drawY += Grid.tileHeight;
            rowStart += tilesPerRow;
        }

        // viewLeft/viewTop are moved temporarily so objects draw relative to this buffer region,
        // and restored afterwards because the camera relies on them.
        int previousScrollX = viewLeft;
        int previousScrollY = viewTop;
        viewLeft = mapX - screenX;
        viewTop = mapY - screenY;
        // Culling bounds are widened by 94 and 136 pixels so objects that overlap the region edge
        // are still drawn.
        int left = mapX - 94;
        int top = mapY - 136;
        int right = mapX + width + 94;
        int bottom = mapY + height + 136;

        for(int index = 0; index < actorCount; ++index) {
            Sprite object;
            if((object = objects[index]).drawLayer == 0 && (object.kind == 3 || object.kind == 15)) {
                object.draw(canvas, mapX, mapY, width, height, left, top, right, bottom);
            }
        }

        viewLeft = previousScrollX;
        viewTop = previousScrollY;
        SpriteSheet.clipState = 0;
    }

    private static void redrawWholeBuffer(int x, int y) {
        dirtyFlag = -1;
        anchorX = x;
        anchorY = y;
        offsetX = 0;
        offsetY = 0;
        lastViewX = x;
        lastViewY = y;
        blitCount = 0;
        queueBlit(x, y, offsetX, offsetY, bufferWrapWidth, bufferWrapHeight);
    }

    private static void blitHorizontalStrip(int mapX, int screenX, int width) {
        if(width == 0) {
            return;
        }

        queueBlit(mapX, anchorY, screenX, offsetY, width, bufferWrapHeight - offsetY);
        if(offsetY != 0) {
            queueBlit(mapX, anchorY + (bufferWrapHeight - offsetY), screenX, 0, width, offsetY);
        }

    }

    private static void blitVerticalStrip(int mapY, int screenY, int height) {
        if(height == 0) {
            return;
        }

        queueBlit(anchorX, mapY, offsetX, screenY, bufferWrapWidth - offsetX, height);
        if(offsetX != 0) {
            queueBlit(anchorX + (bufferWrapWidth - offsetX), mapY, 0, screenY, offsetX, height);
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
        pendingBlits[blitCount++] = blit;
    }

    /**
     * With limitStep the view moves at most 32 pixels per axis per call.
     */
    private static void scrollViewTo(int x, int y, boolean limitStep) {
        if(limitStep) {
            if(x > viewLeft + 32) {
                x = viewLeft + 32;
            }

            if(x < viewLeft - 32) {
                x = viewLeft - 32;
            }

            if(y > viewTop + 32) {
                y = viewTop + 32;
            }

            if(y < viewTop - 32) {
                y = viewTop - 32;
            }
        }

        viewLeft = x;
        viewTop = y;
    }

    /**
     * Clamps the wanted origin to 0..maxViewX and 0..maxViewY, then pushes it out of blocking
     * regions; the result goes to cameraGoalX/cameraGoalY.
     */
    private static void setCameraGoal(int x, int y) {
        int clampedX;
        if((clampedX = x) < 0) {
            clampedX = 0;
        }

        if(clampedX > maxViewX) {
            clampedX = maxViewX;
        }

        if(y < 0) {
            y = 0;
        }

        if(y > maxViewY) {
            y = maxViewY;
        }

        originX = clampedX;
        originY = y;
        searchX = clampedX;
        searchY = y;

        // Clears the visited flags; regionCount must not exceed 8, the size of regionVisited and of
        // regionBounds (4 ints per region).
        for(int region = 0; region < regionCount; ++region) {
            regionVisited[region] = 0;
        }

        searchRegionPath();
        cameraGoalX = searchX;
        cameraGoalY = searchY;
    }

    // Moves the search point out of blocking regions, returning the cost of the best position found
    private static int searchRegionPath() {
        int x = searchX;
        int y = searchY;

        int hit;
        found: {
            if(x >= 0) {
                if(x <= maxViewX) {
                    if(y < 0) {
                        hit = -1;
                    } else {
                        if(y > maxViewY) {
                            hit = -1;
                        } else {
                            int offset = 0;

                            for(int region = 0; region < regionCount; ++region) {
                                int left = regionBounds[offset++];
                                int top = regionBounds[offset++];
                                int right = regionBounds[offset++];
                                int bottom = regionBounds[offset++];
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
        } else if(regionVisited[--hit] != 0) {
            return 100000;
        } else {
            regionVisited[hit] = 1;
            int offset = hit << 2;
            int left = regionBounds[offset++];
            int top = regionBounds[offset++];
            int right = regionBounds[offset++];
            int bottom = regionBounds[offset];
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
            regionVisited[hit] = 0;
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
            setCameraGoal(targetX + Sprite.DIRECTION_STEP_X[direction] * Grid.tileWidth - Screen.viewWidth / 2, targetY + Sprite.DIRECTION_STEP_Y[direction] * Grid.tileHeight - Screen.viewHeight / 2);
            viewLeft = cameraGoalX;
            viewTop = cameraGoalY;
        }

        if(playMode == 1) {
            cameraMode = 5;
        } else {
            cameraMode = 0;
        }

    }

    private static void centerOn(int posX, int posY) {
        targetX = 0;
        targetY = 0;
        setCameraGoal(posX - Screen.viewWidth / 2, posY - Screen.viewHeight / 2);
        cameraMode = 1;
    }

    static void snapCenterTo(int posX, int posY) {
        targetX = 0;
        targetY = 0;
        setCameraGoal(posX - Screen.viewWidth / 2, posY - Screen.viewHeight / 2);
        viewLeft = cameraGoalX;
        viewTop = cameraGoalY;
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
                    setCameraGoal(targetX + Sprite.DIRECTION_STEP_X[direction] * Grid.tileWidth - Screen.viewWidth / 2, targetY + Sprite.DIRECTION_STEP_Y[direction] * Grid.tileHeight - Screen.viewHeight / 2);
                    // >> binds weaker than +, so this is (3*viewLeft + cameraGoalX) >> 2, a quarter of
                    // the way toward cameraGoalX. Example: viewLeft 100, cameraGoalX 180 gives 120, deltaX
                    // 20.
                    int deltaX = (3 * viewLeft + cameraGoalX >> 2) - viewLeft;
                    int deltaY = (3 * viewTop + cameraGoalY >> 2) - viewTop;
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
                        nextX = viewLeft + deltaX;
                        nextY = viewTop + deltaY;
                    } else {
                        nextX = viewLeft + deltaX * moveStep / 10;
                        nextY = viewTop + deltaY * moveStep / 10;
                    }

                    lastDeltaX = deltaX;
                    lastDeltaY = deltaY;
                    scrollViewTo(nextX, nextY, true);
                    return;
                }
                break;
            case 1:
                targetX = 0;
                targetY = 0;
                // Eases an eighth of the way per frame.
                scrollViewTo(7 * viewLeft + cameraGoalX >> 3, 7 * viewTop + cameraGoalY >> 3, true);
                return;
            case 2:
                targetX = 0;
                targetY = 0;
                scrollViewTo(viewLeft + cameraGoalX >> 1, viewTop + cameraGoalY >> 1, true);
                return;
            case 3:
                targetX = focusUnit.posX;
                targetY = focusUnit.posY - 32;
                setCameraGoal(targetX + followOffsetX - Screen.viewWidth / 2, targetY + followOffsetY - Screen.viewHeight / 2);
                scrollViewTo(3 * viewLeft + cameraGoalX >> 2, 3 * viewTop + cameraGoalY >> 2, true);
                return;
            case 4:
                if(scrollSteps == 0) {
                    viewLeft = cameraGoalX;
                    viewTop = cameraGoalY;
                    cameraMode = 2;
                    return;
                }

                targetX = 0;
                targetY = 0;
                // Linear approach over scrollSteps frames: 0 toward 100 with 4 steps gives 25, 50,
                // 75, 100, then mode 2 takes over.
                scrollViewTo(((scrollSteps - 1) * viewLeft + cameraGoalX) / scrollSteps, ((scrollSteps - 1) * viewTop + cameraGoalY) / scrollSteps, false);
                --scrollSteps;
                return;
            case 5:
                if(player == null) {
                    return;
                }

                if(playMode == 1 && currentTarget != null && currentTarget.isOnScreen()) {
                    targetX = player.posX + currentTarget.posX >> 1;
                    targetY = player.posY + currentTarget.posY >> 1;
                    SpriteSheet sheet = sprites[player.spriteIndex];
                    int frame;
                    // A frame index of 0 or less uses frame 4 instead.
                    if((frame = player.animId) <= 0) {
                        frame = 4;
                    }

                    short frameId = sheet.animStarts[frame];
                    sheet.drawFrame(sheet.stepFrames[frameId] & 255, player.posX, player.posY, player.drawLayer);
                    // SpriteSheet.coords is read right after drawFrame, and its y replaces the
                    // midpoint when the cursor is below the player.
                    int[] coords = SpriteSheet.coords;
                    if(player.posY < currentTarget.posY) {
                        targetY = coords[1] - 13 + currentTarget.posY >> 1;
                    }
                } else {
                    targetX = player.posX;
                    targetY = player.posY;
                }

                setCameraGoal(targetX - Screen.viewWidth / 2, targetY - (Screen.viewHeight / 2 + 13));
                scrollViewTo(3 * viewLeft + cameraGoalX >> 2, 3 * viewTop + cameraGoalY >> 2, true);
                return;
            case 6:
                targetX = player.posX;
                targetY = player.posY - 35;
                setCameraGoal(targetX - Screen.viewWidth / 2, targetY - Screen.viewHeight / 2);
                scrollViewTo(7 * viewLeft + cameraGoalX >> 3, 7 * viewTop + cameraGoalY >> 3, true);
        }

    }

    private static void clearActors() {
        actorCount = 0;
        firstInteractiveActor = 0;
        firstUpdatedActor = 0;
    }

    private static void resetActors() {
        player = null;
        currentTarget = null;
        handleSlots = null;
        targetMarker = null;
        hoverSprite = null;
        actorCount = 0;
        firstInteractiveActor = 0;
        firstUpdatedActor = 0;
        handleCount = 0;
    }

    static Sprite newActor(int kind) {
        return new Sprite(kind);
    }

    /**
     * Returns the slot used, or -1 when all 320 slots are taken. nextUnitId only grows.
     */
    static int addActor(Sprite actor) {
        if(actorCount >= 320) {
            return -1;
        } else {
            int slot = actorCount;
            objects[slot] = actor;
            ++actorCount;
            if(nextUnitId <= actor.actorId) {
                nextUnitId = actor.actorId + 1;
            }

            return slot;
        }
    }

    /**
     * Removal swaps the last object into the freed slot, so object order is not kept. handleSlots
     * entries naming the removed slot become -1 and those naming the old last slot are moved to
     * the new one.
     */
    static void removeActor(Sprite actor) {
        for(int index = 0; index < actorCount; ++index) {
            if(objects[index].target != null && objects[index].target == actor) {
                objects[index].target = null;
            }

            if(objects[index] == actor) {
                if(currentTarget == objects[index]) {
                    objects[index].setDetailShown(false);
                    currentTarget = null;
                }

                objects[index] = null;
                --actorCount;
                objects[index] = objects[actorCount];
                objects[actorCount] = null;

                for(int slot = 0; slot < handleCount; ++slot) {
                    if(handleSlots[slot] == index) {
                        handleSlots[slot] = -1;
                    } else if(handleSlots[slot] == actorCount) {
                        handleSlots[slot] = (short)index;
                    }
                }
                // The object moved into this slot is checked on the next pass.
                --index;
            }
        }

    }


/*
 * Actor ids and the handle table that refers to actors, then the overlay flags that switch the
 * screen mode (openOverlay, closeOverlay) and overlay drawing helpers.
 */

    private static int scratchB;

    private static int previousJournalTab;

    private static int draftAttackLevel;

    private static int draftDefenseLevel;

    private static int draftThirdLevel;

    public static Sprite findUnitById(final int id) {
        // Id 16000 always resolves to the player; other ids are matched from the newest actor
        // down.
        if (id == 16000) {
            return player;
        }
        if (id < 0) {
            return null;
        }

        for (int i = actorCount - 1; i >= 0; i--) {
            if (objects[i].actorId == id) {
                return objects[i];
            }
        }
        return null;
    }

    static int allocateUnit(final int kind) {
        // The returned handle is nextUnitId as read before newActor runs, and it replaces the
        // sprite's id; -1 when addActor rejects the sprite.
        int handle = nextUnitId;
        final Sprite sprite = newActor(kind);
        sprite.actorId = handle;
        sprite.state = 0;

        if (addActor(sprite) >= 0) {
            return handle;
        }
        return -1;
    }

    static int getHandle(final Sprite sprite) {
        int slot = -1;

        for (int i = actorCount - 1; i >= 0; i--) {
            if (objects[i] == sprite) {
                slot = i;
                break;
            }
        }

        // Handles index handleSlots, capped at 50; -1 means the sprite is not in the actor table or
        // the handle table is full, even if the sprite already holds a handle.
        if (slot < 0 || slot >= actorCount || handleCount >= 50) {
            return -1;
        }

        int freeSlot = -1;

        // An existing handle for this slot is returned as is; otherwise the last freed entry (-1)
        // is reused before the table grows.
        for (int i = 0; i < handleCount; i++) {
            if (handleSlots[i] == -1) {
                freeSlot = i;
            }
            if (handleSlots[i] == slot) {
                return i;
            }
        }

        if (freeSlot == -1) {
            freeSlot = handleCount++;
        }

        handleSlots[freeSlot] = (short) slot;
        return freeSlot;
    }

    static Sprite getUnitByHandle(final int handle) {
        if (handle < 0 || handle >= handleCount) {
            return null;
        }

        // A handle stores an array index, so it is null once that index falls at or beyond
        // actorCount.
        final short slot = handleSlots[handle];
        if (slot < 0 || slot >= actorCount) {
            return null;
        }

        return objects[slot];
    }

    private static boolean allUnitsIdle() {
        // Actors below firstInteractiveActor, null entries and actors that do not follow the player do not count.
        for (int i = firstInteractiveActor; i < actorCount; i++) {
            if (objects[i] != null && objects[i].followsPlayer() && !objects[i].isInPlayerRange()) {
                return false;
            }
        }
        return true;
    }

    private static void removeCarriedUnits() {
        for (int i = 0; i < carriedCount; i++) {
            if (carriedUnits[i] != null) {
                removeActor(carriedUnits[i]);
            }
        }
    }

    private static void drawTitledPanel(final CanvasPainter painter, final int statusValue, final int leftIcon, final int rightIcon) {
        drawTintedBar(painter, 0xFF000000, 0, 0, Cursor.width, 35);
        drawTintedBar(painter, 0xA0000000, 0, 35, Cursor.width, Cursor.panelHeight);
        drawTintedBar(painter, 0xFF000000, 0, 35 + Cursor.panelHeight, Cursor.width, 35);
        sprites[2].drawFrame(4, Screen.screenWidth >> 1, 35, 0);
        sprites[2].drawFrame(4, Screen.screenWidth >> 1, 35 + Cursor.panelHeight, 0);

        // Integer.MIN_VALUE means no status value, so music and the slot are skipped.
        if (statusValue != Integer.MIN_VALUE) {
            TextRenderer.setFont(titleFont);
            drawTextId(statusValue, Cursor.valueX, 18, 1);
        }
        drawSoftKeyIcons(painter, leftIcon, rightIcon);
    }

    private static void drawSoftKeyIcons(final CanvasPainter painter, final int left, final int right) {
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

    static void openOverlay(final int flag) {
        int bit = 0;
        // Flag -1 gives bit 0, so nothing is set, but overlayReturnState and afterTextFlag are still
        // updated.
        if (flag != -1) {
            bit = 1 << flag;
        }
        if ((overlayFlags & bit) != 0) {
            return;
        }
        // Flags in mask 0xdfa switch to state 14 and remember the state to return to
        if (mode == 0xe) {
            // While in state 14, further mask flags are ignored, so overlayReturnState keeps the state
            // from before the overlay opened; state 11 returns to 13 instead.
            if ((bit & 0xdfa) != 0) {
                return;
            }
        } else if (mode == 0xb) {
            overlayReturnState = 13;
        } else {
            overlayReturnState = mode;
        }
        overlayFlags |= bit;
        // 0xdfa holds bits 1, 3-8, 10 and 11; flag 4 gives 0x10, which is in the mask, while flag
        // 12 is not.
        if ((bit & 0xdfa) != 0) {
            setState(14);
        }
        if (flag == 3) {
            selectedOption = 0;
        }
        if (flag == 4) {
            journalTab = 0;
            previousJournalTab = 0;
            journalRow = 0;
            journalRowCount = 0;
            // Working copies start from the current levels and key count; buildPageContent runs
            // only after every field is reset.
            draftAttackLevel = attackLevel;
            draftDefenseLevel = defenseLevel;
            draftThirdLevel = thirdUpgradeLevel;
            journalFirstRow = 0;
            itemListLength = 0;
            upgradeEditing = false;
            brewing = false;
            upgradeEditStarted = false;
            detailShown = false;
            brewTimer = 0;
            journalRowHeight = 0;
            buildPageContent();
        }
        afterTextFlag = 2;
    }

    static void closeOverlay(final int flag) {
        final int bit = 1 << flag;
        if ((overlayFlags & bit) == 0) {
            return;
        }
        overlayFlags &= ~bit;
        // Closing flag 12 rewinds the scroll to its starting offset of -25.
        if (flag == 0xc) {
            slideOffset = -25;
            popupPhase = 0;
        }
        // Return to the remembered state once no mask flag remains set
        if ((bit & 0xdfa) != 0 && (overlayFlags & 0xdfa) == 0) {
            setState(overlayReturnState);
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
     * journalEntries has six entries: markJournalEntryDone uses slots 0 and 3, and transferJournalEntries saves all of them.
     */
    /*
     * resourceCounts is indexed by resource id 0..40; addResource routes id 40 to the bonus points instead.
     */
    private static int topPanelPageCount;
    private static int nextPageKeys;
    private static int prevPageKeys;
    /*
     * slideOffset: -25 is the hidden resting position of the sliding banner used by screen 12.
     */
    static int noticeCount = 0;
    /*
     * pauseMenuIds is the menu order on screen 3; selectedOption indexes this array.
     */
    // recipes, per entry: two ids, the item gained, then (amount, resource) pairs it costs
    /*
     * menuStackKinds/menuStackCursors: menu stack with room for four levels; menuIndex is the top.
     */
    public static int activeArea;
    static int stageResult;

    private static void processInput() {
        // With no screen active, a mode of 13 hands the keys to the in-game HUD input (handleHudInput).
        if (overlayFlags == 0 && mode == 13) {
            handleHudInput();
            return;
        }

        int screenBits = overlayFlags;
        // screenBits is a local copy of overlayFlags, so screens enabled or disabled while handling one bit do
        // not change which screens run this tick. Bit n is handled by case n, lowest bit first;
        // bit 0 has no case and does nothing here.
        for (int screen = 0; screenBits != 0; screen++, screenBits >>= 1) {
            if ((screenBits & 1) != 0) {
                switch (screen) {
                    case 1: {
                        if (activeTextRegion == 1) {// handle up/down
                            if (isHeld(nextPageKeys)) {
                                setChoiceAnswer(1);

                                // Clears the up key's bits from heldMask once it has been acted on.
                                heldMask = heldMask & ~nextPageKeys;
                                if (boxPage < boxPageCount - 1) {
                                    boxPage++;
                                } else {
                                    finishTextBox();
                                }
                            } else if (isHeld(prevPageKeys) && textBoxKind == 1) {
                                setChoiceAnswer(0);

                                heldMask = heldMask & ~prevPageKeys;
                                if (boxPage >= boxPageCount - 1) {
                                    finishTextBox();
                                } else if (boxPage > 0) {
                                    boxPage--;
                                }
                            }

                        } else {
                            // selection is a working copy of either the sub cursor or the alt
                            // cursor, chosen by activeTextRegion, and it is written back after the key
                            // handling.
                            int selection;
                            int count;

                            if (activeTextRegion == 0) {
                                selection = topPanelPage;
                                count = topPanelPageCount;
                            } else {
                                selection = bottomPanelPage;
                                count = bottomPanelPageCount;
                            }

                            if (isHeld(nextPageKeys)) {
                                resetInput(0);
                                setChoiceAnswer(1);

                                if (selection < count - 1) {
                                    selection++;
                                } else {
                                    finishTextBox();
                                    pendingRun = true;
                                }
                            } else if (isHeld(prevPageKeys)) {
                                setChoiceAnswer(0);
                                heldMask = heldMask & ~prevPageKeys;

                                if (textBoxKind == 1 && selection >= count - 1) {
                                    finishTextBox();
                                } else if (selection > 0) {
                                    selection--;
                                }
                            }

                            if (activeTextRegion == 0)
                                topPanelPage = selection;
                            else
                                bottomPanelPage = selection;
                        }
                        break;
                    }
                    case 2:
                        handleHudInput();
                        break;
                    case 3:
                        inPauseMenu = true;
                        if (isReleased(33283)) {
                            // Adding the array length before the modulo keeps the result
                            // non-negative: moving back from 0 gives (0 - 1 + 4) % 4 = 3.
                            selectedOption = (selectedOption
                                    + (isReleased(513) ? -1 : 1)
                                    + pauseMenuIds.length) % pauseMenuIds.length;
                        } else if (isPressed(8912960)) {
                            closeOverlay(3);
                            if (overlayReturnState == 13)
                                openOverlay(2);
                            inPauseMenu = false;
                            if (player.intStats[2] == 18) {
                                player.setAction(7);
                                closeOverlay(0);
                            }
                            autoRepeat = false;
                        } else if (isPressed(32) || isHeld(4112)) {
                            resetInput(0);

                            switch (pauseMenuIds[selectedOption]) {
                                case 276:
                                    closeOverlay(3);
                                    openOverlay(6);
                                    break;
                                case 277:
                                    closeOverlay(3);
                                    openOverlay(5);
                                    buildHelpText();
                                    break;
                                case 282:
                                    closeOverlay(3);
                                    if (overlayReturnState == 13)
                                        openOverlay(2);
                                    inPauseMenu = false;
                                    if (player.intStats[2] == 18) {
                                        player.setAction(7);
                                        closeOverlay(0);
                                    }
                                    autoRepeat = false;
                                    break;
                                case 291:
                                    closeOverlay(3);
                                    openOverlay(8);
                                    break;
                            }
                        }
                        break;
                    case 4: {
                        // Leaving the case here also skips the cursor icon animation at the end of
                        // case 4.
                        if (journalSummaryOnly) {
                            handleNavigation();
                            break;
                        }

                        // Page changes are blocked while the stat editor or the purchase cooldown
                        // is active. Pages run 0..4 and wrap: left from 0 goes to 4 and right from
                        // 4 goes to 0. Range mode and the hold state are reset on every change.
                        if (isPressed(2052)) {
                            if (!upgradeEditing && !brewing) {
                                clearTabMark(previousJournalTab);

                                resetInput(0);

                                if (journalTab > 0) journalTab = previousJournalTab - 1;
                                else if (journalTab == 0) journalTab = 4;

                                previousJournalTab = journalTab;
                                buildPageContent();
                                detailPage = 0;
                                detailFirstLine = -1;
                                detailLastPage = 0;

                                detailShown = false;
                            }
                        } else if (isPressed(8200) && !upgradeEditing && !brewing) {
                            clearTabMark(previousJournalTab);
                            resetInput(0);

                            if (journalTab < 4) journalTab = previousJournalTab + 1;
                            else if (journalTab == 4) journalTab = 0;

                            previousJournalTab = journalTab;
                            buildPageContent();
                            detailPage = 0;
                            detailFirstLine = -1;
                            detailLastPage = 0;

                            detailShown = false;
                        }

                        // On page 3, confirm outside range mode switches to editing stats, and
                        // that blocks page changes.
                        if (!detailShown && journalTab == 3 && isPressed(4112)) {
                            upgradeEditing = true;
                        }

                        switch (journalTab) {
                            case 0: {
                                handleNavigation();
                                break;
                            }
                            case 1:
                                if (journalRowCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!detailShown && canUseItem(itemList[journalRow])) {
                                            useItem(itemList[journalRow]);
                                            // The list is rebuilt once the used item runs out, so
                                            // the row no longer shows an empty entry.
                                            if (resourceCounts[itemList[journalRow]] <= 0)
                                                buildItemList();
                                        }
                                    } else if (isPressed(32770)) {
                                        if (detailShown) {
                                            // In range mode, up and down adjust detailPage within
                                            // 0..detailLastPage instead of moving the row, and detailScrollDir
                                            // records the last direction.
                                            if (++detailPage > detailLastPage) detailPage = detailLastPage;
                                            detailScrollDir = 1;
                                        } else {
                                            if (journalRow < journalRowCount - 1) {
                                                // journalFirstRow is the first visible row. When the
                                                // cursor steps one past the window, the window
                                                // scrolls by one. For example, with 5 visible rows
                                                // and a first row of 0, moving from row 4 to row 5
                                                // makes the first row 1.
                                                if (++journalRow >= visibleRows) {
                                                    if (journalRow == journalFirstRow + visibleRows) journalFirstRow++;
                                                }
                                            }
                                        }
                                    } else if (isPressed(513)) {
                                        if (detailShown) {
                                            if (--detailPage < 0) detailPage = 0;
                                            detailScrollDir = 0;
                                        } else {
                                            if (journalRow > 0) {
                                                // Moving above the first visible row scrolls the
                                                // window up by one.
                                                if (--journalRow < journalFirstRow) journalFirstRow--;
                                            }
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (detailShown) detailShown = false;
                                        else {
                                            closeOverlay(4);
                                            if (overlayReturnState == 13)
                                                openOverlay(2);
                                            if (player.intStats[2] == 18) {
                                                player.setAction(7);
                                                closeOverlay(0);
                                            }
                                            autoRepeat = false;
                                        }

                                        detailPage = 0;
                                        detailFirstLine = -1;
                                        detailLastPage = 0;

                                        detailShown = false;
                                    } else if (isPressed(32)) {
                                        detailShown = true;
                                    }
                                }
                                break;
                            case 2: {
                                journalRowCount = recipes.length;
                                // The info icon advances one frame per tick, wrapping at the frame
                                // count of animation 0.
                                brewAnimFrame = ++brewAnimFrame % sprites[15].getStepCount(0);

                                boolean canBuy = true;
                                // Index 3 onward holds (amount, resource) pairs, so i is an amount
                                // and i + 1 a resource. For example, entry {462, 499, 3, 1, 19, 2,
                                // 10} needs 1 of resource 19 and 2 of resource 10 to gain item 3.
                                for (int i = 3; i < recipes[journalRow].length; i += 2)
                                    if (resourceCounts[recipes[journalRow][i + 1]] < recipes[journalRow][i])
                                        canBuy = false;
                                // The local result is copied to the static field canBrew,
                                // so the flag is kept after this handler returns.
                                GameEngine.canBrew = canBuy;
                                // After a purchase, brewTimer counts 36 ticks. Until the back key
                                // clears brewing after the count reaches 0, buying, moving and
                                // page switching are blocked.
                                if (brewTimer > 0) {
                                    if (--brewTimer == 0) playTrack(14, false);
                                    brewing = true;
                                }
                                if (journalRowCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!detailShown && canBuy && !brewing) {
                                            brewTimer = 36;
                                            for (int i = 3; i < recipes[journalRow].length; i += 2)
                                                if (resourceCounts[recipes[journalRow][i + 1]] >= recipes[journalRow][i])
                                                    addResource(recipes[journalRow][i + 1], -recipes[journalRow][i]);
                                            // The amount gained rises with thirdUpgradeLevel. Item 2 gives
                                            // 2 from 100, 3 from 500 and 4 from 900. Item 3 gives
                                            // 2 from 800. Item 5 gives 2 from 700 and 3 from 1000.
                                            // Every other item gives 1.
                                            int gain = 1;
                                            switch (recipes[journalRow][2]) {
                                                case 2:
                                                    if (thirdUpgradeLevel >= 900) gain = 4;
                                                    else if (thirdUpgradeLevel >= 500) gain = 3;
                                                    else if (thirdUpgradeLevel >= 100) gain = 2;
                                                    break;
                                                case 3:
                                                    if (thirdUpgradeLevel >= 800) gain = 2;
                                                    break;
                                                case 5:
                                                    if (thirdUpgradeLevel >= 1000) gain = 3;
                                                    else if (thirdUpgradeLevel >= 700) gain = 2;
                                                    break;
                                            }
                                            addResource(recipes[journalRow][2], gain);
                                            fireEvents(2, recipes[journalRow][2], -1);
                                        }
                                    } else if (isPressed(32770)) {
                                        if (detailShown) {
                                            if (++detailPage > detailLastPage) detailPage = detailLastPage;
                                            detailScrollDir = 1;
                                        } else if (!brewing) {
                                            if (journalRow < journalRowCount - 1) journalRow++;
                                            else journalRow = journalRowCount - 1;
                                        }
                                    } else if (isPressed(513)) {
                                        if (detailShown) {
                                            if (--detailPage < 0) detailPage = 0;
                                            detailScrollDir = 0;
                                        } else if (!brewing) {
                                            if (journalRow > 0) journalRow--;
                                            else journalRow = 0;
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (!upgradeEditing) {
                                            if (brewing) {
                                                if (brewTimer == 0) brewing = false;
                                            } else if (detailShown) {
                                                detailShown = false;
                                            } else {
                                                closeOverlay(4);
                                                if (overlayReturnState == 13)
                                                    openOverlay(2);
                                                if (player.intStats[2] == 18) {
                                                    player.setAction(7);
                                                    closeOverlay(0);
                                                }
                                                autoRepeat = false;
                                                tabMarkMask = 0;
                                            }
                                            detailPage = 0;
                                            detailFirstLine = -1;
                                            detailLastPage = 0;
                                            detailShown = false;
                                        }
                                    } else if (isPressed(32) && !brewing) {
                                        detailShown = true;
                                    }
                                }
                                break;
                            }
                            case 3:
                                journalRowCount = 3;
                                if (isPressed(4112)) {
                                    if (!detailShown) {
                                        if (upgradeEditing && !upgradeEditStarted) {
                                            // Entering edit mode snapshots the three levels and
                                            // the point total, so back can undo all spending done
                                            // in the editor.
                                            savedAttackLevel = attackLevel;
                                            savedDefenseLevel = defenseLevel;
                                            savedThirdLevel = thirdUpgradeLevel;
                                            draftAttackLevel = savedAttackLevel;
                                            draftDefenseLevel = savedDefenseLevel;
                                            draftThirdLevel = savedThirdLevel;
                                            savedUpgradePoints = upgradePoints;
                                            upgradeEditStarted = true;
                                        }
                                    }
                                } else if (isPressed(32770)) {
                                    if (upgradeEditing) {
                                        if (journalRow < journalRowCount - 1) journalRow++;
                                        else journalRow = journalRowCount - 1;
                                    }
                                } else if (isPressed(513)) {
                                    if (upgradeEditing) {
                                        if (journalRow > 0) journalRow--;
                                        else journalRow = 0;
                                    }
                                } else if (isPressed(8912960)) {
                                    if (detailShown) {
                                        detailShown = false;
                                    } else if (upgradeEditing) {
                                        // Back discards the edit by restoring the points held at
                                        // entry; the drafts are not written back.
                                        if (upgradePoints != savedUpgradePoints) upgradePoints = savedUpgradePoints;
                                        upgradeEditing = false;
                                    } else {
                                        closeOverlay(4);
                                        if (overlayReturnState == 13) openOverlay(2);
                                        if (player.intStats[2] == 18) {
                                            player.setAction(7);
                                            closeOverlay(0);
                                        }
                                        autoRepeat = false;
                                        tabMarkMask = 0;
                                    }
                                    upgradeEditStarted = false;
                                } else if (isPressed(32)) {
                                    // Commit writes a draft back only where it exceeds its base,
                                    // so lowering a value in the editor never lowers the stored
                                    // level.
                                    if (upgradeEditing) {
                                        if (draftAttackLevel > savedAttackLevel) attackLevel = draftAttackLevel;
                                        if (draftDefenseLevel > savedDefenseLevel) defenseLevel = draftDefenseLevel;
                                        if (draftThirdLevel > savedThirdLevel) thirdUpgradeLevel = draftThirdLevel;
                                        detailShown = false;
                                        upgradeEditing = false;
                                    } else detailShown = true;
                                    upgradeEditStarted = false;
                                }
                                // Raising a draft costs 100 points only once it passes the
                                // committed level, and it caps at 1000. With fewer than 100
                                // points, a draft can only climb back up to its base. For example,
                                // attackLevel 300 and 250 points: two presses give 500 and leave
                                // 50 points; a third press does nothing.
                                if (isReleased(8200)) {
                                    switch (journalRow) {
                                        case 0:
                                            if (upgradePoints >= 100) {
                                                if (draftAttackLevel < 1000) {
                                                    draftAttackLevel += 100;
                                                    if (attackLevel < draftAttackLevel)
                                                        upgradePoints -= 100;
                                                }
                                            } else if (draftAttackLevel < savedAttackLevel)
                                                draftAttackLevel += 100;
                                            break;
                                        case 1:
                                            if (upgradePoints >= 100) {
                                                if (draftDefenseLevel < 1000) {
                                                    draftDefenseLevel += 100;
                                                    if (defenseLevel < draftDefenseLevel)
                                                        upgradePoints -= 100;
                                                }
                                            } else if (draftDefenseLevel < savedDefenseLevel)
                                                draftDefenseLevel += 100;
                                            break;
                                        case 2:
                                            if (upgradePoints >= 100) {
                                                if (draftThirdLevel < 1000) {
                                                    draftThirdLevel += 100;
                                                    if (thirdUpgradeLevel < draftThirdLevel)
                                                        upgradePoints -= 100;
                                                }
                                            } else if (draftThirdLevel < savedThirdLevel)
                                                draftThirdLevel += 100;
                                            break;
                                    }
                                } else if (isReleased(2052)) {
                                    switch (journalRow) {
                                        case 0:
                                            if (draftAttackLevel > 0) {
                                                if (draftAttackLevel > attackLevel)
                                                    upgradePoints += 100;
                                                draftAttackLevel -= 100;
                                            }
                                            break;
                                        case 1:
                                            if (draftDefenseLevel > 0) {
                                                if (draftDefenseLevel > defenseLevel)
                                                    upgradePoints += 100;
                                                draftDefenseLevel -= 100;
                                            }
                                            break;
                                        case 2:
                                            if (draftThirdLevel > 0) {
                                                if (draftThirdLevel > thirdUpgradeLevel)
                                                    upgradePoints += 100;
                                                draftThirdLevel -= 100;
                                            }
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                if (journalRowCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!detailShown && journalRow < 8 && ownsAbility(journalRow)) {
                                            if (journalRow < equipableRows && equippedCount < 3
                                                    && journalRow < ownedAbilityList.length
                                                    && playerHasAbility(ownedAbilityList[journalRow])) {
                                                // With more than one row selected, a press toggles
                                                // the row. With one or none selected, it can only
                                                // select, so the last selected row cannot be cleared
                                                // here. Nothing is added once three are selected.
                                                if (equippedCount > 1)
                                                    equippedRows[journalRow] = !equippedRows[journalRow];
                                                else if (equippedCount <= 1 && !equippedRows[journalRow])
                                                    equippedRows[journalRow] = true;
                                            }
                                            // At the limit of three, pressing a selected row
                                            // clears it.
                                            if (equippedCount == 3 && equippedRows[journalRow]) {
                                                equippedRows[journalRow] = false;
                                                equippedCount--;
                                            }
                                            // The count is always recomputed from the flags, so it
                                            // matches equippedRows whatever the branches above
                                            // did.
                                            equippedCount = 0;
                                            for (int row = 0; row < equippedRows.length; row++)
                                                if (equippedRows[row]) equippedCount++;
                                            // rebuild the slot list, keeping the current slot on the same item
                                            int selectedItem = equippedAbilities[equippedSlot];
                                            for (int slot = 0; slot < equippedAbilities.length; slot++)
                                                equippedAbilities[slot] = -1;
                                            for (int row = 0, slot = 0; row < equippedRows.length; row++) {
                                                if (ownsAbility(row) && equippedRows[row]) {
                                                    equippedAbilities[slot] = row;
                                                    if (selectedItem == equippedAbilities[slot]) equippedSlot = slot;
                                                    slot++;
                                                }
                                                // Only as many selected rows as equippedAbilities has slots are
                                                // kept; the rest are dropped from the list.
                                                if (slot >= equippedAbilities.length) break;
                                            }
                                            // If the remembered item is no longer selected, the
                                            // slot falls back to the first one.
                                            if (equippedAbilities[equippedSlot] == -1) equippedSlot = 0;
                                            if (currentTarget != null && currentTarget.kind == 12) {
                                                currentTarget.setDetailShown(true);
                                            }
                                        }
                                    } else if (isPressed(32770)) {
                                        if (detailShown) {
                                            if (++detailPage > detailLastPage) detailPage = detailLastPage;
                                            detailScrollDir = 1;
                                        } else {
                                            if (journalRow < journalRowCount - 1) {
                                                if (++journalRow >= visibleRows) {
                                                    if (journalRow == journalFirstRow + visibleRows) journalFirstRow++;
                                                }
                                            }
                                        }
                                    } else if (isPressed(513)) {
                                        if (detailShown) {
                                            if (--detailPage < 0) detailPage = 0;
                                            detailScrollDir = 0;
                                        } else {
                                            if (journalRow > 0) {
                                                if (--journalRow < journalFirstRow) journalFirstRow--;
                                            }
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (detailShown) detailShown = false;
                                        else {
                                            closeOverlay(4);
                                            if (overlayReturnState == 13)
                                                openOverlay(2);
                                            if (player.intStats[2] == 18) {
                                                player.setAction(7);
                                                closeOverlay(0);
                                            }
                                            autoRepeat = false;
                                            tabMarkMask = 0;
                                        }
                                        detailPage = 0;
                                        detailFirstLine = -1;
                                        detailLastPage = 0;
                                        detailShown = false;
                                    } else if (isPressed(32) && ownsAbility(journalRow)) {
                                        detailShown = true;
                                    }
                                }
                                break;
                        }
                        // The cursor icon advances one frame per tick, wrapping at the frame count
                        // of animation 1.
                        tabMarkFrame = ++tabMarkFrame % sprites[15].getStepCount(1);
                        break;
                    }
                    case 5:
                        if (isReleased(8912960)) {
                            resetInput(0);
                            closeOverlay(5);
                            openOverlay(3);
                        }
                        handlePagedTextKeys();
                        break;
                    case 6:
                        if (isReleased(8912960)) {
                            // The help screen syncs the record store before returning to screen 3.
                            syncRecordStore(0, true);
                            resetInput(0);
                            optionsCursor = 0;
                            closeOverlay(6);
                            openOverlay(3);
                        }
                        handleOptionsInput();
                        break;
                    case 7:
                        // The 32 key returns to screen 3, and the back key goes to screen 4.
                        if (isReleased(32) || isReleased(8912960)) {
                            resetInput(0);
                            optionsCursor = 0;
                            closeOverlay(7);
                            if (isReleased(32)) openOverlay(3);
                            if (isReleased(8912960)) openOverlay(4);
                        }
                        break;
                    case 8:
                        if (isReleased(32)) {
                            setState(23);
                            inPauseMenu = false;
                            menuIndex = -1;
                            // menuIndex starts at -1, so the pre-increment puts this first entry
                            // at slot 0.
                            menuStackKinds[++menuIndex] = 0;

                        } else if (isReleased(8912960)) {
                            resetInput(0);
                            optionsCursor = 0;
                            closeOverlay(8);
                            openOverlay(3);
                        }
                        break;
                    // The loop stops only on exact equality, so the distance to fadeTarget must be
                    // a multiple of fadeStep.
                    case 9:// slide the banner toward its target
                        if (bannerHeight != fadeTarget)
                            bannerHeight += fadeStep;
                        else
                            closeOverlay(9);
                        break;
                    case 10:
                        if (isHeld(4144)) {
                            closeOverlay(10);
                            // With no events left, either the game ends after level 6 or the next
                            // stage is loaded. Otherwise a panel is opened.
                            if (chapterReplay == 0) {
                                if (currentLevel == 6) {
                                    finishGame();
                                    beginTransition(true, 23);
                                    menuIndex = 0;
                                    // menuIndex is set to 0 and then pre-incremented, so this
                                    // entry goes into slot 1.
                                    menuStackKinds[++menuIndex] = 1;
                                    menuStackCursors[menuIndex] = 1;
                                } else {
                                    clearStepStates();
                                    clearQuests();
                                    resetActors();
                                    scriptVm.clearFrames();

                                    short[] range = scriptBlockRanges[currentLevel + 1];
                                    // Removes script blocks in the half-open range [range[0],
                                    // range[1]) taken from the next level's entry.
                                    for (int i = range[0]; i < range[1]; i++)
                                        scriptVm.removeBlock(i);
                                    // The map arrays are dropped before System.gc so their memory
                                    // can be reclaimed before startStage loads the next stage.
                                    mapCells = null;
                                    tileFrames = null;
                                    collisionGrid = null;
                                    System.gc();

                                    startStage(currentLevel + 1);
                                }
                            } else {
                                beginTransition(true, 23);
                                menuIndex = 0;
                                menuStackKinds[++menuIndex] = 2;
                                menuStackCursors[menuIndex] = 0;
                            }
                        }
                        break;
                    case 11:
                        if (isReleased(32)) {
                            closeOverlay(11);
                            beginTransition(false, 13);
                        }
                        scrollList();
                        break;
                    // The banner moves from -25 to 0 in steps of 5 (five ticks), holds for about
                    // 30 ticks of popupHoldTicks, then moves back and turns its own flag off. A
                    // popupPhase of 0 means idle.
                    case 12:// slide in, hold for 30 ticks, slide out
                        switch (popupPhase) {
                            case 1:
                                if (slideOffset < 0) slideOffset += 5;
                                else {
                                    slideOffset = 0;
                                    popupPhase = 2;
                                    popupHoldTicks = 0;
                                }
                                break;
                            case 2:
                                if (popupHoldTicks >= 30) popupPhase = 3;
                                break;
                            case 3:
                                if (slideOffset > -25) slideOffset -= 5;
                                else {
                                    slideOffset = -25;
                                    popupPhase = 0;
                                    closeOverlay(12);
                                }

                                break;
                        }
                        popupHoldTicks++;
                        break;
                }
            }
        }
    }

    private static void resetJournalEntries() {
        journalEntries[0] = 0;
        journalEntries[3] = 0;
    }

    private static void markJournalEntryDone(int group) {
        // Writes slot group * 3, so group must be 0 or 1 for the six-entry array; resetJournalEntries resets
        // exactly those two slots.
        journalEntries[group * 3] = 2;
    }

    private static void transferJournalEntries(SaveStream stream, boolean save) {
        // Save and load walk all six entries in the same order, so the stream stays aligned either
        // way.
        for (int i = 0; i < journalEntries.length; i++)
            if (save) stream.writeShort(journalEntries[i]);
            else {
                journalEntries[i] = stream.readShort();
            }
    }

    static void addResource(int resource, int amount) {
        // Resource 40 never touches resourceCounts here; it feeds the bonus points that the stat
        // editor on page 3 spends.
        if (resource == 40) {
            pointsEarned += amount;
            upgradePoints += amount;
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
                    // The achievement is unlocked only while bit 0x8000 of unlockedExtras is clear;
                    // bit 0x10000 gates the next one the same way.
                    if ((unlockedExtras & 0x8000) == 0)
                        unlockExtra((short) 15);
                } else if (resource == 34) {
                    if ((unlockedExtras & 0x10000) == 0)
                        unlockExtra((short) 16);
                }

                if (isHintPending(2097152)) {
                    startHint(2097152, 604, 0);
                }
            }

        }
    }

    /**
     * Codes not listed, such as 0, 9 and 11, map to 14. Several codes share a result, and -1 maps
     * to Integer.MIN_VALUE.
     */
    private static int speakerPortraitFrame(int code) {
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
    * abilityNameIds: 29 ids, one per slot bit 0..28; lowestBit, bitMask and selectDetailAction use the same bound.
    */
   static int flags1;
   private static int choiceAnswer;
   /*
    * Popup height is 25 + slideOffset, so starting at -25 gives a height of 0.
    */
   /*
    * quickSlotX: -29 is the fully hidden position of the slot menu; handleHudInput slides it between here and 0.
    */
   private static int pressedKey;
   private static boolean needsRefresh;
   private static boolean pendingClear;

   private static int speakerNameId(int code) {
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

   private static void finishTextBox() {
      closeOverlay(1);
      openOverlay(afterTextFlag);
      // Only kind-1 pages carry a choice. choiceAnswer 1 takes the first branch of each action type,
      // and anything else takes the second.
      if(textBoxKind == 1) {
         switch(choiceAction) {
         case 1:
            if(choiceAnswer == 1) {
               setQuestState(2, sideQuestId(nextSideQuestOffer), 1);
            } else {
               setQuestState(2, sideQuestId(nextSideQuestOffer), 3);
            }

            return;
         case 2:
            if(choiceAnswer == 1) {
               clearForRetry();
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
      choiceAction = action;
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
      closeOverlay(2);
      openOverlay(1);
      textBoxKind = kind;

      // Kinds 0 and 1 choose the keys that page up and down; other kinds keep the previous masks.
      switch(kind) {
      case 0:
         if(region == 1) {
            nextPageKeys = 32;
            prevPageKeys = 2048;
         } else {
            nextPageKeys = 4144;
            prevPageKeys = 2048;
         }
         break;
      case 1:
         nextPageKeys = 32;
         prevPageKeys = 8912960;
      }

      if(region == 1) {
         boxTitleId = id;
         int width = LayoutMetrics.pageWidth;
         int height = LayoutMetrics.pageHeight;
         // An id other than the sentinel reserves room for a header line in the other font, plus 5
         // px.
         if(boxTitleId != Integer.MIN_VALUE) {
            TextRenderer.setFont(titleFont);
            height -= TextRenderer.getLineHeight() + 5;
         }
         TextRenderer.setFont(normalFont);
         int lineHeight = TextRenderer.getLineHeight();
         textBuffer = page;
         short count;
         // Element 0 of the wrapped table is the line count. One line of height is held back, so a
         // height of 200 with 20 px lines gives (200 - 20) / 20 = 9 lines per page, and 20 lines
         // make (20 + 9 - 1) / 9 = 3 pages.
         boxPageLines = Math.min(count = (lineStarts = TextRenderer.wrapText(page, width))[0], (height - lineHeight) / lineHeight);
         boxPageCount = boxPageLines > 0 ? (count + boxPageLines - 1) / boxPageLines : 0;
         boxPage = 0;
         activeTextRegion = 1;
      } else {
         int textWidth;
         int maxHeight;
         RenderTarget target;
         if(region == 0) {
            // 52 px are taken from the width when the slot maps to an icon.
            textWidth = LayoutMetrics.topWidth - 4 - (speakerPortraitFrame(topSpeaker) != Integer.MIN_VALUE?52:0);
            maxHeight = LayoutMetrics.topHeight - 10;
            topPanelText = page;
            target = page;
         } else {
            textWidth = LayoutMetrics.bottomWidth - 4 - (speakerPortraitFrame(bottomSpeaker) != Integer.MIN_VALUE?52:0);
            maxHeight = LayoutMetrics.bottomHeight - 10;
            bottomPanelText = page;
            target = page;
         }

         TextRenderer.setFont(normalFont);
         int lineH = TextRenderer.getLineHeight();
         short[] widths = TextRenderer.wrapText(target, textWidth);
         TextRenderer.setFont(titleFont);
         int headerH = TextRenderer.getLineHeight();
         if(region == 0) {
            topPanelLines = widths;
         } else {
            bottomPanelLines = widths;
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
            topPanelPageLines = perPage;
            topPanelPage = 0;
            topPanelPageCount = pages;
         } else if(region == 2) {
            bottomPanelPageLines = perPage;
            bottomPanelPage = 0;
            bottomPanelPageCount = pages;
         }

         activeTextRegion = region;
      }

   }

   /**
    * choiceAnswer is recorded only for kind-1 pages, matching the check in finishTextBox.
    */
   private static void setChoiceAnswer(int value) {
      if(textBoxKind == 1) {
         choiceAnswer = value;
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
      openOverlay(12);
      popupText = text;
      popupPhase = 1;
   }

   private static void drawPopup(CanvasPainter painter) {
      // showCounter sets popupPhase to 1; while it is 0, nothing is drawn.
      if(popupPhase != 0) {
         int popupW = TextRenderer.getTextWidth(popupText) + 8;
         // Shift binds looser than minus, so x is (screenWidth - popupW) / 2. A 100 px label on a
         // 240 px screen gives popupW 108 and x 66.
         drawTintedBar(painter, -1610612736, Screen.screenWidth - popupW >> 1, 0, popupW, 25 + slideOffset);
         painter.setColor(0);
         painter.drawRect(Screen.screenWidth - popupW >> 1, 0, popupW, 25 + slideOffset);
         TextRenderer.drawText(popupText, Screen.screenWidth >> 1, 5 + slideOffset + TextRenderer.getLineHeight(), 33);
      }

   }

   // Picks the first set bit of detailActions, wrapping over the 29 item slots
   private static void selectDetailAction() {
      int bit = 0;

      // Ends only when detailActions has at least one bit in 0..28, which callers must ensure. Both
      // callers skip the call when detailActions is 0.
      while(true) {
         if((detailActions & 1 << bit) != 0) {
            detailAction = bit;
            TextRenderer.getText(abilityNameIds[detailAction], detailActionLabel);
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
      detailActions = flag;
      if(textId != -1) {
         TextRenderer.getText(textId, detailText = new RenderTarget());
         if(detailActions != 0) {
            selectDetailAction();
         }
      }

   }

   static void setDetailText(RenderTarget text, int flag) {
      detailText = null;
      detailActions = flag;
      if(text != null) {
         detailText = text;
         if(detailActions != 0) {
            selectDetailAction();
         }
      }

   }

   private static void handleHudInput() {
      if(playMode != 1 && playMode != 2) {
         // topBarHeight steps by 4 toward 13 in modes 1 and 2 and back toward 0 otherwise. It
         // overshoots to 16 (0, 4, 8, 12, 16).
         if(topBarHeight > 0) {
            topBarHeight -= 4;
         }
      } else if(topBarHeight < 13) {
         topBarHeight += 4;
      }

      if(!inCutscene) {
         if(isPressed(8912960)) {
            closeOverlay(12);
            closeOverlay(2);
            openOverlay(3);
         } else if(isPressed(32)) {
            closeOverlay(12);
            closeOverlay(2);
            openOverlay(4);
         } else if(detailText != null && detailActions != 0 && (player.flags & 256) == 0) {
            if(isReleased(4112) && currentTarget != null && currentTarget.kind != 12 && player.state != 3 && player.state != 6) {
               if(player.state != 4 && player.state != 5 && player.state != 7) {
                  player.handleCommand(detailAction);
               }
            }

            if(isPressed(128)) {
               if(currentTarget != null && currentTarget.kind == 12 && currentTarget.state != 13) {
                  int i;
                  // Searches forward from the entry after equippedSlot, wrapping around. When i equals
                  // the length, it revisits equippedSlot itself. If every entry is -1, equippedSlot stays
                  // put and no detail is set.
                  for(i = 1; i <= equippedAbilities.length; ++i) {
                     if(equippedAbilities[(equippedSlot + i) % equippedAbilities.length] != -1) {
                        equippedSlot = (equippedSlot + i) % equippedAbilities.length;
                        break;
                     }
                  }

                  if(equippedAbilities[equippedSlot] != -1) {
                     setDetailText(currentTarget.nameText(), 1 << equippedAbilities[equippedSlot]);
                  }
               }
            }
         }

         switch(quickSlotState) {
         case 1:
            // Slide-in: quickSlotX climbs by 11 from -29 (-18, -7, 4), and the first non-negative
            // value is clamped to 0 on the next tick, which opens state 2.
            if(quickSlotX < 0) {
               quickSlotX += 11;
            } else {
               quickSlotX = 0;
               setQuickSlotState(2);
            }

            if(isReleased(131072)) {
               setQuickSlotState(3);
               return;
            }
            break;
         case 2:
            if(isReleased(131072)) {
               setQuickSlotState(3);
               return;
            }
            break;
         case 3:
            // State 3 lasts one tick; after the action has run, the menu falls back to open.
            setQuickSlotState(2);
            break;
         case 4:
            // Slide-out: from 0 it falls to -11, -22 and -33, is then clamped to -29, and the menu
            // returns to idle.
            if(quickSlotX > -29) {
               quickSlotX -= 11;
               return;
            }

            quickSlotX = -29;
            setQuickSlotState(0);
            // A slot queued while this one was open becomes the new selection and starts sliding
            // in at once.
            if(queuedQuickSlot != -1) {
               setQuickSlotState(1);
               quickSlot = queuedQuickSlot;
               queuedQuickSlot = -1;
               return;
            }
         }
      }

   }

   private static void resetQuickSlot() {
      quickSlot = -1;
      quickSlotPriority = 0;
      queuedQuickSlot = -1;
      quickSlotState = 0;
      quickSlotX = -29;
   }

   private static boolean isQuickSlotEnabled(int bit) {
      if((enabledQuickSlots & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static void handleSlot(int slot, int action, int level) {
      if(action == 1) {
         // Only slots whose bit is set in enabledQuickSlots may open; the initial 31 allows slots 0 to 4.
         if((enabledQuickSlots & 1 << slot) == 0) {
            return;
         }

         if(quickSlotState == 0) {
            setQuickSlotState(1);
            quickSlot = slot;
            queuedQuickSlot = -1;
            quickSlotPriority = level;
            return;
         }

         // While a slot is open, a different slot is queued only if its level is at least the
         // current mask, so a lower-level request cannot displace a higher one.
         if(quickSlot != slot && queuedQuickSlot != slot && quickSlotPriority <= level) {
            setQuickSlotState(4);
            queuedQuickSlot = slot;
            quickSlotPriority = level;
            return;
         }
      } else {
         // Any other action releases the slot: it closes the slot if shown and drops it from the
         // queue.
         if(quickSlot == slot && quickSlotState != 0) {
            quickSlotPriority = 0;
            setQuickSlotState(4);
         }

         if(queuedQuickSlot == slot) {
            queuedQuickSlot = -1;
         }
      }

   }

   private static void setQuickSlotState(int mode) {
      quickSlotState = mode;
      // Entering state 3 fires the selected slot's action. Slots 0 and 3 then release themselves
      // through handleSlot, which moves the menu to state 4 before this call returns. The other
      // slots stay in 3 until handleHudInput moves them back.
      if(mode == 3) {
         switch(quickSlot) {
         case 0:
            markHintFinished(64);
            useItem(2);
            handleSlot(0, 2, 3);
            return;
         case 1:
            if(!player.isBuilding() && !player.isShieldUp()) {
               markHintFinished(128);
               useItem(4);
            }
            break;
         case 2:
            markHintFinished(4096);
            requestPlayMode(3);
            return;
         case 3:
            requestPlayMode(0);
            handleSlot(3, 2, 3);
            return;
         case 4:
            if(!player.isBuilding() && !player.isShieldUp()) {
               player.raiseShield();
               return;
            }
         }
      }

   }

   private static boolean ownsAbility(int bit) {
      if((ownedAbilities & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean playerHasAbility(int bit) {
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

   private static void clearTabMark(int bit) {
      tabMarkMask &= ~(1 << bit);
   }

   // Text wider than the row scrolls as a looping marquee drawn twice inside a clip
   private static void drawTextRow(CanvasPainter painter, RenderTarget text, int x, int y, int startX, int endX, Object font, int align) {
      TextRenderer.setFont(font);
      // The marquee offsets are static and shared by every call, so only one row at a time may
      // scroll. drawAbilitiesPage sends only the highlighted row through here.
      marqueeMinX = -TextRenderer.getTextWidth(text);
      // Text narrower than the row span is drawn once without scrolling.
      if(TextRenderer.getTextWidth(text) < endX - startX) {
         TextRenderer.drawText(text, x, y, align);
      } else {
         if(marqueeFirstX == 0) {
            // Two copies of the text leapfrog each other. The second starts one text width plus 40
            // px behind the first, so a width of 100 puts marqueeSecondX at 140 while marqueeFirstX is 0.
            marqueeSecondX = marqueeFirstX - marqueeMinX + 40;
         }

         // Each copy moves 2 px left per call. Once it is fully past the left edge (offset below
         // minus the width), it is placed width + 40 px after the other copy, so the gap stays
         // constant.
         if(marqueeFirstX > marqueeMinX) {
            marqueeFirstX -= 2;
         } else {
            marqueeFirstX = marqueeSecondX - marqueeMinX + 40;
         }

         if(marqueeSecondX > marqueeMinX) {
            marqueeSecondX -= 2;
         } else {
            marqueeSecondX = marqueeFirstX - marqueeMinX + 40;
         }

         // The painter is narrowed to the row span for the two copies, then restored from the
         // saved values.
         int[] saved;
         (saved = new int[4])[0] = painter.getClipX();
         saved[1] = painter.getClipY();
         saved[2] = painter.getClipWidth();
         saved[3] = painter.getClipHeight();
         painter.setClip(startX, 0, endX - startX, Screen.screenHeight);
         TextRenderer.drawText(text, startX + marqueeFirstX, y, 4);
         TextRenderer.drawText(text, startX + marqueeSecondX, y, 4);
         painter.setClip(saved[0], saved[1], saved[2], saved[3]);
      }

   }

   private static void drawAbilitiesPage(CanvasPainter painter) {
      TextRenderer.setFont(titleFont);
      int rightX = Screen.screenWidth - 7;
      penX = Screen.screenWidth >> 1;
      penY = 18 + sprites[15].getFrameHeight(2) + 2;
      drawTextId(304 + journalTab, penX, penY, 1);
      int valueX = rightX - sprites[15].getFrameWidth(13);
      int rowBottom = penY + 13;
      int listBottom = ScreenMetrics.contentBottom;
      penY += 32;
      SpriteSheet sprite;
      int cellW = (sprite = sprites[15]).getFrameWidth(10);
      int iconW = sprite.getFrameWidth(26);
      SpriteSheet.bindPainter(painter);
      TextRenderer.setFont(titleFont);
      drawTintedBar(painter, -1425931774, 4, penY - 3, rightX, journalRowHeight - 3);
      drawTextId(430, 11, penY - 1, 4);
      penX += iconW << 1;
      int shown = 0;

      int row;
      for(row = 0; row < 3; ++row) {
         sprite.drawFrame(31, penX + (iconW + 1) * row + 2, penY - 1, 0);
      }

      // Up to three chosen rows overlay the three empty frames, using frame 26 for rows 0-2, 27
      // for rows 3-5 and 28 for rows 6-7.
      for(row = 0; row < 8; ++row) {
         if(equippedRows[row]) {
            if(row < 3) {
               sprite.drawFrame(26, penX + (iconW + 1) * shown, penY - 1, 0);
            } else if(row >= 3 && row < 6) {
               sprite.drawFrame(27, penX + (iconW + 1) * shown, penY - 1, 0);
            } else if(row >= 6 && row < 8) {
               sprite.drawFrame(28, penX + (iconW + 1) * shown, penY - 1, 0);
            }

            ++shown;
         }

         if(shown >= 3) {
            break;
         }
      }

      penY += 26;
      TextRenderer.setFont(tintedFont);
      journalRowHeight = 20;
      // Rows are 26 px tall, so a contentBottom of 300 with penY at 144 fits 6 rows. The count
      // is capped at journalRowCount.
      visibleRows = (ScreenMetrics.contentBottom - penY) / 26;
      penX = iconW + 10 + 7;
      if(visibleRows >= journalRowCount) {
         visibleRows = journalRowCount;
      }

      if(journalRow < journalRowCount) {
         // journalFirstRow is the first visible row and journalRow the highlighted one. Because row
         // indexes abilityNameIds, journalFirstRow + visibleRows must not exceed 29.
         for(row = journalFirstRow; row < journalFirstRow + visibleRows; ++row) {
            TextRenderer.getText(abilityNameIds[row], textBuffer);
            RenderTarget copy;
            (copy = new RenderTarget(textBuffer.length(), 0)).append(textBuffer);
            if(row == 7) {
               sprite.drawFrameAnchored(25, Screen.screenWidth >> 1, penY + 13, 1);
            }

            if(row == journalRow) {
               painter.setColor(1846318);
               painter.fillRect(7, penY - 3, rightX - 7, journalRowHeight - 3);
               painter.setColor(0);
               painter.drawRect(7, penY - 3, rightX - 7, journalRowHeight - 3);
               drawTextRow(painter, copy, penX, penY, penX, rightX - (10 + (iconW << 1)), titleFont, 4);
            } else {
               drawTintedBar(painter, 855638016, 4, penY - 3, rightX, journalRowHeight - 3);
               TextRenderer.setFont(tintedFont);
               int[] saved;
               (saved = new int[4])[0] = painter.getClipX();
               saved[1] = painter.getClipY();
               saved[2] = painter.getClipWidth();
               saved[3] = painter.getClipHeight();
               painter.setClip(penX, penY, rightX - 10 - (iconW << 2), 13);
               TextRenderer.drawText(copy, penX, penY, 4);
               painter.setClip(saved[0], saved[1], saved[2], saved[3]);
            }

            // Left icon: owned rows below 8 use their group frame, owned rows from 8 up use 30,
            // and rows not owned use 29.
            if(row < 8 && ownsAbility(row)) {
               if(row < 3) {
                  sprite.drawFrame(26, 10 + (cellW >> 1), penY - 1, 0);
               } else if(row >= 3 && row < 6) {
                  sprite.drawFrame(27, 10 + (cellW >> 1), penY - 1, 0);
               } else if(row >= 6 && row < 8) {
                  sprite.drawFrame(28, 10 + (cellW >> 1), penY - 1, 0);
               }
            } else if(row >= 8 && ownsAbility(row)) {
               sprite.drawFrame(30, 10 + (cellW >> 1), penY - 1, 0);
            } else if(!ownsAbility(row)) {
               sprite.drawFrame(29, 10 + (cellW >> 1), penY - 1, 0);
            }

            if(row < 8) {
               if(ownsAbility(row)) {
                  sprite.drawFrame(32, valueX - (cellW >> 1) + 2, penY - 1, 0);
               }

               // Unchosen rows show frame 24 when three are already chosen or the row's item flag
               // is missing. They show 31 only if owned.
               if(row < equipableRows && !equippedRows[row]) {
                  if(equippedCount == 3 || row < ownedAbilityList.length && !playerHasAbility(ownedAbilityList[row])) {
                     sprite.drawFrame(24, valueX - (cellW >> 1) + 2, penY - 1, 0);
                  } else if(ownsAbility(row)) {
                     sprite.drawFrame(31, valueX - (cellW >> 1) + 2, penY - 1, 0);
                  } else {
                     sprite.drawFrame(24, valueX - (cellW >> 1) + 2, penY - 1, 0);
                  }
               }
            }

            penY += 26;
         }
      }

      // Arrows appear only when the list is longer than the rows shown.
      if(visibleRows < journalRowCount) {
         drawArrows(painter, valueX, rowBottom + 26 + 6, listBottom);
      }

      TextRenderer.setFont(titleFont);
      // The prompt shows only when the highlighted row can be toggled: one row chosen and this is
      // another row, two chosen, or three chosen and this is one of them.
      if(!detailShown && journalRow < 8 && ownsAbility(journalRow) && (equippedCount == 1 && !equippedRows[journalRow] || equippedCount == 2 || equippedCount == 3 && equippedRows[journalRow])) {
         RenderTarget label = TextRenderer.getText(431, null).concat(TextRenderer.getText(629, null));
         int centerX = Screen.screenWidth >> 1;
         int labelY = ScreenMetrics.contentBottom + 3;
         TextRenderer.drawText(label, centerX, labelY, 3);
      }

      if(detailShown && ownsAbility(journalRow)) {
         drawDetailPanel(painter);
      } else if(ownsAbility(journalRow)) {
         drawSoftKeyIcons(painter, 2, 3);
      } else {
         drawSoftKeyIcons(painter, -1, 3);
      }
   }

   private static void clearForRetry() {
      // Before a retry the failed attempt's cached actors are dropped; restartStage reloads them
      // from the save. Its running script frames end too, as on every other way out of a level.
      clearStepStates();
      scriptVm.clearFrames();
   }



    private static int focusState;
    /*
     * recipes: column 2 is the item index whose text ids sit in columns 0 and 1. Row 0 has 2, and
     * itemNameIds[2] is 461 while itemDescIds[2] is 498. The remaining columns are (count, item
     * index) pairs read by drawDetailPanel.
     */
    /*
     * upgradeTextIds: base text id for each stats row, indexed by journalRow 0..2.
     */
    // slopeTable: tan() of evenly spaced angles, scaled by 10000

    private static void drawStatsPage(CanvasPainter canvas) {
        TextRenderer.setFont(titleFont);

        int panelWidth  = Screen.screenWidth - 7;
        int headerHeight = 18 + sprites[15].getFrameHeight(2);
        penX = Screen.screenWidth >> 1;
        penY = headerHeight + 2;
        drawTextId(304 + journalTab, penX, penY, 1);

        int arrowX    = panelWidth - sprites[15].getFrameWidth(13);
        int upArrowY    = penY + 13;
        int downArrowY   = ScreenMetrics.baseY;
        penY = penY + 19;
        penX = Screen.screenWidth >> 1;

        SpriteSheet sprite = sprites[15];

        SpriteSheet.bindPainter(canvas);

        int cellW = sprite.getFrameWidth(10), cellH = sprite.getFrameHeight(10);

        TextRenderer.setFont(tintedFont);
        TextRenderer.getText(333, textBuffer);
        RenderTarget pointsText;
        (pointsText = new RenderTarget(textBuffer.length() + 60, 0)).append(textBuffer);
        pointsText.append(" = ");
        pointsText.append(upgradePoints);
        TextRenderer.drawText(pointsText, penX, penY, 1);

        penY += 13;

        if (!upgradeEditing) {
            TextRenderer.setFont(titleFont);
            // While key bit 0x80000 is active the hint blinks, using disabledFont on 3 of every 5
            // ticks.
            if (((activeHints & 0x80000) != 0)
                    && (tickCounter % 5L < 3L)) {
                TextRenderer.setFont(disabledFont);
            }
            if (!detailShown) {
                RenderTarget prompt = TextRenderer.getText(334, null);
                prompt = prompt.concat(TextRenderer.getText(629, null));
                int promptX = penX;
                int promptY = ScreenMetrics.baseY + 3;
                TextRenderer.drawText(prompt, promptX, promptY, 3);
            }

            TextRenderer.setFont(tintedFont);

            // The bar is ten cells of cellW with 1 px gaps, plus 3. With cellW = 8, barWidth is 93.
            for (int row = 0, level = 0,
                    barWidth = 2 + ((cellW + 1) * 10 + 1);
                   row < 3; row++) {
                penX = (Screen.screenWidth >> 1) - (barWidth >> 2);
                penY += 6;

                /* draw text */
                drawTextId(row + 328, 10, penY, 4);

                /* bullet bg */
                canvas.setColor(3810070);
                canvas.fillRect(penX - 1, penY - 1, barWidth - 2, cellH + 2);

                int barX = penX;


                /* Level empty */
                for (int cell = 1; cell <= 10; cell++) {
                    if (row == 0) level = draftAttackLevel / 100;
                    else if (row == 1) level = draftDefenseLevel / 100;
                    else if (row == 2) level = draftThirdLevel / 100;
                    // draw frame
                    sprite.drawFrame(10, penX, penY, 0);
                    penX += cellW + 1;
                }
                penX = barX;

                /* Level full */
                for (int cell = 1; cell <= 10; cell++) {
                    // Levels are stored in hundreds, so a value of 350 fills cells 1 to 3.
                    if (row == 0) level = attackLevel / 100;
                    else if (row == 1) level = defenseLevel / 100;
                    else if (row == 2) level = thirdUpgradeLevel / 100;

                    // These are drawn after the empty frames so that filled cells cover them.
                    if (cell <= level) {
                        // draw frame
                        sprite.drawFrame(11, penX, penY, 0);
                    }
                    penX += cellW + 1;
                }
                penY += 26;
            }

            if (!detailShown) {
                drawSoftKeyIcons(canvas, 2, 3);
            }
        } else {
            for (int row = 0, level = 0,
                    barWidth = 2 + ((cellW + 1) * 10 + 1);
                          row < 3; row++) {
                penX = (Screen.screenWidth >> 1) - (barWidth >> 2);

                if (row == journalRow) {
                    drawTintedBar(canvas, 0x55000000, 4, penY,
                            panelWidth, 26);

                    canvas.setColor(52709);
                    canvas.drawLine(4, penY, panelWidth + 4, penY);
                    canvas.drawLine(4, penY + 26,
                            panelWidth + 4, penY + 26);
                }

                penY += 7;

                // A label too wide for the space left of the bar goes through drawTextRow instead
                // of being cut to the region.
                if ((row == journalRow)
                        && (TextRenderer.getTextWidth(
                                    TextRenderer.getText(row + 328, textBuffer))
                            > (panelWidth - barWidth - 14 - 8))) {
                    drawTextRow(canvas, TextRenderer.getText(row + 328, textBuffer), 10, penY, 10, panelWidth - barWidth - 14 - 8, tintedFont, 4);
                } else {
                    int[] saved;

                    (saved = new int[4])[0] = canvas.getClipX();
                    saved[1] = canvas.getClipY();
                    saved[2] = canvas.getClipWidth();
                    saved[3] = canvas.getClipHeight();

                    canvas.setClip(10, penY, panelWidth - 24, 13);
                    TextRenderer.drawText(TextRenderer.getText(row + 328, textBuffer), 10, penY, 4);
                    canvas.setClip(saved[0], saved[1], saved[2], saved[3]);
                }

                canvas.setColor(3810070);
                canvas.fillRect(penX - 1, penY - 1, barWidth - 2, cellH + 2);

                // level here! (init)
                if (row == 0)
                    level = draftAttackLevel / 100;
                else if (row == 1)
                    level = draftDefenseLevel / 100;
                else if (row == 2) { level = draftThirdLevel / 100;
                }

                if (row == journalRow) {
                    canvas.setColor(2976374);
                    canvas.fillRect(penX - 1, penY - 1, barWidth - 2, cellH + 2);

                    // The left marker appears only while the bonus level can drop (above 0), and
                    // the right one only while it can rise (below 10).
                    if (level > 0) {
                        sprite.drawFrame(9, penX - 2,
                                penY + (cellH >> 1), 0);
                    }
                    if (level < 10) {
                        sprite.drawFrame(6,
                                penX + barWidth - 2,
                                penY + (cellH >> 1), 0);
                    }
                }

                int barX = penX;

                for (int cell = 1; cell <= 10; cell++) {
                    if (row == 0)
                        level = draftAttackLevel / 100;
                    else if (row == 1)
                        level = draftDefenseLevel / 100;
                    else if (row == 2) {
                        level = draftThirdLevel / 100;
                    }
                    if (cell <= level) {
                        if (row == journalRow) {
                            // Level descriptions are consecutive text ids starting at
                            // upgradeTextIds[row], so level 3 of row 0 uses 353 + 2. The box is cleared
                            // and redrawn for every filled cell, so the text left on screen
                            // belongs to the last filled cell, which is the current level.
                            TextRenderer.getText(upgradeTextIds[journalRow] + cell - 1, textBuffer);

                            lineStarts = TextRenderer.wrapText(textBuffer, panelWidth - 14);

                            int[] saved;
                            (saved = new int[4])[0] = canvas.getClipX();
                            saved[1] = canvas.getClipY();
                            saved[2] = canvas.getClipWidth();
                            saved[3] = canvas.getClipHeight();
                            canvas.setClip(4,ScreenMetrics.baseY - 26, panelWidth, 52);
                            canvas.setColor(1846318);
                            canvas.fillRect(4, ScreenMetrics.baseY - 26, panelWidth, 52);
                            TextRenderer.drawLines(textBuffer, lineStarts, 1, lineStarts[0], 13, ScreenMetrics.baseY - 26 + 6, 0);
                            canvas.setClip(saved[0], saved[1], saved[2], saved[3]);
                        }
                        // Frame 12 marks bonus cells, and frame 19 adds a marker on the highest
                        // bonus cell of the selected row. Frame 11 for the base level is drawn
                        // over these afterwards.
                        sprite.drawFrame(12, penX, penY, 0);
                        if (row == journalRow && cell == level)
                            sprite.drawFrame(19, penX, penY, 0);
                    } else {
                        sprite.drawFrame(10, penX, penY, 0);
                    }
                    penX += cellW + 1;
                }
                penX = barX;

                for (int cell = 1; cell <= 10; cell++) {
                    if (row == 0)
                        level = attackLevel / 100;
                    else if (row == 1)
                        level = defenseLevel / 100;
                    else if (row == 2)
                        level = thirdUpgradeLevel / 100;
                    if (cell <= level) {
                        // draw full
                        sprite.drawFrame(11, penX, penY, 0);
                    }
                    penX += cellW + 1;
                }
                penY += 16;
            }
            if (!detailShown) {
                drawSoftKeyIcons(canvas, 4, 5);
            }
        } /* arrows */
        if (visibleRows < journalRowCount) {
            drawArrows(canvas, arrowX,
                    upArrowY, downArrowY);
        }
        // Drawn last so the detail panel sits on top of the bars.
        if (detailShown)
            drawDetailPanel(canvas);
    }

    private static void drawSummary(CanvasPainter canvas) {
        TextRenderer.setFont(titleFont);

        int panelWidth  = Screen.screenWidth - 7;
        int headerHeight = 18 + sprites[15].getFrameHeight(2);

        penX = Screen.screenWidth >> 1;
        penY = headerHeight + 2;
        int arrowX = panelWidth - sprites[15].getFrameWidth(13);
        int upArrowY = penY + 13;
        int downArrowY = ScreenMetrics.baseY;

        drawTextId(304 + journalTab, penX, penY, 1);

        penY += 13;

        if (journalEntries[0] == 1) {
            SpriteSheet sprite = sprites[15];
            SpriteSheet.bindPainter(canvas);

            // The up arrow shows once the page starts past the first entry.
            if (pagedFirstLine > 1) {
                // draw frame
                sprite.drawFrame(13, arrowX,
                        upArrowY, 0);
            }
            // The down arrow shows while more entries follow the visible page. For example, with
            // pagedFirstLine = 1, pagedPageLines 5 and pagedLineCount 8, entries 1..5 are shown and 5 < 8.
            if (pagedFirstLine + pagedPageLines - 1 < pagedLineCount) {
                // draw frame
                sprite.drawFrame(14, arrowX, downArrowY, 0);
            }

            drawPagedText(10, penY + 7,
                    ScreenMetrics.baseY - 45 - 26,
                    ScreenMetrics.baseY - 45 - 26, 4);
        }

        drawSoftKeyIcons(canvas, -1, 3);
    }

    private static void handleNavigation() {
        handlePagedTextKeys();
        // Nothing moves while 4112 is pressed. 32770 moves down, clamped to journalRowCount - 1; when
        // journalRowCount is 0, this sets journalRow to -1. 513 moves up, clamped to 0.
        if (!isPressed(4112))
           if (!isPressed(32770)) {
                if (isPressed(513)) {
                    if ((journalRow > 0))
                        journalRow--;
                    else
                        journalRow = 0;
                } else if (isPressed(8912960)) {
                    closeOverlay(4);
                    if (overlayReturnState == 13) {
                        openOverlay(2);
                    }
                    if (player.intStats[2] == 18) {
                        player.setAction(7);
                        closeOverlay(0);
                    }
                    autoRepeat =  false;
                    tabMarkMask = 0;
                }
            } else if ((journalRow >= (journalRowCount - 1)))
                journalRow = journalRowCount - 1;
            else
                journalRow++;
    }

    private static void drawDetailPanel(CanvasPainter canvas) {
        int titleId = -1;

        int bodyId = -1;

        switch (journalTab) {
            case 0:
                titleId = -1;
                bodyId = -1;
                break;
            case 1:
                // journalRow is a position in the built item list, translated to an item index
                // through itemList.
                titleId = itemNameIds[itemList[journalRow]];
                bodyId = itemDescIds[itemList[journalRow]];
                break;
            case 2:
                titleId = recipes[journalRow][0];
                bodyId = recipes[journalRow][1];
                break;
            case 3:
                titleId = 307;
                bodyId = 624;
                break;
            case 4:
                titleId = abilityNameIds[journalRow];
                bodyId = abilityDescIds[journalRow];
                break;
            default:
                break;
        }

        TextRenderer.setFont(titleFont);

        int panelWidth = Screen.screenWidth - 7;
        penX = Screen.screenWidth >> 1;
        int headerHeight = 18 + sprites[15].getFrameHeight(2) + 3;
        penY = headerHeight + 26;
        int panelTop = penY;

        int panelHeight = (Screen.screenHeight >> 1) + (Screen.screenHeight >> 4);

        canvas.setColor(1846318);
        canvas.fillRect(4, penY - 3, panelWidth, panelHeight);
        canvas.setColor(0);
        canvas.drawRect(4, penY - 3, panelWidth, panelHeight);

        TextRenderer.setFont(normalFont);

        // Vertical gap below the title text.
        journalRowHeight = 16;
        if (titleId != -1) {
            penY += 3;

            drawTextRow(canvas, TextRenderer.getText(titleId, textBuffer), 10, penY, 10, panelWidth - 7 - 10, normalFont, 4);

            TextRenderer.setFont(tintedFont);
        }
        penY += journalRowHeight;
        if (bodyId != -1) {
            TextRenderer.getText(bodyId, textBuffer);
            RenderTarget body;

            if (journalTab == 2) {
                // The extra 300 px leaves room for the count and item pairs appended after the
                // text.
                body = new RenderTarget(textBuffer.length() + 300, textBuffer.getHeight());
            } else {
                body = new RenderTarget(textBuffer.length(), textBuffer.getHeight());
            }
            body.append(textBuffer);

            if (journalTab == 2) {
                // Each row of recipes is {text id, alt text id, item index, then (count,
                // item index) pairs}. Starting at 3 and advancing i twice per pass reads one pair,
                // so every row needs complete pairs after column 2. For example, row {462, 499, 3,
                // 1, 19, 2, 10} appends "1X" item 19, then "2X" item 10.
                for (int i = 3; i < recipes[journalRow].length; i++) {
                    body.append("|  ");
                    body.append(recipes[journalRow][i]);
                    body.append("X ");
                    i++;
                    TextRenderer.getText(itemNameIds[recipes[journalRow][i]], textBuffer);
                    body.append(textBuffer);
                }
            }
            short[] lines = TextRenderer.wrapText(body, panelWidth - 14 - 7);
            int rowsShown;

            // Paging applies only when the wrapped lines, at 13 px each, overflow panelHeight; a
            // page then holds panelHeight / 15 lines. With panelHeight = 180 and 30 lines there
            // are 12 lines per page and detailLastPage is 2. Page 2 starts at row 25 and shows 30 - 24 = 6 rows.
            if (lines[0] * 13 > panelHeight) {
                int linesPerPage = panelHeight / 15;
                detailLastPage = (lines[0] - 1) / linesPerPage;

                // Rows passed to drawLines count from 1, hence the +1.
                detailFirstLine = detailPage * linesPerPage + 1;

                if (detailPage == detailLastPage)
                    linesPerPage = lines[0] - detailLastPage * linesPerPage;
                rowsShown = linesPerPage;
            } else {
                rowsShown = lines[0];
                detailFirstLine = detailPage * rowsShown + 1;
            }
            TextRenderer.drawLines(body, lines, detailFirstLine, rowsShown, 17, penY, 0);
            penY += lines[0] * 13;

            if (detailLastPage > 0) {
                /* draw scrollbar */
                canvas.fillRect(panelWidth - 7, panelTop + 7, 7, panelHeight - 21);
                // The track is split into detailLastPage + 1 equal steps. With panelHeight = 180 and
                // detailLastPage = 2, each step is (180 - 21) / 3 = 53 px.
                detailThumbHeight = (panelHeight - 21) / (detailLastPage + 1);
                canvas.setColor(1846318);
                canvas.fillRect(panelWidth - 6, panelTop + 8 + detailThumbHeight * detailPage, 5, detailThumbHeight - 2);
                int bottomArrowY = panelTop + panelHeight - 14;

                if (detailScrollDir != -1) {
                    canvas.setColor(0);

                    if (detailScrollDir == 0) {
                        int arrowY = panelTop + panelHeight - 14;
                        canvas.drawLine(panelWidth - 7, arrowY + 2, panelWidth, arrowY + 2);
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, arrowY + 11, panelWidth - 7, arrowY + 2);
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, arrowY + 11, panelWidth, arrowY + 2);
                        // detailScrollDir is cleared after one draw, so the pressed arrow shows for a
                        // single frame unless it is set again.
                        detailScrollDir = -1;
                    } else if (detailScrollDir == 1) {
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, panelTop - 2, panelWidth - 7, panelTop + 7 - 3);
                        canvas.drawLine(panelWidth - 7, panelTop + 7 - 3, panelWidth, panelTop + 7 - 3);
                        canvas.drawLine((panelWidth + panelWidth - 7) / 2, panelTop - 2, panelWidth, panelTop + 7 - 3);
                        detailScrollDir = -1;
                    }
                } else {
                    canvas.setColor(0);
                    canvas.fillTriangle((panelWidth + panelWidth - 7) / 2, panelTop - 2, panelWidth, panelTop + 7 - 3, panelWidth - 7, panelTop + 7 - 3);
                    canvas.fillTriangle(panelWidth - 7, bottomArrowY + 2, (panelWidth + panelWidth - 7) / 2, bottomArrowY + 11, panelWidth, bottomArrowY + 2);
                }
            }
        }
        drawSoftKeyIcons(canvas, -1, 3);
    }

    private static void drawArrows(CanvasPainter canvas, int x, int upY, int downY) {
        // Arrows appear only when the list has more entries than visible rows: up while not on the
        // first entry, down while not on the last.
        if (visibleRows < journalRowCount) {
            SpriteSheet sprite = sprites[15];

            SpriteSheet.bindPainter(canvas);

            if ((journalRow > 0)) {
                // draw frame
                sprite.drawFrame(13, x, upY, 0);
            }
            if ((journalRow < (journalRowCount - 1))) {
                // draw frame
                sprite.drawFrame(14, x, downY, 0);
            }
        }
    }

    private static void buildPageContent() {
        clearTabMark(previousJournalTab);

        RenderTarget text = null;

        switch (journalTab) {
            case 1:
                journalRow = 0;
                journalFirstRow = 0;

                buildItemList();
                break;

            case 0:
                // Two passes run over the two groups of three in journalEntries: the first sums widths
                // to size the target, and the second fills it. The 20 px starting width covers the
                // "||" and "|||" separators. A group whose flag is not 1 or whose text id is -1 is
                // skipped in both passes, so text is non-null whenever the second pass appends.
                int width = 20;
                RenderTarget last = null;
                for (int group = 0; group < 2; group++) {
                    int base = group * 3;
                    if ((journalEntries[base] == 1) && (journalEntries[base + 1] != -1)) {
                        RenderTarget label = null;

                        if (group == 0) {
                            label = TextRenderer.getText(313, null);
                        } else {
                            label = TextRenderer.getText(314, null);
                        }
                        width += label.length();

                        last = TextRenderer.getText(journalEntries[base + 1], null);
                        width += last.length();
                    }
                }
                if (last != null) {
                    // Height is taken from the last text measured.
                    text = new RenderTarget(width, last.getHeight());
                }

                for (int group = 0; group < 2; group++) {
                    int base = group * 3;
                    if ((journalEntries[base] == 1) && (journalEntries[base + 1] != -1)) {
                        if (group == 0) {
                            text.append(TextRenderer.getText(313, null));
                        } else {
                            text.append(TextRenderer.getText(314, null));
                        }
                        text.append("||");
                        text.append(TextRenderer.getText(journalEntries[base + 1], null));

                        if (group == 0) {
                            text.append("|||");
                        }
                    }
                }
                if (text != null) {
                    initPagedText(text, Screen.screenWidth - 14, ScreenMetrics.baseY - 45 - 26);
                }
                break;

            case 2:
                journalRow = 0;
                journalFirstRow = 0;

                journalRowCount = recipes.length;
                break;

            case 3:
                journalRow = 0;
                journalFirstRow = 0;
                break;

            case 4:
                journalRow = 0; journalFirstRow = 0;

                equipableRows = 8;
                int ownedCount = 0;

                // Only ids 0..22 are checked, and ownedAbilityList receives exactly the set ones, in
                // ascending order.
                for (int id = 0; id < 23; id++) {
                    if (ownsAbility(id))
                        ownedCount++;
                }
                int foundCount = 0;

                int found[] = new int[23];

                for (int id = 0; id < 23; id++) {
                    if (ownsAbility(id)) {
                        found[foundCount] = id;
                        foundCount++;
                    }
                }

                ownedAbilityList = new int[ownedCount];


                for (int i = 0; i < ownedCount; i++)
                    ownedAbilityList[i] = found[i];
                equippedRows = new boolean[equipableRows];

                // The list length is fixed at 23 regardless of how many ids were found.
                journalRowCount = 23;

                equippedCount = 0;

                for (int i = 0; i < equippedRows.length; i++)
                    equippedRows[i] = false;

                // equippedAbilities must be non-null here, and every selected value must be below equipableRows (8)
                // because it indexes equippedRows.
                for (int i = 0; i < equippedAbilities.length; i++) {
                    if (ownsAbility(equippedAbilities[i]) && (equippedAbilities[i] != -1)) {
                        equippedRows[equippedAbilities[i]] = true;
                        equippedCount++;
                    }
                }
                // With nothing selected, entry 0 becomes the selection so that one entry is always
                // marked.
                if (equippedCount == 0) {
                    equippedAbilities[0] = 0;
                    equippedCount = 1;
                    equippedRows[equippedAbilities[0]] = true;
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
                requestPlayMode(3);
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
                markHintFinished(256);
                player.intStats[11] = 300;
                // The base duration is 300; it rises to 400 when thirdUpgradeLevel is 200..299 and to 500
                // from 300 upward.
                if (thirdUpgradeLevel >= 300)
                    player.intStats[11] += 200;
                else if (thirdUpgradeLevel >= 200)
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

            (sprite = newActor(13)).initLabel(player.posX, player.posY - 26, 10, itemNameIds[index]);

            sprite.setLabelSuffix(-1, 2, 1);

            addActor(sprite);
        }

        // closeMenu closes the menu, but only when mode is 14, using the same steps as the
        // close key in handleNavigation.
        if (closeMenu && (mode == 14)) {
            closeOverlay(4);
            if (overlayReturnState == 13) {
                openOverlay(2);
            }
            if (player.intStats[2] == 18) {
                player.setAction(7);
                closeOverlay(0);
            }
            autoRepeat =  false;
            resetInput(0);
        }
    }

    private static boolean canUseItem(int item) {
        switch (item) {
            case 0:
                if ((playMode != 0) || (player.isShieldUp())
                    || (player.isBuilding())
                    || (Sprite.isProjectileSelected())) {
                    return false;
                }
                break;

            case 1:
                if ((playMode == 1) || (playMode == 2)) {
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
                if (player.isArmored()) {
                    return false;
                }
                break;

            case 4:
                if (((sprites[68].flags & 0x1000) == 0)
                    || (player.isBuilding()) || (player.isShieldUp())) {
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
        // After the per-item checks, itemUsable decides. Only indices 0 to 4 and 6 to 8 are true,
        // so every other item is always refused. item must be below 41, the table length.
        return itemUsable[item];
    }

    private static void buildItemList() {
        int count = 0;
        int[] list = new int[41];

        // Index 40 is left out of the list even when owned. itemListLength and journalRowCount both receive
        // the count, and itemList maps a list position to an item index.
        for (int i = 0; i < 41; i++) {
            if ((resourceCounts[i] > 0)
                    && (itemNameIds[i] != -1)
                    && (i != 40)) {
                list[count] = i;
                count++;
            }
        }
        itemListLength = count;
        journalRowCount = count;
        itemList = null;
        itemList = new int[itemListLength];
        for (int i = 0; i < itemListLength; i++) {
            itemList[i] = list[i];
        }
    }

    private static void transferUpgrades(SaveStream save, boolean write) {
        // Write order and read order must match: attackLevel, defenseLevel, thirdUpgradeLevel, upgradePoints.
        if (write) {
            save.writeInt(attackLevel);
            save.writeInt(defenseLevel);
            save.writeInt(thirdUpgradeLevel);
            save.writeInt(upgradePoints);
        } else {
            attackLevel = save.readInt();
            defenseLevel = save.readInt();
            thirdUpgradeLevel = save.readInt();
            upgradePoints = save.readInt();
        }
    }

    private static void loadPreset(int level) {
        attackLevel = defenseLevel = thirdUpgradeLevel = upgradePoints = 0;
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
        byte[] offsets = levelStartItems[level];

        for (int i = 0; i < offsets.length; i += 2) {
            if (offsets[i] != -1) {
                resourceCounts[offsets[i]] += offsets[i + 1];
            }
        }
        // 300 points per level, capped at 1200, so level 4 and above all get 1200.
        upgradePoints = level * 300;

        if (upgradePoints > 1200) {
            upgradePoints = 1200;
        }
    }



    static int levelState;
    public static int modeFlags;

    /**
     * Both paths enter state 26 and keep target for when the transition ends. Fading out starts
     * the border at 0; otherwise it starts at 10 with a forced redraw.
     */
    private static void beginTransition(boolean fadeOut, int target) {
        transitionTarget = target;
        darkBorder = true;
        if (fadeOut) {
            transitionStep = 0;
            closeOverlay(2);
            transitionKind = 1;
        } else {
            transitionStep = 10;
            forceRedraw = true;
            transitionKind = 2;
        }
        setState(26);
    }

    /**
     * The first argument is the vertical position and the second a text id. Returns the position
     * for the next label. A label that would pass Screen.screenHeight - 40 is not drawn, and the
     * position comes back unchanged. lastResultRow keeps the highest count asked for and lastDrawnResultRow the
     * last one drawn, so drawChapterResult can show that labels were cut off.
     */
    private static int drawResultRow(int top, int textId, RenderTarget text, int count) {
        int result = top;
        if (lastResultRow < count) {
            lastResultRow = count;
        }
        if (count < 0) {
            return result;
        }
        TextRenderer.getText(textId, textBuffer);
        lineStarts = TextRenderer.wrapText(textBuffer, TextLayout.wrapWidth);
        // The first entry of the wrap result is used as the line count, so this is the label
        // height.
        int height = lineStarts[0] * TextRenderer.getLineHeight();

        if (result + height + 11 > Screen.screenHeight - 40) {
            return result;
        }
        TextRenderer.drawLines(textBuffer, lineStarts, 1, lineStarts[0], 11, result, 4);
        TextRenderer.drawText(text, Screen.screenWidth - 20, result + (height - TextRenderer.getLineHeight() >> 1), 8);
        lastDrawnResultRow = count;
        return result + height + 11;
    }

    private static void drawChapterResult(CanvasPainter painter) {
        int part = 0;
        int minutes = 0;
        SpriteSheet panel = sprites[2];

        painter.setColor(0);
        painter.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        drawTintedBar(painter, -1610612736, 0, 40, Screen.screenWidth, Screen.screenHeight - 80);

        panel.drawFrame(4, Screen.screenWidth >> 1, 40, 0);
        panel.drawFrame(4, Screen.screenWidth >> 1, Screen.screenHeight - 40, 0);

        if (lastDrawnResultRow != lastResultRow) {
            sprites[2].drawFrame(2, Screen.screenWidth >> 1, Screen.screenHeight - 40 + 10, 0);
        }

        TextRenderer.setFont(titleFont);
        // stageTable holds 9 entries per level; entry 5 is the title text id.
        TextRenderer.getText(stageTable[currentLevel * 9 + 5], textBuffer);
        TextRenderer.setFont(titleFont);
        lineStarts = TextRenderer.wrapText(textBuffer, Screen.screenWidth);
        TextRenderer.drawLines(textBuffer, lineStarts, 1, lineStarts[0], Screen.screenWidth >> 1, 7, 1);
        drawTextId(539, Screen.screenWidth >> 1, 43, 1);
        TextRenderer.setFont(normalFont);

        StringBuffer time = new StringBuffer();
        // playTime is in milliseconds. Hours appear only when nonzero; minutes and seconds always
        // use two digits. For example, 3725000 gives "01:02:05" and 65000 gives "01:05".
        if ((part = playTime / 3600000) != 0) {
            if (part < 10) {
                time.append('0').append(part).append(':');
            } else {
                time.append(part).append(':');
            }
        }
        if ((minutes = (playTime - part * 3600000) / 60000) >= 0) {
            if (minutes < 10) {
                time.append('0').append(minutes).append(':');
            } else {
                time.append(minutes).append(':');
            }
        }
        if ((part = (playTime - part * 3600000 - minutes * 60000) / 1000) < 10) {
            time.append('0').append(part);
        } else {
            time.append(part);
        }
        int nextY = drawResultRow(drawResultRow(74, 300, new RenderTarget(time.toString()), 0), 541, new RenderTarget(String.valueOf(pointsEarned)), 1);

        // The guard keeps an shotsFired of 0 from dividing; the percentage is then clamped to
        // 0..100.
        int percent = 0;
        if (shotsFired > 0) {
            percent = shotsHit * 100 / shotsFired;
        }

        if (percent >= 100) {
            percent = 100;
        } else if (percent <= 0) {
            percent = 0;
        }

        drawResultRow(nextY, 540, new RenderTarget(String.valueOf(percent)), 1);
        drawSoftKeyIcons(painter, 10, -1);
    }

    private static void drawProgressBar(CanvasPainter painter) {
        painter.drawImageAt(backBuffer, 0, 0, 0);
        int barY = Screen.screenHeight - 10;
        int barWidth = Screen.screenWidth - 4 - 1;

        TextRenderer.setFont(titleFont);
        drawTintedBar(painter, -1610612736, 2, barY - TextRenderer.getLineHeight(), Screen.screenWidth, TextRenderer.getLineHeight());
        drawTextId(294, 2, barY - TextRenderer.getLineHeight(), 4);

        painter.setColor(-1);
        painter.drawRect(2, barY, barWidth, 7);
        painter.setColor(-5592406);
        // The inner fill is inset 2 pixels and scales with loadProgress/loadProgressMax; loadProgressMax must
        // be nonzero. With barWidth 235, half progress fills 115 pixels.
        painter.fillRect(4, barY + 2, (barWidth - 4) * loadProgress / loadProgressMax, 4);
    }

    private static void clearScreen(CanvasPainter painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Sorts drawOrder[left..right] ascending by the drawKeys of each stored index. The first
     * element is swapped to the end as the pivot, and equal keys go to the left part. The left
     * part recurses while the loop handles the right part.
     */
    private static void quickSort(int left, int right) {
        while (right > left) {
            int pivot = drawKeys[drawOrder[left]];
            short tmp = drawOrder[left];
            drawOrder[left] = drawOrder[right];
            drawOrder[right] = tmp;
            int store = left;
            for (int i = left; i < right; i++) {
                if (drawKeys[drawOrder[i]] <= pivot) {
                    short swap = drawOrder[store];
                    drawOrder[store] = drawOrder[i];
                    drawOrder[i] = swap;
                    store++;
                }
            }
            short swap = drawOrder[store];
            drawOrder[store] = drawOrder[right];
            drawOrder[right] = swap;
            quickSort(left, store - 1);
            left = store + 1;
        }
    }

    private static void handleCommand(int command) {
        int cursor;
        switch (command) {
            case 274:
                chapterReplay = 0;
                // With saved progress, state 8 is entered instead of starting stage 0 directly.
                if (savedLevel >= 0 || clearedStages > 0) {
                    setState(8);
                } else {
                    stopTrack();
                    loadCommonScripts();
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
                stopTrack();

                playSound(9);
                moreGamesView.open("mnu");
                setState(19);
                break;
            case 281:
                chapterReplay = 0;
                stopTrack();
                loadCommonScripts();
                restartStage(savedLevel);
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
                initPagedText(versionText, Popup.wrapWidth, Popup.pageHeight);
                setState(24);
                break;
            case 280:
                setState(9);
                break;
            case 317:
                // Pushes a menu level; menuStackKinds and menuStackCursors hold 4 levels. The cursor starts on
                // the second entry when savedLevel is -1.
                menuStackKinds[++menuIndex] = 1;
                cursor = menuIndex;
                int firstEntry = savedLevel == -1 ? 1 : 0;
                menuStackCursors[cursor] = firstEntry;
                break;
            case 319:
                menuStackKinds[++menuIndex] = 2;
                menuStackCursors[menuIndex] = 0;
                break;
            case 320:
                menuStackKinds[++menuIndex] = 3;
                menuStackCursors[menuIndex] = 0;
                break;
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 326:
            case 327:
                chapterReplay = 1;
                resetAll();
                loadCommonScripts();
                // Commands 321..327 select levels 0..6.
                int levelIndex = command - 321;
                loadPreset(levelIndex);
                startStage(levelIndex);
                break;
            case 581:
                if (!extraInfoShown && !isExtraLocked(menuStackCursors[menuIndex])) {
                    extraInfoShown = true;
                }
                break;
            case 287:
                // Back first closes the bonus view; only after that does it pop a menu level.
                if (extraInfoShown) {
                    extraInfoShown = false;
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
        if (r[2] - viewLeft < 10) {
            return true;
        }
        if (r[0] - viewLeft > Screen.viewWidth - 10) {
            return true;
        }
        if (r[3] - viewTop < 10) {
            return true;
        }
        return r[1] - viewTop > Screen.viewHeight - 10;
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
     * Otherwise it is the i with quarterWaveTable[i+1] < value < quarterWaveTable[i-1], or -1 when no entry fits.
     */
    public static int lookupAngle(long value) {
        if (value >= 65536L) {
            return 0;
        }
        if (value <= 0L) {
            return 90;
        }
        int last = quarterWaveTable.length - 1;
        for (int i = 1; i < last; ++i) {
            if (quarterWaveTable[i - 1] <= value || quarterWaveTable[i + 1] >= value)
                continue;
            return i;
        }
        return -1;
    }

    /**
     * Folds any angle, negative ones included, into 0..359 before reading the 91-entry quarter
     * table. For example, -30 becomes 330 and reads quarterWaveTable[30].
     */
    public static int sin(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else {
            angle %= 360;
        }
        if (angle <= 90) {
            return quarterWaveTable[angle];
        }
        if (angle <= 180) {
            return -quarterWaveTable[180 - angle];
        }
        if (angle <= 270) {
            return -quarterWaveTable[angle - 180];
        }
        return quarterWaveTable[360 - angle];
    }

    public static int cos(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else {
            angle %= 360;
        }
        if (angle <= 90) {
            return quarterWaveTable[90 - angle];
        }
        if (angle <= 180) {
            return quarterWaveTable[angle - 90];
        }
        if (angle <= 270) {
            return -quarterWaveTable[270 - angle];
        }
        return -quarterWaveTable[angle - 270];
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
                painter.drawLine((x0 >> 6) - viewLeft, (y0 >> 6) - viewTop, (x1 >> 6) - viewLeft, (y1 >> 6) - viewTop);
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
    static void initCurveBuffers() {
        curvePoints = new int[8][];
        for (int i = 0; i < 8; ++i) {
            curvePoints[i] = new int[64];
        }
        curveLinks = new byte[2][];
        for (int i = 0; i < 2; ++i) {
            curveLinks[i] = new byte[64];
        }
        curveHalf = 0;
        swapCurveBuffers();
        curveNext[0] = -1;
        prevCurveNext[0] = -1;
    }

    /**
     * curveHalf picks which half of the eight point arrays and two link arrays is written now.
     * The other half is read as the previous frame. Each half is four coordinate arrays of 64
     * entries plus one link array.
     */
    private static void swapCurveBuffers() {
        int current = curveHalf;
        curveNext = curveLinks[current];
        int base = current << 2;
        curveX1 = curvePoints[base++];
        curveY1 = curvePoints[base++];
        curveX2 = curvePoints[base++];
        curveY2 = curvePoints[base];
        int other = 1 - curveHalf;
        prevCurveNext = curveLinks[other];
        int otherBase = other << 2;
        prevCurveX1 = curvePoints[otherBase++];
        prevCurveY1 = curvePoints[otherBase++];
        prevCurveX2 = curvePoints[otherBase++];
        prevCurveY2 = curvePoints[otherBase];
    }

    static void drawCurve(CanvasPainter painter, int x0, int y0, int x1, int y1, int thickA, int thickB, int spriteFrame) {
        if (curveHalf < 0) {
            initCurveBuffers();
        }
        // Jitter of 256 lets the second strand sit up to about 4 pixels off the first. The
        // starting spread of 1024 lets midpoints move up to about 16 pixels.
        curveJitter = 256;
        curveMinSplit = 512;
        curveX1[0] = x0;
        curveY1[0] = y0;
        curveX2[0] = x0;
        curveY2[0] = y0;
        curveNext[0] = 1;
        curveX1[1] = x1;
        curveY1[1] = y1;
        curveX2[1] = x1;
        curveY2[1] = y1;
        curveNext[1] = -1;
        curveNodeCount = 2;
        subdivide(0, 1, 1024);
        SpriteSheet sprite = sprites[0];
        byte indexB = 0;
        byte indexA = 0;
        // Blends each new node with the node at the same list position from the previous call by
        // halving their sum, so the bolt drifts between frames instead of jumping. The walk stops
        // when either list ends, and any later nodes keep their raw positions.
        while (curveNext[indexA] >= 0 && prevCurveNext[indexB] >= 0) {
            byte nextA = curveNext[indexA];
            byte nextB = prevCurveNext[indexB];
            curveX1[indexA] = curveX1[indexA] + prevCurveX1[indexB] >> 1;
            curveY1[indexA] = curveY1[indexA] + prevCurveY1[indexB] >> 1;
            curveX2[indexA] = curveX2[indexA] + prevCurveX2[indexB] >> 1;
            curveY2[indexA] = curveY2[indexA] + prevCurveY2[indexB] >> 1;
            indexA = nextA;
            indexB = nextB;
        }
        byte node = 0;
        // Each node carries two points, and the strands cross: X1 of one node joins X2 of the
        // next, and X2 joins X1. The sprite frame sits at the midpoint of the second join.
        while (curveNext[node] >= 0) {
            byte next = curveNext[node];
            painter.setColor(thickA);
            painter.drawLine((curveX1[node] >> 6) - viewLeft, (curveY1[node] >> 6) - viewTop, (curveX2[next] >> 6) - viewLeft, (curveY2[next] >> 6) - viewTop);
            painter.setColor(thickB);
            painter.drawLine((curveX2[node] >> 6) - viewLeft, (curveY2[node] >> 6) - viewTop, (curveX1[next] >> 6) - viewLeft, (curveY1[next] >> 6) - viewTop);
            sprite.drawFrame(spriteFrame, (curveX1[next] + curveX2[node] >> 1 >> 6) - viewLeft, (curveY1[next] + curveY2[node] >> 1 >> 6) - viewTop, 0);
            node = next;
        }
        // Flipping the index makes this call's points the previous set (ids..sizes and
        // prevCurveNext) for the next call, which then writes into the other set.
        curveHalf = 1 - curveHalf;
        swapCurveBuffers();
    }

    /**
     * Inserts a node between from and to, recurses on the left piece and loops on the right,
     * halving spread at each level. It stops at 64 nodes, the array size, which also keeps every
     * index within a byte. Coordinates are in 1/64 pixel, so a tolerance of 512 ends splitting at
     * 8 pixels of Manhattan distance.
     */
    private static void subdivide(int from, int to, int spread) {
        while (curveNodeCount < 64) {
            int x1 = curveX1[from];
            int y1 = curveY1[from];
            int x2 = curveX1[to];
            int y2 = curveY1[to];
            if (Math.abs(x2 - x1) + Math.abs(y2 - y1) <= curveMinSplit) {
                return;
            }
            int midX = (x1 + x2 >> 1) + randomRange(-spread, spread);
            int midY = (y1 + y2 >> 1) + randomRange(-spread, spread);
            int ctrlX = midX + randomRange(-curveJitter, curveJitter);
            int ctrlY = midY + randomRange(-curveJitter, curveJitter);
            int newIdx = curveNodeCount++;
            curveX1[newIdx] = midX;
            curveY1[newIdx] = midY;
            curveX2[newIdx] = ctrlX;
            curveY2[newIdx] = ctrlY;
            curveNext[from] = (byte) newIdx;
            curveNext[newIdx] = (byte) to;
            spread >>= 1;
            subdivide(from, newIdx, spread);
            from = newIdx;
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom() {
        return (int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16);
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
     * is read only after the bounds checks pass. On a hit, hitBounds is set to the shared
     * scratchRect array holding the tile rect, and hitIndex -1 marks a tile rather than an object.
     */
    public static boolean isTileBlocked(int x, int y) {
        int tileX = x / 8;
        int tileY = y / 8;
        int index = gridWidth * tileY + tileX;

        if (x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight || collisionGrid[index] != 0) {

            setRect(hitBounds = scratchRect, tileX << 3, tileY << 3, 8, 8);
            hitIndex = -1;
            return true;
        }
        return false;
    }


    private static byte[] aByte;
    static int globalState;

    public static boolean findHitObject(int x, int y, int filter) {
        // Sprites with flag 0x80 are skipped. The first match in list order wins, and right and
        // bottom edges are exclusive.
        for (int idx = firstInteractiveActor; idx < actorCount; ++idx) {    // loop over sprites
            if ((objects[idx].flags & 0x80) == 0) {
                if (matchesFilter(objects[idx], filter)) {    // filter option 0 means all
                    int[] bounds = objects[idx].getCollisionBox();
                    if (bounds != null &&
                            x >= bounds[0] && x < bounds[2] &&    // check hit horizontal
                            y >= bounds[1] && y < bounds[3]) {    // check hit vertical
                        hitBounds = bounds;
                        hitIndex = idx;
                        return true;    // found a hit
                    }
                }
            }
        }
        return false;
    }

    public static boolean findInteractable(int x, int y) {
        for (int idx = firstInteractiveActor; idx < actorCount; ++idx) {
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
                    bounds = setRect(scratchRect, objects[idx].posX - 6, objects[idx].posY - 6, 12, 12);
                else
                    bounds = objects[idx].getCollisionBox();
                if (bounds != null && x >= bounds[0] - 6 && x < bounds[2] + 6 && y >= bounds[1] - 12 && y < bounds[3] + 12) {
                    hitBounds = bounds;
                    hitIndex = idx;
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
        if (cameraMode == 2 && (x1 < cameraGoalX + 16 || y1 < cameraGoalY + 13 + 44 || x2 >= cameraGoalX + Screen.screenWidth - 16 || y2 >= cameraGoalY + Screen.screenHeight - 22)) {
            hitBounds = scratchRect;
            if (x1 < cameraGoalX + 16) {
                setRect(hitBounds, cameraGoalX + 16 - 8, cameraGoalY, 8, Screen.screenHeight - 22);
            }
            if (x2 >= cameraGoalX + Screen.screenWidth - 16) {
                setRect(hitBounds, cameraGoalX + Screen.screenWidth - 16, cameraGoalY, 8, Screen.screenHeight - 22);
            }
            if (y1 <= cameraGoalY + 13 + 44) {
                setRect(hitBounds, cameraGoalX, cameraGoalY + 13 + 44 - 8, Screen.screenWidth, 8);
            }
            if (y2 >= cameraGoalY + Screen.screenHeight - 22) {
                setRect(hitBounds, cameraGoalX, cameraGoalY + Screen.screenHeight - 22, Screen.screenWidth, 8);
            }
            hitIndex = -1;
            return true;
        }
        // The order is screen edges, then tiles with mask 3, then sprites. The first source that
        // hits sets hitBounds.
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
        // gridWidth] and rows clamp to [0, gridHeight], so an off-map box scans nothing.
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
        if (c1 > gridWidth) {
            c1 = gridWidth;
        }
        if (c2 > gridWidth) {
            c2 = gridWidth;
        }
        if (r1 < 0) {
            r1 = 0;
        }
        if (r2 < 0) {
            r2 = 0;
        }
        if (r1 > gridHeight) {
            r1 = gridHeight;
        }
        if (r2 > gridHeight) {
            r2 = gridHeight;
        }
        int idx = r1 * gridWidth + c1;
        // adv jumps from one past the last scanned column to the first column of the next row.
        int adv = gridWidth + c1 - c2;
        for (int r = r1; r < r2; ++r) {
            for (int c = c1; c < c2; ++c) {
                if ((collisionGrid[idx] & flags) != 0) {
                    // Tile hits write into the shared scratchRect array and set hitIndex to -1 to
                    // tell them apart from sprite hits.
                    setRect(hitBounds = scratchRect, c << 3, r << 3, 8, 8);
                    hitIndex = -1;
                    return true;
                }
                ++idx;
            }
            idx += adv;
        }
        return false;
    }

    public static boolean testObjectsRect(int x1, int y1, int x2, int y2) {
        for (int idx = firstInteractiveActor; idx < actorCount; ++idx) {
            if (matchesFilter(objects[idx], 0)) {
                int[] bounds = objects[idx].getCollisionBox();
                // Edges that only touch do not count as overlap.
                if (bounds != null &&
                        x2 > bounds[0] && x1 < bounds[2] &&
                        y2 > bounds[1] && y1 < bounds[3]) {
                    hitBounds = bounds;
                    hitIndex = idx;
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
            resolvedX = dstX;
            resolvedY = dstY;
            return -1;
        }
        // The blocker is read now because the slide tests below overwrite hitIndex and hitBounds.
        // It is returned even when a slide succeeds.
        int result = hitIndex;
        resolvedX = srcX;
        resolvedY = srcY;
        // A straight vertical move slides 2 pixels sideways when the mover overlaps the blocker's
        // edge by less than 8 pixels and both the shifted box and the strip beside the blocker are
        // free. The result snaps to whole pixels: srcX = 700 gives (10 - 2) << 6 = 512.
        if (srcCol == dstCol) {
            int left = hitBounds[0];
            int right = hitBounds[2];
            if (c2b - 8 < left && !testRect(c2a - 2, r2a, c2b - 2, r2b) && !testRect(left - 1 - 8, r1a, left - 1, r1b)) {
                resolvedX = srcCol - 2 << 6;
            } else if (c2a + 8 > right && !testRect(c2a + 2, r2a, c2b + 2, r2b) && !testRect(right + 1, r1a, right + 1 + 8, r1b)) {
                resolvedX = srcCol + 2 << 6;
            }
        } else if (srcRow == dstRow) {
            int top = hitBounds[1];
            int bottom = hitBounds[3];
            if (r2b - 8 < top && !testRect(c2a, r2a - 2, c2b, r2b - 2) && !testRect(c1a, top - 1 - 8, c1b, top - 1)) {
                resolvedY = srcRow - 2 << 6;
            } else if (r2a + 8 > bottom && !testRect(c2a, r2a + 2, c2b, r2b + 2) && !testRect(c1a, bottom + 1, c1b, bottom + 1 + 8)) {
                resolvedY = srcRow + 2 << 6;
            }
        } else {
            // On a diagonal move, it first keeps the new Y with the old X, then the new X with the
            // old Y.
            if (!testRect(c2a, r1a, c2b, r1b)) {
                resolvedY = dstY;
            } else if (!testRect(c1a, r2a, c1b, r2b)) {
                resolvedX = dstX;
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
        while (searching && probe <= gridHeight << 3) {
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
        while (searching && probe <= gridWidth << 3) {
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
        if (x1 < 0 || x1 >= mapPixelWidth || x2 < 0 || x2 >= mapPixelWidth || y1 < 0 || y1 >= mapPixelHeight || y2 < 0 || y2 >= mapPixelHeight) {
            return true;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int sx = x1 % 8;
        int sy = y1 % 8;
        int row = y1 / 8;
        int col = x1 / 8;
        int pitch = mapPixelWidth / 8;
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
            if ((collisionGrid[cell] & flags) != 0) {
                return true;
            }
            if ((error += minorStep) >= threshold) {
                error -= majorStep;
                cell += (xMajor ? stepY : stepX);
                if (Math.abs(error) >= major && (collisionGrid[cell] & flags) != 0) {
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
        // Unlike the other searches, a miss here leaves hitBounds null and hitIndex -1.
        hitBounds = null;
        hitIndex = -1;
        for (int idx = firstInteractiveActor; idx < actorCount; ++idx) {
            Sprite obj = objects[idx];
            if (obj == null || !matchesFilter(objects[idx], filter)) {
                continue;
            }
            int[] bounds = objects[idx].getCollisionBox();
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
                        hitBounds = bounds;
                        hitIndex = idx;
                    }
                }
            }
        }
        if (hitBounds != null) {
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
                    // ownedAbilities acts as a mask over Sprite.TBL_PROP_ACTION_MASKS, indexed by
                    // byteStats[5] and state.
                    int animFlags = ownedAbilities & Sprite.TBL_PROP_ACTION_MASKS[sprite.byteStats[5]][sprite.state];
                    result = sprite.byteStats[3] != 3 && sprite.byteStats[3] != 21 && ((animFlags & 0x80000) == 0) && ((animFlags & 0x400000) == 0) && sprite.byteStats[1] != 6 && ((animFlags & 0x200000) == 0);
                }
                break;
            // An unknown filter matches nothing.
            default:
                break;
        }
        return result;
    }

    private static void drawTextId(int id, int x, int y, int anchor) {
        TextRenderer.drawText(TextRenderer.getText(id, labelText), x, y, anchor);
    }

    private static void drawTextCentered(RenderTarget target, int x, int y) {
        TextRenderer.drawText(target, x, y, 3);
    }

    private static int drawWrappedText(int id, int x, int y, int width, int anchor) {
        // The first element is the line count, and the line starts follow from element 1.
        short[] lines = TextRenderer.wrapText(TextRenderer.getText(id, labelText), width);
        TextRenderer.drawLines(TextRenderer.getText(id, labelText), lines, 1, lines[0], x, y, anchor);
        return lines[0];
    }

    private static void markNeededSheets(int currentStage) {
        sheetLoadCursor = 0;
        pendingSheetCount = 0;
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
            if ((ownedAbilities & 0x20) != 0) {
                sprites[18].flags |= 0x800;
            }
            if (objects != null) {
                for (int idx = 0; idx < actorCount; ++idx) {
                    objects[idx].markSheetsInUse();
                }
            }
            if (tilesetSheet >= 0) {
                sprites[tilesetSheet].flags |= 0x800;
            }
        }
        // sheetRecordIds holds (id, widget index) pairs. Unmarked widgets with 0x1000 set are
        // refreshed. Marked widgets without it are counted as pending.
        for (int idx = 0; idx < sheetRecordIds.length; idx += 2) {
            SpriteSheet widget = sprites[sheetRecordIds[idx + 1]];
            if ((widget.flags & 0x800) == 0) {
                if ((widget.flags & 0x1000) != 0) {
                    widget.release();
                }
            } else if ((widget.flags & 0x1000) == 0) {
                ++pendingSheetCount;
            }
        }
    }

    private static void loadNextSheet() {
        // Each call activates at most one pending widget and resumes from sheetLoadCursor. System.gc
        // runs even when nothing was activated.
        while (sheetLoadCursor < sheetRecordIds.length) {
            SpriteSheet widget = sprites[sheetRecordIds[sheetLoadCursor + 1]];
            if ((widget.flags & 0x800) != 0 && (widget.flags & 0x1000) == 0) {
                widget.activate(sheetRecordIds[sheetLoadCursor]);
                sheetLoadCursor += 2;
                break;
            }
            sheetLoadCursor += 2;
        }
        System.gc();
    }

    private static boolean isChapterNotCleared(int id) {
        // This returns true when the bit is clear. Java masks the shift count to 5 bits, so id 32
        // tests bit 0 again.
        if ((clearedStages & 1 << id) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isExtraLocked(int id) {
        if ((unlockedExtras & 1 << id) == 0) {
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
        resetJournalEntries();
        overlayFlags = 0;
        player = null;
        currentTarget = null;
        targetMarker = null;
        hoverSprite = null;
        playMode = 0;
        requestedPlayMode = 0;
        // Integer.MIN_VALUE means there is no current step, so the first enterStep after a load
        // never matches it.
        currentStep = Integer.MIN_VALUE;
        ownedAbilities = startAbilities[stageIndex];
        goalTrigger = Integer.MIN_VALUE;
        journalSummaryOnly = false;
        enabledQuickSlots = 31;
        currentLevel = stageIndex;
        // equippedAbilities is created once and kept across stage loads; it starts with every slot at -1.
        if (equippedAbilities == null) {
            equippedAbilities = new int[3];
            equippedSlot = 0;
            fillArray(equippedAbilities, -1);
        }

        // Slot i gets equipSlotDefaults[i] when that bit of ownedAbilities is set, otherwise -1. For
        // ownedAbilities 0b10001, bits 0 and 4 are set and equippedAbilities becomes {0, 4, -1}.
        if (chapterReplay == 1 || currentLevel == 0) {
            for (int idx = 0; idx < equipSlotDefaults.length; idx++) {
                if ((ownedAbilities & 1 << equipSlotDefaults[idx]) != 0) {
                    equippedAbilities[idx] = equipSlotDefaults[idx];
                } else {
                    equippedAbilities[idx] = -1;
                }
            }
        }

        try {
            int base = currentLevel * 9;
            // scriptBlockRanges[0] is the common range read by loadCommonScripts, so stage ranges start at
            // index 1. Each range is [start, end) of tile ids.
            short[] range = scriptBlockRanges[currentLevel + 1];

            int idx;
            for (idx = range[0]; idx < range[1]; idx++) {
                loadScriptBlock(idx);
            }

            short blockId;
            if ((blockId = stageTable[base + 1]) != -1) {
                RecordReader reader = new RecordReader(blockId);
                int count = reader.length();
                regionLinkBytes = 0;
                goalRecordCount = 0;

                // Each record is 7 bytes: short, byte (region index), short, short
                for (idx = 0; idx < count; idx += 7) {
                    short trigger = reader.readShort();
                    int regionIndex = reader.read();
                    short targetX = reader.readShort();
                    short targetY = reader.readShort();
                    // Four shorts per record. The second short holds the id byte of the region
                    // triple the record names, not the index itself. goalRecords needs room for
                    // four shorts per 7-byte record.
                    int slot = goalRecordCount << 2;
                    goalRecords[slot] = trigger;
                    goalRecords[slot + 1] = levelSteps[currentLevel][regionIndex * 3];
                    goalRecords[slot + 2] = targetX;
                    goalRecords[slot + 3] = targetY;
                    goalRecordCount++;
                }

                reader.close();
            }

            if (stageTable[base + 2] != -1) {
                short idBlock;
                RecordReader reader = new RecordReader(idBlock = stageTable[base + 2]);
                // Two bytes per short; an odd trailing byte is not read.
                questTree = new short[reader.length() >> 1];

                for (idx = 0; idx < questTree.length; idx++) {
                    questTree[idx] = reader.readShort();
                }

                reader.close();
                questNodeIndex = new int[3];
                questIds = new int[3];
                questStates = new int[3];
                questKinds = new int[3];
                questConditions = new int[3][];
                questDoneDelays = new int[3];
                sideQuestOffers = new int[5][2];
                resetSideQuestOffers();
            }

            short fontId;
            if ((fontId = stageTable[base + 8]) != -1) {
                TextRenderer.loadChapterBank(fontId);
            }

            short stateId;
            // Only a positive id runs a state block, while the other entries test for -1.
            if ((stateId = stageTable[base + 4]) > 0) {
                startScriptWithArgs(stateId, 0, 0);
                scriptVm.runFrames();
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
        moreGamesView = null;
        clearGoalPoint();
        clearActors();
        clockRunning = true;
        playTime = 0;
        pointsEarned = 0;
        shotsFired = 0;
        shotsHit = 0;
        combo = 0;
        int stageBase = loadStage(stageIndex);
        initList(stageTable[stageBase + 5], stageTable[stageBase + 6]);
        setState(10);
    }

    private static void restartStage(int stageIndex) {
        moreGamesView = null;
        goalTrigger = Integer.MIN_VALUE;
        clearGoalPoint();
        clearActors();
        loadStage(stageIndex);
        // chapterReplay 0 restores from the record store and any other value from the save block.
        // Command 53 uses the same split when saving.
        if (chapterReplay == 0) {
            syncRecordStore(1, false);
        } else {
            syncSaveBlock(false);
        }

        // sync false enters state 11 directly rather than through beginTransition.
        enterStep(savedStepId, false);
    }

    private static void saveStepActors(boolean markRestorable) {
        int wrapCount = 0;
        // Snapshot of the whole array. The reordering below is only for writing the save, and the
        // snapshot is put back at the end.
        Sprite[] saved = new Sprite[320];

        int idx;
        for (idx = 0; idx < 320; idx++) {
            saved[idx] = objects[idx];
        }

        // Temporarily move active units into their save slots; units without one go to the end
        for (idx = 0; idx < actorCount; idx++) {
            Sprite unit;
            if ((unit = objects[idx]) != null && unit.isMovable()) {
                int target;
                // slot 1 maps to save slot 0. A slot of 0 or less has no save slot, so it takes
                // one from the top: 319, then 318, and so on.
                if ((target = unit.actorId - 1) < 0) {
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
        (stream = new SaveStream()).setBuffer(actorSaveBuffer);
        if (markRestorable) {
            savedMidStep[currentStep] = 1;
        }

        int slot;
        Sprite unit;
        // The first numberedActorCount slots are written by position. An empty or inactive slot writes a
        // single -1 byte, so later slots keep their place when read back.
        for (slot = 0; slot < numberedActorCount; slot++) {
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
        if (stepActorStates[currentStep] == null || stepActorStates[currentStep].length != stream.length) {
            stepActorStates[currentStep] = new byte[stream.length];
        }

        System.arraycopy(stream.buffer, 0, stepActorStates[currentStep], 0, stream.length);
        stream.close();

        // Put the original order back so the live objects array is unaffected by the save.
        for (idx = 0; idx < 320; idx++) {
            objects[idx] = saved[idx];
        }
    }

    private static void clearStepData() {
        tileFrames = null;
        mapCells = null;
        collisionGrid = null;
        System.gc();

        // Only slots below actorCount are cleared.
        for (int idx = 0; idx < actorCount; idx++) {
            objects[idx] = null;
        }

        System.gc();
        handleSlots = new short[50];
        actorCount = 0;
        firstInteractiveActor = 0;
        firstUpdatedActor = 0;
        handleCount = 0;
        regionCount = 0;
        maxViewX = 0;
        maxViewY = 0;
    }

    /**
     * levelSteps[level] is a list of 3-byte triples: id, x, y. The triple whose id matches
     * recordId gives nextStep; for example, a match at byte 6 gives index 2. With no match,
     * nextStep becomes Integer.MIN_VALUE and nothing else changes.
     */
    private static void enterStep(int recordId, boolean sync) {
        byte[] levelTiles = levelSteps[currentLevel];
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

        nextStep = found;
        if (found == Integer.MIN_VALUE) {
            return;
        }

        byte[] tiles = levelSteps[currentLevel];
        // Entering the step that is already current only opens menu state 12, keeping position and
        // mode.
        if (nextStep == currentStep) {
            pendingMode = 13;
            beginTransition(true, 12);
        } else {
            int offset = nextStep * 3;
            stepMapRecord = tiles[offset + 1];
            stepActorRecord = tiles[offset + 2];
            pendingMode = 13;
            // Mode 3 survives a record change; every other mode resets to 0.
            if (playMode != 3) {
                playMode = 0;
                requestedPlayMode = 0;
            }

            if (player != null) {
                player.setFacing(0);
            }

            setDetail(-1, 0);
            if (currentTarget != null) {
                currentTarget = null;
            }

            if (sync) {
                beginTransition(true, 11);
            } else {
                setState(11);
            }
        }
    }

    private static void loadCommonScripts() {
        short[] range = scriptBlockRanges[0];

        for (int idx = range[0]; idx < range[1]; idx++) {
            loadScriptBlock(idx);
        }
    }

    /**
     * Stops the menu music and loads the common tiles, as a new game does before loading its
     * first stage.
     */
    private static void resetProgress() {
        stopTrack();
        loadCommonScripts();
    }

    private static void loadScriptBlock(int tileId) {
        byte[] block = RecordReader.readRecord(tileId);
        scriptVm.addBlock(block);
    }

    public static int startScript(int id, int value) {
        int[] args;
        (args = new int[1])[0] = value;
        scriptVm.spawnFrame(id, args, 1);
        return 0;
    }

    /**
     * Always returns 0. The four arguments go in as argA, argB, 0, 0.
     */
    public static int startScriptWithArgs(int id, int argA, int argB) {
        int[] args;
        (args = new int[4])[0] = argA;
        args[1] = argB;
        args[2] = 0;
        args[3] = 0;
        scriptVm.spawnFrame(id, args, 4);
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
                // journalEntries holds two 3-short entries: a set marker, then x and y. unitId must
                // therefore be 0 or 1.
                int base = unitId * 3;
                journalEntries[base] = 1;
                journalEntries[base + 1] = (short) arg1;
                journalEntries[base + 2] = (short) arg2;
                break;
            case 11:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                // Runs only when every unit is idle. Otherwise a message is shown and the operands
                // already read are dropped.
                if (allUnitsIdle()) {
                    entryUnitIds[0] = arg1;
                    entryUnitIds[1] = arg2;
                    entryUnitIds[2] = arg3;
                    resetInput(1);
                    player.setFacing(0);
                    carriedCount = 0;
                    // carriedUnits has room for five units.
                    carriedUnits = new Sprite[5];

                    for (int idx = firstInteractiveActor; idx < actorCount; idx++) {
                        if (objects[idx] != null && (unit = objects[idx]).isInPlayerRange()) {
                            switch (unit.kind) {
                                // Kind 9 units also reset their counter and animation, then fall
                                // through so they are queued like every other unit.
                                case 9:
                                    unit.state = 1;
                                    unit.byteStats[0] = 0;
                                    unit.applyPendingState();
                                default:
                                    unit.actorId = 0;
                                    unit.target = null;
                                    carriedUnits[carriedCount] = unit;
                                    carriedCount++;
                            }
                        }
                    }

                    enterStep(unitId, true);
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
                    topSpeaker = value;
                    if (topPanelLines != null) {
                        topPanelLines[0] = 0;
                    }
                }

                if (arg1 == 2) {
                    bottomSpeaker = value;
                    if (bottomPanelLines != null) {
                        bottomPanelLines[0] = 0;
                    }
                }

                activeTextRegion = Integer.MIN_VALUE;
                break;
            case 14:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                (unit = newActor(13)).initLabel(unitId, arg1, arg3, arg2);
                addActor(unit);
                break;
            case 15:
                int bit = vm.readInt();
                player.addAbilityBits(1 << bit);
                break;
            case 16:
                bit = vm.readInt();
                player.clearAbilityBits(1 << bit);
                break;
            case 17:
                if (chapterReplay == 0) {
                    clearedStages |= 1 << currentLevel;
                    if ((unlockedExtras & 1 << currentLevel) == 0) {
                        unlockExtra((short) currentLevel);
                    }
                }

                lastResultRow = 0;
                lastDrawnResultRow = 0;
                clockRunning = false;
                closeOverlay(12);
                closeOverlay(2);
                openOverlay(10);
                playTrack(0, false);
                break;
            case 18:
                int pos = regionLinkBytes;
                // Each entry takes a fixed 5-byte slot: a lead byte, then up to four more.
                // regionLinkBytes advances by 5 whatever the count is.
                regionLinks[pos] = (byte) vm.readShort();
                ++pos;
                int count = vm.readShort();

                for (int n = 0; n < count; n++) {
                    regionLinks[pos + n] = (byte) vm.readShort();
                }

                regionLinkBytes += 5;
                break;
            case 19:
                setGoal(vm.readShort());
                break;
            case 20:
                setQuestState(1, vm.readShort(), vm.readShort());
                break;
            case 21:
                setQuestState(0, vm.readShort(), vm.readShort());
                break;
            case 22:
                setQuestState(2, vm.readShort(), vm.readShort());
                break;
            case 23:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                // sideQuestOffers has five rows, so sideQuestOfferCount must stay in 0 to 4 here.
                sideQuestOffers[sideQuestOfferCount][0] = unitId;
                sideQuestOffers[sideQuestOfferCount][1] = arg1;
                ++sideQuestOfferCount;
                break;
            case 24:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                (unit = new Sprite(19)).init((short) unitId, (short) arg1, (short) arg2, (short) arg1, (short) arg2, -1);
                unit.applyPendingState();
                addActor(unit);
                break;
            case 25:
                unitId = 1 << vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                startHint(unitId, arg1, arg2);
                break;
            case 26:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                finishHint(1 << unitId);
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
                    unit.setAllyState(2);
                }
                break;
            case 30:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                playTrack(unitId, arg1 > 0);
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
                openOverlay(11);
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
                findUnitById(unitId).drawLayer = arg1;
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
                setCameraGoal(x - (Screen.screenWidth / 2), y - (Screen.screenHeight / 2));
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
                requestPlayMode(vm.readShort());
                break;
            case 46:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null) {
                    if (currentTarget != null) {
                        currentTarget.setDetailShown(false);
                    }

                    currentTarget = unit;
                    player.setDestination((short) currentTarget.posX, (short) currentTarget.posY);
                }

                player.handleCommand(arg1);
                break;
            case 47:
                setState(23);
                break;
            case 48:
                unlockExtra((short) vm.readShort());
                break;
            case 49:
                bit = 1 << vm.readShort();
                // A bit that is already held is not marked as newly pressed.
                if ((finishedHints & bit) == 0) {
                    requestedHints |= bit;
                }
                break;
            case 50:
                bit = 1 << vm.readShort();
                requestedHints &= ~bit;
                break;
            case 51:
                if (vm.readByte() > 0) {
                    // The fade moves in steps of 8: from 0 to 32 takes four steps, and the way
                    // back uses -8.
                    fadeTarget = 32;
                    fadeStep = 8;
                    openOverlay(9);
                } else {
                    fadeTarget = 0;
                    fadeStep = -8;
                    openOverlay(9);
                }
                break;
            case 52:
                if (vm.readByte() > 0) {
                    inCutscene = true;
                    cameraMode = 6;
                } else {
                    inCutscene = false;
                    cameraMode = 0;
                }
                break;
            case 53:
                saveStepActors(true);
                if (chapterReplay == 0) {
                    syncRecordStore(1, true);
                } else {
                    syncSaveBlock(true);
                }

                unit = newActor(13);
                x = viewLeft + (Screen.screenWidth >> 1);
                y = viewTop + (Screen.screenHeight >> 1);
                if (player != null) {
                    x = player.posX;
                    // With a player present, the marker sits 26 above the player's position.
                    y = player.posY - 26;
                }

                unit.initLabel(x, y, 20, 292);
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
                        unitA.setAllyState(1);
                        unitA.lookAt(unitB);
                    } else if (unitA.kind == 0) {
                        unitA.setDestination((short) unitB.posX, (short) unitB.posY);
                        unitA.setFacing(0);
                        if (playMode != 1 && playMode != 2) {
                            unitA.startAnimation(4 + unitA.byteStats[0]);
                        } else {
                            unitA.startAnimation(52 + unitA.byteStats[0]);
                        }
                    }
                }
                break;
            case 55:
                if (vm.readByte() > 0) {
                    journalSummaryOnly = true;
                } else {
                    journalSummaryOnly = false;
                }
                break;
            case 56:
                unitId = vm.readByte();
                if (vm.readByte() > 0) {
                    // A positive second byte clears the bit and applies it; otherwise the bit is
                    // set again. The starting value 31 has bits 0 to 4 set.
                    enabledQuickSlots &= ~(1 << unitId);
                    handleSlot(unitId, 2, quickSlotPriority);
                } else {
                    enabledQuickSlots |= 1 << unitId;
                }
        }
    }

    /**
     * Unknown queries return 0. Query 1 returns 1 only while transitionStep is zero or negative.
     */
    public final int queryValue(int query) {
        int result = 0;
        switch (query) {
            case 1:
                result = transitionStep <= 0 ? 1 : 0;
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
                        sprite.setEnemyState(value);
                    }
                    else if (sprite.kind == 9)
                    {
                        sprite.setAllyState(value);
                    }
                    else if (sprite.kind == 35)
                    {
                        sprite.setBossState(value);
                    }
                    else if (sprite.kind == 31)
                    {
                        sprite.setMinionState(value);
                    }
                    else if (sprite.kind == 51)
                    {
                        sprite.setSpawnerState(value);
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
                    sprite.drawLayer = value;
                }
            }
            break;
            case 8:
                choiceAnswer = value;
                break;
        }
    }

    public static void resetPhase()
    {
        phase = 0;
    }

    public static void stepPickupAction()
    {
        switch (phase)
        {
            case 0:
                if (currentTarget != null && currentTarget.kind == 19)
                {
                    Sprite effect = newActor(13);
                    if (currentTarget.kind == 19)
                    {
                        effect.initLabel(player.posX, player.posY - 26, 10, 400);
                        // byteStats[0] indexes itemNameIds, so it must be 0..40 here.
                        effect.setLabelSuffix(itemNameIds[currentTarget.byteStats[0]], 1, currentTarget.byteStats[3]);
                    }
                    else
                    {
                        effect.initLabel(player.posX, player.posY - 26, 10, 400);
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
                if (currentTarget != null && currentTarget.kind == 19)
                {
                    int frameId = sprites[player.spriteIndex].getFrameIndex(player.animId, player.animStep);
                    int[] coords = sprites[player.spriteIndex].anchorPoint(frameId, player.posX, player.posY, 0);
                    int dx = coords[0] - currentTarget.posX;
                    int dy = coords[1] - currentTarget.posY;
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10)
                    {
                        phase = 2;
                        playTrack(10, false);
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
                        currentTarget.posX += dx * speed >> 6;
                        currentTarget.posY += dy * speed >> 6;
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
                if (currentTarget != null && currentTarget.kind == 19)
                {
                    // A negative byteStats[0] adds nothing and leaves the unit in place; the camera
                    // and player are still reset.
                    if ((stats = currentTarget.byteStats)[0] >= 0)
                    {
                        addResource(stats[0], stats[3]);
                        removeActor(currentTarget);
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

    public static void beginDrag()
    {
        phase = 0;
        followActor(currentTarget, 0, 0);
        playTrack(8, false);
    }

    public static void cancelDrag()
    {
        if (currentTarget == null)
        {
            return;
        }
        if (currentTarget.intStats == null)
        {
            return;
        }
        if (currentTarget.kind != 2)
        {
            return;
        }
        int[] controlData;
        // These values mirror updateDrag. A non-negative z takes the release values (z=-449,
        // 64,64,64,0), otherwise the out-of-range cancel values (0,0,0,64).
        if ((controlData = currentTarget.intStats)[5] >= 0)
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
        currentTarget.setDetailShown(false);
        currentTarget = null;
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
        if (currentTarget == null || currentTarget.kind != 2)
        {
            // If no selection, cancel
            phase = 3;
        }
        else
        {
            controlData = currentTarget.intStats;
            spriteConfig = currentTarget.shortStats;
            frameData = currentTarget.byteStats;
        }
        switch (phase)
        {
            case 0:
            {
                currentTarget.startFlight();
                controlData[6] = 64;
                controlData[7] = 64;
                controlData[8] = 64;
                controlData[9] = 0;
                frameData[6] = 3;
                frameData[7] = 0;
                frameData[8] = 32;
                int cx = currentTarget.posX;
                int cy = currentTarget.posY;
                int[] playerData;
                (playerData = player.intStats)[4] = cx;
                playerData[5] = cy;
                Sprite marker;
                (marker = newActor(13)).initLabel(player.posX, player.posY - 26, 10, 403);
                addActor(marker);
                phase = 1;
                return;
            }
            case 1:
            {
                if (player.faceTowards(currentTarget.posX, currentTarget.posY))
                {
                    // The frame is saved and restored around startAnimation, so turning keeps the
                    // current frame index. Animations 12..15 follow the facing in byteStats[0].
                    int savedStep = player.animStep;
                    player.startAnimation(12 + player.byteStats[0]);
                    player.animStep = savedStep;
                }
                if (currentTarget.state != 1)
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
            projectile.drawLayer = 2;
            int spawnX = player.posX;
            int spawnY = player.posY;
            byte facing;
            // Facing 0..3 steps 30 pixels up, right, down or left, with speed 832 along that axis,
            // which matches the ±832 limits in steerProjectile.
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
        currentTarget = projectile;
        followActor(projectile, 0, 0);
        playTrack(2, false);
    }

    public static void endProjectile()
    {
        if (currentTarget == null)
        {
            return;
        }
        Sprite projectile;
        // Only a type-36 unit, the kind spawnProjectile creates, is removed; the camera is reset
        // either way.
        if (currentTarget != null && currentTarget.kind == 36)
        {
            projectile = currentTarget;
            removeActor(projectile);
        }
        updateCamera(false);
    }

    public static void steerProjectile()
    {
        int[] controlData = null;
        if (currentTarget == null)
        {
            phase = 3;
        }
        else
        {
            controlData = currentTarget.intStats;
        }
        switch (phase)
        {
            case 0:
            {
                int[] playerData;
                (playerData = player.intStats)[4] = currentTarget.posX;
                playerData[5] = currentTarget.posY;
                phase = 1;
            }
            break;
            case 1:
            {
                if (player.faceTowards(currentTarget.posX, currentTarget.posY))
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
                (playerData = player.intStats)[4] = currentTarget.posX;
                playerData[5] = currentTarget.posY - 40;
                // Same fade as the drag marker but scaled to the ±832 slide range. Offset 0 gives
                // 250, offset 416 gives 122, and offset 832 gives 250-256, which is clamped to 0.
                int shade = Math.max(0, 250 - (Math.max(Math.abs(controlX), Math.abs(controlY)) << 8) / 832);
                playerData[3] = 16711680 | shade << 8 | shade;
            }
            break;
            case 2:
            case 3:
                endProjectile();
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
            waypoint.drawLayer = 1;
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
            waypoint.initDuration();
            if (adjusted != 0)
            {
                player.setPosition(player.posX, player.posY, dir);
            }
            player.setAction(13);
        }
        waypoint.setDetailShown(true);
        currentTarget = waypoint;
        followActor(waypoint, 0, 0);
        playTrack(8, false);
    }

    public static void beginAim()
    {
        aimHits = 0;
        // Sets the length of updateAim's phase-1 wait. openOverlay(0) is undone by
        // closeOverlay(0) when updateAim finishes.
        aimTimer = 7;
        pushX = 0;
        pushY = 0;
        phase = 0;
        openOverlay(0);
        playTrack(7, false);
    }

    public static void updateAim()
    {
        if (currentTarget == null || currentTarget.kind != 2)
        {
            phase = 4;
            playTrack(9, false);
        }
        int[] playerData = player.intStats;
        int cx = currentTarget.posX - viewLeft;
        int cy = currentTarget.posY - viewTop;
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
                (effect = newActor(13)).initLabel(player.posX, player.posY - 26, 10, 402);
                addActor(effect);
                playerData[4] += offsetX;
                playerData[5] += offsetY;
            }
            break;
            case 1:
                // beginAim() sets aimTimer to 7, so this wait lasts 7 ticks and phase 2 starts with
                // a timer of 0, rolling a velocity at once.
                if (--aimTimer == 0)
                {
                    phase = 2;
                }
                break;
            case 2:
            {
                if (aimTimer == 0)
                {
                    aimTimer = 25;
                    short speed = 23;
                    int base = 0;
                    if (randomBelow(100) <= 100)
                    {
                        speed = currentTarget.shortStats[5];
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
                --aimTimer;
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
                int ex = (playerData[4] += velocityX + pushX) - currentTarget.posX - offsetX;
                int ey = (playerData[5] += velocityY + pushY) - currentTarget.posY - offsetY;
                // The count rises on every tick that the aim is within 23 pixels of the on-screen
                // unit position. Outside, it falls only on even timer ticks.
                if (ex * ex + ey * ey < 23 * 23)
                {
                    ++aimHits;
                }
                else if (aimTimer % 2 == 0)
                {
                    --aimHits;
                }
                // Reaching shortStats[4] succeeds and returning to 0 fails; both tests are equalities
                // against aimHits.
                if (aimHits == currentTarget.shortStats[4])
                {
                    phase = 3;
                }
                else if (aimHits == 0)
                {
                    phase = 4;
                    playTrack(9, false);
                }
            }
            break;
            // There is no break, so success falls through into the shared cleanup of case 4.
            case 3:
                currentTarget.setMode(5);
                playTrack(6, false);
                currentTarget.setDetailShown(false);
            case 4:
                player.setAction(7);
                closeOverlay(0);
                if (autoRepeat)
                {
                    openOverlay(2);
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
        if (currentTarget == null || currentTarget.kind != 2)
        {
            return;
        }
        // For example, 5 hits out of shortStats[4]=20 gives 90 degrees. shortStats[4] must be non-zero.
        int selectedFractionOfCircle = 360 * aimHits / currentTarget.shortStats[4];
        int cx = currentTarget.posX - viewLeft;
        int cy = currentTarget.posY - viewTop;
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
            canvas.drawLine(playerData[4] - viewLeft + i, playerData[5] - viewTop + i, playerData[4] - viewLeft + i + 13, playerData[5] - viewTop + i + 13);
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
    public static void spawnActionActors()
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
        if (currentTarget != null)
        {
            if (currentTarget.kind == 31 || currentTarget.kind == 32)
            {
                frame = 0;
            }
            else if (currentTarget.kind == 35)
            {
                frame = 0;
                // A type-35 selection with byteStats[2]==2 moves the aim point to that unit's anchor,
                // so every projectile below targets it.
                if (currentTarget.byteStats[2] == 2)
                {
                    int frameIdx2 = sprites[currentTarget.spriteIndex].getFrameIndex(currentTarget.animId, currentTarget.animStep);
                    int[] anchor = sprites[currentTarget.spriteIndex].anchorPoint(frameIdx2, currentTarget.posX, currentTarget.posY, 0);
                    player.intStats[4] = anchor[0];
                    player.intStats[5] = anchor[1];
                }
            }
            else if (currentTarget.kind == 12 && currentTarget.state == 10)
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
            actionActor.initProjectile(actionFrame, actionX, actionY, 29, player.intStats[4] - dxpr, player.intStats[5] - dypr, frame, 16000);
            actionActor2.initProjectile(actionFrame, actionX, actionY, 29, player.intStats[4] + dxpr, player.intStats[5] + dypr, frame, 16000);
            addActor(actionActor);
            addActor(actionActor2);
        }
        actionIcon.initProjectile(actionFrame, actionX, actionY, 29, player.intStats[4], player.intStats[5], frame, 16000);
        addActor(actionIcon);
        ++shotsFired;
        if (currentTarget != null && currentTarget.kind == 12)
        {
            currentTarget.reactToAttack(actionIcon);
        }
        short iconId;
        // lowestBit must return an index within the 29 entries of abilityNameIds; an entry of -1 means
        // no icon.
        if ((iconId = abilityNameIds[lowestBit(actionType)]) != -1)
        {
            Sprite labelActor;
            int yp = player.posY - 26;
            int xp = player.posX;
            // If the icon would come within 22 pixels of the view top, it is moved down to player
            // height and to the side nearer the screen centre.
            if (yp - viewTop - 22 < 0)
            {
                yp = player.posY;
                if (xp - viewLeft > Screen.screenWidth >> 1)
                {
                    xp -= 29;
                }
                else
                {
                    xp += 29;
                }
            }
            (labelActor = newActor(13)).initLabel(xp, yp, 10, iconId);
            addActor(labelActor);
        }
    }


    public static int extraScore;

    /**
     * Clears the 20 path cache slots, so both cache arrays must hold at least 20 entries.
     */
    private static void clearStepStates() {
        for (int i = 0; i < 20; i++) {
            stepActorStates[i] = null;
            savedMidStep[i] = 0;
        }
        System.gc();
    }

    /**
     * goalRecords holds goalRecordCount records of four shorts: trigger, target region, x, y. goalRecordOffset
     * keeps the record's offset. It stays Integer.MIN_VALUE when no record matches, which makes
     * computeGoalPath return with no target.
     */
    private static void setGoal(int trigger) {
        goalTrigger = Integer.MIN_VALUE;
        goalRecordOffset = Integer.MIN_VALUE;
        int end = goalRecordCount * 4;
        for (int i = 0; i < end; i += 4) {
            if (goalRecords[i] == trigger) {
                goalTrigger = trigger;
                goalRecordOffset = i;
                break;
            }
        }
        // clearGoalPoint must run first, because computeGoalPath returns at once while goalX and goalY
        // are both set.
        clearGoalPoint();
        computeGoalPath();
    }

    private static void clearGoalPoint() {
        goalX = Integer.MIN_VALUE;
        goalY = Integer.MIN_VALUE;
        goalPath = null;
    }

    /**
     * Runs only when no target is cached. In the same region the target is the record's point.
     * Otherwise it is the centre of the link object leading into the first region on the route.
     * When nothing is found, goalX and goalY stay Integer.MIN_VALUE.
     */
    private static void computeGoalPath() {
        if (goalX != Integer.MIN_VALUE && goalY != Integer.MIN_VALUE) return;
        if (currentStep == Integer.MIN_VALUE) return;
        goalX = Integer.MIN_VALUE;
        goalY = Integer.MIN_VALUE;
        if (goalRecordOffset < 0) return;
        if (objects == null) return;
        // Each step takes three bytes in levelSteps, and the first one is its region.
        byte from = levelSteps[currentLevel][currentStep * 3];
        short to = goalRecords[goalRecordOffset + 1];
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
                int limit = regionLinkBytes;
                // regionLinks holds records of five bytes: a region id, then four neighbour ids,
                // with -1 meaning no link.
                for (int p = 0, step = 5; p < limit; p += step) {
                    if (regionLinks[p] == cur) {
                        pos = p;
                        break;
                    }
                }
                if (pos == -1) continue;
                pos++;
                for (int dir = 0; dir < 4; dir++) {
                    byte neigh = regionLinks[pos + dir];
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
                for (int i = firstUpdatedActor; i < actorCount; i++) {
                    Sprite s = objects[i];
                    // A link object is kind 7 with shortStats[4] equal to 2011 and shortStats[0]
                    // naming the region it leads to. Its centre is its position plus half of
                    // shortStats[1] and shortStats[2].
                    if (s.kind == 7 && s.shortStats[4] == 2011 && s.shortStats[0] == p) {
                        goalX = s.posX + (s.shortStats[1] >> 1);
                        goalY = s.posY + (s.shortStats[2] >> 1);
                        break;
                    }
                }
            }
        } else {
            goalX = goalRecords[goalRecordOffset + 2];
            goalY = goalRecords[goalRecordOffset + 3];
        }
        goalPath = null;
        goalPath = findShortestPath(player.posX, player.posY, goalX, goalY);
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
        int gridW = mapPixelWidth / 16;
        int gridH = mapPixelHeight / 16;
        // One bit per grid cell, plus a spare byte for the rounding of the division by 8.
        visitedCells = new byte[(gridW * gridH >> 3) + 1];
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
                            if ((visitedCells[bitDiv] & (1 << bitRem)) != 0) {
                                visitedCells[bitDiv] |= 1 << bitRem;
                                continue;
                            }
                            int nStep = step + 1;
                            boolean ok = true;
                            int pxSub = nCol * 16 + 8;
                            int pySub = nRow * 16 + 8;
                            if (!(nRow < 0 || nCol < 0 || pxSub > mapPixelWidth || pySub > mapPixelHeight)) {
                                // Each 16-pixel cell covers 2x2 collision cells of 8 pixels, with
                                // gridWidth entries per collision row. Any covered cell
                                // outside the map counts as blocked.
                                for (int j = nRow * 2; j < (nRow * 2) + 2; j++) {
                                    for (int k = nCol * 2; k < (nCol * 2) + 2; k++) {
                                        int kx = k, ky = j, idx = (gridWidth * ky) + kx;
                                        boolean cell = (kx < 0 || ky < 0 || kx << 3 >= mapPixelWidth || ky << 3 >= mapPixelHeight) || (collisionGrid[idx] != 0);
                                        if (cell) { ok = false; break; }
                                    }
                                    if (!ok) break;
                                }
                                // Frontier entries are triples (row, column, step). A cell already
                                // queued at the same or a lower step is not queued again.
                                for (int j = 0; ok && j < frontierSize; j += 3) {
                                    if (pathFrontier[j] != nRow || pathFrontier[j + 1] != nCol) continue;
                                    if (nStep >= pathFrontier[j + 2]) { ok = false; break; }
                                }
                                if (ok) ok = !findHitObject(pxSub, pySub, 7);
                            } else { ok = false; }
                            if (!ok) { visitedCells[bitDiv] |= 1 << bitRem; continue; }
                            pathFrontier[frontierSize] = (short) nRow;
                            pathFrontier[frontierSize + 1] = (short) nCol;
                            pathFrontier[frontierSize + 2] = (short) (step + 1);
                            frontierSize += 3;
                            // Reaching the capacity of frontierCapacity - 1 entries ends the search as
                            // if the exit were found. The returned path then reaches only as far
                            // as the cell being expanded.
                            if (frontierSize >= (frontierCapacity - 1) * 3) {
                                System.out.println("Shortest path Stack Overflow");
                                foundExit = true;
                                break;
                            }
                            visitedCells[bitDiv] |= 1 << bitRem;
                        }
                        if (foundExit) break;
                    }
                    if (foundExit) break;
                    if (head >= frontierSize) break;
                    row = pathFrontier[head];
                    col = pathFrontier[head + 1];
                    step = pathFrontier[head + 2];
                    head += 3;
                }
                visitedCells = null;
                if (foundExit) {
                    // From the newest entry down, the walk picks each neighbour of the current
                    // cell whose step is not higher and writes its centre at slot step - 1. The
                    // start cell is never in the frontier and the target cell is never written, so
                    // the path runs from the first step to the cell next to the target.
                    short[] out = new short[step << 1];
                    for (int j = frontierSize - 3; j >= 0; j -= 3) {
                        if (step < pathFrontier[j + 2]) continue;
                        if (row - pathFrontier[j] > 1) continue;
                        if (row - pathFrontier[j] < -1) continue;
                        if (col - pathFrontier[j + 1] > 1) continue;
                        if (col - pathFrontier[j + 1] < -1) continue;
                        row = pathFrontier[j];
                        col = pathFrontier[j + 1];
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
     * maps to mode 4; everything else maps to 2. setPlayMode has no branch for 4, so it only records
     * the mode and resets playModeTicks.
     */
    public static void requestPlayMode(int toMode) {
        if (requestedPlayMode == toMode) return;
        requestedPlayMode = toMode;
        if (toMode == 3) {
            setPlayMode(4);
            return;
        }
        if (toMode == 0) {
            if (playMode == 3) {
                setPlayMode(4);
                return;
            }
            setPlayMode(2);
            return;
        }
        setPlayMode(2);
    }

    public static void setPlayMode(int newMode) {
        // Leaving mode 0 or 2 while the player is in state 6 or 3 first ends its pending action 19
        // or 18.
        if ((playMode == 0 || playMode == 2) && (player.state == 6 || player.state == 3)) {
            int action = player.intStats[2];
            if (action == 19) {
                cancelDrag();
            } else if (action == 18) {
                player.setAction(7);
                closeOverlay(0);
                if (autoRepeat) {
                    openOverlay(2);
                    autoRepeat = false;
                }
            }
        }
        playModeTicks = 0;
        playMode = newMode;
        switch (newMode) {
            case 0:
                // Modes 0, 1 and 3 store themselves in requestedPlayMode, so a later requestPlayMode with that
                // value is ignored. Mode 2 does not.
                requestedPlayMode = playMode;
                player.flags &= ~1024;
                handleSlot(3, 2, 3);
                break;
            case 1:
                requestedPlayMode = playMode;
                handleSlot(2, 2, 2);
                player.flags &= ~1024;
                break;
            case 2:
                handleSlot(2, 2, 2);
                player.flags &= ~1024;
                player.selectTarget(true, false);
                break;
            case 3:
                requestedPlayMode = playMode;
                player.flags |= 1024;
                handleSlot(3, 1, 3);
                break;
        }
    }

    private static void restartMode() {
        setPlayMode(1);
        // Set after setPlayMode, so the camera mode is 5 whatever setPlayMode did.
        cameraMode = 5;
    }

    public static void stopMovement() {
        requestPlayMode(0);
        if (cameraMode != 2) cameraMode = 0;
    }

    private static void clearQuests() {
        questTree = null;
        sideQuestOffers = null;
    }

    // A node with children becomes 2 when every child is in state 2 or 3, otherwise 1.
    private static boolean updateLinkState(int id) {
        // Node layout in questTree: 0 id, 1 state, 2 parameter, 3 offset of effect blocks, 4 offset
        // of the first child or 0, 5 offset of data triples, 6 triple count, 8 offset of the next
        // sibling or 0 for the last. Only nodes in state 1 or 2 that have children are updated,
        // and only then is true returned.
        int children = questTree[id + 4];
        if (children == 0) return false;
        int firstChild = id + children;
        int link = questTree[id + 1];
        if (link != 1 && link != 2) return false;
        boolean allDone = true;
        int child = firstChild;
        while (true) {
            link = questTree[child + 1];
            if (link != 2 && link != 3) {
                allDone = false;
                break;
            }
            if (questTree[child + 8] == 0) break;
            child += questTree[child + 8];
        }
        questTree[id + 1] = (short) (allDone ? 2 : 1);
        return true;
    }

    /**
     * Searches the sibling chain starting at nodeIndex, and its subtrees, up to index length. A
     * node already in the requested state is left alone, and the search goes on below and after
     * it. Each ancestor of a changed node gets its link state recomputed.
     */
    private static boolean propagateState(int nodeIndex, int id, int type, int length) {
        while (true) {
            if (id == questTree[nodeIndex] && questTree[nodeIndex + 1] != type) {
                questTree[nodeIndex + 1] = (short) type;
                int nodeStart = questTree[nodeIndex + 4];
                int nodeLen = questTree[nodeIndex + 8];
                int nodeEnd = nodeLen == 0 ? length : nodeIndex + nodeLen;
                int vLen = nodeStart == 0 ? nodeEnd : nodeIndex + nodeStart;
                int eEnd;
                // Effect blocks run from offset 3 to the first child or the node's end. Each block
                // starts with a state and the offset to the next block (0 for the last), followed
                // by triples; code 3 calls startScript.
                for (int eStart = nodeIndex + questTree[nodeIndex + 3]; questTree[nodeIndex + 3] != 0 && eStart < vLen; eStart = eEnd) {
                    int next = questTree[eStart + 1];
                    eEnd = next == 0 ? vLen : eStart + next;
                    if (questTree[eStart] == type) {
                        for (int e = eStart + 2; e < eEnd; e += 3) {
                            if (questTree[e] == 3) {
                                startScript(questTree[e + 1], questTree[e + 2]);
                            }
                        }
                    }
                }
                updateLinkState(nodeIndex);
                return true;
            }
            int nodeLen = questTree[nodeIndex + 8];
            int nodeStart = questTree[nodeIndex + 4];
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
            if (questIds[i] == -1 || questStates[i] != 1 || out != Integer.MIN_VALUE)
                continue;
            int kind = questKinds[i];
            int slotType = questStates[i];
            int[] records = questConditions[i];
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
     * Records in questConditions are four ints: tag 4, command, limit, progress counter. Event 1 drives
     * kinds 1 and 18, event 2 drives kind 7, and event 3 drives kinds 4, 13 and 17. Kind 17
     * matches the index argument; the others match the state argument. The pending fields are
     * reset before returning.
     */
    public static void fireEvents(int type, int state, int index) {
        lastEvent = type;
        eventParam = index;
        eventTarget = state;
        for (int i = 0; i < 3; i++) {
            if (questIds[i] == -1 || questStates[i] != 1) continue;
            int kind = questKinds[i];
            int slotType = questStates[i];
            int[] records = questConditions[i];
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
                                        showCounter(itemNameIds[eventTarget], records[(z + 3)], max);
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
                                    showCounter(itemNameIds[eventTarget], resourceCounts[cmd], limit);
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

    private static void setQuestState(int index, int id, int type) {
        // An id already held by slot 0 is always handled in slot 0.
        if (id == questIds[0]) {
            index = 0;
        }
        switch (type) {
            case 1:
                if (index == 0) {
                    // Activating slot 0 resets item flags and ranges; other slots keep them.
                    resetJournalEntries();
                    resetSideQuestOffers();
                }
                loadQuestSlot(index, 0, id);
                questIds[index] = id;
                if (questConditions[index] != null) {
                    for (int b = 0; b < questConditions[index].length; b += 4) {
                        int cmd = questConditions[index][b];
                        int stateId = questConditions[index][(b + 1)];
                        int value = questConditions[index][(b + 2)];
                        // Code 6 records set state values once, on activation.
                        if (cmd == 6) {
                            startScript(stateId, value);
                        }
                    }
                }
                break;
            case 2:
                questIds[index] = -1;
                // Finishing slot 0 also clears slots 1 and 2.
                if (index == 0) {
                    questIds[1] = -1;
                    questIds[2] = -1;
                    resetSideQuestOffers();
                    markJournalEntryDone(0);
                    journalEntries[3] = 0;
                } else if (index == 2) {
                    Sprite s = newActor(13);
                    s.initLabel(player.posX, player.posY - 52, 20, 316);
                    s.setLabelSuffix(-1, 1, 100);
                    addActor(s);
                    addResource(40, 100);
                    nextSideQuestOffer++;
                    markJournalEntryDone(1);
                }
                break;
        }
        // loadQuestSlot set questStates from the node. After the tree is updated, it is
        // overwritten here with the requested type.
        propagateState(0, id, type, questTree.length);
        questStates[index] = type;
    }

    /**
     * Depth-first search of the whole tree. Data triples are widened to four ints, and the fourth,
     * a progress counter, starts at 0. The walk does not stop at a match, so with duplicate ids
     * the last one visited wins.
     */
    private static void loadQuestSlot(int index, int nodeIndex, int id) {
        while (true) {
            int nodeId = questTree[nodeIndex];
            if (id == nodeId) {
                GameEngine.questNodeIndex[index] = nodeIndex;
                questStates[index] = questTree[nodeIndex + 1];
                questKinds[index] = questTree[nodeIndex + 2];
                if (questTree[nodeIndex + 6] > 0) {
                    questConditions[index] = new int[questTree[nodeIndex + 6] << 2];
                    for (int i = 0; i < questTree[nodeIndex + 6]; i++) {
                        questConditions[index][(i << 2)] = questTree[(nodeIndex + questTree[nodeIndex + 5] + i * 3)];
                        questConditions[index][(i << 2) + 1] = questTree[(nodeIndex + questTree[nodeIndex + 5] + i * 3 + 1)];
                        questConditions[index][(i << 2) + 2] = questTree[(nodeIndex + questTree[nodeIndex + 5] + i * 3 + 2)];
                    }
                } else {
                    questConditions[index] = new int[0];
                }
            } else if (questTree[nodeIndex + 4] != 0) {
                loadQuestSlot(index, nodeIndex + questTree[nodeIndex + 4], id);
            }
            if (questTree[nodeIndex + 8] == 0) {
                return;
            }
            nodeIndex += questTree[nodeIndex + 8];
        }
    }

    /**
     * Children are searched before a node's own definition blocks. Only the block whose state
     * equals the node's state field is read, as triples of type, index and value. Returns
     * Integer.MIN_VALUE when nothing matches.
     */
    private static int findQuestValue(int nodeIndex, int end, int type, int index) {
        while (nodeIndex < end) {
            int defStart = questTree[nodeIndex + 3];
            int defLen = questTree[nodeIndex + 4];
            int nextIndex = questTree[nodeIndex + 8];
            int nodeEnd;
            if (nextIndex == 0) {
                nodeEnd = end;
            } else {
                nodeEnd = nodeIndex + questTree[nodeIndex + 8];
            }
            int found = 0x0;
            if (defLen != 0 && (found = findQuestValue(nodeIndex + defLen, nodeEnd, type, index)) != Integer.MIN_VALUE) {
                return found;
            }
            if (defStart == 0) {
                nodeIndex = nodeEnd;
            } else {
                int defId = questTree[nodeIndex + 1];
                defLen = defLen == 0 ? nodeEnd : nodeIndex + defLen;
                int defEnd;
                for (defStart = nodeIndex + defStart; defStart < defLen; defStart = defEnd) {
                    defEnd = questTree[defStart + 1] != 0 ? defStart + questTree[defStart + 1] : defLen;
                    if (questTree[defStart] == defId) {
                        for (int p = defStart + 2; p < defEnd; p += 3) {
                            if (questTree[p] == type && questTree[p + 1] == index) {
                                return questTree[p + 2];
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

    public static int lookupQuestValue(int type, int index)
    {
        // Integer.MIN_VALUE is returned when no table is loaded.
        if(questTree == null)
            return Integer.MIN_VALUE;
        return findQuestValue(0, questTree.length, type, index);
    }

    // Each node keeps its child offset at +4 and its next-sibling offset at +8 (0 ends the list)
    private static void transferQuestNodeStates(SaveStream stream, int start, int end, boolean write)
    {
        int next;
        for(; start < end; start = next)
        {
            if(write)
                stream.writeShort(questTree[start + 1]);
            else
                questTree[start + 1] = stream.readShort();
            short childOffset = questTree[start + 4];
            short nextOffset = questTree[start + 8];
            // A zero sibling offset makes this the last node, so its children run up to the
            // parent's end; otherwise they stop at the next sibling.
            next = nextOffset == 0 ? end : start + nextOffset;
            if(childOffset != 0)
                transferQuestNodeStates(stream, start + childOffset, next, write);
        }

    }

    /**
     * With write set this saves, otherwise it loads. Both branches must keep the same field order,
     * and every value goes through a short, so anything outside -32768..32767 is not restored as
     * written.
     */
    private static void transferQuests(SaveStream stream, boolean write)
    {
        transferQuestNodeStates(stream, 0, questTree.length, write);
        if(write)
        {
            for(int i = 0; i < 3; i++)
            {
                stream.writeShort((short)questIds[i]);
                stream.writeShort((short)questStates[i]);
                // An empty slot writes a count of 0, so on load the entry loop below runs zero
                // times for it.
                if(questIds[i] == -1 || questConditions[i] == null)
                {
                    stream.writeShort((short)0);
                    continue;
                }
                // Only every fourth entry's value at +3 is stored. For example, 12 entries save a
                // count of 3 and three values.
                stream.writeShort((short)(questConditions[i].length / 4));
                for(int k = 0; k < questConditions[i].length; k += 4)
                    stream.writeShort((short)questConditions[i][k + 3]);

            }

        } else
        {
            for(int j = 0; j < 3; j++)
            {
                questIds[j] = stream.readShort();
                questStates[j] = stream.readShort();
                // loadQuestSlot runs before the saved values are read back into questConditions[j].
                if(questIds[j] != -1)
                    loadQuestSlot(j, 0, questIds[j]);
                short count = stream.readShort();
                int pos = 0;
                for(int n = 0; n < count; n++)
                {
                    questConditions[j][pos + 3] = stream.readShort();
                    pos += 4;
                }

            }

        }
        if(write)
        {
            stream.writeShort((short)sideQuestOfferCount);
            stream.writeShort((short)nextSideQuestOffer);
        } else
        {
            sideQuestOfferCount = stream.readShort();
            nextSideQuestOffer = stream.readShort();
        }
        for(int k = 0; k < 5; k++)
            if(write)
            {
                stream.writeShort((short)sideQuestOffers[k][0]);
                stream.writeShort((short)sideQuestOffers[k][1]);
            } else
            {
                sideQuestOffers[k][0] = stream.readShort();
                sideQuestOffers[k][1] = stream.readShort();
            }

    }

    private static void resetSideQuestOffers()
    {
        nextSideQuestOffer = 0;
        sideQuestOfferCount = 0;
    }

    public static int sideQuestId(int index)
    {
        // sideQuestOfferCount counts the valid range entries. Indices past it return Integer.MIN_VALUE.
        if(index < sideQuestOfferCount)
            return sideQuestOffers[index][0];
        else
            return Integer.MIN_VALUE;
    }

    public static int sideQuestOfferText(int index)
    {
        if(index < sideQuestOfferCount)
            return sideQuestOffers[index][1];
        else
            return Integer.MIN_VALUE;
    }

    public static void drawCenterIcon(CanvasPainter painter, int x, int y)
    {
        SpriteSheet sprite = sprites[15];
        SpriteSheet.bindPainter(painter);
        // The frame cycles with playTicks, and the position is converted from world to screen by
        // subtracting the scroll.
        sprite.drawAnimation(1, playTicks % sprite.getStepCount(1), x - viewLeft, y - viewTop, 0);
    }

    public final byte[] loadBytes(int id)
    {
        return ResourceStore.readBytes(id);
    }

    public static void playSound(int id)
    {
        playTrack(id, false);
    }

    private static void playTrack(int id, boolean loop)
    {
        if(id < 0)
            return;
        if((audioFlags & 1) != 0)
        {
            // Any call within 1500 ms of the last accepted one is dropped, not queued.
            if(Clock.now() - lastTrackTime < 1500L)
                return;
            lastTrackTime = Clock.now();
            // A true loop repeats the sound with no end until stopTrack or setMusicOn(false).
            if(loop)
                soundPlayer.setLoopCount(-1);
            else
                soundPlayer.setLoopCount(1);
            soundPlayer.play(trackIds[id]);
        }
    }

    private static void stopTrack()
    {
        if((audioFlags & 1) != 0)
            soundPlayer.stop();
    }

    private static boolean isMusicOn()
    {
        return (audioFlags & 1) != 0;
    }

    private static void setMusicOn(boolean on)
    {
        if(on)
        {
            audioFlags |= 1;
        } else
        {
            // Turning voice off also stops what is playing now. Turning it on starts nothing.
            audioFlags &= ~1;
            soundPlayer.stop();
        }
    }

    private static boolean isSoundOn()
    {
        return (audioFlags & 2) != 0;
    }

    private static void handleOptionsInput()
    {
        if(isReleased(513))
        {
            // Adding 4 before the modulo keeps the index non-negative when stepping back from 0.
            // Entry 3 is skipped under the same condition that hides it in drawOptionsList. Only
            // one entry can be hidden, so a single extra step is enough.
            optionsCursor = (optionsCursor - 1 + 4) % 4;
            if(optionsCursor == 3 && (savedLevel == -1 || mode == 14))
                optionsCursor = (optionsCursor - 1 + 4) % 4;
            // Clears input so one press moves the cursor only one row.
            resetInput(0);
        } else
        if(isReleased(32770))
        {
            optionsCursor = (optionsCursor + 1 + 4) % 4;
            if(optionsCursor == 3 && (savedLevel == -1 || mode == 14))
                optionsCursor = (optionsCursor + 1 + 4) % 4;
            resetInput(0);
        } else
        if(isPressed(4144))
        {
            resetInput(0);
            switch(optionsCursor)
            {
            default:
                break;

            case 2:
                hintsEnabled = !hintsEnabled;
                break;

            case 3:
                setState(18);
                break;

            case 0:
                // If this turns voice off, the following playTrack call does nothing because bit 1
                // is already cleared.
                setMusicOn(!isMusicOn());
                if(inPauseMenu)
                    playTrack(1, false);
                else
                    playTrack(4, true);
                break;

            case 1:
                boolean soundOn = !isSoundOn();
                if(soundOn)
                    audioFlags |= 2;
                else
                    audioFlags &= ~2;
                break;
            }
        }
    }

    private static void drawOptionsScreen(CanvasPainter painter)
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
        TextRenderer.setFont(normalFont);
        int panelWidth = Screen.screenWidth;
        int entryCount = 4;
        if(inPauseMenu)
            entryCount--;
        if(savedLevel == -1 || mode == 14)
            entryCount--;
        // The panel height is one (line height + 4) row per entry, plus 4. With 12 px lines and 4
        // entries it is 16*4+4=68.
        int panelHeight = rowPitch * entryCount + 4;
        sprites[54].drawFrame(0, 0, 0, 0);
        sprites[53].drawFrameAnchored(languageIndex >= 0 ? languageIndex : 0, ViewMetrics.halfWidth, 5, 1);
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
        drawTextId(276, centerX, 80 + (20 - lineHeight >> 1), 1);
        drawOptionsList(painter, centerX, 100);
    }

    private static void drawOptionsList(CanvasPainter painter, int x, int y)
    {
        TextRenderer.setFont(fontHighlight);
        int rowPitch = TextRenderer.getLineHeight() + 4;
        y += 4;
        // The highlight bar is one row pitch tall and moves by optionsCursor rows. Its x is shifted
        // left by half the width, so a centred x gives a full-width bar.
        drawTintedBar(painter, -1435340174, x - (Screen.screenWidth >> 1), (y + rowPitch * optionsCursor) - 2, Screen.screenWidth, rowPitch);
        TextRenderer.setFont(optionsCursor != 0 ? normalFont : fontHighlight);
        drawTextId(isMusicOn() ? 299 : 298, x, y, 1);
        y += rowPitch;
        TextRenderer.setFont(optionsCursor != 1 ? normalFont : fontHighlight);
        drawTextId(isSoundOn() ? 302 : 301, x, y, 1);
        y += rowPitch;
        Object font = optionsCursor != 2 ? normalFont : fontHighlight;
        TextRenderer.setFont(font);
        drawTextId(hintsEnabled ? 621 : 622, x, y, 1);
        if(savedLevel != -1 && mode != 14)
        {
            y += rowPitch;
            font = optionsCursor != 3 ? normalFont : fontHighlight;
            TextRenderer.setFont(font);
            drawTextId(288, x, y, 1);
        }
        drawSoftKeyIcons(painter, 4, 3);
    }

    private static void drawResetConfirm(CanvasPainter painter)
    {
        clearScreen(painter);
        int centerX = Screen.screenWidth >> 1;
        TextRenderer.setFont(fontHighlight);
        drawTextId(288, centerX, 20, 1);
        TextRenderer.setFont(normalFont);
        drawTextId(286, Screen.screenWidth / 2, Screen.screenHeight / 2, 3);
        drawSoftKeyIcons(painter, 4, 5);
    }

    private static void buildHelpText()
    {
        // The +4 reserves room for the two "||" separators.
        int length = TextRenderer.getText(625, null).length() + TextRenderer.getText(626, null).length() + TextRenderer.getText(338, null).length() + 4;
        RenderTarget text = new RenderTarget(length, 0);
        text.append(TextRenderer.getText(625, null));
        text.append("||");
        text.append(TextRenderer.getText(626, null));
        text.append("||");
        text.append(TextRenderer.getText(338, null));
        initPagedText(text, Layout.textWidth, Layout.textHeight);
    }

    private static void drawHelpPage(CanvasPainter painter)
    {
        clearScreen(painter);
        sprites[54].drawFrame(0, 0, 0, 0);
        drawHelpPanel(painter);
    }

    private static void drawHelpPanel(CanvasPainter painter)
    {
        drawTitledPanel(painter, 277, -1, 3);
        drawPagedTextArrows(Layout.boxTop, Layout.boxHeight);
        drawPagedText(Screen.screenWidth >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight, 1);
    }

    private static void initList(int titleId, int textId)
    {
        listTitleId = titleId;
        TextRenderer.getText(textId, listText);
        TextRenderer.setFont(normalFont);
        listLineHeight = TextRenderer.getLineHeight();
        listLines = TextRenderer.wrapText(listText, listWrapWidth);
        listLineCount = listLines[0];
        listPageRows = listAreaHeight / listLineHeight;
        listPage = 0;
        listFirstLine = 1;
        // listLastPage is the last page index, that is the page count rounded up, minus one. With 25
        // lines and 10 rows per page it is 25/10-1=1, and the remainder bumps it to 2.
        listLastPage = listLineCount / listPageRows - 1;
        if(listLineCount % listPageRows != 0)
            listLastPage++;
        // The last page shows only the leftover lines. For example, page 2 of 25 starts at line
        // 21, so it gets 25%10=5 rows. Lines are counted from 1 because listLines[0] holds the
        // line count.
        if((listFirstLine + listPageRows) - 1 > listLineCount)
            listPageRows = listLineCount % listPageRows;
    }

    private static void scrollList()
    {
        if(isHeld(2052))
        {
            listPage--;
            if(listPage < 0)
                listPage = 0;
            // Start again from a full page, since the previous page may have shrunk listPageRows.
            listPageRows = listAreaHeight / listLineHeight;
            listFirstLine = listPage * listPageRows + 1;
            if((listFirstLine + listPageRows) - 1 > listLineCount)
                listPageRows = listLineCount % listPageRows;
        }
        if(isHeld(8200))
        {
            listPage++;
            if(listPage > listLastPage)
                listPage = listLastPage;
            listPageRows = listAreaHeight / listLineHeight;
            listFirstLine = listPage * listPageRows + 1;
            if((listFirstLine + listPageRows) - 1 > listLineCount)
                listPageRows = listLineCount % listPageRows;
        }
    }

    private static void drawListWithScroll(CanvasPainter painter)
    {
        try
        {
            SpriteSheet.bindPainter(painter);
            int margin = listTop;
            sprites[64].drawFrame(0, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 0);
            sprites[2].drawFrame(4, Screen.screenWidth >> 1, margin, 0);
            sprites[2].drawFrame(4, Screen.screenWidth >> 1, (Screen.screenHeight - margin) + (listLineHeight >> 1), 0);
            if(listTitleId != -1)
            {
                TextRenderer.setFont(fontHighlight);
                drawWrappedText(listTitleId, Screen.screenWidth >> 1, 14, Screen.screenWidth, 1);
            }
            TextRenderer.setFont(normalFont);
            // Division binds tighter than the shift, so this is half the rows per page. A single
            // short page is centred vertically, otherwise it starts one row below the top.
            if(listLastPage == 0 && listPageRows <= listAreaHeight / listLineHeight >> 1)
                penY = (Screen.screenHeight >> 1) - listLineHeight * (listPageRows >> 1);
            else
                penY = margin + listLineHeight;
            TextRenderer.drawLines(listText, listLines, listFirstLine, listPageRows, Screen.screenWidth >> 1, penY - 8, 1);
            margin -= 13;
            if(listLastPage > 0)
            {
                for(int page = 0; page <= listLastPage; page++)
                {
                    // Page dots are 14 px apart and centred on the screen. The arrows below sit 10
                    // px outside the first and last dot.
                    int dotX = (Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1) + page * 14;
                    sprites[2].drawAnimation(3, 0, dotX, (Screen.screenHeight - margin) + 14, 0);
                }

                int markerX = (Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1) + 14 * listPage;
                int frameCount = sprites[2].getStepCount(2);
                sprites[2].drawAnimation(2, stateRuns % frameCount, markerX, (Screen.screenHeight - margin) + 14, 0);
            }
            if(listLastPage > 0)
                if(listPage != 0)
                {
                    if(isHeld(2052))
                        sprites[2].drawFrame(34, ((Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1)) - 10, (Screen.screenHeight - margin) + 3, 0);
                    else
                        sprites[2].drawFrame(25, ((Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1)) - 10, (Screen.screenHeight - margin) + 3, 0);
                } else
                {
                    sprites[2].drawFrame(38, ((Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1)) - 10, (Screen.screenHeight - margin) + 3, 0);
                }
            if(listLastPage > 0)
                if(listPage != listLastPage)
                {
                    if(isHeld(8200))
                        sprites[2].drawFrame(33, ((Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1) + 10) + 14 * listLastPage, (Screen.screenHeight - margin) + 3, 0);
                    else
                        sprites[2].drawFrame(24, ((Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1) + 10) + 14 * listLastPage, (Screen.screenHeight - margin) + 3, 0);
                } else
                {
                    sprites[2].drawFrame(37, ((Screen.screenWidth >> 1) - ((listLastPage * 14) >> 1) + 10) + 14 * listLastPage, (Screen.screenHeight - margin) + 3, 0);
                }
            drawSoftKeyIcons(painter, 11, -1);
        }
        catch(Exception exception)
        {
            System.out.println("ex:" + exception);
            exception.printStackTrace();
        }
    }

    private static void addHintKeys(int bits)
    {
        hintKeyMask |= bits;
    }

    public static boolean isHintPending(int bits)
    {
        // Uses & so both sides are always evaluated. True only while hintsEnabled and a requested bit
        // is down, not already active and not yet consumed.
        return hintsEnabled & (requestedHints & ~activeHints & ~finishedHints & bits) != 0;
    }

    public static void markHintFinished(int bits)
    {
        finishedHints |= bits;
    }

    public static void startHint(int bits, int textId, int unitId)
    {
        if(inCutscene)
            return;
        if(!hintsEnabled)
            return;
        if((finishedHints & bits) != 0)
            return;
        if((requestedHints & bits) == 0 || activeHints != 0)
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
        if((activeHints & newBits) != 0)
            newBits &= ~(activeHints & newBits);
        if(newBits == 0)
            return;
        hintTicks = 0;
        hintAnimFrame = 0;
        autoRepeat = true;
        hintStep = 1;
        hintKeyMask = 0;
        activeHints |= newBits;
        // Bits in this mask keep their hint for later. Others show it at once and are cleared
        // right away, which also marks them held so they do not fire again.
        if((newBits & 0x397dfe) != 0)
            hintText = hint;
        else
        if(hint != null)
        {
            showText(hint);
            heldMask = 0;
            finishHint(newBits);
        }
        // Matches only when exactly one of these bits remains.
        switch(newBits)
        {
        default:
            break;

        case 1:
            hintArrowMask = 0;
            break;

        case 16:
        case 16384:
            hintUnit = findUnitById(unitId);
            if(hintUnit == null)
            {
                // A missing unit clears the bit without marking it held, so it can trigger again.
                // Case 8192 marks it held.
                dropHint(newBits);
                break;
            }
            hintMarker = newActor(5);
            hintMarker.kind = 62;
            hintMarker.setAction(12);
            hintMarker.posX = hintUnit.posX;
            hintMarker.posY = hintUnit.posY;
            // The marker is placed above the unit, 34 px up for 16384 and 68 px up for 16.
            if(newBits == 16384)
                hintMarker.posY -= 34;
            else
                hintMarker.posY -= 68;
            hintMarker.drawLayer = 2;
            addActor(hintMarker);
            break;

        case 8192:
            hintUnit = findUnitById(unitId);
            if(hintUnit == null)
                finishHint(newBits);
            break;
        }
    }

    /**
     * Unlike dropHint, this also releases the key and marks it consumed.
     */
    private static void finishHint(int bits)
    {
        if((activeHints & bits) == 0)
            return;
        dropHint(bits);
        requestedHints &= ~bits;
        finishedHints |= bits;
    }

    private static void dropHint(int bits)
    {
        if((activeHints & bits) == 0)
        {
            return;
        } else
        {
            activeHints &= ~bits;
            if(hintMarker != null)
            {
                // The marker actor belongs to the active state and goes away with it.
                removeActor(hintMarker);
                hintMarker = null;
            }
            hintKeyMask = 0;
            return;
        }
    }

    private static void drawAboutScreen(CanvasPainter painter)
    {
        clearScreen(painter);
        sprites[54].drawFrame(0, 0, 0, 0);
        drawTitledPanel(painter, 278, -1, 3);
        drawPagedTextArrows(Layout.boxTop, Layout.boxHeight);
        drawPagedText(Screen.screenWidth >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight, 1);
    }

    private static void initPagedText(RenderTarget text, int width, int height)
    {
        pagedText = text;
        pagedTextLines = TextRenderer.wrapText(text, width);
        pagedLineCount = pagedTextLines[0];
        TextRenderer.setFont(normalFont);
        pagedPageLines = height / TextRenderer.getLineHeight();
        // Lines per page never exceed the total, so short text shows as one page.
        pagedPageLines = pagedPageLines <= pagedLineCount ? pagedPageLines : pagedLineCount;
        pagedFirstLine = 1;
    }

    private static void handlePagedTextKeys()
    {
        if(isReleased(513))
        {
            resetInput(0);
            // Going back a page is clamped to the first line.
            if(pagedFirstLine > pagedPageLines)
                pagedFirstLine -= pagedPageLines;
            else
                pagedFirstLine = 1;
        }
        if(isReleased(32770))
        {
            resetInput(0);
            // Advances a page while a full page still remains, otherwise snaps so the last page
            // ends at pagedLineCount. With 23 lines and 10 per page, 1 becomes 11, then 14, which shows
            // lines 14 to 23.
            if((pagedFirstLine + 2 * pagedPageLines) - 1 < pagedLineCount)
                pagedFirstLine += pagedPageLines;
            else
                pagedFirstLine = (pagedLineCount - pagedPageLines) + 1;
        }
    }

    private static void drawPagedText(int x, int y, int boxHeight, int textHeight, int anchor)
    {
        if(pagedText != null)
        {
            TextRenderer.setFont(normalFont);
            // The text block is centred vertically inside the box of height boxHeight.
            TextRenderer.drawLines(pagedText, pagedTextLines, pagedFirstLine, pagedPageLines, x, y + ((boxHeight - textHeight) >> 1), anchor);
        }
    }

    private static void drawPagedTextArrows(int top, int height)
    {
        SpriteSheet sprite = sprites[2];
        if(pagedFirstLine > 1)
            sprite.drawFrame(0, Screen.screenWidth >> 1, top + 2, 0);
        // The down arrow is shown only while lines remain past the current page.
        if(pagedFirstLine + pagedPageLines - 1 < pagedLineCount)
            sprite.drawFrame(2, Screen.screenWidth >> 1, (top + height) - 2, 0);
    }

    private static void advancePlayTime()
    {
        if(!clockRunning)
        {
            return;
        }
        else
        {
            // playTime accumulates frameDelta only while the timer runs.
            playTime += frameDelta;
            return;
        }
    }

    private static void transferResultStats(SaveStream stream, boolean write)
    {
        // Four ints then a short, and the load side must read them in the same order.
        if(write)
        {
            stream.writeInt(playTime);
            stream.writeInt(pointsEarned);
            stream.writeInt(shotsFired);
            stream.writeInt(shotsHit);
            stream.writeShort(combo);
            return;
        } else
        {
            playTime = stream.readInt();
            pointsEarned = stream.readInt();
            shotsFired = stream.readInt();
            shotsHit = stream.readInt();
            combo = stream.readShort();
            return;
        }
    }

    static void unlockExtra(short flagIndex)
    {
        // Java masks the shift count to 5 bits, so flagIndex must be 0..31 or it wraps onto a
        // lower bit. Only the first set marks the flag dirty and resets ticksSinceNotice.
        if((unlockedExtras & 1 << flagIndex) == 0)
        {
            unlockedExtras |= 1 << flagIndex;
            pendingExtraNotices |= 1 << flagIndex;
            ticksSinceNotice = 0;
        }
    }

    private static void openMoreGames()
    {
        moreGamesView = new MoreGamesView(Screen.screenWidth, Screen.screenHeight);
        moreGamesView.setContent(Assets.load("/moregames"));
        // The view takes five font slots in this order, and slot 4 holds the disabled font.
        Object fonts[] = new Object[5];
        fonts[0] = normalFont;
        fonts[1] = normalFont;
        fonts[2] = fontHighlight;
        fonts[3] = normalFont;
        fonts[4] = disabledFont;
        moreGamesView.setFonts(fonts);
    }

}
