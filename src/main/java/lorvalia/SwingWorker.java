package lorvalia;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new background thread, then finished() on the event-dispatch thread once
 * construct() has returned.
 */
public abstract class SwingWorker {

	private volatile Object value;
	private final Thread thread = new Thread(new Runnable() {
		public void run() {
			value = construct();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finished();
				}
			});
		}
	});

	/** The work; its result is what get() returns. */
	public abstract Object construct();

	/** Called on the event-dispatch thread after construct() has returned. */
	public void finished() {
	}

	/** The value construct() returned, or null while it runs. */
	public Object get() {
		return value;
	}

	public void start() {
		thread.start();
	}

	public void interrupt() {
		thread.interrupt();
	}
}
