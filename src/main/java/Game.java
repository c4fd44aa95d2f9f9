import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas
{
    public static int gameMode;
    private static int transitionFrames;

    public static final int[] menuSpriteIds =
    {
        267,
        62,
        268,
        63,
        66,
        69,
        75
    };

    public static final int[] skillIds =
    {
        238,
        239,
        240,
        241,
        242,
        243,
        244,
        245,
        246,
        247
    };

    public static int[] activeIdTable;

    // Menu entries: the low 28 bits hold the text id, bit 31 marks a disabled entry,
    // bit 30 one drawn with an icon and bit 29 a highlighted one.
    private static int[] itemFlags;

    private static int cursor;
    private static int missCount;
    private static int itemCount2;
    private static int visibleCount;

    private static int actionKind;
    private static int buttonMode;

    private static boolean isSoundEnabled;

    private static boolean endingFlag;

    public static boolean menuActive;
    private static boolean fadeActive;

    private static int hpLevel;

    private static int lastKey;
    private static String loadKey;
    private static int confirmY;

    private static boolean dirty;

    private static int shieldTimer;

    private static int[] itemFlags2;
    private static int itemCount;

    static SpeechBubble currentScreen;
    static byte[][] frameData;

    public static boolean flagH;
    public static boolean gameOver;

    private static boolean flagD2;

    public static boolean isReady;

    private static boolean flagE2;
    private static boolean flagThree;

    private static byte[][] levelTable;
    private static int lastAngle;
    private static boolean flagG;

    static Button player;
    static int chapter;
    static byte[] byteData;

    public static Level currentTransition;

    public static int gameValue;
    private static int[] indexTable;
    public static int stageValue;
    public static int bonusValue;

    public static Sprite menuCanvas;

    public static int actionState;
    private static int feedbackTimer;

    public static int flags;

    public static TextRenderer[] sprites;

    private static String statusText;

    private static int introTimer;
    private static int frameDelay;

    public static short[] chunk;

    public static boolean needsRedraw2;

    private static boolean hasIcon;

    private static Image background;

    public static boolean updateItem(int code, boolean keepEntry)
    {
        boolean applied = false;
        // The mask keeps only the low 28 bits, so the text id is compared without the disabled,
        // icon and highlight flags.
        int item = itemFlags[code] & 0xfffffff;

        // This compares array identity, so it applies only while menuSpriteIds itself is the
        // active table, not a copy of it.
        if (activeIdTable == menuSpriteIds)
        {
            // The saved-game check is mapped to 0 or -1. Without a save, entry 63 is disabled only
            // when the selected entry is 63. With a save, the plain entry 63 is replaced by
            // 1610612799.
            switch (Decoder.hasSavedGame() ? 0 : -1)
            {
                case -1:
                {
                    if (item == 63)
                    {
                        disableItem(63, false);
                    }
                    break;
                }
                default:
                {
                    // 1610612799 is 0x60000000 + 63, that is text id 63 with the icon (bit 30) and
                    // highlight (bit 29) flags set. replaceItem compares whole words, so only an
                    // entry 63 with no flags set is matched.
                    replaceItem(63, 1610612799);
                    break;
                }
            }

            applied = true;

            disableItem(66, false);

            if ((item == 267) && !flagH)
            {
                // The text id 267 is swapped for 99 with no flags, and only when 267 was the
                // selected entry and flagH is false.
                replaceItem(267, 99);
            }
        }

        // Mark the entry itself as disabled as well.
        if (keepEntry)
        {
            itemFlags[code] |= 0x80000000;
            // Passing false marks every other entry with the same text id as disabled but keeps
            // them all in the list.
            disableItem(item, false);
        }

        return applied;
    }

    private static void disableItem(int itemId, boolean persistDisabledFlag)
    {
        boolean shiftDown = false;
        // With persistDisabledFlag set, every entry from the first match onward is overwritten by
        // its successor. This removes the match from the list. At i = itemCount2 - 1 it reads
        // itemFlags[itemCount2], so the array must hold at least itemCount2 + 1 slots.
        for (int i = 0; i < itemCount2; i++)
        {
            if ((itemFlags[i] & 0xfffffff) == itemId)
            {
                itemFlags[i] |= 0x80000000;
                if (persistDisabledFlag)
                {
                    shiftDown = true;
                }
            }

            if (shiftDown) { itemFlags[i] = itemFlags[i + 1]; }
        }

        if (shiftDown)
        {
            itemCount2--;

            // The cursor returns to the top only when it is strictly past the new count. A cursor
            // equal to the count stays where it is.
            if (cursor > itemCount2)
            {
                cursor = 0;
            }

            // Scrolls so the cursor sits on the last visible row. For example, visibleCount 4 and
            // cursor 5 give missCount 2, so rows 2 to 5 are shown.
            if (cursor > visibleCount - 1)
            {
                missCount = cursor - (visibleCount - 1);
            }
        }
    }

    private static void replaceItem(int oldItem, int newItem)
    {
        for (int i = 0; i < itemCount2; i++)
        {
            // The whole word, flags included, must equal oldItem. Only the first such entry is
            // replaced.
            if (itemFlags[i] == oldItem)
            {
                itemFlags[i] = newItem;
                break;
            }
        }
    }

    public static void navigate()
    {
        // endingFlag is set by openOption and openSubmenu, so the list ignores keys while one of
        // those dialogs is open.
        if (endingFlag) { return; }

        int prevCursor = cursor;
        boolean allowKeyMove = (gameMode == 5 || gameMode == 7);
        // Jump keys work only in modes 5 and 7. Jumping backwards is possible only in mode 5.
        if (allowKeyMove && (isKeyPressed(4112) || isKeyPressed(8256)))
        {
            boolean reverse = isKeyPressed(8256) && (gameMode == 5);
            resetInput();

            if (reverse)
            {
                if ((itemFlags[cursor] & 0xfffffff) != 69)
                {
                    playMusic(32);
                }

                // The search walks back until it finds text id 69, wrapping at the top. The list
                // must contain id 69, or this loop never ends.
                while ((itemFlags[cursor] & 0xfffffff) != 69)
                {
                    cursor--;
                    if (cursor < missCount) { missCount--; }
                    if (cursor < 0)
                    {
                        cursor = itemCount2 - 1;
                        // After wrapping to the bottom, the scroll shows the last page, clamped at
                        // 0. For example, 7 entries with 5 visible give missCount 2.
                        missCount = (0 > (itemCount2 - visibleCount)) ? 0 : (itemCount2 - visibleCount);
                    }
                }
            }
            else
            {
                // From entry 69 or 75 the cursor jumps to the top. Otherwise it jumps to the last
                // entry, or to the second-to-last in mode 5, and then steps back past disabled
                // entries.
                if (((itemFlags[cursor] & 0xfffffff) == 69) || ((itemFlags[cursor] & 0xfffffff) == 75))
                {
                    cursor = 0;
                }
                else if (isKeyPressed(4112))
                {
                    cursor = (gameMode == 5) ? (itemCount2 - 2) : (itemCount2 - 1);
                }

                while ((itemFlags[cursor] & 0x80000000) == 0x80000000)
                {
                    cursor--;
                    if (cursor < missCount) { missCount--; }
                    if (cursor < 0)
                    {
                        cursor = itemCount2 - 1;
                        missCount = (0 > (itemCount2 - visibleCount)) ? 0 : (itemCount2 - visibleCount);
                    }
                }
            }

            needsRedraw2 = true;
        }

        // This is a whole-word compare, so only an entry 69 with no flags set locks the cursor
        // against up and down.
        if (itemFlags[cursor] == 69)
        {
            return;
        }

        if (isKeyPressed(1028))
        {
            resetInput();

            // do-while moves at least one step, then skips disabled entries and plain 69 entries.
            // At least one other selectable entry must exist, or the loop never ends.
            do
            {
                cursor--;
                if (cursor < missCount) { missCount--; }
                if (cursor < 0)
                {
                    cursor = itemCount2 - 1;
                    missCount = (0 > (itemCount2 - visibleCount)) ? 0 : (itemCount2 - visibleCount);
                }
            } while (((itemFlags[cursor] & 0x80000000) == 0x80000000) || (itemFlags[cursor] == 69));
            needsRedraw2 = true;
        }

        if (isKeyPressed(2304))
        {
            resetInput();

            do
            {
                cursor++;
                if (cursor > (missCount + visibleCount - 1)) { missCount++; }
                if (cursor == itemCount2)
                {
                    // Wrapping to the top also resets the scroll to the first page.
                    cursor = missCount = 0;
                }
            } while (((itemFlags[cursor] & 0x80000000) == 0x80000000) || (itemFlags[cursor] == 69));
            needsRedraw2 = true;
        }

        // The move sound plays once per call, and only if the cursor actually changed.
        if (cursor != prevCursor) { playMusic(32); }
    }

    private static boolean updateTransition(boolean allowMove)
    {
        // A pending action while idle starts a fade-out. The action runs only once the fade
        // reaches 0.
        if ((actionKind != 0) && (introTimer == 0))
        {
            introTimer = -1;
        }

        if (introTimer > 0)
        {
            // During a fade-in, frame time accumulates and is capped at 600. The call returns true
            // only on the frame the cap is reached.
            frameDelay += GameCanvas.frameTime;
            needsRedraw2 = true;

            if (frameDelay > 600)
            {
                frameDelay = 600;
                introTimer = 0;
                return true;
            }
        }
        else if (introTimer < 0)
        {
            // During a fade-out, the value counts down to 0 and then runs the action. Actions 2
            // and 3 switch menuActive and immediately start a fade-in again.
            frameDelay -= GameCanvas.frameTime;
            needsRedraw2 = true;

            if (frameDelay <= 0)
            {
                frameDelay = 0;
                introTimer = 0;

                if (actionKind == 4)
                {
                    setMode(transitionFrames);
                }
                else if (actionKind == 1)
                {
                    setMode(3);
                }
                else if (actionKind == 2)
                {
                    menuActive = true;
                    introTimer = 1;
                }
                else if (actionKind == 3)
                {
                    menuActive = false;
                    introTimer = 1;
                }

                // The action is cleared here, so each request runs only once.
                actionKind = 0;
                return true;
            }
        }

        return false;
    }

    public static void drawMenu(TextRenderer font)
    {
        final int ITEM_LEFT_X = 235;
        final int ITEM_SPACE = 47;

        int y = 100;

        String imagetext = "";

        if ((flags & 1) != 0)
        {
            if (sprites[55] != null)
            {
                sprites[55].drawSprite(GameCanvas.graphics, 44, 0, 160, 120, 0, 0, 0);
            }

            font.setStyle(0);
            font.drawString(GameCanvas.graphics, GameCanvas.getText(69).toUpperCase(), 40, 73, 20);
        }

        // Bit 0 of flags selects the compact layout, which has 5 touch buttons instead of 8.
        // Button 6 has no touch box.
        TouchMenu.buttonCount = ((flags & 1) != 0) ? 5 : 8;

        for (int i = 0; i < TouchMenu.buttonCount; i++)
        {
            if (i < 3)
            {
                if (isTouchHeld(93, 95 + (i * ITEM_SPACE), 41, 24))
                {
                    GameCanvas.graphics.setColor(0xFF0000);
                    GameCanvas.drawBox(GameCanvas.graphics, 93, 95 + (i * ITEM_SPACE), 41, 24);
                }
            }
            else if (i == 3 || i == 4)
            {
                // Button index i doubles as the list index, so touch buttons 3 to 5 follow the
                // disabled state of the first list entries.
                if ((itemFlags[i] & 0x80000000) != 0x80000000)
                {
                    if (isTouchHeld(168, 16 + ((i - 3) * (ITEM_SPACE - 1)), 135, 24))
                    {
                        GameCanvas.graphics.setColor(0xFF0000);
                        GameCanvas.drawBox(GameCanvas.graphics, 168, 16 + ((i - 3) * (ITEM_SPACE - 1)), 135, 24);
                    }
                }
            }
            else if (i == 5)
            {
                if ((itemFlags[i] & 0x80000000) != 0x80000000)
                {
                    if (isTouchHeld(242, 113, 62, 24))
                    {
                        GameCanvas.graphics.setColor(0xFF0000);
                        GameCanvas.drawBox(GameCanvas.graphics, 242, 113, 62, 24);
                    }
                }
            }
            else if (i == 7)
            {
                if (isTouchHeld(224, 165, 81, 24))
                {
                    GameCanvas.graphics.setColor(0xFF0000);
                    GameCanvas.drawBox(GameCanvas.graphics, 224, 165, 81, 24);
                }
            }
        }

        // Only min(itemCount2, visibleCount) rows are drawn, so an empty list draws nothing and
        // the modulo below never divides by zero.
        for (int i = 0; i < ((itemCount2 < visibleCount) ? itemCount2 : visibleCount); i++)
        {
            int itemIndex = (missCount + i) % itemCount2;
            int icon = 0;

            // An entry with text id 46 restarts the row position at y 21. Rows after it continue
            // 46 pixels apart.
            if ((itemFlags[itemIndex] & 0xfffffff) == 46)
            {
                y = 21;
            }

            if (itemIndex >= 0)
            {
                int btnId = itemFlags[itemIndex] & 0xfffffff;
                String btnName = GameCanvas.getText(btnId);

                if ((itemFlags[itemIndex] & 0x80000000) == 0x80000000)
                {
                    font.setStyle(3);
                }
                else if ((i + missCount) == cursor)
                {
                    // The cursor row keeps the previous font style unless the entry has the
                    // highlight flag.
                    if ((itemFlags[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }
                else
                {
                    font.setStyle(0);
                    if ((itemFlags[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }

                // Ids 30, 91 and 291 show text 34 or 35 depending on their boolean. The icon value
                // is only tested for being non-zero here.
                switch (btnId)
                {
                    case 30:
                    {
                        icon = flagE2 ? 111 : 164;
                        imagetext = flagE2 ? GameCanvas.getText(34) : GameCanvas.getText(35);
                        break;
                    }
                    case 71:
                    {
                        if ((flags & 1) != 0)
                        {
                            if ((i + missCount) != cursor)
                            {
                                font.setStyle(0);
                            }

                            font.drawString(GameCanvas.graphics, btnName, 236, 69, 17);
                        }
                        else
                        {
                            if ((i + missCount) != cursor)
                            {
                                font.setStyle(0);
                            }

                            font.drawString(GameCanvas.graphics, btnName, 266, 169, 17);
                        }

                        font.setStyle(0);
                        // continue skips the y += 46 below, so entries 71 and 73 are drawn at
                        // fixed places and take no row space.
                        continue;
                    }

                    case 73:
                    {
                        if ((i + missCount) != cursor)
                        {
                            font.setStyle(0);
                        }

                        font.drawString(GameCanvas.graphics, btnName, 271, 120, 17);
                        font.setStyle(0);
                        continue;
                    }

                    case 91:
                    {
                        icon = isReady ? 111 : 164;
                        imagetext = isReady ? GameCanvas.getText(34) : GameCanvas.getText(35);
                        break;
                    }

                    case 291:
                    {
                        icon = flagD2 ? 111 : 164;
                        imagetext = flagD2 ? GameCanvas.getText(34) : GameCanvas.getText(35);
                        break;
                    }

                    default:
                        break;
                }

                if (icon > 0)
                {
                    font.drawString(GameCanvas.graphics, imagetext, 113, y + 3, 17);
                }
                else
                {
                    font.drawString(GameCanvas.graphics, btnName, ITEM_LEFT_X, y + 2, 17);
                }

                font.setStyle(0);
            }
            y += 46;
        }
    }

    public static void drawItems(TextRenderer font, int begin, int end, int add, int length, int top)
    {
        String btnName = null;
        int y = end;

        // Exactly skillIds.length entries are drawn, whatever itemCount2 is, so itemFlags must
        // hold at least that many.
        for (int i = 0; i < skillIds.length; i++)
        {
            int itemIndex = i;
            if (i >= 0)
            {
                if ((itemFlags[itemIndex] & 0xfffffff) == 91)
                {
                    btnName = GameCanvas.getText(91) + " " + (isReady ? GameCanvas.getText(34) : GameCanvas.getText(35));
                }
                else if ((itemFlags[itemIndex] & 0xfffffff) == 291)
                {
                    btnName = GameCanvas.getText(291) + " " + (flagD2 ? GameCanvas.getText(34) : GameCanvas.getText(35));
                }
                else if ((itemFlags[itemIndex] & 0xfffffff) == 30)
                {
                    btnName = GameCanvas.getText(30) + " " + (flagE2 ? GameCanvas.getText(34) : GameCanvas.getText(35));
                }
                else
                {
                    int btnId = itemFlags[itemIndex] & 0xfffffff;
                    btnName = GameCanvas.getText(btnId);
                }

                font.measure(btnName.toUpperCase(), null);

                if ((itemFlags[itemIndex] & 0x80000000) == 0x80000000)
                {
                    font.setStyle(3);
                }
                else if ((i + missCount) == cursor)
                {
                    // The cursor row calls drawHighlight instead of setting a font style, so it is
                    // drawn in whatever style is current.
                    drawHighlight();
                }
                else
                {
                    font.setStyle(0);
                    if ((itemFlags[itemIndex] & 0x20000000) == 0x20000000)
                    {
                        font.setStyle(4);
                    }
                }

                if ((itemFlags[itemIndex] & 0x40000000) == 0x40000000) { hasIcon = Decoder.drawIcon(GameCanvas.graphics, background, 309, y + 2, 24); }

                if ((activeIdTable == skillIds) && (Skills.levelOf(itemIndex) != 0))
                {
                    // The skill sprite frame is the skill level plus 4. Level 0 draws no frame.
                    sprites[55].drawSprite(GameCanvas.graphics, Skills.levelOf(itemIndex) + 4, 0, begin + 112, y + 9, 0, 0, 0);
                }

                font.drawString(GameCanvas.graphics, btnName, begin + 4, y + 4, top);

                font.setStyle(0);
            }

            // Each row advances add + length + 1 pixels. For example, add 30 and length 4 give 35.
            y += (add + (length + 1));

            // After the fourth entry the list continues in a second column.
            if (i >= 3)
            {
                if (!isSoundEnabled)
                {
                    // isSoundEnabled is used as a one-shot latch so the column switches only once.
                    // It is cleared after the loop for the next call.
                    isSoundEnabled = true;

                    begin = 165;
                    y = 16;
                }
            }
        }

        isSoundEnabled = false;
    }

    private static void drawHighlight()
    {
        // Touch buttons exist only in mode 19.
        if (gameMode == 19)
        {
            boolean hasTopButtons = false;

            int BUTTON_LEFT = 16;
            int BUTTON_TOP = 80;
            final int BUTTON_WIDTH = 82;
            final int BUTTON_HEIGHT = 23;
            final int BUTTON_SPACING = 35;

            for (int i = 0; i < skillIds.length; i++)
            {
                // Entries 0 to 3 form a column at x 16 starting at y 80. Entries from 4 onward
                // form a column at x 168 starting at y 13. Rows are 35 pixels apart. For example,
                // entry 2 sits at y 150 and entry 5 at y 48.
                if (i >= 4)
                {
                    if (!hasTopButtons)
                    {
                        BUTTON_LEFT = 168;
                        BUTTON_TOP = 13;
                        hasTopButtons = true;
                    }
                }

                if (!hasTopButtons)
                {
                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTouchHeld(BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            GameCanvas.graphics.setColor(0xFF0000);
                            GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT);
                        }
                    }

                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        // Only enabled entries can be tapped. A tap starts a three-frame feedback
                        // for that entry.
                        if (isTapped(BUTTON_LEFT, BUTTON_TOP + (i * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            feedbackTimer = 3;
                            buttonMode = i;
                        }
                    }
                }
                else
                {
                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTouchHeld(BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            GameCanvas.graphics.setColor(0xFF0000);
                            GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT);
                        }
                    }

                    if ((itemFlags[i] & 0x80000000) != 0x80000000)
                    {
                        if (isTapped(BUTTON_LEFT, BUTTON_TOP + ((i - 4) * BUTTON_SPACING), BUTTON_WIDTH, BUTTON_HEIGHT))
                        {
                            feedbackTimer = 3;
                            buttonMode = i;
                        }
                    }
                }
            }

            // Blink the tapped button for a few frames.
            if (feedbackTimer > 0)
            {
                boolean hasTopButtons2 = false;
                int BUTTON_LEFT2 = 16;
                int BUTTON_TOP2 = 80;
                final int BUTTON_WIDTH2 = 82;
                final int BUTTON_HEIGHT2 = 23;
                final int BUTTON_SPACING2 = 35;

                if (buttonMode >= 4)
                {
                    BUTTON_LEFT2 = 168;
                    BUTTON_TOP2 = 13;
                    hasTopButtons2 = true;
                }

                if (!hasTopButtons2)
                {
                    // Each call draws one step, black then red then black, while the timer counts
                    // down from 3.
                    if (feedbackTimer == 3)
                    {
                        GameCanvas.graphics.setColor(0x000000);
                        GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT2, BUTTON_TOP2 + (buttonMode * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (feedbackTimer == 2)
                    {
                        GameCanvas.graphics.setColor(0xFF0000);
                        GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT2, BUTTON_TOP2 + (buttonMode * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (feedbackTimer == 1)
                    {
                        GameCanvas.graphics.setColor(0x000000);
                        GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT2, BUTTON_TOP2 + (buttonMode * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }
                }
                else
                {
                    if (feedbackTimer == 3)
                    {
                        GameCanvas.graphics.setColor(0x000000);
                        GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT2, BUTTON_TOP2 + ((buttonMode - 4) * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (feedbackTimer == 2)
                    {
                        GameCanvas.graphics.setColor(0xFF0000);
                        GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT2, BUTTON_TOP2 + ((buttonMode - 4) * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }

                    if (feedbackTimer == 1)
                    {
                        GameCanvas.graphics.setColor(0x000000);
                        GameCanvas.drawBox(GameCanvas.graphics, BUTTON_LEFT2, BUTTON_TOP2 + ((buttonMode - 4) * BUTTON_SPACING2), BUTTON_WIDTH2, BUTTON_HEIGHT2);
                    }
                }

                if (--feedbackTimer < 0) { feedbackTimer = 0; }
            }
        }
    }

    private static void openSlots(int[] slots, int count, boolean isConfirm)
    {
        hpLevel = 2;
        dirty = true;

        // The caller's array is kept and changed in place, not copied.
        itemFlags2 = slots;
        lastKey = 46;
        loadKey = GameCanvas.getText(46);
        confirmY = 0;
        itemCount = slots.length;
        confirmY = 3;

        // When not game over, the last slot is disabled and left out of the count. Otherwise its
        // disabled bit is cleared with 0x7fffffff.
        if (!gameOver)
        {
            itemFlags2[itemCount - 1] |= 0x80000000;
            itemCount--;
        }
        else
        {
            itemFlags2[itemCount - 1] &= 0x7fffffff;
        }

        statusText = loadKey;

        sprites[1].setStyle(1);
        // The text is wrapped at width 258. The height is the first value of the wrap result times
        // the line height, for example 3 and a line height of 12 give 36.
        shieldTimer = (chunk = sprites[1].wrapText(statusText, 258, false))[0] * sprites[1].lineHeight();
        needsRedraw2 = true;
    }

    private static void openOption(int key, boolean isConfirm)
    {
        endingFlag = true;

        // hpLevel tells the dialogs apart: 0 for this option box, 1 for a submenu, 2 for the slot
        // list. Unlike openSlots, this blocks list navigation.
        hpLevel = 0;
        dirty = false;
        lastKey = key;
        loadKey = GameCanvas.getText(key);

        statusText = loadKey;

        sprites[1].setStyle(1);
        shieldTimer = (chunk = sprites[1].wrapText(statusText, 258, false))[0] * sprites[1].lineHeight();
        needsRedraw2 = true;
    }

    private static void openSubmenu(int key, int cy, boolean isConfirm)
    {
        endingFlag = true;

        hpLevel = 1;
        dirty = isConfirm;
        lastKey = key;
        loadKey = GameCanvas.getText(key);
        confirmY = cy;
        // A submenu always has two choices. Its dirty flag follows isConfirm.
        itemCount = 2;

        statusText = loadKey;

        sprites[1].setStyle(1);
        shieldTimer = (chunk = sprites[1].wrapText(statusText, 258, false))[0] * sprites[1].lineHeight();
        needsRedraw2 = true;
    }

    // Each record is a count byte followed by that many big-endian shorts; the first short is the record type.
    static void runCommands(byte[] data, int LeverPuzzleState)
    {
        try
        {
            int i = 0;

            // For example, the bytes 02 00 5D 00 07 form one record of type 93 with the argument
            // 7, which goes to Script.run.
            while (i < data.length)
            {
                // The count byte is read unsigned, 0 to 255. A zero count makes arr[0] throw,
                // which ends the read.
                short[] arr = new short[data[i++] & 255];
                for (int j = 0; j < arr.length; j++)
                {
                    arr[j] = GameCanvas.readShort(data, i);
                    i += 2;
                }

                if ((arr[0] == 6) || (arr[0] == 28))
                {
                    // Types 6 and 28 build the player and share it with World. Its flags depend on
                    // whether the chapter phase is active.
                    player = World.player = (Button) Button.create(arr[0], LeverPuzzleState, arr);

                    if (isPhaseActive(chapter))
                    {
                        player.setFlags(64);
                    }
                    else
                    {
                        player.setFlags(192);
                    }
                }
                else if (arr[0] == 93)
                {
                    Script.run(arr);
                }
                else
                {
                    World.spawn(arr[0], LeverPuzzleState, arr);
                }
            }
        }
        catch (Exception e)
        {
            // Reading stops at the first malformed record.
        }

        // This runs even after a malformed record, so loading always finishes.
        World.finishLoading(LeverPuzzleState);
    }

    public static void openLevel(int number)
    {
        startGame(number, false);
    }

    public static void startGame(int number, boolean isSpecial)
    {
        // Negative numbers are ignored before anything is released.
        if (number < 0) { return; }

        if (World.focusObject != null)
        {
            World.release(1);
            World.focusObject.speed = 0;
            World.focusObject.state = 0;
            World.focusObject = null;
        }

        if (currentTransition != null)
        {
            currentTransition.dispose();
            currentTransition = null;
        }

        // A special start uses the number as the level id directly. If the resolved id is
        // negative, no level is loaded and currentTransition stays null after the disposal above.
        int level = isSpecial ? number : Level.resolveId(number);
        if (level >= 0)
        {
            // The player's controller is cancelled before loading, if it is active or pending.
            if (player != null && player.controller != null && (player.controller.isActive() || player.controller.isPending())) { player.controller.cancel(); }
            currentTransition = new Level();
            currentTransition.load(level);
            currentTransition.start();
        }
    }

    public static void resetAll()
    {
        if (menuCanvas != null) { menuCanvas.setPosition(-1, -1); }

        actionState = 0;

        // Sound and input are stopped and the player destroyed before the world is cleared and
        // rebuilt from byteData.
        requestStop();
        resetInput();

        if (player != null) { player.destroy(); }
        World.player = null;
        player = null;
        currentScreen = null;
        currentTransition = null;

        World.clear();

        if (byteData != null)
        {
            loadSprites();
            runCommands(byteData, 0);
        }

        resetLevel(false);

        setMode(10);
    }

    private static void ensureBlock(int index)
    {
        // Each block is loaded lazily on first use. A null result is retried on the next call.
        if (frameData[index] != null) { return; }
        frameData[index] = GameCanvas.loadBlock(index);
    }

    private static void drawButton(int x, int y, int w, int h)
    {
        int boxLeft = 95;
        x = boxLeft;
        int boxTop = y;
        int boxWidth = w;

        // With no feedback running, the box is solid red. Otherwise it blinks black, red, black as
        // feedbackTimer runs from 3 to 1. The timer is counted down in drawHighlight.
        if (feedbackTimer <= 0)
        {
            GameCanvas.graphics.setColor(0xFF0000);
            GameCanvas.drawBox(GameCanvas.graphics, x, boxTop, boxWidth, 20);
        }

        if (feedbackTimer > 0)
        {
            if (feedbackTimer == 3)
            {
                GameCanvas.graphics.setColor(0x000000);
                GameCanvas.drawBox(GameCanvas.graphics, x, boxTop, boxWidth, 20);
            }

            if (feedbackTimer == 2)
            {
                GameCanvas.graphics.setColor(0xFF0000);
                GameCanvas.drawBox(GameCanvas.graphics, x, boxTop, boxWidth, 20);
            }

            if (feedbackTimer == 1)
            {
                GameCanvas.graphics.setColor(0x000000);
                GameCanvas.drawBox(GameCanvas.graphics, x, boxTop, boxWidth, 20);
            }
        }
    }

    private static void checkPending()
    {
        // Track 2 starts only when no mode, transition or screen is active, the chapter phase is
        // on, and channel 0 is idle.
        if (hasActiveMode()) { return; }

        if ((currentTransition != null) || (currentScreen != null)) { return; }

        if (isPhaseActive(chapter))
        {
            try
            {
                if (Sprite.isPlaying(0))
                {
                    return;
                }
            }
            catch (Exception e)
            {
                // Treated as not playing.
            }

            playTrack(2);
        }
    }

    public static void playMusic(int idx)
    {
        // Sound 31 is never played, and nothing plays unless flagD2 is set.
        if (idx == 31) { return; }

        if (flagD2)
        {
            try
            {
                if (Sprite.isPlaying(0))
                {
                    // A playing sound is replaced when its levelTable value is greater than the
                    // new sound's, or when flagG is set. Sound ids index levelTable, so they must
                    // stay within its rows.
                    int oldSet = Sprite.currentSound(0);
                    // Only interrupt a sound of higher priority when a stop was requested.
                    if (levelTable[oldSet][0] > levelTable[idx][0] || flagG)
                    {
                        Sprite.stop(0);
                        lastAngle = idx;
                        flagG = false;
                        Sprite.play(0, idx, 1, 100, levelTable[idx][0]);
                    }
                }
                else
                {
                    Sprite.stop(0);
                    lastAngle = idx;
                    flagG = false;
                    Sprite.play(0, idx, 1, 100, levelTable[idx][0]);
                }
            }
            catch (Exception e)
            {
                // Any playback error turns into a stop request.
                requestStop();
            }
        }
    }

    public static void playTrack(int index)
    {
        // Tracks 1, 13, 14 and 16 are never started here.
        if ((index == 1) || (index == 16) || (index == 13) || (index == 14)) { return; }

        try
        {
            // While channel 0 plays something last started with id 0 to 18, new tracks are
            // skipped, except track 15.
            if (Sprite.isPlaying(0) && (lastAngle >= 0) && (lastAngle <= 18) && (index != 15))
            {
                return;
            }
        }
        catch (Exception e)
        {
            // Treated as not playing.
        }

        if (flagE2)
        {
            Sprite.stop(0);
            lastAngle = index;
            flagG = false;

            // The channel is released and then given 10 ms before the new track starts.
            Sprite.release(0);

            try
            {
                Thread.sleep(10L);
            }
            catch (Exception e)
            {
                // Interrupted sleeps are harmless here.
            }

            // While paused, nothing is started, but lastAngle is already updated.
            if (!GameCanvas.isPaused)
            {
                Sprite.play(0, index, 1, 100, 0);
                Sprite.flush();
            }
        }
    }

    public static void stopPlayback()
    {
        // flagG makes the next playMusic call replace whatever is playing.
        flagG = true;
        Sprite.release(0);
        Sprite.flush();
    }

    private static void requestStop()
    {
        if (flagE2 || flagThree) { stopPlayback(); }
        // flagG is set even when neither sound flag is on.
        flagG = true;
    }
}
