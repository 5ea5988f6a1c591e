package unnamed;

/** The scrolling text page (help, about) between the 35 px bars at the top and bottom. */
interface Layout
{
	int boxTop = 35;
	int boxHeight = Canvas2.height - 70;
	int textWidth = Canvas2.width - 20;
	int textHeight = boxHeight - 20;
}
