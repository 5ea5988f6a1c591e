package unnamed;

/**
 * Key state read by MediaUtil: each key action keeps its own held slot, found through keyAlias.
 */
public class KeyMap
{
	short[] keyAlias = new short[33];
	short[] pressedKeys = new short[33];
	int activeKey;
	boolean multiKey;
	int timestamp;
	boolean quitting;
	boolean holdPaused;

	KeyMap() {
		for (int i = 0; i < keyAlias.length; i++)
			keyAlias[i] = (short)i;
	}
}
