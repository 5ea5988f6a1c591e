package unnamed;

/**
 * The screen constants: a 240x320 full-screen canvas. The map view, the back buffer and the game
 * area each cover the whole screen.
 */
public interface Screen
{
	int screenWidth = 240;
	int screenHeight = 320;
	int viewWidth = screenWidth;
	int viewHeight = screenHeight;
	int gameHeight = screenHeight;
	/** The 22 px bar at the bottom of the screen, and the texts drawn above it. */
	int barY = screenHeight - 22;
	int messageX = screenWidth >> 1;
	int messageY = barY - 2;
	int hintX = screenWidth >> 1;
	int hintY = screenHeight - 2;
}
