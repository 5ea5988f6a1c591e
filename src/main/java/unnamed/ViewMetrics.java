package unnamed;

public interface ViewMetrics extends Canvas2 {
	/**
	 * Computed once at class init from the screen size. A height of 320 gives 94.
	 */
	int innerMargin = (Canvas2.screenHeight >> 2) + 14;
	int outerMargin = (Canvas2.screenHeight >> 2) + 14;
	/**
	 * Subtraction binds tighter than shift: (320 - 94) >> 1 = 113.
	 */
	int halfSpan = Canvas2.screenHeight - outerMargin >> 1;
	int halfWidth = Canvas2.screenWidth >> 1;
}
