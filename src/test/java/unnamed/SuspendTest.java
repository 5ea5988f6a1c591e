package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SuspendTest {
	static void waitPaused(boolean paused) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ((Boolean)GameDriver.get("paused")).booleanValue() != paused; Thread.sleep(50))
			assertTrue("paused did not become " + paused, System.currentTimeMillis() < end);
	}

	@Test
	public void hidingTheGamePausesItAndShowingItResumes() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		// Another screen (say a call) covers the canvas: hideNotify -> event 5 -> GameEngine.pause.
		Display display = Display.getDisplay(MediaUtil.midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("Call"));
		waitPaused(true);
		int x = GameEngine.player.posX;
		GameDriver.hold(GameDriver.RIGHT, 300);
		assertEquals(x, GameEngine.player.posX);
		// Shown again: showNotify -> event 6 -> GameEngine.resume, with the pause menu open.
		display.setCurrent(canvas);
		waitPaused(false);
		assertTrue(GameDriver.overlay(3));
		Thread.sleep(200);	// keys are ignored for the first ticks after resuming
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitMode(13, 5000);
		GameDriver.hold(GameDriver.RIGHT, 200);
		assertTrue(GameEngine.player.posX > x);
	}
}
