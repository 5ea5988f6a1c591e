package unnamed;

/** Movement distance bands, in pixels. */
interface Settings
{
	int midRange = 48;
	int farRange = 120;
}
