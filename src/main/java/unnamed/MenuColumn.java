/*
 * Holds the x of the screen's middle: 240 >> 1 = 120 px.
 */
package unnamed;

interface MenuColumn
{
	int centerX = Screen.screenWidth >> 1;
}
