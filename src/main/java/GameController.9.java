public final class GameController extends GraphicsUtil {

	public static int currentStage;

	public static int lastMode;

	public static int pendingAction;

	private static boolean loaded;

	private static boolean visible;

	private static int scrollOffset;

	private static int scrollTarget;

	private static int transitionMode;

	private static int transitionFrames;
	public static final int[] levelIds = {
			238, 239, 240, 241, 242, 243, 244, 245, 246, 247
	};
	private static int[] menuIds;
	private static int[] flags;

	public static int[] cursorState;
	private static int[] unlockFlags;
	private static int selectedIndex;

	private static int wrapCount;
	private static int wrapLimit;
	private static int wrapStep;
	private static int nextState;
	private static boolean hasPendingInput;
	public static boolean skipRedraw;
	private static boolean inputPending;
	private static int dialogResult;

	private static int dialogTarget;
	private static int dialogChoice;
	private static boolean menuDirty;
	private static boolean hasStarted;

	static byte[][] audioClips;
	public static boolean isReady;
	static Button player;
	static int lastSelection;
	static int selectedLevel;
	private static int unlockedCount;
	private static int pendingTimer;

	public static int tileState;

	public static int prevSubIndex;

	public static int prevIndex;

	public static boolean[] cheatFlags;

	public static boolean soundEnabled;

	static final short[][] costTable;
	private static short[] coinRewards;
	private static short[] bonusRewards;
	private static short[][] tileValues;
	public static int stateFlags;
	public static TextRenderer[] fonts;
	private static String messageText;
	private static int repaintMode;
	private static int repaintCount;
	public static short[] wrappedLines;
	public static boolean needsPaint;

	private static void updateHomeMenu(int step) {
		if (step == 0) {
			setPending(-1, -1, false);
			openSubmenu(232, soundEnabled ? 1 : 0, false);
			skipRedraw = true;
			menuDirty = true;
			repaintMode = 1;
			repaintCount = 0;
		}
		if (step == 1 && inputPending) {
			inputPending = false;

			if (dialogTarget == 232) {
				if (dialogChoice == 1) {
					soundEnabled = true;
					GameData.flags = dialogChoice;
					GameData.save(true);
				} else if (dialogChoice == 0) {
					soundEnabled = false;
					GameData.flags = dialogChoice;
					GameData.save(true);
				}
				// Choice 3 opens the level dialog and returns before the switch to mode 6; choices
				// other than 0, 1 and 3 reach mode 6 without saving.
				if (dialogChoice == 3) {
					skipRedraw = true;
					repaintMode = 1;
					nextState = 4;
					openSlots(menuIds, 46, true);
					setMode(currentStage);
					return;
				}
				setMode(6);
			}
		}
	}

	private static void updateLevelMenu(int step) {
		if (step == 0) {
			setPending(-1, -1, false);
			openSlots(menuIds, 46, true);
			skipRedraw = true;
			repaintMode = 1;
			repaintCount = 0;
		}
		if (step == 1 && inputPending) {
			inputPending = false;

			if (dialogTarget == 46) {
				if (dialogChoice == 3) {
					nextState = 4;
					setMode(5);
					return;
				}
				// Every choice except 3 is stored as the game mode.
				GameData.gameMode = dialogChoice;
				GameData.save(true);
				if (flags[0] == 1) {
					selectedLevel = 0;
				}
				nextState = 1;
				transitionFrames = 10;
				transitionMode = 1;
				setMode(3);
			}
		}
	}

	private static void updateLevelSelect(int step) {
		if (step == 0) {
			byte idx = 0;
			// Counts only the leading run of levels with a nonzero state, so states 1,1,0,1 give
			// 2.
			while (idx < 10) {
				if (GameData.getLevelState(idx) != 0) {
					idx++;
				} else {
					break;
				}
			}
			unlockedCount = idx;
			setPending(-2, -2, false);
			GameCanvas.resetLayer(1);
			runCommands(audioClips[6], 1);
			if (unlockedCount <= 1) {
				Object entityNull = null;
				byte folI = 0;
				int j;
				// Once an instance in state 2 is seen, every later instance in state 0 is
				// deactivated, while earlier ones are kept.
				for (j = 0; j < GameCanvas.count; j++) {
					GameCanvas fol;
					if ((fol = GameCanvas.instances[j]).state == 2) {
						folI = 1;
					} else if (folI != 0 && fol.state == 0) {
						fol.deactivate();
					}
				}
				GameCanvas.refreshAll();
			}
			// Levels past the unlocked run are removed unless cheatFlags[1] is set.
			if (!cheatFlags[1]) {
				for (int i = unlockedCount; i < 10; i++) {
					removeItem(levelIds[i], false);
				}
			}
			repaintMode = 1;
			repaintCount = 0;
			needsPaint = true;
			selectedIndex = -1;
			// advance to the first entry that is not locked
			do {
				selectedIndex++;
				// Scrolls the window of wrapStep rows starting at wrapCount once the index passes
				// its last row; with wrapCount 0 and wrapStep 4, index 4 makes wrapCount 1.
				if (selectedIndex > wrapCount + wrapStep - 1) {
					wrapCount++;
				}
				// Wraps to the top and resets the scroll when the index reaches wrapLimit.
				if (selectedIndex == wrapLimit) {
					selectedIndex = 0;
					wrapCount = 0;
				}
			} while ((unlockFlags[selectedIndex] & 0x80000000) == -2147483648);
			stateFlags |= 8;
			lastSelection = selectedLevel;
		}
		if (step == 1) {
			boolean second = false;
			int cursorX = 16;
			int cursorY = 80;
			// Indices 0 to 3 form a column at x 16 from y 80 and the rest a column at x 165 from y
			// 16, with rows 35 apart; index 5 sits at y 51.
			for (int idx = 0; idx < levelIds.length; idx++) {
				if (idx >= 4 && !second) {
					cursorX = 165;
					cursorY = 16;
					second = true;
				}
				if (!second) {
					if ((unlockFlags[idx] & 0x80000000) != -2147483648 && isTouchHeld(cursorX, cursorY + idx * 35, 82, 23)) {
						selectedIndex = idx;
					}
					if ((unlockFlags[idx] & 0x80000000) != -2147483648 && isTapped(cursorX, cursorY + idx * 35, 82, 23)) {
						playMusic(33);
						selectedIndex = idx;
						selectedLevel = idx;
						nextState = 1;
						transitionFrames = 10;
						transitionMode = 1;
						setMode(3);
					}
				} else {
					if ((unlockFlags[idx] & 0x80000000) != -2147483648 && isTouchHeld(cursorX, cursorY + (idx - 4) * 35, 82, 23)) {
						selectedIndex = idx;
					}
					if ((unlockFlags[idx] & 0x80000000) != -2147483648 && isTapped(cursorX, cursorY + (idx - 4) * 35, 82, 23)) {
						playMusic(33);
						selectedIndex = idx;
						selectedLevel = idx;
						nextState = 1;
						transitionFrames = 10;
						transitionMode = 1;
						setMode(3);
					}
				}
			}
			if (inputPending) {
				inputPending = false;
				repaintCount = 0;
				repaintMode = 1;
			}
			GameCanvas.updateLayer(1);
			if (isKeyPressed(49184)) {
				playMusic(33);
				selectedLevel = selectedIndex;
				nextState = 1;
				transitionFrames = 10;
				transitionMode = 1;
				setMode(3);
			} else if (isKeyPressed(65536) || isTapped(268, 217, 52, 52)) {
				playMusic(33);
				nextState = 4;
				transitionFrames = 5;
			} else {
				navigate();
			}
			updateTransition(true);
		}
		if (step == 2) {
			if (!skipRedraw) {
				GameCanvas.paintLayer(1);
			}
		}
		if (step == 3) {
			pendingTimer = 0;
			GameCanvas.resetLayer(1);
		}
	}

	static int getCostSum(int i, int j) {
		int i1 = 0;
		for (int J = 0; J < j; J++) {
			i1 += costTable[i][J];
		}
		return getCount(i) - i1;
	}

	static int getCount(int i) {
		int i1 = 0;
		switch (i) {
			case 0:
				i1 = GameData.category0Points;
				break;
			case 1:
				i1 = GameData.category1Points;
				break;
			case 2:
				i1 = GameData.category2Points;
				break;
			default:
				break;
		}
		// Coins spent on the selected category but not yet committed are included, so every
		// threshold check sees the pending total.
		if (i == cursorState[0]) {
			i1 += cursorState[2];
		}
		return i1;
	}

	static boolean isAllUnlocked(int i) {
		if (isUnlockedAt(i, 0) && isUnlockedAt(i, 1) && isUnlockedAt(i, 2)) {
			return true;
		}
		return false;
	}

	static boolean isUnlockedAt(int i, int j) {
		if (cheatFlags[11]) {
			return true;
		}
		int k = GameData.selectedUpgrade / 3;
		int l = GameData.selectedUpgrade % 3;
		int i1 = getCount(i);
		int j1 = 0;
		for (int k1 = 0; k1 <= j; k1++) {
			j1 += costTable[i][k1];
		}
		// Both true branches need i1 >= j1, so the result is only whether the count covers tiers 0
		// to j; with costs 5,10,20 and j = 1 it needs 15.
		if (j == 2 && j == l && k == i && i1 >= j1) {
			return true;
		} else if (i1 >= j1) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isUnlockedIndex(int i) {
		// Flat index is category * 3 + tier, so 7 means category 2, tier 1.
		return isUnlockedAt(i / 3, i % 3);
	}

	/**
	 * Sums tiers up to the first one not yet reached; with costs 5,10,20 a count of 12 gives 15,
	 * and a count of 40 gives the full 35.
	 */
	static int getCostUpTo(int i) {
		int j = 0;
		int k = getCount(i);
		for (int l = 0; l < 3; l++) {
			j += costTable[i][l];
			if (k < j) {
				break;
			}
		}
		return j;
	}

	/**
	 * Returns the tier whose running total equals the count exactly; with costs 5,10,20 a count of
	 * 15 gives 1 and 12 gives -1.
	 */
	private static int findSubIndex(int i) {
		int j = getCount(i);
		int k = 0;
		for (int l = 0; l < 3; l++) {
			k += costTable[i][l];
			if (k == j) {
				return l;
			}
		}
		return -1;
	}

	/**
	 * Number of fully paid tiers, 0 to 3, so reward tables indexed by it need four entries; with
	 * costs 5,10,20 a count of 15 gives 2.
	 */
	static int countCostSteps(int i) {
		int j = getCount(i);
		int k = 0;
		int l;
		for (l = 0; l < 3 && (k += costTable[i][l]) <= j; l++) {
			;
		}
		return l;
	}

	private void updateCheatMenu(int i) {
		if (i == 0) {
			if (currentStage == 7) {
				setPending(-2, -1, false);
			} else {
				setPending(-1, -2, false);
			}
			tileState = 0;
			GameCanvas.resetLayer(1);
			runCommands(audioClips[8], 1);
			repaintMode = 1;
			repaintCount = 0;
			needsPaint = true;
			// A fresh array also drops any pending, uncommitted spend.
			cursorState = new int[10];
		}
		if (i == 3) {
			// Stage 7 leaves without saving.
			if (currentStage != 7) {
				GameData.save(true);
			}
			GameCanvas.resetLayer(1);
		}
		if (i == 1) {
			if (!inputPending) {
				GameCanvas.overlayActive = true;
				GameCanvas.updateLayer(1);
				GameCanvas.overlayActive = false;
				prevSubIndex = cursorState[1];
				prevIndex = cursorState[0];
				for (int k = 0; k < 3; k++) {
					if (isTouchHeld(175, 23 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 0;
						if (prevIndex != cursorState[0]) {
							playMusic(33);
						}
						tileState = 1;
						if (isAllUnlocked(cursorState[0])) {
							tileState = 0;
						}
						break;
					}
					if (isTapped(175, 23 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 0;
						tileState = 2;
						if (isAllUnlocked(cursorState[0])) {
							tileState = 0;
						}
						break;
					}
					if (isTouchHeld(215, 23 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 0;
						if (prevSubIndex != cursorState[1] || prevIndex != cursorState[0]) {
							playMusic(32);
						}
						break;
					}
					if (isTapped(215, 23 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 0;
						break;
					}
					if (isTouchHeld(242, 44 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 1;
						if (prevSubIndex != cursorState[1] || prevIndex != cursorState[0]) {
							playMusic(32);
						}
						break;
					}
					if (isTapped(242, 44 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 1;
						break;
					}
					if (isTouchHeld(274, 25 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 2;
						if (prevSubIndex != cursorState[1] || prevIndex != cursorState[0]) {
							playMusic(32);
						}
						break;
					}
					if (isTapped(274, 25 + k * 60, 35, 35)) {
						cursorState[0] = k;
						cursorState[1] = 2;
						break;
					}
					// Reached only for rows with no hit: a held state 1 becomes the tapped state
					// 2, and no coins clears it.
					if (tileState == 1) {
						tileState = 2;
					}
					if (GameData.coins <= 0) {
						tileState = 0;
					}
				}
				// leaving this block early skips the selection update below
				update: {
					if (isKeyHeld(16416) || isKeyLatched(16416) || tileState != 0) {
						boolean flag = isKeyLatched(16416);
						int k = cursorState[0];
						int i1 = 0;
						for (int l = 0; l < 3; l++) {
							i1 += costTable[k][l];
						}
						int j1 = i1;
						int k1 = getCount(cursorState[0]);
						// Coins still needed to reach the next tier.
						int l1 = getCostUpTo(cursorState[0]) - k1;
						// A confirm with coins pending opens the commit dialog instead of spending
						// another coin.
						if ((flag || tileState == 2) && l1 > 0 && (GameData.coins > 0 || cursorState[3] == 1) && !isAllUnlocked(cursorState[0])) {
							if (cursorState[2] > 0) {
								openSubmenu(284, 3, false);
								skipRedraw = true;
								repaintMode = 1;
								repaintCount = 0;
							}
							tileState = 0;
							break update;
						}
						if (GameData.coins > 0) {
							cursorState[2]++;
							// k1 was read before the increment, so the undo happens only when the
							// count already exceeded the three-tier total.
							if (k1 > j1) {
								cursorState[2]--;
								break update;
							}
							if (!cheatFlags[4]) {
								GameData.coins--;
							}
							l1--;
							cursorState[3] = 1;
							// The count now equals a tier threshold; flat index 8 gets a different
							// dialog from the other tiers.
							if (l1 == 0) {
								int i2;
								if ((i2 = cursorState[0] * 3 + findSubIndex(cursorState[0])) != 8) {
									openSubmenu(309, 3, false);
								} else {
									openSubmenu(284, 0, false);
								}
								skipRedraw = true;
								repaintMode = 1;
								repaintCount = 0;
								resetInput();
							}
						}
						needsPaint = true;
					} else if (isKeyPressed(4112)) {
						playMusic(32);
						resetInput();
						cursorState[1]--;
						// Adding 3 before the modulo keeps the result non-negative, so 0 steps
						// back to 2.
						cursorState[1] = (cursorState[1] + 3) % 3;
						cursorState[7] = 1;
						needsPaint = true;
					} else if (isKeyPressed(8256)) {
						playMusic(32);
						resetInput();
						cursorState[1]++;
						cursorState[1] = cursorState[1] % 3;
						cursorState[7] = 1;
						needsPaint = true;
					} else if (isKeyPressed(1028)) {
						playMusic(32);
						resetInput();
						cursorState[5] = cursorState[0];
						cursorState[5]--;
						cursorState[5] = (cursorState[5] + 3) % 3;
						cursorState[4] = 1;
						cursorState[7] = 1;
						needsPaint = true;
					} else if (isKeyPressed(2304)) {
						playMusic(32);
						resetInput();
						cursorState[5] = cursorState[0];
						cursorState[5]++;
						cursorState[5] %= 3;
						cursorState[4] = 1;
						cursorState[7] = 1;
						needsPaint = true;
					}
					// Keeps the previous upgrade so a change can be heard.
					cursorState[9] = GameData.selectedUpgrade;
					// && binds tighter than ||, so either tier 2 of the row is unlocked, or the
					// extra upgrade is unlocked and the flat index is 8.
					if (cursorState[1] == 2 && isUnlockedAt(cursorState[0], cursorState[1]) || GameData.extraUpgradeUnlocked && cursorState[0] * 3 + cursorState[1] == 8) {
						GameData.selectedUpgrade = cursorState[0] * 3 + cursorState[1];
					}
					if (cursorState[9] != GameData.selectedUpgrade) {
						playMusic(33);
					}
				}
				if (currentStage == 7) {
					// On stage 7, leaving is allowed only with nothing pending, matching the
					// softkey set below.
					if (cursorState[2] == 0 && (isKeyPressed(65536) || isTapped(268, 217, 52, 23))) {
						playMusic(33);
						setMode(currentStage);
					}
					setPending(cursorState[2] != 0 ? -1 : -2, -1, false);
				} else if (isKeyPressed(32768) || isTapped(0, 217, 52, 23)) {
					playMusic(33);
					try {
						// Blocks the calling thread for half a second, and an interruption is
						// ignored.
						Thread.sleep(500L);
					} catch (Exception exception) {
					}
					if ((stateFlags & 0x10) == 0) {
						transitionFrames = 10;
						transitionMode = 1;
						setMode(3);
					} else {
						setMode(21);
					}
				}
				updateTransition(true);
			} else {
				inputPending = false;
				repaintCount = 0;
				repaintMode = 1;
				if (dialogResult == 0) {
					if (cursorState[0] == 0) {
						Button button = player;
						button.visible += coinRewards[countCostSteps(0)];
						Button.coinStat = Button.coinStatBase[GameData.gameMode] + coinRewards[countCostSteps(0)];
					} else if (cursorState[0] == 2) {
						GameData.bonusValue += bonusRewards[countCostSteps(2)];
						Button.bonusStat = 800 + bonusRewards[countCostSteps(2)];
					}
					// Stats are recomputed from paid tiers on every result, whatever the selected
					// category.
					Button.coinStat = Button.coinStatBase[GameData.gameMode] + coinRewards[countCostSteps(0)];
					Button.bonusStat = 800 + bonusRewards[countCostSteps(2)];
					return;
				}
				if (dialogTarget == 284 || dialogTarget == 309) {
					// Choice 1 commits the pending coins as points, and any other choice refunds
					// them; pending is cleared either way.
					if (dialogChoice == 1) {
						GameData.addCategoryPoints(cursorState[0], cursorState[2]);
					} else {
						GameData.coins += cursorState[2];
					}
					cursorState[2] = 0;
					cursorState[3] = 0;
					int subIndex;
					if (dialogChoice == 1 && (subIndex = findSubIndex(cursorState[0])) != -1) {
						openOption(tileValues[cursorState[0]][subIndex], false);
						skipRedraw = true;
						repaintMode = 1;
						repaintCount = 0;
						tileState = 0;
					}
					Button.coinStat = Button.coinStatBase[GameData.gameMode] + coinRewards[countCostSteps(0)];
					Button.bonusStat = 800 + bonusRewards[countCostSteps(2)];
					return;
				}
			}
		}
		if (i == 2) {
			GameCanvas.overlayActive = true;
			if (needsPaint || GraphicsUtil.forceRepaint) {
				if (!skipRedraw) {
					GraphicsUtil.graphics = GraphicsUtil.bufferGraphics;
					GameCanvas.paintLayer(1);
					GraphicsUtil.graphics = null;
					GraphicsUtil.graphics = GraphicsUtil.screenGraphics;
					int width = GraphicsUtil.screenWidth;
					int height = GraphicsUtil.screenHeight;
					GraphicsUtil.fillPanel(GraphicsUtil.graphics, 0, 0, width, height, true);
				}
				needsPaint = false;
			}
			// The buffered image is shown every frame, and it is rebuilt only when a repaint is
			// needed.
			GraphicsUtil.graphics.drawImage(GraphicsUtil.bufferImage, 0, 0, 0);
			GameCanvas.paintLayer(1);
			GameCanvas.overlayActive = false;
		}
		if (cheatFlags[4]) {
			// Bit 0x200 of the clock flips every 512 ms, so the label blinks.
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				fonts[1].setPalette(5);
				fonts[1].drawString(GraphicsUtil.graphics, "CHEAT MAX COINS", 160, 20, 17);
				fonts[1].setPalette(0);
			}
		}
		if (i == 4) {
			resetInput();
			keyReleased(53);
		}
	}

	private static void updateMessage(int i) {
		if (i == 0) {
			setPending(-1, -1, false);
			if ((stateFlags & 0x20) != 0) {
				messageText = GraphicsUtil.getText(106);
			} else {
				// One message per game mode, starting at text 330, unless bit 0x20 selects text
				// 106.
				messageText = GraphicsUtil.getText(330 + GameData.gameMode);
			}
			// Wraps 10 pixels in from each side, so a 320-wide screen gives 300.
			wrappedLines = fonts[1].wrapText(messageText, GraphicsUtil.screenWidth - 20, false);
			repaintMode = 0;
			stopPlayback();
		}
		if (i == 1) {
			if (isKeyPressed(16416) || GraphicsUtil.isPointerTapped(0)) {
				playMusic(33);
				setMode(12);
			}
		}
		if (i == 2) {
			GraphicsUtil.graphics.setColor(0);
			GraphicsUtil.fillRect(GraphicsUtil.graphics, 0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
			fonts[1].setPalette(0);
			fonts[1].drawWrapped(GraphicsUtil.graphics, messageText, wrappedLines, GraphicsUtil.screenWidth >> 1, GraphicsUtil.screenHeight >> 1, 0, 999, 17, -1, false);
			fonts[1].finishText();
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				fonts[1].setPalette(0);
				fonts[1].drawString(GraphicsUtil.graphics, GraphicsUtil.getText(38), 160, 193, 17);
			}
		}
	}

	private static void updateHelpScreen(int i) {
		if (i == 0) {
			setPending(-1, -1, false);
			stopPlayback();
			Decoder.open(GraphicsUtil.getText(36), 0);
		}
		if (i == 1) {
			int j = 0;
			// j stays 0 when no listed key is pressed.
			if (isKeyPressed(1028)) {
				j = 21;
			} else if (isKeyPressed(2304)) {
				j = 32;
			} else if (isKeyPressed(4112)) {
				j = 23;
			} else if (isKeyPressed(8256)) {
				j = 24;
			} else if (isKeyPressed(49184)) {
				j = 25;
			} else if (isKeyPressed(65536)) {
				j = 26;
			}
			boolean flag;
			if (flag = Decoder.handleKey(j)) {
				setMode(5);
			}
		}
		if (i == 2) {
			Decoder.paint(GraphicsUtil.graphics);
		}
		if (i == 4) {
			Decoder.setActive(false);
		}
		if (i == 5) {
			Decoder.setActive(true);
		}
	}

	GameController(Object obj, Object obj1) {
		// All state is static, so constructing another controller resets these fields for every
		// user.
		super(obj, obj1);
		lastMode = 0;
		currentStage = -1;
		pendingAction = -1;
		loaded = false;
		visible = true;
		scrollOffset = 0;
		scrollTarget = 0;
	}
}
