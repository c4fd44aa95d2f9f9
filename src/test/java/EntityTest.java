import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Rules of play: moving on the key latches inside the world, winning and failing a level. */
public class EntityTest {

	// A level: the player at (40, 160) with no sprite set, an end zone and a hazard.
	private static final short[] PLAYER = { 6, 1, 40, 160, -1, -1, -1, 0, 0, 100 };
	private static final short[] GOAL = { 94, 2, 260, 120, 319, 239, 1 };
	private static final short[] HAZARD = { 94, 3, 100, 0, 319, 100, 2, 200 };

	@Before
	public void setUp() {
		Entity.resetAll();
		GameController.frameKeys = 0;
		GameController.activeCommand = 0;
		GameController.gameOver2 = false;
		GameController.setMode(10);
		Player.maxEnergy = 1000;
		Entity.player = (Player) Entity.create(6, 0, PLAYER);
		Entity.create(94, 0, GOAL);
		Entity.create(94, 0, HAZARD);
		Entity.finishLoading(0);
	}

	@Test
	public void playerWalksOnTheLatchAndStopsAtTheWorldEdge() {
		GameController.frameKeys = 4112; // left
		Entity.updateLayer(0);
		assertEquals((40 << 8) - Player.SPEED, Entity.player.posX);
		for (int i = 0; i < 20; i++) {
			Entity.updateLayer(0);
		}
		assertEquals(Entity.worldBounds[0], Entity.player.posX);
	}

	@Test
	public void reachingTheEndZoneWinsTheLevel() {
		GameController.frameKeys = 8256; // right
		for (int i = 0; i < 60 && !GameController.gameOver2; i++) {
			Entity.updateLayer(0);
		}
		assertTrue(GameController.gameOver2);
		assertEquals(Player.STOPPED, Entity.player.state);
	}

	@Test
	public void energyRunningOutOpensTheFailedMenu() {
		GameController.frameKeys = 1028 | 8256; // up and right, into the hazard
		for (int i = 0; i < 60 && Entity.player.energy > 0; i++) {
			Entity.updateLayer(0);
		}
		assertEquals(0, Entity.player.energy);
		assertEquals(15, GameController.mode);
		assertFalse(GameController.gameOver2);
	}
}
