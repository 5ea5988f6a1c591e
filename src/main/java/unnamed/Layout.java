package unnamed;

/** The scrolling text page (help, about) between the 35 px bars at the top and bottom. */
interface Layout
{
	int boxTop = 35;
	int boxHeight = Screen.screenHeight - 70;
	int textWidth = Screen.screenWidth - 20;
	int textHeight = boxHeight - 20;
}
