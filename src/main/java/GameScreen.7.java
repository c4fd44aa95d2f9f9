import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseGame {

    private static int mState;
    public static int variant;
    public static int phase;
    private static int mNextPhase;
    private static int lastOption;
    private static int scrollY;
    private static boolean stateFlag;
    private static boolean modeFlag;

    public static final int[] SCREEN_IDS = { 105, 100, 269, 101, 70, 60, 333 };
    private static int[] MENU_IDS = { 229, 101, 60 };
    private static int[] cursorIndexMap;
    public static int[] activeItems;
    private static int[] itemCounts;
    public static int cursor;
    private static int itemCount;
    private static int frameTick;
    private static boolean cheatDisabled;
    public static boolean isCutscene;
    private static boolean actionPending;
    private static int actionId;
    private static int actionArg;
    static byte[][] paletteData;
    public static boolean isLocked;
    static Actor currentLevel;
    static int modeId;
    static SoundPlayer audioPlayer;
    private static boolean extraLifeGiven;
    public static int fadeStep;
    public static int[] mBounds;
    public static int cameraX;
    public static int cameraY;
    private static int hudTimer;
    private static int mTargetY;
    private static int brightness;
    private static int contrast;
    public static int continueCount;
    public static int coinsCollected;
    public static int stars;
    private static boolean mShowCheats;
    private static boolean abilityUnlocked;
    private static int mCheatCursor;
    private static int mCheatCount;
    private static int currentHealth;
    public static boolean[] mCheatEnabled;
    private static String[] cheatNames;
    private static int[] difficultyWeights;
    private static boolean animating;
    private static boolean cheatOnMem;
    private static int[][] layoutMap;
    private static int layerIndex;
    static final short[][] SOUND_TABLE = {{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
    private static boolean mDirty;
    public static Sprite[] sprites;
    private static String currentMessage;
    private static int drawMode;
    private static int drawStep;
    public static short[] iconIds;
    public static boolean needsRedraw;
    private static int backgroundTimer;

    private static void setCameraTarget(int targetX, int targetY, int offsetX, int offsetY, boolean facingRight, boolean updateX, boolean updateY) {
        if (Effect.isWide) {
            int x = Effect.pointerX;
            int y = Effect.pointerY;
            if (updateX)
                offsetX = facingRight ? 22528 + ((x * 10240) / 176) : 22528 - ((x * 10240) / 176);
            if (updateY)
                if ((currentLevel.kind != 27) && (currentLevel.kind != 29)) {
                    // For example, y=110 gives 110*15872/220=7936, so offsetY=28160+7936=36096.
                    offsetY = 28160 + ((y * 15872) / 220);
                } else {
                    // For kinds 27 and 29, the pointer sets Y only while the current frame lies
                    // outside stats[11]..stats[12]; inside that range the caller's offsetY is
                    // kept.
                    int v = currentLevel.currentFrame();
                    if ((v < currentLevel.stats[11]) || (v > currentLevel.stats[12]))
                        offsetY = 28160 + ((y * 15872) / 220);
                }
        } else {
            if (updateX)
                offsetX = facingRight ? offsetX + 10240 : offsetX - 10240;
            if (updateY)
                offsetY += 15872;
        }
        // hudTimer and mTargetY hold the camera target that updateCamera2 and clampCameraSpeed
        // move toward.
        if (updateX) {
            hudTimer = targetX - offsetX;
        }
        if (updateY) {
            mTargetY = targetY - offsetY;
        }
    }

    private static int clampSteerX(int speed, int direction, int posX, int posY) {
        // A blocked move restarts from 0, then speed grows by 512 toward the sign of direction and
        // is capped at ±5120.
        if (!BaseGame.isWalkable(speed, direction)) speed = 0;
        speed = direction >= 0 ? speed + 512 : speed - 512;
        if (Math.abs(speed) > 5120) speed = speed >= 0 ? 5120 : -5120;
        return speed;
    }

    private static int clampSteerY(int speed, int direction, int posX, int posY) {
        if (!BaseGame.isWalkable(speed, direction)) speed = 0;
        speed = direction >= 0 ? speed - 768 : speed + 768;
        if (Math.abs(speed) > 0) speed = 0;
        return speed;
    }

    private static int signOf256(int val, int scale) {
        // Returns 256 for zero or positive val and -256 otherwise.
        return val >= 0 ? 256 : -256;
    }

    /**
     * Eases the camera by a fraction of the remaining distance: a third in wide mode (the whole dx
     * while anim 285 plays) and a fifth otherwise.
     */
    private static void updateCamera2() {
        int dx = (hudTimer - cameraX);
        int dy = (mTargetY - cameraY);
        if (Effect.isWide) {
            if (currentLevel.getAnimId() == 285) {
                brightness = dx;
            } else {
                brightness = dx / 3;
            }
            contrast = dy / 3;
        } else {
            brightness = dx / 5;
            contrast = dy / 5;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // When integer division makes the eased step smaller than 256 but the target is not yet
        // reached, the step becomes the remaining distance capped at 256, so the camera never
        // stalls. For example, dx=600 outside wide mode gives 600/5=120, which is raised to 256;
        // dx=100 gives a step of 100, which lands exactly on the target.
        if (Math.abs(brightness) < 256 && ax != 0) {
            if (ax > 256) ax = 256;
            brightness = dx > 0 ? ax : -ax;
        }
        if (Math.abs(contrast) < 256 && ay != 0) {
            if (ay > 256) ay = 256;
            contrast = dy > 0 ? ay : -ay;
        }
        cameraX += brightness;
        cameraY += contrast;
        // Snapping ends once the camera is within 10 horizontally and 5 vertically of its target.
        if (currentLevel.snapping && Math.abs(hudTimer - cameraX) <= 10 && Math.abs(mTargetY - cameraY) <= 5) {
            currentLevel.snapping = false;
        }
    }

    private static void clampCameraSpeed() {
        int dx = (hudTimer - cameraX);
        int dy = (mTargetY - cameraY);
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        boolean outside = (currentLevel.stats[27] != 0) || (currentLevel.bounds[0] <= mBounds[0]) || (currentLevel.bounds[2] >= mBounds[2]) || (currentLevel.bounds[1] <= mBounds[1]) || (currentLevel.bounds[3] >= mBounds[3]);
        // The camera slows by 768 per call down to 0 when the level is inside mBounds, stats[27]
        // is 0, and either the 16350 keys are up or the camera already sits on target. Otherwise
        // it speeds up by 512 per call to at most 5120.
        if (!outside && (!isPressed(16350) || (dx == 0 && dy == 0))) {
            brightness = Math.max(brightness - 768, 0);
            contrast = Math.max(contrast - 768, 0);
        } else {
            brightness = Math.min(brightness + 512, 5120);
            contrast = Math.min(contrast + 512, 5120);
        }
        // Within one step, or within 256, the camera snaps onto the target instead of stepping
        // past it. Here brightness and contrast hold a non-negative speed, not the signed step
        // that updateCamera2 stores in them.
        if (ax <= brightness || ax <= 256) cameraX = hudTimer;
        else cameraX += dx > 0 ? brightness : -brightness;
        if (ay <= contrast || ay <= 256) cameraY = mTargetY;
        else cameraY += dy > 0 ? contrast : -contrast;
    }

    public static void resetCameraSpeed() {
        brightness = contrast = 0;
    }

    private static void renderCheatOverlay() {
        if (mShowCheats) {
            BaseGame.graphics.setColor(0);
            BaseGame.fillRect(0, 0, 176, 220);
            // The list shows mCheatCount rows starting at index currentHealth, 20 px apart from
            // y=10. mCheatCursor is an absolute index into cheatNames.
            for (int i = currentHealth; i < currentHealth + mCheatCount; i++) {
                int y = 10 + (i - currentHealth) * 20;
                String name = cheatNames[i];
                if (mCheatEnabled[i]) {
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
            long t = System.currentTimeMillis();
            // Hint lines blink, toggling every 512 ms.
            if ((t & 512L) != 0) {
                BaseGame.graphics.setColor(0xFFFFFFFF);
                BaseGame.drawString("Press '0' to Exit", 176 >> 1, 203, 3);
                BaseGame.drawString("Press 'up/down' to more Cheat", 176 >> 1, 210, 3);
            }
            return;
        }
        if (abilityUnlocked) {
            long t2 = System.currentTimeMillis();
            if ((t2 & 512L) != 0) {
                BaseGame.graphics.setColor(0xFFFF0000);
                BaseGame.drawChar('*', 176 - 5, 10, 16 | 8);
            }
        }
        // Cheat 5 outlines type-95 effects as quadrilaterals from params 6..13 and type-94 effects
        // as rectangles from bounds.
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

    private static int updateTriggers(int triggerId, int tileId) {
        if (triggerId != -1) {
            if (layoutMap[triggerId][2] == 0) {
                // The flag bits in column 3 are read only when the row is long enough:
                // difficultyWeights[0]+2 may not exceed the row length.
                boolean hasBossBGM = (difficultyWeights[layoutMap[triggerId][2]] + 2 <= layoutMap[triggerId].length);
                if (hasBossBGM) {
                    if (testFlag(0x1, layoutMap[triggerId][3])) {
                        animating = true;
                    } else {
                        animating = false;
                    }
                    if (testFlag(0x2, layoutMap[triggerId][3])) {
                        cheatOnMem = true;
                    } else {
                        cheatOnMem = false;
                    }
                }
            }
            // The flags are kept only on this early return. With modeId other than 5, tile 58 and
            // layer 4, and also when triggerId is -1, both are cleared below. Every path returns
            // -1.
            if (((modeId == 5) || (tileId != 58)) || (layerIndex != parseIndex("/4"))) {
                return -1;
            }
        }
        animating = false;
        cheatOnMem = false;
        return -1;
    }

    private static boolean shouldSkipPalette(int paletteId) {
        // parseIndex("/4") yields 4 because the first character is dropped, so palettes are
        // skipped only on layer 4.
        if (layerIndex == parseIndex("/4")) {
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

    private static int parseIndex(String s) {
        return Integer.parseInt(s.substring(1));
    }

    private static boolean testFlag(int mask, int flags) {
        if ((mask & flags) != 0) {
            return true;
        }
        return false;
    }

    private static int findTriggerIndex(int first, int second, int[][] table) {
        for (int i = 0; i < table.length; i++) {
            // Returns the first row whose columns 0 and 1 match, or -1. The & evaluates both
            // sides, so each row needs at least two columns.
            if ((table[i][1] == second) & (table[i][0] == first)) {
                return i;
            }
        }
        return -1;
    }

    private static void removeItemById(int id) {
        int idx = -1;
        for (int i = 0; i < itemCount; i++) {
            // Only the low 28 bits of an entry hold the item id; the upper bits are masked off
            // wherever ids are compared.
            if ((itemCounts[i] & 0xFFFFFFF) == id) {
                idx = i;
                break;
            }
        }
        if (idx == -1) return;
        removeTile(id, true);
        Effect e = null;
        for (int i = 0; i < Effect.listSize; i++) {
            e = Effect.effectList[i];
            if (e.type == 42) {
                // Type-42 effects refer to a menu slot through params[8]. The one on the removed
                // slot and the effect right after it in the list are both flagged, so such an
                // effect must not be last in the list. Effects on higher slots move down one to
                // follow the removal.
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

    private void onStateChange(int newState) {
        if (newState == 0) {
            leaveLevel(false);
            setTiles(2, SCREEN_IDS, 9);
            Effect.setLayer(1);
            runScript(paletteData[2], 1);
            // A support URL of exactly "0" removes item 105, the item that opens that URL;
            // otherwise the cursor starts on entry 1.
            String url = midlet.getAppProperty("URL-SUPPORT");
            if(url != null && url.compareTo("0") == 0)
            	removeItemById(105);
            else
            	cursor = 1;
            
            if(SaveManager.restoreMode == 0)
        		removeTile(269, false);
            
            setMessages(-1, -2, false);
            
            if ((mState != 6) && SoundPlayer.hasSound(0)) {
                backgroundTimer = SoundPlayer.soundState(0);
                // Sound state 16 is stored as -1, which means there is nothing to cancel when the
                // menu is left in phase 10.
                if (backgroundTimer == 16) backgroundTimer = -1;
            }
            flushCommand(0);
            clearKeys();
            drawMode = 1;
            drawStep = 0;
            needsRedraw = true;
            // Restores the cursor saved when the menu was left. Leaving in phase 10 stores 0, so
            // the cursor then keeps its default.
            if (cursorIndexMap[2] != 0) {
            	cursor = cursorIndexMap[2];
            }
        }
        if (newState == 3) {
            mDirty = false;
            Effect.setLayer(1);
            if (Effect.currentTarget != null) {
                runScript(paletteData[Effect.currentTarget.params[14]], 1);
            }
            if (phase == 10) {
                if (backgroundTimer != -1) queueCancel(backgroundTimer, (backgroundTimer <= 3) || (backgroundTimer >= 18));
            }
            if (phase == 10)
                cursorIndexMap[2] = 0;
            else
                cursorIndexMap[2] = cursor;
        }
        if (newState == 1) {
            if (actionPending) {
                actionPending = false;
                drawStep = 0;
                drawMode = 1;
                // Answers come from the sub-menus opened below: 103 from item 60, 102 from item
                // 101, 39 from item 333. Only an argument of 1 acts.
                if ((actionId == 103) && (actionArg == 1)) {
                    SaveManager.saveOptions(true);
                    mNextPhase = 2;
                    lastOption = 5;
                    setState(3);
                    return;
                } else if ((actionId == 102) && (actionArg == 1)) {
                    resetGame2();
                    return;
                } else if ((actionId == 39) && (actionArg == 1)) {
                    SaveManager.savePlayerState(true);
                    SaveManager.saveOptions(true);
                    nextState = -1;
                    return;
                }
            } else {
                Effect.updateEffects(1);
                moveCursor();
                if (isJustPressed(49184)) {
                    selectOption(33);
                    if ((itemCounts[cursor] & 0xFFFFFFF) == 100) {
                        frameTick = 4;
                        lastOption = 10;
                    } else if ((itemCounts[cursor] & 0xFFFFFFF) == 101) {
                        frameTick = 2;
                        openSubMenu(102, 0, false);
                    } else if ((itemCounts[cursor] & 0xFFFFFFF) == 70) {
                        frameTick = 4;
                        lastOption = 6;
                    } else if ((itemCounts[cursor] & 0xFFFFFFF) == 71) {
                        frameTick = 4;
                        lastOption = 11;
                    } else if ((itemCounts[cursor] & 0xFFFFFFF) == 60) {
                        frameTick = 2;
                        openSubMenu(103, 0, false);
                    } else if ((itemCounts[cursor] & 0xFFFFFFF) == 105) {
                    	// Media is released before the platform request. Whether the request
                    	// succeeds, there is no URL, or an exception is thrown, every path saves
                    	// options and sets nextState to -1.
                    	BaseGame.releaseMedia();
                        try {
                            String url = ((MIDlet) GloftTASM.instance).getAppProperty("URL-SUPPORT");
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
                    }else if ((itemCounts[cursor] & 0xFFFFFFF) == 333) {
                        frameTick = 2;
                        openSubMenu(39, 0, false);
                    } else if ((itemCounts[cursor] & 0xFFFFFFF) == 269) {
                    	setState(20);
                    }
                }
                updateFade(true);
            }
        }
        if (newState == 2) {
            // Title page drawing
            if(phase != -1)
            	return;
            // The background is drawn into bufferImage only when a redraw is requested. Graphics
            // must be switched back to screenImage before the full-screen fill, since both fills
            // draw through BaseGame.graphics.
            if (needsRedraw || forceRedraw) {
                if(!isCutscene) {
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
            if (!isCutscene && Effect.mainEffect != null && Effect.mainEffect.type == 1) {
            	short frame = (short) 0x2;
            	long t = System.currentTimeMillis();
                // The main effect alternates every 256 ms between frame 2 and either params[5]
                // (when params[11] is 63) or frame 5.
                if ((t & 256L) == 0) {
                	frame = Effect.mainEffect.params[11] == 63 ? Effect.mainEffect.params[5] : 0x5;
                }
                Effect.mainEffect.draw(BaseGame.graphics, frame, null);
            }
        }
    }

    private static void updateTitleScreen(int a) {
        if (a == 0) {
            setMessages(mState != 21 ? -2 : 5, -1, false);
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
                    if ((pos = text.indexOf('%', pos)) >= 0 && pos != text.length() - 1) {
                        if (text.charAt(pos + 1) == 's') {
                            int argIndex = -1;
                            if (pos + 2 < text.length()) {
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
            iconIds = sprites[1].layoutText(currentMessage, BaseGame.screenWidth - 21, 0);
            // Scrolling starts with the text just below the bottom edge.
            scrollY = BaseGame.screenHeight;
            drawMode = 0;
            if (mState == 21) queueCancel(18, true);
        }
        if (a == 1) {
            int val = 2;
            // iconIds[0] is taken as the line count. With 10 lines of height 12 and screenHeight
            // 220, range = -120 - 330 = -450, so the text scrolls until it is a screen and a half
            // above the top.
            int penalty = iconIds[0] * sprites[1].getHeight();
            int range = -penalty - 3 * BaseGame.screenHeight / 2;
            if (isJustPressed(65536)) {
                // In mState 21, confirm during the scroll jumps to its end when ImageDrawer is
                // available, and otherwise leaves through state 3. In any other state it goes
                // straight to state 6.
                if (mState == 21) {
                    if (drawMode != 1) {
                        selectOption(33);
                        if (ImageDrawer.isAvailable()) {
                            scrollY = range;
                            setMessages(-1, -1, false);
                        } else {
                            mNextPhase = 2;
                            lastOption = 5;
                            setState(3);
                        }
                    }
                } else {
                    selectOption(33);
                    setState(6);
                }
            } else if ((drawMode == 1) && isJustPressed(16416) && (mState == 21)) {
                selectOption(33);
                if (ImageDrawer.isAvailable()) {
                    setState(13);
                } else {
                    mNextPhase = 2;
                    lastOption = 5;
                    setState(3);
                }
            } else if (isJustPressed(2304) || isPressed(2304)) {
                if (isJustPressed(2304)) selectOption(32);
                // The 2304 keys scroll 4 px per frame, the 1028 keys 1 px, and 2 px is the
                // default.
                val = 4;
            } else if (isPressed(1028) || isJustPressed(1028)) {
                if (isJustPressed(1028)) selectOption(32);
                val = 1;
            }
            if (scrollY > range) {
                scrollY -= val;
            } else if (mState != 21) scrollY = BaseGame.screenHeight;
            else drawMode = 1;
        }
        if (a == 2) {
            BaseGame.graphics.setColor(0);
            BaseGame.fillRect(0, 0, BaseGame.screenWidth, BaseGame.screenHeight);
            sprites[55].drawFrame(BaseGame.graphics, 33, 0, 88, 110, 0);
            sprites[1].setStyle(5);
            // The heading is hidden only on the end screen of mState 21.
            if((drawMode != 1) || (mState != 21))
            	sprites[1].drawLabel(BaseGame.graphics, BaseGame.getString(73), 88, 46, 17);
            BaseGame.shadeRect(BaseGame.graphics, 0, 84, 176, 109);
            sprites[1].setStyle(0);
            sprites[1].drawText(BaseGame.graphics, currentMessage, iconIds, BaseGame.screenWidth >> 1, scrollY, 0, 999, 17);
            BaseGame.shadeRect(BaseGame.graphics, 0, 0, 176, 220);
            BaseGame.drawGradient(0, BaseGame.screenHeight >> 1, BaseGame.screenWidth, BaseGame.screenHeight >> 1, 0xFF000000, 0, 16);
            if ((drawMode == 1) && (mState == 21)) {
                setMessages(-1, -1, false);
                if (ImageDrawer.isAvailable()) {
                    String message = BaseGame.getString(322);
                    sprites[1].setStyle(5);
                    iconIds = sprites[1].layoutText(message, BaseGame.screenWidth - 21, 0);
                    sprites[1].drawText(BaseGame.graphics, message, iconIds, BaseGame.screenWidth >> 1, 110, 0, 999, 3);
                }
                long t = System.currentTimeMillis();
                // The prompt blinks, toggling every 512 ms.
                if ((t & 512L) != 0) {
                    sprites[1].setStyle(0);
                    short[] lines = sprites[1].layoutText(BaseGame.getString(38), 120, 0);
                    sprites[1].drawText(BaseGame.graphics, BaseGame.getString(38), lines, 88, 180, 0, 2, 17);
                    return;
                }
            } else {
                int fx = 88;
                int bob = 0;
                long t = System.currentTimeMillis();
                // The arrows bob 2 px every 256 ms; variant 7 moves them 15 px right.
                if ((t & 256L) != 0) {
                    bob = 2;
                }
                fx += variant == 0x7 ? 15 : 0;
                sprites[55].drawFrame(BaseGame.graphics, 35, 0, fx, 76 - bob, 0);
                sprites[55].drawFrame(BaseGame.graphics, 36, 0, fx, bob + 202, 0);
            }
        }
    }
}
