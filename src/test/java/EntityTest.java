import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The corridor chapters (2 and 7) are steered with their four buttons instead of the pad. */
public class EntityTest {

	// Holds the corridor button at (x, y) for n frames.
	private static void hold(int x, int y, int n) {
		Play.game.pointerPressed(x, y);
		Play.frames(n);
		Play.game.pointerReleased(x, y);
		Play.frames(2);
	}

	@Test
	public void cornerButtonsSteerInTheCorridor() {
		Play.toMainMenu();
		GameController.chapter = 2; // the saved chapter
		Play.tap(55, 84); // 267 continue
		assertTrue(Play.startChapter());
		Play.frames(15);
		Player p = Entity.player;
		int x = p.posX, y = p.posY;
		hold(100, 200, 10); // right
		assertTrue(p.posX > x);
		hold(285, 210, 10); // up
		assertTrue(p.posY < y);
		x = p.posX;
		hold(35, 210, 5); // left
		assertTrue(p.posX < x);
		y = p.posY;
		hold(220, 210, 5); // down
		assertTrue(p.posY > y);
	}
}
