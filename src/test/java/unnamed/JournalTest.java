package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JournalTest {
	static int page() throws Exception {
		return ((Integer)GameDriver.get("hitCount")).intValue();
	}

	@Test
	public void leftSoftKeyOpensTheJournalWhoseTabsSwitchWithLeftAndRight() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.overlay(4) && GameDriver.mode() == 14);
		assertEquals(0, page());
		// Tabs: 0 journal, 1 items, 2 potions, 3 upgrades, 4 spells; they wrap both ways.
		for (int tab = 1; tab <= 5; tab++) {
			GameDriver.press(GameDriver.RIGHT);
			assertEquals(tab % 5, page());
		}
		GameDriver.press(GameDriver.LEFT);
		assertEquals(4, page());
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		// The items tab lists the two healing potions that chapter 1 starts with.
		assertEquals(1, page());
		assertEquals(1, ((Integer)GameDriver.get("bonusCount")).intValue());
		assertEquals(2, ((int[])GameDriver.get("frames"))[0]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertFalse(GameDriver.overlay(4));
		GameDriver.waitMode(13, 5000);
	}
}
