package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet: frames cut from one PNG, animations made of frames, and palette variants of the
 * PNG. GameEngine.sprites holds 80 of them.
 * <p>
 * Sheet record (record N of a pair N, N+1; N+1 is the PNG): u8 F, then F x (u16 sx, u16 sy, u8 w,
 * u8 h, s8 ox, s8 oy), where (ox, oy) is the frame's top-left relative to the draw position; u8 A,
 * then A x (u8 n, n x (u8 frame, u8 delay)); u8 P, then P palettes of equal length, each the PLTE
 * payload plus CRC that is copied over byte 41 of the PNG (PLTE must follow IHDR).
 * <p>
 * Draw flags (low three bits): 1 mirrors x, 2 mirrors y, 4 then turns a quarter clockwise, all
 * about the draw position. Out-of-range frame and animation indices are clamped, and an animation
 * always has at least one frame.
 */
public final class SpriteSheet
{
	/** MIDP drawRegion transform for each value of the three flag bits. */
	private static final int[] TRANSFORMS = {
		javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT90, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, javax.microedition.lcdui.game.Sprite.TRANS_ROT270
	};

	private static CanvasPainter painter;
	/** Reset to 0 by the map drawing once it has drawn its region; nothing here reads it. */
	public static int clipState;
	/** Box x0, y0, x1, y1 of the frame last drawn or posed; the next call overwrites it. */
	public static int[] coords = new int[4];

	/** 0x800: wanted by the current screen or room; 0x1000: resident (activated). */
	public int flags;
	/** Per animation (and one past the last): where its frames start in stepFrames. */
	public short[] animStarts;
	/** Frame index of each animation step. */
	public byte[] stepFrames;
	/** While 0 or more, the palette used instead of setPalette's; -1 = none. */
	public int paletteOverride = -1;

	private byte[] stepDelays;
	/** 6 values per frame: sx, sy, w, h, ox, oy. */
	private short[] frameData;
	private byte[] palettes;
	private int paletteCount;
	private int palette;
	private byte[] png;
	/** Decoded images: [0] the PNG as it is, [k] with palette k - 1. */
	private Skin[] images;

	/**
	 * An empty sheet of one blank frame and one animation. size is the table entry it is made
	 * from; the sheet data sets the real sizes.
	 */
	public SpriteSheet(int size)
	{
		frameData = new short[6];
		animStarts = new short[] {0, 1};
		stepFrames = new byte[1];
		stepDelays = new byte[1];
	}

	public static void bindPainter(CanvasPainter out)
	{
		painter = out;
	}

	/**
	 * Reads the frames, animations and palettes of a sheet record.
	 */
	public void load(RecordReader reader)
	{
		int n = reader.read();
		frameData = new short[n * 6];
		for (int i = 0; i < frameData.length; i += 6)
		{
			frameData[i] = reader.readShort();
			frameData[i + 1] = reader.readShort();
			frameData[i + 2] = (short) reader.read();
			frameData[i + 3] = (short) reader.read();
			frameData[i + 4] = (byte) reader.read();
			frameData[i + 5] = (byte) reader.read();
		}
		int count = reader.read();
		animStarts = new short[count + 1];
		stepFrames = new byte[reader.available() + count];
		stepDelays = new byte[stepFrames.length];
		int k = 0;
		for (int i = 0; i < count; i++)
		{
			animStarts[i] = (short) k;
			int steps = reader.read();
			// An empty animation gets one step showing frame 0 with delay 0.
			if (steps == 0)
				k++;
			for (int j = 0; j < steps; j++)
			{
				stepFrames[k] = (byte) reader.read();
				stepDelays[k++] = (byte) reader.read();
			}
		}
		animStarts[count] = (short) k;
		paletteCount = reader.read();
		palettes = new byte[reader.available()];
		Assets.load(reader, palettes.length, palettes);
	}

	/**
	 * Takes the PNG of a jar resource as the sheet's image; the flags are left as they are.
	 */
	public void load(String path)
	{
		setImage(Assets.load(path));
	}

	/**
	 * Loads sheet record id and its PNG, record id + 1, and marks the sheet resident. An id below 0
	 * (a sheet without data) only marks it.
	 */
	public void activate(int id)
	{
		if (id >= 0)
		{
			RecordReader reader = new RecordReader(id);
			load(reader);
			reader.close();
			setImage(RecordReader.readRecord(id + 1));
		}
		flags |= 0x1000;
	}

	private void setImage(byte[] data)
	{
		png = data;
		images = new Skin[1 + paletteCount];
	}

	/**
	 * Drops the image and clears the resident flag; the frame tables stay.
	 */
	public void release()
	{
		png = null;
		images = null;
		flags &= ~0x1000;
	}

	/**
	 * Drops the decoded images to free memory; the next draw decodes the PNG again.
	 */
	public void dropImages()
	{
		if (images != null)
			images = new Skin[images.length];
	}

	/**
	 * Selects the image for later draws: 0 the PNG as it is, k the PNG with palette k - 1. A
	 * palette the sheet lacks draws the PNG as it is.
	 */
	public void setPalette(int index)
	{
		palette = index;
	}

	private int frame(int frame)
	{
		return Math.max(0, Math.min(frame, frameData.length / 6 - 1)) * 6;
	}

	private int step(int anim, int step)
	{
		anim = Math.max(0, Math.min(anim, animStarts.length - 2));
		return animStarts[anim] + Math.max(0, Math.min(step, getStepCount(anim) - 1));
	}

	public int getStepCount(int anim)
	{
		anim = Math.max(0, Math.min(anim, animStarts.length - 2));
		return animStarts[anim + 1] - animStarts[anim];
	}

	public int getFrameIndex(int anim, int step)
	{
		return stepFrames[step(anim, step)] & 255;
	}

	/**
	 * Ticks that the step shows; 0 stops the animation there.
	 */
	public int frameDuration(int anim, int step)
	{
		return stepDelays[step(anim, step)] & 255;
	}

	public int getFrameWidth(int frame)
	{
		return frameData[frame(frame) + 2];
	}

	public int getFrameHeight(int frame)
	{
		return frameData[frame(frame) + 3];
	}

	/**
	 * The frame's origin point (its top-left for flags 0) placed at x, y under the flags, as a new
	 * array x, y.
	 */
	public int[] anchorPoint(int frame, int x, int y, int flags)
	{
		int f = frame(frame);
		int px = (flags & 1) != 0 ? -frameData[f + 4] : frameData[f + 4];
		int py = (flags & 2) != 0 ? -frameData[f + 5] : frameData[f + 5];
		return (flags & 4) != 0 ? new int[] {x - py, y + px} : new int[] {x + px, y + py};
	}

	/**
	 * Puts the box of the frame drawn at x, y with the flags into coords, without drawing.
	 */
	public void placeFrame(int frame, int x, int y, int flags)
	{
		int f = frame(frame);
		int x0 = frameData[f + 4];
		int y0 = frameData[f + 5];
		int x1 = x0 + frameData[f + 2];
		int y1 = y0 + frameData[f + 3];
		int t;
		if ((flags & 1) != 0)
		{
			t = x0;
			x0 = -x1;
			x1 = -t;
		}
		if ((flags & 2) != 0)
		{
			t = y0;
			y0 = -y1;
			y1 = -t;
		}
		if ((flags & 4) != 0)
		{
			t = x0;
			x0 = -y1;
			y1 = x1;
			x1 = -y0;
			y0 = t;
		}
		coords[0] = x + x0;
		coords[1] = y + y0;
		coords[2] = x + x1;
		coords[3] = y + y1;
	}

	/**
	 * Draws the frame at x, y with the painter given to bindPainter, and leaves its box in coords.
	 * A sheet without an image draws nothing.
	 */
	public void drawFrame(int frame, int x, int y, int flags)
	{
		placeFrame(frame, x, y, flags);
		if (png == null)
			return;
		int index = paletteOverride >= 0 ? paletteOverride + 1 : palette;
		if (index < 0 || index >= images.length)
			index = 0;
		if (images[index] == null)
		{
			byte[] data = png;
			if (index > 0)
			{
				int size = palettes.length / paletteCount;
				data = new byte[png.length];
				System.arraycopy(png, 0, data, 0, png.length);
				System.arraycopy(palettes, (index - 1) * size, data, 41, size);
			}
			images[index] = new Skin(new Source(Image.createImage(data, 0, data.length)));
		}
		int f = frame(frame);
		painter.drawImage(images[index], frameData[f], frameData[f + 1], frameData[f + 2], frameData[f + 3], TRANSFORMS[flags & 7], coords[0], coords[1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the step of the animation, as drawFrame.
	 */
	public void drawAnimation(int anim, int step, int x, int y, int flags)
	{
		drawFrame(getFrameIndex(anim, step), x, y, flags);
	}

	/**
	 * Draws the frame unturned with its box placed by a Graphics anchor (HCENTER centres on x, RIGHT
	 * ends at x, VCENTER centres on y, BOTTOM ends at y; otherwise the box starts at x or y).
	 */
	public void drawFrameAnchored(int frame, int x, int y, int anchor)
	{
		int f = frame(frame);
		x -= (anchor & Graphics.HCENTER) != 0 ? frameData[f + 2] >> 1 : (anchor & Graphics.RIGHT) != 0 ? frameData[f + 2] : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? frameData[f + 3] >> 1 : (anchor & Graphics.BOTTOM) != 0 ? frameData[f + 3] : 0;
		drawFrame(frame, x - frameData[f + 4], y - frameData[f + 5], 0);
	}
}
