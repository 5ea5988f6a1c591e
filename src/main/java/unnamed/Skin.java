package unnamed;

/**
 * An image that CanvasPainter draws, and onto which a CanvasPainter can draw when its image is a
 * CanvasSource.
 */
public final class Skin
{
	public Source image;

	public Skin(Source image)
	{
		this.image = image;
	}

	/**
	 * A new painter that draws onto this skin; the image must be a CanvasSource.
	 */
	public CanvasPainter getGraphics()
	{
		return new CanvasPainter(this);
	}
}
