/*
 * Runs the game's menus, dialogs, sound and level lifecycle through static state shared by every
 * method. The menu drawers walk a scrolling window over menuEntries, where each int holds a text
 * id in its low 28 bits and style flags in its top bits. The dialog openers fill the dialog fields
 * and lay out the text with sprites[1]. Stage scripts are runs of count-prefixed 16-bit records,
 * parsed by runScript and loadSpriteFlags. restartStage depends on this order: loadStageData, then
 * runScript (which sets player), then resetLevel (which reads player's position).
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseGame {
    public static int viewX;
    public static int viewY;
    private static boolean menuShown;
    private static boolean menuClosing;
    private static boolean inputLocked = false;
    private static boolean keyHeld;
    private static boolean keyReleased;
    /**
     * Ten text ids. drawItemList checks activeItems against this very array object, so a copy
     * holding the same values would not get slot icons or save badges.
     */
    public static final int[] chapterIds = {238, 239, 240, 241, 242, 243, 244, 245, 246, 247};
    private static int[] failMenuIds = {229, 101, 60};
    /**
     * Ids that drawMenuItems treats specially: 30, 291 and 91 are drawn as on/off toggles, while
     * 71 and 73 are drawn at fixed screen positions.
     */
    public static final int[] optionsMenuIds = {30, 291, 91, 46, 90, 73, 71};
    private static int[] flags;
    public static int[] activeItems;
    /**
     * Bit 31 draws an entry at style 3 and takes priority over selection. Bit 29 forces style 4.
     * In drawItemList, bit 30 also draws backgroundImage on that row.
     */
    private static int[] menuEntries;
    /**
     * Compared against index + scrollOffset rather than the wrapped slot, so it counts unwrapped
     * window positions.
     */
    public static int selectedIndex;
    /**
     * The visible row count is min(itemCount, windowSize). When itemCount is 0 and windowSize is
     * not negative, no row is drawn and the modulo is never reached.
     */
    private static int scrollOffset;
    private static int itemCount;
    private static int windowSize;
    private static boolean cursorLocked;
    private static boolean dialogClosing;
    private static int dialogKind;
    private static int dialogId;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean listMode;
    private static int dialogTextHeight;
    private static int[] dialogItems;
    private static int dialogChoiceCount;
    static Dialogue currentDialogue;
    static byte[][] screenRecords;
    public static boolean hardUnlocked;
    private static boolean effectsEnabled;
    public static boolean vibrationEnabled;
    private static boolean musicEnabled;
    /**
     * Indexed by sound id. The first value of each row is the priority handed to startSound, and
     * playSfx compares it when both effect channels are busy.
     */
    private static byte[][] soundParams;
    /**
     * Counts updateMusic calls made while the wrong track is on. It is not cleared when the wanted
     * track is already playing, so a later switch can come sooner than 24 calls.
     */
    private static int musicDelay;
    static Actor player;
    static int stageIndex;
    static byte[] scriptBytes;
    private static byte[] stageTypes;
    /**
     * Per-stage rows. Byte 0 indexes layerSprites and byte 1 goes with it to Effect.addEntity.
     * From index 4, every fourth byte is a group id, and the byte three places after it is the
     * fifth entity value. Stage 0 yields entity 8002 with {2, 8002, 0, 0, 10} and entity 8000 with
     * {0, 8000, 0, 0, 20}. Empty rows add no group entities.
     */
    public static final byte[][] stageLayers = {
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
    /**
     * One flag for each of the 62 sprite ids, filled by loadSpriteFlags.
     */
    private static boolean[] spritesNeeded;
    static SoundPlayer audioPlayer;
    static boolean endingFlag;
    private static long pauseStart;
    private static long bestTimestamp;
    private static long lastTick;
    /**
     * Holds at most one Level. loadLevel finishes the current one before it starts a new one.
     */
    public static Level activeEvent;
    public static boolean allowEscape;
    public static byte[][][] scriptTracks;
    public static short[] scriptIds;
    private static byte[] operandSizes;
    /**
     * Set by requestPause and cleared by resumePause and resetLevel.
     */
    public static boolean inTransition;
    /**
     * requestPause and resetLevel set it to 15; resumePause sets it to 80.
     */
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
    private static int cameraTargetX;
    private static int cameraTargetY;
    public static int scrollY;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    public static int continueCount;
    /**
     * resetLevel zeroes it only on camera-bounded stages.
     */
    public static int keysCollected;
    /**
     * Indexed by countAffordableTiers(0) and added to Actor.baseX in loadStageData. healthBonuses
     * does the same with countAffordableTiers(2) for Actor.baseY.
     */
    private static short[] energyBonuses;
    private static short[] healthBonuses;
    /**
     * resetLevel sets bit 1, which also selects the layout of menu item 71. canRetry tests bit 2
     * through Effect.hasFlag. Bit 4 makes resetLevel skip reloading save slots and resetting its
     * timers.
     */
    public static int flagBits;
    public static Layer[] sprites;
    private static Layer[] layerSprites;
    private static String currentMessage;
    /**
     * Result of layoutText. Element 0 is the line count used to compute dialogTextHeight.
     */
    public static short[] wrappedLines;
    public static boolean needsRedraw;
    private static boolean redrawPending;
    private static Image backgroundImage;

    /**
     * Draws the visible window of menuEntries from y 75, 18 pixels per row. Toggle entries show a
     * switch sprite and the two strings 34 and 35 in place of their label. The selected row blinks
     * between style 2 and style 5, changing each time bit 0x100 of the clock flips, which is every
     * 256 ms.
     */
    public static void drawMenuItems(Layer layer) {
        int y = 75;
        for (int index = 0; index < (itemCount < windowSize ? itemCount : windowSize); index++) {
            // The window wraps around the list. With scrollOffset 5, itemCount 7 and index 3, slot
            // is 8 % 7 = 1.
            int slot = (scrollOffset + index) % itemCount;
            int toggleX = 0;
            // Entries carry state flags in their top bits; the low 28 bits are the text id.
            int itemId = menuEntries[slot] & 0xfffffff;
            // A negative scrollOffset can make slot negative. That row is then skipped, but y
            // still advances.
            if (slot >= 0) {
                String label = BaseGame.stringById(menuEntries[slot] & 0xfffffff);
                // Style is decided in this order: the disabled bit gives style 3; otherwise the
                // selection blink applies; bit 29 then overrides to style 4 whether or not the row
                // is selected.
                if ((menuEntries[slot] & 0x80000000) == Integer.MIN_VALUE) {
                    layer.setStyle(3);
                } else if (index + scrollOffset == selectedIndex) {
                    if ((System.currentTimeMillis() & 0x100L) == 0L) {
                        layer.setStyle(2);
                    } else {
                        layer.setStyle(5);
                    }
                    if ((menuEntries[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                } else {
                    layer.setStyle(0);
                    if ((menuEntries[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                }
                // The toggle ids set toggleX to 55 when their setting is on and 109 when it is
                // off, which places frame 19 of sprites[55] over the matching on/off word.
                switch (itemId) {
                    case 30:
                        toggleX = musicEnabled ? 55 : 109;
                        break;
                    case 71:
                        // Bit 1 of flagBits chooses between two fixed positions and anchors for
                        // this item. When it is not selected, it is drawn at style 0 in one layout
                        // and style 1 in the other.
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
                        // continue skips the y += 18 at the end of the loop body. Items 71 and 73
                        // therefore take up no row, and the next entry is drawn at the same y.
                        continue;
                    case 73:
                        if (index + scrollOffset != selectedIndex) {
                            layer.setStyle(1);
                        }
                        layer.drawText(BaseGame.screen, label, 91, 178, 20);
                        layer.setStyle(0);
                        continue;
                    case 91:
                        toggleX = vibrationEnabled ? 55 : 109;
                        break;
                    case 291:
                        toggleX = effectsEnabled ? 55 : 109;
                        break;
                    default:
                        break;
                }
                if (toggleX > 0) {
                    sprites[55].drawFrame(BaseGame.screen, 19, 0, toggleX, y + 1, 0);
                    layer.drawText(BaseGame.screen, BaseGame.stringById(34), 80, y + 3 + 1, 17);
                    layer.drawText(BaseGame.screen, BaseGame.stringById(35), 135, y + 3 + 1, 17);
                } else {
                    // Non-toggle labels are centred on x 97 with anchor 17, at y + 14.
                    layer.drawText(BaseGame.screen, label, 97, y + 3 + 11, 17);
                }
                layer.setStyle(0);
            }
            y += 18;
        }
    }

    /**
     * Draws the window of menuEntries with its top at y and a row pitch of lineStep + height. With
     * y 40, height 20 and lineStep 4, rows sit at 40, 64 and 88. Toggle entries get a label made
     * of their text, a space and the on or off string.
     */
    public static void drawItemList(Layer layer, int x, int y, int width, int height, int lineStep, int anchor) {
        int rowY = y;
        int rowStep = lineStep + height;
        for (int index = 0; index < (itemCount < windowSize ? itemCount : windowSize); index++) {
            int slot;
            if ((slot = (scrollOffset + index) % itemCount) >= 0) {
                String label;
                if ((menuEntries[slot] & 0xfffffff) == 91) {
                    StringBuffer chain = new StringBuffer().append(BaseGame.stringById(91)).append(" ");
                    String suffix;
                    if (vibrationEnabled) {
                        suffix = BaseGame.stringById(34);
                    } else {
                        suffix = BaseGame.stringById(35);
                    }
                    label = chain.append(suffix).toString();
                } else if ((menuEntries[slot] & 0xfffffff) == 291) {
                    StringBuffer chain = new StringBuffer().append(BaseGame.stringById(291)).append(" ");
                    String suffix;
                    if (effectsEnabled) {
                        suffix = BaseGame.stringById(34);
                    } else {
                        suffix = BaseGame.stringById(35);
                    }
                    label = chain.append(suffix).toString();
                } else if ((menuEntries[slot] & 0xfffffff) == 30) {
                    StringBuffer chain = new StringBuffer().append(BaseGame.stringById(30)).append(" ");
                    String suffix;
                    if (musicEnabled) {
                        suffix = BaseGame.stringById(34);
                    } else {
                        suffix = BaseGame.stringById(35);
                    }
                    label = chain.append(suffix).toString();
                } else {
                    label = BaseGame.stringById(menuEntries[slot] & 0xfffffff);
                }
                layer.setLabel(label.toUpperCase());
                Layer.beginLabel();
                Layer.endLabel();
                if ((menuEntries[slot] & 0x80000000) == Integer.MIN_VALUE) {
                    layer.setStyle(3);
                } else if (index + scrollOffset == selectedIndex) {
                    // The selected row blinks between style 9 and style 5, and a filled rectangle
                    // of the given width and height is drawn behind it.
                    if ((System.currentTimeMillis() & 0x100L) == 0L) {
                        layer.setStyle(9);
                    } else {
                        layer.setStyle(5);
                    }
                    if ((menuEntries[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                    Effect.drawRect(2147418112, x, rowY + 3, width, height);
                } else {
                    layer.setStyle(1);
                    if ((menuEntries[slot] & 0x20000000) == 536870912) {
                        layer.setStyle(4);
                    }
                }
                // Bit 30 draws backgroundImage at x 161 on this row. The result of drawSprite is
                // kept in redrawPending.
                if ((menuEntries[slot] & 0x40000000) == 1073741824) {
                    redrawPending = ImageDrawer.drawSprite(BaseGame.screen, backgroundImage, 161, rowY + 2, 24);
                }
                // This is a reference comparison: slot icons and save badges appear only when the
                // list is the chapterIds array itself. A badge is drawn only for a non-zero save
                // slot value, using frame value + 4.
                if (activeItems == chapterIds) {
                    sprites[61].drawFrame(BaseGame.screen, slot + 4, 0, x + 89, rowY + 2, 0);
                    if (SaveState.readSlot(slot) != 0) {
                        sprites[55].drawFrame(BaseGame.screen, SaveState.readSlot(slot) + 4, 0, x + 110, rowY + 16, 0);
                    }
                }
                layer.drawText(BaseGame.screen, label, x + 4, rowY + 4, anchor);
                layer.setStyle(0);
            }
            rowY += rowStep;
        }
    }

    /**
     * items must be non-empty, because the last element is written at dialogChoiceCount - 1. The
     * title text is always string 46.
     */
    private static void openItemList(int[] items, int mode, boolean unused) {
        // dialogKind tells the three dialog kinds apart: 2 for this item list, 0 for a title, 1 for
        // a sub-menu.
        dialogKind = 2;
        listMode = true;
        dialogItems = items;
        dialogId = 46;
        dialogText = BaseGame.stringById(46);
        dialogChoice = 0;
        dialogChoiceCount = items.length;
        // This overwrites the 0 set above, so dialogChoice ends up as SaveState.lastValue.
        dialogChoice = SaveState.lastValue;
        if (!hardUnlocked) {
            // Without the bonus, the last entry is marked with the top bit and cut from
            // dialogChoiceCount; with the bonus, the bit is cleared. This writes into the caller's
            // array, so the mark stays in that array between calls.
            dialogItems[dialogChoiceCount - 1] |= 0x80000000;
            dialogChoiceCount--;
        } else {
            dialogItems[dialogChoiceCount - 1] &= 0x7fffffff;
        }
        currentMessage = dialogText;
        sprites[1].setStyle(1);
        // dialogTextHeight is the first element of the layout result times the line height, e.g. 3
        // × 12 = 36. The text is laid out at style 1 within 146 by 220.
        dialogTextHeight = (wrappedLines = sprites[1].layoutText(currentMessage, 146, 220))[0] * sprites[1].lineHeight();
        needsRedraw = true;
    }

    /**
     * Opens a text-only dialog. dialogChoice and dialogChoiceCount keep whatever values they had
     * before.
     */
    private static void openTitle(int titleId, boolean unused) {
        cursorLocked = true;
        dialogKind = 0;
        listMode = false;
        dialogId = titleId;
        currentMessage = dialogText = BaseGame.stringById(titleId);
        sprites[1].setStyle(1);
        dialogTextHeight = (wrappedLines = sprites[1].layoutText(currentMessage, 146, 220))[0] * sprites[1].lineHeight();
        needsRedraw = true;
    }

    /**
     * Opens a two-choice dialog whose initial choice is argValue.
     */
    private static void openSubMenu(int subId, int argValue, boolean unused) {
        cursorLocked = true;
        dialogKind = 1;
        listMode = false;
        dialogId = subId;
        dialogText = BaseGame.stringById(subId);
        dialogChoice = argValue;
        dialogChoiceCount = 2;
        currentMessage = dialogText;
        sprites[1].setStyle(1);
        dialogTextHeight = (wrappedLines = sprites[1].layoutText(currentMessage, 146, 220))[0] * sprites[1].lineHeight();
        needsRedraw = true;
    }

    public static final String textFor(int textId) {
        return BaseGame.stringById(textId);
    }

    /**
     * Records are parsed one after another. A count byte of 3 is followed by six bytes, which are
     * read as three shorts, and the first short is the opcode. A count of 0 makes words[0] throw.
     * Any exception ends parsing silently, and flushEvents still runs afterwards.
     */
    static void runScript(byte[] script, int mode) {
        try {
            int pos = 0;
            // Each record is a count byte followed by that many 16-bit values.
            while (pos < script.length) {
                int start = pos++;
                int count;
                short[] words = new short[count = script[start] & 0xff];
                for (int i = 0; i < count; i++) {
                    words[i] = BaseGame.readShort(script, pos);
                    pos += 2;
                }
                short opcode;
                // Opcodes 6 and 28 create an actor that becomes both player and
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
                player = Effect.currentActor = (Actor) Actor.create(opcode, mode, words);
                // The new actor gets flags 64 on mode-one stages and 192 on all others.
                if (isModeOne(stageIndex)) {
                    player.setFlags(64);
                    continue;
                }
                player.setFlags(192);
            }
        } catch (Exception ignored) {}
        Effect.flushEvents(mode);
    }

    /**
     * Takes levelId through Level.resolveLevel before loading it.
     */
    public static void showLevel(int levelId) {
        loadLevel(levelId, false);
    }

    /**
     * A negative levelId does nothing. Otherwise the running level and event are torn down first,
     * so if the resolved id is negative nothing is left running. With direct set, levelId is used
     * as given.
     */
    public static void loadLevel(int levelId, boolean direct) {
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
        if (direct) {
            resolved = levelId;
        } else {
            resolved = Level.resolveLevel(levelId);
        }
        if (resolved >= 0) {
            // Before a new Level starts, the player's owner sprite is released if it is active or
            // locked.
            if (player != null && player.ownerSprite != null && (player.ownerSprite.isActive() || player.ownerSprite.isLocked())) {
                player.ownerSprite.release();
            }
            Level level = new Level();
            activeEvent = level;
            level.init(resolved, null);
            activeEvent.start();
        }
    }

    public static void restartStage() {
        // Audio and keys are cleared before the level is destroyed and rebuilt. runScript has to
        // set player again, because resetLevel reads its position.
        stopAllSounds();
        clearKeys();
        if (player != null) {
            player.destroy();
        }
        Effect.currentActor = null;
        player = null;
        currentDialogue = null;
        activeEvent = null;
        Effect.clearEvents();
        if (scriptBytes != null) {
            // Entities from loadStageData are added before the script runs. loadStageData also
            // sets Actor.baseY, which resetLevel copies into SaveState.counterA.
            loadStageData();
            runScript(scriptBytes, 0);
        }
        resetLevel(false);
        setState(10);
    }

    /**
     * screenRecords must already be allocated and large enough for blockId.
     */
    private static void ensureBlock(int blockId) {
        // Blocks load lazily once and then stay cached in screenRecords.
        if (screenRecords[blockId] != null) {
            return;
        }
        byte[][] table = screenRecords;
        table[blockId] = BaseGame.loadBlock(blockId);
    }

    /**
     * Sets the colour, then draws a bar 150 wide and 14 high at left 13 and at the given y.
     */
    private static void drawHighlight(int x, int y, int width, int height) {
        BaseGame.screen.setColor(16711680);
        BaseGame.drawBar(13, y, 150, 14);
    }

    /**
     * Works only when there is no saved game, active event or dialogue. On mode-one stages it
     * starts track 2 once channel 0 falls idle. On other stages, a playing track from 3 to 14 is
     * left alone. Otherwise the wanted track is 0 while Effect.coins > 0 and allowEscape is false,
     * and 1 in every other case. A switch happens only on the 24th call in a row and loops the new
     * track.
     */
    private static void updateMusic() {
        if (!hasSavedGame() && activeEvent == null && currentDialogue == null) {
            if (isModeOne(stageIndex)) {
                try {
                    if (SoundPlayer.isPlaying(0)) {
                        return;
                    }
                } catch (Exception ignored) {}
                playTrack(2, false);
                return;
            }
            boolean playing = false;
            int track = 1;
            try {
                playing = SoundPlayer.isPlaying(0);
                track = SoundPlayer.currentTrack(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
            if (++musicDelay < 24) {
                return;
            }
            musicDelay = 0;
            playTrack(wanted, true);
            return;
        }
    }

    public static void playSfx(int index) {
        if (effectsEnabled) {
            try {
                // Channel choice: channel 1 if idle, otherwise channel 2 if idle. When both are
                // playing, channel 1 is replaced if its track's first soundParams value exceeds
                // channel 2's; otherwise channel 2 is replaced.
                if (SoundPlayer.isPlaying(1)) {
                    int track1 = SoundPlayer.currentTrack(1);
                    if (!SoundPlayer.isPlaying(2)) {
                        startSound(2, index, 1, soundParams[index][0]);
                        return;
                    }
                    int track2 = SoundPlayer.currentTrack(2);
                    if (soundParams[track1][0] > soundParams[track2][0]) {
                        startSound(1, index, 1, soundParams[index][0]);
                        return;
                    }
                    startSound(2, index, 1, soundParams[index][0]);
                } else {
                    startSound(1, index, 1, soundParams[index][0]);
                }
                return;
            } catch (Exception e) {
                stopAllSounds();
                return;
            }
        }
    }

    /**
     * Music on channel 0 is stopped, followed by a 10 ms pause, before the new track is queued.
     * Nothing is queued while BaseGame.quitting is set.
     */
    private static void startSound(int channel, int index, int mode, int priority) {
        if (channel == 0) {
            SoundPlayer.stopChannel(channel);
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {}
        }
        if (!BaseGame.quitting) {
            SoundPlayer.queue(channel, index, mode, 100, priority);
            SoundPlayer.flush();
        }
    }

    /**
     * Music is queued with priority 0. Nothing plays while musicEnabled is off.
     */
    public static void playTrack(int track, boolean loop) {
        if (musicEnabled) {
            // loop true queues with mode 0; false queues with mode 1.
            startSound(0, track, loop ? 0 : 1, 0);
        }
    }

    /**
     * Stopping any non-zero channel also stops channel 2, so stopSound(1) silences both effect
     * channels.
     */
    public static void stopSound(int channel) {
        SoundPlayer.stopChannel(channel);
        SoundPlayer.flush();
        if (channel != 0) {
            SoundPlayer.stopChannel(2);
            SoundPlayer.flush();
        }
    }

    /**
     * Only channels whose setting is on are stopped.
     */
    private static void stopAllSounds() {
        if (musicEnabled) {
            stopSound(0);
        }
        if (effectsEnabled) {
            stopSound(1);
        }
    }

    public static void vibrate(int duration) {
        // Effects play only while vibrationEnabled is set.
        if (vibrationEnabled) {
            BaseGame.playSound(duration);
        }
    }

    private static boolean isModeOne(int stage) {
        // stageTypes holds one kind byte per stage: 1 marks mode-one stages and 2 marks
        // camera-bounded ones.
        if (stageTypes[stage] == 1) {
            return true;
        }
        return false;
    }

    static boolean isCurrentModeOne() {
        return isModeOne(stageIndex);
    }

    /**
     * Camera-bounded stages also clear keysCollected in resetLevel.
     */
    static boolean isCameraBounded() {
        if (stageTypes[stageIndex] == 2) {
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

    /**
     * Twenty sprite ids are needed on every stage. Sprite 48 is added only on stages 0 and 6.
     */
    private static boolean isPersistentSprite(int option) {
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

    /**
     * Starts from the persistent set, then scans the same count-prefixed records as runScript.
     * Each record whose opcode is not in the skip list marks words[4] as needed when it is
     * non-negative. A short record or an out-of-range id throws, which ends the scan quietly and
     * keeps the marks made so far.
     */
    private static void loadSpriteFlags(byte[] script) {
        if (spritesNeeded == null) {
            spritesNeeded = new boolean[62];
        }
        for (int i = 0; i < 62; i++) {
            spritesNeeded[i] = isPersistentSprite(i);
        }
        if (script == null) {
            return;
        }
        try {
            int pos = 0;
            while (pos < script.length) {
                int start = pos++;
                int count;
                short[] words = new short[count = script[start] & 0xff];
                for (int i = 0; i < count; i++) {
                    words[i] = BaseGame.readShort(script, pos);
                    pos += 2;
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
                            spritesNeeded[words[4]] = true;
                        }
                        continue;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The level label is stageIndex + 1, so stage 0 shows 1. Because scriptBytes is set to null, a
     * later restartStage skips loadStageData and runScript until a new script is set.
     */
    private static void resetSession() {
        BaseGame.setLevelLabel(0 + stageIndex + 1);
        if (player != null) {
            player.destroy();
        }
        Effect.currentActor = null;
        player = null;
        scriptBytes = null;
        Effect.clearEvents();
        currentDialogue = null;
        activeEvent = null;
        allowEscape = false;
        stopAllSounds();
    }

    /**
     * Same as resetLevel(false): counters are cleared and save slots are reread unless bit 4 of
     * flagBits is set.
     */
    static void refreshLayout() {
        resetLevel(false);
    }

    /**
     * keepPosition keeps continueCount and retryCount and resets the current actor. Otherwise save
     * slots are reloaded (unless flagBits bit 4 is set) and two Effect.poll(0) steps run before
     * the camera update.
     */
    static void resetLevel(boolean keepPosition) {
        flagBits |= 1;
        if (isCameraBounded()) {
            keysCollected = 0;
        }
        if (!keepPosition) {
            continueCount = 0;
            retryCount = 0;
        }
        // The camera starts offset from the level actor, e.g. posX 30000 gives cameraX 7472.
        // player must be non-null here.
        cameraX = cameraTargetX = ((Effect) player).posX - 22528;
        cameraY = cameraTargetY = ((Effect) player).posY - 28160;
        if (!isModeOne(stageIndex)) {
            updateCamera();
        }
        if (keepPosition) {
            updateCamera();
            Effect.currentActor.reset();
        } else {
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
        // The camera takes cameraTargetX and cameraTargetY as they stand after the updates above.
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        cameraSpeedY = 0;
        cameraSpeedX = 0;
        holdActive = false;
        inTransition = false;
        bonusCounter = 15;
        Effect.resetFx();
        dirty = false;
        if (sprites[25] != null) {
            sprites[25].flags |= 0x4000;
        }
        // On stage 4, ghostMode is turned on unless SaveState.isCaptured() reports true. Only the
        // pause-flag methods below clear it.
        if ((stageIndex == 4 ? 1 : 0) != 0 && !SaveState.isCaptured()) {
            ghostMode = true;
        }
        // Timers restart only when bit 4 of flagBits is clear. On stage 0, the player also gets a
        // voice built from sprites[7], which plays note 132.
        if ((flagBits & 4) == 0) {
            bestTimestamp = 0L;
            lastTick = 0L;
            pauseStart = System.currentTimeMillis();
            if (stageIndex == 0) {
                player.voice = new SoundPlayer(sprites[7], 0, 0);
                player.voice.playNote(132, 1);
            }
        }
        leaveLevel(false);
        activeMenu = null;
        SaveState.resetSnapshot();
        // counterA receives Actor.baseY while Effect reports busy, and 0 otherwise.
        if (Effect.isBusy()) {
            SaveState.counterA = Actor.baseY;
            return;
        }
        SaveState.counterA = 0;
    }

    /**
     * Group entities get ids 8000 + group id. Entity 17 is always added; entity 18 and the stage
     * layer sprite are added only on stages that are not mode-one. baseY is 800 plus a health
     * bonus, so a bonus of 200 gives 1000.
     */
    static void loadStageData() {
        for (int i = 4; i < stageLayers[stageIndex].length; i += 4) {
            byte groupId;
            Effect.addEntity((groupId = stageLayers[stageIndex][i]) + 8000, new short[]{(short) groupId, (short) (groupId + 8000), 0, 0, (short) stageLayers[stageIndex][i + 3]});
        }
        Effect.addEntity(17, new short[]{17, 6021, 0, 0, 59, -1, -1, 0, 64, 200, -1, 100, -1, 3});
        if (!isModeOne(stageIndex)) {
            Effect.addEntity(18, new short[]{18, 6023, 0, 0, 7, -1, 0, 0, 64, 200, -1, 100, -1});
            Effect.addEntity(layerSprites[stageLayers[stageIndex][0]], stageLayers[stageIndex][1]);
        }
        Actor.baseX = Actor.baseTable[SaveState.lastValue] + energyBonuses[countAffordableTiers(0)];
        Actor.baseY = 800 + healthBonuses[countAffordableTiers(2)];
    }

    /**
     * Needs both counterH below 12000 and bit 2 of flagBits.
     */
    static boolean canRetry() {
        if (SaveState.counterH < 12000 && Effect.hasFlag(flagBits, 2)) {
            return true;
        }
        return false;
    }

    static final int operandSize(int index) {
        // Ids start at 100, so id 100 reads operandSizes[0] and ids below 100 throw. The result is
        // a signed byte.
        return operandSizes[index - 100];
    }

    /**
     * Ignored while an active event can still retry and has fewer than 10 attempts. Otherwise it
     * sets inTransition, sets the counter to 15 and plays sound 38.
     */
    public static void requestPause() {
        if (activeEvent != null && canRetry() && activeEvent.attempts < 10) {
            return;
        }
        inTransition = true;
        bonusCounter = 15;
        playSfx(38);
    }

    /**
     * Clears inTransition, sets the counter to 80 and plays the same sound 38 as requestPause.
     */
    public static void resumePause() {
        inTransition = false;
        bonusCounter = 80;
        playSfx(38);
    }

    public static void clearPauseFlags() {
        ghostMode = false;
        autoFire = false;
    }

    public static void setPauseFlag() {
        ghostMode = true;
    }

    /**
     * Also clears the ghostMode that resetLevel turns on for stage 4.
     */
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

    /**
     * A second call while a hold is active keeps holdCounter as it is. endHold clears only the
     * flag and leaves the counter.
     */
    public static void beginHold() {
        if (holdActive) {
            return;
        }
        holdActive = true;
        holdCounter = 0;
    }

    public static void endHold() {
        holdActive = false;
    }

    static void scaleBuffer(int[] src, int[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // srcWidth is passed for both horizontal positions.
        drawItemRange(src, dst, srcWidth, srcWidth, srcHeight, dstWidth, dstHeight);
    }
}
