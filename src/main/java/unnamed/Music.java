package unnamed;

/**
 * A sound clip: its data, its MIME type and, once created, the player that MediaUtil builds for
 * it. A request plays its next clip, which is the clip itself.
 */
public final class Music
{
	static final String MIDI = "audio/midi";

	javax.microedition.media.Player player;
	SoundData source;
	String mimeType;
	Music next = this;

	Music(byte[] data, String mimeType) {
		source = new SoundData();
		source.data = data;
		this.mimeType = mimeType;
	}
}
