/*
 * A type with no members; SoundHolder's extras field holds one.
 */
package unnamed;

public final class SoundExtras
{
}
