import com.nokia.mid.ui.DeviceControl;

// The shop, result and key-setup state handlers of GameScreen, its frame paint and update,
// and the hide and show callbacks. Members used here and declared elsewhere in the class:
//   public static void setState(int state)
//   private void onStateMessage(int message)
//   private static void setMessages(int first, int second, boolean flag)
//   private static void drawMessages()
//   public static void flushCommand(int id)
//   static void runScript(byte[] data, int index)
//   private static void openTitle(int id, boolean flag)
//   private static void openSubMenu(int id, int value, boolean flag)
//   private static int findTierIndex(int id)
//   public static void selectOption(int sound)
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
//   private static void releaseResources()
//   public static void playMusic(int track, boolean loop)
//   public static boolean hasSavedGame()
//   protected final void keyReleased(int keyCode)
public final class GameScreen extends BaseGame {
    private static int mState;
    public static int currentState;
    public static int activeIndex;
    private static boolean dirty2;
    private static boolean isSaving;
    private static int cameraX2;
    private static int cameraY2;
    private static int lastState = -1;
    private static int bottomMessageId = -1;
    private static boolean isPaused = false;
    private static int mNextPhase;
    private static int lastOption;
    private static boolean finished;
    private static int[] MENU_IDS = {229, 101, 60};
    private static int[] lookupTable;
    private static int[] valueTable;
    public static int[] activeItems;
    private static int[] flags;
    public static int cursor;
    private static int frameTick;
    private static boolean cheatDisabled;
    public static boolean isCutscene;
    private static boolean actionPending;
    private static int hudAlpha;
    private static int actionId;
    private static String extraText;
    private static int actionArg;
    private static boolean bossActive;
    private static int nextSpawnTick;
    private static int[] itemData;
    private static int itemEnd;
    static byte[][] PALETTE_DATA;
    public static boolean featureEnabled;
    public static boolean bonusAwarded;
    static Level currentLevel;
    static int stateValue;
    static int stateExtra;
    static SoundPlayer soundPlayer;
    private static long pauseStart;
    public static int bonusCounter;
    private static int[] pendingValues;
    private static boolean extraLifeGiven;
    public static int levelState;
    public static int[] fixedValues;
    static int gravityOn;
    private static int keysRaw;
    private static int edgeCount;
    private static int faceCount;
    static int frameCounter;
    private static int colorIndex;
    private static int keysReleasedRaw;
    private static int lightLevel;
    private static int fogDensity;
    public static int[] enemyCoords;
    public static int cameraY;
    public static int reserved;
    private static int[] scoreMultipliers;
    private static int bonusTimer;
    private static boolean mShowCheats;
    private static boolean abilityUnlocked;
    private static int mCheatCursor;
    private static int mCheatCount;
    private static int currentHealth;
    public static boolean[] mCheatEnabled;
    private static String[] cheatNames;
    private static boolean shieldActive;
    static final short[][] SOUND_TABLE = {{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
    private static short[] rankThresholdsA;
    private static short[] cameraLimits;
    private static short[][] bossSpawnTable;
    private static boolean soundOnStart;
    public static int optionBits;
    public static int flagBits;
    private static boolean mDirty;
    public static Sprite[] sprites;
    private static String currentMessage;
    private static int drawMode;
    private static int drawStep;
    public static short[] iconIds;
    public static boolean needsRedraw;
    private static int replayFrame;
    private static int replayLength;
    private static long replayStartTick;
    private static int backgroundX;
    private static int backgroundSpeed;
    private static int backgroundTimer;

    /**
     * event follows the codes given to onStateMessage: 0 on entering a state, 1 per update, 2 per
     * paint, 3 on leaving, 4 on show, 5 on hide.
     */
    private void handleMenuEvent(int event) {
        int offset;
        if (event == 0) {
            if (mState == 7) {
                setMessages(-2, -1, false);
            } else {
                setMessages(-1, -2, false);
            }
            flushCommand(0);
            MenuPanel.init(1);
            runScript(PALETTE_DATA[8], 1);
            drawMode = 1;
            drawStep = 0;
            needsRedraw = true;
            // Slots used: 0 row, 1 tier (0..2), 2 coins added this session, 3 added flag, 4 focus
            // mode, 5 target row, 7 redraw flag, 9 previous counterL.
            activeItems = new int[10];
        }
        if (event == 3) {
            if (mState != 7) {
                PlayerData.save(true);
            }
            MenuPanel.init(1);
        }
        if (event == 1) {
            if (actionPending) {
                actionPending = false;
                drawStep = 0;
                drawMode = 1;
                // Single-message dialog: apply the upgrade bonus to the live value. The maxima are
                // assigned, not added, so recomputing them more than once gives the same result.
                if (hudAlpha == 0) {
                    if (activeItems[0] == 0) {
                        currentLevel.energy += rankThresholdsA[upgradeLevel(0)];
                        Level.maxEnergy = Level.baseEnergy[PlayerData.lastValue] + rankThresholdsA[upgradeLevel(0)];
                    } else if (activeItems[0] == 2) {
                        PlayerData.counterA += cameraLimits[upgradeLevel(2)];
                        Level.maxHealth = 800 + cameraLimits[upgradeLevel(2)];
                    }
                    Level.maxEnergy = Level.baseEnergy[PlayerData.lastValue] + rankThresholdsA[upgradeLevel(0)];
                    Level.maxHealth = 800 + cameraLimits[upgradeLevel(2)];
                    return;
                }
                // 284 and 309 are the confirm prompts opened by this menu. actionArg 1 is the
                // first choice. Any other choice returns the coins taken at the decrement below to
                // counterB.
                if (actionId == 284 || actionId == 309) {
                    if (actionArg == 1) {
                        PlayerData.buyUpgrade(activeItems[0], activeItems[2]);
                    } else {
                        PlayerData.counterB += activeItems[2];
                    }
                    // Reset the session count and flag so the next purchase starts from zero.
                    activeItems[2] = 0;
                    activeItems[3] = 0;
                    // -1 from findTierIndex means no title is shown. Otherwise the title is read
                    // from bossSpawnTable[row][tier index].
                    if (actionArg == 1 && (offset = findTierIndex(activeItems[0])) != -1) {
                        openTitle(bossSpawnTable[activeItems[0]][offset], false);
                        isCutscene = true;
                        drawMode = 1;
                        drawStep = 0;
                    }
                    Level.maxEnergy = Level.baseEnergy[PlayerData.lastValue] + rankThresholdsA[upgradeLevel(0)];
                    Level.maxHealth = 800 + cameraLimits[upgradeLevel(2)];
                    return;
                }
            } else {
                // The flag is raised only for the duration of the MenuPanel call, here and in
                // paint.
                MenuPanel.pauseStart = true;
                MenuPanel.update(1);
                MenuPanel.pauseStart = false;
                // Labelled so the guards below can abandon tier input in one jump.
                upgradeInput: {
                    if (activeItems[4] == 2) {
                        if (!isPressed(16416) && !isReleased(16416)) {
                            if (isJustPressed(4112)) {
                                selectOption(32);
                                clearKeys();
                                activeItems[1]--;
                                // Adding 3 before % keeps the index in 0..2, because Java % keeps
                                // the sign: 0 - 1 = -1 becomes (-1 + 3) % 3 = 2.
                                activeItems[1] = (activeItems[1] + 3) % 3;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            } else if (isJustPressed(8256)) {
                                selectOption(32);
                                clearKeys();
                                activeItems[1]++;
                                activeItems[1] = activeItems[1] % 3;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            } else if (isJustPressed(1028)) {
                                selectOption(32);
                                clearKeys();
                                activeItems[5] = activeItems[0];
                                activeItems[5]--;
                                // Same wrap as the tier index, but into activeItems[5] as the
                                // target row. activeItems[0] itself is left unchanged, and focus
                                // moves to mode 1.
                                activeItems[5] = (activeItems[5] + 3) % 3;
                                activeItems[4] = 1;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            } else if (isJustPressed(2304)) {
                                selectOption(32);
                                clearKeys();
                                activeItems[5] = activeItems[0];
                                activeItems[5]++;
                                activeItems[5] = activeItems[5] % 3;
                                activeItems[4] = 1;
                                activeItems[7] = 1;
                                needsRedraw = true;
                            }
                        } else {
                            // A release commits the coins added so far. While the key is held, one
                            // coin is added per update.
                            boolean result = isReleased(16416);
                            offset = 0;
                            // offset is the sum of this item's three SOUND_TABLE tier entries. The
                            // increment below is undone when the count is already past it.
                            for (int tier = 0; tier < 3; tier++) {
                                offset += SOUND_TABLE[activeItems[0]][tier];
                            }
                            int n1 = getResourceCount(activeItems[0]);
                            int n2 = getTierCost(activeItems[0]);
                            int remaining = n2 - n1;
                            // && binds tighter than ||, so this stops when nothing remains to pay,
                            // when no coins are left and nothing was added this session
                            // (activeItems[3] != 1), or when the item is fully unlocked. Each
                            // break skips the counterL update below.
                            if (remaining <= 0 || PlayerData.counterB <= 0 && activeItems[3] != 1 || isFullyUnlocked(activeItems[0])) {
                                break upgradeInput;
                            }
                            if (result) {
                                if (activeItems[2] > 0) {
                                    openSubMenu(284, 0, false);
                                    isCutscene = true;
                                    drawMode = 1;
                                    drawStep = 0;
                                }
                                break upgradeInput;
                            }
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
                                if (remaining == 0) {
                                    // Row * 3 + tier gives a 3x3 grid index, so 8 is row 2 tier 2,
                                    // the last cell. That cell opens 284 instead of 309.
                                    n1 = activeItems[0] * 3 + findTierIndex(activeItems[0]);
                                    if (n1 != 8) {
                                        openSubMenu(309, 0, false);
                                    } else {
                                        openSubMenu(284, 0, false);
                                    }
                                    isCutscene = true;
                                    drawMode = 1;
                                    drawStep = 0;
                                    clearKeys();
                                }
                            }
                            needsRedraw = true;
                        }
                        activeItems[9] = PlayerData.counterL;
                        // Reads as (tier 2 and unlocked) or (flagEnabled and cell 8). counterL
                        // gets the grid index, e.g. row 1 tier 2 gives 5.
                        if (activeItems[1] == 2 && isUnlockedTier(activeItems[0], activeItems[1]) || PlayerData.flagEnabled && activeItems[0] * 3 + activeItems[1] == 8) {
                            PlayerData.counterL = activeItems[0] * 3 + activeItems[1];
                        }
                        if (activeItems[9] != PlayerData.counterL) {
                            selectOption(33);
                        }
                    }
                }
                // mState holds the state that was left when this one was entered. Backing out
                // returns there, but only when no coins are pending.
                if (mState == 7) {
                    if (activeItems[2] == 0 && isJustPressed(65536)) {
                        selectOption(33);
                        setState(mState);
                    }
                    setMessages(activeItems[2] != 0 ? -1 : -2, -1, false);
                } else if (isJustPressed(32768)) {
                    selectOption(33);
                    if ((flagBits & 0x10) == 0) {
                        lastOption = 10;
                        mNextPhase = 1;
                        setState(3);
                    } else {
                        setState(21);
                    }
                }
                updateFade(true);
            }
        }
        if (event == 2) {
            MenuPanel.pauseStart = true;
            // The menu is rendered into the back buffer only when a redraw is due and no dialog is
            // up. The buffer is copied every frame, and the menu is painted over it. graphics and
            // the clip are restored to the screen afterwards.
            if (needsRedraw || fullRedraw) {
                if (!isCutscene) {
                    graphics = bufferGraphics;
                    MenuPanel.paint(1);
                    graphics = null;
                    graphics = screenGraphics;
                    setClip(0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
            graphics.drawImage(bufferImage, 0, 0, 0);
            MenuPanel.paint(1);
            MenuPanel.pauseStart = false;
        }
        // Bit 0x200 of the millisecond clock flips every 512 ms, which makes the label blink.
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

    private static void handleResultEvent(int event) {
        short[] textLayout;
        if (event == 0) {
            setMessages(-1, -1, false);
            if ((flagBits & 0x20) != 0) {
                currentMessage = getText(106);
            } else {
                // One text per lastValue, starting at id 330.
                currentMessage = getText(330 + PlayerData.lastValue);
            }
            textLayout = sprites[1].wrapText(currentMessage, screenWidth - 20, 0);
            iconIds = textLayout;
            soundOnStart = true;
            drawMode = 0;
            flushCommand(0);
        }
        if (event == 1 && isJustPressed(16416)) {
            selectOption(33);
            setState(12);
        }
        if (event == 2) {
            graphics.setColor(0);
            // soundOnStart marks the first paint. It clears the whole screen and draws the message
            // once; later paints clear only the bottom third, e.g. 208 high clears from y 139
            // down.
            if (soundOnStart) {
                fillRect(0, 0, screenWidth, screenHeight);
            } else {
                fillRect(0, screenHeight - screenHeight / 3, screenWidth, screenHeight);
            }
            sprites[1].setPalette(0);
            if (soundOnStart) {
                sprites[1].drawWrapped(graphics, currentMessage, iconIds, screenWidth >> 1, screenHeight >> -19, 0, 999, 17);
            }
            sprites[1].finishText();
            soundOnStart = false;
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                sprites[1].setPalette(0);
                textLayout = sprites[1].wrapText(getText(38), 120, 0);
                sprites[1].drawWrapped(graphics, getText(38), textLayout, 88, 170, 0, 2, 17);
            }
        }
    }

    private static void handleOptionsEvent(int event) {
        if (event == 0) {
            setMessages(-1, -1, false);
            flushCommand(0);
            ImageDrawer.open(getText(36), 0);
        }
        if (event == 1) {
            int n = 0;
            if (isJustPressed(1028)) {
                n = 21;
            } else if (isJustPressed(2304)) {
                n = 32;
            } else if (isJustPressed(4112)) {
                n = 23;
            } else if (isJustPressed(8256)) {
                n = 24;
            } else if (isJustPressed(49184)) {
                n = 25;
            } else if (isJustPressed(65536)) {
                n = 26;
            }
            // n is 0 when none of the mapped keys was pressed this update. A true result leaves
            // for state 5.
            boolean bl2 = ImageDrawer.handleKey(n);
            if (bl2) {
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

    GameScreen(Object owner, Object source) {
        super(owner, source);
        currentState = 0;
        mState = -1;
        activeIndex = -1;
        dirty2 = false;
        // Makes the first update send the enter message for state 0. The -1 values mean no
        // previous and no pending state.
        isSaving = true;
        cameraX2 = 0;
        cameraY2 = 0;
    }

    final void renderFrame() {
        int n = -1;
        int n2 = keyStateCount;
        // Scans from the highest index down for a key whose state is 1.
        while (--n2 >= 0) {
            if (keyStates[n2] != 1) continue;
            n = n2;
            break;
        }
        // Any held key restarts the backlight timer
        if (n != -1) {
            backgroundX = tickCount;
        }
        // After more than backgroundSpeed ticks without such a key, the backlight is set to level
        // 100.
        if (tickCount - backgroundX > backgroundSpeed) {
            DeviceControl.setLights(0, 100);
            backgroundX = 0;
        }
        if (abilityUnlocked) {
            drawCheatPanel();
            return;
        }
        GameScreen lh = this;
        if (currentState != 10 && (needsRedraw || fullRedraw) && lastOption != 10) {
            graphics.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
        }
        if (isCutscene) {
            if (needsRedraw || fullRedraw) {
                lh.onStateMessage(2);
                // The dialog is revealed from the centre as drawStep grows toward 600. - binds
                // tighter than >>, so with width 176 and step 300 the clip is 88 wide at x 44.
                int n7 = screenWidth * drawStep / 600;
                setClip(screenWidth - n7 >> 1, 0, n7, screenHeight);
                fillBlended(0, 0, screenWidth, screenHeight, 2130706432, 2130706432, 16);
                int n8 = 110;
                if (hudAlpha == 2) {
                    int n9 = nextSpawnTick + itemData.length;
                    n9 += 32;
                    if (currentState != 18 && currentState != 6) {
                        sprites[55].drawFrame(graphics, 13, 0, 88, 110, 0);
                    } else {
                        n8 -= 50;
                        sprites[55].drawFrame(graphics, 37, 0, 88, 110, 0);
                    }
                    int n3 = n8 - (n9 >> 1) + (nextSpawnTick >> 1);
                    if (!bonusAwarded && actionId == 46) {
                        --n3;
                    }
                    sprites[1].setPalette(1);
                    iconIds = sprites[1].wrapText(currentMessage, 146, 220);
                    sprites[1].drawWrapped(graphics, currentMessage, iconIds, screenWidth >> 1, n3, 0, 999, 3);
                    n3 += (nextSpawnTick >> 1) + 1 + 15;
                    for (int n6 = 0; n6 < itemData.length; ++n6) {
                        sprites[1].setPalette(1);
                        if (n6 == actionArg) {
                            drawHighlight(13, n3 - 7, 150, 14);
                            sprites[1].setPalette(0);
                        }
                        // High bit marks a disabled entry
                        if ((itemData[n6] & Integer.MIN_VALUE) != 0) {
                            sprites[1].setPalette(2);
                        }
                        // Text id is the low 28 bits; the top bits are flags.
                        int n5 = itemData[n6] & 0xFFFFFFF;
                        sprites[1].drawString(graphics, getText(n5), screenWidth >> 1, n3 - 1, 3);
                        n3 += 15;
                    }
                    if (!bonusAwarded && actionId == 46) {
                        String string = getText(324);
                        sprites[1].setPalette(1);
                        iconIds = sprites[1].wrapText(string, 146, 220);
                        sprites[1].drawWrapped(graphics, string, iconIds, screenWidth >> 1, n3 + 15 + 22, 0, 999, 3);
                    }
                } else if (hudAlpha == 0) {
                    sprites[55].drawFrame(graphics, 13, 0, 88, 110, 0);
                    sprites[1].setPalette(1);
                    iconIds = sprites[1].wrapText(currentMessage, 146, 220);
                    sprites[1].drawWrapped(graphics, currentMessage, iconIds, screenWidth >> 1, 110, 0, 999, 3);
                    sprites[1].setPalette(0);
                } else if (hudAlpha == 1) {
                    // Two-choice dialog: actionArg 1 highlights the first row, 0 the second, and 3
                    // neither.
                    int n10 = nextSpawnTick + itemEnd;
                    n10 += 34;
                    sprites[55].drawFrame(graphics, 13, 0, 88, 110, 0);
                    int n3 = 110 - (n10 >> 1) + 1 + (nextSpawnTick >> 1) + (actionId == 232 ? -20 : 0);
                    sprites[1].setPalette(1);
                    iconIds = sprites[1].wrapText(currentMessage, 146, 220);
                    sprites[1].drawWrapped(graphics, currentMessage, iconIds, screenWidth >> 1, n3, 0, 999, 3);
                    int n11 = n3 + ((nextSpawnTick >> 1) + 15 + 1);
                    if (actionArg != 3) {
                        drawHighlight(13, n11 - 7 + (actionArg == 1 ? 0 : 15), 150, 14);
                    }
                    sprites[1].setPalette(actionArg == 1 ? 0 : 1);
                    sprites[1].drawString(graphics, actionId == 232 ? getText(298) : getText(6), screenWidth >> 1, n11, 3);
                    n11 += 15;
                    sprites[1].setPalette(actionArg == 0 ? 0 : 1);
                    sprites[1].drawString(graphics, actionId == 232 ? getText(299) : getText(7), screenWidth >> 1, n11, 3);
                    if (actionId == 232) {
                        String string = getText(328);
                        if (actionArg == 0) {
                            string = getText(329);
                        }
                        if (string == null) {
                            string = "";
                        }
                        sprites[1].setPalette(1);
                        iconIds = sprites[1].wrapText(string, 146, 220);
                        sprites[1].drawWrapped(graphics, string, iconIds, screenWidth >> 1, n11 + (nextSpawnTick << 1) + 15 - 5, 0, 999, 3);
                    }
                    sprites[1].setPalette(0);
                }
                // Soft-key state is saved, replaced for the dialog, and restored, so the
                // underlying state keeps its own labels.
                int n6 = lastState;
                int n5 = bottomMessageId;
                boolean bl2 = isPaused;
                if (bossActive) {
                    if (actionId == 28) {
                        setMessages(-3, -2, true);
                    } else {
                        setMessages(-2, -2, true);
                    }
                } else {
                    setMessages(-1, -2, true);
                }
                drawMessages();
                setMessages(n5, n6, bl2);
                needsRedraw = false;
            }
        } else {
            lh.onStateMessage(2);
            drawMessages();
        }
        if (mCheatEnabled[1]) {
            int n3 = (int) (Runtime.getRuntime().freeMemory() / 1024L);
            int n13 = (int) (Runtime.getRuntime().totalMemory() / 1024L);
            if (sprites != null && sprites[1] != null && sprites[1].getImage() != null) {
                setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(-16777216);
                fillRect(0, 0, screenWidth, 20);
                graphics.setColor(-1);
                drawString(new StringBuffer().append("HEAP = ").append(n13 - n3).append("K / ").append(n13).append("K").append("    usetime :").append(formatTime()).toString(), 5, 5, 20);
            }
        }
        if (mCheatEnabled[0]) {
            ++replayFrame;
            long l = System.currentTimeMillis();
            if (l - replayStartTick > 1000L) {
                // Frames over the last second or more, e.g. 45 frames in 1500 ms gives 30.
                replayLength = replayFrame * 1000 / (int) (l - replayStartTick);
                replayFrame = 0;
                replayStartTick = l;
            }
            if (sprites != null && sprites[1] != null && sprites[1].getImage() != null) {
                // Sits below the heap bar when that is also shown.
                int n4 = mCheatEnabled[1] ? 20 : 0;
                setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(-16777216);
                fillRect(0, n4, screenWidth / 3, 20);
                graphics.setColor(-1);
                drawString(new StringBuffer().append("FPS = ").append(replayLength).toString(), 5, n4 + 5, 20);
            }
        }
        SoundPlayer.update();
        if (mShowCheats) {
            drawCheatPanel();
        }
    }

    public final void updateFrame() {
        // fogDensity counts updates since the last one that had a press, and lightLevel keeps that
        // press.
        if (gravityOn != 0) {
            lightLevel = gravityOn;
            fogDensity = 0;
        }
        ++fogDensity;
        // frameCounter counts updates while edgeCount stays the same and restarts when it changes.
        if (faceCount != edgeCount) {
            frameCounter = -1;
        }
        if (faceCount != 0) {
            ++frameCounter;
        }
        faceCount = edgeCount;
        // Latch this frame's key presses and releases
        gravityOn = keysRaw & ~keysReleasedRaw;
        colorIndex = keysReleasedRaw;
        edgeCount &= ~keysReleasedRaw;
        keysRaw = 0;
        keysReleasedRaw = 0;
        if (abilityUnlocked) {
            if (isJustPressed(1028)) {
                // currentHealth is the first visible row of a window mCheatCount rows tall.
                // Wrapping to the bottom puts it at length - count, e.g. 14 names and 8 rows gives
                // cursor 13 and top 6.
                if (--mCheatCursor < 0) {
                    mCheatCursor = cheatNames.length - 1;
                    currentHealth = cheatNames.length - mCheatCount;
                }
                if (mCheatCursor < currentHealth) {
                    currentHealth = mCheatCursor;
                }
            } else if (isJustPressed(2304)) {
                if (++mCheatCursor >= cheatNames.length) {
                    mCheatCursor = 0;
                    currentHealth = 0;
                }
                // Scrolling down never moves the window's top past length - count.
                if (mCheatCursor >= mCheatCount && mCheatCursor < cheatNames.length && currentHealth < cheatNames.length - mCheatCount) {
                    ++currentHealth;
                }
            } else if (isJustPressed(16416)) {
                mCheatEnabled[mCheatCursor] = !mCheatEnabled[mCheatCursor];
                mShowCheats = false;
                // The overlay stays on while any cheat is enabled.
                for (int i2 = 0; i2 < cheatNames.length; ++i2) {
                    mShowCheats |= mCheatEnabled[i2];
                }
                if (mCheatCursor == 11) {
                    if (mCheatEnabled[11]) {
                        PlayerData.flagEnabled = true;
                        PlayerData.counterL = 8;
                    } else {
                        // Switching cheat 11 off restores the values kept in save slots 19 and 23.
                        PlayerData.flagEnabled = PlayerData.readSlot(19) == 1;
                        PlayerData.counterL = PlayerData.readSlot(23);
                    }
                }
            } else if (hasAnyKey()) {
                abilityUnlocked = false;
                needsRedraw = true;
                clearKeys();
            }
        } else if (mShowCheats && isJustPressed(262144)) {
            clearKeys();
            abilityUnlocked = true;
        } else if (isJustPressed(scoreMultipliers[bonusTimer])) {
            // Entering the whole key sequence opens the cheat menu
            if (++bonusTimer == scoreMultipliers.length) {
                bonusTimer = 0;
                clearKeys();
                abilityUnlocked = true;
            }
        } else if (hasAnyKey()) {
            bonusTimer = 0;
        }
        if (abilityUnlocked) {
            return;
        }
        GameScreen lh = this;
        // Order matters: the old state gets its leave message, mState remembers it, and the
        // pending state becomes current. The enter message is then sent in the same update.
        if (dirty2) {
            lh.onStateMessage(3);
            dirty2 = false;
            isSaving = true;
            mState = currentState;
            currentState = activeIndex;
            activeIndex = -1;
        }
        if (isSaving) {
            isSaving = false;
            cameraX2 = 0;
            cameraY2 = 0;
            lh.onStateMessage(0);
        }
        // While a dialog is up it takes input and the state's own update is skipped. A pending
        // action clears keys so nothing reaches the state.
        if (isCutscene) {
            int n;
            if (actionPending) {
                clearKeys();
            }
            if (hudAlpha == 1 || hudAlpha == 2) {
                n = actionArg;
                if (isJustPressed(1028)) {
                    // itemEnd must be nonzero here. Adding it before % keeps the index
                    // non-negative.
                    actionArg = (--actionArg + itemEnd) % itemEnd;
                } else if (isJustPressed(2304)) {
                    actionArg = ++actionArg % itemEnd;
                }
                if (actionArg != n) {
                    selectOption(32);
                    needsRedraw = true;
                }
            }
            if (isJustPressed(49184)) {
                selectOption(33);
                frameTick = 3;
                actionPending = true;
                if (hudAlpha == 0) {
                    actionArg = 1;
                }
            }
            if (bossActive && isJustPressed(65536)) {
                selectOption(33);
                actionPending = true;
                frameTick = 3;
                if (hudAlpha == 0) {
                    actionArg = 0;
                } else {
                    // Back on a choice dialog selects 3, which leaves no row highlighted.
                    actionArg = 3;
                }
            }
            updateFade(true);
            // Once the dialog has closed, keys are dropped so its confirm press does not act on
            // the state.
            if (!isCutscene) {
                clearKeys();
                cheatDisabled = false;
            }
        } else {
            lh.onStateMessage(1);
        }
        // cameraX2 counts updates in the current state, and cameraY2 sums their frameDelta. Both
        // restart on entering a state.
        ++cameraX2;
        cameraY2 += frameDelta;
    }

    public final void hideNotify() {
        // shieldActive is always the inverse of finished.
        if (finished) {
            shieldActive = false;
        } else {
            shieldActive = true;
        }
        if (hidden) {
            return;
        }
        try {
            if (SoundPlayer.isPlaying(0)) {
                // The playing track is remembered for showNotify. Track 16, or any failure, leaves
                // nothing to resume.
                backgroundTimer = SoundPlayer.getCurrentTrack(0);
                if (backgroundTimer == 16) {
                    backgroundTimer = -1;
                }
            } else {
                backgroundTimer = -1;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            backgroundTimer = -1;
        }
        // Resources are released before the base hide, and the state is told last.
        releaseResources();
        super.hideNotify();
        onStateMessage(5);
    }

    public final void showNotify() {
        if (!hidden) {
            return;
        }
        super.showNotify();
        onStateMessage(4);
        // State 20 also gets one update right after the show message.
        if (currentState == 20) {
            onStateMessage(1);
        }
        if (currentState != 10) {
            if (backgroundTimer != -1) {
                // Only track 18 resumes looping.
                playMusic(backgroundTimer, backgroundTimer == 18);
            }
            if (currentState == 15) {
                // The sign bit of flags[0] picks the cursor row.
                cursor = (flags[0] & Integer.MIN_VALUE) == Integer.MIN_VALUE ? 1 : 0;
            }
            needsRedraw = true;
        } else if (!hasSavedGame()) {
            mDirty = true;
            setState(7);
        }
        if (isCutscene && hudAlpha == 1) {
            // The highlight is reset: first row for actionId 28, else the second.
            actionArg = actionId == 28 ? 1 : 0;
            needsRedraw = true;
        }
    }
}
