import javax.microedition.lcdui.Graphics;

public final class GameController extends GraphicsUtil {

    public static int gameMode;
    public static int screenType;
    public static int mode;
    public static boolean menuActive;
    static byte[][] frameData;
    public static boolean gameOver;
    public static boolean toggleFlag;
    static GameEngine engine;
    static int chapter;
    static Sprite currentSprite;
    static boolean metaMode;
    static int pendingKey;
    public static int buttonMode;
    public static boolean active;
    public static int dx;
    public static int flags;
    private static int introTimer;
    private static int frameDelay;
    public static boolean needsRedraw2;

    public static TextRenderer[] sprites;
    public static short[] chunk;
    private static String statusText;
    private static int actionMode;
    private static int actionKind;
    private static int actionTimer;
    private static boolean isSoundEnabled;
    private static boolean drawing;
    private static boolean finished;
    private static boolean fadeActive;
    private static int lastKey;
    private static int confirmY;
    private static int missCount;
    private static int visibleCount;
    private static int cursor;
    private static int[] itemFlags;
    private static int itemCount2;
    private static int[] bossIds = new int[]{
            0xE5, 0x65, 0x3C
    };
    private static int[] dialogCodes;
    private static int[] animState;
    private static short[][] priceGrid;
    private static short[] priceTable;
    private static int animStep2;
    private static int[] colOffsets;
    private static int energyCap;
    private static int[] frameBuffer;
    private static int[] cache;
    public  static int[] bestScores;
    private static boolean isFading;

    /** 滚动文本界面的阶段处理函数 */
    private static void runScreenPhase(int _phase) {
        int musicTrack;
        if (_phase == 0) {
            if (gameMode == 21) {
                musicTrack = 5;
            } else {
                musicTrack = -2;
            }
            setPending(musicTrack, -1, false);
            statusText = getText(147);
            String mVersion = GraphicsUtil.midlet.getAppProperty("MIDlet-Version");
            StringBuffer replacement = new StringBuffer();
            int fromIndex = statusText.indexOf('%');
            if (fromIndex >= 0) {
                int i = fromIndex;
                int p = 0;
                do {
                    fromIndex = statusText.indexOf('%', fromIndex);
                    if (fromIndex >= 0 && fromIndex != statusText.length() - 1) {
                        if (statusText.charAt(fromIndex + 1) == 's') {
                            int d = -1;
                            if (fromIndex + 2 < statusText.length())  d = statusText.charAt(fromIndex + 2) - '0';
                            if (d >= 0 && d <= 9)  {//格式化替换
                                replacement.append(statusText.substring(p, fromIndex));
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
                    replacement.append(statusText.substring(p));
                    fromIndex = -1;
                } while (fromIndex >= 0);
                statusText = replacement.toString();
            }
            chunk = sprites[1].layout(statusText, screenWidth - 182, false);

            energyCap = screenHeight;
            introTimer = 0;
            playMusic(18);
        }
        if (_phase == 1) {
            if (!Sprite.isPlaying(0)) {
                playMusic(18);
            }

            int speed = 5;
            int num = sprites[1].getWidth() * chunk[0];
            // Scrolling stops once the whole text has passed above the screen plus a margin. With
            // getWidth() 16, chunk[0] 20 and screenHeight 240: -320 - 360 - 300 = -980.
            int limitY = -num - screenHeight * 3 / 2 - 300;
            if (isPressed(65536) || isTapped(268, 217, 52, 23)) {
                if (gameMode == 21) {
                    // In gameMode 21, skip is ignored once the scroll has ended and Decoder is
                    // complete. Before that, skip jumps to the end, or leaves through mode 3 if
                    // Decoder is not complete.
                    if (introTimer != 1 || !Decoder.isComplete()) {
                        playSound(33);
                        if (Decoder.isComplete()) {
                            energyCap = limitY;
                            setPending(-1, -1, false);
                        } else {

                            actionMode = 2;
                            actionTimer = 5;
                            setMode(3);
                        }
                    }
                } else {
                    playSound(33);
                    setMode(6);
                }
            } else if (introTimer == 1 && (isPressed(16416) || isKeyTriggered(0)) && gameMode == 21) {
                playSound(33);
                if (Decoder.isComplete()) {
                    setMode(13);
                } else {
                    actionMode = 2;
                    actionTimer = 5;
                    setMode(3);
                }
            } else if (!isPressed(2304) && !isHeld(2304) && !isTouchHeld(215, 190, 50, 50)) {
                if (isHeld(1028) || isPressed(1028) || isTouchHeld(215, 0, 50, 50)) {
                    if (isPressed(1028)) {
                        playSound(32);
                    }
                    speed = 2;
                }
            } else {
                if (isPressed(2304)) {
                    playSound(32);
                }
                speed = 10;
            }

            if (wasTouchedIn(215, 190, 50, 50)) {
                playSound(32);
            } else if (wasTouchedIn(215, 0, 50, 50)) {
                playSound(32);
            }
            // energyCap is the text's y position and moves up by speed each frame: 5 normally, 10
            // while 2304 is held, 2 while 1028 is held. At the end the text restarts from the
            // bottom, except in gameMode 21, where it stops and waits for input.
            if (energyCap > limitY) {
                energyCap -= speed;
            } else if (gameMode != 21) {
                energyCap = screenHeight;
            } else {
                introTimer = 1;
            }
        }
        if (_phase == 2) {
            screen.setColor(0);
            fill(screen, 0, 0, screenWidth, screenHeight);
            sprites[55].drawFrame(screen, 0x21, 0, 160, 120, 0, 0, 0);
            sprites[1].setFrame(5);
            if (introTimer != 1 || gameMode != 21) {
                sprites[1].drawString(screen, getText(73) , 12, 80, 6);
            }
            // The text is clipped to the right-hand panel, and the clip goes back to the full
            // 320x240 after.
            clipRect(screen, 150, 25, 170, 185, true);
            sprites[1].setFrame(0);
            sprites[1].drawText(screen, statusText, chunk, (screenWidth >> 1) + 77, energyCap, 0, 999, 17, -1, false);
            clipRect(screen, 0, 0, 320, 240, true);
            fillGradient(0, screenHeight >> 1, screenWidth, screenHeight >> 1, -16777216, 0, 16);
            if (gameMode == 21 && introTimer == 1) {
                setPending(-1, -1, false);
                if (Decoder.isComplete()) {
                    String hint = getText(322);
                    sprites[1].setFrame(5);
                    chunk = sprites[1].layout(hint, screenWidth - 182, false);
                    sprites[1].drawText(screen, hint, chunk, (screenWidth >> 1) + 77, 120, 0, 999, 3, -1, false);
                }

                // 闪烁提示文字
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    sprites[1].setFrame(0);
                    String prompt = getText(38);
                    short[] promptChunk = sprites[1].layout(prompt, 160, false);
                    sprites[1].drawText(screen, prompt, promptChunk, 237, 183, 0, 100, 17, -1, false);
                }
            } else {
                int baseX = 240;
                // 按钮按下时的偏移，0 或 2
                int pressOffset = 0;
                // Bit 8 toggles every 256 ms, which bobs the arrow buttons by 2 px.
                if ((System.currentTimeMillis() & 0x100L) != 0L) {
                    pressOffset = 2;
                }
                if (screenType == 7) {
                    baseX += 95;
                }
                if (isTouchHeld(215, 0, 50, 50)) {
                    sprites[55].drawFrame(screen, 37, 0, baseX, 19 - pressOffset, 0,0,0);
                } else {
                    sprites[55].drawFrame(screen, 35, 0, baseX, 19 - pressOffset, 0,0,0);
                }
                if (isTouchHeld(215, 190, 50, 50)) {
                    sprites[55].drawFrame(screen, 38, 0, baseX, pressOffset + 213,0,0,0);
                } else {
                    sprites[55].drawFrame(screen, 36, 0, baseX, pressOffset + 213,0,0,0);
                }
            }
        }
    }

    /** 菜单阶段初始化与处理函数 */
    private void runMenuPhase(int phase) {
        if (phase == 0) {
            setSequence(2, bossIds, 9);
            MenuScreen.setInputMode(1);
            runCommands(frameData[7], 1);

            if (!GameData.isLocked()) {
                removeItem(0xE5, false);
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
            playMusic(17);
            needsRedraw2 = true;
        }
        if (phase == 3) {
            drawing = false;
            MenuScreen.setInputMode(1);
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
                pendingKey = 49184;
            }

            if (isTouchHeld(172, 16, 129, 25) && (itemFlags[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 1;
            }

            if (isTapped(172, 16, 129, 25) && (itemFlags[1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 1;
                pendingKey = 49184;
            }

            if (isTouchHeld(172, 121, 129, 25) && (itemFlags[2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 2;
            }

            if (isTapped(172, 121, 129, 25) && (itemFlags[2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                cursor = 2;
                pendingKey = 49184;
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
                        actionMode = 2;
                        actionTimer = 5;
                        setMode(3);
                    }
                    return;
                }
            } else {
                MenuScreen.setState(1);
                navigate();
                if (isPressed(49184)) {
                    playSound(33);
                    if ((itemFlags[cursor] & 0xFFFFFFF) == 0xE5) {
                        actionKind = 4;
                        setMode(10);
                        GameData.save();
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

            screen = backBuffer;
            clipRect(screen, 0, 0, screenWidth, screenHeight, true);
            MenuScreen.setLayer(1);
            screen = null;
            screen = offscreen;
            clipRect(screen, 0, 0, screenWidth, screenHeight, true);
            needsRedraw2 = false;
            screen.drawImage(frameImage, 0, 0, 0);
            if (!menuActive) {
                if ((itemFlags[0] & Integer.MIN_VALUE) != Integer.MIN_VALUE && isTouchHeld(15, 96, 137, 54)) {
                    screen.setColor(-65536);
                    fill(screen, 15, 96, 137, 54);
                }

                if (isTouchHeld(172, 16, 129, 25)) {
                    screen.setColor(-65536);
                    fill(screen, 172, 16, 129, 25);
                }

                if (isTouchHeld(172, 121, 129, 25)) {
                    screen.setColor(-65536);
                    fill(screen, 172, 121, 129, 25);
                }

                MenuScreen.overlay.drawOverlay(screen, 0, null);
            }
        }
    }

    private static int getScore() {
        int secs = GameData.elapsedMs / 1000;
        int score;
        if (isPhaseActive(chapter)) {
            // coins<<3 plus coins<<1 equals coins*10. For example, 5 coins, 2 kills and 1 death
            // give 50 + 2000 - 1000 = 1050.
            score = (GameData.coins << 3) + (GameData.coins << 1) + GameData.enemyKills * 1000 - GameData.deaths * 1000;
        } else {
            score = (GameData.coins << 3) + (GameData.coins << 1) + GameData.enemyKills * 1000 + GameData.bonus * 100 + GameData.extraScore - GameData.deaths * 1000;
            // Each full minute past this chapter's priceTable limit costs 1000. A limit of 3 with
            // 5:40 elapsed costs 2000.
            if (secs / 60 > priceTable[chapter]) {
                score -= (secs / 60 - priceTable[chapter]) * 1000;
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
        int secs = GameData.elapsedMs / 1000;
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
            if ((stars == 0 && (GameData.deaths > 0 || GameData.enemyKills < 3))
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
                val = formatNumber(GameData.bonus, dx);
                break;
            case 262:
                val = formatNumber(GameData.deaths, dx);
                break;
            case 263:
                // This row shows coins plus the score in thousands.
                val = formatNumber(GameData.coins + animState[10] / 1000, dx);
                break;
            case 264:
                val = getTimeText();
                break;
            case 265:
                val = formatNumber(getScore(), dx);
                break;
            case 295:
                val = formatNumber(GameData.extraScore, dx);
        }

        animState[7] = 0;
        ++animState[8];
        // animState[8] has already moved on, so the -1 reads the row being drawn. Bit 29 selects
        // frame 4 instead of 1.
        if ((dialogCodes[animState[8] - 1] & 536870912) != 0) {
            sprites[1].setFrame(4);
        } else {
            sprites[1].setFrame(1);
        }
        sprites[1].drawString(screen, getText(code), 41, ix, 20);
        sprites[1].drawString(screen, val, 201, ix, 24);
        // The row is also drawn into backBuffer so it is kept there.
        sprites[1].drawString(backBuffer, getText(code), 41, ix, 20);
        sprites[1].drawString(backBuffer, val, 201, ix, 24);
        sprites[1].setFrame(0);
        // Returns true once every dialogCodes row has been drawn.
        return animState[8] >= dialogCodes.length;
    }

    /** 游戏结算面板*/
    private static void runGamePhase(int phase) {
        int stars;
        if (phase == 0) {
            if (metaMode) {
                metaMode = false;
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
            GameData.totalStars += animState[10] / 1000;
            cacheIndex = 0;
            stopPlayback();
            playMusic(15);

            // Flag 8 keeps the chapter unchanged. Past the last chapter it stays at 9 and flag 16
            // is set. Flag 32 and gameOver are set once if hasUnlock is 1, and lives are refilled
            // to 8 if none are left.
            if ((flags & 8) == 0) {
                ++chapter;
                if (chapter >= 10) {
                    chapter = 9;
                    flags |= 16;
                    if (!gameOver && GameData.hasUnlock == 1) {
                        flags |= 32;
                        gameOver = true;
                    }

                    if (GameData.lives == 0) {
                        GameData.lives = 8;
                    }
                }
            }

            stars = getStarCount();
            int best = GameData.getBestTime(animState[9]);
            // 0 means no record yet; otherwise only a lower rating replaces the stored one.
            if (best == 0 || best > stars) {
                GameData.setBestTime(animState[9], stars);
            }

            GameData.flush(true);
            GameData.commit(true);
            // 240*320 = 76800 pixels, a full copy of frameImage used for the thumbnail below.
            colOffsets = new int[76800];
            frameImage.getRGB(colOffsets, 0, 240, 0, 0, 240, 320);
            if (sprites[55] == null) {
                loadImage("/4");
                sprites[55] = loadSpriteSimple(55, 1, false, false);
                releaseImage();
            }

            sprites[55].drawFrame(backBuffer, 1, 0, 160, 120, 0, 0, 0);
            sprites[1].drawString(backBuffer, getText(320), 37, 77, 6);
            needsRedraw2 = true;
        }

        if (phase == 3) {
            GameData.flush(true);
            drawing = false;
            animState = null;
            colOffsets = null;
            frameBuffer = null;
        }

        if (phase == 1) {
            // Only the last action is recorded in animState[5], and 16416 wins over the others.
            // The left tap counts as 32768 only at step 7.
            if (isPressed(16416)) {
                animState[5] = 16416;
            } else if (!isPressed(32768) && (!isTapped(0, 217, 52, 52) || animStep2 != 7)) {
                if (isPressed(65536) || isTapped(268, 217, 52, 52)) {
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
            screen.drawImage(frameImage, 0, 0, 0);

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
                    scaleBuffer(colOffsets, frameBuffer, 240, 320, animState[2], animState[3]);
                    screen.drawRGB(frameBuffer, 0, animState[2], 240 - animState[2] - animState[1], animState[0], animState[2], animState[3], true);
                    if (animState[4] == 0) {
                        backBuffer.drawRGB(frameBuffer, 0, animState[2], 240 - animState[2] - animState[1], animState[0], animState[2], animState[3], true);
                    }
                    break;
                case 1:
                    col = 80 + animState[7] * 30;
                    if (animState[7] < GameData.enemyKills) {
                       sprites[55].drawFrame(backBuffer, 0xa, 0, col, 99, 0, 0, 0);
                    }

                    ++animState[7];
                    // One kill icon is drawn per frame, 30 px apart. With no kills, this step
                    // passes after one frame with no icon.
                    if (animState[7] >= GameData.enemyKills) {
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
                        playSound(33);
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
                    sprites[55].drawScaled(screen, data_len, 0, h, col, 0, w);
                    if (animState[4] != 0) {
                        --animState[4];
                    } else {
                        playSound(37);
                        animState[6] = 0;
                        animState[7] = 0;
                        // The speed-up press is cleared so it is not taken as an answer. A 32768
                        // or 65536 made earlier still acts at step 7.
                        animState[5] = animState[5] == 16416 ? 0 : animState[5];
                        animStep2 = 7;
                        sprites[55].drawScaled(backBuffer, data_len, 0, h, col, 0, w);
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
                        playSound(33);
                        if (GameData.lives != 0) {
                            setMode(20);
                        } else {
                            actionTimer = 10;
                            actionMode = 1;
                            setMode(3);
                        }
                    } else if (animState[5] == 65536) {
                        playSound(33);
                        actionMode = 2;
                        actionTimer = 5;
                        setMode(3);
                    }
                    break;
            }
        }
    }
}
