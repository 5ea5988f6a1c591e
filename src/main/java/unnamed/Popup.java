package unnamed;

/** The version text: wrapped to half the screen width, paged by half the screen height. */
interface Popup
{
	int wrapWidth = Screen.screenWidth >> 1;
	int pageHeight = Screen.screenHeight >> 1;
}
