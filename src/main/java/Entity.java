import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A world object, and the registry of all of them: the level, the menus and the loading screen
 * are lists of objects built from records (GameController.runCommands), kept in three layers
 * (0 world, 1 menu, 2 loading screen) that are updated and drawn one layer at a time. Also the
 * world bounds and targets the camera code reads, and the image caches the loader fills.
 *
 * Level record (count byte, then that many big-endian shorts; see GameController.runCommands):
 * <pre>
 * word 0      type (6 and 28 the player; 94 a zone; 95 a shape; 1 in layer 1 the menu cursor)
 * word 1      id
 * word 2, 3   x, y in pixels
 * word 4      sprite set, index into GameController.spriteSets, -1 none
 * word 5      palette, -1 default
 * word 6      animation, -1 none
 * word 7      z in pixels (height above the ground)
 * word 8      flag bits
 * word 9      health
 * word 10 on  per type; params[i] holds word i as an int
 * </pre>
 * Types 94 to 96 are shapes with no sprite set: their word 4 is a coordinate
 * (GameController.loadFlagTable skips word 4 of these and of types 1, 2, 7, 8 and 11). A zone
 * (94) is the box of pixels from (word 2, word 3) to (word 4, word 5), both corners in it; word 6
 * is its action: 1 ends the level when the player is inside it, 2 takes word 7 energy per frame
 * from the player inside it.
 *
 * Positions, bounds and worldBounds are fixed point, 8 fraction bits (pixels * 256); the right and
 * bottom edges of bounds and worldBounds lie just outside the box.
 */
public class Entity extends Sprite {

	// Bit of the flags: the object leaves the registry at the next sweep.
	static final int REMOVED = 0x20000;

	// Zone actions (word 6 of a type 94 record).
	static final int ZONE_END = 1, ZONE_HAZARD = 2;

	static int count;
	static Entity[] all = new Entity[64];

	// Layer 0 objects to draw, back to front; built by sortEntities.
	static int activeCount;
	static Entity[] active = new Entity[64];

	static Player player;
	static Entity focusObject, cursor, overlay, pendingMessage, currentScene;
	static Sprite cachedSprite, effectSprite;
	static Graphics targetGraphics;
	static boolean suppressOutput;
	static int shakeTimer;

	// The stage sprite set (GameController.addStageObjects).
	static TextRenderer stageSprite;

	// Screen shake, in pixels, while shakeTimer runs.
	private static int shakeX, shakeY;

	static Entity primaryTarget, secondaryTarget, scrollAnchor;
	static boolean wideScreen;
	static int screenWidth = Config.screenWidth, screenHeight = Config.screenHeight;
	static int[] worldBounds = { 0, 0, Config.screenWidth << 8, Config.screenHeight << 8 };
	static boolean cameraFollow = true;

	static Image[][] startImages, endImages;
	static Image[] icons;
	static Image backdrop;
	static Image[] fontData;
	static byte[] glyphData, glyphWidths;
	static char[] textBuffer;
	static short[] textLines;

	int type, id, layer;
	short[] props;
	int[] params = new int[32];
	int[] bounds = new int[4];
	int[] origin = new int[2];
	Entity attached, target;
	int posX, posY, posZ;
	int velX, velY, velZ;
	int health, state, animState, alpha, soundId, frameIndex;
	int screenX;
	int flags;
	boolean hidden, finished;

	Entity(short[] rec) {
		super(setOf(rec), 0, 0);
		props = rec;
		type = rec[0];
		id = word(rec, 1, 0);
		for (int i = 0; i < rec.length && i < params.length; i++) {
			params[i] = rec[i];
		}
		if (hasSet(type)) {
			posX = word(rec, 2, 0) << 8;
			posY = word(rec, 3, 0) << 8;
			posZ = word(rec, 7, 0) << 8;
			if (word(rec, 5, -1) >= 0) {
				palette = rec[5];
			}
			if (word(rec, 6, -1) >= 0) {
				setAnimation(rec[6], -1);
			}
			health = word(rec, 9, 0);
		} else if (type == 94) {
			bounds[0] = word(rec, 2, 0) << 8;
			bounds[1] = word(rec, 3, 0) << 8;
			bounds[2] = word(rec, 4, 0) + 1 << 8;
			bounds[3] = word(rec, 5, 0) + 1 << 8;
			posX = bounds[0];
			posY = bounds[1];
		}
		setFlag(hasSet(type) ? word(rec, 8, 0) : 0);
	}

	private static int word(short[] rec, int i, int missing) {
		return i < rec.length ? rec[i] : missing;
	}

	private static boolean hasSet(int type) {
		return type < 94 || type > 96;
	}

	private static TextRenderer setOf(short[] rec) {
		int set = word(rec, 4, -1);
		return hasSet(rec[0]) && set >= 0 ? GameController.spriteSets[set] : null;
	}

	// ---- registry ----

	/** Builds the object of a level record into the given layer; types 6 and 28 are the player. */
	static Entity create(int type, int layer, short[] rec) {
		Entity e = (type == 6 || type == 28) ? new Player(rec) : new Entity(rec);
		e.layer = layer;
		add(e);
		if (layer == 1 && type == 1) {
			cursor = e;
		}
		e.init();
		return e;
	}

	/** A runtime object in layer 0 at the fixed point position x, y. */
	static Entity spawn(int x, int y, int set, int palette, int anim, int time, int order) {
		Entity e = new Entity(new short[] { 0, 0, 0, 0, (short) set, (short) palette, (short) anim });
		e.posX = x;
		e.posY = y;
		e.params[0] = time;
		e.params[1] = order;
		add(e);
		e.init();
		return e;
	}

	/** A layout object of the stage (GameController.addStageObjects). */
	static void addObject(int key, short[] rec) {
		create(rec[0], 0, rec);
	}

	static void setStageSprite(TextRenderer set) {
		stageSprite = set;
	}

	private static void add(Entity e) {
		if (count == all.length) {
			Entity[] a = new Entity[count * 2];
			System.arraycopy(all, 0, a, 0, count);
			all = a;
		}
		all[count++] = e;
	}

	/** Called once after the records of a layer are read. Layer 0 gets its bounds and the partner. */
	static void finishLoading(int layer) {
		if (layer != 0) {
			return;
		}
		int w = screenWidth, h = screenHeight;
		for (int i = 0; i < Sprite.layers.length; i++) {
			if (Sprite.layers[i] != null) {
				w = Math.max(w, Sprite.layers[i][5]);
				h = Math.max(h, Sprite.layers[i][6]);
			}
		}
		worldBounds = new int[] { 0, 0, w << 8, h << 8 };
		if (player != null && player.params[13] != 0) {
			player.partner = findById(player.params[13]);
		}
		sortEntities();
	}

	static Entity findById(int id) {
		for (int i = 0; i < count; i++) {
			if (all[i].id == id) {
				return all[i];
			}
		}
		return null;
	}

	/** Drops every object but the loading screen's (layer 2), which the loader builds before it loads a level. */
	static void resetAll() {
		for (int i = 0; i < count; i++) {
			if (all[i].layer != 2) {
				all[i].flags |= REMOVED;
			}
		}
		sweep();
		player = null;
		focusObject = null;
		cursor = null;
		overlay = null;
		pendingMessage = null;
		currentScene = null;
		primaryTarget = null;
		secondaryTarget = null;
		scrollAnchor = null;
	}

	static void releaseCache() {
		startImages = null;
		endImages = null;
		icons = null;
		backdrop = null;
		fontData = null;
	}

	/** Drops the objects of one layer. */
	static void clearLayer(int layer) {
		for (int i = 0; i < count; i++) {
			if (all[i].layer == layer) {
				all[i].flags |= REMOVED;
			}
		}
		if (cursor != null && cursor.layer == layer) {
			cursor = null;
		}
		sweep();
	}

	/** Drops the objects flagged REMOVED and closes the gaps in all. */
	static void sweep() {
		int n = 0;
		for (int i = 0; i < count; i++) {
			if ((all[i].flags & REMOVED) == 0) {
				all[n++] = all[i];
			}
		}
		for (int i = n; i < count; i++) {
			all[i] = null;
		}
		count = n;
		if (player != null && (player.flags & REMOVED) != 0) {
			player = null;
		}
		sortEntities();
	}

	/** One frame of every object of the layer; flagged objects leave afterwards. */
	static void updateLayer(int layer) {
		int n = count;
		for (int i = 0; i < n; i++) {
			Entity e = all[i];
			if (e.layer == layer && !e.hidden && (e.flags & REMOVED) == 0) {
				e.step();
			}
		}
		sweep();
	}

	static void drawLayer(int layer) {
		if (layer == 0) {
			for (int i = 0; i < activeCount; i++) {
				if (active[i].isVisible()) {
					active[i].render();
				}
			}
			return;
		}
		for (int i = 0; i < count; i++) {
			if (all[i].layer == layer && all[i].isVisible()) {
				all[i].render();
			}
		}
	}

	/** Rebuilds active: the layer 0 objects, by posY, farthest first. */
	static void sortEntities() {
		if (active.length < count) {
			active = new Entity[all.length];
		}
		int n = 0;
		for (int i = 0; i < count; i++) {
			Entity e = all[i];
			if (e.layer != 0 || (e.flags & REMOVED) != 0) {
				continue;
			}
			int j = n++;
			while (j > 0 && active[j - 1].posY > e.posY) {
				active[j] = active[j - 1];
				j--;
			}
			active[j] = e;
		}
		for (int i = n; i < activeCount; i++) {
			active[i] = null;
		}
		activeCount = n;
	}

	/** Brings every layer 0 object to its place without input (after a level is built). */
	static void stepAll(int dt) {
		for (int i = 0; i < count; i++) {
			if (all[i].layer == 0) {
				all[i].update(dt);
				all[i].refresh(0);
			}
		}
	}

	static void refreshAll() {
		for (int i = 0; i < count; i++) {
			all[i].refresh(0);
		}
		sortEntities();
	}

	/** Per level: no effect running, no targets. */
	static void resetShakeAndTargets() {
		stopShake();
		shakeTimer = 0;
		primaryTarget = null;
		secondaryTarget = null;
	}

	static boolean hasPartner() {
		return player != null && player.partner != null;
	}

	static boolean hasFlag(int mask, int bit) {
		return (mask & bit) != 0;
	}

	/** Cheat 9: adds an object of the given type x, y pixels from the player, drawn with the player's sprite set. */
	static void spawnNearPlayer(int type, int x, int y, int a, int b, int c, int d, int e, int f, int g) {
		create(type, 0, new short[] { (short) type, 0, (short) ((player.posX >> 8) + x), (short) ((player.posY >> 8) + y),
				player.props[4], -1, 0 });
	}

	static void stopShake() {
		shakeX = 0;
		shakeY = 0;
	}

	// ---- frame ----

	/** Clears the screen and draws the tile layers behind the objects (slots 0 and 1). */
	static void drawBackground() {
		Graphics g = GraphicsUtil.graphics;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 2; i++) {
			if (Sprite.layers[i] != null) {
				Sprite.drawTiles(g, i);
			}
		}
	}

	/** The tile layer in front of the objects (slot 2). */
	static void drawForeground() {
		if (Sprite.layers[2] != null) {
			Sprite.drawTiles(GraphicsUtil.graphics, 2);
		}
	}

	static void drawEffects() {
		if (effectSprite != null) {
			effectSprite.draw();
		}
	}

	static void drawOverlay() {
		if (overlay != null) {
			overlay.render();
		}
	}

	static void endFrame() {
		GraphicsUtil.graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// ---- camera ----

	static boolean overlaps(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** The nearest object with health in the player's view becomes the primary target, the next the secondary. */
	static void updateTargets() {
		Entity first = null, second = null;
		int d1 = Integer.MAX_VALUE, d2 = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			Entity e = all[i];
			if (e.layer != 0 || !e.isEnemy() || e.health <= 0 || !overlaps(player.viewBounds, e.bounds)) {
				continue;
			}
			int d = distance(player.posX, player.posY, e.posX, e.posY);
			if (d < d1) {
				second = first;
				d2 = d1;
				first = e;
				d1 = d;
			} else if (d < d2) {
				second = e;
				d2 = d;
			}
		}
		primaryTarget = first;
		secondaryTarget = second;
	}

	/** View state 1: the camera centres on the focus object. */
	static void centerOnFocus() {
		if (focusObject != null) {
			GameController.cameraX = focusObject.posX - (screenWidth << 7);
			GameController.cameraY = focusObject.posY - focusObject.posZ - (screenHeight << 7);
		}
	}

	/** Distance in pixels between two fixed point positions. */
	static int distance(int x0, int y0, int x1, int y1) {
		long dx = (x1 - x0) >> 8, dy = (y1 - y0) >> 8;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	// ---- caches ----

	/** Frame `frame` of the set, scaled to `height` rows. */
	static Image[] loadImages(TextRenderer set, int frame, int height) {
		Image img = frameImage(set, frame, height);
		return img == null ? new Image[0] : new Image[] { img };
	}

	/** Frames 0 to count - 1 of the set. */
	static Image[] loadImages(TextRenderer set, int count) {
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			images[i] = frameImage(set, i, set.getHeight(i));
		}
		return images;
	}

	static Image loadBackdrop(TextRenderer set, int frame, int height) {
		return frameImage(set, frame, height);
	}

	/** Glyphs first to first + count - 1 of the font set. */
	static Image[] buildFont(TextRenderer set, int first, int count) {
		Image[] glyphs = new Image[count];
		for (int i = 0; i < count; i++) {
			glyphs[i] = frameImage(set, first + i, set.getHeight(first + i));
		}
		return glyphs;
	}

	private static Image frameImage(TextRenderer set, int frame, int height) {
		int w = set.getWidth(frame), h = set.getHeight(frame);
		if (w <= 0 || h <= 0 || height <= 0) {
			return null;
		}
		int[] src = set.getPixels(frame, 0, null, 2, 0);
		int[] dst = new int[w * height];
		for (int y = 0; y < height; y++) {
			System.arraycopy(src, (y * h / height) * w, dst, y * w, w);
		}
		return Image.createRGBImage(dst, w, height, true);
	}

	// ---- instance ----

	/** Takes the position as the start and brings the screen position and bounds up to date. */
	void init() {
		origin[0] = posX;
		origin[1] = posY;
		refresh(0);
	}

	/** One frame of the object: its animation runs. */
	void step() {
		update(GraphicsUtil.frameTime);
		refresh(0);
	}

	/** Screen x and the bounds, from the position and the frame shown. */
	void refresh(int mode) {
		screenX = toScreenX(posX, true);
		if (type == 94 || spriteSet == null) {
			return;
		}
		int f = getFrame();
		int x = posX + (f >= 0 ? spriteSet.frameX[f] << 8 : 0);
		int y = posY - posZ + (f >= 0 ? spriteSet.frameY[f] << 8 : 0);
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = x + (spriteSet.getWidth(f) << 8);
		bounds[3] = y + (spriteSet.getHeight(f) << 8);
	}

	/** A world value to screen x; fixed tells whether v is fixed point (bounds) or pixels (params). */
	int toScreenX(int v, boolean fixed) {
		return (fixed ? v >> 8 : v) - (layer == 0 ? (GameController.cameraX >> 8) + shake(shakeX) : 0);
	}

	int toScreenY(int v, boolean fixed) {
		return (fixed ? v >> 8 : v) - (layer == 0 ? (GameController.cameraY >> 8) + shake(shakeY) : 0);
	}

	// The shake offset of this frame: the sign turns every frame while shakeTimer runs.
	private static int shake(int amount) {
		return shakeTimer > 0 && (shakeTimer & 1) != 0 ? -amount : amount;
	}

	void setFlag(int bits) {
		flags |= bits;
	}

	boolean hasFlag(int bits) {
		return (flags & bits) != 0;
	}

	boolean hasStatus(int s) {
		return state == s;
	}

	boolean isVisible() {
		if (hidden || spriteSet == null) {
			return false;
		}
		int x0 = toScreenX(bounds[0], true), y0 = toScreenY(bounds[1], true);
		int x1 = toScreenX(bounds[2], true), y1 = toScreenY(bounds[3], true);
		return x1 >= 0 && x0 <= screenWidth && y1 >= 0 && y0 <= screenHeight;
	}

	boolean isActive() {
		return !hidden;
	}

	boolean isSpawned() {
		for (int i = 0; i < count; i++) {
			if (all[i] == this) {
				return true;
			}
		}
		return false;
	}

	boolean isControllable() {
		return hasFlag(128);
	}

	/** A controller holding another object: it is pending until it has a target. */
	boolean isPending() {
		return !hidden && target == null;
	}

	void cancel() {
		target = null;
		hidden = true;
	}

	boolean isEnemy() {
		return !(this instanceof Player) && hasSet(type) && props.length > 9 && props[9] > 0;
	}

	boolean isFinished() {
		return finished;
	}

	/** Draws the object at its screen position. */
	void render() {
		x = toScreenX(posX, true);
		y = toScreenY(posY - posZ, true);
		draw();
	}

	/** Draws step `frame` of the current animation at the screen position. */
	void draw(Graphics g, int frame, Object unused) {
		if (spriteSet != null) {
			spriteSet.setStyle(palette);
			spriteSet.drawSprite(g, animationId, frame, toScreenX(posX, true), toScreenY(posY - posZ, true), flip, 0, 0);
		}
	}

	void remove() {
		flags |= REMOVED;
	}

	void deactivate() {
		hidden = true;
	}

	int getFacing() {
		return (flip & 1) != 0 ? -1 : 1;
	}
}
