/*
 * Runs a game screen that scales and warps pixel buffers, fades a full-screen colour, tracks key
 * state as bitmasks and moves the camera once per frame. Positions are fixed point with 8
 * fractional bits, so 22528 is 88 pixels (half of the 176-pixel-wide screen), 28160 is 110 pixels
 * (half of its 220-pixel height), and 45056 and 56320 are the full screen. keyPressed and
 * keyReleased OR key bits into masks that the is* queries test, and clearKeys or clearSpecialKeys
 * wipe them. updateCamera picks a target from cameraMode and the player's state, clamps it to
 * levelBounds, eases or snaps cameraX and cameraY towards it, adds quake jitter, scrolls the
 * room's layers, and writes viewRect and extendedViewRect for the rest of the frame.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseGame {

	public static int sceneId;
	private static boolean running;
	private static int pendingIndex = -1;
	private static boolean initialized;
	private static byte[] levelData;
	private static int[] failMenuIds = new int[]{229, 101, 60};
	private static int[] workBuffer;
	public static int[] valueTable;
	private static int[] auxBuffer;
	public static int frameCount;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static int[] menuItems;
	public static boolean paused;
	public static boolean gameOver;
	public static boolean levelComplete;
	static Player player;
	static int levelIndex;
	static int roomIndex;
	private static byte[] roomScrollTypes;
	/**
	 * Indexed by roomIndex; updateCamera reads every fourth entry from index 4 as a layer id to
	 * scroll, and scroll type 2 also takes entry 4 as the layer whose width sets the wrap.
	 */
	public static final byte[][] stageLayers = {
		{1, 0, 3, 0, 2, 1, 3, 10, 0, 2, 0, 20},
		{1, 0, 3, 0, 2, 1, 9, 10, 0, 2, 6, 20},
		new byte[0],
		{1, 3, 3, 0, 2, 4, 15, 10, 0, 5, 12, 20},
		{1, 6, 3, 0, 2, 7, 21, 10, 0, 8, 18, 20},
		{1, 3, 3, 0, 2, 1, 27, 10, 0, 2, 24, 20},
		{1, 3, 3, 0, 2, 9, 33, 10, 0, 10, 30, 20},
		new byte[0],
		{1, 6, 3, 0, 2, 7, 39, 10, 0, 8, 36, 20},
		{1, 0, 3, 0, 2, 9, 45, 10, 0, 10, 42, 20}
	};
	static boolean levelLoaded;
	public static boolean inputLocked;
	public static int selectedItem;
	private static int[] levelOffsets;
	private static boolean musicLoaded;
	private static boolean soundLoaded;
	private static boolean imagesLoaded;
	private static boolean textLoaded;
	private static int cachedSrcWidth;
	private static int cachedSrcHeight;
	private static int cachedDstWidth;
	private static int cachedDstHeight;
	private static short[] scaleColumns;
	private static short[] scaleRows;
	private static int[] scaleSrcOffsets;
	private static int[] scaleDstOffsets;
	public static boolean fadeActive;
	public static int fadeColor;
	public static int fadeTargetColor;
	public static int fadeStep;
	private static int offsetX;
	private static int shakeLevel;
	public static int gameState;
	public static SoundPlayer overlaySprite;
	/**
	 * Each entry ORs bits from keyBit, often a digit with a game key: 1028 is 1024 (code -1) plus
	 * 4 ('2'), 16416 is 16384 (code -5) plus 32 ('5'), and 2304 is 2048 (code -2) plus 256 ('8').
	 */
	public static final int[] keyMasks = {1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
	static int keysJustPressed;
	private static int keysDown;
	private static int keysHeld;
	private static int keysPressed;
	static int keyDelay;
	private static int keysReleased;
	private static int keysUp;
	private static int lastKeysJustPressed;
	private static int repeatCounter;
	public static int[] viewRect;
	public static int[] extendedViewRect;
	public static int cameraX;
	public static int cameraY;
	public static int scrollDistance;
	private static int targetX;
	private static int targetY;
	public static int cameraMode;
	private static int velocityX;
	private static int velocityY;
	public static int scrollSpeed;
	public static int scrollCenterX;
	public static int scrollCenterY;
	public static int backgroundScrollX;
	private static int quakeTime;
	private static int quakeX;
	private static int quakeY;
	public static boolean[] cheatEnabled;
	private static String[] texts;
	static final short[][] UPGRADE_COSTS = {{200, 300, 500}, {200, 300, 500}, {200, 300, 500}};
	private static short[] shortBuffer;
	public static Sprite[] sprites;

	// Nearest-neighbour scaling of an ARGB buffer; the column/row tables are cached between calls
	static void scaleImage(int srcdata[], int dstdata[], int srcs, int srcw, int srch, int dstw, int dsth)
	{
		// With equal sizes no table is needed, and srcw*srch pixels are copied as one block.
		if (srcw == dstw && srch == dsth)
		{
			System.arraycopy(srcdata, 0, dstdata, 0, srcw * srch);
			return;
		}
		// The tables are rebuilt only when a dimension changes, and they must already hold at
		// least dstw and dsth entries. With srcw 20 and dstw 30, x*20/30 gives source columns
		// 0,0,1,2,2,3 for x = 0..5.
		if( cachedSrcWidth != srcw || cachedSrcHeight != srch || cachedDstWidth != dstw || cachedDstHeight != dsth )
		{
			for( int x=0; x<dstw; x++ )
				scaleColumns[x] = (short)(x*srcw/dstw);
			for( int y=0; y<dsth; y++ )
			{
				scaleRows[y] = (short)(y*srch/dsth);
				scaleSrcOffsets[y] = scaleRows[y]*srcs;
				scaleDstOffsets[y] = y*dstw;
			}
		}
		cachedSrcWidth = srcw;
		cachedSrcHeight = srch;
		cachedDstWidth = dstw;
		cachedDstHeight = dsth;
		
		for( int y=0; y<dsth; y++ )
		{
			int offs = scaleSrcOffsets[y];
			int offd = scaleDstOffsets[y];
			// When two destination rows share a source row, both are filled in one pass and y is
			// stepped past the second.
			if( y < dsth-1 && scaleRows[y] == scaleRows[y+1] )
			{
				int offd0 = scaleDstOffsets[y+1];
				for( int x=0; x<dstw; x++ )
				{
					// Two neighbouring destination columns from the same source pixel are written
					// together as a 2x2 block, and x++ skips the column already filled.
					if( x < dstw-1 && scaleColumns[x] == scaleColumns[x+1] )
					{
						int pix = srcdata[scaleColumns[x]+offs];
						dstdata[(x+1)+offd] = pix;
						dstdata[x+offd] = pix;
						dstdata[(x+1)+offd0] = pix;
						dstdata[x+offd0] = pix;
						x++;
					}
					else
					{
						int pix = srcdata[scaleColumns[x]+offs];
						dstdata[x+offd] = pix;
						dstdata[x+offd0] = pix;
					}
				}
				// Skips the row that offd0 has already filled.
				y++;
			}
			else
			{
				for( int x=0; x<dstw; x++ )
				{
					if( x < dstw-1 && scaleColumns[x] == scaleColumns[x+1] )
					{
						int pix = srcdata[scaleColumns[x]+offs];
						dstdata[(x+1)+offd] = pix;
						dstdata[x+offd] = pix;
						x++;
					}
					else
						dstdata[x+offd] = srcdata[scaleColumns[x]+offs];
				}
			}
		}
	}

	// Draws the effect's current frame squashed vertically and bent sideways like a wave
	static void drawWave(Graphics graphics, Effect effect, int percent)
	{
		Sprite sprite = effect.sprite;
		int frame = effect.getFrame();
		int width = sprite.frameWidth(frame);
		int height = sprite.frameHeight(frame);
		// Both values shrink as percent drops. With width 20, height 40 and percent 75, amplitude
		// (the rows' full swing) is 40*25/100 = 10 and scaledHeight is 30.
		int amplitude = (width << 1) * (100 - percent) / 100;
		int scaledHeight = height * percent / 100;
		int scaledSize = width * scaledHeight;
		effect.setAnchor(2);
		int x = effect.toScreenX(effect.position[0], true);
		// Moves the image down by half the height lost to squashing, so it stays centred
		// vertically on the unsquashed frame.
		int y = effect.toScreenY(effect.position[1], true) + (height - scaledHeight) / 2;
		
		int pixels[], scaled[];
		// The buffer from Sprite.reuseBuffer is used unless it is null or too short for the
		// squashed frame.
		if( (scaled = Sprite.reuseBuffer(pixels = sprite.getPixels(frame, 0, sprite.getPalette(effect.getAnimation(), effect.getOrientation(), effect.alpha)))) == null || scaled.length < scaledSize )
			scaled = new int[scaledSize];

		// Magenta marks transparent pixels
		for( int k=0; k<pixels.length; k++ )
		{
			int data;
			if( (data = pixels[k] & 0xFFFFFF) == 8323199 || data == 16711935 )
				pixels[k] = 0;
		}
		
		// Only the height changes; the stride and both widths are the frame width.
		scaleImage(pixels, scaled, width, width, height, width, scaledHeight);
		
		int wave[] = Sprite.reuseBuffer(scaled);
		// Three widths leave a width of blank margin on each side for a row to shift into.
		int waveWidth = width * 3;
		int waveSize = scaledHeight * waveWidth;
		if( wave == null || wave.length < waveSize )
			wave = new int[waveSize];
		// Cleared first because each row copy covers only the middle width, and the rest must stay
		// transparent (0).
		for( int k=0; k<waveSize; k++ )
			wave[k] = 0;
		
		// A squashed height of one row still divides by at least 1.
		int halfHeight = Math.max(scaledHeight/2, 1);
		for( int ys=0; ys<scaledHeight; ys++ )
		{
			int rowOffset = halfHeight-ys;
			int rowDistance = Math.abs(rowOffset);
			
			// rowDistance is 0 at the middle row, so that row is not shifted, and rows nearer the
			// top and bottom shift further. Each row is centred and swings amplitude in all, at
			// most one width to each side.
			System.arraycopy(scaled, ys*width, wave, ys*waveWidth+width+(BaseGame.sine((rowDistance<<6)/halfHeight)*rowDistance*amplitude/halfHeight>>9), width);
		}
		
		// Drawn one width to the left, so an unshifted row lands at x.
		BaseGame.drawRGB(graphics, wave, 0, waveWidth, x - width, y, waveWidth, scaledHeight, true);
	}

	public static Effect startFade(int color1, int color2, int step, int time)
	{
		fadeColor = color1;
		fadeTargetColor = color2;
		fadeStep = step;
		// Only the returned Effect carries the time; updateColorFade steps fadeColor on its own
		// every call while fadeActive is set.
		Effect fadeEffect = Effect.create(0, 0, -1, -1, 0, time, 100);
		fadeEffect.alpha = 128;
		fadeEffect.typeId = 6005;
		fadeActive = true;
		return fadeEffect;
	}

	public static void stopFade()
	{
		fadeActive = false;
	}

	public static void updateColorFade()
	{
		// Each channel moves fadeStep towards its target and snaps once closer than a step. With
		// red going from 0 to 255 and a step of 40, red runs 0, 40, ..., 240, and then 255 because
		// 15 < 40.
		if(fadeActive)
		{
			if(fadeColor != fadeTargetColor)
			{
				// Alpha is read with >>> so it stays 0..255 before being shifted back into place
				// at the end.
				int srcA = (fadeColor >>> 24);
				int srcR = (fadeColor >> 16) & 0xff;
				int srcG = (fadeColor >> 8) & 0xff;
				int srcB = fadeColor & 0xff;
				int dstA = (fadeTargetColor >>> 24);
				int dstR = (fadeTargetColor >> 16) & 0xff;
				int dstG = (fadeTargetColor >> 8) & 0xff;
				int dstB = fadeTargetColor & 0xff;
				int val;
				// Move each channel one step towards the target colour
				if( ( val = dstA-srcA ) != 0 )
				{
					if( Math.abs(val) < fadeStep )
						srcA = dstA;
					else if( val > 0 )
						srcA += fadeStep;
					else
						srcA -= fadeStep;
				}
				if( ( val = dstR-srcR ) != 0 )
				{
					if( Math.abs(val) < fadeStep )
						srcR = dstR;
					else if( val > 0 )
						srcR += fadeStep;
					else
						srcR -= fadeStep;
				}
				if( ( val = dstG-srcG ) != 0 )
				{
					if( Math.abs(val) < fadeStep )
						srcG = dstG;
					else if( val > 0 )
						srcG += fadeStep;
					else
						srcG -= fadeStep;
				}
				if( ( val = dstB-srcB ) != 0 )
				{
					if( Math.abs(val) < fadeStep )
						srcB = dstB;
					else if( val > 0 )
						srcB += fadeStep;
					else
						srcB -= fadeStep;
				}
					
				fadeColor = (srcA<<24)|(srcR<<16)|(srcG<<8)|(srcB);
			}
			// The fade stays active while the current alpha is non-zero and ends once it reaches
			// 0. The screen is filled only when the target's top byte is 0xFF, which an arithmetic
			// >> 24 turns into -1.
			if( ( fadeColor & 0xFF000000 ) != 0 )
			{
				if( ( fadeTargetColor >> 24 ) == -1 )
				{
					BaseGame.graphics.setColor(fadeColor);
					BaseGame.fillRect(0, 0, 176, 220);
				}
				return;
			}
			fadeActive = false;
		}
	}

	public static void setOffsetX(int offset)
	{
		offsetX = offset;
	}

	public static void startShake()
	{
		shakeLevel = 5;
	}

	public static void stopShake(int y)
	{
		shakeLevel = 0;
	}

	public static void resetGame()
	{
		if( Effect.activeEffect != null )
		{
			Effect.activeEffect.stop();
			Effect.release(1);
			Effect.activeEffect.state = 0;
			Effect.activeEffect.alpha = 0;
			Effect.activeEffect = null;
		}
		gameState = 0;
		// Built once, then reset to its start position and animation on every call.
		if (overlaySprite == null)
			overlaySprite = new SoundPlayer(sprites[56], 88, 110);
		overlaySprite.setPosition(0, 0);
		overlaySprite.setAnimation(0, 1, true);
		clearKeys();
		BaseGame.menuMode = 1;
		changeState(0);
		showMenu(16, false);
		playSound(44);
	}

	public static boolean hasSavedGame()
	{
		// gameState is -1 only after leaveLevel; resetGame sets it back to 0.
		return gameState != -1;
	}

	private static void leaveLevel(boolean delState)
	{
		BaseGame.pauseTimer = 0;
		gameState = -1;
		if(delState && player != null)
			player.deleteState();
		// Restores the player's life to attributes[9] on leaving the level.
		player.life = player.attributes[9];
	}

	private static int keyBit(int keyCode)
	{
		// Negative MIDP game-key codes -1..-8 map to bits 10-17, '*' and '#' to bits 18 and 19,
		// and digits '0'..'9' to bits 0-9; any other code gives 0 and leaves the masks unchanged.
		switch(keyCode)
		{
		default:
			return 0;

		case -1:
			return 1024;

		case -2:
			return 2048;

		case -3:
			return 4096;

		case -4:
			return 8192;

		case -5:
			return 16384;

		case -6:
			return 32768;

		case -7:
			return 65536;

		case -8:
			return 131072;

		case 35: // '#'
			return 524288;

		case 42: // '*'
			return 262144;

		case 48: // '0'
			return 1;

		case 49: // '1'
			return 2;

		case 50: // '2'
			return 4;

		case 51: // '3'
			return 8;

		case 52: // '4'
			return 16;

		case 53: // '5'
			return 32;

		case 54: // '6'
			return 64;

		case 55: // '7'
			return 128;

		case 56: // '8'
			return 256;

		case 57: // '9'
			return 512;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		keysDown |= keyBit(keyCode);
		// keysPressed and keysHeld gather every key down so far, so a press shows in isPressed
		// even if released before it is read.
		keysPressed |= keysDown;
		keysHeld |= keysDown;
	}

	protected final void keyReleased(int keyCode)
	{
		keysUp |= keyBit(keyCode);
		// Only keysHeld loses the released bits; keysPressed keeps them.
		keysHeld &= ~keysUp;
	}

	public static boolean isPressed(int key)
	{
		return (keysPressed & key) != 0;
	}

	public static boolean isBothPressed(int key1, int key2)
	{
		return (keysPressed & key1) != 0 && (keysPressed & key2) != 0;
	}

	public static boolean isJustPressed(int key)
	{
		return (keysJustPressed & key) != 0;
	}

	public static boolean isAnyPressed(int key)
	{
		return (keysJustPressed & key) != 0 || (keysPressed & key) != 0;
	}

	public static boolean isReleased(int key)
	{
		return (keysReleased & key) != 0;
	}

	public static boolean isRepeated(int key)
	{
		// Needs the just-pressed mask to equal lastKeysJustPressed as a whole, so a second key
		// being pressed stops the repeat.
		return (keysJustPressed & key) != 0 && keysJustPressed == lastKeysJustPressed && repeatCounter < 5;
	}

	public static boolean hasAnyKey()
	{
		return keysJustPressed != 0;
	}

	public static void clearKeys()
	{
		keysHeld = 0;
		keysPressed = 0;
		keysJustPressed = 0;
		keysDown = 0;
		keysReleased = 1;
		keysUp = 1;
		keyDelay = 0;
	}

	public static void clearSpecialKeys(int delay)
	{
		// 0x4020 is 16384 (code -5) plus 32 ('5'), the same bits as keyMasks[5]; keysHeld keeps
		// them.
		keysPressed &= ~0x4020;
		keysJustPressed &= ~0x4020;
		keysDown &= ~0x4020;
		keyDelay = 0;
	}

	private static void updateCamera()
	{
		if(player == null)
			return;
		// A focus object is flagged with 64 and dropped once its position falls outside the
		// player's bounds.
		if(Effect.focusObject != null && !Effect.contains(player.bounds, Effect.focusObject.position))
		{
			Effect.focusObject.setFlag(64);
			Effect.focusObject = null;
		}
		if(Effect.secondaryFocusObject != null && !Effect.contains(player.bounds, Effect.secondaryFocusObject.position))
		{
			Effect.secondaryFocusObject.setFlag(64);
			Effect.secondaryFocusObject = null;
		}
		if( isModeOne(roomIndex) )
			cameraMode = 3;
		else
			Effect.updateFocus();
		// The offsets flip sign each frame, so the camera shakes back and forth until quakeTime
		// runs out.
		if(quakeTime > 0)
		{
			quakeTime--;
			quakeX = -quakeX;
			quakeY = -quakeY;
		} else
		{
			quakeX = 0;
			quakeY = 0;
		}
		// followX / followY: target the player directly; limitScroll == 0 keeps the previous target
		int followX = 0, followY = 0, limitScroll = 1, prevTargetX = targetX, prevTargetY = targetY;
		
		switch(cameraMode)
		{
		case 0:
		{
			int posX = ((Effect) player).posX;
			// posZ is taken off the Y position before the target is worked out from it.
			int viewY = ((Effect) player).posY - ((Effect) player).posZ;
			switch(player.state)
			{
			case 4:
			case 27:
			case 30:
			case 64:
			case 72:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
				followX = 1;
				break;

			case 8:
			case 10:
			case 12:
				player.alignToGround();
				// fall through
			case 9:
			case 11:
			case 13:
				followX = !player.isOnGround() ? 1 : 0;
				followY = 1;
				break;

			case 54:
			{
				followX = player.counters[13] == 0 ? 1 : 0;
				short linkedAnimation = -1;
				if( player != null && player.linked != null )
					linkedAnimation = player.linked.attributes[16];
				if( player.getAnimation() == linkedAnimation )
				{
					followY = 1;
					break;
				}
				limitScroll = 0;
				break;
			}
				
			// Assigns cameraX directly, and then still falls to the shared target code after the
			// inner switch.
			case 59:
				cameraX = targetX = posX - 22528 + 20480;
				break;

			case 60:
			case 61:
				// States 60 and 61 return before clamping and layer scrolling, so the view
				// rectangles keep last frame's values.
				return;
				
			default:
				if(player.partner != null && player.attributes[11] == player.partner.attributes[11] && !player.isDead() && !player.isHurt()
						&& player.state != 59
						&& Effect.distance(((Effect) player).posX, ((Effect) player).posY, ((Effect) player.partner).posX, ((Effect) player.partner).posY) < 117
						&& (player.partner.isVisible() && player.partner.isActive() || player.partner.isAlive() && player.partner.isControllable()))
				{
					// Centre between the player and the partner
					posX = posX + ((Effect) player.partner).posX >> 1;
					viewY = viewY + ((Effect) player.partner).posY >> 1;
					followX = 1;
				}
				break;
			}
			// A followed axis puts the point at the screen centre, half a screen in from the
			// camera edge; otherwise setCameraTarget chooses, taking the facing direction into
			// account.
			if(followX != 0)
				targetX = posX - 22528;
			else
				setCameraTarget(posX, viewY, 22528, 28160, player.isFacingLeft(), true, false);
			if(followY != 0)
				targetY = viewY - 28160;
			else
				setCameraTarget(posX, viewY, 22528, 28160, player.isFacingLeft(), false, true);
			if(limitScroll == 0)
			{
				targetX = prevTargetX;
				targetY = prevTargetY;
			}
			break;
		}

		case 1:
			Effect.updateScripted();
			targetX = cameraX;
			targetY = cameraY;
			break;

		case 2:
		{
			// The left bound only grows here and cameraX is never allowed below targetX, so this
			// mode never scrolls back left.
			setCameraTarget(((Effect) player).posX, ((Effect) player).posY, 22528, 28160, false, true, true);
			int limit = Math.max(Effect.scrollLimiter.area[0], Effect.scrollLimiter.counters[10]);
			if( Effect.narrowScreen )
				limit -= 176 - Effect.viewWidth >> 1 << 8;
			Effect.levelBounds[0] = Math.max(limit, Effect.levelBounds[0]);
			if(targetX < Effect.levelBounds[0])
				targetX = Effect.levelBounds[0];
			if(cameraX < targetX)
				cameraX = targetX;
			break;
		}

		case 3:
			// Mode 3 pins the camera at the origin and only accumulates scrollDistance. It returns
			// early for scene 10 while gameState >= 0.
			if(gameState >= 0 && sceneId == 10)
				return;
			scrollDistance += scrollSpeed;
			cameraY = 0;
			cameraX = 0;
			scrollCenterX = (0 >> 8) + 88;
			scrollCenterY = (cameraY >> 8) + 98;
			break;

		default:
			break;
		}
		int minX = Math.max(Effect.levelBounds[0], 0);
		// A limiter of kind 19 raises the left limit to 64 pixels (16384) past its linked object
		// and pushes the player right to match.
		if( Effect.scrollLimiter != null && Effect.scrollLimiter.kind == 19 )
		{
			int limit = Effect.scrollLimiter.linked.position[0] + 16384;
			if( Effect.narrowScreen )
				limit -= 176 - Effect.viewWidth >> 1 << 8;
			minX = Math.max(Effect.levelBounds[0], limit);
			if( ((Effect) player).posX < minX )
				((Effect) player).posX = minX;
		}
		int rightBound = Effect.levelBounds[2];
		int minY = Math.max(Effect.levelBounds[1], 0);
		int bottomBound = Effect.levelBounds[3];
		// The camera's top-left corner may go no further than one screen width and height short of
		// the level's right and bottom edges.
		int maxX = rightBound - 45056;
		int maxY = bottomBound - 56320;
		
		if(targetX < minX)
			targetX = minX;
		else if(targetX > maxX)
			targetX = maxX;
		if(targetY < minY)
			targetY = minY;
		else if(targetY > maxY)
			targetY = maxY;
			
		switch(cameraMode)
		{
		case 0:
			// A non-zero counters[27] raises velocityX to at least that value and locks the camera
			// to the target this frame.
			if(player.counters[27] != 0)
			{
				if(velocityX < player.counters[27])
					velocityX = player.counters[27];
				lockCameraToTarget();
				break;
			}
			if(player.carrier == null && !player.frozen && Effect.smoothScroll && followX == 0 && !player.isClimbing() && !player.isSwimming() && !player.isFlying()
					&& !player.hasStatus(96) && !player.hasStatus(97) && (!player.hasStatus(3) || player.getAnimation() < 373 || player.getAnimation() > 378))
			{
				if(player.isLocked())
				{
					lockCameraToTarget();
					break;
				}
				int dx = targetX - cameraX;
				int dy = targetY - cameraY;
				int distX = Math.abs(dx);
				int distY = Math.abs(dy);
				int speedX = Math.abs(velocityX);
				// With status 0, a target within 5 pixels (1280) is eased in with steps of at
				// least 1 pixel, and one farther away is closed by a fifth of the gap per frame.
				// With dx of 5000 the step is 1000.
				if(player.hasStatus(0))
				{
					if(distX <= 1280)
					{
						velocityX = easeVelocity(velocityX, dx, 768, 0);
						if((speedX = Math.abs(velocityX)) < 256 && distX >= 256)
						{
							velocityX = minStep(dx, 256);
							speedX = Math.abs(velocityX);
						}
					} else
					{
						velocityX = dx / 5;
						speedX = Math.abs(velocityX);
					}
				} else
				{
					velocityX = smoothVelocity(velocityX, dx, 512, 5120);
				}
				int speedY;
				if(player.hasStatus(0))
				{
					if(distY <= 1280)
					{
						velocityY = easeVelocity(velocityY, dy, 768, 0);
						if((speedY = Math.abs(velocityY)) < 256 && distY >= 256)
							velocityY = minStep(dy, 256);
					} else
					{
						velocityY = dy / 5;
						speedY = Math.abs(velocityY);
					}
				} else
				{
					velocityY = smoothVelocity(velocityY, dy, 512, 5120);
					speedY = Math.abs(velocityY);
				}
				// The camera snaps and stops once the remaining gap is no more than one step or 1
				// pixel. While the player is airborne and moving against the camera, the camera
				// halts instead.
				if(distX > speedX && distX > 256)
				{
					if(!player.isOnGround() && !BaseGame.sameDirection(((Effect) player).speedX, velocityX))
						velocityX = 0;
					else
						cameraX += velocityX;
				} else
				{
					cameraX = targetX;
					velocityX = 0;
				}
				if(distY > speedY && distY > 256)
				{
					if(!player.isOnGround() && !BaseGame.sameDirection(player.speedY, velocityY))
					{
						velocityY = 0;
						break;
					}
					cameraY += velocityY;
					break;
				}
				cameraY = targetY;
				velocityY = 0;
				break;
			}
			moveCameraToTarget();
			break;

		case 1:
			cameraX = targetX;
			cameraY = targetY;
			break;

		case 2:
			moveCameraToTarget();
			break;

		default:
			break;
		}
		// This cheat drops both focus objects and snaps straight to the target every frame.
		if(cheatEnabled[2])
		{
			Effect.focusObject = null;
			Effect.secondaryFocusObject = null;
			cameraX = targetX;
			cameraY = targetY;
		}
		// Quake offsets are in pixels and are shifted into fixed point.
		cameraX += quakeX << 8;
		cameraY += quakeY << 8;
		// Unless isCameraBounded holds, the camera is kept at or above 0 on both axes.
		if(!isCameraBounded())
		{
			if(cameraX < 0)
				cameraX = 0;
			if(cameraY < 0)
				cameraY = 0;
		}
		int screenX = BaseGame.toPixels(cameraX);
		int screenY = BaseGame.toPixels(cameraY);
		// Type 0 scrolls every listed layer with the camera. Type 2 moves the background 24 pixels
		// a frame and wraps it at the layer width minus 176. With a 400-pixel layer, wrap is 224,
		// so 240 becomes 16.
		switch(roomScrollTypes[roomIndex])
		{

		case 0:
			for(int i = 4; i < stageLayers[roomIndex].length; i += 4)
				SoundPlayer.scrollLayer(stageLayers[roomIndex][i], screenX, screenY);

			break;

		case 2:
		{
			// Background scrolling on its own, wrapping at the layer's width
			backgroundScrollX += 24;
			int wrap = SoundPlayer.layerWidth(stageLayers[roomIndex][4]) - 176;
			if(backgroundScrollX > wrap)
				backgroundScrollX -= wrap;
			for(int j = 4; j < stageLayers[roomIndex].length; j += 4)
				SoundPlayer.scrollLayer(stageLayers[roomIndex][j], backgroundScrollX, screenY);

			break;
		}

		default:
			break;
		}
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 45056;
		viewRect[3] = cameraY + 56320;
		// Half a screen larger on every side than viewRect.
		extendedViewRect[0] = cameraX - 22528;
		extendedViewRect[1] = cameraY - 28160;
		extendedViewRect[2] = cameraX + 45056 + 22528;
		extendedViewRect[3] = cameraY + 56320 + 28160;
	}

	public static void setCameraMode(int mode)
	{
		if(cameraMode != mode)
		{
			cameraMode = mode;
		}
	}

	public static void stopQuake()
	{
		quakeTime = 0;
		quakeX = 0;
		quakeY = 0;
	}

	public static void startQuake(int amountX, int amountY, int time)
	{
		// A new quake is ignored while one is still counting down.
		if(quakeTime <= 0)
		{
			quakeX = amountX;
			quakeY = amountY;
			quakeTime = time;
			vibrate(500);
		}
	}
}
