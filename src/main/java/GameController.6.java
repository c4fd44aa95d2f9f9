/**
 * Holds the menu state, the image scaler's lookup tables and the cheat overlay, all in static
 * fields.
 */
public final class GameController extends GraphicsUtil {
    public static int stage;
    private static boolean busy;
    private static int actionMode;
    private static int actionTimer;

    public static final int[] menuSpriteIds = {267, 62, 268, 63, 66, 69, 75};

    private static int[] counters;
    private static int[] menuItems;     // Entry ids in the low 28 bits; the top bit hides the entry
    private static int selectedIndex;
    private static int scrollOffset;    // First visible entry
    private static int itemCount;
    private static int visibleRows;
    private static int actionKind;
    public static boolean menuActive;
    private static boolean fadeActive;
    private static int lastKey;
    private static int confirmY;

    static byte[][] commandData;

    // Boolean flags
    public static boolean trialMode;
    public static boolean gameOver;
    public static boolean isReady;
    static Player player;
    static int curX;
    static int chapter;

    // Scaling caches
    private static int cachedSrcWidth;
    private static int cachedHeight;
    private static int cachedDstWidth;
    private static int cachedDstHeight;
    /**
     * Source column for each output column.
     */
    private static short[] colMap;
    /**
     * Source row for each output row.
     */
    private static short[] collisionMap;
    /**
     * collisionMap[i] * srcWidth, the start of that source row in src.
     */
    private static int[] lastTimes;
    /**
     * i * output width, the start of output row i in dst.
     */
    private static int[] dstRowOffsets;
    static int pressedKeys;
    static int activeKeys;
    private static int previousKeys;

    public static int[] bestScores;

    private static int[] cache;
    private static int cachedDstWidth2;
    private static int cachedDstHeight2;
    private static int cachedOutWidth;
    private static int cachedOutHeight;

    /**
     * Nearest-neighbour scaling of a dstWidth x dstHeight image, whose rows lie srcWidth apart in
     * src, into an outWidth x outHeight image in dst. colMap needs outWidth slots, the three row
     * tables need outHeight slots, and dst needs outWidth * outHeight.
     */
    static void scaleInto(int[] src, int[] dst, int srcWidth, int dstWidth, int dstHeight, int outWidth, int outHeight) {
        // A 240x80 source is copied as is. The lookup tables and their size cache stay untouched.
        if (dstWidth == 240 && dstHeight == 80) {
            System.arraycopy(src, 0, dst, 0, dstWidth * dstHeight);
        } else { // scale the image
            if (srcWidth != dstWidth) {
                // Sources wider than 320, with a row stride other than their width, first get a
                // pass at 240x80. outWidth and outHeight are then forced to 240x80, so the general
                // pass below also writes a 240x80 image.
                if (dstWidth > 320) {
                    // Wide sources get a first pass at a fixed 240x80 output
                    for (int i = 0; i < 120; i++) { colMap[i] = (short) (i * dstWidth / 240); }
                    for (int i = 0; i < 40; i++) { collisionMap[i] = (short) (i * dstHeight / 80); lastTimes[i] = collisionMap[i] * srcWidth; dstRowOffsets[i] = i * 240; }

                    cachedDstWidth2 = dstWidth;
                    cachedDstHeight2 = dstHeight;
                    cachedOutWidth = 240;
                    cachedOutHeight = 80;

                    // pixel scaling operation
                    for (int i = 0; i < 80; i++) {
                        int srcRow = lastTimes[i];
                        int dstRow = dstRowOffsets[i];
                        // The last row has no next row to compare. Otherwise, equal source rows
                        // let one pass fill two output rows, and i skips the second.
                        if (i >= 79 || collisionMap[i] != collisionMap[i + 1]) {
                            for (int col = 0; col < 240; col++) {
                                if (col >= 239 || colMap[col] != colMap[col + 1]) {
                                    dst[col + dstRow] = src[colMap[col] + srcRow];
                                } else {
                                    int pixel = src[colMap[col] + srcRow];
                                    dst[col + 1 + dstRow] = pixel;
                                    dst[col + dstRow] = pixel;
                                    col++;
                                }
                            }
                        } else {
                            // two output rows share one source row
                            int nextDstRow = dstRowOffsets[i + 1];
                            // Columns stop at the source width as well as at 240.
                            for (int x = 0; x < 240 && x < cachedDstWidth2; x++) {
                                if (x >= 239 || colMap[x] != colMap[x + 1]) {
                                    int pixel = src[colMap[x] + srcRow];
                                    dst[x + dstRow] = pixel;
                                    dst[x + nextDstRow] = pixel;
                                } else {
                                    int pixel = src[colMap[x] + srcRow];
                                    dst[x + 1 + dstRow] = pixel;
                                    dst[x + dstRow] = pixel;
                                    dst[x + 1 + nextDstRow] = pixel;
                                    dst[x + nextDstRow] = pixel;
                                    x++;
                                }
                            }
                            i++;
                            // Stops once the output row index passes the source height.
                            if (i > cachedDstHeight2) break;
                        }
                    }
                    outWidth = cachedOutWidth;
                    outHeight = cachedOutHeight;
                }
            }
            // rebuild the lookup tables only when the sizes change
            if (cachedSrcWidth != dstWidth || cachedHeight != dstHeight || cachedDstWidth != outWidth || cachedDstHeight != outHeight) {
                for (int i = 0; i < outWidth; i++) { colMap[i] = (short) (i * dstWidth / outWidth); }
                for (int i = 0; i < outHeight; i++) { collisionMap[i] = (short) (i * dstHeight / outHeight); lastTimes[i] = collisionMap[i] * srcWidth; dstRowOffsets[i] = i * outWidth; }
            }
            cachedSrcWidth = dstWidth;
            cachedHeight = dstHeight;
            cachedDstWidth = outWidth;
            cachedDstHeight = outHeight;
            for (int i = 0; i < outHeight; i++) {
                int srcRow = lastTimes[i];
                int dstRow = dstRowOffsets[i];
                // The i >= outHeight - 1 test keeps collisionMap[i + 1] inside the table on the
                // last row. For example, 40 source rows into 80 give rows 0, 0, 1, 1, so each pair
                // is filled in one pass.
                if (i >= outHeight - 1 || collisionMap[i] != collisionMap[i + 1]) {
                    for (int col = 0; col < outWidth; col++) {
                        // When neighbouring columns read the same source pixel, it is fetched once
                        // and written twice, and col skips the second.
                        if (col >= outWidth - 1 || colMap[col] != colMap[col + 1]) {
                            dst[col + dstRow] = src[colMap[col] + srcRow];
                        } else {
                            int pixel = src[colMap[col] + srcRow];
                            dst[col + 1 + dstRow] = pixel;
                            dst[col + dstRow] = pixel;
                            ++col;
                        }
                    }
                } else {
                    int nextDstRow = dstRowOffsets[i + 1];
                    for (int x = 0; x < outWidth; x++) {
                        if (x >= outWidth - 1 || colMap[x] != colMap[x + 1]) {
                            int pixel = src[colMap[x] + srcRow];
                            dst[x + dstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                        } else {
                            int pixel = src[colMap[x] + srcRow];
                            dst[x + 1 + dstRow] = pixel;
                            dst[x + dstRow] = pixel;
                            dst[x + 1 + nextDstRow] = pixel;
                            dst[x + nextDstRow] = pixel;
                            x++;
                        }
                    }
                    ++i;
                }
            }
        }
    }

    // UI overlays
    private static int feedbackTimer;         // Frames left of the button press flash
    private static boolean anyCheatOn;        // At least one cheat is enabled
    private static boolean cheatMenuOpen;     // Cheat submenu is visible
    private static int cheatSelection;        // Currently highlighted cheat item
    public static boolean[] cheatFlags;       // Cheat toggles
    private static String[] cheatNames;
    private static boolean startRequested;
    private static int lastSelectedIndex;
    public static int flags;
    public static TextRenderer[] sprites;
    private static int introTimer;
    private static int frameDelay;
    public static boolean redrawNeeded;
    private static boolean hasIcon;

    private static void drawOverlay() {
        if (cheatMenuOpen) {
            TextRenderer font = sprites[1];
            GraphicsUtil.graphics.setColor(0);
            GraphicsUtil.drawBox(GraphicsUtil.graphics, 0, 0, 320, 240);
            // cheatFlags needs at least as many slots as cheatNames, and at least 15, since index
            // 14 is read below.
            for (int i = 0; i < cheatNames.length; i++) {
                // Rows are 20 pixels apart from y = 10, so the seventh item sits at y = 130.
                int y = i * 20 + 10;
                String text;
                String names = cheatNames[i];
                if (cheatFlags[i]) {
                    text = names + "->Enable";
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                } else {
                    text = names + "->Disable";
                    GraphicsUtil.graphics.setColor(0xFFFFFFFF);
                }
                font.drawText(GraphicsUtil.graphics, text, 10, y, 6);
                if (i == cheatSelection) GraphicsUtil.drawChar('*', 3, y + 2, 6);
            }
            // Bit 0x200 of the clock flips every 512 ms, so the hint blinks.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                GraphicsUtil.graphics.setColor(0xFFFFFFFF);
                GraphicsUtil.drawString("Press '0' to Exit", 160, 220, 3);
            }
        } else {
            // blinking red asterisk while any cheat is on
            if (anyCheatOn && (System.currentTimeMillis() & 0x200L) != 0L) {
                GraphicsUtil.graphics.setColor(0xFFFF0000);
                GraphicsUtil.drawChar('*', 315, 10, 24);
            }

            // cheat 14 outlines the shapes of entity types 95 and 94
            if (cheatFlags[14]) {
                Entity entity = null;
                for (int i = 0; i < Entity.activeCount; i++) {
                    // Type 95 uses params 6 to 13 as four corner points joined into a closed
                    // outline. Type 94 uses bounds 0 to 3 as two opposite corners of a box.
                    if ((entity = Entity.active[i]).type == 95) {
                        int x0 = entity.toScreenX(entity.params[6], false);
                        int y0 = entity.toScreenY(entity.params[7], false);
                        int x1 = entity.toScreenX(entity.params[8], false);
                        int y1 = entity.toScreenY(entity.params[9], false);
                        int x2 = entity.toScreenX(entity.params[10], false);
                        int y2 = entity.toScreenY(entity.params[11], false);
                        int x3 = entity.toScreenX(entity.params[12], false);
                        int y3 = entity.toScreenY(entity.params[13], false);
                        GraphicsUtil.graphics.setColor(0xFFFFFF00);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x0, y0, x1, y1);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x1, y1, x2, y2);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x2, y2, x3, y3);
                        GraphicsUtil.drawLine(GraphicsUtil.graphics, x3, y3, x0, y0);
                    } else if (entity.type == 94) {
                        int x0 = entity.toScreenX(entity.bounds[0], true);
                        int y0 = entity.toScreenY(entity.bounds[1], true);
                        int x1 = entity.toScreenX(entity.bounds[2], true);
                        int y1 = entity.toScreenY(entity.bounds[3], true);
                        GraphicsUtil.graphics.setColor(0xFFFFFF00);
                        GraphicsUtil.drawOutline(GraphicsUtil.graphics, x0, y0, x1 - x0, y1 - y0);
                    }
                }
            }
        }
    }

    // Removes the menu entry with the given id and renumbers the type 42 entities that point at later entries
    private static void removeSpriteType(int spriteType) {
        int found = -1;
        for (int i = 0; i < itemCount; i++) {
            // The mask drops the hide bit, so hidden entries are found too. Only the first match
            // counts.
            if ((menuItems[i] & 0xfffffff) == spriteType) { found = i; break; }
        }
        if (found == -1) return;
        removeItem(spriteType, true);
        Entity entry = null;
        for (int i = 0; i < Entity.count; i++) {
            if ((entry = Entity.all[i]).type == 42) {
                if (entry.params[8] == found) {
                    entry.mark(0x20000);
                    // A type 42 entity is marked together with the entity right after it in
                    // Entity.all, so a type 42 entity must never be the last one there.
                    Entity.all[i + 1].mark(0x20000);
                } else if (entry.params[8] > found) {
                    // Entries after the removed one move up by one, so references to them shift
                    // down to match.
                    entry.params[8]--;
                }
            }
        }
        // Marked entities are swept once, after the loop, so the indices walked above stay put
        // while marking.
        Entity.sweep();
    }

    /**
     * State 0 sets the menu up, 3 saves the selection, 1 reads pointer and keys, 2 draws.
     */
    private void handleState2(int state) {
        if (state == 0) {
            startRequested = false;
            setSequence(0, menuSpriteIds, 0x09);
            setPending(-1, -2, false);

            introTimer = 1;
            frameDelay = 0;
            redrawNeeded = true;
            // Flag 8 is read here, before the next line clears it.
            if ((flags & 8) != 0) chapter = curX;

            flags &= ~(0x20 | 0x10 | 0x08 | 0x02 | 0x01);

            Entity.resetLayer(1);
            runCommands(commandData[1], 1);

            // removeSpriteType leaves menuItems unchanged when the id is not listed, so these
            // removals only act on entries present at this point.
            if (!Extras.isSupported()) {
                removeSpriteType(63);
                removeSpriteType(66);
            } else if (!Extras.supportsSecond()) {
                removeSpriteType(66);
            }

            // Skips restarting when channel 0 already plays track 18.
            if ((stage == 3 || stage == 13) && (!SoundPlayer.isPlaying(0) || SoundPlayer.currentTrack(0) != 18)) playTrack(18);
            if (SaveData.getProgress(0) == 0 && !cheatFlags[1]) removeItem(268, false);

            // step past the entries hidden by the top bit
            selectedIndex = -1;
            // At least one entry must lack the top bit, or this loop never ends. The index wraps
            // to 0 at itemCount, and scrollOffset grows each time the index passes the last
            // visible row.
            do {
                if (++selectedIndex > scrollOffset + visibleRows - 1) scrollOffset++;
                if (selectedIndex == itemCount) { selectedIndex = 0; scrollOffset = 0; }
            } while ((menuItems[selectedIndex] & 0x80000000) == 0x80000000);
            // Only scrollOffset keeps what the loop above did. The selection itself comes back
            // from counters[0], which state 3 saved.
            selectedIndex = counters[0];
            flags &= ~(0x08);
        } else if (state == 3) {
            // Saved here and restored into selectedIndex when state 0 runs.
            counters[0] = selectedIndex;
            Entity.resetLayer(1);
            feedbackTimer = 0;
        }
        if (state == 1) {
            if (fadeActive) {
                fadeActive = false;
                frameDelay = 0;
                introTimer = 1;
                // Both confirmations return before updateTransition runs.
                if (lastKey == 39 && confirmY == 1) { SaveData.storeSettings(true); SaveData.commit(true); try {Thread.sleep(1000);} catch (Exception e) {} GraphicsUtil.runState = -1; return; }
                if (lastKey == 42 && confirmY == 1) { chapter = 0; SaveData.clear(); SaveData.resetProgress(false); SaveData.commit(true); setMode(18); return; }
            } else {
                if (isPointerOver(13, 72, 98, 24)) selectedIndex = 0;
                if (isPointerOver(14, 172, 65, 26)) selectedIndex = 1;
                if ((menuItems[2] & 0x80000000) != 0x80000000 && isPointerOver(88, 141, 65, 24)) selectedIndex = 2;
                if (Extras.supportsFirst() && isPointerOver(166, 84, 63, 51)) selectedIndex = 3;
                if (Extras.supportsSecond() && isPointerOver(167, 172, 62, 24)) selectedIndex = 4;
                // Indices follow the menuSpriteIds order 267, 62, 268, 63, 66, 69, 75. Each
                // missing Extras entry shifts 69 and 75 down by one: with supportsFirst only, this
                // rectangle selects 4 instead of 5.
                if (isPointerOver(168, 13, 136, 24)) selectedIndex = Extras.supportsFirst() && Extras.supportsSecond() ? 5 : Extras.supportsFirst() ? 4 : 3;
                if (isPointerOver(240, 191, 65, 25)) selectedIndex = Extras.supportsFirst() && Extras.supportsSecond() ? 6 : Extras.supportsFirst() ? 5 : 4;

                // 0xc020 is 49184, the same mask isKeyPressed tests below, so a tap also confirms
                // the entry in this frame. Setting feedbackTimer to 3 starts the three-frame flash
                // drawn in state 2.
                if (isTapped(13, 72, 98, 24)) { feedbackTimer = 3; playMusic(0x21); try {Thread.sleep(500);} catch (Exception e) {} selectedIndex = 0; pressedKeys = previousKeys = 0xc020; }
                if (isTapped(14, 172, 65, 26)) { feedbackTimer = 3; playMusic(0x21); selectedIndex = 1; pressedKeys = previousKeys = 0xc020; }
                if ((menuItems[2] & 0x80000000) != 0x80000000 && isTapped(88, 141, 65, 24)) { feedbackTimer = 3; playMusic(0x21); selectedIndex = 2; pressedKeys = previousKeys = 0xc020; }
                if (Extras.supportsFirst() && isTapped(166, 84, 63, 51)) { feedbackTimer = 3; playMusic(0x21); selectedIndex = 3; pressedKeys = previousKeys = 0xc020; }
                if (Extras.supportsSecond() && isTapped(167, 172, 62, 24)) { feedbackTimer = 3; playMusic(0x21); selectedIndex = 4; pressedKeys = previousKeys = 0xc020; }
                if (isTapped(168, 13, 136, 24)) { feedbackTimer = 3; playMusic(0x21); selectedIndex = Extras.supportsFirst() && Extras.supportsSecond() ? 5 : Extras.supportsFirst() ? 4 : 3; pressedKeys = previousKeys = 0xc020; }
                if (isTapped(240, 191, 65, 25)) { feedbackTimer = 3; playMusic(0x21); selectedIndex = Extras.supportsFirst() && Extras.supportsSecond() ? 6 : Extras.supportsFirst() ? 5 : 4; pressedKeys = previousKeys = 0xc020; }

                if (lastSelectedIndex != selectedIndex) {
                    lastSelectedIndex = selectedIndex;
                    redrawNeeded = true;
                }
                Entity.updateLayer(1);
                navigate();
                if (isKeyPressed(49184)) {
                    if ((menuItems[selectedIndex] & 0xfffffff) == 99 || (menuItems[selectedIndex] & 0xfffffff) == 267) {
                        actionKind = 1;
                        actionTimer = 10;
                        actionMode = 1;
                        // Flag 0x2 marks that entry 267 was chosen. State 0 clears it again on
                        // re-entry.
                        if ((menuItems[selectedIndex] & 0xfffffff) == 267) flags |= 0x2;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 62) {
                        // In trial mode with no progress in the current chapter, starting waits
                        // for the flash in state 2 instead of opening the submenu.
                        if (trialMode && SaveData.getProgress(chapter) == 0) {
                            startRequested = true;
                        } else {
                            actionKind = 2;
                            openSubmenu(42, 3, false);
                        }
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 268) {
                        if (!hasFlaggedEntry(268)) { actionKind = 4; actionTimer = 19; }
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 63) {
                        actionKind = 4; actionTimer = 13;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 66) {
                        stopPlayback();
                        Extras.launch();
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 69) {
                        actionKind = 4; actionTimer = 6;
                        counters[1] = 0;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 71) {
                        actionKind = 4; actionTimer = 11;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 73) {
                        actionKind = 4; actionTimer = 12;
                    } else if ((menuItems[selectedIndex] & 0xfffffff) == 75) {
                        actionKind = 2;
                        openSubmenu(39, 3, false);
                    }
                }
            }
            updateTransition(true);
        }
        if (state == 2) {
            if (hasIcon) { redrawNeeded = true; hasIcon = false; }
            // redrawNeeded is cleared even when menuActive skips the redraw. graphics is set back
            // to the screen before the buffer is copied below.
            if (redrawNeeded || GraphicsUtil.repaintAll) {
                if (!menuActive) {
                    // redraw the layer into the background buffer
                    GraphicsUtil.graphics = GraphicsUtil.backgroundGraphics;
                    Entity.drawLayer(1);
                    GraphicsUtil.graphics = null;
                    GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                }
                redrawNeeded = false;
            }
            GraphicsUtil.graphics.drawImage(GraphicsUtil.backgroundImage, 0, 0, 0);
            // The first match wins, so at most one hover box is drawn. A tapped first button gets
            // a black box, then a red one.
            if (isPointerOver(13, 72, 98, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            else if (isTapped(13, 72, 98, 24)) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            else if (isPointerOver(14, 172, 65, 26)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
            else if (isPointerOver(168, 13, 136, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
            else if (Extras.supportsFirst() && isPointerOver(166, 84, 63, 51)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
            else if (Extras.supportsSecond() && isPointerOver(167, 172, 62, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
            else if ((menuItems[2] & 0x80000000) != 0x80000000 && isPointerOver(88, 141, 65, 24)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
            else if (isPointerOver(240, 191, 65, 25)) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }

            // flash the button of the chosen entry
            if ((menuItems[selectedIndex] & 0xfffffff) == 69 && feedbackTimer > 0) {
                // By feedbackTimer the flash goes 3 black, 2 red, 1 black. Each branch is gated
                // like the matching hover rectangle.
                if (feedbackTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
                else if (feedbackTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
                else if (feedbackTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 168, 13, 136, 24); }
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 267 || (menuItems[selectedIndex] & 0xfffffff) == 99 && feedbackTimer > 0) {
                if (feedbackTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
                else if (feedbackTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
                else if (feedbackTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 13, 72, 98, 24); }
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 62 && feedbackTimer > 0) {
                if (feedbackTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
                else if (feedbackTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
                else if (feedbackTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 14, 172, 65, 26); }
            } else if (Extras.supportsFirst() && (menuItems[selectedIndex] & 0xfffffff) == 63 && feedbackTimer > 0) {
                if (feedbackTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
                else if (feedbackTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
                else if (feedbackTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 166, 84, 63, 51); }
            } else if (Extras.supportsSecond() && (menuItems[selectedIndex] & 0xfffffff) == 66 && feedbackTimer > 0) {
                if (feedbackTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
                else if (feedbackTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
                else if (feedbackTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 167, 172, 62, 24); }
            } else if ((menuItems[2] & 0x80000000) != 0x80000000 && (menuItems[selectedIndex] & 0xfffffff) == 268 && feedbackTimer > 0) {
                if (feedbackTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
                else if (feedbackTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
                else if (feedbackTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 88, 141, 65, 24); }
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 75 && feedbackTimer > 0) {
                if (feedbackTimer == 3) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
                else if (feedbackTimer == 2) { GraphicsUtil.graphics.setColor(0xFFFF0000); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
                else if (feedbackTimer == 1) { GraphicsUtil.graphics.setColor(0); GraphicsUtil.drawBox(GraphicsUtil.graphics, 240, 191, 65, 25); }
            }

            // This is checked before the decrement. A tap that sets feedbackTimer to 3 draws flash
            // frames 3, 2 and 1, then switches mode on the fourth draw. A key press with the timer
            // at 0 switches on the next draw.
            if (startRequested && feedbackTimer == 0) {
                startRequested = false;
                setMode(18);
            }
            // One step per drawn frame, never below 0.
            if (--feedbackTimer < 0) feedbackTimer = 0;

            if (!menuActive && Entity.cursor != null && Entity.cursor.type == 1) {
                int frame = 0;
                // Frame 1 while supportsFirst holds and the pointer is over the rectangle at 166,
                // 84, otherwise 4. Any other params[11] draws frame 0.
                if (Entity.cursor.params[11] == 63 || Entity.cursor.params[11] == 66) frame = Extras.supportsFirst() && isPointerOver(166, 84, 63, 51) ? 1 : 4;
                Entity.cursor.draw(GraphicsUtil.graphics, frame, null);
            }
            // Sprite frame 39 or 40 covers the rectangle at 166, 84 when Extras entries are
            // missing.
            if (!Extras.isSupported()) {
                TextRenderer t = sprites[55];
                t.drawSprite(GraphicsUtil.graphics, 39, 0, 166, 84, 0, 0, 0);
            } else if (!Extras.supportsSecond()) {
                TextRenderer t = sprites[55];
                t.drawSprite(GraphicsUtil.graphics, 40, 0, 166, 84, 0, 0, 0);
            }
        }
    }
}
