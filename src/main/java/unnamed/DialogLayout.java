package unnamed;

/**
 * The text dialogs: one box in the middle of the screen, or two full-width panels (top and bottom)
 * above the 35 px soft-key bar. A panel's icon sits at its left (top) or right (bottom) edge.
 */
interface DialogLayout
{
	int boxY = 60;
	int boxWidth = Screen.screenWidth;
	int boxHeight = 200;
	int panelHeight = 140;
	int bottomPanelY = Screen.screenHeight - 35 - panelHeight;
	int topIconY = panelHeight >> 1;
	int bottomIconX = Screen.screenWidth;
	int bottomIconOffset = panelHeight >> 1;
}
