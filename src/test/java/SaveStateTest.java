import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveStateTest {
	@BeforeClass
	public static void setUp() {
		Emu.start();
	}

	// Continue rests on this: the settings and progress written before quitting come back on the
	// next start, including the chapter kept during a replay.
	@Test
	public void settingsAndProgressSurviveARestart() {
		SaveState.initStore();
		GameController.vibrationOn = true;
		SaveState.saveOptions(true);
		GameController.flags = 8;
		GameController.replayChapter = 4;
		GameController.chapter = 7;
		GameController.newGame = false;
		SaveState.chosenDifficulty = 2;
		SaveState.tokensCollected = 700;
		SaveState.equippedUpgrade = 8;
		SaveState.coinBalance = 1234;
		SaveState.savePlayerState(true);

		GameController.vibrationOn = false;
		GameController.chapter = 0;
		GameController.newGame = true;
		SaveState.chosenDifficulty = SaveState.tokensCollected = SaveState.equippedUpgrade = SaveState.coinBalance = 0;
		SaveState.loadOptions(true);
		SaveState.loadPlayerState(true);

		assertTrue(GameController.vibrationOn);
		assertEquals(4, GameController.chapter);
		assertFalse(GameController.newGame);
		assertEquals(2, SaveState.chosenDifficulty);
		assertEquals(700, SaveState.tokensCollected);
		assertEquals(8, SaveState.equippedUpgrade);
		assertEquals(1234, SaveState.coinBalance);
	}

	// A wiped record reads as a new game: chapter 0 and newGame (no level started) set.
	@Test
	public void wipedRecordReadsAsNew() {
		GameController.chapter = 5;
		GameController.newGame = false;
		SaveState.initStore();
		SaveState.loadPlayerState(false);
		assertEquals(0, GameController.chapter);
		assertTrue(GameController.newGame);
	}
}
