import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 45 and 46 (the cheat menu) and the cheats' effects, from the program's start. The tests
 * run in name order: the first two on the main menu, the last one on into a chapter.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatJobsTest {

	// Taps top-left four times, top-right three times, bottom-left three times, on spots that no
	// menu or game button covers.
	static void openMenu() {
		for (int i = 0; i < 4; i++) Play.tap(5, 5);
		for (int i = 0; i < 3; i++) Play.tap(310, 90);
		for (int i = 0; i < 3; i++) Play.tap(5, 145);
	}

	// Row i of the open menu is (0, 20i, 220, 20); a tap at x >= 220 closes it.
	static void toggle(int row) {
		Play.tap(50, 20 * row + 10);
	}

	static void close() {
		Play.tap(240, 60);
	}

	// The main menu's probes: (300, 215) on the Exit box's lower edge, (168, 19) on the Options
	// box's left edge; the open cheat menu and the heap bar (below its text) cover them in black.
	static int rgb(int x, int y) {
		return Play.pixels(x, y, 1, 1)[0];
	}

	// The red star at the top right blinks every 512 ms.
	static boolean redStarSeen() {
		for (int f = 0; f < 25; f++, Play.frames(1)) {
			if (Play.shows(0xFF0000, 308, 0, 12, 16)) return true;
		}
		return false;
	}

	static void waitTapping(int mode, int x, int y) {
		for (int i = 0; i < 150 && GameController.gameMode != mode; i++) {
			Play.tap(x, y);
		}
		assertEquals(mode, GameController.gameMode);
	}

	@Test
	public void job45_cornerTapsOpenTheMenuAndFreezeTheGame() {
		Play.toMainMenu();
		openMenu();
		assertEquals(0, rgb(300, 215));
		// A tap on Continue (13,72,98,24) toggles row 4 instead of starting the game.
		Play.tap(60, 84);
		Play.frames(30);
		assertEquals(5, GameController.gameMode);
		assertTrue(GameController.debugOptions[4]);
		Play.tap(60, 84);
		close();
		assertFalse(0 == rgb(300, 215));
	}

	@Test
	public void job46_rowTapTogglesRightTapClosesStarShows() {
		openMenu();
		toggle(1);
		assertTrue(GameController.debugOptions[1]);
		close();
		assertFalse(0 == rgb(300, 215));
		assertTrue(redStarSeen());
		openMenu();
		toggle(1);
		assertFalse(GameController.debugOptions[1]);
		close();
		assertFalse(redStarSeen());
	}

	@Test
	public void job_z_cheatsDoWhatTheirCodeSets() {
		// 0: FPS bar at the top left; 12 (below the twelve tap rows): heap bar across the top.
		openMenu();
		toggle(0);
		close();
		assertEquals(0, rgb(100, 15));
		assertFalse(0 == rgb(168, 19));
		GameController.debugOptions[12] = true;
		Play.frames(3);
		assertEquals(0, rgb(168, 19));
		GameController.debugOptions[12] = false;
		openMenu();
		toggle(0);
		// 1: on its next visit the main menu offers level select (268) on a fresh record.
		toggle(1);
		close();
		Play.tap(236, 25);
		assertTrue(Play.waitMode(6, 5000));
		Play.tap(290, 228);
		assertTrue(Play.waitMode(5, 5000));
		Play.frames(10);
		Play.tap(120, 153);
		assertTrue(Play.waitMode(19, 5000));
		// Into the first chapter from its box, then tap past the loader.
		Play.tap(50, 90);
		assertTrue(Play.waitMode(3, 5000));
		waitTapping(10, 160, 120);
		Play.frames(10);
		assertEquals(0, rgb(230, 195));
		// 2: camera targets dropped; 11: special 2 equipped while the menu is open and all tiers
		// unlocked; 10: the special button shows; 14 draws.
		openMenu();
		toggle(2);
		toggle(10);
		toggle(11);
		assertEquals(2, SaveState.equippedUpgrade);
		assertTrue(GameController.isUnlockedAt(2, 2));
		close();
		Play.frames(3);
		assertFalse(0 == rgb(230, 195));
		GameController.debugOptions[14] = true;
		Play.frames(15);
		assertEquals(10, GameController.gameMode);
		assertNull(Entity.primaryTarget);
		GameController.debugOptions[14] = false;
		// 9: the clear key, this build's right soft key, adds an object.
		GameController.debugOptions[9] = true;
		int objects = Entity.count;
		Play.key(-8);
		assertEquals(objects + 1, Entity.count);
		GameController.debugOptions[9] = false;
		openMenu();
		toggle(2);
		toggle(10);
		toggle(11);
		toggle(4);
		close();
		// 4: in the shop (pause, 269 once a checkpoint was restored), coins poured from a row icon
		// are not spent.
		SaveState.restoreCount = 1;
		Play.tap(290, 25);
		assertTrue(Play.waitMode(7, 5000));
		Play.frames(10);
		Play.tap(230, 73);
		assertTrue(Play.waitMode(20, 5000));
		Play.frames(10);
		SaveState.coinBalance = 50;
		Play.game.pointerPressed(190, 40);
		Play.frames(20);
		assertTrue(GameController.itemValues[2] > 0);
		assertEquals(50, SaveState.coinBalance);
		Play.game.pointerReleased(190, 40);
		// No to the commit dialog 284 (a refund), back to the pause menu, resume.
		for (int i = 0; i < 40 && !GameController.dialogOpen; i++) Play.frames(1);
		Play.frames(10);
		Play.tap(140, 145);
		Play.frames(10);
		Play.tap(294, 228);
		assertTrue(Play.waitMode(7, 5000));
		Play.frames(10);
		Play.tap(55, 180);
		assertTrue(Play.waitMode(10, 5000));
		// 8: mission failed, 10 -> 15.
		openMenu();
		toggle(4);
		toggle(8);
		close();
		assertTrue(Play.waitMode(15, 3000));
		// 7: mission complete, 10 -> 16, back in the chapter by the failed menu's restart (101, Yes).
		openMenu();
		toggle(8);
		toggle(7);
		close();
		Play.tap(236, 28);
		Play.frames(10);
		Play.tap(150, 110);
		assertTrue(Play.waitMode(16, 5000));
	}
}
