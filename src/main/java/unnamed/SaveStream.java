package unnamed;

/**
 * Reads and writes big-endian values in a byte buffer. length is the position: after writing it is
 * the number of bytes written.
 */
public final class SaveStream
{
	public byte[] buffer;
	public int length;

	public void setBuffer(byte[] bytes)
	{
		buffer = bytes;
		length = 0;
	}

	public void close()
	{
		buffer = null;
		length = 0;
	}

	public byte readByte()
	{
		return buffer[length++];
	}

	public short readShort()
	{
		return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
	}

	public int readInt()
	{
		return readShort() << 16 | readShort() & 0xFFFF;
	}

	public byte[] readBytes(int len, byte[] dst)
	{
		System.arraycopy(buffer, length, dst, 0, len);
		length += len;
		return dst;
	}

	public void writeByte(int value)
	{
		buffer[length++] = (byte) value;
	}

	public void writeShort(int value)
	{
		writeByte(value >> 8);
		writeByte(value);
	}

	public void writeInt(int value)
	{
		writeShort(value >> 16);
		writeShort(value);
	}

	public void writeBytes(byte[] src, int len)
	{
		System.arraycopy(src, 0, buffer, length, len);
		length += len;
	}
}
