package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JournalTest {
	static int page() throws Exception {
		return ((Integer)GameDriver.get("journalTab")).intValue();
	}

	@Test
	public void leftSoftKeyOpensTheJournalWhoseTabsSwitchWithLeftAndRight() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		// With Hints on, chapter 1 showed the journal hint, which the left soft key dismissed.
		assertEquals("Your journal has a new entry. Press the left soft key.", GameDriver.text("hintText"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.overlay(4) && GameDriver.mode() == 14);
		assertEquals(0, page());
		// The journal tab shows the entry that chapter 1's start script set.
		assertEquals("Found: ||A torn map that shows the way to the old tower.|||", GameDriver.text("pagedText"));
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
		assertEquals(1, ((Integer)GameDriver.get("journalRowCount")).intValue());
		assertEquals(2, ((int[])GameDriver.get("itemList"))[0]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertFalse(GameDriver.overlay(4));
		GameDriver.waitMode(13, 5000);
		// Opening and closing the journal completed the hint's step: it does not come again.
		assertTrue((((Integer)GameDriver.get("finishedHints")).intValue() & 65536) != 0);
	}
}
