/**
 * Level script (cutscene) held in GameController.currentScript. GameController.startScript
 * creates one, load()s it and start()s it; the state-10 update steps it with the frame time until
 * it is finished, or runs it to its end at once after a skip.
 *
 * Data: loading step 7 (GameController.runLoadingStep) splits pack "/7", entry chapter, into scripts.
 * GameController.scriptIds[i] is the id of script i, the number resolveId looks up.
 * GameController.scriptTracks[i][t] is track t of script i, its bytes as stored in the pack:
 *   u8 kind, u8 flags (bit 0 of track 0: the script can be skipped), kinds 2 and 3 two more
 *   bytes, u16 key count, then the keys: u16 time in ms from start(), u8 operation count, and
 *   the operations, each an opcode byte followed by its operands (sizes as the loader skips
 *   them); the loader appends the offset of the key list as two bytes, low byte first.
 * Shorts are big-endian, read with GraphicsUtil.readShort. A key runs once the script time has
 * reached its time; the script is finished when every track has run its last key. Opcode 11
 * (operands: u16 first text id, u16 last text id) opens GameController.currentBubble, the text
 * box, on those pages; what the other opcodes do is not in the sources: they are stepped over.
 */
final class Level {
	// Set when the running script is skipped; start() clears it for the next one.
	static boolean skipping;

	boolean skipAllowed;

	// The skip gate; it opens once the script has run 10 updates.
	boolean skipReady;

	// Updates run since start().
	int frameCount;

	private byte[][] tracks;
	private int[] keyOffset;
	private int[] keysLeft;
	private int time = -1;

	/**
	 * Index of the script with this id in the loaded chapter, or -1 when there is none.
	 */
	static int resolveId(int id) {
		if (GameController.scriptIds == null) {
			return -1;
		}
		for (int i = 0; i < GameController.scriptIds.length; i++) {
			if (GameController.scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	void load(int index) {
		tracks = GameController.scriptTracks[index];
		keyOffset = new int[tracks.length];
		keysLeft = new int[tracks.length];
		for (int t = 0; t < tracks.length; t++) {
			byte[] track = tracks[t];
			keyOffset[t] = (track[track.length - 2] & 0xFF) | (track[track.length - 1] & 0xFF) << 8;
			keysLeft[t] = GraphicsUtil.readShort(track, keyOffset[t] - 2);
		}
		skipAllowed = tracks.length > 0 && (tracks[0][1] & 1) != 0;
		skipReady = false;
		frameCount = 0;
		time = -1;
	}

	void start() {
		time = 0;
		frameCount = 0;
		skipReady = false;
		skipping = false;
	}

	boolean isRunning() {
		return tracks != null && time >= 0;
	}

	boolean isFinished() {
		if (tracks == null) {
			return true;
		}
		for (int t = 0; t < tracks.length; t++) {
			if (keysLeft[t] > 0) {
				return false;
			}
		}
		return true;
	}

	void update(int dt) {
		if (!isRunning()) {
			return;
		}
		if (++frameCount >= 10) {
			skipReady = true;
		}
		time += dt;
		for (int t = 0; t < tracks.length; t++) {
			byte[] track = tracks[t];
			while (keysLeft[t] > 0 && (GraphicsUtil.readShort(track, keyOffset[t]) & 0xFFFF) <= time) {
				int p = keyOffset[t] + 2;
				int ops = track[p++];
				for (int i = 0; i < ops; i++) {
					// Opcode 11 opens the text box on text ids first to last (two shorts); a skip
					// runs the remaining keys without opening it.
					if ((track[p] & 0xFF) == 11 && !skipping) {
						GameController.currentBubble = new SpeechBubble();
						GameController.currentBubble.start(null, GameController.spriteSets[1],
								GraphicsUtil.readShort(track, p + 1), GraphicsUtil.readShort(track, p + 3), 0);
					}
					p = skipOperation(track, p);
				}
				keyOffset[t] = p;
				keysLeft[t]--;
			}
		}
	}

	// Key times fit in 16 bits, so the next update runs every remaining key.
	void skip() {
		time = 0x10000;
	}

	void dispose() {
		tracks = null;
		keyOffset = null;
		keysLeft = null;
		time = -1;
	}

	// Returns the offset after the operation at p, stepping over its operands with the sizes
	// loading step 7 uses.
	private static int skipOperation(byte[] b, int p) {
		int op = b[p++] & 0xFF;
		if (op >= 100) {
			return p + GameController.operandSizes[op - 100];
		}
		switch (op) {
			case 32:
			case 37:
				return p + 2;
			case 22:
			case 42:
				return p + 3;
			case 11:
			case 12:
			case 21:
			case 23:
			case 24:
			case 31:
			case 34:
			case 38:
			case 41:
			case 43:
			case 44:
				return p + 4;
			case 35:
			case 39:
				return p + 6;
			case 36:
				return p + 8;
		}
		return p;
	}
}
