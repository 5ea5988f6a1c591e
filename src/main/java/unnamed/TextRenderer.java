package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts by id and bitmap fonts. The static part holds the text banks, the current font and the
 * painter that text is drawn with; an instance is one font: a strip image plus glyph metrics.
 * <p>
 * /hdr: u8 language count, then 9 x u16 record id per language (bank 0..8, 0 = none). A bank record:
 * u16 first id, u16 count, (count + 1) x u16 offsets into the UTF-8 bytes that follow.
 * Font metrics (records 75, 79): u8 first char, u8 glyph count, u8 height, then per glyph u16 x in
 * the strip and u8 advance width.
 */
public final class TextRenderer
{
	private static byte[] header;
	private static int language;
	/** [0] the bank chosen by loadMenuBank (the menu texts), [1] the one chosen by loadChapterBank (the chapter's). */
	private static byte[][] banks = new byte[2][];
	private static TextRenderer font;
	private static CanvasPainter painter;

	private Skin image;
	private byte[] metrics;
	private int height;

	/**
	 * An offscreen image of the given size.
	 */
	public static Skin createBuffer(int width, int height)
	{
		return new Skin(new CanvasSource(width, height));
	}

	/**
	 * Takes the text header /hdr.
	 */
	public static void setHeader(byte[] textHeader)
	{
		header = textHeader;
	}

	/**
	 * An image decoded from the first len bytes of a PNG.
	 */
	public static Skin createImage(byte[] png, int len)
	{
		return new Skin(new Source(Image.createImage(png, 0, len)));
	}

	/**
	 * A font drawn from the strip image with the given metrics record.
	 */
	public static Object createFont(Skin strip, byte[] glyphMetrics)
	{
		TextRenderer f = new TextRenderer();
		f.image = strip;
		f.metrics = glyphMetrics;
		f.height = glyphMetrics[2] & 0xFF;
		return f;
	}

	/**
	 * A font with the current font's metrics drawn from another strip (the same glyphs in other
	 * colours).
	 */
	public static Object createFont(Skin strip)
	{
		return createFont(strip, font.metrics);
	}

	public static void setFont(Object f)
	{
		font = (TextRenderer) f;
	}

	public static void setPainter(CanvasPainter out)
	{
		painter = out;
	}

	/**
	 * A valid language index: lang itself, or 0 when lang is unset (-1) or out of range.
	 */
	public static int validLanguage(int lang)
	{
		return lang < 0 || lang >= header[0] ? 0 : lang;
	}

	public static void setLanguage(int lang)
	{
		language = lang;
	}

	/**
	 * Loads the language's bank as the menu texts.
	 */
	public static void loadMenuBank(int bank)
	{
		banks[0] = readBank(bank);
	}

	/**
	 * Loads the language's bank as the chapter's texts.
	 */
	public static void loadChapterBank(int bank)
	{
		banks[1] = readBank(bank);
	}

	private static byte[] readBank(int bank)
	{
		int p = 1 + language * 18 + bank * 2;
		int id = (header[p] & 0xFF) << 8 | header[p + 1] & 0xFF;
		return id == 0 ? null : RecordReader.readRecord(id);
	}

	private static int u16(byte[] d, int p)
	{
		return (d[p] & 0xFF) << 8 | d[p + 1] & 0xFF;
	}

	/**
	 * Text id into buf (a new string when buf is null); an id in no loaded bank gives "".
	 */
	public static RenderTarget getText(int id, RenderTarget buf)
	{
		if (buf == null)
			buf = new RenderTarget();
		buf.count = 0;
		for (int k = 0; k < 2; k++)
		{
			byte[] d = banks[k];
			if (d == null || id < u16(d, 0) || id >= u16(d, 0) + u16(d, 2))
				continue;
			int base = 6 + u16(d, 2) * 2;
			int p = base + u16(d, 4 + (id - u16(d, 0)) * 2);
			int end = base + u16(d, 6 + (id - u16(d, 0)) * 2);
			buf.ensure(end - p);
			while (p < end)
			{
				int c = d[p++] & 0xFF;
				if (c >= 0xE0)
					c = (c & 0x0F) << 12 | (d[p++] & 0x3F) << 6 | d[p++] & 0x3F;
				else if (c >= 0xC0)
					c = (c & 0x1F) << 6 | d[p++] & 0x3F;
				buf.chars[buf.count++] = (char) c;
			}
			break;
		}
		return buf;
	}

	public static int getLineHeight()
	{
		return font.height;
	}

	/**
	 * Advance width of c in the current font; a char the font lacks takes half the height.
	 */
	private static int charWidth(char c)
	{
		int i = c - (font.metrics[0] & 0xFF);
		return i >= 0 && i < (font.metrics[1] & 0xFF) ? font.metrics[5 + i * 3] & 0xFF : font.height >> 1;
	}

	private static int width(RenderTarget text, int from, int to)
	{
		int w = 0;
		for (int i = from; i < to; i++)
			w += charWidth(text.chars[i]);
		return w;
	}

	public static int getTextWidth(RenderTarget text)
	{
		return width(text, 0, text.count);
	}

	/**
	 * Splits text into lines no wider than width, breaking after spaces and at "||". Element 0 is
	 * the line count, element i (1..count) the index where line i starts.
	 */
	public static short[] wrapText(RenderTarget text, int width)
	{
		char[] c = text.chars;
		short[] starts = new short[text.count + 1];
		int n = 0;
		int i = 0;
		while (i < text.count)
		{
			int start = i;
			int space = i;
			int w = 0;
			starts[++n] = (short) i;
			while (i < text.count)
			{
				if (c[i] == '|' && i + 1 < text.count && c[i + 1] == '|')
				{
					i += 2;
					break;
				}
				if ((w += charWidth(c[i])) > width && i > start)
				{
					if (space > start)
						i = space + 1;
					break;
				}
				if (c[i] == ' ')
					space = i;
				i++;
			}
		}
		short[] lines = new short[n + 1];
		System.arraycopy(starts, 0, lines, 0, n + 1);
		lines[0] = (short) n;
		return lines;
	}

	/**
	 * Draws chars from..to at x, y, the top left corner.
	 */
	private static void drawRange(RenderTarget text, int from, int to, int x, int y)
	{
		byte[] m = font.metrics;
		for (int i = from; i < to; i++)
		{
			int g = text.chars[i] - (m[0] & 0xFF);
			int w = charWidth(text.chars[i]);
			if (g >= 0 && g < (m[1] & 0xFF))
				painter.drawImage(font.image, (m[3 + g * 3] & 0xFF) << 8 | m[4 + g * 3] & 0xFF, 0, w, font.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += w;
		}
	}

	/**
	 * Left edge for a line of width w under a Graphics anchor (HCENTER, RIGHT, else left).
	 */
	private static int alignX(int x, int w, int anchor)
	{
		return (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	/**
	 * Top edge for a block of height h under a Graphics anchor (VCENTER, BOTTOM, else top).
	 */
	private static int alignY(int y, int h, int anchor)
	{
		return (anchor & Graphics.VCENTER) != 0 ? y - (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}

	/**
	 * Draws text as one line, placed by a Graphics anchor (for example 3 centres it on x, y).
	 */
	public static void drawText(RenderTarget text, int x, int y, int anchor)
	{
		drawRange(text, 0, text.count, alignX(x, getTextWidth(text), anchor), alignY(y, font.height, anchor));
	}

	/**
	 * Draws count lines of a wrapText result from line first on, one line height apart; each line
	 * and the whole block are placed by the anchor.
	 */
	public static void drawLines(RenderTarget text, short[] lines, int first, int count, int x, int y, int anchor)
	{
		y = alignY(y, count * font.height, anchor);
		for (int i = first; i < first + count; i++)
		{
			int to = i < lines[0] ? lines[i + 1] : text.count;
			while (to > lines[i] && (text.chars[to - 1] == ' ' || text.chars[to - 1] == '|'))
				to--;
			drawRange(text, lines[i], to, alignX(x, width(text, lines[i], to), anchor), y);
			y += font.height;
		}
	}
}
