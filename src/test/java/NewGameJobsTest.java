import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 to 7 (shared/notes/jobs.md): new game, difficulty, level select and the start of a loaded
 * chapter, driven by taps from the program's start. The tests run in name order, each starting
 * where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameJobsTest {
	@BeforeClass
	public static void boot() {
		Play.start();
		Play.waitMode(4, 30000);
		// Chapters 0 and 1 ranked, 3 ranked after a gap: the level list offers only the leading run.
		SaveState.writeSlot(0, 2);
		SaveState.writeSlot(1, 3);
		SaveState.writeSlot(3, 4);
		Play.tap(160, 120);
		assertTrue(Play.waitMode(5, 5000));
		Play.frames(10);
	}

	// Pause, quit (60), Yes: back to the main menu.
	static void quitToMenu() {
		Play.frames(10);
		Play.tap(295, 30);
		assertTrue(Play.waitMode(7, 5000));
		Play.frames(5);
		Play.tap(215, 165);
		Play.frames(5);
		Play.tap(160, 118);
		assertTrue(Play.waitMode(5, 10000));
		Play.frames(10);
	}

	// The top of the dialog's lower (No) button as drawn: in column 93 its white border is the
	// second white run taller than a line of text.
	static int drawnNoTop() {
		int[] column = Play.pixels(93, 0, 1, 240);
		for (int y = 0, run = 0, buttons = 0; y < 240; y++) {
			run = column[y] == 0xFFFFFF ? run + 1 : 0;
			if (run == 20 && ++buttons == 2) {
				return y - 19;
			}
		}
		return -1;
	}

	static void openLevelSelect() {
		Play.tap(120, 153);
		assertTrue(Play.waitMode(19, 5000));
		Play.frames(5);
	}

	// Job 6: 268 lists the ranked chapters; a locked one does not load, back returns to the menu,
	// and a ranked one loads as a replay.
	@Test
	public void a_levelSelectReplaysARankedChapter() {
		openLevelSelect();
		Play.tap(56, 160);
		Play.frames(10);
		assertEquals(19, GameController.gameMode);
		Play.tap(290, 228);
		assertTrue(Play.waitMode(5, 5000));
		Play.frames(10);
		openLevelSelect();
		Play.tap(56, 125);
		assertTrue(Play.waitMode(3, 5000));
		assertEquals(1, GameController.chapter);
		assertTrue((GameController.flags & 8) != 0);
	}

	// Job 7: a tap while the chapter still loads is ignored; once loaded a tap enters play and saves.
	@Test
	public void b_loadedChapterStartsOnATap() {
		assertEquals(0, SaveState.readSlot(15));
		Play.tap(160, 120);
		Play.frames(5);
		assertEquals(3, GameController.gameMode);
		assertTrue(Play.startChapter());
		assertNotNull(Entity.player);
		assertEquals(1, SaveState.readSlot(15));
		quitToMenu();
	}

	// Job 4: with progress, 62 asks first: No (a tap near the top of the drawn button) keeps it,
	// Yes wipes it and opens the difficulty list.
	@Test
	public void c_newGameAsksBeforeWipingProgress() {
		Play.tap(40, 185);
		Play.frames(10);
		assertTrue(GameController.dialogOpen);
		Play.tap(160, drawnNoTop() + 3);
		for (int i = 0; i < 50 && GameController.dialogOpen; i++) {
			Play.frames(1);
		}
		Play.frames(5);
		assertEquals(5, GameController.gameMode);
		assertEquals(2, SaveState.readSlot(0));
		Play.tap(40, 185);
		Play.frames(10);
		Play.tap(160, 118);
		assertTrue(Play.waitMode(18, 5000));
		assertEquals(0, SaveState.readSlot(0));
		assertEquals(0, SaveState.readSlot(15));
	}

	// Job 5: back from the difficulty list returns to the menu; a pick is stored and loads chapter 0.
	@Test
	public void d_difficultyPickLoadsChapterZero() {
		Play.frames(10);
		Play.tap(290, 228);
		assertTrue(Play.waitMode(5, 5000));
		Play.frames(10);
		Play.tap(40, 185);
		assertTrue(Play.waitMode(18, 5000));
		Play.frames(10);
		Play.tap(140, 105);
		assertTrue(Play.waitMode(3, 5000));
		assertEquals(1, SaveState.readSlot(17));
		assertEquals(0, GameController.chapter);
	}

	// Every chapter the level list can offer loads from the shipped level data into play.
	@Test
	public void e_everyOfferedChapterLoads() {
		for (int c = 0; c < 10; c++) {
			SaveState.writeSlot(c, 2);
		}
		assertTrue(Play.startChapter());
		quitToMenu();
		for (int c = 0; c < 10; c++) {
			openLevelSelect();
			Play.tap(c < 4 ? 56 : 205, c < 4 ? 90 + 35 * c : 26 + 35 * (c - 4));
			assertTrue(Play.waitMode(3, 5000));
			assertEquals(c, GameController.chapter);
			assertTrue(Play.startChapter());
			assertNotNull(Entity.player);
			quitToMenu();
		}
	}
}
