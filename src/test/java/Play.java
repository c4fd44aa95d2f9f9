import javax.microedition.lcdui.Display;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test support: starts the program as the README's run command does (GloftTASM under a headless
 * MicroEmulator) and drives it as a person would, with taps and keys on the running canvas.
 */
final class Play {
	// The loop runs at 15 frames a second.
	static final int FRAME = 1000 / 15;

	static GameController game;

	// Starts the program, once per test JVM, and waits until the boot reaches the title (state 4).
	static GameController start() {
		if (game == null) {
			Emu.start("GloftTASM");
			// The emulator shows the canvas a little after startApp returns.
			while ((game = (GameController) Display.getDisplay(GloftTASM.instance).getCurrent()) == null) {
				frames(1);
			}
		}
		return game;
	}

	// Starts the program and taps past the title to the main menu (state 5).
	static GameController toMainMenu() {
		start();
		waitMode(4, 30000);
		tap(160, 120);
		waitMode(5, 5000);
		frames(10);
		return game;
	}

	// From the loader (state 3), taps until the loaded chapter runs (state 10): a tap counts only
	// once loading is done.
	static boolean startChapter() {
		for (int i = 0; i < 100 && GameController.gameMode != 10; i++) {
			tap(160, 120);
			frames(5);
		}
		return GameController.gameMode == 10;
	}

	// Waits for n ticks of the game loop, each at most five frame times (the loop stands still
	// while the canvas is hidden), so a slow machine gets the same ticks as a fast one.
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			int tick = GraphicsUtil.tickCount;
			for (long end = System.currentTimeMillis() + 5 * FRAME; GraphicsUtil.tickCount == tick
					&& System.currentTimeMillis() < end;) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static void tap(int x, int y) {
		game.pointerPressed(x, y);
		frames(3);
		game.pointerReleased(x, y);
		frames(3);
	}

	static void key(int code) {
		game.keyPressed(code);
		frames(3);
		game.keyReleased(code);
		frames(3);
	}

	// The pixels (0xRRGGBB) of the box (x, y, w, h) on the emulator's display, which holds the last
	// whole frame: the loop draws the next one into screenBuffer meanwhile.
	static int[] pixels(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	// Whether any pixel of the box (x, y, w, h) on the display has the colour rgb.
	static boolean shows(int rgb, int x, int y, int w, int h) {
		for (int p : pixels(x, y, w, h)) {
			if (p == rgb) {
				return true;
			}
		}
		return false;
	}

	// Waits until the game is in state mode; false if it is not within ms.
	static boolean waitMode(int mode, int ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; frames(1)) {
			if (GameController.gameMode == mode) {
				return true;
			}
		}
		return GameController.gameMode == mode;
	}
}
