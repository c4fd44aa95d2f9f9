/*
 * Tests Sprite's animation timing and its static sound channels. Each sprite reads its step and
 * time tables from a TextRenderer, so a bare renderer with two hand-set arrays is enough to drive
 * one. The channels are static and shared by every test, so setUp releases channels 0 to 2 and
 * flushes before each test, so that nothing from an earlier test is still playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {

	private Sprite sprite;

	@Before
	public void setUp() {
		// Animation 0: two steps of 100 ms each.
		TextRenderer set = new TextRenderer();
		set.animFrames = new short[][] { { 0, 1 } };
		set.animTimes = new short[][] { { 100, 100 } };
		sprite = new Sprite(set, 0, 0);
		for (int ch = 0; ch < 3; ch++) {
			Sprite.release(ch);
		}
		Sprite.flush();
	}

	@Test
	public void animationStepsWhenTheFrameTimeHasPassedAndEndsAfterItsLoops() {
		// The animation plays once, so it runs 0 to 1 and then ends on its last step: 99 ms keeps
		// step 0, 1 more reaches 100 and moves to step 1, and 100 more ends the loop without
		// wrapping.
		sprite.setAnimation(0, 1);
		sprite.update(99);
		assertEquals(0, sprite.frame);
		sprite.update(1);
		assertEquals(1, sprite.frame);
		assertFalse(sprite.isAnimationDone());
		sprite.update(100);
		assertEquals(1, sprite.frame);
		assertTrue(sprite.isAnimationDone());
	}

	@Test
	public void loopingAnimationWrapsAndSettingItAgainDoesNotRestart() {
		sprite.setAnimation(0, -1);
		sprite.update(150);
		// After 150 ms the animation is 50 ms into step 1. Setting the same looping animation
		// again leaves that time alone, so 50 more reaches 200 and wraps to step 0.
		sprite.setAnimation(0, -1);
		sprite.update(50);
		assertEquals(0, sprite.frame);
		assertFalse(sprite.isAnimationDone());
	}

	@Test
	public void noAnimationIdForcesARestart() {
		sprite.setAnimation(0, 1);
		sprite.update(200);
		sprite.setAnimation(Sprite.NO_ANIMATION, 1);
		sprite.setAnimation(0, 1);
		assertEquals(0, sprite.frame);
		assertFalse(sprite.isAnimationDone());
	}

	@Test
	public void playIsRefusedWhileAMoreImportantSoundPlays() {
		// A lower last argument wins. Sound 6 at 3 is refused while sound 5 at 2 plays, sound 7 at
		// an equal 2 replaces it, and after stop even 9 is taken.
		Sprite.play(0, 5, 1, 100, 2);
		Sprite.play(0, 6, 1, 100, 3);
		assertEquals(5, Sprite.currentSound(0));
		Sprite.play(0, 7, 1, 100, 2);
		assertEquals(7, Sprite.currentSound(0));
		Sprite.stop(0);
		Sprite.play(0, 8, 1, 100, 9);
		assertEquals(8, Sprite.currentSound(0));
	}

	@Test
	public void resetChannelDropsThePriorityOfItsSound() {
		Sprite.play(1, 3, 1, 100, 0);
		Sprite.resetChannel(1);
		Sprite.play(1, 4, 1, 100, 5);
		assertEquals(4, Sprite.currentSound(1));
	}

	@Test
	public void channelStateChangesAtOnceAndBlankSoundsKeepPlaying() {
		Sprite.play(2, 1, 1, 100, 0);
		assertTrue(Sprite.isPlaying(2));
		assertFalse(Sprite.isPlaying(0));
		Sprite.updateSound();
		assertTrue(Sprite.isPlaying(2));
		Sprite.stop(2);
		assertFalse(Sprite.isPlaying(2));
		assertEquals(1, Sprite.currentSound(2));
	}
}
