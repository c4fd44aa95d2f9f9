/*
 * Drives every screen of the game from one handler, onStateMessage, which switches on the static
 * currentState and then tests the message code, so each state reacts only to the messages it has
 * branches for. Startup runs state 0 for a single update and then state 1. State 1 loads resources
 * one step per update, and once its load and time checks pass it hands over to state 3 with
 * loadPhase 0. State 3 shows a progress bar and moves on to targetState when its intro is
 * finished. States 4, 5 and 6 are script-driven menus that pass choices through menuEntries,
 * dialog answers and targetState, while state 10 runs the level with world and effect updates,
 * cutscenes, a stepped transition, side walls, weather, letterbox bars and a zoom image. All of
 * this state lives in static fields shared by these branches and by the helpers named in the
 * switch, and any exception from a branch is caught inside the handler.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Máquina de estados do jogo: cada tela trata as mensagens
 * 0 (início), 1 (atualização), 2 (desenho), 3 (término), 4 e 5 (pausa e retorno).
 */
public final class GameScreen extends BaseGame {
    /**
     * Read when state 5 is entered, where coming from state 4, 3 or 13 restarts track 18 unless
     * slot 0 already plays it. State 11 also reads it: its back key returns to state 6 only when
     * this field is 6.
     */
    private static int previousState;
    /**
     * Selects the case of the switch in onStateMessage; a value with no case, such as 2, 8, 9 or
     * 14, reaches the default branch and the message is not handled.
     */
    public static int currentState;
    public static int stateParam;
    private static boolean stateFlag;
    /**
     * Compared in state 1 with 4000 and 8000, the two splash thresholds; the code here only reads
     * it.
     */
    private static int elapsed;
    /**
     * Chooses loadStepCount and the darkened backdrop when state 3 starts. State 1 sets it to 0,
     * the main menu's start items set it to 1, and both the exit of state 3 and the entry of state
     * 10 set it to 3.
     */
    private static int loadPhase;
    /**
     * State that state 3 moves to when its intro finishes, and that the menus set together with
     * fadeAction 4. The value -1 means none, and state 3 stops drawing its bar and text while it
     * is -1.
     */
    private static int targetState;
    /**
     * Counts update steps in state 1, where values 4 to 7 each load one part, and is the numerator
     * of the state 3 progress bar; both states reset it to 0.
     */
    private static int loadCounter;
    /**
     * Step count that fills the state 3 bar, whose width is 147 times loadCounter divided by this
     * value.
     */
    private static int loadStepCount;
    /**
     * Set on each entry to state 3 and cleared the first time finished is seen, so the automatic
     * transition out of state 3 fires at most once per entry.
     */
    private static boolean leaveOnFinish;
    /**
     * Read by state 3 as the end of its intro: it gates the mode 10 key check, the automatic
     * transition and the blinking prompt, and state 3 clears it on entry.
     */
    private static boolean finished;
    private static byte[] soundLoadFlags;
    /**
     * Item ids handed to setMenuItems when state 5 is entered. Each id matches a branch of the
     * selection code there, and 63, 66 and 268 may be removed or disabled on entry.
     */
    public static final int[] mainMenuIds = {267, 62, 268, 63, 66, 69, 75};
    private static int[] failMenuIds = {229, 101, 60};
    /**
     * List handed to openItemList when item 46 is chosen in state 6; the answer comes back with
     * dialogId 46.
     */
    private static int[] difficultyIds;
    /**
     * Slot 0 keeps the main menu cursor between visits: it is saved on exit of state 5 and
     * restored on entry. Slot 1 is reset to 0 when item 69 opens state 6.
     */
    private static int[] cursorIndexMap;
    public static int[] itemParams;
    /**
     * Entries of the current menu: the low 28 bits hold the item id and bit 31 marks the item as
     * hidden.
     */
    private static int[] menuEntries;
    /**
     * Index into menuEntries of the highlighted item.
     */
    public static int cursor;
    private static int scrollOffset;
    /**
     * Number of menu entries; the cursor scan in state 5 wraps back to 0 when it reaches this.
     */
    private static int itemCount;
    /**
     * Number of entries visible at once; the cursor scan scrolls when the cursor passes
     * scrollOffset + windowSize - 1.
     */
    private static int windowSize;
    /**
     * Set together with a menu choice: 1 when the game is started, 2 when a dialog or list is
     * opened, and 4 when a targetState is chosen. States 5 and 6 then call updateFade at the end
     * of the update.
     */
    private static int fadeAction;
    private static boolean menuBusy;
    /**
     * While true, states 5 and 6 skip re-rendering their menu script into the frame buffer and
     * only copy the buffer to the screen.
     */
    public static boolean dialogShown;
    /**
     * Set when a dialog has an answer. States 5 and 6 then read dialogId and dialogChoice once,
     * clear this flag and skip menu input for that update.
     */
    private static boolean dialogAnswered;
    private static int dialogId;
    private static int dialogChoice;
    private static boolean promptOpen;
    private static int[] promptItems;
    static Popup popup;
    /**
     * Script records run through runScript: 0 by state 4, 1 by state 5, 3 by state 6, 5 by state
     * 11, and one picked with randomRange(9, 34) by state 3 in mode 10.
     */
    static byte[][] screenRecords;
    /**
     * Set at startup and cleared when state 3 starts the game in mode 10. While it is set, item 62
     * in state 5 can skip its dialog, and state 6 disables item 90 unless hardUnlocked is set.
     */
    public static boolean isActive;
    /**
     * Without this flag, state 6 disables item 90 while isActive is set; answering 1 to prompt 93
     * clears it.
     */
    public static boolean hardUnlocked;
    /**
     * Toggled by option 291. State 10 forces it off while a skipped cutscene is fast-forwarded and
     * restores it afterwards.
     */
    private static boolean effectsEnabled;
    public static boolean vibrationEnabled;
    public static boolean extraOption;
    private static boolean musicEnabled;
    /**
     * Set to 12 on entering state 10 and to 0 on every update in which a cutscene exists.
     */
    private static int hudDelay;
    static Scene currentScene;
    static int savedStage;
    static int stage;
    static SoundPlayer banner;
    /**
     * Ten side-wall effects for boss stages in left/right pairs. They are created on the first
     * boss-stage draw and recycled as the camera moves.
     */
    public static Effect[] wallSprites;
    /**
     * Sixteen floor effects in eight left/right pairs, created and recycled the same way as
     * wallSprites.
     */
    public static Effect[] floorSprites;
    /**
     * When set, the next state 10 update runs the world and effect updates a second time and
     * clears the flag.
     */
    static boolean doubleStep;
    /**
     * Makes the next state 10 update open state 16; it is cleared when that happens.
     */
    static boolean pauseRequested;
    /**
     * SaveState.playTime is the current time minus startTime minus pausedTotal, so play time
     * leaves out the paused spans.
     */
    private static long startTime;
    private static long pausedTotal;
    private static long pauseStart;
    public static Cutscene cutscene;
    public static boolean cutsceneRunning;
    public static byte[][][] levelData;
    /**
     * Direction of the state 10 zoom image: true grows zoom by 10 per frame and false shrinks it
     * by 10.
     */
    public static boolean zoomIn;
    /**
     * Percentage used to scale sprites[22] against the 176 by 220 screen.
     */
    public static int zoom;
    private static boolean storm;
    /**
     * Scratch flag set from rain and then from storm during each draw; it tells the current
     * weather block whether to ramp its level up or down.
     */
    private static boolean weatherOn;
    private static int stormLevel;
    /**
     * Drop positions and colours shared by rain and storm. Both move the same 100 entries, and
     * each effect seeds them through its own init flag.
     */
    private static int[] dropX;
    private static int[] dropY;
    private static int[] dropColor;
    private static boolean stormInit;
    /**
     * Colours picked at random for each drop.
     */
    private static final int[] dropPalette = {-1027423550, -1229539658, -2021161081};
    private static boolean rain;
    private static int rainLevel;
    private static boolean rainInit;
    private static int flashCount;
    private static boolean letterbox;
    /**
     * Height in pixels of each letterbox bar, moved 2 per frame toward 24 or 0.
     */
    private static int letterboxHeight;
    /**
     * Frames of alternating black and white flashes left to show; below 0 means off.
     */
    private static int screenFlash;
    /**
     * alertAlpha is a percentage of 255 that cycles while alertTime counts down the frames of the
     * red border.
     */
    private static int alertAlpha;
    private static int alertTime;
    /**
     * Step of the end-of-level transition drawn in state 10. A negative value means none, 0 starts
     * a shake, 1 to 7 are fixed frames, and from 8 on transitionAnim plays until the level
     * finishes at 28.
     */
    public static int transitionStep;
    public static SoundPlayer transitionAnim;
    static int stageTimer;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraY;
    public static int viewDepth;
    public static int scrollSpeed;
    public static int cameraX;
    /**
     * Switches read here: 7 opens state 16, 8 opens state 15, 9 lets key 65536 spawn effect 30,
     * and 12 keeps menu item 268 enabled.
     */
    public static boolean[] mCheatEnabled;
    private static int currentPack;
    private static boolean loadingRedraw;
    public static boolean resetPending;
    public static int retryCount;
    /**
     * Bit field. Bit 1 switches state 6 to its alternate item set and back target, bit 2 is set by
     * menu item 267, and bit 8 makes state 5 restore stage from savedStage.
     */
    public static int flagBits;
    /**
     * Set by a system pause and by the state 10 pause trigger. It keeps a pending repaint from
     * reopening state 7 until msg 4 clears it.
     */
    private static boolean gamePaused;
    /**
     * Layer slots filled by index: 9 on entry to state 1, 1 and 2 in loading step 4, 3 and 60 in
     * step 7. Slots 22, 24 and 37 are used by the state 3 and state 10 drawing.
     */
    public static Layer[] sprites;
    private static int fadeDirection;
    /**
     * In state 4 this also serves as the counter for the track 18 check.
     */
    private static int fadeLevel;
    /**
     * Marks that the screen needs repainting. States 1 and 5 draw their content only when it or
     * BaseGame.needsRepaint is set, and then clear it.
     */
    public static boolean needsRedraw;
    private static boolean redrawPending;
    /**
     * State 4 replays track 18 on resume only when this is -1.
     */
    private static int resumeTrack;

    /**
     * Handles one message for the screen in currentState. Each case tests msg with separate if
     * statements, so a message without a branch in the current state does nothing. A few draw
     * branches return early, which has the same effect as the break because nothing follows the
     * switch.
     */
    private void onStateMessage(int msg) {
        // Any Exception thrown while handling the message is caught below. That ends the message
        // but leaves currentState and the other fields as the failed branch left them.
        try {
            switch (currentState) {
                case 0:
                    if (msg == 0) {
                        // The text encoding is set before any resource is loaded.
                        BaseGame.encoding = "UTF-8";
                        // 62 slots, so sprite indices run from 0 to 61; loadSpriteFlags(null) runs
                        // right after the array exists.
                        sprites = new Layer[62];
                        loadSpriteFlags((byte[]) null);
                        soundLoadFlags = new byte[48];
                        // Fresh-start defaults: isActive set, effects and vibration off, no pause
                        // and no retries.
                        isActive = true;
                        effectsEnabled = false;
                        vibrationEnabled = false;
                        gamePaused = false;
                        retryCount = 0;
                    }

                    // The first update leaves state 0 at once, so it lasts a single update and its
                    // draw only clears the screen.
                    if (msg == 1) {
                        setState(1);
                    }

                    // Pinta a tela inteira de preto.
                    if (msg == 2) {
                        BaseGame.graphics.setColor(0);
                        // The clip is reset to the full 176 by 220 screen first, so a smaller clip
                        // left by an earlier draw cannot limit the fill.
                        BaseGame.setClip(0, 0, 176, 220);
                        BaseGame.fillRect(0, 0, 176, 220);
                    }

                    // In this state, resume and pause only flip gamePaused.
                    if (msg == 4) {
                        gamePaused = false;
                    }

                    if (msg == 5) {
                        gamePaused = true;
                    }
                    break;

                case 1:
                    if (msg == 0) {
                        // Resources are read from pack /4 first. The splash image sprites[9] loads
                        // at once so the first draw has something to show, and needsRedraw forces
                        // that draw.
                        BaseGame.setResourcePath("/4");
                        currentPack = parseIndex("/4");
                        sprites[9] = loadSpriteSimple(9, 1, true, true);
                        loadCounter = 0;
                        needsRedraw = true;
                    }

                    // Carrega os recursos em etapas, uma por atualização.
                    if (msg == 1) {
                        // loadCounter is pre-incremented, so the first update sees 1. Values 1 and
                        // 2 fall to default, 3 does nothing, and 4 to 7 each load one part. Values
                        // of 8 and above fall to default, which only asks for a redraw once
                        // elapsed passes 4000.
                        switch (++loadCounter) {
                            case 3:
                                break;

                            case 4:
                                sprites[1] = loadSpriteSimple(1, 1, false, false);
                                sprites[2] = loadSpriteSimple(2, 1, false, false);
                                sprites[1] = sprites[1];
                                break;

                            case 5:
                                // State 3 draws sprites[24] as its progress bar, so this step has
                                // to run before state 3 is entered.
                                buildLayer(24);
                                BaseGame.releaseAll();
                                BaseGame.tickCount = 0;
                                BaseGame.screenWidth = BaseGame.getWidth();
                                BaseGame.screenHeight = BaseGame.getHeight();
                                // Eighteen layer rows are allocated, but only rows 1 (6 ints) and
                                // 13 (5 ints) are filled and initialised here.
                                BaseGame.tileLayers = new int[18][];
                                BaseGame.tileLayers[1] = new int[6];
                                BaseGame.initLayer(1);
                                BaseGame.tileLayers[13] = new int[5];
                                BaseGame.initLayer(13);
                                // The offscreen image matches the screen size just read from
                                // getWidth and getHeight.
                                BaseGame.offscreenImage = Image.createImage(BaseGame.screenWidth, BaseGame.screenHeight);
                                BaseGame.offscreenGraphics = BaseGame.offscreenImage.getGraphics();
                                BaseGame.fadeStep = 0;
                                BaseGame.dirtyFlag = true;
                                break;

                            case 6:
                                BaseGame.setResourcePath("/2");
                                // The short data is read from pack /2 and then passed to
                                // sprites[1] and sprites[2], which step 4 created, so this step
                                // depends on step 4 having run.
                                short[] sfx = (short[])BaseGame.loadShortData(0);
                                BaseGame.releaseAll();
                                sprites[1].loadData(sfx);
                                sprites[1].loadData(sfx);
                                sprites[2].loadData(sfx);
                                break;

                            case 7:
                                // The path goes back to /4 before the last two images load.
                                BaseGame.setResourcePath("/4");
                                sprites[60] = loadSpriteSimple(60, 1, true, true);
                                sprites[3] = loadSpriteSimple(3, 1, true, true);
                                BaseGame.releaseAll();
                                break;

                            default:
                                // After the load steps, a redraw is requested on every update past
                                // 4000, so the draw can switch to the second splash picture.
                                if (elapsed > 4000) {
                                    needsRedraw = true;
                                }
                                break;
                        }

                        // Terminado o carregamento e passados 8 segundos, vai para a intro.
                        if (loadCounter > 7 && elapsed > 8000) {
                            // loadPhase 0 makes state 3 use 120 steps and paint the darkened
                            // sprites[3] backdrop, which is why msg 3 below keeps sprites[3].
                            loadPhase = 0;
                            setState(3);
                        }
                    }

                    if (msg == 2 && (needsRedraw || BaseGame.needsRepaint)) {
                        // Once loading is past step 7 and more than 4000 has elapsed, the screen
                        // is filled with white (-1) and sprites[60] is drawn at the corner. Before
                        // that it is filled with black and sprites[9] is drawn centred.
                        if (loadCounter > 7 && elapsed > 4000) {
                            BaseGame.setDrawColor(-1);
                            BaseGame.fillRect(0, 0, BaseGame.getWidth(), BaseGame.getHeight());
                            sprites[60].draw(BaseGame.graphics, 0, 0, 0, 0);
                        } else {
                            BaseGame.setDrawColor(-16777216);
                            BaseGame.fillRect(0, 0, BaseGame.getWidth(), BaseGame.getHeight());
                            // Halving width and height gives the centre; for 176 by 220 that is
                            // (88, 110).
                            sprites[9].draw(BaseGame.graphics, 0, BaseGame.getWidth() >> 1, BaseGame.getHeight() >> 1, 0);
                        }
                        needsRedraw = false;
                    }

                    // Releases only the splash widgets 9 and 60. sprites[3] stays loaded because
                    // state 3 draws it when loadPhase is 0.
                    if (msg == 3) {
                        BaseGame.releaseAll();
                        loadCounter = 0;
                        // Effect drawing is pointed at the main screen Graphics from here on.
                        Effect.targetGraphics = BaseGame.graphics;
                        sprites[9].release();
                        sprites[9] = null;
                        sprites[60].release();
                        sprites[60] = null;
                    }
                    break;

                case 3: {
                    if (msg == 0) {
                        // Set so that the first draw in mode 10 renders effect slot 2 once.
                        loadingRedraw = true;
                        setMessages(-1, -1, false);
                        finished = false;
                        leaveOnFinish = true;
                        // loadCounter restarts at 0, so the bar starts empty.
                        loadCounter = 0;

                        // Only phases 0, 1 and 2 set loadStepCount. Any other phase keeps the value
                        // from the previous entry, and that value must be non-zero because it
                        // divides the bar width.
                        if (loadPhase == 0) {
                            loadStepCount = 120;
                        }
                        if (loadPhase == 1) {
                            loadStepCount = 76;
                        }
                        if (loadPhase == 2) {
                            loadStepCount = 4;
                        }

                        // Whatever is playing in sound slot 0 is stopped before the loading
                        // screen.
                        if (SoundPlayer.isPlayingTrack(0)) {
                            stopSound(0);
                        }

                        // Mode 10 drops sprites[3] and runs a randomly chosen screenRecords script
                        // in effect slot 2, with Effect output suppressed until this state exits.
                        if (targetState == 10) {
                            if (sprites[3] != null) {
                                sprites[3].release();
                                sprites[3] = null;
                            }
                            Effect.clearSlot(2);
                            // The index comes from randomRange(9, 34), so the records in that
                            // range have to be present in screenRecords.
                            int index = BaseGame.randomRange(9, 34);
                            runScript(screenRecords[index], 2);
                            Effect.suppressOutput = true;
                        } else if (loadPhase == 0) {
                            // Phase 0 renders sprites[3] once into the frame buffer and blends
                            // 0x7F000000 over it, darkening it to about half. The buffer image is
                            // then copied to the screen on every draw while loadPhase is 0.
                            BaseGame.graphics = BaseGame.beginFrame();
                            sprites[3].drawSprite(BaseGame.graphics, 0, 0, 0, 0, 0);
                            BaseGame.blendRect(0, 0, BaseGame.getWidth(), BaseGame.getHeight(), 0x7F000000, 0x7F000000, 16);
                            BaseGame.graphics = null;
                            BaseGame.setGraphics((Graphics)null);
                        }
                    }

                    // loadPhase becomes 3 on exit, so a later entry neither changes loadStepCount
                    // nor paints the darkened backdrop unless a caller sets the phase again.
                    if (msg == 3) {
                        Effect.suppressOutput = false;
                        Effect.clearSlot(2);
                        int slotIdx = -1;
                        BaseGame.selectedItem = -1;
                        loadPhase = 3;
                    }

                    if (msg == 1) {
                        if (targetState == 10) {
                            // Mode 10 waits for both the end of the intro and a key press.
                            // targetState is read by setState before it is cleared to -1.
                            if (finished && isJustPressed(16416)) {
                                playSfx(33);
                                setState(targetState);
                                targetState = -1;
                                // Starting the game clears isActive and saves the player state
                                // right after switching state.
                                isActive = false;
                                SaveState.savePlayerState(true);
                            }
                            // Slot 2 is updated on every mode 10 update, both before and after
                            // finished.
                            Effect.updateSlot(2);
                        }

                        runStep();

                        // Other modes leave on their own as soon as the intro finishes. Clearing
                        // leaveOnFinish makes this transition happen only once.
                        if (leaveOnFinish && finished) {
                            if (targetState != 10) {
                                setState(targetState);
                                targetState = -1;
                            }
                            leaveOnFinish = false;
                        }
                    }

                    if (msg == 2) {
                        BaseGame.setDrawColor(0);
                        // Outside mode 10 the screen is cleared to black on each draw; in mode 10
                        // the output of the slot 2 script stays as the background.
                        if (targetState != 10) {
                            BaseGame.fillRect(0, 0, 176, 220);
                        }

                        // Largura da barra de progresso.
                        int barWidth = (147 * loadCounter / loadStepCount);
                        if (barWidth > 147) {
                            barWidth = 147;
                        }

                        // Slot 2 is rendered on the first draw (loadingRedraw is set on entry and
                        // cleared here), then not again until finished, and after that on every
                        // draw.
                        if (sprites[1] != null && targetState == 10 && (loadingRedraw && !finished || !loadingRedraw && finished)) {
                            loadingRedraw = false;
                            Effect.renderSlot(2);
                        }

                        if (loadPhase == 0) {
                            BaseGame.graphics.drawImage(BaseGame.getBufferImage(), 0, 0, 0);
                        }

                        // Nothing below is drawn once targetState is -1, for example after mode 10
                        // has switched state.
                        if (targetState != -1) {
                            if (!finished) {
                                // The bar is drawn in three passes of sprites[24] at (88, 195):
                                // frame 0 as the empty bar, frame 2 clipped from x 14 to 14 +
                                // barWidth as the filled part, and frame 1 after the full clip is
                                // restored.
                                sprites[24].drawSprite(BaseGame.graphics, 0, 0, 88, 0xc3, 0);
                                BaseGame.setClip(14, 175, barWidth, 40);
                                sprites[24].drawSprite(BaseGame.graphics, 2, 0, 88, 0xc3, 0);
                                BaseGame.setClip(0, 0, 176, 220);
                                sprites[24].drawSprite(BaseGame.graphics, 1, 0, 88, 0xc3, 1);
                            }

                            if (sprites[1] != null) {
                                boolean hasMsg = false;
                                // Text is drawn only when BaseGame.textCodes exists and its first
                                // entry is not negative.
                                if (BaseGame.textCodes != null && BaseGame.textCodes[0] >= 0) {
                                    hasMsg = true;
                                }
                                if (hasMsg) {
                                    if (targetState == 10) {
                                        // The text is chosen by stage, so stage 2 gives text 240;
                                        // it is drawn at (14, 52).
                                        sprites[1].drawSprite(BaseGame.graphics, textFor(238 + stage), 14, 0x34, 6);
                                        sprites[1].setFrame(1);

                                        // Texto piscante quando a intro terminou.
                                        if (finished && (System.currentTimeMillis() & 0x200L) != 0L) {
                                            sprites[1].setFrame(1);
                                            // The wave for text 38 is built at width 120 and drawn
                                            // at (88, 180). Bit 0x200 of the clock makes it
                                            // visible for 512 ms out of every 1024.
                                            short[] wave = sprites[1].buildWave(textFor(38), 120, 0);
                                            sprites[1].drawWave(BaseGame.graphics, textFor(38), wave, 88, 0xb4, 0, 2, 17);
                                        }
                                    }
                                    // Text 36 appears at (88, 194) only until finished, and the
                                    // frame is set back to 0 afterwards.
                                    sprites[1].setFrame(1);
                                    if (!finished) {
                                        sprites[1].drawSprite(BaseGame.graphics, textFor(36), 88, 0xc2, 3);
                                    }
                                    sprites[1].setFrame(0);
                                }
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (msg == 0) {
                        setMessages(-1, -1, false);
                        fadeDirection = 1;
                        fadeLevel = 0;
                        // screenRecords[0] runs in slot 1 and is set to null on exit, so it has to
                        // be non-null when this state is entered.
                        runScript(screenRecords[0], 1);
                    }

                    if (msg == 1) {
                        // A press matching 16416 plays sound 33 and opens the main menu, state 5.
                        if (isJustPressed(16416)) {
                            playSfx(33);
                            setState(5);
                        }
                        // A cada 24 atualizações garante que a faixa 18 esteja tocando.
                        if (++fadeLevel > 24) {
                            fadeLevel = 0;
                            // fadeLevel counts from 1 to 25 and resets on the 25th update. So
                            // track 18 is restarted at most once every 25 updates, and only when
                            // slot 0 is empty or holds another track.
                            if (!SoundPlayer.isSlotFilled(0) || SoundPlayer.slotValue(0) != 18) {
                                playTrack(18, true);
                            }
                        }
                        Effect.updateSlot(1);
                        // needsRedraw is set on each update of this state.
                        needsRedraw = true;
                    }

                    if (msg == 2) {
                        Effect.renderSlot(1);
                    }

                    if (msg == 3) {
                        Effect.clearSlot(1);
                        screenRecords[0] = null;
                    }

                    // On resume, track 18 restarts only when resumeTrack is -1.
                    if (msg == 4 && resumeTrack == -1) {
                        playTrack(18, true);
                    }
                    break;
                }
                case 5: {
                    if (msg == 0) {
                        setMenuItems(0, mainMenuIds, 9);
                        setMessages(-1, -2, false);
                        fadeDirection = 1;
                        fadeLevel = 0;
                        needsRedraw = true;
                        // Bit 8 means stage comes back from savedStage, and this has to happen
                        // before the flags are cleared.
                        if ((flagBits & 8) != 0) {
                            stage = savedStage;
                        }
                        // 0x3b clears bits 1, 2, 8, 16 and 32 of flagBits and keeps every other
                        // bit, such as 4.
                        flagBits &= ~0x3b;
                        Effect.clearSlot(1);
                        runScript(screenRecords[1], 1);
                        // Without ImageDrawer, items 63 and 66 are removed. If it exists but
                        // cannot toggle, only 66, the item that calls ImageDrawer.toggle, is
                        // removed.
                        if (!ImageDrawer.isAvailable()) {
                            removeItemById(63);
                            removeItemById(66);
                        } else if (!ImageDrawer.canToggle()) {
                            removeItemById(66);
                        }
                        // Coming back from state 4, 3 or 13, track 18 is started unless slot 0
                        // already plays it.
                        if ((previousState == 4 || previousState == 3 || previousState == 13)
                                && (!SoundPlayer.isSlotFilled(0) || SoundPlayer.slotValue(0) != 18)) {
                            playTrack(18, true);
                        }
                        // Item 268 is disabled while save slot 0 reads 0, unless entry 12 of
                        // mCheatEnabled is set.
                        if (SaveState.readSlot(0) == 0 && !mCheatEnabled[12]) {
                            setItemEnabled(268, false);
                        }
                        // Posiciona o cursor no primeiro item visível (bit alto marca item oculto).
                        cursor = -1;
                        // Bit 31 of an menuEntries entry marks a hidden item. The scan moves down,
                        // scrolling scrollOffset when the cursor passes the visible window, and
                        // wraps to the top at itemCount. At least one item must be visible or the
                        // loop does not end.
                        do {
                            // Example with windowSize 5 and scrollOffset 0: when the cursor
                            // reaches 5, the test 5 > 4 holds and scrollOffset becomes 1.
                            if (++cursor > scrollOffset + windowSize - 1) {
                                scrollOffset++;
                            }
                            if (cursor == itemCount) {
                                cursor = 0;
                                scrollOffset = 0;
                            }
                        } while ((menuEntries[cursor] & 0x80000000) == Integer.MIN_VALUE);
                        // Overrides the scanned cursor with the position saved on the last exit
                        // (msg 3 below). The scan's effect on scrollOffset remains.
                        cursor = cursorIndexMap[0];
                        flagBits &= ~8;
                    }

                    if (msg == 3) {
                        // The cursor saved here is the value the entry code restores into cursor.
                        cursorIndexMap[0] = cursor;
                        Effect.clearSlot(1);
                    }

                    if (msg == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeLevel = 0;
                            fadeDirection = 1;

                            // Answer 1 to dialog 39 saves the player state and options, then
                            // exits; the break skips updateFade.
                            if (dialogId == 39 && dialogChoice == 1) {
                                SaveState.savePlayerState(true);
                                SaveState.saveOptions(true);
                                BaseGame game = BaseGame.instance;
                                BaseGame.exit();
                                break;
                            }
                            // Answer 1 to dialog 42 resets stage to 0, reinitialises the store,
                            // reloads the player state, saves the options and opens state 18. Any
                            // other answer only resets the fade and goes on to updateFade.
                            if (dialogId == 42 && dialogChoice == 1) {
                                stage = 0;
                                SaveState.initStore();
                                SaveState.loadPlayerState(false);
                                SaveState.saveOptions(true);
                                setState(18);
                                break;
                            }
                        } else {
                            Effect.updateSlot(1);
                            moveCursor();
                            if (isJustPressed(49184)) {
                                playSfx(33);

                                // The low 28 bits of an entry are the item id, and the high bits
                                // are flags. Ids 99 and 267 start the game through state 3 with
                                // loadPhase 1, which gives loadStepCount 76.
                                if ((menuEntries[cursor] & 0xFFFFFFF) != 99 && (menuEntries[cursor] & 0xFFFFFFF) != 267) {
                                    // Item 62 goes straight to state 18 when isActive is set and
                                    // the save slot for the current stage reads 0. Otherwise it
                                    // asks dialog 42 first, and an answer of 1 there also ends in
                                    // state 18.
                                    if ((menuEntries[cursor] & 0xFFFFFFF) == 62) {
                                        if (isActive && SaveState.readSlot(stage) == 0) {
                                            setState(18);
                                        } else {
                                            fadeAction = 2;
                                            openSubMenu(42, 0, false);
                                        }
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 268) {
                                        fadeAction = 4;
                                        targetState = 19;
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 63) {
                                        fadeAction = 4;
                                        targetState = 13;
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 66) {
                                        ImageDrawer.toggle();
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 69) {
                                        fadeAction = 4;
                                        targetState = 6;
                                        cursorIndexMap[1] = 0;
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 71) {
                                        fadeAction = 4;
                                        targetState = 11;
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 73) {
                                        fadeAction = 4;
                                        targetState = 12;
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 75) {
                                        fadeAction = 2;
                                        openSubMenu(39, 0, false);
                                    }
                                } else {
                                    // Item 267 differs from 99 only in setting bit 2 of flagBits;
                                    // both set fadeAction 1 and targetState 10.
                                    fadeAction = 1;
                                    targetState = 10;
                                    loadPhase = 1;
                                    if ((menuEntries[cursor] & 0xFFFFFFF) == 267) {
                                        flagBits |= 2;
                                    }
                                }
                            }
                        }
                        // updateFade runs at the end of each update that did not break out above,
                        // whether or not a key was pressed.
                        updateFade(true);
                    }

                    if (msg == 2) {
                        // A pending redraw becomes needsRedraw on the next draw.
                        if (redrawPending) {
                            needsRedraw = true;
                            redrawPending = false;
                        }

                        if (needsRedraw || BaseGame.needsRepaint) {
                            // On a redraw the menu script is rendered into the frame buffer,
                            // unless a dialog is shown; every draw then copies that buffer to the
                            // screen.
                            if (!dialogShown) {
                                BaseGame.graphics = BaseGame.beginFrame();
                                Effect.renderSlot(1);
                                BaseGame.graphics = null;
                                BaseGame.setGraphics((Graphics)null);
                            }
                            needsRedraw = false;
                        }

                        BaseGame.graphics.drawImage(BaseGame.getBufferImage(), 0, 0, 0);
                        // The active effect with lifeTime 1 is drawn again on top with flags 2, or
                        // 4 when its cell 11 holds 63 or 66. For 256 ms of every 512 the flags
                        // become 5, which makes it blink.
                        if (!dialogShown && Effect.activeEffect != null && Effect.activeEffect.lifeTime == 1) {
                            int flags = 2;
                            if (Effect.activeEffect.cells[11] == 63 || Effect.activeEffect.cells[11] == 66) {
                                flags = 4;
                            }
                            if ((System.currentTimeMillis() & 0x100L) == 0L) {
                                flags = 5;
                            }
                            Effect.activeEffect.draw(BaseGame.graphics, flags, null);
                            return;
                        }
                    }
                    break;
                }
                case 6: {
                    if (msg == 0) {
                        setMessages(-2, -2, false);
                        Effect.clearSlot(1);
                        runScript(screenRecords[3], 1);
                        // Item 90 stays disabled while isActive is set and hardUnlocked is not.
                        if (isActive && !hardUnlocked) {
                            setItemEnabled(90, false);
                        }
                        // Bit 1 of flagBits gives the alternate set: 46 is disabled, 90 is
                        // replaced by 71, and 71 and 73 are enabled. The same bit sends the back
                        // key to state 7 and makes the music item play track 15 once instead of
                        // looping track 18.
                        if ((flagBits & 1) != 0) {
                            setItemEnabled(46, false);
                            replaceItem(90, 71);
                            setItemEnabled(71, true);
                            setItemEnabled(73, true);
                        }
                        fadeDirection = 1;
                        fadeLevel = 0;
                        needsRedraw = true;
                    }

                    if (msg == 3) {
                        Effect.clearSlot(1);
                    }

                    if (msg == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeLevel = 0;
                            fadeDirection = 1;

                            // Answering 1 to prompt 93 clears the store, disables item 90 again,
                            // and sets dialogShown. That flag stops the menu background from being
                            // re-rendered on draw.
                            if (dialogId == 93 && dialogChoice == 1) {
                                hardUnlocked = false;
                                vibrationEnabled = false;
                                SaveState.clearStore();
                                SaveState.counterH = 1;
                                resetPending = true;
                                SaveState.saveOptions(true);
                                SaveState.loadPlayerState(true);
                                setItemEnabled(90, false);
                                cursor = 0;
                                openTitle(94, false);
                                dialogShown = true;
                            } else if (dialogId == 46 && dialogChoice != 3) {
                                SaveState.lastValue = dialogChoice;
                                SaveState.savePlayerState(true);
                                setState(17);
                            }
                        } else {
                            // suppressOutput is raised only around the slot update and lowered
                            // right after it.
                            Effect.suppressOutput = true;
                            Effect.updateSlot(1);
                            Effect.suppressOutput = false;
                            // Items 46, 291, 91 and 30 react to any of the 49184, 4112 and 8256
                            // keys, while items 90, 73 and 71 need 49184. When none of these is
                            // pressed, 65536 goes back.
                            if (!isJustPressed(49184) && !isJustPressed(4112) && !isJustPressed(8256)) {
                                if (isJustPressed(65536)) {
                                    playSfx(33);
                                    if ((flagBits & 1) != 0) {
                                        setState(7);
                                    } else {
                                        setState(5);
                                    }
                                }
                            } else {
                                if ((menuEntries[cursor] & 0xFFFFFFF) == 46) {
                                    playSfx(33);
                                    fadeAction = 2;
                                    openItemList(difficultyIds, 46, true);
                                } else if ((menuEntries[cursor] & 0xFFFFFFF) == 291) {
                                    // In this branch only the vibration toggle saves the options;
                                    // the effects and music toggles are not written here.
                                    effectsEnabled = !effectsEnabled;
                                    playSfx(33);
                                } else if ((menuEntries[cursor] & 0xFFFFFFF) == 91) {
                                    playSfx(33);
                                    vibrationEnabled = !vibrationEnabled;
                                    if (vibrationEnabled) {
                                        // vibrate(300) runs as soon as vibration is switched on.
                                        vibrate(300);
                                    }
                                    SaveState.saveOptions(true);
                                } else if ((menuEntries[cursor] & 0xFFFFFFF) == 30) {
                                    // The music item stops slot 0, flips musicEnabled and starts
                                    // the track that belongs to the current item set.
                                    stopSound(0);
                                    musicEnabled = !musicEnabled;
                                    if ((flagBits & 1) != 0) {
                                        playTrack(15, false);
                                    } else {
                                        playTrack(18, true);
                                    }
                                }

                                if (isJustPressed(49184)) {
                                    if ((menuEntries[cursor] & 0xFFFFFFF) == 90) {
                                        playSfx(33);
                                        fadeAction = 2;
                                        openSubMenu(93, 0, false);
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 73) {
                                        playSfx(33);
                                        fadeAction = 4;
                                        targetState = 12;
                                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 71) {
                                        playSfx(33);
                                        fadeAction = 4;
                                        targetState = 11;
                                    }
                                }
                                // Any of the three activation keys marks the screen for a redraw.
                                needsRedraw = true;
                            }
                        }
                        updateFade(true);
                    }

                    if (msg == 2) {
                        // Each draw re-renders the options script into the frame buffer unless a
                        // dialog is shown, copies the buffer to the screen, and then renders slot
                        // 1 once more directly on screen.
                        if (!dialogShown) {
                            BaseGame.graphics = BaseGame.beginFrame();
                            Effect.renderSlot(1);
                            BaseGame.graphics = null;
                            BaseGame.setGraphics((Graphics)null);
                            BaseGame.setClip(0, 0, BaseGame.getWidth(), BaseGame.getHeight());
                        }
                        needsRedraw = false;
                        BaseGame.graphics.drawImage(BaseGame.getBufferImage(), 0, 0, 0);
                        if (!dialogShown) {
                            Effect.renderSlot(1);
                            return;
                        }
                    }
                    break;
                }
                case 7:
                    // State 7 passes every message to updateCredits; state 10 opens it from its
                    // pause trigger, and state 11 returns to it.
                    updateCredits(msg);
                    break;

                case 10: {
                    if (msg == 0) {
                        // Desconta o tempo passado em pausa.
                        if (pauseStart != 0L) {
                            pausedTotal += System.currentTimeMillis() - pauseStart;
                            pauseStart = 0L;
                        }
                        setMessages(-1, -1, false);
                        // Channels 0 to 2 are reset on each entry.
                        for (int channel = 0; channel < 3; channel++) {
                            SoundPlayer.resetChannel(channel);
                        }
                        // A pending transition begins on entry when the zoom is not growing.
                        if (!zoomIn && transitionPending()) {
                            beginTransition();
                        }
                        // hudDelay starts at 12 on entry; a cutscene sets it to 0.
                        hudDelay = 12;
                        updateCamera();
                        resetWeather();
                        loadPhase = 3;
                    }

                    if (msg == 1) {
                        // Example: a current time of 100000, startTime 20000 and pausedTotal 5000
                        // give a playTime of 75000 ms; the difference is cast to int.
                        SaveState.playTime = (int) (System.currentTimeMillis() - startTime - pausedTotal);
                        // shakeTime counts down only while it is positive, and stopShake runs on
                        // the update where it reaches 0, so a value of 1 stops the shake on the
                        // next update.
                        if (Effect.shakeTime > 0 && --Effect.shakeTime == 0) {
                            Effect.stopShake();
                        }
                        // With entry 9 of mCheatEnabled set, key 65536 spawns effect 30 when no
                        // cutscene exists.
                        if (mCheatEnabled[9] && isJustPressed(65536) && cutscene == null) {
                            Effect.spawnFx(30, 0, 0, 2, 2, 2, 2, -1, 1, 1000);
                        }
                        // The labelled block lets a cutscene that clears itself during its update
                        // skip the camera, world and effect updates of that tick.
                        update: {
                            // Entry 7 of mCheatEnabled or a pause request opens state 16 and
                            // clears pauseRequested; entry 8 opens state 15.
                            if (!mCheatEnabled[7] && !pauseRequested) {
                                if (mCheatEnabled[8]) {
                                    setState(15);
                                } else if (transitionPending() && zoomIn && zoom < 80) {
                                    scrollSpeed = 0;
                                    updateWorld();
                                } else {
                                    if (popup != null) {
                                        popup.update();
                                        // A cutscene can be skipped with key 65536 or any key when
                                        // it is ready and is either skippable or under a
                                        // non-blocking popup; skipping also closes the popup.
                                        if ((isJustPressed(65536) || anyKeyPressed()) && cutscene != null
                                                && (cutscene.skippable || !popup.isBlocking()) && cutscene.ready) {
                                            if (isJustPressed(65536)) {
                                                playSfx(33);
                                            }
                                            cutscene.skip();
                                            cutscene.skipped = true;
                                            popup.close();
                                            popup = null;
                                        }
                                        if (popup != null && !popup.isAlive()) {
                                            popup = null;
                                        }
                                    }
                                    // cutsceneRunning is recomputed on each update and stays true
                                    // only when the cutscene advanced and is neither done nor
                                    // skipped.
                                    cutsceneRunning = false;
                                    if (cutscene != null) {
                                        hudDelay = 0;
                                        // A cutscene with a negative frame or track stays in place
                                        // but is not advanced.
                                        if (cutscene.frame >= 0 && cutscene.track >= 0) {
                                            cutscene.update(BaseGame.frameDelta);
                                            // cutscene.update can set the static cutscene to null;
                                            // in that case the block is left before the camera and
                                            // world updates.
                                            if (cutscene == null) {
                                                break update;
                                            }
                                            if (cutscene.isDone()) {
                                                cutscene = null;
                                            } else if (cutscene.skipped) {
                                                // Avança a cena pulada até o fim.
                                                boolean savedToggle = effectsEnabled;
                                                effectsEnabled = false;
                                                while (!cutscene.isDone()) {
                                                    cutscene.update(BaseGame.frameDelta);
                                                }
                                                effectsEnabled = savedToggle;
                                                cutscene = null;
                                                BaseGame.flushFrame();
                                                restoreHud();
                                            } else {
                                                cutsceneRunning = true;
                                            }
                                        }
                                    }
                                    // The order is camera, world, all effects, then slot 0; the
                                    // doubleStep pass repeats all of these except the camera.
                                    updateCamera();
                                    updateWorld();
                                    Effect.updateAll();
                                    Effect.updateSlot(0);
                                    if (doubleStep) {
                                        doubleStep = false;
                                        updateWorld();
                                        Effect.updateAll();
                                        Effect.updateSlot(0);
                                    }
                                }
                            } else {
                                pauseRequested = false;
                                setState(16);
                            }
                        }
                        // Key 32768 or a repaint request opens state 7. gamePaused is set so the
                        // same repaint does not trigger again until msg 4 clears it.
                        if (!inputLocked() && (isJustPressed(32768) || BaseGame.needsRepaint && !gamePaused)) {
                            if (isJustPressed(32768)) {
                                playSfx(33);
                            }
                            gamePaused = true;
                            setState(7);
                        }
                    }

                    if (msg == 2) {
                        // A clipped effect centres the clip: a width of 120 and height of 160 give
                        // x = (176 - 120) / 2 = 28 and y = 30.
                        if (Effect.clipped && currentState == 10) {
                            BaseGame.setClip((176 - Effect.clipWidth) / 2, (220 - Effect.clipHeight) / 2, Effect.clipWidth, Effect.clipHeight);
                        } else {
                            BaseGame.setClip(0, 0, 176, 220);
                        }
                        Effect.beginRender();
                        boolean inTransition;
                        // A negative transitionStep draws the level normally.
                        if (transitionStep < 0) {
                            inTransition = false;
                        } else {
                            switch (transitionStep) {
                                // Step 0 starts a shake and still draws the level in this frame.
                                case 0:
                                    BaseGame.startShake(1, 4, 1);
                                    transitionStep = 1;
                                    inTransition = false;
                                    break;
                                // Step 1 flushes the frame and shows black, and step 2 shows
                                // white.
                                case 1:
                                    BaseGame.flushFrame();
                                    transitionStep++;
                                    BaseGame.setDrawColor(0);
                                    BaseGame.fillRect(0, 0, 176, 220);
                                    inTransition = true;
                                    break;
                                case 2:
                                    transitionStep++;
                                    BaseGame.setDrawColor(-1);
                                    BaseGame.fillRect(0, 0, 176, 220);
                                    inTransition = true;
                                    break;
                                // Step 3 copies the frame buffer to the screen and lays a
                                // translucent fill over it.
                                case 3:
                                    transitionStep++;
                                    BaseGame.drawImage(BaseGame.graphics, BaseGame.getBufferImage(), 0, 0, 20);
                                    BaseGame.setAlphaColor(-1996488705);
                                    BaseGame.fillAlphaRect(BaseGame.graphics, 0, 0, 176, 220);
                                    inTransition = true;
                                    break;
                                case 4:
                                    {
                                        // Clareia o quadro atual em quatro faixas de 55 linhas.
                                        int[] src;
                                        // Each band is 176 by 55 pixels, which is 9680 values, and
                                        // four bands cover the 220 rows. src and dst must hold at
                                        // least that many values, and the loop runs over
                                        // src.length.
                                        int[] dst = Layer.swapBuffer(src = Layer.swapBuffer((int[]) null));
                                        for (int band = 0; band < 4; band++) {
                                            BaseGame.getBufferImage().getRGB(src, 0, 176, 0, band * 55, 176, 55);
                                            int length = src.length;
                                            for (int k = 0; k < length; k++) {
                                                // ORing with 0x111100 sets bits in the red and green
                                                // channels, brightening those components; pixels
                                                // that already have those bits are unchanged.
                                                dst[k] = src[k] | 0x111100;
                                            }
                                            // The brightened band is written back into the frame
                                            // buffer at its own rows, so the later steps copy the
                                            // lightened image.
                                            BaseGame.beginFrame().drawRGB(dst, 0, 176, 0, band * 55, 176, 55, false);
                                        }
                                    }
                                // Step 4 has no break and continues here, so it also advances and
                                // copies the buffer; steps 4 to 7 each show the buffer for one
                                // frame.
                                case 5:
                                case 6:
                                case 7:
                                    transitionStep++;
                                    BaseGame.drawImage(BaseGame.graphics, BaseGame.getBufferImage(), 0, 0, 20);
                                    inTransition = true;
                                    break;
                                // From step 8 on, the buffer is shown under transitionAnim. Once
                                // the animation has finished, the step rises by one each frame and
                                // finishLevel runs when it reaches 28, so finishing at step 8
                                // gives 20 more frames, from 9 up to 28.
                                default:
                                    BaseGame.drawImage(BaseGame.graphics, BaseGame.getBufferImage(), 0, 0, 20);
                                    transitionAnim.update(BaseGame.frameDelta);
                                    transitionAnim.draw();
                                    if (transitionAnim.isFinished() && ++transitionStep >= 28) {
                                        finishLevel(!levelFailed());
                                    }
                                    inTransition = true;
                                    break;
                            }
                        }

                        // The level itself is drawn only when no transition frame has replaced it.
                        if (!inTransition) {
                            if (isBossStage(stage)) {
                                if (banner == null) {
                                    // The banner animation is created once at the centre (88,
                                    // 110), with animation 1 on night stages and 0 otherwise.
                                    banner = new SoundPlayer(sprites[37], 88, 110);
                                    banner.setAnimation(isNightStage() ? 1 : 0, -1);
                                }
                                banner.draw();
                                banner.update(BaseGame.frameDelta);

                                // Paredes laterais que se repetem conforme a câmera avança.
                                if (wallSprites == null) {
                                    // The pairs sit at cameraX << 8 minus and plus 5632, and pair
                                    // k / 2 is placed at cameraY + (k / 2) * 5248, that is 0,
                                    // 5248, 10496, 15744 and 20992 past cameraY. Each wall has
                                    // lifeTime 30 and flag 131072.
                                    wallSprites = new Effect[10];
                                    for (int k = 0; k < wallSprites.length; k += 2) {
                                        wallSprites[k] = Effect.spawn((cameraX << 8) - 5632, 0, 42, -1, BaseGame.randomRange(2, 4), 20, -1);
                                        wallSprites[k + 1] = Effect.spawn((cameraX << 8) + 5632, 0, 42, -1, BaseGame.randomRange(0, 2), 20, -1);
                                        Effect left = wallSprites[k];
                                        wallSprites[k + 1].lifeTime = 30;
                                        left.lifeTime = 30;
                                        wallSprites[k].position = wallSprites[k + 1].position = cameraY + k / 2 * 5248;
                                        wallSprites[k].refresh();
                                        wallSprites[k + 1].refresh();
                                        Effect.updateAll();
                                        wallSprites[k].addFlags(131072);
                                        wallSprites[k + 1].addFlags(131072);
                                        if (isNightStage()) {
                                            wallSprites[k].setVariant(1);
                                            wallSprites[k + 1].setVariant(1);
                                        }
                                    }
                                }
                                // Walls are clipped to rows 103 to 220.
                                BaseGame.setClip(0, 103, 176, 117);
                                for (int k = 0; k < wallSprites.length; k++) {
                                    if (wallSprites[k].position < cameraY) {
                                        // A wall behind cameraY moves 5248 past the left wall of
                                        // the previous pair in the ring of five: k = 0 or 1 reads
                                        // index 8, and k = 2 or 3 reads index 0. Even indices get
                                        // an animation from randomRange(2, 4) and odd ones from
                                        // randomRange(0, 2), as at creation.
                                        wallSprites[k].position = wallSprites[(k / 2 + 5 - 1) % 5 << 1].position + 5248;
                                        wallSprites[k].setAnimation(k % 2 == 0 ? BaseGame.randomRange(2, 4) : BaseGame.randomRange(0, 2), -1);
                                    }
                                    if (wallSprites[k].isOnScreen()) {
                                        wallSprites[k].render();
                                    }
                                }

                                // Floor pairs sit at cameraX << 8 minus and plus 11776, at height
                                // 8960, spaced 1792 apart from 1536 past cameraY, each with
                                // lifeTime 31.
                                if (floorSprites == null) {
                                    floorSprites = new Effect[16];
                                    for (int k = 0; k < floorSprites.length; k += 2) {
                                        floorSprites[k] = Effect.spawn((cameraX << 8) - 11776, 8960, 39, -1, 0, 20, -1);
                                        floorSprites[k + 1] = Effect.spawn((cameraX << 8) + 11776, 8960, 39, -1, 1, 20, -1);
                                        Effect left = floorSprites[k];
                                        floorSprites[k + 1].lifeTime = 31;
                                        left.lifeTime = 31;
                                        floorSprites[k].position = floorSprites[k + 1].position = cameraY + k / 2 * 1792 + 1536;
                                        floorSprites[k].refresh();
                                        floorSprites[k + 1].refresh();
                                        Effect.updateAll();
                                        floorSprites[k].addFlags(131072);
                                        floorSprites[k + 1].addFlags(131072);
                                    }
                                }
                                BaseGame.setClip(0, 0, 176, 220);
                                for (int k = 0; k < floorSprites.length; k++) {
                                    if (floorSprites[k].position < cameraY + 1536) {
                                        // The floor ring has eight pairs: k = 0 or 1 reads index
                                        // 14, and a sprite that falls below cameraY + 1536 lands
                                        // 1792 beyond that one.
                                        floorSprites[k].position = floorSprites[(k / 2 + 8 - 1) % 8 << 1].position + 1792;
                                        floorSprites[k].setAnimation(k % 2 == 0 ? 0 : 1, -1);
                                    }
                                    // Only even indices are rendered; odd ones are moved and
                                    // animated here but not drawn in this loop.
                                    if (floorSprites[k].isOnScreen() && k % 2 == 0) {
                                        floorSprites[k].render();
                                    }
                                }
                            }
                            // Render order is slot 0, all effects and the overlay, then weather,
                            // bars and flashes, then the HUD, the zoom image and finally the
                            // popup.
                            Effect.renderSlot(0);
                            Effect.renderAll();
                            Effect.renderOverlay();
                            // Scene type 61 skips the weather, letterbox, flashes and alert
                            // border.
                            if (currentScene == null || currentScene.type != 61) {
                                // Chuva.
                                Graphics rainGraphics = BaseGame.graphics;
                                rainBlock: {
                                    // rainLevel is the number of drops drawn: it rises by one per
                                    // frame up to 100 while rain is on and falls by one while it
                                    // is off. Once it reaches 0 the block is skipped.
                                    if (rain) {
                                        weatherOn = true;
                                    } else {
                                        weatherOn = false;
                                        if (rainLevel <= 0) {
                                            break rainBlock;
                                        }
                                    }
                                    // stormInit is separate, so the storm block seeds these same
                                    // arrays again the first time it runs.
                                    if (!rainInit) {
                                        for (int k = 0; k < 100; k++) {
                                            dropX[k] = BaseGame.randomInt();
                                            dropY[k] = BaseGame.randomInt();
                                            dropColor[k] = dropPalette[BaseGame.randomRange(0, dropPalette.length)];
                                        }
                                        rainInit = true;
                                    }
                                    if (weatherOn) {
                                        if (++rainLevel >= 100) {
                                            rainLevel = 100;
                                        }
                                    } else if (--rainLevel <= 0) {
                                        rainLevel = 0;
                                    }
                                    for (int k = 0; k < rainLevel; k++) {
                                        dropY[k] += 12;
                                        // Positions wrap into the 176 by 220 view: with viewX 0, a
                                        // dropX of 180 becomes (180 + 176) % 176 = 4.
                                        dropX[k] = (dropX[k] - SoundPlayer.viewX(0) + 176) % 176 + SoundPlayer.viewX(0);
                                        dropY[k] = (dropY[k] - SoundPlayer.viewY(0) + 220) % 220 + SoundPlayer.viewY(0);
                                        rainGraphics.setColor(dropColor[k]);
                                        BaseGame.drawLine(dropX[k] - SoundPlayer.viewX(0), dropY[k] - SoundPlayer.viewY(0), dropX[k] - SoundPlayer.viewX(0),
                                                dropY[k] - SoundPlayer.viewY(0) + 5);
                                    }
                                }
                                // Tempestade: chuva inclinada com relâmpagos.
                                Graphics stormGraphics = BaseGame.graphics;
                                stormBlock: {
                                    if (storm) {
                                        weatherOn = true;
                                    } else {
                                        weatherOn = false;
                                        if (stormLevel <= 0) {
                                            break stormBlock;
                                        }
                                    }
                                    if (!stormInit) {
                                        for (int k = 0; k < 100; k++) {
                                            dropX[k] = BaseGame.randomInt();
                                            dropY[k] = BaseGame.randomInt();
                                            dropColor[k] = dropPalette[BaseGame.randomRange(0, dropPalette.length)];
                                        }
                                        stormInit = true;
                                    }
                                    if (weatherOn) {
                                        if (++stormLevel >= 100) {
                                            stormLevel = 100;
                                        }
                                        // When randomRange(0, 5000) returns 50, the screen gets a
                                        // full-screen flash fill in that frame.
                                        if (BaseGame.randomRange(0, 5000) == 50) {
                                            flashCount = 1;
                                            Graphics graphics = stormGraphics;
                                            if (flashCount > 0) {
                                                graphics.setColor(flashCount > 1 ? -805306369 : 1879048191);
                                                BaseGame.fillRect(0, 0, 176, 220);
                                                if (++flashCount >= BaseGame.randomRange(2, 3)) {
                                                    flashCount = 0;
                                                }
                                            }
                                        }
                                    } else if (--stormLevel <= 0) {
                                        stormLevel = 0;
                                    }
                                    for (int k = 0; k < stormLevel; k++) {
                                        // Storm drops move 6 left and 12 down per frame and are
                                        // drawn as 5-pixel lines slanting 2 pixels to the left.
                                        dropX[k] -= 6;
                                        dropY[k] += 12;
                                        dropX[k] = (dropX[k] - SoundPlayer.viewX(0) + 176) % 176 + SoundPlayer.viewX(0);
                                        dropY[k] = (dropY[k] - SoundPlayer.viewY(0) + 220) % 220 + SoundPlayer.viewY(0);
                                        stormGraphics.setColor(dropColor[k]);
                                        BaseGame.drawLine(dropX[k] - SoundPlayer.viewX(0), dropY[k] - SoundPlayer.viewY(0), dropX[k] - SoundPlayer.viewX(0) - 2,
                                                dropY[k] - SoundPlayer.viewY(0) + 5);
                                    }
                                }
                                // Faixas pretas em cima e embaixo.
                                Graphics barGraphics = BaseGame.graphics;
                                if (letterbox) {
                                    // The bars grow or shrink by 2 pixels per frame, so they reach
                                    // 24 in 12 frames.
                                    if ((letterboxHeight += 2) > 24) {
                                        letterboxHeight = 24;
                                    }
                                } else if ((letterboxHeight -= 2) < 0) {
                                    letterboxHeight = 0;
                                }
                                if (letterboxHeight > 0) {
                                    // At full height the limit is 22, so rows 0 to 20 are drawn:
                                    // 11 strips of 2 pixels per bar.
                                    int limit = letterboxHeight - 2;
                                    for (int row = 0; row < limit; row += 2) {
                                        // Alpha fades with distance from the edge. Row 0 gives
                                        // 255, row 12 gives 34 + 110 = 144, and row 22 gives 52.
                                        // The bottom bar mirrors the top at 218 - row.
                                        int alpha = (34 + 221 * (24 - row) / 24) & 0xff;
                                        BaseGame.setAlphaColor(alpha << 24);
                                        BaseGame.fillAlphaRect(barGraphics, 0, row, 176, 2);
                                        BaseGame.fillAlphaRect(barGraphics, 0, 218 - row, 176, 2);
                                    }
                                }
                                // Example starting from 8: the decrements give 7 (black), 5
                                // (white), 3 (black) and 1 (white), and end at -1, where Java's %
                                // gives -1 and nothing is drawn.
                                if (screenFlash >= 0) {
                                    if (--screenFlash % 4 == 3) {
                                        BaseGame.setDrawColor(0);
                                        BaseGame.fillRect(0, 0, 176, 220);
                                    }
                                    if (screenFlash % 4 == 1) {
                                        BaseGame.setDrawColor(-1);
                                        BaseGame.fillRect(0, 0, 176, 220);
                                    }
                                }
                                // Moldura vermelha pulsante de alerta.
                                if (alertTime > 0) {
                                    alertTime--;
                                    if ((alertAlpha -= 10) <= 0) {
                                        alertAlpha = 60;
                                    }
                                    // The alpha is 255 * alertAlpha / 100 in the top byte, so 60
                                    // gives 153 and 10 gives 25.
                                    BaseGame.setAlphaColor(255 * alertAlpha / 100 << 24 | 0xff0000);
                                    // The top and bottom strips span x 5 to 171 and the side
                                    // strips cover the full height, so the corners are not painted
                                    // twice.
                                    BaseGame.fillAlphaRect(BaseGame.graphics, 5, 0, 166, 5);
                                    BaseGame.fillAlphaRect(BaseGame.graphics, 5, 215, 166, 5);
                                    BaseGame.fillAlphaRect(BaseGame.graphics, 0, 0, 5, 220);
                                    BaseGame.fillAlphaRect(BaseGame.graphics, 171, 0, 5, 220);
                                }
                            }
                            Effect.renderHud();
                            // Efeito de zoom da imagem 22 ao entrar ou sair da fase.
                            Graphics zoomGraphics = BaseGame.graphics;
                            zoomBlock: {
                                // Growing stops drawing once zoom reaches 80, and shrinking paints
                                // black once it is 15 or less; between these the image is drawn at
                                // zoom percent.
                                if (zoomIn) {
                                    if ((zoom += 10) >= 80) {
                                        break zoomBlock;
                                    }
                                } else if ((zoom -= 10) <= 15) {
                                    BaseGame.setDrawColor(0);
                                    BaseGame.fillRect(0, 0, 176, 220);
                                    break zoomBlock;
                                }
                                Layer layer = sprites[22];
                                int frame = layer.frameIndex(14, 0);
                                int frameW = layer.frameWidth(frame);
                                int frameH = layer.frameHeight(frame);
                                int[] src;
                                int[] dst;
                                // dst must hold one output band of 176 by 55 = 9680 pixels, so a
                                // missing or shorter buffer is replaced.
                                if ((dst = Layer.swapBuffer(src = layer.framePixels(frame))) == null || dst.length < 9680) {
                                    dst = new int[9680];
                                }
                                // A zoom of 50 gives 88 by 110.
                                int scaledW = 176 * zoom / 100;
                                int scaledH = 220 * zoom / 100;
                                if (zoom <= 100) {
                                    // The image is centred, so zoom 50 gives left 44 and top 55,
                                    // and the black fills cover the margins around it.
                                    int left = (176 - scaledW) / 2;
                                    int top = (220 - scaledH) / 2;
                                    BaseGame.setDrawColor(0);
                                    BaseGame.fillRect(0, 0, left, 220);
                                    BaseGame.fillRect(left + scaledW, 0, left + 10, 220);
                                    BaseGame.fillRect(0, 0, 176, top);
                                    BaseGame.fillRect(0, top + scaledH - 5, 176, top + 10);
                                    // The source is scaled in four horizontal bands of frameH / 4
                                    // rows, each scaled to scaledH / 4 rows; rows left over by
                                    // these divisions are not drawn.
                                    int bandH = frameH >> 2;
                                    int outBandH = scaledH >> 2;
                                    int bandSize = frameW * bandH;
                                    for (int band = 0; band < 4; band++) {
                                        if (band != 0) {
                                            // Band n is moved to the start of src before scaling,
                                            // which overwrites band 0's rows in the array
                                            // framePixels returned. The bands are taken in order,
                                            // so each source band is read before any later copy
                                            // touches it.
                                            System.arraycopy(src, band * bandSize, src, 0, bandSize);
                                        }
                                        scaleImage(src, dst, frameW, bandH, scaledW, outBandH);
                                        BaseGame.drawRgb(zoomGraphics, dst, 0, scaledW, left, top + outBandH * band, scaledW, outBandH, true);
                                    }
                                } else {
                                    // Above 100 percent the frame is cropped at its centre: zoom
                                    // 120 gives 211 by 264, so cropX is 17, cropY is 22 and cropW
                                    // is frameW - 34.
                                    int cropX = (scaledW - 176) / 2;
                                    int cropY = (scaledH - 220) / 2;
                                    int cropW = frameW - (cropX << 1);
                                    int cropH = frameH - (cropY << 1);
                                    // An empty crop draws nothing.
                                    if (cropW <= 0 || cropH <= 0) {
                                        break zoomBlock;
                                    }
                                    for (int row = 0; row < cropH; row++) {
                                        int outRow = row * cropW;
                                        int inRow = (row + cropY) * frameW + cropX;
                                        for (int col = 0; col < cropW; col++) {
                                            dst[outRow + col] = src[inRow + col];
                                        }
                                    }
                                    // The packed crop is copied back into src so the band loop
                                    // reads rows of width cropW.
                                    int count = cropW * cropH;
                                    for (int k = 0; k < count; k++) {
                                        src[k] = dst[k];
                                    }
                                    int bandH = cropH >> 2;
                                    int bandSize = cropW * bandH;
                                    for (int band = 0; band < 4; band++) {
                                        if (band != 0) {
                                            System.arraycopy(src, band * bandSize, src, 0, bandSize);
                                        }
                                        // Each band becomes 176 by 55, and four of them fill the
                                        // 220 rows.
                                        scaleImage(src, dst, cropW, bandH, 176, 55);
                                        BaseGame.drawRgb(zoomGraphics, dst, 0, 176, 0, band * 55, 176, 55, true);
                                    }
                                }
                                // Text 5 is drawn in the corner at (172, 216) while an effect
                                // target exists and a ready cutscene runs. Because it sits inside
                                // zoomBlock, it is skipped in frames that leave that block early.
                                if (Effect.activeTarget != null && currentState == 10 && cutscene != null && cutscene.ready) {
                                    sprites[1].setFrame(5);
                                    sprites[1].drawSprite(zoomGraphics, textFor(5), 172, 216, 40);
                                }
                            }
                            // The popup is drawn last, above everything else.
                            if (popup != null) {
                                popup.draw();
                            }
                        }
                        // This pairs with the Effect.beginRender call at the start of the draw.
                        Effect.endRender();
                    }
                    // A system pause (msg 5, from hideNotify) starts the pause clock, and the
                    // resume (msg 4, from showNotify) adds the paused time to pausedTotal.
                    if (msg == 4) {
                        gamePaused = false;
                        if (pauseStart != 0L) {
                            pausedTotal += System.currentTimeMillis() - pauseStart;
                            pauseStart = 0L;
                        }
                    }
                    if (msg == 5) {
                        gamePaused = true;
                        if (pauseStart == 0L) {
                            pauseStart = System.currentTimeMillis();
                        }
                    }
                    // Leaving state 10 starts the pause clock, and the next entry adds the time
                    // spent away to pausedTotal.
                    if (msg == 3 && pauseStart == 0L) {
                        pauseStart = System.currentTimeMillis();
                    }
                    break;
                }
                case 11: {
                    if (msg == 0) {
                        setMessages(-2, -1, false);
                        Effect.clearSlot(1);
                        Effect.clearSlot(2);
                        // Its script runs in slot 2 after slots 1 and 2 have been cleared.
                        runScript(screenRecords[5], 2);
                    }

                    if (msg == 1) {
                        // Key 65536 plays sound 33 and returns to state 6 when that was the
                        // previous state, and to state 7 otherwise; return and break both end the
                        // message.
                        if (isJustPressed(65536)) {
                            playSfx(33);
                            // Volta para a tela de onde veio.
                            if (previousState == 6) {
                                setState(6);
                                return;
                            }
                            setState(7);
                            break;
                        }
                        // The updates and draws of slot 2 run with suppressOutput raised and lower
                        // it right afterwards.
                        Effect.suppressOutput = true;
                        Effect.updateSlot(2);
                        Effect.suppressOutput = false;
                    }

                    if (msg == 2) {
                            Effect.suppressOutput = true;
                            Effect.renderSlot(2);
                            Effect.suppressOutput = false;
                    }
                    if (msg == 3) {
                        Effect.clearSlot(1);
                        Effect.clearSlot(2);
                    }
                    break;
                }
                // States 12, 13 and 15 to 21 each pass every message to a single helper.
                case 12:
                    runInstructions(msg);
                    break;

                case 13:
                    runDifficulty(msg);
                    break;

                case 15:
                    updateExtras(msg);
                    break;

                case 16:
                    updateLevelSelect(msg);
                    break;

                case 17:
                    updateShop(msg);
                    break;

                case 18:
                    updateEndingMessage(msg);
                    break;

                case 19:
                    updateFailMenu(msg);
                    break;

                case 20:
                    updateResults(msg);
                    break;
                case 21:
                    updateDifficultyPrompt(msg);
                    break;
                // A state without a case lands here: a text naming the state and the message is
                // built, and the message is not otherwise handled.
                default:
                    StringBuffer sb = new StringBuffer("State [");
                    sb.append(currentState);
                    sb.append("] is undefined. Message sent was: ");
                    String dbgMsg = sb.append(msg).toString();
                    break;
            }

        } catch (Exception e) {
            // The catch builds a text with the message and state ids and then returns normally.
            StringBuffer sb = new StringBuffer("Exception from StateMachine messageID[");
            sb.append(msg);
            sb.append("] and stateID[");
            sb.append(currentState);
            sb.append("]");
            String dbgMsg = sb.toString();
        }
    }

}
