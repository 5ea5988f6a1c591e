package unnamed;

/** The bottom of the list area, and the middle line of the paper-cut panel. */
interface ScreenMetrics
{
	int contentBottom = 300;
	int baseY = Screen.screenHeight >> 1;
}
