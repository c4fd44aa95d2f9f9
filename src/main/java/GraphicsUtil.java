import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas of GameController: the game loop thread, the graphics targets, drawing helpers,
 * pointer state, text banks, resource packs, the record store, random and sine, vibration and
 * the MIDlet reference. Everything but the loop is static.
 *
 * Loop: one tick every FRAME_TIME ms while the canvas is shown and not hidden. A tick sets
 * frameTime (ms since the previous tick) and tickCount, takes the pointer events that came in
 * since the previous tick, calls update(), points graphics and screenGraphics at screenBuffer,
 * calls render(), and flushes screenBuffer to the display. wasHidden is true for the first tick
 * and for the first tick after the display comes back. runState -1 ends the loop and the MIDlet.
 *
 * Resource pack "/N" (classpath resource, file src/main/resources/N), all big-endian:
 *   u16 count; count + 1 u32 offsets, counted from the first byte after the offset table;
 *   entry i is the bytes [off[i], off[i+1]).
 *   readObject(i) decodes entry i as: u8 type (0 byte[], 1 short[], 2 int[]), u16 n, n values.
 *
 * Text banks: the pack "/EN" (any path given to loadStrings); entry b is bank b, text in
 * `encoding` with one string per line ('\n'). Text id = bank << 12 | line, so bank 0 holds ids
 * 0 to 4095 and the bank of chapter c (loaded as c + 1) holds (c + 1) << 12 onwards.
 *
 * Record store: one record (id 1) in the store of the given name holds the whole byte array.
 */
abstract class GraphicsUtil extends Canvas implements Runnable {

	// The state code counts frames at 15 per second.
	private static final int FRAME_TIME = 1000 / 15;

	// Bits of pointerData[p].
	private static final int POINTER_DOWN = 1, POINTER_PRESSED = 2, POINTER_DRAGGED = 4, POINTER_RELEASED = 8;

	static MIDlet midlet;
	private static Display display;

	// Current draw target; during render() it starts as screenGraphics.
	static Graphics graphics;
	static Graphics screenGraphics;
	// The back buffer and its Graphics are made by GameController when useBackBuffer is set.
	static Graphics backBuffer;
	static Image bufferImage;
	static int bufferWidth, bufferHeight;
	static boolean useBackBuffer = true;
	// The frame image render() draws into; paint() shows it.
	static Image screenBuffer;
	static int screenWidth = Config.screenWidth, screenHeight = Config.screenHeight;
	static boolean wasHidden;
	// Written by GameController, not read here.
	static int renderState, shakeOffset, cacheIndex, pendingKey, screenState, state;
	static boolean bufferReady;
	static int[] primaryTable, secondaryTable;

	static int frameTime, tickCount;
	static int angle;
	static final int minCameraStep = 256;

	// GameController's keyPressed/keyReleased do not call super, so nothing fills these.
	static int keyCount, keyMask;
	static int[] keyStates;

	// Last pointer position; GameController may write -1 to it.
	static int touchX, touchY;
	static int[] pointerData = new int[Config.pointerCount];
	// Nothing in the program sets it, so the GameController branches it gates stay off.
	static boolean pointerActive;

	static int runState;
	static boolean isPaused;

	static String encoding = "UTF-8";
	private static String[][] textBanks = new String[1][];

	private static byte[] pack;

	static int[][] channelData;

	private static int alphaColor;
	private static int[] alphaBuffer;

	private static final Random rnd = new Random();

	// Pointer events since the previous tick, written by the event thread.
	private static final Object pointerLock = new Object();
	private static boolean pointerDown, pointerMoved;
	private static int pointerEdges, pointerX, pointerY;
	private static boolean shownAgain = true;

	GraphicsUtil(Object midlet, Object display) {
		GraphicsUtil.midlet = (MIDlet) midlet;
		GraphicsUtil.display = display != null ? (Display) display : Display.getDisplay((MIDlet) midlet);
		runState = 0;
		setFullScreenMode(true);
		screenBuffer = Image.createImage(screenWidth, screenHeight);
		new Thread(this).start();
	}

	abstract void render();

	public abstract void update();

	public void run() {
		long last = System.currentTimeMillis();
		while (runState != -1) {
			long now = System.currentTimeMillis();
			if (isPaused || !isShown()) {
				last = now;
			} else {
				frameTime = (int) (now - last);
				last = now;
				runFrame();
			}
			long wait = FRAME_TIME - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		midlet.notifyDestroyed();
	}

	// One tick: input, update(), render() into screenBuffer, and the flush to the display.
	void runFrame() {
		tickCount += frameTime;
		angle = tickCount >> 2;
		synchronized (pointerLock) {
			pointerData[0] = (pointerDown ? POINTER_DOWN : 0) | pointerEdges;
			pointerEdges = 0;
			if (pointerMoved) {
				touchX = pointerX;
				touchY = pointerY;
				pointerMoved = false;
			}
			if (shownAgain) {
				wasHidden = true;
				shownAgain = false;
			}
		}
		update();
		graphics = screenGraphics = screenBuffer.getGraphics();
		render();
		wasHidden = false;
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify() {
		isPaused = true;
	}

	protected void showNotify() {
		isPaused = false;
		synchronized (pointerLock) {
			shownAgain = true;
		}
	}

	protected void pointerPressed(int x, int y) {
		synchronized (pointerLock) {
			pointerDown = true;
			pointerEdges |= POINTER_PRESSED;
			pointerX = x;
			pointerY = y;
			pointerMoved = true;
		}
	}

	protected void pointerDragged(int x, int y) {
		synchronized (pointerLock) {
			pointerEdges |= POINTER_DRAGGED;
			pointerX = x;
			pointerY = y;
			pointerMoved = true;
		}
	}

	protected void pointerReleased(int x, int y) {
		synchronized (pointerLock) {
			pointerDown = false;
			pointerEdges |= POINTER_RELEASED;
			pointerX = x;
			pointerY = y;
			pointerMoved = true;
		}
	}

	// Pointer p went down in this frame.
	static boolean isPressed(int p) {
		return (pointerData[p] & POINTER_PRESSED) != 0;
	}

	// Pointer p is down and this is not the frame it went down in.
	static boolean isHeld(int p) {
		return (pointerData[p] & (POINTER_DOWN | POINTER_PRESSED)) == POINTER_DOWN;
	}

	// Pointer p moved in this frame while down.
	static boolean isDragged(int p) {
		return (pointerData[p] & POINTER_DRAGGED) != 0;
	}

	// Pointer p was lifted in this frame; touchX and touchY hold where.
	static boolean isReleased(int p) {
		return (pointerData[p] & POINTER_RELEASED) != 0;
	}

	// The last pointer position lies in the box, edges included, whatever the pointer state.
	static boolean isPointerInRect(int x, int y, int w, int h) {
		return touchX >= x && touchX <= x + w && touchY >= y && touchY <= y + h;
	}

	// Raises wasHidden for the next frame, as when the display comes back.
	static void pauseGame() {
		synchronized (pointerLock) {
			shownAgain = true;
		}
	}

	// Vibrates for ms milliseconds.
	static void startVibration(int ms) {
		display.vibrate(ms);
	}

	static void initChannel(int i) {
		for (int j = channelData[i].length; --j >= 0;) {
			channelData[i][j] = 0;
		}
	}

	static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	// f is true at every call and changes nothing here (so in the getClipX/Y/Width/Height calls).
	static void setClip(Graphics g, int x, int y, int w, int h, boolean f) {
		g.setClip(x, y, w, h);
	}

	static int getClipX(Graphics g, boolean f) {
		return g.getClipX();
	}

	static int getClipY(Graphics g, boolean f) {
		return g.getClipY();
	}

	static int getClipWidth(Graphics g, boolean f) {
		return g.getClipWidth();
	}

	static int getClipHeight(Graphics g, boolean f) {
		return g.getClipHeight();
	}

	static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static void fillRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah) {
		g.fillRoundRect(x, y, w, h, aw, ah);
	}

	static void drawRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah) {
		g.drawRoundRect(x, y, w, h, aw, ah);
	}

	static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// The ARGB colour fillTranslucent blends in.
	static void setAlphaColor(int argb) {
		alphaColor = argb;
	}

	static void fillTranslucent(Graphics g, int x, int y, int w, int h) {
		fillArgb(g, x, y, w, h, alphaColor);
	}

	// Fills the box on graphics in steps bands from top to bottom, each channel (alpha too) going
	// from argbFrom in the first band towards argbTo.
	static void fillGradient(int x, int y, int w, int h, int argbFrom, int argbTo, int steps) {
		for (int i = 0; i < steps; i++) {
			int argb = 0;
			for (int shift = 0; shift < 32; shift += 8) {
				int from = argbFrom >>> shift & 0xFF, to = argbTo >>> shift & 0xFF;
				argb |= (from + (to - from) * i / steps) << shift;
			}
			int y0 = y + h * i / steps;
			fillArgb(graphics, x, y0, w, y + h * (i + 1) / steps - y0, argb);
		}
	}

	private static void fillArgb(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int n = w * h;
		if (alphaBuffer == null || alphaBuffer.length < n) {
			alphaBuffer = new int[n];
		}
		for (int i = 0; i < n; i++) {
			alphaBuffer[i] = argb;
		}
		drawRgb(g, alphaBuffer, 0, w, x, y, w, h, true, true, 0, -1, true);
	}

	static void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
		graphics.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
	}

	// Drawn as an image, so alpha blends and the clip applies (MicroEmulator's drawRGB does neither).
	// The last four arguments are the same at every call (true, 0, -1, true) and change nothing here.
	static void drawRgb(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha,
			boolean b2, int i1, int i2, boolean b3) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (off != 0 || scan != w) {
			int[] a = new int[w * h];
			for (int j = 0; j < h; j++) {
				System.arraycopy(rgb, off + j * scan, a, j * w, w);
			}
			rgb = a;
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawText(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	static void drawChar(char c, int x, int y, int anchor) {
		graphics.drawChar(c, x, y, anchor);
	}

	static String getText(int id) {
		return textBanks[id >> 12][id & 0xFFF];
	}

	// Loads bank `bank` of the text pack at path; it answers the ids bank << 12 | line.
	static void loadStrings(String path, int bank) {
		byte[] bytes = entry(readResource(path), bank);
		String text;
		try {
			text = new String(bytes, encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			text = new String(bytes);
		}
		int n = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
			n++;
		}
		String[] lines = new String[n];
		for (int i = 0, start = 0; i < n; i++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			lines[i] = text.substring(start, end);
			start = end + 1;
		}
		if (bank >= textBanks.length) {
			String[][] banks = new String[bank + 1][];
			System.arraycopy(textBanks, 0, banks, 0, textBanks.length);
			textBanks = banks;
		}
		textBanks[bank] = lines;
	}

	// Drops text bank `bank` (a chapter's bank when the chapter is left).
	static void unloadStrings(int bank) {
		if (bank < textBanks.length) {
			textBanks[bank] = null;
		}
	}

	// Plain decimal digits; the one language shipped needs no other form.
	static String formatNumber(int value, int lang) {
		return Integer.toString(value);
	}

	// Opens the pack at path; it stays open until closePack or the next open.
	static void openPack(String path) {
		pack = readResource(path);
	}

	// The sound pack, opened once and never closed; same format as openPack.
	static void openPackRaw(String path) {
		openPack(path);
	}

	// Safe to call with no pack open.
	static void closePack() {
		pack = null;
	}

	static byte[] readData(int idx) {
		return entry(pack, idx);
	}

	static Object readObject(int idx) {
		byte[] bytes = entry(pack, idx);
		int n = (bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF;
		switch (bytes[0]) {
			case 0: {
				byte[] values = new byte[n];
				System.arraycopy(bytes, 3, values, 0, n);
				return values;
			}
			case 1: {
				short[] values = new short[n];
				for (int i = 0; i < n; i++) {
					values[i] = readShort(bytes, 3 + 2 * i);
				}
				return values;
			}
			default: {
				int[] values = new int[n];
				for (int i = 0; i < n; i++) {
					values[i] = readInt(bytes, 3 + 4 * i);
				}
				return values;
			}
		}
	}

	private static byte[] entry(byte[] p, int idx) {
		int start = 2 + 4 * ((readShort(p, 0) & 0xFFFF) + 1);
		int from = readInt(p, 2 + 4 * idx), to = readInt(p, 6 + 4 * idx);
		byte[] b = new byte[to - from];
		System.arraycopy(p, start + from, b, 0, b.length);
		return b;
	}

	private static byte[] readResource(String path) {
		try {
			InputStream in = GraphicsUtil.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + path);
		}
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	static short readShort(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
	}

	static byte readByte(byte[] b, int off) {
		return b[off];
	}

	static void writeShort(byte[] b, int off, short v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	static void writeByte(byte[] b, int off, byte v) {
		b[off] = v;
	}

	// Stores data as the one record of the store `name`.
	static void saveRecord(String name, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			signalError();
		}
		close(rs);
	}

	// The record saveRecord stored, or null when there is none.
	static byte[] loadRecord(String name) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
		} catch (Exception e) {
		}
		close(rs);
		return data;
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// Reports a missing or unusable save record, with the caller in the trace.
	static void signalError() {
		new Exception("save record missing or unusable").printStackTrace();
	}

	// min to max, both included.
	static int random(int min, int max) {
		return min + rnd.nextInt(max - min + 1);
	}

	// Sine of a, 256 units to the turn, scaled by 256.
	static int sine(int a) {
		return (int) (Math.sin((a & 255) * Math.PI / 128) * 256);
	}
}
