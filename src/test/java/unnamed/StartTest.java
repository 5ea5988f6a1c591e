/*
 * Starts the game, answers the sound prompt with the right soft key, then checks that mode 7 is
 * reached with menu item 317 selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenSoundPromptThenMainMenu() throws Exception {
		GameDriver.start();
		// Unlike SoundTest's left soft key (sound yes), this takes the prompt's other answer.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(7, 10000);
		assertEquals(317, GameDriver.selectedMenuItem());
	}
}
