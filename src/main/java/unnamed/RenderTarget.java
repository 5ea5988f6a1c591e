package unnamed;

/**
 * A growable string of 16-bit chars, the text that TextRenderer fills, measures and draws. "||" in
 * the text is a line break for TextRenderer.wrapText.
 */
public final class RenderTarget
{
	public char[] chars;
	public int count;
	private int height;

	public RenderTarget()
	{
		this(16, 0);
	}

	public RenderTarget(String text)
	{
		this(text.length(), 0);
		append(text);
	}

	/**
	 * capacity is a first size in chars; the buffer grows when appends need more.
	 */
	public RenderTarget(int capacity, int height)
	{
		chars = new char[capacity];
		this.height = height;
	}

	public int length()
	{
		return count;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Makes room for n more chars.
	 */
	final void ensure(int n)
	{
		if (count + n > chars.length)
		{
			char[] grown = new char[count + n + 16];
			System.arraycopy(chars, 0, grown, 0, count);
			chars = grown;
		}
	}

	public void append(String text)
	{
		int n = text.length();
		ensure(n);
		text.getChars(0, n, chars, count);
		count += n;
	}

	public void append(RenderTarget text)
	{
		ensure(text.count);
		System.arraycopy(text.chars, 0, chars, count, text.count);
		count += text.count;
	}

	/**
	 * Appends the decimal digits of value.
	 */
	public void append(int value)
	{
		append(String.valueOf(value));
	}

	/**
	 * A new string: this one followed by text.
	 */
	public RenderTarget concat(RenderTarget text)
	{
		RenderTarget result = new RenderTarget(count + text.count, 0);
		result.append(this);
		result.append(text);
		return result;
	}

	/**
	 * A new string with the first '%' replaced by arg.
	 */
	public RenderTarget format(String arg)
	{
		RenderTarget result = new RenderTarget(count + arg.length(), 0);
		for (int i = 0; i < count; i++)
		{
			if (chars[i] == '%')
			{
				result.append(arg);
				result.ensure(count - i - 1);
				System.arraycopy(chars, i + 1, result.chars, result.count, count - i - 1);
				result.count += count - i - 1;
				return result;
			}
			result.chars[result.count++] = chars[i];
		}
		return result;
	}
}
