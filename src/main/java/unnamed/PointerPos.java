package unnamed;

/** The marker at the right end of the bottom bar. */
interface PointerPos
{
	int x = Canvas2.width - 12;
	int y = Canvas2.barY;
}
