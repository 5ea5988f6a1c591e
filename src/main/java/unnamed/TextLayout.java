package unnamed;

/** The hint labels: wrapped text from x 11, with room for the count drawn right-aligned at width - 20. */
interface TextLayout
{
	int wrapWidth = Screen.screenWidth - 80;
}
