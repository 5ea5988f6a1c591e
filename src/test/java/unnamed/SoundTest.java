package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * MicroEmulator's MIDI player reaches STARTED even where Java Sound has no output line (its
 * sequencer is then missing and nothing is heard), so these checks hold on a silent machine too.
 */
public class SoundTest {
	@Test
	public void menuMusicPlaysStopsWithOptionAndGameSoundPlays() throws Exception {
		GameDriver.start();
		GameDriver.press(GameDriver.LEFT_SOFT); // sound: yes
		GameDriver.waitMode(7, 10000);
		Player music = waitStarted(464);
		Thread.sleep(2000); // the engine asks for the menu music again every 1.5 s
		assertSame(music, channel().current.player);
		assertEquals(Player.STARTED, music.getState());

		GameDriver.choose(276);
		GameDriver.waitMode(16, 2000);
		GameDriver.press(GameDriver.FIRE); // music off
		assertFalse(MediaUtil.isStarted(channel()));
		GameDriver.press(GameDriver.FIRE); // music on
		waitStarted(464);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(7, 2000);

		// In the game the options' music switch answers with game sound 1 (clip 461).
		GameDriver.newGame();
		assertFalse(MediaUtil.isStarted(channel()));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitMode(14, 2000);
		GameDriver.press(GameDriver.DOWN); // Options
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE); // music off
		GameDriver.press(GameDriver.FIRE); // music on
		waitStarted(461);
	}

	private static PlayerSlot channel() {
		return MediaUtil.getFirstPlayer(MediaUtil.getManager()).parent;
	}

	private static Player waitStarted(int clipId) throws Exception {
		Object clip = ((Hashtable)GameDriver.field(ScreenTable.class, "clips").get(GameDriver.get("soundPlayer"))).get(new Integer(clipId));
		long end = System.currentTimeMillis() + 3000;
		while (!(channel().current == clip && MediaUtil.isStarted(channel()))) {
			assertTrue("clip " + clipId + " did not start", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return channel().current.player;
	}
}
