import javax.microedition.lcdui.Graphics;

public final class GameController extends GraphicsUtil
{
	public  static int  gameMode;//游戏状态
	
	public  static int mode;

	private static int lastInput = -1;
	private static int pendingBottom = -1;
	private static boolean cheatEnabled = false;

	private static int actionTimer;
	private static boolean finished;

	private static int[] itemFlags;// 高位 0x80000000 为标记位

	private static int cursor;

	public  static boolean menuActive;//标志位，菜单面板是否显示

	private static boolean fadeActive;

	private static int hpLevel; //面板类型 0—2

	private static int  lastKey;

	private static int confirmY;// 当前选中的按钮

	private static boolean dirty;

	private static int shieldTimer;

	private static int[] itemFlags2; // 面板按钮：低位为文本编号，高位 0x80000000 为标记

	private static int itemCount;

	private static int pendingTouchY;

	private static int pendingItem;

	private static int pendingTextY;

	private static boolean chestOpened;

	public static boolean gameOver;

	public static boolean isReady;

	static Button player;


	static Sprite assets;

	public static int fadeToColor;

	static int activeCommand;
	static int bombs;
	static int activeKeys;
	static int frameKeys;
	static int keyHoldFrames;

	private static int inputSnapshot;
	private static int jumpPower;
	private static int gravity;
	private static int commandStep;

	private static int feedbackTimer;

	private static int[] keySequence;
	private static int keySequenceIndex;
	private static boolean anyCheatOn;
	private static boolean cheatMenuOpen;
	private static int cheatSelection;
	private static int cheatIndex;

	public static boolean[] cheatFlags;
	private static String[] cheatNames;

	private static boolean isDirty;
	private static boolean drawing;

	public static TextRenderer[] sprites;

	private static String statusText;
	private static int frameDelay;
	public  static short[] chunk; //文本换行结果
	public  static boolean needsRedraw2;

	private static int frameCounter2;
	private static int fps;//用于帧率计算
	private static long lastFpsTime;

	private static int lastActionTime;
	private static int endX;

	private static int cachedKey;//hideNotify 时保存的曲目，showNotify 时恢复


	/**
	 * Draws one frame. The cheat menu replaces the whole frame, and the other overlays are drawn
	 * last so they sit on top of the game or menu image.
	 */
	final void render()
	{
		// 查找当前按下的按键
		int key = -1;
		if (Config.isTouch)
		{
			for (int i = keyCount; --i >= 0;)
				if (keyStates[i] == 1)
				{
					key = i;
					break;
				}
		}
		else if (keyMask != 0)
		{
			for (int i = keyCount; --i >= 0;)
				if ((keyMask & 1 << i) != 0)
				{
					key = i;
					break;
				}
		}

		if (key != -1)
		{
			lastActionTime = frameTime;
		}
		// 检测无操作时间
		if (frameTime - lastActionTime > endX)
		{
			lastActionTime = 0;
		}

		if (cheatMenuOpen)
		{
			drawOverlay();
			return;
		}

		// needsRedraw2 是渲染状态
		if (gameMode != 10 && ((needsRedraw2 || hasFocus)) && (actionTimer != 10))
		{
			buffer.setColor(0x000000);
			final int bufferWidth = width;
			final int bufferHeight = height;
			fillRect(buffer, 0, 0, bufferWidth, bufferHeight);
		}

		if (menuActive)
		{
			// 底色转变为黑色
			final int bufferWidthBlack = width;
			final int bufferHeightBlack = height;
			fillRect(buffer, 0, 0, bufferWidthBlack, bufferHeightBlack, true);
			// 保存当前颜色
			int oldColor = buffer.getColor();
			buffer.setColor(0);
			final int bufferShow = width;
			final int bufferShowHeight = height;
			fillRect(buffer, 0, 0, bufferShow, bufferShowHeight);
			buffer.setColor(oldColor);

			int contentStartY = 0;
			if (hpLevel == 2)
			{
				// Block height is the description height plus 8 per entry plus 82. It is centered
				// on y=120. For example, shieldTimer 20 and 3 entries give 126, so contentYPos =
				// 120 - 63 + 10 = 67.
				int itemHeightTotal = shieldTimer + (itemFlags2.length << 3);
				itemHeightTotal += 82;
				TextRenderer firstPanel = sprites[55];
				Graphics g2 = buffer;
				final int panelW = 160;
				final int panelH = 120;
				firstPanel.drawPanel(g2, 13, 0, panelW, panelH, 0, 0, 0);

				int contentYPos = 120 - (itemHeightTotal >> 1)
						+ (shieldTimer >> 1);
				if (!gameOver && (lastKey == 46))
					contentYPos -= 8;

				//中间显示的文本描述框
				sprites[1].setStyle(1);
				chunk = sprites[1].wrap(statusText, 258, false);
				sprites[1].drawWrapped(buffer, statusText, chunk, width >> 1, contentYPos, 0, 999, 3, -1, false);

				int itemY = contentYPos + ((shieldTimer >> 1) + 8 + 33);
				for (int fy = 0; fy < itemFlags2.length; fy++)
				{
					// fill with silver
					buffer.setColor(0xC0C0C0);
					fillRect(buffer, 95, itemY - 10 - 22 + 3, 131, 23);
					// border dark
					buffer.setColor(0x000000);
					drawRect(buffer, 91, itemY - 10 - 22 - 4, 132, 27);
					// base white
					buffer.setColor(0xFFFFFF);
					if (fy == GameData.selectedIndex)
						buffer.setColor(0xFF0000); // currently selected gets red base/border
					fillRect(buffer, 92, itemY - 10 - 22 - 3, 131, 26);
					// inner fill black
					buffer.setColor(0x000000);
					fillRect(buffer, 95, itemY - 10 - 22, 125, 20);
					sprites[1].setStyle(0);

					// touched visual feedback
					if (fy == confirmY && (itemFlags[fy] & 0x80000000) != Integer.MIN_VALUE
							&& isTouchHeld(95, itemY - 10 - 22, 124, 20))
					{
						drawButton(95, itemY - 10 - 22, 125, 20);
						sprites[1].setStyle(0);
					}

					// 高位标记的条目换用样式 2
					if ((itemFlags2[fy] & 0x80000000) != 0)
						sprites[1].setStyle(2);

					// The low 28 bits select the text. The high flag bit is masked off so it never
					// reaches getText.
					sprites[1].drawText(buffer, getText((itemFlags2[fy] & 0x0FFFFFFF)),
							width >> 1, itemY - 1 - 22, 3);

					// touch detection and defer drawing pressed state to next frames
					if (fy == confirmY && (itemFlags[fy] & 0x80000000) != Integer.MIN_VALUE
							&& isTapped(95, itemY - 10 - 22, 124, 20))
					{
						// A tap keeps the pressed look for the next 3 frames. The position and
						// entry are stored because the loop has moved on by the time they are
						// drawn.
						feedbackTimer = 3;
						pendingTouchY = itemY - 10 - 22;
						pendingItem = fy;
						pendingTextY = itemY - 1 - 22;
					}

					itemY += 33;
				}

				// draw deferred pressed-state from a previous tapped frame
				if (feedbackTimer > 0)
				{
					drawButton(95, pendingTouchY, 124, 20);
					sprites[1].setStyle(0);
					sprites[1].drawText(buffer, getText((itemFlags2[pendingItem] & 0x0FFFFFFF)),
							width >> 1, pendingTextY, 3);

					// Counts down once per drawn frame. The clamp keeps it from going below 0.
					feedbackTimer--;
					if (feedbackTimer < 0)
						feedbackTimer = 0;
				}

				if (!gameOver && (lastKey == 46))
				{
					String descText = getText(324);
					sprites[1].setStyle(1);
					chunk = sprites[1].wrap(descText, 258, false);
					sprites[1].drawWrapped(buffer, descText, chunk, width >> 1, itemY + 33 - 52, 0, 999, 3,-1, false);
				}
			}
			else if (hpLevel == 0)
			{
				TextRenderer bgPanel = sprites[55];
				Graphics g2 = buffer;
				final int panelW = 160;
				final int panelH = 120;
				bgPanel.drawPanel(g2, 13, 0, panelW, panelH, 0, 0, 0);
				// draw statusText centered
				sprites[1].setStyle(1);
				chunk = sprites[1].wrap(statusText, 258, false);
				sprites[1].drawWrapped(buffer, statusText, chunk, width >> 1, 120, 0, 999, 3, -1, false);
				sprites[1].setStyle(0);
			}
			else if (hpLevel == 1)
			{
				int itemHeightTotal = shieldTimer + (itemCount << 3);
				itemHeightTotal += 98;
				TextRenderer firstPanel = sprites[55];
				Graphics g2 = buffer;
				final int panelW = 160;
				final int panelH = 120;
				firstPanel.drawPanel(g2, 13, 0, panelW, panelH, 0, 0, 0);
				int contentYPos = 120 - (itemHeightTotal >> 1)
						+ 8 + (shieldTimer >> 1) + ((lastKey == 232) ? -10 : 0);

				sprites[1].setStyle(1);
				chunk = sprites[1].wrap(statusText, 258, false);

				sprites[1].drawWrapped(buffer, statusText, chunk, width >> 1, contentYPos, 0, 999, 3, -1, false);
				contentYPos += (shieldTimer >> 1) + 33 + 8;
				// 两个按钮的矩形框
				buffer.setColor(0xC0C0C0);
				fillRect(buffer, 95, contentYPos - 10 + 3, 131, 23);
				fillRect(buffer, 95, contentYPos - 10 + 33 + 3, 131, 23);
				// border dark
				buffer.setColor(0x000000);
				drawRect(buffer, 91, contentYPos - 10 - 4, 132, 27);
				drawRect(buffer, 91, contentYPos - 10 + 33 - 4, 132, 27);
				// base white
				buffer.setColor(0xFFFFFF);
				fillRect(buffer, 92, contentYPos - 10 - 3, 131, 26);
				fillRect(buffer, 92, contentYPos - 10 + 33 - 3, 131, 26);
				// 高亮区域
				if (!fadeActive)
				{
					if ((lastKey == 46) || (lastKey == 232))
					{
						buffer.setColor(0xFF0000);
						int offset = 0;
						// confirmY 1 highlights the upper button. Any other value highlights the
						// lower one, 33 px down.
						if (confirmY == 1) offset = 0;
						else offset = 33;
						fillRect(buffer, 92, contentYPos - 10 - 3 + offset, 130, 26);
					}
				}
				// inner fill black
				buffer.setColor(0x000000);
				fillRect(buffer, 95, contentYPos - 10, 125, 20);
				fillRect(buffer, 95, contentYPos - 10 + 33, 125, 20);

				// touched visual feedback
				if (confirmY != 3 && isTouchHeld(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 124, 20))
				{
					drawButton(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 125, 20);
				}

				// detection and defer drawing pressed state to next frames
				if (isTapped(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 124, 20))
				{
					feedbackTimer = 3;
				}

				// draw deferred pressed-state from a previous tapped frame
				if (feedbackTimer > 0)
				{
					drawButton(95, contentYPos - 10 + ((confirmY == 1) ? 0 : 33), 125, 20);
					feedbackTimer--;
					if (feedbackTimer < 0)
						feedbackTimer = 0;
				}

				sprites[1].setStyle(0);
				sprites[1].drawText(buffer, (lastKey == 232) ? getText(298) : getText(6), width >> 1, contentYPos, 3);


				contentYPos += 33;
				sprites[1].setStyle(0);
				sprites[1].drawText(buffer, (lastKey == 232) ? getText(299) : getText(7), width >> 1, contentYPos, 3);

				if (lastKey == 232)
				{
					String item0Desc = getText(328);
					if (confirmY == 0) item0Desc = getText(329);
					// Falls back to an empty string so wrap and drawWrapped get a non-null text.
					if (item0Desc == null) item0Desc = "";
					sprites[1].setStyle(1);
					chunk = sprites[1].wrap(item0Desc, 258, false);
					sprites[1].drawWrapped(buffer, item0Desc, chunk, width >> 1, contentYPos + (shieldTimer << 1) + 33 - 10, 0, 999, 3, -1, false);
				}
				sprites[1].setStyle(0);

			}

			{
				// 临时改写后绘制 HUD，再恢复原值
				int temp2 = lastInput;
				int temp3 = pendingBottom;
				boolean temp5 = cheatEnabled;
				if (dirty)
				{
					if (lastKey == 28)
						setPending(-3, -2, true);
					else
						setPending(-2, -2, true);
				}
				else setPending(-1, -2, true);

				drawHud();

				setPending(temp3, temp2, temp5);
			}


			// Cleared after the menu is drawn. The full-screen black clear then runs only while
			// hasFocus is set or a redraw is requested again.
			needsRedraw2 = false;
		}
		else 
		{
			handleState(2);
			drawHud();
		}

		if (cheatFlags[12])
		{
			int free_kb = (int)(Runtime.getRuntime().freeMemory() / 1024);
			int total_kb = (int)(Runtime.getRuntime().totalMemory() / 1024);

			// 内存信息显示
			if (sprites != null && sprites[1] != null && sprites[1].font != null)
			{
				final int bufferWidth = width;
				final int bufferHeight = height;
				fillRect(buffer, 0, 0, bufferWidth, bufferHeight,true);
				buffer.setColor(0x000000);
				final int dCurrentWidth = width;
				fillRect(buffer, 0, 0, dCurrentWidth, 20);

				// 绘制文字
				buffer.setColor(0xFFFFFF);
				drawText("HEAP = " + (total_kb - free_kb) + "K / " + total_kb + "K" + "    usetime :" + getTimeText(), 5, 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (cheatFlags[0])
		{
			// 帧率计算和绘制
			frameCounter2++;
			long newTime = System.currentTimeMillis();
			if (newTime - lastFpsTime > 1000)
			{
				// Recomputed only after more than 1000 ms, so the divisor is never zero. For
				// example, 31 frames over 1033 ms give 30.
				fps = frameCounter2 * 1000 / (int)(newTime - lastFpsTime);
				frameCounter2 = 0;
				lastFpsTime = newTime;
			}

			if (sprites != null && sprites[1] != null && sprites[1].font != null)
			{
				// With the heap bar shown, the FPS bar sits below it.
				int fpsYOffset = cheatFlags[12] ? 20 : 0; // 如果heap信息显示，往下移动fps
				final int bufferWidth = width;
				final int bufferHeight = height;
				fillRect(buffer, 0, 0, bufferWidth, bufferHeight,true);
				buffer.setColor(0x000000);
				final int dCurrentWidth = width / 3;
				fillRect(buffer, 0, fpsYOffset, dCurrentWidth, 20);

				// 绘制帧率文本
				buffer.setColor(0xFFFFFF);
				drawText("FPS = " + fps, 5, fpsYOffset + 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		Sprite.advanceFrames();

		if (anyCheatOn)
		{
			drawOverlay();
		}
	}


	public final void update()
	{
		if (activeCommand != 0)
		{
			gravity = activeCommand;
			commandStep = 0;
		}

		commandStep++;

		// A change in held keys resets the counter to -1, so the increment below makes the first
		// held frame count 0.
		if (frameKeys != activeKeys)
		{
			keyHoldFrames = -1;
		}

		if (frameKeys != 0)
		{
			keyHoldFrames++;
		}

		frameKeys = activeKeys;
		// Per-frame latching: bits also set in jumpPower are stripped from the new command and
		// from the held keys, then bombs and jumpPower are cleared so each is seen for one frame
		// only.
		activeCommand = (bombs & (~jumpPower));
		inputSnapshot = jumpPower;

		activeKeys &= (~jumpPower);
		bombs = 0;
		jumpPower = 0;

		if (cheatMenuOpen)
		{

			if (cheatFlags[11])
			{
				GameData.level = 2;
			}
			else
			{
				GameData.level = GameData.readSetting(23);
			}
			// Twelve rows, 20 px high and 220 px wide, each toggling its cheat. anyCheatOn is then
			// rebuilt as the OR of all flags.
			for (int i = 0; i < 12; ++i)
			{
				if (isTapped(0, 20 * i, 220, 20))
				{
					cheatSelection = i;
					new StringBuffer().append("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXxx======cheat=").append(cheatSelection)
							.append(" ").append(i);
					cheatFlags[cheatSelection] = (!cheatFlags[cheatSelection]);

					anyCheatOn = false;

					for (int j = 0; j < cheatNames.length; ++j)
					{
						anyCheatOn |= cheatFlags[j];
					}
				}
			}

			// Up and down moves wrap around the list.
			if (isKeyPressed(1028))
			{
				cheatSelection--;
				if (cheatSelection < 0)
				{
					cheatSelection = cheatNames.length - 1;
				}
			}
			else if (isKeyPressed(2304))
			{
				cheatSelection++;
				if (cheatSelection >= cheatNames.length)
				{
					cheatSelection = 0;
				}
			}
			else if (isKeyPressed(16416))
			{
				
				cheatFlags[cheatSelection] = (!cheatFlags[cheatSelection]);

				anyCheatOn = false;

				for (int i = 0; i < cheatNames.length; ++i)
				{
					anyCheatOn |= cheatFlags[i];
				}

				// Turning cheat 11 on forces unlock and level 8. Turning it off reloads both from
				// settings 19 and 23.
				if (cheatSelection == 11)
				{
					if (cheatFlags[11])
					{
						GameData.unlockedFlag = true;
						GameData.level = 8;
					}
					else
					{
						GameData.unlockedFlag = (GameData.readSetting(19) == 1);
						GameData.level = GameData.readSetting(23);
					}
				}
			}
			else if (hasPendingCommand() || isTapped(220, 0, 580, 480))
			{
				cheatMenuOpen = false;
				needsRedraw2 = true;
				resetInput();
			}
		}
		else
		{
			// 依次点击左上、右上、左下区域打开作弊菜单
			if ((cheatIndex >= 0) && (cheatIndex <= 3))
			{
				if (isTapped(0, 0, 100, 100)) cheatIndex++;
				else if (GraphicsUtil.isReleased(0)) cheatIndex = 0;
			}
			else if ((cheatIndex >= 4) && (cheatIndex <= 6))
			{
				if (isTapped(220, 0, 100, 100))
				{
					cheatIndex++;
				}
				else if (GraphicsUtil.isReleased(0))
				{
					cheatIndex = 0;
				}
			}
			else if (cheatIndex >= 7)
			{
				if (isTapped(0, 140, 100, 100)) cheatIndex++;
				else if (GraphicsUtil.isReleased(0)) cheatIndex = 0;
			}
			else
			{
				cheatIndex = 0;
			}

			if (cheatIndex == 10)
			{
				cheatIndex = 0;
				resetInput();
				cheatMenuOpen = true;
			}

			// 按键序列输入完成后打开作弊菜单
			if (anyCheatOn && isKeyPressed(262144))
			{
				resetInput();
				cheatMenuOpen = true;
			}
			else if (isKeyPressed(keySequence[keySequenceIndex]))
			{
				keySequenceIndex++;

				if (keySequenceIndex == keySequence.length)
				{
					keySequenceIndex = 0;

					resetInput();

					cheatMenuOpen = true;
				}
			}
			else if (hasPendingCommand())
			{
				keySequenceIndex = 0;
			}
		}

		// Game logic is frozen while the cheat menu is open, including the frame in which it
		// opens.
		if (cheatMenuOpen)
		{
			return;
		}

		updateState();
	}


	public final void hideNotify()
	{
		// isDirty is set only when the game has not finished.
		if (finished)
		{
			isDirty = false;
		}
		else
		{
			isDirty = true;
		}

		if (isActive) return;

		try
		{
			// A stored value of 16 is treated like no stored track. Any read failure also leaves
			// nothing to resume.
			if (Sprite.hasStoredKey(0))
			{
				cachedKey = Sprite.readStoredKey(0);
				if (cachedKey == 16)
				{
					cachedKey = -1;
				}
			}
			else
			{
				cachedKey = -1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cachedKey = -1;
		}
		// Playback is stopped before the superclass is notified and before state 5 is handled.
		requestStop();
		super.hideNotify();
		handleState(5);
	}

	public final void showNotify()
	{
		if (!isActive) return;
		super.showNotify();

		handleState(4);
		if (gameMode == 20)
		{
			handleState(1);
		}
		// Outside mode 10, the saved track resumes, and mode 15 sets the cursor from the high bit
		// of itemFlags[0].
		if (gameMode != 10)
		{
			if (cachedKey != -1) playTrack(cachedKey);
			if (gameMode == 15)
			{
				if ((itemFlags[0] & 0x80000000) == Integer.MIN_VALUE)
					cursor = 1;
				else
					cursor = 0;
			}
			needsRedraw2 = true;
		}
		else
		{
			if (!hasActiveMode())
			{
				drawing = true;
				setMode(7);
			}	
		}

		// Same as menuActive && hpLevel == 1. This resets the two-button selection, with lastKey
		// 28 selecting the upper button.
		if (!(!menuActive || (hpLevel != 1)))
		{
			if ((lastKey == 28))
				confirmY = 1;
			else
				confirmY = 0;
			needsRedraw2 = true;
		}
	}
}
