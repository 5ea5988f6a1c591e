/*
 * Gives the current wall-clock time in milliseconds, from System.currentTimeMillis.
 */
package unnamed;

public final class Clock
{
	static long now() {
		return System.currentTimeMillis();
	}
}
