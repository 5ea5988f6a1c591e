package unnamed;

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

	static Object get(String name) throws Exception {
		Field f = GameEngine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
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
		int kind = ((int[])get("edgeA"))[index];
		return ((short[][])get("menuItemIds"))[kind][((int[])get("edgeB"))[index]];
	}
}
