package welroren.secsigner.ext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the dialogs of the signer while a test runs: enters the PIN (or
 * cancels the PIN dialog), presses OK in message dialogs, remembering their texts,
 * and approves file choosers with the file saveAs.
 */
public class Gui implements AutoCloseable {

	private final String pin;
	private final Thread thread;
	/**
	 * Cleared by close() from another thread.
	 */
	private volatile boolean running = true;
	final List<String> messages = new ArrayList<String>();
	/**
	 * Counts both entered and cancelled PIN dialogs; incremented on the event thread.
	 */
	public int pinDialogs;
	/**
	 * Set by the test thread and read on the event thread.
	 */
	volatile File saveAs;

	/** @param pin the PIN to enter, null to cancel the PIN dialog */
	public Gui(String pin) {
		this.pin = pin;
		thread = new Thread(this::run);
		// A daemon thread, so a Gui that is never closed does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		while (running) {
			for (Window w : Window.getWindows()) {
				// Windows not yet shown or without a graphics configuration are retried on a later
				// round.
				if (!(w instanceof JDialog) || !w.isShowing() || null == w.getGraphicsConfiguration())
					continue;
				Component pinField = find(w, "pin");
				JFileChooser chooser = chooser(w);
				// A file chooser is answered before a PIN field is searched for.
				if (null != chooser) {
					try {
						SwingUtilities.invokeAndWait(() -> {
							chooser.setSelectedFile(saveAs);
							chooser.approveSelection();
						});
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				} else if (null != pinField) {
					if (null != pin)
						((JTextComponent) pinField).setText(pin);
					press(w, null == pin ? "cancel" : "ok", () -> pinDialogs++);
				} else {
					Component text = find(w, "message");
					// Dialogs without a "message" component are recorded by their title.
					String shown = null == text ? ((JDialog) w).getTitle() : ((JTextComponent) text).getText();
					press(w, "ok", () -> messages.add(shown));
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Notes the answer, then presses the named button (or closes the window), before the signer goes on. */
	private static void press(Window w, String name, Runnable answered) {
		AbstractButton b = (AbstractButton) find(w, name);
		try {
			SwingUtilities.invokeAndWait(() -> {
				answered.run();
				if (null != b)
					b.doClick();
				else
					w.dispose();
			});
		} catch (Exception e) {
			// interrupted by close(), or the window was not ready: tried again on the next round
		}
	}

	private static Component find(Container c, String name) {
		// Depth-first; the first component with the name wins.
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, name);
				if (null != found)
					return found;
			}
		}
		return null;
	}

	private static JFileChooser chooser(Container c) {
		for (Component child : c.getComponents()) {
			JFileChooser found = child instanceof JFileChooser ? (JFileChooser) child
				: child instanceof Container ? chooser((Container) child) : null;
			if (null != found)
				return found;
		}
		return null;
	}

	public void close() {
		running = false;
		thread.interrupt();
	}
}
