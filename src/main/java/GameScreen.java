import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseGame {

    private static int mState;
    public static int currentState;

    public static int activeIndex;
    private static boolean dirty2;
    private static boolean layoutDirty;

    private static int cameraX2;
    private static int cameraY2;
    /**
     * Both start at -1, which no array index can equal.
     */
    private static int selectedOption = -1;
    private static int lastOption = -1;

    private static boolean isPaused = false;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static boolean dragging;
    private static boolean scrolling;

    private static byte[] frameData;

    public static final int[] STATES = {267, 62, 268, 63, 66, 69, 75};

    /**
     * Ten consecutive ids, so digit d maps to 238 + d. For example, 7 gives 245.
     */
    public static final int[] digitImageIds = {238, 239, 240, 241, 242, 243, 244, 245, 246, 247};

    public static final int[] screenOrder = {105, 100, 269, 101, 70, 60, 333};

    private static int[] screenOrder2 = {229, 101, 60};

    public static final int[] levelUnlocks;

    private static int[] MAIN_MENU_ORDER;

    private static int[] cursorIndexMap;
    public static int[] activeItems;
    private static int[] itemCounts;

    public static int cursor;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static int frameTick;
    private static boolean cheatDisabled;
    public static boolean actionPending;
    private static boolean confirmPending;
    private static int actionId;
    private static int actionTimer;
    private static String playerName;
    private static int actionArg;
    private static boolean bossActive;
    private static int nextSpawnTick;
    private static int[] itemData;
    private static int itemEnd;

    static Dialogue currentGame;

    static byte[][] PALETTE_DATA;

    public static boolean isActive;

    public static boolean bonusAwarded;
    private static boolean allLoaded;

    public static boolean fadeOut;

    public static boolean isLocked;
    private static boolean bothLoaded;

    private static byte[][] animationTable;

    private static int animationTick;

    static Actor currentLevel;

    static int frameCount;
    static int stage;
    private static int difficultyLevel;
    static byte[] scriptBytes;
    private static byte[] levelScript;

    public static final byte[][] enemyBehaviors;

    private static byte[][] itemTable;

    private static boolean[] collectedFlags;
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
    public static byte[][][] animFrames;
    public static short[] animIds;
    private static byte[] hitBoxTable;
    public static boolean inTransition;

    public static int bonusCounter;
    private static boolean ghostMode;

    private static boolean autoFire;
    private static int rewardIndex;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletSpeed;
    private static boolean invincibleOn;

    private static final int[] SPARKLE_COLORS;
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
    public static final int[] keyMasks;
    static int frameCounter;
    private static int keysRaw;
    private static int keysPressed;
    private static int keysReleased;
    static int inputDelay;
    private static int swipeDirection;
    private static int swipeSpeed;
    private static int swipeAngle;
    private static int edgeCount;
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
    private static int hudTimer;
    private static int mTargetY;
    private static int mMinuteTimer;
    private static int[] difficultyWeights;
    private static int cheatScroll;
    private static boolean mShowCheats;
    private static boolean abilityUnlocked;
    private static int mCheatCursor;
    private static int mCheatCount;
    private static int currentHealth;
    public static boolean[] mCheatEnabled;
    private static String[] cheatNames;
    private static int[] slotValues;
    private static boolean animating;

    private static boolean cheatOnMem;
    private static boolean cheatOnFastMove;
    private static int[][] layoutMap;

    private static int layerIndex;
    private static boolean soundOnStart;

    private static int sceneStep;
    private static int[] sceneState;
    private static int[] backBuffer;
    private static int[] sceneBuffer;

    private static int[] itemFlags;

    private static short[] levelTimes;
    private static short[][] rankTable;

    private static int cursorRow;
    private static int cursorCol;
    private static int maxRows;
    private static int maxCols;
    private static int[] slideOffsets;

    private static int iconX;
    private static int iconY;
    private static int panelOffsetY;
    public static boolean achievementsOn;

    static final short[][] SOUND_TABLE;
    static final short[][] enemySpawnB;
    static final short[][] enemySpawnC;
    private static short[] rankThresholdsA;
    private static short[] cameraLimits;

    static final short[] rankOffsets;

    private static short[][] bossSpawnTable;

    private static boolean mDirty;
    public static int langIndex;

    public static int flagBits;
    private static boolean redrawPending;
    public static Layer[] sprites;
    private static Layer[] menuWidgets;
    private static String currentMessage;
    private static int drawMode;
    private static int drawStep;
    public static short[] iconIds;
    public static boolean needsRedraw;
    private static boolean exitRequested;
    private static boolean replayActive;
    private static int replayFrame;
    private static int replayLength;
    private static long replayStartTick;
    private static Image backgroundImage;
    private static int backgroundX;

    private static int backgroundSpeed;

    private static int backgroundTimer;

    static {
        int[] menuPairA = {34, 35};
        int[] menuPairB = {6, 7};
        // levelUnlocks is final and gets its single assignment here. The reference can never
        // change, but its elements can.
        levelUnlocks = new int[]{30, 291, 91, 46, 90, 73, 71};
        MAIN_MENU_ORDER = new int[]{47, 48, 49};
        (new int[1])[0] = 0;
        cursorIndexMap = new int[6];
        itemCounts = new int[20];
        PALETTE_DATA = null;
        // 52 rows of three values. Only rows 15 and 16 have 0 in the third column.
        animationTable = new byte[][]{{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1},
                {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 0}, {1, 1, 0},
                {1, 1, 1}, {1, 1, 1}, {2, 1, 1}, {2, 1, 1}, {5, 1, 1}, {4, 1, 1}, {2, 2, 1}, {5, 2, 1}, {5, 1, 1},
                {5, 2, 1}, {2, 2, 1}, {4, 2, 1}, {4, 1, 1}, {2, 2, 1}, {5, 2, 1}, {5, 2, 1}, {5, 2, 1}, {2, 1, 1},
                {4, 2, 1}, {2, 2, 1}, {2, 1, 1}, {5, 2, 1}, {4, 1, 1}, {5, 1, 1}, {2, 1, 1}, {5, 2, 1}, {2, 2, 1},
                {5, 1, 1}, {2, 2, 1}, {4, 2, 1}, {5, 2, 1}, {2, 1, 1}, {5, 1, 1}, {2, 1, 1}, {2, 1, 1}};
        animationTick = 0;
        currentLevel = null;
        frameCount = 0;
        stage = 0;
        difficultyLevel = 1;
        scriptBytes = null;
        levelScript = new byte[]{0, 0, 1, 0, 0, 2, 0, 1, 0, 0};
        // Rows 2 and 7 are zero-length arrays, not null, so readers must check the length before
        // indexing. Every other row holds 12 bytes.
        enemyBehaviors = new byte[][]{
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
        // The third column equals the row's own position, 0 through 21. For example, row 17 is
        // {30, 0, 17}. Keep it in step when inserting or removing a row.
        itemTable = new byte[][]{
            {12, 0, 0}, {12, 1, 1}, {12, 2, 2}, {12, 3, 3}, {12, 4, 4}, {12, 5, 5},
            {12, 6, 6}, {12, 7, 7}, {12, 8, 8}, {12, 9, 9}, {12, 10, 10}, {12, 11, 11},
            {12, 12, 12}, {12, 13, 13}, {12, 14, 14}, {12, 15, 15}, {12, 16, 16},
            {30, 0, 17}, {30, 1, 18}, {26, 0, 19}, {32, 0, 20}, {32, 1, 21}
        };
        collectedFlags = null;
        menuLocked = false;
        endingFlag = false;
        pauseStart = 0L;
        bestTimestamp = 0L;
        lastTick = 0L;
        hitBoxTable = new byte[]{8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1};
        inTransition = true;
        bonusCounter = 0;
        ghostMode = false;
        autoFire = true;
        rewardIndex = 0;
        // The three bullet arrays share a length of 120, so an index valid for one is valid for
        // the other two.
        bulletX = new int[120];
        bulletY = new int[120];
        bulletSpeed = new int[120];
        invincibleOn = false;
        SPARKLE_COLORS = new int[]{-1027423550, -1229539658, -2021161081};
        extraLifeGiven = false;
        flashTimer = 0;
        holdActive = false;
        glowActive = false;
        stationaryTimer = 0;
        // These buffers are allocated once at class load. scaleRowOffB, scaleSrcX and scaleSrcY
        // share 220 entries, while scaleRowOffA has 176.
        scaleRowOffA = new short[176];
        scaleRowOffB = new short[220];
        scaleSrcX = new int[220];
        scaleSrcY = new int[220];
        fadeSpeed = 0;
        comboTimeout = 60;
        moveDirection = 0;
        menuPage = 0;
        activeMenu = null;
        // Several masks combine two bits, so one entry covers two bit positions. For example, 1028
        // = 1024 + 4 and 2304 = 2048 + 256.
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
        hudTimer = 0;
        mTargetY = 0;
        mMinuteTimer = 0;
        difficultyWeights = new int[]{524288, 4, 1, 2, 2, 1, 256};
        mCheatCount = 10;
        currentHealth = 0;
        // Fifteen flags, one per name in cheatNames. The two arrays must stay the same length.
        mCheatEnabled = new boolean[15];
        // Debug cheat menu entries, indexed like mCheatEnabled
        cheatNames = new String[]{"FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission", "Invincible",
                "Mission Complete", "Mission Failed", "Add Enemy Pressing RS", "Super Attack", "Enable All Skills",
                "Unlock Levels", "Unlimited coins", "Unlimited Energy"};
        slotValues = new int[]{1, 1, 1};
        int[] spacing = {10, 10};
        animating = false;
        cheatOnMem = false;
        cheatOnFastMove = false;
        // resourceId runs once per row during class initialisation, so these ids are fixed for the
        // life of the class. Rows 0-20 use "/4" and rows 21-29 use "/9". Row 15 is the only one
        // with 0 in its last field.
        layoutMap = new int[][]{{resourceId("/4"), 1, 0, 3}, {resourceId("/4"), 2, 0, 3}, {resourceId("/4"), 12, 0, 3}, {resourceId("/4"), 26, 0, 3},
                {resourceId("/4"), 27, 0, 3}, {resourceId("/4"), 31, 0, 3}, {resourceId("/4"), 35, 0, 3}, {resourceId("/4"), 36, 0, 3},
                {resourceId("/4"), 37, 0, 3}, {resourceId("/4"), 40, 0, 3}, {resourceId("/4"), 42, 0, 3}, {resourceId("/4"), 44, 0, 3},
                {resourceId("/4"), 45, 0, 3}, {resourceId("/4"), 47, 0, 3}, {resourceId("/4"), 49, 0, 3}, {resourceId("/4"), 55, 0, 0},
                {resourceId("/4"), 11, 0, 3}, {resourceId("/4"), 50, 0, 3}, {resourceId("/4"), 58, 0, 3}, {resourceId("/4"), 43, 0, 3},
                {resourceId("/4"), 8, 0, 3}, {resourceId("/9"), 0, 0, 3}, {resourceId("/9"), 3, 0, 3}, {resourceId("/9"), 4, 0, 3},
                {resourceId("/9"), 5, 0, 3}, {resourceId("/9"), 6, 0, 3}, {resourceId("/9"), 7, 0, 3}, {resourceId("/9"), 8, 0, 3},
                {resourceId("/9"), 9, 0, 3}, {resourceId("/9"), 10, 0, 3}};
        layerIndex = -1;
        int[] slotDefaults = {0, 9, 365, -1, -1};
        boolean[] lockFlags = {false, false, false, false, false, false, false, false, false, false};
        soundOnStart = false;
        // The last entry is 265 with bit 29 also set: 536870912 + 265 = 536871177.
        itemFlags = new int[]{263, 295, 261, 262, 264, 536871177};
        levelTimes = new short[]{6, 6, 3, 8, 9, 6, 11, 3, 10, 10};
        // Ten rows of three values, each row strictly decreasing, e.g. 10000 > 8000 > 6000.
        rankTable = new short[][]{{10000, 8000, 6000}, {6000, 4000, 2000}, {7000, 5000, 3000}, {8500, 6000, 4000},
                {5500, 4000, 3000}, {7000, 5000, 3000}, {7000, 5000, 3000}, {8000, 5000, 3000}, {9000, 7000, 5000},
                {8000, 5000, 3000}};
        cursorRow = 0;
        cursorCol = 0;
        maxRows = 3;
        maxCols = 7;
        slideOffsets = new int[]{0, 0, 0, 0, 0};
        iconX = 110;
        iconY = 10;
        panelOffsetY = 130;
        SOUND_TABLE = new short[][]{{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
        enemySpawnB = new short[][]{{285, 270, 271, 272, 273}, {286, 274, 275, 276, 277}, {287, 278, 279, 280, 281}};
        enemySpawnC = new short[][]{{49, 50, 51}, {52, 53, 54}};
        // Same values as cameraLimits but a separate array, so writing to one leaves the other
        // unchanged.
        rankThresholdsA = new short[]{0, 200, 500, 1000};
        cameraLimits = new short[]{0, 200, 500, 1000};
        // Evenly spaced in steps of 30.
        rankOffsets = new short[]{0, 30, 60, 90};
        bossSpawnTable = new short[][]{{300, 301, 302}, {303, 304, 305}, {306, 307, 308}};
        mDirty = true;
        backgroundImage = null;
        backgroundX = 0;
        backgroundSpeed = 5000;
        backgroundTimer = -1;
    }

    /**
     * Every call restarts frameTick at 0 and sets dirty2, even when index equals the current
     * activeIndex.
     */
    public static void setState(int index) {
        GameScreen.frameTick = 0;
        activeIndex = index;
        if (index == 16 + 0) {
            // Only index 16 triggers this sweep: every Effect instance whose type is 17 is
            // released, then the selection is cleared and BaseGame.mode becomes 1. Any other index
            // leaves effects untouched.
            for (int i = 0; i < Effect.instanceCount; i++) {
                if (Effect.instances[i].type == 16 + 1) {
                    Effect.instances[i].release();
                }
            }
            Effect.selected = null;
            BaseGame.mode = 1;
        }
        GameScreen.dirty2 = true;
    }
}
