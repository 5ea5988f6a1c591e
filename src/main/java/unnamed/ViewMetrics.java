/*
 * Layout sizes from the screen; height 320 gives margins of 94 and halfSpan (320 - 94) >> 1 = 113,
 * since subtraction binds before the shift.
 */
package unnamed;

public interface ViewMetrics extends Screen {
	int innerMargin = (Screen.screenHeight >> 2) + 14;
	int outerMargin = (Screen.screenHeight >> 2) + 14;
	int halfSpan = Screen.screenHeight - outerMargin >> 1;
	int halfWidth = Screen.screenWidth >> 1;
}
