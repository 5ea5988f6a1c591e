package unnamed;

/**
 * A 0-terminated string of 16-bit chars, as MediaUtil passes it around.
 */
public final class CString
{
	public short[] chars;

	public CString(short[] chars)
	{
		this.chars = chars;
	}
}
