/*
 * Picks Exit, declines once, then accepts, sees the goodbye text in mode 22 and checks that the
 * loop thread ends with the keymap quitting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenSaysGoodbyeAndEnds() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.choose(280);
		// Mode 9 is the exit question.
		GameDriver.waitMode(9, 2000);
		GameDriver.press(GameDriver.RIGHT_SOFT); // no: back to the menu
		GameDriver.waitMode(7, 2000);
		GameDriver.choose(280);
		GameDriver.waitMode(9, 2000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitMode(22, 2000);
		assertEquals("Thank you for playing!", GameDriver.text("listText"));
		GameDriver.pressToEnd(GameDriver.FIRE);
		assertTrue(MediaUtil.keyMap.quitting);
	}
}
