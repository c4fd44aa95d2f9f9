import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsUtilTest {
	static class Screen extends GraphicsUtil {
		Screen() {
			super(Emu.start(), null);
		}

		void render() {
		}

		public void update() {
		}
	}

	static Screen screen;

	@BeforeClass
	public static void setUp() {
		screen = new Screen();
	}

	// SaveState keeps its settings in one record: what saveRecord stored last, loadRecord gives back.
	@Test
	public void recordRoundTrip() {
		assertNull(GraphicsUtil.loadRecord("roundtrip"));
		byte[] b = new byte[36];
		GraphicsUtil.saveRecord("roundtrip", b);
		GraphicsUtil.writeByte(b, 11, (byte) 1);
		GraphicsUtil.writeShort(b, 34, (short) 40000);
		GraphicsUtil.saveRecord("roundtrip", b);
		byte[] r = GraphicsUtil.loadRecord("roundtrip");
		assertEquals(36, r.length);
		assertEquals(1, GraphicsUtil.readByte(r, 11));
		assertEquals((short) 40000, GraphicsUtil.readShort(r, 34));
	}

	// A press is isPressed for one frame, then isHeld; a drag is isDragged; a lift is isReleased for
	// one frame and keeps the lift position in touchX/touchY.
	@Test
	public void pointerEdges() {
		screen.pointerPressed(10, 20);
		screen.runFrame();
		assertTrue(GraphicsUtil.isPressed(0));
		assertFalse(GraphicsUtil.isHeld(0));
		assertEquals(10, GraphicsUtil.touchX);
		screen.runFrame();
		assertFalse(GraphicsUtil.isPressed(0));
		assertTrue(GraphicsUtil.isHeld(0));
		screen.pointerDragged(30, 40);
		screen.runFrame();
		assertTrue(GraphicsUtil.isDragged(0));
		assertTrue(GraphicsUtil.isPointerInRect(30, 40, 0, 0));
		screen.pointerReleased(31, 41);
		screen.runFrame();
		assertTrue(GraphicsUtil.isReleased(0));
		assertFalse(GraphicsUtil.isHeld(0) || GraphicsUtil.isDragged(0));
		screen.runFrame();
		assertFalse(GraphicsUtil.isReleased(0));
		assertEquals(31, GraphicsUtil.touchX);
		assertEquals(41, GraphicsUtil.touchY);
	}

	// A tap shorter than a frame still gives one frame that is both pressed and released.
	@Test
	public void tapWithinOneFrame() {
		screen.pointerPressed(5, 6);
		screen.pointerReleased(5, 6);
		screen.runFrame();
		assertTrue(GraphicsUtil.isPressed(0) && GraphicsUtil.isReleased(0));
		assertFalse(GraphicsUtil.isHeld(0));
	}
}
