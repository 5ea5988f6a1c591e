package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The "more games" list. Content (/moregames, UTF-8): a heading line, then one line per game,
 * "name|url"; a game without url is shown with the disabled font and cannot be opened. Up and down
 * move the cursor, select opens the url (the program exits for the browser), back closes the view.
 * Fonts: [0] heading, [1] game, [2] selected game, [4] game without url ([3] is not used).
 */
public final class MoreGamesView implements Animation
{
	private int width;
	private int height;
	private Vector lines = new Vector();
	private Object[] fonts;
	private boolean running;
	private int cursor;
	private int keys;

	public MoreGamesView(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public void setContent(byte[] content)
	{
		if (content == null)
			return;
		String text;
		try
		{
			text = new String(content, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			text = new String(content);
		}
		int start = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			if (i == text.length() || text.charAt(i) == '\n')
			{
				String line = text.substring(start, i).trim();
				if (line.length() > 0)
					lines.addElement(line);
				start = i + 1;
			}
		}
	}

	public void setFonts(Object[] fonts)
	{
		this.fonts = fonts;
	}

	public boolean isAvailable()
	{
		return lines.size() > 1;
	}

	public void open(String source)
	{
		cursor = 0;
		keys = 0;
		running = true;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void queueKey(int key)
	{
		keys |= key;
	}

	public void step()
	{
		int k = keys;
		keys = 0;
		int count = lines.size() - 1;
		// Masks: up and '2', down and '8', fire, '5' and the left soft key, the back keys.
		if ((k & 513) != 0)
			cursor = (cursor + count - 1) % count;
		if ((k & 32770) != 0)
			cursor = (cursor + 1) % count;
		if ((k & 4144) != 0 && url(cursor) != null)
			MediaUtil.openUrl(MediaUtil.toCString(url(cursor)));
		if ((k & 8912960) != 0)
			running = false;
	}

	private String entry(int i)
	{
		return (String) lines.elementAt(i + 1);
	}

	private String url(int i)
	{
		int bar = entry(i).indexOf('|');
		return bar < 0 ? null : entry(i).substring(bar + 1).trim();
	}

	public void draw(CanvasPainter out)
	{
		out.setColor(0);
		out.fillRect(0, 0, width, height);
		TextRenderer.setFont(fonts[0]);
		TextRenderer.drawText(new RenderTarget((String) lines.elementAt(0)), width >> 1, 10, Graphics.HCENTER | Graphics.TOP);
		int y = 20 + TextRenderer.getLineHeight();
		for (int i = 0; i < lines.size() - 1; i++)
		{
			String name = entry(i);
			int bar = name.indexOf('|');
			TextRenderer.setFont(fonts[bar < 0 ? 4 : i == cursor ? 2 : 1]);
			TextRenderer.drawText(new RenderTarget(bar < 0 ? name : name.substring(0, bar).trim()), width >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += TextRenderer.getLineHeight() + 6;
		}
	}
}
