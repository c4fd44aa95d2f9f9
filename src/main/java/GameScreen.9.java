/*
 * Runs a state-driven game screen: each frame's keys are latched into edge masks and passed to the
 * current state's handler as numbered events, and the result is painted with any dialog and debug
 * readouts on top. updateFrame applies a change held in pendingState and stateChangePending by
 * sending leave (3) and then enter (0) to onStateMessage, and then sends update (1) unless a
 * dialog is shown. renderFrame sends paint (2) and draws the dialog, the heap and FPS bars and the
 * cheat panel over it. hideNotify and showNotify stop or resume the music and send events 5 and 4.
 * The shop, ending-message and extras handlers react to these event codes and share the static
 * dialog, fade and redraw fields.
 */
import com.nokia.mid.ui.DeviceControl;

// The shop, result and key-setup state handlers of GameScreen, its frame paint and update,
// and the hide and show callbacks. Members used here and declared elsewhere in the class:
//   public static void setState(int state)
//   private void onStateMessage(int message)
//   private static void setMessages(int first, int second, boolean flag)
//   private static void drawMessages()
//   public static void stopSound(int id)
//   static void runScript(byte[] data, int index)
//   private static void openTitle(int id, boolean flag)
//   private static void openSubMenu(int id, int value, boolean flag)
//   private static int findTierIndex(int id)
//   public static void playSfx(int sound)
//   public static void clearKeys()
//   public static boolean isPressed(int key)
//   public static boolean isJustPressed(int key)
//   public static boolean isReleased(int key)
//   public static boolean hasAnyKey()
//   static int getResourceCount(int id)
//   static int getTierCost(int id)
//   static boolean isFullyUnlocked(int id)
//   static boolean isUnlockedTier(int id, int tier)
//   static int upgradeLevel(int id)
//   private static boolean updateFade(boolean flag)
//   private static void drawHighlight(int x, int y, int width, int height)
//   private static String formatTime()
//   private static void drawCheatPanel()
//   private static void stopAllSounds()
//   public static void playMusic(int track, boolean loop)
//   public static boolean hasSavedGame()
//   protected final void keyReleased(int keyCode)
public final class GameScreen extends BaseGame {
    /**
     * State that was current before the last change. updateFrame sets it, it is -1 until the first
     * change, and updateShop uses it to choose its return path.
     */
    private static int previousState;
    public static int currentState;
    public static int pendingState;
    private static boolean stateChangePending;
    private static boolean enterPending;
    private static int stateFrames;
    private static int stateTime;
    /**
     * Soft-key labels last given to setMessages. renderFrame saves them before drawing a dialog's
     * labels and passes them back afterwards.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static boolean isPaused = false;
    private static int loadPhase;
    /**
     * With loadPhase, set by the shop before it switches to state 3. renderFrame also skips
     * clearing the screen while this is 10.
     */
    private static int targetState;
    /**
     * Read only by hideNotify, which stores its inverse in loadingRedraw.
     */
    private static boolean finished;
    private static int[] failMenuIds = {229, 101, 60};
    private static int[] lookupTable;
    private static int[] valueTable;
    /**
     * Scratch slots for the current state, replaced by a new 10-entry array when the shop is
     * entered. The shop uses slot 0 for the upgrade row, 1 for the tier column, 2 for coins
     * committed, 3 for a spent-coin mark, 4 for the input mode, 5 for a neighbouring row, 7 for a
     * changed mark and 9 for the earlier counterL.
     */
    public static int[] activeItems;
    private static int[] menuEntries;
    public static int cursor;
    /**
     * Set to 3 each time a dialog is confirmed or cancelled.
     */
    private static int fadeAction;
    private static boolean cursorLocked;
    public static boolean dialogShown;
    private static boolean dialogAnswered;
    /**
     * Dialog layout: 0 draws a message only, 1 draws two fixed choices and 2 draws a list taken
     * from dialogItems.
     */
    private static int dialogKind;
    private static int dialogId;
    private static String extraText;
    /**
     * Selected dialog row. Kind 0 records 1 for confirm and 0 for cancel. Kinds 1 and 2 use it as
     * a row index, and 3 means cancelled with no row chosen.
     */
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogTextHeight;
    /**
     * Text ids of list-dialog rows. The high bit marks an entry drawn in palette 2, and the low 28
     * bits give the text id.
     */
    private static int[] dialogItems;
    private static int dialogChoiceCount;
    static byte[][] screenRecords;
    public static boolean featureEnabled;
    public static boolean hardUnlocked;
    static Level player;
    static int stateValue;
    static int stateExtra;
    static SoundPlayer overlaySprite;
    private static long pauseStart;
    public static int bonusCounter;
    private static int[] pendingValues;
    private static boolean extraLifeGiven;
    public static int levelState;
    public static int[] fixedValues;
    /**
     * Key bitmasks. keysDown and keysUp gather input between updates, and updateFrame folds them
     * into keysJustPressed, keysReleased and keysHeld. It then clears them so each update sees
     * only new input.
     */
    static int keysJustPressed;
    private static int keysDown;
    private static int keysHeld;
    private static int keysPressed;
    /**
     * Counts updates for which the same keys stayed held. It is -1 on the update where the held
     * set changes.
     */
    static int keyDelay;
    private static int keysReleased;
    private static int keysUp;
    private static int lastKeysJustPressed;
    private static int repeatCounter;
    public static int[] enemyCoords;
    public static int cameraY;
    public static int reserved;
    /**
     * Keys that must be pressed one after another to open the cheat menu. cheatKeyStep is the
     * index of the next one expected.
     */
    private static int[] cheatKeySequence;
    private static int cheatKeyStep;
    private static boolean mShowCheats;
    private static boolean cheatMenuOpen;
    private static int mCheatCursor;
    private static int cheatRowsShown;
    private static int cheatTopRow;
    /**
     * Per-cheat switches indexed like cheatNames. This code reads 0 for the FPS bar, 1 for the
     * heap bar, 11 for forcing counterL and 13 for free coins.
     */
    public static boolean[] mCheatEnabled;
    private static String[] cheatNames;
    private static boolean loadingRedraw;
    /**
     * Coin cost of each of the three tiers, one row per upgrade. Rows are chosen by
     * activeItems[0], which the shop keeps between 0 and 2.
     */
    static final short[][] UPGRADE_COSTS = {{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
    /**
     * Indexed by the current upgrade level from upgradeLevel(0) and upgradeLevel(2). The bonus is
     * added to the base maximum energy or health.
     */
    private static short[] energyBonuses;
    private static short[] healthBonuses;
    /**
     * Title text ids per upgrade row, indexed by the tier index from findTierIndex, and shown
     * after a purchase is confirmed.
     */
    private static short[][] upgradeTitleIds;
    private static boolean messageFirstPaint;
    public static int optionBits;
    public static int flagBits;
    private static boolean gamePaused;
    public static Sprite[] sprites;
    private static String currentMessage;
    /**
     * The dialog reveal width is screenWidth * fadeLevel / 600, so fadeLevel 0 starts the reveal
     * closed. Handlers reset it with fadeDirection 1 whenever they open or close a dialog.
     */
    private static int fadeDirection;
    private static int fadeLevel;
    public static short[] wrappedLines;
    public static boolean needsRedraw;
    private static int fpsFrames;
    private static int fps;
    private static long lastFpsTime;
    private static int lastKeyTick;
    /**
     * Number of ticks without a held key after which renderFrame sets the backlight.
     */
    private static int backlightTimeout;
    /**
     * Music track to restart on show, or -1 for none. It is captured by hideNotify.
     */
    private static int resumeTrack;

    /**
     * Handles the shop state for event codes 0 (enter), 1 (update), 2 (paint), 3 (leave) and 4
     * (show). Coins are moved from PlayerData.counterB into activeItems[2] one per update while
     * the key is held. A confirm dialog then either buys the upgrade or refunds the coins, and
     * Level.maxEnergy and Level.maxHealth are recomputed from the resulting upgrade levels.
     */
    private void updateShop(int event) {
        int offset;
        if (event == 0) {
            // The soft-key labels differ depending on whether the shop was entered from state 7.
            if (previousState == 7) {
                setMessages(-2, -1, false);
            } else {
                setMessages(-1, -2, false);
            }
            stopSound(0);
            MenuPanel.init(1);
            runScript(screenRecords[8], 1);
            fadeDirection = 1;
            fadeLevel = 0;
            needsRedraw = true;
            // A fresh array each entry means slot 4 starts at 0, so the coin input below runs only
            // once something sets slot 4 to 2.
            activeItems = new int[10];
        }
        if (event == 3) {
            // Progress is saved on leaving unless the shop was reached from state 7.
            if (previousState != 7) {
                PlayerData.save(true);
            }
            MenuPanel.init(1);
        }
        if (event == 1) {
            // Runs on the first update after a dialog closes, because updateFrame sends no update
            // events while dialogShown is true.
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeLevel = 0;
                fadeDirection = 1;
                // Kind 0 dialogs are plain messages. Row 0 adds the energy bonus for the current
                // level to the player, and row 2 adds the health bonus to counterA.
                if (dialogKind == 0) {
                    if (activeItems[0] == 0) {
                        player.energy += energyBonuses[upgradeLevel(0)];
                        Level.maxEnergy = Level.baseEnergy[PlayerData.lastValue] + energyBonuses[upgradeLevel(0)];
                    } else if (activeItems[0] == 2) {
                        PlayerData.counterA += healthBonuses[upgradeLevel(2)];
                        Level.maxHealth = 800 + healthBonuses[upgradeLevel(2)];
                    }
                    // Both maximums are recomputed whichever row was chosen, e.g.
                    // healthBonuses[level] 150 gives Level.maxHealth 950.
                    Level.maxEnergy = Level.baseEnergy[PlayerData.lastValue] + energyBonuses[upgradeLevel(0)];
                    Level.maxHealth = 800 + healthBonuses[upgradeLevel(2)];
                    return;
                }
                // 284 and 309 are the confirm prompts opened by this menu. dialogChoice 1 is the
                // first choice. Any other choice returns the coins taken at the decrement below to
                // counterB.
                if (dialogId == 284 || dialogId == 309) {
                    if (dialogChoice == 1) {
                        PlayerData.buyUpgrade(activeItems[0], activeItems[2]);
                    } else {
                        PlayerData.counterB += activeItems[2];
                    }
                    // The committed coins are cleared either way, so a later refund cannot return
                    // them twice.
                    activeItems[2] = 0;
                    activeItems[3] = 0;
                    // -1 from findTierIndex means no title is shown. Otherwise the title is read
                    // from upgradeTitleIds[row][tier index].
                    if (dialogChoice == 1 && (offset = findTierIndex(activeItems[0])) != -1) {
                        openTitle(upgradeTitleIds[activeItems[0]][offset], false);
                        dialogShown = true;
                        fadeDirection = 1;
                        fadeLevel = 0;
                    }
                    Level.maxEnergy = Level.baseEnergy[PlayerData.lastValue] + energyBonuses[upgradeLevel(0)];
                    Level.maxHealth = 800 + healthBonuses[upgradeLevel(2)];
                    return;
                }
            } else {
                // pauseStart is true only for the length of the MenuPanel call.
                MenuPanel.pauseStart = true;
                MenuPanel.update(1);
                MenuPanel.pauseStart = false;
                upgradeInput: {
                    // Slot 4 equal to 2 is the mode in which this screen moves the tier column and
                    // spends coins.
                    if (activeItems[4] == 2) {
                        // The key-16416 branch below runs while that key is held or on the update
                        // it is released, and the other keys are ignored then.
                        if (!isPressed(16416) && !isReleased(16416)) {
                            if (isJustPressed(4112)) {
                                playSfx(32);
                                clearKeys();
                                activeItems[1]--;
                                // Adding 3 before % keeps the column in 0..2, e.g. column 0 minus
                                // 1 gives (−1+3)%3 = 2.
                                activeItems[1] = (activeItems[1] + 3) % 3;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            } else if (isJustPressed(8256)) {
                                playSfx(32);
                                clearKeys();
                                activeItems[1]++;
                                activeItems[1] = activeItems[1] % 3;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            } else if (isJustPressed(1028)) {
                                playSfx(32);
                                clearKeys();
                                // Slot 5 gets the row above or below with the same wrap over 3.
                                // Slot 4 becomes 1, so this branch stops taking input until slot 4
                                // is set to 2 again.
                                activeItems[5] = activeItems[0];
                                activeItems[5]--;
                                activeItems[5] = (activeItems[5] + 3) % 3;
                                activeItems[4] = 1;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            } else if (isJustPressed(2304)) {
                                playSfx(32);
                                clearKeys();
                                activeItems[5] = activeItems[0];
                                activeItems[5]++;
                                activeItems[5] = activeItems[5] % 3;
                                activeItems[4] = 1;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            }
                        } else {
                            boolean released = isReleased(16416);
                            offset = 0;
                            // offset is the sum of this item's three UPGRADE_COSTS tier entries.
                            // The increment below is undone when the count is already past it.
                            for (int tier = 0; tier < 3; tier++) {
                                offset += UPGRADE_COSTS[activeItems[0]][tier];
                            }
                            int n1 = getResourceCount(activeItems[0]);
                            int tierCost = getTierCost(activeItems[0]);
                            int remaining = tierCost - n1;
                            // No coins move when the tier is already paid, when the player has no
                            // coins and none were committed this hold, or when the row is fully
                            // unlocked.
                            if (remaining <= 0 || PlayerData.counterB <= 0 && activeItems[3] != 1 || isFullyUnlocked(activeItems[0])) {
                                break upgradeInput;
                            }
                            if (released) {
                                // Releasing the key asks for confirmation with prompt 284, but
                                // only if coins were committed.
                                if (activeItems[2] > 0) {
                                    openSubMenu(284, 0, false);
                                    dialogShown = true;
                                    fadeDirection = 1;
                                    fadeLevel = 0;
                                }
                                break upgradeInput;
                            }
                            // One coin per update while held. Cheat 13 keeps counterB unchanged,
                            // which gives unlimited coins.
                            if (PlayerData.counterB > 0) {
                                ++activeItems[2];
                                if (n1 > offset) {
                                    --activeItems[2];
                                    break upgradeInput;
                                }
                                if (!mCheatEnabled[13]) {
                                    --PlayerData.counterB;
                                }
                                --remaining;
                                activeItems[3] = 1;
                                // When the last coin needed is paid, the confirm prompt opens at
                                // once. Row times 3 plus tier index equal to 8 (row 2, tier index
                                // 2) uses prompt 284, and every other case uses 309.
                                if (remaining == 0) {
                                    n1 = activeItems[0] * 3 + findTierIndex(activeItems[0]);
                                    if (n1 != 8) {
                                        openSubMenu(309, 0, false);
                                    } else {
                                        openSubMenu(284, 0, false);
                                    }
                                    dialogShown = true;
                                    fadeDirection = 1;
                                    fadeLevel = 0;
                                    clearKeys();
                                }
                            }
                            needsRedraw = true;
                        }
                        activeItems[9] = PlayerData.counterL;
                        // counterL becomes the row-major tier number, e.g. row 1 column 2 gives 5.
                        // This happens only on an unlocked column 2, or with flagEnabled on number
                        // 8. The breaks above skip this step.
                        if (activeItems[1] == 2 && isUnlockedTier(activeItems[0], activeItems[1]) || PlayerData.flagEnabled && activeItems[0] * 3 + activeItems[1] == 8) {
                            PlayerData.counterL = activeItems[0] * 3 + activeItems[1];
                        }
                        // Slot 9 holds the earlier counterL, so the sound plays only when the
                        // selection actually changed.
                        if (activeItems[9] != PlayerData.counterL) {
                            playSfx(33);
                        }
                    }
                }
                // previousState holds the state that was left when this one was entered. Backing
                // out returns there, but only when no coins are pending.
                if (previousState == 7) {
                    if (activeItems[2] == 0 && isJustPressed(65536)) {
                        playSfx(33);
                        setState(previousState);
                    }
                    setMessages(activeItems[2] != 0 ? -1 : -2, -1, false);
                } else if (isJustPressed(32768)) {
                    playSfx(33);
                    // Bit 0x10 of flagBits chooses the exit. When clear, state 3 runs with
                    // targetState 10 and loadPhase 1, and when set, the state changes straight to
                    // 21.
                    if ((flagBits & 0x10) == 0) {
                        targetState = 10;
                        loadPhase = 1;
                        setState(3);
                    } else {
                        setState(21);
                    }
                }
                // Called on every update, so the fade keeps advancing while the shop is in use.
                updateFade(true);
            }
        }
        if (event == 2) {
            MenuPanel.pauseStart = true;
            // The panel is rendered into the off-screen buffer only when a redraw is due and no
            // dialog is open. graphics is switched back to the screen before drawing continues.
            if (needsRedraw || fullRedraw) {
                if (!dialogShown) {
                    graphics = bufferGraphics;
                    MenuPanel.paint(1);
                    graphics = null;
                    graphics = screenGraphics;
                    setClip(0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
            // The buffered panel is blitted every paint, and MenuPanel is then painted again
            // directly on top. While a dialog is shown, the blit keeps the last panel image behind
            // it.
            graphics.drawImage(bufferImage, 0, 0, 0);
            MenuPanel.paint(1);
            MenuPanel.pauseStart = false;
        }
        // Bit 0x200 of the clock flips every 512 ms, so the banner blinks. This check sits outside
        // the event tests and runs for any event.
        if (mCheatEnabled[13] && (System.currentTimeMillis() & 0x200L) != 0L) {
            sprites[1].setPalette(5);
            sprites[1].drawString(graphics, "CHEAT MAX COINS", 88, 20, 17);
            sprites[1].setPalette(0);
        }
        if (event == 4) {
            clearKeys();
            keyReleased(53);
        }
    }

    /**
     * Shows one full-screen text message and moves to state 12 when key 16416 is pressed. It
     * handles only enter, update and paint events.
     */
    private static void updateEndingMessage(int event) {
        short[] textLayout;
        if (event == 0) {
            setMessages(-1, -1, false);
            // Bit 0x20 of flagBits selects text 106. Otherwise the text id is 330 plus
            // PlayerData.lastValue, e.g. 332 for value 2.
            if ((flagBits & 0x20) != 0) {
                currentMessage = getText(106);
            } else {
                currentMessage = getText(330 + PlayerData.lastValue);
            }
            // Wrapped once on entry to a width 20 pixels narrower than the screen. The line table
            // is kept in wrappedLines for the paints that follow.
            textLayout = sprites[1].wrapText(currentMessage, screenWidth - 20, 0);
            wrappedLines = textLayout;
            messageFirstPaint = true;
            fadeDirection = 0;
            stopSound(0);
        }
        if (event == 1 && isJustPressed(16416)) {
            playSfx(33);
            setState(12);
        }
        if (event == 2) {
            graphics.setColor(0);
            // messageFirstPaint marks the first paint. It clears the whole screen and draws the
            // message once; later paints clear only the bottom third, e.g. 208 high clears from y
            // 139 down.
            if (messageFirstPaint) {
                fillRect(0, 0, screenWidth, screenHeight);
            } else {
                fillRect(0, screenHeight - screenHeight / 3, screenWidth, screenHeight);
            }
            sprites[1].setPalette(0);
            if (messageFirstPaint) {
                sprites[1].drawWrapped(graphics, currentMessage, wrappedLines, screenWidth >> 1, screenHeight >> -19, 0, 999, 17);
            }
            sprites[1].finishText();
            messageFirstPaint = false;
            // The prompt text 38 blinks on the 512 ms bit of the clock and is drawn into the
            // bottom area that each paint clears.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                sprites[1].setPalette(0);
                textLayout = sprites[1].wrapText(getText(38), 120, 0);
                sprites[1].drawWrapped(graphics, getText(38), textLayout, 88, 170, 0, 2, 17);
            }
        }
    }

    /**
     * Hands the extras screen to ImageDrawer. It opens with text 36, forwards a translated key
     * code on each update and pauses or resumes it on hide and show.
     */
    private static void updateExtras(int event) {
        if (event == 0) {
            setMessages(-1, -1, false);
            stopSound(0);
            ImageDrawer.open(getText(36), 0);
        }
        if (event == 1) {
            // Each matched key mask becomes a code ImageDrawer understands. The tests run in
            // order, so only the first matching mask counts.
            int drawerKey = 0;
            if (isJustPressed(1028)) {
                drawerKey = 21;
            } else if (isJustPressed(2304)) {
                drawerKey = 32;
            } else if (isJustPressed(4112)) {
                drawerKey = 23;
            } else if (isJustPressed(8256)) {
                drawerKey = 24;
            } else if (isJustPressed(49184)) {
                drawerKey = 25;
            } else if (isJustPressed(65536)) {
                drawerKey = 26;
            }
            // drawerKey is 0 when none of the mapped keys was pressed this update. A true result
            // leaves for state 5.
            boolean done = ImageDrawer.handleKey(drawerKey);
            if (done) {
                setState(5);
            }
        }
        if (event == 2) {
            ImageDrawer.paint(graphics);
        }
        if (event == 4) {
            ImageDrawer.setPaused(false);
        }
        if (event == 5) {
            ImageDrawer.setPaused(true);
        }
    }

    /**
     * Starts in state 0 with enterPending set, so the first updateFrame sends the enter event to
     * state 0. previousState -1 means no earlier state.
     */
    GameScreen(Object owner, Object source) {
        super(owner, source);
        currentState = 0;
        previousState = -1;
        pendingState = -1;
        stateChangePending = false;
        enterPending = true;
        stateFrames = 0;
        stateTime = 0;
    }

    /**
     * Paints one frame. It handles the backlight timer, clears the screen when a redraw is due and
     * sends paint to the state. It then overlays the dialog, the heap and FPS bars and the cheat
     * panel, and it ticks SoundPlayer.
     */
    final void renderFrame() {
        int heldKey = -1;
        int keyIndex = keyStateCount;
        // keyStates is scanned from the highest index down, and the first entry equal to 1 is
        // taken.
        while (--keyIndex >= 0) {
            if (keyStates[keyIndex] != 1) continue;
            heldKey = keyIndex;
            break;
        }
        // Any held key restarts the backlight timer
        if (heldKey != -1) {
            lastKeyTick = tickCount;
        }
        // After more than backlightTimeout ticks without such a key, the backlight is set to level
        // 100.
        if (tickCount - lastKeyTick > backlightTimeout) {
            DeviceControl.setLights(0, 100);
            lastKeyTick = 0;
        }
        // While the cheat menu is open, its panel replaces the whole frame and nothing else is
        // painted or ticked.
        if (cheatMenuOpen) {
            drawCheatPanel();
            return;
        }
        GameScreen self = this;
        // The clear is skipped while in or heading to state 10, and whenever no redraw is due.
        if (currentState != 10 && (needsRedraw || fullRedraw) && targetState != 10) {
            graphics.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
        }
        if (dialogShown) {
            // The dialog is repainted only when a redraw is due. Otherwise the previous frame
            // stays on screen, because nothing clears it.
            if (needsRedraw || fullRedraw) {
                self.onStateMessage(2);
                // The dialog is revealed from the centre as fadeLevel grows toward 600. - binds
                // tighter than >>, so with width 176 and step 300 the clip is 88 wide at x 44.
                int revealWidth = screenWidth * fadeLevel / 600;
                setClip(screenWidth - revealWidth >> 1, 0, revealWidth, screenHeight);
                fillBlended(0, 0, screenWidth, screenHeight, 2130706432, 2130706432, 16);
                int dialogY = 110;
                if (dialogKind == 2) {
                    // List dialog. Height is text height plus item count plus 32, e.g. text 30
                    // with 3 items gives 65. The text centre is then 110 − 32 + 15 = 93, and the
                    // first row sits at 93 + 15 + 1 + 15 = 124.
                    int dialogHeight = dialogTextHeight + dialogItems.length;
                    dialogHeight += 32;
                    // States 18 and 6 use frame 37 and lift the text and rows 50 pixels. The frame
                    // itself is still drawn at y 110.
                    if (currentState != 18 && currentState != 6) {
                        sprites[55].drawFrame(graphics, 13, 0, 88, 110, 0);
                    } else {
                        dialogY -= 50;
                        sprites[55].drawFrame(graphics, 37, 0, 88, 110, 0);
                    }
                    int rowY = dialogY - (dialogHeight >> 1) + (dialogTextHeight >> 1);
                    // Dialog 46 without hardUnlocked moves the text up one pixel and adds text 324
                    // below the rows.
                    if (!hardUnlocked && dialogId == 46) {
                        --rowY;
                    }
                    sprites[1].setPalette(1);
                    wrappedLines = sprites[1].wrapText(currentMessage, 146, 220);
                    sprites[1].drawWrapped(graphics, currentMessage, wrappedLines, screenWidth >> 1, rowY, 0, 999, 3);
                    rowY += (dialogTextHeight >> 1) + 1 + 15;
                    for (int row = 0; row < dialogItems.length; ++row) {
                        sprites[1].setPalette(1);
                        if (row == dialogChoice) {
                            drawHighlight(13, rowY - 7, 150, 14);
                            sprites[1].setPalette(0);
                        }
                        // High bit marks a disabled entry
                        if ((dialogItems[row] & Integer.MIN_VALUE) != 0) {
                            sprites[1].setPalette(2);
                        }
                        int textId = dialogItems[row] & 0xFFFFFFF;
                        sprites[1].drawString(graphics, getText(textId), screenWidth >> 1, rowY - 1, 3);
                        rowY += 15;
                    }
                    if (!hardUnlocked && dialogId == 46) {
                        String string = getText(324);
                        sprites[1].setPalette(1);
                        wrappedLines = sprites[1].wrapText(string, 146, 220);
                        sprites[1].drawWrapped(graphics, string, wrappedLines, screenWidth >> 1, rowY + 15 + 22, 0, 999, 3);
                    }
                } else if (dialogKind == 0) {
                    sprites[55].drawFrame(graphics, 13, 0, 88, 110, 0);
                    sprites[1].setPalette(1);
                    wrappedLines = sprites[1].wrapText(currentMessage, 146, 220);
                    sprites[1].drawWrapped(graphics, currentMessage, wrappedLines, screenWidth >> 1, 110, 0, 999, 3);
                    sprites[1].setPalette(0);
                } else if (dialogKind == 1) {
                    // Two-choice dialog: dialogChoice 1 highlights the first row, 0 the second, and
                    // 3 neither.
                    int dialogHeight = dialogTextHeight + dialogChoiceCount;
                    dialogHeight += 34;
                    sprites[55].drawFrame(graphics, 13, 0, 88, 110, 0);
                    int textY = 110 - (dialogHeight >> 1) + 1 + (dialogTextHeight >> 1) + (dialogId == 232 ? -20 : 0);
                    sprites[1].setPalette(1);
                    wrappedLines = sprites[1].wrapText(currentMessage, 146, 220);
                    sprites[1].drawWrapped(graphics, currentMessage, wrappedLines, screenWidth >> 1, textY, 0, 999, 3);
                    int rowY = textY + ((dialogTextHeight >> 1) + 15 + 1);
                    if (dialogChoice != 3) {
                        drawHighlight(13, rowY - 7 + (dialogChoice == 1 ? 0 : 15), 150, 14);
                    }
                    sprites[1].setPalette(dialogChoice == 1 ? 0 : 1);
                    sprites[1].drawString(graphics, dialogId == 232 ? getText(298) : getText(6), screenWidth >> 1, rowY, 3);
                    rowY += 15;
                    sprites[1].setPalette(dialogChoice == 0 ? 0 : 1);
                    sprites[1].drawString(graphics, dialogId == 232 ? getText(299) : getText(7), screenWidth >> 1, rowY, 3);
                    // Dialog 232 uses its own choice labels and adds a note that follows the
                    // highlighted row: text 328 for choice 1 or 3 and text 329 for choice 0. A
                    // null note is drawn as an empty string.
                    if (dialogId == 232) {
                        String string = getText(328);
                        if (dialogChoice == 0) {
                            string = getText(329);
                        }
                        if (string == null) {
                            string = "";
                        }
                        sprites[1].setPalette(1);
                        wrappedLines = sprites[1].wrapText(string, 146, 220);
                        sprites[1].drawWrapped(graphics, string, wrappedLines, screenWidth >> 1, rowY + (dialogTextHeight << 1) + 15 - 5, 0, 999, 3);
                    }
                    sprites[1].setPalette(0);
                }
                // The dialog's soft-key labels are drawn with the state's labels saved around
                // them, so the state's settings come back afterwards.
                int savedLeftKey = leftSoftKey;
                int savedRightKey = rightSoftKey;
                boolean savedKeyFlag = isPaused;
                // Cancelable dialogs show a cancel label as well, with dialog 28 using a different
                // one.
                if (dialogCancelable) {
                    if (dialogId == 28) {
                        setMessages(-3, -2, true);
                    } else {
                        setMessages(-2, -2, true);
                    }
                } else {
                    setMessages(-1, -2, true);
                }
                drawMessages();
                setMessages(savedRightKey, savedLeftKey, savedKeyFlag);
                needsRedraw = false;
            }
        } else {
            self.onStateMessage(2);
            drawMessages();
        }
        if (mCheatEnabled[1]) {
            int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
            int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
            if (sprites != null && sprites[1] != null && sprites[1].getImage() != null) {
                setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(-16777216);
                fillRect(0, 0, screenWidth, 20);
                graphics.setColor(-1);
                drawString(new StringBuffer().append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb).append("K").append("    usetime :").append(formatTime()).toString(), 5, 5, 20);
            }
        }
        if (mCheatEnabled[0]) {
            ++fpsFrames;
            long now = System.currentTimeMillis();
            if (now - lastFpsTime > 1000L) {
                // FPS is recomputed about once a second from frames over elapsed time, e.g. 27
                // frames in 1080 ms gives 25.
                fps = fpsFrames * 1000 / (int) (now - lastFpsTime);
                fpsFrames = 0;
                lastFpsTime = now;
            }
            if (sprites != null && sprites[1] != null && sprites[1].getImage() != null) {
                // The FPS bar moves below the heap bar when both are on. Both are drawn only once
                // the font sprite has an image.
                int barY = mCheatEnabled[1] ? 20 : 0;
                setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(-16777216);
                fillRect(0, barY, screenWidth / 3, 20);
                graphics.setColor(-1);
                drawString(new StringBuffer().append("FPS = ").append(fps).toString(), 5, barY + 5, 20);
            }
        }
        SoundPlayer.update();
        if (mShowCheats) {
            drawCheatPanel();
        }
    }

    /**
     * Advances one logic step. It latches key edges, runs the cheat menu and its key sequence, and
     * applies any pending state change. It then either drives the open dialog or sends update to
     * the current state.
     */
    public final void updateFrame() {
        // repeatCounter counts updates since the last one that had a press, and lastKeysJustPressed
        // keeps that press.
        if (keysJustPressed != 0) {
            lastKeysJustPressed = keysJustPressed;
            repeatCounter = 0;
        }
        ++repeatCounter;
        // keyDelay counts updates while keysHeld stays the same and restarts when it changes.
        if (keysPressed != keysHeld) {
            keyDelay = -1;
        }
        if (keysPressed != 0) {
            ++keyDelay;
        }
        keysPressed = keysHeld;
        // Latch this frame's key presses and releases
        keysJustPressed = keysDown & ~keysUp;
        keysReleased = keysUp;
        keysHeld &= ~keysUp;
        keysDown = 0;
        keysUp = 0;
        if (cheatMenuOpen) {
            if (isJustPressed(1028)) {
                // cheatTopRow is the first visible row of a window cheatRowsShown rows tall.
                // Wrapping to the bottom puts it at length - count, e.g. 14 names and 8 rows gives
                // cursor 13 and top 6.
                if (--mCheatCursor < 0) {
                    mCheatCursor = cheatNames.length - 1;
                    // Wrapping to the last name scrolls the window so the last rows fill it.
                    cheatTopRow = cheatNames.length - cheatRowsShown;
                }
                if (mCheatCursor < cheatTopRow) {
                    cheatTopRow = mCheatCursor;
                }
            } else if (isJustPressed(2304)) {
                if (++mCheatCursor >= cheatNames.length) {
                    mCheatCursor = 0;
                    cheatTopRow = 0;
                }
                // Moving down scrolls only once the cursor is beyond the first window and the
                // window can still move.
                if (mCheatCursor >= cheatRowsShown && mCheatCursor < cheatNames.length && cheatTopRow < cheatNames.length - cheatRowsShown) {
                    ++cheatTopRow;
                }
            } else if (isJustPressed(16416)) {
                // Toggling any cheat recomputes mShowCheats as the OR of all switches, so the
                // panel shows while at least one is on.
                mCheatEnabled[mCheatCursor] = !mCheatEnabled[mCheatCursor];
                mShowCheats = false;
                for (int i2 = 0; i2 < cheatNames.length; ++i2) {
                    mShowCheats |= mCheatEnabled[i2];
                }
                // Cheat 11 forces flagEnabled and counterL 8. Turning it off restores both from
                // save slots 19 and 23.
                if (mCheatCursor == 11) {
                    if (mCheatEnabled[11]) {
                        PlayerData.flagEnabled = true;
                        PlayerData.counterL = 8;
                    } else {
                        PlayerData.flagEnabled = PlayerData.readSlot(19) == 1;
                        PlayerData.counterL = PlayerData.readSlot(23);
                    }
                }
            } else if (hasAnyKey()) {
                cheatMenuOpen = false;
                needsRedraw = true;
                clearKeys();
            }
        } else if (mShowCheats && isJustPressed(262144)) {
            clearKeys();
            cheatMenuOpen = true;
        } else if (isJustPressed(cheatKeySequence[cheatKeyStep])) {
            // Entering the whole key sequence opens the cheat menu
            if (++cheatKeyStep == cheatKeySequence.length) {
                cheatKeyStep = 0;
                clearKeys();
                cheatMenuOpen = true;
            }
        } else if (hasAnyKey()) {
            cheatKeyStep = 0;
        }
        // No state runs while the menu is open, so the state that was active stays frozen.
        if (cheatMenuOpen) {
            return;
        }
        GameScreen self = this;
        // Order matters: the old state gets its leave message, previousState remembers it, and the
        // pending state becomes current. The enter message is then sent in the same update.
        if (stateChangePending) {
            self.onStateMessage(3);
            stateChangePending = false;
            enterPending = true;
            previousState = currentState;
            currentState = pendingState;
            pendingState = -1;
        }
        if (enterPending) {
            enterPending = false;
            stateFrames = 0;
            stateTime = 0;
            self.onStateMessage(0);
        }
        if (dialogShown) {
            int previousChoice;
            if (dialogAnswered) {
                // Keys are cleared after an answer so the closing dialog gets no further input.
                clearKeys();
            }
            if (dialogKind == 1 || dialogKind == 2) {
                previousChoice = dialogChoice;
                if (isJustPressed(1028)) {
                    // dialogChoiceCount must be nonzero here. Adding it before % keeps the index
                    // non-negative.
                    dialogChoice = (--dialogChoice + dialogChoiceCount) % dialogChoiceCount;
                } else if (isJustPressed(2304)) {
                    dialogChoice = ++dialogChoice % dialogChoiceCount;
                }
                if (dialogChoice != previousChoice) {
                    playSfx(32);
                    needsRedraw = true;
                }
            }
            // Confirm and cancel mark the dialog answered and set fadeAction 3. State handlers
            // read dialogChoice once the dialog has closed.
            if (isJustPressed(49184)) {
                playSfx(33);
                fadeAction = 3;
                dialogAnswered = true;
                if (dialogKind == 0) {
                    dialogChoice = 1;
                }
            }
            if (dialogCancelable && isJustPressed(65536)) {
                playSfx(33);
                dialogAnswered = true;
                fadeAction = 3;
                // Cancel reports 0 for a kind 0 message and 3 for choice dialogs. The shop treats
                // any choice other than 1 as a refund.
                if (dialogKind == 0) {
                    dialogChoice = 0;
                } else {
                    dialogChoice = 3;
                }
            }
            updateFade(true);
            // When dialogShown is false after updateFade, the input is flushed and cursorLocked is
            // released.
            if (!dialogShown) {
                clearKeys();
                cursorLocked = false;
            }
        } else {
            // The update event reaches the state only while no dialog is shown.
            self.onStateMessage(1);
        }
        // stateFrames counts updates in the current state, and stateTime sums their frameDelta.
        // Both restart on entering a state.
        ++stateFrames;
        stateTime += frameDelta;
    }

    /**
     * Records the music track to resume, stops all sounds and then sends hide (5) to the state.
     * Nothing after loadingRedraw runs if the screen is already hidden.
     */
    public final void hideNotify() {
        // loadingRedraw is always the inverse of finished.
        if (finished) {
            loadingRedraw = false;
        } else {
            loadingRedraw = true;
        }
        if (hidden) {
            return;
        }
        try {
            // Track 16 and any error while querying are stored as −1, so showNotify resumes
            // nothing.
            if (SoundPlayer.isPlaying(0)) {
                resumeTrack = SoundPlayer.getCurrentTrack(0);
                if (resumeTrack == 16) {
                    resumeTrack = -1;
                }
            } else {
                resumeTrack = -1;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            resumeTrack = -1;
        }
        stopAllSounds();
        super.hideNotify();
        onStateMessage(5);
    }

    /**
     * Runs only when coming back from hidden. It sends show (4), resumes the music and forces a
     * repaint, or sends state 10 without a saved game to state 7.
     */
    public final void showNotify() {
        if (!hidden) {
            return;
        }
        super.showNotify();
        onStateMessage(4);
        // State 20 also gets an immediate update event after show.
        if (currentState == 20) {
            onStateMessage(1);
        }
        if (currentState != 10) {
            if (resumeTrack != -1) {
                // Only track 18 is restarted looping.
                playMusic(resumeTrack, resumeTrack == 18);
            }
            if (currentState == 15) {
                // The sign bit of menuEntries[0] picks the cursor row.
                cursor = (menuEntries[0] & Integer.MIN_VALUE) == Integer.MIN_VALUE ? 1 : 0;
            }
            needsRedraw = true;
        } else if (!hasSavedGame()) {
            gamePaused = true;
            setState(7);
        }
        // A two-choice dialog gets its highlight reset and is repainted.
        if (dialogShown && dialogKind == 1) {
            // The highlight is reset: first row for dialogId 28, else the second.
            dialogChoice = dialogId == 28 ? 1 : 0;
            needsRedraw = true;
        }
    }
}
