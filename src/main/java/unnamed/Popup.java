package unnamed;

/** The version text: wrapped to half the screen width, paged by half the screen height. */
interface Popup
{
	int messageX = Canvas2.width >> 1;
	int messageY = Canvas2.height >> 1;
}
