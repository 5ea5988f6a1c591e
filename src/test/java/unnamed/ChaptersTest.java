/*
 * Clears chapter 1, opens the chapter list from Play and replays that chapter, checking that the
 * list holds one entry and that the replay returns to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChaptersTest {
	@Test
	public void clearedChapterIsListedAndReplayed() throws Exception {
		GameDriver.clearFirstChapter();
		GameDriver.choose(317);
		GameDriver.choose(319);
		assertEquals(321, GameDriver.selectedMenuItem());
		GameDriver.press(GameDriver.DOWN);
		// With one chapter cleared, DOWN leaves the cursor on the only entry.
		assertEquals("only chapter 1 is listed", 321, GameDriver.selectedMenuItem());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitMode(10, 20000);
		assertEquals(0, ((Integer)GameDriver.get("currentLevel")).intValue());
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.dismissHint();
		GameDriver.clearChapter();
		// A replayed chapter returns to the chapter list instead of starting the next chapter.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitMode(7, 20000);
		assertEquals(321, GameDriver.selectedMenuItem());
		// The replay leaves savedLevel at 1, the chapter the earlier game had reached.
		assertEquals(1, ((Integer)GameDriver.get("savedLevel")).intValue());
	}
}
