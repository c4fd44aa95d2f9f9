/*
 * Holds the game's shared state as static fields: the screen state machine, menu and dialog
 * bookkeeping, settings flags, input and camera values, cheat toggles, and fixed lookup tables
 * that the static initializer fills once when the class loads. setState only records a requested
 * state in pendingState and stateChangePending and never writes currentState or previousState. A
 * request for state 16 also releases every Effect instance of type 17, clears Effect.selected and
 * sets BaseGame.mode to 1. Most fields are plain statics with no synchronization, so all of them
 * share one set of values.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseGame {

    /**
     * setState never writes this field or currentState; it only fills pendingState and raises
     * stateChangePending.
     */
    private static int previousState;
    public static int currentState;

    public static int pendingState;
    private static boolean stateChangePending;
    private static boolean layoutDirty;

    private static int stateFrames;
    private static int stateTime;
    /**
     * selectedOption and targetState start at -1 instead of the default 0, which is never a valid
     * array index, so 0 stays distinct from the unset value.
     */
    private static int selectedOption = -1;
    private static int targetState = -1;

    private static boolean isPaused = false;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static boolean leaveOnFinish;
    private static boolean scrolling;

    private static byte[] soundLoadFlags;

    /**
     * mainMenuIds and pauseMenuIds both hold seven ids. Being final fixes the reference but not
     * the elements.
     */
    public static final int[] mainMenuIds = {267, 62, 268, 63, 66, 69, 75};

    public static final int[] chapterIds = {238, 239, 240, 241, 242, 243, 244, 245, 246, 247};

    public static final int[] pauseMenuIds = {105, 100, 269, 101, 70, 60, 333};

    /**
     * Unlike the other menu id tables, this one is not final, so the reference itself can be
     * reassigned.
     */
    private static int[] failMenuIds = {229, 101, 60};

    public static final int[] optionsMenuIds;

    private static int[] difficultyIds;

    /**
     * The static initializer allocates cursorIndexMap with 6 slots and menuEntries with 20, while
     * activeItems is left null until something assigns it.
     */
    private static int[] cursorIndexMap;
    public static int[] activeItems;
    private static int[] menuEntries;

    public static int cursor;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static int fadeAction;
    private static boolean cursorLocked;
    public static boolean dialogAnswered;
    private static boolean confirmPending;
    private static int dialogId;
    private static int actionTimer;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogTextHeight;
    private static int[] dialogItems;
    private static int dialogChoiceCount;

    static Dialogue currentDialogue;

    static byte[][] screenRecords;

    public static boolean isActive;

    public static boolean hardUnlocked;
    private static boolean effectsEnabled;

    public static boolean vibrationEnabled;

    public static boolean isLocked;
    private static boolean musicEnabled;

    private static byte[][] soundParams;

    private static int musicDelay;

    static Actor player;

    static int frameCount;
    static int stage;
    private static int difficultyLevel;
    static byte[] scriptBytes;
    private static byte[] stageTypes;

    /**
     * Ten rows, one per stage, matching the ten entries of stageTypes and chapterIds. Rows 2 and 7
     * are empty arrays rather than null, so reading their length gives 0 instead of throwing.
     * These are also the two indices where stageTypes holds 1.
     */
    public static final byte[][] stageLayers;

    /**
     * Twenty-two triples whose third value equals the row index, from 0 to 21. The first 17 rows
     * start with 12 and repeat the row index as their second value.
     */
    private static byte[][] spriteAttachments;

    private static boolean[] spritesNeeded;
    static SoundPlayer audioPlayer;

    public static Effect[] enemyTemplates;

    public static Effect[] bossTemplates;

    static boolean menuLocked;
    static boolean endingFlag;
    private static long pauseStart;
    private static long bestTimestamp;
    private static long lastTick;
    public static Level activeEvent;
    public static boolean allowEscape;
    public static byte[][][] scriptTracks;
    public static short[] scriptIds;
    private static byte[] operandSizes;
    public static boolean inTransition;

    public static int bonusCounter;
    private static boolean ghostMode;

    private static boolean autoFire;
    private static int rewardIndex;
    /**
     * bulletX, bulletY and bulletSpeed are parallel arrays of 120 entries each, so a single index
     * addresses all three values of one bullet.
     */
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletSpeed;
    private static boolean invincibleOn;

    /**
     * Final reference to three fixed ints whose elements can still be overwritten.
     */
    private static final int[] dropPalette;
    private static boolean extraLifeGiven;
    private static int flashTimer;

    private static boolean holdActive;
    private static int holdCounter;
    private static boolean glowActive;
    private static int stationaryTimer;
    private static int shakeDuration;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    private static int bulletCount;

    /**
     * Fixed-size scratch tables: scaleRowOffA has 176 entries, while scaleRowOffB, scaleSrcX and
     * scaleSrcY have 220 each.
     */
    private static short[] scaleRowOffA;
    private static short[] scaleRowOffB;
    private static int[] scaleSrcX;
    private static int[] scaleSrcY;
    public static boolean scalingEnabled;

    public static int fadeFrom;
    public static int fadeTo;
    public static int levelState;

    private static int fadeSpeed;
    private static int comboTimeout;

    private static int moveDirection;
    public static int menuPage;
    public static SoundPlayer activeMenu;
    /**
     * Ten masks, several of which combine two bits. For example, 1028 = 1024 | 4 and 2304 = 2048 |
     * 256, so a test against one of these masks matches either bit.
     */
    public static final int[] keyMasks;
    static int keyDelay;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    static int inputDelay;
    private static int swipeDirection;
    private static int swipeSpeed;
    private static int swipeAngle;
    private static int keysHeld;
    /**
     * mBounds and enemyCoords are allocated with four ints each and are reassigned only by code
     * that writes them.
     */
    public static int[] mBounds;
    public static int[] enemyCoords;
    public static int continueCount;
    public static int coinsCollected;
    public static int keysCollected;
    private static int lastX;
    private static int lastY;
    public static int retryCount;
    private static int trailLength;
    private static int trailTick;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMode;
    public static int score;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int mMinuteTimer;
    /**
     * The seven-entry key sequence is compared against input in the order listed.
     */
    private static int[] cheatKeySequence;
    private static int cheatScroll;
    private static boolean mShowCheats;
    private static boolean cheatMenuOpen;
    private static int mCheatCursor;
    private static int cheatRowsShown;
    private static int cheatTopRow;
    /**
     * Fifteen flags, the same count as the cheatNames entries, so index i of one refers to the
     * same cheat as index i of the other.
     */
    public static boolean[] mCheatEnabled;
    private static String[] cheatNames;
    private static int[] slotValues;
    private static boolean spriteBuildImages;

    private static boolean spriteFreeData;
    private static boolean cheatOnFastMove;
    /**
     * Thirty rows of four ints. The first value comes from resourceId("/4") in 21 rows and from
     * resourceId("/9") in 9 rows. The last value is 3 in every row except the one with second
     * value 55, where it is 0.
     */
    private static int[][] spriteLoadRules;

    private static int currentPack;
    private static boolean messageFirstPaint;

    private static int sceneStep;
    private static int[] sceneState;
    private static int[] snapshotPixels;
    private static int[] scaledPixels;

    private static int[] statLabelIds;

    /**
     * levelParMinutes and rankTable each have ten rows, one per stage. Every rankTable row holds
     * three thresholds in strictly descending order, for example 10000, 8000 and 6000 for stage 0.
     */
    private static short[] levelParMinutes;
    private static short[][] rankTable;

    private static int statScroll;
    private static int statRowNumber;
    private static int statRowsVisible;
    private static int statRowGap;
    private static int[] slideOffsets;

    private static int labelClipWidth;
    private static int labelClipHeight;
    private static int labelSlideMax;
    public static boolean achievementsOn;

    /**
     * Three rows with identical contents, but each row is its own array, so changing one row
     * leaves the other two as they were.
     */
    static final short[][] UPGRADE_COSTS;
    /**
     * enemySpawnB is 3 rows by 5 ids and enemySpawnC is 2 rows by 3 ids; indexing past these sizes
     * throws.
     */
    static final short[][] enemySpawnB;
    static final short[][] enemySpawnC;
    private static short[] energyBonuses;
    private static short[] healthBonuses;

    /**
     * The offsets rise in steps of 30, so entry i equals 30 * i; entry 3 gives 90.
     */
    static final short[] rankOffsets;

    /**
     * The ids are consecutive, so row r, column c holds 300 + 3r + c; row 2, column 1 gives 307.
     */
    private static short[][] upgradeTitleIds;

    private static boolean gamePaused;
    public static int langIndex;

    public static int flagBits;
    private static boolean redrawPending;
    public static Layer[] sprites;
    private static Layer[] layerSprites;
    private static String currentMessage;
    private static int fadeDirection;
    private static int fadeLevel;
    public static short[] wrappedLines;
    public static boolean needsRedraw;
    private static boolean stepZeroDone;
    private static boolean replayActive;
    private static int fpsFrames;
    private static int fps;
    private static long lastFpsTime;
    private static Image backgroundImage;
    private static int lastKeyTick;

    private static int backlightTimeout;

    private static int resumeTrack;

    static {
        int[] menuPairA = {34, 35};
        int[] menuPairB = {6, 7};
        // optionsMenuIds is final and gets its single assignment here. The reference can never
        // change, but its elements can.
        optionsMenuIds = new int[]{30, 291, 91, 46, 90, 73, 71};
        difficultyIds = new int[]{47, 48, 49};
        (new int[1])[0] = 0;
        cursorIndexMap = new int[6];
        menuEntries = new int[20];
        screenRecords = null;
        // Fifty-two triples. Entries 15 and 16 are the only ones whose third value is 0, and only
        // entries 19 onward have a first value other than 1.
        soundParams = new byte[][]{{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1},
                {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 0}, {1, 1, 0},
                {1, 1, 1}, {1, 1, 1}, {2, 1, 1}, {2, 1, 1}, {5, 1, 1}, {4, 1, 1}, {2, 2, 1}, {5, 2, 1}, {5, 1, 1},
                {5, 2, 1}, {2, 2, 1}, {4, 2, 1}, {4, 1, 1}, {2, 2, 1}, {5, 2, 1}, {5, 2, 1}, {5, 2, 1}, {2, 1, 1},
                {4, 2, 1}, {2, 2, 1}, {2, 1, 1}, {5, 2, 1}, {4, 1, 1}, {5, 1, 1}, {2, 1, 1}, {5, 2, 1}, {2, 2, 1},
                {5, 1, 1}, {2, 2, 1}, {4, 2, 1}, {5, 2, 1}, {2, 1, 1}, {5, 1, 1}, {2, 1, 1}, {2, 1, 1}};
        musicDelay = 0;
        player = null;
        frameCount = 0;
        stage = 0;
        difficultyLevel = 1;
        scriptBytes = null;
        stageTypes = new byte[]{0, 0, 1, 0, 0, 2, 0, 1, 0, 0};
        // Each non-empty row has 12 bytes, and its value at position 6 is always 3 more than its
        // value at position 10. Row 3, for example, holds 15 and 12 there.
        stageLayers = new byte[][]{
            {1, 0, 3, 0, 2, 1, 3, 10, 0, 2, 0, 20},
            {1, 0, 3, 0, 2, 1, 9, 10, 0, 2, 6, 20},
            new byte[0],
            {1, 3, 3, 0, 2, 4, 15, 10, 0, 5, 12, 20},
            {1, 6, 3, 0, 2, 7, 21, 10, 0, 8, 18, 20},
            {1, 3, 3, 0, 2, 1, 27, 10, 0, 2, 24, 20},
            {1, 3, 3, 0, 2, 9, 33, 10, 0, 10, 30, 20},
            new byte[0],
            {1, 6, 3, 0, 2, 7, 39, 10, 0, 8, 36, 20},
            {1, 0, 3, 0, 2, 9, 45, 10, 0, 10, 42, 20}
        };
        spriteAttachments = new byte[][]{
            {12, 0, 0}, {12, 1, 1}, {12, 2, 2}, {12, 3, 3}, {12, 4, 4}, {12, 5, 5},
            {12, 6, 6}, {12, 7, 7}, {12, 8, 8}, {12, 9, 9}, {12, 10, 10}, {12, 11, 11},
            {12, 12, 12}, {12, 13, 13}, {12, 14, 14}, {12, 15, 15}, {12, 16, 16},
            {30, 0, 17}, {30, 1, 18}, {26, 0, 19}, {32, 0, 20}, {32, 1, 21}
        };
        spritesNeeded = null;
        menuLocked = false;
        endingFlag = false;
        pauseStart = 0L;
        bestTimestamp = 0L;
        lastTick = 0L;
        // Sixteen sizes, so a lookup index must stay between 0 and 15.
        operandSizes = new byte[]{8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1};
        // inTransition, autoFire and gamePaused start as true, unlike the other flags here, which
        // start false.
        inTransition = true;
        bonusCounter = 0;
        ghostMode = false;
        autoFire = true;
        rewardIndex = 0;
        bulletX = new int[120];
        bulletY = new int[120];
        bulletSpeed = new int[120];
        invincibleOn = false;
        dropPalette = new int[]{-1027423550, -1229539658, -2021161081};
        extraLifeGiven = false;
        flashTimer = 0;
        holdActive = false;
        glowActive = false;
        stationaryTimer = 0;
        scaleRowOffA = new short[176];
        scaleRowOffB = new short[220];
        scaleSrcX = new int[220];
        scaleSrcY = new int[220];
        fadeSpeed = 0;
        comboTimeout = 60;
        moveDirection = 0;
        menuPage = 0;
        activeMenu = null;
        keyMasks = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
        mBounds = new int[4];
        enemyCoords = new int[4];
        continueCount = 0;
        coinsCollected = 0;
        keysCollected = 0;
        lastX = 0;
        lastY = 0;
        retryCount = 0;
        trailLength = 0;
        trailTick = 0;
        cameraX = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        mMinuteTimer = 0;
        cheatKeySequence = new int[]{524288, 4, 1, 2, 2, 1, 256};
        cheatRowsShown = 10;
        cheatTopRow = 0;
        mCheatEnabled = new boolean[15];
        // Debug cheat menu entries, indexed like mCheatEnabled
        cheatNames = new String[]{"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission", "Invincible",
                "Mission Complete", "Mission Failed", "Add Enemy Pressing RS", "Super Attack", "Enable All Skills",
                "Unlock Levels", "Unlimited coins", "Unlimited Energy"};
        slotValues = new int[]{1, 1, 1};
        int[] spacing = {10, 10};
        spriteBuildImages = false;
        spriteFreeData = false;
        cheatOnFastMove = false;
        // resourceId runs once per row while the class initializes, so it is called thirty times
        // before any other use of GameScreen. An exception thrown there surfaces as an
        // ExceptionInInitializerError, and the class then cannot be used.
        spriteLoadRules = new int[][]{{resourceId("/4"), 1, 0, 3}, {resourceId("/4"), 2, 0, 3}, {resourceId("/4"), 12, 0, 3}, {resourceId("/4"), 26, 0, 3},
                {resourceId("/4"), 27, 0, 3}, {resourceId("/4"), 31, 0, 3}, {resourceId("/4"), 35, 0, 3}, {resourceId("/4"), 36, 0, 3},
                {resourceId("/4"), 37, 0, 3}, {resourceId("/4"), 40, 0, 3}, {resourceId("/4"), 42, 0, 3}, {resourceId("/4"), 44, 0, 3},
                {resourceId("/4"), 45, 0, 3}, {resourceId("/4"), 47, 0, 3}, {resourceId("/4"), 49, 0, 3}, {resourceId("/4"), 55, 0, 0},
                {resourceId("/4"), 11, 0, 3}, {resourceId("/4"), 50, 0, 3}, {resourceId("/4"), 58, 0, 3}, {resourceId("/4"), 43, 0, 3},
                {resourceId("/4"), 8, 0, 3}, {resourceId("/9"), 0, 0, 3}, {resourceId("/9"), 3, 0, 3}, {resourceId("/9"), 4, 0, 3},
                {resourceId("/9"), 5, 0, 3}, {resourceId("/9"), 6, 0, 3}, {resourceId("/9"), 7, 0, 3}, {resourceId("/9"), 8, 0, 3},
                {resourceId("/9"), 9, 0, 3}, {resourceId("/9"), 10, 0, 3}};
        currentPack = -1;
        int[] slotDefaults = {0, 9, 365, -1, -1};
        boolean[] lockFlags = {false, false, false, false, false, false, false, false, false, false};
        messageFirstPaint = false;
        statLabelIds = new int[]{263, 295, 261, 262, 264, 536871177};
        levelParMinutes = new short[]{6, 6, 3, 8, 9, 6, 11, 3, 10, 10};
        rankTable = new short[][]{{10000, 8000, 6000}, {6000, 4000, 2000}, {7000, 5000, 3000}, {8500, 6000, 4000},
                {5500, 4000, 3000}, {7000, 5000, 3000}, {7000, 5000, 3000}, {8000, 5000, 3000}, {9000, 7000, 5000},
                {8000, 5000, 3000}};
        statScroll = 0;
        statRowNumber = 0;
        statRowsVisible = 3;
        statRowGap = 7;
        slideOffsets = new int[]{0, 0, 0, 0, 0};
        labelClipWidth = 110;
        labelClipHeight = 10;
        labelSlideMax = 130;
        UPGRADE_COSTS = new short[][]{{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
        enemySpawnB = new short[][]{{285, 270, 271, 272, 273}, {286, 274, 275, 276, 277}, {287, 278, 279, 280, 281}};
        enemySpawnC = new short[][]{{49, 50, 51}, {52, 53, 54}};
        // Same values as healthBonuses but a separate array, so writing to one leaves the other
        // unchanged.
        energyBonuses = new short[]{0, 200, 500, 1000};
        healthBonuses = new short[]{0, 200, 500, 1000};
        rankOffsets = new short[]{0, 30, 60, 90};
        upgradeTitleIds = new short[][]{{300, 301, 302}, {303, 304, 305}, {306, 307, 308}};
        gamePaused = true;
        backgroundImage = null;
        lastKeyTick = 0;
        // backlightTimeout starts at 5000 and resumeTrack at -1; the -1 keeps an unset track apart
        // from track 0.
        backlightTimeout = 5000;
        resumeTrack = -1;
    }

    /**
     * Every call restarts fadeAction at 0 and sets stateChangePending, even when state equals the current
     * pendingState.
     */
    public static void setState(int state) {
        // fadeAction is reset before anything else, so a new request always starts from step 0,
        // even if an earlier request was still in progress.
        GameScreen.fadeAction = 0;
        pendingState = state;
        // 16 + 0 is a constant expression equal to 16, so this is a plain equality test against
        // 16.
        if (state == 16 + 0) {
            // Only state 16 triggers this sweep: every Effect instance whose type is 17 is
            // released, then the selection is cleared and BaseGame.mode becomes 1. Any other state
            // leaves effects untouched.
            for (int i = 0; i < Effect.instanceCount; i++) {
                // The loop is bounded by Effect.instanceCount rather than the array length, so
                // slots at or beyond that count are never examined. 16 + 1 evaluates to 17.
                if (Effect.instances[i].type == 16 + 1) {
                    Effect.instances[i].release();
                }
            }
            Effect.selected = null;
            BaseGame.mode = 1;
        }
        // The flag is raised only after pendingState and the optional sweep are done, so in the
        // same thread pendingState already holds the new value whenever the flag is seen as true.
        GameScreen.stateChangePending = true;
    }
}
