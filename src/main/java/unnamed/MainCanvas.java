package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectUtils;

/**
 * The full-screen canvas. Keys are queued as events 1 (down) and 2 (up) for the loop thread;
 * hiding and showing the canvas suspend and resume the program.
 */
public class MainCanvas extends Canvas
{
	private final CanvasPainter painter = new CanvasPainter();

	MainCanvas() {
		painter.canvas = MediaUtil.screen;
	}

	protected void paint(Graphics g) {
		synchronized (MediaUtil.lock) {
			painter.canvas = MediaUtil.screen;
			MediaUtil.screen.graphics = g;
			MediaUtil.screen.directGraphics = DirectUtils.getDirectGraphics(g);
			GameEngine.render(painter);
		}
	}

	protected void keyPressed(int keyCode) {
		MediaUtil.queueEvent((short)1, (short)keyCode, (short)0, MediaUtil.midlet);
	}

	protected void keyReleased(int keyCode) {
		MediaUtil.queueEvent((short)2, (short)keyCode, (short)0, MediaUtil.midlet);
	}

	protected void hideNotify() {
		MediaUtil.releaseKeys(MediaUtil.keyMap);
		MediaUtil.requestPause(MediaUtil.midlet);
	}

	protected void showNotify() {
		MediaUtil.queueEvent((short)6, (short)0, (short)0, MediaUtil.midlet);
	}

	/**
	 * Hands a key action to the engine as its input bit: up, down, left, right, fire and the soft
	 * keys take bits 0 to 6, the digits bits 7 to 16, '#' 17, '*' 18 and clear 19.
	 */
	void notifyKey(int action, boolean down) {
		int bit;
		switch (action) {
		case 1: bit = 0; break;
		case 2: bit = 1; break;
		case 3: bit = 2; break;
		case 4: bit = 3; break;
		case 7: bit = 4; break;
		case 13: bit = 5; break;
		case 14: bit = 6; break;
		case 15: bit = 17; break;
		case 16: bit = 18; break;
		case 10: bit = 19; break;
		default:
			if (action < 17 || action > 26)
				return;
			bit = action - 10;
		}
		if (down)
			GameEngine.queueInput(1 << bit);
		else
			GameEngine.addPendingRelease(1 << bit);
	}
}
