import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends GraphicsUtil {

	public static int		   previousMode;

	public static int          gameMode;

	public static int          nextMode;

	private static boolean modeChangePending;
	private static boolean modeEntryPending;
	private static int modeFrames;
	private static int modeTime;
	/**
	 * -1 is no valid array index, so leftSoftKey and rightSoftKey must be checked before they
	 * index anything.
	 */
	private static int leftSoftKey = -1;
	private static int rightSoftKey = -1;
	private static boolean selectionLocked = false;
	private static int loadKind;
	private static int targetMode;
	private static int loadStep;
	private static int loadStepCount;
	private static boolean loadPending;
	private static boolean loadDone;
	private static byte[] soundLoadFlags;

	public static final int[] mainMenuIds = new int[] { 267, 62, 268, 63, 66, 69, 75 };

	public static final int[] chapterIds = new int[] { 238, 239, 240, 241, 242, 243, 244, 245, 246, 247 };

	public static final int[] pauseMenuIds = new int[] { 105, 100, 269, 101, 70, 60, 333 };

	private static int[] failMenuIds = new int[] { 229, 101, 60 };

	public static final int[] optionsMenuIds = new int[] { 30, 291, 91, 46, 90, 73, 71 };
	private static int[] difficultyIds = new int[] { 47, 48, 49 };
	private static int[] savedCursors = new int[] { 0, 0, 0, 0, 0, 0 };
	public static int[] itemValues;
	private static int[] menuEntries = new int[20];
	private static int cursor;
	private static int firstVisible;
	private static int menuEntryCount;
	private static int visibleCount;
	private static int pendingAction;
	private static int tappedEntry;

	private static boolean secondColumn;
	private static boolean navigationBlocked;

	public static boolean dialogOpen;

	private static boolean answerPending;
	private static int dialogKind;
	private static int dialogId;

	private static String dialogText;

	private static int dialogChoice;

	private static boolean confirmEnabled;

	private static int messageHeight;

	private static int[] dialogEntries;

	private static int dialogChoiceCount;

	private static int pendingTouchY;
	private static int pendingItem;
	private static int pendingTextY;

	private static boolean difficultyPicked;

	public static short[] wrappedLines;

	static SpeechBubble currentBubble;

	static byte[][] screenRecords;

	public static boolean newGame;

	public static boolean hardUnlocked;

	static boolean soundEffectsOn;

	public static boolean vibrationOn;

	public static boolean linkOpened;

	static boolean musicOn;

	private static boolean flagThree;

	/**
	 * Forty-eight rows of two bytes. The first byte ranges from 1 to 5 and the second is 0 or 1.
	 * The first nineteen rows are all {1, 0}.
	 */
	private static byte[][] soundPriorities = new byte[][] { { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 },
			{ 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 2, 1 }, { 4, 0 }, { 2, 1 }, { 2, 1 }, { 2, 1 },
			{ 2, 0 }, { 2, 1 }, { 4, 1 }, { 2, 1 }, { 2, 1 }, { 5, 1 }, { 3, 1 }, { 2, 0 }, { 4, 0 }, { 2, 0 }, { 2, 1 }, { 4, 0 }, { 5, 0 },
			{ 2, 1 }, { 5, 0 }, { 2, 1 }, { 5, 0 }, { 2, 1 }, { 4, 0 }, { 3, 1 }, { 2, 0 }, { 5, 0 }, { 2, 0 }, { 2, 0 } };

	private static int lastSoundId = -1;

	private static boolean playbackStopped;

	static Player player;

	static int replayChapter;

	static int chapter;

	private static int unlockedChapters = 1;

	static byte[] levelData;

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
	private static byte[][] extraPalettes = new byte[][] { { 12, 0, 0 }, { 12, 1, 1 }, { 12, 2, 2 }, { 12, 3, 3 }, { 12, 4, 4 }, { 12, 5, 5 }, { 12, 6, 6 }, { 12, 7, 7 }, { 12, 8, 8 }, { 12, 9, 9 }, { 12, 10, 10 }, { 12, 11, 11 }, { 12, 12, 12 }, { 12, 13, 13 }, { 12, 14, 14 }, { 12, 15, 15 }, { 12, 16, 16 }, { 30, 0, 17 }, { 30, 1, 18 }, { 26, 0, 19 }, { 32, 0, 20 }, { 32, 1, 21 }, };

	private static boolean[] needsLoad;

	static Sprite phaseBackdrop;

	public static Entity[] innerPairs;

	private static Entity[] outerPairs;

	static boolean extraUpdate;

	static boolean levelComplete;

	private static long startTime;
	private static long pausedTime;
	private static long pausedSince;

	public static Level currentScript;
	public static boolean scriptRunning;
	public static byte[][][] scriptTracks;

	public static short[] scriptIds;
	static final byte[] operandSizes = new byte[] { 8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1 };

	public static boolean viewOpen = true;

	public static int viewPercent;

	private static boolean letterboxOn;

	private static int letterboxSize;
	private static int cachedSrcWidth;
	private static int cachedSrcHeight;
	private static int cachedDstWidth;
	private static int cachedDstHeight;
	/**
	 * Lengths are fixed at 320 and 240, so anything that fills these arrays must stay within those
	 * counts or it indexes past their ends.
	 */
	private static short[] colMap = new short[320];
	private static short[] rowMap = new short[240];
	private static int[] srcRowOffsets = new int[240];
	private static int[] dstRowOffsets = new int[240];
	public static boolean overlayActive;
	
	
	public static int overlayStep;

	
	public static int overlayColor;

	public static int overlayTarget;

	private static int flashTimer;
	private static int flashAlpha = 60;
	private static int flashCount;

	public static int sequenceStep;

	public static Sprite sequenceSprite;

	/**
	 * Each value has one or two bits set, for example 1028 = 1024 + 4 and 8256 = 8192 + 64.
	 */
	public static final int[] digitKeyMasks = new int[] { 1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512 };

	static int framePresses;

	static int pendingPresses;

	static int heldKeys;

	static int frameKeys;

	static int holdFrames;

	private static int frameReleases;
	private static int pendingReleases;
	private static int lastPresses;
	private static int framesSincePress;

	public static int[] viewRect = new int[4];
	public static int[] wideViewRect = new int[4];

	public static int cameraX;
	public static int cameraY;

	public static int scrollY;

	private static int cameraTargetX;
	private static int cameraTargetY;

	public static int cameraMode;

	private static int cameraSpeedX;
	private static int cameraSpeedY;

	public static int scrollStep;

	public static int focusX;

	public static int focusY;

	public static int autoScrollX;

	private static int shakeFrames;

	private static int shakeDx;
	private static int shakeDy;

	public static TextRenderer hudSprites;
	private static TextRenderer buttonImage;


	private static int spawnCount;

	
	
	public static Sprite hudButton;
	public static Sprite menuCanvas;

	private static int timeoutMark = 3;
	private static long totalPlay;

	private static long lastPlay;

	public static int buttonMode;

	public static int deaths;

	private static int jumpButtonMode;

	public static int difficulty;

	/**
	 * Every entry here also appears in digitKeyMasks, and several repeat, such as 4112 and 1028.
	 */
	private static int[] padDirections = new int[] { 8256, 512, 2304, 2304, 128, 4112, 4112, 2, 1028, 1028, 8, 8256 };

	private static int passSrcWidth;
	private static int passSrcHeight;
	private static int passOutWidth;
	private static int passOutHeight;
	private static int tapFeedback;

	public static int selection;
	/**
	 * -1 is no valid coordinate index, so both must be checked before use.
	 */
	public static int prevTier = -1;
	public static int prevCategory = -1;

	/**
	 * Each entry is a single bit, for example 524288 = 1 << 19 and 256 = 1 << 8. The values 2 and
	 * 1 each appear twice.
	 */
	private static int[] keyMasks = new int[] { 524288, 4, 1, 2, 2, 1, 256 };

	private static int cheatKeyStep;
	private static boolean cheatsOn;
	private static boolean debugVisible;
	private static int debugRow;
	private static int cornerTaps;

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
	private static int[] sprite5Palettes = new int[] { 0, 0, -1, -1, 0, 0, 0, -1, -1, 1, 0, 0, -1, -1, 3, 0, 0, -1, -1, 4, 0, 0, -1, -1, 5, 0, 0, -1,
			-1, 6, 0, 0, -1, -1, 8, 0, 0, -1, -1, 9 };

	/**
	 * False only at indices 2 and 7, the two values missing from the fifth fields of sprite5Palettes.
	 */
	private static boolean[] sprite5Stages = new boolean[] { true, true, false, true, true, true, true, false, true, true };

	private static int[] sprite4Palettes = new int[] { 3, 0, -1, -1, -1 };

	private static boolean[] sprite4Stages = new boolean[] { true, true, true, true, true, true, true, true, true, true };

	/**
	 * Ten records of five ints (fifty values). In every record the second value does not exceed
	 * the third.
	 */
	private static int[] sprite7Palettes = new int[] { 0, 60, 61, -1, -1, 1, 60, 61, -1, -1, 2, 60, 61, -1, -1, 3, 60, 61, -1, -1, 4, 60, 61, -1, -1,
			0, 39, 41, -1, -1, 4, 39, 41, -1, -1, 0, 82, 82, -1, 1, 0, 87, 104, -1, -1, 0, 38, 38, -1, -1 };

	private static boolean[] sprite7Stages = new boolean[] { false, false, false, false, false, false, false, false, false, false };

	/**
	 * Six records of five ints (thirty values).
	 */
	private static int[] sprite18Palettes = new int[] { 0, 0, -1, -1, 0, 0, 65, 65, -1, 1, 0, 102, 102, -1, 1, 0, 118, 128, -1, 1, 0, 129, 134, -1, 1,
			0, 136, 137, -1, 1 };

	private static boolean[] sprite18Stages = new boolean[] { true, false, false, false, false, false, false, false, false, false };

	private static int[] sprite12Palettes = new int[] { 0, 0, -1, -1, 0, 0, 38, 51, -1, 1, 0, 61, 61, -1, 1 };

	private static boolean[] sprite12Stages = new boolean[] { true, false, false, false, false, false, false, false, false, false };

	private static int[] sprite58Palettes = new int[] { 0, 0, 6, -1, -1, 0, 10, 30, -1, -1, 0, 55, 61, -1, -1, 1, 0, 3, -1, -1, 1, 4, 23, -1, -1, 1, 27,
			30, -1, -1, 1, 60, 61, -1, -1 };

	private static boolean[] sprite58Stages = new boolean[] { false, false, false, false, false, false, false, false, false, false };

	/**
	 * Eleven records of five ints. In every record the second value does not exceed the third.
	 */
	private static int[] sprite20Palettes = new int[] { 0, 1, 6, -1, -1, 0, 9, 9, -1, -1, 0, 13, 14, -1, -1, 0, 16, 17, -1, -1, 0, 21, 22, -1, -1, 0,
			25, 26, -1, -1, 0, 30, 30, -1, -1, 0, 41, 41, -1, -1, 0, 44, 44, -1, -1, 0, 122, 122, -1, -1, 0, 119,
			119, -1, -1 };

	private static boolean[] sprite20Stages = new boolean[] { false, false, false, false, false, false, false, false, false, false };

	private static int[] sprite25Palettes = new int[] { 0, 0, -1, -1, 0, 0, 0, -1, -1, 4 };

	private static boolean[] sprite25Stages = new boolean[] { true, false, false, false, true, false, false, false, false, false };

	private static int[] sprite13Palettes = new int[] { 0, 0, -1, -1, 1, 0, 0, -1, -1, 4 };

	private static boolean[] sprite13Stages = new boolean[] { false, true, false, false, true, false, false, false, false, false };

	private static boolean isDirty;

	private static boolean newGamePending;

	private static int lastSelected = -1;

	private static String urlSupport;

	private static boolean shopPending;

	public static boolean active;

	private static int resultsStep;

	private static int[] resultsState;
	private static int[] screenCopy;
	private static int[] thumbnailPixels;

	private static int[] statTextIds = new int[] { 263, 295, 261, 262, 264, 536871177 };

	private static short[] parMinutes = new short[] { 6, 6, 3, 8, 9, 6, 11, 3, 10, 10 };

	/**
	 * One row per entry of parMinutes, ten each. Within every row the three values fall, for
	 * example 10000, 8000, 6000.
	 */
	private static short[][] starScores = new short[][] { { 10000, 8000, 6000 }, { 6000, 4000, 2000 }, { 7000, 5000, 3000 }, { 8500, 6000, 4000 },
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
	private static short[][] tierTextIds = new short[][] { { 300, 301, 302 }, { 303, 304, 305 }, { 306, 307, 308 } };

	public static int languageIndex;
	public static int flags;

	private static boolean suspended;

	public static TextRenderer[] spriteSets;
	private static TextRenderer[] layerSprites;

	private static String messageText;
	private static int fadeState;
	private static int fadeTime;

	public static boolean repaintNeeded;
	private static boolean iconDrawn;
	private static boolean stepZeroDone;
	private static int fpsFrames;
	private static int fps;
	private static long lastFpsTime;

	private static Image promoIcon;

	private static int lastActionTime;
	private static int idleTimeout = 5000;
	private static int resumeTrack = -1;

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
	public static void setMode(int nextState) {
		pendingAction = 0;
		nextMode = nextState;
		// Only mode 16 touches Entity.all, overlay and screenState; any other mode leaves
		// them as they were.
		if (nextState == 16) {
			for (int i = 0; i < Entity.count; i++) {
				if (Entity.all[i].type == 17) {
					Entity.all[i].remove();
				}
			}
			Entity.overlay = null;
			GraphicsUtil.screenState = 1;
		}
		// Every call sets modeChangePending, not only mode 16, and pendingAction is reset to 0 for
		// every mode as well.
		modeChangePending = true;
	}


    // Passes a message to the current state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
    private void handleState(int messageId) {
        // Any exception from a state handler is caught below and is not passed to the caller. The
        // message stops where the exception was thrown.
        try {
            switch (gameMode) {
                case 0:
                    if (messageId == 0) {
                        GraphicsUtil.encoding = "UTF-8";
                        // Every sprite slot index used anywhere must stay below 64.
                        spriteSets = new TextRenderer[64];
                        loadFlagTable(null);
                        soundLoadFlags = new byte[48];
                        newGame = true;
                        soundEffectsOn = false;
                        vibrationOn = false;
                        suspended = false;
                        languageIndex = 0;
                    }
                    if (messageId == 1) {
                        // The first update moves on to state 1, so this state lasts a single
                        // update.
                        setMode(1);
                    }
                    if (messageId == 2) {
                        GraphicsUtil.graphics.setColor(0);
                        GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight, true);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                    }
                    // Messages 4 and 5 clear and set suspended.
                    if (messageId == 4) {
                        suspended = false;
                    }
                    if (messageId == 5) {
                        suspended = true;
                    }
                    break;
                case 1:
                    if (messageId == 0) {
                        // The pack opened here stays open across updates. Steps 3 and 4 read from
                        // it, and step 5 closes it after loading sprite 24. The exit closes the
                        // pack again.
                        GraphicsUtil.openPack("/4");
                        spriteSets[9] = loadSpriteSimple(9, 1, true, true);
                        hudSprites = new TextRenderer();
                        hudSprites = loadSpriteSimple(62, 1, true, true);
                        hudButton = new Sprite(hudSprites, 0, 0);
                        hudButton.setSpriteSet(hudSprites);
                        menuCanvas = new Sprite(hudSprites, 0, 0);
                        menuCanvas.setSpriteSet(hudSprites);
                        buttonImage = new TextRenderer();
                        buttonImage = loadSpriteSimple(63, 1, true, true);
                        loadStep = 0;
                        repaintNeeded = true;

                    }
                    if (messageId == 1) {
                        // loadStep counts loading steps here. Steps 1 and 2, and every step after
                        // 7, fall to the default, which asks for a repaint on each update once
                        // modeTime passes 3000.
                        ++loadStep;
                        // one loading step per update
                        switch (loadStep) {
                            case 3:
                                if (languageIndex == 15 || languageIndex == 16) {
                                    spriteSets[0] = loadSpriteSimple(1, 1, false, false);
                                } else {
                                    spriteSets[0] = loadSpriteSimple(0, 1, false, false);
                                    spriteSets[0].setColorRange(5, 1, 1, -1);
                                    spriteSets[0].setColorRange(5, 39, 40, -1);
                                    spriteSets[0].setColorRange(5, 51, 51, -1);
                                    spriteSets[0].setColorRange(5, 60, 60, -1);
                                }
                                break;

                            case 4:
                                if (languageIndex == 15 || languageIndex == 16) {
                                    // With languageIndex 15 or 16, slot 1 holds the same object as
                                    // slot 0. Anything set on one, such as the palette at step 6,
                                    // applies to both.
                                    spriteSets[1] = spriteSets[0];
                                } else {
                                    spriteSets[1] = loadSpriteSimple(1, 1, false, false);
                                    spriteSets[1].setColorRange(5, 43, 50, -1);
                                    spriteSets[1].setColorRange(5, 5, 5, -1);
                                    spriteSets[1].setColorRange(5, 68, 68, -1);
                                    spriteSets[1].setColorRange(5, 73, 73, -1);
                                }
                                spriteSets[2] = loadSpriteSimple(2, 1, false, false);
                                spriteSets[2].setColorRange(0, 1, 10, -1);
                                break;

                            case 5:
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
                                        int savedWidth = GraphicsUtil.bufferWidth;
                                        GraphicsUtil.bufferWidth = GraphicsUtil.bufferHeight;
                                        GraphicsUtil.bufferHeight = savedWidth;
                                    }
                                    GraphicsUtil.backBuffer = (GraphicsUtil.bufferImage = Image.createImage(GraphicsUtil.bufferWidth, GraphicsUtil.bufferHeight))
                                            .getGraphics();
                                }
                                GraphicsUtil.renderState = 0;
                                GraphicsUtil.bufferReady = true;
                                break;

                            case 6:
                                GraphicsUtil.openPack("/2");
                                short styleColours[] = (short[]) GraphicsUtil.readObject(0);
                                GraphicsUtil.closePack();
                                // Slots 0, 1 and 2 must be filled by steps 3 and 4 before this
                                // palette is applied, so the step order is fixed.
                                spriteSets[1].setPalette(styleColours);
                                spriteSets[0].setPalette(styleColours);
                                spriteSets[2].setPalette(styleColours);
                                break;

                            case 7:
                                GraphicsUtil.openPack("/4");
                                spriteSets[60] = loadSpriteSimple(60, 1, true, true);
                                spriteSets[3] = loadSpriteSimple(3, 1, true, true);
                                GraphicsUtil.closePack();
                                break;

                            default:
                                if (modeTime > 3000) {
                                    repaintNeeded = true;
                                }
                                break;
                        }
                        // Moves to the loading screen only after all seven steps have run and more
                        // than 7000 ticks have passed. loadKind 0 makes that screen use slot 3,
                        // which was loaded at step 7.
                        if (loadStep > 7 && modeTime > 7000) {
                            loadKind = 0;
                            setMode(3);
                        }
                    }
                    // Painting happens only when a redraw was asked for or the display was hidden.
                    // Otherwise the last frame stays on screen.
                    if (messageId == 2 && (repaintNeeded || GraphicsUtil.wasHidden)) {
                        // Slot 60 is drawn only once loadStep is past 7, that is, after step 7
                        // has loaded it.
                        if (loadStep > 7 && modeTime > 3000) {
                            GraphicsUtil.graphics.setColor(-1);
                            GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
                            spriteSets[60].drawFrame(GraphicsUtil.graphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            // setColor uses only the low 24 bits, so 0xff000000 paints black here
                            // and -1 above paints white.
                            GraphicsUtil.graphics.setColor(0xff000000);
                            GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
                            // Centred: on a 320 by 240 screen this is 160, 120.
                            spriteSets[9].drawFrame(GraphicsUtil.graphics, 0, GraphicsUtil.screenWidth >> 1, GraphicsUtil.screenHeight >> 1, 0, 0, 0);
                        }
                        repaintNeeded = false;
                    }
                    // Slots 9 and 60 are null after this, so nothing may draw them once the state
                    // is left.
                    if (messageId == 3) {
                        GraphicsUtil.closePack();
                        loadStep = 0;
                        Entity.targetGraphics = GraphicsUtil.graphics;
                        spriteSets[9].release();
                        spriteSets[9] = null;
                        spriteSets[60].release();
                        spriteSets[60] = null;
                    }
                    break;
                case 2:
                    if (messageId == 0) {
                        setSoftKeys(-1, -1, false);
                        openSubmenu(28, 1, false);
                        dialogOpen = true;
                        fadeState = 1;
                        fadeTime = 0;
                    }
                    if (messageId == 1) {
                        if (answerPending) {
                            answerPending = false;
                            // The three flags follow the answer only when the last closed submenu
                            // was 28. dialogChoice 1 turns all three on, and anything else turns
                            // all three off.
                            if (dialogId == 28) {
                                if (dialogChoice == 1)
                                {
                                    musicOn = true;
                                    soundEffectsOn = true;
                                    flagThree = true;
                                } else {
                                    musicOn = false;
                                    soundEffectsOn = false;
                                    flagThree = false;
                                }
                            }
                        }
                        // State 4 follows on the first update, whether or not an answer arrived.
                        setMode(4);
                    }
                    if (messageId == 2) {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
                    }
                    break;
                case 3:
                    if (messageId == 0) {
                        isDirty = true;
                        setSoftKeys(-1, -1, false);
                        loadDone = false;
                        loadPending = true;
                        loadStep = 0;
                        // loadKind 0, 1 and 2 each have their own full-bar count. Any other
                        // value keeps loadStepCount from the previous loading screen.
                        switch (loadKind) {
                            case 0:
                                loadStepCount = 120;
                                break;

                            case 1:
                                loadStepCount = 78;
                                break;

                            case 2:
                                loadStepCount = 4;
                                break;
                        }
                        if (Sprite.isPlaying(0)) {
                            stopPlayback();
                        }
                        // targetMode holds the state to enter once loading finishes. The value 10
                        // also shows a chapter script in layer 2 and waits for a tap.
                        if (targetMode == 10) {
                            if (spriteSets[3] != null) {
                                spriteSets[3].release();
                                spriteSets[3] = null;
                            }
                            Entity.clearLayer(2);
                            if (inCorridorChapter()) {
                                runCommands(screenRecords[13], 2);
                            } else {
                                // The loop compares array references, so any index holding the
                                // same array as screenRecords[13] is also picked again.
                                byte[] pickedScript;
                                // pick any random script except entry 13
                                while ((pickedScript = screenRecords[GraphicsUtil.random(9, 34)])
                                        == screenRecords[13]) {
                                }
                                runCommands(pickedScript, 2);
                            }
                            Entity.suppressOutput = true;
                        } else if (loadKind == 0) {
                            // graphics points at the back buffer only between here and the restore
                            // below, so these draws land in bufferImage, which the paint blits
                            // while loadKind is 0. The 0x7F alpha darkens it by about half.
                            GraphicsUtil.graphics = GraphicsUtil.backBuffer;
                            spriteSets[3].drawSprite(GraphicsUtil.graphics, 0, 0, 0, 0, 0, 0, 0);
                            GraphicsUtil.fillGradient(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, 0x7F000000, 0x7F000000, 16);
                            GraphicsUtil.graphics = null;
                            GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                        }
                    }
                    if (messageId == 3) {
                        Entity.suppressOutput = false;
                        Entity.clearLayer(2);
                        if (Config.resetKeyOnExit) {
                            GraphicsUtil.pendingKey = -1;
                        }
                        // loadKind 3 matches no case on entry, so the next loading screen keeps
                        // the last loadStepCount and skips the back buffer image unless loadKind is
                        // set first.
                        loadKind = 3;
                    }
                    if (messageId == 1) {
                        if (targetMode == 10) {
                            // The tap is tested before runLoadingStep, so it needs loadDone from an
                            // earlier update.
                            if (loadDone && GraphicsUtil.isPressed(0)) {
                                playSound(33);
                                // Blocks the calling thread for 500 ms before the state change and
                                // save.
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception _ex) {
                                }
                                setMode(targetMode);
                                targetMode = -1;
                                newGame = false;
                                SaveState.savePlayerState(true);
                            }
                            Entity.updateLayer(2);
                        }
                        runLoadingStep();
                        if (loadPending && loadDone) {
                            // For targetMode 10 the change of state waits for the tap above, and
                            // here only loadPending is cleared.
                            if (targetMode != 10) {
                                setMode(targetMode);
                                targetMode = -1;
                            }
                            loadPending = false;
                        }
                    }
                    if (messageId == 2) {
                        GraphicsUtil.graphics.setColor(0x000000);
                        // The screen is not cleared when targetMode is 10, so the script layer
                        // drawn earlier stays visible.
                        if (targetMode != 10) {
                            GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                        }
                        // Bar width in pixels, capped at 300: with loadStepCount 120 and loadStep
                        // 60 it is 150. loadStepCount must be nonzero here.
                        int barWidth = (300 * loadStep) / loadStepCount;
                        if (barWidth > 300) {
                            barWidth = 300;
                        }
                        // This condition is isDirty != loadDone. Entering sets isDirty true
                        // and loadDone false, so the first paint draws layer 2 and clears
                        // isDirty. Later paints skip it while loading, then draw it on every paint
                        // once loadDone is true.
                        if (spriteSets[0] != null
                                && targetMode == 10
                                && ((isDirty && !loadDone) || (!isDirty && loadDone))) {
                            isDirty = false;
                            Entity.drawLayer(2);
                        }
                        if (loadKind == 0) {
                            GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
                        }
                        if (targetMode != -1) {
                            if (!loadDone) {
                                // progress bar
                                spriteSets[24].drawSprite(GraphicsUtil.graphics, 0, 0, 160, 223, 0, 0, 0);
                                // The fill module is clipped to barWidth pixels from x 3, so at
                                // barWidth = 300 it reaches x 303. The full clip is restored before
                                // the frame module is drawn.
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 3, 203, barWidth, 40, true);
                                spriteSets[24].drawSprite(GraphicsUtil.graphics, 2, 0, 160, 223, 0, 0, 0);
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight, true);
                                spriteSets[24].drawSprite(GraphicsUtil.graphics, 1, 0, 160, 223, 1, 0, 0);
                            }
                            if (spriteSets[0] != null) {
                                // Texts are drawn only when touch is enabled and pointer 0 holds a
                                // non-negative value.
                                boolean pointerReady = (Config.touchEnabled
                                        && GraphicsUtil.pointerData != null
                                        && Config.pointerCount > 0 && GraphicsUtil.pointerData[0] >= 0);
                                if (pointerReady) {
                                    if (targetMode == 10) {
                                        // The text id is 238 + chapter, so chapter 2 reads text
                                        // 240.
                                        spriteSets[0].drawString(
                                                GraphicsUtil.graphics,
                                                GraphicsUtil.getText(238 + chapter),
                                                12,
                                                79,
                                                6);
                                        spriteSets[0].setStyle(1);
                                        if (loadDone) {
                                            // blinking prompt
                                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                                spriteSets[1].setStyle(1);
                                                String promptText = GraphicsUtil
                                                        .getText(38);
                                                short promptLines[] = spriteSets[1].wrapText(promptText,
                                                        160, false);
                                                spriteSets[1].drawWrapped(GraphicsUtil.graphics, promptText,
                                                        promptLines, 236, 193, 0, 100,
                                                        17, -1, false);
                                            }
                                        }
                                    }
                                    spriteSets[0].setStyle(1);
                                    if (!loadDone) {
                                        spriteSets[0].drawString(GraphicsUtil.graphics,
                                                GraphicsUtil.getText(36), 160, 222, 3);
                                    }
                                    spriteSets[0].setStyle(0);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    if (messageId == 0) {
                        setSoftKeys(-1, -1, false);
                        fadeState = 1;
                        fadeTime = 0;
                        runCommands(screenRecords[0], 1);
                        playTrack(18);
                    }
                    if (messageId == 1) {
                        if (wasTapped(Player.FIRE) || GraphicsUtil.isPressed(0)) {
                            setMode(5);
                        }
                        // fadeTime wraps once it passes 2 * fps. With fps 15, a cycle is 31
                        // updates.
                        if (++fadeTime > (Config.fps << 1)) {
                            fadeTime = 0;
                        }
                        Entity.updateLayer(1);
                        repaintNeeded = true;
                    }
                    if (messageId == 2) {
                        Entity.drawLayer(1);
                    }
                    if (messageId == 3) {
                        Entity.clearLayer(1);
                        // The script is dropped on exit, so screenRecords[0] must be filled again
                        // before this state is entered a second time.
                        screenRecords[0] = null;
                    }
                    // Message 4 restarts track 18 only when resumeTrack is -1.
                    if (messageId == 4 && resumeTrack == -1) {
                        playTrack(18);
                    }
                    break;
                case 5:
                    updateMainMenu(messageId);
                    break;
                case 6:
                    updateOptionsMenu(messageId);
                    break;
                case 7:
                    updatePauseMenu(messageId);
                    break;
                case 10:
                    if (messageId == 0) {
                        // leave out the time spent outside this state
                        if (pausedSince != 0L) {
                            // Example: leaving at 10,000 ms and re-entering at 25,000 ms adds
                            // 15,000 to pausedTime. A pausedSince of 0 means nothing was recorded.
                            pausedTime += System.currentTimeMillis()
                                    - pausedSince;
                            pausedSince = 0L;
                        }
                        setSoftKeys(-1, -1, false);
                        for (int i = 0; i < 3; i++) {
                            Sprite.resetChannel(i);
                        }
                        if (!viewOpen && inCorridorChapter()) {
                            openView();
                        }
                        if (musicOn) {
                            updateLevelMusic();
                        }
                        resetInput();
                        loadKind = 3;
                    }
                    if (messageId == 1) {
                        // playTimeMs is the time since startTime minus all the stretches summed in
                        // pausedTime.
                        SaveState.playTimeMs = (int) ((System.currentTimeMillis() - startTime) - pausedTime);
                        if (Entity.shakeTimer > 0) {
                            if (--Entity.shakeTimer == 0) {
                                Entity.stopShake();
                            }
                        }
                        if (debugOptions[9] && wasTapped(65536) && currentScript == null) {
                            Entity.spawnNearPlayer(30, 0, 0, 2, 2, 2, 2, -1, 1, 1000);
                        }
                        // The body runs once. Each break skips the remaining update steps inside
                        // it, while the check after the loop still runs.
                        do {
                            // Checks run in priority order: the ending flags first, then
                            // debugOptions[8], then the menu camera case.
                            if (debugOptions[7] || levelComplete) {
                                setMode(16);
                                break;
                            }
                            if (debugOptions[8]) {
                                setMode(15);
                                break;
                            }
                            if (inCorridorChapter()
                                    && viewOpen
                                    && viewPercent < 80) {
                                scrollStep = 0;
                                updateCamera();
                                break;
                            }
                            if (currentBubble != null) {
                                currentBubble.update();
                                if ((wasTapped(65536) || justContinued())
                                        && currentScript != null
                                        && (currentScript.skipAllowed || currentBubble.delay > 0)
                                        && currentScript.skipReady) {
                                    if (wasTapped(65536)) {
                                        playSound(33);
                                    }
                                    currentScript.skip();
                                    Level.skipping = true;
                                    currentBubble.clear();
                                    currentBubble = null;
                                }
                                if (currentBubble != null && !currentBubble.ready) {
                                    currentBubble = null;
                                }
                            }
                            // scriptRunning ends up true only when a transition is still running
                            // after this update and is not being skipped. On the early breaks
                            // above, it keeps its previous value.
                            scriptRunning = false;
                            if (currentScript != null
                                    && currentScript.isRunning()) {
                                currentScript
                                        .update(GraphicsUtil.frameTime);
                                // update may clear currentScript itself, so it is tested again
                                // before use.
                                if (currentScript == null) {
                                    break;
                                }
                                if (currentScript.isFinished()) {
                                    currentScript = null;
                                } else {
                                    if (Level.skipping) {
                                        // run the skipped transition to its end at once
                                        boolean soundWasOn = soundEffectsOn;
                                        soundEffectsOn = false;
                                        while (!currentScript
                                                .isFinished()) {
                                            currentScript
                                                    .update(GraphicsUtil.frameTime);
                                        }
                                        soundEffectsOn = soundWasOn;
                                        currentScript = null;
                                        GraphicsUtil.shakeOffset = 0;
                                        clearShake();
                                    } else {
                                        scriptRunning = true;
                                    }
                                }
                            }
                            updateLevelMusic();
                            updateCamera();
                            Entity.sortEntities();
                            Entity.updateLayer(0);
                            // extraUpdate runs the camera, sort and layer update a second time in
                            // the same update. It is consumed once.
                            if (extraUpdate) {
                                extraUpdate = false;
                                updateCamera();
                                Entity.sortEntities();
                                Entity.updateLayer(0);
                            }
                            break;
                        } while (true);
                        // This also fires when wasHidden is set while suspended is false. Setting
                        // suspended true below keeps it from firing again until message 4 clears
                        // suspended.
                        if (!isFlashSequenceActive()
                                && (wasTapped(32768)
                                || (!isFlashSequenceActive() && isTapped(270, 5, 50,
                                50)) || (GraphicsUtil.wasHidden && !suspended))) {
                            if (Sprite.isPlaying(0)
                                    && lastSoundId >= 0
                                    && lastSoundId <= 18) {
                                // Channel 0 is stopped only when it is busy and lastSoundId is
                                // within 0 to 18.
                                stopPlayback();
                            }
                            playSound(33);
                            suspended = true;
                            // Blocks the calling thread for 500 ms before the switch to state 7.
                            try {
                                Thread.sleep(500L);
                            } catch (Exception _ex) {
                            }
                            setMode(7);
                        }
                    }
                    if (messageId == 2) {
                        GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight, true);
                        Entity.drawBackground();
                        // true while a transition frame replaces the scene
                        boolean sceneReplaced;
                        // sequenceStep steps once per paint. 0 flags channel 1 and still shows the
                        // scene, 1 paints black, 2 paints white, and 3 to 7 show the back buffer
                        // region. From 8 on it waits on sequenceSprite. While sceneReplaced is
                        // true, the scene, HUD, bars and flashes below are skipped, but endFrame
                        // still runs.
                        if (sequenceStep < 0) {
                            sceneReplaced = false;
                        } else {
                            switch (sequenceStep) {
                                case 0:
                                    // channelData[1] exists only when Config.channel1Enabled was
                                    // true at loading step 5.
                                    GraphicsUtil.channelData[1][4] = 1;
                                    sequenceStep = 1;
                                    sceneReplaced = false;
                                    break;
                                case 1:
                                    GraphicsUtil.shakeOffset = 0;
                                    sequenceStep++;
                                    GraphicsUtil.graphics.setColor(0x000000);
                                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                    sceneReplaced = true;
                                    break;
                                case 2:
                                    sequenceStep++;
                                    GraphicsUtil.graphics.setColor(0xffffff);
                                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                    sceneReplaced = true;
                                    break;
                                case 3:
                                    sequenceStep++;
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
                                    sceneReplaced = true;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    sequenceStep++;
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
                                    sceneReplaced = true;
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
                                    sequenceSprite.update(GraphicsUtil.frameTime);
                                    sequenceSprite.draw();
                                    if (sequenceSprite.isAnimationDone()) {
                                        // From 8 on, sequenceStep advances only on paints where
                                        // sequenceSprite reports its animation done. Going from 8
                                        // to 28 takes 20 such paints, and reaching 28 calls
                                        // resetState with true when isSaveValid() is false.
                                        if (++sequenceStep >= 28) {
                                            resetState(!isSaveValid());
                                        }
                                    }
                                    sceneReplaced = true;
                                    break;
                            }
                        }
                        if (!sceneReplaced) {
                            if (isCorridorChapter(chapter)) {
                                if (phaseBackdrop == null) {
                                    phaseBackdrop = new Sprite(spriteSets[37], 160, 120);
                                    phaseBackdrop.setAnimation(isChapterTwo() ? 1 : 0, -1);
                                }
                                phaseBackdrop.draw();
                                phaseBackdrop.update(GraphicsUtil.frameTime);
                                // Created on the first paint of the phase as six pairs, 0x1900 to
                                // either side of focusX << 8. Pair k starts at scrollY + k * 4608,
                                // so pair 5 starts at scrollY + 23040.
                                if (innerPairs == null) {
                                    innerPairs = new Entity[12];
                                    for (int l = 0; l < innerPairs.length; l += 2) {
                                        innerPairs[l] = Entity.spawn(
                                                (focusX << 8) - 0x1900,
                                                0,
                                                42,
                                                -1,
                                                GraphicsUtil.random(2, 4),
                                                20,
                                                -1);
                                        innerPairs[l + 1] = Entity.spawn(
                                                (focusX << 8) + 0x1900,
                                                0,
                                                42,
                                                -1,
                                                GraphicsUtil.random(0, 2),
                                                20,
                                                -1);
                                        innerPairs[l].type = 30;
                                        innerPairs[l + 1].type = 30;
                                        innerPairs[l].posY = (innerPairs[l + 1].posY = scrollY
                                                + (l / 2) * 4608);
                                        innerPairs[l].init();
                                        innerPairs[l + 1].init();
                                        Entity.sortEntities();
                                        innerPairs[l].setFlag(Entity.REMOVED);
                                        innerPairs[l + 1].setFlag(Entity.REMOVED);
                                        if (isChapterTwo()) {
                                            innerPairs[l].palette = 1;
                                            innerPairs[l + 1].palette = 1;
                                        }
                                    }
                                }
                                // Pairs are drawn only in the band from y 112 down to 240.
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 112, 320, 128, true);
                                // Both items of a pair read the same left item of the previous
                                // pair, so the pair stays level even though its two members are
                                // moved one after the other.
                                for (int l = 0; l < innerPairs.length; l++) {
                                    // recycle pairs that scrolled past the top behind the last pair
                                    if (innerPairs[l].posY < scrollY) {
                                        // Each item moves to 4608 below the left item of the
                                        // previous pair in the ring. l/2 is the pair, adding
                                        // innerPairs.length keeps the dividend from going negative,
                                        // % 6 wraps over the six pairs, and << 1 turns the pair
                                        // back into its left index. For l = 0 or 1 this gives ((12
                                        // + 0 - 1) % 6) << 1 = 10, the left item of pair 5; for l =
                                        // 4 it gives 2. The 6 has to stay equal to
                                        // innerPairs.length / 2.
                                        innerPairs[l].posY = innerPairs[((innerPairs.length + l / 2) - 1)
                                                % 6 << 1].posY + 4608;
                                        innerPairs[l].setAnimation(
                                                l % 2 == 0 ? GraphicsUtil.random(2, 4)
                                                : GraphicsUtil.random(0, 2),
                                                -1);
                                    }
                                    if (innerPairs[l].isVisible()) {
                                        innerPairs[l].render();
                                    }
                                }

                                // Three pairs, 0x5a00 to either side of focusX << 8. Pair k starts
                                // at scrollY + k * 7040 + 1280.
                                if (outerPairs == null) {
                                    outerPairs = new Entity[6];
                                    for (int l = 0; l < outerPairs.length; l += 2) {
                                        outerPairs[l] = Entity.spawn(
                                                (focusX << 8) - 0x5a00,
                                                7680,
                                                39,
                                                -1,
                                                0,
                                                20,
                                                -1);
                                        outerPairs[l + 1] = Entity.spawn(
                                                (focusX << 8) + 0x5a00,
                                                7680,
                                                39,
                                                -1,
                                                1,
                                                20,
                                                -1);
                                        outerPairs[l].type = 31;
                                        outerPairs[l + 1].type = 31;
                                        outerPairs[l].posY = (outerPairs[l + 1].posY = scrollY
                                                + (l / 2) * 7040 + 1280);
                                        outerPairs[l].init();
                                        outerPairs[l + 1].init();
                                        Entity.sortEntities();
                                        outerPairs[l].setFlag(Entity.REMOVED);
                                        outerPairs[l + 1].setFlag(Entity.REMOVED);
                                    }

                                }
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight, true);
                                for (int l = 0; l < outerPairs.length; l++) {
                                    // The threshold is scrollY + 1280, the same offset the pairs
                                    // started with.
                                    if (outerPairs[l].posY < scrollY + 1280) {
                                        // The same ring rule for three pairs: ((6 + l/2) - 1) % 3
                                        // << 1 picks the left item of the previous pair, so pair 0
                                        // follows pair 2 at 7040 below it. The 3 has to stay equal
                                        // to outerPairs.length / 2.
                                        outerPairs[l].posY = outerPairs[((outerPairs.length + l / 2) - 1)
                                                % 3 << 1].posY + 7040;
                                        outerPairs[l].setAnimation(l % 2 == 0 ? 0 : 1, -1);
                                    }
                                    if (outerPairs[l].isVisible()) {
                                        // Only the even member of each pair is rendered, though
                                        // both are moved.
                                        if (l % 2 == 0) {
                                            outerPairs[l].render();
                                        }
                                    }
                                }

                            }
                            Entity.drawLayer(0);
                            if (!levelComplete) {
                                // jumpButtonMode starts from 0 on each paint and is raised by the
                                // rules below. The last rule to assign it wins.
                                jumpButtonMode = 0;
                                if (player.heldItem == null) {
                                    jumpButtonMode = 0;
                                    buttonMode = 0;
                                }
                                if (player.target != null) {
                                    if (player.target.type == 24) {
                                        if (player.target.hasStatus(21)) {
                                            jumpButtonMode = 2;
                                        }
                                    }
                                }
                                if (player.state == 99 || player.state == 80
                                        || player.state == 81 || player.state == 96
                                        || player.state == 94
                                        || (player.state == Player.ACT && !(player.animationId == 445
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
                                        jumpButtonMode = 1;
                                        if (player.state == 47
                                                || player.state == 60
                                                || player.state == 61
                                                || player.state == Player.HURT) {
                                            jumpButtonMode = 2;
                                        }
                                    }
                                }
                                // In chapter 1, animationId 21 drops the cached sprite and slot 10.
                                if (chapter == 1) {
                                    if (player.animationId == 21) {
                                        Entity.cachedSprite = null;
                                        spriteSets[10] = null;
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
                                for (int i = 0; i < Entity.active.length; i++) {
                                    if (Entity.active[i] != null
                                            && Entity.active[i].spriteSet == spriteSets[7]) {
                                        if (player.target != null
                                                && player.target.type == 12) {
                                            jumpButtonMode = 2;
                                        }
                                        if (player.isCarrying) {
                                            jumpButtonMode = 2;
                                        }
                                    }
                                }

                                if (!scriptRunning
                                        && Entity.player.state != Player.STOPPED
                                        ) {
                                    int padDirection = getTouchDirection();
                                    int showButtons = 1;
                                    if (inCorridorChapter()) {
                                        for (int i = 0; i < Entity.count; i++) {
                                            if (Entity.all[i] != null
                                                    && Entity.all[i].spriteSet == spriteSets[7]) {
                                                if (Entity.all[i].animationId >= 108
                                                        && Entity.all[i].animationId <= 117) {
                                                    showButtons = 0;
                                                }
                                                if (Entity.all[i].animationId == 21
                                                        || Entity.all[i].animationId == 163) {
                                                    if (Entity.all[i]
                                                            .hasFlag(160)) {
                                                        showButtons = 0;
                                                    }
                                                }
                                                // Only the first entity drawn with slot 7 is
                                                // examined, because the loop stops after it.
                                                break;
                                            }
                                        }
                                    }
                                    // on-screen touch buttons, pressed frame while held
                                    if (inCorridorChapter() && currentBubble == null
                                            && sequenceStep <= 0 && showButtons != 0) {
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
                                        // direction pad frame
                                        if (padDirection == -1 || padDirection == 4) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 0, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 2) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 1, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 1028) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 2, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 8) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 3, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 8256) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 4, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 512) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 5, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 2304) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 6, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 128) {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 7, 52,
                                                    175, 0, 0, 0);
                                        } else if (padDirection == 4112) {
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
                                            // hudButton also serves the button at 270, 112, so
                                            // when both animate it is updated twice in one paint.
                                            hudButton.setAnimation(0, -1);
                                            hudButton.x = 270;
                                            hudButton.y = 167;
                                            hudButton
                                                    .update(GraphicsUtil.frameTime);
                                            hudButton.draw();
                                        } else if (buttonMode == 2) {
                                            hudButton.setAnimation(4, -1);
                                            hudButton.x = 270;
                                            hudButton.y = 167;
                                            hudButton
                                                    .update(GraphicsUtil.frameTime);
                                            hudButton.draw();
                                        } else {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 9, 270,
                                                    167, 0, 0, 0);
                                        }
                                        if (isTouchHeld(270, 112, 55, 55)) {
                                            if (jumpButtonMode == 1 || difficulty == 1) {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 20,
                                                        270, 112, 0, 0, 0);
                                            } else {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 13,
                                                        270, 112, 0, 0, 0);
                                            }
                                        } else if ((jumpButtonMode == 1)
                                                || (difficulty == 1)) {
                                            hudButton.setAnimation(2, -1);
                                            hudButton.x = 270;
                                            hudButton.y = (112);
                                            hudButton
                                                    .update(GraphicsUtil.frameTime);
                                            hudButton.draw();
                                        } else if (jumpButtonMode == 2) {
                                            hudButton.setAnimation(3, -1);
                                            hudButton.x = (270);
                                            hudButton.y = (112);
                                            hudButton
                                                    .update(GraphicsUtil.frameTime);
                                            hudButton.draw();
                                        } else {
                                            hudSprites.drawFrame(GraphicsUtil.graphics, 12, 270,
                                                    112, 0, 0, 0);
                                        }

                                        // debugOptions[10] passes this test on any level, but only
                                        // levels 2, 5 and 8 have a frame to draw.
                                        if (((SaveState.equippedUpgrade == 2 && SaveState.coinBalance >= Player
                                                .requiredAmount(23, 1))
                                                || (SaveState.equippedUpgrade == 5 && SaveState.coinBalance >= Player
                                                .requiredAmount(1, 1)) || (SaveState.equippedUpgrade == 8 && SaveState.coinBalance >= Player
                                                .requiredAmount(36, 1))) || debugOptions[10]
                                                ) {
                                            if (SaveState.equippedUpgrade == 8) {
                                                if (isTouchHeld(215, 195, 45, 45)) {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            18, 215, 195, 0, 0, 0);
                                                } else {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            17, 215, 195, 0, 0, 0);
                                                }
                                            }
                                            if (SaveState.equippedUpgrade == 5) {
                                                if (isTouchHeld(215, 195, 45, 45)) {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            42, 215, 195, 0, 0, 0);
                                                } else {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            41, 215, 195, 0, 0, 0);
                                                }
                                            }
                                            if (SaveState.equippedUpgrade == 2) {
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
                            // skipped, and letterboxSize, flashTimer and flashCount stay where they
                            // were.
                            if (player == null || player.state != 61) {
                                if (letterboxOn) {
                                    // letterboxSize moves by 4 per paint between 0 and 36, so
                                    // opening or closing the bars takes nine paints.
                                    letterboxSize += 4;
                                    if (letterboxSize > 36) {
                                        letterboxSize = 36;
                                    }
                                } else {
                                    letterboxSize -= 4;
                                    if (letterboxSize < 0) {
                                        letterboxSize = 0;
                                    }
                                }
                                // letterbox bars fading towards the screen centre
                                if (letterboxSize > 0) {
                                    // The strips stop 4 short of letterboxSize, so at 4 nothing is
                                    // drawn. At the cap of 36, eight 4-pixel strips from 0 to 28
                                    // cover 32 rows.
                                    int limit = letterboxSize - 4;
                                    for (int stripY = 0; stripY < limit; stripY += 4) {
                                        // Strip alpha falls from the edge inwards. stripY = 0 gives
                                        // 34 + 221 = 255, stripY = 16 gives 34 + 122 = 156, and
                                        // stripY = 28 gives 34 + 49 = 83. The divisor 36 matches
                                        // the largest letterboxSize.
                                        int stripAlpha = (34 + ((221 * (36 - stripY)) / 36)) & 0xFF;
                                        GraphicsUtil.setAlphaColor(stripAlpha << 24);
                                        GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 0, stripY, Config.screenWidth, 4);
                                        GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 0, Config.screenHeight - stripY - 4, Config.screenWidth,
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
                                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                    }
                                    if (flashTimer % 4 == 1) {
                                        GraphicsUtil.graphics.setColor(0xffffff);
                                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                                    }
                                }
                                int frameColor = 0xff0000;

                                // pulsing red frame
                                if (flashCount > 0) {
                                    flashCount--;
                                    // flashAlpha runs 60, 50, 40, 30, 20, 10 and then resets to 60
                                    // when it reaches 0 or below. At 60 the alpha byte is 255 * 60
                                    // / 100 = 153.
                                    if ((flashAlpha -= 10) <= 0) {
                                        flashAlpha = 60;
                                    }
                                    frameColor = ((255 * flashAlpha) / 100) << 24;
                                    frameColor |= 0xff0000;
                                    GraphicsUtil.setAlphaColor(frameColor);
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
                            if (currentBubble != null) {
                                currentBubble.draw();
                            }
                        }
                        Entity.endFrame();
                    }
                    if (messageId == 4) {
                        suspended = false;
                        // Back from hiding (message 5): the hidden time is left out, as on a
                        // return to this state.
                        if (pausedSince != 0L) {
                            pausedTime += System.currentTimeMillis() - pausedSince;
                            pausedSince = 0L;
                        }
                    }
                    if (messageId == 5) {
                        suspended = true;
                        // pausedSince is set only while still 0, so whichever of message 5 or 3
                        // comes first records the time, and a later one does not move it.
                        if (pausedSince == 0L) {
                            pausedSince = System.currentTimeMillis();
                        }
                    }
                    if ((messageId == 3 && pausedSince == 0L)) {
                        pausedSince = System.currentTimeMillis();
                    }
                    break;
                case 11:
                    if (messageId == 0) {
                        setSoftKeys(-2, -1, false);
                        Entity.clearLayer(1);
                        Entity.clearLayer(2);
                        runCommands(screenRecords[5], 2);
                    }
                    if (messageId == 1) {
                        if (wasTapped(65536)
                                || isTapped(268, 217, 52, 52)) {
                            playSound(33);
                            // A previous mode of 6 returns to state 6, and any other goes to state
                            // 7. The break leaves the switch, so the layer update below is skipped.
                            if (previousMode == 6) {
                                setMode(6);
                                break;
                            }
                            setMode(7);
                            break;
                        }
                        // suppressOutput is set only around the layer 2 update and draw.
                        Entity.suppressOutput = true;
                        Entity.updateLayer(2);
                        Entity.suppressOutput = false;
                    }
                    if (messageId == 2) {
                        Entity.suppressOutput = true;
                        Entity.drawLayer(2);
                        Entity.suppressOutput = false;
                    }
                    if (messageId == 3) {
                        Entity.clearLayer(1);
                        Entity.clearLayer(2);
                    }
                    break;
                case 12:
                    updateAboutScreen(messageId);
                    break;
                case 13:
                    updatePromotions(messageId);
                    break;
                case 15:
                    updateCheckpointMenu(messageId);
                    break;
                case 16:
                    updateResultsScreen(messageId);
                    break;
                case 17:
                    updateSoundPrompt(messageId);
                    break;
                case 18:
                    updateDifficultyMenu(messageId);
                    break;
                case 19:
                    updateLevelSelect(messageId);
                    break;
                case 20:
                    updateShop(messageId);
                    break;
                case 21:
                    updateEndingMessage(messageId);
                    break;
                default:
                    new StringBuffer().append("State [").append(gameMode).append("] is undefined. Message sent was: ").append(messageId);
                    break;
            }
        } catch (Exception exception) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[").append(gameMode).append("]");
        }
    }

	private void updateState() {
		if (modeChangePending) {
			// State 3 is handled before the mode history shifts, so it still sees the old
			// gameMode. After the shift, previousMode takes gameMode, gameMode takes nextMode, and
			// nextMode is cleared to -1.
			handleState(3);
			modeChangePending = false;
			modeEntryPending = true;
			previousMode = gameMode;
			gameMode = nextMode;
			nextMode = -1;
		}
		if (modeEntryPending) {
			// The counters are zeroed before state 0 runs, so initialisation sees a fresh frame
			// count.
			modeEntryPending = false;
			modeFrames = 0;
			modeTime = 0;
			handleState(0);
		}
		if (dialogOpen) {
			int offset;
			if (dialogId == 42) {
				offset = 20;
			} else {
				offset = 0;
			}
			// Touch rows are live unless dialogId is 94. In gameMode 20 they are live only for keys
			// 284 and 309, and the back tap at 158 covers the opposite case.
			if (dialogId != 94 && (gameMode != 20 || (dialogId == 284 || dialogId == 309))) {
				if (dialogKind != 2) {
					for (int i = 0; i < 2; i++) {
						if (isTouchHeld(80, offset + 93 + i * 35, 124, 35)) {
							// Holding row 0 selects choice 1 and holding row 1 selects choice 0.
							dialogChoice = (i + 1) % 2;
						} else if (isTapped(80, offset + 93 + i * 35, 124, 35)) {
							playSound(33);
							pendingAction = 3;
							answerPending = true;
							difficultyPicked = false;
						}
					}
				} else {
					for (int i = 0; i < dialogEntries.length; i++) {
						// An entry with its top bit set cannot be selected or tapped.
						if (isTouchHeld(80, 68 + i * 35 - 15, 124, 35)
								&& (dialogEntries[i] & 0x80000000) != Integer.MIN_VALUE) {
							dialogChoice = i % dialogEntries.length;
						}
						if (isTapped(80, 68 + i * 35 - 15, 124, 35)
								&& (dialogEntries[i] & 0x80000000) != Integer.MIN_VALUE) {
							playSound(33);
							if (dialogId == 46) {
								difficultyPicked = true;
							}
							pendingAction = 3;
							answerPending = true;
						}
					}
				}
			}
			if (answerPending) {
				resetInput();
			}
			if (dialogKind == 1 || dialogKind == 2) {
				int prevChoice = dialogChoice;
				if (wasTapped(1028)) {
					// The selection wraps around, so with 3 items, moving up from 0 gives (-1+3)%3
					// = 2. dialogChoiceCount must be above zero.
					dialogChoice = (--dialogChoice + dialogChoiceCount) % dialogChoiceCount;
				} else if (wasTapped(2304)) {
					dialogChoice = ++dialogChoice % dialogChoiceCount;
				}
				if (dialogChoice != prevChoice) {
					playSound(32);
					repaintNeeded = true;
				}
			}
			// && binds tighter than ||, so key 49184 always works, while the tap depends on the
			// key and mode test.
			if (wasTapped(49184) || isTapped(0, 217, 52, 23)
					&& (dialogId == 94 || gameMode == 20 && dialogId != 284 && dialogId != 309)) {
				playSound(33);
				pendingAction = 3;
				answerPending = true;
				if (dialogKind == 0) {
					dialogChoice = 1;
				}
				dialogId = -1;
			}
			// The confirm corner responds only while confirmEnabled is set.
			if (confirmEnabled && (wasTapped(65536) || isTapped(268, 217, 52, 52))) {
				difficultyPicked = false;
				playSound(33);
				answerPending = true;
				pendingAction = 3;
				if (dialogKind == 0) {
					dialogChoice = 0;
				} else {
					dialogChoice = 3;
				}
			}
			updateTransition(true);
			// With the pointer active, the selection is forced each frame.
			if (Config.touchEnabled && GraphicsUtil.pointerActive && dialogOpen && dialogKind == 1) {
				if (dialogId == 28) {
					dialogChoice = 1;
				} else {
					dialogChoice = 0;
				}
				repaintNeeded = true;
			}
			// updateTransition may clear dialogOpen, and input is reset when the menu closes.
			if (!dialogOpen) {
				resetInput();
				navigationBlocked = false;
			}
		} else {
			// Outside menus the pointer position is cleared, so a stale touch does not carry into
			// gameplay.
			if (Config.touchEnabled && GraphicsUtil.pointerActive) {
				GraphicsUtil.touchX = -1;
				GraphicsUtil.touchY = -1;
			}
			handleState(1);
		}
		modeFrames++;
		modeTime += GraphicsUtil.frameTime;
	}

	private static void setSoftKeys(int right, int left, boolean enabled) {
		leftSoftKey = left;
		rightSoftKey = right;
		selectionLocked = enabled;
	}

	private static void drawSoftKeys() {
		if (spriteSets != null && spriteSets[1] != null) {
			spriteSets[1].setStyle(0);
			// leftSoftKey of -1 draws nothing, and -2 draws the back icon. Any other value is a
			// string id drawn bottom-left (anchor 36 is BOTTOM|LEFT).
			if (leftSoftKey != -1) {
				if (leftSoftKey == -2) {
					if (gameMode == 16 || (gameMode == 20 && (!dialogOpen || dialogKind == 0)) || dialogId == 94) {
						if (isTouchHeld(0, 217, 52, 23)) {
							spriteSets[7].drawFrame(GraphicsUtil.graphics, 295, 31, 224, 0, 0, 0);
						} else {
							spriteSets[7].drawFrame(GraphicsUtil.graphics, 294, 31, 224, 0, 0, 0);
						}
					}
				} else {
					spriteSets[1].drawString(GraphicsUtil.graphics, GraphicsUtil.getText(leftSoftKey), 3,
							GraphicsUtil.screenHeight - 3, 36);
				}
			}
			// rightSoftKey of -1 draws nothing, -3 draws a fixed module, and -2 draws only in the
			// listed modes. The held frame is one above the normal frame.
			if (rightSoftKey != -1) {
				if (rightSoftKey == -3) {
					spriteSets[7].drawSprite(GraphicsUtil.graphics, 136, 0, 295, 225, 0, 0, 0);
				} else if (rightSoftKey == -2) {
					if (gameMode == 11 || gameMode == 17 || gameMode == 19 || gameMode == 20 || gameMode == 8
							|| gameMode == 16 || gameMode == 6 || gameMode == 18 || gameMode == 12 || gameMode == 20) {
						if (isTouchHeld(268, 217, 52, 23)) {
							spriteSets[7].drawFrame(GraphicsUtil.graphics, 293, 287, 224, 0, 0, 0);
						} else {
							spriteSets[7].drawFrame(GraphicsUtil.graphics, 292, 287, 224, 0, 0, 0);
						}
					}
				} else if (isTouchHeld(268, 217, 52, 23)) {
					spriteSets[7].drawFrame(GraphicsUtil.graphics, 371, 287, 224, 0, 0, 0);
				} else {
					spriteSets[7].drawFrame(GraphicsUtil.graphics, 370, 287, 224, 0, 0, 0);
				}
			}
		}
		if (scriptRunning && gameMode == 10 && currentScript.skipReady && Entity.pendingMessage != null
				&& !justContinued()) {
			if (isTouchHeld(268, 217, 52, 23)) {
				spriteSets[7].drawFrame(GraphicsUtil.graphics, 371, 287, 224, 0, 0, 0);
				// Returning here keeps the normal frame from being drawn over the held one.
				return;
			}
			spriteSets[7].drawFrame(GraphicsUtil.graphics, 370, 287, 224, 0, 0, 0);
		}
	}

	// Performs one step of the loading sequence selected by loadKind.
	private static void runLoadingStep() {
		// An exception ends only the current step. The counter still advances, so later steps run
		// anyway.
		try {
			if (loadKind == 0) {
				// Step 10 opens the pack and loads entry 0, steps 11 to 66 load entries 1 to 56,
				// and step 67 closes the pack. That gives 57 entries, which matches screenRecords's
				// size.
				if (loadStep >= 10 && loadStep <= 67) {
					if (loadStep == 10) {
						GraphicsUtil.openPack("/5");
						screenRecords = new byte[57][];
						for (int idx = 0; idx < 57; idx++) {
							screenRecords[idx] = null;
						}
						ensureBlock(0);
					} else if (loadStep == 67) {
						GraphicsUtil.closePack();
					} else {
						ensureBlock(loadStep - 10);
					}
				}
				// Step 69 opens the pack and loads entry 0, and steps 70 to 116 load entries 1 to
				// 47. Step 117 does nothing.
				if (loadStep >= 69 && loadStep <= 117) {
					if (loadStep == 69) {
						GraphicsUtil.openPackRaw("/0");
						Sprite.initSlots(48);
						Sprite.setVolume(100);
						requestSoundLoad(0, 0);
						syncSound(0);
					} else if (loadStep != 117) {
						requestSoundLoad(loadStep - 69, 0);
						syncSound(loadStep - 69);
					}
				} else {
					// This switch also runs for 10 to 67, so its cases must stay outside that
					// range.
					switch (loadStep) {
						case 0:
							stepZeroDone = true;
							break;
						case 1:
							SaveState.loadOptions(true);
							SaveState.loadPlayerState(true);
							// The sound setting is on if it was saved as 1 or newGame is set, and
							// the stored value is rewritten as exactly 0 or 1.
							if (SaveState.soundSetting == 1 || newGame) {
								soundEnabled = true;
								SaveState.soundSetting = 1;
							} else {
								soundEnabled = false;
								SaveState.soundSetting = 0;
							}
							break;
						case 2: {
							GraphicsUtil.openPack("/1");
							GraphicsUtil.primaryTable = (int[]) GraphicsUtil.readObject(1);
							GraphicsUtil.secondaryTable = (int[]) GraphicsUtil.readObject(0);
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
							byte[] iconData;
							GraphicsUtil.openPack("/11");
							iconData = GraphicsUtil.readData(0);
							promoIcon = Image.createImage(iconData, 0, iconData.length);
							GraphicsUtil.closePack();
							Extras.init(GloftTASM.instance, GraphicsUtil.screenBuffer, GraphicsUtil.screenWidth,
									GraphicsUtil.screenHeight);
							break;
						}
						case 119:
							targetMode = 4;
							// overlayActive is set by step 0, so a run that passed through step 0
							// ends with state 4.
							if (stepZeroDone) {
								soundEffectsOn = true;
								musicOn = true;
								break;
							}
							targetMode = 2;
							break;
					}
				}
			} else if (loadKind == 1) {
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
				jumpButtonMode = 0;
				if (menuCanvas != null) {
					menuCanvas.setPosition((-1), (-1));
				}
				// Step 9 opens the pack and loads sprite 0, steps 10 to 72 load sprites 1 to 63,
				// and step 73 closes the pack.
				if (loadStep >= 9 && loadStep <= 73) {
					if (loadStep == 9) {
						GraphicsUtil.openPack("/4");
						loadSprite(0);
					} else if (loadStep == 73) {
						GraphicsUtil.closePack();
					} else {
						loadSprite(loadStep - 9);
					}
				} else {
					switch (loadStep) {
						case 0:
							releaseLevel();
							for (int idx = 0; idx < 64; idx++) {
								if (!isPersistentSlot(idx) && spriteSets[idx] != null) {
									spriteSets[idx].release();
									spriteSets[idx] = null;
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
							if (isCorridorChapter(chapter)) {
								// The counter is incremented after this step, so the next step run
								// is 6, which skips the sprite and layer steps 3 to 5.
								loadStep = 5;
								break;
							}
							if (layerSprites == null) {
								layerSprites = new TextRenderer[3];
							}
							GraphicsUtil.openPack("/9");
							// The chapter layout holds the slot and sprite id at 0 and 1, at 4 and
							// 5, and then in groups of four from 8. layerSprites has 3 entries,
							// so slot values must be 0 to 2.
							layerSprites[mapLayouts[chapter][0]] = loadSpriteSimple(mapLayouts[chapter][1], 1, true,
									true);
							break;
						case 3:
							if (inAutoScrollChapter()) {
								layerSprites[mapLayouts[chapter][4]] = loadSpriteSimple(mapLayouts[chapter][5], 1,
										false, false);
								layerSprites[mapLayouts[chapter][4]].setStyle(0);
								break;
							}
							layerSprites[mapLayouts[chapter][4]] = loadSpriteSimple(mapLayouts[chapter][5], 1, true,
									true);
							break;
						case 4:
							for (int idx = 8; idx < mapLayouts[chapter].length; idx += 4) {
								byte slot = mapLayouts[chapter][idx];
								if (inAutoScrollChapter()) {
									layerSprites[slot] = loadSpriteSimple(mapLayouts[chapter][idx + 1], 1, false,
											false);
									layerSprites[slot].setStyle(0);
								} else {
									layerSprites[slot] = loadSpriteSimple(mapLayouts[chapter][idx + 1], 1, true, true);
								}
							}
							GraphicsUtil.closePack();
							break;
						case 5:
							GraphicsUtil.openPack("/8");
							Sprite.setViewport(Config.screenWidth, Config.screenHeight, 20, 20);
							// Each group from 4 gives a slot and a base entry at idx+2. The layer
							// reads entries base+2, base and base+1, in that order.
							for (int idx = 4; idx < mapLayouts[chapter].length; idx += 4) {
								Sprite.loadLayer(mapLayouts[chapter][idx],
										GraphicsUtil.readData(mapLayouts[chapter][idx + 2] + 2),
										GraphicsUtil.readData(mapLayouts[chapter][idx + 2]),
										GraphicsUtil.readData(mapLayouts[chapter][idx + 2] + 1),
										layerSprites[mapLayouts[chapter][idx]], mapLayouts[chapter][4], 16, 1, 2);
							}
							GraphicsUtil.closePack();
							break;
						case 6: {
							GraphicsUtil.openPack("/6");
							levelData = GraphicsUtil.readData(chapter);
							GraphicsUtil.closePack();
							break;
						}
						case 7: {
							GraphicsUtil.openPack("/7");
							byte[] data = GraphicsUtil.readData(chapter);
							int pos = 0;
							pos++;
							short scriptCount;
							// The count is a signed byte, so a valid file keeps it within 0 to
							// 127.
							scriptTracks = new byte[scriptCount = data[0]][][];
							scriptIds = new short[scriptCount];
							// Copies each script block into its own array and appends the
							// offset of its command list as two little-endian bytes.
							for (int scriptIndex = 0; scriptIndex < scriptCount; scriptIndex++) {
								scriptIds[scriptIndex] = GraphicsUtil.readShort(data, pos);
								pos += 2;
								byte blockCount = data[pos++];
								pos += 2;
								scriptTracks[scriptIndex] = new byte[blockCount][];
								int[] commandOffsets = new int[blockCount];
								for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
									int blockStart = pos;
									byte blockType = data[pos++];
									pos++;
									// Block types 2 and 3 carry two extra header bytes before the
									// command count.
									switch (blockType) {
										case 2:
											pos += 2;
											break;
										case 3:
											pos += 2;
											break;
									}
									short commandCount = GraphicsUtil.readShort(data, pos);
									pos += 2;
									int commandsStart = pos;
									for (int commandIndex = 0; commandIndex < commandCount; commandIndex++) {
										pos += 2;
										byte opcodeCount = data[pos++];
										for (int op = 0; op < opcodeCount; op++) {
											int opcode;
											// Opcodes of 100 and above take their operand length
											// from operandSizes at n-100. Lower opcodes use the
											// fixed sizes below, and opcodes not listed there take
											// no operands.
											if ((opcode = data[pos++] & 0xFF) >= 100) {
												pos += operandSizes[opcode - 100];
											} else {
												switch (opcode) {
													case 11:
													case 12:
													case 21:
													case 31:
													case 41:
														pos += 2;
														pos += 2;
														break;
													case 22:
													case 42:
														pos += 3;
														break;
													case 23:
													case 24:
													case 43:
													case 44:
														pos += 4;
														break;
													case 32:
														pos += 2;
														break;
													case 34:
													case 35:
													case 36:
														// Since + binds tighter than <<, this skips
														// ((n-34)%3+1)*2+2 bytes, so opcodes 34, 35 and 36
														// skip 4, 6 and 8.
														pos += ((opcode - 34) % 3 + 1 << 1) + 2;
														break;
													case 37:
													case 38:
													case 39:
														// Opcodes 37, 38 and 39 give (n-34)%3 = 0, 1 and 2,
														// so they skip 2, 4 and 6 bytes.
														pos += (opcode - 34) % 3 + 1 << 1;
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
									int blockLength = pos - blockStart;
									scriptTracks[scriptIndex][blockIndex] = new byte[blockLength + 2];
									commandOffsets[blockIndex] = commandsStart - blockStart;
									System.arraycopy(data, blockStart, scriptTracks[scriptIndex][blockIndex], 0, blockLength);
									scriptTracks[scriptIndex][blockIndex][blockLength] = (byte) commandOffsets[blockIndex];
									scriptTracks[scriptIndex][blockIndex][blockLength + 1] = (byte) (commandOffsets[blockIndex] >> 8);
								}
							}
							GraphicsUtil.closePack();
							break;
						}
						case 8:
							loadFlagTable(levelData);
							break;
						case 74:
							GraphicsUtil.openPack("/10");
							for (int idx = 0; idx < extraPalettes.length; idx++) {
								if (spriteSets[extraPalettes[idx][0]] != null) {
									spriteSets[extraPalettes[idx][0]].addPalette(extraPalettes[idx][1],
											GraphicsUtil.readData(extraPalettes[idx][2]));
								}
							}
							GraphicsUtil.closePack();
							break;
						case 75:
							addStageObjects();
							break;
						case 76:
							runCommands(levelData, 0);
							break;
						case 77:
							resetLevel(false);
							break;
					}
				}
			} else if (loadKind == 2) {
				// The button sprite is loaded once and then reused by later mode-2 steps, until a
				// mode-1 step clears it.
				if (buttonImage == null) {
					GraphicsUtil.openPack("/4");
					buttonImage = new TextRenderer();
					buttonImage = loadSpriteSimple(63, 1, true, true);
					GraphicsUtil.closePack();
				}
				switch (loadStep) {
					case 0:
						Entity.resetAll();
						releaseLevel();
						Entity.textBuffer = null;
						Entity.textLines = null;
						Entity.fontData = null;
						Entity.glyphData = null;
						Entity.glyphWidths = null;
						break;
					case 1:
						releaseStageGraphics();
						break;
					case 2:
						for (int idx = 0; idx < 64; idx++) {
							if (!isPersistentSlot(idx)) {
								if (spriteSets[idx] != null) {
									spriteSets[idx].release();
								}
								spriteSets[idx] = null;
							}
						}
						break;
					case 3:
						GraphicsUtil.openPack("/4");
						spriteSets[3] = loadSpriteSimple(3, 1, true, true);
						GraphicsUtil.closePack();
						savedCursors[0] = 0;
						savedCursors[2] = 0;
						break;
				}
			}
		} catch (Exception ex) {
		}
		// Each call runs one step and then advances loadStep by one. Once it reaches loadStepCount,
		// loadDone is set and the counter stops.
		if (!loadDone) {
			if (loadStep >= loadStepCount) {
				loadDone = true;
				return;
			}
			loadStep++;
		}
	}

	private static void releaseStageGraphics() {
		if (layerSprites != null) {
			for (int idx = 0; idx < layerSprites.length; idx++) {
				if (layerSprites[idx] != null) {
					layerSprites[idx].release();
					layerSprites[idx] = null;
				}
			}
		}
		for (int idx = 0; idx < 3; idx++) {
			Sprite.releaseLayer(idx);
		}
		Entity.releaseCache();
	}

	private static TextRenderer loadSpriteFull(int id, int paletteMask, boolean first, boolean second, boolean third) {
		return loadSpriteCore(id, paletteMask, 0, 0, true, true, true);
	}

	/**
	 * This always passes a count of 1, so only image set 0 is prepared.
	 */
	private static TextRenderer loadSpriteSimple(int id, int count, boolean prepare, boolean activate) {
		return loadSpriteCore(id, 1, 0, 0, prepare, activate, false);
	}

	private static TextRenderer loadSpriteCore(int id, int paletteMask, int offsetX, int offsetY, boolean prepare, boolean activate,
			boolean optimize) {
		TextRenderer renderer = new TextRenderer();
		renderer.load(GraphicsUtil.readData(id), 0);
		if (optimize) {
			renderer.setOptimized(true);
		}
		// paletteMask is a bit mask, and each set bit b prepares image set b, but only when prepare
		// is true. For example, a paletteMask of 5 prepares sets 0 and 2.
		for (int bit = 0; paletteMask >> bit != 0; bit++) {
			if ((paletteMask >> bit & 1) != 0 && prepare) {
				renderer.prepareImages(bit, 0, (-1), (-1));
			}
		}
		if (prepare && activate) {
			renderer.setActive(true);
		}
		// Loading sprite 51 also rebuilds Entity.fontData from it.
		if (id == 51) {
			Entity.fontData = Entity.buildFont(renderer, 0, 32);
		}
		return renderer;
	}

    // ─── Audio ───────────────────────────────────────────────────────────
    public static void startVibration(int ms) {
        // Audio updates are ignored until vibrationOn is set.
        if (vibrationOn) {
            GraphicsUtil.startVibration(ms);
        }
    }

    // ─── Helper methods ────────────────────────────────
    private static boolean isCorridorChapter(int chapter) {
        return GameController.mapTypes[chapter] == 1;
    }

    static boolean inCorridorChapter() {
        return isCorridorChapter(chapter);
    }

    static boolean inAutoScrollChapter() {
        return GameController.mapTypes[chapter] == 2;
    }

    static boolean isChapterTwo() {
        return chapter == 2;
    }

    private static boolean isPersistentSlot(int slot) {
        switch (slot) {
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
            GameController.needsLoad[j] = isPersistentSlot(j);
        }
        if (data == null) {
            return;
        }
        try {
            int offset = 0;
            while (offset < data.length) {
                // A record is a count byte followed by that many shorts. words[0] selects the
                // record type and words[4] is the slot to mark, where a negative value marks
                // nothing.
                int wordCount = data[offset++] & 0xFF;
                final short[] words = new short[wordCount];
                for (int j = 0; j < wordCount; ++j) {
                    words[j] = GraphicsUtil.readShort(data, offset);
                    offset += 2;
                }
                switch (words[0]) {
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
                        if (words[4] >= 0) {
                            GameController.needsLoad[words[4]] = true;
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
    private static void releaseLevel() {
        // The screen is switched before the scene is released and all references are dropped.
        GraphicsUtil.unloadStrings(0 + GameController.chapter + 1);
        if (GameController.player != null) {
            GameController.player.destroy();
        }
        Entity.player = null;
        GameController.player = null;
        GameController.levelData = null;
        Entity.resetAll();
        GameController.currentBubble = null;
        GameController.currentScript = null;
        GameController.scriptRunning = false;
        requestStop();
    }

    static void restartGame() {
        resetLevel(false);
    }

    static void resetLevel(boolean keepState) {
        // Bit 0x1 is set on every reset. When bit 0x4 is set, the save flags and the timing start
        // are left untouched.
        GameController.flags |= 0x1;
        if (inAutoScrollChapter()) {
            GameController.autoScrollX = 0;
        }
        // keepState keeps scrollStep and scrollY across the reset.
        if (!keepState) {
            GameController.scrollStep = 0;
            GameController.scrollY = 0;
        }
        GameController.cameraX = GameController.cameraTargetX = GameController.player.posX - 40960;
        GameController.cameraY = GameController.cameraTargetY = GameController.player.posY - 30720;
        if (!isCorridorChapter(GameController.chapter)) {
            updateCamera();
        }
        if (keepState) {
            updateCamera();
            Entity.player.activate();
        } else {
            if ((GameController.flags & 0x4) == 0x0) {
                SaveState.extraUpgradeUnlocked = (SaveState.readSlot(19) == 1);
                SaveState.equippedUpgrade = SaveState.readSlot(23);
            }
            Entity.stepAll(0);
            Entity.stepAll(0);
            updateCamera();
        }
        if (!isCorridorChapter(GameController.chapter)) {
            updateCamera();
        }
        GameController.cameraX = GameController.cameraTargetX;
        GameController.cameraY = GameController.cameraTargetY;
        GameController.cameraSpeedY = 0;
        GameController.cameraSpeedX = 0;
        GameController.letterboxOn = false;
        GameController.viewOpen = false;
        GameController.viewPercent = 15;
        Entity.resetShakeAndTargets();
        GameController.overlayActive = false;
        if (GameController.chapter == 4) {
            SaveState.isCaptured();
        }
        if ((GameController.flags & 0x4) == 0x0) {
            GameController.pausedTime = 0L;
            GameController.pausedSince = 0L;
            GameController.startTime = System.currentTimeMillis();
            if (GameController.chapter == 0) {
                GameController.player.cursor = new Sprite(GameController.spriteSets[7], 0, 0);
                GameController.player.cursor.setAnimation(132, 1);
            }
        }
        // resetState reads player.props, so player must be set before a level reset.
        resetState(false);
        GameController.sequenceSprite = null;
        SaveState.resetSnapshot();
        SaveState.levelScore = (Entity.hasPartner() ? Player.maxHealth : 0);
    }

    // ─── Load level objects ──────────────────────────────────────────────
    static void addStageObjects() {
        // Layout rows hold groups of four bytes after a four-byte header. Each group gives an id
        // at i and a value at i + 3, so the row length minus 4 must be a multiple of 4. Byte 0
        // selects the active sprite.
        for (int i = 4; i < GameController.mapLayouts[GameController.chapter].length; i += 4) {
            byte id = GameController.mapLayouts[GameController.chapter][i];
            // Layout objects are registered at id + 8000.
            Entity.addObject(id + 8000, new short[]{(short) id, (short) (id + 8000), 0, 0, (short) GameController.mapLayouts[GameController.chapter][i + 3]});
        }
        Entity.addObject(17, new short[]{17, 6021, 0, 0, 59, -1, -1, 0, 64, 200, -1, 100, -1, 3});
        if (!isCorridorChapter(GameController.chapter)) {
            Entity.addObject(18, new short[]{18, 6023, 0, 0, 7, -1, 0, 0, 64, 200, -1, 100, -1});
            Entity.setStageSprite(GameController.layerSprites[GameController.mapLayouts[GameController.chapter][0]]);
        }
        Player.maxEnergy = Player.baseEnergy[SaveState.chosenDifficulty] + GameController.rewardTable[countPaidTiers(0)];
        Player.maxHealth = 800 + GameController.rewardTable2[countPaidTiers(2)];
    }

    // ─── Menu ─────────────────────────────────────────────────────────────
    static boolean justContinued() {
        // playTimeMs is compared in milliseconds against timeLimit scaled by 1000.
        return SaveState.playTimeMs < Config.timeLimit * 1000 && Entity.hasFlag(GameController.flags, 2);
    }

    public static void openView() {
        // The menu does not open while a continuable transition is still in its first 10 frames.
        if (GameController.currentScript != null && justContinued() && GameController.currentScript.frameCount < 10) {
            return;
        }
        GameController.viewOpen = true;
        GameController.viewPercent = 15;
        playSound(38);
    }

    public static void closeView() {
        GameController.viewOpen = false;
        GameController.viewPercent = 80;
        playSound(38);
    }

    // ─── Render: zoom in/out ──────────────────────────────────────────────
    private static void drawTransition(Graphics g) {
        final int clipX = GraphicsUtil.getClipX(GraphicsUtil.graphics, true);
        final int clipY = GraphicsUtil.getClipY(GraphicsUtil.graphics, true);
        final int clipWidth = GraphicsUtil.getClipWidth(GraphicsUtil.graphics, true);
        final int clipHeight = GraphicsUtil.getClipHeight(GraphicsUtil.graphics, true);
        GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight, true);
        if (GameController.viewOpen) {
            // Opening grows the window 10 per frame from 15 and stops drawing once it reaches 80.
            // For example 25, 35 … 75 are drawn and 85 ends it.
            GameController.viewPercent += 10;
            if (GameController.viewPercent >= 80) {
                GraphicsUtil.setClip(GraphicsUtil.graphics, clipX, clipY, clipWidth, clipHeight, true);
                return;
            }
        } else {
            // Closing starts at 80 and shrinks by 10 per frame. Values 70 down to 20 are drawn,
            // and at 10 the screen is filled black.
            GameController.viewPercent -= 10;
            if (GameController.viewPercent <= 15) {
                GraphicsUtil.graphics.setColor(0);
                GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                GraphicsUtil.setClip(GraphicsUtil.graphics, clipX, clipY, clipWidth, clipHeight, true);
                return;
            }
        }
        final TextRenderer sprites = GameController.spriteSets[22];
        final int frame = sprites.frameAt(13, 0);
        final int width = sprites.getWidth(frame);
        final int height = sprites.getHeight(frame);
        final int[] rgb = sprites.getPixels(frame, sprites.transformFlags, null, 2, 0);
        int[] buffer = TextRenderer.workBuffer(rgb);
        // 19200 is 320 * 60, a quarter of the screen. This is why the image is scaled and drawn in
        // strips of at most 60 rows.
        if (buffer == null || buffer.length < 19200) {
            buffer = new int[19200];
        }
        // viewPercent is a percentage of the 320x240 screen. For example, 50 gives a 160x120
        // window centred at (80, 60).
        final int windowWidth = 320 * GameController.viewPercent / 100;
        final int windowHeight = 240 * GameController.viewPercent / 100;
        if (GameController.viewPercent <= 100) {
            final int windowX = (320 - windowWidth) / 2;
            final int windowY = (240 - windowHeight) / 2;
            GraphicsUtil.graphics.setColor(0);
            GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, windowX, 240);
            GraphicsUtil.fillBox(GraphicsUtil.graphics, windowX + windowWidth, 0, windowX + 10, 240);
            GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, 320, windowY);
            GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, windowY + windowHeight, 320, windowY + 10);
            final int srcStripHeight = width >> 2;
            final int stripHeight = windowHeight >> 2;
            final int srcStripSize = height * srcStripHeight;
            // The image is scaled and drawn in four horizontal strips
            for (int i = 0; i < 4; ++i) {
                if (i != 0) {
                    // Each strip is moved to the start of rgb before scaling, so rgb no longer
                    // holds the whole image after the loop.
                    System.arraycopy(rgb, i * srcStripSize, rgb, 0, srcStripSize);
                }
                scaleBuffer(rgb, buffer, height, srcStripHeight, windowWidth, stripHeight);
                GraphicsUtil.drawRgb(g, buffer, 0, windowWidth, windowX, windowY + stripHeight * i, windowWidth, stripHeight, true, true, 0, -1, true);
            }
        } else {
            // Above 100 percent the centre of the source is cropped first and then stretched to
            // the full screen. If nothing would remain, no drawing is done.
            final int cropX = (windowWidth - 320) / 2;
            final int cropY = (windowHeight - 240) / 2;
            final int cropWidth = height - (cropX << 1);
            final int cropHeight = width - (cropY << 1);
            if (cropWidth <= 0 || cropHeight <= 0) {
                GraphicsUtil.setClip(GraphicsUtil.graphics, clipX, clipY, clipWidth, clipHeight, true);
                return;
            }
            for (int j = 0; j < cropHeight; ++j) {
                final int dstRow = j * cropWidth;
                // In this branch rgb rows are height pixels long, so height acts as the row
                // length and width as the row count.
                for (int srcRow = (j + cropY) * height + cropX, k = 0; k < cropWidth; ++k) {
                    buffer[dstRow + k] = rgb[srcRow + k];
                }
            }
            for (int cropSize = cropWidth * cropHeight, l = 0; l < cropSize; ++l) {
                rgb[l] = buffer[l];
            }
            final int cropStripHeight = cropHeight >> 2;
            final int cropStripSize = cropWidth * cropStripHeight;
            for (int stripIndex = 0; stripIndex < 4; ++stripIndex) {
                if (stripIndex != 0) {
                    System.arraycopy(rgb, stripIndex * cropStripSize, rgb, 0, cropStripSize);
                }
                scaleBuffer(rgb, buffer, cropWidth, cropStripHeight, 320, 60);
                GraphicsUtil.drawRgb(g, buffer, 0, 320, 0, stripIndex * 60, 320, 60, true, true, 0, -1, true);
            }
        }
        GraphicsUtil.setClip(GraphicsUtil.graphics, clipX, clipY, clipWidth, clipHeight, true);
    }

    public static void onPause() {}

    public static void onResume() {}

    public static void onShow() {}

    public static void onHide() {}

    public static void onStart() {}

    public static void onStop() {}

    public static void showLetterbox() {
        if (GameController.letterboxOn) {
            return;
        }
        GameController.letterboxOn = true;
        // letterboxSize is reset only on the first lock. Locking again while already locked leaves
        // it alone.
        GameController.letterboxSize = 0;
    }

    public static void hideLetterbox() {
        GameController.letterboxOn = false;
    }

    // ─── Render: scaled image / wave ──────────────────────────────────────
    static void scaleBuffer(final int[] src, final int[] dst, final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight) {
        if (srcWidth == dstWidth && srcHeight == dstHeight) {
            System.arraycopy(src, 0, dst, 0, srcWidth * srcHeight);
            return;
        }
        // Lookup tables are rebuilt only when the source or target size changes
        if (GameController.cachedSrcWidth != srcWidth || GameController.cachedSrcHeight != srcHeight || GameController.cachedDstWidth != dstWidth || GameController.cachedDstHeight != dstHeight) {
            for (int i = 0; i < dstWidth; ++i) {
                GameController.colMap[i] = (short) (i * srcWidth / dstWidth);
            }
            for (int j = 0; j < dstHeight; ++j) {
                GameController.rowMap[j] = (short) (j * srcHeight / dstHeight);
                // This is the index of the first pixel of the chosen source row, so the inner
                // loops only add the column.
                GameController.srcRowOffsets[j] = GameController.rowMap[j] * srcWidth;
                GameController.dstRowOffsets[j] = j * dstWidth;
            }
        }
        GameController.cachedSrcWidth = srcWidth;
        GameController.cachedSrcHeight = srcHeight;
        GameController.cachedDstWidth = dstWidth;
        GameController.cachedDstHeight = dstHeight;
        for (int k = 0; k < dstHeight; ++k) {
            final int srcRowStart = GameController.srcRowOffsets[k];
            final int dstRowStart = GameController.dstRowOffsets[k];
            // When the next target row samples the same source row, one pass fills both rows and k
            // skips past the second.
            if (k < dstHeight - 1 && GameController.rowMap[k] == GameController.rowMap[k + 1]) {
                final int nextRowStart = GameController.dstRowOffsets[k + 1];
                for (int l = 0; l < dstWidth; ++l) {
                    // When two neighbouring target columns sample the same pixel, it is read once
                    // and written twice. With a repeated row as well, it is written four times.
                    if (l < dstWidth - 1 && GameController.colMap[l] == GameController.colMap[l + 1]) {
                        final int pixel = src[GameController.colMap[l] + srcRowStart];
                        dst[l + 1 + dstRowStart] = pixel;
                        dst[l + dstRowStart] = pixel;
                        dst[l + 1 + nextRowStart] = pixel;
                        dst[l + nextRowStart] = pixel;
                        ++l;
                    } else {
                        final int pixel = src[GameController.colMap[l] + srcRowStart];
                        dst[l + dstRowStart] = pixel;
                        dst[l + nextRowStart] = pixel;
                    }
                }
                ++k;
            } else {
                for (int l = 0; l < dstWidth; ++l) {
                    if (l < dstWidth - 1 && GameController.colMap[l] == GameController.colMap[l + 1]) {
                        final int pixel = src[GameController.colMap[l] + srcRowStart];
                        dst[l + 1 + dstRowStart] = pixel;
                        dst[l + dstRowStart] = pixel;
                        ++l;
                    } else {
                        dst[l + dstRowStart] = src[GameController.colMap[l] + srcRowStart];
                    }
                }
            }
        }
    }

    static void drawFadeSprite(final Graphics graphics, final Entity entity, final int percent) {
        final TextRenderer font = entity.spriteSet;
        final int frame = entity.getFrame();
        final int spriteWidth = font.getWidth(frame);
        final int spriteHeight = font.getHeight(frame);
        // percent runs from 0 to 100. swingWidth is the rows' full swing, up to twice the sprite
        // width at percent = 0. squashedHeight is the squashed height. For example, width 30,
        // height 40 and percent = 50 give swingWidth = 30 and squashedHeight = 20.
        final int swingWidth = (spriteWidth << 1) * (100 - percent) / 100;
        final int squashedHeight = spriteHeight * percent / 100;
        final int scaledSize = spriteWidth * squashedHeight;
        entity.refresh(2);
        final int screenX = entity.toScreenX(entity.bounds[0], true);
        final int screenY = entity.toScreenY(entity.bounds[1], true) + (spriteHeight - squashedHeight) / 2;
        final int palette = font.paletteFor(entity.frameIndex, entity.flip, entity.alpha);
        final int[] rgb = font.getPixels(frame, 0, null, 2, palette);
        int[] scaled = TextRenderer.workBuffer(rgb);
        if (scaled == null || scaled.length < scaledSize) {
            scaled = new int[scaledSize];
        }
        // Both key colours become fully transparent
        for (int i = 0; i < rgb.length; ++i) {
            final int color = rgb[i] & 0xFFFFFF;
            if (color == 8323199 || color == 16711935) {
                rgb[i] = 0;
            }
        }
        scaleBuffer(rgb, scaled, spriteWidth, spriteHeight, spriteWidth, squashedHeight);
        int[] wave = TextRenderer.workBuffer(scaled);
        // The wave buffer is three sprite widths wide so that shifted rows still fit. It is
        // cleared first so the unused space stays transparent.
        final int waveWidth = spriteWidth * 3;
        final int waveSize = squashedHeight * waveWidth;
        if (wave == null || wave.length < waveSize) {
            wave = new int[waveSize];
        }
        for (int j = 0; j < waveSize; ++j) {
            wave[j] = 0;
        }
        // A squashed height of one row still divides by at least 1.
        final int halfHeight = Math.max(squashedHeight / 2, 1);
        for (int k = 0; k < squashedHeight; ++k) {
            // Rows farther from the middle row get a larger sideways shift and a later sine phase.
            // The middle row is not shifted. Each row is centred in the wave buffer and swings
            // swingWidth in all, at most one width to each side.
            final int distance = Math.abs(halfHeight - k);
            final int phaseOffset = (distance << 6) / halfHeight;
            System.arraycopy(scaled, k * spriteWidth, wave, k * waveWidth + spriteWidth + (GraphicsUtil.sine(GraphicsUtil.angle - phaseOffset) * distance * swingWidth / halfHeight >> 9), spriteWidth);
        }
        GraphicsUtil.drawRgb(graphics, wave, 0, waveWidth, screenX - spriteWidth, screenY, waveWidth, squashedHeight, true, true, 0, -1, true);
    }

    // ─── Render: color overlay ────────────────────────────────────────
    public static Entity startColorFade(final int startColor, final int targetColor, final int step, final int time) {
        GameController.overlayColor = startColor;
        GameController.overlayTarget = targetColor;
        GameController.overlayStep = step;
        final Entity fade = Entity.spawn(0, 0, -1, -1, 0, time, 100);
        fade.alpha = 128;
        fade.soundId = 6005;
        GameController.overlayActive = true;
        return fade;
    }

    public static void stopColorFade() {
        GameController.overlayActive = false;
    }

    public static void updateColorFade() {
        if (GameController.overlayActive) {
            if (GameController.overlayColor != GameController.overlayTarget) {
                // overlayColor is the current ARGB overlay colour and overlayTarget is the target.
                // The top byte is read unsigned here.
                int alpha = GameController.overlayColor >>> 24;
                int red = GameController.overlayColor >> 16 & 0xff;
                int green = GameController.overlayColor >> 8 & 0xff;
                int blue = GameController.overlayColor & 0xff;
                int targetAlpha = GameController.overlayTarget >>> 24;
                int targetRed = GameController.overlayTarget >> 16 & 0xff;
                int targetGreen = GameController.overlayTarget >> 8 & 0xff;
                int targetBlue = GameController.overlayTarget & 0xff;
                // Each channel moves toward its target by at most overlayStep per call
                int diff = targetAlpha - alpha;
                if (diff != 0) {
                    // A channel closer to its target than one step snaps to it. For example,
                    // overlayStep 16 moves alpha 0 through 240 in steps of 16, then jumps to 255.
                    if (Math.abs(diff) < GameController.overlayStep) {
                        alpha = targetAlpha;
                    } else if (diff > 0) {
                        alpha += GameController.overlayStep;
                    } else {
                        alpha -= GameController.overlayStep;
                    }
                }
                diff = targetRed - red;
                if (diff != 0) {
                    if (Math.abs(diff) < GameController.overlayStep) {
                        red = targetRed;
                    } else if (diff > 0) {
                        red += GameController.overlayStep;
                    } else {
                        red -= GameController.overlayStep;
                    }
                }
                diff = targetGreen - green;
                if (diff != 0) {
                    if (Math.abs(diff) < GameController.overlayStep) {
                        green = targetGreen;
                    } else if (diff > 0) {
                        green += GameController.overlayStep;
                    } else {
                        green -= GameController.overlayStep;
                    }
                }
                diff = targetBlue - blue;
                if (diff != 0) {
                    if (Math.abs(diff) < GameController.overlayStep) {
                        blue = targetBlue;
                    } else if (diff > 0) {
                        blue += GameController.overlayStep;
                    } else {
                        blue -= GameController.overlayStep;
                    }
                }
                GameController.overlayColor = alpha << 24 | red << 16 | green << 8 | blue;
            }
            if ((GameController.overlayColor & ~0xffffff) != 0) {
                // Only an opaque target fills the screen
                if ((GameController.overlayTarget >> 24) == -1) {
                    GraphicsUtil.graphics.setColor(GameController.overlayColor);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
                    return;
                }
            } else {
                // Once the current alpha reaches 0 the overlay switches itself off.
                GameController.overlayActive = false;
            }
        }
    }

    public static void startFlash(final int frames) {
        GameController.flashTimer = frames;
    }

    public static void startRedPulse() {
        GameController.flashCount = 5;
    }

    public static void stopRedPulse(final int n) {
        GameController.flashCount = 0;
    }

    public static void startFlashSequence() {
        if (Entity.focusObject != null) {
            Sprite.release(1);
            Entity.focusObject.state = 0;
            Entity.focusObject.alpha = 0;
            Entity.focusObject = null;
        }
        GameController.sequenceStep = 0;
        // The save sprite is created once and reused. Later calls only reset its position, layer
        // and animation.
        if (GameController.sequenceSprite == null) {
            GameController.sequenceSprite = new Sprite(GameController.spriteSets[56], 160, 120);
        }
        final Sprite currentSave = GameController.sequenceSprite;
        currentSave.x = 0;
        currentSave.y = 0;
        currentSave.setAnimation(Sprite.NO_ANIMATION, 1);
        currentSave.setAnimation(0, 1);
        resetInput();
        GraphicsUtil.screenState = 1;
        stopPlayback();
        playTrack(16);
        playSound(44);
    }

    // A checkpoint snapshot is held, so the flash sequence keeps the player where it is.
    private static boolean isSaveValid() {
        return SaveState.isCaptured();
    }

    public static boolean isFlashSequenceActive() {
        return GameController.sequenceStep != -1;
    }

    private static void resetState(final boolean restartPlayer) {
        GraphicsUtil.state = 0;
        GameController.sequenceStep = -1;
        if (restartPlayer && GameController.player != null) {
            GameController.player.restart();
        }
        // player is dereferenced here even when restartPlayer is false, so this needs a non-null
        // player.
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
        GameController.pendingPresses |= mapKeyCode(keyCode);
        // A press is added to both the latched and held sets, and a release removes it only from
        // the held set.
        GameController.frameKeys |= GameController.pendingPresses;
        GameController.heldKeys |= GameController.pendingPresses;
    }

    protected final void keyReleased(int keyCode) {
        GameController.pendingReleases |= mapKeyCode(keyCode);
        GameController.heldKeys &= ~GameController.pendingReleases;
    }

    // A touch on the on-screen button at (270, 167) stands in for key 16416
    public static boolean wasPressed(int keys) {
        // The on-screen button is a 52x52 box at (270, 167). It counts only when the phase is
        // inactive, not in combat, and on screen state 10.
        if (!isCorridorChapter(GameController.chapter) && keys == Player.FIRE && !GameController.scriptRunning && isPointerInRect(270, 167, 52, 52) && GameController.gameMode == 10 && (GraphicsUtil.isHeld(0) || GraphicsUtil.isDragged(0))) {
            GameController.frameKeys = Player.FIRE;
        }
        return (GameController.frameKeys & keys) != 0;
    }

    public static boolean arePressed(int first, int second) {
        return (GameController.frameKeys & first) != 0 && (GameController.frameKeys & second) != 0;
    }

    public static boolean wasTapped(int keys) {
        if (!isCorridorChapter(GameController.chapter) && keys == Player.FIRE && !GameController.scriptRunning && isPointerInRect(270, 167, 52, 52) && GraphicsUtil.isPressed(0) && GameController.gameMode == 10) {
            GameController.framePresses = Player.FIRE;
            GameController.pendingPresses |= Player.FIRE;
            GameController.frameKeys |= GameController.pendingPresses;
            GameController.heldKeys |= GameController.pendingPresses;
        }
        return (GameController.framePresses & keys) != 0;
    }

    public static boolean wasTappedOrPressed(int keys) {
        // Unlike the other touch checks, this does not look at the pointer state, only whether the
        // pointer is inside the box.
        if (!isCorridorChapter(GameController.chapter) && keys == Player.FIRE && !GameController.scriptRunning && isPointerInRect(270, 167, 52, 52) && GameController.gameMode == 10) {
            GameController.framePresses = Player.FIRE;
            GameController.frameKeys = Player.FIRE;
        }
        return (GameController.framePresses & keys) != 0 || (GameController.frameKeys & keys) != 0;
    }

    public static boolean wasTouchReleased(int keys) {
        if (!isCorridorChapter(GameController.chapter) && keys == Player.FIRE && !GameController.scriptRunning && isTapped(270, 167, 52, 52) && GameController.gameMode == 10 && GameController.gameMode == 10) {
            GameController.frameReleases = Player.FIRE;
        }
        return (GameController.frameReleases & keys) != 0;
    }

	public static boolean isCommandHeld(int mask) {
		// True only when a masked bit is set, the command equals lastPresses, and fewer than 5
		// steps have passed.
		if ((framePresses & mask) != 0 && framePresses == lastPresses && framesSincePress < 5) {
			return true;
		}
		return false;
	}

	public static boolean hasPendingCommand() {
		if (framePresses != 0) {
			return true;
		}
		return false;
	}

	public static void resetInput() {
		heldKeys = 0;
		frameKeys = 0;
		framePresses = 0;
		pendingPresses = 0;
		frameReleases = 1;
		pendingReleases = 1;
		holdFrames = 0;
	}

	public static void clearInputFlags(int mask) {
		frameKeys &= ~Player.FIRE;
		framePresses &= ~Player.FIRE;
		pendingPresses &= ~Player.FIRE;
		holdFrames = 0;
	}

	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		// The superclass always gets the touch. Extras sees it only in state 13.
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
		boolean canScrollX = false, canScrollY = false, useNewTarget = true;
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
		if (isCorridorChapter(chapter)) {
			cameraMode = 3;
		} else {
			Entity.updateTargets();
		}
		// A shake flips the sign of its offset each frame until shakeFrames runs out. The offset is
		// applied in pixels, shifted into camera units.
		if (shakeFrames > 0) {
			shakeFrames--;
			shakeDx = -shakeDx;
			shakeDy = -shakeDy;
		} else {
			shakeDx = 0;
			shakeDy = 0;
		}
		int camX = 0, camY = 0, savedCamX = cameraTargetX, savedCamY = cameraTargetY;
		switch (cameraMode) {
			case 0:
				camX = player.posX;
				camY = player.posY - player.posZ;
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
						player.checkLanding();
					case 9:
					case 11:
					case 13:
						canScrollX = !player.grounded;
						canScrollY = true;
						break;
					case 54:
						canScrollX = player.params[13] == 0;
						short swingAnimId = -1;
						if (player != null && player.attached != null) {
							swingAnimId = player.attached.props[16];
						}
						if (player.animationId == swingAnimId) {
							canScrollY = true;
							break;
						}
						useNewTarget = false;
						break;
					case 59:
						// Sets both the camera and its target to camX - 20480: camX 100000 gives
						// 79520.
						cameraX = cameraTargetX = camX - 40960 + 20480;
						break;
					case 60:
					case 61:
						// These states leave the camera, the layers and the view rectangles
						// untouched this frame.
						return;
					default:
						if (player.partner != null && player.props[11] == player.partner.props[11] && !player.isDetached() && !player.isBusy() && player.state != 59) {
							if (Entity.distance(player.posX, player.posY, player.partner.posX, player.partner.posY) < 213 && (player.partner.isActive() && player.partner.isVisible() || player.partner.isSpawned() && player.partner.isControllable())) {
								// Addition binds tighter than the shift, so this is the midpoint
								// (camX + partner.posX) >> 1 of player and partner.
								camX = camX + player.partner.posX >> 1;
								camY = camY + player.partner.posY >> 1;
								canScrollX = true;
							}
						}
				}
				if (canScrollX) {
					cameraTargetX = camX - 40960;
				} else {
					setCameraTarget(camX, camY, 40960, 30720, player.isFacingRight(), true, false);
				}
				if (canScrollY) {
					cameraTargetY = camY - 30720;
				} else {
					setCameraTarget(camX, camY, 40960, 30720, player.isFacingRight(), false, true);
				}
				// In state 54 without the matching swing animation, the targets computed above are
				// thrown away and last frame's are kept.
				if (!useNewTarget) {
					cameraTargetX = savedCamX;
					cameraTargetY = savedCamY;
				}
				break;
			case 1:
				Entity.centerOnFocus();
				cameraTargetX = cameraX;
				cameraTargetY = cameraY;
				break;
			case 2: {
				setCameraTarget(player.posX, player.posY, 40960, 30720, false, true, true);
				int anchorX = Math.max(Entity.scrollAnchor.origin[0], Entity.scrollAnchor.params[10]);
				if (Entity.wideScreen) {
					// This parses as ((320 - screenWidth) >> 1) << 8: half the extra width, in
					// fixed point. A 400-wide screen gives -10240, so the anchor moves 10240 to
					// the right.
					anchorX -= 320 - Entity.screenWidth >> 1 << 8;
				}
				Entity.worldBounds[0] = Math.max(anchorX, Entity.worldBounds[0]);
				if (cameraTargetX < Entity.worldBounds[0]) {
					cameraTargetX = Entity.worldBounds[0];
				}
				if (cameraX < cameraTargetX) {
					cameraX = cameraTargetX;
				}
				break;
			}
			case 3:
				if (sequenceStep >= 0 && gameMode == 10) {
					return;
				}
				scrollY += scrollStep;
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
			if (player.posX < left) {
				player.posX = left;
			}
		}
		int right = Entity.worldBounds[2] - 81920;
		int top = Math.max(Entity.worldBounds[1], 0);
		int bottom = Entity.worldBounds[3] - 61440;
		// left is checked first, so when the world is narrower than the 81920-wide view, the
		// camera keeps the left edge.
		if (cameraTargetX < left) {
			cameraTargetX = left;
		} else
			if (cameraTargetX > right) {
				cameraTargetX = right;
			}
		if (cameraTargetY < top) {
			cameraTargetY = top;
		} else
			if (cameraTargetY > bottom) {
				cameraTargetY = bottom;
			}

		switch (cameraMode) {
			case 0:
				if (player.params[27] != 0) {
					if (cameraSpeedX < player.params[27]) {
						cameraSpeedX = player.params[27];
					}
					moveWithInertia();
				} else if (player.heldItem != null || player.cameraCatchUp || !Entity.cameraFollow || canScrollX || player.isHurt() || player.isKnockedDown() || player.isGrabbed() || player.hasStatus(96) || player.hasStatus(97) || player.hasStatus(3) && player.animationId >= 373 && player.animationId <= 378) {
					followTarget();
				} else {
					if (player.isDashing()) {
						moveWithInertia();
					} else {
						int diffX = cameraTargetX - cameraX, distX = Math.abs(diffX), diffY = cameraTargetY - cameraY, distY = Math.abs(diffY);
						int speedX = Math.abs(cameraSpeedX), speedY = Math.abs(cameraSpeedY);
						if (player.hasStatus(0)) {
							if (distX <= 1280) {
								cameraSpeedX = decelerate(cameraSpeedX, diffX, 768, 0);
								speedX = Math.abs(cameraSpeedX);
								// Inside 1280 units the step stays at least 256 in the direction
								// of the target, as long as the target is still that far away.
								if (speedX < 256 && distX >= 256) {
									cameraSpeedX = diffX >= 0 ? 256 : -256;
									speedX = Math.abs(cameraSpeedX);
								}
							} else {
								// Beyond 1280 units the camera covers a fifth of the distance per
								// frame.
								cameraSpeedX = diffX / 5;
								speedX = Math.abs(cameraSpeedX);
							}
						} else {
							cameraSpeedX = accelerate(cameraSpeedX, diffX, 512, 5120);
							speedX = Math.abs(cameraSpeedX);
						}
						if (player.hasStatus(0)) {
							if (distY <= 1280) {
								cameraSpeedY = decelerate(cameraSpeedY, diffY, 768, 0);
								speedY = Math.abs(cameraSpeedY);
								if (speedY < 256 && distY >= 256) {
									cameraSpeedY = diffY >= 0 ? 256 : -256;
								}
							} else {
								cameraSpeedY = diffY / 5;
								speedY = Math.abs(cameraSpeedY);
							}
						} else {
							cameraSpeedY = accelerate(cameraSpeedY, diffY, 512, 5120);
							speedY = Math.abs(cameraSpeedY);
						}
						// Once the remaining distance is within one step or 256 units, the camera
						// snaps to its target and stops.
						if (distX > speedX && distX > 256) {
							// Equal signs make the XOR non-negative, so an airborne player only
							// drags the camera in its own direction of motion. Otherwise the
							// camera stops.
							if (player.grounded || (player.velX ^ cameraSpeedX) >= 0) {
								cameraX += cameraSpeedX;
							} else {
								cameraSpeedX = 0;
							}
						} else {
							cameraX = cameraTargetX;
							cameraSpeedX = 0;
						}
						if (distY > speedY && distY > 256) {
							if (player.grounded || (player.velY ^ cameraSpeedY) >= 0) {
								cameraY += cameraSpeedY;
							} else {
								cameraSpeedY = 0;
							}
						} else {
							cameraY = cameraTargetY;
							cameraSpeedY = 0;
						}
					}
				}
				break;
			case 2:
				followTarget();
				break;
			case 1:
				cameraX = cameraTargetX;
				cameraY = cameraTargetY;
		}
		// This flag drops both targets and pins the camera to its clamped target with no easing.
		if (debugOptions[2]) {
			Entity.primaryTarget = null;
			Entity.secondaryTarget = null;
			cameraX = cameraTargetX;
			cameraY = cameraTargetY;
		}
		cameraX += shakeDx << 8;
		cameraY += shakeDy << 8;
		// Negative camera coordinates are allowed only once the current phase is done.
		if (!inAutoScrollChapter()) {
			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraY < 0) {
				cameraY = 0;
			}
		}
		// Adding half a unit before the shift rounds to the nearest step: with shift 8, cameraX
		// 384 becomes (384 + 128) >> 8 = 2.
		int layerX = cameraX + (1 << 8 - 1) >> 8, layerY = cameraY + (1 << 8 - 1) >> 8;
		switch (mapTypes[chapter]) {
			case 0:
				// Layer ids sit at every fourth byte, starting at index 4.
				for (int i = 4; i < mapLayouts[chapter].length; i += 4) {
					Sprite.scrollLayer(mapLayouts[chapter][i], layerX, layerY);
				}
				break;
			case 2:
				// Auto-scroll advances 24 per frame and wraps by the first layer's width minus
				// 320: a span of 680 turns 690 into 10.
				autoScrollX += 24;
				byte layer = mapLayouts[chapter][4];
				int span = Sprite.layers[layer][5] - 320;
				if (autoScrollX > span) {
					autoScrollX -= span;
				}
				for (int j = 4; j < mapLayouts[chapter].length; j += 4) {
					Sprite.scrollLayer(mapLayouts[chapter][j], autoScrollX, layerY);
				}
		}
		// viewRect is the visible rectangle that moveWithInertia tests the player against.
		// wideViewRect is that rectangle widened by half a view on every side.
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 81920;
		viewRect[3] = cameraY + 61440;
		wideViewRect[0] = cameraX - 40960;
		wideViewRect[1] = cameraY - 30720;
		wideViewRect[2] = cameraX + 81920 + 40960;
		wideViewRect[3] = cameraY + 61440 + 30720;
	}

	public static void setViewState(int view) {
		if (cameraMode != view) {
			cameraMode = view;
		}
	}

	public static void clearShake() {
		shakeFrames = 0;
		shakeDx = 0;
		shakeDy = 0;
	}

	public static void startShake(int dx, int dy, int frames) {
		// A new shake is ignored while one is still running.
		if (shakeFrames <= 0) {
			shakeDx = dx;
			shakeDy = dy;
			shakeFrames = frames;
			startVibration(500);
		}
	}

	private static void setCameraTarget(int px, int py, int initX, int initY, boolean facingRight, boolean setX, boolean setY) {
		int x = initX, y = initY;
		if (Entity.wideScreen) {
			int w = Entity.screenWidth;
			int h = Entity.screenHeight;
			if (setX) {
				// With w = 320 this gives 51200 or 30720, and h = 240 gives 53760, the same
				// offsets as the narrow-screen branch below.
				x = facingRight ? 40960 + (w * 10240 / 320) : 40960 - (w * 10240 / 320);
			}
			if (setY) {
				y = player.state == 27 || player.state == 29 ? (player.frame < player.params[11] || player.frame > player.params[12] ? 30720 + (h * 23040 / 240) : initY) : 30720 + (h * 23040 / 240);
			}
		} else {
			if (setX) {
				x = facingRight ? 51200 : 30720;
			}
			if (setY) {
				y = 53760;
			}
		}
		if (setX) {
			cameraTargetX = px - x;
		}
		if (setY) {
			cameraTargetY = py - y;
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
		int dx = cameraTargetX - cameraX, dy = cameraTargetY - cameraY;
		if (Entity.wideScreen) {
			if (player.animationId == 285) {
				cameraSpeedX = dx;
			} else {
				cameraSpeedX = dx / 3;
			}
			cameraSpeedY = dy / 3;
		} else {
			cameraSpeedX = dx / 5;
			cameraSpeedY = dy / 5;
		}
		int distX = Math.abs(dx);
		int distY = Math.abs(dy);
		int speed = Math.abs(cameraSpeedX);
		// The step is at least minCameraStep but never larger than the distance left, so the
		// camera cannot overshoot.
		if (speed < GraphicsUtil.minCameraStep && distX != 0) {
			if (distX > GraphicsUtil.minCameraStep) {
				distX = GraphicsUtil.minCameraStep;
			}
			cameraSpeedX = dx > 0 ? distX : -distX;
		}
		speed = Math.abs(cameraSpeedY);
		if (speed < GraphicsUtil.minCameraStep && distY != 0) {
			if (distY > GraphicsUtil.minCameraStep) {
				distY = GraphicsUtil.minCameraStep;
			}
			cameraSpeedY = dy > 0 ? distY : -distY;
		}
		cameraX += cameraSpeedX;
		cameraY += cameraSpeedY;
		// Catch-up ends once the camera is within 10 units horizontally and 5 vertically of its
		// target.
		if (player.cameraCatchUp && Math.abs(cameraTargetX - cameraX) <= 10 && Math.abs(cameraTargetY - cameraY) <= 5) {
			player.cameraCatchUp = false;
		}
	}

	private static void moveWithInertia() {
		int dx = cameraTargetX - cameraX, dy = cameraTargetY - cameraY, distX = Math.abs(dx), distY = Math.abs(dy);
		// Touch input is read here so that the key check below sees this frame's state.
		handleTouchInput();
		// Here cameraSpeedX and cameraSpeedY act as unsigned speeds. They slow by 768 while the
		// player is inside the visible rectangle and no key in the mask is held, and otherwise grow
		// by 512 up to 5120.
		if (player.params[27] == 0 && player.bounds[0] > viewRect[0] && player.bounds[2] < viewRect[2] && player.bounds[1] > viewRect[1] && player.bounds[3] < viewRect[3] && (!wasPressed(16350) || dx == 0 && dy == 0)) {
			cameraSpeedX = Math.max(cameraSpeedX - 768, 0);
			cameraSpeedY = Math.max(cameraSpeedY - 768, 0);
		} else {
			cameraSpeedX = Math.min(cameraSpeedX + 512, 5120);
			cameraSpeedY = Math.min(cameraSpeedY + 512, 5120);
		}
		if (distX > cameraSpeedX && distX > 256) {
			cameraX += dx > 0 ? cameraSpeedX : -cameraSpeedX;
		} else {
			cameraX = cameraTargetX;
		}
		if (distY > cameraSpeedY && distY > 256) {
			cameraY += dy > 0 ? cameraSpeedY : -cameraSpeedY;
		} else {
			cameraY = cameraTargetY;
		}
	}

	public static void resetVelocity() {
		cameraSpeedX = cameraSpeedY = 0;
	}

	private static boolean isPressedInRect(int x, int y, int w, int h) {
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
		if(scriptRunning) {
			return;
		}
		if(!isCorridorChapter(chapter)){
			int dir = getTouchDirection();
			if(0 >= timeoutMark || 0 >= timeoutMark){
				framePresses = -1;
				frameKeys = -1;
			}
			if(dir != -1) {
				// Pad directions are ignored while the main actor is in state 25.
				if(Entity.player.state != 25) {
					if(isPressed(0)) {
						framePresses = dir;
					} else {
						frameKeys = dir;
					}
				}
			}
			if(isTouchHeld(270, 167, 52, 52)){
				framePresses = Player.FIRE;
				heldKeys = Player.FIRE;
				if(isPressed(0)) {
					heldKeys |= pendingPresses;
				}
			}
			if(isTapped(270, 167, 52, 52)) {
				pendingReleases |= Player.FIRE;
				heldKeys &= ~pendingReleases;
			}
			if(isTouchHeld(270, 112, 55, 55)){
				if(buttonMode != 0 && player.attached != null) {
					// Returning here also skips the tap check below.
					return;
				}
				framePresses = Player.JUMP;
				if(isPressed(0)) {
					framePresses = Player.JUMP;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = Player.JUMP;
				}
			}
			if(isTapped(270, 112, 55, 55)) {
				frameReleases = Player.JUMP;
				return;
			}
		} else if(currentBubble == null) {
			// Each zone sets framePresses on the press frame and frameKeys while held or dragged.
			if(isTouchHeld(5, 180, 60, 60)){
				if(isPressed(0)) {
					framePresses = 4112;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 4112;
				}
			}
			if(isTouchHeld(70, 170, 60, 60)){
				if(isPressed(0)) {
					framePresses = 8256;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 8256;
				}
			}
			if(isTouchHeld(255, 180, 60, 60)) {
				if(isPressed(0)) {
					framePresses = 1028;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 1028;
				}
			}
			if(isTouchHeld(190, 180, 60, 60)) {
				if(isPressed(0)) {
					framePresses = 2304;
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
		// The pad is folded into one quadrant: i picks a group of three padDirections entries (0,
		// 3, 6 or 9), and the offsets are negated or swapped so both end up non-negative.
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
			// padDirections[i]; kx=ky gives l=256 and padDirections[i+1]. When ky is 0 the result
			// is always padDirections[i+2].
			int k = kx * 256 / ky, l = k * k >> 8;
			if (l <= 27) {
				return padDirections[i];
			}
			if (l <= 2365) {
				return padDirections[i + 1];
			}
			return padDirections[i + 2];
		}
		return padDirections[i + 2];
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
		// Flags gather in pendingPresses and are merged into both key masks on every call.
		pendingPresses |= flag;
		frameKeys |= pendingPresses;
		heldKeys |= pendingPresses;
	}

	public static void setInputState(int command) {
		framePresses = command;
	}

    /**
     * Nearest-neighbour scaling of a inWidth x inHeight image, whose rows lie srcStride apart in
     * src, into an outWidth x outHeight image in dst. colMap needs outWidth slots, the three row
     * tables need outHeight slots, and dst needs outWidth * outHeight.
     */
    static void scaleInto(int[] src, int[] dst, int srcStride, int inWidth, int inHeight, int outWidth, int outHeight) {
        // A 240x80 source is copied as is. The lookup tables and their size cache stay untouched.
        if (inWidth == 240 && inHeight == 80) {
            System.arraycopy(src, 0, dst, 0, inWidth * inHeight);
        } else { // scale the image
            if (srcStride != inWidth) {
                // Sources wider than 320, with a row stride other than their width, first get a
                // pass at 240x80. outWidth and outHeight are then forced to 240x80, so the general
                // pass below also writes a 240x80 image.
                if (inWidth > 320) {
                    // Wide sources get a first pass at a fixed 240x80 output
                    for (int i = 0; i < 120; i++) { colMap[i] = (short) (i * inWidth / 240); }
                    for (int i = 0; i < 40; i++) { rowMap[i] = (short) (i * inHeight / 80); srcRowOffsets[i] = rowMap[i] * srcStride; dstRowOffsets[i] = i * 240; }

                    passSrcWidth = inWidth;
                    passSrcHeight = inHeight;
                    passOutWidth = 240;
                    passOutHeight = 80;

                    // pixel scaling operation
                    for (int i = 0; i < 80; i++) {
                        int srcRow = srcRowOffsets[i];
                        int dstRow = dstRowOffsets[i];
                        // The last row has no next row to compare. Otherwise, equal source rows
                        // let one pass fill two output rows, and i skips the second.
                        if (i >= 79 || rowMap[i] != rowMap[i + 1]) {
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
                            for (int x = 0; x < 240 && x < passSrcWidth; x++) {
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
                            if (i > passSrcHeight) break;
                        }
                    }
                    outWidth = passOutWidth;
                    outHeight = passOutHeight;
                }
            }
            // rebuild the lookup tables only when the sizes change
            if (cachedSrcWidth != inWidth || cachedSrcHeight != inHeight || cachedDstWidth != outWidth || cachedDstHeight != outHeight) {
                for (int i = 0; i < outWidth; i++) { colMap[i] = (short) (i * inWidth / outWidth); }
                for (int i = 0; i < outHeight; i++) { rowMap[i] = (short) (i * inHeight / outHeight); srcRowOffsets[i] = rowMap[i] * srcStride; dstRowOffsets[i] = i * outWidth; }
            }
            cachedSrcWidth = inWidth;
            cachedSrcHeight = inHeight;
            cachedDstWidth = outWidth;
            cachedDstHeight = outHeight;
            for (int i = 0; i < outHeight; i++) {
                int srcRow = srcRowOffsets[i];
                int dstRow = dstRowOffsets[i];
                // The i >= outHeight - 1 test keeps rowMap[i + 1] inside the table on the
                // last row. For example, 40 source rows into 80 give rows 0, 0, 1, 1, so each pair
                // is filled in one pass.
                if (i >= outHeight - 1 || rowMap[i] != rowMap[i + 1]) {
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

    private static void drawDebugOverlay() {
        if (debugVisible) {
            TextRenderer font = spriteSets[1];
            GraphicsUtil.graphics.setColor(0);
            GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, Config.screenWidth, Config.screenHeight);
            // debugOptions needs at least as many slots as debugOptionNames, and at least 15, since
            // index 14 is read below.
            for (int i = 0; i < debugOptionNames.length; i++) {
                // Rows are 20 pixels apart from y = 10, so the seventh item sits at y = 130.
                int y = i * 20 + 10;
                String text;
                String optionName = debugOptionNames[i];
                if (debugOptions[i]) {
                    text = optionName + "->Enable";
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                } else {
                    text = optionName + "->Disable";
                    GraphicsUtil.graphics.setColor(0xFFFFFFFF);
                }
                font.drawString(GraphicsUtil.graphics, text, 10, y, 6);
                if (i == debugRow) GraphicsUtil.drawChar('*', 3, y + 2, 6);
            }
            // Bit 0x200 of the clock flips every 512 ms, so the hint blinks.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                GraphicsUtil.graphics.setColor(0xFFFFFFFF);
                GraphicsUtil.drawText("Press '0' to Exit", 160, 220, 3);
            }
        } else {
            // blinking red asterisk while any cheat is on
            if (cheatsOn && (System.currentTimeMillis() & 0x200L) != 0L) {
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
    private static void removeMenuItem(int itemId) {
        int found = -1;
        for (int i = 0; i < menuEntryCount; i++) {
            // The mask drops the hide bit, so hidden entries are found too. Only the first match
            // counts.
            if ((menuEntries[i] & 0xfffffff) == itemId) { found = i; break; }
        }
        if (found == -1) return;
        disableItem(itemId, true);
        Entity entry = null;
        for (int i = 0; i < Entity.count; i++) {
            if ((entry = Entity.all[i]).type == 42) {
                if (entry.params[8] == found) {
                    entry.setFlag(Entity.REMOVED);
                    // A type 42 entity is marked together with the entity right after it in
                    // Entity.all, so a type 42 entity must never be the last one there.
                    Entity.all[i + 1].setFlag(Entity.REMOVED);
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
    private void updateMainMenu(int message) {
        if (message == 0) {
            newGamePending = false;
            setMenuItems(0, mainMenuIds, 0x09);
            setSoftKeys(-1, -2, false);

            fadeState = 1;
            fadeTime = 0;
            repaintNeeded = true;
            // Flag 8 is read here, before the next line clears it.
            if ((flags & 8) != 0) chapter = replayChapter;

            flags &= ~(0x20 | 0x10 | 0x08 | 0x02 | 0x01);

            Entity.clearLayer(1);
            runCommands(screenRecords[1], 1);

            // removeMenuItem leaves menuEntries unchanged when the id is not listed, so these
            // removals only act on entries present at this point.
            if (!Extras.isAvailable()) {
                removeMenuItem(63);
                removeMenuItem(66);
            } else if (!Extras.canToggle()) {
                removeMenuItem(66);
            }

            // Skips restarting when channel 0 already plays track 18.
            if ((previousMode == 3 || previousMode == 13) && (!Sprite.isPlaying(0) || Sprite.currentSound(0) != 18)) playTrack(18);
            if (SaveState.readSlot(0) == 0 && !debugOptions[1]) disableItem(268, false);

            // step past the entries hidden by the top bit
            cursor = -1;
            // At least one entry must lack the top bit, or this loop never ends. The index wraps
            // to 0 at menuEntryCount, and firstVisible grows each time the index passes the last
            // visible row.
            do {
                if (++cursor > firstVisible + visibleCount - 1) firstVisible++;
                if (cursor == menuEntryCount) { cursor = 0; firstVisible = 0; }
            } while ((menuEntries[cursor] & 0x80000000) == 0x80000000);
            // Only firstVisible keeps what the loop above did. The selection itself comes back
            // from savedCursors[0], which message 3 saved.
            cursor = savedCursors[0];
            flags &= ~(0x08);
        } else if (message == 3) {
            // Saved here and restored into the cursor when message 0 runs.
            savedCursors[0] = cursor;
            Entity.clearLayer(1);
            tapFeedback = 0;
        }
        if (message == 1) {
            if (answerPending) {
                answerPending = false;
                fadeTime = 0;
                fadeState = 1;
                // Both confirmations return before updateTransition runs.
                if (dialogId == 39 && dialogChoice == 1) { SaveState.savePlayerState(true); SaveState.saveOptions(true); try {Thread.sleep(1000);} catch (Exception e) {} GraphicsUtil.runState = -1; return; }
                if (dialogId == 42 && dialogChoice == 1) { chapter = 0; SaveState.initStore(); SaveState.loadPlayerState(false); SaveState.saveOptions(true); setMode(18); return; }
            } else {
                if (isTouchHeld(13, 72, 98, 24)) cursor = 0;
                if (isTouchHeld(14, 172, 65, 26)) cursor = 1;
                if ((menuEntries[2] & 0x80000000) != 0x80000000 && isTouchHeld(88, 141, 65, 24)) cursor = 2;
                if (Extras.supportsFirst() && isTouchHeld(166, 84, 63, 51)) cursor = 3;
                if (Extras.canToggle() && isTouchHeld(167, 172, 62, 24)) cursor = 4;
                // Indices follow the mainMenuIds order 267, 62, 268, 63, 66, 69, 75. Each
                // missing Extras entry shifts 69 and 75 down by one: with supportsFirst only, this
                // rectangle selects 4 instead of 5.
                if (isTouchHeld(168, 13, 136, 24)) cursor = Extras.supportsFirst() && Extras.canToggle() ? 5 : Extras.supportsFirst() ? 4 : 3;
                if (isTouchHeld(240, 191, 65, 25)) cursor = Extras.supportsFirst() && Extras.canToggle() ? 6 : Extras.supportsFirst() ? 5 : 4;

                // 0xc020 is 49184, the same mask wasTapped tests below, so a tap also confirms
                // the entry in this frame. Setting tapFeedback to 3 starts the three-frame flash
                // drawn by message 2.
                if (isTapped(13, 72, 98, 24)) { tapFeedback = 3; playSound(0x21); try {Thread.sleep(500);} catch (Exception e) {} cursor = 0; framePresses = frameKeys = 0xc020; }
                if (isTapped(14, 172, 65, 26)) { tapFeedback = 3; playSound(0x21); cursor = 1; framePresses = frameKeys = 0xc020; }
                if ((menuEntries[2] & 0x80000000) != 0x80000000 && isTapped(88, 141, 65, 24)) { tapFeedback = 3; playSound(0x21); cursor = 2; framePresses = frameKeys = 0xc020; }
                if (Extras.supportsFirst() && isTapped(166, 84, 63, 51)) { tapFeedback = 3; playSound(0x21); cursor = 3; framePresses = frameKeys = 0xc020; }
                if (Extras.canToggle() && isTapped(167, 172, 62, 24)) { tapFeedback = 3; playSound(0x21); cursor = 4; framePresses = frameKeys = 0xc020; }
                if (isTapped(168, 13, 136, 24)) { tapFeedback = 3; playSound(0x21); cursor = Extras.supportsFirst() && Extras.canToggle() ? 5 : Extras.supportsFirst() ? 4 : 3; framePresses = frameKeys = 0xc020; }
                if (isTapped(240, 191, 65, 25)) { tapFeedback = 3; playSound(0x21); cursor = Extras.supportsFirst() && Extras.canToggle() ? 6 : Extras.supportsFirst() ? 5 : 4; framePresses = frameKeys = 0xc020; }

                if (lastSelected != cursor) {
                    lastSelected = cursor;
                    repaintNeeded = true;
                }
                Entity.updateLayer(1);
                navigate();
                if (wasTapped(49184)) {
                    if ((menuEntries[cursor] & 0xfffffff) == 99 || (menuEntries[cursor] & 0xfffffff) == 267) {
                        pendingAction = 1;
                        targetMode = 10;
                        loadKind = 1;
                        // Flag 0x2 marks that entry 267 was chosen. State 0 clears it again on
                        // re-entry.
                        if ((menuEntries[cursor] & 0xfffffff) == 267) flags |= 0x2;
                    } else if ((menuEntries[cursor] & 0xfffffff) == 62) {
                        // In trial mode with no progress in the current chapter, starting waits
                        // for the flash drawn by message 2 instead of opening the submenu.
                        if (newGame && SaveState.readSlot(chapter) == 0) {
                            newGamePending = true;
                        } else {
                            pendingAction = 2;
                            openSubmenu(42, 3, false);
                        }
                    } else if ((menuEntries[cursor] & 0xfffffff) == 268) {
                        if (!isItemDisabled(268)) { pendingAction = 4; targetMode = 19; }
                    } else if ((menuEntries[cursor] & 0xfffffff) == 63) {
                        pendingAction = 4; targetMode = 13;
                    } else if ((menuEntries[cursor] & 0xfffffff) == 66) {
                        stopPlayback();
                        Extras.toggle();
                    } else if ((menuEntries[cursor] & 0xfffffff) == 69) {
                        pendingAction = 4; targetMode = 6;
                        savedCursors[1] = 0;
                    } else if ((menuEntries[cursor] & 0xfffffff) == 71) {
                        pendingAction = 4; targetMode = 11;
                    } else if ((menuEntries[cursor] & 0xfffffff) == 73) {
                        pendingAction = 4; targetMode = 12;
                    } else if ((menuEntries[cursor] & 0xfffffff) == 75) {
                        pendingAction = 2;
                        openSubmenu(39, 3, false);
                    }
                }
            }
            updateTransition(true);
        }
        if (message == 2) {
            if (iconDrawn) { repaintNeeded = true; iconDrawn = false; }
            // repaintNeeded is cleared even when dialogOpen skips the redraw. graphics is set back
            // to the screen before the buffer is copied below.
            if (repaintNeeded || GraphicsUtil.wasHidden) {
                if (!dialogOpen) {
                    // redraw the layer into the background buffer
                    GraphicsUtil.graphics = GraphicsUtil.backBuffer;
                    Entity.drawLayer(1);
                    GraphicsUtil.graphics = null;
                    GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                }
                repaintNeeded = false;
            }
            GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
            // The first match wins, so at most one hover box is drawn. A tapped first button gets
            // a black box, then a red one.
            if (isTouchHeld(13, 72, 98, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            else if (isTapped(13, 72, 98, 24)) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 13, 72, 98, 24); GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            else if (isTouchHeld(14, 172, 65, 26)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
            else if (isTouchHeld(168, 13, 136, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
            else if (Extras.supportsFirst() && isTouchHeld(166, 84, 63, 51)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
            else if (Extras.canToggle() && isTouchHeld(167, 172, 62, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
            else if ((menuEntries[2] & 0x80000000) != 0x80000000 && isTouchHeld(88, 141, 65, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
            else if (isTouchHeld(240, 191, 65, 25)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 240, 191, 65, 25); }

            // flash the button of the chosen entry
            if ((menuEntries[cursor] & 0xfffffff) == 69 && tapFeedback > 0) {
                // By tapFeedback the flash goes 3 black, 2 red, 1 black. Each branch is gated
                // like the matching hover rectangle.
                if (tapFeedback == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
                else if (tapFeedback == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
                else if (tapFeedback == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
            } else if ((menuEntries[cursor] & 0xfffffff) == 267 || (menuEntries[cursor] & 0xfffffff) == 99 && tapFeedback > 0) {
                if (tapFeedback == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
                else if (tapFeedback == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
                else if (tapFeedback == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            } else if ((menuEntries[cursor] & 0xfffffff) == 62 && tapFeedback > 0) {
                if (tapFeedback == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
                else if (tapFeedback == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
                else if (tapFeedback == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
            } else if (Extras.supportsFirst() && (menuEntries[cursor] & 0xfffffff) == 63 && tapFeedback > 0) {
                if (tapFeedback == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
                else if (tapFeedback == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
                else if (tapFeedback == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
            } else if (Extras.canToggle() && (menuEntries[cursor] & 0xfffffff) == 66 && tapFeedback > 0) {
                if (tapFeedback == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
                else if (tapFeedback == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
                else if (tapFeedback == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
            } else if ((menuEntries[2] & 0x80000000) != 0x80000000 && (menuEntries[cursor] & 0xfffffff) == 268 && tapFeedback > 0) {
                if (tapFeedback == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
                else if (tapFeedback == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
                else if (tapFeedback == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
            } else if ((menuEntries[cursor] & 0xfffffff) == 75 && tapFeedback > 0) {
                if (tapFeedback == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
                else if (tapFeedback == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.fillBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
                else if (tapFeedback == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.fillBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
            }

            // This is checked before the decrement. A tap that sets tapFeedback to 3 draws flash
            // frames 3, 2 and 1, then switches mode on the fourth draw. A key press with the timer
            // at 0 switches on the next draw.
            if (newGamePending && tapFeedback == 0) {
                newGamePending = false;
                setMode(18);
            }
            // One step per drawn frame, never below 0.
            if (--tapFeedback < 0) tapFeedback = 0;

            if (!dialogOpen && Entity.cursor != null && Entity.cursor.type == 1) {
                int frame = 0;
                // Frame 1 while supportsFirst holds and the pointer is over the rectangle at 166,
                // 84, otherwise 4. Any other params[11] draws frame 0.
                if (Entity.cursor.params[11] == 63 || Entity.cursor.params[11] == 66) frame = Extras.supportsFirst() && isTouchHeld(166, 84, 63, 51) ? 1 : 4;
                Entity.cursor.draw(GraphicsUtil.graphics, frame, null);
            }
            // Sprite frame 39 or 40 covers the rectangle at 166, 84 when Extras entries are
            // missing.
            if (!Extras.isAvailable()) {
                spriteSets[55].drawSprite(GraphicsUtil.graphics, 39, 0, 166, 84, 0, 0, 0);
            } else if (!Extras.canToggle()) {
                spriteSets[55].drawSprite(GraphicsUtil.graphics, 40, 0, 166, 84, 0, 0, 0);
            }
        }
    }

    /**
     * Menu screen reached from the main phase. message 0 builds the entries, 3 resets the layer,
     * 1 handles input and 2 paints.
     */
    private static void updateOptionsMenu(int message) {
        if (message == 0) {
            setSoftKeys(-2, -2, false);
            setMenuItems(1, optionsMenuIds, 9);
            Entity.clearLayer(1);
            runCommands(screenRecords[3], 1);

            // Entry 90 is removed only while newGame is set and hardUnlocked is clear.
            if (newGame && !hardUnlocked)
                disableItem(90, false);

            // Flag bit 0 selects the reduced layout: entry 46 goes, 90 becomes 71, and 71 and 73
            // are dropped. This matches the item count of 5 set in message 1.
            if ((flags & 1) != 0) {
                difficultyPicked = false;

                disableItem(46, false);
                replaceItem(90, 71);
                disableItem(71, true);
                disableItem(73, true);
            }


            fadeState = 1;
            fadeTime = 0;
            repaintNeeded = true;
        }

        if (message == 3)
            Entity.clearLayer(1);

        if (message == 1) {
            int layoutCount;
            if ((flags & 1) != 0) {
                layoutCount = 5;
            } else {
                layoutCount = 7;
            }


            // menuEntries is indexed up to dialogChoiceCount - 1, so it must hold at least 5 or 7
            // entries to match the layout.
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

                            musicOn = !musicOn;

                            // The track follows flag bit 0, the same split the back action uses
                            // for mode 7 or 5.
                            if ((flags & 1) != 0) {
                                playTrack(15);
                            } else {
                                playTrack(18);
                            }


                        } else if (i == 1) {
                            soundEffectsOn = !soundEffectsOn;


                            // Playback stops only when sound is switched on by this tap. The click
                            // sound plays either way.
                            if (soundEffectsOn)
                                stopPlayback();
                            playSound(33);


                        } else if (i == 2) {
                            playSound(33);
                            vibrationOn = !vibrationOn;

                            if (vibrationOn)
                                startVibration(300);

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
                        if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(168, 16 + (i - 3) * 47, 135, 24))
                            cursor = i;
                        if ((menuEntries[i] & 0x80000000) != 0x80000000 && isTapped(168, 16 + (i - 3) * 47, 135, 24)) {
                            cursor = i;

                            framePresses = 49184;


                        }

                    } else if (i == 5) {
                        if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(242, 113, 62, 24))
                            cursor = i;
                        if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE && isTapped(242, 113, 62, 24)) {
                            cursor = i;

                            framePresses = 49184;

                        }

                    } else if (i == 6) {

                        if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(224, 165, 81, 24))
                            cursor = i;
                        if ((menuEntries[i] & 0x80000000) != Integer.MIN_VALUE && isTapped(224, 165, 81, 24)) {
                            cursor = i;

                            framePresses = 49184;

                        }


                    }
                }
            }


            if (answerPending) {
                answerPending = false;
                fadeTime = 0;
                fadeState = 1;

                // Answer 1 in dialog 93 wipes progress back to level 1, saves settings and
                // progress, then reopens option 94 with the cursor on the first entry.
                if (dialogId == 93 && dialogChoice == 1) {

                    hardUnlocked = false;
                    vibrationOn = false;
                    SaveState.clearStore();

                    SaveState.playTimeMs = 1;
                    soundEnabled = true;
                    SaveState.saveOptions(true);
                    SaveState.loadPlayerState(true);
                    disableItem(90, false);
                    cursor = 0;
                    openOption(94, false);
                    dialogOpen = true;
                } else if ((dialogId == 46) && dialogChoice != 3) {
                    SaveState.chosenDifficulty = dialogChoice;

                    SaveState.savePlayerState(true);
                    setMode(17);
                }


            } else {

                // suppressOutput is true only for this one layer update.
                Entity.suppressOutput = true;
                Entity.updateLayer(1);
                Entity.suppressOutput = false;

                if (wasTapped(49184) || wasTapped(4112) || wasTapped(8256)) {

                    // Entry 46 reacts to any of the three keys. The other entries react only to
                    // the first.
                    if ((menuEntries[cursor] & 0xFFFFFFF) == 46) {


                        playSound(33);
                        pendingAction = 2;

                        openSlots(difficultyIds, 46, true);
                    }

                    if (wasTapped(49184)) {
                        if ((menuEntries[cursor] & 0xFFFFFFF) == 90) {


                            playSound(33);
                            pendingAction = 2;

                            openSubmenu(93, 3, true);
                        } else if ((menuEntries[cursor] & 0xFFFFFFF) == 73) {


                            playSound(33);
                            pendingAction = 4;
                            targetMode = 12;
                        } else if ((menuEntries[cursor] & 0xFFFFFFF) == 71) {

                            playSound(33);
                            pendingAction = 4;
                            targetMode = 11;
                        }
                    }

                    repaintNeeded = true;
                } else if (wasTapped(65536) || isTapped(268, 217, 52, 23)) {

                    playSound(33);
                    if ((flags & 1) != 0) {
                        setMode(7);
                    } else {
                        setMode(5);
                    }


                }
            }

            updateTransition(true);
        }

        if (message == 2) {
            // The layer is painted only when neither the menu nor the chest view is up.
            if (!dialogOpen) {
                if (!difficultyPicked) {
                    Entity.drawLayer(1);
                    drawMenu(spriteSets[1]);
                }

            }
        }
    }

    /**
     * Start menu. message 0 builds the list and restores the cursor, 3 saves the cursor, 1
     * handles taps, keys and dialog answers, and 2 paints with a three-step outline flash.
     */
    private void updatePauseMenu(int message) {

        if (message == 0) {
            shopPending = false;

            resetState(false);

            setMenuItems(2, pauseMenuIds, 9);
            Entity.clearLayer(1);
            runCommands(screenRecords[2], 1);


            // The property is kept in urlSupport for every later check. "0" removes entry 105 and
            // shifts every later entry down one index. A missing property keeps 105 in the list
            // but leaves its tap area inactive, so the cursor starts at 1.
            if ((urlSupport = GraphicsUtil.midlet.getAppProperty("URL-SUPPORT")) != null && (urlSupport.compareTo("0") == 0)) {
                removeMenuItem(105);
            } else {
                cursor = 1;
            }

            // Entry 269 is dropped while nothing is unlocked, which also clears the feedback
            // branch for it in the paint step.
            if (SaveState.restoreCount == 0) {
                disableItem(269, false);
            }


            setSoftKeys(-1, -2, false);


            if (previousMode != 6) {

                // resumeTrack records the track on channel 0, with track 16 stored as -1. This is
                // skipped on previous mode 6.
                if (Sprite.isPlaying(0)) {
                    if ((resumeTrack = Sprite.currentSound(0)) == 16) {
                        resumeTrack = -1;
                    }
                }
            }

            if (Sprite.isPlaying(0)) {
                // Playback stops only while lastSoundId is within 0..18.
                if (lastSoundId >= 0 && lastSoundId <= 18) {
                    stopPlayback();
                }
            }


            resetInput();


            fadeState = 1;
            fadeTime = 0;
            repaintNeeded = true;
            // A saved cursor of 0 is never restored, so index 0 falls back to the default chosen
            // above.
            if (savedCursors[2] != 0) {
                cursor = savedCursors[2];
            }


        }


        if (message == 3) {
            tapFeedback = 0;
            suspended = false;

            Entity.clearLayer(1);

            if (Entity.currentScene != null) {
                runCommands(screenRecords[Entity.currentScene.params[14]], 1);
            }

            // Leaving for mode 10 clears the saved cursor, so the next entry starts at the default
            // instead.
            if (nextMode == 10) {
                savedCursors[2] = 0;
            } else {
                savedCursors[2] = cursor;
            }
        }

        if (message == 1) {

            // The area for entry 105 responds only when the property exists and is not "0".
            if ((urlSupport != null && urlSupport.compareTo("0") != 0) && isTouchHeld(16, 91, 133, 26))
                cursor = 0;
            if ((urlSupport != null && urlSupport.compareTo("0") != 0) && isTapped(16, 91, 133, 26)) {
                tapFeedback = 3;
                playSound(33);

                cursor = 0;

                // A tap sets the same command value the key check in the else branch looks for.
                // Taps and key presses then share one selection path.
                framePresses = 49184;

            }
            if (isTouchHeld(16, 168, 78, 24)) {
                // Cursor indexes follow the list order left by message 0: with entry 105 removed
                // each area maps one index lower. Example: this area is index 0 when the property
                // is "0", otherwise 1.
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 0;

                } else {
                    cursor = 1;
                }
            }
            if (isTapped(16, 168, 78, 24)) {
                tapFeedback = 3;
                playSound(33);
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }

                framePresses = 49184;

            }
            // The area for entry 2 responds only while its disabled bit is clear.
            if ((menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(169, 61, 133, 24)) {
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 1;
                } else {
                    cursor = 2;
                }
            }
            if ((menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && isTapped(169, 61, 133, 24)) {
                tapFeedback = 3;
                playSound(33);
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 1;
                } else {
                    cursor = 2;
                }

                framePresses = 49184;

            }
            if (isTouchHeld(169, 13, 80, 24)) {
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 2;
                } else {
                    cursor = 3;
                }
            }
            if (isTapped(169, 13, 80, 24)) {
                tapFeedback = 3;
                playSound(33);
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 2;
                } else {
                    cursor = 3;
                }

                framePresses = 49184;

            }
            if (isTouchHeld(169, 119, 94, 23)) {
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 3;
                } else {
                    cursor = 4;
                }
            }
            if (isTapped(169, 119, 94, 23)) {
                tapFeedback = 3;
                playSound(33);
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 3;
                } else {
                    cursor = 4;
                }

                framePresses = 49184;

            }
            if (isTouchHeld(169, 153, 95, 24)) {
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 4;
                } else {
                    cursor = 5;
                }
            }
            if (isTapped(169, 153, 95, 24)) {
                tapFeedback = 3;
                playSound(33);
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 4;
                } else {
                    cursor = 5;
                }

                framePresses = 49184;

            }
            if (isTouchHeld(237, 189, 66, 24)) {
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 5;
                } else {
                    cursor = 6;
                }
            }
            if (isTapped(237, 189, 66, 24)) {
                tapFeedback = 3;
                playSound(33);
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    cursor = 5;
                } else {
                    cursor = 6;
                }

                framePresses = 49184;

            }


            if (answerPending) {
                answerPending = false;
                fadeTime = 0;
                fadeState = 1;


                // The dialog ids tested here match those passed to openSubmenu below (103, 102,
                // 39). dialogChoice is the row chosen in that dialog.
                if (dialogId == 103 && dialogChoice == 1) {

                    SaveState.saveOptions(true);
                    loadKind = 2;
                    targetMode = 5;
                    setMode(3);

                    return;
                }
                if (dialogId == 102 && dialogChoice == 1) {

                    restartLevel();

                    return;
                }
                if (dialogId == 39 && dialogChoice == 1) {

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


                    if ((menuEntries[cursor] & 0xFFFFFFF) == 100) {
                        pendingAction = 4;
                        targetMode = 10;

                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 101) {

                        pendingAction = 2;

                        openSubmenu(102, 3, false);
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 70) {

                        pendingAction = 4;
                        targetMode = 6;


                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 71) {


                        pendingAction = 4;
                        targetMode = 11;


                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 60) {

                        pendingAction = 2;

                        openSubmenu(103, 3, false);
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 105) {


                        // Pauses the game before handing the URL to the platform.
                        GraphicsUtil.pauseGame();
                        try {
                            String supportURL;
                            // linkOpened is set and settings saved even when the property is
                            // missing. An exception from the request skips both.
                            if ((supportURL = GloftTASM.instance.getAppProperty("URL-SUPPORT")) != null)
                                GraphicsUtil.midlet.platformRequest(supportURL);
                            linkOpened = true;
                            SaveState.saveOptions(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 333) {

                        pendingAction = 2;

                        openSubmenu(39, 3, false);
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 269) {
                        // Entry 269 does not switch mode here. The paint step does it once the
                        // flash ends.
                        shopPending = true;
                    }
                }


                updateTransition(true);

            }

        }

        if (message == 2) {
            // Paints only while nextMode is -1. Any other nextMode value skips drawing and leaves
            // repaintNeeded unchanged.
            if (nextMode != -1) {
                return;
            }

            if (!dialogOpen) {
                // The layer is painted into the offscreen graphics clipped to 320x240. graphics is
                // then pointed back at the screen with a full-screen clip, so every draw below
                // goes to the screen.
                Graphics gfx = GraphicsUtil.backBuffer;
                GraphicsUtil.graphics = gfx;
                GraphicsUtil.setClip(gfx, 0, 0, Config.screenWidth, Config.screenHeight, true);

                Entity.drawLayer(1);

                GraphicsUtil.graphics = null;
                GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, true);
            }

            // Cleared on every paint that gets past the nextMode check, whether or not the menu is
            // active.
            repaintNeeded = false;
            GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);

            if (!dialogOpen) {

                // Frame 41 is drawn only when the property is "0".
                if (urlSupport != null && urlSupport.compareTo("0") == 0) {
                    spriteSets[55].drawSprite(GraphicsUtil.graphics, 41, 0, 16, 87, 0, 0, 0);
                }


                if ((urlSupport != null && urlSupport.compareTo("0") != 0) && isTouchHeld(16, 91, 133, 26)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 91, 133, 26);

                } else if ((urlSupport == null || urlSupport.compareTo("0") == 0) || (menuEntries[cursor] & 0xFFFFFFF) != 105 || tapFeedback <= 0) {
                } else if (tapFeedback == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                } else if (tapFeedback == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                } else if (tapFeedback == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                }

                if (isTouchHeld(16, 168, 78, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if ((menuEntries[cursor] & 0xFFFFFFF) != 100 || tapFeedback <= 0) {
                } else if (tapFeedback == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if (tapFeedback == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if (tapFeedback == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                }


                if ((menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(169, 61, 133, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                } else if ((menuEntries[2] & 0x80000000) != Integer.MIN_VALUE && ((menuEntries[cursor] & 0xFFFFFFF) == 269 && tapFeedback > 0)) {
                    if (tapFeedback == 3) {
                        GraphicsUtil.graphics.setColor(0);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    } else if (tapFeedback == 2) {
                        GraphicsUtil.graphics.setColor(0xFFFF0000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    } else if (tapFeedback == 1) {
                        GraphicsUtil.graphics.setColor(0);

                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    }
                }
                if (isTouchHeld(169, 13, 80, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if ((menuEntries[cursor] & 0xFFFFFFF) != 101 || tapFeedback <= 0) {
                } else if (tapFeedback == 3) {

                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if (tapFeedback == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if (tapFeedback == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                }

                if (isTouchHeld(169, 119, 94, 23)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if ((menuEntries[cursor] & 0xFFFFFFF) != 70 || tapFeedback <= 0) {
                } else if (tapFeedback == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if (tapFeedback == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if (tapFeedback == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                }


                if (isTouchHeld(169, 153, 95, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if ((menuEntries[cursor] & 0xFFFFFFF) != 60 || tapFeedback <= 0) {
                } else if (tapFeedback == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if (tapFeedback == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if (tapFeedback == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                }


                if (isTouchHeld(237, 189, 66, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if ((menuEntries[cursor] & 0xFFFFFFF) != 333 || tapFeedback <= 0) {

                } else if (tapFeedback == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if (tapFeedback == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if (tapFeedback == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                }

                // shopPending is checked before the decrement, so the mode change waits for the
                // outline flash to finish. Example: a tap sets 3, paints draw black, red, black (3,
                // 2, 1), and the fourth paint sees 0 and calls setMode(20).
                if (shopPending && tapFeedback == 0) {
                    setMode(20);
                    shopPending = false;
                }
                // Counts the outline flash down one step per paint. The clamp below keeps it at 0
                // when idle.
                tapFeedback--;

                if (tapFeedback < 0) {
                    tapFeedback = 0;
                }


                Entity.cursor.draw(GraphicsUtil.graphics, 0, null);
            }

        }
    }

    /** 滚动文本界面的阶段处理函数 */
    private static void updateAboutScreen(int message) {
        int rightKey;
        if (message == 0) {
            if (previousMode == 21) {
                rightKey = 5;
            } else {
                rightKey = -2;
            }
            setSoftKeys(rightKey, -1, false);
            messageText = getText(147);
            String midletVersion = GraphicsUtil.midlet.getAppProperty("MIDlet-Version");
            StringBuffer replacement = new StringBuffer();
            int fromIndex = messageText.indexOf('%');
            if (fromIndex >= 0) {
                int i = fromIndex;
                int copyStart = 0;
                do {
                    fromIndex = messageText.indexOf('%', fromIndex);
                    if (fromIndex >= 0 && fromIndex != messageText.length() - 1) {
                        if (messageText.charAt(fromIndex + 1) == 's') {
                            int argIndex = -1;
                            if (fromIndex + 2 < messageText.length())  argIndex = messageText.charAt(fromIndex + 2) - '0';
                            if (argIndex >= 0 && argIndex <= 9)  {//格式化替换
                                replacement.append(messageText.substring(copyStart, fromIndex));
                                // "%s" followed by a digit becomes the entry of that index in an
                                // array that holds only the MIDlet-Version value. For example,
                                // "v%s0" with version 1.2 gives "v1.2".
                                replacement.append((new String[]{midletVersion}) [argIndex]);
                                copyStart = i = fromIndex + 3;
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
                    // from copyStart is then copied. Text without any '%' is not rebuilt.
                    replacement.append(messageText.substring(copyStart));
                    fromIndex = -1;
                } while (fromIndex >= 0);
                messageText = replacement.toString();
            }
            wrappedLines = spriteSets[1].wrapText(messageText, screenWidth - 182, false);

            loadStep = screenHeight;
            fadeState = 0;
            playTrack(18);
        }
        if (message == 1) {
            if (!Sprite.isPlaying(0)) {
                playTrack(18);
            }

            int speed = 5;
            int textHeight = spriteSets[1].lineHeight() * wrappedLines[0];
            // Scrolling stops once the whole text has passed above the screen plus a margin. With
            // lineHeight() 16, wrappedLines[0] 20 and screenHeight 240: -320 - 360 - 300 = -980.
            int limitY = -textHeight - screenHeight * 3 / 2 - 300;
            if (wasTapped(65536) || isTapped(268, 217, 52, 23)) {
                if (previousMode == 21) {
                    // In gameMode 21, skip is ignored once the scroll has ended and Extras is
                    // complete. Before that, skip jumps to the end, or leaves through mode 3 if
                    // Extras is not complete.
                    if (fadeState != 1 || !Extras.isComplete()) {
                        playSound(33);
                        if (Extras.isComplete()) {
                            loadStep = limitY;
                            setSoftKeys(-1, -1, false);
                        } else {

                            loadKind = 2;
                            targetMode = 5;
                            setMode(3);
                        }
                    }
                } else {
                    playSound(33);
                    setMode(6);
                }
            } else if (fadeState == 1 && (wasTapped(Player.FIRE) || isPressed(0)) && previousMode == 21) {
                playSound(33);
                if (Extras.isComplete()) {
                    setMode(13);
                } else {
                    loadKind = 2;
                    targetMode = 5;
                    setMode(3);
                }
            } else if (!wasTapped(2304) && !wasPressed(2304) && !isTouchHeld(215, 190, 50, 50)) {
                if (wasPressed(1028) || wasTapped(1028) || isTouchHeld(215, 0, 50, 50)) {
                    if (wasTapped(1028)) {
                        playSound(32);
                    }
                    speed = 2;
                }
            } else {
                if (wasTapped(2304)) {
                    playSound(32);
                }
                speed = 10;
            }

            if (isPressedInRect(215, 190, 50, 50)) {
                playSound(32);
            } else if (isPressedInRect(215, 0, 50, 50)) {
                playSound(32);
            }
            // loadStep is the text's y position and moves up by speed each frame: 5 normally, 10
            // while 2304 is held, 2 while 1028 is held. At the end the text restarts from the
            // bottom, except in gameMode 21, where it stops and waits for input.
            if (loadStep > limitY) {
                loadStep -= speed;
            } else if (previousMode != 21) {
                loadStep = screenHeight;
            } else {
                fadeState = 1;
            }
        }
        if (message == 2) {
            graphics.setColor(0);
            fillBox(graphics, 0, 0, screenWidth, screenHeight);
            spriteSets[55].drawSprite(graphics, 0x21, 0, 160, 120, 0, 0, 0);
            spriteSets[1].setStyle(5);
            if (fadeState != 1 || previousMode != 21) {
                spriteSets[1].drawString(graphics, getText(73) , 12, 80, 6);
            }
            // The text is clipped to the right-hand panel, and the clip goes back to the full
            // 320x240 after.
            setClip(graphics, 150, 25, 170, 185, true);
            spriteSets[1].setStyle(0);
            spriteSets[1].drawWrapped(graphics, messageText, wrappedLines, (screenWidth >> 1) + 77, loadStep, 0, 999, 17, -1, false);
            setClip(graphics, 0, 0, Config.screenWidth, Config.screenHeight, true);
            fillGradient(0, screenHeight >> 1, screenWidth, screenHeight >> 1, -16777216, 0, 16);
            if (previousMode == 21 && fadeState == 1) {
                setSoftKeys(-1, -1, false);
                if (Extras.isComplete()) {
                    String hint = getText(322);
                    spriteSets[1].setStyle(5);
                    short[] hintChunk = spriteSets[1].wrapText(hint, screenWidth - 182, false);
                    spriteSets[1].drawWrapped(graphics, hint, hintChunk, (screenWidth >> 1) + 77, 120, 0, 999, 3, -1, false);
                }

                // 闪烁提示文字
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    spriteSets[1].setStyle(0);
                    String prompt = getText(38);
                    short[] promptChunk = spriteSets[1].wrapText(prompt, 160, false);
                    spriteSets[1].drawWrapped(graphics, prompt, promptChunk, 237, 183, 0, 100, 17, -1, false);
                }
            } else {
                int baseX = 240;
                // 按钮按下时的偏移，0 或 2
                int bobOffset = 0;
                // Bit 8 toggles every 256 ms, which bobs the arrow buttons by 2 px.
                if ((System.currentTimeMillis() & 0x100L) != 0L) {
                    bobOffset = 2;
                }
                if (gameMode == 7) {
                    baseX += 95;
                }
                if (isTouchHeld(215, 0, 50, 50)) {
                    spriteSets[55].drawSprite(graphics, 37, 0, baseX, 19 - bobOffset, 0,0,0);
                } else {
                    spriteSets[55].drawSprite(graphics, 35, 0, baseX, 19 - bobOffset, 0,0,0);
                }
                if (isTouchHeld(215, 190, 50, 50)) {
                    spriteSets[55].drawSprite(graphics, 38, 0, baseX, bobOffset + 213,0,0,0);
                } else {
                    spriteSets[55].drawSprite(graphics, 36, 0, baseX, bobOffset + 213,0,0,0);
                }
            }
        }
    }

    /** 菜单阶段初始化与处理函数 */
    private void updateCheckpointMenu(int message) {
        if (message == 0) {
            setMenuItems(2, failMenuIds, 9);
            Entity.clearLayer(1);
            runCommands(screenRecords[7], 1);

            if (!SaveState.isCaptured()) {
                disableItem(0xE5, false);
            }

            setSoftKeys(-1, -2, false);
            fadeState = 1;
            fadeTime = 0;
            cursor = -1;
            //选择第一个可用选项
            do {
                ++cursor;

                if (cursor > firstVisible + visibleCount - 1) {
                    ++firstVisible;
                }

                if (cursor == menuEntryCount) {
                    cursor = 0;
                    firstVisible = 0;
                }
            } while((menuEntries[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            stopPlayback();
            playTrack(17);
            repaintNeeded = true;
        }
        if (message == 3) {
            suspended = false;
            Entity.clearLayer(1);
        }

        if (message == 1) {
            active = true;
            buttonMode = 0;
            if (isTouchHeld(15, 96, 137, 54) && (menuEntries[0] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 0;
            }

            // A tap also sets pendingKey to 49184, the same mask tested as confirm below.
            if (isTapped(15, 96, 137, 54) && (menuEntries[0] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 0;
                framePresses = 49184;
            }

            if (isTouchHeld(172, 16, 129, 25) && (menuEntries[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 1;
            }

            if (isTapped(172, 16, 129, 25) && (menuEntries[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 1;
                framePresses = 49184;
            }

            if (isTouchHeld(172, 121, 129, 25) && (menuEntries[2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 2;
            }

            if (isTapped(172, 121, 129, 25) && (menuEntries[2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 2;
                framePresses = 49184;
            }

            if (answerPending) {
                answerPending = false;
                fadeTime = 0;
                fadeState = 1;
                // This handles the answer to the submenu opened with 41 below.
                if (dialogId == 41 && dialogChoice == 1) {
                    // The low 28 bits hold the item id; the upper bits are flags.
                    if ((menuEntries[cursor] & 268435455) == 101) {
                        restartLevel();
                        return;
                    }

                    if ((menuEntries[cursor] & 268435455) == 60) {
                        loadKind = 2;
                        targetMode = 5;
                        setMode(3);
                    }
                    return;
                }
            } else {
                Entity.updateLayer(1);
                navigate();
                if (wasTapped(49184)) {
                    playSound(33);
                    if ((menuEntries[cursor] & 0xFFFFFFF) == 0xE5) {
                        pendingAction = 4;
                        setMode(10);
                        SaveState.restoreState();
                    } else {
                        openSubmenu(41, 3, false);
                        pendingAction = 2;
                    }
                }
                updateTransition(true);
            }
        }

        if (message == 2) {
            // Draws only while nextMode is -1.
            if (nextMode != -1) {
                return;
            }

            graphics = backBuffer;
            setClip(graphics, 0, 0, screenWidth, screenHeight, true);
            Entity.drawLayer(1);
            graphics = null;
            graphics = screenGraphics;
            setClip(graphics, 0, 0, screenWidth, screenHeight, true);
            repaintNeeded = false;
            graphics.drawImage(bufferImage, 0, 0, 0);
            if (!dialogOpen) {
                if ((menuEntries[0] & Integer.MIN_VALUE) != Integer.MIN_VALUE && isTouchHeld(15, 96, 137, 54)) {
                    graphics.setColor(-65536);
                    fillBox(graphics, 15, 96, 137, 54);
                }

                if (isTouchHeld(172, 16, 129, 25)) {
                    graphics.setColor(-65536);
                    fillBox(graphics, 172, 16, 129, 25);
                }

                if (isTouchHeld(172, 121, 129, 25)) {
                    graphics.setColor(-65536);
                    fillBox(graphics, 172, 121, 129, 25);
                }

                Entity.cursor.draw(graphics, 0, null);
            }
        }
    }

    private static int getScore() {
        int secs = SaveState.playTimeMs / 1000;
        int score;
        if (isCorridorChapter(resultsState[9])) {
            // coins<<3 plus coins<<1 equals coins*10. For example, 5 coins, 2 kills and 1 death
            // give 50 + 2000 - 1000 = 1050.
            score = (SaveState.comboCount << 3) + (SaveState.comboCount << 1) + SaveState.enemiesDefeated * 1000 - SaveState.restoreCount * 1000;
        } else {
            score = (SaveState.comboCount << 3) + (SaveState.comboCount << 1) + SaveState.enemiesDefeated * 1000 + SaveState.timeElapsed * 100 + SaveState.hitsTaken - SaveState.restoreCount * 1000;
            // Each full minute past this chapter's parMinutes limit costs 1000. A limit of 3 with
            // 5:40 elapsed costs 2000.
            if (secs / 60 > parMinutes[resultsState[9]]) {
                score -= (secs / 60 - parMinutes[resultsState[9]]) * 1000;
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
        int secs = SaveState.playTimeMs / 1000;
        int mins = secs / 60;
        int rem = secs % 60;
        // 125000 ms gives "2:05".
        if (rem < 10)   return mins + ":0" + rem;
        else  return mins + ":" + rem;
    }

    private static int getRank() {
        int score = getScore();
        int misses = 0;
        while (misses < 3) {
            // The first threshold counts as missed whenever the player died or has fewer than 3
            // kills, whatever the score.
            if ((misses == 0 && (SaveState.restoreCount > 0 || SaveState.enemiesDefeated < 3))
                    || score < starScores[resultsState[9]][misses]) {
                ++misses;
            } else {
                break;
            }
        }

        // The result is 2..5: 2 when the first threshold of this chapter's starScores row is met, 5
        // when all three are missed. Lower is better, and the value also serves as the badge
        // frame.
        return misses + 2;
    }

    private static boolean animateStats() {
        // Each call draws one row, 11 px below the previous one, starting at y 149.
        int rowY = 149 + resultsState[8] * 11;
        String val = null;
        int code = statTextIds[resultsState[8]] & 268435455;

        switch (code) {
            case 261:
                val = formatNumber(SaveState.timeElapsed, languageIndex);
                break;
            case 262:
                val = formatNumber(SaveState.restoreCount, languageIndex);
                break;
            case 263:
                // This row shows coins plus the score in thousands.
                val = formatNumber(SaveState.comboCount + resultsState[10] / 1000, languageIndex);
                break;
            case 264:
                val = getTimeText();
                break;
            case 265:
                val = formatNumber(getScore(), languageIndex);
                break;
            case 295:
                val = formatNumber(SaveState.hitsTaken, languageIndex);
        }

        resultsState[7] = 0;
        ++resultsState[8];
        // resultsState[8] has already moved on, so the -1 reads the row being drawn. Bit 29 selects
        // frame 4 instead of 1.
        if ((statTextIds[resultsState[8] - 1] & 536870912) != 0) {
            spriteSets[1].setStyle(4);
        } else {
            spriteSets[1].setStyle(1);
        }
        spriteSets[1].drawString(graphics, getText(code), 41, rowY, 20);
        spriteSets[1].drawString(graphics, val, 201, rowY, 24);
        // The row is also drawn into backBuffer so it is kept there.
        spriteSets[1].drawString(backBuffer, getText(code), 41, rowY, 20);
        spriteSets[1].drawString(backBuffer, val, 201, rowY, 24);
        spriteSets[1].setStyle(0);
        // Returns true once every statTextIds row has been drawn.
        return resultsState[8] >= statTextIds.length;
    }

    /** 游戏结算面板*/
    private static void updateResultsScreen(int message) {
        int rank;
        if (message == 0) {
            if (levelComplete) {
                levelComplete = false;
            }

            setSoftKeys(-2, -1, false);
            releaseStageGraphics();
            fadeState = 1;
            fadeTime = 0;
            resultsStep = 0;
            resultsState = new int[11];
            resultsState[4] = 10;
            resultsState[5] = 0;
            resultsState[0] = 0;
            resultsState[1] = 0;
            // Keeps the chapter just finished. chapter itself is advanced below, so the star
            // rating, the best record and the stats table must read this slot, not chapter.
            resultsState[9] = chapter;
            resultsState[10] = getScore();
            // coinBalance grows by one for each full 1000 points.
            SaveState.coinBalance += resultsState[10] / 1000;
            cacheIndex = 0;
            stopPlayback();
            playTrack(15);

            // Flag 8 keeps the chapter unchanged. Past the last chapter it stays at 9 and flag 16
            // is set. Flag 32 and hardUnlocked are set once if chosenDifficulty is 1, and lives are
            // refilled to 8 if none are left.
            if ((flags & 8) == 0) {
                ++chapter;
                if (chapter >= 10) {
                    chapter = 9;
                    flags |= 16;
                    if (!hardUnlocked && SaveState.chosenDifficulty == 1) {
                        flags |= 32;
                        hardUnlocked = true;
                    }

                    if (SaveState.equippedUpgrade == 0) {
                        SaveState.equippedUpgrade = 8;
                    }
                }
            }

            rank = getRank();
            int best = SaveState.readSlot(resultsState[9]);
            // 0 means no record yet; otherwise only a lower rating replaces the stored one.
            if (best == 0 || best > rank) {
                SaveState.writeSlot(resultsState[9], rank);
            }

            SaveState.savePlayerState(true);
            SaveState.saveOptions(true);
            // 240*320 = 76800 pixels, a full copy of frameImage used for the thumbnail below.
            screenCopy = new int[76800];
            bufferImage.getRGB(screenCopy, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
            if (spriteSets[55] == null) {
                openPack("/4");
                spriteSets[55] = loadSpriteSimple(55, 1, false, false);
                closePack();
            }

            spriteSets[55].drawSprite(backBuffer, 1, 0, 160, 120, 0, 0, 0);
            spriteSets[1].drawString(backBuffer, getText(320), 37, 77, 6);
            repaintNeeded = true;
        }

        if (message == 3) {
            SaveState.savePlayerState(true);
            suspended = false;
            resultsState = null;
            screenCopy = null;
            thumbnailPixels = null;
        }

        if (message == 1) {
            // Only the last action is recorded in resultsState[5], and 16416 wins over the others.
            // The left tap counts as 32768 only at step 7.
            if (wasTapped(Player.FIRE)) {
                resultsState[5] = Player.FIRE;
            } else if (!wasTapped(32768) && (!isTapped(0, 217, 52, 52) || resultsStep != 7)) {
                if (wasTapped(65536) || isTapped(268, 217, 52, 52)) {
                    resultsState[5] = 65536;
                }
            } else {
                resultsState[5] = 32768;
            }
        }

        if (message == 2) {
            int w;
            int h;
            int col;
            int data_len;
            graphics.drawImage(bufferImage, 0, 0, 0);

            switch (resultsStep) {
                case 0:
                    // resultsState[4] counts from 10 to 0, one per frame. The 120x144 thumbnail
                    // slides from y 17, x 118 (at 9) to y 165, x 106 (at 0). Only the last frame
                    // is stamped into backBuffer.
                    --resultsState[4];
                    w = 165 * resultsState[4] / 10;
                    h = 14 * resultsState[4] / 10;
                    if (resultsState[4] == 0) {
                        resultsState[0] = 165;
                        resultsState[1] = 14;
                        resultsState[3] = 144;
                        resultsState[2] = 120;
                        resultsState[7] = 0;
                        resultsStep = 1;

                    } else {
                        resultsState[0] = 165 - w;
                        resultsState[1] = 14 - h;
                        resultsState[3] = 144;
                        resultsState[2] = 120;
                    }

                    data_len = resultsState[2] * resultsState[3];
                    thumbnailPixels = null;
                    thumbnailPixels = new int[data_len];
                    scaleBuffer(screenCopy, thumbnailPixels, bufferWidth, bufferHeight, resultsState[2], resultsState[3]);
                    graphics.drawRGB(thumbnailPixels, 0, resultsState[2], 240 - resultsState[2] - resultsState[1], resultsState[0], resultsState[2], resultsState[3], true);
                    if (resultsState[4] == 0) {
                        backBuffer.drawRGB(thumbnailPixels, 0, resultsState[2], 240 - resultsState[2] - resultsState[1], resultsState[0], resultsState[2], resultsState[3], true);
                    }
                    break;
                case 1:
                    col = 80 + resultsState[7] * 30;
                    if (resultsState[7] < SaveState.enemiesDefeated) {
                       spriteSets[55].drawSprite(backBuffer, 0xa, 0, col, 99, 0, 0, 0);
                    }

                    ++resultsState[7];
                    // One kill icon is drawn per frame, 30 px apart. With no kills, this step
                    // passes after one frame with no icon.
                    if (resultsState[7] >= SaveState.enemiesDefeated) {
                        resultsState[4] = 6;
                        resultsStep = 2;
                    }
                    break;
                case 2:
                    // A 16416 or 65536 press during the table moves on to step 3 with a click
                    // sound.
                    if (resultsState[5] != Player.FIRE && resultsState[5] != 65536) {
                        if (animateStats()) {
                            resultsState[4] = 6;
                            resultsStep = 4;
                        }
                    } else {
                        resultsStep = 3;
                        playSound(33);
                    }
                    break;
                case 3:
                    if (animateStats()) {
                        resultsState[4] = 6;
                        resultsStep = 4;
                    }
                    break;
                case 4:
                    // resultsState[4] runs from 6 to 0, shrinking the badge from width 1150 to 100
                    // as it settles at 200.
                    w = 100 + 175 * resultsState[4];
                    h = 19 - 15 * resultsState[4];
                    col = 200 - 45 * resultsState[4];
                    data_len = getRank();
                    spriteSets[55].drawScaled(graphics, data_len, 0, h, col, 0, w);
                    if (resultsState[4] != 0) {
                        --resultsState[4];
                    } else {
                        playSound(37);
                        resultsState[6] = 0;
                        resultsState[7] = 0;
                        // The speed-up press is cleared so it is not taken as an answer. A 32768
                        // or 65536 made earlier still acts at step 7.
                        resultsState[5] = resultsState[5] == Player.FIRE ? 0 : resultsState[5];
                        resultsStep = 7;
                        spriteSets[55].drawScaled(backBuffer, data_len, 0, h, col, 0, w);
                    }
                    break;
                case 7:
                    if ((flags & 8) == 0) {
                        setSoftKeys(-2, -2, false);
                    }

                    // Continue works only while flag 8 is clear. It goes to mode 20 if lives
                    // remain, else to mode 3 with loadKind 1. 65536 leaves through mode 3
                    // whatever flag 8 is.
                    if (resultsState[5] == 32768 && (flags & 8) == 0) {
                        playSound(33);
                        if (SaveState.equippedUpgrade != 0) {
                            setMode(20);
                        } else {
                            targetMode = 10;
                            loadKind = 1;
                            setMode(3);
                        }
                    } else if (resultsState[5] == 65536) {
                        playSound(33);
                        loadKind = 2;
                        targetMode = 5;
                        setMode(3);
                    }
                    break;
            }
        }
    }

	private static void updateSoundPrompt(int message) {
		if (message == 0) {
			setSoftKeys(-1, -1, false);
			openSubmenu(232, soundEnabled ? 1 : 0, false);
			dialogOpen = true;
			confirmEnabled = true;
			fadeState = 1;
			fadeTime = 0;
		}
		if (message == 1 && answerPending) {
			answerPending = false;

			if (dialogId == 232) {
				if (dialogChoice == 1) {
					soundEnabled = true;
					SaveState.soundSetting = dialogChoice;
					SaveState.savePlayerState(true);
				} else if (dialogChoice == 0) {
					soundEnabled = false;
					SaveState.soundSetting = dialogChoice;
					SaveState.savePlayerState(true);
				}
				// Choice 3 opens the level dialog and returns before the switch to mode 6; choices
				// other than 0, 1 and 3 reach mode 6 without saving.
				if (dialogChoice == 3) {
					dialogOpen = true;
					fadeState = 1;
					pendingAction = 4;
					openSlots(difficultyIds, 46, true);
					setMode(previousMode);
					return;
				}
				setMode(6);
			}
		}
	}

	private static void updateDifficultyMenu(int message) {
		if (message == 0) {
			setSoftKeys(-1, -1, false);
			openSlots(difficultyIds, 46, true);
			dialogOpen = true;
			fadeState = 1;
			fadeTime = 0;
		}
		if (message == 1 && answerPending) {
			answerPending = false;

			if (dialogId == 46) {
				if (dialogChoice == 3) {
					pendingAction = 4;
					setMode(5);
					return;
				}
				// Every choice except 3 is stored as the game mode.
				SaveState.chosenDifficulty = dialogChoice;
				SaveState.savePlayerState(true);
				if (savedCursors[0] == 1) {
					chapter = 0;
				}
				pendingAction = 1;
				targetMode = 10;
				loadKind = 1;
				setMode(3);
			}
		}
	}

	private static void updateLevelSelect(int message) {
		if (message == 0) {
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
			unlockedChapters = idx;
			setMenuItems(-1, chapterIds, 10);
			setSoftKeys(-2, -2, false);
			Entity.clearLayer(1);
			runCommands(screenRecords[6], 1);
			if (unlockedChapters <= 1) {
				Object entityNull = null;
				byte seenState2 = 0;
				int j;
				// Once an instance in state 2 is seen, every later instance in state 0 is
				// deactivated, while earlier ones are kept.
				for (j = 0; j < Entity.count; j++) {
					Entity entity;
					if ((entity = Entity.all[j]).state == 2) {
						seenState2 = 1;
					} else if (seenState2 != 0 && entity.state == 0) {
						entity.deactivate();
					}
				}
				Entity.refreshAll();
			}
			// Levels past the unlocked run are removed unless debugOptions[1] is set.
			if (!debugOptions[1]) {
				for (int i = unlockedChapters; i < 10; i++) {
					disableItem(chapterIds[i], false);
				}
			}
			fadeState = 1;
			fadeTime = 0;
			repaintNeeded = true;
			cursor = -1;
			// advance to the first entry that is not locked
			do {
				cursor++;
				// Scrolls the window of visibleCount rows starting at firstVisible once the index
				// passes its last row; with firstVisible 0 and visibleCount 4, index 4 makes
				// firstVisible 1.
				if (cursor > firstVisible + visibleCount - 1) {
					firstVisible++;
				}
				// Wraps to the top and resets the scroll when the index reaches menuEntryCount.
				if (cursor == menuEntryCount) {
					cursor = 0;
					firstVisible = 0;
				}
			} while ((menuEntries[cursor] & 0x80000000) == -2147483648);
			flags |= 8;
			replayChapter = chapter;
		}
		if (message == 1) {
			boolean inSecondColumn = false;
			int columnX = 16;
			int columnY = 80;
			// Indices 0 to 3 form a column at x 16 from y 80 and the rest a column at x 165 from y
			// 16, with rows 35 apart; index 5 sits at y 51.
			for (int idx = 0; idx < chapterIds.length; idx++) {
				if (idx >= 4 && !inSecondColumn) {
					columnX = 165;
					columnY = 16;
					inSecondColumn = true;
				}
				if (!inSecondColumn) {
					if ((menuEntries[idx] & 0x80000000) != -2147483648 && isTouchHeld(columnX, columnY + idx * 35, 82, 23)) {
						cursor = idx;
					}
					if ((menuEntries[idx] & 0x80000000) != -2147483648 && isTapped(columnX, columnY + idx * 35, 82, 23)) {
						playSound(33);
						cursor = idx;
						chapter = idx;
						pendingAction = 1;
						targetMode = 10;
						loadKind = 1;
						setMode(3);
					}
				} else {
					if ((menuEntries[idx] & 0x80000000) != -2147483648 && isTouchHeld(columnX, columnY + (idx - 4) * 35, 82, 23)) {
						cursor = idx;
					}
					if ((menuEntries[idx] & 0x80000000) != -2147483648 && isTapped(columnX, columnY + (idx - 4) * 35, 82, 23)) {
						playSound(33);
						cursor = idx;
						chapter = idx;
						pendingAction = 1;
						targetMode = 10;
						loadKind = 1;
						setMode(3);
					}
				}
			}
			if (answerPending) {
				answerPending = false;
				fadeTime = 0;
				fadeState = 1;
			}
			Entity.updateLayer(1);
			if (wasTapped(49184)) {
				playSound(33);
				chapter = cursor;
				pendingAction = 1;
				targetMode = 10;
				loadKind = 1;
				setMode(3);
			} else if (wasTapped(65536) || isTapped(268, 217, 52, 52)) {
				playSound(33);
				pendingAction = 4;
				targetMode = 5;
			} else {
				navigate();
			}
			updateTransition(true);
		}
		if (message == 2) {
			if (!dialogOpen) {
				Entity.drawLayer(1);
				drawItems(spriteSets[1], 16, 80, 30, 4, 20);
			}
		}
		if (message == 3) {
			viewPercent = 0;
			Entity.clearLayer(1);
		}
	}

	static int getCoinsPastTiers(int upgrade, int tier) {
		int costBelow = 0;
		for (int k = 0; k < tier; k++) {
			costBelow += costTable[upgrade][k];
		}
		return getCoinsSpent(upgrade) - costBelow;
	}

	static int getCoinsSpent(int upgrade) {
		int coins = 0;
		switch (upgrade) {
			case 0:
				coins = SaveState.tokensCollected;
				break;
			case 1:
				coins = SaveState.photosCollected;
				break;
			case 2:
				coins = SaveState.secretsCollected;
				break;
			default:
				break;
		}
		// Coins spent on the selected category but not yet committed are included, so every
		// threshold check sees the pending total.
		if (upgrade == itemValues[0]) {
			coins += itemValues[2];
		}
		return coins;
	}

	static boolean isAllUnlocked(int upgrade) {
		if (isUnlockedAt(upgrade, 0) && isUnlockedAt(upgrade, 1) && isUnlockedAt(upgrade, 2)) {
			return true;
		}
		return false;
	}

	static boolean isUnlockedAt(int upgrade, int tier) {
		if (debugOptions[11]) {
			return true;
		}
		int bonusUpgrade = SaveState.equippedUpgrade / 3;
		int bonusTier = SaveState.equippedUpgrade % 3;
		int coins = getCoinsSpent(upgrade);
		int costToTier = 0;
		for (int tierIndex = 0; tierIndex <= tier; tierIndex++) {
			costToTier += costTable[upgrade][tierIndex];
		}
		// Both true branches need coins >= costToTier, so the result is only whether the count
		// covers tiers 0 to tier; with costs 5,10,20 and tier = 1 it needs 15.
		if (tier == 2 && tier == bonusTier && bonusUpgrade == upgrade && coins >= costToTier) {
			return true;
		} else if (coins >= costToTier) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isUnlockedIndex(int flatIndex) {
		// Flat index is category * 3 + tier, so 7 means category 2, tier 1.
		return isUnlockedAt(flatIndex / 3, flatIndex % 3);
	}

	/**
	 * Sums tiers up to the first one not yet reached; with costs 5,10,20 a count of 12 gives 15,
	 * and a count of 40 gives the full 35.
	 */
	static int getCostUpTo(int upgrade) {
		int total = 0;
		int coins = getCoinsSpent(upgrade);
		for (int tier = 0; tier < 3; tier++) {
			total += costTable[upgrade][tier];
			if (coins < total) {
				break;
			}
		}
		return total;
	}

	/**
	 * Returns the tier whose running total equals the count exactly; with costs 5,10,20 a count of
	 * 15 gives 1 and 12 gives -1.
	 */
	private static int findExactTier(int upgrade) {
		int coins = getCoinsSpent(upgrade);
		int total = 0;
		for (int tier = 0; tier < 3; tier++) {
			total += costTable[upgrade][tier];
			if (total == coins) {
				return tier;
			}
		}
		return -1;
	}

	/**
	 * Number of fully paid tiers, 0 to 3, so reward tables indexed by it need four entries; with
	 * costs 5,10,20 a count of 15 gives 2.
	 */
	static int countPaidTiers(int upgrade) {
		int coins = getCoinsSpent(upgrade);
		int total = 0;
		int paidTiers;
		for (paidTiers = 0; paidTiers < 3 && (total += costTable[upgrade][paidTiers]) <= coins; paidTiers++) {
			;
		}
		return paidTiers;
	}

	private void updateShop(int msg) {
		if (msg == 0) {
			if (previousMode == 7) {
				setSoftKeys(-2, -1, false);
			} else {
				setSoftKeys(-1, -2, false);
			}
			selection = 0;
			Entity.clearLayer(1);
			runCommands(screenRecords[8], 1);
			fadeState = 1;
			fadeTime = 0;
			repaintNeeded = true;
			// A fresh array also drops any pending, uncommitted spend.
			itemValues = new int[10];
		}
		if (msg == 3) {
			// Stage 7 leaves without saving.
			if (previousMode != 7) {
				SaveState.savePlayerState(true);
			}
			Entity.clearLayer(1);
		}
		if (msg == 1) {
			if (!answerPending) {
				Entity.suppressOutput = true;
				Entity.updateLayer(1);
				Entity.suppressOutput = false;
				prevTier = itemValues[1];
				prevCategory = itemValues[0];
				for (int k = 0; k < 3; k++) {
					if (isTouchHeld(175, 23 + k * 60, 35, 35)) {
						itemValues[0] = k;
						itemValues[1] = 0;
						if (prevCategory != itemValues[0]) {
							playSound(33);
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
						if (prevTier != itemValues[1] || prevCategory != itemValues[0]) {
							playSound(32);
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
						if (prevTier != itemValues[1] || prevCategory != itemValues[0]) {
							playSound(32);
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
						if (prevTier != itemValues[1] || prevCategory != itemValues[0]) {
							playSound(32);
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
					if (SaveState.coinBalance <= 0) {
						selection = 0;
					}
				}
				// leaving this block early skips the selection update below
				update: {
					if (wasPressed(Player.FIRE) || wasTouchReleased(Player.FIRE) || selection != 0) {
						boolean confirmReleased = wasTouchReleased(Player.FIRE);
						int k = itemValues[0];
						int costSum = 0;
						for (int l = 0; l < 3; l++) {
							costSum += costTable[k][l];
						}
						int fullCost = costSum;
						int rowPoints = getCoinsSpent(itemValues[0]);
						// Coins still needed to reach the next tier.
						int pointsToNextTier = getCostUpTo(itemValues[0]) - rowPoints;
						// A confirm with coins pending opens the commit dialog instead of spending
						// another coin.
						if ((confirmReleased || selection == 2) && pointsToNextTier > 0 && (SaveState.coinBalance > 0 || itemValues[3] == 1) && !isAllUnlocked(itemValues[0])) {
							if (itemValues[2] > 0) {
								openSubmenu(284, 3, false);
								dialogOpen = true;
								fadeState = 1;
								fadeTime = 0;
							}
							selection = 0;
							break update;
						}
						if (SaveState.coinBalance > 0) {
							itemValues[2]++;
							// rowPoints was read before the increment, so the undo happens only
							// when the count already exceeded the three-tier total.
							if (rowPoints > fullCost) {
								itemValues[2]--;
								break update;
							}
							if (!debugOptions[4]) {
								SaveState.coinBalance--;
							}
							pointsToNextTier--;
							itemValues[3] = 1;
							// The count now equals a tier threshold; flat index 8 gets a different
							// dialog from the other tiers.
							if (pointsToNextTier == 0) {
								if (itemValues[0] * 3 + findExactTier(itemValues[0]) != 8) {
									openSubmenu(309, 3, false);
								} else {
									openSubmenu(284, 0, false);
								}
								dialogOpen = true;
								fadeState = 1;
								fadeTime = 0;
								resetInput();
							}
						}
						repaintNeeded = true;
					} else if (wasTapped(4112)) {
						playSound(32);
						resetInput();
						itemValues[1]--;
						// Adding 3 before the modulo keeps the result non-negative, so 0 steps
						// back to 2.
						itemValues[1] = (itemValues[1] + 3) % 3;
						itemValues[7] = 1;
						repaintNeeded = true;
					} else if (wasTapped(8256)) {
						playSound(32);
						resetInput();
						itemValues[1]++;
						itemValues[1] = itemValues[1] % 3;
						itemValues[7] = 1;
						repaintNeeded = true;
					} else if (wasTapped(1028)) {
						playSound(32);
						resetInput();
						itemValues[5] = itemValues[0];
						itemValues[5]--;
						itemValues[5] = (itemValues[5] + 3) % 3;
						itemValues[4] = 1;
						itemValues[7] = 1;
						repaintNeeded = true;
					} else if (wasTapped(2304)) {
						playSound(32);
						resetInput();
						itemValues[5] = itemValues[0];
						itemValues[5]++;
						itemValues[5] %= 3;
						itemValues[4] = 1;
						itemValues[7] = 1;
						repaintNeeded = true;
					}
					// Keeps the previous upgrade so a change can be heard.
					itemValues[9] = SaveState.equippedUpgrade;
					// && binds tighter than ||, so either tier 2 of the row is unlocked, or the
					// extra upgrade is unlocked and the flat index is 8.
					if (itemValues[1] == 2 && isUnlockedAt(itemValues[0], itemValues[1]) || SaveState.extraUpgradeUnlocked && itemValues[0] * 3 + itemValues[1] == 8) {
						SaveState.equippedUpgrade = itemValues[0] * 3 + itemValues[1];
					}
					if (itemValues[9] != SaveState.equippedUpgrade) {
						playSound(33);
					}
				}
				if (previousMode == 7) {
					// After mode 7, leaving is allowed only with nothing pending, matching the
					// softkey set below.
					if (itemValues[2] == 0 && (wasTapped(65536) || isTapped(268, 217, 52, 23))) {
						playSound(33);
						setMode(previousMode);
					}
					setSoftKeys(itemValues[2] != 0 ? -1 : -2, -1, false);
				} else if (wasTapped(32768) || isTapped(0, 217, 52, 23)) {
					playSound(33);
					try {
						// Blocks the calling thread for half a second, and an interruption is
						// ignored.
						Thread.sleep(500L);
					} catch (Exception exception) {
					}
					if ((flags & 0x10) == 0) {
						targetMode = 10;
						loadKind = 1;
						setMode(3);
					} else {
						setMode(21);
					}
				}
				updateTransition(true);
			} else {
				answerPending = false;
				fadeTime = 0;
				fadeState = 1;
				if (dialogKind == 0) {
					if (itemValues[0] == 0) {
						player.energy += rewardTable2[countPaidTiers(0)];
						Player.maxEnergy = Player.baseEnergy[SaveState.chosenDifficulty] + rewardTable2[countPaidTiers(0)];
					} else if (itemValues[0] == 2) {
						SaveState.levelScore += rewardTable[countPaidTiers(2)];
						Player.maxHealth = 800 + rewardTable[countPaidTiers(2)];
					}
					// Stats are recomputed from paid tiers on every result, whatever the selected
					// category.
					Player.maxEnergy = Player.baseEnergy[SaveState.chosenDifficulty] + rewardTable2[countPaidTiers(0)];
					Player.maxHealth = 800 + rewardTable[countPaidTiers(2)];
					return;
				}
				if (dialogId == 284 || dialogId == 309) {
					// Choice 1 commits the pending coins as points, and any other choice refunds
					// them; pending is cleared either way.
					if (dialogChoice == 1) {
						SaveState.adjustCounter(itemValues[0], itemValues[2]);
					} else {
						SaveState.coinBalance += itemValues[2];
					}
					itemValues[2] = 0;
					itemValues[3] = 0;
					int subIndex;
					if (dialogChoice == 1 && (subIndex = findExactTier(itemValues[0])) != -1) {
						openOption(tierTextIds[itemValues[0]][subIndex], false);
						dialogOpen = true;
						fadeState = 1;
						fadeTime = 0;
						selection = 0;
					}
					Player.maxEnergy = Player.baseEnergy[SaveState.chosenDifficulty] + rewardTable2[countPaidTiers(0)];
					Player.maxHealth = 800 + rewardTable[countPaidTiers(2)];
					return;
				}
			}
		}
		if (msg == 2) {
			Entity.suppressOutput = true;
			if (repaintNeeded || GraphicsUtil.wasHidden) {
				if (!dialogOpen) {
					GraphicsUtil.graphics = GraphicsUtil.backBuffer;
					Entity.drawLayer(1);
					GraphicsUtil.graphics = null;
					GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
					GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, true);
				}
				repaintNeeded = false;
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
				spriteSets[1].setStyle(5);
				spriteSets[1].drawString(GraphicsUtil.graphics, "CHEAT MAX COINS", 160, 20, 17);
				spriteSets[1].setStyle(0);
			}
		}
		if (msg == 4) {
			resetInput();
			keyReleased(53);
		}
	}

	private static void updateEndingMessage(int msg) {
		if (msg == 0) {
			setSoftKeys(-1, -1, false);
			if ((flags & 0x20) != 0) {
				messageText = GraphicsUtil.getText(106);
			} else {
				// One message per game mode, starting at text 330, unless bit 0x20 selects text
				// 106.
				messageText = GraphicsUtil.getText(330 + SaveState.chosenDifficulty);
			}
			// Wraps 10 pixels in from each side, so a 320-wide screen gives 300.
			wrappedLines = spriteSets[1].wrapText(messageText, GraphicsUtil.screenWidth - 20, false);
			fadeState = 0;
			stopPlayback();
		}
		if (msg == 1) {
			if (wasTapped(Player.FIRE) || GraphicsUtil.isPressed(0)) {
				playSound(33);
				setMode(12);
			}
		}
		if (msg == 2) {
			GraphicsUtil.graphics.setColor(0);
			GraphicsUtil.fillBox(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
			spriteSets[1].setStyle(0);
			spriteSets[1].drawWrapped(GraphicsUtil.graphics, messageText, wrappedLines, GraphicsUtil.screenWidth >> 1, GraphicsUtil.screenHeight >> 1, 0, 999, 17, -1, false);
			spriteSets[1].finishText();
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				spriteSets[1].setStyle(0);
				spriteSets[1].drawString(GraphicsUtil.graphics, GraphicsUtil.getText(38), 160, 193, 17);
			}
		}
	}

	private static void updatePromotions(int msg) {
		if (msg == 0) {
			setSoftKeys(-1, -1, false);
			stopPlayback();
			Extras.open(GraphicsUtil.getText(36), 0);
		}
		if (msg == 1) {
			int keyCode = 0;
			// keyCode stays 0 when no listed key is pressed.
			if (wasTapped(1028)) {
				keyCode = 21;
			} else if (wasTapped(2304)) {
				keyCode = 32;
			} else if (wasTapped(4112)) {
				keyCode = 23;
			} else if (wasTapped(8256)) {
				keyCode = 24;
			} else if (wasTapped(49184)) {
				keyCode = 25;
			} else if (wasTapped(65536)) {
				keyCode = 26;
			}
			if (Extras.handleKey(keyCode)) {
				setMode(5);
			}
		}
		if (msg == 2) {
			Extras.paint(GraphicsUtil.graphics);
		}
		if (msg == 4) {
			Extras.setPaused(false);
		}
		if (msg == 5) {
			Extras.setPaused(true);
		}
	}

	GameController(Object midlet, Object display) {
		// All state is static, so constructing another controller resets these fields for every
		// user.
		super(midlet, display);
		gameMode = 0;
		previousMode = -1;
		nextMode = -1;
		modeChangePending = false;
		modeEntryPending = true;
		modeFrames = 0;
		modeTime = 0;
	}

	/**
	 * Draws one frame. The cheat menu replaces the whole frame, and the other overlays are drawn
	 * last so they sit on top of the game or menu image.
	 */
	final void render()
	{
		// 查找当前按下的按键
		int key = -1;
		if (Config.touchEnabled)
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
		if (tickCount - lastActionTime > idleTimeout)
		{
			lastActionTime = 0;
		}

		if (debugVisible)
		{
			drawDebugOverlay();
			return;
		}

		// repaintNeeded 是渲染状态
		if (gameMode != 10 && ((repaintNeeded || wasHidden)) && (targetMode != 10))
		{
			graphics.setColor(0x000000);
			fillBox(graphics, 0, 0, screenWidth, screenHeight);
		}

		if (dialogOpen)
		{
			// 底色转变为黑色
			setClip(graphics, 0, 0, screenWidth, screenHeight, true);
			// 保存当前颜色
			int oldColor = graphics.getColor();
			graphics.setColor(0);
			fillBox(graphics, 0, 0, screenWidth, screenHeight);
			graphics.setColor(oldColor);

			if (dialogKind == 2)
			{
				// Block height is the description height plus 8 per entry plus 82. It is centered
				// on y=120. For example, messageHeight 20 and 3 entries give 126, so contentYPos =
				// 120 - 63 + 10 = 67.
				int itemHeightTotal = messageHeight + (dialogEntries.length << 3);
				itemHeightTotal += 82;
				spriteSets[55].drawSprite(graphics, 13, 0, 160, 120, 0, 0, 0);

				int contentYPos = 120 - (itemHeightTotal >> 1)
						+ (messageHeight >> 1);
				if (!hardUnlocked && (dialogId == 46))
					contentYPos -= 8;

				//中间显示的文本描述框
				spriteSets[1].setStyle(1);
				wrappedLines = spriteSets[1].wrapText(messageText, 258, false);
				spriteSets[1].drawWrapped(graphics, messageText, wrappedLines, screenWidth >> 1, contentYPos, 0, 999, 3, -1, false);

				int itemY = contentYPos + ((messageHeight >> 1) + 8 + 33);
				for (int row = 0; row < dialogEntries.length; row++)
				{
					// fill with silver
					graphics.setColor(0xC0C0C0);
					fillBox(graphics, 95, itemY - 10 - 22 + 3, 131, 23);
					// border dark
					graphics.setColor(0x000000);
					drawRect(graphics, 91, itemY - 10 - 22 - 4, 132, 27);
					// base white
					graphics.setColor(0xFFFFFF);
					if (row == SaveState.chosenDifficulty)
						graphics.setColor(0xFF0000); // currently selected gets red base/border
					fillBox(graphics, 92, itemY - 10 - 22 - 3, 131, 26);
					// inner fill black
					graphics.setColor(0x000000);
					fillBox(graphics, 95, itemY - 10 - 22, 125, 20);
					spriteSets[1].setStyle(0);

					// touched visual feedback
					if (row == dialogChoice && (menuEntries[row] & 0x80000000) != Integer.MIN_VALUE
							&& isTouchHeld(95, itemY - 10 - 22, 124, 20))
					{
						drawButton(95, itemY - 10 - 22, 125, 20);
						spriteSets[1].setStyle(0);
					}

					// 高位标记的条目换用样式 2
					if ((dialogEntries[row] & 0x80000000) != 0)
						spriteSets[1].setStyle(2);

					// The low 28 bits select the text. The high flag bit is masked off so it never
					// reaches getText.
					spriteSets[1].drawString(graphics, getText((dialogEntries[row] & 0x0FFFFFFF)),
							screenWidth >> 1, itemY - 1 - 22, 3);

					// touch detection and defer drawing pressed state to next frames
					if (row == dialogChoice && (menuEntries[row] & 0x80000000) != Integer.MIN_VALUE
							&& isTapped(95, itemY - 10 - 22, 124, 20))
					{
						// A tap keeps the pressed look for the next 3 frames. The position and
						// entry are stored because the loop has moved on by the time they are
						// drawn.
						tapFeedback = 3;
						pendingTouchY = itemY - 10 - 22;
						pendingItem = row;
						pendingTextY = itemY - 1 - 22;
					}

					itemY += 33;
				}

				// draw deferred pressed-state from a previous tapped frame
				if (tapFeedback > 0)
				{
					drawButton(95, pendingTouchY, 124, 20);
					spriteSets[1].setStyle(0);
					spriteSets[1].drawString(graphics, getText((dialogEntries[pendingItem] & 0x0FFFFFFF)),
							screenWidth >> 1, pendingTextY, 3);

					// Counts down once per drawn frame. The clamp keeps it from going below 0.
					tapFeedback--;
					if (tapFeedback < 0)
						tapFeedback = 0;
				}

				if (!hardUnlocked && (dialogId == 46))
				{
					String descText = getText(324);
					spriteSets[1].setStyle(1);
					wrappedLines = spriteSets[1].wrapText(descText, 258, false);
					spriteSets[1].drawWrapped(graphics, descText, wrappedLines, screenWidth >> 1, itemY + 33 - 52, 0, 999, 3,-1, false);
				}
			}
			else if (dialogKind == 0)
			{
				spriteSets[55].drawSprite(graphics, 13, 0, 160, 120, 0, 0, 0);
				// draw messageText centered
				spriteSets[1].setStyle(1);
				wrappedLines = spriteSets[1].wrapText(messageText, 258, false);
				spriteSets[1].drawWrapped(graphics, messageText, wrappedLines, screenWidth >> 1, 120, 0, 999, 3, -1, false);
				spriteSets[1].setStyle(0);
			}
			else if (dialogKind == 1)
			{
				int itemHeightTotal = messageHeight + (dialogChoiceCount << 3);
				itemHeightTotal += 98;
				spriteSets[55].drawSprite(graphics, 13, 0, 160, 120, 0, 0, 0);
				int contentYPos = 120 - (itemHeightTotal >> 1)
						+ 8 + (messageHeight >> 1) + ((dialogId == 232) ? -10 : 0);

				spriteSets[1].setStyle(1);
				wrappedLines = spriteSets[1].wrapText(messageText, 258, false);

				spriteSets[1].drawWrapped(graphics, messageText, wrappedLines, screenWidth >> 1, contentYPos, 0, 999, 3, -1, false);
				contentYPos += (messageHeight >> 1) + 33 + 8;
				// 两个按钮的矩形框
				graphics.setColor(0xC0C0C0);
				fillBox(graphics, 95, contentYPos - 10 + 3, 131, 23);
				fillBox(graphics, 95, contentYPos - 10 + 33 + 3, 131, 23);
				// border dark
				graphics.setColor(0x000000);
				drawRect(graphics, 91, contentYPos - 10 - 4, 132, 27);
				drawRect(graphics, 91, contentYPos - 10 + 33 - 4, 132, 27);
				// base white
				graphics.setColor(0xFFFFFF);
				fillBox(graphics, 92, contentYPos - 10 - 3, 131, 26);
				fillBox(graphics, 92, contentYPos - 10 + 33 - 3, 131, 26);
				// 高亮区域
				if (!answerPending)
				{
					if ((dialogId == 46) || (dialogId == 232))
					{
						graphics.setColor(0xFF0000);
						int offset = 0;
						// dialogChoice 1 highlights the upper button. Any other value highlights
						// the lower one, 33 px down.
						if (dialogChoice == 1) offset = 0;
						else offset = 33;
						fillBox(graphics, 92, contentYPos - 10 - 3 + offset, 130, 26);
					}
				}
				// inner fill black
				graphics.setColor(0x000000);
				fillBox(graphics, 95, contentYPos - 10, 125, 20);
				fillBox(graphics, 95, contentYPos - 10 + 33, 125, 20);

				// touched visual feedback
				if (dialogChoice != 3 && isTouchHeld(95, contentYPos - 10 + ((dialogChoice == 1) ? 0 : 33), 124, 20))
				{
					drawButton(95, contentYPos - 10 + ((dialogChoice == 1) ? 0 : 33), 125, 20);
				}

				// detection and defer drawing pressed state to next frames
				if (isTapped(95, contentYPos - 10 + ((dialogChoice == 1) ? 0 : 33), 124, 20))
				{
					tapFeedback = 3;
				}

				// draw deferred pressed-state from a previous tapped frame
				if (tapFeedback > 0)
				{
					drawButton(95, contentYPos - 10 + ((dialogChoice == 1) ? 0 : 33), 125, 20);
					tapFeedback--;
					if (tapFeedback < 0)
						tapFeedback = 0;
				}

				spriteSets[1].setStyle(0);
				spriteSets[1].drawString(graphics, (dialogId == 232) ? getText(298) : getText(6), screenWidth >> 1, contentYPos, 3);


				contentYPos += 33;
				spriteSets[1].setStyle(0);
				spriteSets[1].drawString(graphics, (dialogId == 232) ? getText(299) : getText(7), screenWidth >> 1, contentYPos, 3);

				if (dialogId == 232)
				{
					String choiceDesc = getText(328);
					if (dialogChoice == 0) choiceDesc = getText(329);
					// Falls back to an empty string so wrap and drawWrapped get a non-null text.
					if (choiceDesc == null) choiceDesc = "";
					spriteSets[1].setStyle(1);
					wrappedLines = spriteSets[1].wrapText(choiceDesc, 258, false);
					spriteSets[1].drawWrapped(graphics, choiceDesc, wrappedLines, screenWidth >> 1, contentYPos + (messageHeight << 1) + 33 - 10, 0, 999, 3, -1, false);
				}
				spriteSets[1].setStyle(0);

			}

			{
				// 临时改写后绘制 HUD，再恢复原值
				int savedSelectedIndex = leftSoftKey;
				int savedPreviousIndex = rightSoftKey;
				boolean savedSelectionLocked = selectionLocked;
				if (confirmEnabled)
				{
					if (dialogId == 28)
						setSoftKeys(-3, -2, true);
					else
						setSoftKeys(-2, -2, true);
				}
				else setSoftKeys(-1, -2, true);

				drawSoftKeys();

				setSoftKeys(savedPreviousIndex, savedSelectedIndex, savedSelectionLocked);
			}


			// Cleared after the menu is drawn. The full-screen black clear then runs only while
			// wasHidden is set or a redraw is requested again.
			repaintNeeded = false;
		}
		else 
		{
			handleState(2);
			drawSoftKeys();
		}

		if (debugOptions[12])
		{
			int free_kb = (int)(Runtime.getRuntime().freeMemory() / 1024);
			int total_kb = (int)(Runtime.getRuntime().totalMemory() / 1024);

			// 内存信息显示
			if (spriteSets != null && spriteSets[1] != null && spriteSets[1].font != null)
			{
				setClip(graphics, 0, 0, screenWidth, screenHeight, true);
				graphics.setColor(0x000000);
				fillBox(graphics, 0, 0, screenWidth, 20);

				// 绘制文字
				graphics.setColor(0xFFFFFF);
				drawText("HEAP = " + (total_kb - free_kb) + "K / " + total_kb + "K" + "    usetime :" + getTimeText(), 5, 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (debugOptions[0])
		{
			// 帧率计算和绘制
			fpsFrames++;
			long newTime = System.currentTimeMillis();
			if (newTime - lastFpsTime > 1000)
			{
				// Recomputed only after more than 1000 ms, so the divisor is never zero. For
				// example, 31 frames over 1033 ms give 30.
				fps = fpsFrames * 1000 / (int)(newTime - lastFpsTime);
				fpsFrames = 0;
				lastFpsTime = newTime;
			}

			if (spriteSets != null && spriteSets[1] != null && spriteSets[1].font != null)
			{
				// With the heap bar shown, the FPS bar sits below it.
				int fpsYOffset = debugOptions[12] ? 20 : 0; // 如果heap信息显示，往下移动fps
				setClip(graphics, 0, 0, screenWidth, screenHeight, true);
				graphics.setColor(0x000000);
				fillBox(graphics, 0, fpsYOffset, screenWidth / 3, 20);

				// 绘制帧率文本
				graphics.setColor(0xFFFFFF);
				drawText("FPS = " + fps, 5, fpsYOffset + 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		Sprite.updateSound();

		if (cheatsOn)
		{
			drawDebugOverlay();
		}
	}

	public final void update()
	{
		if (framePresses != 0)
		{
			lastPresses = framePresses;
			framesSincePress = 0;
		}

		framesSincePress++;

		// A change in held keys resets the counter to -1, so the increment below makes the first
		// held frame count 0.
		if (frameKeys != heldKeys)
		{
			holdFrames = -1;
		}

		if (frameKeys != 0)
		{
			holdFrames++;
		}

		frameKeys = heldKeys;
		// Per-frame latching: bits also set in pendingReleases are stripped from the new command
		// and from the held keys, then pendingPresses and pendingReleases are cleared so each is
		// seen for one frame only.
		framePresses = (pendingPresses & (~pendingReleases));
		frameReleases = pendingReleases;

		heldKeys &= (~pendingReleases);
		pendingPresses = 0;
		pendingReleases = 0;

		if (debugVisible)
		{

			if (debugOptions[11])
			{
				SaveState.equippedUpgrade = 2;
			}
			else
			{
				SaveState.equippedUpgrade = SaveState.readSlot(23);
			}
			// Twelve rows, 20 px high and 220 px wide, each toggling its cheat. cheatsOn is then
			// rebuilt as the OR of all flags.
			for (int i = 0; i < 12; ++i)
			{
				if (isTapped(0, 20 * i, 220, 20))
				{
					debugRow = i;
					new StringBuffer().append("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXxx======cheat=").append(debugRow)
							.append(" ").append(i);
					debugOptions[debugRow] = (!debugOptions[debugRow]);

					cheatsOn = false;

					for (int j = 0; j < debugOptionNames.length; ++j)
					{
						cheatsOn |= debugOptions[j];
					}
				}
			}

			// Up and down moves wrap around the list.
			if (wasTapped(1028))
			{
				debugRow--;
				if (debugRow < 0)
				{
					debugRow = debugOptionNames.length - 1;
				}
			}
			else if (wasTapped(2304))
			{
				debugRow++;
				if (debugRow >= debugOptionNames.length)
				{
					debugRow = 0;
				}
			}
			else if (wasTapped(Player.FIRE))
			{
				
				debugOptions[debugRow] = (!debugOptions[debugRow]);

				cheatsOn = false;

				for (int i = 0; i < debugOptionNames.length; ++i)
				{
					cheatsOn |= debugOptions[i];
				}

				// Turning cheat 11 on forces unlock and level 8. Turning it off reloads both from
				// settings 19 and 23.
				if (debugRow == 11)
				{
					if (debugOptions[11])
					{
						SaveState.extraUpgradeUnlocked = true;
						SaveState.equippedUpgrade = 8;
					}
					else
					{
						SaveState.extraUpgradeUnlocked = (SaveState.readSlot(19) == 1);
						SaveState.equippedUpgrade = SaveState.readSlot(23);
					}
				}
			}
			else if (hasPendingCommand() || isTapped(220, 0, 580, 480))
			{
				debugVisible = false;
				repaintNeeded = true;
				resetInput();
			}
		}
		else
		{
			// 依次点击左上、右上、左下区域打开作弊菜单
			if ((cornerTaps >= 0) && (cornerTaps <= 3))
			{
				if (isTapped(0, 0, 100, 100)) cornerTaps++;
				else if (GraphicsUtil.isReleased(0)) cornerTaps = 0;
			}
			else if ((cornerTaps >= 4) && (cornerTaps <= 6))
			{
				if (isTapped(220, 0, 100, 100))
				{
					cornerTaps++;
				}
				else if (GraphicsUtil.isReleased(0))
				{
					cornerTaps = 0;
				}
			}
			else if (cornerTaps >= 7)
			{
				if (isTapped(0, 140, 100, 100)) cornerTaps++;
				else if (GraphicsUtil.isReleased(0)) cornerTaps = 0;
			}
			else
			{
				cornerTaps = 0;
			}

			if (cornerTaps == 10)
			{
				cornerTaps = 0;
				resetInput();
				debugVisible = true;
			}

			// 按键序列输入完成后打开作弊菜单
			if (cheatsOn && wasTapped(262144))
			{
				resetInput();
				debugVisible = true;
			}
			else if (wasTapped(keyMasks[cheatKeyStep]))
			{
				cheatKeyStep++;

				if (cheatKeyStep == keyMasks.length)
				{
					cheatKeyStep = 0;

					resetInput();

					debugVisible = true;
				}
			}
			else if (hasPendingCommand())
			{
				cheatKeyStep = 0;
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
		if (loadDone)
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
				resumeTrack = Sprite.currentSound(0);
				if (resumeTrack == 16)
				{
					resumeTrack = -1;
				}
			}
			else
			{
				resumeTrack = -1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			resumeTrack = -1;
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
		// of menuEntries[0].
		if (gameMode != 10)
		{
			if (resumeTrack != -1) playTrack(resumeTrack);
			if (gameMode == 15)
			{
				if ((menuEntries[0] & 0x80000000) == Integer.MIN_VALUE)
					cursor = 1;
				else
					cursor = 0;
			}
			repaintNeeded = true;
		}
		else
		{
			if (!isFlashSequenceActive())
			{
				suspended = true;
				setMode(7);
			}	
		}

		// Same as dialogOpen && dialogKind == 1. This resets the two-button selection, with
		// dialogId 28 selecting the upper button.
		if (!(!dialogOpen || (dialogKind != 1)))
		{
			if ((dialogId == 28))
				dialogChoice = 1;
			else
				dialogChoice = 0;
			repaintNeeded = true;
		}
	}

    public static boolean updateItem(int entryIndex, boolean disableEntry)
    {
        boolean applied = false;
        // The mask keeps only the low 28 bits, so the text id is compared without the disabled,
        // icon and highlight flags.
        int item = menuEntries[entryIndex] & 0xfffffff;

        // This compares array identity, so it applies only while mainMenuIds itself is the
        // active table, not a copy of it.
        if (itemValues == mainMenuIds)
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

            if ((item == 267) && !newGame)
            {
                // The text id 267 is swapped for 99 with no flags, and only when 267 was the
                // selected entry and newGame is false.
                replaceItem(267, 99);
            }
        }

        // Mark the entry itself as disabled as well.
        if (disableEntry)
        {
            menuEntries[entryIndex] |= 0x80000000;
            // Passing false marks every other entry with the same text id as disabled but keeps
            // them all in the list.
            disableItem(item, false);
        }

        return applied;
    }

    private static void disableItem(int itemId, boolean removeEntries)
    {
        boolean shiftDown = false;
        // With removeEntries set, every entry from the first match onward is overwritten by
        // its successor. This removes the match from the list. At i = menuEntryCount - 1 it reads
        // menuEntries[menuEntryCount], so the array must hold at least menuEntryCount + 1 slots.
        for (int i = 0; i < menuEntryCount; i++)
        {
            if ((menuEntries[i] & 0xfffffff) == itemId)
            {
                menuEntries[i] |= 0x80000000;
                if (removeEntries)
                {
                    shiftDown = true;
                }
            }

            if (shiftDown) { menuEntries[i] = menuEntries[i + 1]; }
        }

        if (shiftDown)
        {
            menuEntryCount--;

            // The cursor returns to the top only when it is strictly past the new count. A cursor
            // equal to the count stays where it is.
            if (cursor > menuEntryCount)
            {
                cursor = 0;
            }

            // Scrolls so the cursor sits on the last visible row. For example, visibleCount 4 and
            // cursor 5 give firstVisible 2, so rows 2 to 5 are shown.
            if (cursor > visibleCount - 1)
            {
                firstVisible = cursor - (visibleCount - 1);
            }
        }
    }

    private static void replaceItem(int oldItem, int newItem)
    {
        for (int i = 0; i < menuEntryCount; i++)
        {
            // The whole word, flags included, must equal oldItem. Only the first such entry is
            // replaced.
            if (menuEntries[i] == oldItem)
            {
                menuEntries[i] = newItem;
                break;
            }
        }
    }

    public static void navigate()
    {
        // navigationBlocked is set by openOption and openSubmenu, so the list ignores keys while
        // one of those dialogs is open.
        if (navigationBlocked) { return; }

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
                if ((menuEntries[cursor] & 0xfffffff) != 69)
                {
                    playSound(32);
                }

                // The search walks back until it finds text id 69, wrapping at the top. The list
                // must contain id 69, or this loop never ends.
                while ((menuEntries[cursor] & 0xfffffff) != 69)
                {
                    cursor--;
                    if (cursor < firstVisible) { firstVisible--; }
                    if (cursor < 0)
                    {
                        cursor = menuEntryCount - 1;
                        // After wrapping to the bottom, the scroll shows the last page, clamped at
                        // 0. For example, 7 entries with 5 visible give firstVisible 2.
                        firstVisible = (0 > (menuEntryCount - visibleCount)) ? 0 : (menuEntryCount - visibleCount);
                    }
                }
            }
            else
            {
                // From entry 69 or 75 the cursor jumps to the top. Otherwise it jumps to the last
                // entry, or to the second-to-last in mode 5, and then steps back past disabled
                // entries.
                if (((menuEntries[cursor] & 0xfffffff) == 69) || ((menuEntries[cursor] & 0xfffffff) == 75))
                {
                    cursor = 0;
                }
                else if (toEnd)
                {
                    cursor = (gameMode == 5) ? (menuEntryCount - 2) : (menuEntryCount - 1);
                }

                while ((menuEntries[cursor] & 0x80000000) == 0x80000000)
                {
                    cursor--;
                    if (cursor < firstVisible) { firstVisible--; }
                    if (cursor < 0)
                    {
                        cursor = menuEntryCount - 1;
                        firstVisible = (0 > (menuEntryCount - visibleCount)) ? 0 : (menuEntryCount - visibleCount);
                    }
                }
            }

            repaintNeeded = true;
        }

        // This is a whole-word compare, so only an entry 69 with no flags set locks the cursor
        // against up and down.
        if (menuEntries[cursor] == 69)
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
                if (cursor < firstVisible) { firstVisible--; }
                if (cursor < 0)
                {
                    cursor = menuEntryCount - 1;
                    firstVisible = (0 > (menuEntryCount - visibleCount)) ? 0 : (menuEntryCount - visibleCount);
                }
            } while (((menuEntries[cursor] & 0x80000000) == 0x80000000) || (menuEntries[cursor] == 69));
            repaintNeeded = true;
        }

        if (wasTapped(2304))
        {
            resetInput();

            do
            {
                cursor++;
                if (cursor > (firstVisible + visibleCount - 1)) { firstVisible++; }
                if (cursor == menuEntryCount)
                {
                    // Wrapping to the top also resets the scroll to the first page.
                    cursor = firstVisible = 0;
                }
            } while (((menuEntries[cursor] & 0x80000000) == 0x80000000) || (menuEntries[cursor] == 69));
            repaintNeeded = true;
        }

        // The move sound plays once per call, and only if the cursor actually changed.
        if (cursor != prevCursor) { playSound(32); }
    }

    private static boolean updateTransition(boolean allowMove)
    {
        // A pending action while idle starts a fade-out. The action runs only once the fade
        // reaches 0.
        if ((pendingAction != 0) && (fadeState == 0))
        {
            fadeState = -1;
        }

        if (fadeState > 0)
        {
            // During a fade-in, frame time accumulates and is capped at 600. The call returns true
            // only on the frame the cap is reached.
            fadeTime += GraphicsUtil.frameTime;
            repaintNeeded = true;

            if (fadeTime >= 600)
            {
                fadeTime = 600;
                fadeState = 0;
                return true;
            }
        }
        else if (fadeState < 0)
        {
            // During a fade-out, the value counts down to 0 and then runs the action. Actions 2
            // and 3 switch dialogOpen and immediately start a fade-in again.
            fadeTime -= GraphicsUtil.frameTime;
            repaintNeeded = true;

            if (fadeTime <= 0)
            {
                fadeTime = 0;
                fadeState = 0;

                if (pendingAction == 4)
                {
                    setMode(targetMode);
                }
                else if (pendingAction == 1)
                {
                    setMode(3);
                }
                else if (pendingAction == 2)
                {
                    dialogOpen = true;
                    fadeState = 1;
                }
                else if (pendingAction == 3)
                {
                    dialogOpen = false;
                    fadeState = 1;
                }

                // The action is cleared here, so each request runs only once.
                pendingAction = 0;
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

        String toggleText = "";

        if ((flags & 1) != 0)
        {
            if (spriteSets[55] != null)
            {
                spriteSets[55].drawSprite(GraphicsUtil.graphics, 44, 0, 160, 120, 0, 0, 0);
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
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 93, 95 + (i * ITEM_SPACE), 41, 24);
                }
            }
            else if (i == 3 || i == 4)
            {
                // Button index i doubles as the list index, so touch buttons 3 to 5 follow the
                // disabled state of the first list entries.
                if ((menuEntries[i] & 0x80000000) != 0x80000000)
                {
                    if (isTouchHeld(168, 16 + ((i - 3) * (ITEM_SPACE - 1)), 135, 24))
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 168, 16 + ((i - 3) * (ITEM_SPACE - 1)), 135, 24);
                    }
                }
            }
            else if (i == 5)
            {
                if ((menuEntries[i] & 0x80000000) != 0x80000000)
                {
                    if (isTouchHeld(242, 113, 62, 24))
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, 242, 113, 62, 24);
                    }
                }
            }
            else if (i == 7)
            {
                if (isTouchHeld(224, 165, 81, 24))
                {
                    GraphicsUtil.graphics.setColor(0xFF0000);
                    GraphicsUtil.fillBox(GraphicsUtil.graphics, 224, 165, 81, 24);
                }
            }
        }

        // Only min(menuEntryCount, visibleCount) rows are drawn, so an empty list draws nothing and
        // the modulo below never divides by zero.
        for (int i = 0; i < ((menuEntryCount < visibleCount) ? menuEntryCount : visibleCount); i++)
        {
            int itemIndex = (firstVisible + i) % menuEntryCount;
            int icon = 0;

            // An entry with text id 46 restarts the row position at y 21. Rows after it continue
            // 46 pixels apart.
            if ((menuEntries[itemIndex] & 0xfffffff) == 46)
            {
                y = 21;
            }

            if (itemIndex >= 0)
            {
                int btnId = menuEntries[itemIndex] & 0xfffffff;
                String btnName = GraphicsUtil.getText(btnId);

                if ((menuEntries[itemIndex] & 0x80000000) == 0x80000000)
                {
                    font.setStyle(3);
                }
                else if ((i + firstVisible) == cursor)
                {
                    // The cursor row keeps the previous font style unless the entry has the
                    // highlight flag.
                    if ((menuEntries[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }
                else
                {
                    font.setStyle(0);
                    if ((menuEntries[itemIndex] & 0x20000000) == 0x20000000)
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
                        icon = musicOn ? 111 : 164;
                        toggleText = musicOn ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35);
                        break;
                    }
                    case 71:
                    {
                        if ((flags & 1) != 0)
                        {
                            if ((i + firstVisible) != cursor)
                            {
                                font.setStyle(0);
                            }

                            font.drawString(GraphicsUtil.graphics, btnName, 236, 69, 17);
                        }
                        else
                        {
                            if ((i + firstVisible) != cursor)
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
                        if ((i + firstVisible) != cursor)
                        {
                            font.setStyle(0);
                        }

                        font.drawString(GraphicsUtil.graphics, btnName, 271, 120, 17);
                        font.setStyle(0);
                        continue;
                    }

                    case 91:
                    {
                        icon = vibrationOn ? 111 : 164;
                        toggleText = vibrationOn ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35);
                        break;
                    }

                    case 291:
                    {
                        icon = soundEffectsOn ? 111 : 164;
                        toggleText = soundEffectsOn ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35);
                        break;
                    }

                    default:
                        break;
                }

                if (icon > 0)
                {
                    font.drawString(GraphicsUtil.graphics, toggleText, 113, y + 3, 17);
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

    public static void drawItems(TextRenderer font, int columnX, int startY, int rowHeight, int length, int anchor)
    {
        String btnName = null;
        int y = startY;

        // Exactly chapterIds.length entries are drawn, whatever menuEntryCount is, so menuEntries
        // must hold at least that many.
        for (int i = 0; i < chapterIds.length; i++)
        {
            int itemIndex = i;
            if (i >= 0)
            {
                if ((menuEntries[itemIndex] & 0xfffffff) == 91)
                {
                    btnName = GraphicsUtil.getText(91) + " " + (vibrationOn ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35));
                }
                else if ((menuEntries[itemIndex] & 0xfffffff) == 291)
                {
                    btnName = GraphicsUtil.getText(291) + " " + (soundEffectsOn ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35));
                }
                else if ((menuEntries[itemIndex] & 0xfffffff) == 30)
                {
                    btnName = GraphicsUtil.getText(30) + " " + (musicOn ? GraphicsUtil.getText(34) : GraphicsUtil.getText(35));
                }
                else
                {
                    btnName = GraphicsUtil.getText(menuEntries[itemIndex] & 0xfffffff);
                }

                font.measure(btnName.toUpperCase(), null);

                if ((menuEntries[itemIndex] & 0x80000000) == 0x80000000)
                {
                    font.setStyle(3);
                }
                else if ((i + firstVisible) == cursor)
                {
                    // The cursor row calls drawHighlight instead of setting a font style, so it is
                    // drawn in whatever style is current.
                    drawHighlight();
                }
                else
                {
                    font.setStyle(0);
                    if ((menuEntries[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }

                if ((menuEntries[itemIndex] & 0x40000000) == 0x40000000) { iconDrawn = Extras.drawIcon(GraphicsUtil.graphics, promoIcon, 309, y + 2, 24); }

                if ((itemValues == chapterIds) && (SaveState.readSlot(itemIndex) != 0))
                {
                    // The skill sprite frame is the skill level plus 4. Level 0 draws no frame.
                    spriteSets[55].drawSprite(GraphicsUtil.graphics, SaveState.readSlot(itemIndex) + 4, 0, columnX + 112, y + 9, 0, 0, 0);
                }

                font.drawString(GraphicsUtil.graphics, btnName, columnX + 4, y + 4, anchor);

                font.setStyle(0);
            }

            // Each row advances transformFlags + length + 1 pixels. For example, transformFlags 30
            // and length 4 give 35.
            y += (rowHeight + (length + 1));

            // After the fourth entry the list continues in a second column.
            if (i >= 3)
            {
                if (!secondColumn)
                {
                    // secondColumn is used as a one-shot latch so the column switches only once.
                    // It is cleared after the loop for the next call.
                    secondColumn = true;

                    columnX = 165;
                    y = 16;
                }
            }
        }

        secondColumn = false;
    }

    private static void drawHighlight()
    {
        // Touch buttons exist only in mode 19.
        if (gameMode == 19)
        {
            boolean inRightColumn = false;

            int BUTTON_LEFT = 16;
            int BUTTON_TOP = 80;
            final int BUTTON_WIDTH = 82;
            final int BUTTON_HEIGHT = 23;
            final int BUTTON_SPACING = 35;

            for (int i = 0; i < chapterIds.length; i++)
            {
                // Entries 0 to 3 form a column at x 16 starting at y 80. Entries from 4 onward
                // form a column at x 168 starting at y 13. Rows are 35 pixels apart. For example,
                // entry 2 sits at y 150 and entry 5 at y 48.
                if (i >= 4)
                {
                    if (!inRightColumn)
                    {
                        BUTTON_LEFT = 168;
                        BUTTON_TOP = 13;
                        inRightColumn = true;
                    }
                }

                if (!inRightColumn)
                {
                    if ((menuEntries[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTouchHeld(BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            GraphicsUtil.graphics.setColor(0xFF0000);
                            GraphicsUtil.fillBox(GraphicsUtil.graphics, BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT);
                        }
                    }

                    if ((menuEntries[i] & 0x80000000) != 0x80000000)
                    {
                        // Only enabled entries can be tapped. A tap starts a three-frame feedback
                        // for that entry.
                        if (isTapped(BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            tapFeedback = 3;
                            tappedEntry = i;
                        }
                    }
                }
                else
                {
                    if ((menuEntries[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTouchHeld(BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            GraphicsUtil.graphics.setColor(0xFF0000);
                            GraphicsUtil.fillBox(GraphicsUtil.graphics, BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT);
                        }
                    }

                    if ((menuEntries[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTapped(BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            tapFeedback = 3;
                            tappedEntry = i;
                        }
                    }
                }
            }

            // Blink the tapped button for a few frames.
            if (tapFeedback > 0)
            {
                boolean tappedInRightColumn = false;
                int tappedLeft = 16;
                int tappedTop = 80;
                final int tappedWidth = 82;
                final int tappedHeight = 23;
                final int tappedSpacing = 35;

                if (tappedEntry >= 4)
                {
                    tappedLeft = 168;
                    tappedTop = 13;
                    tappedInRightColumn = true;
                }

                if (!tappedInRightColumn)
                {
                    // Each call draws one step, black then red then black, while the timer counts
                    // down from 3.
                    if (tapFeedback == 3)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, tappedLeft, tappedTop + (tappedEntry * tappedSpacing), tappedWidth, tappedHeight);
                    }

                    if (tapFeedback == 2)
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, tappedLeft, tappedTop + (tappedEntry * tappedSpacing), tappedWidth, tappedHeight);
                    }

                    if (tapFeedback == 1)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, tappedLeft, tappedTop + (tappedEntry * tappedSpacing), tappedWidth, tappedHeight);
                    }
                }
                else
                {
                    if (tapFeedback == 3)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, tappedLeft, tappedTop + ((tappedEntry - 4) * tappedSpacing), tappedWidth, tappedHeight);
                    }

                    if (tapFeedback == 2)
                    {
                        GraphicsUtil.graphics.setColor(0xFF0000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, tappedLeft, tappedTop + ((tappedEntry - 4) * tappedSpacing), tappedWidth, tappedHeight);
                    }

                    if (tapFeedback == 1)
                    {
                        GraphicsUtil.graphics.setColor(0x000000);
                        GraphicsUtil.fillBox(GraphicsUtil.graphics, tappedLeft, tappedTop + ((tappedEntry - 4) * tappedSpacing), tappedWidth, tappedHeight);
                    }
                }

                if (--tapFeedback < 0) { tapFeedback = 0; }
            }
        }
    }

    private static void openSlots(int[] slots, int count, boolean isConfirm)
    {
        dialogKind = 2;
        confirmEnabled = true;

        // The caller's array is kept and changed in place, not copied.
        dialogEntries = slots;
        dialogId = 46;
        dialogText = GraphicsUtil.getText(46);
        dialogChoice = 0;
        dialogChoiceCount = slots.length;
        dialogChoice = 3;

        // When not game over, the last slot is disabled and left out of the count. Otherwise its
        // disabled bit is cleared with 0x7fffffff.
        if (!hardUnlocked)
        {
            dialogEntries[dialogChoiceCount - 1] |= 0x80000000;
            dialogChoiceCount--;
        }
        else
        {
            dialogEntries[dialogChoiceCount - 1] &= 0x7fffffff;
        }

        messageText = dialogText;

        spriteSets[1].setStyle(1);
        // The text is wrapped at width 258. The height is the first value of the wrap result times
        // the line height, for example 3 and a line height of 12 give 36.
        messageHeight = (wrappedLines = spriteSets[1].wrapText(messageText, 258, false))[0] * spriteSets[1].lineHeight();
        repaintNeeded = true;
    }

    private static void openOption(int textId, boolean isConfirm)
    {
        navigationBlocked = true;

        // dialogKind tells the dialogs apart: 0 for this option box, 1 for a submenu, 2 for the
        // slot list. Unlike openSlots, this blocks list navigation.
        dialogKind = 0;
        confirmEnabled = false;
        dialogId = textId;
        dialogText = GraphicsUtil.getText(textId);

        messageText = dialogText;

        spriteSets[1].setStyle(1);
        messageHeight = (wrappedLines = spriteSets[1].wrapText(messageText, 258, false))[0] * spriteSets[1].lineHeight();
        repaintNeeded = true;
    }

    private static void openSubmenu(int textId, int initialChoice, boolean isConfirm)
    {
        navigationBlocked = true;

        dialogKind = 1;
        confirmEnabled = isConfirm;
        dialogId = textId;
        dialogText = GraphicsUtil.getText(textId);
        dialogChoice = initialChoice;
        // A submenu always has two choices. Its confirmEnabled flag follows isConfirm.
        dialogChoiceCount = 2;

        messageText = dialogText;

        spriteSets[1].setStyle(1);
        messageHeight = (wrappedLines = spriteSets[1].wrapText(messageText, 258, false))[0] * spriteSets[1].lineHeight();
        repaintNeeded = true;
    }

    // Each record is a count byte followed by that many big-endian shorts; the first short is the record type.
    static void runCommands(byte[] data, int layer)
    {
        try
        {
            int i = 0;

            // For example, the bytes 02 00 5D 00 07 form one record of type 93 with the argument
            // 7, which goes to openLevel.
            while (i < data.length)
            {
                // The count byte is read unsigned, 0 to 255. A zero count makes rec[0] throw,
                // which ends the read.
                short[] rec = new short[data[i++] & 255];
                for (int j = 0; j < rec.length; j++)
                {
                    rec[j] = GraphicsUtil.readShort(data, i);
                    i += 2;
                }

                if ((rec[0] == 6) || (rec[0] == 28))
                {
                    // Types 6 and 28 build the player and share it with Entity. Its flags depend on
                    // whether the chapter phase is active.
                    player = Entity.player = (Player) Entity.create(rec[0], layer, rec);

                    if (isCorridorChapter(chapter))
                    {
                        player.setFlag(64);
                    }
                    else
                    {
                        player.setFlag(192);
                    }
                }
                else if (rec[0] == 93)
                {
                    openLevel(rec[1]);
                }
                else
                {
                    Entity.create(rec[0], layer, rec);
                }
            }
        }
        catch (Exception e)
        {
            // Reading stops at the first malformed record.
        }

        // This runs even after a malformed record, so loading always finishes.
        Entity.finishLoading(layer);
    }

    public static void openLevel(int number)
    {
        startScript(number, false);
    }

    public static void startScript(int number, boolean isIndex)
    {
        // Negative numbers are ignored before anything is released.
        if (number < 0) { return; }

        if (Entity.focusObject != null)
        {
            Sprite.release(1);
            Entity.focusObject.state = 0;
            Entity.focusObject.alpha = 0;
            Entity.focusObject = null;
        }

        if (currentScript != null)
        {
            currentScript.dispose();
            currentScript = null;
        }

        // A special start uses the number as the level id directly. If the resolved id is
        // negative, no level is loaded and currentScript stays null after the disposal above.
        int level = isIndex ? number : Level.resolveId(number);
        if (level >= 0)
        {
            // The player's controller is cancelled before loading, if it is active or pending.
            if (player != null && player.controller != null && (player.controller.isActive() || player.controller.isPending())) { player.controller.cancel(); }
            currentScript = new Level();
            currentScript.load(level);
            currentScript.start();
        }
    }

    public static void restartLevel()
    {
        if (menuCanvas != null) { menuCanvas.setPosition(-1, -1); }

        buttonMode = 0;

        // Sound and input are stopped and the player destroyed before the world is cleared and
        // rebuilt from levelData.
        requestStop();
        resetInput();

        if (player != null) { player.destroy(); }
        Entity.player = null;
        player = null;
        currentBubble = null;
        currentScript = null;

        Entity.resetAll();

        if (levelData != null)
        {
            addStageObjects();
            runCommands(levelData, 0);
        }

        resetLevel(false);

        setMode(10);
    }

    private static void ensureBlock(int index)
    {
        // Each block is loaded lazily on first use. A null result is retried on the next call.
        if (screenRecords[index] != null) { return; }
        screenRecords[index] = GraphicsUtil.readData(index);
    }

    private static void drawButton(int x, int y, int w, int h)
    {
        x = 95;
        int boxTop = y;
        int boxWidth = w;

        // With no feedback running, the box is solid red. Otherwise it blinks black, red, black as
        // tapFeedback runs from 3 to 1. The timer is counted down in drawHighlight.
        if (tapFeedback <= 0)
        {
            GraphicsUtil.graphics.setColor(0xFF0000);
            GraphicsUtil.fillBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
        }

        if (tapFeedback > 0)
        {
            if (tapFeedback == 3)
            {
                GraphicsUtil.graphics.setColor(0x000000);
                GraphicsUtil.fillBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
            }

            if (tapFeedback == 2)
            {
                GraphicsUtil.graphics.setColor(0xFF0000);
                GraphicsUtil.fillBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
            }

            if (tapFeedback == 1)
            {
                GraphicsUtil.graphics.setColor(0x000000);
                GraphicsUtil.fillBox(GraphicsUtil.graphics, x, boxTop, boxWidth, 20);
            }
        }
    }

    private static void updateLevelMusic()
    {
        // Track 2 starts only when no mode, transition or screen is active, the chapter phase is
        // on, and channel 0 is idle.
        if (isFlashSequenceActive()) { return; }

        if ((currentScript != null) || (currentBubble != null)) { return; }

        if (isCorridorChapter(chapter))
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

    public static void playSound(int soundId)
    {
        // Sound 31 is never played, and nothing plays unless soundEffectsOn is set.
        if (soundId == 31) { return; }

        if (soundEffectsOn)
        {
            try
            {
                if (Sprite.isPlaying(0))
                {
                    // A playing sound is replaced when its soundPriorities value is greater than
                    // the new sound's, or when playbackStopped is set. Sound ids index
                    // soundPriorities, so they must stay within its rows.
                    int playingSound = Sprite.currentSound(0);
                    // Only interrupt a sound of higher priority when a stop was requested.
                    if (soundPriorities[playingSound][0] > soundPriorities[soundId][0] || playbackStopped)
                    {
                        Sprite.stop(0);
                        lastSoundId = soundId;
                        playbackStopped = false;
                        Sprite.play(0, soundId, 1, 100, soundPriorities[soundId][0]);
                    }
                }
                else
                {
                    Sprite.stop(0);
                    lastSoundId = soundId;
                    playbackStopped = false;
                    Sprite.play(0, soundId, 1, 100, soundPriorities[soundId][0]);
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
            if (Sprite.isPlaying(0) && (lastSoundId >= 0) && (lastSoundId <= 18) && (index != 15))
            {
                return;
            }
        }
        catch (Exception e)
        {
            // Treated as not playing.
        }

        if (musicOn)
        {
            Sprite.stop(0);
            lastSoundId = index;
            playbackStopped = false;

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

            // While paused, nothing is started, but lastSoundId is already updated.
            if (!GraphicsUtil.isPaused)
            {
                Sprite.play(0, index, 1, 100, 0);
                Sprite.flush();
            }
        }
    }

    public static void stopPlayback()
    {
        // playbackStopped makes the next playSound call replace whatever is playing.
        playbackStopped = true;
        Sprite.release(0);
        Sprite.flush();
    }

    private static void requestStop()
    {
        if (musicOn || flagThree) { stopPlayback(); }
        // playbackStopped is set even when neither sound flag is on.
        playbackStopped = true;
    }

    private static void loadSprite(int index) {
        // A slot is built only while it is empty and flagged in needsLoad. Later calls do nothing
        // until the slot is set back to null. This method never clears needsLoad.
        if (spriteSets[index] == null && needsLoad[index]) {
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
                        spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                        spriteSets[index].setActive(true);
                        return;
                    }
                    if (index == 26) {
                        spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                        spriteSets[index].setActive(true);
                        return;
                    }
                    if (index == 50) {
                        spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                        spriteSets[index].setActive(true);
                        return;
                    }
                    if (index == 43) {
                        spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                        spriteSets[index].setActive(true);
                        return;
                    }
                    if (index == 30) {
                        spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                        spriteSets[index].setActive(true);
                        return;
                    }
                    if (index == 32) {
                        spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                        spriteSets[index].setActive(true);
                        return;
                    }
                    if (index == 35) {
                        spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                        spriteSets[index].setActive(true);
                        return;
                    }
                    // Indices 33 and 31 skip the recolour path and get the same plain load at the
                    // end of this case.
                    if (index != 33 && index != 31) {
                        spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                        int frameCount = spriteSets[index].frameCount;
                        // pure black pixels become translucent black
                        for (int frame = 0; frame < frameCount; ++frame) {
                            for (int pixel = 0; pixel < spriteSets[index].frames[0][frame].length; ++pixel) {
                                // The mask ignores alpha, so any pixel whose colour is black
                                // matches. Integer.MIN_VALUE is 0x80000000, which is black at
                                // alpha 0x80.
                                if ((spriteSets[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                    spriteSets[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                                }
                            }
                        }

                        if (index == 13) {
                            // Table rows are five ints: four setClip arguments, then the chapter
                            // they apply to, with -1 meaning every chapter. Every matching row is
                            // applied in order. The table length must be a multiple of five, or
                            // the last row reads past the end.
                            for (int i = 0; i < sprite13Palettes.length; i += 5) {
                                if (sprite13Palettes[i + 4] == -1 || chapter == sprite13Palettes[i + 4]) {
                                    spriteSets[index].prepareImages(sprite13Palettes[i], sprite13Palettes[i + 1], sprite13Palettes[i + 2], sprite13Palettes[i + 3]);
                                }
                            }

                            // Activation depends only on the flag for the current chapter, so
                            // chapter must be a valid index into sprite13Stages.
                            for (int i = 0; i < sprite13Stages.length; ++i) {
                                if (sprite13Stages[chapter]) {
                                    spriteSets[index].setActive(true);
                                }
                            }
                        }

                        if (index == 25) {
                            for (int i = 0; i < sprite25Palettes.length; i += 5) {
                                if (sprite25Palettes[i + 4] == -1 || chapter == sprite25Palettes[i + 4]) {
                                    spriteSets[index].prepareImages(sprite25Palettes[i], sprite25Palettes[i + 1], sprite25Palettes[i + 2], sprite25Palettes[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite25Stages.length; ++i) {
                                if (sprite25Stages[chapter]) {
                                    spriteSets[index].setActive(true);
                                }
                            }
                        }

                        if (index == 18) {
                            for (int i = 0; i < sprite18Palettes.length; i += 5) {
                                if (sprite18Palettes[i + 4] == -1 || chapter == sprite18Palettes[i + 4]) {
                                    spriteSets[index].prepareImages(sprite18Palettes[i], sprite18Palettes[i + 1], sprite18Palettes[i + 2], sprite18Palettes[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite18Stages.length; ++i) {
                                if (sprite18Stages[chapter]) {
                                    spriteSets[index].setActive(true);
                                }
                            }
                        }

                        if (index == 20) {
                            for (int i = 0; i < sprite20Palettes.length; i += 5) {
                                if (sprite20Palettes[i + 4] == -1 || chapter == sprite20Palettes[i + 4]) {
                                    spriteSets[index].prepareImages(sprite20Palettes[i], sprite20Palettes[i + 1], sprite20Palettes[i + 2], sprite20Palettes[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite20Stages.length; ++i) {
                                if (sprite20Stages[chapter]) {
                                    spriteSets[index].setActive(true);
                                }
                            }
                        }

                        if (index == 7) {
                            for (int i = 0; i < sprite7Palettes.length; i += 5) {
                                if (sprite7Palettes[i + 4] == -1 || chapter == sprite7Palettes[i + 4]) {
                                    spriteSets[index].prepareImages(sprite7Palettes[i], sprite7Palettes[i + 1], sprite7Palettes[i + 2], sprite7Palettes[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite7Stages.length; ++i) {
                                if (sprite7Stages[chapter]) {
                                    spriteSets[index].setActive(true);
                                }
                            }
                        }

                        if (index == 58) {
                            for (int i = 0; i < sprite58Palettes.length; i += 5) {
                                if (sprite58Palettes[i + 4] == -1 || chapter == sprite58Palettes[i + 4]) {
                                    spriteSets[index].prepareImages(sprite58Palettes[i], sprite58Palettes[i + 1], sprite58Palettes[i + 2], sprite58Palettes[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite58Stages.length; ++i) {
                                if (sprite58Stages[chapter]) {
                                    spriteSets[index].setActive(true);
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
                                    spriteSets[index].prepareImages(0, 0, -1, -1);
                                    spriteSets[index].setActive(true);
                                    return;
                                }
                                if (index == 5) {
                                    for (int i = 0; i < sprite5Palettes.length; i += 5) {
                                        if (sprite5Palettes[i + 4] == -1 || chapter == sprite5Palettes[i + 4]) {
                                            spriteSets[index].prepareImages(sprite5Palettes[i], sprite5Palettes[i + 1], sprite5Palettes[i + 2], sprite5Palettes[i + 3]);
                                        }
                                    }

                                    for (int i = 0; i < sprite5Stages.length; ++i) {
                                        if (sprite5Stages[chapter]) {
                                            spriteSets[index].setActive(true);
                                        }
                                    }
                                }
                                return;

                            case 6:
                                spriteSets[index].setTiming(0, 11, -1);
                                return;

                            case 7: {
                                // The frame count is read before reset() and reused for both
                                // setOffsets calls.
                                int count = spriteSets[index].frameCount;
                                spriteSets[index].reset();
                                spriteSets[index].setOffsets(0, 0, 0, count);
                                spriteSets[index].setFrames(count, 1);
                                spriteSets[index].setOffsets(0, count, 0, 1);
                                spriteSets[index].finish(true);
                                spriteSets[index].setRange(0, -1);
                                spriteSets[index].cache = null;
                                return;
                            }

                            case 13:
                            case 18:
                            case 25:
                                return;

                            case 26:
                                if (chapter == 8) {
                                    spriteSets[index].prepareImages(0, 0, -1, -1);
                                    spriteSets[index].setActive(true);
                                    return;
                                }
                                break;

                            case 28:
                                spriteSets[index].prepareImages(0, 0, -1, -1);
                                spriteSets[index].setActive(true);
                                return;

                            case 43:
                                if (inAutoScrollChapter()) {
                                    spriteSets[index].prepareImages(0, 0, -1, -1);
                                    spriteSets[index].setActive(true);
                                    return;
                                }
                                spriteSets[index].finish(true);
                                spriteSets[index].setRange(0, -1);
                                spriteSets[index].cache = null;
                                return;

                            case 48: {
                                int count = spriteSets[index].frameCount;
                                spriteSets[index].reset();
                                spriteSets[index].setOffsets(0, 0, 0, count);
                                spriteSets[index].setFrames(count, 1);
                                spriteSets[index].setOffsets(0, count, 0, 0);
                                spriteSets[index].prepareImages(0, 0, -1, -1);
                                spriteSets[index].setActive(true);
                                return;
                            }

                            case 49:
                                if (index == 53) {
                                    spriteSets[index].prepareImages(0, 0, -1, -1);
                                    spriteSets[index].setActive(true);
                                    return;
                                }

                                if (index == 49) {
                                    spriteSets[index].prepareImages(0, 0, -1, -1);
                                    spriteSets[index].setActive(true);
                                    return;
                                }

                                spriteSets[index].setFrames(0, 1);
                                spriteSets[index].prepareImages(0, 0, -1, -1);
                                spriteSets[index].setActive(true);
                                return;

                            default:
                                spriteSets[index].finish(true);
                                spriteSets[index].setRange(0, -1);
                                spriteSets[index].cache = null;
                                return;
                        }

                        if (index == 55) {
                            // Only index 55 gets this fixed clip before the reset and finish
                            // sequence.
                            spriteSets[index].prepareImages(0, 62, 62, -1);
                        }

                        if (index == 12) {
                            for (int i = 0; i < sprite12Palettes.length; i += 5) {
                                if (sprite12Palettes[i + 4] == -1 || chapter == sprite12Palettes[i + 4]) {
                                    spriteSets[index].prepareImages(sprite12Palettes[i], sprite12Palettes[i + 1], sprite12Palettes[i + 2], sprite12Palettes[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite12Stages.length; ++i) {
                                if (sprite12Stages[chapter]) {
                                    spriteSets[index].setActive(true);
                                }
                            }

                            // This break leaves the outer switch, so index 12 skips the reset and
                            // finish sequence below and goes straight to the final return.
                            break;
                        }

                        spriteSets[index].reset();
                        spriteSets[index].finish(true);
                        spriteSets[index].setRange(0, -1);
                        spriteSets[index].cache = null;
                        return;
                    }
                    spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                    spriteSets[index].setActive(true);
                    return;

                case 4: {
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    int frameCount = spriteSets[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < spriteSets[index].frames[0][frame].length; ++pixel) {
                            if ((spriteSets[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                spriteSets[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                            }
                        }
                    }

                    // This uses the same five-int row layout as the other clip tables, with -1 in
                    // the last slot for every chapter.
                    for (int i = 0; i < sprite4Palettes.length; i += 5) {
                        if (sprite4Palettes[i + 4] == -1 || chapter == sprite4Palettes[i + 4]) {
                            spriteSets[index].prepareImages(sprite4Palettes[i], sprite4Palettes[i + 1], sprite4Palettes[i + 2], sprite4Palettes[i + 3]);
                        }
                    }

                    for (int i = 0; i < sprite4Stages.length; ++i) {
                        if (sprite4Stages[chapter]) {
                            spriteSets[index].setActive(true);
                        }
                    }
                    break;
                }

                case 8:
                case 61: {
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    int frameCount = spriteSets[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < spriteSets[index].frames[0][frame].length; pixel++) {
                            if ((spriteSets[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                // -872415232 is 0xCC000000, which is black at alpha 0xCC. That is
                                // more opaque than the 0x80 used for the other sprites.
                                spriteSets[index].frames[0][frame][pixel] = -872415232;
                            }
                        }
                    }

                    spriteSets[index].finish(true);
                    spriteSets[index].setRange(0, -1);
                    spriteSets[index].cache = null;
                    return;
                }

                case 19:
                case 27:
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    // Only the first frame of the first set is recoloured here.
                    for (int step = 0; step < spriteSets[index].frames[0][0].length; ++step) {
                        if ((spriteSets[index].frames[0][0][step] & 0xFFFFFF) == 0) {
                            spriteSets[index].frames[0][0][step] = Integer.MIN_VALUE;
                        }
                    }

                    // In a phase-active chapter the sprite is hidden, but it is still clipped and
                    // activated.
                    if (isCorridorChapter(chapter)) {
                        spriteSets[index].setHidden(true);
                    }
                    spriteSets[index].prepareImages(0, 0, -1, -1);
                    spriteSets[index].setActive(true);
                    return;

                case 22:
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    spriteSets[index].setBounds(0, 0, 9, -1);
                    spriteSets[index].setTiming(0, 18, -1);
                    spriteSets[index].setTiming(0, 8, -1);
                    spriteSets[index].finish(true);
                    spriteSets[index].setRange(0, -1);
                    spriteSets[index].cache = null;
                    return;

                case 36:
                case 37:
                    spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                    spriteSets[index].setActive(true);
                    return;

                case 38:
                case 42:
                    // State two selects variant 2 with mode 1; otherwise variant 1 is loaded with
                    // no mode set.
                    if (isChapterTwo()) {
                        spriteSets[index] = loadSpriteFull(index, 2, true, true, true);
                        spriteSets[index].setMode(1);
                        return;
                    }
                    spriteSets[index] = loadSpriteFull(index, 1, true, true, true);
                    return;

                case 40: {
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    // Both image tables are replaced, 31 rows each, every time this sprite is
                    // built.
                    Entity.startImages = new Image[31][];
                    Entity.endImages = new Image[31][];
                    // This is the source frame for the end images: 0 by default, 23 in chapter 2
                    // and 74 in chapter 7. The start images always use 33.
                    int endFrame = 0;
                    if (chapter == 2) {
                        endFrame = 23;
                    }

                    if (chapter == 7) {
                        endFrame = 74;
                    }

                    // These image extractions run before the black-to-translucent pass further
                    // down. Moving that pass above them would hand loadImages the altered pixels.
                    for (int row = 0; row < 29; ++row) {
                        // Precedence makes this row * transformFlags / 4 before adding 10; with
                        // transformFlags 20, row 3 sits at 10 + 60 / 4 = 25. Rows 29 and 30 are set
                        // below at the fixed heights 80 and 90.
                        Entity.startImages[row] = Entity.loadImages(spriteSets[40], 33, 10 + row * 7 / 4);
                        Entity.endImages[row] = Entity.loadImages(spriteSets[40], endFrame, 10 + row * 7 / 4);
                    }

                    Entity.startImages[29] = Entity.loadImages(spriteSets[40], 33, 80);
                    Entity.endImages[29] = Entity.loadImages(spriteSets[40], endFrame, 80);
                    Entity.startImages[30] = Entity.loadImages(spriteSets[40], 33, 90);
                    Entity.endImages[30] = Entity.loadImages(spriteSets[40], endFrame, 90);
                    Entity.backdrop = Entity.loadBackdrop(spriteSets[40], 54, 16);
                    int frameCount = spriteSets[index].frameCount;
                    spriteSets[index].setHidden(true);

                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < spriteSets[index].frames[0][frame].length; ++pixel) {
                            if ((spriteSets[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                spriteSets[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                            }
                        }
                        spriteSets[index].prepareImages(frame, 0, -1, -1);
                    }

                    spriteSets[index].setActive(true);
                    return;
                }

                case 41:
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    spriteSets[index].prepareImages(0, 0, -1, -1);
                    spriteSets[index].setActive(true);
                    return;

                case 44:
                case 46:
                case 47:
                    spriteSets[index] = loadSpriteFull(index, 1, true, true, true);
                    // Each of 44, 46 and 47 replaces Entity.icons, so the one loaded last
                    // wins.
                    Entity.icons = Entity.loadImages(spriteSets[index], 28);
                    return;

                case 45: {
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    int frameTotal = spriteSets[index].frameCount;
                    spriteSets[index].reset();
                    spriteSets[index].setOffsets(0, 0, 0, frameTotal);
                    spriteSets[index].setFrames(frameTotal, 1);
                    spriteSets[index].setOffsets(0, frameTotal, 0, 1);
                    spriteSets[index].setTiming(0, 0, -1);
                    spriteSets[index].finish(true);
                    spriteSets[index].setRange(0, -1);
                    spriteSets[index].cache = null;
                    return;
                }

                case 53:
                    spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                    spriteSets[index].setActive(true);
                    return;

                case 56: {
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    int frameCount = spriteSets[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < spriteSets[index].frames[0][frame].length; pixel++) {
                            if ((spriteSets[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                // -1157627904 is 0xBB000000, which is black at alpha 0xBB.
                                spriteSets[index].frames[0][frame][pixel] = -1157627904;
                            }
                        }
                    }

                    spriteSets[index].finish(true);
                    spriteSets[index].setRange(0, -1);
                    spriteSets[index].cache = null;
                    return;
                }

                case 59:
                    spriteSets[index] = loadSpriteSimple(index, 1, false, false);
                    spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                    spriteSets[index].setFrames(0, 1);
                    spriteSets[index].prepareImages(0, 0, -1, -1);
                    spriteSets[index].finish(true);
                    spriteSets[index].setRange(0, -1);
                    spriteSets[index].cache = null;
                    return;

                default:
                    spriteSets[index] = loadSpriteSimple(index, 1, true, true);
                    // For these indices the loaded sprite is released at once and the slot left
                    // null. Because needsLoad stays set, the next call builds it again.
                    if (index != 10 && index != 6 && index != 23) {
                        break;
                    }
                    spriteSets[index].release();
                    spriteSets[index] = null;
                    break;
            }
            return;
        }
    }

    // Bits 0x5 request a load, bits 0xA request an unload of the resource
    private static boolean syncSound(int soundId) {
        // Returns true when the flag is zero or the resource is already in the requested state.
        // Returns false right after a load attempt and true after an unload attempt. A flag with
        // none of bits 0 to 3 set also returns false. The unload branch leaves the flag as it is.
        boolean result = false;
        if (soundLoadFlags[soundId] == 0) {
            return true;
        }
        if ((soundLoadFlags[soundId] & 5) != 0) {
            if (Sprite.isLoaded(soundId)) {
                return true;
            }
            try {
                Sprite.load("/3", soundId, false, 1);
                // The compound assignment narrows back to byte and clears only bit 0. A request of
                // 5 becomes 4, which still matches the load mask, so later calls report true once
                // the sprite is loaded. If load throws, bit 0 stays set and the next call tries
                // again.
                soundLoadFlags[soundId] &= 0xFFFFFFFE;
            } catch (Exception e) {
            }
            result = false;
        } else if ((soundLoadFlags[soundId] & 0xA) != 0) {
            if (!Sprite.isLoaded(soundId)) {
                return true;
            }
            try {
                Sprite.unload(soundId);
            } catch (Exception e) {
            }
            result = true;
        }
        return result;
    }

    private static void requestSoundLoad(int soundId, int n2) {
        if (Sprite.isLoaded(soundId)) {
            return;
        }
        // This overwrites any bits already stored with the plain load request 1. A resource that
        // is already loaded is left untouched.
        soundLoadFlags[soundId] = 1;
    }

    public static void setMenuItems(int cursorSlot, int[] sequence, int visibleRows) {
        // itemValues shares the caller's array, while menuEntries receives a copy of the values.
        // menuEntries must be at least sequence.length long.
        itemValues = sequence;
        menuEntryCount = sequence.length;
        for (int idx = 0; idx < menuEntryCount; ++idx) {
            menuEntries[idx] = sequence[idx];
        }
        
        visibleCount = visibleRows;
        firstVisible = 0;
        // A negative cursorSlot puts the cursor on the first entry. Otherwise the saved position
        // comes from savedCursors[cursorSlot].
        cursor = cursorSlot < 0 ? 0 : savedCursors[cursorSlot];

        // A cursor at or past menuEntryCount would point past the last entry, so it resets to 0.
        if (cursor >= menuEntryCount) {
            cursor = 0;
        }

        // This scrolls so the cursor lands on the last visible row. With visibleRows 5 and cursor
        // 7, firstVisible is 7 - 4 = 3.
        if (cursor > visibleCount - 1) {
            firstVisible = cursor - (visibleCount - 1);
        }
    }

    public static boolean isItemDisabled(int itemId) {
        for (int idx = 0; idx < menuEntryCount; ++idx) {
            // The low 28 bits hold the id and the sign bit marks the entry. Bits 28 to 30 are
            // ignored, so 0x80000005 matches itemId 5.
            if ((menuEntries[idx] & 0xFFFFFFF) == itemId && (menuEntries[idx] & Integer.MIN_VALUE) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAtCursor(int itemId) {
        for (int idx = 0; idx < menuEntryCount; ++idx) {
            // This is true only when the matching entry sits exactly at the cursor. The same id
            // elsewhere does not count.
            if ((menuEntries[idx] & 0xFFFFFFF) == itemId && idx == cursor) {
                return true;
            }
        }
        return false;
    }
}
