import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu (state 7) and interruptions, from the program's start: main menu 267 -> loader ->
 * tap -> play (10). The tests run in name order on one running program; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseJobsTest {

	// From the main menu or the pause menu to play.
	static void play() {
		if (Play.game == null) {
			Play.toMainMenu();
		}
		if (GameController.gameMode == 7) {
			Play.tap(50, 180);
		} else if (GameController.gameMode == 5) {
			Play.tap(60, 84);
			assertTrue(Play.waitMode(3, 5000));
			Play.startChapter();
		}
		assertTrue(Play.waitMode(10, 5000));
		Play.frames(5);
	}

	static void pause() {
		play();
		Play.tap(295, 30);
		assertTrue(Play.waitMode(7, 5000));
		Play.frames(10);
	}

	// Hides the canvas behind another screen and shows it again.
	static void hideAndShow() {
		Display display = Display.getDisplay(GloftTASM.instance);
		display.setCurrent(new Form(""));
		Play.frames(5);
		display.setCurrent(Play.game);
		Play.frames(10);
	}

	// Answers Yes in the dialog that opens.
	static void yes() {
		for (int i = 0; i < 50 && !GameController.dialogOpen; i++) {
			Play.frames(1);
		}
		Play.frames(5);
		Play.tap(140, 110);
	}

	// 15
	@Test
	public void a_tapPausesIntoMenu() {
		pause();
	}

	// 16
	@Test
	public void b_resumeReturnsToPlay() {
		pause();
		Play.tap(50, 180);
		assertTrue(Play.waitMode(10, 5000));
	}

	// 17
	@Test
	public void c_restartRebuildsLevel() {
		pause();
		Player before = Entity.player;
		Play.tap(200, 25);
		yes();
		assertTrue(Play.waitMode(10, 5000));
		assertNotSame(before, Entity.player);
	}

	// 19
	@Test
	public void d_supportLinkOpens() {
		pause();
		GameController.linkOpened = false;
		Play.tap(80, 104);
		Play.frames(10);
		assertTrue(GameController.linkOpened);
	}

	// 20: entry 269 is enabled once a checkpoint has been restored in the level (restoreCount).
	@Test
	public void e_shopAndBack() {
		SaveState.restoreCount = 1;
		pause();
		Play.tap(230, 73);
		assertTrue(Play.waitMode(20, 5000));
		Play.frames(10);
		Play.tap(294, 228);
		assertTrue(Play.waitMode(7, 5000));
	}

	// 18
	@Test
	public void f_quitToMainMenu() {
		pause();
		Play.tap(216, 165);
		yes();
		assertTrue(Play.waitMode(3, 5000));
		assertTrue(Play.waitMode(5, 20000));
	}

	// 47: in a menu the music stopped on hiding starts again; in play, showing pauses.
	@Test
	public void g_hidingPausesPlay() {
		Play.frames(10);
		hideAndShow();
		assertTrue(Sprite.isPlaying(0));
		play();
		hideAndShow();
		assertTrue(Play.waitMode(7, 5000));
	}

	// An interruption from the host (MIDlet pauseApp, then startApp) pauses play too.
	@Test
	public void g_hostPauseOpensPauseMenu() {
		play();
		GloftTASM.instance.pauseApp();
		Play.frames(5);
		GloftTASM.instance.startApp();
		assertTrue(Play.waitMode(7, 5000));
		Play.tap(50, 180);
		assertTrue(Play.waitMode(10, 5000));
	}

	// 333
	@Test
	public void h_exitEndsProgram() {
		pause();
		Play.tap(270, 201);
		yes();
		Play.frames(40);
		assertEquals(-1, GraphicsUtil.runState);
	}
}
