import javax.microedition.lcdui.Image;

public final class GameController extends GraphicsUtil {

	public static int		   stage;

	public static int          gameMode;

	public static int          mode;

	private static boolean paused;
	private static boolean pauseRequested;
	private static int pauseX;
	private static int pauseY;
	/**
	 * -1 is no valid array index, so selectedIndex and previousIndex must be checked before they
	 * index anything.
	 */
	private static int selectedIndex = -1;
	private static int previousIndex = -1;
	private static boolean selectionLocked = false;
	private static int scrollOffset;
	private static int scrollTarget;
	private static int scrollMin;
	private static int scrollMax;
	private static boolean scrolling;
	private static boolean scrollDirty;
	private static byte[] saveBuffer;

	public static final int[] menuSpriteIds = new int[] { 267, 62, 268, 63, 66, 69, 75 };

	public static final int[] skillIds = new int[] { 238, 239, 240, 241, 242, 243, 244, 245, 246, 247 };

	public static final int[] enemyIds = new int[] { 105, 100, 269, 101, 70, 60, 333 };

	private static int[] bossIds = new int[] { 229, 101, 60 };

	public static final int[] itemIds = new int[] { 30, 291, 91, 46, 90, 73, 71 };
	private static int[] menuLayout = new int[] { 47, 48, 49 };
	private static int[] counters = new int[] { 0, 0, 0, 0, 0, 0 };
	public static int[] itemValues;
	private static int[] itemFlags = new int[20];
	private static int cursor;
	private static int missCount;
	private static int itemCount2;
	private static int visibleCount;
	private static int actionKind;
	private static int bonusTimer;

	private static boolean isSoundEnabled;
	private static boolean endingFlag;

	public static boolean menuActive;

	private static boolean fadeActive;
	private static int hpLevel;
	private static int lastKey;

	private static String loadKey;

	private static int confirmY;

	private static boolean dirty;

	private static int shieldTimer;

	private static int[] itemFlags2;

	private static int itemCount;

	private static int pendingTouchY;
	private static int pendingItem;
	private static int pendingTextY;

	private static boolean chestOpened;

	public static short[] chunk;

	static SpeechBubble currentScreen;

	static byte[][] frameData;

	public static boolean flagH;

	public static boolean gameOver;

	private static boolean flagD2;

	public static boolean isReady;

	public static boolean linkOpened;

	private static boolean flagE2;

	private static boolean flagThree;

	/**
	 * Forty-eight rows of two bytes. The first byte ranges from 1 to 5 and the second is 0 or 1.
	 * The first nineteen rows are all {1, 0}.
	 */
	private static byte[][] levelTable = new byte[][] { { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 },
			{ 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 2, 1 }, { 4, 0 }, { 2, 1 }, { 2, 1 }, { 2, 1 },
			{ 2, 0 }, { 2, 1 }, { 4, 1 }, { 2, 1 }, { 2, 1 }, { 5, 1 }, { 3, 1 }, { 2, 0 }, { 4, 0 }, { 2, 0 }, { 2, 1 }, { 4, 0 }, { 5, 0 },
			{ 2, 1 }, { 5, 0 }, { 2, 1 }, { 5, 0 }, { 2, 1 }, { 4, 0 }, { 3, 1 }, { 2, 0 }, { 5, 0 }, { 2, 0 }, { 2, 0 } };

	private static int lastAngle = -1;

	private static boolean flagG;

	static Button player;

	static int curX;

	static int chapter;

	private static int cursorSpeed = 1;

	static byte[] byteData;

	private static byte[] mapTypes = new byte[] { 0, 0, 1, 0, 0, 2, 0, 1, 0, 0 };

	/**
	 * Ten rows, one per entry of mapTypes. Rows 2 and 7 are empty, and those are exactly the
	 * entries where mapTypes is 1, so any read of a row must allow for length 0. Every non-empty
	 * row holds eight bytes.
	 */
	public static final byte[][] mapLayouts = new byte[][] { { 1, 0, 0, 0, 0, 2, 0, 20 }, { 1, 0, 3, 0, 0, 2, 3, 20 }, new byte[] {}, { 1, 3, 9, 0, 0, 4, 9, 20 }, { 1, 6, 12, 0, 0, 7, 12, 20 }, { 1, 11, 15, 0, 0, 2, 15, 20 }, { 1, 3, 18, 0, 0, 9, 18, 20 }, new byte[] {}, { 1, 6, 21, 0, 0, 7, 21, 20 }, { 1, 0, 24, 0, 0, 9, 24, 20 }, };

	/**
	 * Twenty-two rows of three bytes. The third byte equals the row index (0 to 21), and in the
	 * first seventeen rows the second byte does as well.
	 */
	private static byte[][] objectTable = new byte[][] { { 12, 0, 0 }, { 12, 1, 1 }, { 12, 2, 2 }, { 12, 3, 3 }, { 12, 4, 4 }, { 12, 5, 5 }, { 12, 6, 6 }, { 12, 7, 7 }, { 12, 8, 8 }, { 12, 9, 9 }, { 12, 10, 10 }, { 12, 11, 11 }, { 12, 12, 12 }, { 12, 13, 13 }, { 12, 14, 14 }, { 12, 15, 15 }, { 12, 16, 16 }, { 30, 0, 17 }, { 30, 1, 18 }, { 26, 0, 19 }, { 32, 0, 20 }, { 32, 1, 21 }, };

	private static boolean[] needsLoad;

	static Sprite assets;

	public static GameCanvas[] enemies;

	private static GameCanvas[] bullets;

	static boolean hasBoss;

	static boolean gameOver2;

	private static long startTime;
	private static long endTime;
	private static long frameTicks;

	public static Level currentTransition;
	public static boolean inCombat;
	public static byte[][][] mapLayers;

	public static short[] animFrames;
	static final byte[] colorTable = new byte[] { 8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1 };

	public static boolean isMenuOpen = true;

	public static int distanceLeft;

	private static boolean fadeIn;

	private static int fadeLevel;
	private static int cachedSrcWidth;
	private static int cachedHeight;
	private static int cachedDstWidth;
	private static int cachedDstHeight;
	/**
	 * Lengths are fixed at 320 and 240, so anything that fills these arrays must stay within those
	 * counts or it indexes past their ends.
	 */
	private static short[] colMap = new short[320];
	private static short[] collisionMap = new short[240];
	private static int[] lastTimes = new int[240];
	private static int[] dstRowOffsets = new int[240];
	public static boolean bossAlive;
	
	
	public static int anim;

	
	public static int fadeToColor;

	public static int fadeStep;

	private static int flashTimer;
	private static int flashAlpha = 60;
	private static int flashCount;

	public static int currentMode;

	public static Sprite currentSave;

	/**
	 * Each value has one or two bits set, for example 1028 = 1024 + 4 and 8256 = 8192 + 64.
	 */
	public static final int[] coinValues = new int[] { 1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512 };

	static int activeCommand;

	static int bombs;

	static int activeKeys;

	static int frameKeys;

	static int spawnIndex;

	private static int inputSnapshot;
	private static int jumpPower;
	private static int gravity;
	private static int commandStep;

	public static int[] scoreBoard = new int[4];
	public static int[] bestScores = new int[4];

	public static int cameraX;
	public static int cameraY;

	public static int chain;

	private static int minX;
	private static int minY;

	public static int maxChain;

	private static int cameraX2;
	private static int cameraY2;

	public static int hitCount;

	public static int focusX;

	public static int focusY;

	public static int remainingTicks;

	private static int animStep;

	private static int animPhase;
	private static int animTimer;

	public static TextRenderer hudSprites;
	private static TextRenderer buttonImage;


	private static int spawnCount;

	
	
	public static Sprite hudCanvas;
	public static Sprite menuCanvas;

	private static int timeoutMark = 3;
	private static long totalPlay;

	private static long lastPlay;

	public static int buttonMode;

	public static int deaths;

	private static int cameraY3;

	public static int difficulty;

	/**
	 * Every entry here also appears in coinValues, and several repeat, such as 4112 and 1028.
	 */
	private static int[] cache = new int[] { 8256, 512, 2304, 2304, 128, 4112, 4112, 2, 1028, 1028, 8, 8256 };

	private static int menuIndex;
	private static int menuTop;
	private static int menuBottom;
	private static int menuScroll;
	private static int menuTimer;

	public static int selection;
	/**
	 * -1 is no valid coordinate index, so both must be checked before use.
	 */
	public static int pressedX = -1;
	public static int pressedY = -1;

	/**
	 * Each entry is a single bit, for example 524288 = 1 << 19 and 256 = 1 << 8. The values 2 and
	 * 1 each appear twice.
	 */
	private static int[] keyMasks = new int[] { 524288, 4, 1, 2, 2, 1, 256 };

	private static int debugCursor;
	private static boolean debugMenuOpen;
	private static boolean debugVisible;
	private static int debugScroll;
	private static int debugPage;

	/**
	 * Indexed in parallel with debugOptionNames, which also has fifteen entries. Several labels
	 * appear twice, so an option must be found by its index, not by its label.
	 */
	public static boolean[] debugOptions = new boolean[15];

	// Labels of the debug options, one per entry of debugOptions
	private static String[] debugOptionNames = new String[] { "FPS", "Unlock Levels", "FastMove", "OBJ ID And Maker", "Unlimited coins",
			"Unlimited Energy", "Invincible", "Mission Complete", "Mission Failed", "Add Enemy Pressing RS",
			"Super Attack", "Enable All Skills", "Unlock Levels", "Unlimited coins", "Unlimited Energy" };

	/**
	 * Eight records of five ints. Their fifth values 0, 1, 3, 4, 5, 6, 8, 9 skip 2 and 7.
	 */
	private static int[] counters2 = new int[] { 0, 0, -1, -1, 0, 0, 0, -1, -1, 1, 0, 0, -1, -1, 3, 0, 0, -1, -1, 4, 0, 0, -1, -1, 5, 0, 0, -1,
			-1, 6, 0, 0, -1, -1, 8, 0, 0, -1, -1, 9 };

	/**
	 * False only at indices 2 and 7, the two values missing from the fifth fields of counters2.
	 */
	private static boolean[] counters2Flags = new boolean[] { true, true, false, true, true, true, true, false, true, true };

	private static int[] counters3 = new int[] { 3, 0, -1, -1, -1 };

	private static boolean[] counters3Flags = new boolean[] { true, true, true, true, true, true, true, true, true, true };

	/**
	 * Ten records of five ints (fifty values). In every record the second value does not exceed
	 * the third.
	 */
	private static int[] sprite7Rects = new int[] { 0, 60, 61, -1, -1, 1, 60, 61, -1, -1, 2, 60, 61, -1, -1, 3, 60, 61, -1, -1, 4, 60, 61, -1, -1,
			0, 39, 41, -1, -1, 4, 39, 41, -1, -1, 0, 82, 82, -1, 1, 0, 87, 104, -1, -1, 0, 38, 38, -1, -1 };

	private static boolean[] sprite7Stages = new boolean[] { false, false, false, false, false, false, false, false, false, false };

	/**
	 * Six records of five ints (thirty values).
	 */
	private static int[] sprite18Rects = new int[] { 0, 0, -1, -1, 0, 0, 65, 65, -1, 1, 0, 102, 102, -1, 1, 0, 118, 128, -1, 1, 0, 129, 134, -1, 1,
			0, 136, 137, -1, 1 };

	private static boolean[] sprite18Stages = new boolean[] { true, false, false, false, false, false, false, false, false, false };

	private static int[] firstTable = new int[] { 0, 0, -1, -1, 0, 0, 38, 51, -1, 1, 0, 61, 61, -1, 1 };

	private static boolean[] firstFlag = new boolean[] { true, false, false, false, false, false, false, false, false, false };

	private static int[] sprite58Rects = new int[] { 0, 0, 6, -1, -1, 0, 10, 30, -1, -1, 0, 55, 61, -1, -1, 1, 0, 3, -1, -1, 1, 4, 23, -1, -1, 1, 27,
			30, -1, -1, 1, 60, 61, -1, -1 };

	private static boolean[] sprite58Stages = new boolean[] { false, false, false, false, false, false, false, false, false, false };

	/**
	 * Eleven records of five ints. In every record the second value does not exceed the third.
	 */
	private static int[] hitTable = new int[] { 0, 1, 6, -1, -1, 0, 9, 9, -1, -1, 0, 13, 14, -1, -1, 0, 16, 17, -1, -1, 0, 21, 22, -1, -1, 0,
			25, 26, -1, -1, 0, 30, 30, -1, -1, 0, 41, 41, -1, -1, 0, 44, 44, -1, -1, 0, 122, 122, -1, -1, 0, 119,
			119, -1, -1 };

	private static boolean[] hitFlag = new boolean[] { false, false, false, false, false, false, false, false, false, false };

	private static int[] rowTable = new int[] { 0, 0, -1, -1, 0, 0, 0, -1, -1, 4 };

	private static boolean[] scaleFlag = new boolean[] { true, false, false, false, true, false, false, false, false, false };

	private static int[] offsetTable = new int[] { 0, 0, -1, -1, 1, 0, 0, -1, -1, 4 };

	private static boolean[] offsetFlag = new boolean[] { false, true, false, false, true, false, false, false, false, false };

	private static boolean isDirty;

	private static boolean needsRedraw;

	private static int lastSelected = -1;

	private static String lastText;

	private static boolean ready;

	public static boolean active;

	private static int animStep2;

	private static int[] animState;
	private static int[] colOffsets;
	private static int[] frameBuffer;

	private static int[] dialogCodes = new int[] { 263, 295, 261, 262, 264, 536871177 };

	private static short[] priceTable = new short[] { 6, 6, 3, 8, 9, 6, 11, 3, 10, 10 };

	/**
	 * One row per entry of priceTable, ten each. Within every row the three values fall, for
	 * example 10000, 8000, 6000.
	 */
	private static short[][] priceGrid = new short[][] { { 10000, 8000, 6000 }, { 6000, 4000, 2000 }, { 7000, 5000, 3000 }, { 8500, 6000, 4000 },
			{ 5500, 4000, 3000 }, { 7000, 5000, 3000 }, { 7000, 5000, 3000 }, { 8000, 5000, 3000 }, { 9000, 7000, 5000 },
			{ 8000, 5000, 3000 } };

	public static boolean soundEnabled;

	static final short[][] costTable = new short[][] { { 200, 300, 500 }, { 200, 300, 500 }, { 200, 300, 500 } };

	static final short[][] enemyTable = new short[][] { { 285, 270, 271, 272, 273 }, { 286, 274, 275, 276, 277 }, { 287, 278, 279, 280, 281 } };

	/**
	 * Same contents as rewardTable, and both give 0 at index 0.
	 */
	private static short[] rewardTable2 = new short[] { 0, 200, 500, 1000 };

	private static short[] rewardTable = new short[] { 0, 200, 500, 1000 };

	/**
	 * Steps of 30 from 0, one entry per index 0 to 3.
	 */
	static final short[] levelUnlock = new short[] { 0, 30, 60, 90 };

	/**
	 * Three rows of three consecutive values, 300 through 308.
	 */
	private static short[][] tileValues = new short[][] { { 300, 301, 302 }, { 303, 304, 305 }, { 306, 307, 308 } };

	public static int dx;
	public static int flags;

	private static boolean drawing;

	public static TextRenderer[] fonts;
	private static TextRenderer[] activeSprites;

	private static String messageText;
	private static int introTimer;
	private static int frameDelay;

	public static boolean needsRedraw2;
	private static boolean hasIcon;
	private static boolean activeFlag;
	private static int frameCounter2;
	private static int fps;
	private static long lastFpsTime;

	private static Image background;

	private static int lastActionTime;
	private static int endX = 5000;
	private static int cachedKey = -1;

	static {
		int[] spareIds = { 34, 35 };
		int[] spareButtonIds = { 6, 7 };
		(new int[1])[0] = 0;
		int[] spareKeys = { -1027423550, -1229539658, -2021161081 };
		short[][] spareRows = { { 49, 50, 51 }, { 52, 53, 54 } };
	}

	/**
	 * Switches to the given mode; mode 16 removes all objects of type 17 and clears the overlay.
	 */
	public static void setMode(int key) {
		actionKind = 0;
		mode = key;
		// Only mode 16 touches GameCanvas.objects, overlay and screenState; any other mode leaves
		// them as they were.
		if (key == 16) {
			for (int i = 0; i < GameCanvas.objectCount; i++) {
				if (GameCanvas.objects[i].type == 17) {
					GameCanvas.objects[i].remove();
				}
			}
			GameCanvas.overlay = null;
			GraphicsUtil.screenState = 1;
		}
		// Every call sets paused, not only mode 16, and actionKind is reset to 0 for every mode as
		// well.
		paused = true;
	}

}
