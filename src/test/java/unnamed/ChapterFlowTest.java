/*
 * Plays a new game through all seven chapters, checking the level index and the cleared-stage bits
 * after each, then that it ends on the Play menu with all extras unlocked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChapterFlowTest {
	@Test
	public void chapterResultsLeadThroughAllSevenChapters() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		for (int chapter = 0; chapter < 7; chapter++) {
			assertEquals(chapter, ((Integer)GameDriver.get("currentLevel")).intValue());
			GameDriver.clearChapter();
			// One bit per cleared chapter: after the third, (2 << 2) - 1 = 7; after the seventh,
			// 127.
			assertEquals((2 << chapter) - 1, ((Integer)GameDriver.get("clearedStages")).intValue());
			GameDriver.press(GameDriver.FIRE);
			if (chapter < 6) {
				GameDriver.waitMode(10, 20000);
				GameDriver.press(GameDriver.LEFT_SOFT);
				GameDriver.waitMode(13, 20000);
			}
		}
		// After the last chapter the game returns to the Play menu.
		GameDriver.waitMode(7, 20000);
		assertEquals(274, GameDriver.selectedMenuItem());
		assertEquals(127, ((Integer)GameDriver.get("unlockedExtras")).intValue());
	}
}
