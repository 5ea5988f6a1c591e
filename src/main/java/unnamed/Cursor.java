package unnamed;

/** The status screen: 35 px bars above and below a panel that fills the rest of the screen. */
interface Cursor
{
	int width = Screen.screenWidth;
	int panelHeight = Screen.screenHeight - 70;
	int valueX = width >> 1;
}
