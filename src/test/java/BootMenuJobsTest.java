import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The boot and main menu jobs, played in order on one running program: boot, title, the menu's
 * taps, the promotions page, the exit dialog, continuing the saved chapter, and exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootMenuJobsTest {
	// Starts the program and, while its logo shows, stores progress as an earlier run would have
	// left it (chapter 3 started); the loader reads it after the logo.
	@BeforeClass
	public static void savedProgress() {
		Emu.start();
		Play.start();
		Play.waitMode(1, 5000);
		GameController.chapter = 3;
		GameController.newGame = false;
		SaveState.initStore();
		SaveState.savePlayerState(true);
		GameController.chapter = 0;
		GameController.newGame = true;
	}

	// Job 1: the boot runs logo and loader to the title, and the loader reads the saved progress.
	@Test
	public void a1_bootReachesTitleWithSavedProgress() {
		assertTrue(Play.waitMode(4, 30000));
		assertEquals(3, GameController.chapter);
		assertFalse(GameController.newGame);
	}

	// Job 2: a tap anywhere leaves the title for the main menu.
	@Test
	public void a2_tapLeavesTitle() {
		Play.tap(160, 120);
		assertTrue(Play.waitMode(5, 5000));
	}

	// Job 43: a tap on an entry chooses it (69 opens options, whose back returns), except on the
	// disabled level select (no chapter ranked yet).
	@Test
	public void a3_menuEntriesAnswerTaps() {
		Play.frames(10);
		Play.tap(120, 152);
		Play.frames(10);
		assertEquals(5, GameController.gameMode);
		Play.tap(236, 25);
		assertTrue(Play.waitMode(6, 5000));
		Play.tap(290, 228);
		assertTrue(Play.waitMode(5, 5000));
	}

	// Job 40: 63 opens the promotions page (state 13); a tap on the back corner leaves it, and so
	// does the clear key.
	@Test
	public void a4_extrasPageOpensAndLeaves() {
		Play.tap(197, 110);
		assertTrue(Play.waitMode(13, 5000));
		Play.tap(290, 228);
		assertTrue(Play.waitMode(5, 5000));
		Play.frames(10);
		Play.tap(197, 110);
		assertTrue(Play.waitMode(13, 5000));
		Play.key(-8);
		assertTrue(Play.waitMode(5, 5000));
	}

	// Job 41: 66 hands over to the outside component after stopping the menu music.
	@Test
	public void a5_moreExtrasStopsSoundAndHandsOver() {
		Play.frames(10);
		assertTrue(Sprite.isPlaying(0));
		Play.tap(197, 184);
		Play.frames(5);
		assertFalse(Sprite.isPlaying(0));
		assertEquals(5, GameController.gameMode);
	}

	// Jobs 42 and 44: 75 asks dialog 39; a tap on the lower row (No) returns to the list.
	@Test
	public void a6_exitDialogNoReturnsToList() {
		Play.tap(272, 203);
		Play.frames(15);
		assertTrue(GameController.dialogOpen);
		Play.tap(140, 145);
		Play.frames(10);
		assertFalse(GameController.dialogOpen);
		assertEquals(5, GameController.gameMode);
	}

	// Job 3: 267 continues the saved chapter: the loader, then a tap enters play.
	@Test
	public void a7_continueLoadsSavedChapter() {
		Play.tap(60, 84);
		assertTrue(Play.waitMode(3, 5000));
		assertTrue(Play.startChapter());
		assertEquals(3, GameController.chapter);
	}

	// Job 42: back in the menu (pause, 60, Yes), 75 then Yes stores the settings and ends the MIDlet.
	@Test
	public void a8_exitYesStoresSettingsAndEnds() {
		Play.tap(290, 25);
		assertTrue(Play.waitMode(7, 5000));
		Play.tap(210, 165);
		Play.frames(15);
		Play.tap(140, 110);
		assertTrue(Play.waitMode(5, 15000));
		Play.frames(10);
		Play.tap(272, 203);
		Play.frames(15);
		Play.tap(140, 110);
		Play.frames(40);
		assertEquals(-1, GraphicsUtil.runState);
		assertNotSame(GloftTASM.instance, MIDletBridge.getCurrentMIDlet());
		GameController.musicOn = false;
		SaveState.loadOptions(true);
		assertTrue(GameController.musicOn);
	}
}
