import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play jobs in chapter 0 as its shipped level data sets them out: a new game opens on a
 * skippable cutscene with a text box; the player walks past a checkpoint, into a hazard that
 * drains its energy, or on to the end zone. The tests run in name order on one program run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

	// Pad centre (52, 172): a touch this far to one side is that direction.
	static final int PAD = 40;

	static Player player() {
		return Entity.player;
	}

	// Holds the pad towards (dx, dy) for n frames.
	static void hold(int dx, int dy, int n) {
		Play.game.pointerPressed(52 + dx, 172 + dy);
		Play.frames(n);
		Play.game.pointerReleased(52 + dx, 172 + dy);
		Play.frames(2);
	}

	// Walks into the hazard (140, 200)-(180, 239) and stays until the energy is gone: the failed menu.
	static void fail() {
		for (int i = 0; i < 60 && GameController.gameMode == 10; i++) {
			int dx = 160 - (player().posX >> 8), dy = 220 - (player().posY >> 8);
			hold(dx > 8 ? PAD : dx < -8 ? -PAD : 0, dy > 8 ? PAD : dy < -8 ? -PAD : 0, 3);
		}
		assertTrue(Play.waitMode(15, 3000));
		Play.frames(10);
	}

	// Taps a failed menu entry, then Yes in dialog 41.
	static void confirm(int x, int y) {
		Play.tap(x, y);
		Play.frames(10);
		Play.tap(140, 110);
	}

	static int page() throws Exception {
		Field f = SpeechBubble.class.getDeclaredField("pageIndex");
		f.setAccessible(true);
		return f.getInt(GameController.currentBubble);
	}

	@Test
	public void a13TextBoxTurnsPagesOnTapsAndCloses() throws Exception {
		Play.toMainMenu();
		Play.tap(40, 185); // 62 new game
		Play.frames(10);
		Play.tap(140, 125); // dialog 42: Yes
		assertTrue(Play.waitMode(18, 3000));
		Play.frames(10);
		Play.tap(140, 70); // difficulty 47
		assertTrue(Play.waitMode(3, 3000));
		assertTrue(Play.startChapter());
		Play.frames(15);
		assertNotNull(GameController.currentScript);
		assertEquals(4096, page());
		Play.tap(160, 60);
		assertEquals(4097, page());
		Play.tap(160, 60);
		Play.tap(160, 60);
		Play.frames(15);
		assertNull(GameController.currentBubble);
	}

	@Test
	public void b08PadMovesThePlayerAndTheCameraFollows() {
		Play.frames(45); // the cutscene ends
		int x = player().posX;
		hold(PAD, 0, 45);
		assertTrue(player().posX > x + (100 << 8));
		assertTrue(GameController.cameraX > 0);
		// On the way it touched the checkpoint.
		assertTrue(SaveState.isCaptured());
	}

	@Test
	public void c09ButtonAActs() {
		Play.game.pointerPressed(296, 193);
		Play.frames(2);
		assertEquals(Player.ACT, player().state);
		Play.game.pointerReleased(296, 193);
		Play.frames(10);
	}

	@Test
	public void d10ButtonBJumps() {
		Play.game.pointerPressed(297, 139);
		Play.frames(3);
		assertEquals(Player.AIR, player().state);
		assertTrue(player().posZ > 0);
		Play.game.pointerReleased(297, 139);
		Play.frames(30);
	}

	// It also clears the enemy in view (id 8 at x 260), a kill.
	@Test
	public void e11SpecialButtonUsesAFullMeter() {
		SaveState.equippedUpgrade = 2;
		SaveState.coinBalance = Player.requiredAmount(23, 1);
		Play.tap(237, 217);
		assertEquals(0, SaveState.coinBalance);
		assertNull(Entity.findById(8));
		assertEquals(1, SaveState.enemiesDefeated);
	}

	@Test
	public void f24RetryRestoresTheCheckpoint() {
		fail();
		Play.tap(80, 120); // 229
		assertTrue(Play.waitMode(10, 3000));
		assertTrue(Math.abs((player().posX >> 8) - 100) < 20);
		// The chapter's opening cutscene is not played again.
		assertNull(GameController.currentScript);
	}

	@Test
	public void g25RestartAfterDialog41() {
		fail();
		confirm(236, 28); // 101
		assertTrue(Play.waitMode(10, 3000));
		assertEquals(40, player().posX >> 8);
	}

	@Test
	public void h14ClearKeySkipsTheCutscene() {
		Play.frames(15);
		assertNotNull(GameController.currentScript);
		Play.key(-8);
		assertNull(GameController.currentScript);
		assertNull(GameController.currentBubble);
	}

	@Test
	public void i26QuitAfterDialog41() {
		fail();
		confirm(236, 133); // 60
		assertTrue(Play.waitMode(5, 10000));
	}

	// Fire taps on the enemy (id 8, health 3, at x 260) take its health and remove it: a kill.
	@Test
	public void j27FireTapsRemoveAnEnemy() {
		Play.frames(10);
		Play.tap(55, 84); // 267 continue
		assertTrue(Play.startChapter());
		Play.frames(15);
		Play.key(-8); // skips the cutscene
		while ((player().posX >> 8) < 250) {
			hold(PAD, 0, 2);
		}
		for (int i = 0; i < 3; i++) {
			assertNotNull(Entity.findById(8));
			Play.tap(296, 193);
		}
		assertNull(Entity.findById(8));
		assertEquals(1, SaveState.enemiesDefeated);
	}

	// The results credit the kill: score 1000, one coin for the shop.
	@Test
	public void k16ReachingTheEndWins() {
		int coins = SaveState.coinBalance;
		for (int i = 0; i < 10 && GameController.gameMode == 10; i++) {
			hold(PAD, 0, 30);
		}
		assertTrue(Play.waitMode(16, 3000));
		assertEquals(coins + 1, SaveState.coinBalance);
	}
}
