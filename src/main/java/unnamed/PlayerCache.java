/*
 * A type with no fields, only a constructor that stores nothing.
 */
package unnamed;

public final class PlayerCache
{
	PlayerCache(int size) {
	}
}
