import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite set read from one pack entry: frames, animations and palettes. Sets 0, 1 and 2 also
 * serve as the bitmap font.
 *
 * The art is missing, so a frame draws as a plain box outline of its size, in colour 0 of the
 * current palette. The glyph art is missing too, so the font draws and measures its text with
 * the phone's system font, in the same colour.
 *
 * Entry format (big-endian, read by load from the given offset):
 * <pre>
 * u16 frameCount
 * frameCount x { s16 x, s16 y, u16 width, u16 height }   box of the frame, x and y relative
 *                                                          to the point it is drawn at
 * u16 animCount
 * animCount x { u16 n, n x { u16 frame, u16 time } }       frames of each animation, time in ms
 * u8 paletteCount
 * paletteCount x { u8 n, n x { u8 r, u8 g, u8 b } }        colour 0 draws the boxes and text
 * [u16 labelCount, labelCount x { u16 frame, u16 text }]    optional: frames that stand for
 *                                                          label art draw text id `text` in
 *                                                          their box
 * [u16 fillCount, fillCount x u16 frame]                   optional: frames that stand for
 *                                                          opaque art are filled black
 * </pre>
 * A palette added by addPalette (pack "/10") is one palette record: u8 n, then n RGB triples.
 * setPalette(short[]) (pack "/2" entry 0) gives the text colour of each style as 0x0RGB.
 */
public final class TextRenderer {

	// Shared decode buffer, created by the loader before the first set is built.
	static byte[] pixelBuffer;

	// The pixels handed out by getPixels, reused from call to call.
	private static int[] pixels;

	private static final int[] STYLE_COLOURS = { 0xFFFFFF, 0xFFFFFF, 0xFFD200, 0x808080, 0xFFD200, 0xFFFFFF };

	int frameCount;
	int[] frameX, frameY, frameWidth, frameHeight;
	// Frame index and time in ms of every animation step.
	short[][] animFrames, animTimes;
	int[][] palettes;
	// Text id drawn centred in each frame's box, -1 for none (frames that stand for label art).
	int[] frameText;
	// Frames drawn as a filled box (opaque art): black inside the outline.
	boolean[] frameFilled;
	// Raw pixels of palette 0, one ARGB array per frame. setActive(true) drops them.
	int[][][] frames;
	// The entry bytes the set was read from.
	Object cache;
	// Transform flags handed to getPixels by the screen transition.
	int transformFlags;
	Font font;

	private int style;

	void load(byte[] data, int offset) {
		int p = offset;
		frameCount = u16(data, p);
		p += 2;
		frameX = new int[frameCount];
		frameY = new int[frameCount];
		frameWidth = new int[frameCount];
		frameHeight = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frameX[i] = (short) u16(data, p);
			frameY[i] = (short) u16(data, p + 2);
			frameWidth[i] = u16(data, p + 4);
			frameHeight[i] = u16(data, p + 6);
			p += 8;
		}
		int animCount = u16(data, p);
		p += 2;
		animFrames = new short[animCount][];
		animTimes = new short[animCount][];
		for (int a = 0; a < animCount; a++) {
			int n = u16(data, p);
			p += 2;
			animFrames[a] = new short[n];
			animTimes[a] = new short[n];
			for (int i = 0; i < n; i++) {
				animFrames[a][i] = (short) u16(data, p);
				animTimes[a][i] = (short) u16(data, p + 2);
				p += 4;
			}
		}
		int paletteCount = data[p++] & 0xFF;
		palettes = new int[paletteCount][];
		for (int i = 0; i < paletteCount; i++) {
			p = readPalette(data, p, i);
		}
		frameText = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frameText[i] = -1;
		}
		if (p + 2 <= data.length) {
			int n = u16(data, p);
			p += 2;
			for (int i = 0; i < n; i++, p += 4) {
				frameText[u16(data, p)] = u16(data, p + 2);
			}
		}
		frameFilled = new boolean[frameCount];
		if (p + 2 <= data.length) {
			int n = u16(data, p);
			p += 2;
			for (int i = 0; i < n; i++, p += 2) {
				frameFilled[u16(data, p)] = true;
			}
		}
		frames = new int[1][frameCount][];
		for (int i = 0; i < frameCount; i++) {
			int[] f = frames[0][i] = new int[frameWidth[i] * frameHeight[i]];
			int c = 0xFF000000 | colour(0);
			for (int j = 0; j < f.length; j++) {
				f[j] = c;
			}
		}
		cache = data;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private static int u16(byte[] b, int p) {
		return (b[p] & 0xFF) << 8 | b[p + 1] & 0xFF;
	}

	private int readPalette(byte[] data, int p, int slot) {
		int n = data[p++] & 0xFF;
		int[] pal = new int[n];
		for (int i = 0; i < n; i++, p += 3) {
			pal[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
		}
		palettes[slot] = pal;
		return p;
	}

	// The loader's settings for building the images of the missing art: how they are stored
	// (setOptimized) and which palettes are built (prepareImages: palette, first and last frame
	// with -1 for all, source palette with -1 for its own). A box needs no image, so they have
	// nothing to do.
	void setOptimized(boolean on) {
	}

	void prepareImages(int palette, int first, int last, int source) {
	}

	// Once on, the frames are prepared and the raw pixels are no longer kept.
	void setActive(boolean on) {
		if (on) {
			frames = null;
		}
	}

	void addPalette(int slot, byte[] data) {
		if (slot >= palettes.length) {
			int[][] grown = new int[slot + 1][];
			System.arraycopy(palettes, 0, grown, 0, palettes.length);
			palettes = grown;
		}
		readPalette(data, 0, slot);
	}

	void release() {
		frames = null;
		cache = null;
		palettes = null;
		animFrames = null;
		animTimes = null;
		font = null;
	}

	// The loader's adjustments to the animations and pixels of the missing art (GameController
	// loadSprite). A plain box has no timing, sequence or transparency to adjust, so they have
	// nothing to do.
	void setTiming(int anim, int value, int end) {
	}

	void reset() {
	}

	void setOffsets(int anim, int first, int unused, int count) {
	}

	void setFrames(int at, int count) {
	}

	void finish(boolean loop) {
	}

	void setRange(int first, int last) {
	}

	void setHidden(boolean on) {
	}

	void setBounds(int a, int b, int c, int d) {
	}

	void setMode(int mode) {
	}

	private int colour(int palette) {
		if (palettes != null && palette >= 0 && palette < palettes.length && palettes[palette] != null
				&& palettes[palette].length > 0) {
			return palettes[palette][0];
		}
		return STYLE_COLOURS[palette >= 0 && palette < STYLE_COLOURS.length ? palette : 0];
	}

	// Draws frame `frame` as a box outline (filled first for opaque art); flags bit 1 mirrors it
	// in x, bit 2 in y. The last two arguments are 0 at every call.
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
		drawBox(g, frame, x, y, flags, 100);
	}

	void drawSprite(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
		drawBox(g, frameAt(anim, frame), x, y, flags, 100);
	}

	// As drawSprite, with the box scaled about the draw point; percent 100 is the frame's size.
	void drawScaled(Graphics g, int anim, int frame, int x, int y, int flags, int percent) {
		drawBox(g, frameAt(anim, frame), x, y, flags, percent);
	}

	private void drawBox(Graphics g, int frame, int x, int y, int flags, int percent) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		int w = frameWidth[frame] * percent / 100;
		int h = frameHeight[frame] * percent / 100;
		if (w <= 0 || h <= 0) {
			return;
		}
		int fx = frameX[frame] * percent / 100;
		int fy = frameY[frame] * percent / 100;
		x += (flags & 1) != 0 ? -fx - w : fx;
		y += (flags & 2) != 0 ? -fy - h : fy;
		if (frameFilled[frame]) {
			g.setColor(0);
			g.fillRect(x, y, w, h);
		}
		g.setColor(colour(style));
		g.drawRect(x, y, w - 1, h - 1);
		if (frameText[frame] >= 0) {
			drawString(g, GraphicsUtil.getText(frameText[frame]), x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// The frame index of step `frame` of animation `anim`, or -1.
	int frameAt(int anim, int frame) {
		if (animFrames == null || anim < 0 || anim >= animFrames.length || frame < 0 || frame >= animFrames[anim].length) {
			return -1;
		}
		return animFrames[anim][frame];
	}

	int getWidth(int frame) {
		return frame < 0 || frame >= frameCount ? 0 : frameWidth[frame];
	}

	int getHeight(int frame) {
		return frame < 0 || frame >= frameCount ? 0 : frameHeight[frame];
	}

	// The frame's ARGB pixels, width * height of them, in colour 0 of the palette. They go into
	// `into` when it is an int[] big enough, else into the shared buffer, which the next call
	// overwrites. flags and mode (2 at every call) pick the orientation of the missing art; a
	// plain box reads the same either way.
	int[] getPixels(int frame, int flags, Object into, int mode, int palette) {
		int n = getWidth(frame) * getHeight(frame);
		int[] out = into instanceof int[] && ((int[]) into).length >= n ? (int[]) into : null;
		if (out == null) {
			if (pixels == null || pixels.length < n) {
				pixels = new int[n];
			}
			out = pixels;
		}
		int c = 0xFF000000 | colour(palette);
		for (int i = 0; i < n; i++) {
			out[i] = c;
		}
		return out;
	}

	// The palette getPixels should use for this animation, facing and alpha: the current one.
	int paletteFor(int anim, int flip, int alpha) {
		return style;
	}

	// A scratch buffer other than `inUse`: the shared pixel buffer when it is free, else null.
	// Callers allocate their own when the result is null or too small.
	static int[] workBuffer(int[] inUse) {
		return inUse == pixels ? null : pixels;
	}

	// ---- font ----

	void setStyle(int style) {
		this.style = style;
	}

	void setPalette(short[] colours) {
		int n = colours.length;
		if (palettes == null || palettes.length < n) {
			int[][] grown = new int[n][];
			if (palettes != null) {
				System.arraycopy(palettes, 0, grown, 0, palettes.length);
			}
			palettes = grown;
		}
		for (int i = 0; i < n; i++) {
			int c = colours[i];
			int rgb = (c >> 8 & 0xF) * 0x110000 | (c >> 4 & 0xF) * 0x1100 | (c & 0xF) * 0x11;
			if (palettes[i] == null || palettes[i].length == 0) {
				palettes[i] = new int[1];
			}
			palettes[i][0] = rgb;
		}
	}

	// Sets colours first..last of a palette to argb (-1 is white). Colours past the end of the
	// palette are left out.
	void setColorRange(int palette, int first, int last, int argb) {
		if (palettes == null || palette < 0 || palette >= palettes.length || palettes[palette] == null) {
			return;
		}
		int[] pal = palettes[palette];
		for (int i = first; i <= last && i < pal.length; i++) {
			pal[i] = argb & 0xFFFFFF;
		}
	}

	// A backslash and a digit d in the text switch to style d from there on; the two are not drawn.
	private String applyStyles(String s) {
		for (int i = s.indexOf('\\'); i >= 0 && i + 1 < s.length(); i = s.indexOf('\\', i)) {
			char c = s.charAt(i + 1);
			if (c < '0' || c > '9') {
				break;
			}
			style = c - '0';
			s = s.substring(0, i) + s.substring(i + 2);
		}
		return s;
	}

	// The width of s in pixels; size, when given, receives width and height.
	int measure(String s, int[] size) {
		int w = font().stringWidth(s);
		if (size != null) {
			size[0] = w;
			size[1] = lineHeight();
		}
		return w;
	}

	int lineHeight() {
		return font().getHeight();
	}

	// Extra space between lines; the system font's height already holds it.
	int getLeading() {
		return 0;
	}

	private Font font() {
		return font != null ? font : Font.getDefaultFont();
	}

	/**
	 * Breaks s into lines no wider than width: at spaces where it can, inside a word that is
	 * wider than a whole line, and always at '\n'. Result: [0] the line count n, then per line
	 * i [1 + 2i] its first character and [2 + 2i] the index after its last one. The flag is
	 * false at every call.
	 */
	short[] wrapText(String s, int width, boolean flag) {
		Font f = font();
		int len = s.length();
		short[] out = new short[1 + 2 * (len + 1)];
		int n = 0;
		int start = 0;
		while (true) {
			int end = start;
			int lastSpace = -1;
			while (end < len && s.charAt(end) != '\n') {
				if (s.charAt(end) == ' ') {
					lastSpace = end;
				}
				if (f.substringWidth(s, start, end - start + 1) > width && end > start) {
					break;
				}
				end++;
			}
			int next;
			if (end < len && s.charAt(end) != '\n') {
				if (lastSpace > start) {
					end = lastSpace;
				}
				next = end;
				while (next < len && s.charAt(next) == ' ') {
					next++;
				}
			} else {
				next = end + 1;
			}
			out[1 + 2 * n] = (short) start;
			out[2 + 2 * n] = (short) end;
			n++;
			if (next > len) {
				break;
			}
			start = next;
			if (start == len) {
				break;
			}
		}
		short[] lines = new short[1 + 2 * n];
		System.arraycopy(out, 1, lines, 1, 2 * n);
		lines[0] = (short) n;
		return lines;
	}

	void drawString(Graphics g, String s, int x, int y, int anchor) {
		s = applyStyles(s);
		Font f = font();
		int w = f.stringWidth(s);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.getHeight();
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= f.getBaselinePosition();
		}
		g.setFont(f);
		g.setColor(colour(style));
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws lines first .. first + count - 1 of a wrapText result. The anchor places the block:
	 * VCENTER centres it on y, BOTTOM puts its bottom on y, otherwise its top; HCENTER and RIGHT
	 * align each line on x. The last two arguments are -1 and false at every call.
	 */
	void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int a, boolean b) {
		if (first < 0) {
			first = 0;
		}
		int last = Math.min(lines[0], first + count);
		if (last <= first) {
			return;
		}
		int step = lineHeight() + getLeading();
		int height = (last - first) * step;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		for (int i = first; i < last; i++, y += step) {
			drawString(g, s.substring(lines[1 + 2 * i], lines[2 + 2 * i]), x, y, Graphics.TOP | h);
		}
	}

	// Ends a block of text: the style goes back to 0.
	void finishText() {
		style = 0;
	}
}
