package unnamed;

import java.util.Hashtable;

/**
 * The game's sound player. play takes a sound's record id, builds its clip once and hands it to
 * MediaUtil's first channel; the loop count set before applies to it.
 */
public final class ScreenTable
{
	private final Hashtable clips = new Hashtable();
	private boolean looping;

	static ScreenTable create() {
		return new ScreenTable();
	}

	void attachTo(GameEngine engine) {
		SoundData.scriptHandler = engine;
	}

	/** The engine sets mode 1 while scene 4 runs and 0 after it; playback does not depend on it. */
	void setMode(int mode) {
	}

	void setLoopCount(int count) {
		looping = count == -1;
	}

	void play(int id) {
		Music music = (Music)clips.get(new Integer(id));
		if (music == null) {
			byte[] data = RecordReader.readRecord(id);
			if (data == null || data.length == 0)
				return;
			clips.put(new Integer(id), music = new Music(data, Music.MIDI));
		}
		PlayerSlot handle = MediaUtil.getFirstPlayer(MediaUtil.getManager());
		// The engine asks for the menu music again every 1.5 s; a looping clip that plays already
		// goes on, since setRequest would stop it and start it from the beginning.
		if (looping && handle.parent.request == music && MediaUtil.isStarted(handle))
			return;
		MediaUtil.setRequest(music, handle);
		MediaUtil.setLooping(looping, handle);
		MediaUtil.playCurrent(handle);
	}

	void stop() {
		MediaUtil.stopPlayer(MediaUtil.getFirstPlayer(MediaUtil.getManager()));
	}

	void reset() {
		stop();
		looping = false;
	}
}
