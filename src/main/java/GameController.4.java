import javax.microedition.lcdui.Graphics;

public final class GameController extends GraphicsUtil {
    public static int screenState;
    private static boolean paused;
    private static boolean finished;
    private static boolean cheatEnabled = false;
    private static boolean isFading;
    private static boolean nearScreenEdge;
    private static int[] liveCount;
    private static int[] idTable;
    private static boolean phaseIgnoreInput;
    private static boolean isSoundEnabled;
    private static boolean introShown;
    private static int[] itemFlags;
    static ScreenState currentScreen;
    public static boolean isActive;
    public static boolean isReady;
    static GameScene player;
    static int chapter;
    static byte[] byteData;
    private static byte[] mapTypes;
    public static final byte[][] mapLayouts;
    private static boolean[] needsLoad;
    private static long startTime;
    private static long endTime;
    private static long frameTicks;
    public static Transition currentTransition;
    public static boolean inCombat;
    public static boolean isMenuOpen;
    public static int distanceLeft;
    private static boolean visible;     // input locked
    private static int aFrameData;
    private static int cachedSrcWidth;
    private static int cachedSrcHeight;
    private static int cachedDstWidth;
    private static int cachedDstHeight;
    private static short[] scaleColumns;
    private static short[] scaleRows;
    private static int[] rowOffsets;
    private static int[] rowStarts;
    public static boolean bossAlive;
    public static int fadeToColor;
    public static int fadeStep;
    public static int anim;
    private static int flashTimer;
    private static int flashCount;
    public static int currentMode;
    public static Sprite currentSave;
    static int tappedKeys;
    static int pressedKeys;
    static int heldKeys;
    static int latchedKeys;
    private static int touchKeys;
    private static int releasedKeys;
    public static int cameraX;
    public static int cameraY;
    public static int chain;
    private static int cameraBaseX;
    private static int cameraBaseY;
    private static int cameraShakeY;
    private static int cameraShakeX;
    public static int hitCount;
    public static int remainingTicks;
    private static int[] scratchTable;
    private static short[] rewardTable;
    private static short[] rewardTable2;
    public static int flags;
    public static TextRenderer[] sprites;
    private static TextRenderer[] activeSprites;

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
            GameController.player.release();
        }
        GameCanvas.sceneRef = null;
        GameController.player = null;
        GameController.byteData = null;
        GameCanvas.resetAll();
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
        GameController.cameraX = GameController.cameraBaseX = ((GameCanvas) GameController.player).worldX - 40960;
        GameController.cameraY = GameController.cameraBaseY = ((GameCanvas) GameController.player).worldY - 30720;
        if (!isPhaseActive(GameController.chapter)) {
            refreshView();
        }
        if (keepState) {
            refreshView();
            GameCanvas.sceneRef.activate();
        } else {
            if ((GameController.flags & 0x4) == 0x0) {
                GameData.hasSave = (GameData.getFlag(19) == 1);
                GameData.lastScore = GameData.getFlag(23);
            }
            GameCanvas.stepAll(0);
            GameCanvas.stepAll(0);
            refreshView();
        }
        if (!isPhaseActive(GameController.chapter)) {
            refreshView();
        }
        GameController.cameraX = GameController.cameraBaseX;
        GameController.cameraY = GameController.cameraBaseY;
        GameController.cameraShakeX = 0;
        GameController.cameraShakeY = 0;
        GameController.visible = false;
        GameController.isMenuOpen = false;
        GameController.distanceLeft = 15;
        GameCanvas.clearFlags();
        GameController.bossAlive = false;
        if (GameController.chapter == 4) {
            GameData.prepare();
        }
        if ((GameController.flags & 0x4) == 0x0) {
            GameController.endTime = 0L;
            GameController.frameTicks = 0L;
            GameController.startTime = System.currentTimeMillis();
            if (GameController.chapter == 0) {
                GameController.player.cursor = new Sprite(GameController.sprites[7], 0, 0);
                GameController.player.cursor.setAnimation(132, 1);
            }
        }
        // resetState reads player.states, so player must be set before a level reset.
        resetState(false);
        GameController.currentSave = null;
        GameData.reset();
        GameData.saveState = (GameCanvas.hasTarget() ? GameScene.labelX : 0);
    }

    // ─── Load level objects ──────────────────────────────────────────────
    static void loadSprites() {
        // Layout rows hold groups of four bytes after a four-byte header. Each group gives an id
        // at i and a value at i + 3, so the row length minus 4 must be a multiple of 4. Byte 0
        // selects the active sprite.
        for (int i = 4; i < GameController.mapLayouts[GameController.chapter].length; i += 4) {
            byte id = GameController.mapLayouts[GameController.chapter][i];
            // Layout objects are registered at id + 8000.
            GameCanvas.addObject(id + 8000, new short[]{(short) id, (short) (id + 8000), 0, 0, (short) GameController.mapLayouts[GameController.chapter][i + 3]});
        }
        GameCanvas.addObject(17, new short[]{17, 6021, 0, 0, 59, -1, -1, 0, 64, 200, -1, 100, -1, 3});
        if (!isPhaseActive(GameController.chapter)) {
            GameCanvas.addObject(18, new short[]{18, 6023, 0, 0, 7, -1, 0, 0, 64, 200, -1, 100, -1});
            GameCanvas.setSprite(GameController.activeSprites[GameController.mapLayouts[GameController.chapter][0]]);
        }
        GameScene.offsetY = GameScene.frameData[GameData.levelIndex] + GameController.rewardTable[tableIndex(0)];
        GameScene.labelX = 800 + GameController.rewardTable2[tableIndex(2)];
    }

    // ─── Menu ─────────────────────────────────────────────────────────────
    static boolean canContinue() {
        // timeLeft is compared in milliseconds against timeLimit scaled by 1000.
        return GameData.timeLeft < Config.timeLimit * 1000 && GameCanvas.hasFlag(GameController.flags, 2);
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
        final int getClipX = GraphicsUtil.getClipX(GraphicsUtil.screenGraphics, true);
        final int getClipY = GraphicsUtil.getClipY(GraphicsUtil.screenGraphics, true);
        final int getClipWidth = GraphicsUtil.getClipWidth(GraphicsUtil.screenGraphics, true);
        final int getClipHeight = GraphicsUtil.getClipHeight(GraphicsUtil.screenGraphics, true);
        GraphicsUtil.setClip(GraphicsUtil.screenGraphics, 0, 0, 320, 240, true);
        if (GameController.isMenuOpen) {
            // Opening grows the window 10 per frame from 15 and stops drawing once it reaches 80.
            // For example 25, 35 … 75 are drawn and 85 ends it.
            GameController.distanceLeft += 10;
            if (GameController.distanceLeft >= 80) {
                return;
            }
        } else {
            // Closing starts at 80 and shrinks by 10 per frame. Values 70 down to 20 are drawn,
            // and at 10 the screen is filled black.
            GameController.distanceLeft -= 10;
            if (GameController.distanceLeft <= 15) {
                GraphicsUtil.screenGraphics.setColor(0);
                GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, 0, 0, 320, 240);
                return;
            }
        }
        final TextRenderer sprites = GameController.sprites[22];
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
            GraphicsUtil.screenGraphics.setColor(0);
            GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, 0, 0, n3, 240);
            GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, n3 + n, 0, n3 + 10, 240);
            GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, 0, 0, 320, n4);
            GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, 0, n4 + n2, 320, n4 + 10);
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
        GraphicsUtil.setClip(GraphicsUtil.screenGraphics, getClipX, getClipY, getClipWidth, getClipHeight, true);
    }

    public static void onPause() {}

    public static void onResume() {}

    public static void onShow() {}

    public static void onHide() {}

    public static void onStart() {}

    public static void onStop() {}

    public static void lockInput() {
        if (GameController.visible) {
            return;
        }
        GameController.visible = true;
        // aFrameData is reset only on the first lock. Locking again while already locked leaves it
        // alone.
        GameController.aFrameData = 0;
    }

    public static void unlockInput() {
        GameController.visible = false;
    }

    // ─── Render: scaled image / wave ──────────────────────────────────────
    static void scaleBuffer(final int[] array, final int[] array2, final int n, final int n2, final int n3, final int n4) {
        if (n == n3 && n2 == n4) {
            System.arraycopy(array, 0, array2, 0, n * n2);
            return;
        }
        // Lookup tables are rebuilt only when the source or target size changes
        if (GameController.cachedSrcWidth != n || GameController.cachedSrcHeight != n2 || GameController.cachedDstWidth != n3 || GameController.cachedDstHeight != n4) {
            for (int i = 0; i < n3; ++i) {
                GameController.scaleColumns[i] = (short) (i * n / n3);
            }
            for (int j = 0; j < n4; ++j) {
                GameController.scaleRows[j] = (short) (j * n2 / n4);
                // This is the index of the first pixel of the chosen source row, so the inner
                // loops only add the column.
                GameController.rowOffsets[j] = GameController.scaleRows[j] * n;
                GameController.rowStarts[j] = j * n3;
            }
        }
        GameController.cachedSrcWidth = n;
        GameController.cachedSrcHeight = n2;
        GameController.cachedDstWidth = n3;
        GameController.cachedDstHeight = n4;
        for (int k = 0; k < n4; ++k) {
            final int n7 = GameController.rowOffsets[k];
            final int n8 = GameController.rowStarts[k];
            // When the next target row samples the same source row, one pass fills both rows and k
            // skips past the second.
            if (k < n4 - 1 && GameController.scaleRows[k] == GameController.scaleRows[k + 1]) {
                final int n9 = GameController.rowStarts[k + 1];
                for (int l = 0; l < n3; ++l) {
                    // When two neighbouring target columns sample the same pixel, it is read once
                    // and written twice. With a repeated row as well, it is written four times.
                    if (l < n3 - 1 && GameController.scaleColumns[l] == GameController.scaleColumns[l + 1]) {
                        final int n10 = array[GameController.scaleColumns[l] + n7];
                        array2[l + 1 + n8] = n10;
                        array2[l + n8] = n10;
                        array2[l + 1 + n9] = n10;
                        array2[l + n9] = n10;
                        ++l;
                    } else {
                        final int n10 = array[GameController.scaleColumns[l] + n7];
                        array2[l + n8] = n10;
                        array2[l + n9] = n10;
                    }
                }
                ++k;
            } else {
                for (int n10 = 0; n10 < n3; ++n10) {
                    if (n10 < n3 - 1 && GameController.scaleColumns[n10] == GameController.scaleColumns[n10 + 1]) {
                        final int n11 = array[GameController.scaleColumns[n10] + n7];
                        array2[n10 + 1 + n8] = n11;
                        array2[n10 + n8] = n11;
                        ++n10;
                    } else {
                        array2[n10 + n8] = array[GameController.scaleColumns[n10] + n7];
                    }
                }
            }
        }
    }

    static void drawFadeSprite(final Graphics graphics, final GameCanvas gameCanvas, final int n) {
        final TextRenderer font = gameCanvas.font;
        final int frame = gameCanvas.getFrame();
        final int getWidth = font.getWidth(frame);
        final int getHeight = font.getHeight(frame);
        // n runs from 0 to 100. n2 is the wave amplitude, up to twice the sprite width at n = 0.
        // n3 is the squashed height. For example, width 30, height 40 and n = 50 give n2 = 30 and
        // n3 = 20.
        final int n2 = (getWidth << 1) * (100 - n) / 100;
        final int n3 = getHeight * n / 100;
        final int n4 = getWidth * n3;
        gameCanvas.prepareFrame(2);
        final int getX = gameCanvas.getX(gameCanvas.offsets[0], true);
        final int n5 = gameCanvas.getY(gameCanvas.offsets[1], true) + (getHeight - n3) / 2;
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
        final int n10 = n3 / 2;
        for (int k = 0; k < n3; ++k) {
            // Rows farther from the middle row get a larger sideways shift and a later sine phase.
            // The middle row is not shifted.
            final int abs = Math.abs(n10 - k);
            final int n11 = (abs << 6) / n10;
            System.arraycopy(scaled, k * getWidth, wave, k * n8 + (GraphicsUtil.sine(GraphicsUtil.angle - n11) * abs * n2 / n10 >> 8), getWidth);
        }
        GraphicsUtil.drawRgb(graphics, wave, 0, n8, getX, n5, n8, n3, true, true, 0, -1, true);
    }

    // ─── Render: color overlay ────────────────────────────────────────
    public static GameCanvas startColorFade(final int n, final int n2, final int n3, final int n4) {
        GameController.fadeToColor = n;
        GameController.fadeStep = n2;
        GameController.anim = n3;
        final GameCanvas create = GameCanvas.create(0, 0, -1, -1, 0, n4, 100);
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
                    GraphicsUtil.screenGraphics.setColor(GameController.fadeToColor);
                    GraphicsUtil.fillRect(GraphicsUtil.screenGraphics, 0, 0, Config.screenWidth, Config.screenHeight);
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
        if (GameCanvas.activeSprite != null) {
            GameCanvas.releaseSprite(1);
            GameCanvas.activeSprite.tag = 0;
            GameCanvas.activeSprite.alpha = 0;
            GameCanvas.activeSprite = null;
        }
        GameController.currentMode = 0;
        // The save sprite is created once and reused. Later calls only reset its position, layer
        // and animation.
        if (GameController.currentSave == null) {
            GameController.currentSave = new Sprite(GameController.sprites[56], 160, 120);
        }
        final Sprite currentSave = GameController.currentSave;
        currentSave.posX = 0;
        currentSave.layer = 0;
        currentSave.setAnimation(Sprite.SPRITE_FLAG, 1);
        currentSave.setAnimation(0, 1);
        resetInput();
        GraphicsUtil.mode = 1;
        stopPlayback();
        playTrack(16);
        playMusic(44);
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
        GameController.player.currentState = GameController.player.states[9];
    }

    // ─── Input ───────────────────────────────────────────────────────────
    private static int mapKeyCode(int keyCode) {
        // Only key code -8 produces a bit. Every other key contributes nothing.
        switch (keyCode) {
            case -8:
                return 131072;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        GameController.pressedKeys |= mapKeyCode(keyCode);
        // A press is added to both the latched and held sets, and a release removes it only from
        // the held set.
        GameController.latchedKeys |= GameController.pressedKeys;
        GameController.heldKeys |= GameController.pressedKeys;
    }

    protected final void keyReleased(int keyCode) {
        GameController.releasedKeys |= mapKeyCode(keyCode);
        GameController.heldKeys &= ~GameController.releasedKeys;
    }

    // A touch on the on-screen button at (270, 167) stands in for key 16416
    public static boolean wasPressed(int keys) {
        // The on-screen button is a 52x52 box at (270, 167). It counts only when the phase is
        // inactive, not in combat, and on screen state 10.
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && isPointerInRect(270, 167, 52, 52) && GameController.screenState == 10 && (GraphicsUtil.isPointerHeld(0) || GraphicsUtil.isPointerMoved(0))) {
            GameController.latchedKeys = 16416;
        }
        return (GameController.latchedKeys & keys) != 0;
    }

    public static boolean arePressed(int first, int second) {
        return (GameController.latchedKeys & first) != 0 && (GameController.latchedKeys & second) != 0;
    }

    public static boolean wasTapped(int keys) {
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && isPointerInRect(270, 167, 52, 52) && GraphicsUtil.isPointerPressed(0) && GameController.screenState == 10) {
            GameController.tappedKeys = 16416;
            GameController.pressedKeys |= mapKeyCode(16416);
            GameController.latchedKeys |= GameController.pressedKeys;
            GameController.heldKeys |= GameController.pressedKeys;
        }
        return (GameController.tappedKeys & keys) != 0;
    }

    public static boolean wasTappedOrPressed(int keys) {
        // Unlike the other touch checks, this does not look at the pointer state, only whether the
        // pointer is inside the box.
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && isPointerInRect(270, 167, 52, 52) && GameController.screenState == 10) {
            GameController.tappedKeys = 16416;
            GameController.latchedKeys = 16416;
        }
        return (GameController.tappedKeys & keys) != 0 || (GameController.latchedKeys & keys) != 0;
    }

    public static boolean wasTouchReleased(int keys) {
        if (!isPhaseActive(GameController.chapter) && keys == 16416 && !GameController.inCombat && wasPointerInRect(270, 167, 52, 52) && GameController.screenState == 10 && GameController.screenState == 10) {
            GameController.touchKeys = 16416;
        }
        return (GameController.touchKeys & keys) != 0;
    }
}
