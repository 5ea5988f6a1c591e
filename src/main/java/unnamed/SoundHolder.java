package unnamed;

/** What MediaUtil fills lazily: the key map, the player tree, the cache and the extras. */
public final class SoundHolder
{
	KeyMap keys;
	PlayerSlot manager;
	SoundExtras extras;
	PlayerCache cache;
}
