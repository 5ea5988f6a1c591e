package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the program in MicroEmulator's Headless host, in this JVM (one program per JVM), and
 * drives it with key presses as a player does.
 */
final class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
				"--propertiesjad", "app.jad", "unnamed.MidletApp"});
		waitMode(6, 20000);
	}

	/** Starts the program and answers the sound prompt with no, which leads to the main menu. */
	static void toMainMenu() throws Exception {
		start();
		press(RIGHT_SOFT);
		waitMode(7, 10000);
	}

	static void press(int keyCode) throws Exception {
		hold(keyCode, 100);
	}

	static void hold(int keyCode, int millis) throws Exception {
		MediaUtil.queueEvent((short)1, (short)keyCode, (short)0, MediaUtil.midlet);
		Thread.sleep(millis);
		MediaUtil.queueEvent((short)2, (short)keyCode, (short)0, MediaUtil.midlet);
		Thread.sleep(150);
	}

	static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(GameEngine.class, name).get(null);
	}

	/** The text of the GameEngine field that holds a RenderTarget. */
	static String text(String name) throws Exception {
		RenderTarget text = (RenderTarget)get(name);
		return new String(text.chars, 0, text.count);
	}

	/** Presses the key that ends the program: the loop thread ends and the program is destroyed. */
	static void pressToEnd(int keyCode) throws Exception {
		Thread loop = (Thread)field(MidletApp.class, "loop").get(MediaUtil.midlet);
		press(keyCode);
		loop.join(3000);
		assertFalse(loop.isAlive());
		assertTrue(MediaUtil.midlet.destroyed);
	}

	static int mode() throws Exception {
		return ((Integer)get("mode")).intValue();
	}

	static void waitMode(int mode, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (mode() != mode) {
			assertTrue("mode " + mode() + " did not become " + mode, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Moves the menu cursor to the entry with the given text id and selects it. */
	static void choose(int textId) throws Exception {
		for (int i = 0; i < 12 && selectedMenuItem() != textId; i++)
			press(DOWN);
		assertTrue("menu has no entry " + textId, selectedMenuItem() == textId);
		press(FIRE);
	}

	static int selectedMenuItem() throws Exception {
		int index = ((Integer)get("menuIndex")).intValue();
		int kind = ((int[])get("menuStackKinds"))[index];
		return ((short[][])get("menuItemIds"))[kind][((int[])get("menuStackCursors"))[index]];
	}

	/** From the main menu: Play, New game, past the chapter intro and chapter 1's hint (left soft each) into play. */
	static void newGame() throws Exception {
		choose(317);
		choose(274);
		waitMode(10, 20000);
		press(LEFT_SOFT);
		dismissHint();
	}

	/** Chapter 1 with Hints on, until the journal is opened: its hint comes up; the left soft key dismisses it. */
	static void dismissHint() throws Exception {
		waitMode(14, 20000);
		press(LEFT_SOFT);
		waitMode(13, 20000);
	}

	/** Taps the arrow keys until the hero stands within 16 px of (x, y) or the game leaves free play. */
	static void walkTo(int x, int y) throws Exception {
		for (int i = 0; i < 300 && mode() == 13; i++) {
			int dx = x - GameEngine.player.posX, dy = y - GameEngine.player.posY;
			if (Math.abs(dx) < 16 && Math.abs(dy) < 16)
				return;
			hold(Math.abs(dx) >= 16 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 60);
		}
	}

	/** Pause menu (right soft), up to its last entry "Quit to menu", select, confirm: the main menu. */
	static void quitToMenu() throws Exception {
		press(RIGHT_SOFT);
		press(UP);
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		waitMode(7, 20000);
	}

	static boolean overlay(int bit) throws Exception {
		return (((Integer)get("overlayFlags")).intValue() & 1 << bit) != 0;
	}

	/** Walks the hero to the chapter's end marker at (416,416); the chapter result overlay (overlayFlags bit 10) opens. */
	static void clearChapter() throws Exception {
		walkTo(416, 416);
		long end = System.currentTimeMillis() + 10000;
		while (!overlay(10)) {
			assertTrue("no chapter result", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** A new game whose first chapter is cleared, then the second started and quit: the main menu. */
	static void clearFirstChapter() throws Exception {
		toMainMenu();
		newGame();
		clearChapter();
		press(FIRE);
		waitMode(10, 20000);
		press(LEFT_SOFT);
		waitMode(13, 20000);
		quitToMenu();
	}
}
