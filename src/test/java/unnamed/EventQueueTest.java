package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MediaUtil's event queue, which carries keys, suspend (5) and resume (6) to the loop thread. */
public class EventQueueTest {
	@Test
	public void suspendEmptiesTheQueueAndOnlyResumeGetsThroughWhilePaused() throws Exception {
		MediaUtil.holder = new SoundHolder();
		MidletApp app = new MidletApp();
		for (int i = 0; i < 7; i++)
			MediaUtil.queueEvent((short)1, (short)i, (short)0, app);
		assertEquals(5, app.eventCount);	// key presses stop at five queued
		MediaUtil.queueEvent((short)2, (short)-1, (short)0, app);
		assertEquals(6, app.eventCount);	// other events still fit
		MediaUtil.queueEvent((short)5, (short)0, (short)0, app);
		assertTrue(app.paused && MediaUtil.getManager().muted);
		assertEquals(1, app.eventCount);	// the suspend replaces what was queued
		MediaUtil.queueEvent((short)1, (short)-5, (short)0, app);
		assertEquals(1, app.eventCount);
		MediaUtil.queueEvent((short)6, (short)3, (short)-2, app);
		assertEquals(2, app.eventCount);
		assertEquals(0x00060003FFFE0000L, app.events[1]);
		assertTrue(!MediaUtil.getManager().muted);
	}
}
