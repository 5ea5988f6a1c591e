package unnamed;

/**
 * The player tree that MediaUtil walks. The manager (built with the number of channels) holds the
 * global mute, the volume and the cache of prefetched clips; each channel has state 2 and holds
 * the current clip, and the manager's children are handles whose parent is their channel.
 */
public final class PlayerSlot
{
	boolean muted;
	boolean paused;
	int state;
	int counter;
	short volume = 255;
	short scaledVolume = 255;
	PlayerSlot parent;
	PlayerSlot[] children;
	PlayerSlot cache;
	Music[] clips;
	int[] stamps;
	Music current;
	Music request;

	PlayerSlot(int channels) {
		cache = new PlayerSlot();
		cache.clips = new Music[MediaUtil.cacheSize];
		cache.stamps = new int[MediaUtil.cacheSize];
		children = new PlayerSlot[channels];
		for (int i = 0; i < channels; i++) {
			PlayerSlot channel = new PlayerSlot();
			channel.state = 2;
			channel.parent = this;
			children[i] = new PlayerSlot();
			children[i].parent = channel;
		}
	}

	private PlayerSlot() {
	}
}
