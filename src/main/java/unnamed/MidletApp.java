package unnamed;

import javax.microedition.lcdui.Display;

import com.ea.sdk.SDKMIDlet;

/**
 * The MIDlet that the host starts. It builds the key map, the canvas, the screen painter and the
 * engine, then runs the loop thread: it drains the event queue that MediaUtil fills, ticks the
 * engine under MediaUtil.lock and repaints, until the program is destroyed.
 */
public class MidletApp extends SDKMIDlet implements Runnable
{
	boolean paused;
	boolean interrupted;
	boolean mutedBefore;
	boolean destroyed;
	boolean requestUrl;
	boolean started;
	String url;
	long startTime = -1L;
	/** Queued events, type << 48 | arg1 << 32 | arg2 << 16; also the queue's lock. */
	long[] events = new long[8];
	int eventCount;
	private Thread loop;

	public MidletApp() {
		MediaUtil.midlet = this;
	}

	protected void startApp() {
		if (loop != null) {
			MediaUtil.queueEvent((short)6, (short)0, (short)0, this);
			return;
		}
		KeyMapHost keys = new KeyMapHost();
		MediaUtil.holder = new SoundHolder();
		MediaUtil.holder.keys = MediaUtil.keyMap = keys;
		MainCanvas canvas = new MainCanvas();
		keys.canvas = MediaUtil.canvas = canvas;
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		MediaUtil.screen = new MediaUtil(MediaUtil.makeParams(Screen.screenWidth, Screen.screenHeight));
		new GameEngine();
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		MediaUtil.releaseKeys(MediaUtil.keyMap);
		MediaUtil.requestPause(this);
	}

	protected void destroyApp(boolean unconditional) {
		destroyed = true;
		MediaUtil.setMuted(true);
	}

	protected void exit() {
		MediaUtil.quit();
	}

	public void run() {
		long[] queued = new long[events.length];
		while (MediaUtil.active && !destroyed) {
			int count;
			synchronized (events) {
				count = eventCount;
				System.arraycopy(events, 0, queued, 0, count);
				eventCount = 0;
			}
			synchronized (MediaUtil.lock) {
				for (int i = 0; i < count; i++) {
					short arg = (short)(queued[i] >>> 32);
					switch ((int)(queued[i] >>> 48)) {
					case 1:
						MediaUtil.pressKey(arg);
						break;
					case 2:
						MediaUtil.releaseKey(arg);
						break;
					case 5:
						GameEngine.pause();
						break;
					case 6:
						paused = interrupted = false;
						GameEngine.resume();
						break;
					}
				}
				GameEngine.tick();
			}
			// After an exit in this tick the host's event thread is gone and serviceRepaints would
			// wait for ever.
			if (destroyed)
				break;
			MediaUtil.canvas.repaint();
			MediaUtil.canvas.serviceRepaints();
			try {
				Thread.sleep(MediaUtil.interval);
			} catch (InterruptedException e) {}
		}
	}
}
