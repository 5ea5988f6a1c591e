package unnamed;

/** The text areas of the dialogs in DialogLayout, used for wrapping. */
interface LayoutMetrics
{
	int pageWidth = DialogLayout.boxWidth - 20;
	int pageHeight = DialogLayout.boxHeight;
	int topWidth = Canvas2.width;
	int topHeight = DialogLayout.panelHeight;
	int bottomWidth = Canvas2.width;
	int bottomHeight = DialogLayout.panelHeight;
}
