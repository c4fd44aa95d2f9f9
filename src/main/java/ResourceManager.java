import javax.microedition.lcdui.Image;

/**
 * All state is static. Sprite slots are built lazily by loadSprite and shared by every caller.
 */
public final class ResourceManager extends GraphicsUtil {
    /**
     * These are per-resource request bits, read by syncResource and written by markPending.
     */
    private static byte[] buffer;
    private static int[] counters;
    public static int[] activeIdTable;
    private static int[] itemFlags;
    private static int cursor, missCount, itemCount2, visibleCount;
    public static boolean isReady;
    private static byte[][] levelTable;
    static int chapter;
    private static boolean[] needsLoad;
    private static int[] lastTimes;
    private static int[] cheatTable;
    private static boolean[] cheatFlags2;
    private static int[] cheatParams;
    private static boolean[] cheatActive;
    private static int[] sprite7Rects;
    private static boolean[] sprite7Stages;
    private static int[] rangeTable;
    private static boolean[] firstFlag;
    private static int[] sprite18Rects;
    private static boolean[] sprite18Stages;
    private static int[] counters2;
    private static boolean[] sprite58Stages;
    private static int[] hitboxTable;
    private static boolean[] hitFlag;
    private static int[] scaleTable;
    private static boolean[] scaleFlag;
    private static int[] offsetTable;
    private static boolean[] offsetFlag;
    public static TextRenderer[] sprites;

    private static void loadSprite(int index) {
        // A slot is built only while it is empty and flagged in needsLoad. Later calls do nothing
        // until the slot is set back to null. This method never clears needsLoad.
        if (sprites[index] == null && needsLoad[index]) {
            // The shared pixel buffer is created on first use, before any sprite in this switch is
            // built.
            if (TextRenderer.pixelBuffer == null) {
                TextRenderer.pixelBuffer = new byte[11000];
            }
            switch (index) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 11:
                case 12:
                case 13:
                case 15:
                case 18:
                case 20:
                case 21:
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
                case 58:
                    // Index 57 outside chapter 6, and indices 26, 50, 43, 30, 32 and 35 below,
                    // take the plain path. They are loaded with the true flags and activated,
                    // without recolouring or clipping.
                    if (index == 57 && chapter != 6) {
                        sprites[index] = loadSprite(index, 1, true, true);
                        sprites[index].setActive(true);
                        return;
                    }
                    if (index == 26) {
                        sprites[index] = loadSprite(index, 1, true, true);
                        sprites[index].setActive(true);
                        return;
                    }
                    if (index == 50) {
                        sprites[index] = loadSprite(index, 1, true, true);
                        sprites[index].setActive(true);
                        return;
                    }
                    if (index == 43) {
                        sprites[index] = loadSprite(index, 1, true, true);
                        sprites[index].setActive(true);
                        return;
                    }
                    if (index == 30) {
                        sprites[index] = loadSprite(index, 1, true, true);
                        sprites[index].setActive(true);
                        return;
                    }
                    if (index == 32) {
                        sprites[index] = loadSprite(index, 1, true, true);
                        sprites[index].setActive(true);
                        return;
                    }
                    if (index == 35) {
                        sprites[index] = loadSprite(index, 1, true, true);
                        sprites[index].setActive(true);
                        return;
                    }
                    // Indices 33 and 31 skip the recolour path and get the same plain load at the
                    // end of this case.
                    if (index != 33 && index != 31) {
                        sprites[index] = loadSprite(index, 1, false, false);
                        int frameCount = sprites[index].frameCount;
                        // pure black pixels become translucent black
                        for (int frame = 0; frame < frameCount; ++frame) {
                            for (int pixel = 0; pixel < sprites[index].frames[0][frame].length; ++pixel) {
                                // The mask ignores alpha, so any pixel whose colour is black
                                // matches. Integer.MIN_VALUE is 0x80000000, which is black at
                                // alpha 0x80.
                                if ((sprites[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                    sprites[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                                }
                            }
                        }

                        if (index == 13) {
                            // Table rows are five ints: four setClip arguments, then the chapter
                            // they apply to, with -1 meaning every chapter. Every matching row is
                            // applied in order. The table length must be a multiple of five, or
                            // the last row reads past the end.
                            for (int i = 0; i < offsetTable.length; i += 5) {
                                if (offsetTable[i + 4] == -1 || chapter == offsetTable[i + 4]) {
                                    sprites[index].setClip(offsetTable[i], offsetTable[i + 1], offsetTable[i + 2], offsetTable[i + 3]);
                                }
                            }

                            // Activation depends only on the flag for the current chapter, so
                            // chapter must be a valid index into offsetFlag.
                            for (int i = 0; i < offsetFlag.length; ++i) {
                                if (offsetFlag[chapter]) {
                                    sprites[index].setActive(true);
                                }
                            }
                        }

                        if (index == 25) {
                            for (int i = 0; i < scaleTable.length; i += 5) {
                                if (scaleTable[i + 4] == -1 || chapter == scaleTable[i + 4]) {
                                    sprites[index].setClip(scaleTable[i], scaleTable[i + 1], scaleTable[i + 2], scaleTable[i + 3]);
                                }
                            }

                            for (int i = 0; i < scaleFlag.length; ++i) {
                                if (scaleFlag[chapter]) {
                                    sprites[index].setActive(true);
                                }
                            }
                        }

                        if (index == 18) {
                            for (int i = 0; i < sprite18Rects.length; i += 5) {
                                if (sprite18Rects[i + 4] == -1 || chapter == sprite18Rects[i + 4]) {
                                    sprites[index].setClip(sprite18Rects[i], sprite18Rects[i + 1], sprite18Rects[i + 2], sprite18Rects[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite18Stages.length; ++i) {
                                if (sprite18Stages[chapter]) {
                                    sprites[index].setActive(true);
                                }
                            }
                        }

                        if (index == 20) {
                            for (int i = 0; i < hitboxTable.length; i += 5) {
                                if (hitboxTable[i + 4] == -1 || chapter == hitboxTable[i + 4]) {
                                    sprites[index].setClip(hitboxTable[i], hitboxTable[i + 1], hitboxTable[i + 2], hitboxTable[i + 3]);
                                }
                            }

                            for (int i = 0; i < hitFlag.length; ++i) {
                                if (hitFlag[chapter]) {
                                    sprites[index].setActive(true);
                                }
                            }
                        }

                        if (index == 7) {
                            for (int i = 0; i < sprite7Rects.length; i += 5) {
                                if (sprite7Rects[i + 4] == -1 || chapter == sprite7Rects[i + 4]) {
                                    sprites[index].setClip(sprite7Rects[i], sprite7Rects[i + 1], sprite7Rects[i + 2], sprite7Rects[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite7Stages.length; ++i) {
                                if (sprite7Stages[chapter]) {
                                    sprites[index].setActive(true);
                                }
                            }
                        }

                        if (index == 58) {
                            for (int i = 0; i < counters2.length; i += 5) {
                                if (counters2[i + 4] == -1 || chapter == counters2[i + 4]) {
                                    sprites[index].setClip(counters2[i], counters2[i + 1], counters2[i + 2], counters2[i + 3]);
                                }
                            }

                            for (int i = 0; i < sprite58Stages.length; ++i) {
                                if (sprite58Stages[chapter]) {
                                    sprites[index].setActive(true);
                                }
                            }
                        }

                        // Indices 2, 12, 30, 55 and 58 fall out of this switch to the clip
                        // handling below. Every other case returns from inside it.
                        switch (index) {
                            case 2:
                            case 12:
                            case 30:
                            case 55:
                            case 58:
                                break;

                            case 5:
                            case 32:
                            case 57:
                                if (index == 57 && chapter != 6) {
                                    sprites[index].setClip(0, 0, -1, -1);
                                    sprites[index].setActive(true);
                                    return;
                                }
                                if (index == 5) {
                                    for (int i = 0; i < cheatTable.length; i += 5) {
                                        if (cheatTable[i + 4] == -1 || chapter == cheatTable[i + 4]) {
                                            sprites[index].setClip(cheatTable[i], cheatTable[i + 1], cheatTable[i + 2], cheatTable[i + 3]);
                                        }
                                    }

                                    for (int i = 0; i < cheatFlags2.length; ++i) {
                                        if (cheatFlags2[chapter]) {
                                            sprites[index].setActive(true);
                                        }
                                    }
                                }
                                return;

                            case 6:
                                sprites[index].setTiming(0, 11, -1);
                                return;

                            case 7: {
                                // The frame count is read before reset() and reused for both
                                // setOffsets calls.
                                int count = sprites[index].frameCount;
                                sprites[index].reset();
                                sprites[index].setOffsets(0, 0, 0, count);
                                sprites[index].setFrames(count, 1);
                                sprites[index].setOffsets(0, count, 0, 1);
                                sprites[index].finish(true);
                                sprites[index].setRange(0, -1);
                                sprites[index].cache = null;
                                return;
                            }

                            case 13:
                            case 18:
                            case 25:
                                return;

                            case 26:
                                if (chapter == 8) {
                                    sprites[index].setClip(0, 0, -1, -1);
                                    sprites[index].setActive(true);
                                    return;
                                }
                                break;

                            case 28:
                                sprites[index].setClip(0, 0, -1, -1);
                                sprites[index].setActive(true);
                                return;

                            case 43:
                                if (isCurrentPhaseDone()) {
                                    sprites[index].setClip(0, 0, -1, -1);
                                    sprites[index].setActive(true);
                                    return;
                                }
                                sprites[index].finish(true);
                                sprites[index].setRange(0, -1);
                                sprites[index].cache = null;
                                return;

                            case 48: {
                                int count = sprites[index].frameCount;
                                sprites[index].reset();
                                sprites[index].setOffsets(0, 0, 0, count);
                                sprites[index].setFrames(count, 1);
                                sprites[index].setOffsets(0, count, 0, 0);
                                sprites[index].setClip(0, 0, -1, -1);
                                sprites[index].setActive(true);
                                return;
                            }

                            case 49:
                                if (index == 53) {
                                    sprites[index].setClip(0, 0, -1, -1);
                                    sprites[index].setActive(true);
                                    return;
                                }

                                if (index == 49) {
                                    sprites[index].setClip(0, 0, -1, -1);
                                    sprites[index].setActive(true);
                                    return;
                                }

                                sprites[index].setFrames(0, 1);
                                sprites[index].setClip(0, 0, -1, -1);
                                sprites[index].setActive(true);
                                return;

                            default:
                                sprites[index].finish(true);
                                sprites[index].setRange(0, -1);
                                sprites[index].cache = null;
                                return;
                        }

                        if (index == 55) {
                            // Only index 55 gets this fixed clip before the reset and finish
                            // sequence.
                            sprites[index].setClip(0, 62, 62, -1);
                        }

                        if (index == 12) {
                            for (int i = 0; i < cheatParams.length; i += 5) {
                                if (cheatParams[i + 4] == -1 || chapter == cheatParams[i + 4]) {
                                    sprites[index].setClip(cheatParams[i], cheatParams[i + 1], cheatParams[i + 2], cheatParams[i + 3]);
                                }
                            }

                            for (int i = 0; i < cheatActive.length; ++i) {
                                if (cheatActive[chapter]) {
                                    sprites[index].setActive(true);
                                }
                            }

                            // This break leaves the outer switch, so index 12 skips the reset and
                            // finish sequence below and goes straight to the final return.
                            break;
                        }

                        sprites[index].reset();
                        sprites[index].finish(true);
                        sprites[index].setRange(0, -1);
                        sprites[index].cache = null;
                        return;
                    }
                    sprites[index] = loadSprite(index, 1, true, true);
                    sprites[index].setActive(true);
                    return;

                case 4: {
                    sprites[index] = loadSprite(index, 1, false, false);
                    int frameCount = sprites[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < sprites[index].frames[0][frame].length; ++pixel) {
                            if ((sprites[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                sprites[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                            }
                        }
                    }

                    // This uses the same five-int row layout as the other clip tables, with -1 in
                    // the last slot for every chapter.
                    for (int i = 0; i < rangeTable.length; i += 5) {
                        if (rangeTable[i + 4] == -1 || chapter == rangeTable[i + 4]) {
                            sprites[index].setClip(rangeTable[i], rangeTable[i + 1], rangeTable[i + 2], rangeTable[i + 3]);
                        }
                    }

                    for (int i = 0; i < firstFlag.length; ++i) {
                        if (firstFlag[chapter]) {
                            sprites[index].setActive(true);
                        }
                    }
                    break;
                }

                case 8:
                case 61: {
                    sprites[index] = loadSprite(index, 1, false, false);
                    int frameCount = sprites[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < sprites[index].frames[0][frame].length; pixel++) {
                            if ((sprites[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                // -872415232 is 0xCC000000, which is black at alpha 0xCC. That is
                                // more opaque than the 0x80 used for the other sprites.
                                sprites[index].frames[0][frame][pixel] = -872415232;
                            }
                        }
                    }

                    sprites[index].finish(true);
                    sprites[index].setRange(0, -1);
                    sprites[index].cache = null;
                    return;
                }

                case 19:
                case 27:
                    sprites[index] = loadSprite(index, 1, false, false);
                    // Only the first frame of the first set is recoloured here.
                    for (int step = 0; step < sprites[index].frames[0][0].length; ++step) {
                        if ((sprites[index].frames[0][0][step] & 0xFFFFFF) == 0) {
                            sprites[index].frames[0][0][step] = Integer.MIN_VALUE;
                        }
                    }

                    // In a phase-active chapter the sprite is hidden, but it is still clipped and
                    // activated.
                    if (isPhaseActive(chapter)) {
                        sprites[index].setHidden(true);
                    }
                    sprites[index].setClip(0, 0, -1, -1);
                    sprites[index].setActive(true);
                    return;

                case 22:
                    sprites[index] = loadSprite(index, 1, false, false);
                    sprites[index].setBounds(0, 0, 9, -1);
                    sprites[index].setTiming(0, 18, -1);
                    sprites[index].setTiming(0, 8, -1);
                    sprites[index].finish(true);
                    sprites[index].setRange(0, -1);
                    sprites[index].cache = null;
                    return;

                case 36:
                case 37:
                    sprites[index] = loadSprite(index, 1, true, true);
                    sprites[index].setActive(true);
                    return;

                case 38:
                case 42:
                    // State two selects variant 2 with mode 1; otherwise variant 1 is loaded with
                    // no mode set.
                    if (isStateTwo()) {
                        sprites[index] = loadSprite(index, 2, true, true, true);
                        sprites[index].setMode(1);
                        return;
                    }
                    sprites[index] = loadSprite(index, 1, true, true, true);
                    return;

                case 40: {
                    sprites[index] = loadSprite(index, 1, false, false);
                    // Both image tables are replaced, 31 rows each, every time this sprite is
                    // built.
                    GameCanvas.startImages = new Image[31][];
                    GameCanvas.endImages = new Image[31][];
                    // This is the source frame for the end images: 0 by default, 23 in chapter 2
                    // and 74 in chapter 7. The start images always use 33.
                    int stage = 0;
                    if (chapter == 2) {
                        stage = 23;
                    }

                    if (chapter == 7) {
                        stage = 74;
                    }

                    // These image extractions run before the black-to-translucent pass further
                    // down. Moving that pass above them would hand loadImages the altered pixels.
                    for (int row = 0; row < 29; ++row) {
                        // Precedence makes this row * rowHeight / 4 before adding 10; with
                        // rowHeight 20, row 3 sits at 10 + 60 / 4 = 25. Rows 29 and 30 are set
                        // below at the fixed heights 80 and 90.
                        GameCanvas.startImages[row] = GameCanvas.loadImages(sprites[40], 33, 10 + row * MenuLayout.rowHeight / 4);
                        GameCanvas.endImages[row] = GameCanvas.loadImages(sprites[40], stage, 10 + row * MenuLayout.rowHeight / 4);
                    }

                    GameCanvas.startImages[29] = GameCanvas.loadImages(sprites[40], 33, 80);
                    GameCanvas.endImages[29] = GameCanvas.loadImages(sprites[40], stage, 80);
                    GameCanvas.startImages[30] = GameCanvas.loadImages(sprites[40], 33, 90);
                    GameCanvas.endImages[30] = GameCanvas.loadImages(sprites[40], stage, 90);
                    GameCanvas.backdrop = GameCanvas.loadBackdrop(sprites[40], 54, 16);
                    int frameCount = sprites[index].frameCount;
                    sprites[index].setHidden(true);

                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < sprites[index].frames[0][frame].length; ++pixel) {
                            if ((sprites[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                sprites[index].frames[0][frame][pixel] = Integer.MIN_VALUE;
                            }
                        }
                        sprites[index].setClip(frame, 0, -1, -1);
                    }

                    sprites[index].setActive(true);
                    return;
                }

                case 41:
                    sprites[index] = loadSprite(index, 1, false, false);
                    sprites[index].setClip(0, 0, -1, -1);
                    sprites[index].setActive(true);
                    return;

                case 44:
                case 46:
                case 47:
                    sprites[index] = loadSprite(index, 1, true, true, true);
                    // Each of 44, 46 and 47 replaces GameCanvas.icons, so the one loaded last
                    // wins.
                    GameCanvas.icons = GameCanvas.loadImages(sprites[index], 28);
                    return;

                case 45: {
                    sprites[index] = loadSprite(index, 1, false, false);
                    int offset = sprites[index].frameCount;
                    sprites[index].reset();
                    sprites[index].setOffsets(0, 0, 0, offset);
                    sprites[index].setFrames(offset, 1);
                    sprites[index].setOffsets(0, offset, 0, 1);
                    sprites[index].setTiming(0, 0, -1);
                    sprites[index].finish(true);
                    sprites[index].setRange(0, -1);
                    sprites[index].cache = null;
                    return;
                }

                case 53:
                    sprites[index] = loadSprite(index, 1, true, true);
                    sprites[index].setActive(true);
                    return;

                case 56: {
                    sprites[index] = loadSprite(index, 1, false, false);
                    int frameCount = sprites[index].frameCount;
                    for (int frame = 0; frame < frameCount; ++frame) {
                        for (int pixel = 0; pixel < sprites[index].frames[0][frame].length; pixel++) {
                            if ((sprites[index].frames[0][frame][pixel] & 0xFFFFFF) == 0) {
                                // -1157627904 is 0xBB000000, which is black at alpha 0xBB.
                                sprites[index].frames[0][frame][pixel] = -1157627904;
                            }
                        }
                    }

                    sprites[index].finish(true);
                    sprites[index].setRange(0, -1);
                    sprites[index].cache = null;
                    return;
                }

                case 59:
                    sprites[index] = loadSprite(index, 1, false, false);
                    sprites[index] = loadSprite(index, 1, true, true);
                    sprites[index].setFrames(0, 1);
                    sprites[index].setClip(0, 0, -1, -1);
                    sprites[index].finish(true);
                    sprites[index].setRange(0, -1);
                    sprites[index].cache = null;
                    return;

                default:
                    sprites[index] = loadSprite(index, 1, true, true);
                    // For these indices the loaded sprite is released at once and the slot left
                    // null. Because needsLoad stays set, the next call builds it again.
                    if (index != 10 && index != 6 && index != 23) {
                        break;
                    }
                    sprites[index].release();
                    sprites[index] = null;
                    break;
            }
            return;
        }
    }

    // Bits 0x5 request a load, bits 0xA request an unload of the resource
    private static boolean syncResource(int n) {
        // Returns true when the flag is zero or the resource is already in the requested state.
        // Returns false right after a load attempt and true after an unload attempt. A flag with
        // none of bits 0 to 3 set also returns false. The unload branch leaves the flag as it is.
        boolean result = false;
        if (buffer[n] == 0) {
            return true;
        }
        if ((buffer[n] & 5) != 0) {
            if (Sprite.isLoaded(n)) {
                return true;
            }
            try {
                byte[][] table = levelTable;
                Sprite.load("/3", n, false, 1);
                // The compound assignment narrows back to byte and clears only bit 0. A request of
                // 5 becomes 4, which still matches the load mask, so later calls report true once
                // the sprite is loaded. If load throws, bit 0 stays set and the next call tries
                // again.
                buffer[n] &= 0xFFFFFFFE;
            } catch (Exception e) {
            }
            result = false;
        } else if ((buffer[n] & 0xA) != 0) {
            if (!Sprite.isLoaded(n)) {
                return true;
            }
            try {
                Sprite.unload(n);
            } catch (Exception e) {
            }
            result = true;
        }
        return result;
    }

    private static void markPending(int n, int n2) {
        if (Sprite.isLoaded(n)) {
            return;
        }
        // This overwrites any bits already stored with the plain load request 1. A resource that
        // is already loaded is left untouched.
        buffer[n] = 1;
    }

    public static void setSequence(int start, int[] sequence, int count) {
        // activeIdTable shares the caller's array, while itemFlags receives a copy of the values.
        // itemFlags must be at least sequence.length long.
        activeIdTable = sequence;
        itemCount2 = sequence.length;
        for (int idx = 0; idx < itemCount2; ++idx) {
            itemFlags[idx] = sequence[idx];
        }
        
        visibleCount = count;
        missCount = 0;
        // A negative start puts the cursor on the first entry. Otherwise the saved position comes
        // from counters[start].
        cursor = start < 0 ? 0 : counters[start];

        // A cursor equal to itemCount2 survives this check; only larger values reset to 0.
        if (cursor > itemCount2) {
            cursor = 0;
        }

        // This scrolls so the cursor lands on the last visible row. With count 5 and cursor 7,
        // missCount is 7 - 4 = 3.
        if (cursor > visibleCount - 1) {
            missCount = cursor - (visibleCount - 1);
        }
    }

    public static boolean hasFlaggedEntry(int flag) {
        for (int idx = 0; idx < itemCount2; ++idx) {
            // The low 28 bits hold the id and the sign bit marks the entry. Bits 28 to 30 are
            // ignored, so 0x80000005 matches flag 5.
            if ((itemFlags[idx] & 0xFFFFFFF) == flag && (itemFlags[idx] & Integer.MIN_VALUE) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAtCursor(int flag) {
        for (int idx = 0; idx < itemCount2; ++idx) {
            // This is true only when the matching entry sits exactly at the cursor. The same id
            // elsewhere does not count.
            if ((itemFlags[idx] & 0xFFFFFFF) == flag && idx == cursor) {
                return true;
            }
        }
        return false;
    }
}
