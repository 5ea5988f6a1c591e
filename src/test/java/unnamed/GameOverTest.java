/*
 * Walks the hero into chapter 1's guard until it is defeated, then checks that retry restarts the
 * chapter and that quit goes to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
	/** Walks into the chapter 1 guard at (96,448), which attacks until the game-over dialog opens. */
	static void die() throws Exception {
		GameDriver.walkTo(128, 300);
		GameDriver.walkTo(110, 420);
		long end = System.currentTimeMillis() + 20000;
		// Defeat is overlay bit 1 together with player state 10; health, byteStats[2], is then 0.
		while (!GameDriver.overlay(1) || GameEngine.player.state != 10) {
			assertTrue("the hero was not defeated", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertEquals(0, GameEngine.player.byteStats[2]);
	}

	@Test
	public void defeatOffersRetryOrQuit() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		die();
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.dismissHint();
		assertEquals(0, ((Integer)GameDriver.get("currentLevel")).intValue());
		// Retry restores health and the start position (128, 160).
		assertTrue(GameEngine.player.byteStats[2] > 0 && GameEngine.player.posX == 128 && GameEngine.player.posY == 160);
		die();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(7, 20000);
	}
}
