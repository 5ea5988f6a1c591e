package unnamed;

/**
 * Streams one record of the jar resource /d, which holds u16 n, then n x (u32 offset, u32 length)
 * with offsets from the start of the file, then the data. All values are big-endian. An id at or
 * past n reads as an empty record.
 */
public final class RecordReader
{
	private static byte[] pack;

	private byte[] data;
	private int start;
	private int pos;
	private int end;

	public RecordReader(int id)
	{
		if (pack == null)
			pack = Assets.load("/d");
		data = pack;
		if (id < ((data[0] & 0xFF) << 8 | data[1] & 0xFF))
		{
			start = intAt(2 + id * 8);
			end = start + intAt(6 + id * 8);
		}
		pos = start;
	}

	private int intAt(int p)
	{
		return (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF;
	}

	/**
	 * The whole record; an empty record gives a 0-length array.
	 */
	public static byte[] readRecord(int id)
	{
		RecordReader reader = new RecordReader(id);
		byte[] bytes = new byte[reader.length()];
		System.arraycopy(reader.data, reader.start, bytes, 0, bytes.length);
		return bytes;
	}

	/**
	 * The next byte as 0..255, or -1 past the end of the record.
	 */
	public int read()
	{
		return pos < end ? data[pos++] & 0xFF : -1;
	}

	public short readShort()
	{
		return (short) (read() << 8 | read());
	}

	public int nextInt()
	{
		return readShort() << 16 | readShort() & 0xFFFF;
	}

	public int length()
	{
		return end - start;
	}

	public int available()
	{
		return end - pos;
	}

	public void close()
	{
		data = null;
	}
}
