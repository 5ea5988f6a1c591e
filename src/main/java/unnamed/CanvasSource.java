package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A blank mutable image of the given size; MediaUtil draws onto its surface.
 */
public final class CanvasSource extends Source
{
	public Image surface;

	public CanvasSource(int width, int height)
	{
		super(Image.createImage(width, height));
		surface = getNativeImage();
	}
}
