import javax.microedition.lcdui.Image;

// This file holds part of the GameController class. This part handles menu and
// transition input, draws the HUD and buttons, and loads sprites and level data for the
// current chapter. Members declared in other parts and used here:
//   void handleState(int state)
//   static void loadSprite(int id)
//   static void loadFrameData(int id)
//   static boolean isReady(int id)
//   static void markPending(int x, int y)
//   static boolean isCurrentPhaseDone()
//   static boolean isPersistentState(int state)
//   static boolean isPhaseActive(int phase)
//   static boolean canContinue()
//   static void loadSprites()
//   static void resetLevel(boolean keep)
//   static void runCommands(byte[] data, int offset)
//   static void loadFlagTable(byte[] data)
//   static void releaseResources2()
//   static void playMusic(int track)
//   static boolean isKeyPressed(int key)
//   static void resetInput()
//   static boolean updateTransition(boolean active)
//   static boolean isTouchHeld(int x, int y, int w, int h)
//   static boolean isTapped(int x, int y, int w, int h)
public final class GameController extends GraphicsUtil {

	public static int stage;
	public static int gameMode;
	public static int mode;
	private static boolean paused;
	private static boolean initPending;
	private static int frameCounter;
	private static int elapsedTicks;
	private static int lastInput = -1;
	private static int pendingBottom = -1;
	private static boolean cheatEnabled = false;
	private static int actionMode;
	private static int postLoadState;
	private static int energyCap;
	private static int coinCap;
	private static boolean finished;
	private static int[] counters;
	private static int[] slotValues;
	private static int actionKind;
	private static boolean endingFlag;
	public static boolean menuActive;
	private static boolean fadeActive;
	private static int hpLevel;
	private static int lastKey;
	private static int confirmY;
	private static boolean dirty;
	private static int[] itemFlags;
	private static int itemCount;
	private static boolean chestOpened;
	static byte[][] frameData;
	public static boolean flagH;
	private static boolean flagD2;
	public static boolean optionFlag;
	private static boolean flagE2;
	private static boolean flagG;
	static World world;
	static int chapter;
	static byte[] byteData;
	public static final byte[][] mapLayouts;
	private static byte[][] objectTable;
	public static Transition currentTransition;
	public static boolean inCombat;
	public static byte[][][] mapLayers;
	public static short[] animFrames;
	static final byte[] colorTable;
	private static int[] slotTargets;
	private static int[] slotOffsets;
	public static boolean persistentMode;
	public static int levelIndex;
	private static TextRenderer buttonImage;
	public static Sprite menuCanvas;
	public static int buttonMode;
	private static int cameraY3;
	public static boolean soundEnabled;
	public static int flags;
	public static TextRenderer[] sprites;
	private static TextRenderer[] activeSprites;
	public static boolean needsRedraw2;
	private static boolean bossAlive;
	private static Image background;


	private void updateState() {
		if (paused) {
			// State 3 is handled before the mode history shifts, so it still sees the old
			// gameMode. After the shift, stage takes gameMode, gameMode takes mode, and mode is
			// cleared to -1.
			handleState(3);
			paused = false;
			initPending = true;
			stage = gameMode;
			gameMode = mode;
			mode = -1;
		}
		if (initPending) {
			// The counters are zeroed before state 0 runs, so initialisation sees a fresh frame
			// count.
			initPending = false;
			frameCounter = 0;
			elapsedTicks = 0;
			handleState(0);
		}
		if (menuActive) {
			int offset;
			if (lastKey == 42) {
				offset = 20;
			} else {
				offset = 0;
			}
			// Touch rows are live unless lastKey is 94. In gameMode 20 they are live only for keys
			// 284 and 309, and the back tap at 158 covers the opposite case.
			if (lastKey != 94 && (gameMode != 20 || (lastKey == 284 || lastKey == 309))) {
				if (hpLevel != 2) {
					for (int i = 0; i < 2; i++) {
						if (isTouchHeld(80, offset + 93 + i * 35, 124, 35)) {
							// Holding row 0 selects choice 1 and holding row 1 selects choice 0.
							confirmY = (i + 1) % 2;
						} else if (isTapped(80, offset + 93 + i * 35, 124, 35)) {
							playMusic(33);
							int key = lastKey;
							actionKind = 3;
							fadeActive = true;
							chestOpened = false;
						}
					}
				} else {
					for (int i = 0; i < itemFlags.length; i++) {
						// An entry with its top bit set cannot be selected or tapped.
						if (isTouchHeld(80, 68 + i * 35 - 15, 124, 35)
								&& (itemFlags[i] & 0x80000000) != Integer.MIN_VALUE) {
							confirmY = i % itemFlags.length;
						}
						if (isTapped(80, 68 + i * 35 - 15, 124, 35)
								&& (itemFlags[i] & 0x80000000) != Integer.MIN_VALUE) {
							playMusic(33);
							if (lastKey == 46) {
								chestOpened = true;
							}
							actionKind = 3;
							fadeActive = true;
						}
					}
				}
			}
			if (fadeActive) {
				resetInput();
			}
			if (hpLevel == 1 || hpLevel == 2) {
				int prevChoice = confirmY;
				if (isKeyPressed(1028)) {
					// The selection wraps around, so with 3 items, moving up from 0 gives (-1+3)%3
					// = 2. itemCount must be above zero.
					confirmY = (--confirmY + itemCount) % itemCount;
				} else if (isKeyPressed(2304)) {
					confirmY = ++confirmY % itemCount;
				}
				if (confirmY != prevChoice) {
					playMusic(32);
					needsRedraw2 = true;
				}
			}
			// && binds tighter than ||, so key 49184 always works, while the tap depends on the
			// key and mode test.
			if (isKeyPressed(49184) || isTapped(0, 217, 52, 23)
					&& (lastKey == 94 || gameMode == 20 && lastKey != 284 && lastKey != 309)) {
				playMusic(33);
				actionKind = 3;
				fadeActive = true;
				if (hpLevel == 0) {
					confirmY = 1;
				}
				lastKey = -1;
			}
			// The confirm corner responds only while dirty is set.
			if (dirty && (isKeyPressed(65536) || isTapped(268, 217, 52, 52))) {
				chestOpened = false;
				playMusic(33);
				fadeActive = true;
				actionKind = 3;
				if (hpLevel == 0) {
					confirmY = 0;
				} else {
					confirmY = 3;
				}
			}
			updateTransition(true);
			// With the pointer active, the selection is forced each frame.
			if (Config.loaded && GraphicsUtil.pointerActive && menuActive && hpLevel == 1) {
				if (lastKey == 28) {
					confirmY = 1;
				} else {
					confirmY = 0;
				}
				needsRedraw2 = true;
			}
			// updateTransition may clear menuActive, and input is reset when the menu closes.
			if (!menuActive) {
				resetInput();
				endingFlag = false;
			}
		} else {
			// Outside menus the pointer position is cleared, so a stale touch does not carry into
			// gameplay.
			if (Config.loaded && GraphicsUtil.pointerActive) {
				GraphicsUtil.pointerX = -1;
				GraphicsUtil.pointerY = -1;
			}
			handleState(1);
		}
		frameCounter++;
		elapsedTicks += GraphicsUtil.frameTime;
	}

	private static void setPending(int bottom, int input, boolean enabled) {
		lastInput = input;
		pendingBottom = bottom;
		cheatEnabled = enabled;
	}

	private static void drawHud() {
		if (sprites != null && sprites[1] != null) {
			sprites[1].setVariant(0);
			// lastInput of -1 draws nothing, and -2 draws the back icon. Any other value is a
			// string id drawn bottom-left (anchor 36 is BOTTOM|LEFT).
			if (lastInput != -1) {
				if (lastInput == -2) {
					if (gameMode == 16 || (gameMode == 20 && (!menuActive || hpLevel == 0)) || lastKey == 94) {
						if (isTouchHeld(0, 217, 52, 23)) {
							sprites[7].drawFrame(GraphicsUtil.graphics, 295, 31, 224, 0, 0, 0);
						} else {
							sprites[7].drawFrame(GraphicsUtil.graphics, 294, 31, 224, 0, 0, 0);
						}
					}
				} else {
					int key;
					sprites[1].drawString(GraphicsUtil.graphics, GraphicsUtil.getString(key = lastInput), 3,
							GraphicsUtil.screenHeight - 3, 36);
				}
			}
			// pendingBottom of -1 draws nothing, -3 draws a fixed module, and -2 draws only in the
			// listed modes. The held frame is one above the normal frame.
			if (pendingBottom != -1) {
				if (pendingBottom == -3) {
					sprites[7].drawModule(GraphicsUtil.graphics, 136, 0, 295, 225, 0, 0, 0);
				} else if (pendingBottom == -2) {
					if (gameMode == 11 || gameMode == 17 || gameMode == 19 || gameMode == 20 || gameMode == 8
							|| gameMode == 16 || gameMode == 6 || gameMode == 18 || gameMode == 12 || gameMode == 20) {
						if (isTouchHeld(268, 217, 52, 23)) {
							sprites[7].drawFrame(GraphicsUtil.graphics, 293, 287, 224, 0, 0, 0);
						} else {
							sprites[7].drawFrame(GraphicsUtil.graphics, 292, 287, 224, 0, 0, 0);
						}
					}
				} else if (isTouchHeld(268, 217, 52, 23)) {
					sprites[7].drawFrame(GraphicsUtil.graphics, 371, 287, 224, 0, 0, 0);
				} else {
					sprites[7].drawFrame(GraphicsUtil.graphics, 370, 287, 224, 0, 0, 0);
				}
			}
		}
		if (inCombat && gameMode == 10 && currentTransition.done && GameCanvas.pendingMessage != null
				&& !canContinue()) {
			if (isTouchHeld(268, 217, 52, 23)) {
				sprites[7].drawFrame(GraphicsUtil.graphics, 371, 287, 224, 0, 0, 0);
				// Returning here keeps the normal frame from being drawn over the held one.
				return;
			}
			sprites[7].drawFrame(GraphicsUtil.graphics, 370, 287, 224, 0, 0, 0);
		}
	}

	// Performs one step of the loading sequence selected by actionMode.
	private static void runStep() {
		// An exception ends only the current step. The counter still advances, so later steps run
		// anyway.
		try {
			if (actionMode == 0) {
				// Step 10 opens the pack and loads entry 0, steps 11 to 66 load entries 1 to 56,
				// and step 67 closes the pack. That gives 57 entries, which matches frameData's
				// size.
				if (energyCap >= 10 && energyCap <= 67) {
					if (energyCap == 10) {
						GraphicsUtil.openPack("/5");
						frameData = new byte[57][];
						for (int idx = 0; idx < 57; idx++) {
							frameData[idx] = null;
						}
						loadFrameData(0);
					} else if (energyCap == 67) {
						GraphicsUtil.closePack();
					} else {
						loadFrameData(energyCap - 10);
					}
				}
				// Step 69 opens the pack and loads entry 0, and steps 70 to 116 load entries 1 to
				// 47. Step 117 does nothing.
				if (energyCap >= 69 && energyCap <= 117) {
					if (energyCap == 69) {
						GraphicsUtil.openPackRaw("/0");
						Sprite.initSlots(48);
						Sprite.setCapacity(100);
						markPending(0, 0);
						isReady(0);
					} else if (energyCap != 117) {
						int idx;
						markPending(idx = energyCap - 69, 0);
						isReady(energyCap - 69);
					}
				} else {
					// This switch also runs for 10 to 67, so its cases must stay outside that
					// range.
					switch (energyCap) {
						case 0:
							bossAlive = true;
							break;
						case 1:
							GameData.loadSettings(true);
							GameData.loadProgress(true);
							// The sound setting is on if it was saved as 1 or flagH is set, and
							// the stored value is rewritten as exactly 0 or 1.
							if (GameData.flags == 1 || flagH) {
								soundEnabled = true;
								GameData.flags = 1;
							} else {
								soundEnabled = false;
								GameData.flags = 0;
							}
							break;
						case 2: {
							int idx = 0;
							int idx2;
							String s1 = "/1";
							GraphicsUtil.openPack(s1);
							GraphicsUtil.primaryTable = (int[]) GraphicsUtil.readObject(idx = 1);
							GraphicsUtil.secondaryTable = (int[]) GraphicsUtil.readObject(idx2 = 0);
							GraphicsUtil.closePack();
							break;
						}
						case 3:
							GraphicsUtil.loadStrings("/EN", 0);
							break;
						case 4:
							GraphicsUtil.openPack("/4");
							break;
						case 5:
							loadSprite(5);
							break;
						case 6:
							loadSprite(7);
							break;
						case 7:
							loadSprite(22);
							loadSprite(19);
							break;
						case 8:
							loadSprite(55);
							loadSprite(61);
							break;
						case 9:
							loadSprite(6);
							GraphicsUtil.closePack();
							break;
						case 118: {
							byte[] bs1;
							int idx;
							GraphicsUtil.openPack("/11");
							bs1 = GraphicsUtil.readData(idx = 0);
							background = Image.createImage(bs1, 0, bs1.length);
							GraphicsUtil.closePack();
							Decoder.init(GloftTASM.instance, GraphicsUtil.screenBuffer, GraphicsUtil.screenWidth,
									GraphicsUtil.screenHeight);
							break;
						}
						case 119:
							postLoadState = 4;
							// bossAlive is set by step 0, so a run that passed through step 0 ends
							// with state 4.
							if (bossAlive) {
								flagD2 = true;
								flagE2 = true;
								break;
							}
							postLoadState = 2;
							break;
					}
				}
			} else if (actionMode == 1) {
				// These resets run on every mode-1 step, not only the first. Fonts and text
				// buffers are kept only in chapters 2 and 7.
				buttonImage = null;
				if (chapter != 2 && chapter != 7) {
					GameCanvas.fontData = null;
					GameCanvas.glyphData = null;
					GameCanvas.glyphWidths = null;
				}
				if (chapter != 2 && chapter != 7) {
					GameCanvas.textBuffer = null;
					GameCanvas.textLines = null;
				}
				buttonMode = 0;
				cameraY3 = 0;
				if (menuCanvas != null) {
					menuCanvas.setTarget((-1), (-1));
				}
				// Step 9 opens the pack and loads sprite 0, steps 10 to 72 load sprites 1 to 63,
				// and step 73 closes the pack.
				if (energyCap >= 9 && energyCap <= 73) {
					if (energyCap == 9) {
						GraphicsUtil.openPack("/4");
						loadSprite(0);
					} else if (energyCap == 73) {
						GraphicsUtil.closePack();
					} else {
						loadSprite(energyCap - 9);
					}
				} else {
					switch (energyCap) {
						case 0:
							releaseResources2();
							for (int idx = 0; idx < 64; idx++) {
								if (!isPersistentState(idx) && sprites[idx] != null) {
									sprites[idx].release();
									sprites[idx] = null;
								}
							}
							if (chapter > 0) {
								flags &= ~2;
							}
							break;
						case 1:
							GraphicsUtil.loadStrings("/EN", 0 + chapter + 1);
							break;
						case 2:
							if (isPhaseActive(chapter)) {
								// The counter is incremented after this step, so the next step run
								// is 6, which skips the sprite and layer steps 3 to 5.
								energyCap = 5;
								break;
							}
							if (activeSprites == null) {
								activeSprites = new TextRenderer[3];
							}
							GraphicsUtil.openPack("/9");
							// The chapter layout holds the slot and sprite id at 0 and 1, at 4 and
							// 5, and then in groups of four from 8. activeSprites has 3 entries,
							// so slot values must be 0 to 2.
							activeSprites[mapLayouts[chapter][0]] = loadSpriteSimple(mapLayouts[chapter][1], 1, true,
									true);
							break;
						case 3:
							if (isCurrentPhaseDone()) {
								activeSprites[mapLayouts[chapter][4]] = loadSpriteSimple(mapLayouts[chapter][5], 1,
										false, false);
								activeSprites[mapLayouts[chapter][4]].setVariant(0);
								break;
							}
							activeSprites[mapLayouts[chapter][4]] = loadSpriteSimple(mapLayouts[chapter][5], 1, true,
									true);
							break;
						case 4:
							for (int idx = 8; idx < mapLayouts[chapter].length; idx += 4) {
								byte slot = mapLayouts[chapter][idx];
								if (isCurrentPhaseDone()) {
									activeSprites[slot] = loadSpriteSimple(mapLayouts[chapter][idx + 1], 1, false,
											false);
									activeSprites[slot].setVariant(0);
								} else {
									activeSprites[slot] = loadSpriteSimple(mapLayouts[chapter][idx + 1], 1, true, true);
								}
							}
							GraphicsUtil.closePack();
							break;
						case 5:
							GraphicsUtil.openPack("/8");
							Sprite.setViewport(320, 240, 20, 20);
							// Each group from 4 gives a slot and a base entry at idx+2. The layer
							// reads entries base+2, base and base+1, in that order.
							for (int idx = 4; idx < mapLayouts[chapter].length; idx += 4) {
								byte slot;
								int idxA;
								byte slotB;
								int idxC;
								Sprite.loadLayer((slot = mapLayouts[chapter][idx]),
										GraphicsUtil.readData((idxA = mapLayouts[chapter][idx + 2] + 2)),
										GraphicsUtil.readData((slotB = mapLayouts[chapter][idx + 2])),
										GraphicsUtil.readData((idxC = mapLayouts[chapter][idx + 2] + 1)),
										activeSprites[mapLayouts[chapter][idx]], mapLayouts[chapter][4], 16, 1, 2);
							}
							GraphicsUtil.closePack();
							break;
						case 6: {
							int idx;
							GraphicsUtil.openPack("/6");
							byteData = GraphicsUtil.readData(idx = chapter);
							GraphicsUtil.closePack();
							break;
						}
						case 7: {
							int idx;
							GraphicsUtil.openPack("/7");
							byte[] bs1 = GraphicsUtil.readData(idx = chapter);
							int idxA = 0;
							idxA++;
							short s1;
							// The count is a signed byte, so a valid file keeps it within 0 to
							// 127.
							mapLayers = new byte[s1 = (short) bs1[0]][][];
							animFrames = new short[s1];
							Object o1 = null;
							// Copies each script block into its own array and appends the
							// offset of its command list as two little-endian bytes.
							for (int idxC = 0; idxC < s1; idxC++) {
								animFrames[idxC] = GraphicsUtil.readShort(bs1, idxA);
								idxA += 2;
								byte b1 = bs1[idxA++];
								idxA += 2;
								mapLayers[idxC] = new byte[b1][];
								int[] is = new int[b1];
								for (int i4 = 0; i4 < b1; i4++) {
									int i5 = idxA;
									byte b2 = bs1[idxA++];
									idxA++;
									// Block types 2 and 3 carry two extra header bytes before the
									// command count.
									switch (b2) {
										case 2:
											idxA += 2;
											break;
										case 3:
											idxA += 2;
											break;
									}
									short commandCount = GraphicsUtil.readShort(bs1, idxA);
									idxA += 2;
									int i6 = idxA;
									for (int i7 = 0; i7 < commandCount; i7++) {
										idxA += 2;
										byte b3 = bs1[idxA++];
										for (int i8 = 0; i8 < b3; i8++) {
											int i9;
											// Opcodes of 100 and above take their operand length
											// from colorTable at n-100. Lower opcodes use the
											// fixed sizes below, and opcodes not listed there take
											// no operands.
											if ((i9 = bs1[idxA++] & 0xFF) >= 100) {
												idxA += colorTable[i9 - 100];
											} else {
												switch (i9) {
													case 11:
													case 12:
													case 21:
													case 31:
													case 41:
														idxA += 2;
														idxA += 2;
														break;
													case 22:
													case 42:
														idxA += 3;
														break;
													case 23:
													case 24:
													case 43:
													case 44:
														idxA += 4;
														break;
													case 32:
														idxA += 2;
														break;
													case 34:
													case 35:
													case 36:
														// Since + binds tighter than <<, this skips
														// ((n-34)%3+1)*2+2 bytes, so opcodes 34, 35 and 36
														// skip 4, 6 and 8.
														idxA += ((i9 - 34) % 3 + 1 << 1) + 2;
														break;
													case 37:
													case 38:
													case 39:
														// Opcodes 37, 38 and 39 give (n-34)%3 = 0, 1 and 2,
														// so they skip 2, 4 and 6 bytes.
														idxA += (i9 - 34) % 3 + 1 << 1;
														break;
												}
											}
										}
									}
									// Each block's bytes are copied with two spare bytes at the
									// end, which hold the command list's offset from the block
									// start, low byte first. For example, a block starting at 100,
									// with its command list at 106 and ending at 130, becomes a
									// 32-byte array ending in 6, 0. Only the low 16 bits of the
									// offset are kept.
									int i7 = idxA - i5;
									mapLayers[idxC][i4] = new byte[i7 + 2];
									is[i4] = i6 - i5;
									System.arraycopy(bs1, i5, mapLayers[idxC][i4], 0, i7);
									mapLayers[idxC][i4][i7] = (byte) is[i4];
									mapLayers[idxC][i4][i7 + 1] = (byte) (is[i4] >> 8);
								}
							}
							GraphicsUtil.closePack();
							break;
						}
						case 8:
							loadFlagTable(byteData);
							break;
						case 74:
							GraphicsUtil.openPack("/10");
							for (int idx = 0; idx < objectTable.length; idx++) {
								if (sprites[objectTable[idx][0]] != null) {
									byte slot;
									sprites[objectTable[idx][0]].addPalette(objectTable[idx][1],
											GraphicsUtil.readData((slot = objectTable[idx][2])));
								}
							}
							GraphicsUtil.closePack();
							break;
						case 75:
							loadSprites();
							break;
						case 76:
							runCommands(byteData, 0);
							break;
						case 77:
							resetLevel(false);
							break;
					}
				}
			} else if (actionMode == 2) {
				// The button sprite is loaded once and then reused by later mode-2 steps, until a
				// mode-1 step clears it.
				if (buttonImage == null) {
					GraphicsUtil.openPack("/4");
					buttonImage = new TextRenderer();
					buttonImage = loadSpriteSimple(63, 1, true, true);
					GraphicsUtil.closePack();
				}
				switch (energyCap) {
					case 0:
						GameCanvas.shutdown();
						releaseResources2();
						GameCanvas.textBuffer = null;
						GameCanvas.textLines = null;
						GameCanvas.fontData = null;
						GameCanvas.glyphData = null;
						GameCanvas.glyphWidths = null;
						break;
					case 1:
						releaseResources();
						break;
					case 2:
						for (int idx = 0; idx < 64; idx++) {
							if (!isPersistentState(idx)) {
								if (sprites[idx] != null) {
									sprites[idx].release();
								}
								sprites[idx] = null;
							}
						}
						break;
					case 3:
						GraphicsUtil.openPack("/4");
						sprites[3] = loadSpriteSimple(3, 1, true, true);
						GraphicsUtil.closePack();
						counters[0] = 0;
						counters[2] = 0;
						break;
				}
			}
		} catch (Exception ex) {
		}
		// Each call runs one step and then advances energyCap by one. Once it reaches coinCap,
		// finished is set and the counter stops.
		if (!finished) {
			if (energyCap >= coinCap) {
				finished = true;
				return;
			}
			energyCap++;
		}
	}

	private static void releaseResources() {
		if (activeSprites != null) {
			for (int idx = 0; idx < activeSprites.length; idx++) {
				if (activeSprites[idx] != null) {
					activeSprites[idx].release();
					activeSprites[idx] = null;
				}
			}
		}
		for (int idx = 0; idx < 3; idx++) {
			Sprite.releaseLayer(idx);
		}
		GameCanvas.releaseCache();
	}

	private static TextRenderer loadSpriteFull(int id, int count, boolean first, boolean second, boolean third) {
		return loadSpriteCore(id, count, 0, 0, true, true, true);
	}

	/**
	 * This always passes a count of 1, so only image set 0 is prepared.
	 */
	private static TextRenderer loadSpriteSimple(int id, int count, boolean first, boolean second) {
		return loadSpriteCore(id, 1, 0, 0, first, second, false);
	}

	private static TextRenderer loadSpriteCore(int id, int count, int offsetX, int offsetY, boolean keep, boolean flag,
			boolean cache) {
		TextRenderer renderer;
		TextRenderer renderer1 = renderer = new TextRenderer();
		int startId = id;
		renderer1.load(GraphicsUtil.readData(id), 0);
		if (cache) {
			renderer.setOptimized(true);
		}
		// count is a bit mask, and each set bit b prepares image set b, but only when keep is
		// true. For example, a count of 5 prepares sets 0 and 2.
		for (int bit = 0; count >> bit != 0; bit++) {
			if ((count >> bit & 1) != 0 && keep) {
				renderer.prepareImages(bit, 0, (-1), (-1));
			}
		}
		if (keep && flag) {
			TextRenderer renderer2 = renderer;
			renderer.setPreloaded(true);
		}
		// Loading sprite 51 also rebuilds GameCanvas.fontData from it.
		if (id == 51) {
			GameCanvas.fontData = GameCanvas.buildFont(renderer, 0, 32);
		}
		return renderer;
	}
}
