package unnamed;

/**
 * The script VM's handler: UGET reads a value through queryValue and CUINVOKE/UINVOKE run a
 * command through executeCommand. GameEngine implements it.
 */
public interface Drawable
{
	int queryValue(int id);

	void executeCommand(int command, ActionScriptVm vm);
}
