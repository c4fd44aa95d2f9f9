/*
 * Drives the options screen by taps on one running program, with each test picking up in the mode
 * the previous one left. The helpers options() and mainMenu() move between the main menu (5), the
 * pause menu (7) and options (6), tapping only as the current mode requires. Persistence is
 * checked the same way each time: a field is reset in memory, then reloaded from the store, so
 * only a value that was really stored comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The options screen (state 6) and the screens it opens, from the program's start. The tests run
 * in name order on one running program: the first one plays a chapter, so reset (90) is enabled
 * later. "Saved" is checked by reading the record store back as the boot does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsJobsTest {

	// To the options screen from the main menu (69) or the pause menu (70).
	static void options() {
		if (Play.game == null) {
			Play.toMainMenu();
		}
		// In any other mode, such as 6 already, no tap is made and the wait below simply confirms
		// the mode.
		if (GameController.gameMode == 5) {
			Play.tap(236, 25);
		} else if (GameController.gameMode == 7) {
			Play.tap(216, 130);
		}
		assertTrue(Play.waitMode(6, 5000));
		Play.frames(5);
	}

	// Back out of the options screen; from the pause menu, quit to the main menu (60, Yes).
	static void mainMenu() {
		if (GameController.gameMode == 6) {
			Play.tap(290, 228);
			Play.frames(5);
		}
		// This reads the mode after the back tap above, so options opened from pause leads to
		// pause here, and the quit plus Yes then reaches the menu.
		if (GameController.gameMode == 7) {
			Play.tap(216, 165);
			Play.frames(10);
			Play.tap(140, 110);
		}
		assertTrue(Play.waitMode(5, 10000));
		Play.frames(10);
	}

	// 31
	@Test
	public void a_optionsOpenFromMainMenuAndPauseMenuAndGoBack() {
		options();
		Play.tap(290, 228);
		assertTrue(Play.waitMode(5, 5000));
		Play.frames(10);
		// Continue plays a chapter so that later tests run with progress on record, and this test
		// ends on the pause menu, where the next test reopens options.
		Play.tap(60, 84);
		assertTrue(Play.waitMode(3, 5000));
		assertTrue(Play.startChapter());
		Play.frames(5);
		Play.tap(295, 30);
		assertTrue(Play.waitMode(7, 5000));
		Play.frames(10);
		options();
		Play.tap(290, 228);
		assertTrue(Play.waitMode(7, 5000));
	}

	// A field the test cannot name directly.
	static Object field(String name) {
		try {
			java.lang.reflect.Field f = GameController.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			// AssertionError makes a missing or unreadable field show as a test failure.
			throw new AssertionError(e);
		}
	}

	// 32
	@Test
	public void b_musicToggleStopsAndRestartsTheTrack() {
		options();
		// A 41x24 patch around the music toggle is captured so the tap below can be shown to
		// change its drawing.
		int[] on = Play.pixels(93, 95, 41, 24);
		Play.tap(113, 107);
		assertFalse(GameController.musicOn);
		assertFalse(Sprite.isPlaying(0));
		assertFalse(java.util.Arrays.equals(on, Play.pixels(93, 95, 41, 24)));
		Play.tap(113, 107);
		assertTrue(GameController.musicOn);
		assertTrue(Sprite.isPlaying(0));
	}

	// 33
	@Test
	public void c_soundToggleTurnsEffectsOffAndOn() {
		options();
		Play.tap(113, 154);
		assertFalse(GameController.soundEffectsOn);
		Play.tap(113, 154);
		assertTrue(GameController.soundEffectsOn);
		assertEquals(33, Sprite.currentSound(0));
	}

	// 34
	@Test
	public void d_vibrationToggleIsSaved() {
		options();
		boolean was = GameController.vibrationOn;
		Play.tap(113, 201);
		assertEquals(!was, GameController.vibrationOn);
		// The in-memory value is put back first, so only the stored record can make the reload
		// return the toggled value.
		GameController.vibrationOn = was;
		SaveState.loadOptions(true);
		assertEquals(!was, GameController.vibrationOn);
	}

	// 35
	@Test
	public void e_difficultyListKeepsTheLastEntryLockedAndSavesThePick() {
		mainMenu();
		options();
		Play.tap(235, 28);
		Play.frames(10);
		assertTrue(GameController.dialogOpen);
		// The bottom entry stays locked: the dialog remains open and the mode stays 6.
		Play.tap(160, 155);
		Play.frames(10);
		assertTrue(GameController.dialogOpen);
		assertEquals(6, GameController.gameMode);
		Play.tap(160, 105);
		assertTrue(Play.waitMode(17, 5000));
		SaveState.chosenDifficulty = 0;
		SaveState.loadPlayerState(true);
		assertEquals(1, SaveState.chosenDifficulty);
	}

	// 36
	@Test
	public void f_settingPromptAnswerIsSaved() {
		// The test can run alone: without test e's end state it opens the prompt the same way.
		if (GameController.gameMode != 17) {
			options();
			Play.tap(235, 28);
			Play.frames(10);
			Play.tap(160, 105);
			assertTrue(Play.waitMode(17, 5000));
		}
		Play.frames(10);
		Play.tap(160, 145);
		assertTrue(Play.waitMode(6, 5000));
		SaveState.soundSetting = 1;
		SaveState.loadPlayerState(true);
		assertEquals(0, SaveState.soundSetting);
	}

	// 37
	@Test
	public void g_resetClearsProgressAfterTheDialog() {
		options();
		SaveState.loadPlayerState(true);
		// Progress exists because test a played a chapter.
		assertFalse(GameController.newGame);
		Play.tap(235, 75);
		Play.frames(10);
		Play.tap(140, 110);
		Play.frames(20);
		assertTrue(GameController.dialogOpen);
		SaveState.loadPlayerState(true);
		assertTrue(GameController.newGame);
		Play.tap(20, 228);
		Play.frames(10);
		assertFalse(GameController.dialogOpen);
	}

	// 38
	@Test
	public void h_aboutShowsTheVersionAndScrollsFasterOrSlowerWhileHeld() {
		options();
		Play.tap(271, 125);
		assertTrue(Play.waitMode(12, 5000));
		assertTrue(((String) field("messageText")).indexOf(GloftTASM.instance.getAppProperty("MIDlet-Version")) >= 0);
		int fast = scrolled(240, 215), slow = scrolled(240, 25);
		assertTrue(fast > 2 * slow && slow > 0);
		Play.tap(290, 228);
		assertTrue(Play.waitMode(6, 5000));
	}

	// How far the About text moves up in 8 frames while (x, y) is held.
	static int scrolled(int x, int y) {
		int d = -1;
		// Up to three tries until the difference is not negative; the two frames after the press
		// let the hold register before the first sample. If every try goes negative, the last
		// negative value is returned.
		for (int i = 0; i < 3 && d < 0; i++) {
			Play.game.pointerPressed(x, y);
			Play.frames(2);
			int before = ((Integer) field("loadStep")).intValue();
			Play.frames(8);
			d = before - ((Integer) field("loadStep")).intValue();
			Play.game.pointerReleased(x, y);
			Play.frames(2);
		}
		return d;
	}

	// 39
	@Test
	public void i_helpOpensAndGoesBack() {
		options();
		Play.tap(262, 175);
		assertTrue(Play.waitMode(11, 5000));
		Play.tap(290, 228);
		assertTrue(Play.waitMode(6, 5000));
	}
}
