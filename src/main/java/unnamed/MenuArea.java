package unnamed;

/** The height of the menu list area. */
interface MenuArea
{
	int height = 176;
}
