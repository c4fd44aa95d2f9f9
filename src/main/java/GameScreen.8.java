/**
 * Runs several menu and result screens as static handlers that each take an event code: 0 sets the
 * screen up, 1 reads input, 2 draws and 3 tears down. The handlers share static list state
 * (cursor, scrollOffset, itemCount, menuEntries) and dialog results (dialogAnswered, dialogId,
 * dialogChoice). To change screens they set fadeAction, loadPhase and targetState and then call
 * setState. The results screen derives a score and a star rank from SaveState counters, stores the
 * best rank per stage and may advance stage. The tier helpers compare a resource count against
 * cumulative sums of UPGRADE_COSTS.
 */
public final class GameScreen extends BaseGame { 
	private static int previousState;
	public static int currentState;
	public static int pendingState;
	private static int loadPhase;
	private static int targetState;
	/**
	 * Chapter menu item ids indexed by stage 0..9. updateLevelSelect disables the entries from
	 * unlockedLevels upward.
	 */
	public static final int[] chapterIds = { 238, 239, 240, 241, 242, 243, 244, 245, 246, 247 };
	/**
	 * Fail menu entries. 229 restores the captured SaveState, 101 resets the game after
	 * confirmation, and 60 sets loadPhase 2 and targetState 5 after confirmation.
	 */
	private static int[] failMenuIds = { 229, 101, 60 };
	public static final int[] optionsMenuIds = { 30, 291, 91, 46, 90, 73, 71 };
	private static int[] difficultyIds, cursorIndexMap;
	public static int[] activeItems;
	private static int[] menuEntries;
	public static int cursor;
	private static int scrollOffset, itemCount;
	private static int windowSize;
	private static int fadeAction;
	public static boolean dialogShown;
	private static boolean dialogAnswered;
	private static int dialogId, dialogChoice;
	private static boolean dialogCancelable;
	static byte[][] screenRecords;
	public static boolean hardUnlocked;
	static int savedStage;
	static int stage;
	private static int unlockedLevels;
	static SoundPlayer audioPlayer;
	static boolean pendingFlag;
	public static boolean displayFlag;
	public static int[] PRESET_VALUES;
	static int menuLevel;
	public static int[] tierValues;
	public static int[] tierLimits;
	/**
	 * Index 12 keeps every chapter enabled in level select, and index 11 makes isUnlockedTier
	 * return true for every tier.
	 */
	public static boolean[] mCheatEnabled; 
	private static int sceneStep;
	/**
	 * sceneState is used only by the results screen: 0..3 hold the scaled rect x, y, w, h; 4 is a
	 * frame countdown; 5 is the latched key; 7 and 8 are counters; 9 is the stage; 10 is the
	 * score.
	 */
	private static int[] sceneState, snapshotPixels, scaledPixels, statLabelIds;
	private static short levelParMinutes[], rankTable[][];
	private static int statScroll, statRowNumber, statRowsVisible, statRowGap;
	private static int slideOffsets[];
	private static int labelClipWidth;
	private static int labelClipHeight; 
	private static int labelSlideMax;
	public static boolean achievementsOn;
	/**
	 * Per-resource cost of each of three tiers. The helpers below sum prefixes, so the cumulative
	 * thresholds are 200, 500 and 1000.
	 */
	static final short[][] UPGRADE_COSTS = {{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
	public static int langIndex;
	public static int flagBits;
	private static boolean dirty;
	public static Layer[] sprites;
	private static int fadeDirection;
	private static int fadeLevel;
	public static boolean needsRedraw;
	
	private static void updateFailMenu(int event) {
		int itemId;
		
		if (event == 0) {
			setListItems(2, failMenuIds, 9);
			Effect.clearLayer(1);
			runScript(screenRecords[7], 1);
			
			// Entry 229 is passed to disableItem when SaveState reports no capture.
			if(!SaveState.isCaptured()) {
				disableItem(229, false);
			}
			setMessages(-1, -2, false);
			fadeDirection = 1;
			fadeLevel = 0;
			
			// move to the first entry that is not disabled (high bit set)
			cursor = -1;
			// Advances past entries whose high bit is set, raising scrollOffset once the cursor
			// leaves the window and wrapping to 0 at itemCount.
			do {
				cursor += 1;
				if (cursor > (scrollOffset + windowSize - 1)) {
					scrollOffset += 1;
				}
				if (cursor == itemCount) {
					cursor = 0;
					scrollOffset = 0;
				}			
			} while ((menuEntries[(cursor)] & 0x80000000) == 0x80000000);
			
			playTrack(17, false);
	
			needsRedraw = true;
		}
		
		if (event == 3) {
			dirty = false;
			Effect.clearLayer(1);
		}

		if (event == 1){		
		
			// Only confirmation dialog 41 with choice 1 acts on the entry under the cursor. Any
			// other answer just restarts the fade.
			if (dialogAnswered) {
				dialogAnswered = false;
				fadeLevel = 0;
				fadeDirection = 1;
				if (dialogId == 41 && dialogChoice == 1) {
					itemId = ((menuEntries[(cursor)] & 0xfffffff));
					if (itemId == 101) {
						
						resetGame2();
						return;
					} else { 
					
						if (((menuEntries[(cursor)] & 0xfffffff)) == 60) {
							loadPhase = 2;
							targetState = 5;
							setState(3);
						}
					}
					return;
				}
			} else {
				Effect.updateLayer(1);
				moveCursor();
				// Entry 229 restores the saved state at once, while the other entries first open
				// confirmation dialog 41.
				if (isJustPressed(49184)) {
					playSfx(33);
					if (((menuEntries[(cursor)] & 0xfffffff)) == 229) {
						fadeAction = 4;
						setState(10);
						SaveState.restoreState();       
					} else {
						openSubMenu(41, 0, false);
						fadeAction = 2;
					}
				}
				updateFade(true);
			}
		}
		
		if (event == 2) {

			// Draw screen
			if (pendingState != -1) {
				return;
			}

			// The layer is redrawn into bufferImage only when needed, and graphics is then pointed
			// back at the screen for the per-frame blit.
			if (needsRedraw || fullRedraw) {
				graphics = bufferGraphics;
				setClip(0, 0, screenWidth, screenHeight);

				Effect.drawLayer(1);

				graphics = null;
				graphics = screenGraphics;
				setClip(0, 0, screenWidth, screenHeight);
				needsRedraw = false;
			}
			
			graphics.drawImage(bufferImage, 0, 0, 0);
			
				if (!dialogShown && Effect.focused != null && Effect.focused.state == 1) {		
					short ind = 2;
					// Bit 256 of the clock flips every 256 ms, so the focused entry alternates
					// between frame 2 and its highlight frame (params[5] when params[11] is 63,
					// otherwise 5).
					if ((System.currentTimeMillis() & 256L) == 0L) {
						if (Effect.focused.params[11] == 63) {
							ind = Effect.focused.params[5];
						} else {
							ind = 5;
						}	
					}
					Effect.focused.draw(graphics, ind, null);
				}
		}
	}
	
	/**
	 * Event 0 snapshots the screen, computes and banks the score, may advance stage and saves.
	 * Events 1 and 2 then run a stepped animation driven by keys that event 1 latches into
	 * sceneState[5].
	 */
	private static void updateResults(int event) {
		int i, statRow, labelId;
		
		if (event == 0) { 
			setMessages(-2, -1, false);
			
			statScroll = (statRowNumber = 0);
			statRowsVisible = 3;
			statRowGap = 7;
			
			releaseStageLayers();
			
			fadeDirection = 1;
			fadeLevel = 0;
			sceneStep = 0;
		
			sceneState = new int[11];
			// Step 0 of the draw state machine counts this down from 8 to 0, one frame each.
			sceneState[4] = 8;
			sceneState[5] = 0;
			sceneState[0] = 0;
			sceneState[1] = 0;
			sceneState[9] = stage;
			sceneState[10] = computeScore();
			// A score of 12500 adds 12 to counterB. Stat row 263 later shows counterC plus this
			// same amount.
			int incScore = (sceneState[10]/1000);
			SaveState.counterB += incScore;
			scrollPos = 0;
			
			stopSound(0);
			
			playTrack(15, false);
		
			// A full 176x220 copy of the buffer, which step 0 rescales each frame.
			snapshotPixels = new int[176 * 220];
			bufferImage.getRGB(snapshotPixels, 0, 176, 0, 0, 176, 220);
			
			if(sprites[55] == null) {
				loadPack("/4");
				sprites[55] = loadSpriteSimple(55, 1, false, false);
				closePack();
			}
			sprites[55].drawFrame(bufferGraphics, 1, 0, 88, 110, 0);
			sprites[1].drawString(bufferGraphics, getText(320), 86, 65, 6);
			needsRedraw = true;	
			// last stage cleared
			if((flagBits & 8) == 0) {
				// Bit 8 is set by updateLevelSelect, so replaying a chosen stage does not advance.
				// Otherwise stage moves on and is capped at 9 with bit 16 set.
				stage++;
		       	if(stage >= 10) {
		        	stage = 9;
		        	flagBits |= 16;
		        	// Bit 32 is granted at most once, guarded by hardUnlocked, and only when
		        	// lastValue is 1.
		        	if(!hardUnlocked) {
		        		if(SaveState.lastValue == 1) {
		        			flagBits |= 32;
		        			hardUnlocked = true;
		        		} 
		        	}
		        	
		        	if(SaveState.counterL == 0) {
		            	SaveState.counterL = 8; 
		            }
		        }	
			}
			
			// computeStars returns 2 for the best rank and up to 5 for the worst. A stored 0 means
			// the slot is empty, so an empty or worse stored rank is replaced: stored 4 with a new
			// 3 writes 3.
			int score = computeStars();
			int storedStars = SaveState.readSlot(sceneState[9]);
			
			if (storedStars == 0 || storedStars > score) {
				
				SaveState.writeSlot(sceneState[9], score);
			}
			
			SaveState.savePlayerState(true);
			SaveState.saveOptions(true);
			
		}
		if (event == 3) {
			
			SaveState.savePlayerState(true);
			dirty = false;
			
			sceneState = null;
			snapshotPixels = null;
			scaledPixels = null;
		}
		if (event == 1) {
			// Keys are latched rather than acted on here. The draw steps consume them, and 32768
			// is accepted only once step 7 is reached.
			if (isJustPressed(16416)) {
				sceneState[5] = 16416;
			} else if (isJustPressed(32768) && sceneStep == 7) {
				sceneState[5] = 32768;
			} else if (isJustPressed(65536)) {
				sceneState[5] = 65536;
			} else if (isJustPressed(4) || isJustPressed(1028)) {
				if (statScroll > 0) {
					statScroll -= 1;
				}
			} else if (isJustPressed(256) || isJustPressed(2304)) {
				// With statRowsVisible 3, statScroll stays within 0..3.
				if (statScroll < (6 - statRowsVisible)) {
					statScroll += 1;
				}
			}
		}

		if (event == 2) {

			graphics.drawImage(bufferImage, 0, 0, 0);
			int x, y, w, h;

			switch (sceneStep) {
			case 0:
				// The snapshot shrinks toward a 71x79 rect at (11,57). With a countdown of 4:
				// w=52, h=70, x=5, y=28, which draws 123x149 at (6,29).
				sceneState[4] -= 1;
				w = ((105 * sceneState[4]) / 8);			
				h = ((141 * sceneState[4]) / 8);
				x = ((11 * sceneState[4]) / 8);			
				y = ((57 * sceneState[4]) / 8);
				
				if (sceneState[4] == 0) {
					sceneState[0] = 11;
					sceneState[1] = 57;
					sceneState[2] = (71 + w);
					sceneState[3] = (79 + h);
					sceneState[7] = 0;
					sceneStep += 1;
				} else {
					sceneState[0] = (11 - x);
					sceneState[1] = (57 - y);
					sceneState[2] = (71 + w);
					sceneState[3] = (79 + h);
				}
				i = (sceneState[2] * sceneState[3]);
				scaledPixels = null;
				scaledPixels = new int[i];
			
				scaleBuffer(snapshotPixels, scaledPixels, 176, 220, sceneState[2], sceneState[3]);
			
				drawRgb(graphics, scaledPixels, 0, sceneState[2], sceneState[0], sceneState[1], sceneState[2], sceneState[3], true);
				// The last frame is also stamped into bufferGraphics, because later steps begin
				// each frame by blitting bufferImage.
				if (sceneState[4] == 0) {
					drawRgb(bufferGraphics, scaledPixels, 0, sceneState[2], sceneState[0], sceneState[1], sceneState[2], sceneState[3], true);
				}
				break;
			case 1:
				// One icon per frame is drawn into the buffer at x 99, 123, 147 and so on,
				// counterE icons in total. With counterE 0 the step advances without drawing.
				x = (99 + (sceneState[7] * 24));
				if (sceneState[7] < SaveState.counterE) {
					sprites[55].drawFrame(bufferGraphics, 10, 0, x, 100, 0);
				}
				sceneState[7] += 1;
				if (sceneState[7] >= SaveState.counterE) {
					sceneState[4] = 6;
					sceneStep += 1;
				}
				break;
			case 2:
				// A skip or back key latched during the earlier steps plays a sound via step 3.
				// Both paths reach step 4 with a countdown of 6.
				if (sceneState[5] == 16416 || sceneState[5] == 65536) {
					sceneStep += 1;
					playSfx(33);
				} else {
					sceneState[4] = 6;
					sceneStep = 4;
				}
				break;
			case 3:
				sceneState[4] = 6;
				sceneStep += 1;
				break;
			case 4:
				int off = sceneState[4];
				// The rank frame zooms in: off 6 gives w=2200 at (-64,-85), and off 0 gives w=100
				// at (26,185). At 0 it is stamped into the buffer and the machine jumps to step 7.
				w = (100 + (off * 350));
				x = (26 - (off * 15));
				y = (185 - (off * 45));

				int stars = computeStars(); 
				sprites[55].drawFrameScaled(graphics, stars, 0, x, y, 0, w);

				if (sceneState[4] == 0) {
					playSfx(37);
					sceneState[6] = 0;
					sceneState[7] = 0;
					// Latch 16416 is cleared so it does not carry into step 7, while 32768 or
					// 65536 is kept.
					sceneState[5] = (sceneState[5] == 16416 ? 0 : sceneState[5]);
					sceneStep = 7;
					
					sprites[55].drawFrameScaled(bufferGraphics, stars, 0, x, y, 0, w);
				} else {
					sceneState[4] -= 1;
				}

				break;
			case 7:

				if ((flagBits & 8) == 0) {
					setMessages(-2, -2, false);
				}
				
				// The next key works only when the stage was not picked from level select. It goes
				// to state 20 when counterL is set, otherwise it loads target 10. Back loads
				// target 5.
				if(sceneState[5] == 32768 && (flagBits & 8) == 0) {
					playSfx(33);
					if(SaveState.counterL != 0) {
						setState(20);	
					} else {
						targetState = 10;
						loadPhase = 1;
						setState(3);	
					}
				} else if (sceneState[5] == 65536) {
					playSfx(33);
					loadPhase = 2;
					targetState = 5;
					setState(3);
				} 
				graphics.drawImage(bufferImage, 0, 0, 0);
				// The up arrow shows once scrolled. The down arrow shows until statScroll reaches
				// 3, which equals statRowsVisible and is the bottom of the six rows.
				if (statScroll > 0) {
					sprites[55].drawFrame(graphics, 38,		0, 98, 133, 0);
				}
				if (statScroll != statRowsVisible) {
					sprites[55].drawFrame(graphics, 39, 		0, 98, 207, 0);
				}
				// statRowNumber counts 1..3 across the visible rows and sets each row's y, no
				// matter which stat row is shown.
				for (i = statScroll; i < statScroll + statRowsVisible; i++) {
					sceneState[8] = i;
					statRow = 0;
					
					statRow = sceneState[8];
					if (statRow < (statScroll + statRowsVisible)) {
						statRowNumber += 1;
					} else {
						statRowNumber = 0;
					}
					if ((statScroll <= statRow && statRow < (statScroll + statRowsVisible)) == false) {
						if (statRow != (statScroll + statRowsVisible)) {
						}
						continue;
					}

					new StringBuffer("---i_CompletePointi_CompletePointi_CompletePoint--:").append(statRowNumber);

					// The low 28 bits hold the text id, and bit 0x20000000 switches the label
					// color to 4.
					labelId = ((statLabelIds[(statRow)] & 0xfffffff));

					String valueText = null; 
					switch (labelId) {
					case 263:
						valueText = formatNumber((SaveState.counterC + (sceneState[10]/1000)), langIndex);
						break;
					case 265:
						valueText = formatNumber(computeScore(), langIndex);
						break;
					case 261:
						valueText = formatNumber(SaveState.counterF, langIndex);
						break;
					case 295:
						valueText = formatNumber(SaveState.counterD, langIndex);
						break;
					case 262:
						valueText = formatNumber(SaveState.restoreCount, langIndex);
						break;
					case 264:
						valueText = formatTime();
						break;
					}
					sceneState[7] = 0;
					sceneState[8] += 1;								

					// statRowNumber is incremented before this, so the three visible rows sit at y
					// = 152, 169, 186 (135 + n*17).
					int offY = (135 + (statRowNumber * (10 + statRowGap)));
	
					if(((statLabelIds[(statRow)] & 0x20000000)) != 0) {
						sprites[1].setColor(4);
					} else {
						sprites[1].setColor(1);
					}
					
					// Row 1's label scrolls inside a clip of labelClipWidth by labelClipHeight.
					// Its value is drawn 135 px to the right of the label and scrolls with it.
					if (statRow == 1) {		
						int offX = 55;

						// row 1 scrolls its label inside a clipped area
						setClip(55, offY, labelClipWidth, labelClipHeight);
						offX -= slideOffsets[statRow];

						sprites[1].drawString(graphics, getText(labelId), offX, offY, 20);
						sprites[1].drawString(graphics, valueText, offX + 110 + 25, offY, 20);
						// The label moves 2 px per frame until labelSlideMax, then jumps back to 0.
						if (slideOffsets[statRow] < labelSlideMax) {
							slideOffsets[statRow]+=2;
						} else {
							slideOffsets[statRow] = 0;
						}
						setClip(0, 0, 176, 220);
					} else {
						sprites[1].drawString(graphics, valueText, 165, offY, 24);
						sprites[1].drawString(graphics, getText(labelId),  55, offY, 20);
					}
					sprites[1].setColor(0);
					if (sceneState[8] >= (statLabelIds.length)) {
					}
				}
				statRowNumber = 0;
			}
		}
	}
	
	/**
	 * Reads sceneState[9], so it works only while sceneState exists, between events 0 and 3.
	 * Example in mode one: counterC 50, counterE 3, restoreCount 1 gives 500+3000-1000 = 2500.
	 */
	private static int computeScore() {
		int mins = (SaveState.counterH/1000)/60;
        int score = 0;
        
    	if(isModeOne(sceneState[9])) {
    		score = (SaveState.counterC*10) + (SaveState.counterE*1000) - (SaveState.restoreCount*1000);
		} else {
			score = (SaveState.counterC*10) + (SaveState.counterE*1000) + 
					(SaveState.counterF*100) + (SaveState.counterD) - (SaveState.restoreCount*1000);
			// counterH is in milliseconds. At 185000 ms (3 minutes) with levelParMinutes 2, one
			// over-minute costs 1000.
			if(mins > levelParMinutes[sceneState[9]]) {
				score -= ((mins - levelParMinutes[sceneState[9]])*1000);
			} 
		} 
    	// A negative total is clamped to 0.
    	return score > 0 ? score: 0;
	}
	
	/**
	 * Formats counterH milliseconds as m:ss. For example, 65000 becomes "1:05".
	 */
	private static String formatTime() {
		int seconds = (SaveState.counterH/1000);
		int minutes = seconds / 60;
		int sec = seconds % 60;
		return((sec < 10) ? new StringBuffer().append(minutes).append(":0").append(sec).toString() : 
							new StringBuffer().append(minutes).append(':').append(sec).toString() );
	}
	
	// Returns the rank frame: 2 is the best, each missed threshold adds one.
	private static int computeStars() {
		int i = 0;
		int score = computeScore();
		// Rank 0 (frame 2) is possible only with no restores and counterE at least 3, otherwise
		// checking starts at threshold 1. When no rankTable threshold is met, the result is 5.
		while((i < 3)) {							
			if (i == 0) {
				if (SaveState.restoreCount > 0 || SaveState.counterE < 3) {
					i ++;
					continue;
				}
			}
			if (score >= rankTable[sceneState[9]][i]) {
				break;
			}
			i ++;
		}
		
		return i + 2;
	}

	private static void updateDifficultyPrompt(int event) {

		if (event == 0) { 
			setMessages(-1, -1, false);
			// Opens dialog 232 with achievementsOn passed as 1 or 0.
			openSubMenu(232, achievementsOn ? 1 : 0, false);
			dialogShown = true;
			dialogCancelable = true;
			fadeDirection = 1;
			fadeLevel = 0;
		}
		if (event == 1) {
			if (dialogAnswered) {
				dialogAnswered = false;
				if (dialogId == 232) {
					// Choices 1 and 0 store the flag both in achievementsOn and
					// SaveState.slotVersion and then save.
					if (dialogChoice == 1) {
						achievementsOn = true;
						SaveState.slotVersion = dialogChoice;
						
						SaveState.savePlayerState(true);
					} else if(dialogChoice == 0) {
						achievementsOn = false;
						SaveState.slotVersion = dialogChoice;
						
						SaveState.savePlayerState(true);
					}
					// Arg 3 opens the item list and re-enters previousState. Args 0 and 1 first
					// store and save the flag, then go to state 6 like any other arg.
					if (dialogChoice == 3) {
						dialogShown = true;
						fadeDirection = 1;
						fadeAction = 4;
						openItemList(difficultyIds, 46, true);
						int nextState = previousState;
						setState(nextState);
					} else {
						setState(6);
					}
				}
			}
		}

		if (event == 2) {
			sprites[3].drawFrame(graphics, 0, 0, 0, 0, 0);
		}
	}

	/**
	 * Choice 3 returns to state 5. Any other choice is stored in lastValue, which updateResults
	 * checks for 1 before setting bit 32, and then target 10 is loaded.
	 */
	private static void runDifficulty(int event) {

		if (event == 0) {
			setMessages(-1, -1, false);
			openItemList(difficultyIds, 46, true);
			dialogShown = true;
			fadeDirection = 1;
			fadeLevel = 0;
		}
		if (event == 1) {
			
			
			
			if (dialogAnswered) {
				dialogAnswered = false;
				
				if (dialogId == 46) {
					if (dialogChoice == 3) {
						fadeAction = 4;
						setState(5);
					} else {

						SaveState.lastValue = dialogChoice;
						
						SaveState.savePlayerState(true);
						
						// When cursorIndexMap[0] is 1, play restarts from stage 0.
						if(cursorIndexMap[0] == 1) {
							stage = 0;
						}

						fadeAction = 1;
						targetState = 10;
						loadPhase = 1;
						setState(3);
					}
				}
			}
		}

		if (event == 2) {
			sprites[3].drawFrame(graphics, 0, 0, 0, 0, 0);
		}
	}
  
	private static void updateLevelSelect(int event) {
		
		int level,i;
		if (event == 0) {

			// count the saved slots in order
			for(unlockedLevels = 0, i =0; i<10; i++) {
				if(SaveState.readSlot(i) != 0) {
					unlockedLevels++;
				} else {
					break;
				}
			}
			
			setMessages(-2, -2, false);
			Effect.clearLayer(1);
			runScript(screenRecords[6], 1);
			
			// With at most one slot saved, every effect in state 0 that follows the first state-2
			// effect is hidden.
			if(unlockedLevels <= 1) {
				Effect effect = null;
				boolean start = false;
				for(int j = 0; j < Effect.count; j++) {	
					effect = Effect.all[j];
					if(effect.state == 2) {
						start = true;
					} else if(start) {
						if(effect.state == 0) {
							effect.hide();
						}
					}
				}
				
				Effect.refreshAll();
			}
			
			// Slots are counted until the first empty one. For example, three saved slots disable
			// chapterIds[3] through chapterIds[9].
			if(!mCheatEnabled[12]) {
				for (level = (unlockedLevels); level < 10; level++) {
					disableItem(chapterIds[level], false);
				}
			}
			fadeDirection = 1;
			fadeLevel = 0;
			needsRedraw = true;

			cursor = -1;
			do {
				cursor += 1;
				if (cursor > (scrollOffset + windowSize - 1)) {
					scrollOffset += 1;
				}
				if (cursor == itemCount) {
					cursor = 0;
					scrollOffset = 0;
				}			
			} while ((menuEntries[(cursor)] & 0x80000000) == 0x80000000);
			
			// Bit 8 marks a replay chosen here. updateResults reads it to skip stage advance and
			// the next option. savedStage keeps stage before the selection overwrites it.
			flagBits  |= 8;
			savedStage = stage;

		}
		
		if (event == 1) {
			if (dialogAnswered) {
				dialogAnswered = false;
				fadeLevel = 0;
				fadeDirection = 1;
			}
			Effect.updateLayer(1);
			
			if (isJustPressed(49184)) {
				// start the selected stage
				playSfx(33);
				// The cursor index is used directly as the stage, so list order must match chapter
				// order.
				stage = cursor;	
				fadeAction = 1;
				targetState = 10;
				loadPhase = 1;
				setState(3);		
			} else if (isJustPressed(65536)) {
				// This branch sets only fadeAction and targetState and makes no setState call.
				playSfx(33);
				fadeAction = 4;
				targetState = 5;
			} else {
				moveCursor();
			}
			updateFade(true);
		}
		if (event == 2 && !dialogShown) {
			Effect.drawLayer(1);
		}
		if (event == 3) {
			Effect.clearLayer(1);
		}
 	}   
	

	/**
	 * Returns the owned count minus the cost of the first affordUnitIdx tiers. For example, 600
	 * owned with index 2 gives 600-500 = 100.
	 */
	static int remainingCost(int resourceIdx, int affordUnitIdx) {
		int total = 0;
		for (int j = 0; j < affordUnitIdx; j++) {
			total += UPGRADE_COSTS[resourceIdx][j];
		}
		int resources = getResourceCount(resourceIdx);
		
		return (resources - total);
	}
	
	/**
	 * Base counter I, J or K, plus activeItems[2] when activeItems[0] names this resource. Any
	 * other index starts from 0.
	 */
	static int getResourceCount(int resourceIdx) {
		int resources = 0;
		switch (resourceIdx) {
		case 0:
			resources = SaveState.counterI;
			break;
		case 1:
			resources = SaveState.counterJ;
			break;
		case 2:
			resources = SaveState.counterK;
			break;
		}
		
		if (resourceIdx == activeItems[0]) {
			resources += activeItems[2];
		}
		return resources;
	}
	
	static boolean isFullyUnlocked(int resourceIdx) {
		return (isUnlockedTier(resourceIdx, 0) && isUnlockedTier(resourceIdx, 1) && isUnlockedTier(resourceIdx, 2)) ?  true:false;
	}
	
	/**
	 * counterL packs a resource and a unit: 8 means resource 2, unit 2. The result is true when
	 * owned reaches the cumulative cost through unitIdx (200, 500 or 1000).
	 */
	static boolean isUnlockedTier(int resourceIdx, int unitIdx) {
		
		if (mCheatEnabled[11]) {
			return true;
		}
		
		int lastResourceIdx = (SaveState.counterL/3);
		int lastUnitIdx =  (SaveState.counterL%3);
		int owned = getResourceCount(resourceIdx);
		int totalRequired= 0;
		
		for (int j = 0; j <= unitIdx; j++) {
			totalRequired+= UPGRADE_COSTS[resourceIdx][j];
		}
		if(unitIdx == 2 && unitIdx == lastUnitIdx && lastResourceIdx == resourceIdx && owned >= totalRequired) {
			return true;
		}
		if (owned >= totalRequired) {
			return true;
		}
		return false;
	}
	
	/**
	 * Flat index 0..8. For example, 5 maps to resource 1, unit 2.
	 */
	static boolean isTierUnlocked(int tierIdx) {
		return isUnlockedTier((tierIdx / 3), (tierIdx % 3));
	}
	
	/**
	 * Returns the cumulative cost of the first tier not yet affordable, or 1000 when all three
	 * are. For example, 350 owned returns 500.
	 */
	static int getTierCost(int resourceIdx) {
		int total= 0;
		int owned = getResourceCount(resourceIdx);
		
		for (int j = 0; j < 3; j++) {
			total+= UPGRADE_COSTS[resourceIdx][j];
			if (owned < total) {
				break;
			}
		}
		return total;
	}
	
	/**
	 * Gives the tier whose cumulative cost equals the count exactly, otherwise -1. For example,
	 * 500 gives 1 and 450 gives -1.
	 */
	private static int findTierIndex(int resourceIdx) {
		int owned = getResourceCount(resourceIdx);
		int sum = 0;
		int k = 0;
		
		while(k < 3) {
			sum+= UPGRADE_COSTS[resourceIdx][k];
			if(sum == owned) {
				return k;
			}
			k++;
		}
		return -1;
	}
	
	/**
	 * Counts tiers whose cumulative cost is covered. For example, 700 owned gives 2.
	 */
	static int countAffordableTiers(int resourceIdx) {
		
		int owned = getResourceCount(resourceIdx);
		int j = 0, total = 0;
		
		while (j < 3) {
			total+= UPGRADE_COSTS[resourceIdx][j];
			
			if(total <= owned) {
				j++;
			} else {
				break;
			}
		}
		
		return j;
	}
}
