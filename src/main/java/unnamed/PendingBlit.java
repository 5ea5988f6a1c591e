package unnamed;

/**
 * A map area queued for drawing into the back buffer: the map position, where it lands in the
 * buffer, and its size, in pixels.
 */
public final class PendingBlit
{
	public short mapX;
	public short mapY;
	public short screenX;
	public short screenY;
	public short width;
	public short height;
}
