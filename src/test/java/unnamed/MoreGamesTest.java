/*
 * Opens More games, checks that the entry without a url does nothing, then selects the first
 * entry, which ends the program and hands its url to the midlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {
	@Test
	public void moreGamesListsTheGamesAndOpensOnlyOneWithAUrl() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.choose(279);
		GameDriver.waitMode(19, 2000);
		assertEquals(0, cursor());
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, cursor());
		GameDriver.press(GameDriver.FIRE); // "Coming soon" has no url: nothing happens
		assertEquals(19, GameDriver.mode());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(7, 2000);

		GameDriver.choose(279);
		GameDriver.waitMode(19, 2000);
		GameDriver.pressToEnd(GameDriver.FIRE);
		assertEquals("http://localhost/games/sample", MediaUtil.midlet.url);
	}

	private static int cursor() throws Exception {
		// Reads the private cursor of the MoreGamesView held in GameEngine.moreGamesView.
		return ((Integer)GameDriver.field(MoreGamesView.class, "cursor").get(GameDriver.get("moreGamesView"))).intValue();
	}
}
