package unnamed;

/** The status screen: 35 px bars above and below a panel that fills the rest of the screen. */
interface Cursor
{
	int width = Canvas2.width;
	int height = Canvas2.height - 70;
	int slotX = width >> 1;
}
