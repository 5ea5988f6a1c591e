package unnamed;

/**
 * The key map that the program uses: it also names the canvas that key actions are reported to.
 */
public class KeyMapHost extends KeyMap
{
	MainCanvas canvas;
	KeyTable table;
}
