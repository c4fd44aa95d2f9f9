import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 21-23 and 27-30: the results (state 16), the shop (20) and the ending (21, 12), run from
 * the program's start in one JVM, in name order; each test picks up where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsJobsTest {

	// Main menu entry 267 (continue), then the tap that starts the loaded chapter.
	static void playChapter() {
		Play.tap(62, 84);
		assertTrue(Play.waitMode(3, 5000));
		tapUntilLeft(160, 120);
		assertEquals(10, GameController.gameMode);
	}

	// Holds the touch pad right until the player reaches the level's end zone.
	static void walkToEnd() {
		Play.game.pointerPressed(100, 172);
		Play.waitMode(16, 30000);
		Play.game.pointerReleased(100, 172);
		assertEquals(16, GameController.gameMode);
		Play.frames(5);
	}

	// Taps (x,y) until the state changes (the results take taps only once the badge is shown).
	static void tapUntilLeft(int x, int y) {
		int mode = GameController.gameMode;
		for (int i = 0; i < 100 && GameController.gameMode == mode; i++) {
			Play.tap(x, y);
		}
	}

	// The shop's leave tap (it waits half a second, then fades to the next state).
	static void leaveShop() {
		for (int i = 0; i < 5 && GameController.gameMode == 20; i++) {
			Play.tap(26, 228);
			Play.frames(25);
		}
	}

	// Opens the cheat menu by touch (top-left x4, top-right x3, bottom-left x3), toggles a row, closes it.
	static void cheat(int row) {
		for (int i = 0; i < 10; i++) {
			Play.tap(i < 4 ? 50 : i < 7 ? 300 : 50, i < 4 ? 50 : i < 7 ? 80 : 160);
		}
		Play.tap(110, 20 * row + 10);
		Play.tap(300, 120);
	}

	@Test
	public void a_resultsScoreAndRank() {
		Play.toMainMenu();
		playChapter();
		int coins = SaveState.coinBalance;
		// The chapter's counters: 5 coins (kept by play classes outside this build) and, for the
		// rank rule, 7 kills.
		SaveState.comboCount = 5;
		SaveState.enemiesDefeated = 7;
		walkToEnd();
		// Score 50 + 7000 = 7050 credits 7; chapter 0's thresholds 10000/8000/6000 give rank 4.
		assertEquals(coins + 7, SaveState.coinBalance);
		assertEquals(1, GameController.chapter);
		SaveState.loadPlayerState(true);
		assertEquals(4, SaveState.readSlot(0));
		assertEquals(coins + 7, SaveState.coinBalance);
	}

	@Test
	public void b_menuFromResults() {
		tapUntilLeft(294, 228);
		assertTrue(Play.waitMode(5, 10000));
	}

	@Test
	public void c_continueToNextChapter() {
		playChapter();
		assertEquals(1, GameController.chapter);
		// 250 kills: the score credits 250 units for the shop.
		SaveState.enemiesDefeated = 250;
		walkToEnd();
		tapUntilLeft(26, 228);
		assertTrue(Play.waitMode(3, 5000));
		tapUntilLeft(160, 120);
		assertEquals(10, GameController.gameMode);
		assertEquals(2, GameController.chapter);
	}

	@Test
	public void d_equipSpecial() {
		// Cheat 11 unlocks every tier and equips special 2, so the results continue to the shop.
		cheat(11);
		cheat(7);
		assertTrue(Play.waitMode(16, 5000));
		tapUntilLeft(26, 228);
		assertTrue(Play.waitMode(20, 5000));
		Play.frames(5);
		// The shop shows its own boxes (row 1's tier 2 cell at (274, 85)) on a blank screen: the
		// results panel's edge at x 10 is gone.
		assertTrue(Play.shows(0xA0A0A0, 274, 100, 1, 10));
		assertFalse(Play.shows(0xA0A0A0, 10, 60, 1, 100));
		Play.tap(291, 102);
		assertEquals(5, SaveState.equippedUpgrade);
	}

	@Test
	public void e_buyTier() {
		cheat(11);
		int coins = SaveState.coinBalance;
		// Holding row 0's icon pours one unit a frame until tier 0 (200) asks 309; Yes, then the info box.
		Play.game.pointerPressed(192, 40);
		for (int i = 0; i < 600 && !GameController.dialogOpen; i++) {
			Play.frames(1);
		}
		Play.game.pointerReleased(192, 40);
		Play.frames(3);
		Play.tap(142, 110);
		Play.frames(30);
		Play.tap(294, 228);
		assertEquals(200, SaveState.tokensCollected);
		assertEquals(coins - 200, SaveState.coinBalance);
	}

	// A short hold on row 1's icon pours coins into it; on release dialog 284 asks, and Yes spends them.
	@Test
	public void e_commitCoinsInDialog284() {
		// The continue corner first closes the info box of the tier bought.
		Play.tap(26, 228);
		Play.frames(10);
		assertFalse(GameController.dialogOpen);
		int coins = SaveState.coinBalance;
		Play.tap(192, 100);
		for (int i = 0; i < 50 && !GameController.dialogOpen; i++) {
			Play.frames(1);
		}
		assertTrue(GameController.dialogOpen);
		Play.frames(5);
		Play.tap(160, 118);
		Play.frames(10);
		assertTrue(SaveState.photosCollected > 0);
		assertEquals(coins - SaveState.photosCollected, SaveState.coinBalance);
	}

	@Test
	public void f_leaveShopToNextChapter() {
		leaveShop();
		SaveState.loadPlayerState(true);
		assertEquals(200, SaveState.tokensCollected);
		assertEquals(3, GameController.gameMode);
		// Cheat 7 still wins each chapter as soon as it starts.
		tapUntilLeft(160, 120);
		assertTrue(Play.waitMode(16, 5000));
		assertTrue(SaveState.readSlot(3) != 0);
	}

	@Test
	public void g_ending() {
		while (true) {
			tapUntilLeft(26, 228);
			assertTrue(Play.waitMode(20, 5000));
			leaveShop();
			if (GameController.gameMode == 21) {
				break;
			}
			tapUntilLeft(160, 120);
			assertTrue(Play.waitMode(16, 5000));
		}
		assertEquals(9, GameController.chapter);
		Play.tap(160, 120);
		assertTrue(Play.waitMode(12, 5000));
		// Holding the lower arrow speeds the credits to their end, which shows text 322 and the
		// blinking text 38; a tap there opens the promotions page.
		Play.game.pointerPressed(240, 215);
		Play.frames(300);
		Play.game.pointerReleased(240, 215);
		boolean thanks = false, prompt = false;
		for (int i = 0; i < 20; i++, Play.frames(1)) {
			thanks |= Play.shows(0xFFFFFF, 160, 112, 150, 16);
			prompt |= Play.shows(0xFFFFFF, 160, 183, 150, 14);
		}
		assertTrue(thanks && prompt);
		Play.tap(160, 120);
		assertTrue(Play.waitMode(13, 5000));
	}
}
