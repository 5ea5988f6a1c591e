package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
	static int entry() throws Exception {
		return ((short[])GameDriver.get("pauseMenuIds"))[((Integer)GameDriver.get("selectedOption")).intValue()];
	}

	/** Opens the entry with the given text id from the pause menu (the cursor starts on Resume). */
	static void open(int textId, int overlay) throws Exception {
		assertTrue(GameDriver.overlay(3));
		while (entry() != textId)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		assertTrue(GameDriver.overlay(overlay) && !GameDriver.overlay(3));
	}

	@Test
	public void rightSoftKeyPausesAndEveryEntryWorks() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(14, GameDriver.mode());
		assertEquals(282, entry());
		open(276, 6);	// Options; back returns to the pause menu
		GameDriver.press(GameDriver.RIGHT_SOFT);
		open(277, 5);	// Help
		GameDriver.press(GameDriver.RIGHT_SOFT);
		open(291, 8);	// Quit to menu asks first; back says no
		GameDriver.press(GameDriver.RIGHT_SOFT);
		open(282, 2);	// Resume: play goes on
		GameDriver.waitMode(13, 5000);
		int x = GameEngine.player.posX;
		GameDriver.hold(GameDriver.RIGHT, 200);
		assertTrue(GameEngine.player.posX > x);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		open(291, 8);
		GameDriver.press(GameDriver.LEFT_SOFT);	// yes
		GameDriver.waitMode(7, 20000);
	}
}
