package unnamed;

/** The bottom edge of the menu screens: the screen's bottom row. */
interface Frame
{
	int bottom = Screen.screenHeight;
}
