package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksThenSaysGoodbyeAndEnds() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.choose(280);
		GameDriver.waitMode(9, 2000);
		GameDriver.press(GameDriver.RIGHT_SOFT); // no: back to the menu
		GameDriver.waitMode(7, 2000);
		GameDriver.choose(280);
		GameDriver.waitMode(9, 2000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitMode(22, 2000);
		RenderTarget text = (RenderTarget)GameDriver.get("listFont2");
		assertEquals("Thank you for playing!", new String(text.chars, 0, text.count));
		Field f = MidletApp.class.getDeclaredField("loop");
		f.setAccessible(true);
		Thread loop = (Thread)f.get(MediaUtil.midlet);
		GameDriver.press(GameDriver.FIRE);
		loop.join(3000);
		assertFalse(loop.isAlive());
		assertTrue(MediaUtil.midlet.destroyed);
		assertTrue(MediaUtil.keyMap.quitting);
	}
}
