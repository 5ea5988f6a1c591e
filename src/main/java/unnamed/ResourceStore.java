package unnamed;

/**
 * Raw access to the numbered records of /d.
 */
public final class ResourceStore
{
	public static byte[] readBytes(int id)
	{
		return RecordReader.readRecord(id);
	}
}
