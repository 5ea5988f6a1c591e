package unnamed;

/** The far combat distance band, in pixels. */
interface Tuning
{
	int farRange = 160;
}
