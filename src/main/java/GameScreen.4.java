/*
 * Builds and configures the screen's sprite layers, streams sounds in and out, and drives a
 * scrolling menu list and a screen fade, all through static state shared by every caller.
 * buildLayer creates the Layer for an id once, on first need, then adjusts its frames, bounds and
 * looping by id, by stage and by the two sprite flags. ensureLoaded and requestLoad keep each
 * sound in line with its soundLoadFlags bits. setListItems fills menuEntries and places the
 * cursor; markItem, disableItem and replaceItem then mark or edit entries, and moveCursor moves
 * the cursor over unmarked entries while keeping a scroll window. updateFade ramps a level between
 * 0 and 600 and runs a queued action when a downward ramp ends.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseGame {
    /**
     * moveCursor handles its jump keys only in states 5 and 7, and in state 5 the end jump stops
     * one entry short of the last.
     */
    public static int currentState;
    private static boolean menuFlag;
    private static boolean layerFlag;
    private static int targetState;
    /**
     * Per-sound request bits: a value of 0 needs nothing, bits 1 or 4 ask for a load, bits 2 or 8
     * ask for an unload, and ensureLoaded clears bit 1 once a load call returns.
     */
    private static byte[] soundLoadFlags;
    /**
     * markItem compares activeItems with this array by reference, so only this exact instance gets
     * the menu rules, not a copy of it.
     */
    public static final int[] mainMenuIds = new int[]{267, 62, 268, 63, 66, 69, 75};
    /**
     * Maps a caller's cursor slot to an entry index; setListItems uses it only for a slot of 0 or
     * more.
     */
    private static int[] cursorIndexMap;
    /**
     * Holds the caller's array itself, not a copy, so markItem can test it by reference against
     * mainMenuIds.
     */
    public static int[] activeItems;
    /**
     * Working copy of the list, where the low 28 bits of an entry hold the item id and the sign
     * bit marks it as skipped by the cursor.
     */
    private static int[] menuEntries;
    public static int cursor;
    /**
     * Index of the first visible entry; the window shows entries scrollOffset through scrollOffset
     * + windowSize - 1.
     */
    private static int scrollOffset;
    private static int itemCount;
    /**
     * Number of rows the list shows at once.
     */
    private static int windowSize;
    /**
     * Queued fade action, 1 to 4, which runs when a downward ramp reaches 0; 0 means none.
     */
    private static int fadeAction;
    private static boolean cursorLocked;
    public static boolean dialogShown;
    public static boolean isActive;
    /**
     * Per-sound load settings: index 1 is passed to SoundPlayer.load as is, and index 2 equal to 1
     * turns on its boolean argument.
     */
    private static byte[][] soundParams;
    static int stage;
    /**
     * A layer is built only when its id is set here and sprites holds no layer for that id yet.
     */
    private static boolean[] spritesNeeded;
    static boolean endingFlag;
    private static boolean screenFlag;
    /**
     * Together with spriteFreeData, selects in buildLayer between a setup with per-frame bounds
     * and rewind and a looped setup.
     */
    private static boolean spriteBuildImages;
    private static boolean spriteFreeData;
    private static int[][] spriteLoadRules;
    private static int currentPack;
    public static Layer[] sprites;
    private static int fadeDirection;
    /**
     * Stays between 0 and 600; updateFade clamps it at both ends.
     */
    private static int fadeLevel;
    public static boolean needsRedraw;

    /**
     * Builds sprites[id] from its sprite data and then sets up frames by id; when the layer
     * already exists or is not needed, it only updates the triggers.
     */
    private static void buildLayer(int id) {
        // The trigger step runs on every call, even when no layer is built, and runs before the
        // flags are read.
        int index = findTriggerIndex(currentPack, id, spriteLoadRules);
        updateTriggers(index, id);
        // The flags are copied once after updateTriggers, so every branch below tests the same
        // pair of values.
        boolean buildImagesNow = spriteBuildImages;
        boolean freeDataNow = spriteFreeData;
        if (sprites[id] == null && spritesNeeded[id]) {
            if (Layer.buffer == null) {
                // A shared 11000-byte scratch buffer, created on the first build and kept for
                // later layers.
                Layer.buffer = new byte[11000];
            }

            build:
            switch (id) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                case 18:
                case 20:
                case 21:
                case 23:
                case 25:
                case 26:
                case 28:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 43:
                case 48:
                case 49:
                case 50:
                case 54:
                case 55:
                case 57:
                case 58: {
                    // This group loads a layer, sets the marker value in every frame, then takes a
                    // bounded setup when both flags are set and a looped setup otherwise.
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    int count = sprites[id].count();

                    // pure black pixels take the marker value
                    for (int idx = 0; idx < count; idx++) {
                        for (int sub = 0; sub < sprites[id].frames[0][idx].length; sub++) {
                            // The test masks off the top byte, so any pixel whose colour bits are
                            // all zero is replaced, whatever its alpha byte holds.
                            if ((sprites[id].frames[0][idx][sub] & 16777215) == 0) {
                                sprites[id].frames[0][idx][sub] = -2147483648;
                            }
                        }
                    }

                    // Layer 7 gets frames 86 through 94 and then 96; frame 95 is not appended.
                    if (id == 7) {
                        sprites[id].appendFrame(0, 86);
                        sprites[id].appendFrame(0, 87);
                        sprites[id].appendFrame(0, 88);
                        sprites[id].appendFrame(0, 89);
                        sprites[id].appendFrame(0, 90);
                        sprites[id].appendFrame(0, 91);
                        sprites[id].appendFrame(0, 92);
                        sprites[id].appendFrame(0, 93);
                        sprites[id].appendFrame(0, 94);
                        sprites[id].appendFrame(0, 96);
                    }

                    // With both flags set, the layer gets bounds on every frame, and then a rewind
                    // or, for 5, 30 and 49, a null sequence; the looped tail further down is not
                    // reached.
                    if (buildImagesNow && freeDataNow) {
                        if (id == 49) {
                            sprites[id].insertFrame(0, 1);
                            sprites[id].setLooped(true);
                            sprites[id].setLoop(0, -1);
                        }

                        if (id == 30) {
                            sprites[id].setLooped(true);
                            sprites[id].setLoop(0, -1);
                        }

                        // Layer 43 outside stage 5 returns here with no bounds and no rewind.
                        if (stage != 5 && id == 43) {
                            return;
                        }

                        // The && binds tighter than ||, so the first half applies only to layer 18
                        // in stage 1.
                        if (stage == 1 && id == 18 || id == 4) {
                            return;
                        }

                        // Bounds are set for the frame count read before any frames were appended.
                        for (int idx = 0; idx < count; idx++) {
                            sprites[id].setBounds(idx, 0, -1, -1);
                        }

                        if (id != 5 && id != 49 && id != 30) {
                            sprites[id].rewind();
                            break;
                        }

                        sprites[id].sequence = null;
                        break;
                    }

                    // Without both flags, each case that ends in a plain break reaches the looped
                    // tail below, while break build and return skip it.
                    switch (id) {
                        // The empty block falls through, so 26 gets the same clearFrames and
                        // looped setup as 2, 12, 30 and 58.
                        case 26: {
                        }
                        case 2:
                        case 12:
                        case 30:
                        case 55:
                        case 58: {
                            if (id == 55) {
                                sprites[id].appendFrame(0, 18);
                            }

                            sprites[id].clearFrames();
                            break;
                        }
                        case 5:
                        case 32:
                        case 57: {
                            sprites[id].clearFrames();
                            // The last index is taken from count() after clearFrames has run.
                            sprites[id].removeFrame(0, sprites[id].count() - 1);
                            break;
                        }
                        case 6:
                            // Layer 6 gets frames 3 to 10, the value 170, frame 11 twice and then
                            // 12, and it is rewound and not looped.
                            for (int frame = 3; frame <= 10; frame++) {
                                sprites[id].appendFrame(0, frame);
                            }

                            sprites[id].appendValue(0, 170);
                            sprites[id].appendFrame(0, 11);
                            sprites[id].appendFrame(0, 11);
                            sprites[id].appendFrame(0, 12);
                            sprites[id].rewind();
                            break build;
                        case 7: {
                            // The total is read before clearFrames and is then used as the index
                            // for the insert and the removal.
                            int total = sprites[id].count();
                            sprites[id].clearFrames();
                            sprites[id].removeFrame(0, total);
                            sprites[id].insertFrame(total, 1);
                            sprites[id].removeFrame(total, 1);
                            break;
                        }
                        case 10:
                        case 49:
                            sprites[id].insertFrame(0, 1);
                            sprites[id].setBounds(0, 0, -1, -1);
                            sprites[id].rewind();
                            break build;
                        case 28:
                            sprites[id].setBounds(0, 0, -1, -1);
                            sprites[id].rewind();
                            break build;
                        case 43:
                            if (isCameraBounded()) {
                                break build;
                            }

                            return;
                        case 48: {
                            int total = sprites[id].count();
                            sprites[id].clearFrames();
                            sprites[id].removeFrame(0, total);
                            sprites[id].insertFrame(total, 1);
                            // Unlike layer 7, the removal at total here uses 0 as its second
                            // argument.
                            sprites[id].removeFrame(total, 0);
                            sprites[id].setBounds(0, 0, -1, -1);
                            sprites[id].rewind();
                            break build;
                        }
                        default:
                            break;
                    }

                    // A loop from 0 to -1 with no sequence, shared by every case in this group
                    // that ends with a plain break.
                    sprites[id].setLooped(true);
                    sprites[id].setLoop(0, -1);
                    sprites[id].sequence = null;
                    return;
                }
                case 4: {
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    int count = sprites[id].count();

                    for (int idx = 0; idx < count; idx++) {
                        for (int sub = 0; sub < sprites[id].frames[0][idx].length; sub++) {
                            if ((sprites[id].frames[0][idx][sub] & 16777215) == 0) {
                                sprites[id].frames[0][idx][sub] = -2147483648;
                            }
                        }
                    }
                    return;
                }
                case 8:
                case 61: {
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    sprites[id].count();
                    return;
                }
                case 19:
                case 27:
                    sprites[id] = loadSpriteSimple(id, 1, false, false);

                    // Only the first frame of 19 and 27 gets the marker value.
                    for (int idx = 0; idx < sprites[id].frames[0][0].length; idx++) {
                        if ((sprites[id].frames[0][0][idx] & 16777215) == 0) {
                            sprites[id].frames[0][0][idx] = -2147483648;
                        }
                    }

                    // Both layers are made opaque only when isModeOne holds for the current stage.
                    if (isModeOne(stage)) {
                        sprites[id].setOpaque(true);
                    }

                    sprites[id].setBounds(0, 0, -1, -1);
                    sprites[id].rewind();
                    return;
                case 22:
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    // Layer 22 builds a list of frames 0 and 9, the value 187, frame 17 and the
                    // value 255, and then takes either the bounded or the looped setup.
                    sprites[id].setClip(0, 0, 9, -1);
                    sprites[id].appendFrame(0, 0);
                    sprites[id].appendFrame(0, 9);
                    sprites[id].appendValue(0, 187);
                    sprites[id].appendFrame(0, 17);
                    sprites[id].appendValue(0, 255);
                    if (buildImagesNow && freeDataNow) {
                        int count = sprites[id].count();

                        for (int idx = 0; idx < count; idx++) {
                            sprites[id].setBounds(idx, 0, -1, -1);
                        }

                        sprites[id].rewind();
                        return;
                    }

                    sprites[id].setLooped(true);
                    sprites[id].setLoop(0, -1);
                    sprites[id].sequence = null;
                    return;
                case 36:
                    sprites[id] = loadSpriteSimple(id, 1, true, true);
                    sprites[id].rewind();
                    return;
                case 37:
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    // Both position arguments are 1 in mode two and 0 otherwise.
                    sprites[id].setPosition(0, isModeTwo() ? 1 : 0, isModeTwo() ? 1 : 0);
                    sprites[id].rewind();
                    return;
                case 38:
                case 42:
                    // Mode two loads layers 38 and 42 with 2 instead of 1 and sets speed 1 on
                    // them.
                    if (isModeTwo()) {
                        sprites[id] = loadSpriteFull(id, 2, true, true, true);
                        sprites[id].setSpeed(1);
                        return;
                    }

                    sprites[id] = loadSpriteFull(id, 1, true, true, true);
                    return;
                case 39:
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    sprites[id].insertFrame(0, 2);
                    sprites[id].insertFrame(1, 3);
                    sprites[id].setOpaque(true);
                    // Bounds go on frame 1 in mode two and on frame 0 otherwise; only mode two
                    // also sets speed 1.
                    sprites[id].setBounds(isModeTwo() ? 1 : 0, 0, -1, -1);
                    sprites[id].rewind();
                    if (isModeTwo()) {
                        sprites[id].setSpeed(1);
                        return;
                    }
                    break;
                case 40: {
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    // Both Effect tables get 31 rows from this layer: 29 graded rows and then
                    // fixed rows for 80 and 90; the alternate table reads from frame 0, 23 in
                    // stage 2 or 74 in stage 7.
                    Effect.frames = new Image[31][];
                    Effect.altFrames = new Image[31][];
                    int idx = 0;
                    if (stage == 2) {
                        idx = 23;
                    }

                    if (stage == 7) {
                        idx = 74;
                    }

                    // Integer division gives row 0 → 10, row 4 → 10 + 28 / 4 = 17 and row 28 → 10
                    // + 196 / 4 = 59, so the graded rows cover 10 to 59 before the fixed 80 and
                    // 90.
                    for (int row = 0; row < 29; row++) {
                        Effect.frames[row] = Effect.loadFrames(sprites[40], 33, 10 + row * 7 / 4);
                        Effect.altFrames[row] = Effect.loadFrames(sprites[40], idx, 10 + row * 7 / 4);
                    }

                    Effect.frames[29] = Effect.loadFrames(sprites[40], 33, 80);
                    Effect.altFrames[29] = Effect.loadFrames(sprites[40], idx, 80);
                    Effect.frames[30] = Effect.loadFrames(sprites[40], 33, 90);
                    Effect.altFrames[30] = Effect.loadFrames(sprites[40], idx, 90);
                    int count = sprites[id].count();
                    sprites[id].setOpaque(true);

                    // The Effect tables are filled before this pixel pass runs on the layer.
                    for (int sub = 0; sub < count; sub++) {
                        for (int inner = 0; inner < sprites[id].frames[0][sub].length; inner++) {
                            if ((sprites[id].frames[0][sub][inner] & 16777215) == 0) {
                                sprites[id].frames[0][sub][inner] = -2147483648;
                            }
                        }

                        if (buildImagesNow && freeDataNow) {
                            sprites[id].setBounds(sub, 0, -1, -1);
                        }
                    }

                    if (buildImagesNow && freeDataNow) {
                        sprites[id].rewind();
                    }
                    return;
                }
                case 41: {
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    int count = sprites[id].count();

                    for (int idx = 0; idx < count; idx++) {
                        for (int sub = 0; sub < sprites[id].frames[0][idx].length; sub++) {
                            if ((sprites[id].frames[0][idx][sub] & 16777215) == 0) {
                                sprites[id].frames[0][idx][sub] = -2147483648;
                            }
                        }

                        // Layer 41 always gets bounds on each frame and a rewind, whatever the
                        // flags are.
                        sprites[id].setBounds(idx, 0, -1, -1);
                    }

                    sprites[id].rewind();
                    return;
                }
                case 44:
                case 46:
                case 47:
                    sprites[id] = loadSpriteFull(id, 1, true, true, true);
                    return;
                case 45: {
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    int count = sprites[id].count();
                    // Layer 45 gets the same clear, remove and insert steps as layer 7; only with
                    // both flags set does it also get frames 0 and 1 and looping.
                    sprites[id].clearFrames();
                    sprites[id].removeFrame(0, count);
                    sprites[id].insertFrame(count, 1);
                    sprites[id].removeFrame(count, 1);
                    if (buildImagesNow && freeDataNow) {
                        sprites[id].appendFrame(0, 0);
                        sprites[id].appendFrame(0, 1);
                        sprites[id].setLooped(true);
                        sprites[id].setLoop(0, -1);
                        sprites[id].sequence = null;
                    }
                    return;
                }
                case 53:
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    sprites[id].insertFrame(0, 1);
                    sprites[id].setBounds(0, 0, -1, -1);
                    sprites[id].rewind();
                    return;
                case 56: {
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    int count = sprites[id].count();

                    for (int idx = 0; idx < count; idx++) {
                        for (int sub = 0; sub < sprites[id].frames[0][idx].length; sub++) {
                            if ((sprites[id].frames[0][idx][sub] & 16777215) == 0) {
                                // Layer 56 writes a different replacement value from the other
                                // cases, and it always loops.
                                sprites[id].frames[0][idx][sub] = -1157627904;
                            }
                        }
                    }

                    sprites[id].setLooped(true);
                    sprites[id].setLoop(0, -1);
                    sprites[id].sequence = null;
                    return;
                }
                case 59:
                    sprites[id] = loadSpriteSimple(id, 1, false, false);
                    sprites[id] = loadSpriteSimple(id, 1, true, true);
                    // Layer 59 takes the bounded and looped setup with both flags set; otherwise
                    // it appends frames 1 and 4 and loops.
                    sprites[id].insertFrame(0, 1);
                    if (buildImagesNow && freeDataNow) {
                        int count = sprites[id].count();
                        sprites[id].setLooped(true);
                        sprites[id].setLoop(0, -1);

                        for (int idx = 0; idx < count; idx++) {
                            sprites[id].setBounds(idx, 0, -1, -1);
                        }

                        sprites[id].sequence = null;
                        return;
                    }

                    sprites[id].appendFrame(0, 1);
                    sprites[id].appendFrame(0, 4);
                    sprites[id].setLooped(true);
                    sprites[id].setLoop(0, -1);
                    sprites[id].sequence = null;
                    return;
                default:
                    sprites[id] = loadSpriteSimple(id, 1, true, true);
                    if (id == 6) {
                        sprites[id].release();
                        sprites[id] = null;
                    }
                    break;
            }
        }

    }

    /**
     * Returns true when the sound needs nothing or already matches its request, and false on a
     * call that attempts a load or for flag values outside bits 1, 2, 4 and 8.
     */
    private static boolean ensureLoaded(int id) {
        if (soundLoadFlags[id] == 0) {
            return true;
        } else if ((soundLoadFlags[id] & 5) != 0) {
            if (SoundPlayer.isLoaded(id)) {
                return true;
            } else {
                try {
                    SoundPlayer.load("/3", id, soundParams[id][2] == 1, soundParams[id][1]);
                    // Only bit 1 is cleared; if bit 4 is set, later calls stay in this branch and
                    // return true once the sound is loaded.
                    soundLoadFlags[id] = (byte) (soundLoadFlags[id] & -2);
                } catch (Exception ignored) {
                }

                // When load throws, the exception is dropped and the bits stay as they were, so
                // the next call tries again.
                return false;
            }
        } else if ((soundLoadFlags[id] & 10) != 0) {
            if (!SoundPlayer.isLoaded(id)) {
                return true;
            } else {
                try {
                    SoundPlayer.unload(id);
                } catch (Exception ignored) {
                }

                return true;
            }
        } else {
            // For example a value of 16 reaches here and makes every call return false.
            return false;
        }
    }

    /**
     * Replaces all the bits with 1 when the sound is not loaded, so any pending unload bits are
     * dropped.
     */
    private static void requestLoad(int id) {
        if (!SoundPlayer.isLoaded(id)) {
            soundLoadFlags[id] = 1;
        }

    }

    /**
     * menuEntries must be at least as long as pItems. A negative pCursorSlot starts the cursor at
     * 0; otherwise it goes through cursorIndexMap.
     */
    public static void setListItems(int pCursorSlot, int[] pItems, int size) {
        // Storing the reference lets markItem spot mainMenuIds by identity.
        activeItems = pItems;
        itemCount = pItems.length;

        for (int i = 0; i < itemCount; i++) {
            menuEntries[i] = pItems[i];
        }

        scrollOffset = 0;
        windowSize = size;
        // A mapped index at or past itemCount would point past the last entry, so it resets to 0.
        if ((cursor = pCursorSlot < 0 ? 0 : cursorIndexMap[pCursorSlot]) >= itemCount) {
            cursor = 0;
        }

        // Scrolls so the cursor sits on the last visible row: with windowSize 4 and cursor 6,
        // scrollOffset becomes 3 and rows 3 to 6 show.
        if (cursor > windowSize - 1) {
            scrollOffset = cursor - (windowSize - 1);
        }
    }

    /**
     * True when any of the first itemCount entries has this id and also has its sign bit set.
     */
    public static boolean hasMarkedItem(int pItemId) {
        for (int i = 0; i < itemCount; i++) {
            int itemId = menuEntries[i] & 268435455;
            if (itemId == pItemId && (menuEntries[i] & Integer.MIN_VALUE) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the entry under the cursor carries this id, whether or not it is marked.
     */
    public static boolean isCursorOn(int pItemId) {
        for (int i = 0; i < itemCount; i++) {
            int itemId = menuEntries[i] & 268435455;
            if (itemId == pItemId && i == cursor) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the current list is mainMenuIds, after applying that menu's rules, and
     * marks the entry at pIndex and every entry with its id when pDisable is set.
     */
    public static boolean markItem(int pIndex, boolean pDisable) {
        boolean isMainMenu = false;
        // The id is read before any replacement below, so pDisable acts on the id the entry held
        // on entry.
        int itemId = menuEntries[pIndex] & 268435455;
        if (activeItems == mainMenuIds) {
            // When Progress is not ready, 63 is only marked if it is the chosen item; when ready,
            // the plain 63 is swapped for the tagged value.
            switch (Progress.isReady() ? 0 : -1) {
                case -1:
                    if (itemId == 63) {
                        disableItem(63, false);
                    }
                    break;
                default:
                    // 1610612799 is 0x6000003F: tile 63 with bits 29 and 30 set. The tile mask
                    // still reads it as 63, but the exact-value match in replaceItem no longer
                    // does.
                    replaceItem(63, 1610612799);
                    break;
            }

            isMainMenu = true;
            // On the main menu, entries with id 66 are always marked, so the cursor skips them.
            disableItem(66, false);
            if (itemId == 267 && !isActive) {
                // This is skipped unless 267 is still stored as the plain value, because
                // replaceItem compares whole entries.
                replaceItem(267, 99);
            }
        }

        // Both the chosen entry and all entries sharing its id get the sign bit.
        if (pDisable) {
            menuEntries[pIndex] |= Integer.MIN_VALUE;
            disableItem(itemId, false);
        }

        return isMainMenu;
    }

    /**
     * Sets the sign bit on each entry with this id; with pRemove it also drops one slot at the
     * first match and shrinks itemCount by one.
     */
    private static void disableItem(int pItemId, boolean pRemove) {
        boolean shifting = false;

        for (int i = 0; i < itemCount; i++) {
            if ((menuEntries[i] & 268435455) == pItemId) {
                menuEntries[i] |= Integer.MIN_VALUE;
                // With pRemove false, matching entries are only marked in place and itemCount stays
                // the same.
                if (pRemove) {
                    shifting = true;
                }
            }

            // From the first match on, each slot takes the next one, which reads menuEntries[i +
            // 1] up to index itemCount, so the array must be longer than the list.
            if (shifting) {
                menuEntries[i] = menuEntries[i + 1];
            }
        }

        // After the list shrinks, the cursor is reset only when it is past the new itemCount, and
        // the window is moved to keep the cursor on its last row.
        if (shifting) {
            --itemCount;
            if (cursor > itemCount) {
                cursor = 0;
            }

            if (cursor > windowSize - 1) {
                scrollOffset = cursor - (windowSize - 1);
            }

        }
    }

    /**
     * Only the first entry equal to pOld as a whole value changes, so an entry whose sign bit is
     * set or that has tag bits is never matched.
     */
    private static void replaceItem(int pOld, int pNew) {
        for (int i = 0; i < itemCount; i++) {
            if (menuEntries[i] == pOld) {
                menuEntries[i] = pNew;
                return;
            }
        }

    }

    /**
     * Handles the jump keys in states 5 and 7 and then up and down, moving over entries with the
     * sign bit set and over the plain value 69, wrapping at both ends, and plays cue 32 when the
     * cursor moves.
     */
    public static void moveCursor() {
        if (cursorLocked) {
            return;
        }

        int previous = cursor;
        // The jump keys are read before clearKeys, since every test after it sees them as
        // released.
        if ((currentState == 5 || currentState == 7) && (isJustPressed(4112) || isJustPressed(8256))) {
            boolean toItem69 = isJustPressed(8256) && currentState == 5;
            boolean toEnd = isJustPressed(4112);
            clearKeys();
            if (toItem69) {
                if ((menuEntries[cursor] & 268435455) != 69) {
                    playCue(32);
                }

                // Walks backwards until it reaches an entry with id 69, so the list must hold one
                // or this loop never ends.
                while ((menuEntries[cursor] & 268435455) != 69) {
                    if (--cursor < scrollOffset) {
                        scrollOffset--;
                    }

                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        // On wrap, the window shows the last rows: 7 items with windowSize 4 give
                        // scrollOffset 3, and fewer items than rows give 0.
                        scrollOffset = 0 > itemCount - windowSize ? 0 : itemCount - windowSize;
                    }
                }
            } else {
                if ((menuEntries[cursor] & 268435455) != 69 && (menuEntries[cursor] & 268435455) != 75) {
                    if (toEnd) {
                        // With 7 entries, state 5 jumps to index 5 and state 7 to index 6; sitting
                        // on 69 or 75 jumps to index 0 instead.
                        cursor = currentState == 5 ? itemCount - 2 : itemCount - 1;
                    }
                } else {
                    cursor = 0;
                }

                // step back over marked entries
                while ((menuEntries[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    if (--cursor < scrollOffset) {
                        scrollOffset--;
                    }

                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        scrollOffset = 0 > itemCount - windowSize ? 0 : itemCount - windowSize;
                    }
                }
            }

            needsRedraw = true;
        }

        // When the cursor sits on the plain value 69, up and down are ignored and no cue is played
        // for this call.
        if (menuEntries[cursor] == 69) {
            return;
        }

        // Moves up at least once and keeps going over marked entries and 69, so at least one other
        // entry must qualify or the loop never ends.
        if (isJustPressed(1028)) {
            clearKeys();
            do {
                if (--cursor < scrollOffset) {
                    scrollOffset--;
                }

                if (cursor < 0) {
                    cursor = itemCount - 1;
                    scrollOffset = 0 > itemCount - windowSize ? 0 : itemCount - windowSize;
                }
            } while ((menuEntries[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE || menuEntries[cursor] == 69);

            needsRedraw = true;
        }

        // Moves down, scrolling when the cursor passes the bottom row, and wraps to the top with
        // scrollOffset 0.
        if (isJustPressed(2304)) {
            clearKeys();
            do {
                if (++cursor > scrollOffset + windowSize - 1) {
                    scrollOffset++;
                }

                if (cursor == itemCount) {
                    cursor = 0;
                    scrollOffset = 0;
                }
            } while ((menuEntries[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE || menuEntries[cursor] == 69);

            needsRedraw = true;
        }

        // The cue plays once per call, however far the cursor moved.
        if (cursor != previous) {
            playCue(32);
        }
    }

    /**
     * Ramps fadeLevel up by frameTime while fadeDirection > 0 and down while fadeDirection < 0, and returns
     * true on the frame a ramp ends. At 50 per frame, a full ramp takes 12 frames.
     */
    private static boolean updateFade(boolean unused) {
        // A pending fadeAction with no ramp running starts a downward ramp; its action fires once
        // fadeLevel reaches 0.
        if (fadeAction != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }

        // For example, from 580 with frameTime 50 the level would reach 630; it is clamped to 600
        // and true is returned.
        if (fadeDirection > 0) {
            fadeLevel += BaseGame.frameTime;
            needsRedraw = true;
            if (fadeLevel >= 600) {
                fadeLevel = 600;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeLevel -= BaseGame.frameTime;
            needsRedraw = true;
            // The queued action runs only at the bottom of a ramp; with no action queued, the ramp
            // just stops and true is returned.
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeDirection = 0;
                // Tick 4 restores targetState and tick 1 goes to state 3. Ticks 2 and 3 set or
                // clear dialogShown and start a ramp back up, and fadeAction is cleared either way.
                if (fadeAction == 4) {
                    setState(targetState);
                } else if (fadeAction == 1) {
                    setState(3);
                } else if (fadeAction == 2) {
                    dialogShown = true;
                    fadeDirection = 1;
                } else if (fadeAction == 3) {
                    dialogShown = false;
                    fadeDirection = 1;
                }

                // The action is cleared after setState or the dialog change, so it runs only once.
                fadeAction = 0;
                return true;
            }
        }

        return false;
    }
}
