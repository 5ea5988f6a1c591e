/*
 * Starts a new game, checks that entering the first room wrote one save record, walks away, quits,
 * and resumes from the Play menu's entry 281.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void savedRoomIsResumedFromThePlayMenu() throws Exception {
		GameDriver.toMainMenu();
		GameDriver.newGame();
		// Entering the first room saved the game in the record store HPDH_SAVE.
		RecordStore store = RecordStore.openRecordStore("HPDH_SAVE", false);
		assertEquals(1, store.getNumRecords());
		byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		assertEquals(2, saved[0]);
		GameDriver.walkTo(300, 300);
		GameDriver.quitToMenu();
		// FIRE on the main menu opens Play, whose cursor then rests on 281.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(281, GameDriver.selectedMenuItem());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.dismissHint();
		assertEquals(0, ((Integer)GameDriver.get("currentLevel")).intValue());
		assertEquals(0, ((Integer)GameDriver.get("currentStep")).intValue());
		// The hero is back at the saved room start, not at (300, 300) where it walked before
		// quitting.
		assertTrue(GameEngine.player.posX == 128 && GameEngine.player.posY == 160);
	}
}
