public final class GameScreen extends BaseGame { 
	private static int mState;
	public static int currentState;
	public static int activeIndex;
	private static int mNextPhase;
	private static int lastOption;
	public static final int[] itemIds = { 238, 239, 240, 241, 242, 243, 244, 245, 246, 247 };
	private static int[] stageTiles = { 229, 101, 60 };
	public static final int[] MENU_IDS = { 30, 291, 91, 46, 90, 73, 71 };
	private static int[] flags, cursorIndexMap;
	public static int[] activeItems;
	private static int[] itemCounts;
	public static int cursor;
	private static int scrollOffset, itemCount;
	private static int windowSize;
	private static int frameTick;
	public static boolean isCutscene;
	private static boolean actionPending;
	private static int actionId, actionArg;
	private static boolean bossActive;
	static byte[][] PALETTE_DATA;
	public static boolean bonusAwarded;
	static int frameCount;
	static int stage;
	private static int difficultyLevel1;
	static SoundPlayer audioPlayer;
	static boolean pendingFlag;
	public static boolean displayFlag;
	public static int[] PRESET_VALUES;
	static int menuLevel;
	public static int[] tierValues;
	public static int[] tierLimits;
	public static boolean[] mCheatEnabled; 
	private static int sceneStep;
	private static int[] sceneState, backBuffer, sceneBuffer, itemFlags;
	private static short levelTimes[], rankTable[][];
	private static int cursorRow, cursorCol, maxRows, maxCols;
	private static int slideOffsets[];
	private static int iconX;
	private static int iconY; 
	private static int panelOffsetY;
	public static boolean achievementsOn;
	static final short[][] SOUND_TABLE = {{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
	public static int langIndex;
	public static int flagBits;
	private static boolean dirty;
	public static Layer[] sprites;
	private static int drawMode;
	private static int drawStep;
	public static boolean needsRedraw;
	
	private static void runStage(int event) {
		int e;
		
		if (event == 0) {
			setTiles(2, stageTiles, 9);
			Effect.clearLayer(1);
			runScript(PALETTE_DATA[7], 1);
			
			// Without a captured state the restore entry (229) is removed from the list.
			if(!SaveState.isCaptured()) {
				removeTile(229, false);
			}
			setMessages(-1, -2, false);
			drawMode = 1;
			drawStep = 0;
			
			// move to the first entry that is not disabled (high bit set)
			cursor = -1;
			do {
				cursor += 1;
				if (cursor > (scrollOffset + windowSize - 1)) {
					scrollOffset += 1;
				}
				// Past the last entry the cursor wraps to 0 and the scroll resets. At least one
				// entry must lack the high bit, or this loop never ends.
				if (cursor == itemCount) {
					cursor = 0;
					scrollOffset = 0;
				}			
			} while ((itemCounts[(cursor)] & 0x80000000) == 0x80000000);
			
			queueCancel(17, false);
	
			needsRedraw = true;
		}
		
		if (event == 3) {
			dirty = false;
			Effect.clearLayer(1);
		}

		if (event == 1){		
		
			if (actionPending) {
				actionPending = false;
				drawStep = 0;
				drawMode = 1;
				// 101 resets the game, 60 goes to state 3; other ids only return.
				if (actionId == 41 && actionArg == 1) {
					e = ((itemCounts[(cursor)] & 0xfffffff));
					if (e == 101) {
						
						resetGame2();
						return;
					} else { 
					
						if (((itemCounts[(cursor)] & 0xfffffff)) == 60) {
							mNextPhase = 2;
							lastOption = 5;
							setState(3);
						}
					}
					return;
				}
			} else {
				Effect.updateLayer(1);
				moveCursor();
				if (isJustPressed(49184)) {
					selectOption(33);
					if (((itemCounts[(cursor)] & 0xfffffff)) == 229) {
						frameTick = 4;
						setState(10);
						SaveState.restoreState();       
					} else {
						openSubMenu(41, 0, false);
						frameTick = 2;
					}
				}
				updateFade(true);
			}
		}
		
		if (event == 2) {

			// Draw screen
			if (activeIndex != -1) {
				return;
			}

			if (needsRedraw || fullRedraw) {
				graphics = bufferGraphics;
				setClip(0, 0, screenWidth, screenHeight);

				Effect.drawLayer(1);

				graphics = null;
				Object f = null;
				// Drawing must go back to the screen graphics before bufferImage is copied below.
				graphics = screenGraphics;
				setClip(0, 0, screenWidth, screenHeight);
				needsRedraw = false;
			}
			
			graphics.drawImage(bufferImage, 0, 0, 0);
			
				if (!isCutscene && Effect.focused != null && Effect.focused.state == 1) {		
					short ind = 2;
					// Alternates every 256 ms: frame 2 in one half, the focused effect's own frame
					// in the other.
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
	
	private static void runResults(int event) {
		Object mg;
		int i, k, l;
		
		if (event == 0) { 
			setMessages(-2, -1, false);
			
			cursorRow = (cursorCol = 0);
			maxRows = 3;
			maxCols = 7;
			
			releaseMenu();
			
			drawMode = 1;
			drawStep = 0;
			sceneStep = 0;
		
			sceneState = new int[11];
			sceneState[4] = 8;
			sceneState[5] = 0;
			sceneState[0] = 0;
			sceneState[1] = 0;
			sceneState[9] = stage;
			sceneState[10] = computeScore();
			// Integer division: a score of 2500 adds 2 to counterB.
			int incScore = (sceneState[10]/1000);
			SaveState.counterB += incScore;
			scrollPos = 0;
			
			flushCommand(0);
			
			queueCancel(15, false);
		
			// Captured before the results panel is drawn into bufferImage, so the shrink animation
			// scales the screen as it was before the panel.
			backBuffer = new int[176 * 220];
			bufferImage.getRGB(backBuffer, 0, 176, 0, 0, 176, 220);
			
			if(sprites[55] == null) {
				loadPack("/4");
				sprites[55] = createWidgetSimple(55, 1, false, false);
				closePack();
			}
			sprites[55].drawFrame(bufferGraphics, 1, 0, 88, 110, 0);
			sprites[1].drawString(bufferGraphics, getText(320), 86, 65, 6);
			needsRedraw = true;	
			// last stage cleared
			if((flagBits & 8) == 0) {
				stage++;
		       	if(stage >= 10) {
		        	stage = 9;
		        	flagBits |= 16;
		        	// Bit 32 is granted at most once, guarded by bonusAwarded, and only when
		        	// lastValue is 1.
		        	if(!bonusAwarded) {
		        		if(SaveState.lastValue == 1) {
		        			flagBits |= 32;
		        			bonusAwarded = true;
		        		} 
		        	}
		        	
		        	if(SaveState.counterL == 0) {
		            	SaveState.counterL = 8; 
		            }
		        }	
			}
			
			int score = computeStars();
			int storedStars = SaveState.readSlot(sceneState[9]);
			
			// A stored 0 marks a slot never written. Lower frames rank higher, so only a smaller
			// (better) frame replaces the stored one.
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
			backBuffer = null;
			sceneBuffer = null;
		}
		if (event == 1) {
			if (isJustPressed(16416)) {
				sceneState[5] = 16416;
			} else if (isJustPressed(32768) && sceneStep == 7) {
				sceneState[5] = 32768;
			} else if (isJustPressed(65536)) {
				sceneState[5] = 65536;
			} else if (isJustPressed(4) || isJustPressed(1028)) {
				if (cursorRow > 0) {
					cursorRow -= 1;
				}
			} else if (isJustPressed(256) || isJustPressed(2304)) {
				// With maxRows 3, cursorRow stays within 0..3.
				if (cursorRow < (6 - maxRows)) {
					cursorRow += 1;
				}
			}
		}

		if (event == 2) {

			graphics.drawImage(bufferImage, 0, 0, 0);
			int x, y, w, h;

			switch (sceneStep) {
			case 0:
				// Counter 8..0 interpolates from the full 176x220 screen at (0,0) to a 71x79 box
				// at (11,57). It is decremented first, so the first frame uses 7/8: width 71 +
				// 105*7/8 = 162 at x = 11 - 9 = 2.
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
				sceneBuffer = null;
				sceneBuffer = new int[i];
			
				drawItemsAt(backBuffer, sceneBuffer, 176, 220, sceneState[2], sceneState[3]);
			
				drawRgb(graphics, sceneBuffer, 0, sceneState[2], sceneState[0], sceneState[1], sceneState[2], sceneState[3], true);
				if (sceneState[4] == 0) {
					// The last frame also goes into bufferImage, because every later frame starts
					// by copying bufferImage to the screen.
					drawRgb(bufferGraphics, sceneBuffer, 0, sceneState[2], sceneState[0], sceneState[1], sceneState[2], sceneState[3], true);
				}
				break;
			case 1:
				// Draws one icon per frame, 24 px apart starting at x = 99. With counterE at 0
				// nothing is drawn and the step advances after one frame.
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
				// Both paths end in step 4 with a 6-frame countdown; a confirm or back press only
				// adds the sound and one extra frame.
				if (sceneState[5] == 16416 || sceneState[5] == 65536) {
					sceneStep += 1;
					selectOption(33);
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
				// As off goes 6..0 the width shrinks from 2200 to 100, and the position moves from
				// (-64,-85) to (26,185).
				w = (100 + (off * 350));
				x = (26 - (off * 15));
				y = (185 - (off * 45));

				int stars = computeStars(); 
				sprites[55].drawFrameScaled(graphics, stars, 0, x, y, 0, w);

				if (sceneState[4] == 0) {
					selectOption(37);
					sceneState[6] = 0;
					sceneState[7] = 0;
					// A confirm press is cleared so it cannot leave step 7 at once; a back press
					// (65536) is kept and does leave.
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
				
				if(sceneState[5] == 32768 && (flagBits & 8) == 0) {
					selectOption(33);
					if(SaveState.counterL != 0) {
						setState(20);	
					} else {
						lastOption = 10;
						mNextPhase = 1;
						setState(3);	
					}
				} else if (sceneState[5] == 65536) {
					selectOption(33);
					mNextPhase = 2;
					lastOption = 5;
					setState(3);
				} 
				graphics.drawImage(bufferImage, 0, 0, 0);
				if (cursorRow > 0) {
					sprites[55].drawFrame(graphics, 38,		0, 98, 133, 0);
				}
				if (cursorRow != maxRows) {
					sprites[55].drawFrame(graphics, 39, 		0, 98, 207, 0);
				}
				for (i = cursorRow; i < cursorRow + maxRows; i++) {
					sceneState[8] = i;
					k = 0;
					
					k = sceneState[8];
					if (k < (cursorRow + maxRows)) {
						cursorCol += 1;
					} else {
						cursorCol = 0;
					}
					if ((cursorRow <= k && k < (cursorRow + maxRows)) == false) {
						if (k != (cursorRow + maxRows)) {
						}
						continue;
					}

					new StringBuffer("---i_CompletePointi_CompletePointi_CompletePoint--:").append(cursorCol);

					l = ((itemFlags[(k)] & 0xfffffff));
					int[] a1 = sceneState;
					mg = null;

					String tmp = null; 
					switch (l) {
					case 263:
						// Shows counterC plus the same per-1000 amount added to counterB on entry.
						tmp = formatNumber((SaveState.counterC + (sceneState[10]/1000)), langIndex);
						break;
					case 265:
						tmp = formatNumber(computeScore(), langIndex);
						break;
					case 261:
						tmp = formatNumber(SaveState.counterF, langIndex);
						break;
					case 295:
						tmp = formatNumber(SaveState.counterD, langIndex);
						break;
					case 262:
						tmp = formatNumber(SaveState.restoreCount, langIndex);
						break;
					case 264:
						tmp = formatTime();
						break;
					}
					sceneState[7] = 0;
					sceneState[8] += 1;								

					// cursorCol is incremented before this, so the three visible rows sit at y =
					// 152, 169, 186 (135 + n*17).
					int offY = (135 + (cursorCol * (10 + maxCols)));
	
					if(((itemFlags[(k)] & 0x20000000)) != 0) {
						sprites[1].setColor(4);
					} else {
						sprites[1].setColor(1);
					}
					
					if (k == 1) {		
						int offX = 55;

						// row 1 scrolls its label inside a clipped area
						setClip(55, offY, iconX, iconY);
						offX -= slideOffsets[k];

						sprites[1].drawString(graphics, getText(l), offX, offY, 20);
						sprites[1].drawString(graphics, tmp, offX + 110 + 25, offY, 20);
						// The label moves 2 px per frame until panelOffsetY, then jumps back to 0.
						if (slideOffsets[k] < panelOffsetY) {
							slideOffsets[k]+=2;
						} else {
							slideOffsets[k] = 0;
						}
						setClip(0, 0, 176, 220);
					} else {
						sprites[1].drawString(graphics, tmp, 165, offY, 24);
						sprites[1].drawString(graphics, getText(l),  55, offY, 20);
					}
					sprites[1].setColor(0);
					if (sceneState[8] >= (itemFlags.length)) {
					}
				}
				cursorCol = 0;
			}
		}
	}
	
	private static int computeScore() {
		int mins = (SaveState.counterH/1000)/60;
        int score = 0;
        
    	if(isModeOne(sceneState[9])) {
    		// counterC 50, counterE 3, restoreCount 1 gives 500 + 3000 - 1000 = 2500. Any negative
    		// total is returned as 0.
    		score = (SaveState.counterC*10) + (SaveState.counterE*1000) - (SaveState.restoreCount*1000);
		} else {
			score = (SaveState.counterC*10) + (SaveState.counterE*1000) + 
					(SaveState.counterF*100) + (SaveState.counterD) - (SaveState.restoreCount*1000);
			// counterH is in milliseconds. At 185000 ms (3 minutes) with levelTimes 2, one
			// over-minute costs 1000.
			if(mins > levelTimes[sceneState[9]]) {
				score -= ((mins - levelTimes[sceneState[9]])*1000);
			} 
		} 
    	return score > 0 ? score: 0;
	}
	
	private static String formatTime() {
		int seconds = (SaveState.counterH/1000);
		int minutes = seconds / 60;
		int sec = seconds % 60;
		// counterH 65000 gives "1:05".
		return((sec < 10) ? new StringBuffer().append(minutes).append(":0").append(sec).toString() : 
							new StringBuffer().append(minutes).append(':').append(sec).toString() );
	}
	
	// Returns the rank frame: 2 is the best, each missed threshold adds one.
	private static int computeStars() {
		int i = 0;
		int score = computeScore();
		// Index 0 (the best) is skipped after any restore or with fewer than three counterE. Each
		// later index needs the score to reach rankTable[stage][i]. Missing all three thresholds
		// gives frame 5.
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

	private static void runOptions(int event) {

		if (event == 0) { 
			setMessages(-1, -1, false);
			openSubMenu(232, achievementsOn ? 1 : 0, false);
			isCutscene = true;
			bossActive = true;
			drawMode = 1;
			drawStep = 0;
		}
		if (event == 1) {
			if (actionPending) {
				actionPending = false;
				if (actionId == 232) {
					if (actionArg == 1) {
						achievementsOn = true;
						SaveState.slotVersion = actionArg;
						
						SaveState.savePlayerState(true);
					} else if(actionArg == 0) {
						achievementsOn = false;
						SaveState.slotVersion = actionArg;
						
						SaveState.savePlayerState(true);
					}
					// Arg 3 opens the item list and re-enters mState. Args 0 and 1 first store and
					// save the flag, then go to state 6 like any other arg.
					if (actionArg == 3) {
						isCutscene = true;
						drawMode = 1;
						frameTick = 4;
						openItemList(flags, 46, true);
						int nextState = mState;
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

	private static void runDifficulty(int event) {

		if (event == 0) {
			setMessages(-1, -1, false);
			openItemList(flags, 46, true);
			isCutscene = true;
			drawMode = 1;
			drawStep = 0;
		}
		if (event == 1) {
			
			
			
			if (actionPending) {
				actionPending = false;
				
				if (actionId == 46) {
					// Arg 3 returns to state 5; any other arg is stored as lastValue and starts
					// play.
					if (actionArg == 3) {
						frameTick = 4;
						setState(5);
					} else {

						SaveState.lastValue = actionArg;
						
						SaveState.savePlayerState(true);
						
						if(cursorIndexMap[0] == 1) {
							stage = 0;
						}

						frameTick = 1;
						lastOption = 10;
						mNextPhase = 1;
						setState(3);
					}
				}
			}
		}

		if (event == 2) {
			sprites[3].drawFrame(graphics, 0, 0, 0, 0, 0);
		}
	}
  
	private static void runPauseMenu(int event) {
		
		int sk,i;
		if (event == 0) {

			// count the saved slots in order
			for(difficultyLevel1 = 0, i =0; i<10; i++) {
				if(SaveState.readSlot(i) != 0) {
					difficultyLevel1++;
				} else {
					// Counting stops at the first empty slot, so a slot after a gap is not counted
					// even if it holds a value.
					break;
				}
			}
			
			setMessages(-2, -2, false);
			Effect.clearLayer(1);
			runScript(PALETTE_DATA[6], 1);
			
			if(difficultyLevel1 <= 1) {
				Effect de = null;
				boolean start = false;
				for(int j = 0; j < Effect.count; j++) {	
					de = Effect.all[j];
					if(de.state == 2) {
						start = true;
					} else if(start) {
						if(de.state == 0) {
							de.hide();
						}
					}
				}
				
				Effect.refreshAll();
			}
			
			if(!mCheatEnabled[12]) {
				// Removes tiles from the first uncounted slot onward; with cheat flag 12 all ten
				// stay.
				for (sk = (difficultyLevel1); sk < 10; sk++) {
					removeTile(itemIds[sk], false);
				}
			}
			drawMode = 1;
			drawStep = 0;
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
			} while ((itemCounts[(cursor)] & 0x80000000) == 0x80000000);
			
			flagBits  |= 8;
			frameCount = stage;

		}
		
		if (event == 1) {
			if (actionPending) {
				actionPending = false;
				drawStep = 0;
				drawMode = 1;
			}
			Effect.updateLayer(1);
			
			if (isJustPressed(49184)) {
				// start the selected stage
				selectOption(33);
				stage = cursor;	
				frameTick = 1;
				lastOption = 10;
				mNextPhase = 1;
				setState(3);		
			} else if (isJustPressed(65536)) {
				selectOption(33);
				frameTick = 4;
				lastOption = 5;
			} else {
				moveCursor();
			}
			updateFade(true);
		}
		if (event == 2 && !isCutscene) {
			Effect.drawLayer(1);
		}
		if (event == 3) {
			Effect.clearLayer(1);
		}
 	}   
	

	/**
	 * Result is resources minus the first affordUnitIdx costs and can go negative. With costs
	 * {5,10,20}, 12 resources and index 2: 12 - 15 = -3.
	 */
	static int remainingCost(int resourceIdx, int affordUnitIdx) {
		int total = 0;
		for (int j = 0; j < affordUnitIdx; j++) {
			total += SOUND_TABLE[resourceIdx][j];
		}
		int resources = getResourceCount(resourceIdx);
		
		return (resources - total);
	}
	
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
		
		// The entry named by activeItems[0] gets activeItems[2] added on top of its counter.
		if (resourceIdx == activeItems[0]) {
			resources += activeItems[2];
		}
		return resources;
	}
	
	static boolean isFullyUnlocked(int resourceIdx) {
		return (isUnlockedTier(resourceIdx, 0) && isUnlockedTier(resourceIdx, 1) && isUnlockedTier(resourceIdx, 2)) ?  true:false;
	}
	
	static boolean isUnlockedTier(int resourceIdx, int unitIdx) {
		
		// Cheat flag 11 unlocks every tier.
		if (mCheatEnabled[11]) {
			return true;
		}
		
		int lastResourceIdx = (SaveState.counterL/3);
		int lastUnitIdx =  (SaveState.counterL%3);
		int requiredResources = getResourceCount(resourceIdx);
		int totalRequired= 0;
		
		for (int j = 0; j <= unitIdx; j++) {
			totalRequired+= SOUND_TABLE[resourceIdx][j];
		}
		if(unitIdx == 2 && unitIdx == lastUnitIdx && lastResourceIdx == resourceIdx && requiredResources >= totalRequired) {
			return true;
		}
		if (requiredResources >= totalRequired) {
			return true;
		}
		return false;
	}
	
	static boolean isTierUnlocked(int tierIdx) {
		// Flat index 0..8, e.g. 7 maps to resource 2, tier 1.
		return isUnlockedTier((tierIdx / 3), (tierIdx % 3));
	}
	
	/**
	 * Cumulative cost through the first tier not covered, or all three if every tier is covered.
	 * Costs {5,10,20} with 12 resources return 15.
	 */
	static int getTierCost(int resourceIdx) {
		int total= 0;
		int requiredResources = getResourceCount(resourceIdx);
		
		for (int j = 0; j < 3; j++) {
			total+= SOUND_TABLE[resourceIdx][j];
			if (requiredResources < total) {
				break;
			}
		}
		return total;
	}
	
	private static int findTierIndex(int resourceIdx) {
		int requiredResources = getResourceCount(resourceIdx);
		int sum = 0;
		int k = 0;
		
		while(k < 3) {
			sum+= SOUND_TABLE[resourceIdx][k];
			// Returns a tier only when the resources equal a cumulative sum exactly; otherwise -1.
			if(sum == requiredResources) {
				return k;
			}
			k++;
		}
		return -1;
	}
	
	/**
	 * Number of leading tiers covered, 0..3; costs {5,10,20} with 12 resources give 1.
	 */
	static int countAffordableTiers(int resourceIdx) {
		
		int requiredResources = getResourceCount(resourceIdx);
		int j = 0, total = 0;
		
		while (j < 3) {
			total+= SOUND_TABLE[resourceIdx][j];
			
			if(total <= requiredResources) {
				j++;
			} else {
				break;
			}
		}
		
		return j;
	}
}
