import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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

	static boolean flagD2;

	public static boolean isReady;

	public static boolean linkOpened;

	static boolean flagE2;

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

	static Player player;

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

	public static Entity[] enemies;

	private static Entity[] bullets;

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
			for (int i = 0; i < Entity.count; i++) {
				if (Entity.all[i].type == 17) {
					Entity.all[i].remove();
				}
			}
			Entity.overlay = null;
			GraphicsUtil.screenState = 1;
		}
		// Every call sets paused, not only mode 16, and actionKind is reset to 0 for every mode as
		// well.
		paused = true;
	}


    // Passes a message to the current state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
    private void handleState(int aint) {
        // Any exception from a state handler is caught below and is not passed to the caller. The
        // message stops where the exception was thrown.
        try {
            switch (gameMode) {
                case 0:
                    if (aint == 0) {
                        GraphicsUtil.encoding = "UTF-8";
                        // Every sprite slot index used anywhere must stay below 64.
                        fonts = new TextRenderer[64];
                        loadFlagTable((byte[]) null);
                        saveBuffer = new byte[48];
                        flagH = true;
                        flagD2 = false;
                        isReady = false;
                        drawing = false;
                        dx = 0;
                    }
                    if (aint == 1) {
                        // The first update moves on to state 1, so this state lasts a single
                        // update.
                        setMode(1);
                    }
                    if (aint == 2) {
                        GraphicsUtil.graphics.setColor(0);
                        GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, Config.width, Config.height, true);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, Config.width, Config.height);
                    }
                    // Messages 4 and 5 clear and set drawing.
                    if (aint == 4) {
                        drawing = false;
                    }
                    if (aint == 5) {
                        drawing = true;
                    }
                    break;
                case 1:
                    if (aint == 0) {
                        // The pack opened here stays open across updates. Steps 3 and 4 read from
                        // it, and step 5 closes it after loading sprite 24. The exit closes the
                        // pack again.
                        GraphicsUtil.openPack("/4");
                        fonts[9] = loadSpriteSimple(9, 1, true, true);
                        hudSprites = new TextRenderer();
                        hudSprites = loadSpriteSimple(62, 1, true, true);
                        hudCanvas = new Sprite(hudSprites, 0, 0);
                        hudCanvas.setSpriteSet(hudSprites);
                        menuCanvas = new Sprite(hudSprites, 0, 0);
                        menuCanvas.setSpriteSet(hudSprites);
                        buttonImage = new TextRenderer();
                        buttonImage = loadSpriteSimple(63, 1, true, true);
                        scrollMin = 0;
                        needsRedraw2 = true;

                    }
                    if (aint == 1) {
                        // energyCap counts loading steps here. Steps 1 and 2, and every step after
                        // 7, fall to the default, which asks for a repaint on each update once
                        // elapsedTicks passes 3000.
                        ++scrollMin;
                        // one loading step per update
                        switch (scrollMin) {
                            case 3: // '\003'
                                if (dx == 15 || dx == 16) {
                                    fonts[0] = loadSpriteSimple(1, 1, false, false);
                                } else {
                                    fonts[0] = loadSpriteSimple(0, 1, false, false);
                                    fonts[0].setColorRange(5, 1, 1, -1);
                                    fonts[0].setColorRange(5, 39, 40, -1);
                                    fonts[0].setColorRange(5, 51, 51, -1);
                                    fonts[0].setColorRange(5, 60, 60, -1);
                                }
                                break;

                            case 4: // '\004'
                                if (dx == 15 || dx == 16) {
                                    // With dx 15 or 16, slot 1 holds the same object as slot 0.
                                    // Anything set on one, such as the palette at step 6, applies
                                    // to both.
                                    fonts[1] = fonts[0];
                                } else {
                                    fonts[1] = loadSpriteSimple(1, 1, false, false);
                                    fonts[1].setColorRange(5, 43, 50, -1);
                                    fonts[1].setColorRange(5, 5, 5, -1);
                                    fonts[1].setColorRange(5, 68, 68, -1);
                                    fonts[1].setColorRange(5, 73, 73, -1);
                                }
                                fonts[2] = loadSpriteSimple(2, 1, false, false);
                                fonts[2].setColorRange(0, 1, 10, -1);
                                break;

                            case 5: // '\005'
                                loadSprite(24);
                                GraphicsUtil.closePack();
                                GraphicsUtil.shakeOffset = 0;
                                GraphicsUtil.bufferWidth = GraphicsUtil.screenWidth;
                                GraphicsUtil.bufferHeight = GraphicsUtil.screenHeight;
                                // Only indexes 1 and 13 get arrays, and only when their Config
                                // flags are set. Every other entry stays null.
                                GraphicsUtil.channelData = new int[18][];
                                if (Config.channel1Enabled) {
                                    GraphicsUtil.channelData[1] = new int[6];
                                    GraphicsUtil.initChannel(1);
                                }
                                if (Config.channel13Enabled) {
                                    GraphicsUtil.channelData[13] = new int[5];
                                    GraphicsUtil.initChannel(13);
                                }
                                if (GraphicsUtil.useBackBuffer) {
                                    // A rotated display gets a back buffer with swapped sides, so
                                    // a 320 by 240 screen gives a 240 by 320 image.
                                    if (Config.rotated) {
                                        int z1 = GraphicsUtil.bufferWidth;
                                        GraphicsUtil.bufferWidth = GraphicsUtil.bufferHeight;
                                        GraphicsUtil.bufferHeight = z1;
                                    }
                                    GraphicsUtil.backBuffer = (GraphicsUtil.bufferImage = Image.createImage(GraphicsUtil.bufferWidth, GraphicsUtil.bufferHeight))
                                            .getGraphics();
                                }
                                GraphicsUtil.renderState = 0;
                                GraphicsUtil.bufferReady = true;
                                break;

                            case 6: // '\006'
                                GraphicsUtil.openPack("/2");
                                short aword0[] = (short[]) GraphicsUtil.readObject(0);
                                GraphicsUtil.closePack();
                                // Slots 0, 1 and 2 must be filled by steps 3 and 4 before this
                                // palette is applied, so the step order is fixed.
                                fonts[1].setPalette(aword0);
                                fonts[0].setPalette(aword0);
                                fonts[2].setPalette(aword0);
                                break;

                            case 7: // '\007'
                                GraphicsUtil.openPack("/4");
                                fonts[60] = loadSpriteSimple(60, 1, true, true);
                                fonts[3] = loadSpriteSimple(3, 1, true, true);
                                GraphicsUtil.closePack();
                                break;

                            default:
                                if (pauseY > 3000) {
                                    needsRedraw2 = true;
                                }
                                break;
                        }
                        // Moves to the loading screen only after all seven steps have run and more
                        // than 7000 ticks have passed. actionMode 0 makes that screen use slot 3,
                        // which was loaded at step 7.
                        if (scrollMin > 7 && pauseY > 7000) {
                            scrollOffset = 0;
                            setMode(3);
                        }
                    }
                    // Painting happens only when a redraw was asked for or the display was hidden.
                    // Otherwise the last frame stays on screen.
                    if (aint == 2 && (needsRedraw2 || GraphicsUtil.wasHidden)) {
                        // Slot 60 is drawn only once energyCap is past 7, that is, after step 7
                        // has loaded it.
                        if (scrollMin > 7 && pauseY > 3000) {
                            GraphicsUtil.graphics.setColor(-1);
                            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
                            fonts[60].drawFrame(GraphicsUtil.graphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            // setColor uses only the low 24 bits, so 0xff000000 paints black here
                            // and -1 above paints white.
                            GraphicsUtil.graphics.setColor(0xff000000);
                            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
                            // Centred: on a 320 by 240 screen this is 160, 120.
                            fonts[9].drawFrame(GraphicsUtil.graphics, 0, GraphicsUtil.screenWidth >> 1, GraphicsUtil.screenHeight >> 1, 0, 0, 0);
                        }
                        needsRedraw2 = false;
                    }
                    // Slots 9 and 60 are null after this, so nothing may draw them once the state
                    // is left.
                    if (aint == 3) {
                        GraphicsUtil.closePack();
                        scrollMin = 0;
                        Entity.targetGraphics = GraphicsUtil.graphics;
                        fonts[9].release();
                        fonts[9] = null;
                        fonts[60].release();
                        fonts[60] = null;
                    }
                    break;
                case 2:
                    if (aint == 0) {
                        setPending(-1, -1, false);
                        openSubmenu(28, 1, false);
                        menuActive = true;
                        introTimer = 1;
                        frameDelay = 0;
                    }
                    if (aint == 1) {
                        if (fadeActive) {
                            fadeActive = false;
                            // The three flags follow the answer only when the last closed submenu
                            // was 28. confirmY 1 turns all three on, and anything else turns all
                            // three off.
                            if (lastKey == 28) {
                                if (confirmY == 1)
                                {
                                    flagE2 = true;
                                    flagD2 = true;
                                    flagThree = true;
                                } else {
                                    flagE2 = false;
                                    flagD2 = false;
                                    flagThree = false;
                                }
                            }
                        }
                        // State 4 follows on the first update, whether or not an answer arrived.
                        setMode(4);
                    }
                    if (aint == 2) {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.graphics.fillRect(0, 0, 320, 240);
                        GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
                    }
                    break;
                case 3:
                    if (aint == 0) {
                        isDirty = true;
                        setPending(-1, -1, false);
                        scrollDirty = false;
                        scrolling = true;
                        scrollMin = 0;
                        // actionMode 0, 1 and 2 each have their own full-bar count. Any other
                        // value keeps coinCap from the previous loading screen.
                        switch (scrollOffset) {
                            case 0:
                                scrollMax = 120;
                                break;

                            case 1:
                                scrollMax = 78;
                                break;

                            case 2:
                                scrollMax = 4;
                                break;
                        }
                        if (Sprite.isPlaying(0)) {
                            stopPlayback();
                        }
                        // actionTimer holds the state to enter once loading finishes. The value 10
                        // also shows a chapter script in layer 2 and waits for a tap.
                        if (scrollTarget == 10) {
                            if (fonts[3] != null) {
                                fonts[3].release();
                                fonts[3] = null;
                            }
                            Entity.clearLayer(2);
                            if (isCurrentPhaseActive()) {
                                runCommands(frameData[13], 2);
                            } else {
                                // The loop compares array references, so any index holding the
                                // same array as frameData[13] is also picked again.
                                byte[] bs;
                                // pick any random script except entry 13
                                while ((bs = frameData[GraphicsUtil.random(9, 34)])
                                        == frameData[13]) {
                                }
                                runCommands(bs, 2);
                            }
                            Entity.suppressOutput = true;
                        } else if (scrollOffset == 0) {
                            // graphics points at the back buffer only between here and the restore
                            // below, so these draws land in bufferImage, which the paint blits
                            // while actionMode is 0. The 0x7F alpha darkens it by about half.
                            GraphicsUtil.graphics = GraphicsUtil.backBuffer;
                            fonts[3].drawSprite(GraphicsUtil.graphics, 0, 0, 0, 0, 0, 0, 0);
                            GraphicsUtil.fillGradient(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, 0x7F000000, 0x7F000000, 16);
                            GraphicsUtil.graphics = null;
                            GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                        }
                    }
                    if (aint == 3) {
                        Entity.suppressOutput = false;
                        Entity.clearLayer(2);
                        if (Config.resetKeyOnExit) {
                            GraphicsUtil.pendingKey = -1;
                        }
                        // actionMode 3 matches no case on entry, so the next loading screen keeps
                        // the last coinCap and skips the back buffer image unless actionMode is
                        // set first.
                        scrollOffset = 3;
                    }
                    if (aint == 1) {
                        if (scrollTarget == 10) {
                            // The tap is tested before runStep, so it needs loadComplete from an
                            // earlier update.
                            if (scrollDirty && GraphicsUtil.isPressed(0)) {
                                playMusic(33);
                                // Blocks the calling thread for 500 ms before the state change and
                                // save.
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception _ex) {
                                }
                                setMode(scrollTarget);
                                scrollTarget = -1;
                                flagH = false;
                                SaveState.savePlayerState(true);
                            }
                            Entity.updateLayer(2);
                        }
                        runStep();
                        if (scrolling && scrollDirty) {
                            // For actionTimer 10 the change of state waits for the tap above, and
                            // here only transitionPending is cleared.
                            if (scrollTarget != 10) {
                                setMode(scrollTarget);
                                scrollTarget = -1;
                            }
                            scrolling = false;
                        }
                    }
                    if (aint == 2) {
                        GraphicsUtil.graphics.setColor(0x000000);
                        // The screen is not cleared when actionTimer is 10, so the script layer
                        // drawn earlier stays visible.
                        if (scrollTarget != 10) {
                            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, 320, 240);
                        }
                        // Bar width in pixels, capped at 300: with coinCap 120 and energyCap 60 it
                        // is 150. coinCap must be nonzero here.
                        int i = (300 * scrollMin) / scrollMax;
                        if (i > 300) {
                            i = 300;
                        }
                        // This condition is isDirty != loadComplete. Entering sets isDirty true
                        // and loadComplete false, so the first paint draws layer 2 and clears
                        // isDirty. Later paints skip it while loading, then draw it on every paint
                        // once loadComplete is true.
                        if (fonts[0] != null
                                && scrollTarget == 10
                                && ((isDirty && !scrollDirty) || (!isDirty && scrollDirty))) {
                            isDirty = false;
                            Entity.drawLayer(2);
                        }
                        if (scrollOffset == 0) {
                            GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
                        }
                        if (scrollTarget != -1) {
                            if (!scrollDirty) {
                                // progress bar
                                fonts[24].drawSprite(GraphicsUtil.graphics, 0, 0, 160, 223, 0, 0, 0);
                                // The fill module is clipped to i pixels from x 3, so at i = 300
                                // it reaches x 303. The full clip is restored before the frame
                                // module is drawn.
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 3, 203, i, 40, true);
                                fonts[24].drawSprite(GraphicsUtil.graphics, 2, 0, 160, 223, 0, 0, 0);
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, 320, 240, true);
                                fonts[24].drawSprite(GraphicsUtil.graphics, 1, 0, 160, 223, 1, 0, 0);
                            }
                            if (fonts[0] != null) {
                                // Texts are drawn only when touch is enabled and pointer 0 holds a
                                // non-negative value.
                                boolean flag = (Config.touchEnabled
                                        && GraphicsUtil.pointerData != null
                                        && Config.pointerCount > 0 && GraphicsUtil.pointerData[0] >= 0);
                                if (flag) {
                                    if (scrollTarget == 10) {
                                        // The text id is 238 + chapter, so chapter 2 reads text
                                        // 240.
                                        fonts[0].drawString(
                                                GraphicsUtil.graphics,
                                                GraphicsUtil.getText(238 + chapter),
                                                12,
                                                79,
                                                6);
                                        fonts[0].setStyle(1);
                                        if (scrollDirty) {
                                            // blinking prompt
                                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                                fonts[1].setStyle(1);
                                                String s = GraphicsUtil
                                                        .getText(38);
                                                short aword1[] = fonts[1].wrapText(s,
                                                        160, false);
                                                fonts[1].drawWrapped(GraphicsUtil.graphics, s,
                                                        aword1, 236, 193, 0, 100,
                                                        17, -1, false);
                                            }
                                        }
                                    }
                                    fonts[0].setStyle(1);
                                    if (!scrollDirty) {
                                        fonts[0].drawString(GraphicsUtil.graphics,
                                                GraphicsUtil.getText(36), 160, 222, 3);
                                    }
                                    fonts[0].setStyle(0);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    if (aint == 0) {
                        setPending(-1, -1, false);
                        introTimer = 1;
                        frameDelay = 0;
                        runCommands(frameData[0], 1);
                        playTrack(18);
                    }
                    if (aint == 1) {
                        if (wasTapped(16416) || GraphicsUtil.isPressed(0)) {
                            setMode(5);
                        }
                        // frameDelay wraps once it passes 2 * fps. With fps 15, a cycle is 31
                        // updates.
                        if (++frameDelay > (Config.fps << 1)) {
                            frameDelay = 0;
                        }
                        Entity.updateLayer(1);
                        needsRedraw2 = true;
                    }
                    if (aint == 2) {
                        Entity.drawLayer(1);
                    }
                    if (aint == 3) {
                        Entity.clearLayer(1);
                        // The script is dropped on exit, so frameData[0] must be filled again
                        // before this state is entered a second time.
                        frameData[0] = null;
                    }
                    // Message 4 restarts track 18 only when cachedKey is -1.
                    if (aint == 4 && cachedKey == -1) {
                        playTrack(18);
                    }
                    break;
                case 5:
                    handleState2(aint);
                    break;
                case 6:
                    runMainPhase(aint);
                    break;
                case 7:
                    runStartPhase(aint);
                    break;
                case 10:
                    if (aint == 0) {
                        // leave out the time spent outside this state
                        if (frameTicks != 0L) {
                            // Example: leaving at 10,000 ms and re-entering at 25,000 ms adds
                            // 15,000 to endTime. A frameTicks of 0 means nothing was recorded.
                            endTime += System.currentTimeMillis()
                                    - frameTicks;
                            frameTicks = 0L;
                        }
                        setPending(-1, -1, false);
                        for (int i = 0; i < 3; i++) {
                            Sprite.resetChannel(i);
                        }
                        if (!isMenuOpen && isCurrentPhaseActive()) {
                            showMenu();
                        }
                        int j = Config.fps;
                        if (flagE2) {
                            checkPending();
                        }
                        resetInput();
                        scrollOffset = 3;
                    }
                    if (aint == 1) {
                        // playTime is the time since startTime minus all the stretches summed in
                        // endTime.
                        SaveState.checkpointIndex = (int) ((System.currentTimeMillis() - startTime) - endTime);
                        if (Entity.freezeTimer > 0) {
                            if (--Entity.freezeTimer == 0) {
                                Entity.unfreeze();
                            }
                        }
                        if (debugOptions[9] && wasTapped(65536) && currentTransition == null) {
                            Entity.startEffect(30, 0, 0, 2, 2, 2, 2, -1, 1, 1000);
                        }
                        // The body runs once. Each break skips the remaining update steps inside
                        // it, while the check after the loop still runs.
                        do {
                            // Checks run in priority order: the ending flags first, then
                            // eventFlags[8], then the menu camera case.
                            if (debugOptions[7] || gameOver2) {
                                setMode(16);
                                break;
                            }
                            if (debugOptions[8]) {
                                setMode(15);
                                break;
                            }
                            if (isCurrentPhaseActive()
                                    && isMenuOpen
                                    && distanceLeft < 80) {
                                hitCount = 0;
                                updateCamera();
                                break;
                            }
                            if (currentScreen != null) {
                                currentScreen.update();
                                if ((wasTapped(65536) || canContinue())
                                        && currentTransition != null
                                        && (currentTransition.skipAllowed || currentScreen.delay > 0)
                                        && currentTransition.skipReady) {
                                    if (wasTapped(65536)) {
                                        playMusic(33);
                                    }
                                    currentTransition.skip();
                                    Level.skipping = true;
                                    currentScreen.clear();
                                    currentScreen = null;
                                }
                                if (currentScreen != null && !currentScreen.ready) {
                                    currentScreen = null;
                                }
                            }
                            // inCombat ends up true only when a transition is still running after
                            // this update and is not being skipped. On the early breaks above, it
                            // keeps its previous value.
                            inCombat = false;
                            if (currentTransition != null
                                    && currentTransition.isRunning()) {
                                currentTransition
                                        .update(GraphicsUtil.frameTime);
                                // update may clear currentTransition itself, so it is tested again
                                // before use.
                                if (currentTransition == null) {
                                    break;
                                }
                                if (currentTransition.isFinished()) {
                                    currentTransition = null;
                                } else {
                                    if (Level.skipping) {
                                        // run the skipped transition to its end at once
                                        boolean flag = flagD2;
                                        flagD2 = false;
                                        while (!currentTransition
                                                .isFinished()) {
                                            currentTransition
                                                    .update(GraphicsUtil.frameTime);
                                        }
                                        flagD2 = flag;
                                        currentTransition = null;
                                        GraphicsUtil.shakeOffset = 0;
                                        clearShake();
                                    } else {
                                        inCombat = true;
                                    }
                                }
                            }
                            checkPending();
                            updateCamera();
                            Entity.sortEntities();
                            Entity.updateLayer(0);
                            // hasBoss runs the camera, sort and layer update a second time in the
                            // same update. It is consumed once.
                            if (hasBoss) {
                                hasBoss = false;
                                updateCamera();
                                Entity.sortEntities();
                                Entity.updateLayer(0);
                            }
                            break;
                        } while (true);
                        // This also fires when wasHidden is set while drawing is false. Setting
                        // drawing true below keeps it from firing again until message 4 clears
                        // drawing.
                        if (!hasActiveMode()
                                && (wasTapped(32768)
                                || (!hasActiveMode() && isTapped(270, 5, 50,
                                50)) || (GraphicsUtil.wasHidden && !drawing))) {
                            if (Sprite.isPlaying(0)
                                    && lastAngle >= 0
                                    && lastAngle <= 18) {
                                // Channel 0 is stopped only when it is busy and lastAngle is
                                // within 0 to 18.
                                stopPlayback();
                            }
                            playMusic(33);
                            drawing = true;
                            // Blocks the calling thread for 500 ms before the switch to state 7.
                            try {
                                Thread.sleep(500L);
                            } catch (Exception _ex) {
                            }
                            setMode(7);
                        }
                    }
                    if (aint == 2) {
                        GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, 320, 240, true);
                        Entity.drawBackground();
                        // true while a transition frame replaces the scene
                        boolean flag1;
                        // currentMode steps once per paint. 0 flags channel 1 and still shows the
                        // scene, 1 paints black, 2 paints white, and 3 to 7 show the back buffer
                        // region. From 8 on it waits on currentSave. While flag1 is true, the
                        // scene, HUD, bars and flashes below are skipped, but endFrame still runs.
                        if (currentMode < 0) {
                            flag1 = false;
                        } else {
                            switch (currentMode) {
                                case 0:
                                    // channelData[1] exists only when Config.channel1Enabled was
                                    // true at loading step 5.
                                    GraphicsUtil.channelData[1][4] = 1;
                                    currentMode = 1;
                                    flag1 = false;
                                    break;
                                case 1:
                                    GraphicsUtil.shakeOffset = 0;
                                    currentMode++;
                                    GraphicsUtil.graphics.setColor(0x000000);
                                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, 320, 240);
                                    flag1 = true;
                                    break;
                                case 2:
                                    currentMode++;
                                    GraphicsUtil.graphics.setColor(0xffffff);
                                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, 320, 240);
                                    flag1 = true;
                                    break;
                                case 3:
                                    currentMode++;
                                    GraphicsUtil.drawRegion(
                                            GraphicsUtil.bufferImage,
                                            0,
                                            0,
                                            240,
                                            320,
                                            6,
                                            0,
                                            240,
                                            36);
                                    flag1 = true;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    currentMode++;
                                    GraphicsUtil.drawRegion(
                                            GraphicsUtil.bufferImage,
                                            0,
                                            0,
                                            240,
                                            320,
                                            6,
                                            0,
                                            240,
                                            36);
                                    flag1 = true;
                                    break;
                                default:
                                    GraphicsUtil.drawRegion(
                                            GraphicsUtil.bufferImage,
                                            0,
                                            0,
                                            240,
                                            320,
                                            6,
                                            0,
                                            240,
                                            36);
                                    currentSave.update(GraphicsUtil.frameTime);
                                    currentSave.draw();
                                    if (currentSave.isAnimationDone()) {
                                        // From 8 on, currentMode advances only on paints where
                                        // currentSave reports its animation done. Going from 8 to
                                        // 28 takes 20 such paints, and reaching 28 calls
                                        // resetState with true when isSaveValid() is false.
                                        if (++currentMode >= 28) {
                                            resetState(!isSaveValid());
                                        }
                                    }
                                    flag1 = true;
                                    break;
                            }
                        }
                        if (!flag1) {
                            if (isPhaseActive(chapter)) {
                                if (assets == null) {
                                    assets = new Sprite(fonts[37], 160, 120);
                                    assets.setAnimation(isStateTwo() ? 1 : 0, -1);
                                }
                                assets.draw();
                                assets.update(GraphicsUtil.frameTime);
                                // Created on the first paint of the phase as six pairs, 0x1900 to
                                // either side of focusX << 8. Pair k starts at chain + k * 4608,
                                // so pair 5 starts at chain + 23040.
                                if (enemies == null) {
                                    enemies = new Entity[12];
                                    for (int l = 0; l < enemies.length; l += 2) {
                                        enemies[l] = Entity.spawn(
                                                (focusX << 8) - 0x1900,
                                                0,
                                                42,
                                                -1,
                                                GraphicsUtil.random(2, 4),
                                                20,
                                                -1);
                                        enemies[l + 1] = Entity.spawn(
                                                (focusX << 8) + 0x1900,
                                                0,
                                                42,
                                                -1,
                                                GraphicsUtil.random(0, 2),
                                                20,
                                                -1);
                                        enemies[l].type = 30;
                                        enemies[l + 1].type = 30;
                                        enemies[l].posY = (enemies[l + 1].posY = chain
                                                + (l / 2) * 4608);
                                        enemies[l].init();
                                        enemies[l + 1].init();
                                        Entity.sortEntities();
                                        enemies[l].setFlag(0x20000);
                                        enemies[l + 1].setFlag(0x20000);
                                        if (isStateTwo()) {
                                            ((Sprite) enemies[l]).palette = 1;
                                            ((Sprite) enemies[l + 1]).palette = 1;
                                        }
                                    }
                                }
                                // Pairs are drawn only in the band from y 112 down to 240.
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 112, 320, 128, true);
                                // Both items of a pair read the same left item of the previous
                                // pair, so the pair stays level even though its two members are
                                // moved one after the other.
                                for (int l = 0; l < enemies.length; l++) {
                                    // recycle pairs that scrolled past the top behind the last pair
                                    if (enemies[l].posY < chain) {
                                        // Each item moves to 4608 below the left item of the
                                        // previous pair in the ring. l/2 is the pair, adding
                                        // enemies.length keeps the dividend from going negative, %
                                        // 6 wraps over the six pairs, and << 1 turns the pair back
                                        // into its left index. For l = 0 or 1 this gives ((12 + 0
                                        // - 1) % 6) << 1 = 10, the left item of pair 5; for l = 4
                                        // it gives 2. The 6 has to stay equal to enemies.length /
                                        // 2.
                                        enemies[l].posY = enemies[((enemies.length + l / 2) - 1)
                                                % 6 << 1].posY + 4608;
                                        enemies[l].setAnimation(
                                                l % 2 == 0 ? GraphicsUtil.random(2, 4)
                                                : GraphicsUtil.random(0, 2),
                                                -1);
                                    }
                                    if (enemies[l].isVisible()) {
                                        enemies[l].render();
                                    }
                                }

                                // Three pairs, 0x5a00 to either side of focusX << 8. Pair k starts
                                // at chain + k * 7040 + 1280.
                                if (bullets == null) {
                                    bullets = new Entity[6];
                                    for (int l = 0; l < bullets.length; l += 2) {
                                        bullets[l] = Entity.spawn(
                                                (focusX << 8) - 0x5a00,
                                                7680,
                                                39,
                                                -1,
                                                0,
                                                20,
                                                -1);
                                        bullets[l + 1] = Entity.spawn(
                                                (focusX << 8) + 0x5a00,
                                                7680,
                                                39,
                                                -1,
                                                1,
                                                20,
                                                -1);
                                        bullets[l].type = 31;
                                        bullets[l + 1].type = 31;
                                        bullets[l].posY = (bullets[l + 1].posY = chain
                                                + (l / 2) * 7040 + 1280);
                                        bullets[l].init();
                                        bullets[l + 1].init();
                                        Entity.sortEntities();
                                        bullets[l].setFlag(0x20000);
                                        bullets[l + 1].setFlag(0x20000);
                                    }

                                }
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, 320, 240, true);
                                for (int l = 0; l < bullets.length; l++) {
                                    // The threshold is chain + 1280, the same offset the pairs
                                    // started with.
                                    if (bullets[l].posY < chain + 1280) {
                                        // The same ring rule for three pairs: ((6 + l/2) - 1) % 3
                                        // << 1 picks the left item of the previous pair, so pair 0
                                        // follows pair 2 at 7040 below it. The 3 has to stay equal
                                        // to bullets.length / 2.
                                        bullets[l].posY = bullets[((bullets.length + l / 2) - 1)
                                                % 3 << 1].posY + 7040;
                                        bullets[l].setAnimation(l % 2 == 0 ? 0 : 1, -1);
                                    }
                                    if (bullets[l].isVisible()) {
                                        // Only the even member of each pair is rendered, though
                                        // both are moved.
                                        if (l % 2 == 0) {
                                            bullets[l].render();
                                        }
                                    }
                                }

                            }
                            Entity.drawLayer(0);
                            if (!gameOver2) {
                                // cameraY3 starts from 0 on each paint and is raised by the rules
                                // below. The last rule to assign it wins.
                                cameraY3 = 0;
                                if (player.heldItem == null) {
                                    cameraY3 = 0;
                                    buttonMode = 0;
                                }
                                if (player.target != null) {
                                    if (player.target.type == 24) {
                                        if (player.target.hasStatus(21)) {
                                            cameraY3 = 2;
                                        }
                                    }
                                }
                                if (player.state == 99 || player.state == 80
                                        || player.state == 81 || player.state == 96
                                        || player.state == 94
                                        || (player.state == 3 && !(player.animationId == 445
                                        || player.animationId == 446
                                        || player.animationId == 413
                                        || player.animationId == 120
                                        || player.animationId == 121
                                        || player.animationId == 57
                                        || player.animationId == 58 || player.animationId == 59))) {
                                    buttonMode = 1;
                                } else if (buttonMode != 2) {
                                    buttonMode = 0;
                                }
                                if (player.heldItem == null) {
                                    buttonMode = 0;
                                }
                                if (player.nearby != null) {
                                    if (player.nearby.animationId == 21
                                            && player.nearby.hasFlag(160)) {
                                        cameraY3 = 1;
                                        if (player.state == 47
                                                || player.state == 60
                                                || player.state == 61
                                                || player.state == 16) {
                                            cameraY3 = 2;
                                        }
                                    }
                                }
                                // In chapter 1, actionId 21 drops the cached sprite and slot 10.
                                if (chapter == 1) {
                                    if (player.animationId == 21) {
                                        Entity.cachedSprite = null;
                                        fonts[10] = null;
                                    }
                                }
                                if (player.heldItem != null) {
                                    if (player.heldItem.type == 14) {
                                        buttonMode = 1;
                                    }
                                }
                                if (player.nearby != null
                                        && player.nearby.animationId == 26
                                        && player.state == 86) {
                                    buttonMode = 1;
                                }
                                for (int j3 = 0; j3 < Entity.active.length; j3++) {
                                    if (Entity.active[j3] != null
                                            && Entity.active[j3].spriteSet == fonts[7]) {
                                        if (player.target != null
                                                && player.target.type == 12) {
                                            cameraY3 = 2;
                                        }
                                        if (player.isCarrying) {
                                            cameraY3 = 2;
                                        }
                                    }
                                }

                                if (!inCombat
                                        && Entity.player.state != 25
                                        ) {
                                    int d5 = getTouchDirection();
                                    int k1 = 1;
                                    if (isCurrentPhaseActive()) {
                                        for (int l3 = 0; l3 < Entity.count; l3++) {
                                            if (Entity.all[l3] != null
                                                    && Entity.all[l3].spriteSet == fonts[7]) {
                                                if (Entity.all[l3].animationId >= 108
                                                        && Entity.all[l3].animationId <= 117) {
                                                    k1 = 0;
                                                }
                                                if (Entity.all[l3].animationId == 21
                                                        || Entity.all[l3].animationId == 163) {
                                                    if (Entity.all[l3]
                                                            .hasFlag(160)) {
                                                        k1 = 0;
                                                    }
                                                }
                                                // Only the first entity drawn with slot 7 is
                                                // examined, because the loop stops after it.
                                                break;
                                            }
                                        }
                                    }
                                    // on-screen touch buttons, pressed frame while held
                                    if (isCurrentPhaseActive() && currentScreen == null
                                            && currentMode <= 0 && k1 != 0) {
                                        if (isTouchHeld(5, 170, 60, 60)) {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    25,
                                                    15,
                                                    180,
                                                    0,
                                                    0,
                                                    0);
                                        } else {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    24,
                                                    15,
                                                    180,
                                                    0,
                                                    0,
                                                    0);
                                        }
                                        if (isTouchHeld(70, 170, 60, 60)) {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    27,
                                                    80,
                                                    180,
                                                    0,
                                                    0,
                                                    0);
                                        } else {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    26,
                                                    80,
                                                    180,
                                                    0,
                                                    0,
                                                    0);
                                        }
                                        if (isTouchHeld(255, 170, 60, 60)) {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    20,
                                                    260,
                                                    157,
                                                    0,
                                                    0,
                                                    0);
                                        } else {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    19,
                                                    260,
                                                    157,
                                                    0,
                                                    0,
                                                    0);
                                        }
                                        if (isTouchHeld(190, 170, 60, 60)) {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    23,
                                                    210,
                                                    180,
                                                    0,
                                                    0,
                                                    0);
                                        } else {
                                            hudSprites.drawFrame(
                                                    GraphicsUtil.graphics,
                                                    22,
                                                    210,
                                                    180,
                                                    0,
                                                    0,
                                                    0);
                                        }
                                    }
                                    // Chapters 2 and 7 show neither the pad nor the right-hand
                                    // buttons.
                                    if (chapter == 2 || chapter == 7) {
                                    } else {
                                        // A direction code not listed below draws no pad frame on
                                        // this paint.
                                        Entity target = player.target;
                                        // direction pad frame
                                        if (d5 == -1 || d5 == 4) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 0, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 2) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 1, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 1028) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 2, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 8) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 3, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 8256) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 4, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 512) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 5, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 2304) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 6, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 128) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 7, 52,
                                                    175, 0, 0, 0);
                                        } else if (d5 == 4112) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 8, 52,
                                                    175, 0, 0, 0);
                                        }
                                        if (isTouchHeld(270, 167, 52, 52)) {
                                            // While the button is held, difficulty 2 draws no
                                            // frame for it.
                                            if (buttonMode == 1) {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 32,
                                                        270, 167, 0, 0, 0);
                                            } else {
                                                if (buttonMode != 2) {
                                                    hudSprites.drawFrame(
                                                            GraphicsUtil.graphics,
                                                            11,
                                                            270,
                                                            167,
                                                            0,
                                                            0,
                                                            0);
                                                }
                                            }
                                        } else if (buttonMode == 1) {
                                            // hudCanvas also serves the button at 270, 112, so
                                            // when both animate it is updated twice in one paint.
                                            hudCanvas.setAnimation(0, -1);
                                            hudCanvas.x = 270;
                                            hudCanvas.y = 167;
                                            hudCanvas
                                                    .update(GraphicsUtil.frameTime);
                                            hudCanvas.draw();
                                        } else if (buttonMode == 2) {
                                            hudCanvas.setAnimation(4, -1);
                                            hudCanvas.x = 270;
                                            hudCanvas.y = 167;
                                            hudCanvas
                                                    .update(GraphicsUtil.frameTime);
                                            hudCanvas.draw();
                                        } else {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 9, 270,
                                                    167, 0, 0, 0);
                                        }
                                        if (isTouchHeld(270, 112, 55, 55)) {
                                            if (cameraY3 == 1 || difficulty == 1) {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 20,
                                                        270, 112, 0, 0, 0);
                                            } else {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 13,
                                                        270, 112, 0, 0, 0);
                                            }
                                        } else if ((cameraY3 == 1)
                                                || (difficulty == 1)) {
                                            hudCanvas.setAnimation(2, -1);
                                            hudCanvas.x = 270;
                                            hudCanvas.y = (112);
                                            hudCanvas
                                                    .update(GraphicsUtil.frameTime);
                                            hudCanvas.draw();
                                        } else if (cameraY3 == 2) {
                                            hudCanvas.setAnimation(3, -1);
                                            hudCanvas.x = (270);
                                            hudCanvas.y = (112);
                                            hudCanvas
                                                    .update(GraphicsUtil.frameTime);
                                            hudCanvas.draw();
                                        } else {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 12, 270,
                                                    112, 0, 0, 0);
                                        }

                                        // eventFlags[10] passes this test on any level, but only
                                        // levels 2, 5 and 8 have a frame to draw.
                                        if (((SaveState.bonusPoints == 2 && SaveState.totalScore >= Player
                                                .requiredAmount(23, 1))
                                                || (SaveState.bonusPoints == 5 && SaveState.totalScore >= Player
                                                .requiredAmount(1, 1)) || (SaveState.bonusPoints == 8 && SaveState.totalScore >= Player
                                                .requiredAmount(36, 1))) || debugOptions[10]
                                                ) {
                                            if (SaveState.bonusPoints == 8) {
                                                if (isTouchHeld(215, 195, 45, 45)) {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            18, 215, 195, 0, 0, 0);
                                                } else {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            17, 215, 195, 0, 0, 0);
                                                }
                                            }
                                            if (SaveState.bonusPoints == 5) {
                                                if (isTouchHeld(215, 195, 45, 45)) {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            42, 215, 195, 0, 0, 0);
                                                } else {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            41, 215, 195, 0, 0, 0);
                                                }
                                            }
                                            if (SaveState.bonusPoints == 2) {
                                                if (isTouchHeld(215, 195, 45, 45)) {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            44, 215, 195, 0, 0, 0);
                                                } else {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            43, 215, 195, 0, 0, 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            Entity.drawForeground();

                            Entity.drawEffects();
                            // While the player's state is 61, bars, flashes and the red frame are
                            // skipped, and fadeLevel, flashTimer and flashCount stay where they
                            // were.
                            if (player == null || player.state != 61) {
                                if (fadeIn) {
                                    // fadeLevel moves by 4 per paint between 0 and 36, so opening
                                    // or closing the bars takes nine paints.
                                    fadeLevel += 4;
                                    if (fadeLevel > 36) {
                                        fadeLevel = 36;
                                    }
                                } else {
                                    fadeLevel -= 4;
                                    if (fadeLevel < 0) {
                                        fadeLevel = 0;
                                    }
                                }
                                // letterbox bars fading towards the screen centre
                                if (fadeLevel > 0) {
                                    // The strips stop 4 short of fadeLevel, so at 4 nothing is
                                    // drawn. At the cap of 36, eight 4-pixel strips from 0 to 28
                                    // cover 32 rows.
                                    int limit = fadeLevel - 4;
                                    for (int d12 = 0; d12 < limit; d12 += 4) {
                                        // Strip alpha falls from the edge inwards. d12 = 0 gives
                                        // 34 + 221 = 255, d12 = 16 gives 34 + 122 = 156, and d12 =
                                        // 28 gives 34 + 49 = 83. The divisor 36 matches the
                                        // largest fadeLevel.
                                        int j4 = (34 + ((221 * (36 - d12)) / 36)) & 0xFF;
                                        GraphicsUtil.setAlphaColor(j4 << 24);
                                        GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 0, d12, Config.width, 4);
                                        GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 0, Config.height - d12 - 4, Config.width,
                                                4);
                                    }
                                }
                                if (flashTimer >= 0) {
                                    flashTimer--;
                                    // flashTimer is decremented before the test. A start of 8
                                    // gives black at 7 and 3 and white at 5 and 1. At 0 it drops
                                    // to -1, and -1 % 4 is -1 in Java, so that last paint draws
                                    // nothing and the flashes stop.
                                    if (flashTimer % 4 == 3) {
                                        GraphicsUtil.graphics.setColor(0);
                                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, Config.width, Config.height);
                                    }
                                    if (flashTimer % 4 == 1) {
                                        GraphicsUtil.graphics.setColor(0xffffff);
                                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, Config.width, Config.height);
                                    }
                                }
                                int j4 = 0xff0000;

                                // pulsing red frame
                                if (flashCount > 0) {
                                    flashCount--;
                                    // flashAlpha runs 60, 50, 40, 30, 20, 10 and then resets to 60
                                    // when it reaches 0 or below. At 60 the alpha byte is 255 * 60
                                    // / 100 = 153.
                                    if ((flashAlpha -= 10) <= 0) {
                                        flashAlpha = 60;
                                    }
                                    j4 = ((255 * flashAlpha) / 100) << 24;
                                    j4 |= 0xff0000;
                                    GraphicsUtil.setAlphaColor(j4);
                                    // The top and bottom strips start at x 5 and span 310, so the
                                    // corners are covered only by the side strips and are not
                                    // blended twice.
                                    GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 5, 0, 310, 5);
                                    GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 5, 235, 310, 5);
                                    GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 0, 0, 5, 240);
                                    GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 315, 0, 5, 240);
                                }
                            }
                            Entity.drawOverlay();
                            drawTransition(GraphicsUtil.graphics);
                            if (currentScreen != null) {
                                currentScreen.draw();
                            }
                        }
                        Entity.endFrame();
                    }
                    if (aint == 4) {
                        drawing = false;
                        // Back from hiding (message 5): the hidden time is left out, as on a
                        // return to this state.
                        if (frameTicks != 0L) {
                            endTime += System.currentTimeMillis() - frameTicks;
                            frameTicks = 0L;
                        }
                    }
                    if (aint == 5) {
                        drawing = true;
                        // frameTicks is set only while still 0, so whichever of message 5 or 3
                        // comes first records the time, and a later one does not move it.
                        if (frameTicks == 0L) {
                            frameTicks = System.currentTimeMillis();
                        }
                    }
                    if ((aint == 3 && frameTicks == 0L)) {
                        frameTicks = System.currentTimeMillis();
                    }
                    break;
                case 11:
                    if (aint == 0) {
                        setPending(-2, -1, false);
                        Entity.clearLayer(1);
                        Entity.clearLayer(2);
                        runCommands(frameData[5], 2);
                    }
                    if (aint == 1) {
                        if (wasTapped(65536)
                                || isTapped(268, 217, 52, 52)) {
                            playMusic(33);
                            // Stage 6 returns to state 6, and any other stage goes to state 7. The
                            // break leaves the switch, so the layer update below is skipped.
                            if (stage == 6) {
                                setMode(6);
                                break;
                            }
                            setMode(7);
                            break;
                        }
                        // overlayMode is set only around the layer 2 update and draw.
                        Entity.suppressOutput = true;
                        Entity.updateLayer(2);
                        Entity.suppressOutput = false;
                    }
                    if (aint == 2) {
                        Entity.suppressOutput = true;
                        Entity.drawLayer(2);
                        Entity.suppressOutput = false;
                    }
                    if (aint == 3) {
                        Entity.clearLayer(1);
                        Entity.clearLayer(2);
                    }
                    break;
                case 12:
                    runScreenPhase(aint);
                    break;
                case 13:
                    updateHelpScreen(aint);
                    break;
                case 15:
                    runMenuPhase(aint);
                    break;
                case 16:
                    runGamePhase(aint);
                    break;
                case 17:
                    updateHomeMenu(aint);
                    break;
                case 18:
                    updateLevelMenu(aint);
                    break;
                case 19:
                    updateLevelSelect(aint);
                    break;
                case 20:
                    updateCheatMenu(aint);
                    break;
                case 21:
                    updateMessage(aint);
                    break;
                default:
                    new StringBuffer().append("State [").append(gameMode).append("] is undefined. Message sent was: ").append(aint);
                    break;
            }
        } catch (Exception exception) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(aint).append("] and stateID[").append(gameMode).append("]");
        }
    }

	private void updateState() {
		if (paused) {
			// State 3 is handled before the mode history shifts, so it still sees the old
			// gameMode. After the shift, stage takes gameMode, gameMode takes mode, and mode is
			// cleared to -1.
			handleState(3);
			paused = false;
			pauseRequested = true;
			stage = gameMode;
			gameMode = mode;
			mode = -1;
		}
		if (pauseRequested) {
			// The counters are zeroed before state 0 runs, so initialisation sees a fresh frame
			// count.
			pauseRequested = false;
			pauseX = 0;
			pauseY = 0;
			handleState(0);
		}
		if (menuActive) {
			int offset;
			if (lastKey == 42) {
				offset = 20;
			} else {
				offset = 0;
			}
			// Touch rows are live unless lastKey is 94. In gameMode 20 they are live only for keys
			// 284 and 309, and the back tap at 158 covers the opposite case.
			if (lastKey != 94 && (gameMode != 20 || (lastKey == 284 || lastKey == 309))) {
				if (hpLevel != 2) {
					for (int i = 0; i < 2; i++) {
						if (isTouchHeld(80, offset + 93 + i * 35, 124, 35)) {
							// Holding row 0 selects choice 1 and holding row 1 selects choice 0.
							confirmY = (i + 1) % 2;
						} else if (isTapped(80, offset + 93 + i * 35, 124, 35)) {
							playMusic(33);
							int key = lastKey;
							actionKind = 3;
							fadeActive = true;
							chestOpened = false;
						}
					}
				} else {
					for (int i = 0; i < itemFlags2.length; i++) {
						// An entry with its top bit set cannot be selected or tapped.
						if (isTouchHeld(80, 68 + i * 35 - 15, 124, 35)
								&& (itemFlags2[i] & 0x80000000) != Integer.MIN_VALUE) {
							confirmY = i % itemFlags2.length;
						}
						if (isTapped(80, 68 + i * 35 - 15, 124, 35)
								&& (itemFlags2[i] & 0x80000000) != Integer.MIN_VALUE) {
							playMusic(33);
							if (lastKey == 46) {
								chestOpened = true;
							}
							actionKind = 3;
							fadeActive = true;
						}
					}
				}
			}
			if (fadeActive) {
				resetInput();
			}
			if (hpLevel == 1 || hpLevel == 2) {
				int prevChoice = confirmY;
				if (wasTapped(1028)) {
					// The selection wraps around, so with 3 items, moving up from 0 gives (-1+3)%3
					// = 2. itemCount must be above zero.
					confirmY = (--confirmY + itemCount) % itemCount;
				} else if (wasTapped(2304)) {
					confirmY = ++confirmY % itemCount;
				}
				if (confirmY != prevChoice) {
					playMusic(32);
					needsRedraw2 = true;
				}
			}
			// && binds tighter than ||, so key 49184 always works, while the tap depends on the
			// key and mode test.
			if (wasTapped(49184) || isTapped(0, 217, 52, 23)
					&& (lastKey == 94 || gameMode == 20 && lastKey != 284 && lastKey != 309)) {
				playMusic(33);
				actionKind = 3;
				fadeActive = true;
				if (hpLevel == 0) {
					confirmY = 1;
				}
				lastKey = -1;
			}
			// The confirm corner responds only while dirty is set.
			if (dirty && (wasTapped(65536) || isTapped(268, 217, 52, 52))) {
				chestOpened = false;
				playMusic(33);
				fadeActive = true;
				actionKind = 3;
				if (hpLevel == 0) {
					confirmY = 0;
				} else {
					confirmY = 3;
				}
			}
			updateTransition(true);
			// With the pointer active, the selection is forced each frame.
			if (Config.loaded && GraphicsUtil.pointerActive && menuActive && hpLevel == 1) {
				if (lastKey == 28) {
					confirmY = 1;
				} else {
					confirmY = 0;
				}
				needsRedraw2 = true;
			}
			// updateTransition may clear menuActive, and input is reset when the menu closes.
			if (!menuActive) {
				resetInput();
				endingFlag = false;
			}
		} else {
			// Outside menus the pointer position is cleared, so a stale touch does not carry into
			// gameplay.
			if (Config.loaded && GraphicsUtil.pointerActive) {
				GraphicsUtil.touchX = -1;
				GraphicsUtil.touchY = -1;
			}
			handleState(1);
		}
		pauseX++;
		pauseY += GraphicsUtil.frameTime;
	}

	private static void setPending(int bottom, int input, boolean enabled) {
		selectedIndex = input;
		previousIndex = bottom;
		selectionLocked = enabled;
	}

	private static void drawHud() {
		if (fonts != null && fonts[1] != null) {
			fonts[1].setStyle(0);
			// lastInput of -1 draws nothing, and -2 draws the back icon. Any other value is a
			// string id drawn bottom-left (anchor 36 is BOTTOM|LEFT).
			if (selectedIndex != -1) {
				if (selectedIndex == -2) {
					if (gameMode == 16 || (gameMode == 20 && (!menuActive || hpLevel == 0)) || lastKey == 94) {
						if (isTouchHeld(0, 217, 52, 23)) {
							fonts[7].drawFrame(GraphicsUtil.graphics, 295, 31, 224, 0, 0, 0);
						} else {
							fonts[7].drawFrame(GraphicsUtil.graphics, 294, 31, 224, 0, 0, 0);
						}
					}
				} else {
					int key;
					fonts[1].drawString(GraphicsUtil.graphics, GraphicsUtil.getText(key = selectedIndex), 3,
							GraphicsUtil.screenHeight - 3, 36);
				}
			}
			// pendingBottom of -1 draws nothing, -3 draws a fixed module, and -2 draws only in the
			// listed modes. The held frame is one above the normal frame.
			if (previousIndex != -1) {
				if (previousIndex == -3) {
					fonts[7].drawSprite(GraphicsUtil.graphics, 136, 0, 295, 225, 0, 0, 0);
				} else if (previousIndex == -2) {
					if (gameMode == 11 || gameMode == 17 || gameMode == 19 || gameMode == 20 || gameMode == 8
							|| gameMode == 16 || gameMode == 6 || gameMode == 18 || gameMode == 12 || gameMode == 20) {
						if (isTouchHeld(268, 217, 52, 23)) {
							fonts[7].drawFrame(GraphicsUtil.graphics, 293, 287, 224, 0, 0, 0);
						} else {
							fonts[7].drawFrame(GraphicsUtil.graphics, 292, 287, 224, 0, 0, 0);
						}
					}
				} else if (isTouchHeld(268, 217, 52, 23)) {
					fonts[7].drawFrame(GraphicsUtil.graphics, 371, 287, 224, 0, 0, 0);
				} else {
					fonts[7].drawFrame(GraphicsUtil.graphics, 370, 287, 224, 0, 0, 0);
				}
			}
		}
		if (inCombat && gameMode == 10 && currentTransition.skipReady && Entity.pendingMessage != null
				&& !canContinue()) {
			if (isTouchHeld(268, 217, 52, 23)) {
				fonts[7].drawFrame(GraphicsUtil.graphics, 371, 287, 224, 0, 0, 0);
				// Returning here keeps the normal frame from being drawn over the held one.
				return;
			}
			fonts[7].drawFrame(GraphicsUtil.graphics, 370, 287, 224, 0, 0, 0);
		}
	}

	// Performs one step of the loading sequence selected by actionMode.
	private static void runStep() {
		// An exception ends only the current step. The counter still advances, so later steps run
		// anyway.
		try {
			if (scrollOffset == 0) {
				// Step 10 opens the pack and loads entry 0, steps 11 to 66 load entries 1 to 56,
				// and step 67 closes the pack. That gives 57 entries, which matches frameData's
				// size.
				if (scrollMin >= 10 && scrollMin <= 67) {
					if (scrollMin == 10) {
						GraphicsUtil.openPack("/5");
						frameData = new byte[57][];
						for (int idx = 0; idx < 57; idx++) {
							frameData[idx] = null;
						}
						ensureBlock(0);
					} else if (scrollMin == 67) {
						GraphicsUtil.closePack();
					} else {
						ensureBlock(scrollMin - 10);
					}
				}
				// Step 69 opens the pack and loads entry 0, and steps 70 to 116 load entries 1 to
				// 47. Step 117 does nothing.
				if (scrollMin >= 69 && scrollMin <= 117) {
					if (scrollMin == 69) {
						GraphicsUtil.openPackRaw("/0");
						Sprite.initSlots(48);
						Sprite.setVolume(100);
						markPending(0, 0);
						syncResource(0);
					} else if (scrollMin != 117) {
						int idx;
						markPending(idx = scrollMin - 69, 0);
						syncResource(scrollMin - 69);
					}
				} else {
					// This switch also runs for 10 to 67, so its cases must stay outside that
					// range.
					switch (scrollMin) {
						case 0:
							activeFlag = true;
							break;
						case 1:
							SaveState.loadOptions(true);
							SaveState.loadPlayerState(true);
							// The sound setting is on if it was saved as 1 or flagH is set, and
							// the stored value is rewritten as exactly 0 or 1.
							if (SaveState.slotVersion == 1 || flagH) {
								soundEnabled = true;
								SaveState.slotVersion = 1;
							} else {
								soundEnabled = false;
								SaveState.slotVersion = 0;
							}
							break;
						case 2: {
							int idx = 0;
							int idx2;
							String s1 = "/1";
							GraphicsUtil.openPack(s1);
							GraphicsUtil.primaryTable = (int[]) GraphicsUtil.readObject(idx = 1);
							GraphicsUtil.secondaryTable = (int[]) GraphicsUtil.readObject(idx2 = 0);
							GraphicsUtil.closePack();
							break;
						}
						case 3:
							GraphicsUtil.loadStrings("/EN", 0);
							break;
						case 4:
							GraphicsUtil.openPack("/4");
							break;
						case 5:
							loadSprite(5);
							break;
						case 6:
							loadSprite(7);
							break;
						case 7:
							loadSprite(22);
							loadSprite(19);
							break;
						case 8:
							loadSprite(55);
							loadSprite(61);
							break;
						case 9:
							loadSprite(6);
							GraphicsUtil.closePack();
							break;
						case 118: {
							byte[] bs1;
							int idx;
							GraphicsUtil.openPack("/11");
							bs1 = GraphicsUtil.readData(idx = 0);
							background = Image.createImage(bs1, 0, bs1.length);
							GraphicsUtil.closePack();
							Extras.init(GloftTASM.instance, GraphicsUtil.screenBuffer, GraphicsUtil.screenWidth,
									GraphicsUtil.screenHeight);
							break;
						}
						case 119:
							scrollTarget = 4;
							// bossAlive is set by step 0, so a run that passed through step 0 ends
							// with state 4.
							if (activeFlag) {
								flagD2 = true;
								flagE2 = true;
								break;
							}
							scrollTarget = 2;
							break;
					}
				}
			} else if (scrollOffset == 1) {
				// These resets run on every mode-1 step, not only the first. Fonts and text
				// buffers are kept only in chapters 2 and 7.
				buttonImage = null;
				if (chapter != 2 && chapter != 7) {
					Entity.fontData = null;
					Entity.glyphData = null;
					Entity.glyphWidths = null;
				}
				if (chapter != 2 && chapter != 7) {
					Entity.textBuffer = null;
					Entity.textLines = null;
				}
				buttonMode = 0;
				cameraY3 = 0;
				if (menuCanvas != null) {
					menuCanvas.setPosition((-1), (-1));
				}
				// Step 9 opens the pack and loads sprite 0, steps 10 to 72 load sprites 1 to 63,
				// and step 73 closes the pack.
				if (scrollMin >= 9 && scrollMin <= 73) {
					if (scrollMin == 9) {
						GraphicsUtil.openPack("/4");
						loadSprite(0);
					} else if (scrollMin == 73) {
						GraphicsUtil.closePack();
					} else {
						loadSprite(scrollMin - 9);
					}
				} else {
					switch (scrollMin) {
						case 0:
							releaseResources2();
							for (int idx = 0; idx < 64; idx++) {
								if (!isPersistentState(idx) && fonts[idx] != null) {
									fonts[idx].release();
									fonts[idx] = null;
								}
							}
							if (chapter > 0) {
								flags &= ~2;
							}
							break;
						case 1:
							GraphicsUtil.loadStrings("/EN", 0 + chapter + 1);
							break;
						case 2:
							if (isPhaseActive(chapter)) {
								// The counter is incremented after this step, so the next step run
								// is 6, which skips the sprite and layer steps 3 to 5.
								scrollMin = 5;
								break;
							}
							if (activeSprites == null) {
								activeSprites = new TextRenderer[3];
							}
							GraphicsUtil.openPack("/9");
							// The chapter layout holds the slot and sprite id at 0 and 1, at 4 and
							// 5, and then in groups of four from 8. activeSprites has 3 entries,
							// so slot values must be 0 to 2.
							activeSprites[mapLayouts[chapter][0]] = loadSpriteSimple(mapLayouts[chapter][1], 1, true,
									true);
							break;
						case 3:
							if (isCurrentPhaseDone()) {
								activeSprites[mapLayouts[chapter][4]] = loadSpriteSimple(mapLayouts[chapter][5], 1,
										false, false);
								activeSprites[mapLayouts[chapter][4]].setStyle(0);
								break;
							}
							activeSprites[mapLayouts[chapter][4]] = loadSpriteSimple(mapLayouts[chapter][5], 1, true,
									true);
							break;
						case 4:
							for (int idx = 8; idx < mapLayouts[chapter].length; idx += 4) {
								byte slot = mapLayouts[chapter][idx];
								if (isCurrentPhaseDone()) {
									activeSprites[slot] = loadSpriteSimple(mapLayouts[chapter][idx + 1], 1, false,
											false);
									activeSprites[slot].setStyle(0);
								} else {
									activeSprites[slot] = loadSpriteSimple(mapLayouts[chapter][idx + 1], 1, true, true);
								}
							}
							GraphicsUtil.closePack();
							break;
						case 5:
							GraphicsUtil.openPack("/8");
							Sprite.setViewport(320, 240, 20, 20);
							// Each group from 4 gives a slot and a base entry at idx+2. The layer
							// reads entries base+2, base and base+1, in that order.
							for (int idx = 4; idx < mapLayouts[chapter].length; idx += 4) {
								byte slot;
								int idxA;
								byte slotB;
								int idxC;
								Sprite.loadLayer((slot = mapLayouts[chapter][idx]),
										GraphicsUtil.readData((idxA = mapLayouts[chapter][idx + 2] + 2)),
										GraphicsUtil.readData((slotB = mapLayouts[chapter][idx + 2])),
										GraphicsUtil.readData((idxC = mapLayouts[chapter][idx + 2] + 1)),
										activeSprites[mapLayouts[chapter][idx]], mapLayouts[chapter][4], 16, 1, 2);
							}
							GraphicsUtil.closePack();
							break;
						case 6: {
							int idx;
							GraphicsUtil.openPack("/6");
							byteData = GraphicsUtil.readData(idx = chapter);
							GraphicsUtil.closePack();
							break;
						}
						case 7: {
							int idx;
							GraphicsUtil.openPack("/7");
							byte[] bs1 = GraphicsUtil.readData(idx = chapter);
							int idxA = 0;
							idxA++;
							short s1;
							// The count is a signed byte, so a valid file keeps it within 0 to
							// 127.
							mapLayers = new byte[s1 = (short) bs1[0]][][];
							animFrames = new short[s1];
							Object o1 = null;
							// Copies each script block into its own array and appends the
							// offset of its command list as two little-endian bytes.
							for (int idxC = 0; idxC < s1; idxC++) {
								animFrames[idxC] = GraphicsUtil.readShort(bs1, idxA);
								idxA += 2;
								byte b1 = bs1[idxA++];
								idxA += 2;
								mapLayers[idxC] = new byte[b1][];
								int[] is = new int[b1];
								for (int i4 = 0; i4 < b1; i4++) {
									int i5 = idxA;
									byte b2 = bs1[idxA++];
									idxA++;
									// Block types 2 and 3 carry two extra header bytes before the
									// command count.
									switch (b2) {
										case 2:
											idxA += 2;
											break;
										case 3:
											idxA += 2;
											break;
									}
									short commandCount = GraphicsUtil.readShort(bs1, idxA);
									idxA += 2;
									int i6 = idxA;
									for (int i7 = 0; i7 < commandCount; i7++) {
										idxA += 2;
										byte b3 = bs1[idxA++];
										for (int i8 = 0; i8 < b3; i8++) {
											int i9;
											// Opcodes of 100 and above take their operand length
											// from colorTable at n-100. Lower opcodes use the
											// fixed sizes below, and opcodes not listed there take
											// no operands.
											if ((i9 = bs1[idxA++] & 0xFF) >= 100) {
												idxA += colorTable[i9 - 100];
											} else {
												switch (i9) {
													case 11:
													case 12:
													case 21:
													case 31:
													case 41:
														idxA += 2;
														idxA += 2;
														break;
													case 22:
													case 42:
														idxA += 3;
														break;
													case 23:
													case 24:
													case 43:
													case 44:
														idxA += 4;
														break;
													case 32:
														idxA += 2;
														break;
													case 34:
													case 35:
													case 36:
														// Since + binds tighter than <<, this skips
														// ((n-34)%3+1)*2+2 bytes, so opcodes 34, 35 and 36
														// skip 4, 6 and 8.
														idxA += ((i9 - 34) % 3 + 1 << 1) + 2;
														break;
													case 37:
													case 38:
													case 39:
														// Opcodes 37, 38 and 39 give (n-34)%3 = 0, 1 and 2,
														// so they skip 2, 4 and 6 bytes.
														idxA += (i9 - 34) % 3 + 1 << 1;
														break;
												}
											}
										}
									}
									// Each block's bytes are copied with two spare bytes at the
									// end, which hold the command list's offset from the block
									// start, low byte first. For example, a block starting at 100,
									// with its command list at 106 and ending at 130, becomes a
									// 32-byte array ending in 6, 0. Only the low 16 bits of the
									// offset are kept.
									int i7 = idxA - i5;
									mapLayers[idxC][i4] = new byte[i7 + 2];
									is[i4] = i6 - i5;
									System.arraycopy(bs1, i5, mapLayers[idxC][i4], 0, i7);
									mapLayers[idxC][i4][i7] = (byte) is[i4];
									mapLayers[idxC][i4][i7 + 1] = (byte) (is[i4] >> 8);
								}
							}
							GraphicsUtil.closePack();
							break;
						}
						case 8:
							loadFlagTable(byteData);
							break;
						case 74:
							GraphicsUtil.openPack("/10");
							for (int idx = 0; idx < objectTable.length; idx++) {
								if (fonts[objectTable[idx][0]] != null) {
									byte slot;
									fonts[objectTable[idx][0]].addPalette(objectTable[idx][1],
											GraphicsUtil.readData((slot = objectTable[idx][2])));
								}
							}
							GraphicsUtil.closePack();
							break;
						case 75:
							loadSprites();
							break;
						case 76:
							runCommands(byteData, 0);
							break;
						case 77:
							resetLevel(false);
							break;
					}
				}
			} else if (scrollOffset == 2) {
				// The button sprite is loaded once and then reused by later mode-2 steps, until a
				// mode-1 step clears it.
				if (buttonImage == null) {
					GraphicsUtil.openPack("/4");
					buttonImage = new TextRenderer();
					buttonImage = loadSpriteSimple(63, 1, true, true);
					GraphicsUtil.closePack();
				}
				switch (scrollMin) {
					case 0:
						Entity.resetAll();
						releaseResources2();
						Entity.textBuffer = null;
						Entity.textLines = null;
						Entity.fontData = null;
						Entity.glyphData = null;
						Entity.glyphWidths = null;
						break;
					case 1:
						releaseResources();
						break;
					case 2:
						for (int idx = 0; idx < 64; idx++) {
							if (!isPersistentState(idx)) {
								if (fonts[idx] != null) {
									fonts[idx].release();
								}
								fonts[idx] = null;
							}
						}
						break;
					case 3:
						GraphicsUtil.openPack("/4");
						fonts[3] = loadSpriteSimple(3, 1, true, true);
						GraphicsUtil.closePack();
						counters[0] = 0;
						counters[2] = 0;
						break;
				}
			}
		} catch (Exception ex) {
		}
		// Each call runs one step and then advances energyCap by one. Once it reaches coinCap,
		// finished is set and the counter stops.
		if (!scrollDirty) {
			if (scrollMin >= scrollMax) {
				scrollDirty = true;
				return;
			}
			scrollMin++;
		}
	}

	private static void releaseResources() {
		if (activeSprites != null) {
			for (int idx = 0; idx < activeSprites.length; idx++) {
				if (activeSprites[idx] != null) {
					activeSprites[idx].release();
					activeSprites[idx] = null;
				}
			}
		}
		for (int idx = 0; idx < 3; idx++) {
			Sprite.releaseLayer(idx);
		}
		Entity.releaseCache();
	}

	private static TextRenderer loadSpriteFull(int id, int count, boolean first, boolean second, boolean third) {
		return loadSpriteCore(id, count, 0, 0, true, true, true);
	}

	/**
	 * This always passes a count of 1, so only image set 0 is prepared.
	 */
	private static TextRenderer loadSpriteSimple(int id, int count, boolean first, boolean second) {
		return loadSpriteCore(id, 1, 0, 0, first, second, false);
	}

	private static TextRenderer loadSpriteCore(int id, int count, int offsetX, int offsetY, boolean keep, boolean flag,
			boolean cache) {
		TextRenderer renderer;
		TextRenderer renderer1 = renderer = new TextRenderer();
		int startId = id;
		renderer1.load(GraphicsUtil.readData(id), 0);
		if (cache) {
			renderer.setOptimized(true);
		}
		// count is a bit mask, and each set bit b prepares image set b, but only when keep is
		// true. For example, a count of 5 prepares sets 0 and 2.
		for (int bit = 0; count >> bit != 0; bit++) {
			if ((count >> bit & 1) != 0 && keep) {
				renderer.prepareImages(bit, 0, (-1), (-1));
			}
		}
		if (keep && flag) {
			TextRenderer renderer2 = renderer;
			renderer.setActive(true);
		}
		// Loading sprite 51 also rebuilds GameCanvas.fontData from it.
		if (id == 51) {
			Entity.fontData = Entity.buildFont(renderer, 0, 32);
		}
		return renderer;
	}

    // ─── Audio ───────────────────────────────────────────────────────────
    public static void updateAudio(int state) {
        // Audio updates are ignored until isReady is set.
        if (isReady) {
            GraphicsUtil.updateAudio(state);
        }
    }

    // ─── Helper methods ────────────────────────────────
    private static boolean isPhaseActive(int chapter) {
        return GameController.mapTypes[chapter] == 1;
    }

    static boolean isCurrentPhaseActive() {
        return isPhaseActive(chapter);
    }

    static boolean isCurrentPhaseDone() {
        return GameController.mapTypes[chapter] == 2;
    }

    static boolean isStateTwo() {
        return chapter == 2;
    }

    private static boolean isPersistentState(int key) {
        switch (key) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 17:
            case 19:
            case 21:
            case 22:
            case 24:
            case 27:
            case 28:
            case 29:
            case 55:
            case 56:
            case 59:
            case 61:
                return true;
            case 48: {
                // Slot 48 is persistent only in chapters 0 and 6.
                return chapter == 0 || chapter == 6;
            }
        }
        return false;
    }

    /**
     * Marks which of the 64 state slots need loading. The fixed persistent set is marked first,
     * and each data record can then add its own slot.
     */
    private static void loadFlagTable(byte[] data) {
        if (GameController.needsLoad == null) {
            GameController.needsLoad = new boolean[64];
        }
        for (int j = 0; j < GameController.needsLoad.length; ++j) {
            GameController.needsLoad[j] = isPersistentState(j);
        }
        if (data == null) {
            return;
        }
        try {
            int offset = 0;
            while (offset < data.length) {
                // A record is a count byte followed by that many shorts. d[0] selects the record
                // type and d[4] is the slot to mark, where a negative value marks nothing.
                int n = data[offset++] & 0xFF;
                final short[] d = new short[n];
                for (int j = 0; j < n; ++j) {
                    d[j] = GraphicsUtil.readShort(data, offset);
                    offset += 2;
                }
                switch (d[0]) {
                    case 1:
                    case 2:
                    case 7:
                    case 8:
                    case 11:
                    case 93:
                    case 94:
                    case 95:
                    case 96:
                        continue;
                    default:
                        if (d[4] >= 0) {
                            GameController.needsLoad[d[4]] = true;
                            continue;
                        }
                        continue;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // ─── Resource release ─────────────────────────────────────────────────
    private static void releaseResources2() {
        // The screen is switched before the scene is released and all references are dropped.
        GraphicsUtil.setScreen(0 + GameController.chapter + 1);
        if (GameController.player != null) {
            GameController.player.destroy();
        }
        Entity.player = null;
        GameController.player = null;
        GameController.byteData = null;
        Entity.resetAll();
        GameController.currentScreen = null;
        GameController.currentTransition = null;
        GameController.inCombat = false;
        requestStop();
    }

    static void restartGame() {
        resetLevel(false);
    }

    static void resetLevel(boolean keepState) {
        // Bit 0x1 is set on every reset. When bit 0x4 is set, the save flags and the timing start
        // are left untouched.
        GameController.flags |= 0x1;
        if (isCurrentPhaseDone()) {
            GameController.remainingTicks = 0;
        }
        // keepState keeps hitCount and chain across the reset.
        if (!keepState) {
            GameController.hitCount = 0;
            GameController.chain = 0;
        }
        GameController.cameraX = GameController.minX = ((Entity) GameController.player).posX - 40960;
        GameController.cameraY = GameController.minY = ((Entity) GameController.player).posY - 30720;
        if (!isPhaseActive(GameController.chapter)) {
            updateCamera();
        }
        if (keepState) {
            updateCamera();
            Entity.player.activate();
        } else {
            if ((GameController.flags & 0x4) == 0x0) {
                SaveState.flagEnabled = (SaveState.readSlot(19) == 1);
                SaveState.bonusPoints = SaveState.readSlot(23);
            }
            Entity.stepAll(0);
            Entity.stepAll(0);
            updateCamera();
        }
        if (!isPhaseActive(GameController.chapter)) {
            updateCamera();
        }
        GameController.cameraX = GameController.minX;
        GameController.cameraY = GameController.minY;
        GameController.cameraY2 = 0;
        GameController.cameraX2 = 0;
        GameController.fadeIn = false;
        GameController.isMenuOpen = false;
        GameController.distanceLeft = 15;
        Entity.clearFlags();
        GameController.bossAlive = false;
        if (GameController.chapter == 4) {
            SaveState.isCaptured();
        }
        if ((GameController.flags & 0x4) == 0x0) {
            GameController.endTime = 0L;
            GameController.frameTicks = 0L;
            GameController.startTime = System.currentTimeMillis();
            if (GameController.chapter == 0) {
                GameController.player.cursor = new Sprite(GameController.fonts[7], 0, 0);
                GameController.player.cursor.setAnimation(132, 1);
            }
        }
        // resetState reads player.states, so player must be set before a level reset.
        resetState(false);
        GameController.currentSave = null;
        SaveState.resetSnapshot();
        SaveState.levelScore = (Entity.hasTarget() ? Player.maxHealth : 0);
    }

    // ─── Load level objects ──────────────────────────────────────────────
    static void loadSprites() {
        // Layout rows hold groups of four bytes after a four-byte header. Each group gives an id
        // at i and a value at i + 3, so the row length minus 4 must be a multiple of 4. Byte 0
        // selects the active sprite.
        for (int i = 4; i < GameController.mapLayouts[GameController.chapter].length; i += 4) {
            byte id = GameController.mapLayouts[GameController.chapter][i];
            // Layout objects are registered at id + 8000.
            Entity.addObject(id + 8000, new short[]{(short) id, (short) (id + 8000), 0, 0, (short) GameController.mapLayouts[GameController.chapter][i + 3]});
        }
        Entity.addObject(17, new short[]{17, 6021, 0, 0, 59, -1, -1, 0, 64, 200, -1, 100, -1, 3});
        if (!isPhaseActive(GameController.chapter)) {
            Entity.addObject(18, new short[]{18, 6023, 0, 0, 7, -1, 0, 0, 64, 200, -1, 100, -1});
            Entity.setSprite(GameController.activeSprites[GameController.mapLayouts[GameController.chapter][0]]);
        }
        Player.maxEnergy = Player.baseEnergy[SaveState.lastValue] + GameController.rewardTable[countCostSteps(0)];
        Player.maxHealth = 800 + GameController.rewardTable2[countCostSteps(2)];
    }

    // ─── Menu ─────────────────────────────────────────────────────────────
    static boolean canContinue() {
        // timeLeft is compared in milliseconds against timeLimit scaled by 1000.
        return SaveState.checkpointIndex < Config.timeLimit * 1000 && Entity.hasFlag(GameController.flags, 2);
    }

    public static void showMenu() {
        // The menu does not open while a continuable transition is still in its first 10 frames.
        if (GameController.currentTransition != null && canContinue() && GameController.currentTransition.frameCount < 10) {
            return;
        }
        GameController.isMenuOpen = true;
        GameController.distanceLeft = 15;
        playMusic(38);
    }

    public static void hideMenu() {
        GameController.isMenuOpen = false;
        GameController.distanceLeft = 80;
        playMusic(38);
    }

    // ─── Render: zoom in/out ──────────────────────────────────────────────
    private static void drawTransition(Graphics g) {
        final int getClipX = GraphicsUtil.getClipX(GraphicsUtil.graphics, true);
        final int getClipY = GraphicsUtil.getClipY(GraphicsUtil.graphics, true);
        final int getClipWidth = GraphicsUtil.getClipWidth(GraphicsUtil.graphics, true);
        final int getClipHeight = GraphicsUtil.getClipHeight(GraphicsUtil.graphics, true);
        GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, 320, 240, true);
        if (GameController.isMenuOpen) {
            // Opening grows the window 10 per frame from 15 and stops drawing once it reaches 80.
            // For example 25, 35 … 75 are drawn and 85 ends it.
            GameController.distanceLeft += 10;
            if (GameController.distanceLeft >= 80) {
                GraphicsUtil.setClip(GraphicsUtil.graphics, getClipX, getClipY, getClipWidth, getClipHeight, true);
                return;
            }
        } else {
            // Closing starts at 80 and shrinks by 10 per frame. Values 70 down to 20 are drawn,
            // and at 10 the screen is filled black.
            GameController.distanceLeft -= 10;
            if (GameController.distanceLeft <= 15) {
                GraphicsUtil.graphics.setColor(0);
                GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, 320, 240);
                GraphicsUtil.setClip(GraphicsUtil.graphics, getClipX, getClipY, getClipWidth, getClipHeight, true);
                return;
            }
        }
        final TextRenderer sprites = GameController.fonts[22];
        final int frame = sprites.findRow(13, 0);
        final int getWidth = sprites.getWidth(frame);
        final int getHeight = sprites.getHeight(frame);
        final int[] rgb = sprites.getPixels(frame, sprites.rowHeight, null, 2, 0);
        int[] buffer = TextRenderer.workBuffer(rgb);
        // 19200 is 320 * 60, a quarter of the screen. This is why the image is scaled and drawn in
        // strips of at most 60 rows.
        if (buffer == null || buffer.length < 19200) {
            buffer = new int[19200];
        }
        // distanceLeft is a percentage of the 320x240 screen. For example, 50 gives a 160x120
        // window centred at (80, 60).
        final int n = 320 * GameController.distanceLeft / 100;
        final int n2 = 240 * GameController.distanceLeft / 100;
        if (GameController.distanceLeft <= 100) {
            final int n3 = (320 - n) / 2;
            final int n4 = (240 - n2) / 2;
            GraphicsUtil.graphics.setColor(0);
            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, n3, 240);
            GraphicsUtil.drawBox(GraphicsUtil.graphics, n3 + n, 0, n3 + 10, 240);
            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, 320, n4);
            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, n4 + n2, 320, n4 + 10);
            final int n5 = getWidth >> 2;
            final int n6 = n2 >> 2;
            final int n7 = getHeight * n5;
            // The image is scaled and drawn in four horizontal strips
            for (int i = 0; i < 4; ++i) {
                if (i != 0) {
                    // Each strip is moved to the start of rgb before scaling, so rgb no longer
                    // holds the whole image after the loop.
                    System.arraycopy(rgb, i * n7, rgb, 0, n7);
                }
                scaleBuffer(rgb, buffer, getHeight, n5, n, n6);
                GraphicsUtil.drawRgb(g, buffer, 0, n, n3, n4 + n6 * i, n, n6, true, true, 0, -1, true);
            }
        } else {
            // Above 100 percent the centre of the source is cropped first and then stretched to
            // the full screen. If nothing would remain, no drawing is done.
            final int n8 = (n - 320) / 2;
            final int n9 = (n2 - 240) / 2;
            final int n10 = getHeight - (n8 << 1);
            final int n11 = getWidth - (n9 << 1);
            if (n10 <= 0 || n11 <= 0) {
                GraphicsUtil.setClip(GraphicsUtil.graphics, getClipX, getClipY, getClipWidth, getClipHeight, true);
                return;
            }
            for (int j = 0; j < n11; ++j) {
                final int n12 = j * n10;
                // In this branch rgb rows are getHeight pixels long, so getHeight acts as the row
                // length and getWidth as the row count.
                for (int n13 = (j + n9) * getHeight + n8, k = 0; k < n10; ++k) {
                    buffer[n12 + k] = rgb[n13 + k];
                }
            }
            for (int n14 = n10 * n11, l = 0; l < n14; ++l) {
                rgb[l] = buffer[l];
            }
            final int n15 = n11 >> 2;
            final int n16 = n10 * n15;
            for (int n17 = 0; n17 < 4; ++n17) {
                if (n17 != 0) {
                    System.arraycopy(rgb, n17 * n16, rgb, 0, n16);
                }
                scaleBuffer(rgb, buffer, n10, n15, 320, 60);
                GraphicsUtil.drawRgb(g, buffer, 0, 320, 0, n17 * 60, 320, 60, true, true, 0, -1, true);
            }
        }
        GraphicsUtil.setClip(GraphicsUtil.graphics, getClipX, getClipY, getClipWidth, getClipHeight, true);
    }

    public static void onPause() {}

    public static void onResume() {}

    public static void onShow() {}

    public static void onHide() {}

    public static void onStart() {}

    public static void onStop() {}

    public static void lockInput() {
        if (GameController.fadeIn) {
            return;
        }
        GameController.fadeIn = true;
        // aFrameData is reset only on the first lock. Locking again while already locked leaves it
        // alone.
        GameController.fadeLevel = 0;
    }

    public static void unlockInput() {
        GameController.fadeIn = false;
    }

    // ─── Render: scaled image / wave ──────────────────────────────────────
    static void scaleBuffer(final int[] array, final int[] array2, final int n, final int n2, final int n3, final int n4) {
        if (n == n3 && n2 == n4) {
            System.arraycopy(array, 0, array2, 0, n * n2);
            return;
        }
        // Lookup tables are rebuilt only when the source or target size changes
        if (GameController.cachedSrcWidth != n || GameController.cachedHeight != n2 || GameController.cachedDstWidth != n3 || GameController.cachedDstHeight != n4) {
            for (int i = 0; i < n3; ++i) {
                GameController.colMap[i] = (short) (i * n / n3);
            }
            for (int j = 0; j < n4; ++j) {
                GameController.collisionMap[j] = (short) (j * n2 / n4);
                // This is the index of the first pixel of the chosen source row, so the inner
                // loops only add the column.
                GameController.lastTimes[j] = GameController.collisionMap[j] * n;
                GameController.dstRowOffsets[j] = j * n3;
            }
        }
        GameController.cachedSrcWidth = n;
        GameController.cachedHeight = n2;
        GameController.cachedDstWidth = n3;
        GameController.cachedDstHeight = n4;
        for (int k = 0; k < n4; ++k) {
            final int n7 = GameController.lastTimes[k];
            final int n8 = GameController.dstRowOffsets[k];
            // When the next target row samples the same source row, one pass fills both rows and k
            // skips past the second.
            if (k < n4 - 1 && GameController.collisionMap[k] == GameController.collisionMap[k + 1]) {
                final int n9 = GameController.dstRowOffsets[k + 1];
                for (int l = 0; l < n3; ++l) {
                    // When two neighbouring target columns sample the same pixel, it is read once
                    // and written twice. With a repeated row as well, it is written four times.
                    if (l < n3 - 1 && GameController.colMap[l] == GameController.colMap[l + 1]) {
                        final int n10 = array[GameController.colMap[l] + n7];
                        array2[l + 1 + n8] = n10;
                        array2[l + n8] = n10;
                        array2[l + 1 + n9] = n10;
                        array2[l + n9] = n10;
                        ++l;
                    } else {
                        final int n10 = array[GameController.colMap[l] + n7];
                        array2[l + n8] = n10;
                        array2[l + n9] = n10;
                    }
                }
                ++k;
            } else {
                for (int n10 = 0; n10 < n3; ++n10) {
                    if (n10 < n3 - 1 && GameController.colMap[n10] == GameController.colMap[n10 + 1]) {
                        final int n11 = array[GameController.colMap[n10] + n7];
                        array2[n10 + 1 + n8] = n11;
                        array2[n10 + n8] = n11;
                        ++n10;
                    } else {
                        array2[n10 + n8] = array[GameController.colMap[n10] + n7];
                    }
                }
            }
        }
    }

    static void drawFadeSprite(final Graphics graphics, final Entity gameCanvas, final int n) {
        final TextRenderer font = gameCanvas.spriteSet;
        final int frame = gameCanvas.getFrame();
        final int getWidth = font.getWidth(frame);
        final int getHeight = font.getHeight(frame);
        // n runs from 0 to 100. n2 is the rows' full swing, up to twice the sprite width at n = 0.
        // n3 is the squashed height. For example, width 30, height 40 and n = 50 give n2 = 30 and
        // n3 = 20.
        final int n2 = (getWidth << 1) * (100 - n) / 100;
        final int n3 = getHeight * n / 100;
        final int n4 = getWidth * n3;
        gameCanvas.refresh(2);
        final int getX = gameCanvas.toScreenX(gameCanvas.bounds[0], true);
        final int n5 = gameCanvas.toScreenY(gameCanvas.bounds[1], true) + (getHeight - n3) / 2;
        final int n6 = font.getOffset(gameCanvas.frameIndex, ((Sprite) gameCanvas).flip, gameCanvas.alpha);
        final int[] rgb = font.getPixels(frame, 0, null, 2, n6);
        int[] scaled = TextRenderer.workBuffer(rgb);
        if (scaled == null || scaled.length < n4) {
            scaled = new int[n4];
        }
        // Both key colours become fully transparent
        for (int i = 0; i < rgb.length; ++i) {
            final int n7 = rgb[i] & 0xFFFFFF;
            if (n7 == 8323199 || n7 == 16711935) {
                rgb[i] = 0;
            }
        }
        scaleBuffer(rgb, scaled, getWidth, getHeight, getWidth, n3);
        int[] wave = TextRenderer.workBuffer(scaled);
        // The wave buffer is three sprite widths wide so that shifted rows still fit. It is
        // cleared first so the unused space stays transparent.
        final int n8 = getWidth * 3;
        final int n9 = n3 * n8;
        if (wave == null || wave.length < n9) {
            wave = new int[n9];
        }
        for (int j = 0; j < n9; ++j) {
            wave[j] = 0;
        }
        // A squashed height of one row still divides by at least 1.
        final int n10 = Math.max(n3 / 2, 1);
        for (int k = 0; k < n3; ++k) {
            // Rows farther from the middle row get a larger sideways shift and a later sine phase.
            // The middle row is not shifted. Each row is centred in the wave buffer and swings n2
            // in all, at most one width to each side.
            final int abs = Math.abs(n10 - k);
            final int n11 = (abs << 6) / n10;
            System.arraycopy(scaled, k * getWidth, wave, k * n8 + getWidth + (GraphicsUtil.sine(GraphicsUtil.angle - n11) * abs * n2 / n10 >> 9), getWidth);
        }
        GraphicsUtil.drawRgb(graphics, wave, 0, n8, getX - getWidth, n5, n8, n3, true, true, 0, -1, true);
    }

    // ─── Render: color overlay ────────────────────────────────────────
    public static Entity startColorFade(final int n, final int n2, final int n3, final int n4) {
        GameController.fadeToColor = n;
        GameController.fadeStep = n2;
        GameController.anim = n3;
        final Entity create = Entity.spawn(0, 0, -1, -1, 0, n4, 100);
        create.alpha = 128;
        create.soundId = 6005;
        GameController.bossAlive = true;
        return create;
    }

    public static void stopColorFade() {
        GameController.bossAlive = false;
    }

    public static void updateColorFade() {
        if (GameController.bossAlive) {
            if (GameController.fadeToColor != GameController.fadeStep) {
                // fadeToColor is the current ARGB overlay colour and fadeStep is the target. The
                // top byte is read unsigned here.
                int alpha = GameController.fadeToColor >>> 24;
                int red = GameController.fadeToColor >> 16 & 0xff;
                int green = GameController.fadeToColor >> 8 & 0xff;
                int blue = GameController.fadeToColor & 0xff;
                int targetAlpha = GameController.fadeStep >>> 24;
                int targetRed = GameController.fadeStep >> 16 & 0xff;
                int targetGreen = GameController.fadeStep >> 8 & 0xff;
                int targetBlue = GameController.fadeStep & 0xff;
                // Each channel moves toward its target by at most anim per call
                int diff = targetAlpha - alpha;
                if (diff != 0) {
                    // A channel closer to its target than one step snaps to it. For example, anim
                    // 16 moves alpha 0 through 240 in steps of 16, then jumps to 255.
                    if (Math.abs(diff) < GameController.anim) {
                        alpha = targetAlpha;
                    } else if (diff > 0) {
                        alpha += GameController.anim;
                    } else {
                        alpha -= GameController.anim;
                    }
                }
                diff = targetRed - red;
                if (diff != 0) {
                    if (Math.abs(diff) < GameController.anim) {
                        red = targetRed;
                    } else if (diff > 0) {
                        red += GameController.anim;
                    } else {
                        red -= GameController.anim;
                    }
                }
                diff = targetGreen - green;
                if (diff != 0) {
                    if (Math.abs(diff) < GameController.anim) {
                        green = targetGreen;
                    } else if (diff > 0) {
                        green += GameController.anim;
                    } else {
                        green -= GameController.anim;
                    }
                }
                diff = targetBlue - blue;
                if (diff != 0) {
                    if (Math.abs(diff) < GameController.anim) {
                        blue = targetBlue;
                    } else if (diff > 0) {
                        blue += GameController.anim;
                    } else {
                        blue -= GameController.anim;
                    }
                }
                GameController.fadeToColor = alpha << 24 | red << 16 | green << 8 | blue;
            }
            if ((GameController.fadeToColor & ~0xffffff) != 0) {
                // Only an opaque target fills the screen
                if ((GameController.fadeStep >> 24) == -1) {
                    GraphicsUtil.graphics.setColor(GameController.fadeToColor);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                    return;
                }
            } else {
                // Once the current alpha reaches 0 the overlay switches itself off.
                GameController.bossAlive = false;
            }
        }
    }

    public static void setCursor(final int n) {
        GameController.flashTimer = n;
    }

    public static void setShakeLevel() {
        GameController.flashCount = 5;
    }

    public static void clearShakeLevel(final int n) {
        GameController.flashCount = 0;
    }

    public static void initNewGame() {
        if (Entity.focusObject != null) {
            Entity.release(1);
            Entity.focusObject.state = 0;
            Entity.focusObject.alpha = 0;
            Entity.focusObject = null;
        }
        GameController.currentMode = 0;
        // The save sprite is created once and reused. Later calls only reset its position, layer
        // and animation.
        if (GameController.currentSave == null) {
            GameController.currentSave = new Sprite(GameController.fonts[56], 160, 120);
        }
        final Sprite currentSave = GameController.currentSave;
        currentSave.x = 0;
        currentSave.y = 0;
        currentSave.setAnimation(Sprite.SPRITE_FLAG, 1);
        currentSave.setAnimation(0, 1);
        resetInput();
        GraphicsUtil.screenState = 1;
        stopPlayback();
        playTrack(16);
        playMusic(44);
    }

    // A checkpoint snapshot is held, so the flash sequence keeps the player where it is.
    private static boolean isSaveValid() {
        return SaveState.isCaptured();
    }

    public static boolean hasActiveMode() {
        return GameController.currentMode != -1;
    }

    private static void resetState(final boolean b) {
        GraphicsUtil.state = 0;
        GameController.currentMode = -1;
        if (b && GameController.player != null) {
            GameController.player.restart();
        }
        // player is dereferenced here even when b is false, so this needs a non-null player.
        GameController.player.health = GameController.player.props[9];
    }

    // ─── Input ───────────────────────────────────────────────────────────
    private static int mapKeyCode(int keyCode) {
        // Only key code -8 produces a bit. Every other key contributes nothing.
        switch (keyCode) {
            case -8:
                return 65536;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        GameController.bombs |= mapKeyCode(keyCode);
        // A press is added to both the latched and held sets, and a release removes it only from
        // the held set.
        GameController.frameKeys |= GameController.bombs;
        GameController.activeKeys |= GameController.bombs;
    }

    protected final void keyReleased(int keyCode) {
        GameController.jumpPower |= mapKeyCode(keyCode);
        GameController.activeKeys &= ~GameController.jumpPower;
    }

    // A touch on the on-screen button at (270, 167) stands in for key 16416
    public static boolean wasPressed(int keys) {
        // The on-screen button is a 52x52 box at (270, 167). It counts only when the phase is
        // inactive, not in combat, and on screen state 10.
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && isPointerInRect(270, 167, 52, 52) && GameController.gameMode == 10 && (GraphicsUtil.isHeld(0) || GraphicsUtil.isDragged(0))) {
            GameController.frameKeys = 16416;
        }
        return (GameController.frameKeys & keys) != 0;
    }

    public static boolean arePressed(int first, int second) {
        return (GameController.frameKeys & first) != 0 && (GameController.frameKeys & second) != 0;
    }

    public static boolean wasTapped(int keys) {
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && isPointerInRect(270, 167, 52, 52) && GraphicsUtil.isPressed(0) && GameController.gameMode == 10) {
            GameController.activeCommand = 16416;
            GameController.bombs |= 16416;
            GameController.frameKeys |= GameController.bombs;
            GameController.activeKeys |= GameController.bombs;
        }
        return (GameController.activeCommand & keys) != 0;
    }

    public static boolean wasTappedOrPressed(int keys) {
        // Unlike the other touch checks, this does not look at the pointer state, only whether the
        // pointer is inside the box.
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && isPointerInRect(270, 167, 52, 52) && GameController.gameMode == 10) {
            GameController.activeCommand = 16416;
            GameController.frameKeys = 16416;
        }
        return (GameController.activeCommand & keys) != 0 || (GameController.frameKeys & keys) != 0;
    }

    public static boolean wasTouchReleased(int keys) {
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && isTapped(270, 167, 52, 52) && GameController.gameMode == 10 && GameController.gameMode == 10) {
            GameController.inputSnapshot = 16416;
        }
        return (GameController.inputSnapshot & keys) != 0;
    }

	public static boolean isCommandHeld(int mask) {
		// True only when a masked bit is set, the command equals gravity, and fewer than 5 steps
		// have passed.
		if ((activeCommand & mask) != 0 && activeCommand == gravity && commandStep < 5) {
			return true;
		}
		return false;
	}

	public static boolean hasPendingCommand() {
		if (activeCommand != 0) {
			return true;
		}
		return false;
	}

	public static void resetInput() {
		activeKeys = 0;
		frameKeys = 0;
		activeCommand = 0;
		bombs = 0;
		inputSnapshot = 1;
		jumpPower = 1;
		spawnIndex = 0;
	}

	public static void clearInputFlags(int mask) {
		frameKeys &= ~0x4020;
		activeCommand &= ~0x4020;
		bombs &= ~0x4020;
		spawnIndex = 0;
	}

	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		// The superclass always gets the touch. Decoder sees it only in state 13.
		if (gameMode == 13) {
			Extras.touchDown(x, y);
		}
	}

	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		if (gameMode == 13) {
			Extras.touchUp(x, y);
		}
	}

	protected final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		if (gameMode == 13) {
			Extras.touchMove(x, y);
		}
	}

	// Moves the camera toward its target, clamps it to the world bounds and scrolls the background layers.
	private static void updateCamera() {
		if (player == null) {
			return;
		}
		boolean canScrollX = false, canScrollY = false, faceDir = true;
		// A target leaving the player's view bounds is signalled 64 once and then dropped.
		if (Entity.primaryTarget != null && !Entity.overlaps(player.viewBounds, Entity.primaryTarget.bounds)) {
			Entity.primaryTarget.setFlag(64);
			Entity.primaryTarget = null;
		}
		if (Entity.secondaryTarget != null && !Entity.overlaps(player.viewBounds, Entity.secondaryTarget.bounds)) {
			Entity.secondaryTarget.setFlag(64);
			Entity.secondaryTarget = null;
		}
		// An active phase forces view state 3.
		if (isPhaseActive(chapter)) {
			maxChain = 3;
		} else {
			Entity.updateFocus();
		}
		// A shake flips the sign of its offset each frame until animStep runs out. The offset is
		// applied in pixels, shifted into camera units.
		if (animStep > 0) {
			animStep--;
			animPhase = -animPhase;
			animTimer = -animTimer;
		} else {
			animPhase = 0;
			animTimer = 0;
		}
		int camX = 0, camY = 0, savedCamX = minX, savedCamY = minY;
		switch (maxChain) {
			case 0:
				camX = ((Entity) player).posX;
				camY = ((Entity) player).posY - ((Entity) player).posZ;
				switch (player.state) {
					case 4:
					case 27:
					case 30:
					case 64:
					case 72:
					case 84:
					case 85:
					case 86:
					case 87:
					case 88:
						canScrollX = true;
						break;
					case 8:
					case 10:
					case 12:
						// Falls through: these states resync and then scroll like 9, 11 and 13.
						player.syncState();
					case 9:
					case 11:
					case 13:
						canScrollX = !player.grounded;
						canScrollY = true;
						break;
					case 54:
						canScrollX = player.params[13] == 0;
						short currentSwingY_R = -1;
						if (player != null && player.attached != null) {
							currentSwingY_R = player.attached.props[16];
						}
						if (player.animationId == currentSwingY_R) {
							canScrollY = true;
							break;
						}
						faceDir = false;
						break;
					case 59:
						// Sets both the camera and its target to camX - 20480: camX 100000 gives
						// 79520.
						cameraX = minX = camX - 40960 + 20480;
						break;
					case 60:
					case 61:
						// These states leave the camera, the layers and the view rectangles
						// untouched this frame.
						return;
					default:
						if (player.partner != null && player.props[11] == player.partner.props[11] && !player.isDetached() && !player.isBusy() && player.state != 59) {
							if (Entity.distance(((Entity) player).posX, ((Entity) player).posY, ((Entity) player.partner).posX, ((Entity) player.partner).posY) < 213 && (player.partner.isActive() && player.partner.isVisible() || player.partner.isSpawned() && player.partner.isControllable())) {
								// Addition binds tighter than the shift, so this is the midpoint
								// (camX + partnerX) >> 1 of player and partner.
								camX = camX + ((Entity) player.partner).posX >> 1;
								camY = camY + ((Entity) player.partner).posY >> 1;
								canScrollX = true;
							}
						}
				}
				if (canScrollX) {
					minX = camX - 40960;
				} else {
					setCameraTarget(camX, camY, 40960, 30720, player.isFacingRight(), true, false);
				}
				if (canScrollY) {
					minY = camY - 30720;
				} else {
					setCameraTarget(camX, camY, 40960, 30720, player.isFacingRight(), false, true);
				}
				// In state 54 without the matching swing animation, the targets computed above are
				// thrown away and last frame's are kept.
				if (!faceDir) {
					minX = savedCamX;
					minY = savedCamY;
				}
				break;
			case 1:
				Entity.updateCutscene();
				minX = cameraX;
				minY = cameraY;
				break;
			case 2: {
				setCameraTarget(((Entity) player).posX, ((Entity) player).posY, 40960, 30720, false, true, true);
				int anchorX = Math.max(Entity.scrollAnchor.origin[0], Entity.scrollAnchor.params[10]);
				if (Entity.wideScreen) {
					// This parses as ((320 - screenWidth) >> 1) << 8: half the extra width, in
					// fixed point. A 400-wide screen gives -10240, so the anchor moves 10240 to
					// the right.
					anchorX -= 320 - Entity.screenWidth >> 1 << 8;
				}
				Entity.worldBounds[0] = Math.max(anchorX, Entity.worldBounds[0]);
				if (minX < Entity.worldBounds[0]) {
					minX = Entity.worldBounds[0];
				}
				if (cameraX < minX) {
					cameraX = minX;
				}
				break;
			}
			case 3:
				if (currentMode >= 0 && gameMode == 10) {
					return;
				}
				chain += hitCount;
				cameraY = 0;
				cameraX = 0;
				focusX = (cameraX >> 8) + 160;
				focusY = (cameraY >> 8) + 110;
				break;
		}
		int left = Math.max(Entity.worldBounds[0], 0);
		if (Entity.scrollAnchor != null && Entity.scrollAnchor.type == 19) {
			int anchorLeft = Entity.scrollAnchor.attached.bounds[0] + 20480;
			if (Entity.wideScreen) {
				anchorLeft -= 320 - Entity.screenWidth >> 1 << 8;
			}
			left = Math.max(Entity.worldBounds[0], anchorLeft);
			if (((Entity) player).posX < left) {
				((Entity) player).posX = left;
			}
		}
		int right = Entity.worldBounds[2] - 81920;
		int top = Math.max(Entity.worldBounds[1], 0);
		int bottom = Entity.worldBounds[3] - 61440;
		// left is checked first, so when the world is narrower than the 81920-wide view, the
		// camera keeps the left edge.
		if (minX < left) {
			minX = left;
		} else
			if (minX > right) {
				minX = right;
			}
		if (minY < top) {
			minY = top;
		} else
			if (minY > bottom) {
				minY = bottom;
			}

		switch (maxChain) {
			case 0:
				if (player.params[27] != 0) {
					if (cameraX2 < player.params[27]) {
						cameraX2 = player.params[27];
					}
					moveWithInertia();
				} else if (player.heldItem != null || player.cameraCatchUp || !Entity.cameraFollow || canScrollX || player.isHurt() || player.isKnockedDown() || player.isGrabbed() || player.hasStatus(96) || player.hasStatus(97) || player.hasStatus(3) && player.animationId >= 373 && player.animationId <= 378) {
					followTarget();
				} else {
					if (player.isDashing()) {
						moveWithInertia();
					} else {
						int old = minX - cameraX, dx = Math.abs(old), diffY = minY - cameraY, diffYY = Math.abs(diffY);
						int dxx = Math.abs(cameraX2), dy = Math.abs(cameraY2);
						if (player.hasStatus(0)) {
							if (dx <= 1280) {
								cameraX2 = decelerate(cameraX2, old, 768, 0);
								dxx = Math.abs(cameraX2);
								// Inside 1280 units the step stays at least 256 in the direction
								// of the target, as long as the target is still that far away.
								if (dxx < 256 && dx >= 256) {
									cameraX2 = old >= 0 ? 256 : -256;
									dxx = Math.abs(cameraX2);
								}
							} else {
								// Beyond 1280 units the camera covers a fifth of the distance per
								// frame.
								cameraX2 = old / 5;
								dxx = Math.abs(cameraX2);
							}
						} else {
							cameraX2 = accelerate(cameraX2, old, 512, 5120);
							dxx = Math.abs(cameraX2);
						}
						if (player.hasStatus(0)) {
							if (diffYY <= 1280) {
								cameraY2 = decelerate(cameraY2, diffY, 768, 0);
								dy = Math.abs(cameraY2);
								if (dy < 256 && diffYY >= 256) {
									cameraY2 = diffY >= 0 ? 256 : -256;
								}
							} else {
								cameraY2 = diffY / 5;
								dy = Math.abs(cameraY2);
							}
						} else {
							cameraY2 = accelerate(cameraY2, diffY, 512, 5120);
							dy = Math.abs(cameraY2);
						}
						// Once the remaining distance is within one step or 256 units, the camera
						// snaps to its target and stops.
						if (dx > dxx && dx > 256) {
							// Equal signs make the XOR non-negative, so an airborne player only
							// drags the camera in its own direction of motion. Otherwise the
							// camera stops.
							if (player.grounded || (player.velX ^ cameraX2) >= 0) {
								cameraX += cameraX2;
							} else {
								cameraX2 = 0;
							}
						} else {
							cameraX = minX;
							cameraX2 = 0;
						}
						if (diffYY > dy && diffYY > 256) {
							if (player.grounded || (player.velY ^ cameraY2) >= 0) {
								cameraY += cameraY2;
							} else {
								cameraY2 = 0;
							}
						} else {
							cameraY = minY;
							cameraY2 = 0;
						}
					}
				}
				break;
			case 2:
				followTarget();
				break;
			case 1:
				cameraX = minX;
				cameraY = minY;
		}
		// This flag drops both targets and pins the camera to its clamped target with no easing.
		if (debugOptions[2]) {
			Entity.primaryTarget = null;
			Entity.secondaryTarget = null;
			cameraX = minX;
			cameraY = minY;
		}
		cameraX += animPhase << 8;
		cameraY += animTimer << 8;
		// Negative camera coordinates are allowed only once the current phase is done.
		if (!isCurrentPhaseDone()) {
			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraY < 0) {
				cameraY = 0;
			}
		}
		// Adding half a unit before the shift rounds to the nearest step: with shift 8, cameraX
		// 384 becomes (384 + 128) >> 8 = 2.
		int tileX = cameraX + (1 << 8 - 1) >> 8, tileY = cameraY + (1 << 8 - 1) >> 8;
		switch (mapTypes[chapter]) {
			case 0:
				// Layer ids sit at every fourth byte, starting at index 4.
				for (int i4 = 4; i4 < mapLayouts[chapter].length; i4 += 4) {
					Sprite.scrollLayer(mapLayouts[chapter][i4], tileX, tileY);
				}
				break;
			case 2:
				// Auto-scroll advances 24 per frame and wraps by the first layer's width minus
				// 320: a span of 680 turns 690 into 10.
				remainingTicks += 24;
				byte layer = mapLayouts[chapter][4];
				int span = Sprite.layers[layer][5] - 320;
				if (remainingTicks > span) {
					remainingTicks -= span;
				}
				for (int i5 = 4; i5 < mapLayouts[chapter].length; i5 += 4) {
					Sprite.scrollLayer(mapLayouts[chapter][i5], remainingTicks, tileY);
				}
		}
		// scoreBoard is the visible rectangle that moveWithInertia tests the player against.
		// bestScores is that rectangle widened by half a view on every side.
		scoreBoard[0] = cameraX;
		scoreBoard[1] = cameraY;
		scoreBoard[2] = cameraX + 81920;
		scoreBoard[3] = cameraY + 61440;
		bestScores[0] = cameraX - 40960;
		bestScores[1] = cameraY - 30720;
		bestScores[2] = cameraX + 81920 + 40960;
		bestScores[3] = cameraY + 61440 + 30720;
	}

	public static void setViewState(int view) {
		if (maxChain != view) {
			maxChain = view;
		}
	}

	public static void clearShake() {
		animStep = 0;
		animPhase = 0;
		animTimer = 0;
	}

	public static void startShake(int dx, int dy, int frames) {
		// A new shake is ignored while one is still running.
		if (animStep <= 0) {
			animPhase = dx;
			animTimer = dy;
			animStep = frames;
			updateAudio(500);
		}
	}

	private static void setCameraTarget(int px, int py, int initX, int initY, boolean xMinus, boolean setX, boolean setY) {
		int x = initX, y = initY;
		if (Entity.wideScreen) {
			int w = Entity.screenWidth;
			int h = Entity.screenHeight;
			if (setX) {
				// With w = 320 this gives 51200 or 30720, and h = 240 gives 53760, the same
				// offsets as the narrow-screen branch below.
				x = xMinus ? 40960 + (w * 10240 / 320) : 40960 - (w * 10240 / 320);
			}
			if (setY) {
				y = player.state == 27 || player.state == 29 ? (((Sprite) player).frame < player.params[11] || ((Sprite) player).frame > player.params[12] ? 30720 + (h * 23040 / 240) : initY) : 30720 + (h * 23040 / 240);
			}
		} else {
			if (setX) {
				x = xMinus ? 51200 : 30720;
			}
			if (setY) {
				y = 53760;
			}
		}
		if (setX) {
			minX = px - x;
		}
		if (setY) {
			minY = py - y;
		}
	}

	private static int accelerate(int v, int d, int step, int max) {
		// Speed drops to 0 when it points away from the target, then grows by 512 toward it,
		// capped at ±5120.
		if ((v ^ d) < 0) {
			v = 0;
		}
		if (d >= 0) {
			v += 512;
		} else {
			v -= 512;
		}
		if (Math.abs(v) > 5120) {
			v = v >= 0 ? 5120 : -5120;
		}
		return v;
	}

	private static int decelerate(int v, int d, int step, int min) {
		if ((v ^ d) < 0) {
			v = 0;
		}
		if (d >= 0) {
			v -= 768;
		} else {
			v += 768;
		}
		if (Math.abs(v) > 0) {
			v = 0;
		}
		return v;
	}

	private static void followTarget() {
		int dx = minX - cameraX, dy = minY - cameraY;
		if (Entity.wideScreen) {
			if (player.animationId == 285) {
				cameraX2 = dx;
			} else {
				cameraX2 = dx / 3;
			}
			cameraY2 = dy / 3;
		} else {
			cameraX2 = dx / 5;
			cameraY2 = dy / 5;
		}
		int _cameraX2 = Math.abs(dx);
		int _cameraY2 = Math.abs(dy);
		int i = Math.abs(cameraX2);
		// The step is at least minCameraStep but never larger than the distance left, so the
		// camera cannot overshoot.
		if (i < GraphicsUtil.minCameraStep && _cameraX2 != 0) {
			if (_cameraX2 > GraphicsUtil.minCameraStep) {
				_cameraX2 = GraphicsUtil.minCameraStep;
			}
			cameraX2 = dx > 0 ? _cameraX2 : -_cameraX2;
		}
		i = Math.abs(cameraY2);
		if (i < GraphicsUtil.minCameraStep && _cameraY2 != 0) {
			if (_cameraY2 > GraphicsUtil.minCameraStep) {
				_cameraY2 = GraphicsUtil.minCameraStep;
			}
			cameraY2 = dy > 0 ? _cameraY2 : -_cameraY2;
		}
		cameraX += cameraX2;
		cameraY += cameraY2;
		// Catch-up ends once the camera is within 10 units horizontally and 5 vertically of its
		// target.
		if (player.cameraCatchUp && Math.abs(minX - cameraX) <= 10 && Math.abs(minY - cameraY) <= 5) {
			player.cameraCatchUp = false;
		}
	}

	private static void moveWithInertia() {
		int dx = minX - cameraX, dy = minY - cameraY, _cameraX2 = Math.abs(dx), _cameraY2 = Math.abs(dy);
		// Touch input is read here so that the key check below sees this frame's state.
		handleTouchInput();
		// Here cameraX2 and cameraY2 act as unsigned speeds. They slow by 768 while the player is
		// inside the visible rectangle and no key in the mask is held, and otherwise grow by 512
		// up to 5120.
		if (player.params[27] == 0 && player.bounds[0] > scoreBoard[0] && player.bounds[2] < scoreBoard[2] && player.bounds[1] > scoreBoard[1] && player.bounds[3] < scoreBoard[3] && (!wasPressed(16350) || dx == 0 && dy == 0)) {
			cameraX2 = Math.max(cameraX2 - 768, 0);
			cameraY2 = Math.max(cameraY2 - 768, 0);
		} else {
			cameraX2 = Math.min(cameraX2 + 512, 5120);
			cameraY2 = Math.min(cameraY2 + 512, 5120);
		}
		if (_cameraX2 > cameraX2 && _cameraX2 > 256) {
			cameraX += dx > 0 ? cameraX2 : -cameraX2;
		} else {
			cameraX = minX;
		}
		if (_cameraY2 > cameraY2 && _cameraY2 > 256) {
			cameraY += dy > 0 ? cameraY2 : -cameraY2;
		} else {
			cameraY = minY;
		}
	}

	public static void resetVelocity() {
		cameraX2 = cameraY2 = 0;
	}

	private static boolean isTapInZone(int x, int y, int w, int h) {
		if(isPressed(0)) {
			if(touchY >= y && touchY <= y + 50){
				if(touchX >= 215 && touchX <= 265) return true;
			}
		}
		return false;
	}

	public static boolean isTouchHeld(int x, int y, int w, int h) {
		if (isPressed(0) || isHeld(0) || isDragged(0)) {
			if (touchY >= y && touchY <= y + h) {
				if (touchX >= x && touchX <= x + w) {
					return true;
				}
			}
		}
		return false;
	}

	public static void handleTouchInput() {
		if(inCombat) {
			return;
		}
		if(!isPhaseActive(chapter)){
			int dir = getTouchDirection();
			if(0 >= timeoutMark || 0 >= timeoutMark){
				activeCommand = -1;
				frameKeys = -1;
			}
			if(dir != -1) {
				// Pad directions are ignored while the main actor is in state 25.
				if(Entity.player.state != 25) {
					if(isPressed(0)) {
						activeCommand = dir;
					} else {
						frameKeys = dir;
					}
				}
			}
			if(isTouchHeld(270, 167, 52, 52)){
				activeCommand = 16416;
				activeKeys = 16416;
				if(isPressed(0)) {
					activeKeys |= bombs;
				}
			}
			if(isTapped(270, 167, 52, 52)) {
				jumpPower |= 0x4020;
				activeKeys &= ~jumpPower;
			}
			if(isTouchHeld(270, 112, 55, 55)){
				if(buttonMode != 0 && player.attached != null) {
					// Returning here also skips the tap check below.
					return;
				}
				activeCommand = 1;
				if(isPressed(0)) {
					activeCommand = 1;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 1;
				}
			}
			if(isTapped(270, 112, 55, 55)) {
				inputSnapshot = 1;
				return;
			}
		} else if(currentScreen == null) {
			// Each zone sets activeCommand on the press frame and frameKeys while held or dragged.
			if(isTouchHeld(5, 180, 60, 60)){
				if(isPressed(0)) {
					activeCommand = 4112;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 4112;
				}
			}
			if(isTouchHeld(70, 170, 60, 60)){
				if(isPressed(0)) {
					activeCommand = 8256;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 8256;
				}
			}
			if(isTouchHeld(255, 180, 60, 60)) {
				if(isPressed(0)) {
					activeCommand = 1028;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 1028;
				}
			}
			if(isTouchHeld(190, 180, 60, 60)) {
				if(isPressed(0)) {
					activeCommand = 2304;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 2304;
				}
			}
		}
	}

	// Direction mask for a touch around the virtual pad centred at (52, 172); -1 outside the pad or in its dead zone.
	private static int getTouchDirection() {
		if (!isPressed(0) && !isHeld(0) && !isDragged(0)) {
			return -1;
		}
		// The pad is folded into one quadrant: i picks a group of three cache entries (0, 3, 6 or
		// 9), and the offsets are negated or swapped so both end up non-negative.
		int i = 0, kx = touchY - 172, ky = touchX - 52;
		if (ky < 0 && kx < 0) {
			i = 6;
			ky = -ky;
			kx = -kx;
		} else
			if (ky < 0) {
				i = 3;
				ky = -ky;
				int tmp = kx;
				kx = ky;
				ky = tmp;
			} else
				if (kx < 0) {
					i = 9;
					kx = -kx;
					int tmp = kx;
					kx = ky;
					ky = tmp;
				}
		// A touch more than 65 from the centre on either axis, or within 7 on both axes, gives no
		// direction.
		if (ky > 65 || kx > 65) {
			return -1;
		}
		if (ky < 7 && kx < 7) {
			return -1;
		}
		if (ky != 0) {
			// l is the squared ratio kx/ky in 8-bit fixed point: kx=10, ky=60 gives k=42, l=6 and
			// cache[i]; kx=ky gives l=256 and cache[i+1]. When ky is 0 the result is always
			// cache[i+2].
			int k = kx * 256 / ky, l = k * k >> 8;
			if (l <= 27) {
				return cache[i];
			}
			if (l <= 2365) {
				return cache[i + 1];
			}
			return cache[i + 2];
		}
		return cache[i + 2];
	}

	public static boolean isTapped(int x, int y, int w, int h) {
		if(isReleased(0)) {
			if(touchY >= y && touchY <= y + h){
				if(touchX >= x && touchX <= x + w) return true;
			}
		}
		return false;
	}

	public static void addInputFlag(int flag) {
		// Flags gather in bombs and are merged into both key masks on every call.
		bombs |= flag;
		frameKeys |= bombs;
		activeKeys |= bombs;
	}

	public static void setInputState(int state) {
		activeCommand = state;
	}

    /**
     * Nearest-neighbour scaling of a dstWidth x dstHeight image, whose rows lie srcWidth apart in
     * src, into an outWidth x outHeight image in dst. colMap needs outWidth slots, the three row
     * tables need outHeight slots, and dst needs outWidth * outHeight.
     */
    static void scaleInto(int[] src, int[] dst, int srcWidth, int dstWidth, int dstHeight, int outWidth, int outHeight) {
        // A 240x80 source is copied as is. The lookup tables and their size cache stay untouched.
        if (dstWidth == 240 && dstHeight == 80) {
            System.arraycopy(src, 0, dst, 0, dstWidth * dstHeight);
        } else { // scale the image
            if (srcWidth != dstWidth) {
                // Sources wider than 320, with a row stride other than their width, first get a
                // pass at 240x80. outWidth and outHeight are then forced to 240x80, so the general
                // pass below also writes a 240x80 image.
                if (dstWidth > 320) {
                    // Wide sources get a first pass at a fixed 240x80 output
                    for (int i = 0; i < 120; i++) { colMap[i] = (short) (i * dstWidth / 240); }
                    for (int i = 0; i < 40; i++) { collisionMap[i] = (short) (i * dstHeight / 80); lastTimes[i] = collisionMap[i] * srcWidth; dstRowOffsets[i] = i * 240; }

                    menuIndex = dstWidth;
                    menuTop = dstHeight;
                    menuBottom = 240;
                    menuScroll = 80;

                    // pixel scaling operation
                    for (int i = 0; i < 80; i++) {
                        int srcRow = lastTimes[i];
                        int dstRow = dstRowOffsets[i];
                        // The last row has no next row to compare. Otherwise, equal source rows
                        // let one pass fill two output rows, and i skips the second.
                        if (i >= 79 || collisionMap[i] != collisionMap[i + 1]) {
                            for (int col = 0; col < 240; col++) {
                                if (col >= 239 || colMap[col] != colMap[col + 1]) {
                                    dst[col + dstRow] = src[colMap[col] + srcRow];
                                } else {
                                    int pixel = src[colMap[col] + srcRow];
                                    dst[col + 1 + dstRow] = pixel;
                                    dst[col + dstRow] = pixel;
                                    col++;
                                }
                            }
                        } else {
                            // two output rows share one source row
                            int nextDstRow = dstRowOffsets[i + 1];
                            // Columns stop at the source width as well as at 240.
                            for (int x = 0; x < 240 && x < menuIndex; x++) {
                                if (x >= 239 || colMap[x] != colMap[x + 1]) {
                                    int pixel = src[colMap[x] + srcRow];
                                    dst[x + dstRow] = pixel;
                                    dst[x + nextDstRow] = pixel;
                                } else {
                                    int pixel = src[colMap[x] + srcRow];
                                    dst[x + 1 + dstRow] = pixel;
                                    dst[x + dstRow] = pixel;
                                    dst[x + 1 + nextDstRow] = pixel;
                                    dst[x + nextDstRow] = pixel;
                                    x++;
                                }
                            }
                            i++;
                            // Stops once the output row index passes the source height.
                            if (i > menuTop) break;
                        }
                    }
                    outWidth = menuBottom;
                    outHeight = menuScroll;
                }
            }
            // rebuild the lookup tables only when the sizes change
            if (cachedSrcWidth != dstWidth || cachedHeight != dstHeight || cachedDstWidth != outWidth || cachedDstHeight != outHeight) {
                for (int i = 0; i < outWidth; i++) { colMap[i] = (short) (i * dstWidth / outWidth); }
                for (int i = 0; i < outHeight; i++) { collisionMap[i] = (short) (i * dstHeight / outHeight); lastTimes[i] = collisionMap[i] * srcWidth; dstRowOffsets[i] = i * outWidth; }
            }
            cachedSrcWidth = dstWidth;
            cachedHeight = dstHeight;
            cachedDstWidth = outWidth;
            cachedDstHeight = outHeight;
            for (int i = 0; i < outHeight; i++) {
                int srcRow = lastTimes[i];
                int dstRow = dstRowOffsets[i];
                // The i >= outHeight - 1 test keeps collisionMap[i + 1] inside the table on the
                // last row. For example, 40 source rows into 80 give rows 0, 0, 1, 1, so each pair
                // is filled in one pass.
                if (i >= outHeight - 1 || collisionMap[i] != collisionMap[i + 1]) {
                    for (int col = 0; col < outWidth; col++) {
                        // When neighbouring columns read the same source pixel, it is fetched once
                        // and written twice, and col skips the second.
                        if (col >= outWidth - 1 || colMap[col] != colMap[col + 1]) {
                            dst[col + dstRow] = src[colMap[col] + srcRow];
                        } else {
                            int pixel = src[colMap[col] + srcRow];
                            dst[col + 1 + dstRow] = pixel;
                            dst[col + dstRow] = pixel;
                            ++col;
                        }
                    }
                } else {
                    int nextDstRow = dstRowOffsets[i + 1];
                    for (int x = 0; x < outWidth; x++) {
                        if (x >= outWidth - 1 || colMap[x] != colMap[x + 1]) {
                            int pixel = src[colMap[x] + srcRow];
                            dst[x + dstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                        } else {
                            int pixel = src[colMap[x] + srcRow];
                            dst[x + 1 + dstRow] = pixel;
                            dst[x + dstRow] = pixel;
                            dst[x + 1 + nextDstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                            x++;
                        }
                    }
                    ++i;
                }
            }
        }
    }

    private static void drawOverlay() {
        if (debugVisible) {
            TextRenderer font = fonts[1];
            GraphicsUtil.graphics.setColor(0);
            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, 320, 240);
            // cheatFlags needs at least as many slots as cheatNames, and at least 15, since index
            // 14 is read below.
            for (int i = 0; i < debugOptionNames.length; i++) {
                // Rows are 20 pixels apart from y = 10, so the seventh item sits at y = 130.
                int y = i * 20 + 10;
                String text;
                String names = debugOptionNames[i];
                if (debugOptions[i]) {
                    text = names + "->Enable";
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                } else {
                    text = names + "->Disable";
                    GraphicsUtil.graphics.setColor(0xFFFFFFFF);
                }
                font.drawString(GraphicsUtil.graphics, text, 10, y, 6);
                if (i == debugScroll) GraphicsUtil.drawChar('*', 3, y + 2, 6);
            }
            // Bit 0x200 of the clock flips every 512 ms, so the hint blinks.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                GraphicsUtil.graphics.setColor(0xFFFFFFFF);
                GraphicsUtil.drawText("Press '0' to Exit", 160, 220, 3);
            }
        } else {
            // blinking red asterisk while any cheat is on
            if (debugMenuOpen && (System.currentTimeMillis() & 0x200L) != 0L) {
                GraphicsUtil.graphics.setColor(0xFFFF0000);
                GraphicsUtil.drawChar('*', 315, 10, 24);
            }

            // cheat 14 outlines the shapes of entity types 95 and 94
            if (debugOptions[14]) {
                Entity entity = null;
                for (int i = 0; i < Entity.activeCount; i++) {
                    // Type 95 uses params 6 to 13 as four corner points joined into a closed
                    // outline. Type 94 uses bounds 0 to 3 as two opposite corners of a box.
                    if ((entity = Entity.active[i]).type == 95) {
                        int x0 = entity.toScreenX(entity.params[6], false);
                        int y0 = entity.toScreenY(entity.params[7], false);
                        int x1 = entity.toScreenX(entity.params[8], false);
                        int y1 = entity.toScreenY(entity.params[9], false);
                        int x2 = entity.toScreenX(entity.params[10], false);
                        int y2 = entity.toScreenY(entity.params[11], false);
                        int x3 = entity.toScreenX(entity.params[12], false);
                        int y3 = entity.toScreenY(entity.params[13], false);
                        GraphicsUtil.graphics.setColor(0xFFFFFF00);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x0, y0, x1, y1);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x1, y1, x2, y2);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x2, y2, x3, y3);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x3, y3, x0, y0);
                    } else if (entity.type == 94) {
                        int x0 = entity.toScreenX(entity.bounds[0], true);
                        int y0 = entity.toScreenY(entity.bounds[1], true);
                        int x1 = entity.toScreenX(entity.bounds[2], true);
                        int y1 = entity.toScreenY(entity.bounds[3], true);
                        GraphicsUtil.graphics.setColor(0xFFFFFF00);
                        GraphicsUtil.drawRect(GraphicsUtil.graphics, x0, y0, x1 - x0, y1 - y0);
                    }
                }
            }
        }
    }

    // Removes the menu entry with the given id and renumbers the type 42 entities that point at later entries
    private static void removeSpriteType(int spriteType) {
        int found = -1;
        for (int i = 0; i < itemCount2; i++) {
            // The mask drops the hide bit, so hidden entries are found too. Only the first match
            // counts.
            if ((itemFlags[i] & 0xfffffff) == spriteType) { found = i; break; }
        }
        if (found == -1) return;
        disableItem(spriteType, true);
        Entity entry = null;
        for (int i = 0; i < Entity.count; i++) {
            if ((entry = Entity.all[i]).type == 42) {
                if (entry.params[8] == found) {
                    entry.setFlag(0x20000);
                    // A type 42 entity is marked together with the entity right after it in
                    // Entity.all, so a type 42 entity must never be the last one there.
                    Entity.all[i + 1].setFlag(0x20000);
                } else if (entry.params[8] > found) {
                    // Entries after the removed one move up by one, so references to them shift
                    // down to match.
                    entry.params[8]--;
                }
            }
        }
        // Marked entities are swept once, after the loop, so the indices walked above stay put
        // while marking.
        Entity.sweep();
    }

    /**
     * State 0 sets the menu up, 3 saves the selection, 1 reads pointer and keys, 2 draws.
     */
    private void handleState2(int state) {
        if (state == 0) {
            needsRedraw = false;
            setSequence(0, menuSpriteIds, 0x09);
            setPending(-1, -2, false);

            introTimer = 1;
            frameDelay = 0;
            needsRedraw2 = true;
            // Flag 8 is read here, before the next line clears it.
            if ((flags & 8) != 0) chapter = curX;

            flags &= ~(0x20 | 0x10 | 0x08 | 0x02 | 0x01);

            Entity.clearLayer(1);
            runCommands(frameData[1], 1);

            // removeSpriteType leaves menuItems unchanged when the id is not listed, so these
            // removals only act on entries present at this point.
            if (!Extras.isAvailable()) {
                removeSpriteType(63);
                removeSpriteType(66);
            } else if (!Extras.canToggle()) {
                removeSpriteType(66);
            }

            // Skips restarting when channel 0 already plays track 18.
            if ((stage == 3 || stage == 13) && (!Sprite.isPlaying(0) || Sprite.currentSound(0) != 18)) playTrack(18);
            if (SaveState.readSlot(0) == 0 && !debugOptions[1]) disableItem(268, false);

            // step past the entries hidden by the top bit
            cursor = -1;
            // At least one entry must lack the top bit, or this loop never ends. The index wraps
            // to 0 at itemCount, and scrollOffset grows each time the index passes the last
            // visible row.
            do {
                if (++cursor > missCount + visibleCount - 1) missCount++;
                if (cursor == itemCount2) { cursor = 0; missCount = 0; }
            } while ((itemFlags[cursor] & 0x80000000) == 0x80000000);
            // Only scrollOffset keeps what the loop above did. The selection itself comes back
            // from counters[0], which state 3 saved.
            cursor = counters[0];
            flags &= ~(0x08);
        } else if (state == 3) {
            // Saved here and restored into selectedIndex when state 0 runs.
            counters[0] = cursor;
            Entity.clearLayer(1);
            menuTimer = 0;
        }
        if (state == 1) {
            if (fadeActive) {
                fadeActive = false;
                frameDelay = 0;
                introTimer = 1;
                // Both confirmations return before updateTransition runs.
                if (lastKey == 39 && confirmY == 1) { SaveState.savePlayerState(true); SaveState.saveOptions(true); try {Thread.sleep(1000);} catch (Exception e) {} GraphicsUtil.runState = -1; return; }
                if (lastKey == 42 && confirmY == 1) { chapter = 0; SaveState.initStore(); SaveState.loadPlayerState(false); SaveState.saveOptions(true); setMode(18); return; }
            } else {
                if (isTouchHeld(13, 72, 98, 24)) cursor = 0;
                if (isTouchHeld(14, 172, 65, 26)) cursor = 1;
                if ((itemFlags[2] & 0x80000000) != 0x80000000 && isTouchHeld(88, 141, 65, 24)) cursor = 2;
                if (Extras.supportsFirst() && isTouchHeld(166, 84, 63, 51)) cursor = 3;
                if (Extras.canToggle() && isTouchHeld(167, 172, 62, 24)) cursor = 4;
                // Indices follow the menuSpriteIds order 267, 62, 268, 63, 66, 69, 75. Each
                // missing Extras entry shifts 69 and 75 down by one: with supportsFirst only, this
                // rectangle selects 4 instead of 5.
                if (isTouchHeld(168, 13, 136, 24)) cursor = Extras.supportsFirst() && Extras.canToggle() ? 5 : Extras.supportsFirst() ? 4 : 3;
                if (isTouchHeld(240, 191, 65, 25)) cursor = Extras.supportsFirst() && Extras.canToggle() ? 6 : Extras.supportsFirst() ? 5 : 4;

                // 0xc020 is 49184, the same mask isKeyPressed tests below, so a tap also confirms
                // the entry in this frame. Setting feedbackTimer to 3 starts the three-frame flash
                // drawn in state 2.
                if (isTapped(13, 72, 98, 24)) { menuTimer = 3; playMusic(0x21); try {Thread.sleep(500);} catch (Exception e) {} cursor = 0; activeCommand = frameKeys = 0xc020; }
                if (isTapped(14, 172, 65, 26)) { menuTimer = 3; playMusic(0x21); cursor = 1; activeCommand = frameKeys = 0xc020; }
                if ((itemFlags[2] & 0x80000000) != 0x80000000 && isTapped(88, 141, 65, 24)) { menuTimer = 3; playMusic(0x21); cursor = 2; activeCommand = frameKeys = 0xc020; }
                if (Extras.supportsFirst() && isTapped(166, 84, 63, 51)) { menuTimer = 3; playMusic(0x21); cursor = 3; activeCommand = frameKeys = 0xc020; }
                if (Extras.canToggle() && isTapped(167, 172, 62, 24)) { menuTimer = 3; playMusic(0x21); cursor = 4; activeCommand = frameKeys = 0xc020; }
                if (isTapped(168, 13, 136, 24)) { menuTimer = 3; playMusic(0x21); cursor = Extras.supportsFirst() && Extras.canToggle() ? 5 : Extras.supportsFirst() ? 4 : 3; activeCommand = frameKeys = 0xc020; }
                if (isTapped(240, 191, 65, 25)) { menuTimer = 3; playMusic(0x21); cursor = Extras.supportsFirst() && Extras.canToggle() ? 6 : Extras.supportsFirst() ? 5 : 4; activeCommand = frameKeys = 0xc020; }

                if (lastSelected != cursor) {
                    lastSelected = cursor;
                    needsRedraw2 = true;
                }
                Entity.updateLayer(1);
                navigate();
                if (wasTapped(49184)) {
                    if ((itemFlags[cursor] & 0xfffffff) == 99 || (itemFlags[cursor] & 0xfffffff) == 267) {
                        actionKind = 1;
                        scrollTarget = 10;
                        scrollOffset = 1;
                        // Flag 0x2 marks that entry 267 was chosen. State 0 clears it again on
                        // re-entry.
                        if ((itemFlags[cursor] & 0xfffffff) == 267) flags |= 0x2;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 62) {
                        // In trial mode with no progress in the current chapter, starting waits
                        // for the flash in state 2 instead of opening the submenu.
                        if (flagH && SaveState.readSlot(chapter) == 0) {
                            needsRedraw = true;
                        } else {
                            actionKind = 2;
                            openSubmenu(42, 3, false);
                        }
                    } else if ((itemFlags[cursor] & 0xfffffff) == 268) {
                        if (!hasFlaggedEntry(268)) { actionKind = 4; scrollTarget = 19; }
                    } else if ((itemFlags[cursor] & 0xfffffff) == 63) {
                        actionKind = 4; scrollTarget = 13;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 66) {
                        stopPlayback();
                        Extras.toggle();
                    } else if ((itemFlags[cursor] & 0xfffffff) == 69) {
                        actionKind = 4; scrollTarget = 6;
                        counters[1] = 0;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 71) {
                        actionKind = 4; scrollTarget = 11;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 73) {
                        actionKind = 4; scrollTarget = 12;
                    } else if ((itemFlags[cursor] & 0xfffffff) == 75) {
                        actionKind = 2;
                        openSubmenu(39, 3, false);
                    }
                }
            }
            updateTransition(true);
        }
        if (state == 2) {
            if (hasIcon) { needsRedraw2 = true; hasIcon = false; }
            // redrawNeeded is cleared even when menuActive skips the redraw. graphics is set back
            // to the screen before the buffer is copied below.
            if (needsRedraw2 || GraphicsUtil.wasHidden) {
                if (!menuActive) {
                    // redraw the layer into the background buffer
                    GraphicsUtil.graphics = GraphicsUtil.backBuffer;
                    Entity.drawLayer(1);
                    GraphicsUtil.graphics = null;
                    GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                }
                needsRedraw2 = false;
            }
            GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
            // The first match wins, so at most one hover box is drawn. A tapped first button gets
            // a black box, then a red one.
            if (isTouchHeld(13, 72, 98, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            else if (isTapped(13, 72, 98, 24)) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            else if (isTouchHeld(14, 172, 65, 26)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
            else if (isTouchHeld(168, 13, 136, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
            else if (Extras.supportsFirst() && isTouchHeld(166, 84, 63, 51)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
            else if (Extras.canToggle() && isTouchHeld(167, 172, 62, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
            else if ((itemFlags[2] & 0x80000000) != 0x80000000 && isTouchHeld(88, 141, 65, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
            else if (isTouchHeld(240, 191, 65, 25)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }

            // flash the button of the chosen entry
            if ((itemFlags[cursor] & 0xfffffff) == 69 && menuTimer > 0) {
                // By feedbackTimer the flash goes 3 black, 2 red, 1 black. Each branch is gated
                // like the matching hover rectangle.
                if (menuTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
                else if (menuTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
                else if (menuTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
            } else if ((itemFlags[cursor] & 0xfffffff) == 267 || (itemFlags[cursor] & 0xfffffff) == 99 && menuTimer > 0) {
                if (menuTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
                else if (menuTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
                else if (menuTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            } else if ((itemFlags[cursor] & 0xfffffff) == 62 && menuTimer > 0) {
                if (menuTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
                else if (menuTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
                else if (menuTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
            } else if (Extras.supportsFirst() && (itemFlags[cursor] & 0xfffffff) == 63 && menuTimer > 0) {
                if (menuTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
                else if (menuTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
                else if (menuTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
            } else if (Extras.canToggle() && (itemFlags[cursor] & 0xfffffff) == 66 && menuTimer > 0) {
                if (menuTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
                else if (menuTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
                else if (menuTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
            } else if ((itemFlags[2] & 0x80000000) != 0x80000000 && (itemFlags[cursor] & 0xfffffff) == 268 && menuTimer > 0) {
                if (menuTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
                else if (menuTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
                else if (menuTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
            } else if ((itemFlags[cursor] & 0xfffffff) == 75 && menuTimer > 0) {
                if (menuTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
                else if (menuTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
                else if (menuTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
            }

            // This is checked before the decrement. A tap that sets feedbackTimer to 3 draws flash
            // frames 3, 2 and 1, then switches mode on the fourth draw. A key press with the timer
            // at 0 switches on the next draw.
            if (needsRedraw && menuTimer == 0) {
                needsRedraw = false;
                setMode(18);
            }
            // One step per drawn frame, never below 0.
            if (--menuTimer < 0) menuTimer = 0;

            if (!menuActive && Entity.cursor != null && Entity.cursor.type == 1) {
                int frame = 0;
                // Frame 1 while supportsFirst holds and the pointer is over the rectangle at 166,
                // 84, otherwise 4. Any other params[11] draws frame 0.
                if (Entity.cursor.params[11] == 63 || Entity.cursor.params[11] == 66) frame = Extras.supportsFirst() && isTouchHeld(166, 84, 63, 51) ? 1 : 4;
                Entity.cursor.draw(GraphicsUtil.graphics, frame, null);
            }
            // Sprite frame 39 or 40 covers the rectangle at 166, 84 when Extras entries are
            // missing.
            if (!Extras.isAvailable()) {
                TextRenderer t = fonts[55];
                t.drawSprite(GraphicsUtil.graphics, 39, 0, 166, 84, 0, 0, 0);
            } else if (!Extras.canToggle()) {
                TextRenderer t = fonts[55];
                t.drawSprite(GraphicsUtil.graphics, 40, 0, 166, 84, 0, 0, 0);
            }
        }
    }

    /**
     * Menu screen reached from the main phase. subPhase 0 builds the entries, 3 resets the layer,
     * 1 handles input and 2 paints.
     */
    private static void runMainPhase(int subPhase) {
        if (subPhase == 0) {
            setPending(-2, -2, false);
            setSequence(1, itemIds, 9);
            Entity.clearLayer(1);
            runCommands(frameData[3], 1);

            // Entry 90 is removed only while optionHidden is set and gameOver is clear.
            if (flagH && !gameOver)
                disableItem(90, false);

            // Flag bit 0 selects the reduced layout: entry 46 goes, 90 becomes 71, and 71 and 73
            // are dropped. This matches the item count of 5 set in subPhase 1.
            if ((flags & 1) != 0) {
                chestOpened = false;

                disableItem(46, false);
                replaceItem(90, 71);
                disableItem(71, true);
                disableItem(73, true);
            }


            introTimer = 1;
            frameDelay = 0;
            needsRedraw2 = true;
        }

        if (subPhase == 3)
            Entity.clearLayer(1);

        if (subPhase == 1) {
            int layoutCount;
            if ((flags & 1) != 0) {
                layoutCount = 5;
            } else {
                layoutCount = 7;
            }


            // itemFlags is indexed up to itemCount - 1, so it must hold at least 5 or 7 entries to
            // match the layout.
            for (int i = 0; i < layoutCount; i++) {
                if (i < 3) {

                    // The three toggle rows are stacked 47 pixels apart: y = 95, 142, 189.
                    if (isTouchHeld(93, 95 + i * 47, 41, 24)) {
                        cursor = i;
                    }

                    if (isTapped(93, 95 + i * 47, 41, 24)) {
                        cursor = i;


                        if (i == 0) {

                            stopPlayback();

                            flagE2 = !flagE2;

                            // The track follows flag bit 0, the same split the back action uses
                            // for mode 7 or 5.
                            if ((flags & 1) != 0) {
                                playTrack(15);
                            } else {
                                playTrack(18);
                            }


                        } else if (i == 1) {
                            flagD2 = !flagD2;


                            // Playback stops only when sound is switched on by this tap. The click
                            // sound plays either way.
                            if (flagD2)
                                stopPlayback();
                            playMusic(33);


                        } else if (i == 2) {
                            playMusic(33);
                            isReady = !isReady;

                            if (isReady)
                                updateAudio(300);

                            // Only the third toggle saves settings here.
                            SaveState.saveOptions(true);


                        }
                        // After a toggle, the fade, key handling and updateTransition are skipped
                        // for this frame.
                        return;
                    }
                } else {
                    if (i == 3 || i == 4) {

                        // Integer.MIN_VALUE and 0x80000000 are the same bit pattern. Both forms
                        // test that the entry's disabled bit is clear.
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(168, 16 + (i - 3) * 47, 135, 24))
                            cursor = i;
                        if ((itemFlags[i] & 0x80000000) != 0x80000000 && isTapped(168, 16 + (i - 3) * 47, 135, 24)) {
                            cursor = i;

                            activeCommand = 49184;


                        }

                    } else if (i == 5) {
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(242, 113, 62, 24))
                            cursor = i;
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTapped(242, 113, 62, 24)) {
                            cursor = i;

                            activeCommand = 49184;

                        }

                    } else if (i == 6) {

                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(224, 165, 81, 24))
                            cursor = i;
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTapped(224, 165, 81, 24)) {
                            cursor = i;

                            activeCommand = 49184;

                        }


                    }
                }
            }


            if (fadeActive) {
                fadeActive = false;
                frameDelay = 0;
                introTimer = 1;

                // Answer 1 in dialog 93 wipes progress back to level 1, saves settings and
                // progress, then reopens option 94 with the cursor on the first entry.
                if (lastKey == 93 && confirmY == 1) {

                    gameOver = false;
                    isReady = false;
                    SaveState.clearStore();

                    SaveState.checkpointIndex = 1;
                    soundEnabled = true;
                    SaveState.saveOptions(true);
                    SaveState.loadPlayerState(true);
                    disableItem(90, false);
                    cursor = 0;
                    openOption(94, false);
                    menuActive = true;
                } else if ((lastKey == 46) && confirmY != 3) {
                    SaveState.lastValue = confirmY;

                    SaveState.savePlayerState(true);
                    setMode(17);
                }


            } else {

                // limitedUpdate is true only for this one layer update.
                Entity.suppressOutput = true;
                Entity.updateLayer(1);
                Entity.suppressOutput = false;

                if (wasTapped(49184) || wasTapped(4112) || wasTapped(8256)) {

                    // Entry 46 reacts to any of the three keys. The other entries react only to
                    // the first.
                    if ((itemFlags[cursor] & 0xFFFFFFF) == 46) {


                        playMusic(33);
                        actionKind = 2;

                        openSlots(menuLayout, 46, true);
                    }

                    if (wasTapped(49184)) {
                        if ((itemFlags[cursor] & 0xFFFFFFF) == 90) {


                            playMusic(33);
                            actionKind = 2;

                            openSubmenu(93, 3, true);
                        } else if ((itemFlags[cursor] & 0xFFFFFFF) == 73) {


                            playMusic(33);
                            actionKind = 4;
                            scrollTarget = 12;
                        } else if ((itemFlags[cursor] & 0xFFFFFFF) == 71) {

                            playMusic(33);
                            actionKind = 4;
                            scrollTarget = 11;
                        }
                    }

                    needsRedraw2 = true;
                } else if (wasTapped(65536) || isTapped(268, 217, 52, 23)) {

                    playMusic(33);
                    if ((flags & 1) != 0) {
                        setMode(7);
                    } else {
                        setMode(5);
                    }


                }
            }

            updateTransition(true);
        }

        if (subPhase == 2) {
            // The layer is painted only when neither the menu nor the chest view is up.
            if (!menuActive) {
                if (!chestOpened) {
                    Entity.drawLayer(1);
                    drawMenu(fonts[1]);
                }

            }
        }
    }

    /**
     * Start menu. subPhase 0 builds the list and restores the cursor, 3 saves the cursor, 1
     * handles taps, keys and dialog answers, and 2 paints with a three-step outline flash.
     */
    private void runStartPhase(int subPhase) {

        if (subPhase == 0) {
            ready = false;

            resetState(false);

            setSequence(2, enemyIds, 9);
            Entity.clearLayer(1);
            runCommands(frameData[2], 1);


            // The property is kept in lastText for every later check. "0" removes entry 105 and
            // shifts every later entry down one index. A missing property keeps 105 in the list
            // but leaves its tap area inactive, so the cursor starts at 1.
            if ((lastText = GraphicsUtil.midlet.getAppProperty("URL-SUPPORT")) != null && (lastText.compareTo("0") == 0)) {
                removeSpriteType(105);
            } else {
                cursor = 1;
            }

            // Entry 269 is dropped while nothing is unlocked, which also clears the feedback
            // branch for it in the paint step.
            if (SaveState.restoreCount == 0) {
                disableItem(269, false);
            }


            setPending(-1, -2, false);


            if (stage != 6) {

                // cachedKey records the track on channel 0, with track 16 stored as -1. This is
                // skipped on stage 6.
                if (Sprite.isPlaying(0)) {
                    if ((cachedKey = Sprite.currentSound(0)) == 16) {
                        cachedKey = -1;
                    }
                }
            }

            if (Sprite.isPlaying(0)) {
                // Playback stops only while lastAngle is within 0..18.
                if (lastAngle >= 0 && lastAngle <= 18) {
                    stopPlayback();
                }
            }


            resetInput();


            introTimer = 1;
            frameDelay = 0;
            needsRedraw2 = true;
            // A saved cursor of 0 is never restored, so index 0 falls back to the default chosen
            // above.
            if (counters[2] != 0) {
                cursor = counters[2];
            }


        }


        if (subPhase == 3) {
            menuTimer = 0;
            drawing = false;

            Entity.clearLayer(1);

            if (Entity.currentScene != null) {
                runCommands(frameData[Entity.currentScene.params[14]], 1);
            }

            // Leaving for mode 10 clears the saved cursor, so the next entry starts at the default
            // instead.
            if (mode == 10) {
                counters[2] = 0;
            } else {
                counters[2] = cursor;
            }
        }

        if (subPhase == 1) {

            // The area for entry 105 responds only when the property exists and is not "0".
            if ((lastText != null && lastText.compareTo("0") != 0) && isTouchHeld(16, 91, 133, 26))
                cursor = 0;
            if ((lastText != null && lastText.compareTo("0") != 0) && isTapped(16, 91, 133, 26)) {
                menuTimer = 3;
                playMusic(33);

                cursor = 0;

                // A tap sets the same command value the key check in the else branch looks for.
                // Taps and key presses then share one selection path.
                activeCommand = 49184;

            }
            if (isTouchHeld(16, 168, 78, 24)) {
                // Cursor indexes follow the list order left by subPhase 0: with entry 105 removed
                // each area maps one index lower. Example: this area is index 0 when the property
                // is "0", otherwise 1.
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 0;

                } else {
                    cursor = 1;
                }
            }
            if (isTapped(16, 168, 78, 24)) {
                menuTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }

                activeCommand = 49184;

            }
            // The area for entry 2 responds only while its disabled bit is clear.
            if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(169, 61, 133, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 1;
                } else {
                    cursor = 2;
                }
            }
            if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && isTapped(169, 61, 133, 24)) {
                menuTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 1;
                } else {
                    cursor = 2;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(169, 13, 80, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 2;
                } else {
                    cursor = 3;
                }
            }
            if (isTapped(169, 13, 80, 24)) {
                menuTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 2;
                } else {
                    cursor = 3;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(169, 119, 94, 23)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 3;
                } else {
                    cursor = 4;
                }
            }
            if (isTapped(169, 119, 94, 23)) {
                menuTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 3;
                } else {
                    cursor = 4;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(169, 153, 95, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 4;
                } else {
                    cursor = 5;
                }
            }
            if (isTapped(169, 153, 95, 24)) {
                menuTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 4;
                } else {
                    cursor = 5;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(237, 189, 66, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 5;
                } else {
                    cursor = 6;
                }
            }
            if (isTapped(237, 189, 66, 24)) {
                menuTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 5;
                } else {
                    cursor = 6;
                }

                activeCommand = 49184;

            }


            if (fadeActive) {
                fadeActive = false;
                frameDelay = 0;
                introTimer = 1;


                // The dialog ids tested here match those passed to openSubmenu below (103, 102,
                // 39). confirmY is the row chosen in that dialog.
                if (lastKey == 103 && confirmY == 1) {

                    SaveState.saveOptions(true);
                    scrollOffset = 2;
                    scrollTarget = 5;
                    setMode(3);

                    return;
                }
                if (lastKey == 102 && confirmY == 1) {

                    resetAll();

                    return;
                }
                if (lastKey == 39 && confirmY == 1) {

                    SaveState.savePlayerState(true);
                    SaveState.saveOptions(true);

                    try {
                        // Blocks the calling thread for one second after both saves, before
                        // runState is set to -1.
                        Thread.sleep(1000 * 1);
                    } catch (Exception ignored) {

                    }
                    GraphicsUtil.runState = -1;
                    return;

                }


            } else {


                Entity.updateLayer(1);

                navigate();


                if (wasTapped(49184)) {


                    if ((itemFlags[cursor] & 0xFFFFFFF) == 100) {
                        actionKind = 4;
                        scrollTarget = 10;

                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 101) {

                        actionKind = 2;

                        openSubmenu(102, 3, false);
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 70) {

                        actionKind = 4;
                        scrollTarget = 6;


                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 71) {


                        actionKind = 4;
                        scrollTarget = 11;


                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 60) {

                        actionKind = 2;

                        openSubmenu(103, 3, false);
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 105) {


                        // Pauses the game before handing the URL to the platform.
                        GraphicsUtil.pauseGame();
                        try {
                            String supportURL;
                            // linkOpened is set and settings saved even when the property is
                            // missing. An exception from the request skips both.
                            if ((supportURL = ((MIDlet) GloftTASM.instance).getAppProperty("URL-SUPPORT")) != null)
                                GraphicsUtil.midlet.platformRequest(supportURL);
                            linkOpened = true;
                            SaveState.saveOptions(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 333) {

                        actionKind = 2;

                        openSubmenu(39, 3, false);
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 269) {
                        // Entry 269 does not switch mode here. The paint step does it once the
                        // flash ends.
                        ready = true;
                    }
                }


                updateTransition(true);

            }

        }

        if (subPhase == 2) {
            // Paints only while mode is -1. Any other mode value skips drawing and leaves
            // needsRedraw2 unchanged.
            if (mode != -1) {
                return;
            }

            if (!menuActive) {
                // The layer is painted into the offscreen graphics clipped to 320x240. graphics is
                // then pointed back at the screen with a full-screen clip, so every draw below
                // goes to the screen.
                Graphics gfx = GraphicsUtil.backBuffer;
                GraphicsUtil.graphics = gfx;
                GraphicsUtil.setClip(gfx, 0, 0, 320, 240, true);

                Entity.drawLayer(1);

                GraphicsUtil.graphics = null;
                GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, true);
            }

            // Cleared on every paint that gets past the mode check, whether or not the menu is
            // active.
            needsRedraw2 = false;
            GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);

            if (!menuActive) {

                // Frame 41 is drawn only when the property is "0".
                if (lastText != null && lastText.compareTo("0") == 0) {
                    fonts[55].drawSprite(GraphicsUtil.graphics, 41, 0, 16, 87, 0, 0, 0);
                }


                if ((lastText != null && lastText.compareTo("0") != 0) && isTouchHeld(16, 91, 133, 26)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);

                } else if ((lastText == null || lastText.compareTo("0") == 0) || (itemFlags[cursor] & 0xFFFFFFF) != 105 || menuTimer <= 0) {
                } else if (menuTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                } else if (menuTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                } else if (menuTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                }

                if (isTouchHeld(16, 168, 78, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 100 || menuTimer <= 0) {
                } else if (menuTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if (menuTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if (menuTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                }


                if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(169, 61, 133, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                } else if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && ((itemFlags[cursor] & 0xFFFFFFF) == 269 && menuTimer > 0)) {
                    if (menuTimer == 3) {
                        GraphicsUtil.graphics.setColor(0);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    } else if (menuTimer == 2) {
                        GraphicsUtil.graphics.setColor(0xFFFF0000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    } else if (menuTimer == 1) {
                        GraphicsUtil.graphics.setColor(0);

                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    }
                }
                if (isTouchHeld(169, 13, 80, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 101 || menuTimer <= 0) {
                } else if (menuTimer == 3) {

                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if (menuTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if (menuTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                }

                if (isTouchHeld(169, 119, 94, 23)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 70 || menuTimer <= 0) {
                } else if (menuTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if (menuTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if (menuTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                }


                if (isTouchHeld(169, 153, 95, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 60 || menuTimer <= 0) {
                } else if (menuTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if (menuTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if (menuTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                }


                if (isTouchHeld(237, 189, 66, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 333 || menuTimer <= 0) {

                } else if (menuTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if (menuTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if (menuTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                }

                // ready is checked before the decrement, so the mode change waits for the outline
                // flash to finish. Example: a tap sets 3, paints draw black, red, black (3, 2, 1),
                // and the fourth paint sees 0 and calls setMode(20).
                if (ready && menuTimer == 0) {
                    setMode(20);
                    ready = false;
                }
                // Counts the outline flash down one step per paint. The clamp below keeps it at 0
                // when idle.
                menuTimer--;

                if (menuTimer < 0) {
                    menuTimer = 0;
                }


                Entity.cursor.draw(GraphicsUtil.graphics, 0, null);
            }

        }
    }

    /** 滚动文本界面的阶段处理函数 */
    private static void runScreenPhase(int _phase) {
        int musicTrack;
        if (_phase == 0) {
            if (stage == 21) {
                musicTrack = 5;
            } else {
                musicTrack = -2;
            }
            setPending(musicTrack, -1, false);
            messageText = getText(147);
            String mVersion = GraphicsUtil.midlet.getAppProperty("MIDlet-Version");
            StringBuffer replacement = new StringBuffer();
            int fromIndex = messageText.indexOf('%');
            if (fromIndex >= 0) {
                int i = fromIndex;
                int p = 0;
                do {
                    fromIndex = messageText.indexOf('%', fromIndex);
                    if (fromIndex >= 0 && fromIndex != messageText.length() - 1) {
                        if (messageText.charAt(fromIndex + 1) == 's') {
                            int d = -1;
                            if (fromIndex + 2 < messageText.length())  d = messageText.charAt(fromIndex + 2) - '0';
                            if (d >= 0 && d <= 9)  {//格式化替换
                                replacement.append(messageText.substring(p, fromIndex));
                                // "%s" followed by a digit d becomes entry d of an array that
                                // holds only the MIDlet-Version value. For example, "v%s0" with
                                // version 1.2 gives "v1.2".
                                replacement.append((new String[]{mVersion}) [d]);
                                p = i = fromIndex + 3;
                                fromIndex = i;
                                continue;
                            }
                            // A "%s" with no digit after it is kept as is, and the scan goes on.
                            fromIndex++;
                            continue;
                        }
                        fromIndex++;
                        continue;
                    }
                    // The scan ends when no '%' is left or a '%' is the last character; the rest
                    // from p is then copied. Text without any '%' is not rebuilt.
                    replacement.append(messageText.substring(p));
                    fromIndex = -1;
                } while (fromIndex >= 0);
                messageText = replacement.toString();
            }
            chunk = fonts[1].wrapText(messageText, screenWidth - 182, false);

            scrollMin = screenHeight;
            introTimer = 0;
            playTrack(18);
        }
        if (_phase == 1) {
            if (!Sprite.isPlaying(0)) {
                playTrack(18);
            }

            int speed = 5;
            int num = fonts[1].lineHeight() * chunk[0];
            // Scrolling stops once the whole text has passed above the screen plus a margin. With
            // getWidth() 16, chunk[0] 20 and screenHeight 240: -320 - 360 - 300 = -980.
            int limitY = -num - screenHeight * 3 / 2 - 300;
            if (wasTapped(65536) || isTapped(268, 217, 52, 23)) {
                if (stage == 21) {
                    // In gameMode 21, skip is ignored once the scroll has ended and Decoder is
                    // complete. Before that, skip jumps to the end, or leaves through mode 3 if
                    // Decoder is not complete.
                    if (introTimer != 1 || !Extras.isComplete()) {
                        playMusic(33);
                        if (Extras.isComplete()) {
                            scrollMin = limitY;
                            setPending(-1, -1, false);
                        } else {

                            scrollOffset = 2;
                            scrollTarget = 5;
                            setMode(3);
                        }
                    }
                } else {
                    playMusic(33);
                    setMode(6);
                }
            } else if (introTimer == 1 && (wasTapped(16416) || isPressed(0)) && stage == 21) {
                playMusic(33);
                if (Extras.isComplete()) {
                    setMode(13);
                } else {
                    scrollOffset = 2;
                    scrollTarget = 5;
                    setMode(3);
                }
            } else if (!wasTapped(2304) && !wasPressed(2304) && !isTouchHeld(215, 190, 50, 50)) {
                if (wasPressed(1028) || wasTapped(1028) || isTouchHeld(215, 0, 50, 50)) {
                    if (wasTapped(1028)) {
                        playMusic(32);
                    }
                    speed = 2;
                }
            } else {
                if (wasTapped(2304)) {
                    playMusic(32);
                }
                speed = 10;
            }

            if (isTapInZone(215, 190, 50, 50)) {
                playMusic(32);
            } else if (isTapInZone(215, 0, 50, 50)) {
                playMusic(32);
            }
            // energyCap is the text's y position and moves up by speed each frame: 5 normally, 10
            // while 2304 is held, 2 while 1028 is held. At the end the text restarts from the
            // bottom, except in gameMode 21, where it stops and waits for input.
            if (scrollMin > limitY) {
                scrollMin -= speed;
            } else if (stage != 21) {
                scrollMin = screenHeight;
            } else {
                introTimer = 1;
            }
        }
        if (_phase == 2) {
            graphics.setColor(0);
            drawBox(graphics, 0, 0, screenWidth, screenHeight);
            fonts[55].drawSprite(graphics, 0x21, 0, 160, 120, 0, 0, 0);
            fonts[1].setStyle(5);
            if (introTimer != 1 || stage != 21) {
                fonts[1].drawString(graphics, getText(73) , 12, 80, 6);
            }
            // The text is clipped to the right-hand panel, and the clip goes back to the full
            // 320x240 after.
            setClip(graphics, 150, 25, 170, 185, true);
            fonts[1].setStyle(0);
            fonts[1].drawWrapped(graphics, messageText, chunk, (screenWidth >> 1) + 77, scrollMin, 0, 999, 17, -1, false);
            setClip(graphics, 0, 0, 320, 240, true);
            fillGradient(0, screenHeight >> 1, screenWidth, screenHeight >> 1, -16777216, 0, 16);
            if (stage == 21 && introTimer == 1) {
                setPending(-1, -1, false);
                if (Extras.isComplete()) {
                    String hint = getText(322);
                    fonts[1].setStyle(5);
                    short[] hintChunk = fonts[1].wrapText(hint, screenWidth - 182, false);
                    fonts[1].drawWrapped(graphics, hint, hintChunk, (screenWidth >> 1) + 77, 120, 0, 999, 3, -1, false);
                }

                // 闪烁提示文字
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    fonts[1].setStyle(0);
                    String prompt = getText(38);
                    short[] promptChunk = fonts[1].wrapText(prompt, 160, false);
                    fonts[1].drawWrapped(graphics, prompt, promptChunk, 237, 183, 0, 100, 17, -1, false);
                }
            } else {
                int baseX = 240;
                // 按钮按下时的偏移，0 或 2
                int pressOffset = 0;
                // Bit 8 toggles every 256 ms, which bobs the arrow buttons by 2 px.
                if ((System.currentTimeMillis() & 0x100L) != 0L) {
                    pressOffset = 2;
                }
                if (gameMode == 7) {
                    baseX += 95;
                }
                if (isTouchHeld(215, 0, 50, 50)) {
                    fonts[55].drawSprite(graphics, 37, 0, baseX, 19 - pressOffset, 0,0,0);
                } else {
                    fonts[55].drawSprite(graphics, 35, 0, baseX, 19 - pressOffset, 0,0,0);
                }
                if (isTouchHeld(215, 190, 50, 50)) {
                    fonts[55].drawSprite(graphics, 38, 0, baseX, pressOffset + 213,0,0,0);
                } else {
                    fonts[55].drawSprite(graphics, 36, 0, baseX, pressOffset + 213,0,0,0);
                }
            }
        }
    }

    /** 菜单阶段初始化与处理函数 */
    private void runMenuPhase(int phase) {
        if (phase == 0) {
            setSequence(2, bossIds, 9);
            Entity.clearLayer(1);
            runCommands(frameData[7], 1);

            if (!SaveState.isCaptured()) {
                disableItem(0xE5, false);
            }

            setPending(-1, -2, false);
            introTimer = 1;
            frameDelay = 0;
            cursor = -1;
            //选择第一个可用选项
            do {
                ++cursor;

                if (cursor > missCount + visibleCount - 1) {
                    ++missCount;
                }

                if (cursor == itemCount2) {
                    cursor = 0;
                    missCount = 0;
                }
            } while((itemFlags[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            stopPlayback();
            playTrack(17);
            needsRedraw2 = true;
        }
        if (phase == 3) {
            drawing = false;
            Entity.clearLayer(1);
        }

        if (phase == 1) {
            active = true;
            buttonMode = 0;
            if (isTouchHeld(15, 96, 137, 54) && (itemFlags[0] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 0;
            }

            // A tap also sets pendingKey to 49184, the same mask tested as confirm below.
            if (isTapped(15, 96, 137, 54) && (itemFlags[0] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 0;
                activeCommand = 49184;
            }

            if (isTouchHeld(172, 16, 129, 25) && (itemFlags[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 1;
            }

            if (isTapped(172, 16, 129, 25) && (itemFlags[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 1;
                activeCommand = 49184;
            }

            if (isTouchHeld(172, 121, 129, 25) && (itemFlags[2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 2;
            }

            if (isTapped(172, 121, 129, 25) && (itemFlags[2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 2;
                activeCommand = 49184;
            }

            if (fadeActive) {
                fadeActive = false;
                frameDelay = 0;
                introTimer = 1;
                // This handles the answer to the submenu opened with 41 below.
                if (lastKey == 41 && confirmY == 1) {
                    // The low 28 bits hold the item id; the upper bits are flags.
                    if ((itemFlags[cursor] & 268435455) == 101) {
                        resetAll();
                        return;
                    }

                    if ((itemFlags[cursor] & 268435455) == 60) {
                        scrollOffset = 2;
                        scrollTarget = 5;
                        setMode(3);
                    }
                    return;
                }
            } else {
                Entity.updateLayer(1);
                navigate();
                if (wasTapped(49184)) {
                    playMusic(33);
                    if ((itemFlags[cursor] & 0xFFFFFFF) == 0xE5) {
                        actionKind = 4;
                        setMode(10);
                        SaveState.restoreState();
                    } else {
                        openSubmenu(41, 3, false);
                        actionKind = 2;
                    }
                }
                updateTransition(true);
            }
        }

        if (phase == 2) {
            // Draws only while mode is -1.
            if (mode != -1) {
                return;
            }

            graphics = backBuffer;
            setClip(graphics, 0, 0, screenWidth, screenHeight, true);
            Entity.drawLayer(1);
            graphics = null;
            graphics = screenGraphics;
            setClip(graphics, 0, 0, screenWidth, screenHeight, true);
            needsRedraw2 = false;
            graphics.drawImage(bufferImage, 0, 0, 0);
            if (!menuActive) {
                if ((itemFlags[0] & Integer.MIN_VALUE) != Integer.MIN_VALUE && isTouchHeld(15, 96, 137, 54)) {
                    graphics.setColor(-65536);
                    drawBox(graphics, 15, 96, 137, 54);
                }

                if (isTouchHeld(172, 16, 129, 25)) {
                    graphics.setColor(-65536);
                    drawBox(graphics, 172, 16, 129, 25);
                }

                if (isTouchHeld(172, 121, 129, 25)) {
                    graphics.setColor(-65536);
                    drawBox(graphics, 172, 121, 129, 25);
                }

                Entity.cursor.draw(graphics, 0, null);
            }
        }
    }

    private static int getScore() {
        int secs = SaveState.checkpointIndex / 1000;
        int score;
        if (isPhaseActive(animState[9])) {
            // coins<<3 plus coins<<1 equals coins*10. For example, 5 coins, 2 kills and 1 death
            // give 50 + 2000 - 1000 = 1050.
            score = (SaveState.comboCount << 3) + (SaveState.comboCount << 1) + SaveState.enemiesDefeated * 1000 - SaveState.restoreCount * 1000;
        } else {
            score = (SaveState.comboCount << 3) + (SaveState.comboCount << 1) + SaveState.enemiesDefeated * 1000 + SaveState.timeElapsed * 100 + SaveState.hitsTaken - SaveState.restoreCount * 1000;
            // Each full minute past this chapter's priceTable limit costs 1000. A limit of 3 with
            // 5:40 elapsed costs 2000.
            if (secs / 60 > priceTable[animState[9]]) {
                score -= (secs / 60 - priceTable[animState[9]]) * 1000;
            }
        }

        // The score is clamped so it is never negative.
        if (score > 0) {
            return score;
        } else {
            return 0;
        }
    }

    private static String getTimeText() {
        int secs = SaveState.checkpointIndex / 1000;
        int mins = secs / 60;
        int rem = secs % 60;
        // 125000 ms gives "2:05".
        if (rem < 10)   return mins + ":0" + rem;
        else  return mins + ":" + rem;
    }

    private static int getStarCount() {
        int score = getScore();
        int stars = 0;
        while (stars < 3) {
            // The first threshold counts as missed whenever the player died or has fewer than 3
            // kills, whatever the score.
            if ((stars == 0 && (SaveState.restoreCount > 0 || SaveState.enemiesDefeated < 3))
                    || score < priceGrid[animState[9]][stars]) {
                ++stars;
            } else {
                break;
            }
        }

        // The result is 2..5: 2 when the first threshold of this chapter's priceGrid row is met, 5
        // when all three are missed. Lower is better, and the value also serves as the badge
        // frame.
        return stars + 2;
    }

    private static boolean animateStats() {
        // Each call draws one row, 11 px below the previous one, starting at y 149.
        int ix = 149 + animState[8] * 11;
        String val = null;
        int code = dialogCodes[animState[8]] & 268435455;

        switch (code) {
            case 261:
                val = formatNumber(SaveState.timeElapsed, dx);
                break;
            case 262:
                val = formatNumber(SaveState.restoreCount, dx);
                break;
            case 263:
                // This row shows coins plus the score in thousands.
                val = formatNumber(SaveState.comboCount + animState[10] / 1000, dx);
                break;
            case 264:
                val = getTimeText();
                break;
            case 265:
                val = formatNumber(getScore(), dx);
                break;
            case 295:
                val = formatNumber(SaveState.hitsTaken, dx);
        }

        animState[7] = 0;
        ++animState[8];
        // animState[8] has already moved on, so the -1 reads the row being drawn. Bit 29 selects
        // frame 4 instead of 1.
        if ((dialogCodes[animState[8] - 1] & 536870912) != 0) {
            fonts[1].setStyle(4);
        } else {
            fonts[1].setStyle(1);
        }
        fonts[1].drawString(graphics, getText(code), 41, ix, 20);
        fonts[1].drawString(graphics, val, 201, ix, 24);
        // The row is also drawn into backBuffer so it is kept there.
        fonts[1].drawString(backBuffer, getText(code), 41, ix, 20);
        fonts[1].drawString(backBuffer, val, 201, ix, 24);
        fonts[1].setStyle(0);
        // Returns true once every dialogCodes row has been drawn.
        return animState[8] >= dialogCodes.length;
    }

    /** 游戏结算面板*/
    private static void runGamePhase(int phase) {
        int stars;
        if (phase == 0) {
            if (gameOver2) {
                gameOver2 = false;
            }

            setPending(-2, -1, false);
            releaseResources();
            introTimer = 1;
            frameDelay = 0;
            animStep2 = 0;
            animState = new int[11];
            animState[4] = 10;
            animState[5] = 0;
            animState[0] = 0;
            animState[1] = 0;
            // Keeps the chapter just finished. chapter itself is advanced below, so the star
            // rating, the best record and the stats table must read this slot, not chapter.
            animState[9] = chapter;
            animState[10] = getScore();
            // totalStars grows by one for each full 1000 points.
            SaveState.totalScore += animState[10] / 1000;
            cacheIndex = 0;
            stopPlayback();
            playTrack(15);

            // Flag 8 keeps the chapter unchanged. Past the last chapter it stays at 9 and flag 16
            // is set. Flag 32 and gameOver are set once if hasUnlock is 1, and lives are refilled
            // to 8 if none are left.
            if ((flags & 8) == 0) {
                ++chapter;
                if (chapter >= 10) {
                    chapter = 9;
                    flags |= 16;
                    if (!gameOver && SaveState.lastValue == 1) {
                        flags |= 32;
                        gameOver = true;
                    }

                    if (SaveState.bonusPoints == 0) {
                        SaveState.bonusPoints = 8;
                    }
                }
            }

            stars = getStarCount();
            int best = SaveState.readSlot(animState[9]);
            // 0 means no record yet; otherwise only a lower rating replaces the stored one.
            if (best == 0 || best > stars) {
                SaveState.writeSlot(animState[9], stars);
            }

            SaveState.savePlayerState(true);
            SaveState.saveOptions(true);
            // 240*320 = 76800 pixels, a full copy of frameImage used for the thumbnail below.
            colOffsets = new int[76800];
            bufferImage.getRGB(colOffsets, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
            if (fonts[55] == null) {
                openPack("/4");
                fonts[55] = loadSpriteSimple(55, 1, false, false);
                closePack();
            }

            fonts[55].drawSprite(backBuffer, 1, 0, 160, 120, 0, 0, 0);
            fonts[1].drawString(backBuffer, getText(320), 37, 77, 6);
            needsRedraw2 = true;
        }

        if (phase == 3) {
            SaveState.savePlayerState(true);
            drawing = false;
            animState = null;
            colOffsets = null;
            frameBuffer = null;
        }

        if (phase == 1) {
            // Only the last action is recorded in animState[5], and 16416 wins over the others.
            // The left tap counts as 32768 only at step 7.
            if (wasTapped(16416)) {
                animState[5] = 16416;
            } else if (!wasTapped(32768) && (!isTapped(0, 217, 52, 52) || animStep2 != 7)) {
                if (wasTapped(65536) || isTapped(268, 217, 52, 52)) {
                    animState[5] = 65536;
                }
            } else {
                animState[5] = 32768;
            }
        }

        if (phase == 2) {
            int w;
            int h;
            int col;
            int data_len;
            graphics.drawImage(bufferImage, 0, 0, 0);

            switch (animStep2) {
                case 0:
                    // animState[4] counts from 10 to 0, one per frame. The 120x144 thumbnail
                    // slides from y 17, x 118 (at 9) to y 165, x 106 (at 0). Only the last frame
                    // is stamped into backBuffer.
                    --animState[4];
                    w = 165 * animState[4] / 10;
                    h = 14 * animState[4] / 10;
                    if (animState[4] == 0) {
                        animState[0] = 165;
                        animState[1] = 14;
                        animState[3] = 144;
                        animState[2] = 120;
                        animState[7] = 0;
                        animStep2 = 1;

                    } else {
                        animState[0] = 165 - w;
                        animState[1] = 14 - h;
                        animState[3] = 144;
                        animState[2] = 120;
                    }

                    data_len = animState[2] * animState[3];
                    frameBuffer = null;
                    frameBuffer = new int[data_len];
                    scaleBuffer(colOffsets, frameBuffer, bufferWidth, bufferHeight, animState[2], animState[3]);
                    graphics.drawRGB(frameBuffer, 0, animState[2], 240 - animState[2] - animState[1], animState[0], animState[2], animState[3], true);
                    if (animState[4] == 0) {
                        backBuffer.drawRGB(frameBuffer, 0, animState[2], 240 - animState[2] - animState[1], animState[0], animState[2], animState[3], true);
                    }
                    break;
                case 1:
                    col = 80 + animState[7] * 30;
                    if (animState[7] < SaveState.enemiesDefeated) {
                       fonts[55].drawSprite(backBuffer, 0xa, 0, col, 99, 0, 0, 0);
                    }

                    ++animState[7];
                    // One kill icon is drawn per frame, 30 px apart. With no kills, this step
                    // passes after one frame with no icon.
                    if (animState[7] >= SaveState.enemiesDefeated) {
                        animState[4] = 6;
                        animStep2 = 2;
                    }
                    break;
                case 2:
                    // A 16416 or 65536 press during the table moves on to step 3 with a click
                    // sound.
                    if (animState[5] != 16416 && animState[5] != 65536) {
                        if (animateStats()) {
                            animState[4] = 6;
                            animStep2 = 4;
                        }
                    } else {
                        animStep2 = 3;
                        playMusic(33);
                    }
                    break;
                case 3:
                    if (animateStats()) {
                        animState[4] = 6;
                        animStep2 = 4;
                    }
                    break;
                case 4:
                    // animState[4] runs from 6 to 0, shrinking the badge from width 1150 to 100 as
                    // it settles at 200.
                    w = 100 + 175 * animState[4];
                    h = 19 - 15 * animState[4];
                    col = 200 - 45 * animState[4];
                    data_len = getStarCount();
                    fonts[55].drawScaled(graphics, data_len, 0, h, col, 0, w);
                    if (animState[4] != 0) {
                        --animState[4];
                    } else {
                        playMusic(37);
                        animState[6] = 0;
                        animState[7] = 0;
                        // The speed-up press is cleared so it is not taken as an answer. A 32768
                        // or 65536 made earlier still acts at step 7.
                        animState[5] = animState[5] == 16416 ? 0 : animState[5];
                        animStep2 = 7;
                        fonts[55].drawScaled(backBuffer, data_len, 0, h, col, 0, w);
                    }
                    break;
                case 7:
                    if ((flags & 8) == 0) {
                        setPending(-2, -2, false);
                    }

                    // Continue works only while flag 8 is clear. It goes to mode 20 if lives
                    // remain, else to mode 3 with actionMode 1. 65536 leaves through mode 3
                    // whatever flag 8 is.
                    if (animState[5] == 32768 && (flags & 8) == 0) {
                        playMusic(33);
                        if (SaveState.bonusPoints != 0) {
                            setMode(20);
                        } else {
                            scrollTarget = 10;
                            scrollOffset = 1;
                            setMode(3);
                        }
                    } else if (animState[5] == 65536) {
                        playMusic(33);
                        scrollOffset = 2;
                        scrollTarget = 5;
                        setMode(3);
                    }
                    break;
            }
        }
    }

	private static void updateHomeMenu(int step) {
		if (step == 0) {
			setPending(-1, -1, false);
			openSubmenu(232, soundEnabled ? 1 : 0, false);
			menuActive = true;
			dirty = true;
			introTimer = 1;
			frameDelay = 0;
		}
		if (step == 1 && fadeActive) {
			fadeActive = false;

			if (lastKey == 232) {
				if (confirmY == 1) {
					soundEnabled = true;
					SaveState.slotVersion = confirmY;
					SaveState.savePlayerState(true);
				} else if (confirmY == 0) {
					soundEnabled = false;
					SaveState.slotVersion = confirmY;
					SaveState.savePlayerState(true);
				}
				// Choice 3 opens the level dialog and returns before the switch to mode 6; choices
				// other than 0, 1 and 3 reach mode 6 without saving.
				if (confirmY == 3) {
					menuActive = true;
					introTimer = 1;
					actionKind = 4;
					openSlots(menuLayout, 46, true);
					setMode(stage);
					return;
				}
				setMode(6);
			}
		}
	}

	private static void updateLevelMenu(int step) {
		if (step == 0) {
			setPending(-1, -1, false);
			openSlots(menuLayout, 46, true);
			menuActive = true;
			introTimer = 1;
			frameDelay = 0;
		}
		if (step == 1 && fadeActive) {
			fadeActive = false;

			if (lastKey == 46) {
				if (confirmY == 3) {
					actionKind = 4;
					setMode(5);
					return;
				}
				// Every choice except 3 is stored as the game mode.
				SaveState.lastValue = confirmY;
				SaveState.savePlayerState(true);
				if (counters[0] == 1) {
					chapter = 0;
				}
				actionKind = 1;
				scrollTarget = 10;
				scrollOffset = 1;
				setMode(3);
			}
		}
	}

	private static void updateLevelSelect(int step) {
		if (step == 0) {
			byte idx = 0;
			// Counts only the leading run of levels with a nonzero state, so states 1,1,0,1 give
			// 2.
			while (idx < 10) {
				if (SaveState.readSlot(idx) != 0) {
					idx++;
				} else {
					break;
				}
			}
			cursorSpeed = idx;
			setSequence(-1, skillIds, 10);
			setPending(-2, -2, false);
			Entity.clearLayer(1);
			runCommands(frameData[6], 1);
			if (cursorSpeed <= 1) {
				Object entityNull = null;
				byte folI = 0;
				int j;
				// Once an instance in state 2 is seen, every later instance in state 0 is
				// deactivated, while earlier ones are kept.
				for (j = 0; j < Entity.count; j++) {
					Entity fol;
					if ((fol = Entity.all[j]).state == 2) {
						folI = 1;
					} else if (folI != 0 && fol.state == 0) {
						fol.deactivate();
					}
				}
				Entity.refreshAll();
			}
			// Levels past the unlocked run are removed unless cheatFlags[1] is set.
			if (!debugOptions[1]) {
				for (int i = cursorSpeed; i < 10; i++) {
					disableItem(skillIds[i], false);
				}
			}
			introTimer = 1;
			frameDelay = 0;
			needsRedraw2 = true;
			cursor = -1;
			// advance to the first entry that is not locked
			do {
				cursor++;
				// Scrolls the window of wrapStep rows starting at wrapCount once the index passes
				// its last row; with wrapCount 0 and wrapStep 4, index 4 makes wrapCount 1.
				if (cursor > missCount + visibleCount - 1) {
					missCount++;
				}
				// Wraps to the top and resets the scroll when the index reaches wrapLimit.
				if (cursor == itemCount2) {
					cursor = 0;
					missCount = 0;
				}
			} while ((itemFlags[cursor] & 0x80000000) == -2147483648);
			flags |= 8;
			curX = chapter;
		}
		if (step == 1) {
			boolean second = false;
			int cursorX = 16;
			int cursorY = 80;
			// Indices 0 to 3 form a column at x 16 from y 80 and the rest a column at x 165 from y
			// 16, with rows 35 apart; index 5 sits at y 51.
			for (int idx = 0; idx < skillIds.length; idx++) {
				if (idx >= 4 && !second) {
					cursorX = 165;
					cursorY = 16;
					second = true;
				}
				if (!second) {
					if ((itemFlags[idx] & 0x80000000) != -2147483648 && isTouchHeld(cursorX, cursorY + idx * 35, 82, 23)) {
						cursor = idx;
					}
					if ((itemFlags[idx] & 0x80000000) != -2147483648 && isTapped(cursorX, cursorY + idx * 35, 82, 23)) {
						playMusic(33);
						cursor = idx;
						chapter = idx;
						actionKind = 1;
						scrollTarget = 10;
						scrollOffset = 1;
						setMode(3);
					}
				} else {
					if ((itemFlags[idx] & 0x80000000) != -2147483648 && isTouchHeld(cursorX, cursorY + (idx - 4) * 35, 82, 23)) {
						cursor = idx;
					}
					if ((itemFlags[idx] & 0x80000000) != -2147483648 && isTapped(cursorX, cursorY + (idx - 4) * 35, 82, 23)) {
						playMusic(33);
						cursor = idx;
						chapter = idx;
						actionKind = 1;
						scrollTarget = 10;
						scrollOffset = 1;
						setMode(3);
					}
				}
			}
			if (fadeActive) {
				fadeActive = false;
				frameDelay = 0;
				introTimer = 1;
			}
			Entity.updateLayer(1);
			if (wasTapped(49184)) {
				playMusic(33);
				chapter = cursor;
				actionKind = 1;
				scrollTarget = 10;
				scrollOffset = 1;
				setMode(3);
			} else if (wasTapped(65536) || isTapped(268, 217, 52, 52)) {
				playMusic(33);
				actionKind = 4;
				scrollTarget = 5;
			} else {
				navigate();
			}
			updateTransition(true);
		}
		if (step == 2) {
			if (!menuActive) {
				Entity.drawLayer(1);
				drawItems(fonts[1], 16, 80, 30, 4, 20);
			}
		}
		if (step == 3) {
			distanceLeft = 0;
			Entity.clearLayer(1);
		}
	}

	static int getCostSum(int i, int j) {
		int i1 = 0;
		for (int J = 0; J < j; J++) {
			i1 += costTable[i][J];
		}
		return getCount(i) - i1;
	}

	static int getCount(int i) {
		int i1 = 0;
		switch (i) {
			case 0:
				i1 = SaveState.tokensCollected;
				break;
			case 1:
				i1 = SaveState.photosCollected;
				break;
			case 2:
				i1 = SaveState.secretsCollected;
				break;
			default:
				break;
		}
		// Coins spent on the selected category but not yet committed are included, so every
		// threshold check sees the pending total.
		if (i == itemValues[0]) {
			i1 += itemValues[2];
		}
		return i1;
	}

	static boolean isAllUnlocked(int i) {
		if (isUnlockedAt(i, 0) && isUnlockedAt(i, 1) && isUnlockedAt(i, 2)) {
			return true;
		}
		return false;
	}

	static boolean isUnlockedAt(int i, int j) {
		if (debugOptions[11]) {
			return true;
		}
		int k = SaveState.bonusPoints / 3;
		int l = SaveState.bonusPoints % 3;
		int i1 = getCount(i);
		int j1 = 0;
		for (int k1 = 0; k1 <= j; k1++) {
			j1 += costTable[i][k1];
		}
		// Both true branches need i1 >= j1, so the result is only whether the count covers tiers 0
		// to j; with costs 5,10,20 and j = 1 it needs 15.
		if (j == 2 && j == l && k == i && i1 >= j1) {
			return true;
		} else if (i1 >= j1) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isUnlockedIndex(int i) {
		// Flat index is category * 3 + tier, so 7 means category 2, tier 1.
		return isUnlockedAt(i / 3, i % 3);
	}

	/**
	 * Sums tiers up to the first one not yet reached; with costs 5,10,20 a count of 12 gives 15,
	 * and a count of 40 gives the full 35.
	 */
	static int getCostUpTo(int i) {
		int j = 0;
		int k = getCount(i);
		for (int l = 0; l < 3; l++) {
			j += costTable[i][l];
			if (k < j) {
				break;
			}
		}
		return j;
	}

	/**
	 * Returns the tier whose running total equals the count exactly; with costs 5,10,20 a count of
	 * 15 gives 1 and 12 gives -1.
	 */
	private static int findSubIndex(int i) {
		int j = getCount(i);
		int k = 0;
		for (int l = 0; l < 3; l++) {
			k += costTable[i][l];
			if (k == j) {
				return l;
			}
		}
		return -1;
	}

	/**
	 * Number of fully paid tiers, 0 to 3, so reward tables indexed by it need four entries; with
	 * costs 5,10,20 a count of 15 gives 2.
	 */
	static int countCostSteps(int i) {
		int j = getCount(i);
		int k = 0;
		int l;
		for (l = 0; l < 3 && (k += costTable[i][l]) <= j; l++) {
			;
		}
		return l;
	}

	private void updateCheatMenu(int i) {
		if (i == 0) {
			if (stage == 7) {
				setPending(-2, -1, false);
			} else {
				setPending(-1, -2, false);
			}
			selection = 0;
			Entity.clearLayer(1);
			runCommands(frameData[8], 1);
			introTimer = 1;
			frameDelay = 0;
			needsRedraw2 = true;
			// A fresh array also drops any pending, uncommitted spend.
			itemValues = new int[10];
		}
		if (i == 3) {
			// Stage 7 leaves without saving.
			if (stage != 7) {
				SaveState.savePlayerState(true);
			}
			Entity.clearLayer(1);
		}
		if (i == 1) {
			if (!fadeActive) {
				Entity.suppressOutput = true;
				Entity.updateLayer(1);
				Entity.suppressOutput = false;
				pressedX = itemValues[1];
				pressedY = itemValues[0];
				for (int k = 0; k < 3; k++) {
					if (isTouchHeld(175, 23 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 0;
						if (pressedY != itemValues[0]) {
							playMusic(33);
						}
						selection = 1;
						if (isAllUnlocked(itemValues[0])) {
							selection = 0;
						}
						break;
					}
					if (isTapped(175, 23 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 0;
						selection = 2;
						if (isAllUnlocked(itemValues[0])) {
							selection = 0;
						}
						break;
					}
					if (isTouchHeld(215, 23 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 0;
						if (pressedX != itemValues[1] || pressedY != itemValues[0]) {
							playMusic(32);
						}
						break;
					}
					if (isTapped(215, 23 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 0;
						break;
					}
					if (isTouchHeld(242, 44 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 1;
						if (pressedX != itemValues[1] || pressedY != itemValues[0]) {
							playMusic(32);
						}
						break;
					}
					if (isTapped(242, 44 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 1;
						break;
					}
					if (isTouchHeld(274, 25 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 2;
						if (pressedX != itemValues[1] || pressedY != itemValues[0]) {
							playMusic(32);
						}
						break;
					}
					if (isTapped(274, 25 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 2;
						break;
					}
					// Reached only for rows with no hit: a held state 1 becomes the tapped state
					// 2, and no coins clears it.
					if (selection == 1) {
						selection = 2;
					}
					if (SaveState.totalScore <= 0) {
						selection = 0;
					}
				}
				// leaving this block early skips the selection update below
				update: {
					if (wasPressed(16416) || wasTouchReleased(16416) || selection != 0) {
						boolean flag = wasTouchReleased(16416);
						int k = itemValues[0];
						int i1 = 0;
						for (int l = 0; l < 3; l++) {
							i1 += costTable[k][l];
						}
						int j1 = i1;
						int k1 = getCount(itemValues[0]);
						// Coins still needed to reach the next tier.
						int l1 = getCostUpTo(itemValues[0]) - k1;
						// A confirm with coins pending opens the commit dialog instead of spending
						// another coin.
						if ((flag || selection == 2) && l1 > 0 && (SaveState.totalScore > 0 || itemValues[3] == 1) && !isAllUnlocked(itemValues[0])) {
							if (itemValues[2] > 0) {
								openSubmenu(284, 3, false);
								menuActive = true;
								introTimer = 1;
								frameDelay = 0;
							}
							selection = 0;
							break update;
						}
						if (SaveState.totalScore > 0) {
							itemValues[2]++;
							// k1 was read before the increment, so the undo happens only when the
							// count already exceeded the three-tier total.
							if (k1 > j1) {
								itemValues[2]--;
								break update;
							}
							if (!debugOptions[4]) {
								SaveState.totalScore--;
							}
							l1--;
							itemValues[3] = 1;
							// The count now equals a tier threshold; flat index 8 gets a different
							// dialog from the other tiers.
							if (l1 == 0) {
								int i2;
								if ((i2 = itemValues[0] * 3 + findSubIndex(itemValues[0])) != 8) {
									openSubmenu(309, 3, false);
								} else {
									openSubmenu(284, 0, false);
								}
								menuActive = true;
								introTimer = 1;
								frameDelay = 0;
								resetInput();
							}
						}
						needsRedraw2 = true;
					} else if (wasTapped(4112)) {
						playMusic(32);
						resetInput();
						itemValues[1]--;
						// Adding 3 before the modulo keeps the result non-negative, so 0 steps
						// back to 2.
						itemValues[1] = (itemValues[1] + 3) % 3;
						itemValues[7] = 1;
						needsRedraw2 = true;
					} else if (wasTapped(8256)) {
						playMusic(32);
						resetInput();
						itemValues[1]++;
						itemValues[1] = itemValues[1] % 3;
						itemValues[7] = 1;
						needsRedraw2 = true;
					} else if (wasTapped(1028)) {
						playMusic(32);
						resetInput();
						itemValues[5] = itemValues[0];
						itemValues[5]--;
						itemValues[5] = (itemValues[5] + 3) % 3;
						itemValues[4] = 1;
						itemValues[7] = 1;
						needsRedraw2 = true;
					} else if (wasTapped(2304)) {
						playMusic(32);
						resetInput();
						itemValues[5] = itemValues[0];
						itemValues[5]++;
						itemValues[5] %= 3;
						itemValues[4] = 1;
						itemValues[7] = 1;
						needsRedraw2 = true;
					}
					// Keeps the previous upgrade so a change can be heard.
					itemValues[9] = SaveState.bonusPoints;
					// && binds tighter than ||, so either tier 2 of the row is unlocked, or the
					// extra upgrade is unlocked and the flat index is 8.
					if (itemValues[1] == 2 && isUnlockedAt(itemValues[0], itemValues[1]) || SaveState.flagEnabled && itemValues[0] * 3 + itemValues[1] == 8) {
						SaveState.bonusPoints = itemValues[0] * 3 + itemValues[1];
					}
					if (itemValues[9] != SaveState.bonusPoints) {
						playMusic(33);
					}
				}
				if (stage == 7) {
					// On stage 7, leaving is allowed only with nothing pending, matching the
					// softkey set below.
					if (itemValues[2] == 0 && (wasTapped(65536) || isTapped(268, 217, 52, 23))) {
						playMusic(33);
						setMode(stage);
					}
					setPending(itemValues[2] != 0 ? -1 : -2, -1, false);
				} else if (wasTapped(32768) || isTapped(0, 217, 52, 23)) {
					playMusic(33);
					try {
						// Blocks the calling thread for half a second, and an interruption is
						// ignored.
						Thread.sleep(500L);
					} catch (Exception exception) {
					}
					if ((flags & 0x10) == 0) {
						scrollTarget = 10;
						scrollOffset = 1;
						setMode(3);
					} else {
						setMode(21);
					}
				}
				updateTransition(true);
			} else {
				fadeActive = false;
				frameDelay = 0;
				introTimer = 1;
				if (hpLevel == 0) {
					if (itemValues[0] == 0) {
						Player button = player;
						button.energy += rewardTable2[countCostSteps(0)];
						Player.maxEnergy = Player.baseEnergy[SaveState.lastValue] + rewardTable2[countCostSteps(0)];
					} else if (itemValues[0] == 2) {
						SaveState.levelScore += rewardTable[countCostSteps(2)];
						Player.maxHealth = 800 + rewardTable[countCostSteps(2)];
					}
					// Stats are recomputed from paid tiers on every result, whatever the selected
					// category.
					Player.maxEnergy = Player.baseEnergy[SaveState.lastValue] + rewardTable2[countCostSteps(0)];
					Player.maxHealth = 800 + rewardTable[countCostSteps(2)];
					return;
				}
				if (lastKey == 284 || lastKey == 309) {
					// Choice 1 commits the pending coins as points, and any other choice refunds
					// them; pending is cleared either way.
					if (confirmY == 1) {
						SaveState.adjustCounter(itemValues[0], itemValues[2]);
					} else {
						SaveState.totalScore += itemValues[2];
					}
					itemValues[2] = 0;
					itemValues[3] = 0;
					int subIndex;
					if (confirmY == 1 && (subIndex = findSubIndex(itemValues[0])) != -1) {
						openOption(tileValues[itemValues[0]][subIndex], false);
						menuActive = true;
						introTimer = 1;
						frameDelay = 0;
						selection = 0;
					}
					Player.maxEnergy = Player.baseEnergy[SaveState.lastValue] + rewardTable2[countCostSteps(0)];
					Player.maxHealth = 800 + rewardTable[countCostSteps(2)];
					return;
				}
			}
		}
		if (i == 2) {
			Entity.suppressOutput = true;
			if (needsRedraw2 || GraphicsUtil.wasHidden) {
				if (!menuActive) {
					GraphicsUtil.graphics = GraphicsUtil.backBuffer;
					Entity.drawLayer(1);
					GraphicsUtil.graphics = null;
					GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
					int width = GraphicsUtil.screenWidth;
					int height = GraphicsUtil.screenHeight;
					GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, width, height, true);
				}
				needsRedraw2 = false;
			}
			// The buffered image is shown every frame, and it is rebuilt only when a repaint is
			// needed.
			GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
			Entity.drawLayer(1);
			Entity.suppressOutput = false;
		}
		if (debugOptions[4]) {
			// Bit 0x200 of the clock flips every 512 ms, so the label blinks.
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				fonts[1].setStyle(5);
				fonts[1].drawString(GraphicsUtil.graphics, "CHEAT MAX COINS", 160, 20, 17);
				fonts[1].setStyle(0);
			}
		}
		if (i == 4) {
			resetInput();
			keyReleased(53);
		}
	}

	private static void updateMessage(int i) {
		if (i == 0) {
			setPending(-1, -1, false);
			if ((flags & 0x20) != 0) {
				messageText = GraphicsUtil.getText(106);
			} else {
				// One message per game mode, starting at text 330, unless bit 0x20 selects text
				// 106.
				messageText = GraphicsUtil.getText(330 + SaveState.lastValue);
			}
			// Wraps 10 pixels in from each side, so a 320-wide screen gives 300.
			chunk = fonts[1].wrapText(messageText, GraphicsUtil.screenWidth - 20, false);
			introTimer = 0;
			stopPlayback();
		}
		if (i == 1) {
			if (wasTapped(16416) || GraphicsUtil.isPressed(0)) {
				playMusic(33);
				setMode(12);
			}
		}
		if (i == 2) {
			GraphicsUtil.graphics.setColor(0);
			GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
			fonts[1].setStyle(0);
			fonts[1].drawWrapped(GraphicsUtil.graphics, messageText, chunk, GraphicsUtil.screenWidth >> 1, GraphicsUtil.screenHeight >> 1, 0, 999, 17, -1, false);
			fonts[1].finishText();
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				fonts[1].setStyle(0);
				fonts[1].drawString(GraphicsUtil.graphics, GraphicsUtil.getText(38), 160, 193, 17);
			}
		}
	}

	private static void updateHelpScreen(int i) {
		if (i == 0) {
			setPending(-1, -1, false);
			stopPlayback();
			Extras.open(GraphicsUtil.getText(36), 0);
		}
		if (i == 1) {
			int j = 0;
			// j stays 0 when no listed key is pressed.
			if (wasTapped(1028)) {
				j = 21;
			} else if (wasTapped(2304)) {
				j = 32;
			} else if (wasTapped(4112)) {
				j = 23;
			} else if (wasTapped(8256)) {
				j = 24;
			} else if (wasTapped(49184)) {
				j = 25;
			} else if (wasTapped(65536)) {
				j = 26;
			}
			boolean flag;
			if (flag = Extras.handleKey(j)) {
				setMode(5);
			}
		}
		if (i == 2) {
			Extras.paint(GraphicsUtil.graphics);
		}
		if (i == 4) {
			Extras.setPaused(false);
		}
		if (i == 5) {
			Extras.setPaused(true);
		}
	}

	GameController(Object obj, Object obj1) {
		// All state is static, so constructing another controller resets these fields for every
		// user.
		super(obj, obj1);
		gameMode = 0;
		stage = -1;
		mode = -1;
		paused = false;
		pauseRequested = true;
		pauseX = 0;
		pauseY = 0;
	}

	/**
	 * Draws one frame. The cheat menu replaces the whole frame, and the other overlays are drawn
	 * last so they sit on top of the game or menu image.
	 */
	final void render()
	{
		// 查找当前按下的按键
		int key = -1;
		if (Config.isTouch)
		{
			for (int i = keyCount; --i >= 0;)
				if (keyStates[i] == 1)
				{
					key = i;
					break;
				}
		}
		else if (keyMask != 0)
		{
			for (int i = keyCount; --i >= 0;)
				if ((keyMask & 1 << i) != 0)
				{
					key = i;
					break;
				}
		}

		if (key != -1)
		{
			lastActionTime = tickCount;
		}
		// 检测无操作时间
		if (tickCount - lastActionTime > endX)
		{
			lastActionTime = 0;
		}

		if (debugVisible)
		{
			drawOverlay();
			return;
		}

		// needsRedraw2 是渲染状态
		if (gameMode != 10 && ((needsRedraw2 || wasHidden)) && (scrollTarget != 10))
		{
			graphics.setColor(0x000000);
			final int bufferWidth = screenWidth;
			final int bufferHeight = screenHeight;
			drawBox(graphics, 0, 0, bufferWidth, bufferHeight);
		}

		if (menuActive)
		{
			// 底色转变为黑色
			final int bufferWidthBlack = screenWidth;
			final int bufferHeightBlack = screenHeight;
			setClip(graphics, 0, 0, bufferWidthBlack, bufferHeightBlack, true);
			// 保存当前颜色
			int oldColor = graphics.getColor();
			graphics.setColor(0);
			final int bufferShow = screenWidth;
			final int bufferShowHeight = screenHeight;
			drawBox(graphics, 0, 0, bufferShow, bufferShowHeight);
			graphics.setColor(oldColor);

			int contentStartY = 0;
			if (hpLevel == 2)
			{
				// Block height is the description height plus 8 per entry plus 82. It is centered
				// on y=120. For example, shieldTimer 20 and 3 entries give 126, so contentYPos =
				// 120 - 63 + 10 = 67.
				int itemHeightTotal = shieldTimer + (itemFlags2.length << 3);
				itemHeightTotal += 82;
				TextRenderer firstPanel = fonts[55];
				Graphics g2 = graphics;
				final int panelW = 160;
				final int panelH = 120;
				firstPanel.drawSprite(g2, 13, 0, panelW, panelH, 0, 0, 0);

				int contentYPos = 120 - (itemHeightTotal >> 1)
						+ (shieldTimer >> 1);
				if (!gameOver && (lastKey == 46))
					contentYPos -= 8;

				//中间显示的文本描述框
				fonts[1].setStyle(1);
				chunk = fonts[1].wrapText(messageText, 258, false);
				fonts[1].drawWrapped(graphics, messageText, chunk, screenWidth >> 1, contentYPos, 0, 999, 3, -1, false);

				int itemY = contentYPos + ((shieldTimer >> 1) + 8 + 33);
				for (int fy = 0; fy < itemFlags2.length; fy++)
				{
					// fill with silver
					graphics.setColor(0xC0C0C0);
					drawBox(graphics, 95, itemY - 10 - 22 + 3, 131, 23);
					// border dark
					graphics.setColor(0x000000);
					drawRect(graphics, 91, itemY - 10 - 22 - 4, 132, 27);
					// base white
					graphics.setColor(0xFFFFFF);
					if (fy == SaveState.lastValue)
						graphics.setColor(0xFF0000); // currently selected gets red base/border
					drawBox(graphics, 92, itemY - 10 - 22 - 3, 131, 26);
					// inner fill black
					graphics.setColor(0x000000);
					drawBox(graphics, 95, itemY - 10 - 22, 125, 20);
					fonts[1].setStyle(0);

					// touched visual feedback
					if (fy == confirmY && (itemFlags[fy] & 0x80000000) != Integer.MIN_VALUE
							&& isTouchHeld(95, itemY - 10 - 22, 124, 20))
					{
						drawButton(95, itemY - 10 - 22, 125, 20);
						fonts[1].setStyle(0);
					}

					// 高位标记的条目换用样式 2
					if ((itemFlags2[fy] & 0x80000000) != 0)
						fonts[1].setStyle(2);

					// The low 28 bits select the text. The high flag bit is masked off so it never
					// reaches getText.
					fonts[1].drawString(graphics, getText((itemFlags2[fy] & 0x0FFFFFFF)),
							screenWidth >> 1, itemY - 1 - 22, 3);

					// touch detection and defer drawing pressed state to next frames
					if (fy == confirmY && (itemFlags[fy] & 0x80000000) != Integer.MIN_VALUE
							&& isTapped(95, itemY - 10 - 22, 124, 20))
					{
						// A tap keeps the pressed look for the next 3 frames. The position and
						// entry are stored because the loop has moved on by the time they are
						// drawn.
						menuTimer = 3;
						pendingTouchY = itemY - 10 - 22;
						pendingItem = fy;
						pendingTextY = itemY - 1 - 22;
					}

					itemY += 33;
				}

				// draw deferred pressed-state from a previous tapped frame
				if (menuTimer > 0)
				{
					drawButton(95, pendingTouchY, 124, 20);
					fonts[1].setStyle(0);
					fonts[1].drawString(graphics, getText((itemFlags2[pendingItem] & 0x0FFFFFFF)),
							screenWidth >> 1, pendingTextY, 3);

					// Counts down once per drawn frame. The clamp keeps it from going below 0.
					menuTimer--;
					if (menuTimer < 0)
						menuTimer = 0;
				}

				if (!gameOver && (lastKey == 46))
				{
					String descText = getText(324);
					fonts[1].setStyle(1);
					chunk = fonts[1].wrapText(descText, 258, false);
					fonts[1].drawWrapped(graphics, descText, chunk, screenWidth >> 1, itemY + 33 - 52, 0, 999, 3,-1, false);
				}
			}
			else if (hpLevel == 0)
			{
				TextRenderer bgPanel = fonts[55];
				Graphics g2 = graphics;
				final int panelW = 160;
				final int panelH = 120;
				bgPanel.drawSprite(g2, 13, 0, panelW, panelH, 0, 0, 0);
				// draw statusText centered
				fonts[1].setStyle(1);
				chunk = fonts[1].wrapText(messageText, 258, false);
				fonts[1].drawWrapped(graphics, messageText, chunk, screenWidth >> 1, 120, 0, 999, 3, -1, false);
				fonts[1].setStyle(0);
			}
			else if (hpLevel == 1)
			{
				int itemHeightTotal = shieldTimer + (itemCount << 3);
				itemHeightTotal += 98;
				TextRenderer firstPanel = fonts[55];
				Graphics g2 = graphics;
				final int panelW = 160;
				final int panelH = 120;
				firstPanel.drawSprite(g2, 13, 0, panelW, panelH, 0, 0, 0);
				int contentYPos = 120 - (itemHeightTotal >> 1)
						+ 8 + (shieldTimer >> 1) + ((lastKey == 232) ? -10 : 0);

				fonts[1].setStyle(1);
				chunk = fonts[1].wrapText(messageText, 258, false);

				fonts[1].drawWrapped(graphics, messageText, chunk, screenWidth >> 1, contentYPos, 0, 999, 3, -1, false);
				contentYPos += (shieldTimer >> 1) + 33 + 8;
				// 两个按钮的矩形框
				graphics.setColor(0xC0C0C0);
				drawBox(graphics, 95, contentYPos - 10 + 3, 131, 23);
				drawBox(graphics, 95, contentYPos - 10 + 33 + 3, 131, 23);
				// border dark
				graphics.setColor(0x000000);
				drawRect(graphics, 91, contentYPos - 10 - 4, 132, 27);
				drawRect(graphics, 91, contentYPos - 10 + 33 - 4, 132, 27);
				// base white
				graphics.setColor(0xFFFFFF);
				drawBox(graphics, 92, contentYPos - 10 - 3, 131, 26);
				drawBox(graphics, 92, contentYPos - 10 + 33 - 3, 131, 26);
				// 高亮区域
				if (!fadeActive)
				{
					if ((lastKey == 46) || (lastKey == 232))
					{
						graphics.setColor(0xFF0000);
						int offset = 0;
						// confirmY 1 highlights the upper button. Any other value highlights the
						// lower one, 33 px down.
						if (confirmY == 1) offset = 0;
						else offset = 33;
						drawBox(graphics, 92, contentYPos - 10 - 3 + offset, 130, 26);
					}
				}
				// inner fill black
				graphics.setColor(0x000000);
				drawBox(graphics, 95, contentYPos - 10, 125, 20);
				drawBox(graphics, 95, contentYPos - 10 + 33, 125, 20);

				// touched visual feedback
				if (confirmY != 3 && isTouchHeld(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 124, 20))
				{
					drawButton(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 125, 20);
				}

				// detection and defer drawing pressed state to next frames
				if (isTapped(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 124, 20))
				{
					menuTimer = 3;
				}

				// draw deferred pressed-state from a previous tapped frame
				if (menuTimer > 0)
				{
					drawButton(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 125, 20);
					menuTimer--;
					if (menuTimer < 0)
						menuTimer = 0;
				}

				fonts[1].setStyle(0);
				fonts[1].drawString(graphics, (lastKey == 232) ? getText(298) : getText(6), screenWidth >> 1, contentYPos, 3);


				contentYPos += 33;
				fonts[1].setStyle(0);
				fonts[1].drawString(graphics, (lastKey == 232) ? getText(299) : getText(7), screenWidth >> 1, contentYPos, 3);

				if (lastKey == 232)
				{
					String item0Desc = getText(328);
					if (confirmY == 0) item0Desc = getText(329);
					// Falls back to an empty string so wrap and drawWrapped get a non-null text.
					if (item0Desc == null) item0Desc = "";
					fonts[1].setStyle(1);
					chunk = fonts[1].wrapText(item0Desc, 258, false);
					fonts[1].drawWrapped(graphics, item0Desc, chunk, screenWidth >> 1, contentYPos + (shieldTimer << 1) + 33 - 10, 0, 999, 3, -1, false);
				}
				fonts[1].setStyle(0);

			}

			{
				// 临时改写后绘制 HUD，再恢复原值
				int temp2 = selectedIndex;
				int temp3 = previousIndex;
				boolean temp5 = selectionLocked;
				if (dirty)
				{
					if (lastKey == 28)
						setPending(-3, -2, true);
					else
						setPending(-2, -2, true);
				}
				else setPending(-1, -2, true);

				drawHud();

				setPending(temp3, temp2, temp5);
			}


			// Cleared after the menu is drawn. The full-screen black clear then runs only while
			// hasFocus is set or a redraw is requested again.
			needsRedraw2 = false;
		}
		else 
		{
			handleState(2);
			drawHud();
		}

		if (debugOptions[12])
		{
			int free_kb = (int)(Runtime.getRuntime().freeMemory() / 1024);
			int total_kb = (int)(Runtime.getRuntime().totalMemory() / 1024);

			// 内存信息显示
			if (fonts != null && fonts[1] != null && fonts[1].font != null)
			{
				final int bufferWidth = screenWidth;
				final int bufferHeight = screenHeight;
				setClip(graphics, 0, 0, bufferWidth, bufferHeight,true);
				graphics.setColor(0x000000);
				final int dCurrentWidth = screenWidth;
				drawBox(graphics, 0, 0, dCurrentWidth, 20);

				// 绘制文字
				graphics.setColor(0xFFFFFF);
				drawText("HEAP = " + (total_kb - free_kb) + "K / " + total_kb + "K" + "    usetime :" + getTimeText(), 5, 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (debugOptions[0])
		{
			// 帧率计算和绘制
			frameCounter2++;
			long newTime = System.currentTimeMillis();
			if (newTime - lastFpsTime > 1000)
			{
				// Recomputed only after more than 1000 ms, so the divisor is never zero. For
				// example, 31 frames over 1033 ms give 30.
				fps = frameCounter2 * 1000 / (int)(newTime - lastFpsTime);
				frameCounter2 = 0;
				lastFpsTime = newTime;
			}

			if (fonts != null && fonts[1] != null && fonts[1].font != null)
			{
				// With the heap bar shown, the FPS bar sits below it.
				int fpsYOffset = debugOptions[12] ? 20 : 0; // 如果heap信息显示，往下移动fps
				final int bufferWidth = screenWidth;
				final int bufferHeight = screenHeight;
				setClip(graphics, 0, 0, bufferWidth, bufferHeight,true);
				graphics.setColor(0x000000);
				final int dCurrentWidth = screenWidth / 3;
				drawBox(graphics, 0, fpsYOffset, dCurrentWidth, 20);

				// 绘制帧率文本
				graphics.setColor(0xFFFFFF);
				drawText("FPS = " + fps, 5, fpsYOffset + 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		Sprite.updateSound();

		if (debugMenuOpen)
		{
			drawOverlay();
		}
	}

	public final void update()
	{
		if (activeCommand != 0)
		{
			gravity = activeCommand;
			commandStep = 0;
		}

		commandStep++;

		// A change in held keys resets the counter to -1, so the increment below makes the first
		// held frame count 0.
		if (frameKeys != activeKeys)
		{
			spawnIndex = -1;
		}

		if (frameKeys != 0)
		{
			spawnIndex++;
		}

		frameKeys = activeKeys;
		// Per-frame latching: bits also set in jumpPower are stripped from the new command and
		// from the held keys, then bombs and jumpPower are cleared so each is seen for one frame
		// only.
		activeCommand = (bombs & (~jumpPower));
		inputSnapshot = jumpPower;

		activeKeys &= (~jumpPower);
		bombs = 0;
		jumpPower = 0;

		if (debugVisible)
		{

			if (debugOptions[11])
			{
				SaveState.bonusPoints = 2;
			}
			else
			{
				SaveState.bonusPoints = SaveState.readSlot(23);
			}
			// Twelve rows, 20 px high and 220 px wide, each toggling its cheat. anyCheatOn is then
			// rebuilt as the OR of all flags.
			for (int i = 0; i < 12; ++i)
			{
				if (isTapped(0, 20 * i, 220, 20))
				{
					debugScroll = i;
					new StringBuffer().append("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXxx======cheat=").append(debugScroll)
							.append(" ").append(i);
					debugOptions[debugScroll] = (!debugOptions[debugScroll]);

					debugMenuOpen = false;

					for (int j = 0; j < debugOptionNames.length; ++j)
					{
						debugMenuOpen |= debugOptions[j];
					}
				}
			}

			// Up and down moves wrap around the list.
			if (wasTapped(1028))
			{
				debugScroll--;
				if (debugScroll < 0)
				{
					debugScroll = debugOptionNames.length - 1;
				}
			}
			else if (wasTapped(2304))
			{
				debugScroll++;
				if (debugScroll >= debugOptionNames.length)
				{
					debugScroll = 0;
				}
			}
			else if (wasTapped(16416))
			{
				
				debugOptions[debugScroll] = (!debugOptions[debugScroll]);

				debugMenuOpen = false;

				for (int i = 0; i < debugOptionNames.length; ++i)
				{
					debugMenuOpen |= debugOptions[i];
				}

				// Turning cheat 11 on forces unlock and level 8. Turning it off reloads both from
				// settings 19 and 23.
				if (debugScroll == 11)
				{
					if (debugOptions[11])
					{
						SaveState.flagEnabled = true;
						SaveState.bonusPoints = 8;
					}
					else
					{
						SaveState.flagEnabled = (SaveState.readSlot(19) == 1);
						SaveState.bonusPoints = SaveState.readSlot(23);
					}
				}
			}
			else if (hasPendingCommand() || isTapped(220, 0, 580, 480))
			{
				debugVisible = false;
				needsRedraw2 = true;
				resetInput();
			}
		}
		else
		{
			// 依次点击左上、右上、左下区域打开作弊菜单
			if ((debugPage >= 0) && (debugPage <= 3))
			{
				if (isTapped(0, 0, 100, 100)) debugPage++;
				else if (GraphicsUtil.isReleased(0)) debugPage = 0;
			}
			else if ((debugPage >= 4) && (debugPage <= 6))
			{
				if (isTapped(220, 0, 100, 100))
				{
					debugPage++;
				}
				else if (GraphicsUtil.isReleased(0))
				{
					debugPage = 0;
				}
			}
			else if (debugPage >= 7)
			{
				if (isTapped(0, 140, 100, 100)) debugPage++;
				else if (GraphicsUtil.isReleased(0)) debugPage = 0;
			}
			else
			{
				debugPage = 0;
			}

			if (debugPage == 10)
			{
				debugPage = 0;
				resetInput();
				debugVisible = true;
			}

			// 按键序列输入完成后打开作弊菜单
			if (debugMenuOpen && wasTapped(262144))
			{
				resetInput();
				debugVisible = true;
			}
			else if (wasTapped(keyMasks[debugCursor]))
			{
				debugCursor++;

				if (debugCursor == keyMasks.length)
				{
					debugCursor = 0;

					resetInput();

					debugVisible = true;
				}
			}
			else if (hasPendingCommand())
			{
				debugCursor = 0;
			}
		}

		// Game logic is frozen while the cheat menu is open, including the frame in which it
		// opens.
		if (debugVisible)
		{
			return;
		}

		updateState();
	}

	public final void hideNotify()
	{
		// isDirty is set only when the game has not finished.
		if (scrollDirty)
		{
			isDirty = false;
		}
		else
		{
			isDirty = true;
		}

		if (isPaused) return;

		try
		{
			// A stored value of 16 is treated like no stored track. Any read failure also leaves
			// nothing to resume.
			if (Sprite.isPlaying(0))
			{
				cachedKey = Sprite.currentSound(0);
				if (cachedKey == 16)
				{
					cachedKey = -1;
				}
			}
			else
			{
				cachedKey = -1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cachedKey = -1;
		}
		// Playback is stopped before the superclass is notified and before state 5 is handled.
		requestStop();
		super.hideNotify();
		handleState(5);
	}

	public final void showNotify()
	{
		if (!isPaused) return;
		super.showNotify();

		handleState(4);
		if (gameMode == 20)
		{
			handleState(1);
		}
		// Outside mode 10, the saved track resumes, and mode 15 sets the cursor from the high bit
		// of itemFlags[0].
		if (gameMode != 10)
		{
			if (cachedKey != -1) playTrack(cachedKey);
			if (gameMode == 15)
			{
				if ((itemFlags[0] & 0x80000000) == Integer.MIN_VALUE)
					cursor = 1;
				else
					cursor = 0;
			}
			needsRedraw2 = true;
		}
		else
		{
			if (!hasActiveMode())
			{
				drawing = true;
				setMode(7);
			}	
		}

		// Same as menuActive && hpLevel == 1. This resets the two-button selection, with lastKey
		// 28 selecting the upper button.
		if (!(!menuActive || (hpLevel != 1)))
		{
			if ((lastKey == 28))
				confirmY = 1;
			else
				confirmY = 0;
			needsRedraw2 = true;
		}
	}

    public static boolean updateItem(int code, boolean keepEntry)
    {
        boolean applied = false;
        // The mask keeps only the low 28 bits, so the text id is compared without the disabled,
        // icon and highlight flags.
        int item = itemFlags[code] & 0xfffffff;

        // This compares array identity, so it applies only while menuSpriteIds itself is the
        // active table, not a copy of it.
        if (itemValues == menuSpriteIds)
        {
            // The saved-game check is mapped to 0 or -1. Without a save, entry 63 is disabled only
            // when the selected entry is 63. With a save, the plain entry 63 is replaced by
            // 1610612799.
            switch (Extras.isAvailable() ? 0 : -1)
            {
                case -1:
                {
                    if (item == 63)
                    {
                        disableItem(63, false);
                    }
                    break;
                }
                default:
                {
                    // 1610612799 is 0x60000000 + 63, that is text id 63 with the icon (bit 30) and
                    // highlight (bit 29) flags set. replaceItem compares whole words, so only an
                    // entry 63 with no flags set is matched.
                    replaceItem(63, 1610612799);
                    break;
                }
            }

            applied = true;

            disableItem(66, false);

            if ((item == 267) && !flagH)
            {
                // The text id 267 is swapped for 99 with no flags, and only when 267 was the
                // selected entry and flagH is false.
                replaceItem(267, 99);
            }
        }

        // Mark the entry itself as disabled as well.
        if (keepEntry)
        {
            itemFlags[code] |= 0x80000000;
            // Passing false marks every other entry with the same text id as disabled but keeps
            // them all in the list.
            disableItem(item, false);
        }

        return applied;
    }

    private static void disableItem(int itemId, boolean persistDisabledFlag)
    {
        boolean shiftDown = false;
        // With persistDisabledFlag set, every entry from the first match onward is overwritten by
        // its successor. This removes the match from the list. At i = itemCount2 - 1 it reads
        // itemFlags[itemCount2], so the array must hold at least itemCount2 + 1 slots.
        for (int i = 0; i < itemCount2; i++)
        {
            if ((itemFlags[i] & 0xfffffff) == itemId)
            {
                itemFlags[i] |= 0x80000000;
                if (persistDisabledFlag)
                {
                    shiftDown = true;
                }
            }

            if (shiftDown) { itemFlags[i] = itemFlags[i + 1]; }
        }

        if (shiftDown)
        {
            itemCount2--;

            // The cursor returns to the top only when it is strictly past the new count. A cursor
            // equal to the count stays where it is.
            if (cursor > itemCount2)
            {
                cursor = 0;
            }

            // Scrolls so the cursor sits on the last visible row. For example, visibleCount 4 and
            // cursor 5 give missCount 2, so rows 2 to 5 are shown.
            if (cursor > visibleCount - 1)
            {
                missCount = cursor - (visibleCount - 1);
            }
        }
    }

    private static void replaceItem(int oldItem, int newItem)
    {
        for (int i = 0; i < itemCount2; i++)
        {
            // The whole word, flags included, must equal oldItem. Only the first such entry is
            // replaced.
            if (itemFlags[i] == oldItem)
            {
                itemFlags[i] = newItem;
                break;
            }
        }
    }

    public static void navigate()
    {
        // endingFlag is set by openOption and openSubmenu, so the list ignores keys while one of
        // those dialogs is open.
        if (endingFlag) { return; }

        int prevCursor = cursor;
        boolean allowKeyMove = (gameMode == 5 || gameMode == 7);
        // Jump keys work only in modes 5 and 7. Jumping backwards is possible only in mode 5.
        if (allowKeyMove && (wasTapped(4112) || wasTapped(8256)))
        {
            boolean reverse = wasTapped(8256) && (gameMode == 5);
            boolean toEnd = wasTapped(4112);
            resetInput();

            if (reverse)
            {
                if ((itemFlags[cursor] & 0xfffffff) != 69)
                {
                    playMusic(32);
                }

                // The search walks back until it finds text id 69, wrapping at the top. The list
                // must contain id 69, or this loop never ends.
                while ((itemFlags[cursor] & 0xfffffff) != 69)
                {
                    cursor--;
                    if (cursor < missCount) { missCount--; }
                    if (cursor < 0)
                    {
                        cursor = itemCount2 - 1;
                        // After wrapping to the bottom, the scroll shows the last page, clamped at
                        // 0. For example, 7 entries with 5 visible give missCount 2.
                        missCount = (0 > (itemCount2 - visibleCount)) ? 0 : (itemCount2 - visibleCount);
                    }
                }
            }
            else
            {
                // From entry 69 or 75 the cursor jumps to the top. Otherwise it jumps to the last
                // entry, or to the second-to-last in mode 5, and then steps back past disabled
                // entries.
                if (((itemFlags[cursor] & 0xfffffff) == 69) || ((itemFlags[cursor] & 0xfffffff) == 75))
                {
                    cursor = 0;
                }
                else if (toEnd)
                {
                    cursor = (gameMode == 5) ? (itemCount2 - 2) : (itemCount2 - 1);
                }

                while ((itemFlags[cursor] & 0x80000000) == 0x80000000)
                {
                    cursor--;
                    if (cursor < missCount) { missCount--; }
                    if (cursor < 0)
                    {
                        cursor = itemCount2 - 1;
                        missCount = (0 > (itemCount2 - visibleCount)) ? 0 : (itemCount2 - visibleCount);
                    }
                }
            }

            needsRedraw2 = true;
        }

        // This is a whole-word compare, so only an entry 69 with no flags set locks the cursor
        // against up and down.
        if (itemFlags[cursor] == 69)
        {
            return;
        }

        if (wasTapped(1028))
        {
            resetInput();

            // do-while moves at least one step, then skips disabled entries and plain 69 entries.
            // At least one other selectable entry must exist, or the loop never ends.
            do
            {
                cursor--;
                if (cursor < missCount) { missCount--; }
                if (cursor < 0)
                {
                    cursor = itemCount2 - 1;
                    missCount = (0 > (itemCount2 - visibleCount)) ? 0 : (itemCount2 - visibleCount);
                }
            } while (((itemFlags[cursor] & 0x80000000) == 0x80000000) || (itemFlags[cursor] == 69));
            needsRedraw2 = true;
        }

        if (wasTapped(2304))
        {
            resetInput();

            do
            {
                cursor++;
                if (cursor > (missCount + visibleCount - 1)) { missCount++; }
                if (cursor == itemCount2)
                {
                    // Wrapping to the top also resets the scroll to the first page.
                    cursor = missCount = 0;
                }
            } while (((itemFlags[cursor] & 0x80000000) == 0x80000000) || (itemFlags[cursor] == 69));
            needsRedraw2 = true;
        }

        // The move sound plays once per call, and only if the cursor actually changed.
        if (cursor != prevCursor) { playMusic(32); }
    }

    private static boolean updateTransition(boolean allowMove)
    {
        // A pending action while idle starts a fade-out. The action runs only once the fade
        // reaches 0.
        if ((actionKind != 0) && (introTimer == 0))
        {
            introTimer = -1;
        }

        if (introTimer > 0)
        {
            // During a fade-in, frame time accumulates and is capped at 600. The call returns true
            // only on the frame the cap is reached.
            frameDelay += GraphicsUtil.frameTime;
            needsRedraw2 = true;

            if (frameDelay >= 600)
            {
                frameDelay = 600;
                introTimer = 0;
                return true;
            }
        }
        else if (introTimer < 0)
        {
            // During a fade-out, the value counts down to 0 and then runs the action. Actions 2
            // and 3 switch menuActive and immediately start a fade-in again.
            frameDelay -= GraphicsUtil.frameTime;
            needsRedraw2 = true;

            if (frameDelay <= 0)
            {
                frameDelay = 0;
                introTimer = 0;

                if (actionKind == 4)
                {
                    setMode(scrollTarget);
                }
                else if (actionKind == 1)
                {
                    setMode(3);
                }
                else if (actionKind == 2)
                {
                    menuActive = true;
                    introTimer = 1;
                }
                else if (actionKind == 3)
                {
                    menuActive = false;
                    introTimer = 1;
                }

                // The action is cleared here, so each request runs only once.
                actionKind = 0;
                return true;
            }
        }

        return false;
    }

    public static void drawMenu(TextRenderer font)
    {
        final int ITEM_LEFT_X = 235;
        final int ITEM_SPACE = 47;

        int y = 100;

        String imagetext = "";

        if ((flags & 1) != 0)
        {
            if (fonts[55] != null)
            {
                fonts[55].drawSprite(GraphicsUtil.graphics, 44, 0, 160, 120, 0, 0, 0);
            }

            font.setStyle(0);
            font.drawString(GraphicsUtil.graphics, GraphicsUtil.getText(69).toUpperCase(), 40, 73, 20);
        }

        // Bit 0 of flags selects the compact layout, which has 5 touch buttons instead of 8.
        // Button 6 has no touch box.
        int buttonCount = ((flags & 1) != 0) ? 5 : 8;

        for (int i = 0; i < buttonCount; i++)
        {
            if (i < 3)
            {
                if (isTouchHeld(93, 95 + (i * ITEM_SPACE), 41, 24))
                {
                    GraphicsUtil.graphics.setColor(0xFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 93, 95 + (i * ITEM_SPACE), 41, 24);
                }
            }
            else if (i == 3 || i == 4)
            {
                // Button index i doubles as the list index, so touch buttons 3 to 5 follow the
                // disabled state of the first list entries.
                if ((itemFlags[i] & 0x80000000) != 0x80000000)
                {
                    if (isTouchHeld(168, 16 + ((i - 3) * (ITEM_SPACE - 1)), 135, 24))
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 16 + ((i - 3) * (ITEM_SPACE - 1)), 135, 24);
                    }
                }
            }
            else if (i == 5)
            {
                if ((itemFlags[i] & 0x80000000) != 0x80000000)
                {
                    if (isTouchHeld(242, 113, 62, 24))
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 242, 113, 62, 24);
                    }
                }
            }
            else if (i == 7)
            {
                if (isTouchHeld(224, 165, 81, 24))
                {
                    GraphicsUtil.graphics.setColor(0xFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 224, 165, 81, 24);
                }
            }
        }

        // Only min(itemCount2, visibleCount) rows are drawn, so an empty list draws nothing and
        // the modulo below never divides by zero.
        for (int i = 0; i < ((itemCount2 < visibleCount) ? itemCount2 : visibleCount); i++)
        {
            int itemIndex = (missCount + i) % itemCount2;
            int icon = 0;

            // An entry with text id 46 restarts the row position at y 21. Rows after it continue
            // 46 pixels apart.
            if ((itemFlags[itemIndex] & 0xfffffff) == 46)
            {
                y = 21;
            }

            if (itemIndex >= 0)
            {
                int btnId = itemFlags[itemIndex] & 0xfffffff;
                String btnName = GraphicsUtil.getText(btnId);

                if ((itemFlags[itemIndex] & 0x80000000) == 0x80000000)
                {
                    font.setStyle(3);
                }
                else if ((i + missCount) == cursor)
                {
                    // The cursor row keeps the previous font style unless the entry has the
                    // highlight flag.
                    if ((itemFlags[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }
                else
                {
                    font.setStyle(0);
                    if ((itemFlags[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }

                // Ids 30, 91 and 291 show text 34 or 35 depending on their boolean. The icon value
                // is only tested for being non-zero here.
                switch (btnId)
                {
                    case 30:
                    {
                        icon = flagE2 ? 111 : 164;
                        imagetext = flagE2 ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35);
                        break;
                    }
                    case 71:
                    {
                        if ((flags & 1) != 0)
                        {
                            if ((i + missCount) != cursor)
                            {
                                font.setStyle(0);
                            }

                            font.drawString(GraphicsUtil.graphics, btnName, 236, 69, 17);
                        }
                        else
                        {
                            if ((i + missCount) != cursor)
                            {
                                font.setStyle(0);
                            }

                            font.drawString(GraphicsUtil.graphics, btnName, 266, 169, 17);
                        }

                        font.setStyle(0);
                        // continue skips the y += 46 below, so entries 71 and 73 are drawn at
                        // fixed places and take no row space.
                        continue;
                    }

                    case 73:
                    {
                        if ((i + missCount) != cursor)
                        {
                            font.setStyle(0);
                        }

                        font.drawString(GraphicsUtil.graphics, btnName, 271, 120, 17);
                        font.setStyle(0);
                        continue;
                    }

                    case 91:
                    {
                        icon = isReady ? 111 : 164;
                        imagetext = isReady ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35);
                        break;
                    }

                    case 291:
                    {
                        icon = flagD2 ? 111 : 164;
                        imagetext = flagD2 ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35);
                        break;
                    }

                    default:
                        break;
                }

                if (icon > 0)
                {
                    font.drawString(GraphicsUtil.graphics, imagetext, 113, y + 3, 17);
                }
                else
                {
                    font.drawString(GraphicsUtil.graphics, btnName, ITEM_LEFT_X, y + 2, 17);
                }

                font.setStyle(0);
            }
            y += 46;
        }
    }

    public static void drawItems(TextRenderer font, int begin, int end, int add, int length, int top)
    {
        String btnName = null;
        int y = end;

        // Exactly skillIds.length entries are drawn, whatever itemCount2 is, so itemFlags must
        // hold at least that many.
        for (int i = 0; i < skillIds.length; i++)
        {
            int itemIndex = i;
            if (i >= 0)
            {
                if ((itemFlags[itemIndex] & 0xfffffff) == 91)
                {
                    btnName = GraphicsUtil.getText(91) + " " + (isReady ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35));
                }
                else if ((itemFlags[itemIndex] & 0xfffffff) == 291)
                {
                    btnName = GraphicsUtil.getText(291) + " " + (flagD2 ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35));
                }
                else if ((itemFlags[itemIndex] & 0xfffffff) == 30)
                {
                    btnName = GraphicsUtil.getText(30) + " " + (flagE2 ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35));
                }
                else
                {
                    int btnId = itemFlags[itemIndex] & 0xfffffff;
                    btnName = GraphicsUtil.getText(btnId);
                }

                font.measure(btnName.toUpperCase(), null);

                if ((itemFlags[itemIndex] & 0x80000000) == 0x80000000)
                {
                    font.setStyle(3);
                }
                else if ((i + missCount) == cursor)
                {
                    // The cursor row calls drawHighlight instead of setting a font style, so it is
                    // drawn in whatever style is current.
                    drawHighlight();
                }
                else
                {
                    font.setStyle(0);
                    if ((itemFlags[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }

                if ((itemFlags[itemIndex] & 0x40000000) == 0x40000000) { hasIcon = Extras.drawIcon(GraphicsUtil.graphics, background, 309, y + 2, 24); }

                if ((itemValues == skillIds) && (SaveState.readSlot(itemIndex) != 0))
                {
                    // The skill sprite frame is the skill level plus 4. Level 0 draws no frame.
                    fonts[55].drawSprite(GraphicsUtil.graphics, SaveState.readSlot(itemIndex) + 4, 0, begin + 112, y + 9, 0, 0, 0);
                }

                font.drawString(GraphicsUtil.graphics, btnName, begin + 4, y + 4, top);

                font.setStyle(0);
            }

            // Each row advances add + length + 1 pixels. For example, add 30 and length 4 give 35.
            y += (add + (length + 1));

            // After the fourth entry the list continues in a second column.
            if (i >= 3)
            {
                if (!isSoundEnabled)
                {
                    // isSoundEnabled is used as a one-shot latch so the column switches only once.
                    // It is cleared after the loop for the next call.
                    isSoundEnabled = true;

                    begin = 165;
                    y = 16;
                }
            }
        }

        isSoundEnabled = false;
    }

    private static void drawHighlight()
    {
        // Touch buttons exist only in mode 19.
        if (gameMode == 19)
        {
            boolean hasTopButtons = false;

            int BUTTON_LEFT = 16;
            int BUTTON_TOP = 80;
            final int BUTTON_WIDTH = 82;
            final int BUTTON_HEIGHT = 23;
            final int BUTTON_SPACING = 35;

            for (int i = 0; i < skillIds.length; i++)
            {
                // Entries 0 to 3 form a column at x 16 starting at y 80. Entries from 4 onward
                // form a column at x 168 starting at y 13. Rows are 35 pixels apart. For example,
                // entry 2 sits at y 150 and entry 5 at y 48.
                if (i >= 4)
                {
                    if (!hasTopButtons)
                    {
                        BUTTON_LEFT = 168;
                        BUTTON_TOP = 13;
                        hasTopButtons = true;
                    }
                }

                if (!hasTopButtons)
                {
                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTouchHeld(BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            GraphicsUtil.graphics.setColor(0xFF0000);
                            GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT);
                        }
                    }

                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        // Only enabled entries can be tapped. A tap starts a three-frame feedback
                        // for that entry.
                        if (isTapped(BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            menuTimer = 3;
                            bonusTimer = i;
                        }
                    }
                }
                else
                {
                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTouchHeld(BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            GraphicsUtil.graphics.setColor(0xFF0000);
                            GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT);
                        }
                    }

                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTapped(BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            menuTimer = 3;
                            bonusTimer = i;
                        }
                    }
                }
            }

            // Blink the tapped button for a few frames.
            if (menuTimer > 0)
            {
                boolean hasTopButtons2 = false;
                int BUTTON_LEFT2 = 16;
                int BUTTON_TOP2 = 80;
                final int BUTTON_WIDTH2 = 82;
                final int BUTTON_HEIGHT2 = 23;
                final int BUTTON_SPACING2 = 35;

                if (bonusTimer >= 4)
                {
                    BUTTON_LEFT2 = 168;
                    BUTTON_TOP2 = 13;
                    hasTopButtons2 = true;
                }

                if (!hasTopButtons2)
                {
                    // Each call draws one step, black then red then black, while the timer counts
                    // down from 3.
                    if (menuTimer == 3)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT2, BUTTON_TOP2 + (bonusTimer * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (menuTimer == 2)
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT2, BUTTON_TOP2 + (bonusTimer * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (menuTimer == 1)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT2, BUTTON_TOP2 + (bonusTimer * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }
                }
                else
                {
                    if (menuTimer == 3)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT2, BUTTON_TOP2 + ((bonusTimer - 4) * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (menuTimer == 2)
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT2, BUTTON_TOP2 + ((bonusTimer - 4) * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (menuTimer == 1)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, BUTTON_LEFT2, BUTTON_TOP2 + ((bonusTimer - 4) * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }
                }

                if (--menuTimer < 0) { menuTimer = 0; }
            }
        }
    }

    private static void openSlots(int[] slots, int count, boolean isConfirm)
    {
        hpLevel = 2;
        dirty = true;

        // The caller's array is kept and changed in place, not copied.
        itemFlags2 = slots;
        lastKey = 46;
        loadKey = GraphicsUtil.getText(46);
        confirmY = 0;
        itemCount = slots.length;
        confirmY = 3;

        // When not game over, the last slot is disabled and left out of the count. Otherwise its
        // disabled bit is cleared with 0x7fffffff.
        if (!gameOver)
        {
            itemFlags2[itemCount - 1] |= 0x80000000;
            itemCount--;
        }
        else
        {
            itemFlags2[itemCount - 1] &= 0x7fffffff;
        }

        messageText = loadKey;

        fonts[1].setStyle(1);
        // The text is wrapped at width 258. The height is the first value of the wrap result times
        // the line height, for example 3 and a line height of 12 give 36.
        shieldTimer = (chunk = fonts[1].wrapText(messageText, 258, false))[0] * fonts[1].lineHeight();
        needsRedraw2 = true;
    }

    private static void openOption(int key, boolean isConfirm)
    {
        endingFlag = true;

        // hpLevel tells the dialogs apart: 0 for this option box, 1 for a submenu, 2 for the slot
        // list. Unlike openSlots, this blocks list navigation.
        hpLevel = 0;
        dirty = false;
        lastKey = key;
        loadKey = GraphicsUtil.getText(key);

        messageText = loadKey;

        fonts[1].setStyle(1);
        shieldTimer = (chunk = fonts[1].wrapText(messageText, 258, false))[0] * fonts[1].lineHeight();
        needsRedraw2 = true;
    }

    private static void openSubmenu(int key, int cy, boolean isConfirm)
    {
        endingFlag = true;

        hpLevel = 1;
        dirty = isConfirm;
        lastKey = key;
        loadKey = GraphicsUtil.getText(key);
        confirmY = cy;
        // A submenu always has two choices. Its dirty flag follows isConfirm.
        itemCount = 2;

        messageText = loadKey;

        fonts[1].setStyle(1);
        shieldTimer = (chunk = fonts[1].wrapText(messageText, 258, false))[0] * fonts[1].lineHeight();
        needsRedraw2 = true;
    }

    // Each record is a count byte followed by that many big-endian shorts; the first short is the record type.
    static void runCommands(byte[] data, int LeverPuzzleState)
    {
        try
        {
            int i = 0;

            // For example, the bytes 02 00 5D 00 07 form one record of type 93 with the argument
            // 7, which goes to Script.run.
            while (i < data.length)
            {
                // The count byte is read unsigned, 0 to 255. A zero count makes arr[0] throw,
                // which ends the read.
                short[] arr = new short[data[i++] & 255];
                for (int j = 0; j < arr.length; j++)
                {
                    arr[j] = GraphicsUtil.readShort(data, i);
                    i += 2;
                }

                if ((arr[0] == 6) || (arr[0] == 28))
                {
                    // Types 6 and 28 build the player and share it with World. Its flags depend on
                    // whether the chapter phase is active.
                    player = Entity.player = (Player) Entity.create(arr[0], LeverPuzzleState, arr);

                    if (isPhaseActive(chapter))
                    {
                        player.setFlag(64);
                    }
                    else
                    {
                        player.setFlag(192);
                    }
                }
                else if (arr[0] == 93)
                {
                    openLevel(arr[1]);
                }
                else
                {
                    Entity.create(arr[0], LeverPuzzleState, arr);
                }
            }
        }
        catch (Exception e)
        {
            // Reading stops at the first malformed record.
        }

        // This runs even after a malformed record, so loading always finishes.
        Entity.finishLoading(LeverPuzzleState);
    }

    public static void openLevel(int number)
    {
        startGame(number, false);
    }

    public static void startGame(int number, boolean isSpecial)
    {
        // Negative numbers are ignored before anything is released.
        if (number < 0) { return; }

        if (Entity.focusObject != null)
        {
            Entity.release(1);
            Entity.focusObject.state = 0;
            Entity.focusObject.alpha = 0;
            Entity.focusObject = null;
        }

        if (currentTransition != null)
        {
            currentTransition.dispose();
            currentTransition = null;
        }

        // A special start uses the number as the level id directly. If the resolved id is
        // negative, no level is loaded and currentTransition stays null after the disposal above.
        int level = isSpecial ? number : Level.resolveId(number);
        if (level >= 0)
        {
            // The player's controller is cancelled before loading, if it is active or pending.
            if (player != null && player.controller != null && (player.controller.isActive() || player.controller.isPending())) { player.controller.cancel(); }
            currentTransition = new Level();
            currentTransition.load(level);
            currentTransition.start();
        }
    }

    public static void resetAll()
    {
        if (menuCanvas != null) { menuCanvas.setPosition(-1, -1); }

        buttonMode = 0;

        // Sound and input are stopped and the player destroyed before the world is cleared and
        // rebuilt from byteData.
        requestStop();
        resetInput();

        if (player != null) { player.destroy(); }
        Entity.player = null;
        player = null;
        currentScreen = null;
        currentTransition = null;

        Entity.resetAll();

        if (byteData != null)
        {
            loadSprites();
            runCommands(byteData, 0);
        }

        resetLevel(false);

        setMode(10);
    }

    private static void ensureBlock(int index)
    {
        // Each block is loaded lazily on first use. A null result is retried on the next call.
        if (frameData[index] != null) { return; }
        frameData[index] = GraphicsUtil.readData(index);
    }

    private static void drawButton(int x, int y, int w, int h)
    {
        int boxLeft = 95;
        x = boxLeft;
        int boxTop = y;
        int boxWidth = w;

        // With no feedback running, the box is solid red. Otherwise it blinks black, red, black as
        // feedbackTimer runs from 3 to 1. The timer is counted down in drawHighlight.
        if (menuTimer <= 0)
        {
            GraphicsUtil.graphics.setColor(0xFF0000);
            GraphicsUtil.drawBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
        }

        if (menuTimer > 0)
        {
            if (menuTimer == 3)
            {
                GraphicsUtil.graphics.setColor(0x000000);
                GraphicsUtil.drawBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
            }

            if (menuTimer == 2)
            {
                GraphicsUtil.graphics.setColor(0xFF0000);
                GraphicsUtil.drawBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
            }

            if (menuTimer == 1)
            {
                GraphicsUtil.graphics.setColor(0x000000);
                GraphicsUtil.drawBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
            }
        }
    }

    private static void checkPending()
    {
        // Track 2 starts only when no mode, transition or screen is active, the chapter phase is
        // on, and channel 0 is idle.
        if (hasActiveMode()) { return; }

        if ((currentTransition != null) || (currentScreen != null)) { return; }

        if (isPhaseActive(chapter))
        {
            try
            {
                if (Sprite.isPlaying(0))
                {
                    return;
                }
            }
            catch (Exception e)
            {
                // Treated as not playing.
            }

            playTrack(2);
        }
    }

    public static void playMusic(int idx)
    {
        // Sound 31 is never played, and nothing plays unless flagD2 is set.
        if (idx == 31) { return; }

        if (flagD2)
        {
            try
            {
                if (Sprite.isPlaying(0))
                {
                    // A playing sound is replaced when its levelTable value is greater than the
                    // new sound's, or when flagG is set. Sound ids index levelTable, so they must
                    // stay within its rows.
                    int oldSet = Sprite.currentSound(0);
                    // Only interrupt a sound of higher priority when a stop was requested.
                    if (levelTable[oldSet][0] > levelTable[idx][0] || flagG)
                    {
                        Sprite.stop(0);
                        lastAngle = idx;
                        flagG = false;
                        Sprite.play(0, idx, 1, 100, levelTable[idx][0]);
                    }
                }
                else
                {
                    Sprite.stop(0);
                    lastAngle = idx;
                    flagG = false;
                    Sprite.play(0, idx, 1, 100, levelTable[idx][0]);
                }
            }
            catch (Exception e)
            {
                // Any playback error turns into a stop request.
                requestStop();
            }
        }
    }

    public static void playTrack(int index)
    {
        // Tracks 1, 13, 14 and 16 are never started here.
        if ((index == 1) || (index == 16) || (index == 13) || (index == 14)) { return; }

        try
        {
            // While channel 0 plays something last started with id 0 to 18, new tracks are
            // skipped, except track 15.
            if (Sprite.isPlaying(0) && (lastAngle >= 0) && (lastAngle <= 18) && (index != 15))
            {
                return;
            }
        }
        catch (Exception e)
        {
            // Treated as not playing.
        }

        if (flagE2)
        {
            Sprite.stop(0);
            lastAngle = index;
            flagG = false;

            // The channel is released and then given 10 ms before the new track starts.
            Sprite.release(0);

            try
            {
                Thread.sleep(10L);
            }
            catch (Exception e)
            {
                // Interrupted sleeps are harmless here.
            }

            // While paused, nothing is started, but lastAngle is already updated.
            if (!GraphicsUtil.isPaused)
            {
                Sprite.play(0, index, 1, 100, 0);
                Sprite.flush();
            }
        }
    }

    public static void stopPlayback()
    {
        // flagG makes the next playMusic call replace whatever is playing.
        flagG = true;
        Sprite.release(0);
        Sprite.flush();
    }

    private static void requestStop()
    {
        if (flagE2 || flagThree) { stopPlayback(); }
        // flagG is set even when neither sound flag is on.
        flagG = true;
    }

    private static void loadSprite(int index) {
        // A slot is built only while it is empty and flagged in needsLoad. Later calls do nothing
        // until the slot is set back to null. This method never clears needsLoad.
        if (fonts[index] == null && needsLoad[index]) {
            // The shared pixel buffer is created on first use, before any sprite in this switch is
            // built.
            if (TextRenderer.pixelBuffer == null) {
                TextRenderer.pixelBuffer = new byte[11000];
            }
            switch (index) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 11:
                case 12:
                case 13:
                case 15:
                case 18:
                case 20:
                case 21:
                case 25:
                case 26:
                case 28:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 43:
                case 48:
                case 49:
                case 50:
                case 54:
                case 55:
                case 57:
                case 58:
                    // Index 57 outside chapter 6, and indices 26, 50, 43, 30, 32 and 35 below,
                    // take the plain path. They are loaded with the true flags and activated,
                    // without recolouring or clipping.
                    if (index == 57 && chapter != 6) {
                        fonts[index] = loadSpriteSimple(index, 1, true, true);
                        fonts[index].setActive(true);
                        return;
                    }
                    if (index == 26) {
                        fonts[index] = loadSpriteSimple(index, 1, true, true);
                        fonts[index].setActive(true);
                        return;
                    }
                    if (index == 50) {
                        fonts[index] = loadSpriteSimple(index, 1, true, true);
                        fonts[index].setActive(true);
                        return;
                    }
                    if (index == 43) {
                        fonts[index] = loadSpriteSimple(index, 1, true, true);
                        fonts[index].setActive(true);
                        return;
                    }
                    if (index == 30) {
                        fonts[index] = loadSpriteSimple(index, 1, true, true);
                        fonts[index].setActive(true);
                        return;
                    }
                    if (index == 32) {
                        fonts[index] = loadSpriteSimple(index, 1, true, true);
                        fonts[index].setActive(true);
                        return;
                    }
                    if (index == 35) {
                        fonts[index] = loadSpriteSimple(index, 1, true, true);
                        fonts[index].setActive(true);
                        return;
                    }
                    // Indices 33 and 31 skip the recolour path and get the same plain load at the
                    // end of this case.
                    if (index != 33 && index != 31) {
                        fonts[index] = loadSpriteSimple(index, 1, false, false);
                        int frameCount = fonts[index].frameCount;
                        // pure black pixels become translucent black
                        for (int frame = 0; frame < frameCount; ++frame) {
                            for (int pixel = 0; pixel < fonts[index].frames[0][frame].length; ++pixel) {
                                // The mask ignores alpha, so any pixel whose colour is black
                                // matches. Integer.MIN_VALUE is 0x80000000, which is black at
                                // alpha 0x80.
                                if ((fonts[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                    fonts[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                                }
                            }
                        }

                        if (index == 13) {
                            // Table rows are five ints: four setClip arguments, then the chapter
                            // they apply to, with -1 meaning every chapter. Every matching row is
                            // applied in order. The table length must be a multiple of five, or
                            // the last row reads past the end.
                            for (int i = 0; i < offsetTable.length; i += 5) {
                                if (offsetTable[i + 4] == -1 || chapter == offsetTable[i + 4]) {
                                    fonts[index].prepareImages(offsetTable[i], offsetTable[i + 1], offsetTable[i + 2], offsetTable[i + 3]);
                                }
                            }

                            // Activation depends only on the flag for the current chapter, so
                            // chapter must be a valid index into offsetFlag.
                            for (int i = 0; i < offsetFlag.length; ++i) {
                                if (offsetFlag[chapter]) {
                                    fonts[index].setActive(true);
                                }
                            }
                        }

                        if (index == 25) {
                            for (int i = 0; i < rowTable.length; i += 5) {
                                if (rowTable[i + 4] == -1 || chapter == rowTable[i + 4]) {
                                    fonts[index].prepareImages(rowTable[i], rowTable[i + 1], rowTable[i + 2], rowTable[i + 3]);
                                }
                            }

                            for (int i = 0; i < scaleFlag.length; ++i) {
                                if (scaleFlag[chapter]) {
                                    fonts[index].setActive(true);
                                }
                            }
                        }

                        if (index == 18) {
                            for (int i = 0; i < sprite18Rects.length; i += 5) {
                                if (sprite18Rects[i + 4] == -1 || chapter == sprite18Rects[i + 4]) {
                                    fonts[index].prepareImages(sprite18Rects[i], sprite18Rects[i + 1], sprite18Rects[i + 2], sprite18Rects[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite18Stages.length; ++i) {
                                if (sprite18Stages[chapter]) {
                                    fonts[index].setActive(true);
                                }
                            }
                        }

                        if (index == 20) {
                            for (int i = 0; i < hitTable.length; i += 5) {
                                if (hitTable[i + 4] == -1 || chapter == hitTable[i + 4]) {
                                    fonts[index].prepareImages(hitTable[i], hitTable[i + 1], hitTable[i + 2], hitTable[i + 3]);
                                }
                            }

                            for (int i = 0; i < hitFlag.length; ++i) {
                                if (hitFlag[chapter]) {
                                    fonts[index].setActive(true);
                                }
                            }
                        }

                        if (index == 7) {
                            for (int i = 0; i < sprite7Rects.length; i += 5) {
                                if (sprite7Rects[i + 4] == -1 || chapter == sprite7Rects[i + 4]) {
                                    fonts[index].prepareImages(sprite7Rects[i], sprite7Rects[i + 1], sprite7Rects[i + 2], sprite7Rects[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite7Stages.length; ++i) {
                                if (sprite7Stages[chapter]) {
                                    fonts[index].setActive(true);
                                }
                            }
                        }

                        if (index == 58) {
                            for (int i = 0; i < sprite58Rects.length; i += 5) {
                                if (sprite58Rects[i + 4] == -1 || chapter == sprite58Rects[i + 4]) {
                                    fonts[index].prepareImages(sprite58Rects[i], sprite58Rects[i + 1], sprite58Rects[i + 2], sprite58Rects[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite58Stages.length; ++i) {
                                if (sprite58Stages[chapter]) {
                                    fonts[index].setActive(true);
                                }
                            }
                        }

                        // Indices 2, 12, 30, 55 and 58 fall out of this switch to the clip
                        // handling below. Every other case returns from inside it.
                        switch (index) {
                            case 2:
                            case 12:
                            case 30:
                            case 55:
                            case 58:
                                break;

                            case 5:
                            case 32:
                            case 57:
                                if (index == 57 && chapter != 6) {
                                    fonts[index].prepareImages(0, 0, -1, -1);
                                    fonts[index].setActive(true);
                                    return;
                                }
                                if (index == 5) {
                                    for (int i = 0; i < counters2.length; i += 5) {
                                        if (counters2[i + 4] == -1 || chapter == counters2[i + 4]) {
                                            fonts[index].prepareImages(counters2[i], counters2[i + 1], counters2[i + 2], counters2[i + 3]);
                                        }
                                    }

                                    for (int i = 0; i < counters2Flags.length; ++i) {
                                        if (counters2Flags[chapter]) {
                                            fonts[index].setActive(true);
                                        }
                                    }
                                }
                                return;

                            case 6:
                                fonts[index].setTiming(0, 11, -1);
                                return;

                            case 7: {
                                // The frame count is read before reset() and reused for both
                                // setOffsets calls.
                                int count = fonts[index].frameCount;
                                fonts[index].reset();
                                fonts[index].setOffsets(0, 0, 0, count);
                                fonts[index].setFrames(count, 1);
                                fonts[index].setOffsets(0, count, 0, 1);
                                fonts[index].finish(true);
                                fonts[index].setRange(0, -1);
                                fonts[index].cache = null;
                                return;
                            }

                            case 13:
                            case 18:
                            case 25:
                                return;

                            case 26:
                                if (chapter == 8) {
                                    fonts[index].prepareImages(0, 0, -1, -1);
                                    fonts[index].setActive(true);
                                    return;
                                }
                                break;

                            case 28:
                                fonts[index].prepareImages(0, 0, -1, -1);
                                fonts[index].setActive(true);
                                return;

                            case 43:
                                if (isCurrentPhaseDone()) {
                                    fonts[index].prepareImages(0, 0, -1, -1);
                                    fonts[index].setActive(true);
                                    return;
                                }
                                fonts[index].finish(true);
                                fonts[index].setRange(0, -1);
                                fonts[index].cache = null;
                                return;

                            case 48: {
                                int count = fonts[index].frameCount;
                                fonts[index].reset();
                                fonts[index].setOffsets(0, 0, 0, count);
                                fonts[index].setFrames(count, 1);
                                fonts[index].setOffsets(0, count, 0, 0);
                                fonts[index].prepareImages(0, 0, -1, -1);
                                fonts[index].setActive(true);
                                return;
                            }

                            case 49:
                                if (index == 53) {
                                    fonts[index].prepareImages(0, 0, -1, -1);
                                    fonts[index].setActive(true);
                                    return;
                                }

                                if (index == 49) {
                                    fonts[index].prepareImages(0, 0, -1, -1);
                                    fonts[index].setActive(true);
                                    return;
                                }

                                fonts[index].setFrames(0, 1);
                                fonts[index].prepareImages(0, 0, -1, -1);
                                fonts[index].setActive(true);
                                return;

                            default:
                                fonts[index].finish(true);
                                fonts[index].setRange(0, -1);
                                fonts[index].cache = null;
                                return;
                        }

                        if (index == 55) {
                            // Only index 55 gets this fixed clip before the reset and finish
                            // sequence.
                            fonts[index].prepareImages(0, 62, 62, -1);
                        }

                        if (index == 12) {
                            for (int i = 0; i < firstTable.length; i += 5) {
                                if (firstTable[i + 4] == -1 || chapter == firstTable[i + 4]) {
                                    fonts[index].prepareImages(firstTable[i], firstTable[i + 1], firstTable[i + 2], firstTable[i + 3]);
                                }
                            }

                            for (int i = 0; i < firstFlag.length; ++i) {
                                if (firstFlag[chapter]) {
                                    fonts[index].setActive(true);
                                }
                            }

                            // This break leaves the outer switch, so index 12 skips the reset and
                            // finish sequence below and goes straight to the final return.
                            break;
                        }

                        fonts[index].reset();
                        fonts[index].finish(true);
                        fonts[index].setRange(0, -1);
                        fonts[index].cache = null;
                        return;
                    }
                    fonts[index] = loadSpriteSimple(index, 1, true, true);
                    fonts[index].setActive(true);
                    return;

                case 4: {
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    int frameCount = fonts[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < fonts[index].frames[0][frame].length; ++pixel) {
                            if ((fonts[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                fonts[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                            }
                        }
                    }

                    // This uses the same five-int row layout as the other clip tables, with -1 in
                    // the last slot for every chapter.
                    for (int i = 0; i < counters3.length; i += 5) {
                        if (counters3[i + 4] == -1 || chapter == counters3[i + 4]) {
                            fonts[index].prepareImages(counters3[i], counters3[i + 1], counters3[i + 2], counters3[i + 3]);
                        }
                    }

                    for (int i = 0; i < counters3Flags.length; ++i) {
                        if (counters3Flags[chapter]) {
                            fonts[index].setActive(true);
                        }
                    }
                    break;
                }

                case 8:
                case 61: {
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    int frameCount = fonts[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < fonts[index].frames[0][frame].length; pixel++) {
                            if ((fonts[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                // -872415232 is 0xCC000000, which is black at alpha 0xCC. That is
                                // more opaque than the 0x80 used for the other sprites.
                                fonts[index].frames[0][frame][pixel] = -872415232;
                            }
                        }
                    }

                    fonts[index].finish(true);
                    fonts[index].setRange(0, -1);
                    fonts[index].cache = null;
                    return;
                }

                case 19:
                case 27:
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    // Only the first frame of the first set is recoloured here.
                    for (int step = 0; step < fonts[index].frames[0][0].length; ++step) {
                        if ((fonts[index].frames[0][0][step] & 0xFFFFFF) == 0) {
                            fonts[index].frames[0][0][step] = Integer.MIN_VALUE;
                        }
                    }

                    // In a phase-active chapter the sprite is hidden, but it is still clipped and
                    // activated.
                    if (isPhaseActive(chapter)) {
                        fonts[index].setHidden(true);
                    }
                    fonts[index].prepareImages(0, 0, -1, -1);
                    fonts[index].setActive(true);
                    return;

                case 22:
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    fonts[index].setBounds(0, 0, 9, -1);
                    fonts[index].setTiming(0, 18, -1);
                    fonts[index].setTiming(0, 8, -1);
                    fonts[index].finish(true);
                    fonts[index].setRange(0, -1);
                    fonts[index].cache = null;
                    return;

                case 36:
                case 37:
                    fonts[index] = loadSpriteSimple(index, 1, true, true);
                    fonts[index].setActive(true);
                    return;

                case 38:
                case 42:
                    // State two selects variant 2 with mode 1; otherwise variant 1 is loaded with
                    // no mode set.
                    if (isStateTwo()) {
                        fonts[index] = loadSpriteFull(index, 2, true, true, true);
                        fonts[index].setMode(1);
                        return;
                    }
                    fonts[index] = loadSpriteFull(index, 1, true, true, true);
                    return;

                case 40: {
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    // Both image tables are replaced, 31 rows each, every time this sprite is
                    // built.
                    Entity.startImages = new Image[31][];
                    Entity.endImages = new Image[31][];
                    // This is the source frame for the end images: 0 by default, 23 in chapter 2
                    // and 74 in chapter 7. The start images always use 33.
                    int stage = 0;
                    if (chapter == 2) {
                        stage = 23;
                    }

                    if (chapter == 7) {
                        stage = 74;
                    }

                    // These image extractions run before the black-to-translucent pass further
                    // down. Moving that pass above them would hand loadImages the altered pixels.
                    for (int row = 0; row < 29; ++row) {
                        // Precedence makes this row * rowHeight / 4 before adding 10; with
                        // rowHeight 20, row 3 sits at 10 + 60 / 4 = 25. Rows 29 and 30 are set
                        // below at the fixed heights 80 and 90.
                        Entity.startImages[row] = Entity.loadImages(fonts[40], 33, 10 + row * 7 / 4);
                        Entity.endImages[row] = Entity.loadImages(fonts[40], stage, 10 + row * 7 / 4);
                    }

                    Entity.startImages[29] = Entity.loadImages(fonts[40], 33, 80);
                    Entity.endImages[29] = Entity.loadImages(fonts[40], stage, 80);
                    Entity.startImages[30] = Entity.loadImages(fonts[40], 33, 90);
                    Entity.endImages[30] = Entity.loadImages(fonts[40], stage, 90);
                    Entity.backdrop = Entity.loadBackdrop(fonts[40], 54, 16);
                    int frameCount = fonts[index].frameCount;
                    fonts[index].setHidden(true);

                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < fonts[index].frames[0][frame].length; ++pixel) {
                            if ((fonts[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                fonts[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                            }
                        }
                        fonts[index].prepareImages(frame, 0, -1, -1);
                    }

                    fonts[index].setActive(true);
                    return;
                }

                case 41:
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    fonts[index].prepareImages(0, 0, -1, -1);
                    fonts[index].setActive(true);
                    return;

                case 44:
                case 46:
                case 47:
                    fonts[index] = loadSpriteFull(index, 1, true, true, true);
                    // Each of 44, 46 and 47 replaces GameCanvas.icons, so the one loaded last
                    // wins.
                    Entity.icons = Entity.loadImages(fonts[index], 28);
                    return;

                case 45: {
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    int offset = fonts[index].frameCount;
                    fonts[index].reset();
                    fonts[index].setOffsets(0, 0, 0, offset);
                    fonts[index].setFrames(offset, 1);
                    fonts[index].setOffsets(0, offset, 0, 1);
                    fonts[index].setTiming(0, 0, -1);
                    fonts[index].finish(true);
                    fonts[index].setRange(0, -1);
                    fonts[index].cache = null;
                    return;
                }

                case 53:
                    fonts[index] = loadSpriteSimple(index, 1, true, true);
                    fonts[index].setActive(true);
                    return;

                case 56: {
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    int frameCount = fonts[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < fonts[index].frames[0][frame].length; pixel++) {
                            if ((fonts[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                // -1157627904 is 0xBB000000, which is black at alpha 0xBB.
                                fonts[index].frames[0][frame][pixel] = -1157627904;
                            }
                        }
                    }

                    fonts[index].finish(true);
                    fonts[index].setRange(0, -1);
                    fonts[index].cache = null;
                    return;
                }

                case 59:
                    fonts[index] = loadSpriteSimple(index, 1, false, false);
                    fonts[index] = loadSpriteSimple(index, 1, true, true);
                    fonts[index].setFrames(0, 1);
                    fonts[index].prepareImages(0, 0, -1, -1);
                    fonts[index].finish(true);
                    fonts[index].setRange(0, -1);
                    fonts[index].cache = null;
                    return;

                default:
                    fonts[index] = loadSpriteSimple(index, 1, true, true);
                    // For these indices the loaded sprite is released at once and the slot left
                    // null. Because needsLoad stays set, the next call builds it again.
                    if (index != 10 && index != 6 && index != 23) {
                        break;
                    }
                    fonts[index].release();
                    fonts[index] = null;
                    break;
            }
            return;
        }
    }

    // Bits 0x5 request a load, bits 0xA request an unload of the resource
    private static boolean syncResource(int n) {
        // Returns true when the flag is zero or the resource is already in the requested state.
        // Returns false right after a load attempt and true after an unload attempt. A flag with
        // none of bits 0 to 3 set also returns false. The unload branch leaves the flag as it is.
        boolean result = false;
        if (saveBuffer[n] == 0) {
            return true;
        }
        if ((saveBuffer[n] & 5) != 0) {
            if (Sprite.isLoaded(n)) {
                return true;
            }
            try {
                byte[][] table = levelTable;
                Sprite.load("/3", n, false, 1);
                // The compound assignment narrows back to byte and clears only bit 0. A request of
                // 5 becomes 4, which still matches the load mask, so later calls report true once
                // the sprite is loaded. If load throws, bit 0 stays set and the next call tries
                // again.
                saveBuffer[n] &= 0xFFFFFFFE;
            } catch (Exception e) {
            }
            result = false;
        } else if ((saveBuffer[n] & 0xA) != 0) {
            if (!Sprite.isLoaded(n)) {
                return true;
            }
            try {
                Sprite.unload(n);
            } catch (Exception e) {
            }
            result = true;
        }
        return result;
    }

    private static void markPending(int n, int n2) {
        if (Sprite.isLoaded(n)) {
            return;
        }
        // This overwrites any bits already stored with the plain load request 1. A resource that
        // is already loaded is left untouched.
        saveBuffer[n] = 1;
    }

    public static void setSequence(int start, int[] sequence, int count) {
        // activeIdTable shares the caller's array, while itemFlags receives a copy of the values.
        // itemFlags must be at least sequence.length long.
        itemValues = sequence;
        itemCount2 = sequence.length;
        for (int idx = 0; idx < itemCount2; ++idx) {
            itemFlags[idx] = sequence[idx];
        }
        
        visibleCount = count;
        missCount = 0;
        // A negative start puts the cursor on the first entry. Otherwise the saved position comes
        // from counters[start].
        cursor = start < 0 ? 0 : counters[start];

        // A cursor at or past itemCount2 would point past the last entry, so it resets to 0.
        if (cursor >= itemCount2) {
            cursor = 0;
        }

        // This scrolls so the cursor lands on the last visible row. With count 5 and cursor 7,
        // missCount is 7 - 4 = 3.
        if (cursor > visibleCount - 1) {
            missCount = cursor - (visibleCount - 1);
        }
    }

    public static boolean hasFlaggedEntry(int flag) {
        for (int idx = 0; idx < itemCount2; ++idx) {
            // The low 28 bits hold the id and the sign bit marks the entry. Bits 28 to 30 are
            // ignored, so 0x80000005 matches flag 5.
            if ((itemFlags[idx] & 0xFFFFFFF) == flag && (itemFlags[idx] & Integer.MIN_VALUE) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAtCursor(int flag) {
        for (int idx = 0; idx < itemCount2; ++idx) {
            // This is true only when the matching entry sits exactly at the cursor. The same id
            // elsewhere does not count.
            if ((itemFlags[idx] & 0xFFFFFFF) == flag && idx == cursor) {
                return true;
            }
        }
        return false;
    }
}
