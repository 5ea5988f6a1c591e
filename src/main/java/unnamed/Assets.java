package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Whole jar resources, and fixed-length reads from a record.
 */
public final class Assets
{
	/**
	 * The whole resource, or null when the jar has no such file.
	 */
	public static byte[] load(String path)
	{
		InputStream in = Assets.class.getResourceAsStream(path);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			int b;
			while ((b = in.read()) != -1)
				out.write(b);
			in.close();
		}
		catch (IOException e) { }
		return out.toByteArray();
	}

	/**
	 * Reads len bytes of the record into dst and returns dst.
	 */
	public static byte[] load(RecordReader reader, int len, byte[] dst)
	{
		for (int i = 0; i < len; i++)
			dst[i] = (byte) reader.read();
		return dst;
	}
}
