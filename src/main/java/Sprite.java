import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * An animated sprite: one animation of a sprite set (TextRenderer) played at a screen position.
 * Entity extends it. The class also holds two static services: the sound channels and the tile
 * layers of the level.
 *
 * Animations: the sprite set holds, for every animation, its frames and the time of each in ms
 * (TextRenderer.animFrames / animTimes). update(ms) adds the elapsed time and steps one frame each
 * time the current frame's time has passed (a time of 0 or less steps once per update). At the end
 * the animation starts again while loops remain (loop < 0 = forever); after the last loop it stays
 * on its last frame and isAnimationDone() is true.
 *
 * Sound: channels 0 to 2; sound ids are the slots made by initSlots. Each sound is entry `id` of the
 * pack named in load ("/3"; shared pack format: u16 count, count + 1 u32 offsets from the end of
 * the table, big-endian). An entry that starts with "RIFF" is played as audio/x-wav, one that
 * starts with "MThd" as audio/midi; anything else (an empty entry included) is a blank: the channel
 * state works, nothing sounds, and a blank never ends by itself. play, stop and release change the
 * channel state at once; the player work waits for flush() or updateSound().
 *
 * Tile layers: slots 0 to 2, loaded from three pack entries:
 * <pre>
 * size:  u16 columns, u16 rows (big-endian)
 * tiles: columns * rows bytes, row after row; each is a frame of the layer's tile set
 * flags: columns * rows bytes in the same order, or empty (all 0); the masks given to
 *        loadLayer mark an empty cell (not drawn), a flip in x and a flip in y
 * </pre>
 * Tiles have the size given to setViewport.
 */
class Sprite {

	// Setting this id forces the next setAnimation to start its animation from the beginning.
	static final int NO_ANIMATION = -1;

	TextRenderer spriteSet;
	int x, y;
	int animationId = -1;
	// Step of the current animation being shown, 0 = first.
	int frame;
	int palette;
	// Draw flags: 1 mirrors in x, 2 in y.
	int flip;
	// Null until an animation is set.
	Animation animation;

	private int timer, loopsLeft;
	private boolean done;

	Sprite(TextRenderer set, int x, int y) {
		spriteSet = set;
		this.x = x;
		this.y = y;
	}

	void setSpriteSet(TextRenderer set) {
		spriteSet = set;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	int getAnimationId() {
		return animationId;
	}

	// Asking for the animation already playing changes nothing, so callers may set it every frame.
	void setAnimation(int anim, int loop) {
		if (anim == animationId) {
			return;
		}
		animationId = anim;
		animation = anim < 0 ? null : new Animation(anim);
		frame = animation == null ? 0 : animation.first;
		timer = 0;
		loopsLeft = loop;
		done = false;
	}

	void setFrame(int frame) {
		this.frame = frame;
		timer = 0;
		done = false;
	}

	// The frame of the sprite set shown now.
	int getFrame() {
		return spriteSet.frameAt(animationId, frame);
	}

	void update(int ms) {
		if (animation == null || done) {
			return;
		}
		timer += ms;
		while (!done) {
			int time = frame >= 0 && frame < steps(animationId) ? spriteSet.animTimes[animationId][frame] : 0;
			if (timer < time) {
				return;
			}
			timer -= time;
			if (frame < animation.last) {
				frame++;
			} else if (loopsLeft < 0 || --loopsLeft > 0) {
				frame = animation.first;
			} else {
				done = true;
			}
			if (time <= 0) {
				return;
			}
		}
	}

	boolean isAnimationDone() {
		return animation == null || done;
	}

	// Steps of animation `anim`; 0 when the set has no such animation or has been released.
	private int steps(int anim) {
		return spriteSet.animFrames != null && anim < spriteSet.animFrames.length ? spriteSet.animFrames[anim].length : 0;
	}

	void draw() {
		if (animation == null) {
			return;
		}
		spriteSet.setStyle(palette);
		spriteSet.drawSprite(GraphicsUtil.graphics, animationId, frame, x + animation.offset(frame, true),
				y + animation.offset(frame, false), flip, 0, 0);
	}

	/**
	 * The part of an animation a sprite plays: the steps first to last (all of them when set), and
	 * an offset moved in a straight line from the start offset on the first step to the end offset
	 * on the last.
	 */
	class Animation {
		int first, last;
		int startX, startY, endX, endY;

		Animation(int anim) {
			last = steps(anim) - 1;
		}

		// The step `frame` of animation `anim`, limited to the steps the animation has.
		int findFrame(int anim, int frame) {
			return Math.max(0, Math.min(frame, steps(anim) - 1));
		}

		void setFirstFrame(int frame) {
			first = frame;
		}

		void setLastFrame(int frame) {
			last = frame;
		}

		void setStartOffset(int dx, int dy) {
			startX = dx;
			startY = dy;
		}

		void setEndOffset(int dx, int dy) {
			endX = dx;
			endY = dy;
		}

		int offset(int step, boolean inX) {
			int from = inX ? startX : startY, to = inX ? endX : endY;
			return last > first ? from + (to - from) * (step - first) / (last - first) : from;
		}
	}

	// ---- sound ----

	private static final int CHANNELS = 3;
	private static final int STOP = 1, RELEASE = 2, START = 4;

	private static byte[][] sounds;
	private static int masterVolume = 100;
	private static int[] channelSound = { -1, -1, -1 };
	private static boolean[] channelPlaying = new boolean[CHANNELS];
	private static int[] channelPriority = new int[CHANNELS];
	private static int[] channelLoops = new int[CHANNELS];
	private static int[] channelVolume = new int[CHANNELS];
	private static int[] pending = new int[CHANNELS];
	private static Player[] players = new Player[CHANNELS];
	private static boolean[] ended = new boolean[CHANNELS];

	static void initSlots(int count) {
		sounds = new byte[count][];
	}

	static void setVolume(int percent) {
		masterVolume = percent;
	}

	// Reads entry id of the pack. prefetch and type are not needed: the entry's header decides.
	static void load(String pack, int id, boolean prefetch, int type) throws IOException {
		InputStream in = Sprite.class.getResourceAsStream(pack);
		try {
			DataInputStream data = new DataInputStream(in);
			int count = data.readUnsignedShort();
			int[] offsets = new int[count + 1];
			for (int i = 0; i <= count; i++) {
				offsets[i] = data.readInt();
			}
			data.skipBytes(offsets[id]);
			byte[] b = new byte[offsets[id + 1] - offsets[id]];
			data.readFully(b);
			sounds[id] = b;
		} finally {
			in.close();
		}
	}

	static boolean isLoaded(int id) {
		return sounds[id] != null;
	}

	static void unload(int id) {
		sounds[id] = null;
	}

	// A smaller priority value is more important: a sound playing on the channel is replaced only
	// by one of the same or a smaller value.
	static void play(int channel, int id, int loops, int volume, int priority) {
		if (channelPlaying[channel] && priority > channelPriority[channel]) {
			return;
		}
		channelSound[channel] = id;
		channelPlaying[channel] = true;
		channelPriority[channel] = priority;
		channelLoops[channel] = loops;
		channelVolume[channel] = volume;
		pending[channel] |= START;
	}

	static void stop(int channel) {
		channelPlaying[channel] = false;
		pending[channel] = (pending[channel] & RELEASE) | STOP;
	}

	// As stop, and the channel's player is closed.
	static void release(int channel) {
		channelPlaying[channel] = false;
		pending[channel] = RELEASE | STOP;
	}

	static boolean isPlaying(int channel) {
		return channelPlaying[channel];
	}

	// The sound last started on the channel (kept after it stops), -1 before any.
	static int currentSound(int channel) {
		return channelSound[channel];
	}

	// The channel forgets the priority of its sound, so the next play is not refused.
	static void resetChannel(int channel) {
		channelPriority[channel] = Integer.MAX_VALUE;
	}

	// Does the queued player work of every channel.
	static void flush() {
		for (int ch = 0; ch < CHANNELS; ch++) {
			int p = pending[ch];
			pending[ch] = 0;
			if ((p & (STOP | RELEASE)) != 0 && players[ch] != null) {
				try {
					players[ch].stop();
				} catch (Exception e) {
				}
				if ((p & RELEASE) != 0) {
					players[ch].close();
					players[ch] = null;
				}
			}
			if ((p & START) != 0) {
				start(ch);
			}
		}
	}

	// Called once per paint: does the queued work and ends the channels whose sound has finished.
	static void updateSound() {
		flush();
		for (int ch = 0; ch < CHANNELS; ch++) {
			if (ended[ch]) {
				ended[ch] = false;
				channelPlaying[ch] = false;
			}
		}
	}

	private static void start(final int ch) {
		if (players[ch] != null) {
			players[ch].close();
			players[ch] = null;
		}
		ended[ch] = false;
		int id = channelSound[ch];
		byte[] b = sounds != null && id >= 0 && id < sounds.length ? sounds[id] : null;
		String type = b == null || b.length < 4 ? null : b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' ? "audio/x-wav"
				: b[0] == 'M' && b[1] == 'T' && b[2] == 'h' && b[3] == 'd' ? "audio/midi" : null;
		if (type == null) {
			return;
		}
		try {
			final Player player = Manager.createPlayer(new ByteArrayInputStream(b), type);
			player.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player p, String event, Object data) {
					if (PlayerListener.END_OF_MEDIA.equals(event) && players[ch] == p) {
						ended[ch] = true;
					}
				}
			});
			player.realize();
			player.setLoopCount(channelLoops[ch] == 0 ? -1 : channelLoops[ch]);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(channelVolume[ch] * masterVolume / 100);
			}
			players[ch] = player;
			player.start();
		} catch (Throwable t) {
			// The device cannot play it: the channel goes on as for a blank.
		}
	}

	// ---- tile layers ----

	/**
	 * Per slot: [0] columns, [1] rows, [2] scroll x, [3] scroll y (pixels), [4] palette, [5] pixel
	 * width, [6] pixel height, [7] empty-cell mask, [8] flip-x mask, [9] flip-y mask.
	 */
	static int[][] layers = new int[3][];
	private static byte[][] layerTiles = new byte[3][], layerFlags = new byte[3][];
	private static TextRenderer[] layerSets = new TextRenderer[3];
	private static int viewWidth, viewHeight, tileWidth, tileHeight;

	static void setViewport(int width, int height, int tileW, int tileH) {
		viewWidth = width;
		viewHeight = height;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	static void loadLayer(int slot, byte[] size, byte[] tiles, byte[] flags, TextRenderer tileSet, int palette,
			int emptyMask, int flipXMask, int flipYMask) {
		int columns = GraphicsUtil.readShort(size, 0) & 0xFFFF, rows = GraphicsUtil.readShort(size, 2) & 0xFFFF;
		layers[slot] = new int[] { columns, rows, 0, 0, palette, columns * tileWidth, rows * tileHeight, emptyMask,
				flipXMask, flipYMask };
		layerTiles[slot] = tiles;
		layerFlags[slot] = flags;
		layerSets[slot] = tileSet;
	}

	static void releaseLayer(int slot) {
		layers[slot] = null;
		layerTiles[slot] = null;
		layerFlags[slot] = null;
		layerSets[slot] = null;
	}

	// x, y: the layer pixel shown at the top-left corner of the view.
	static void scrollLayer(int slot, int x, int y) {
		layers[slot][2] = x;
		layers[slot][3] = y;
	}

	// Draws the visible tiles of a loaded layer; a free slot draws nothing.
	static void drawTiles(Graphics g, int slot) {
		int[] layer = layers[slot];
		if (layer == null) {
			return;
		}
		byte[] tiles = layerTiles[slot], flags = layerFlags[slot];
		TextRenderer set = layerSets[slot];
		set.setStyle(layer[4]);
		int c0 = Math.max(0, floorDiv(layer[2], tileWidth)), r0 = Math.max(0, floorDiv(layer[3], tileHeight));
		int c1 = Math.min(layer[0] - 1, floorDiv(layer[2] + viewWidth - 1, tileWidth));
		int r1 = Math.min(layer[1] - 1, floorDiv(layer[3] + viewHeight - 1, tileHeight));
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int i = r * layer[0] + c;
				int f = flags.length > i ? flags[i] & 0xFF : 0;
				if ((f & layer[7]) != 0) {
					continue;
				}
				int flip = ((f & layer[8]) != 0 ? 1 : 0) | ((f & layer[9]) != 0 ? 2 : 0);
				// A mirrored frame is drawn to the left of (above) its point, so it is placed at
				// the cell's far edge.
				set.drawFrame(g, tiles[i] & 0xFF, c * tileWidth - layer[2] + ((flip & 1) != 0 ? tileWidth : 0),
						r * tileHeight - layer[3] + ((flip & 2) != 0 ? tileHeight : 0), flip, 0, 0);
			}
		}
	}

	private static int floorDiv(int a, int b) {
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}
}
