/*
 * Checks TextRenderer's wrapping, measuring and anchored drawing with a small MicroEmulator
 * device. A recording Graphics keeps only the last text or box drawn, so each test asserts on the
 * final call. device() runs once and must come first, because fonts and the loaded one-frame
 * sprite come from it. wrapText returns a count followed by start and end pairs, which line() cuts
 * back into strings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class TextRendererTest {

	// Records where text and boxes land.
	static class Recorder extends Graphics {
		int x, y, w, h;
		String text;

		public void setColor(int rgb) {
		}

		public void setFont(Font f) {
		}

		public void drawString(String s, int x, int y, int anchor) {
			text = s;
			this.x = x;
			this.y = y;
		}

		public void drawRect(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	static TextRenderer font;

	@BeforeClass
	public static void device() {
		final FontManager fonts = new J2SEFontManager();
		final DeviceDisplay[] display = new DeviceDisplay[1];
		// J2SEDeviceDisplay needs the context in its constructor, so the context reads the display
		// through a one-slot array that is filled only after the display exists.
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		// Font.getFont and measure resolve through the device set here.
		DeviceFactory.setDevice(device);
		font = new TextRenderer();
		// one frame: box at (-4, -5) from the draw point, 20 x 10; animation 0 shows it; one palette
		font.load(new byte[] { 0, 1, -1, -4, -1, -5, 0, 20, 0, 10, 0, 1, 0, 1, 0, 0, 0, 100, 1, 1, -1, -1, -1 }, 0);
	}

	static String line(String s, short[] lines, int i) {
		return s.substring(lines[1 + 2 * i], lines[2 + 2 * i]);
	}

	@Test
	public void wrapBreaksAtSpacesWithinTheWidth() {
		String s = "the quick brown fox jumps over the lazy dog and runs far away";
		short[] lines = font.wrapText(s, 100, false);
		assertTrue(lines[0] > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines[0]; i++) {
			assertTrue(font.measure(line(s, lines, i), null) <= 100);
			joined.append(i > 0 ? " " : "").append(line(s, lines, i));
		}
		// The words are joined back with one space each. Getting s again shows that each break
		// drops exactly one space and loses nothing else.
		assertEquals(s, joined.toString());
	}

	@Test
	public void wrapSplitsAWordWiderThanALineAndBreaksAtNewline() {
		String s = "wwwwwwwwwwwwwwwwwwwwwwwwwwwwww\nend";
		short[] lines = font.wrapText(s, 40, false);
		// The 30-letter word has no space, so it must be cut into at least two pieces. The newline
		// then puts "end" on the last line by itself.
		assertTrue(lines[0] > 2);
		for (int i = 0; i < lines[0]; i++) {
			assertTrue(font.measure(line(s, lines, i), null) <= 40);
		}
		assertEquals("end", line(s, lines, lines[0] - 1));
	}

	@Test
	public void measureMatchesTheDrawnWidth() {
		Recorder g = new Recorder();
		int w = font.measure("Options", null);
		assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Options"), w);
		font.drawString(g, "Options", 160, 100, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(160 - w / 2, g.x);
		assertEquals(100 - font.lineHeight() / 2, g.y);
		font.drawString(g, "Options", 201, 100, Graphics.TOP | Graphics.RIGHT);
		assertEquals(201 - w, g.x);
	}

	@Test
	public void wrappedBlockIsLinesTimesLineHeightCentredOnY() {
		Recorder g = new Recorder();
		String s = "one two three four five six seven eight nine ten";
		short[] lines = font.wrapText(s, 80, false);
		int n = lines[0];
		font.drawWrapped(g, s, lines, 160, 120, 0, 999, Graphics.HCENTER | Graphics.VCENTER, -1, false);
		assertEquals(line(s, lines, n - 1), g.text);
		// The block is n line heights tall and centred on 120, so the last line sits at 120 -
		// n*h/2 + (n-1)*h. For example, n = 3 and h = 12 give 126.
		assertEquals(120 - n * font.lineHeight() / 2 + (n - 1) * font.lineHeight(), g.y);
	}

	@Test
	public void frameDrawsAsABoxOfItsSizeAtItsOffset() {
		Recorder g = new Recorder();
		font.drawSprite(g, 0, 0, 100, 50, 0, 0, 0);
		// The frame offset (-4, -5) moves the box from (100, 50) to (96, 45). The size is drawn as
		// 19 by 9 because drawRect covers w + 1 by h + 1 pixels.
		assertArrayEquals(new int[] { 96, 45, 19, 9 }, new int[] { g.x, g.y, g.w, g.h });
		font.drawFrame(g, 0, 100, 50, 1, 0, 0);
		// With 1 the box lands at 100 - (-4 + 20) = 84, its offset mirrored about the draw point.
		assertEquals(84, g.x);
	}
}
