package unnamed;

interface MenuColumn
{
	int centerX = Canvas2.width >> 1;
}
