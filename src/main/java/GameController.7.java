import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController extends GraphicsUtil {
    public static int stage;

    public static int mode;
    private static boolean initPending;

    private static boolean cheatEnabled = false;
    private static int actionMode;
    private static int actionTimer;

    /**
     * Entry ids for the start menu, in order. The update branches below test these same ids after
     * masking off the flag bits.
     */
    public static final int[] enemyIds = {105, 100, 269, 101, 70, 60, 333};

    private static int[] menuLayout;

    private static int[] counters;

    // entries with the top bit set are disabled; the low 28 bits hold the item id
    private static int[] itemFlags;

    private static int cursor;
    private static int actionKind;



    public static boolean menuActive;
    private static boolean fadeActive;
    private static int lastKey;
    private static int confirmY;


    private static boolean chestOpened;


    static SpeechBubble currentScreen;

    static byte[][] frameData;



    public static boolean optionHidden;
    public static boolean gameOver;

    private static boolean soundToggled;

    public static boolean isReady;

    public static boolean linkOpened;
    private static boolean musicToggled;

    private static int lastAngle;

    static Button player;

    static int activeCommand;
    public static int[] bestScores;

    private static int[] cache;
    private static int feedbackTimer;

    private static String lastText;

    private static boolean ready;
    public static boolean soundEnabled;
    public static int flags;

    private static boolean drawing;

    public static TextRenderer[] sprites;


    private static int introTimer;
    private static int frameDelay;
    public static boolean needsRedraw2;
    private static int cachedKey;






    /**
     * Menu screen reached from the main phase. subPhase 0 builds the entries, 3 resets the layer,
     * 1 handles input and 2 paints.
     */
    private static void runMainPhase(int subPhase) {
        if (subPhase == 0) {
            setPending(-2, -2, false);
            GameCanvas.resetLayer(1);
            runCommands(frameData[3], 1);

            // Entry 90 is removed only while optionHidden is set and gameOver is clear.
            if (optionHidden && !gameOver)
                removeItem(90, false);

            // Flag bit 0 selects the reduced layout: entry 46 goes, 90 becomes 71, and 71 and 73
            // are dropped. This matches the item count of 5 set in subPhase 1.
            if ((flags & 1) != 0) {
                chestOpened = false;

                removeItem(46, false);
                replaceItem(90, 71);
                removeItem(71, true);
                removeItem(73, true);
            }


            introTimer = 1;
            frameDelay = 0;
            needsRedraw2 = true;
        }

        if (subPhase == 3)
            GameCanvas.resetLayer(1);

        if (subPhase == 1) {
            if ((flags & 1) != 0) {
                MenuLayout.itemCount = 5;
            } else {
                MenuLayout.itemCount = 7;
            }


            // itemFlags is indexed up to itemCount - 1, so it must hold at least 5 or 7 entries to
            // match the layout.
            for (int i = 0; i < MenuLayout.itemCount; i++) {
                if (i < 3) {

                    // The three toggle rows are stacked 47 pixels apart: y = 95, 142, 189.
                    if (isTouchHeld(93, 95 + i * 47, 41, 24)) {
                        cursor = i;
                    }

                    if (isTapped(93, 95 + i * 47, 41, 24)) {
                        cursor = i;


                        if (i == 0) {

                            stopPlayback();

                            musicToggled = !musicToggled;

                            // The track follows flag bit 0, the same split the back action uses
                            // for mode 7 or 5.
                            if ((flags & 1) != 0) {
                                playTrack(15);
                            } else {
                                playTrack(18);
                            }


                        } else if (i == 1) {
                            soundToggled = !soundToggled;


                            // Playback stops only when sound is switched on by this tap. The click
                            // sound plays either way.
                            if (soundToggled)
                                stopPlayback();
                            playMusic(33);


                        } else if (i == 2) {
                            playMusic(33);
                            isReady = !isReady;

                            if (isReady)
                                updateAudio(300);

                            // Only the third toggle saves settings here.
                            GameData.saveSettings(true);


                        }
                        // After a toggle, the fade, key handling and updateTransition are skipped
                        // for this frame.
                        return;
                    }
                } else {
                    if (i == 3 || i == 4) {

                        // Integer.MIN_VALUE and 0x80000000 are the same bit pattern. Both forms
                        // test that the entry's disabled bit is clear.
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(168, 16 + (i - 3) * 47, 135, 24))
                            cursor = i;
                        if ((itemFlags[i] & 0x80000000) != 0x80000000 && isTapped(168, 16 + (i - 3) * 47, 135, 24)) {
                            cursor = i;

                            activeCommand = 49184;


                        }

                    } else if (i == 5) {
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(242, 113, 62, 24))
                            cursor = i;
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTapped(242, 113, 62, 24)) {
                            cursor = i;

                            activeCommand = 49184;

                        }

                    } else if (i == 6) {

                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(224, 165, 81, 24))
                            cursor = i;
                        if ((itemFlags[i] & 0x80000000) != Integer.MIN_VALUE && isTapped(224, 165, 81, 24)) {
                            cursor = i;

                            activeCommand = 49184;

                        }


                    }
                }
            }


            if (fadeActive) {
                fadeActive = false;
                frameDelay = 0;
                introTimer = 1;

                // Answer 1 in dialog 93 wipes progress back to level 1, saves settings and
                // progress, then reopens option 94 with the cursor on the first entry.
                if (lastKey == 93 && confirmY == 1) {

                    gameOver = false;
                    isReady = false;
                    GameData.reset();

                    GameData.level = 1;
                    soundEnabled = true;
                    GameData.saveSettings(true);
                    GameData.saveProgress(true);
                    removeItem(90, false);
                    cursor = 0;
                    openOption(94, false);
                    menuActive = true;
                } else if ((lastKey == 46) && confirmY != 3) {
                    GameData.selection = confirmY;

                    GameData.saveState(true);
                    setMode(17);
                }


            } else {

                // limitedUpdate is true only for this one layer update.
                GameCanvas.limitedUpdate = true;
                GameCanvas.updateLayer(1);
                GameCanvas.limitedUpdate = false;

                if (isKeyPressed(49184) || isKeyPressed(4112) || isKeyPressed(8256)) {

                    // Entry 46 reacts to any of the three keys. The other entries react only to
                    // the first.
                    if ((itemFlags[cursor] & 0xFFFFFFF) == 46) {


                        playMusic(33);
                        actionKind = 2;

                        openSlots(menuLayout, 46, true);
                    }

                    if (isKeyPressed(49184)) {
                        if ((itemFlags[cursor] & 0xFFFFFFF) == 90) {


                            playMusic(33);
                            actionKind = 2;

                            openSubmenu(93, 3, true);
                        } else if ((itemFlags[cursor] & 0xFFFFFFF) == 73) {


                            playMusic(33);
                            actionKind = 4;
                            actionTimer = 12;
                        } else if ((itemFlags[cursor] & 0xFFFFFFF) == 71) {

                            playMusic(33);
                            actionKind = 4;
                            actionTimer = 11;
                        }
                    }

                    needsRedraw2 = true;
                } else if (isKeyPressed(65536) || isTapped(268, 217, 52, 23)) {

                    playMusic(33);
                    if ((flags & 1) != 0) {
                        setMode(7);
                    } else {
                        setMode(5);
                    }


                }
            }

            updateTransition(true);
        }

        if (subPhase == 2) {
            // The layer is painted only when neither the menu nor the chest view is up.
            if (!menuActive) {
                if (!chestOpened) {
                    GameCanvas.paintLayer(1);
                }

            }
        }
    }

    /**
     * Start menu. subPhase 0 builds the list and restores the cursor, 3 saves the cursor, 1
     * handles taps, keys and dialog answers, and 2 paints with a three-step outline flash.
     */
    private void runStartPhase(int subPhase) {

        if (subPhase == 0) {
            ready = false;

            resetState(false);

            setSequence(2, enemyIds, 9);
            GameCanvas.resetLayer(1);
            runCommands(frameData[2], 1);


            // The property is kept in lastText for every later check. "0" removes entry 105 and
            // shifts every later entry down one index. A missing property keeps 105 in the list
            // but leaves its tap area inactive, so the cursor starts at 1.
            if ((lastText = GraphicsUtil.midlet.getAppProperty("URL-SUPPORT")) != null && (lastText.compareTo("0") == 0)) {
                removeSpriteType(105);
            } else {
                cursor = 1;
            }

            // Entry 269 is dropped while nothing is unlocked, which also clears the feedback
            // branch for it in the paint step.
            if (GameData.unlocked == 0) {
                removeItem(269, false);
            }


            setPending(-1, -2, false);


            if (stage != 6) {

                // cachedKey records the track on channel 0, with track 16 stored as -1. This is
                // skipped on stage 6.
                if (Sprite.isPlaying(0)) {
                    if ((cachedKey = Sprite.getPlaying(0)) == 16) {
                        cachedKey = -1;
                    }
                }
            }

            if (Sprite.isPlaying(0)) {
                // Playback stops only while lastAngle is within 0..18.
                if (lastAngle >= 0 && lastAngle <= 18) {
                    stopPlayback();
                }
            }


            resetInput();


            introTimer = 1;
            frameDelay = 0;
            needsRedraw2 = true;
            // A saved cursor of 0 is never restored, so index 0 falls back to the default chosen
            // above.
            if (counters[2] != 0) {
                cursor = counters[2];
            }


        }


        if (subPhase == 3) {
            feedbackTimer = 0;
            drawing = false;

            GameCanvas.resetLayer(1);

            if (GameCanvas.currentScene != null) {
                runCommands(frameData[GameCanvas.currentScene.params[14]], 1);
            }

            // Leaving for mode 10 clears the saved cursor, so the next entry starts at the default
            // instead.
            if (mode == 10) {
                counters[2] = 0;
            } else {
                counters[2] = cursor;
            }
        }

        if (subPhase == 1) {

            // The area for entry 105 responds only when the property exists and is not "0".
            if ((lastText != null && lastText.compareTo("0") != 0) && isTouchHeld(16, 91, 133, 26))
                cursor = 0;
            if ((lastText != null && lastText.compareTo("0") != 0) && isTapped(16, 91, 133, 26)) {
                feedbackTimer = 3;
                playMusic(33);

                cursor = 0;

                // A tap sets the same command value the key check in the else branch looks for.
                // Taps and key presses then share one selection path.
                activeCommand = 49184;

            }
            if (isTouchHeld(16, 168, 78, 24)) {
                // Cursor indexes follow the list order left by subPhase 0: with entry 105 removed
                // each area maps one index lower. Example: this area is index 0 when the property
                // is "0", otherwise 1.
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 0;

                } else {
                    cursor = 1;
                }
            }
            if (isTapped(16, 168, 78, 24)) {
                feedbackTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }

                activeCommand = 49184;

            }
            // The area for entry 2 responds only while its disabled bit is clear.
            if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(169, 61, 133, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 1;
                } else {
                    cursor = 2;
                }
            }
            if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && isTapped(169, 61, 133, 24)) {
                feedbackTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 1;
                } else {
                    cursor = 2;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(169, 13, 80, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 2;
                } else {
                    cursor = 3;
                }
            }
            if (isTapped(169, 13, 80, 24)) {
                feedbackTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 2;
                } else {
                    cursor = 3;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(169, 119, 94, 23)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 3;
                } else {
                    cursor = 4;
                }
            }
            if (isTapped(169, 119, 94, 23)) {
                feedbackTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 3;
                } else {
                    cursor = 4;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(169, 153, 95, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 4;
                } else {
                    cursor = 5;
                }
            }
            if (isTapped(169, 153, 95, 24)) {
                feedbackTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 4;
                } else {
                    cursor = 5;
                }

                activeCommand = 49184;

            }
            if (isTouchHeld(237, 189, 66, 24)) {
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 5;
                } else {
                    cursor = 6;
                }
            }
            if (isTapped(237, 189, 66, 24)) {
                feedbackTimer = 3;
                playMusic(33);
                if (lastText != null && lastText.compareTo("0") == 0) {
                    cursor = 5;
                } else {
                    cursor = 6;
                }

                activeCommand = 49184;

            }


            if (fadeActive) {
                fadeActive = false;
                frameDelay = 0;
                introTimer = 1;


                // The dialog ids tested here match those passed to openSubmenu below (103, 102,
                // 39). confirmY is the row chosen in that dialog.
                if (lastKey == 103 && confirmY == 1) {

                    GameData.saveSettings(true);
                    actionMode = 2;
                    actionTimer = 5;
                    setMode(3);

                    return;
                }
                if (lastKey == 102 && confirmY == 1) {

                    resetAll();

                    return;
                }
                if (lastKey == 39 && confirmY == 1) {

                    GameData.saveState(true);
                    GameData.saveSettings(true);

                    try {
                        // Blocks the calling thread for one second after both saves, before
                        // runState is set to -1.
                        Thread.sleep(1000 * 1);
                    } catch (Exception ignored) {

                    }
                    GraphicsUtil.runState = -1;
                    return;

                }


            } else {


                GameCanvas.updateLayer(1);

                navigate();


                if (isKeyPressed(49184)) {


                    if ((itemFlags[cursor] & 0xFFFFFFF) == 100) {
                        actionKind = 4;
                        actionTimer = 10;

                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 101) {

                        actionKind = 2;

                        openSubmenu(102, 3, false);
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 70) {

                        actionKind = 4;
                        actionTimer = 6;


                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 71) {


                        actionKind = 4;
                        actionTimer = 11;


                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 60) {

                        actionKind = 2;

                        openSubmenu(103, 3, false);
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 105) {


                        // Pauses the game before handing the URL to the platform.
                        GraphicsUtil.pauseGame();
                        try {
                            String supportURL;
                            // linkOpened is set and settings saved even when the property is
                            // missing. An exception from the request skips both.
                            if ((supportURL = ((MIDlet) GloftTASM.instance).getAppProperty("URL-SUPPORT")) != null)
                                GraphicsUtil.midlet.platformRequest(supportURL);
                            linkOpened = true;
                            GameData.saveSettings(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 333) {

                        actionKind = 2;

                        openSubmenu(39, 3, false);
                    } else if ((itemFlags[cursor] & 0xFFFFFFF) == 269) {
                        // Entry 269 does not switch mode here. The paint step does it once the
                        // flash ends.
                        ready = true;
                    }
                }


                updateTransition(true);

            }

        }

        if (subPhase == 2) {
            // Paints only while mode is -1. Any other mode value skips drawing and leaves
            // needsRedraw2 unchanged.
            if (mode != -1) {
                return;
            }

            if (!menuActive) {
                // The layer is painted into the offscreen graphics clipped to 320x240. graphics is
                // then pointed back at the screen with a full-screen clip, so every draw below
                // goes to the screen.
                Graphics gfx = GraphicsUtil.offscreenGraphics;
                GraphicsUtil.graphics = gfx;
                GraphicsUtil.setClip(gfx, 0, 0, 320, 240, true);

                GameCanvas.paintLayer(1);

                GraphicsUtil.graphics = null;
                GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
                GraphicsUtil.setClip(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight, true);
            }

            // Cleared on every paint that gets past the mode check, whether or not the menu is
            // active.
            needsRedraw2 = false;
            GraphicsUtil.graphics.drawImage(GraphicsUtil.backgroundImage, 0, 0, 0);

            if (!menuActive) {

                // Frame 41 is drawn only when the property is "0".
                if (lastText != null && lastText.compareTo("0") == 0) {
                    sprites[55].drawFrame(GraphicsUtil.graphics, 41, 0, 16, 87, 0, 0, 0);
                }


                if ((lastText != null && lastText.compareTo("0") != 0) && isTouchHeld(16, 91, 133, 26)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);

                } else if ((lastText == null || lastText.compareTo("0") == 0) || (itemFlags[cursor] & 0xFFFFFFF) != 105 || feedbackTimer <= 0) {
                } else if (feedbackTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                } else if (feedbackTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                } else if (feedbackTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 91, 133, 26);
                }

                if (isTouchHeld(16, 168, 78, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 100 || feedbackTimer <= 0) {
                } else if (feedbackTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if (feedbackTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                } else if (feedbackTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 16, 168, 78, 24);
                }


                if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && isTouchHeld(169, 61, 133, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                } else if ((itemFlags[2] & 0x80000000) != Integer.MIN_VALUE && ((itemFlags[cursor] & 0xFFFFFFF) == 269 && feedbackTimer > 0)) {
                    if (feedbackTimer == 3) {
                        GraphicsUtil.graphics.setColor(0);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    } else if (feedbackTimer == 2) {
                        GraphicsUtil.graphics.setColor(0xFFFF0000);
                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    } else if (feedbackTimer == 1) {
                        GraphicsUtil.graphics.setColor(0);

                        GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 61, 133, 24);
                    }
                }
                if (isTouchHeld(169, 13, 80, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 101 || feedbackTimer <= 0) {
                } else if (feedbackTimer == 3) {

                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if (feedbackTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                } else if (feedbackTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 13, 80, 24);
                }

                if (isTouchHeld(169, 119, 94, 23)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 70 || feedbackTimer <= 0) {
                } else if (feedbackTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if (feedbackTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                } else if (feedbackTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 119, 94, 23);
                }


                if (isTouchHeld(169, 153, 95, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 60 || feedbackTimer <= 0) {
                } else if (feedbackTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if (feedbackTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                } else if (feedbackTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 169, 153, 95, 24);
                }


                if (isTouchHeld(237, 189, 66, 24)) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if ((itemFlags[cursor] & 0xFFFFFFF) != 333 || feedbackTimer <= 0) {

                } else if (feedbackTimer == 3) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if (feedbackTimer == 2) {
                    GraphicsUtil.graphics.setColor(0xFFFF0000);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                } else if (feedbackTimer == 1) {
                    GraphicsUtil.graphics.setColor(0);
                    GraphicsUtil.drawBox(GraphicsUtil.graphics, 237, 189, 66, 24);
                }

                // ready is checked before the decrement, so the mode change waits for the outline
                // flash to finish. Example: a tap sets 3, paints draw black, red, black (3, 2, 1),
                // and the fourth paint sees 0 and calls setMode(20).
                if (ready && feedbackTimer == 0) {
                    setMode(20);
                    ready = false;
                }
                // Counts the outline flash down one step per paint. The clamp below keeps it at 0
                // when idle.
                feedbackTimer--;

                if (feedbackTimer < 0) {
                    feedbackTimer = 0;
                }


                GameCanvas.softKeys.draw(GraphicsUtil.graphics, 0, null);
            }

        }
    }


}
