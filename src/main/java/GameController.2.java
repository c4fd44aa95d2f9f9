import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as numbered states held in gameMode; handleState sends each message to the current
 * state.
 */
public final class GameController extends GraphicsUtil {
    public static int stage;
    public static int gameMode;
    private static boolean paused;
    private static boolean initPending;
    private static int elapsedTicks;
    private static boolean isFading = false;
    /**
     * Chooses the loading screen's bar count and look. The exit from the loading screen sets it to
     * 3.
     */
    private static int actionMode;
    /**
     * The state to enter when the loading screen finishes, or -1 when there is none.
     */
    private static int actionTimer;
    /**
     * The loading step count in state 1 and the progress count in state 3. Both states reset it to
     * 0 on entry.
     */
    private static int energyCap;
    private static int coinCap;
    private static boolean transitionPending;
    private static boolean loadComplete;
    private static byte[] buffer;
    private static int[] counters;
    private static int[] itemFlags;
    private static boolean isSoundEnabled;
    private static boolean endingFlag;
    public static boolean menuActive;
    private static boolean fadeActive;
    private static int lastKey;
    private static int confirmY;
    private static boolean finished;
    private static int[] itemFlags2;
    private static boolean chestOpened;
    static Popup currentScreen;
    static byte[][] frameData;
    public static boolean flagH;
    public static boolean gameOver;
    private static boolean flagD2;
    public static boolean isReady;
    private static boolean flagE2;
    private static boolean flagThree;
    private static int lastAngle;
    private static boolean flagG;
    static Button player;
    static int chapter;
    static Sprite assets;
    public static GameCanvas[] enemies;
    private static GameCanvas[] bullets;
    static boolean hasBoss;
    static boolean gameOver2;
    private static long startTime;
    /**
     * Milliseconds left out of playTime, summed over each return to state 10.
     */
    private static long endTime;
    /**
     * When state 10 was left or got message 4, or 0 when no time is recorded.
     */
    private static long frameTicks;
    public static Level currentTransition;
    public static boolean inCombat;
    public static boolean isMenuOpen;
    public static int distanceLeft;
    private static boolean barsShown;
    /**
     * Ranges from 0 to 36 in steps of 4.
     */
    private static int fadeLevel;
    private static int[] counters2;
    public static int anim;
    private static int flashTimer;
    private static int flashAlpha;
    private static int flashCount;
    /**
     * The step in the transition frame sequence painted by state 10. It is negative when no
     * sequence runs.
     */
    public static int currentMode;
    public static Sprite currentSave;
    static int activeCommand;
    static int activeParam;
    public static int chain;
    public static int hitCount;
    public static int focusX;
    public static TextRenderer hudSprites;
    private static TextRenderer buttonImage;
    public static Sprite hudCanvas;
    public static Sprite menuCanvas;
    public static int difficulty;
    private static int cameraY3;
    public static int buttonMode;
    private static int[] cache;
    public static boolean[] eventFlags;
    private static int[] valueTable;
    private static boolean isDirty;
    public static int dx;
    private static boolean drawing;
    public static TextRenderer[] sprites;
    private static int introTimer;
    private static int frameDelay;
    public static boolean needsRedraw2;
    private static int cachedKey;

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
                        sprites = new TextRenderer[64];
                        loadFlagTable((byte[]) null);
                        buffer = new byte[48];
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
                        GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, Config.width, Config.height);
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
                        sprites[9] = loadSpriteSimple(9, 1, true, true);
                        hudSprites = new TextRenderer();
                        hudSprites = loadSpriteSimple(62, 1, true, true);
                        hudCanvas = new Sprite(hudSprites, 0, 0);
                        hudCanvas.setSpriteSet(hudSprites);
                        menuCanvas = new Sprite(hudSprites, 0, 0);
                        menuCanvas.setSpriteSet(hudSprites);
                        buttonImage = new TextRenderer();
                        buttonImage = loadSpriteSimple(63, 1, true, true);
                        energyCap = 0;
                        needsRedraw2 = true;

                    }
                    if (aint == 1) {
                        // energyCap counts loading steps here. Steps 1 and 2, and every step after
                        // 7, fall to the default, which asks for a repaint on each update once
                        // elapsedTicks passes 3000.
                        ++energyCap;
                        // one loading step per update
                        switch (energyCap) {
                            case 3: // '\003'
                                if (dx == 15 || dx == 16) {
                                    sprites[0] = loadSpriteSimple(1, 1, false, false);
                                } else {
                                    sprites[0] = loadSpriteSimple(0, 1, false, false);
                                    sprites[0].setColorRange(5, 1, 1, -1);
                                    sprites[0].setColorRange(5, 39, 40, -1);
                                    sprites[0].setColorRange(5, 51, 51, -1);
                                    sprites[0].setColorRange(5, 60, 60, -1);
                                }
                                break;

                            case 4: // '\004'
                                if (dx == 15 || dx == 16) {
                                    // With dx 15 or 16, slot 1 holds the same object as slot 0.
                                    // Anything set on one, such as the palette at step 6, applies
                                    // to both.
                                    sprites[1] = sprites[0];
                                } else {
                                    sprites[1] = loadSpriteSimple(1, 1, false, false);
                                    sprites[1].setColorRange(5, 43, 50, -1);
                                    sprites[1].setColorRange(5, 5, 5, -1);
                                    sprites[1].setColorRange(5, 68, 68, -1);
                                    sprites[1].setColorRange(5, 73, 73, -1);
                                }
                                sprites[2] = loadSpriteSimple(2, 1, false, false);
                                sprites[2].setColorRange(0, 1, 10, -1);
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
                                    GraphicsUtil.bufferGraphics = (GraphicsUtil.bufferImage = Image.createImage(GraphicsUtil.bufferWidth, GraphicsUtil.bufferHeight))
                                            .getGraphics();
                                }
                                GraphicsUtil.renderState = 0;
                                GraphicsUtil.bufferReady = true;
                                break;

                            case 6: // '\006'
                                GraphicsUtil.openPack("/2");
                                short aword0[] = (short[]) GraphicsUtil.loadResource(0);
                                GraphicsUtil.closePack();
                                // Slots 0, 1 and 2 must be filled by steps 3 and 4 before this
                                // palette is applied, so the step order is fixed.
                                sprites[1].setPalette(aword0);
                                sprites[0].setPalette(aword0);
                                sprites[2].setPalette(aword0);
                                break;

                            case 7: // '\007'
                                GraphicsUtil.openPack("/4");
                                sprites[60] = loadSpriteSimple(60, 1, true, true);
                                sprites[3] = loadSpriteSimple(3, 1, true, true);
                                GraphicsUtil.closePack();
                                break;

                            default:
                                if (elapsedTicks > 3000) {
                                    needsRedraw2 = true;
                                }
                                break;
                        }
                        // Moves to the loading screen only after all seven steps have run and more
                        // than 7000 ticks have passed. actionMode 0 makes that screen use slot 3,
                        // which was loaded at step 7.
                        if (energyCap > 7 && elapsedTicks > 7000) {
                            actionMode = 0;
                            setMode(3);
                        }
                    }
                    // Painting happens only when a redraw was asked for or the display was hidden.
                    // Otherwise the last frame stays on screen.
                    if (aint == 2 && (needsRedraw2 || GraphicsUtil.wasHidden)) {
                        // Slot 60 is drawn only once energyCap is past 7, that is, after step 7
                        // has loaded it.
                        if (energyCap > 7 && elapsedTicks > 3000) {
                            GraphicsUtil.graphics.setColor(-1);
                            GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
                            sprites[60].drawFrame(GraphicsUtil.graphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            // setColor uses only the low 24 bits, so 0xff000000 paints black here
                            // and -1 above paints white.
                            GraphicsUtil.graphics.setColor(0xff000000);
                            GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
                            // Centred: on a 320 by 240 screen this is 160, 120.
                            sprites[9].drawFrame(GraphicsUtil.graphics, 0, GraphicsUtil.screenWidth >> 1, GraphicsUtil.screenHeight >> 1, 0, 0, 0);
                        }
                        needsRedraw2 = false;
                    }
                    // Slots 9 and 60 are null after this, so nothing may draw them once the state
                    // is left.
                    if (aint == 3) {
                        GraphicsUtil.closePack();
                        energyCap = 0;
                        GameCanvas.targetGraphics = GraphicsUtil.graphics;
                        sprites[9].release();
                        sprites[9] = null;
                        sprites[60].release();
                        sprites[60] = null;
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
                        loadComplete = false;
                        transitionPending = true;
                        energyCap = 0;
                        // actionMode 0, 1 and 2 each have their own full-bar count. Any other
                        // value keeps coinCap from the previous loading screen.
                        switch (actionMode) {
                            case 0:
                                coinCap = 120;
                                break;

                            case 1:
                                coinCap = 78;
                                break;

                            case 2:
                                coinCap = 4;
                                break;
                        }
                        if (Sprite.isChannelActive(0)) {
                            stopPlayback();
                        }
                        // actionTimer holds the state to enter once loading finishes. The value 10
                        // also shows a chapter script in layer 2 and waits for a tap.
                        if (actionTimer == 10) {
                            if (sprites[3] != null) {
                                sprites[3].release();
                                sprites[3] = null;
                            }
                            GameCanvas.clearLayer(2);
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
                            GameCanvas.overlayMode = true;
                        } else if (actionMode == 0) {
                            // graphics points at the back buffer only between here and the restore
                            // below, so these draws land in bufferImage, which the paint blits
                            // while actionMode is 0. The 0x7F alpha darkens it by about half.
                            GraphicsUtil.graphics = GraphicsUtil.bufferGraphics;
                            sprites[3].drawModule(GraphicsUtil.graphics, 0, 0, 0, 0, 0, 0, 0);
                            GraphicsUtil.fillAlphaRect(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, 0x7F000000, 0x7F000000, 16);
                            GraphicsUtil.graphics = null;
                            GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                        }
                    }
                    if (aint == 3) {
                        GameCanvas.overlayMode = false;
                        GameCanvas.clearLayer(2);
                        if (Config.resetKeyOnExit) {
                            GraphicsUtil.pendingKey = -1;
                        }
                        // actionMode 3 matches no case on entry, so the next loading screen keeps
                        // the last coinCap and skips the back buffer image unless actionMode is
                        // set first.
                        actionMode = 3;
                    }
                    if (aint == 1) {
                        if (actionTimer == 10) {
                            // The tap is tested before runStep, so it needs loadComplete from an
                            // earlier update.
                            if (loadComplete && GraphicsUtil.isPointerPressed(0)) {
                                playMusic(33);
                                // Blocks the calling thread for 500 ms before the state change and
                                // save.
                                try {
                                    Thread.sleep(500L);
                                } catch (Exception _ex) {
                                }
                                setMode(actionTimer);
                                actionTimer = -1;
                                flagH = false;
                                GameData.save(true);
                            }
                            GameCanvas.updateLayer(2);
                        }
                        runStep();
                        if (transitionPending && loadComplete) {
                            // For actionTimer 10 the change of state waits for the tap above, and
                            // here only transitionPending is cleared.
                            if (actionTimer != 10) {
                                setMode(actionTimer);
                                actionTimer = -1;
                            }
                            transitionPending = false;
                        }
                    }
                    if (aint == 2) {
                        GraphicsUtil.graphics.setColor(0x000000);
                        // The screen is not cleared when actionTimer is 10, so the script layer
                        // drawn earlier stays visible.
                        if (actionTimer != 10) {
                            GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, 320, 240);
                        }
                        // Bar width in pixels, capped at 300: with coinCap 120 and energyCap 60 it
                        // is 150. coinCap must be nonzero here.
                        int i = (300 * energyCap) / coinCap;
                        if (i > 300) {
                            i = 300;
                        }
                        // This condition is isDirty != loadComplete. Entering sets isDirty true
                        // and loadComplete false, so the first paint draws layer 2 and clears
                        // isDirty. Later paints skip it while loading, then draw it on every paint
                        // once loadComplete is true.
                        if (sprites[0] != null
                                && actionTimer == 10
                                && ((isDirty && !loadComplete) || (!isDirty && loadComplete))) {
                            isDirty = false;
                            GameCanvas.drawLayer(2);
                        }
                        if (actionMode == 0) {
                            GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
                        }
                        if (actionTimer != -1) {
                            if (!loadComplete) {
                                // progress bar
                                sprites[24].drawModule(GraphicsUtil.graphics, 0, 0, 160, 223, 0, 0, 0);
                                // The fill module is clipped to i pixels from x 3, so at i = 300
                                // it reaches x 303. The full clip is restored before the frame
                                // module is drawn.
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 3, 203, i, 40, true);
                                sprites[24].drawModule(GraphicsUtil.graphics, 2, 0, 160, 223, 0, 0, 0);
                                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, 320, 240, true);
                                sprites[24].drawModule(GraphicsUtil.graphics, 1, 0, 160, 223, 1, 0, 0);
                            }
                            if (sprites[0] != null) {
                                // Texts are drawn only when touch is enabled and pointer 0 holds a
                                // non-negative value.
                                boolean flag = (Config.touchEnabled
                                        && GraphicsUtil.pointerData != null
                                        && Config.pointerCount > 0 && GraphicsUtil.pointerData[0] >= 0);
                                if (flag) {
                                    if (actionTimer == 10) {
                                        // The text id is 238 + chapter, so chapter 2 reads text
                                        // 240.
                                        sprites[0].drawString(
                                                GraphicsUtil.graphics,
                                                GraphicsUtil.getText(238 + chapter),
                                                12,
                                                79,
                                                6);
                                        sprites[0].setFontStyle(1);
                                        if (loadComplete) {
                                            // blinking prompt
                                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                                sprites[1].setFontStyle(1);
                                                String s = GraphicsUtil
                                                        .getText(38);
                                                short aword1[] = sprites[1].wrapText(s,
                                                        160, false);
                                                sprites[1].drawWrapped(GraphicsUtil.graphics, s,
                                                        aword1, 236, 193, 0, 100,
                                                        17, -1, false);
                                            }
                                        }
                                    }
                                    sprites[0].setFontStyle(1);
                                    if (!loadComplete) {
                                        sprites[0].drawString(GraphicsUtil.graphics,
                                                GraphicsUtil.getText(36), 160, 222, 3);
                                    }
                                    sprites[0].setFontStyle(0);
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
                        if (isKeyPressed(16416) || GraphicsUtil.isPointerPressed(0)) {
                            setMode(5);
                        }
                        // frameDelay wraps once it passes 2 * fps. With fps 15, a cycle is 31
                        // updates.
                        if (++frameDelay > (Config.fps << 1)) {
                            frameDelay = 0;
                        }
                        GameCanvas.updateLayer(1);
                        needsRedraw2 = true;
                    }
                    if (aint == 2) {
                        GameCanvas.drawLayer(1);
                    }
                    if (aint == 3) {
                        GameCanvas.clearLayer(1);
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
                    runStartPhase(aint);
                    break;
                case 6:
                    runMainPhase(aint);
                    break;
                case 7:
                    runScreenPhase(aint);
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
                        actionMode = 3;
                    }
                    if (aint == 1) {
                        // playTime is the time since startTime minus all the stretches summed in
                        // endTime.
                        GameData.playTime = (int) ((System.currentTimeMillis() - startTime) - endTime);
                        if (GameCanvas.freezeTimer > 0) {
                            if (--GameCanvas.freezeTimer == 0) {
                                GameCanvas.unfreeze();
                            }
                        }
                        if (eventFlags[9] && isKeyPressed(65536) && currentTransition == null) {
                            GameCanvas.startEffect(30, 0, 0, 2, 2, 2, 2, -1, 1, 1000);
                        }
                        // The body runs once. Each break skips the remaining update steps inside
                        // it, while the check after the loop still runs.
                        do {
                            // Checks run in priority order: the ending flags first, then
                            // eventFlags[8], then the menu camera case.
                            if (eventFlags[7] || gameOver2) {
                                setMode(16);
                                break;
                            }
                            if (eventFlags[8]) {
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
                                if ((isKeyPressed(65536) || canContinue())
                                        && currentTransition != null
                                        && (currentTransition.skipAllowed || currentScreen.timer > 0)
                                        && currentTransition.skipReady) {
                                    if (isKeyPressed(65536)) {
                                        playMusic(33);
                                    }
                                    currentTransition.skip();
                                    Level.skipping = true;
                                    currentScreen.close();
                                    currentScreen = null;
                                }
                                if (currentScreen != null && !currentScreen.active) {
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
                            GameCanvas.sortEntities();
                            GameCanvas.updateLayer(0);
                            // hasBoss runs the camera, sort and layer update a second time in the
                            // same update. It is consumed once.
                            if (hasBoss) {
                                hasBoss = false;
                                updateCamera();
                                GameCanvas.sortEntities();
                                GameCanvas.updateLayer(0);
                            }
                            break;
                        } while (true);
                        // This also fires when wasHidden is set while drawing is false. Setting
                        // drawing true below keeps it from firing again until message 4 clears
                        // drawing.
                        if (!hasActiveMode()
                                && (isKeyPressed(32768)
                                || (!hasActiveMode() && isTapped(270, 5, 50,
                                50)) || (GraphicsUtil.wasHidden && !drawing))) {
                            if (Sprite.isChannelBusy(0)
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
                        GameCanvas.drawBackground();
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
                                    GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, 320, 240);
                                    flag1 = true;
                                    break;
                                case 2:
                                    currentMode++;
                                    GraphicsUtil.graphics.setColor(0xffffff);
                                    GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, 320, 240);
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
                                    assets = new Sprite(sprites[37], 160, 120);
                                    assets.setAnimation(isStateTwo() ? 1 : 0, -1);
                                }
                                assets.draw();
                                assets.update(GraphicsUtil.frameTime);
                                // Created on the first paint of the phase as six pairs, 0x1900 to
                                // either side of focusX << 8. Pair k starts at chain + k * 4608,
                                // so pair 5 starts at chain + 23040.
                                if (enemies == null) {
                                    enemies = new GameCanvas[12];
                                    for (int l = 0; l < enemies.length; l += 2) {
                                        enemies[l] = GameCanvas.spawn(
                                                (focusX << 8) - 0x1900,
                                                0,
                                                42,
                                                -1,
                                                GraphicsUtil.random(2, 4),
                                                20,
                                                -1);
                                        enemies[l + 1] = GameCanvas.spawn(
                                                (focusX << 8) + 0x1900,
                                                0,
                                                42,
                                                -1,
                                                GraphicsUtil.random(0, 2),
                                                20,
                                                -1);
                                        enemies[l].kind = 30;
                                        enemies[l + 1].kind = 30;
                                        enemies[l].posY = (enemies[l + 1].posY = chain
                                                + (l / 2) * 4608);
                                        enemies[l].init();
                                        enemies[l + 1].init();
                                        GameCanvas.sortEntities();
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
                                    bullets = new GameCanvas[6];
                                    for (int l = 0; l < bullets.length; l += 2) {
                                        bullets[l] = GameCanvas.spawn(
                                                (focusX << 8) - 0x5a00,
                                                7680,
                                                39,
                                                -1,
                                                0,
                                                20,
                                                -1);
                                        bullets[l + 1] = GameCanvas.spawn(
                                                (focusX << 8) + 0x5a00,
                                                7680,
                                                39,
                                                -1,
                                                1,
                                                20,
                                                -1);
                                        bullets[l].kind = 31;
                                        bullets[l + 1].kind = 31;
                                        bullets[l].posY = (bullets[l + 1].posY = chain
                                                + (l / 2) * 7040 + 1280);
                                        bullets[l].init();
                                        bullets[l + 1].init();
                                        GameCanvas.sortEntities();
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
                            GameCanvas.drawLayer(0);
                            if (!gameOver2) {
                                // cameraY3 starts from 0 on each paint and is raised by the rules
                                // below. The last rule to assign it wins.
                                cameraY3 = 0;
                                if (player.heldItem == null) {
                                    cameraY3 = 0;
                                    difficulty = 0;
                                }
                                if (player.target != null) {
                                    if (player.target.kind == 24) {
                                        if (player.target.hasState(21)) {
                                            cameraY3 = 2;
                                        }
                                    }
                                }
                                if (player.state == 99 || player.state == 80
                                        || player.state == 81 || player.state == 96
                                        || player.state == 94
                                        || (player.state == 3 && !(player.actionId == 445
                                        || player.actionId == 446
                                        || player.actionId == 413
                                        || player.actionId == 120
                                        || player.actionId == 121
                                        || player.actionId == 57
                                        || player.actionId == 58 || player.actionId == 59))) {
                                    difficulty = 1;
                                } else if (difficulty != 2) {
                                    difficulty = 0;
                                }
                                if (player.heldItem == null) {
                                    difficulty = 0;
                                }
                                if (player.nearby != null) {
                                    if (player.nearby.actionId == 21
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
                                    if (player.actionId == 21) {
                                        GameCanvas.cachedSprite = null;
                                        sprites[10] = null;
                                    }
                                }
                                if (player.heldItem != null) {
                                    if (player.heldItem.kind == 14) {
                                        difficulty = 1;
                                    }
                                }
                                if (player.nearby != null
                                        && player.nearby.actionId == 26
                                        && player.state == 86) {
                                    difficulty = 1;
                                }
                                for (int j3 = 0; j3 < GameCanvas.activeEntities.length; j3++) {
                                    if (GameCanvas.activeEntities[j3] != null
                                            && GameCanvas.activeEntities[j3].spriteSet == sprites[7]) {
                                        if (player.target != null
                                                && player.target.kind == 12) {
                                            cameraY3 = 2;
                                        }
                                        if (player.isCarrying) {
                                            cameraY3 = 2;
                                        }
                                    }
                                }

                                if (!inCombat
                                        && GameCanvas.hero.state != 25
                                        ) {
                                    int d5 = getTouchDirection();
                                    int k1 = 1;
                                    if (isCurrentPhaseActive()) {
                                        for (int l3 = 0; l3 < GameCanvas.entityCount; l3++) {
                                            if (GameCanvas.entities[l3] != null
                                                    && GameCanvas.entities[l3].spriteSet == sprites[7]) {
                                                if (GameCanvas.entities[l3].actionId >= 108
                                                        && GameCanvas.entities[l3].actionId <= 117) {
                                                    k1 = 0;
                                                }
                                                if (GameCanvas.entities[l3].actionId == 21
                                                        || GameCanvas.entities[l3].actionId == 163) {
                                                    if (GameCanvas.entities[l3]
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
                                        GameCanvas target = player.target;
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
                                            if (difficulty == 1) {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 32,
                                                        270, 167, 0, 0, 0);
                                            } else {
                                                if (difficulty != 2) {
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
                                        } else if (difficulty == 1) {
                                            // hudCanvas also serves the button at 270, 112, so
                                            // when both animate it is updated twice in one paint.
                                            hudCanvas.setAnimation(0, -1);
                                            hudCanvas.x = 270;
                                            hudCanvas.y = 167;
                                            hudCanvas
                                                    .update(GraphicsUtil.frameTime);
                                            hudCanvas.draw();
                                        } else if (difficulty == 2) {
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
                                            if (cameraY3 == 1 || buttonMode == 1) {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 20,
                                                        270, 112, 0, 0, 0);
                                            } else {
                                                hudSprites.drawFrame(GraphicsUtil.graphics, 13,
                                                        270, 112, 0, 0, 0);
                                            }
                                        } else if ((cameraY3 == 1)
                                                || (buttonMode == 1)) {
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
                                        if (((GameData.level == 2 && GameData.score >= Button
                                                .requiredAmount(23, 1))
                                                || (GameData.level == 5 && GameData.score >= Button
                                                .requiredAmount(1, 1)) || (GameData.level == 8 && GameData.score >= Button
                                                .requiredAmount(36, 1))) || eventFlags[10]
                                                ) {
                                            if (GameData.level == 8) {
                                                if (isTouchHeld(215, 195, 45, 45)) {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            18, 215, 195, 0, 0, 0);
                                                } else {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            17, 215, 195, 0, 0, 0);
                                                }
                                            }
                                            if (GameData.level == 5) {
                                                if (isTouchHeld(215, 195, 45, 45)) {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            42, 215, 195, 0, 0, 0);
                                                } else {
                                                    hudSprites.drawFrame(GraphicsUtil.graphics,
                                                            41, 215, 195, 0, 0, 0);
                                                }
                                            }
                                            if (GameData.level == 2) {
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
                            GameCanvas.drawForeground();

                            GameCanvas.drawEffects();
                            // While the player's state is 61, bars, flashes and the red frame are
                            // skipped, and fadeLevel, flashTimer and flashCount stay where they
                            // were.
                            if (player == null || player.state != 61) {
                                if (barsShown) {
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
                                        GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, 0, Config.height - d12, Config.width,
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
                                        GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, Config.width, Config.height);
                                    }
                                    if (flashTimer % 4 == 1) {
                                        GraphicsUtil.graphics.setColor(0xffffff);
                                        GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, Config.width, Config.height);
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
                            GameCanvas.drawOverlay();
                            drawTransition(GraphicsUtil.graphics);
                            if (currentScreen != null) {
                                currentScreen.draw();
                            }
                        }
                        GameCanvas.endFrame();
                    }
                    if (aint == 4) {
                        drawing = false;
                        // frameTicks is set only while still 0, so whichever of message 4 or 3
                        // comes first records the time, and a later one does not move it.
                        if (frameTicks == 0L) {
                            frameTicks = System.currentTimeMillis();
                        }
                    }
                    if (aint == 5) {
                        drawing = true;
                    }
                    if ((aint == 3 && frameTicks == 0L)) {
                        frameTicks = System.currentTimeMillis();
                    }
                    break;
                case 11:
                    if (aint == 0) {
                        setPending(-2, -1, false);
                        GameCanvas.clearLayer(1);
                        GameCanvas.clearLayer(2);
                        runCommands(frameData[5], 2);
                    }
                    if (aint == 1) {
                        if (isKeyPressed(65536)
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
                        GameCanvas.overlayMode = true;
                        GameCanvas.updateLayer(2);
                        GameCanvas.overlayMode = false;
                    }
                    if (aint == 2) {
                        GameCanvas.overlayMode = true;
                        GameCanvas.drawLayer(2);
                        GameCanvas.overlayMode = false;
                    }
                    if (aint == 3) {
                        GameCanvas.clearLayer(1);
                        GameCanvas.clearLayer(2);
                    }
                    break;
                case 12:
                    runMenuPhase(aint);
                    break;
                case 13:
                    runSettingsPhase(aint);
                    break;
                case 15:
                    runGamePhase(aint);
                    break;
                case 16:
                    runPausePhase(aint);
                    break;
                case 17:
                    runHelpPhase(aint);
                    break;
                case 18:
                    runEndPhase(aint);
                    break;
                case 19:
                    runHudPhase(aint);
                    break;
                case 20:
                    runResultPhase(aint);
                    break;
                case 21:
                    runSplashPhase(aint);
                    break;
                default:
                    new StringBuffer().append("State [").append(gameMode).append("] is undefined. Message sent was: ").append(aint);
                    break;
            }
        } catch (Exception exception) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(aint).append("] and stateID[").append(gameMode).append("]");
        }
    }

}
