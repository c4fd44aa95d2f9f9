/**
 * The player, built from a level record of type 6 or 28 (see Entity). It walks on the direction
 * keys GameController latches from the keys and the touch pad (left/right move x, up/down move
 * y, the diagonals both), jumps on '0' (the B button, mask 1) and acts on fire (the A button,
 * mask 16416), and stays inside Entity.worldBounds.
 *
 * A zone (type 94) with action 1 ends the level: the player stops (state 25) and sets
 * GameController.levelComplete, which leads to the results (state 16). A zone with action 2 takes
 * its word 7 from the energy every frame the player is inside it; energy 0 stops the player
 * (state 25) and opens the failed menu (state 15). Touching a checkpoint (an object of type 41)
 * keeps a snapshot of the level once (SaveState.captureState), which the failed menu's retry
 * restores. A tap on the special button (215, 195, 45, 45), while GameController shows it, uses
 * the equipped special: it pays the meter and clears the enemies in view. While it plays, it
 * opens the view (GameController.openView) when a level start or reset has left it closed; it
 * draws its energy bar at the top left.
 */
public class Player extends Entity {

	// States the main class tests (see GameController.updateCamera and the touch HUD).
	static final int STAND = 0, WALK = 1, ACT = 3, AIR = 9, HURT = 16, STOPPED = 25;

	// Key masks: a direction with its two diagonals (keypad 1 up-left, 3 up-right, 7 down-left,
	// 9 down-right, as the touch pad sets them), fire, and '0'.
	static final int LEFT = 4112 | 2 | 128, RIGHT = 8256 | 8 | 512, UP = 1028 | 2 | 8, DOWN = 2304 | 128 | 512;
	static final int FIRE = 16416, JUMP = 1;

	// Per frame, fixed point: walk speed, jump speed and gravity.
	static final int SPEED = 4 << 8, JUMP_SPEED = 8 << 8, GRAVITY = 1 << 8;

	// Frames an act or a hurt lasts.
	static final int ACT_FRAMES = 5;

	// Meter cost of one use of a special.
	static final int SPECIAL_COST = 1000;

	// Object type of a checkpoint.
	static final int CHECKPOINT = 41;

	// Energy a new player starts with: the base for the difficulty plus the upgrades bought.
	static int maxEnergy = 1000;
	static int[] baseEnergy = { 1000, 800, 600 };
	static int maxHealth = 800;

	int energy;
	Entity heldItem, nearby, partner, controller;
	boolean isCarrying, grounded = true, cameraCatchUp;
	int[] viewBounds = new int[4];
	Sprite cursor;
	int footPosition;

	// Frames left in ACT or HURT.
	private int timer;

	Player(short[] rec) {
		super(rec);
		energy = maxEnergy;
		// A new level run: nothing is won yet.
		GameController.levelComplete = false;
	}

	/** Meter needed for `uses` uses of a special. */
	static int requiredAmount(int special, int uses) {
		return uses * SPECIAL_COST;
	}

	void step() {
		if (state != STOPPED) {
			// A level (re)start leaves the view closed (GameController.resetLevel); the player opens it.
			if (!GameController.viewOpen) {
				GameController.openView();
			}
			move();
			touchZones();
		}
		super.step();
		if (cursor != null) {
			cursor.update(GraphicsUtil.frameTime);
		}
	}

	private void move() {
		// The touch pad and buttons are read into the key latches here, once per frame.
		GameController.handleTouchInput();
		if (timer > 0 && --timer == 0) {
			state = STAND;
		}
		velX = 0;
		velY = 0;
		if (GameController.wasPressed(LEFT)) {
			velX = -SPEED;
			flip |= 1;
		} else if (GameController.wasPressed(RIGHT)) {
			velX = SPEED;
			flip &= ~1;
		}
		if (GameController.wasPressed(UP)) {
			velY = -SPEED;
		} else if (GameController.wasPressed(DOWN)) {
			velY = SPEED;
		}
		if (grounded && state != HURT) {
			if (specialShown() && GameController.isTapped(215, 195, 45, 45)) {
				useSpecial();
			} else if (GameController.wasTapped(JUMP)) {
				grounded = false;
				velZ = JUMP_SPEED;
				state = AIR;
			} else if (state != ACT && GameController.wasTapped(FIRE)) {
				// The button reads as tapped every frame it is held: a hold acts again once an act is over.
				act();
			}
		}
		posX = Math.max(worldBounds[0], Math.min(worldBounds[2] - 1, posX + velX));
		posY = Math.max(worldBounds[1], Math.min(worldBounds[3] - 1, posY + velY));
		if (!grounded) {
			posZ += velZ;
			velZ -= GRAVITY;
			checkLanding();
		} else if (state == STAND || state == WALK) {
			state = velX != 0 || velY != 0 ? WALK : STAND;
		}
		footPosition = posY;
	}

	/** Fire: the object the player touches loses one health and is dropped at 0, a kill for the results. */
	private void act() {
		state = ACT;
		timer = ACT_FRAMES;
		target = nearby;
		if (target != null && target.health > 0 && --target.health == 0) {
			target.remove();
			SaveState.enemiesDefeated++;
		}
	}

	/** The special button's test in GameController's HUD: the equipped special's meter is full, or cheat 10. */
	private static boolean specialShown() {
		return SaveState.equippedUpgrade == 2 && SaveState.coinBalance >= requiredAmount(23, 1)
				|| SaveState.equippedUpgrade == 5 && SaveState.coinBalance >= requiredAmount(1, 1)
				|| SaveState.equippedUpgrade == 8 && SaveState.coinBalance >= requiredAmount(36, 1)
				|| GameController.debugOptions[10];
	}

	/** The special: one use of the meter, and every enemy in the view loses its health, each a kill. */
	private void useSpecial() {
		SaveState.coinBalance = Math.max(0, SaveState.coinBalance - requiredAmount(SaveState.equippedUpgrade, 1));
		state = ACT;
		timer = ACT_FRAMES;
		for (int i = 0; i < count; i++) {
			Entity e = all[i];
			if (e.layer == 0 && e.isEnemy() && e.health > 0 && overlaps(viewBounds, e.bounds)) {
				e.health = 0;
				e.remove();
				SaveState.enemiesDefeated++;
			}
		}
	}

	private void touchZones() {
		nearby = null;
		for (int i = 0; i < count; i++) {
			Entity e = all[i];
			if (e == this || e.layer != 0 || e.hidden) {
				continue;
			}
			if (e.type == 94) {
				if (posX < e.bounds[0] || posX >= e.bounds[2] || posY < e.bounds[1] || posY >= e.bounds[3]) {
					continue;
				}
				if (e.params[6] == ZONE_END) {
					e.finished = true;
					state = STOPPED;
					GameController.levelComplete = true;
					return;
				}
				if (e.params[6] == ZONE_HAZARD) {
					hurt(e.params[7]);
					if (state == STOPPED) {
						return;
					}
				}
			} else if (e.spriteSet != null && overlaps(bounds, e.bounds)) {
				if (e.type != CHECKPOINT) {
					nearby = e;
				} else if (!e.finished) {
					e.finished = true;
					SaveState.captureState();
				}
			}
		}
	}

	/** Takes energy; at 0 the player stops and the failed menu opens. */
	private void hurt(int amount) {
		energy -= amount;
		if (energy <= 0) {
			energy = 0;
			state = STOPPED;
			GameController.setMode(15);
			return;
		}
		state = HURT;
		timer = ACT_FRAMES;
	}

	/** The player, then the chapter 0 cursor (GameController.resetLevel) where it was placed, and the energy bar (HUD). */
	void render() {
		super.render();
		if (cursor != null) {
			cursor.draw();
		}
		GraphicsUtil.graphics.setColor(0xFFFFFF);
		GraphicsUtil.graphics.drawRect(4, 4, 101, 7);
		GraphicsUtil.graphics.fillRect(6, 6, energy * 98 / maxEnergy, 4);
	}

	void refresh(int mode) {
		super.refresh(mode);
		viewBounds[0] = posX - (screenWidth << 7);
		viewBounds[1] = posY - (screenHeight << 7);
		viewBounds[2] = posX + (screenWidth << 7);
		viewBounds[3] = posY + (screenHeight << 7);
	}

	/** Lands when the player is back on the ground. */
	void checkLanding() {
		if (posZ <= 0) {
			posZ = 0;
			velZ = 0;
			grounded = true;
			state = STAND;
		}
	}

	boolean isDetached() {
		return partner == null || partner.hidden;
	}

	boolean isBusy() {
		return state == ACT || state == HURT || state == STOPPED;
	}

	boolean isFacingRight() {
		return (flip & 1) == 0;
	}

	boolean isHurt() {
		return state == HURT;
	}

	boolean isKnockedDown() {
		return state == STOPPED && energy == 0;
	}

	boolean isGrabbed() {
		return controller != null;
	}

	boolean isDashing() {
		return !grounded && velX != 0;
	}

	/** 1 when there is ground at the foot position (inside the world), else 0. */
	int surfaceAt(int foot, boolean any) {
		return foot >= worldBounds[1] && foot < worldBounds[3] ? 1 : 0;
	}

	void startFalling() {
		grounded = false;
		velZ = 0;
		state = AIR;
	}

	/** Back to the start of the level with full energy. */
	void restart() {
		posX = origin[0];
		posY = origin[1];
		posZ = 0;
		velX = velY = velZ = 0;
		grounded = true;
		state = STAND;
		timer = 0;
		energy = maxEnergy;
		refresh(0);
	}

	/** Control comes back after a keep-state reset. */
	void activate() {
		hidden = false;
		if (state == STOPPED) {
			state = STAND;
		}
	}

	void destroy() {
		remove();
		heldItem = null;
		nearby = null;
		partner = null;
		controller = null;
		target = null;
		cursor = null;
	}
}
