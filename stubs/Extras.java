import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside promotions component (an ad service, not part of this program, so it
 * is not rebuilt). The game reaches it from main-menu entry 63 (state 13, a page of its own) and
 * entry 66, and calls only the members below. This stand-in reports itself available, shows a
 * plain page titled with the text the game passes to open(), and leaves the page on a tap in the
 * back corner (268, 217, 52, 23) or on key 26 (the 65536 key) passed to handleKey.
 */
final class Extras {
	private static int width, height;
	private static boolean ready, paused, leave;
	private static String title;

	// Loading step: the MIDlet, the screen image and the screen size.
	static void init(MIDlet midlet, Image screen, int w, int h) {
		width = w;
		height = h;
		ready = true;
	}

	// Menu entries 63 and 66 exist.
	static boolean isAvailable() {
		return true;
	}

	// Entry 63 (the page) has its hit area.
	static boolean supportsFirst() {
		return true;
	}

	// Entry 66 exists.
	static boolean canToggle() {
		return true;
	}

	// Entry 66: hands over to the outside component, which the stand-in does not have.
	static void toggle() {
	}

	// Set once init has run.
	static boolean isComplete() {
		return ready;
	}

	// State 13 entered: shows the page.
	static void open(String text, int page) {
		title = text;
		leave = false;
	}

	// True when the page is left.
	static boolean handleKey(int key) {
		if (key == 26 || leave) {
			leave = false;
			return true;
		}
		return false;
	}

	static void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		if (title != null) {
			g.drawString(title, width >> 1, 20, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawRect(268, 217, 51, 22);
		g.drawLine(300, 222, 288, 228);
		g.drawLine(288, 228, 300, 234);
	}

	// Hide (true) and show (false) of the display.
	static void setPaused(boolean p) {
		paused = p;
	}

	static void touchDown(int x, int y) {
	}

	static void touchMove(int x, int y) {
	}

	static void touchUp(int x, int y) {
		if (!paused && x >= 268 && y >= 217) {
			leave = true;
		}
	}

	// Draws the component's icon for a flagged menu entry; true when one was drawn.
	static boolean drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
		if (icon == null) {
			return false;
		}
		g.drawImage(icon, x, y, anchor);
		return true;
	}
}
