package unnamed;

/** Map tiles are 32 px square. */
interface Grid
{
	int tileWidth = 32;
	int tileHeight = 32;
}
