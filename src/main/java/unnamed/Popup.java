package unnamed;

/** Dialogs are centred on the screen. */
interface Popup
{
	int messageX = Canvas2.width >> 1;
	int messageY = Canvas2.height >> 1;
}
