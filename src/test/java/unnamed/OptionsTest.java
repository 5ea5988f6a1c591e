/*
 * Toggles music, sound and hints, and checks that they are stored in the HPDH_OPTIONS record and
 * survive a reread. It then starts a game so that a save exists, and uses the now visible Reset
 * game entry to delete it. With Hints off, chapter 1's requested hint step never becomes active.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsAreKeptAndResetGameDeletesTheSave() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.choose(276);
		GameDriver.waitMode(16, 2000);
		GameDriver.press(GameDriver.FIRE); // music on
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE); // sound off
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE); // hints off
		GameDriver.press(GameDriver.DOWN); // Reset game is hidden without a saved game
		// Three entries are visible, so the fourth DOWN wraps back to 0.
		assertEquals(0, ((Integer)GameDriver.get("optionsCursor")).intValue());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(7, 2000);
		// Music on and sound off leave only the music bit, 1.
		assertEquals(1, ((Number)GameDriver.get("audioFlags")).intValue());
		assertEquals(Boolean.FALSE, GameDriver.get("hintsEnabled"));
		// marker, language, music/sound bits, saved chapter, cleared stages, event flags, hints
		byte[] record = firstRecord("HPDH_OPTIONS");
		// The saved chapter byte is -1 because no game is saved yet; the language byte is taken as
		// stored.
		assertArrayEquals(new byte[] {2, record[1], 1, -1, 0, 0, 0, 0, 0, 0, 0}, record);
		// Scratch values go into the fields, and syncRecordStore(0, false) reads the record back
		// over them, all under MediaUtil.lock; the asserts below see the stored 1 and false.
		synchronized (MediaUtil.lock) {
			set("audioFlags", new Byte((byte)3));
			set("hintsEnabled", Boolean.TRUE);
			readOptions();
		}
		assertEquals(1, ((Number)GameDriver.get("audioFlags")).intValue());
		assertEquals(Boolean.FALSE, GameDriver.get("hintsEnabled"));

		// A new game saves on entering chapter 1; back in the menu, Reset game deletes it.
		GameDriver.choose(317);
		GameDriver.choose(274);
		GameDriver.waitMode(10, 5000);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitMode(13, 15000);
		assertEquals(0, ((Integer)GameDriver.get("savedLevel")).intValue());
		// Chapter 1's start turns on the journal hint's step, which does not show with Hints off.
		Thread.sleep(300);
		// Bit 16 (65536) is the journal hint's step: it is requested, yet not active.
		assertTrue((((Integer)GameDriver.get("requestedHints")).intValue() & 65536) != 0);
		assertEquals(0, ((Integer)GameDriver.get("activeHints")).intValue() & 65536);
		assertEquals(13, GameDriver.mode());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(14, 2000);
		GameDriver.press(GameDriver.UP); // Quit to menu
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitMode(7, 10000);
		GameDriver.choose(276);
		GameDriver.waitMode(16, 2000);
		// With a save, Reset game shows, and UP wraps from 0 to it at index 3.
		GameDriver.press(GameDriver.UP);
		assertEquals(3, ((Integer)GameDriver.get("optionsCursor")).intValue());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitMode(18, 2000);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitMode(16, 2000);
		assertEquals(-1, ((Integer)GameDriver.get("savedLevel")).intValue());
		// Byte 3, the saved chapter, is back to -1.
		assertEquals(-1, firstRecord("HPDH_OPTIONS")[3]);
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			assertFalse(stores[i].equals("HPDH_SAVE"));
	}

	/**
	 * Opens an existing store (false creates none), requires exactly one record, and closes the
	 * store in finally even when that check fails.
	 */
	private static byte[] firstRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			assertTrue(store.getNumRecords() == 1);
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} finally {
			store.closeRecordStore();
		}
	}

	private static void set(String name, Object value) throws Exception {
		GameDriver.field(GameEngine.class, name).set(null, value);
	}

	/**
	 * Calls the private syncRecordStore through reflection with 0 and false, the arguments that
	 * read the options back.
	 */
	private static void readOptions() throws Exception {
		Method m = GameEngine.class.getDeclaredMethod("syncRecordStore", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(null, 0, false);
	}
}
