package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void heroWalksAndFightsAndTheGuardsDeathEndsTheChapter() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		Sprite hero = GameEngine.player;
		assertTrue(GameDriver.overlay(2));	// the HUD
		int scroll = ((Integer)GameDriver.get("viewLeft")).intValue();
		GameDriver.walkTo(300, 160);
		assertTrue(hero.posX > 250 && ((Integer)GameDriver.get("viewLeft")).intValue() > scroll);
		// The guard at (352,224) comes into view and the hero squares up to it (duel mode 1).
		assertEquals(1, GameEngine.playMode);
		Sprite guard = GameEngine.currentTarget;
		assertEquals(12, guard.kind);
		int health = hero.byteStats[2];
		// A tap of FIRE casts at the guard, 10 a hit (held longer it charges another spell); the guard casts back.
		for (long end = System.currentTimeMillis() + 20000; guard.shortStats[2] > 0; ) {
			assertTrue("the guard did not fall", System.currentTimeMillis() < end && hero.byteStats[2] > 0);
			GameDriver.hold(GameDriver.FIRE, 30);
		}
		assertTrue(hero.byteStats[2] < health);
		// Its death script runs command 17: the chapter result.
		for (long end = System.currentTimeMillis() + 10000; !GameDriver.overlay(10); Thread.sleep(50))
			assertTrue("no chapter result", System.currentTimeMillis() < end);
		assertEquals(1, ((Integer)GameDriver.get("clearedStages")).intValue());
	}
}
