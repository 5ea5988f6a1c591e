package unnamed;

/**
 * A full-screen view that state 19 runs: keys go to queueKey, the state steps it while it runs
 * and draws it; the menu offers it only when it is available.
 */
public interface Animation
{
	/** Whether there is anything to show; otherwise the menu hides the entry that opens it. */
	boolean isAvailable();

	/** Opens the view; source names where it is opened from ("mnu" = the main menu). */
	void open(String source);

	boolean isRunning();

	/** Takes a pressed-key mask (GameEngine input bits). */
	void queueKey(int key);

	/** Handles the queued keys. */
	void step();

	void draw(CanvasPainter out);

	void setContent(byte[] content);

	void setFonts(Object[] fonts);
}
