package unnamed;

/**
 * The screen constants: a 240x320 full-screen canvas. The map view, the back buffer and the game
 * area each cover the whole screen.
 */
public interface Canvas2
{
	int screenWidth = 240;
	int screenHeight = 320;
	int width = screenWidth;
	int height = screenHeight;
	int centerX = screenWidth;
	int centerY = screenHeight;
	int bufferWidth = centerX;
	int bufferHeight = centerY;
	int viewX = screenWidth;
	int viewY = screenHeight;
	int viewWidth = screenWidth;
	int viewHeight = screenHeight;
	int WINDOWWIDTH = screenWidth;
	int WINDOWHEIGHT = screenHeight;
	int gameHeight = screenHeight;
	int statusHeight = screenHeight;
	int flagX = screenWidth;
	int flagY = screenHeight;
}
