import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseGame {
    public static int viewX;
    public static int viewY;
    private static boolean menuShown;
    private static boolean menuClosing;
    private static boolean inputLocked = false;
    private static boolean keyHeld;
    private static boolean keyReleased;
    public static final int[] itemIds = {238, 239, 240, 241, 242, 243, 244, 245, 246, 247};
    private static int[] MENU_IDS = {229, 101, 60};
    public static final int[] levelBonusTable = {30, 291, 91, 46, 90, 73, 71};
    private static int[] flags;
    public static int[] activeItems;
    private static int[] itemCounts;
    public static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int windowSize;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static int hudAlpha;
    private static int actionId;
    private static String playerName;
    private static int actionArg;
    private static boolean listMode;
    private static int nextSpawnTick;
    private static int[] itemData;
    private static int itemEnd;
    static Dialogue currentGame;
    static byte[][] PALETTE_DATA;
    public static boolean bonusAwarded;
    private static boolean effectsEnabled;
    public static boolean fadeOut;
    private static boolean musicEnabled;
    private static byte[][] animationTable;
    private static int animationTick;
    static Actor currentLevel;
    static int stageIndex;
    static byte[] scriptBytes;
    private static byte[] levelScript;
    public static final byte[][] enemyBehaviors = {
        {1, 0, 3, 0, 2, 1, 3, 10, 0, 2, 0, 20},
        {1, 0, 3, 0, 2, 1, 9, 10, 0, 2, 6, 20},
        new byte[0],
        {1, 3, 3, 0, 2, 4, 15, 10, 0, 5, 12, 20},
        {1, 6, 3, 0, 2, 7, 21, 10, 0, 8, 18, 20},
        {1, 3, 3, 0, 2, 1, 27, 10, 0, 2, 24, 20},
        {1, 3, 3, 0, 2, 9, 33, 10, 0, 10, 30, 20},
        new byte[0],
        {1, 6, 3, 0, 2, 7, 39, 10, 0, 8, 36, 20},
        {1, 0, 3, 0, 2, 9, 45, 10, 0, 10, 42, 20}
    };
    private static boolean[] collectedFlags;
    static SoundPlayer audioPlayer;
    static boolean endingFlag;
    private static long pauseStart;
    private static long bestTimestamp;
    private static long lastTick;
    public static Level activeEvent;
    public static boolean allowEscape;
    public static byte[][][] animFrames;
    public static short[] animIds;
    private static byte[] hitBoxTable;
    public static boolean inTransition;
    public static int bonusCounter;
    private static boolean ghostMode;
    private static boolean autoFire;
    private static int rewardIndex;
    private static int[] bulletX;
    private static boolean flagE;
    private static int leftSparkleCount;
    private static boolean cameraLocked;
    private static boolean holdActive;
    private static int holdCounter;
    public static boolean dirty;
    public static SoundPlayer activeMenu;
    public static int cameraX;
    public static int cameraY;
    public static int retryCount;
    private static int hudTimer;
    private static int mTargetY;
    public static int scrollY;
    private static int brightness;
    private static int contrast;
    public static int continueCount;
    public static int keysCollected;
    private static short[] rankThresholdsA;
    private static short[] cameraLimits;
    public static int flagBits;
    public static Layer[] sprites;
    private static Layer[] menuWidgets;
    private static String currentMessage;
    public static short[] iconIds;
    public static boolean needsRedraw;
    private static boolean redrawPending;
    private static Image backgroundImage;

    public static void drawMenuItems(Layer layer) {
        Object unused = null;
        int y = 75;
        // The loop runs min(itemCount, windowSize) times, so an empty list draws nothing and the
        // modulo below never divides by zero. Rows start at y 75 and step 18 px.
        for (int index = 0; index < (itemCount < windowSize ? itemCount : windowSize); index++) {
            // The modulo wraps the window past the end. For example, 5 items with scrollOffset 3
            // and windowSize 4 give slots 3, 4, 0, 1.
            int slot = (scrollOffset + index) % itemCount;
            int toggleX = 0;
            // Entries carry state flags in their top bits; the low 28 bits are the text id.
            int itemId = itemCounts[slot] & 0xfffffff;
            if (slot >= 0) {
                int textId;
                String label = BaseGame.stringById(textId = itemCounts[slot] & 0xfffffff);
                // A set top bit selects style 3 whether or not the entry is selected. Bit
                // 0x20000000 overrides both the selected and the normal style with style 4.
                if ((itemCounts[slot] & 0x80000000) == Integer.MIN_VALUE) {
                    layer.setStyle(3);
                } else if (index + scrollOffset == selectedIndex) {
                    // The selected entry flashes between styles 2 and 5, switching every 256 ms as
                    // bit 8 of the clock flips.
                    if ((System.currentTimeMillis() & 0x100L) == 0L) {
                        layer.setStyle(2);
                    } else {
                        layer.setStyle(5);
                    }
                    if ((itemCounts[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                } else {
                    layer.setStyle(0);
                    if ((itemCounts[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                }
                switch (itemId) {
                    case 30:
                        toggleX = musicEnabled ? 55 : 109;
                        break;
                    case 71:
                        if ((flagBits & 1) != 0) {
                            if (index + scrollOffset != selectedIndex) {
                                layer.setStyle(0);
                            }
                            layer.drawText(BaseGame.screen, label, 110, 159, 17);
                        } else {
                            if (index + scrollOffset != selectedIndex) {
                                layer.setStyle(1);
                            }
                            layer.drawText(BaseGame.screen, label, 143, 190, 24);
                        }
                        layer.setStyle(0);
                        // continue skips the y += 18 at the loop end, so entries 71 and 73 are
                        // drawn at fixed positions and take no row; the next entry reuses their y.
                        continue;
                    case 73:
                        if (index + scrollOffset != selectedIndex) {
                            layer.setStyle(1);
                        }
                        layer.drawText(BaseGame.screen, label, 91, 178, 20);
                        layer.setStyle(0);
                        continue;
                    case 91:
                        toggleX = fadeOut ? 55 : 109;
                        break;
                    case 291:
                        toggleX = effectsEnabled ? 55 : 109;
                        break;
                    default:
                        break;
                }
                // Entries 30, 91 and 291 are toggles. They draw a marker sprite at x 55 when their
                // flag is set or at x 109 when it is clear, with strings 34 and 35 at x 80 and
                // 135.
                if (toggleX > 0) {
                    sprites[55].drawFrame(BaseGame.screen, 19, 0, toggleX, y + 1, 0);
                    Graphics leftGraphics = BaseGame.screen;
                    int leftId = 34;
                    layer.drawText(leftGraphics, BaseGame.stringById(34), 80, y + 3 + 1, 17);
                    Graphics rightGraphics = BaseGame.screen;
                    int rightId = 35;
                    layer.drawText(rightGraphics, BaseGame.stringById(35), 135, y + 3 + 1, 17);
                } else {
                    layer.drawText(BaseGame.screen, label, 97, y + 3 + 11, 17);
                }
                layer.setStyle(0);
            }
            y += 18;
        }
    }

    public static void drawItemList(Layer layer, int x, int y, int width, int height, int lineStep, int textClip) {
        int rowY = y;
        Object unused = null;
        // Rows advance by line spacing plus row height. For example, lineStep 2 and height 16 give
        // 18.
        int rowStep = lineStep + height;
        for (int index = 0; index < (itemCount < windowSize ? itemCount : windowSize); index++) {
            int slot;
            if ((slot = (scrollOffset + index) % itemCount) >= 0) {
                String label;
                // Toggle entries get string 34 or 35 appended after a space, depending on their
                // flag. Other entries use their text id alone.
                if ((itemCounts[slot] & 0xfffffff) == 91) {
                    StringBuffer builder = new StringBuffer();
                    int kind = 91;
                    StringBuffer chain = builder.append(BaseGame.stringById(91)).append(" ");
                    String suffix;
                    if (fadeOut) {
                        int variant = 34;
                        suffix = BaseGame.stringById(34);
                    } else {
                        int variant = 35;
                        suffix = BaseGame.stringById(35);
                    }
                    label = chain.append(suffix).toString();
                } else if ((itemCounts[slot] & 0xfffffff) == 291) {
                    StringBuffer builder = new StringBuffer();
                    int kind = 291;
                    StringBuffer chain = builder.append(BaseGame.stringById(291)).append(" ");
                    String suffix;
                    if (effectsEnabled) {
                        int variant = 34;
                        suffix = BaseGame.stringById(34);
                    } else {
                        int variant = 35;
                        suffix = BaseGame.stringById(35);
                    }
                    label = chain.append(suffix).toString();
                } else if ((itemCounts[slot] & 0xfffffff) == 30) {
                    StringBuffer builder = new StringBuffer();
                    int kind = 30;
                    StringBuffer chain = builder.append(BaseGame.stringById(30)).append(" ");
                    String suffix;
                    if (musicEnabled) {
                        int variant = 34;
                        suffix = BaseGame.stringById(34);
                    } else {
                        int variant = 35;
                        suffix = BaseGame.stringById(35);
                    }
                    label = chain.append(suffix).toString();
                } else {
                    int textId;
                    label = BaseGame.stringById(textId = itemCounts[slot] & 0xfffffff);
                }
                layer.setLabel(label.toUpperCase());
                Layer.beginLabel();
                Layer.endLabel();
                if ((itemCounts[slot] & 0x80000000) == Integer.MIN_VALUE) {
                    layer.setStyle(3);
                } else if (index + scrollOffset == selectedIndex) {
                    if ((System.currentTimeMillis() & 0x100L) == 0L) {
                        layer.setStyle(9);
                    } else {
                        layer.setStyle(5);
                    }
                    if ((itemCounts[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                    Effect.drawRect(2147418112, x, rowY + 3, width, height);
                } else {
                    layer.setStyle(1);
                    if ((itemCounts[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                }
                // Bit 0x40000000 draws backgroundImage at the row's right edge, and the draw
                // result is kept in redrawPending.
                if ((itemCounts[slot] & 0x40000000) == 1073741824) {
                    redrawPending = ImageDrawer.drawSprite(BaseGame.screen, backgroundImage, 161, rowY + 2, 24);
                }
                // This is a reference comparison: slot icons and save badges appear only when the
                // list is the itemIds array itself. A badge is drawn only for a non-zero save slot
                // value, using frame value + 4.
                if (activeItems == itemIds) {
                    sprites[61].drawFrame(BaseGame.screen, slot + 4, 0, x + 89, rowY + 2, 0);
                    if (SaveState.readSlot(slot) != 0) {
                        sprites[55].drawFrame(BaseGame.screen, SaveState.readSlot(slot) + 4, 0, x + 110, rowY + 16, 0);
                    }
                }
                layer.drawText(BaseGame.screen, label, x + 4, rowY + 4, textClip);
                layer.setStyle(0);
            }
            rowY += rowStep;
        }
    }

    private static void openItemList(int[] items, int mode, boolean unused) {
        // hudAlpha tells the three dialog kinds apart: 2 for this item list, 0 for a title, 1 for
        // a sub-menu.
        hudAlpha = 2;
        listMode = true;
        itemData = items;
        actionId = 46;
        int textId = 46;
        playerName = BaseGame.stringById(46);
        actionArg = 0;
        itemEnd = items.length;
        // This overwrites the 0 set above, so actionArg ends up as SaveState.lastValue.
        actionArg = SaveState.lastValue;
        if (!bonusAwarded) {
            // Without the bonus, the last entry is marked with the top bit and cut from itemEnd;
            // with the bonus, the bit is cleared. This writes into the caller's array, so the mark
            // stays in that array between calls.
            itemData[itemEnd - 1] |= 0x80000000;
            itemEnd--;
        } else {
            itemData[itemEnd - 1] &= 0x7fffffff;
        }
        currentMessage = playerName;
        sprites[1].setStyle(1);
        // nextSpawnTick is the first element of the layout result times the line height, e.g. 3 ×
        // 12 = 36. The text is laid out at style 1 within 146 by 220.
        nextSpawnTick = (iconIds = sprites[1].layoutText(currentMessage, 146, 220))[0] * sprites[1].lineHeight();
        needsRedraw = true;
    }

    private static void openTitle(int titleId, boolean unused) {
        dialogOpen = true;
        hudAlpha = 0;
        listMode = false;
        actionId = titleId;
        int local = titleId;
        currentMessage = playerName = BaseGame.stringById(titleId);
        sprites[1].setStyle(1);
        nextSpawnTick = (iconIds = sprites[1].layoutText(currentMessage, 146, 220))[0] * sprites[1].lineHeight();
        needsRedraw = true;
    }

    private static void openSubMenu(int subId, int argValue, boolean unused) {
        dialogOpen = true;
        hudAlpha = 1;
        listMode = false;
        actionId = subId;
        int local = subId;
        playerName = BaseGame.stringById(subId);
        actionArg = argValue;
        // A sub-menu always offers two choices.
        itemEnd = 2;
        currentMessage = playerName;
        sprites[1].setStyle(1);
        nextSpawnTick = (iconIds = sprites[1].layoutText(currentMessage, 146, 220))[0] * sprites[1].lineHeight();
        needsRedraw = true;
    }

    public static final String textFor(int textId) {
        return BaseGame.stringById(textId);
    }

    static void runScript(byte[] script, int mode) {
        try {
            int pos = 0;
            // Each record is a count byte followed by that many 16-bit values.
            while (pos < script.length) {
                int start = pos++;
                byte[] bytes = script;
                int count;
                // A zero count leaves words empty, so words[0] throws and parsing stops there. A
                // truncated record stops parsing the same way.
                short[] words = new short[count = script[start] & 0xff];
                for (int i = 0; i < count; i++) {
                    words[i] = BaseGame.readShort(script, pos);
                    pos += 2;
                }
                short opcode;
                // Opcodes 6 and 28 create an actor that becomes both currentLevel and
                // Effect.currentActor, and a later such record replaces an earlier one. Opcode 93
                // goes to Command.execute; anything else goes to Effect.dispatchCommand.
                if ((opcode = words[0]) != 6 && opcode != 28) {
                    if (opcode == 93) {
                        Command.execute(words);
                        continue;
                    }
                    Effect.dispatchCommand(opcode, mode, words);
                    continue;
                }
                Actor actor;
                currentLevel = Effect.currentActor = (Actor) (actor = (Actor) Actor.create(opcode, mode, words));
                // Mode-one stages flag the actor with 64; other stages use 192.
                if (isModeOne(stageIndex)) {
                    currentLevel.setFlags(64);
                    continue;
                }
                currentLevel.setFlags(192);
            }
        } catch (Exception ignored) {}
        // This runs even when parsing stopped on an exception, so records read before the failure
        // are still flushed.
        Effect.flushEvents(mode);
    }

    public static void showLevel(int levelId) {
        loadLevel(levelId, false);
    }

    public static void loadLevel(int levelId, boolean direct) {
        // Negative ids are ignored before any teardown. A non-negative id that resolves negative
        // still stops the running level and event, leaving neither active.
        if (levelId < 0) {
            return;
        }
        if (Effect.activeLevel != null) {
            Effect.activeLevel.halt();
            Effect.setMode(1);
            Effect.activeLevel.state = 0;
            Effect.activeLevel.ticks = 0;
            Effect.activeLevel = null;
        }
        if (activeEvent != null) {
            activeEvent.finish();
            activeEvent = null;
        }
        int resolved;
        // direct skips Level.resolveLevel and uses the id as given.
        if (direct) {
            resolved = levelId;
        } else {
            resolved = Level.resolveLevel(levelId);
        }
        if (resolved >= 0) {
            if (currentLevel != null && currentLevel.ownerSprite != null && (currentLevel.ownerSprite.isActive() || currentLevel.ownerSprite.isLocked())) {
                currentLevel.ownerSprite.release();
            }
            Level level = new Level();
            activeEvent = level;
            int index = resolved;
            Level local = level;
            level.init(index, null);
            activeEvent.start();
        }
    }

    public static void restartStage() {
        // Audio and keys are cleared before the level is destroyed and rebuilt. runScript has to
        // set currentLevel again, because layoutScreen reads its position.
        releaseResources();
        clearKeys();
        if (currentLevel != null) {
            currentLevel.destroy();
        }
        Effect.currentActor = null;
        currentLevel = null;
        currentGame = null;
        activeEvent = null;
        Effect.clearEvents();
        if (scriptBytes != null) {
            // Entities from loadStageData are added before the script runs. loadStageData also
            // sets Actor.baseY, which layoutScreen copies into SaveState.counterA.
            loadStageData();
            runScript(scriptBytes, 0);
        }
        layoutScreen(false);
        setState(10);
    }

    private static void ensureBlock(int blockId) {
        // Blocks load lazily once and then stay cached in PALETTE_DATA.
        if (PALETTE_DATA[blockId] != null) {
            return;
        }
        byte[][] table = PALETTE_DATA;
        int local = blockId;
        table[blockId] = BaseGame.loadBlock(blockId);
    }

    private static void drawHighlight(int x, int y, int width, int height) {
        BaseGame.screen.setColor(16711680);
        BaseGame.drawBar(13, y, 150, 14);
    }

    private static void updateMenuState() {
        // Music is managed here only when there is no saved game, no active event and no dialogue.
        if (!hasSavedGame() && activeEvent == null && currentGame == null) {
            if (isModeOne(stageIndex)) {
                try {
                    // Mode-one stages wait until channel 0 is silent, then queue track 2 with the
                    // flag off.
                    if (SoundPlayer.isPlaying(0)) {
                        return;
                    }
                } catch (Exception ignored) {}
                queueCancel(2, false);
                return;
            }
            // If the audio query fails, playing stays false and track stays 1, so the normal
            // switch logic proceeds.
            boolean playing = false;
            int track = 1;
            try {
                playing = SoundPlayer.isPlaying(0);
                track = SoundPlayer.currentTrack(0);
            } catch (Exception e) {
                Exception caught = e;
                e.printStackTrace();
            }
            // Tracks 3 to 14 are left to finish; only other tracks may be replaced.
            if (playing) {
                switch (track) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        return;
                    default:
                        break;
                }
            }
            int wanted = 1;
            if (Effect.coins > 0 && !allowEscape) {
                wanted = 0;
            }
            try {
                if (playing && wanted == SoundPlayer.currentTrack(0)) {
                    return;
                }
            } catch (Exception ignored) {}
            // The change is held off until this point has been reached 24 times, then the counter
            // restarts.
            if (++animationTick < 24) {
                return;
            }
            animationTick = 0;
            queueCancel(wanted, true);
            return;
        }
    }

    public static void selectOption(int index) {
        if (effectsEnabled) {
            try {
                // Channel choice: channel 1 if idle, otherwise channel 2 if idle. When both are
                // playing, channel 1 is replaced if its track's first animationTable value exceeds
                // channel 2's; otherwise channel 2 is replaced.
                if (SoundPlayer.isPlaying(1)) {
                    int track1 = SoundPlayer.currentTrack(1);
                    if (!SoundPlayer.isPlaying(2)) {
                        sendCommand(2, index, 1, animationTable[index][0]);
                        return;
                    }
                    int track2 = SoundPlayer.currentTrack(2);
                    if (animationTable[track1][0] > animationTable[track2][0]) {
                        sendCommand(1, index, 1, animationTable[index][0]);
                        return;
                    }
                    sendCommand(2, index, 1, animationTable[index][0]);
                } else {
                    sendCommand(1, index, 1, animationTable[index][0]);
                }
                return;
            } catch (Exception e) {
                // Any audio failure here stops all enabled channels.
                releaseResources();
                return;
            }
        }
    }

    private static void sendCommand(int channel, int index, int mode, int level) {
        // Music on channel 0 is stopped, followed by a 10 ms pause, before a new track is queued.
        // Effect channels are queued without stopping, and nothing is queued once quitting.
        if (channel == 0) {
            SoundPlayer.stopChannel(channel);
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {}
        }
        if (!BaseGame.quitting) {
            SoundPlayer.queue(channel, index, mode, 100, level);
            SoundPlayer.flush();
        }
    }

    public static void queueCancel(int index, boolean flag) {
        if (musicEnabled) {
            // flag true queues with mode 0; false queues with mode 1.
            sendCommand(0, index, flag ? 0 : 1, 0);
        }
    }

    public static void flushCommand(int channel) {
        SoundPlayer.stopChannel(channel);
        SoundPlayer.flush();
        // Stopping any non-zero channel also stops channel 2, so both effect channels go silent
        // together.
        if (channel != 0) {
            SoundPlayer.stopChannel(2);
            SoundPlayer.flush();
        }
    }

    private static void releaseResources() {
        if (musicEnabled) {
            flushCommand(0);
        }
        if (effectsEnabled) {
            flushCommand(1);
        }
    }

    public static void playEffect(int effectId) {
        // Effects play only while fadeOut is set.
        if (fadeOut) {
            BaseGame.playSound(effectId);
        }
    }

    private static boolean isModeOne(int stage) {
        // levelScript holds one kind byte per stage: 1 marks mode-one stages and 2 marks
        // camera-bounded ones.
        if (levelScript[stage] == 1) {
            return true;
        }
        return false;
    }

    static boolean isCurrentModeOne() {
        return isModeOne(stageIndex);
    }

    static boolean isCameraBounded() {
        if (levelScript[stageIndex] == 2) {
            return true;
        }
        return false;
    }

    static boolean isStageTwo() {
        if (stageIndex == 2) {
            return true;
        }
        return false;
    }

    private static boolean isEnabledOption(int option) {
        // Options listed here start on for every stage. Option 48 is on only for stages 0 and 6,
        // and all others start off.
        switch (option) {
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
            default:
                {
                    int id = option;
                    int enabled;
                    switch (option) {
                        case 48:
                            if (stageIndex != 0 && stageIndex != 6) {
                                enabled = 0;
                                break;
                            }
                            enabled = 1;
                            break;
                        default:
                            enabled = 0;
                            break;
                    }
                    if (enabled != 0) {
                        return true;
                    }
                    return false;
                }
        }
    }

    private static void loadFlags(byte[] script) {
        if (collectedFlags == null) {
            collectedFlags = new boolean[62];
        }
        for (int i = 0; i < 62; i++) {
            // Defaults are restored for all 62 flags on every call, before the script sets more.
            collectedFlags[i] = isEnabledOption(i);
        }
        if (script == null) {
            return;
        }
        try {
            int pos = 0;
            while (pos < script.length) {
                int start = pos++;
                byte[] bytes = script;
                int count;
                short[] words = new short[count = script[start] & 0xff];
                for (int i = 0; i < count; i++) {
                    words[i] = BaseGame.readShort(script, pos);
                    pos += 2;
                }
                // Records with these opcodes carry no flag. For every other record, the fifth word
                // is a flag index, and a negative value means none. An index of 62 or more, or a
                // record shorter than five words, throws and ends parsing; flags set so far are
                // kept.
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
                            collectedFlags[words[4]] = true;
                        }
                        continue;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void resetSession() {
        // The level label is one-based, so stage 0 shows 1.
        BaseGame.setLevelLabel(0 + stageIndex + 1);
        if (currentLevel != null) {
            currentLevel.destroy();
        }
        Effect.currentActor = null;
        currentLevel = null;
        scriptBytes = null;
        Effect.clearEvents();
        currentGame = null;
        activeEvent = null;
        allowEscape = false;
        releaseResources();
    }

    static void refreshLayout() {
        layoutScreen(false);
    }

    static void layoutScreen(boolean keepPosition) {
        flagBits |= 1;
        if (isCameraBounded()) {
            keysCollected = 0;
        }
        // Counters are reset only for a fresh layout; keepPosition keeps them.
        if (!keepPosition) {
            continueCount = 0;
            retryCount = 0;
        }
        // The camera starts offset from the level actor, e.g. posX 30000 gives cameraX 7472.
        // currentLevel must be non-null here.
        cameraX = hudTimer = ((Effect) currentLevel).posX - 22528;
        cameraY = mTargetY = ((Effect) currentLevel).posY - 28160;
        if (!isModeOne(stageIndex)) {
            updateCamera();
        }
        if (keepPosition) {
            updateCamera();
            Effect.currentActor.reset();
        } else {
            // While flagBits bit 2 is clear, save values are restored and timing restarts. When
            // the bit is set, both are kept.
            if ((flagBits & 4) == 0) {
                SaveState.flagEnabled = SaveState.readSlot(19) == 1;
                SaveState.counterL = SaveState.readSlot(23);
            }
            Effect.poll(0);
            Effect.poll(0);
            updateCamera();
        }
        if (!isModeOne(stageIndex)) {
            updateCamera();
        }
        // The camera takes hudTimer and mTargetY as they stand after the updates above.
        cameraX = hudTimer;
        cameraY = mTargetY;
        contrast = 0;
        brightness = 0;
        holdActive = false;
        inTransition = false;
        bonusCounter = 15;
        Effect.resetFx();
        dirty = false;
        if (sprites[25] != null) {
            sprites[25].flags |= 0x4000;
        }
        // Stage 4 starts in ghost mode unless SaveState reports a capture.
        if ((stageIndex == 4 ? 1 : 0) != 0 && !SaveState.isCaptured()) {
            ghostMode = true;
        }
        if ((flagBits & 4) == 0) {
            bestTimestamp = 0L;
            lastTick = 0L;
            pauseStart = System.currentTimeMillis();
            if (stageIndex == 0) {
                currentLevel.voice = new SoundPlayer(sprites[7], 0, 0);
                currentLevel.voice.playNote(132, 1);
            }
        }
        leaveLevel(false);
        activeMenu = null;
        SaveState.resetSnapshot();
        // counterA takes Actor.baseY only while Effect is busy and 0 otherwise. baseY comes from
        // loadStageData.
        if (Effect.isBusy()) {
            SaveState.counterA = Actor.baseY;
            return;
        }
        SaveState.counterA = 0;
    }

    static void loadStageData() {
        // Per-stage bytes: 0 and 1 pick the widget and its argument. From index 4 come groups of
        // four, where the first byte is the id and the fourth is the value. Id 5 becomes entity
        // 8005 with words {5, 8005, 0, 0, value}. The bytes are signed.
        for (int i = 4; i < enemyBehaviors[stageIndex].length; i += 4) {
            byte b1;
            Effect.addEntity((b1 = enemyBehaviors[stageIndex][i]) + 8000, new short[]{(short) b1, (short) (b1 + 8000), 0, 0, (short) enemyBehaviors[stageIndex][i + 3]});
        }
        Effect.addEntity(17, new short[]{17, 6021, 0, 0, 59, -1, -1, 0, 64, 200, -1, 100, -1, 3});
        // Entity 18 and the stage widget are skipped on mode-one stages.
        if (!isModeOne(stageIndex)) {
            Effect.addEntity(18, new short[]{18, 6023, 0, 0, 7, -1, 0, 0, 64, 200, -1, 100, -1});
            Effect.addEntity(menuWidgets[enemyBehaviors[stageIndex][0]], enemyBehaviors[stageIndex][1]);
        }
        // baseX adds a rank threshold to the base entry for SaveState.lastValue. baseY is 800 plus
        // a camera limit.
        Actor.baseX = Actor.baseTable[SaveState.lastValue] + rankThresholdsA[countAffordableTiers(0)];
        Actor.baseY = 800 + cameraLimits[countAffordableTiers(2)];
    }

    static boolean canRetry() {
        // Retry needs counterH below 12000 and Effect.hasFlag(flagBits, 2).
        if (SaveState.counterH < 12000 && Effect.hasFlag(flagBits, 2)) {
            return true;
        }
        return false;
    }

    static final int lookupValue(int index) {
        // Ids start at 100, so id 100 reads hitBoxTable[0] and ids below 100 throw. The result is
        // a signed byte.
        return hitBoxTable[index - 100];
    }

    public static void requestPause() {
        // Pausing is refused while an event runs, retry is possible and fewer than 10 attempts
        // have been made.
        if (activeEvent != null && canRetry() && activeEvent.attempts < 10) {
            return;
        }
        inTransition = true;
        // bonusCounter is 15 on pause and 80 on resume; both play option 38.
        bonusCounter = 15;
        selectOption(38);
    }

    public static void resumePause() {
        inTransition = false;
        bonusCounter = 80;
        selectOption(38);
    }

    public static void clearPauseFlags() {
        ghostMode = false;
        autoFire = false;
    }

    public static void setPauseFlag() {
        ghostMode = true;
    }

    public static void resetTimers() {
        ghostMode = false;
        autoFire = false;
        rewardIndex = 0;
    }

    public static void resetCounters() {
        leftSparkleCount = 0;
        flagE = false;
        autoFire = false;
    }

    public static void setFlagE() {
        flagE = true;
    }

    public static void clearFlagE() {
        flagE = false;
        autoFire = false;
        leftSparkleCount = 0;
    }

    public static void beginHold() {
        // Repeated calls while holding do not restart holdCounter.
        if (holdActive) {
            return;
        }
        holdActive = true;
        holdCounter = 0;
    }

    public static void endHold() {
        holdActive = false;
    }

    static void drawItemsAt(int[] items, int[] states, int x, int y, int width, int height) {
        // x is passed for both horizontal positions.
        drawItemRange(items, states, x, x, y, width, height);
    }
}
