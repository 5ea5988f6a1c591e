/*
 * Opens Help, checks that its text wraps to more than one page and scrolls, then opens About and
 * reads its version text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
	@Test
	public void helpWrapsAndPagesAboutShowsTheVersion() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.choose(277);
		GameDriver.waitMode(20, 2000);
		int lines = intOf("pagedLineCount"), page = intOf("pagedPageLines");
		assertTrue("help is " + lines + " lines, " + page + " a page", lines > page && page > 1);
		// Line numbers start at 1, as in wrapText's result.
		assertEquals(1, intOf("pagedFirstLine"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(lines - page + 1, intOf("pagedFirstLine"));
		GameDriver.press(GameDriver.UP);
		assertEquals(1, intOf("pagedFirstLine"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(7, 2000);

		GameDriver.choose(278);
		GameDriver.waitMode(24, 2000);
		assertEquals("Version 1.0.0", GameDriver.text("pagedText"));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(7, 2000);
	}

	/**
	 * Reads an int field of GameEngine.
	 */
	private static int intOf(String name) throws Exception {
		return ((Integer)GameDriver.get(name)).intValue();
	}
}
