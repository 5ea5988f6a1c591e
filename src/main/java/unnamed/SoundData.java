package unnamed;

/**
 * A clip's bytes. entries is the engine that the sound player was attached to, which the script
 * VM takes as its handler.
 */
public final class SoundData
{
	static Drawable scriptHandler;

	byte[] data;
}
