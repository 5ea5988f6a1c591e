package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image with its size, as the painters draw it. CanvasSource is the kind that can be drawn
 * onto.
 */
public class Source
{
	public int width;
	public int height;
	private Image image;

	public Source(Image image)
	{
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}

	public Image getNativeImage()
	{
		return image;
	}
}
