
/**
 * Shows the text lines from Game.getText between a start and an end index, either as a speech
 * bubble above a speaker entity or, when the speaker is null, as a sliding box with a portrait, a
 * name and a typewriter reveal. begin sets a dialogue up, update advances it once per frame
 * (sliding, hold timers or key presses, paging rows, moving to the next line), and render draws
 * it. Game.dialogue is the head box: lines whose header puts the box at the bottom go to a child
 * Dialogue, and focus passes between the two. Each box updates and renders its child before
 * itself. The box sprites and typewriter state are static, so every box-mode dialogue shares them,
 * and each box-mode begin replaces them.
 */
final class Dialogue {
    private Entity speaker = null;
    private TextRenderer textRenderer = null;
    private Dialogue child = null;
    /**
     * Frames each page stays before it advances by itself; 0 means the box waits for a key press
     * (see isManual).
     */
    private int holdTime = 0;
    private int holdTimer = 0;
    /**
     * First laid-out row shown in the box, stepped by 3 rows per page; bubbleFirstRow does the
     * same for bubbles in steps of 2.
     */
    private int firstRow = 0;
    private int bubbleFirstRow = 0;
    /**
     * True while the dialogue is opening or showing; false makes it shrink or slide out, after
     * which it either reopens at nextIndex (pendingNext) or is cleared.
     */
    private boolean opening = false;
    /**
     * Bubble mode: current bubble width, 0 to 120. Box mode: slide position, from -57 (hidden) up
     * to 25 (fully open).
     */
    private int animPos = 0;
    /**
     * endIndex is the last text index, cursorIndex the furthest line handed out so far, and
     * lineIndex the line currently shown.
     */
    private int endIndex;
    private int cursorIndex;
    private int lineIndex;
    /**
     * Layout results for box and bubble text; element 0 is compared as the row count when paging.
     */
    private short[] lineMetrics = null;
    private short[] lineBounds = null;
    private boolean initialized = false;
    /**
     * 0 puts the box at the top of the screen, 160 at the bottom; set from a line's header.
     */
    private int yOffset;
    private boolean hasFocus = true;
    /**
     * When set, a box that has finished sliding out reopens at nextIndex instead of closing.
     */
    private boolean pendingNext = false;
    private int nextIndex;
    private String speakerName;
    /**
     * Prepended to the text in render and in update's paging layout, so both lay out the same
     * string.
     */
    private String textPrefix = "\\2";
    /**
     * Shared by every box-mode dialogue, so a child's begin replaces the sprites the head was
     * using.
     */
    private static AnimSprite boxSprite = null;
    private static AnimSprite indicatorSprite = null;
    private static AnimSprite portraitSprite = null;
    private static int barWidth = 80;
    /**
     * Typewriter state: revealStep is the row being revealed (0 to 2), typeTimer the revealed
     * width in pixels of that row, growing typeStep per update, and lineHeight one row's height.
     */
    private static boolean typewriterDone = true;
    private static int typeTimer;
    private static int lineHeight;
    private static int revealStep = 0;
    private static int typeStep = 20;

    /**
     * Restarts the reveal at row 0 with zero width; textRenderer must already be set because
     * lineHeight comes from its font height plus line gap.
     */
    private void resetTypewriter() {
        revealStep = 0;
        lineHeight = this.textRenderer.getFontHeight() + this.textRenderer.getLineGap();
        typeTimer = 0;
    }

    final void begin(Entity speaker, TextRenderer textRenderer, int cursorIndex, int endIndex, int holdTime) {
        clear();
        this.child = null;
        this.speaker = speaker;
        this.textRenderer = textRenderer;
        this.cursorIndex = cursorIndex;
        this.lineIndex = cursorIndex;
        this.endIndex = endIndex;
        // Negative hold times are stored as 0, the manual setting.
        if (holdTime <= 0) {
            this.holdTime = 0;
        } else {
            this.holdTime = holdTime;
        }
        this.holdTimer = 0;
        this.firstRow = 0;
        this.bubbleFirstRow = 0;
        this.opening = true;
        // A box starts hidden at -57 and slides in; a bubble overrides this with 0 and grows from
        // zero width.
        this.animPos = -57;
        this.hasFocus = true;
        if (speaker != null) {
            this.lineBounds = this.textRenderer.layout(resolveText(), 102, 0);
            if (this.holdTime == 0) {
                // Bubbles never wait for a key: without a hold time each page stays 30 frames.
                this.holdTime = 30;
            }
            this.animPos = 0;
        } else {
            typewriterDone = false;
            resetTypewriter();
            this.yOffset = 0;
            this.pendingNext = false;
            boxSprite = null;
            (boxSprite = new AnimSprite(Game.spriteSheets[6], 0, 0)).setAnimation(0, -1);
            int index = boxSprite.animation.findFrame(0, 0);
            boxSprite.animation.setFirstFrame(index);
            boxSprite.animation.setLastFrame(index);
            boxSprite.animation.setStartOffset(0, 0);
            boxSprite.animation.setEndOffset(0, 0);
            indicatorSprite = null;
            (indicatorSprite = new AnimSprite(Game.spriteSheets[6], 0, 0)).setAnimation(4, -1);
            portraitSprite = null;
            (portraitSprite = new AnimSprite(Game.spriteSheets[6], 0, 0)).setAnimation(3, -1);
            // portraitSprite must exist before this call, because resolveText sets its animation
            // from the line header.
            this.lineMetrics = this.textRenderer.layout(resolveText(), 104, 0);
            this.hasFocus = true;
            // Manual boxes set the modal flag here; update clears it when a box that is not the
            // head's child finishes closing.
            if (this.holdTime == 0 && Game.modalFlag != null) {
                Game.modalFlag.set = true;
            }
        }
        this.initialized = true;
    }

    /**
     * Makes render and update return at once through initialized; the child field is left as it
     * is.
     */
    final void clear() {
        this.speaker = null;
        this.textRenderer = null;
        this.lineBounds = null;
        this.lineMetrics = null;
        this.initialized = false;
    }

    // Lines starting with '#' carry the box position (char 1, '0' = top), the portrait (char 2)
    // and an optional "name:" prefix before the text.
    private String resolveText() {
        // Called every frame from render, so yOffset and the portraitSprite animation are reapplied
        // on each call. Lines without '#' leave them and speakerName unchanged.
        if (Game.getText(this.lineIndex).startsWith("#")) {
            // A header line needs at least three characters, since charAt(1) and charAt(2) are
            // read without a length check.
            if (Game.getText(this.lineIndex).charAt(1) == '0') {
                this.yOffset = 0;
            } else {
                this.yOffset = 160;
            }
            switch (Game.getText(this.lineIndex).charAt(2)) {
                case '0':
                    portraitSprite.setAnimation(3, -1);
                    break;
                case '1':
                    portraitSprite.setAnimation(5, -1);
                    break;
                case '2':
                    portraitSprite.setAnimation(6, -1);
                    break;
                case '3':
                    portraitSprite.setAnimation(7, -1);
                    break;
                case '4':
                    portraitSprite.setAnimation(8, -1);
                    break;
                case '5':
                    portraitSprite.setAnimation(9, -1);
                    break;
                case '6':
                    portraitSprite.setAnimation(10, -1);
                    break;
                default:
                    break;
            }
            int colon;
            String text;
            // The colon is searched after the three header characters and must come after a
            // non-empty name. Example: "#01Ann: Hi" sets yOffset 0, portrait animation 5,
            // speakerName "Ann" and returns "Hi". Without a colon, colon is -1 and substring(0)
            // returns the whole text; ": Hi" gives index 0, so there is no name and "Hi" is
            // returned.
            if ((colon = (text = Game.getText(this.lineIndex).substring(3)).indexOf(":")) > 0) {
                this.speakerName = text.substring(0, colon);
            } else {
                this.speakerName = null;
            }
            return text.substring(colon + 1).trim();
        }
        return Game.getText(this.lineIndex).trim();
    }

    final boolean isInitialized() {
        return this.initialized;
    }

    final boolean isManual() {
        if (this.holdTime <= 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the direct child of Game.dialogue; the head itself gets false.
     */
    private boolean isHeadChild() {
        if (this == Game.dialogue.child) {
            return true;
        }
        return false;
    }

    /**
     * Starts the slide-out; update reopens the box at index once it is fully hidden.
     */
    private void scheduleAdvance(int index) {
        this.opening = false;
        this.pendingNext = true;
        this.nextIndex = index;
    }

    /**
     * Starts the slide-out with no reopen, so update closes the box when it is hidden.
     */
    private void finish() {
        this.opening = false;
        this.pendingNext = false;
    }

    final void render() {
        if (!this.initialized) {
            return;
        }
        // The child is drawn first, so this box is painted over it.
        if (this.child != null) {
            this.child.render();
        }
        if (this.speaker != null) {
            // The 120-pixel bubble is centred on the speaker's screen x and drawn 62 pixels above
            // the screen y of speaker.bounds[1].
            int x = -60 + this.speaker.screenX;
            this.speaker.refresh(2);
            int y = this.speaker.toScreenY(this.speaker.bounds[1], true) - 62;
            // Bubble growth runs in render: 20 pixels of width per frame up to 120, height scaled
            // as animPos*50/120, with the bottom kept at y+50 and the box centred. Example:
            // animPos 60 gives height 25 and left edge x+30.
            if (this.opening && this.animPos < 120) {
                this.animPos += 20;
                if (this.animPos >= 120) {
                    this.animPos = 120;
                }
                Platform.setColor(-1);
                int boxHeight = this.animPos * 50 / 120;
                Platform.fillRoundRect(x + (120 - this.animPos >> 1), y + 50 - boxHeight, this.animPos, boxHeight, 20, 15);
                Platform.setColor(0);
                Platform.drawRoundRect(x + (120 - this.animPos >> 1), y + 50 - boxHeight, this.animPos, boxHeight, 20, 15);
                return;
            }
            // Shrinking mirrors the growth. From 120 it reaches exactly 0 after six frames and
            // draws an empty box once; the next frame finds animPos 0 and clears.
            if (!this.opening) {
                if (this.animPos > 0) {
                    this.animPos -= 20;
                    if (this.animPos < 0) {
                        this.animPos = 0;
                        clear();
                        return;
                    }
                    Platform.setColor(-1);
                    int boxHeight = this.animPos * 50 / 120;
                    Platform.fillRoundRect(x + (120 - this.animPos >> 1), y + 50 - boxHeight, this.animPos, boxHeight, 20, 15);
                    Platform.setColor(0);
                    Platform.drawRoundRect(x + (120 - this.animPos >> 1), y + 50 - boxHeight, this.animPos, boxHeight, 20, 15);
                    return;
                }
                clear();
                return;
            }
            Platform.setColor(-1);
            Platform.fillRoundRect(x, y, 120, 50, 20, 15);
            Platform.setColor(0);
            Platform.drawRoundRect(x, y, 120, 50, 20, 15);
            int centerX = x + 60;
            int centerY = y + 50;
            int tailX = this.speaker.screenX;
            Platform.setColor(-1);
            // The tail runs from the box's bottom edge, from the centre to 12 pixels right of it,
            // down to a point 12 pixels below at the speaker's x.
            Platform.fillTriangle(centerX, centerY, centerX + 12, centerY, tailX, centerY + 12);
            Platform.setColor(0);
            Platform.drawLine(centerX, centerY, tailX, centerY + 12);
            Platform.drawLine(centerX + 12, centerY, tailX, centerY + 12);
            this.lineBounds = this.textRenderer.layout(new StringBuffer().append(this.textPrefix).append(resolveText()).toString(), 102, 0);
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER. It centres two rows, starting at
            // bubbleFirstRow, on the middle of the box.
            this.textRenderer.drawLines(Platform.graphics, new StringBuffer().append(this.textPrefix).append(resolveText()).toString(), this.lineBounds, centerX, y + 25, this.bubbleFirstRow, 2, 3);
            return;
        }
        // Text wraps at 113 pixels beside a portrait, or at 152 when portraitSprite has no
        // animation (-1).
        int width = 113;
        if (portraitSprite.getAnimationId() == -1) {
            width = 152;
        }
        this.lineMetrics = this.textRenderer.layout(new StringBuffer().append(this.textPrefix).append(resolveText()).toString(), width, 0);
        // A top box moves down as animPos rises; a bottom box uses 25 - animPos, so it moves up
        // into place. At animPos 25 with yOffset 160 the box is at y 160 and the indicator at 192.
        if (this.yOffset == 0) {
            boxSprite.setPosition(88, this.animPos + this.yOffset);
            portraitSprite.setPosition(4, this.animPos - 29 + this.yOffset);
            indicatorSprite.setPosition(169, 57 + this.yOffset);
        } else {
            boxSprite.setPosition(88, 25 - this.animPos + this.yOffset);
            portraitSprite.setPosition(4, 25 - this.animPos - 29 + this.yOffset);
            indicatorSprite.setPosition(169, 57 - this.animPos + this.yOffset);
        }
        boxSprite.draw();
        // An unfocused box shows portrait frame 0 and is dimmed at the end of render.
        if (!this.hasFocus) {
            portraitSprite.setFrame(0);
        }
        portraitSprite.draw();
        if (this.speakerName != null) {
            this.textRenderer.setStyle(5);
            int nameY = portraitSprite.posY + 47;
            this.textRenderer.drawString(Platform.graphics, this.speakerName, 9, nameY + 5, 20);
        }
        // Text appears only once the box reaches 25; while sliding in or out only the frame,
        // portrait and name are drawn.
        if (this.animPos < 25) {
            return;
        }
        int textX = 58;
        if (portraitSprite.getAnimationId() == -1) {
            textX = 10;
        }
        this.textRenderer.setStyle(5);
        // At animPos 25 this gives text y 1 for a top box and 136 for a bottom box (1 - 25 + 160).
        int textY = (this.yOffset == 0 ? 25 : 0) + 1 - this.animPos + this.yOffset;
        int idle = !this.hasFocus ? 1 : 0;
        int drawY = textY;
        int drawX = textX;
        Dialogue self = this;
        // The current clip is saved so it can be put back after the reveal clips.
        int clipX = Platform.graphics.getClipX();
        int clipY = Platform.graphics.getClipY();
        int clipWidth = Platform.graphics.getClipWidth();
        int clipHeight = Platform.graphics.getClipHeight();
        // Screen y of the row being revealed: revealStep rows below the first.
        int rowY = drawY + revealStep * (self.textRenderer.getFontHeight() + self.textRenderer.getLineGap());
        // Typewriter effect: earlier rows are drawn in full, the current row through a growing clip.
        if (idle == 0 && !typewriterDone) {
            // Rows already revealed are drawn from firstRow, revealStep of them.
            if (revealStep > 0) {
                self.textRenderer.drawLines(Platform.graphics, new StringBuffer().append(self.textPrefix).append(self.resolveText()).toString(), self.lineMetrics, drawX, drawY, self.firstRow, revealStep, 20);
            }
            // The clip grows by typeStep each update; update moves on to the next row once the
            // width passes 104.
            Platform.setClip(drawX - 2, rowY, typeTimer, lineHeight);
            self.textRenderer.drawLines(Platform.graphics, new StringBuffer().append(self.textPrefix).append(self.resolveText()).toString(), self.lineMetrics, drawX, rowY, self.firstRow + revealStep, 1, 20);
            int barX;
            if ((barX = drawX + typeTimer - barWidth) > drawX) {
                Platform.setClip(barX, rowY, barWidth, lineHeight);
            }
            Platform.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // A finished reveal, or any unfocused box, shows three rows from firstRow with no
            // clip.
            self.textRenderer.drawLines(Platform.graphics, new StringBuffer().append(self.textPrefix).append(self.resolveText()).toString(), self.lineMetrics, drawX, drawY, self.firstRow, 3, 20);
        }
        // indicatorSprite shows only on an active box that waits for a key.
        if (this.holdTime <= 0 && this.hasFocus) {
            indicatorSprite.draw();
        }
        // The dim overlay is 176 by 64; a top box puts it at y 0 regardless of animPos, a bottom
        // box tracks the slide.
        if (!this.hasFocus) {
            Platform.setFillColor(-1610612736);
            if (this.yOffset == 0) {
                Platform.fillTranslucentRect(Platform.graphics, 0, 0, 176, 64);
                return;
            }
            Platform.fillTranslucentRect(Platform.graphics, 0, this.yOffset - this.animPos, 176, 64);
        }
    }

    /**
     * The child updates first, so hasFocus or a schedule it sets on this box takes effect in the
     * same call.
     */
    final void update() {
        if (!this.initialized) {
            return;
        }
        if (this.child != null) {
            this.child.update();
        }
        // An unfocused box with no reopen pending takes focus back when its child has also lost
        // focus. Otherwise, while it is still open, it does nothing; while sliding out it carries
        // on so it can finish closing.
        if (!this.hasFocus && !this.pendingNext) {
            if (this.child != null && !this.child.hasFocus) {
                this.hasFocus = true;
            } else if (this.opening) {
                return;
            }
        }
        // Bubble growth and shrinking are driven by render; update waits until they finish.
        if (this.speaker != null) {
            if (this.opening && this.animPos < 120 || !this.opening && this.animPos > 0) {
                return;
            }
            // holdTimer counts up and stops at holdTime.
            if (++this.holdTimer > this.holdTime) {
                this.holdTimer = this.holdTime;
            }
            // When the hold expires the bubble pages two rows, then moves to the next line, then
            // closes. Example: with lineBounds[0] 5 it shows rows 0, 2 and 4, then advances, since
            // 4+2 < 5 is false.
            if (this.holdTimer == this.holdTime) {
                this.lineBounds = this.textRenderer.layout(resolveText(), 102, 0);
                if (this.bubbleFirstRow + 2 < this.lineBounds[0]) {
                    this.bubbleFirstRow += 2;
                    this.holdTimer = 0;
                    return;
                }
                if (this.lineIndex < this.endIndex) {
                    this.lineIndex++;
                    this.bubbleFirstRow = 0;
                    this.holdTimer = 0;
                    this.lineBounds = this.textRenderer.layout(resolveText(), 102, 0);
                    return;
                }
                this.opening = false;
                return;
            }
        } else {
            // Box mode: the three shared sprites are animated by the frame time.
            boxSprite.update(Platform.frameTime);
            portraitSprite.update(Platform.frameTime);
            indicatorSprite.update(Platform.frameTime);
            // Slides in 12 per update: from -57 it reaches 27 after seven updates, which is
            // clamped to 25.
            if (this.opening && this.animPos < 25) {
                this.animPos += 12;
                if (this.animPos >= 25) {
                    this.animPos = 25;
                }
                return;
            }
            // Slides out 12 per update: from 25 it passes 13, 1, ..., -47, and -59 ends the slide
            // after seven updates.
            if (!this.opening) {
                if (this.animPos > -57) {
                    this.animPos -= 12;
                    return;
                }
                // The box reopens from 0 rather than -57, so the next slide-in is shorter.
                if (this.pendingNext) {
                    this.animPos = 0;
                    this.opening = true;
                    this.lineIndex = this.nextIndex;
                    this.firstRow = 0;
                    this.holdTimer = 0;
                    return;
                }
                // The head's child does not clear itself here; it stays initialized and is cleared
                // by the head when the head closes. Any other box clears itself and its child.
                if (!isHeadChild()) {
                    clear();
                    if (this.child != null) {
                        this.child.clear();
                    }
                    this.child = null;
                    if (this.holdTime == 0 && Game.modalFlag != null) {
                        Game.modalFlag.set = false;
                    }
                }
                return;
            }
            if (++this.holdTimer > this.holdTime) {
                this.holdTimer = this.holdTime;
            }
            // Each update adds typeStep (20), so a row's width passes 104 on the sixth update
            // (120). After the third row the reveal is marked done and reset, so the three rows
            // take 18 updates.
            if (!typewriterDone && (typeTimer += typeStep) > 104) {
                revealStep++;
                typeTimer = 0;
                if (revealStep > 2) {
                    typewriterDone = true;
                    resetTypewriter();
                }
            }
            // Timed boxes advance when the hold expires; manual boxes advance on the key check.
            if (this.holdTime > 0 && this.holdTimer == this.holdTime || this.holdTime <= 0 && Game.isKeyPressed(16416)) {
                if (this.holdTime <= 0) {
                    Game.releaseKey(32);
                }
                int width = 113;
                if (portraitSprite.getAnimationId() == -1) {
                    width = 152;
                }
                // Laid out at the same width as render, so the row count used for paging matches
                // what is drawn.
                this.lineMetrics = this.textRenderer.layout(new StringBuffer().append(this.textPrefix).append(resolveText()).toString(), width, 0);
                typewriterDone = false;
                resetTypewriter();
                // Pages three rows at a time while more rows remain.
                if (this.firstRow + 3 < this.lineMetrics[0]) {
                    this.firstRow += 3;
                    this.holdTimer = 0;
                    return;
                }
                // More lines remain: cursorIndex first catches up with lineIndex, then steps to
                // the line to show next.
                if (this.lineIndex < this.endIndex && this.cursorIndex < this.endIndex) {
                    if (this.cursorIndex < this.lineIndex) {
                        this.cursorIndex = this.lineIndex;
                    }
                    this.cursorIndex++;
                    // For the head's child: a next line that is again a bottom-box header stays in
                    // the child. Any other line passes focus back to the head.
                    if (isHeadChild()) {
                        if (Game.getText(this.cursorIndex).startsWith("#") && Game.getText(this.cursorIndex).charAt(1) != '0') {
                            this.lineIndex++;
                            this.firstRow = 0;
                            this.holdTimer = 0;
                            this.lineMetrics = this.textRenderer.layout(resolveText(), 104, 0);
                            return;
                        }
                        this.hasFocus = false;
                        Game.dialogue.hasFocus = true;
                        // If char 2 of the next line differs from char 2 of the head's current
                        // line, the head slides out and reopens on that line. Otherwise it
                        // switches line in place.
                        if (Game.getText(this.cursorIndex).charAt(2) != Game.getText(Game.dialogue.lineIndex).charAt(2)) {
                            Game.dialogue.scheduleAdvance(this.cursorIndex);
                            return;
                        }
                        Game.dialogue.lineIndex = this.cursorIndex;
                        return;
                    }
                    // For the head or a stand-alone box: a header line whose position is not '0'
                    // goes to the child, which is created on first use or refocused and moved to
                    // that line.
                    if (Game.getText(this.cursorIndex).startsWith("#")) {
                        if (Game.getText(this.cursorIndex).charAt(1) != '0') {
                            if (this.child == null) {
                                this.child = new Dialogue();
                                this.child.begin(null, this.textRenderer, this.cursorIndex, this.endIndex, this.holdTime);
                            } else {
                                this.child.hasFocus = true;
                                // Char 2 is compared with the previous line's; if they differ, the
                                // child slides out and reopens at the new line.
                                if (Game.getText(this.cursorIndex).charAt(2) != Game.getText(this.cursorIndex - 1).charAt(2)) {
                                    this.child.scheduleAdvance(this.cursorIndex);
                                    this.hasFocus = false;
                                    return;
                                }
                                this.child.lineIndex = this.cursorIndex;
                            }
                            this.hasFocus = false;
                            return;
                        }
                        // A top-box header line takes focus back from the child.
                        if (this.child != null) {
                            this.hasFocus = true;
                            this.child.hasFocus = false;
                        }
                        // A change of char 2 makes this box slide out and reopen on the new line.
                        if (Game.getText(this.cursorIndex).charAt(2) != Game.getText(this.cursorIndex - 1).charAt(2)) {
                            this.hasFocus = true;
                            this.scheduleAdvance(this.cursorIndex);
                            return;
                        }
                    }
                    this.lineIndex++;
                    this.firstRow = 0;
                    this.holdTimer = 0;
                    this.lineMetrics = this.textRenderer.layout(resolveText(), 104, 0);
                    return;
                }
                // At the last line the head's child finishes itself and the head, so both close.
                if (isHeadChild()) {
                    finish();
                    Game.dialogue.finish();
                    return;
                }
                // Other boxes finish themselves and their child.
                finish();
                if (this.child != null) {
                    this.child.finish();
                }
            }
        }
    }
}
