package unnamed;

/**
 * RGB colours of the pulsing target ring: three groups of three shades (normal, threatened, enemy),
 * indexed by group offset 0, 3 or 6 plus the pulse counter % 3.
 */
public final class Palette
{
	public static final int[] colors = {
		0xFFFFFF, 0xC8E6FF, 0x96C8FF,
		0xFFFF00, 0xFFC800, 0xFF9600,
		0xFF0000, 0xDC0000, 0xB40000
	};
}
