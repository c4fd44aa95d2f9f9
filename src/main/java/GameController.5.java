public final class GameController extends GraphicsUtil {

	public static int stage, gameState;
	private static int[] buffer;
	private static boolean fadeActive, dirty, chestOpened;
	static SpeechBubble currentScreen;
	public static boolean isReady;
	static Button player;
	static int chapter;
	private static byte[] mapTypes;
	public static byte[][] mapLayouts;
	public static boolean inCombat;
	public static int currentMode;
	static int activeCommand, bombs, activeKeys, frameKeys, inputRepeat;
	private static int inputSnapshot, jumpPower, gravity, commandStep;
	public static int[] scoreBoard;
	public static int[] bestScores;
	public static int cameraX, cameraY, chain;
	private static int minX, minY;
	public static int maxChain;
	private static int cameraX2, cameraY2;
	public static int hitCount, focusX, focusY, remainingTicks;
	private static int animStep, animPhase, animTimer, timeoutMark;
	public static int buttonMode;
	private static int[] cache;
	public static boolean[] cheatFlags;
	public static boolean isCommandHeld(int mask) {
		// True only when a masked bit is set, the command equals gravity, and fewer than 5 steps
		// have passed.
		if ((activeCommand & mask) != 0 && activeCommand == gravity && commandStep < 5) {
			return true;
		}
		return false;
	}
	public static boolean hasPendingCommand() {
		if (activeCommand != 0) {
			return true;
		}
		return false;
	}
	public static void resetInput() {
		activeKeys = 0;
		frameKeys = 0;
		activeCommand = 0;
		bombs = 0;
		inputSnapshot = 1;
		jumpPower = 1;
		inputRepeat = 0;
	}
	public static void clearInputFlags(int mask) {
		frameKeys &= ~0x4020;
		activeCommand &= ~0x4020;
		bombs &= ~0x4020;
		inputRepeat = 0;
	}
	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		// The superclass always gets the touch. Decoder sees it only in state 13.
		if (gameState == 13) {
			Decoder.touchDown(x, y);
		}
	}
	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		if (gameState == 13) {
			Decoder.touchUp(x, y);
		}
	}
	protected final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		if (gameState == 13) {
			Decoder.touchMove(x, y);
		}
	}
	// Moves the camera toward its target, clamps it to the world bounds and scrolls the background layers.
	private static void updateCamera() {
		if (player == null) {
			return;
		}
		boolean canScrollX = false, canScrollY = false, faceDir = true;
		// A target leaving the player's view bounds is signalled 64 once and then dropped.
		if (GameCanvas.primaryTarget != null && !GameCanvas.overlaps(player.viewBounds, GameCanvas.primaryTarget.bounds)) {
			GameCanvas.primaryTarget.signal(64);
			GameCanvas.primaryTarget = null;
		}
		if (GameCanvas.secondaryTarget != null && !GameCanvas.overlaps(player.viewBounds, GameCanvas.secondaryTarget.bounds)) {
			GameCanvas.secondaryTarget.signal(64);
			GameCanvas.secondaryTarget = null;
		}
		// An active phase forces view state 3.
		if (isPhaseActive(chapter)) {
			maxChain = 3;
		} else {
			GameCanvas.updateFocus();
		}
		// A shake flips the sign of its offset each frame until animStep runs out. The offset is
		// applied in pixels, shifted into camera units.
		if (animStep > 0) {
			animStep--;
			animPhase = -animPhase;
			animTimer = -animTimer;
		} else {
			animPhase = 0;
			animTimer = 0;
		}
		int camX = 0, camY = 0, savedCamX = minX, savedCamY = minY;
		switch (maxChain) {
			case 0:
				camX = ((GameCanvas) player).posX;
				camY = ((GameCanvas) player).posY - ((GameCanvas) player).posZ;
				switch (player.state) {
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
						canScrollX = true;
						break;
					case 8:
					case 10:
					case 12:
						// Falls through: these states resync and then scroll like 9, 11 and 13.
						player.syncState();
					case 9:
					case 11:
					case 13:
						canScrollX = !player.grounded;
						canScrollY = true;
						break;
					case 54:
						canScrollX = player.params[13] == 0;
						short currentSwingY_R = -1;
						if (player != null && player.attached != null) {
							currentSwingY_R = player.attached.props[16];
						}
						if (player.animationId == currentSwingY_R) {
							canScrollY = true;
							break;
						}
						faceDir = false;
						break;
					case 59:
						// Sets both the camera and its target to camX - 20480: camX 100000 gives
						// 79520.
						cameraX = minX = camX - 40960 + 20480;
						break;
					case 60:
					case 61:
						// These states leave the camera, the layers and the view rectangles
						// untouched this frame.
						return;
					default:
						if (player.partner != null && player.props[11] == player.partner.props[11] && !player.isDetached() && !player.isBusy() && player.state != 59) {
							if (GameCanvas.distance(((GameCanvas) player).posX, ((GameCanvas) player).posY, ((GameCanvas) player.partner).posX, ((GameCanvas) player.partner).posY) < 213 && (player.partner.isActive() && player.partner.isVisible() || player.partner.isSpawned() && player.partner.isControllable())) {
								// Addition binds tighter than the shift, so this is the midpoint
								// (camX + partnerX) >> 1 of player and partner.
								camX = camX + ((GameCanvas) player.partner).posX >> 1;
								camY = camY + ((GameCanvas) player.partner).posY >> 1;
								canScrollX = true;
							}
						}
				}
				if (canScrollX) {
					minX = camX - 40960;
				} else {
					setCameraTarget(camX, camY, 40960, 30720, player.isFacingRight(), true, false);
				}
				if (canScrollY) {
					minY = camY - 30720;
				} else {
					setCameraTarget(camX, camY, 40960, 30720, player.isFacingRight(), false, true);
				}
				// In state 54 without the matching swing animation, the targets computed above are
				// thrown away and last frame's are kept.
				if (!faceDir) {
					minX = savedCamX;
					minY = savedCamY;
				}
				break;
			case 1:
				GameCanvas.updateCutscene();
				minX = cameraX;
				minY = cameraY;
				break;
			case 2: {
				setCameraTarget(((GameCanvas) player).posX, ((GameCanvas) player).posY, 40960, 30720, false, true, true);
				int anchorX = Math.max(GameCanvas.scrollAnchor.origin[0], GameCanvas.scrollAnchor.params[10]);
				if (GameCanvas.wideScreen) {
					// This parses as ((320 - screenWidth) >> 1) << 8: half the extra width, in
					// fixed point. A 400-wide screen gives -10240, so the anchor moves 10240 to
					// the right.
					anchorX -= 320 - GameCanvas.screenWidth >> 1 << 8;
				}
				GameCanvas.worldBounds[0] = Math.max(anchorX, GameCanvas.worldBounds[0]);
				if (minX < GameCanvas.worldBounds[0]) {
					minX = GameCanvas.worldBounds[0];
				}
				if (cameraX < minX) {
					cameraX = minX;
				}
				break;
			}
			case 3:
				if (currentMode >= 0 && gameState == 10) {
					return;
				}
				chain += hitCount;
				cameraY = 0;
				cameraX = 0;
				focusX = (cameraX >> 8) + 160;
				focusY = (cameraY >> 8) + 110;
				break;
		}
		int left = Math.max(GameCanvas.worldBounds[0], 0);
		if (GameCanvas.scrollAnchor != null && GameCanvas.scrollAnchor.kind == 19) {
			int anchorLeft = GameCanvas.scrollAnchor.attached.bounds[0] + 20480;
			if (GameCanvas.wideScreen) {
				anchorLeft -= 320 - GameCanvas.screenWidth >> 1 << 8;
			}
			left = Math.max(GameCanvas.worldBounds[0], anchorLeft);
			if (((GameCanvas) player).posX < left) {
				((GameCanvas) player).posX = left;
			}
		}
		int right = GameCanvas.worldBounds[2] - 81920;
		int top = Math.max(GameCanvas.worldBounds[1], 0);
		int bottom = GameCanvas.worldBounds[3] - 61440;
		// left is checked first, so when the world is narrower than the 81920-wide view, the
		// camera keeps the left edge.
		if (minX < left) {
			minX = left;
		} else
			if (minX > right) {
				minX = right;
			}
		if (minY < top) {
			minY = top;
		} else
			if (minY > bottom) {
				minY = bottom;
			}

		switch (maxChain) {
			case 0:
				if (player.params[27] != 0) {
					if (cameraX2 < player.params[27]) {
						cameraX2 = player.params[27];
					}
					moveWithInertia();
				} else if (player.heldObject != null || player.cameraCatchUp || !GameCanvas.cameraFollow || canScrollX || player.isHurt() || player.isKnockedDown() || player.isGrabbed() || player.hasStatus(96) || player.hasStatus(97) || player.hasStatus(3) && player.animationId >= 373 && player.animationId <= 378) {
					followTarget();
				} else {
					if (player.isDashing()) {
						moveWithInertia();
					} else {
						int old = minX - cameraX, dx = Math.abs(old), diffY = minY - cameraY, diffYY = Math.abs(diffY);
						int dxx = Math.abs(cameraX2), dy = Math.abs(cameraY2);
						if (player.hasStatus(0)) {
							if (dx <= 1280) {
								cameraX2 = decelerate(cameraX2, old, 768, 0);
								dxx = Math.abs(cameraX2);
								// Inside 1280 units the step stays at least 256 in the direction
								// of the target, as long as the target is still that far away.
								if (dxx < 256 && dx >= 256) {
									cameraX2 = old >= 0 ? 256 : -256;
									dxx = Math.abs(cameraX2);
								}
							} else {
								// Beyond 1280 units the camera covers a fifth of the distance per
								// frame.
								cameraX2 = old / 5;
								dxx = Math.abs(cameraX2);
							}
						} else {
							cameraX2 = accelerate(cameraX2, old, 512, 5120);
						}
						if (player.hasStatus(0)) {
							if (diffYY <= 1280) {
								cameraY2 = decelerate(cameraY2, diffY, 768, 0);
								dy = Math.abs(cameraY2);
								if (dy < 256 && diffYY >= 256) {
									cameraY2 = diffY >= 0 ? 256 : -256;
								}
							} else {
								cameraY2 = diffY / 5;
								dy = Math.abs(cameraY2);
							}
						} else {
							cameraY2 = accelerate(cameraY2, diffY, 512, 5120);
							dy = Math.abs(cameraY2);
						}
						// Once the remaining distance is within one step or 256 units, the camera
						// snaps to its target and stops.
						if (dx > dxx && dx > 256) {
							// Equal signs make the XOR non-negative, so an airborne player only
							// drags the camera in its own direction of motion. Otherwise the
							// camera stops.
							if (player.grounded || (player.velX ^ cameraX2) >= 0) {
								cameraX += cameraX2;
							} else {
								cameraX2 = 0;
							}
						} else {
							cameraX = minX;
							cameraX2 = 0;
						}
						if (diffYY > dy && diffYY > 256) {
							if (player.grounded || (player.velY ^ cameraY2) >= 0) {
								cameraY += cameraY2;
							} else {
								cameraY2 = 0;
							}
						} else {
							cameraY = minY;
							cameraY2 = 0;
						}
					}
				}
				break;
			case 2:
				followTarget();
				break;
			case 1:
				cameraX = minX;
				cameraY = minY;
		}
		// This flag drops both targets and pins the camera to its clamped target with no easing.
		if (cheatFlags[2]) {
			GameCanvas.primaryTarget = null;
			GameCanvas.secondaryTarget = null;
			cameraX = minX;
			cameraY = minY;
		}
		cameraX += animPhase << 8;
		cameraY += animTimer << 8;
		// Negative camera coordinates are allowed only once the current phase is done.
		if (!isCurrentPhaseDone()) {
			if (cameraX < 0) {
				cameraX = 0;
			}
			if (cameraY < 0) {
				cameraY = 0;
			}
		}
		// Adding half a unit before the shift rounds to the nearest step: with shift 8, cameraX
		// 384 becomes (384 + 128) >> 8 = 2.
		int tileX = cameraX + (1 << Viewport.shift - 1) >> Viewport.shift, tileY = cameraY + (1 << Viewport.shift - 1) >> Viewport.shift;
		switch (mapTypes[chapter]) {
			case 0:
				// Layer ids sit at every fourth byte, starting at index 4.
				for (int i4 = 4; i4 < mapLayouts[chapter].length; i4 += 4) {
					Sprite.scrollLayer(mapLayouts[chapter][i4], tileX, tileY);
				}
				break;
			case 2:
				// Auto-scroll advances 24 per frame and wraps by the first layer's width minus
				// 320: a span of 680 turns 690 into 10.
				remainingTicks += 24;
				byte layer = mapLayouts[chapter][4];
				int span = Sprite.layers[layer][5] - 320;
				if (remainingTicks > span) {
					remainingTicks -= span;
				}
				for (int i5 = 4; i5 < mapLayouts[chapter].length; i5 += 4) {
					Sprite.scrollLayer(mapLayouts[chapter][i5], remainingTicks, tileY);
				}
		}
		// scoreBoard is the visible rectangle that moveWithInertia tests the player against.
		// bestScores is that rectangle widened by half a view on every side.
		scoreBoard[0] = cameraX;
		scoreBoard[1] = cameraY;
		scoreBoard[2] = cameraX + 81920;
		scoreBoard[3] = cameraY + 61440;
		bestScores[0] = cameraX - 40960;
		bestScores[1] = cameraY - 30720;
		bestScores[2] = cameraX + 81920 + 40960;
		bestScores[3] = cameraY + 61440 + 30720;
	}
	public static void setViewState(int view) {
		if (maxChain != view) {
			maxChain = view;
		}
	}
	public static void clearShake() {
		animStep = 0;
		animPhase = 0;
		animTimer = 0;
	}
	public static void startShake(int dx, int dy, int frames) {
		// A new shake is ignored while one is still running.
		if (animStep <= 0) {
			animPhase = dx;
			animTimer = dy;
			animStep = frames;
			updateAudio(500);
		}
	}
	private static void setCameraTarget(int px, int py, int initX, int initY, boolean xMinus, boolean setX, boolean setY) {
		int x = initX, y = initY;
		if (GameCanvas.wideScreen) {
			int w = GameCanvas.screenWidth;
			int h = GameCanvas.screenHeight;
			if (setX) {
				// With w = 320 this gives 51200 or 30720, and h = 240 gives 53760, the same
				// offsets as the narrow-screen branch below.
				x = xMinus ? 40960 + (w * 10240 / 320) : 40960 - (w * 10240 / 320);
			}
			if (setY) {
				y = player.state == 27 || player.state == 29 ? (((Sprite) player).frame < player.params[11] || ((Sprite) player).frame > player.params[12] ? 30720 + (h * 23040 / 240) : initY) : 30720 + (h * 23040 / 240);
			}
		} else {
			if (setX) {
				x = xMinus ? 51200 : 30720;
			}
			if (setY) {
				y = 53760;
			}
		}
		if (setX) {
			minX = px - x;
		}
		if (setY) {
			minY = py - y;
		}
	}
	private static int accelerate(int v, int d, int step, int max) {
		// Speed drops to 0 when it points away from the target, then grows by 512 toward it,
		// capped at ±5120.
		if ((v ^ d) < 0) {
			v = 0;
		}
		if (d >= 0) {
			v += 512;
		} else {
			v -= 512;
		}
		if (Math.abs(v) > 5120) {
			v = v >= 0 ? 5120 : -5120;
		}
		return v;
	}
	private static int decelerate(int v, int d, int step, int min) {
		if ((v ^ d) < 0) {
			v = 0;
		}
		if (d >= 0) {
			v -= 768;
		} else {
			v += 768;
		}
		if (Math.abs(v) > 0) {
			v = 0;
		}
		return v;
	}
	private static void followTarget() {
		int dx = minX - cameraX, dy = minY - cameraY;
		if (GameCanvas.wideScreen) {
			if (player.animationId == 285) {
				cameraX2 = dx;
			} else {
				cameraX2 = dx / 3;
			}
			cameraY2 = dy / 3;
		} else {
			cameraX2 = dx / 5;
			cameraY2 = dy / 5;
		}
		int _cameraX2 = Math.abs(dx);
		int _cameraY2 = Math.abs(dy);
		int i = Math.abs(cameraX2);
		// The step is at least minCameraStep but never larger than the distance left, so the
		// camera cannot overshoot.
		if (i < GraphicsUtil.minCameraStep && _cameraX2 != 0) {
			if (_cameraX2 > GraphicsUtil.minCameraStep) {
				_cameraX2 = GraphicsUtil.minCameraStep;
			}
			cameraX2 = dx > 0 ? _cameraX2 : -_cameraX2;
		}
		i = Math.abs(cameraY2);
		if (i < GraphicsUtil.minCameraStep && _cameraY2 != 0) {
			if (_cameraY2 > GraphicsUtil.minCameraStep) {
				_cameraY2 = GraphicsUtil.minCameraStep;
			}
			cameraY2 = dy > 0 ? _cameraY2 : -_cameraY2;
		}
		cameraX += cameraX2;
		cameraY += cameraY2;
		// Catch-up ends once the camera is within 10 units horizontally and 5 vertically of its
		// target.
		if (player.cameraCatchUp && Math.abs(minX - cameraX) <= 10 && Math.abs(minY - cameraY) <= 5) {
			player.cameraCatchUp = false;
		}
	}
	private static void moveWithInertia() {
		int dx = minX - cameraX, dy = minY - cameraY, _cameraX2 = Math.abs(dx), _cameraY2 = Math.abs(dy);
		// Touch input is read here so that the key check below sees this frame's state.
		handleTouchInput();
		// Here cameraX2 and cameraY2 act as unsigned speeds. They slow by 768 while the player is
		// inside the visible rectangle and no key in the mask is held, and otherwise grow by 512
		// up to 5120.
		if (player.params[27] == 0 && player.bounds[0] > scoreBoard[0] && player.bounds[2] < scoreBoard[2] && player.bounds[1] > scoreBoard[1] && player.bounds[3] < scoreBoard[3] && (!isKeyHeld(16350) || dx == 0 && dy == 0)) {
			cameraX2 = Math.max(cameraX2 - 768, 0);
			cameraY2 = Math.max(cameraY2 - 768, 0);
		} else {
			cameraX2 = Math.min(cameraX2 + 512, 5120);
			cameraY2 = Math.min(cameraY2 + 512, 5120);
		}
		if (_cameraX2 > cameraX2 && _cameraX2 > 256) {
			cameraX += dx > 0 ? cameraX2 : -cameraX2;
		} else {
			cameraX = minX;
		}
		if (_cameraY2 > cameraY2 && _cameraY2 > 256) {
			cameraY += dy > 0 ? cameraY2 : -cameraY2;
		} else {
			cameraY = minY;
		}
	}
	public static void resetVelocity() {
		cameraX2 = cameraY2 = 0;
	}
	private static boolean isTapInZone(int x, int y, int w, int h) {
		if(isPressed(0)) {
			if(touchY >= y && touchY <= y + 50){
				if(touchX >= 215 && touchX <= 265) return true;
			}
		}
		return false;
	}
	public static boolean isTouchHeld(int x, int y, int w, int h) {
		if (isPressed(0) || isHeld(0) || isDragged(0)) {
			if (touchY >= y && touchY <= y + h) {
				if (touchX >= x && touchX <= x + w) {
					return true;
				}
			}
		}
		return false;
	}
	public static void handleTouchInput() {
		if(inCombat) {
			return;
		}
		if(!isPhaseActive(chapter)){
			int dir = getTouchDirection();
			if(0 >= timeoutMark || 0 >= timeoutMark){
				activeCommand = -1;
				frameKeys = -1;
			}
			if(dir != -1) {
				// Pad directions are ignored while the main actor is in state 25.
				if(GameCanvas.mainActor.state != 25) {
					if(isPressed(0)) {
						activeCommand = dir;
					} else {
						frameKeys = dir;
					}
				}
			}
			if(isTouchHeld(270, 167, 52, 52)){
				activeCommand = 16416;
				activeKeys = 16416;
				if(isPressed(0)) {
					activeKeys |= bombs;
				}
				activeKeys = 16416;
			}
			if(isTapped(270, 167, 52, 52)) {
				jumpPower |= 0x4020;
				activeKeys &= ~jumpPower;
			}
			if(isTouchHeld(270, 112, 55, 55)){
				if(buttonMode != 0 && player.attached != null) {
					// Returning here also skips the tap check below.
					return;
				}
				activeCommand = 1;
				if(isPressed(0)) {
					activeCommand = 1;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 1;
				}
			}
			if(isTapped(270, 112, 55, 55)) {
				inputSnapshot = 1;
				return;
			}
		} else if(currentScreen == null) {
			// Each zone sets activeCommand on the press frame and frameKeys while held or dragged.
			if(isTouchHeld(5, 180, 60, 60)){
				if(isPressed(0)) {
					activeCommand = 4112;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 4112;
				}
			}
			if(isTouchHeld(70, 170, 60, 60)){
				if(isPressed(0)) {
					activeCommand = 8256;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 8256;
				}
			}
			if(isTouchHeld(255, 180, 60, 60)) {
				if(isPressed(0)) {
					activeCommand = 1028;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 1028;
				}
			}
			if(isTouchHeld(190, 180, 60, 60)) {
				if(isPressed(0)) {
					activeCommand = 2304;
				}
				if(isHeld(0) || isDragged(0)) {
					frameKeys = 2304;
				}
			}
		}
	}
	// Direction mask for a touch around the virtual pad centred at (52, 172); -1 outside the pad or in its dead zone.
	private static int getTouchDirection() {
		if (!isPressed(0) && !isHeld(0) && !isDragged(0)) {
			return -1;
		}
		// The pad is folded into one quadrant: i picks a group of three cache entries (0, 3, 6 or
		// 9), and the offsets are negated or swapped so both end up non-negative.
		int i = 0, kx = touchY - 172, ky = touchX - 52;
		if (ky < 0 && kx < 0) {
			i = 6;
			ky = -ky;
			kx = -kx;
		} else
			if (ky < 0) {
				i = 3;
				ky = -ky;
				int tmp = kx;
				kx = ky;
				ky = tmp;
			} else
				if (kx < 0) {
					i = 9;
					kx = -kx;
					int tmp = kx;
					kx = ky;
					ky = tmp;
				}
		// A touch more than 65 from the centre on either axis, or within 7 on both axes, gives no
		// direction.
		if (ky > 65 || kx > 65) {
			return -1;
		}
		if (ky < 7 && kx < 7) {
			return -1;
		}
		if (ky != 0) {
			// l is the squared ratio kx/ky in 8-bit fixed point: kx=10, ky=60 gives k=42, l=6 and
			// cache[i]; kx=ky gives l=256 and cache[i+1]. When ky is 0 the result is always
			// cache[i+2].
			int k = kx * 256 / ky, l = k * k >> 8;
			if (l <= 27) {
				return cache[i];
			}
			if (l <= 2365) {
				return cache[i + 1];
			}
			return cache[i + 2];
		}
		return cache[i + 2];
	}
	public static boolean isTapped(int x, int y, int w, int h) {
		if(isReleased(0)) {
			if(touchY >= y && touchY <= y + h){
				if(touchX >= x && touchX <= x + w) return true;
			}
		}
		return false;
	}
	public static void addInputFlag(int flag) {
		// Flags gather in bombs and are merged into both key masks on every call.
		bombs |= flag;
		frameKeys |= bombs;
		activeKeys |= bombs;
	}
	public static void setInputState(int state) {
		activeCommand = state;
	}
}
