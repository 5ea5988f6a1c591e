package unnamed;

interface ScaleMetrics {
/**
 * Half of the smaller screen side: 240x320 gives 120.
 */
int halfMinDimension = ((Canvas2.screenWidth > Canvas2.screenHeight) ? Canvas2.screenHeight
        : Canvas2.screenWidth) >> 1;
}
