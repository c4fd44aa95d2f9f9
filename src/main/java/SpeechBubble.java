/*
 * Draws and advances one dialogue display, in one of two modes chosen by start(). With a scene
 * entity it is a small white bubble with a tail above that entity: it grows, shows two wrapped
 * lines per step on a frame timer, and shrinks away after the last page. Without one it is a text
 * box that slides in at the top or bottom, reveals four lines per page, and advances on a timer or
 * a tap. A root box (GameController.currentBubble) can own one secondary box in nextBubble for the
 * other side, and the two pass the turn back and forth through hasTurn. The box mode's sprites and
 * reveal progress are static, so both boxes share them.
 */
import javax.microedition.lcdui.Graphics;

final class SpeechBubble {
  
 
  private Entity scene = null;
 
  private TextRenderer textLayout = null;
 
  private SpeechBubble nextBubble = null;
 
  /**
   * Frames per page. In box mode 0 means the page waits for a tap; scene bubbles default to 30.
   */
  int delay = 0;
 
  private int frameCounter = 0;
 
  private int boxFirstLine = 0;
 
  private int bubbleFirstLine = 0;
 
  private boolean isOpen = false;
 
  /**
   * Scene bubbles use 0 to 120 as the bubble's drawn width. Boxes use -67 (hidden) to 37 (fully
   * in) as a vertical offset.
   */
  private int slide = 0;
 
  /**
   * Pages are indices into GraphicsUtil.getText, and lastPage is inclusive. pageIndex is the page
   * shown, while targetIndex is the furthest page this bubble has moved the dialogue to.
   */
  private int lastPage, targetIndex, pageIndex;
 
  private short[] boxLayout = null;
 
  private short[] bubbleLayout = null;
 
  /**
   * Set only at the end of start() and cleared by clear(). While it is false, draw() and update()
   * do nothing.
   */
  boolean ready = false;
 
  private int boxOffsetY;
 
  /**
   * False while this bubble has handed the dialogue to the other box. It then idles in update()
   * and is drawn dimmed with its face held on frame 0.
   */
  private boolean hasTurn = true;
 
  /**
   * Set by queueOpen: the box slides fully out and then reopens at nextIndex.
   */
  private boolean pendingOpen = false;
 
  private int nextIndex;
 
  private String speaker;
 
  /**
   * Added to the text for drawing and for the wraps made in draw(); the page-change wraps in
   * start() and update() mostly leave it out.
   */
  private String textPrefix = "\\5";
 
  /**
   * Every box-mode start() replaces these, so a secondary box also swaps the root's sprites.
   */
  private static Sprite nameTag = null;
 
  private static Sprite nextButton = null;
 
  private static Sprite faceSprite = null;
  
  private static int lineLimit = 80;
  
  /**
   * The reveal state is static, so a new box start or any page change restarts the reveal for both
   * boxes.
   */
  private static boolean revealDone = true;
  
  private static int revealWidth;
  private static int lineHeight;
  
  private static int revealedLines = 0;
  
  private static int revealSpeed = 20;
  
  private void resetReveal() {
    revealedLines = 0;
    // Includes the leading, so lineY in draw() steps by a full line pitch.
    lineHeight = textLayout.lineHeight() + textLayout.getLeading();
    revealWidth = 0;
  }
  
  /**
   * Resets all per-dialogue state and builds the first layout. Scene bubbles open at once with
   * slide 0 and grow in draw(); boxes start hidden at -67 and slide in during update().
   */
  final void start(Entity scene, TextRenderer textLayout, int startPage, int endPage, int delay) {
    clear();
    nextBubble = null;
    this.scene = scene;
    this.textLayout = textLayout;
    targetIndex = startPage;
    pageIndex = startPage;
    lastPage = endPage;
    this.delay = (delay <= 0) ? 0 : delay;
    frameCounter = 0;
    boxFirstLine = 0;
    bubbleFirstLine = 0;
    isOpen = true;
    slide = -67;
    hasTurn = true;
    if(scene != null) {
      bubbleLayout = this.textLayout.wrapText(parseText(), 80, false);
      if(this.delay == 0)
        this.delay = 30;
      slide = 0;
    } else {
      revealDone = false;
      resetReveal();
      boxOffsetY = 0;
      pendingOpen = false;
      nameTag = null;
      // The sprites must exist before parseText() at the end of this branch, because parseText()
      // sets the face animation.
      nameTag = new Sprite(GameController.spriteSets[6], 0, 0);
      nameTag.setAnimation(0, -1);
      // Pins the name tag's first and last frame to the same cell found in animation 0.
      int nameCell = nameTag.animation.findFrame(0, 0);
      nameTag.animation.setFirstFrame(nameCell);
      nameTag.animation.setLastFrame(nameCell);
      nameTag.animation.setStartOffset(0, 0);
      nameTag.animation.setEndOffset(0, 0);
      nextButton = null;
      nextButton = new Sprite(GameController.spriteSets[6], 0, 0);
      nextButton.setAnimation(4, -1);
      faceSprite = null;
      faceSprite = new Sprite(GameController.spriteSets[6], 0, 0);
      faceSprite.setAnimation(3, -1);
      boxLayout = this.textLayout.wrapText(parseText(), 225, false);
      hasTurn = true;
    }
    ready = true;
  }
  
  /**
   * Dropping the layouts and setting ready to false stops all drawing and updating until the next
   * start().
   */
  final void clear() {
    scene = null;
    textLayout = null;
    bubbleLayout = null;
    boxLayout = null;
    ready = false;
  }
  
  // Lines starting with "#": char 1 picks the side, char 2 the face, then an optional "speaker:" prefix.
  private String parseText() {
    // Besides returning the text, this sets boxOffsetY, speaker and the shared face animation on
    // every call. For example, "#12Guard: Halt" gives boxOffsetY 180, face animation 6, speaker
    // "Guard" and text "Halt". Without a colon the whole rest is the text, and a leading colon is
    // dropped with no speaker. Such lines need at least three characters. A face digit outside 0
    // to 6 keeps the previous animation.
    if(GraphicsUtil.getText(pageIndex).startsWith("#")) {
      if(GraphicsUtil.getText(pageIndex).charAt(1) == 48)
        boxOffsetY = 0;
      else
        boxOffsetY = 180;
      if(pageIndex == 8196)
        boxOffsetY = 180;
      
      
      switch(GraphicsUtil.getText(pageIndex).charAt(2)) {
        case '0':
          faceSprite.setAnimation(3, -1);
          break;
        case '1':
          faceSprite.setAnimation(5, -1);
          break;
        case '2':
          faceSprite.setAnimation(6, -1);
          break;
        case '3':
          faceSprite.setAnimation(7, -1);
          break;
        case '4':
          faceSprite.setAnimation(8, -1);
          break;
        case '5':
          faceSprite.setAnimation(9, -1);
          break;
        case '6':
          faceSprite.setAnimation(10, -1);
          break;
      } 
      String speechText = GraphicsUtil.getText(pageIndex).substring(3);
      int nameSep = speechText.indexOf(":");
      if(nameSep > 0) {
        speaker = speechText.substring(0, nameSep);
      } else {
        speaker = null;
      } 
      speechText = speechText.substring(nameSep + 1);
      return speechText.trim();
    } 
    return GraphicsUtil.getText(pageIndex).trim();
  }
  
  /**
   * Only marks the reopen. update() runs the slide-out and then, once slide is at or below -67,
   * jumps to newPage.
   */
  private void queueOpen(int newPage) {
    isOpen = false;
    pendingOpen = true;
    nextIndex = newPage;
  }
  
  private void close() {
    isOpen = false;
    pendingOpen = false;
  }
  
  /**
   * The secondary box is drawn first, so the root's box is drawn over it.
   */
  final void draw() {
    if (!ready) {
      return;
    }
    if (nextBubble != null) {
      nextBubble.draw();
    }
    if (scene != null) {
      int width = 120;
      int height = 50;
      
      int arcWidth = 20;
      int arcHeight = 15;
      // Centres the 120-wide bubble on the entity. Its top sits 62 pixels above the entity's top
      // bound: 50 for the box plus 12 for the tail.
      int x = scene.screenX - 60;
      scene.refresh(2);
      int y = scene.toScreenY(scene.bounds[1], true) - (50 + 12);
      // The bubble grows 20 per frame, anchored at its bottom centre. At slide 60 the rectangle is
      // 60 by 25, inset 30 from x, and its top is 25 below y.
      if (this.isOpen && this.slide < 120) {
        this.slide += 20;
        if (this.slide >= 120)
          this.slide = 120; 
        GraphicsUtil.graphics.setColor(-1);
        GraphicsUtil.fillRoundRect(GraphicsUtil.graphics, x + (120 - this.slide >> 1), y + 50 - this.slide * 50 / 120, this.slide, this.slide * 50 / 120, arcWidth, arcHeight);
        GraphicsUtil.graphics.setColor(0);
        GraphicsUtil.drawRoundRect(GraphicsUtil.graphics, x + (120 - this.slide >> 1), y + 50 - this.slide * 50 / 120, this.slide, this.slide * 50 / 120, arcWidth, arcHeight);
        return;
      } 
      // Shrinking mirrors growth. From 120 it goes through 100, 80 … 0, and the next draw at 0
      // clears the bubble.
      if (!this.isOpen) {
        if (this.slide > 0) {
          this.slide -= 20;
          if (this.slide < 0) {
            this.slide = 0;
            clear();
            return;
          }
          GraphicsUtil.graphics.setColor(-1);
          GraphicsUtil.fillRoundRect(GraphicsUtil.graphics, x + (120 - this.slide >> 1), y + 50 - this.slide * 50 / 120, this.slide, this.slide * 50 / 120, arcWidth, arcHeight);
          GraphicsUtil.graphics.setColor(0);
          GraphicsUtil.drawRoundRect(GraphicsUtil.graphics, x + (120 - this.slide >> 1), y + 50 - this.slide * 50 / 120, this.slide, this.slide * 50 / 120, arcWidth, arcHeight);
        } else {
          clear();
        } 
        return;
      } 
      GraphicsUtil.graphics.setColor(-1);
      GraphicsUtil.fillRoundRect(GraphicsUtil.graphics, x, y, width, height, arcWidth, arcHeight);
      GraphicsUtil.graphics.setColor(0);
      GraphicsUtil.drawRoundRect(GraphicsUtil.graphics, x, y, width, height, arcWidth, arcHeight);
      int tailX = x + 60;
      int tailY = y + 50;
      x = tailX + 12;
      y = tailY;
      // arcHeight and arcWidth are reused as the tail tip: x at scene.screenX, 12 pixels below the
      // box. The tail base runs 12 pixels right from the box centre.
      arcHeight = scene.screenX;
      arcWidth = tailY + 12;
      GraphicsUtil.graphics.setColor(-1);
      GraphicsUtil.fillTriangle(GraphicsUtil.graphics, tailX, tailY, x, y, arcHeight, arcWidth);
      GraphicsUtil.graphics.setColor(0);
      GraphicsUtil.drawLine(GraphicsUtil.graphics, tailX, tailY, arcHeight, arcWidth);
      GraphicsUtil.drawLine(GraphicsUtil.graphics, x, y, arcHeight, arcWidth);
      bubbleLayout = textLayout.wrapText(textPrefix + parseText(), 80, false);
      // Draws two lines starting at bubbleFirstLine, centred on the tail's x. update() steps
      // bubbleFirstLine by two.
      textLayout.drawWrapped(GraphicsUtil.graphics, textPrefix + parseText(), bubbleLayout, tailX, tailY - 25, bubbleFirstLine, 2, 3, 

          -1, false);
    } else {
      // Without a face animation the text gets 205 pixels from x 35; otherwise it gets 245 from x
      // 15.
      int textWidth = (faceSprite.animationId == -1) ? 205 : 245;
      
      // Re-wrapping here also runs parseText(), which sets the shared face animation to this box's
      // page before the face is drawn.
      boxLayout = textLayout.wrapText(textPrefix + parseText(), textWidth, false);
      if (boxOffsetY == 0) {
        // A tap anywhere on the top box raises Player.FIRE, which update() reads to advance the
        // page.
        if (GameController.isTapped(-53, this.slide + boxOffsetY - 35, 325, 76)) {
          GameController.addInputFlag(Player.FIRE);
        }
        nameTag.x = 159;
        nameTag.y = this.slide + boxOffsetY;
        faceSprite.x = 30;
        faceSprite.y = this.slide - 41 + boxOffsetY;
        nextButton.x = 258;
        nextButton.y = 67 + boxOffsetY;
      } else {
        // The bottom box moves opposite to slide. The name tag sits at y 180 when slide is 37 and
        // drops toward 284 as slide falls to -67.
        if (GameController.isTapped(-53, 37 - this.slide + boxOffsetY - 35 - 15, 325, 76)) {
          GameController.addInputFlag(Player.FIRE);
        }
        nameTag.x = 159;
        nameTag.y = 37 - this.slide + boxOffsetY;
        faceSprite.x = 30;
        faceSprite.y = 37 - this.slide - 41 + boxOffsetY;
        nextButton.x = 258;
        nextButton.y = 67 - this.slide + boxOffsetY;
      } 
      if (GameController.isTapped(268, 217, 52, 52))
        GameController.addInputFlag(65536); 
      nameTag.draw();
      if (!hasTurn)
        faceSprite.setFrame(0); 
      faceSprite.draw();
      if (speaker != null) {
        textLayout.setStyle(5);
        textLayout.drawString(GraphicsUtil.graphics, speaker, 35, faceSprite.y + 1 + 5, 20);
      } 
      // Text appears only once the box is fully in at slide 37, so the y values below assume slide
      // 37.
      if (this.slide < 37) {
        return;
      }
      int x = (faceSprite.animationId == -1) ? 35 : 15;
      
      textLayout.setStyle(5);
      // With slide 37 this gives y 16 for the top box (16 + 37 - 37) and 159 for the bottom box
      // (16 - 37 + 180).
      int y = 16 + ((boxOffsetY == 0) ? 37 : 0) + (0) - this.slide + boxOffsetY;
      
      boolean pageTurning = !hasTurn;
      
      int clipX = GraphicsUtil.graphics.getClipX();
      int clipY = GraphicsUtil.graphics.getClipY();
      int clipH = GraphicsUtil.graphics.getClipHeight();
      int clipW = GraphicsUtil.graphics.getClipWidth();
      int lineY = y + revealedLines * (textLayout.lineHeight() + textLayout.getLeading());
      // While revealing, the lines already finished are drawn in full. The current line is clipped
      // to the first revealWidth pixels, and the original clip is restored afterward.
      if(pageTurning || revealDone) {
        textLayout.drawWrapped(GraphicsUtil.graphics, textPrefix + parseText(), boxLayout, x, y, boxFirstLine, 4, 20, -1, false);
      } else {
        if(revealedLines > 0) 
          textLayout.drawWrapped(GraphicsUtil.graphics, textPrefix + parseText(), boxLayout, x, y, boxFirstLine, revealedLines, 20, -1, false);
        GraphicsUtil.setClip(GraphicsUtil.graphics, x - 2, lineY, revealWidth, lineHeight, true);
        textLayout.drawWrapped(GraphicsUtil.graphics, textPrefix + parseText(), boxLayout, x, lineY, boxFirstLine + revealedLines, 1, 20, -1, false);
        if(x + revealWidth - lineLimit > x) 
          GraphicsUtil.setClip(GraphicsUtil.graphics, x + revealWidth - lineLimit, lineY, lineLimit, lineHeight, true);
        GraphicsUtil.setClip(GraphicsUtil.graphics, clipX, clipY, clipW, clipH, true);
      }
      // The advance button appears only when advancing needs a press and this box has the turn.
      if(delay <= 0 && hasTurn)
        nextButton.draw(); 
      // A box that has handed the turn over is dimmed.
      if (!hasTurn) {
        GraphicsUtil.setAlphaColor(-1610612736);
        if (boxOffsetY == 0) {
          GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, -53, 0, 325, 76);
        } else {
          GraphicsUtil.fillTranslucent(GraphicsUtil.graphics, -53, boxOffsetY - this.slide, 325, 76);
        } 
      } 
    } 
  }
  
  /**
   * The secondary box is updated first, so its turn change is seen by the root's check just below
   * in the same update.
   */
  final void update() {
    if (!ready) {
      return;
    }
    if (nextBubble != null) {
      nextBubble.update();
    }
    // A bubble that handed the turn over idles while open. It takes the turn back once its
    // secondary bubble has handed its turn back.
    if (!hasTurn && !pendingOpen) {
      if (nextBubble != null && !nextBubble.hasTurn) {
        this.hasTurn = true;
      } else if (isOpen) {
        return;
      } 
    }
    if (scene != null) {
      // A scene bubble's page timer runs only while it is neither growing nor shrinking.
      if ((isOpen && slide < 120) || (!isOpen && slide > 0))
        return; 
      this.frameCounter++;
      if (this.frameCounter > delay) {
        this.frameCounter = delay;
      }
      if (this.frameCounter == delay) {
        this.bubbleLayout = this.textLayout.wrapText(parseText(), 80, false);
        // Scene bubbles show two lines at a time, so bubbleFirstLine steps by 2. After the last
        // page the bubble closes.
        if (this.bubbleFirstLine + 2 < this.bubbleLayout[0]) {
          this.bubbleFirstLine += 2;
          this.frameCounter = 0;
          return;
        } 
        if (this.pageIndex < this.lastPage) {
          this.pageIndex++;
          this.bubbleFirstLine = 0;
          this.frameCounter = 0;
          this.bubbleLayout = this.textLayout.wrapText(parseText(), 80, false);
          return;
        } 
        this.isOpen = false;
      } 
    } else {
      nameTag.update(GraphicsUtil.frameTime);
      faceSprite.update(GraphicsUtil.frameTime);
      nextButton.update(GraphicsUtil.frameTime);
      // The box slides in 12 per update and is clamped at 37. From -67 that takes nine updates,
      // and from a reopen at 0 it takes four.
      if (isOpen && slide < 37) {
        slide += 12;
        if (slide >= 37) {
          slide = 37;
        }
        return;
      } 
      if (!isOpen) {
        // The slide-out is not clamped. From 37 it ends at -71 after nine updates, and the update
        // after that reopens or clears.
        if (slide > -67) {
          slide -= 12;
          return;
        } 
        if (pendingOpen) {
          slide = 0;
          isOpen = true;
          pageIndex = nextIndex;
          boxFirstLine = 0;
          frameCounter = 0;
          return;
        } 
        // The root's secondary bubble stays set up here. Any other bubble clears itself and its
        // secondary.
        if(this != GameController.currentBubble.nextBubble) {
          clear();
          if(nextBubble != null) 
            nextBubble.clear();
          nextBubble = null;
        }
        return;
      } 
      frameCounter++;
      if(frameCounter > delay)
        frameCounter = delay;
      // The reveal widens by 20 pixels per update. A line completes when the width passes 225,
      // which takes 12 updates, so four lines take 48 updates.
      if(!revealDone) {
        revealWidth += revealSpeed;
        if(revealWidth > 225) {
          revealedLines++;
          revealWidth = 0;
          if(revealedLines > 3) {
              revealDone = true;
              resetReveal();
          }
        }
      }
      // The page advances on the timer when delay > 0, and otherwise on a press of the advance key
      // (a tap on the box). frameCounter is capped at delay, so it stays 0 when delay is 0.
      if((delay > 0 && frameCounter == delay) || (delay <= 0 && GameController.wasTapped(Player.FIRE))) {
        if(delay <= 0)
          GameController.clearInputFlags(32);
        int textWidth = (faceSprite.animationId == -1) ? 205 : 245;
        boxLayout = textLayout.wrapText(textPrefix + parseText(), textWidth, false);
        revealDone = false;
        resetReveal();
        // boxFirstLine steps four lines at a time, matching the four lines drawn per page, and
        // boxLayout[0] bounds it.
        if(boxFirstLine + 4 < boxLayout[0]) {
          boxFirstLine += 4;
          frameCounter = 0;
        } else if(pageIndex < lastPage && targetIndex < lastPage) {
          // When the other box has moved this box's pageIndex forward, targetIndex catches up
          // before the next page is taken.
          if(targetIndex < pageIndex)
            targetIndex = pageIndex;
          targetIndex++;
          // Secondary-box branch. The box keeps the turn while the next page is also a non-'0'
          // side line; otherwise it returns the turn to the root.
          if(this == GameController.currentBubble.nextBubble) {
            if(GraphicsUtil.getText(targetIndex).startsWith("#") && GraphicsUtil.getText(targetIndex).charAt(1) != 48) {
              pageIndex++;
              boxFirstLine = 0;
              frameCounter = 0;
              boxLayout = textLayout.wrapText(parseText(), 225, false);
              return;
            } 
            hasTurn = false;
            GameController.currentBubble.hasTurn = true;
            // The face char is compared with that of the root's current page.
            if (GraphicsUtil.getText(targetIndex).charAt(2) != GraphicsUtil.getText(GameController.currentBubble.pageIndex).charAt(2)) {
              GameController.currentBubble.queueOpen(targetIndex);
              return;
            } 
            GameController.currentBubble.pageIndex = targetIndex;
            return;
          } 
          // Root branch. A '#' line whose side char is not '0' goes to the secondary box. It is
          // created on first use; after that it reopens when the face changes from the previous
          // page, or swaps the page in place.
          if (GraphicsUtil.getText(targetIndex).startsWith("#")) {
            if (GraphicsUtil.getText(targetIndex).charAt(1) != '0') {
              if (this.nextBubble == null) {
                this.nextBubble = new SpeechBubble();
                this.nextBubble.start(null, this.textLayout, this.targetIndex, this.lastPage, this.delay);
              } else {
                this.nextBubble.hasTurn = true;
                if (GraphicsUtil.getText(targetIndex).charAt(2) != GraphicsUtil.getText(targetIndex - 1).charAt(2)) {
                  this.nextBubble.queueOpen(this.targetIndex);
                } else {
                  this.nextBubble.pageIndex = this.targetIndex;
                } 
              } 
              this.hasTurn = false;
              return;
            } 
            // A top-side line takes the turn back from an existing secondary box. The root
            // re-opens itself if the face char differs from the previous page.
            if (this.nextBubble != null) {
              this.hasTurn = true;
              this.nextBubble.hasTurn = false;
            } 
            if (GraphicsUtil.getText(targetIndex).charAt(2) != GraphicsUtil.getText(targetIndex - 1).charAt(2)) {
              this.hasTurn = true;
              queueOpen(this.targetIndex);
              return;
            } 
          } 
          pageIndex++;
          boxFirstLine = 0;
          frameCounter = 0;
          boxLayout = textLayout.wrapText(parseText(), 225, false);
        } else {
          // At the end of the dialogue, whichever box reaches it closes both. Each box then slides
          // out on its own updates.
          if(this == GameController.currentBubble.nextBubble) {
            close();
            GameController.currentBubble.close();
          } else {
            close();
            if(nextBubble != null)
              nextBubble.close();
          }
        }
      }
    }
  }
}
