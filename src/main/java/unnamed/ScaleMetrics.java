/*
 * Holds half the smaller screen side; a 240 by 320 screen gives 120.
 */
package unnamed;

interface ScaleMetrics {
int halfMinDimension = ((Screen.screenWidth > Screen.screenHeight) ? Screen.screenHeight
        : Screen.screenWidth) >> 1;
}
