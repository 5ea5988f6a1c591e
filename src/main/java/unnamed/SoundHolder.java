package unnamed;

/** What MediaUtil fills lazily: the key map, the player tree, the cache and the extras. */
public final class SoundHolder
{
	KeyMap keys;
	PlayerSlot slot;
	SoundExtras extras;
	PlayerCache cache;
}
