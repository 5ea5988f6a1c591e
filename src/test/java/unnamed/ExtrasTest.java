/*
 * Clears chapter 1 and checks the extras list: the first extra is unlocked and opens its
 * description, and the second stays locked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasTest {
	/**
	 * Whether the extra's description view is open, read from GameEngine.extraInfoShown.
	 */
	static boolean viewOpen() throws Exception {
		return ((Boolean)GameDriver.get("extraInfoShown")).booleanValue();
	}

	@Test
	public void firstChapterUnlocksTheFirstExtra() throws Exception {
		GameDriver.clearFirstChapter();
		GameDriver.choose(317);
		GameDriver.choose(320);
		assertEquals(545, GameDriver.selectedMenuItem());
		// unlockedExtras is a bit mask, and one cleared chapter sets only bit 0.
		assertEquals(1, ((Integer)GameDriver.get("unlockedExtras")).intValue());
		RenderTarget name = TextRenderer.getText(545, null);
		assertEquals("Extra 1", new String(name.chars, 0, name.count));
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertTrue("the unlocked extra shows its description", viewOpen());
		assertTrue(TextRenderer.getText(563, null).length() > 0);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertFalse(viewOpen());
		GameDriver.press(GameDriver.DOWN);
		assertEquals(546, GameDriver.selectedMenuItem());
		GameDriver.press(GameDriver.LEFT_SOFT);
		assertFalse("a locked extra has no description", viewOpen());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		// Two right soft presses leave the extras list and the Play submenu, back to the main
		// menu's Play entry.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(317, GameDriver.selectedMenuItem());
	}
}
