package unnamed;

/** An app property read; text holds the last one copied. */
public class AppProperties
{
	CString text = new CString(new short[1]);
}
