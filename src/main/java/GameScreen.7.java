
/**
 * Runs three parts of the game screen on shared static state: camera tracking, the pause menu and
 * the credits roll, plus a cheat overlay and sprite-loading rules. setCameraTarget stores a camera
 * target, and followTarget or moveWithInertia then move cameraX and cameraY toward it a step at a
 * time. updatePauseMenu and updateCredits each take an event code: 0 sets the screen up, 1 reads
 * input and advances it, 2 draws it, and for the pause menu 3 leaves it. The pause menu keeps its
 * cursor and the sound state it interrupted in fields between events 0 and 3.
 */
public final class GameScreen extends BaseGame {

    private static int previousState;
    public static int variant;
    public static int pendingState;
    private static int loadPhase;
    private static int targetState;
    private static int scrollY;
    private static boolean stateFlag;
    private static boolean modeFlag;

    /**
     * Item ids given to setListItems when the pause menu opens; event 1 compares the selected
     * entry against these same ids.
     */
    public static final int[] pauseMenuIds = { 105, 100, 269, 101, 70, 60, 333 };
    private static int[] failMenuIds = { 229, 101, 60 };
    /**
     * Slot 2 holds the pause-menu cursor between visits; 0 means no saved cursor.
     */
    private static int[] cursorIndexMap;
    public static int[] activeItems;
    /**
     * The low 28 bits of each entry (mask 0xFFFFFFF) hold the item id, and every comparison masks
     * off the top bits first.
     */
    private static int[] menuEntries;
    public static int cursor;
    /**
     * Only the first itemCount slots of menuEntries are searched by removeItemById.
     */
    private static int itemCount;
    private static int fadeAction;
    private static boolean cursorLocked;
    public static boolean dialogShown;
    private static boolean dialogAnswered;
    private static int dialogId;
    private static int dialogChoice;
    static byte[][] screenRecords;
    public static boolean isLocked;
    static Actor player;
    static int modeId;
    static SoundPlayer audioPlayer;
    private static boolean extraLifeGiven;
    public static int fadeStep;
    public static int[] mBounds;
    public static int cameraX;
    public static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    public static int continueCount;
    public static int coinsCollected;
    public static int stars;
    private static boolean mShowCheats;
    private static boolean cheatMenuOpen;
    private static int mCheatCursor;
    private static int cheatRowsShown;
    private static int cheatTopRow;
    /**
     * Index 5 turns on the yellow effect outlines drawn by renderCheatOverlay.
     */
    public static boolean[] mCheatEnabled;
    private static String[] cheatNames;
    private static int[] cheatKeySequence;
    private static boolean spriteBuildImages;
    private static boolean spriteFreeData;
    /**
     * Rows are matched on columns 0 and 1 by findTriggerIndex; updateTriggers reads column 2 as a
     * selector and column 3 as flag bits.
     */
    private static int[][] spriteLoadRules;
    private static int currentPack;
    static final short[][] UPGRADE_COSTS = {{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
    private static boolean gamePaused;
    public static Sprite[] sprites;
    private static String currentMessage;
    /**
     * In the pause menu it is set to 1 on entry and on each dialog answer; in the credits, 0 means
     * the text is scrolling and 1 means the end screen of previousState 21 is showing.
     */
    private static int fadeDirection;
    private static int fadeLevel;
    public static short[] wrappedLines;
    public static boolean needsRedraw;
    /**
     * Sound state of channel 0 saved when the pause menu opens, or -1 when there is nothing to
     * resume.
     */
    private static int resumeTrack;

    /**
     * The target is the position minus an offset; only the axes whose update flag is set are
     * recomputed, so the other axis keeps its previous target.
     */
    private static void setCameraTarget(int targetX, int targetY, int offsetX, int offsetY, boolean facingRight, boolean updateX, boolean updateY) {
        if (Effect.isWide) {
            int x = Effect.pointerX;
            int y = Effect.pointerY;
            if (updateX)
                offsetX = facingRight ? 22528 + ((x * 10240) / 176) : 22528 - ((x * 10240) / 176);
            if (updateY)
                if ((player.kind != 27) && (player.kind != 29)) {
                    // The pointer y is scaled by 15872/220 and added to 28160; y=110 gives 7936
                    // and an offset of 36096.
                    offsetY = 28160 + ((y * 15872) / 220);
                } else {
                    // For player kinds 27 and 29 the passed offsetY is kept while the current
                    // frame lies within stats[11]..stats[12] inclusive.
                    int frame = player.currentFrame();
                    if ((frame < player.stats[11]) || (frame > player.stats[12]))
                        offsetY = 28160 + ((y * 15872) / 220);
                }
        } else {
            if (updateX)
                offsetX = facingRight ? offsetX + 10240 : offsetX - 10240;
            if (updateY)
                offsetY += 15872;
        }
        // cameraTargetX and cameraTargetY hold the camera target that followTarget and
        // moveWithInertia move toward.
        if (updateX) {
            cameraTargetX = targetX - offsetX;
        }
        if (updateY) {
            cameraTargetY = targetY - offsetY;
        }
    }

    /**
     * A blocked direction resets the speed to 0 before the 512 step is added; the result is
     * clamped to ±5120, so 4900 moving forward becomes 5120, not 5412.
     */
    private static int accelerate(int speed, int direction, int posX, int posY) {
        if (!BaseGame.isWalkable(speed, direction)) speed = 0;
        speed = direction >= 0 ? speed + 512 : speed - 512;
        if (Math.abs(speed) > 5120) speed = speed >= 0 ? 5120 : -5120;
        return speed;
    }

    private static int decelerate(int speed, int direction, int posX, int posY) {
        if (!BaseGame.isWalkable(speed, direction)) speed = 0;
        speed = direction >= 0 ? speed - 768 : speed + 768;
        if (Math.abs(speed) > 0) speed = 0;
        return speed;
    }

    /**
     * Zero counts as positive, so val 0 gives 256.
     */
    private static int signOf256(int val, int scale) {
        return val >= 0 ? 256 : -256;
    }

    /**
     * Each call moves a fraction of the remaining distance: a third when isWide (the whole
     * horizontal gap while animation 285 plays), a fifth otherwise.
     */
    private static void followTarget() {
        int dx = (cameraTargetX - cameraX);
        int dy = (cameraTargetY - cameraY);
        if (Effect.isWide) {
            if (player.getAnimId() == 285) {
                cameraSpeedX = dx;
            } else {
                cameraSpeedX = dx / 3;
            }
            cameraSpeedY = dy / 3;
        } else {
            cameraSpeedX = dx / 5;
            cameraSpeedY = dy / 5;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // A step smaller than 256 is raised to 256, or to the whole gap when that is less, so
        // integer division never stalls the camera short of the target: dx=600 without isWide
        // gives 120, raised to 256; dx=100 gives a step of 100 and lands on the target.
        if (Math.abs(cameraSpeedX) < 256 && ax != 0) {
            if (ax > 256) ax = 256;
            cameraSpeedX = dx > 0 ? ax : -ax;
        }
        if (Math.abs(cameraSpeedY) < 256 && ay != 0) {
            if (ay > 256) ay = 256;
            cameraSpeedY = dy > 0 ? ay : -ay;
        }
        cameraX += cameraSpeedX;
        cameraY += cameraSpeedY;
        // snapping ends once the camera is within 10 horizontally and 5 vertically of the target.
        if (player.snapping && Math.abs(cameraTargetX - cameraX) <= 10 && Math.abs(cameraTargetY - cameraY) <= 5) {
            player.snapping = false;
        }
    }

    private static void moveWithInertia() {
        int dx = (cameraTargetX - cameraX);
        int dy = (cameraTargetY - cameraY);
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // The player counts as outside when stats[27] is nonzero or any edge of its bounds reaches
        // or passes the matching edge of mBounds.
        boolean outside = (player.stats[27] != 0) || (player.bounds[0] <= mBounds[0]) || (player.bounds[2] >= mBounds[2]) || (player.bounds[1] <= mBounds[1]) || (player.bounds[3] >= mBounds[3]);
        // Inside the bounds, with no key of mask 16350 held or with the target already reached,
        // the speed decays by 768 down to 0 (1024, 256, 0); otherwise it grows by 512 up to 5120.
        if (!outside && (!isPressed(16350) || (dx == 0 && dy == 0))) {
            cameraSpeedX = Math.max(cameraSpeedX - 768, 0);
            cameraSpeedY = Math.max(cameraSpeedY - 768, 0);
        } else {
            cameraSpeedX = Math.min(cameraSpeedX + 512, 5120);
            cameraSpeedY = Math.min(cameraSpeedY + 512, 5120);
        }
        // Within one step, or within 256, the camera snaps onto the target instead of stepping past
        // it. Here cameraSpeedX and cameraSpeedY hold a non-negative speed, not the signed step
        // that followTarget stores in them.
        if (ax <= cameraSpeedX || ax <= 256) cameraX = cameraTargetX;
        else cameraX += dx > 0 ? cameraSpeedX : -cameraSpeedX;
        if (ay <= cameraSpeedY || ay <= 256) cameraY = cameraTargetY;
        else cameraY += dy > 0 ? cameraSpeedY : -cameraSpeedY;
    }

    /**
     * Lets moveWithInertia start again from rest instead of from the last speed.
     */
    public static void resetCameraSpeed() {
        cameraSpeedX = cameraSpeedY = 0;
    }

    private static void renderCheatOverlay() {
        // The full cheat list blacks out the screen and returns early, so neither the corner
        // marker nor the outlines are drawn under it.
        if (mShowCheats) {
            BaseGame.graphics.setColor(0);
            BaseGame.fillRect(0, 0, 176, 220);
            // The list shows cheatRowsShown rows starting at index cheatTopRow, 20 px apart from
            // y=10. mCheatCursor is an absolute index into cheatNames.
            for (int i = cheatTopRow; i < cheatTopRow + cheatRowsShown; i++) {
                int y = 10 + (i - cheatTopRow) * 20;
                String name = cheatNames[i];
                if (mCheatEnabled[i]) {
                    // Enabled cheats are drawn in red with "->Enable", disabled ones in white with
                    // "->Disable"; the '*' marks the row under mCheatCursor.
                    String s = new StringBuffer().append(name).append("->Enable").toString();
                    BaseGame.graphics.setColor(0xFFFF0000);
                    BaseGame.drawString(s, 10, y, 6);
                } else {
                    String s = new StringBuffer().append(name).append("->Disable").toString();
                    BaseGame.graphics.setColor(0xFFFFFFFF);
                    BaseGame.drawString(s, 10, y, 6);
                }
                if (i == mCheatCursor) BaseGame.drawChar('*', 3, y + 2, 6);
            }
            // Bit 9 of the millisecond clock flips every 512 ms, so the exit hints blink.
            if ((System.currentTimeMillis() & 512L) != 0) {
                BaseGame.graphics.setColor(0xFFFFFFFF);
                BaseGame.drawString("Press '0' to Exit", 176 >> 1, 203, 3);
                BaseGame.drawString("Press 'up/down' to more Cheat", 176 >> 1, 210, 3);
            }
            return;
        }
        if (cheatMenuOpen) {
            if ((System.currentTimeMillis() & 512L) != 0) {
                BaseGame.graphics.setColor(0xFFFF0000);
                BaseGame.drawChar('*', 176 - 5, 10, 16 | 8);
            }
        }
        // Effects of type 95 are outlined as a four-corner shape from params 6 to 13, and effects
        // of type 94 as the rectangle of their bounds.
        if (mCheatEnabled[5]) {
            Effect e = null;
            for (int i = 0; i < Effect.effectCount; i++) {
                e = Effect.effects[i];
                if (e.type == 95) {
                    int x1 = e.toScreenX(e.params[6], false);
                    int y1 = e.toScreenY(e.params[7], false);
                    int x2 = e.toScreenX(e.params[8], false);
                    int y2 = e.toScreenY(e.params[9], false);
                    int x3 = e.toScreenX(e.params[10], false);
                    int y3 = e.toScreenY(e.params[11], false);
                    int x4 = e.toScreenX(e.params[12], false);
                    int y4 = e.toScreenY(e.params[13], false);
                    BaseGame.graphics.setColor(0xFFFFFF00);
                    BaseGame.drawLine(x1, y1, x2, y2);
                    BaseGame.drawLine(x2, y2, x3, y3);
                    BaseGame.drawLine(x3, y3, x4, y4);
                    BaseGame.drawLine(x4, y4, x1, y1);
                } else if (e.type == 94) {
                    int x1 = e.toScreenX(e.bounds[0], true);
                    int y1 = e.toScreenY(e.bounds[1], true);
                    int x2 = e.toScreenX(e.bounds[2], true);
                    int y2 = e.toScreenY(e.bounds[3], true);
                    BaseGame.graphics.setColor(0xFFFFFF00);
                    BaseGame.drawRect(x1, y1, x2 - x1, y2 - y1);
                }
            }
        }
    }

    /**
     * rowIndex -1, which findTriggerIndex returns when nothing matches, clears both flags; a row
     * whose column 2 is nonzero leaves the flags to the checks below.
     */
    private static int updateTriggers(int rowIndex, int spriteId) {
        if (rowIndex != -1) {
            if (spriteLoadRules[rowIndex][2] == 0) {
                // The flag bits in column 3 are read only when the row is long enough:
                // cheatKeySequence[0]+2 may not exceed the row length.
                boolean rowLongEnough = (cheatKeySequence[spriteLoadRules[rowIndex][2]] + 2 <= spriteLoadRules[rowIndex].length);
                if (rowLongEnough) {
                    // Bit 0x1 of column 3 sets spriteBuildImages and bit 0x2 sets spriteFreeData:
                    // 3 sets both, 2 only spriteFreeData.
                    if (testFlag(0x1, spriteLoadRules[rowIndex][3])) {
                        spriteBuildImages = true;
                    } else {
                        spriteBuildImages = false;
                    }
                    if (testFlag(0x2, spriteLoadRules[rowIndex][3])) {
                        spriteFreeData = true;
                    } else {
                        spriteFreeData = false;
                    }
                }
            }
            // The flags are kept only on this early return. With modeId other than 5, tile 58 and
            // layer 4, and also when rowIndex is -1, both are cleared below. Every path returns
            // -1.
            if (((modeId == 5) || (spriteId != 58)) || (currentPack != parseIndex("/4"))) {
                return -1;
            }
        }
        spriteBuildImages = false;
        spriteFreeData = false;
        return -1;
    }

    /**
     * Only pack 4 skips palettes; for it each listed id returns true (0xA does, 0x9 does not), and
     * every other pack loads them all.
     */
    private static boolean shouldSkipPalette(int paletteId) {
        if (currentPack == parseIndex("/4")) {
            switch (paletteId) {
                case 0x4:
                case 0x5:
                case 0x6:
                case 0x7:
                case 0x8:
                case 0xA:
                case 0xD:
                case 0xF:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x17:
                case 0x19:
                case 0x1A:
                case 0x1B:
                case 0x1C:
                case 0x1E:
                case 0x1F:
                case 0x20:
                case 0x21:
                case 0x22:
                case 0x23:
                case 0x24:
                case 0x25:
                case 0x26:
                case 0x27:
                case 0x28:
                case 0x2A:
                case 0x2B:
                case 0x2D:
                case 0x2E:
                case 0x2F:
                case 0x30:
                case 0x31:
                case 0x32:
                case 0x35:
                case 0x36:
                case 0x37:
                case 0x38: {
                    new StringBuffer().append("-------not load palette-------:").append(paletteId);
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Drops the first character and parses the rest as a decimal integer, so "/4" gives 4; a
     * non-numeric rest makes Integer.parseInt throw NumberFormatException.
     */
    private static int parseIndex(String s) {
        return Integer.parseInt(s.substring(1));
    }

    private static boolean testFlag(int mask, int flags) {
        if ((mask & flags) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first row whose column 0 equals first and column 1 equals second; the
     * non-short-circuit & reads both columns, so each row needs at least two.
     */
    private static int findTriggerIndex(int first, int second, int[][] table) {
        for (int i = 0; i < table.length; i++) {
            if ((table[i][1] == second) & (table[i][0] == first)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The id is looked up among the first itemCount entries; when absent nothing changes.
     */
    private static void removeItemById(int id) {
        int idx = -1;
        for (int i = 0; i < itemCount; i++) {
            if ((menuEntries[i] & 0xFFFFFFF) == id) {
                idx = i;
                break;
            }
        }
        if (idx == -1) return;
        disableItem(id, true);
        Effect e = null;
        // Type-42 effects refer to items by position in params[8]: the removed position's effect
        // and the list entry after it are flagged 131072, and higher positions shift down by one,
        // so removing position 1 turns 2 into 1 and 3 into 2.
        for (int i = 0; i < Effect.listSize; i++) {
            e = Effect.effectList[i];
            if (e.type == 42) {
                if (e.params[8] == idx) {
                    e.setFlag(131072);
                    Effect.effectList[i + 1].setFlag(131072);
                } else if (e.params[8] > idx) {
                    e.params[8]--;
                }
            }
        }
        Effect.compact();
    }

    private void updatePauseMenu(int event) {
        // Event 0 sets the menu up, 1 handles input and dialogs, 2 draws, and 3 tears down.
        if (event == 0) {
            leaveLevel(false);
            setListItems(2, pauseMenuIds, 9);
            Effect.setLayer(1);
            runScript(screenRecords[2], 1);
            String url = midlet.getAppProperty("URL-SUPPORT");
            // Item 105 is removed only when URL-SUPPORT is exactly "0"; when it is missing or has
            // any other value the item stays and the cursor starts at 1.
            if(url != null && url.compareTo("0") == 0)
            	removeItemById(105);
            else
            	cursor = 1;
            
            // With restoreMode 0, item 269 is disabled rather than removed, so positions stay the
            // same.
            if(SaveManager.restoreMode == 0)
        		disableItem(269, false);
            
            setMessages(-1, -2, false);
            
            // The channel-0 sound state is saved before stopSound, and only when not coming from
            // state 6 and sound 0 exists.
            if ((previousState != 6) && SoundPlayer.hasSound(0)) {
                resumeTrack = SoundPlayer.soundState(0);
                // Sound state 16 is stored as -1, which means there is nothing to cancel when the
                // menu is left in pendingState 10.
                if (resumeTrack == 16) resumeTrack = -1;
            }
            stopSound(0);
            clearKeys();
            fadeDirection = 1;
            fadeLevel = 0;
            needsRedraw = true;
            // Restores the cursor saved when the menu was left. Leaving in pendingState 10 stores
            // 0, so the cursor then keeps its default.
            if (cursorIndexMap[2] != 0) {
            	cursor = cursorIndexMap[2];
            }
        }
        if (event == 3) {
            gamePaused = false;
            Effect.setLayer(1);
            if (Effect.currentTarget != null) {
                runScript(screenRecords[Effect.currentTarget.params[14]], 1);
            }
            if (pendingState == 10) {
                // The track is resumed only when leaving for state 10; tracks up to 3 or from 18
                // pass true as the second argument.
                if (resumeTrack != -1) playTrack(resumeTrack, (resumeTrack <= 3) || (resumeTrack >= 18));
            }
            if (pendingState == 10)
                cursorIndexMap[2] = 0;
            else
                cursorIndexMap[2] = cursor;
        }
        if (event == 1) {
            // With dialogAnswered set, choice 1 acts on dialog 103 (save options, then state 3
            // toward target 5), dialog 102 (resetGame2) or dialog 39 (save player and options,
            // then nextState -1); any other answer only resets the fade.
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeLevel = 0;
                fadeDirection = 1;
                if ((dialogId == 103) && (dialogChoice == 1)) {
                    SaveManager.saveOptions(true);
                    loadPhase = 2;
                    targetState = 5;
                    setState(3);
                    return;
                } else if ((dialogId == 102) && (dialogChoice == 1)) {
                    resetGame2();
                    return;
                } else if ((dialogId == 39) && (dialogChoice == 1)) {
                    SaveManager.savePlayerState(true);
                    SaveManager.saveOptions(true);
                    nextState = -1;
                    return;
                }
            } else {
                Effect.updateEffects(1);
                moveCursor();
                // The pressed item picks the next step: 100, 70 and 71 set fadeAction 4 with
                // target states 10, 6 and 11; 101, 60 and 333 open dialogs 102, 103 and 39; 269
                // switches to state 20 at once.
                if (isJustPressed(49184)) {
                    playSfx(33);
                    if ((menuEntries[cursor] & 0xFFFFFFF) == 100) {
                        fadeAction = 4;
                        targetState = 10;
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 101) {
                        fadeAction = 2;
                        openSubMenu(102, 0, false);
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 70) {
                        fadeAction = 4;
                        targetState = 6;
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 71) {
                        fadeAction = 4;
                        targetState = 11;
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 60) {
                        fadeAction = 2;
                        openSubMenu(103, 0, false);
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 105) {
                    	// Media is released first; with URL-SUPPORT present the page is requested
                    	// and the game ends with nextState -1, and without it isLocked is set and
                    	// the same save-and-exit path runs after the try block.
                    	BaseGame.releaseMedia();
                        try {
                            String url = GloftTASM.instance.getAppProperty("URL-SUPPORT");
                            if(url != null) {
                                midlet.platformRequest(url);
                                SaveManager.saveOptions(true);
                                nextState = -1;
                                return;
                            }else{
                                isLocked = true;
                                SaveManager.saveOptions(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } 
                        SaveManager.saveOptions(true);
                        nextState = -1;
                        return;
                    }else if ((menuEntries[cursor] & 0xFFFFFFF) == 333) {
                        fadeAction = 2;
                        openSubMenu(39, 0, false);
                    } else if ((menuEntries[cursor] & 0xFFFFFFF) == 269) {
                    	setState(20);
                    }
                }
                updateFade(true);
            }
        }
        if (event == 2) {
            // Title page drawing
            if(pendingState != -1)
            	return;
            // The background is drawn into bufferImage only on a requested redraw and only while
            // no dialog is shown; backgroundImage is then drawn every frame.
            if (needsRedraw || forceRedraw) {
                if(!dialogShown) {
                    BaseGame.graphics = bufferImage;
                    BaseGame.fillBackground(0, 0, 176, 220);
                    Effect.drawBackground(1);
                    BaseGame.graphics = null;
                    BaseGame.graphics = screenImage;
                    BaseGame.fillBackground(0, 0, screenWidth, screenHeight);
                }
                needsRedraw = false;
            }
            BaseGame.graphics.drawImage(backgroundImage, 0, 0, 0);
            if (!dialogShown && Effect.mainEffect != null && Effect.mainEffect.type == 1) {
            	// Bit 8 of the clock flips every 256 ms: frame 2 shows in one half, and in the
            	// other params[5] when params[11] is 63, else frame 5.
            	short frame = (short) 0x2;
                if ((System.currentTimeMillis() & 256L) == 0) {
                	frame = Effect.mainEffect.params[11] == 63 ? Effect.mainEffect.params[5] : 0x5;
                }
                Effect.mainEffect.draw(BaseGame.graphics, frame, null);
            }
        }
    }

    private static void updateCredits(int event) {
        if (event == 0) {
            // setMessages gets 5 when entered from state 21 and -2 otherwise.
            setMessages(previousState != 21 ? -2 : 5, -1, false);
            String text = BaseGame.getString(147);
            currentMessage = text;
            String version = BaseGame.midlet.getAppProperty("MIDlet-Version");
            String[] args = {version};
            // Replace each "%sN" in the text with args[N]
            String result = "";
            String formatted;
            if (text.indexOf('%') < 0) {
                formatted = text;
            } else {
                int start = 0;
                int pos = 0;
                do {
                    // The scan ends when no '%' remains or the last one is the final character;
                    // the text from start on is then appended.
                    if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
                        if (text.charAt(pos + 1) == 's') {
                            int argIndex = -1;
                            if (pos + 2 < text.length()) {
                                // A digit after "%s" picks the argument, so with args {"1.2"},
                                // "v%s0!" becomes "v1.2!"; "%s" with no digit after it stays in
                                // the text.
                                argIndex = text.charAt(pos + 2) - '0';
                            }
                            if (argIndex >= 0 && argIndex <= 9) {
                                String head = new StringBuffer().append(result).append(text.substring(start, pos)).toString();
                                result = new StringBuffer().append(head).append(args[argIndex]).toString();
                                pos = start = pos + 3;
                            } else {
                                pos++;
                            }
                        } else {
                            pos++;
                        }
                    } else {
                        result = new StringBuffer().append(result).append(text.substring(start)).toString();
                        pos = -1;
                    }
                } while (pos >= 0);
                formatted = result;
            }
            currentMessage = formatted;
            // Wrapping uses the screen width less 21; wrappedLines[0] is later used as the line
            // count.
            wrappedLines = sprites[1].layoutText(currentMessage, BaseGame.screenWidth - 21, 0);
            // scrollY starts at the bottom edge, so the text enters from below and moves up by
            // speed per update.
            scrollY = BaseGame.screenHeight;
            fadeDirection = 0;
            if (previousState == 21) playTrack(18, true);
        }
        if (event == 1) {
            // Speed is 2 by default, 4 while a key of mask 2304 is held, and 1 for mask 1028; the
            // sound plays only on a fresh press.
            int speed = 2;
            // wrappedLines[0] is taken as the line count. With 10 lines of height 12 and
            // screenHeight 220, range = -120 - 330 = -450, so the text scrolls until it is a screen
            // and a half above the top.
            int textHeight = wrappedLines[0] * sprites[1].getHeight();
            int range = -textHeight - 3 * BaseGame.screenHeight / 2;
            if (isJustPressed(65536)) {
                // In previousState 21, confirm during the scroll jumps to its end when ImageDrawer
                // is available, and otherwise leaves through state 3. In any other state it goes
                // straight to state 6.
                if (previousState == 21) {
                    if (fadeDirection != 1) {
                        playSfx(33);
                        if (ImageDrawer.isAvailable()) {
                            scrollY = range;
                            setMessages(-1, -1, false);
                        } else {
                            loadPhase = 2;
                            targetState = 5;
                            setState(3);
                        }
                    }
                } else {
                    playSfx(33);
                    setState(6);
                }
            } else if ((fadeDirection == 1) && isJustPressed(16416) && (previousState == 21)) {
                playSfx(33);
                if (ImageDrawer.isAvailable()) {
                    setState(13);
                } else {
                    loadPhase = 2;
                    targetState = 5;
                    setState(3);
                }
            } else if (isJustPressed(2304) || isPressed(2304)) {
                if (isJustPressed(2304)) playSfx(32);
                speed = 4;
            } else if (isPressed(1028) || isJustPressed(1028)) {
                if (isJustPressed(1028)) playSfx(32);
                speed = 1;
            }
            // At the end of its range the text restarts from the bottom outside state 21, while in
            // state 21 fadeDirection becomes 1 and the end screen is shown.
            if (scrollY > range) {
                scrollY -= speed;
            } else if (previousState != 21) scrollY = BaseGame.screenHeight;
            else fadeDirection = 1;
        }
        if (event == 2) {
            BaseGame.graphics.setColor(0);
            BaseGame.fillRect(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
            sprites[55].drawFrame(BaseGame.graphics, 33, 0, 88, 110, 0);
            sprites[1].setStyle(5);
            // The heading is hidden only on the end screen of previousState 21.
            if((fadeDirection != 1) || (previousState != 21))
            	sprites[1].drawLabel(BaseGame.graphics, BaseGame.getString(73), 88, 46, 17);
            BaseGame.shadeRect(BaseGame.graphics, 0, 84, 176, 109);
            sprites[1].setStyle(0);
            sprites[1].drawText(BaseGame.graphics, currentMessage, wrappedLines, BaseGame.screenWidth >> 1, scrollY, 0, 999, 17);
            BaseGame.shadeRect(BaseGame.graphics, 0, 0, 176, 220);
            BaseGame.drawGradient(0, BaseGame.screenHeight >> 1, BaseGame.screenWidth, BaseGame.screenHeight >> 1, 0xFF000000, 0, 16);
            // The end screen replaces the roll; string 38 blinks every 512 ms and the method
            // returns early while it shows.
            if ((fadeDirection == 1) && (previousState == 21)) {
                setMessages(-1, -1, false);
                if (ImageDrawer.isAvailable()) {
                    String message = BaseGame.getString(322);
                    sprites[1].setStyle(5);
                    // wrappedLines is overwritten here, so event 1 then reads its line count from
                    // this message.
                    wrappedLines = sprites[1].layoutText(message, BaseGame.screenWidth - 21, 0);
                    sprites[1].drawText(BaseGame.graphics, message, wrappedLines, BaseGame.screenWidth >> 1, 110, 0, 999, 3);
                }
                if ((System.currentTimeMillis() & 512L) != 0) {
                    sprites[1].setStyle(0);
                    short[] lines = sprites[1].layoutText(BaseGame.getString(38), 120, 0);
                    sprites[1].drawText(BaseGame.graphics, BaseGame.getString(38), lines, 88, 180, 0, 2, 17);
                    return;
                }
            } else {
                // Frames 35 and 36 move 2 px in opposite directions every 256 ms; with variant 7
                // both shift 15 px right.
                int fx = 88;
                int bob = 0;
                if ((System.currentTimeMillis() & 256L) != 0) {
                    bob = 2;
                }
                fx += variant == 0x7 ? 15 : 0;
                sprites[55].drawFrame(BaseGame.graphics, 35, 0, fx, 76 - bob, 0);
                sprites[55].drawFrame(BaseGame.graphics, 36, 0, fx, bob + 202, 0);
            }
        }
    }
}
