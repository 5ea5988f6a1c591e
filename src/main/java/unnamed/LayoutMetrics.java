package unnamed;

/** The text areas of the dialogs in DialogLayout, used for wrapping. */
interface LayoutMetrics
{
	int pageWidth = DialogLayout.boxWidth - 20;
	int pageHeight = DialogLayout.boxHeight;
	int topWidth = Screen.screenWidth;
	int topHeight = DialogLayout.panelHeight;
	int bottomWidth = Screen.screenWidth;
	int bottomHeight = DialogLayout.panelHeight;
}
