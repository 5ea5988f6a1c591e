package unnamed;

/** The marker at the right end of the bottom bar. */
interface PointerPos
{
	int x = Screen.screenWidth - 12;
	int y = Screen.barY;
}
