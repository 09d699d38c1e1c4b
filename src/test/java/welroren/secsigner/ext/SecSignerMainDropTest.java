/*
 * Exercises SecSignerMain started with no file, where it waits for a file dropped on its drop
 * window. A background thread acts as the user: it polls for a showing JFrame whose content pane
 * is named "drop", hands a file list to that window's transfer handler, then closes the next drop
 * window that appears. The test thread meanwhile runs main, which ends with STATUS_CANCELLED once
 * that second window is closed. The thread is started before main runs, because main occupies the
 * test thread while it waits for drops. The signature files are then checked in the temporary
 * folder.
 */
package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.SecSignerException;

/**
 * SecSignerMain without a file: the drop window.
 */
class SecSignerMainDropTest {

	@TempDir
	Path dir;

	@Test
	void droppedFileIsSignedAndClosingTheWindowCancels() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), "Dropped".getBytes("UTF-8"));
		// Closing the second window ends main with a cancel, but only after the dropped file has
		// already been signed.
		dropThenClose(doc).start();
		SecSignerException e = assertThrows(SecSignerException.class,
			() -> SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION));
		assertEquals(SecSignerException.STATUS_CANCELLED, e.getStatus());
		// Exactly one verified signer in doc.txt.pkcs7 shows that the drop was signed before the
		// cancel.
		assertEquals(1, SecSignerMainTest.verifiedSigners(Files.readAllBytes(doc),
			Files.readAllBytes(dir.resolve("doc.txt.pkcs7"))).size());
	}

	@Test
	void droppedAgainGetsNumberedTimestampBesideTheEarlierOne() throws Exception {
		SecSignerMainTimestampTest.startTsa();
		try {
			Path doc = Files.write(dir.resolve("doc.txt"), "Dropped".getBytes("UTF-8"));
			// Existing signature and time-stamp files make this a cosigning case; the earlier .tsr
			// must survive untouched and the new pair goes to the _2 names.
			Files.write(dir.resolve("doc.txt.pkcs7"), "earlier signature".getBytes("UTF-8"));
			Files.write(dir.resolve("doc.txt.tsr"), "earlier time-stamp".getBytes("UTF-8"));
			dropThenClose(doc).start();
			// Main again ends through the cancel, so only the exception type is checked here.
			assertThrows(SecSignerException.class, () -> SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION,
				"-TimeStampServerURL=" + SecSignerMainTimestampTest.url));
			assertEquals("earlier time-stamp", new String(Files.readAllBytes(dir.resolve("doc.txt.tsr")), "UTF-8"));
			assertTrue(Files.exists(dir.resolve("doc.txt_2.pkcs7")) && Files.exists(dir.resolve("doc.txt_2.tsr")));
		} finally {
			SecSignerMainTimestampTest.stopTsa();
		}
	}

	/** A user who drops the file on the drop window, then closes the next drop window. */
	private static Thread dropThenClose(Path doc) {
		return new Thread(() -> {
			// Holds the last window found, so finally closes whichever drop window is showing: the
			// first one if the drop failed, the second otherwise, and nothing if none appeared
			// within the wait.
			JComponent area = null;
			try {
				area = dropArea(null);
				JComponent first = area;
				// Offers only the Java file list flavor, as a drag from a file manager does; the
				// list holds just the document.
				Transferable files = new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(doc.toFile());
					}
				};
				// invokeAndWait runs importData on the event thread and blocks until the handler
				// returns, so the search for the next window starts only after the drop was
				// handled.
				SwingUtilities.invokeAndWait(() -> first.getTransferHandler()
					.importData(new TransferHandler.TransferSupport(first, files)));
				// Passing the first area excludes the window already found, so this waits for the
				// new one main shows after signing.
				area = dropArea(first);
			} catch (Exception e) {
				// Failures are only printed; the test then fails through main's outcome, not here.
				e.printStackTrace();
			} finally {
				// WINDOW_CLOSING is dispatched on the event thread, as a click on the window's
				// close button would send it.
				Window w = null == area ? null : SwingUtilities.getWindowAncestor(area);
				if (null != w)
					SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
			}
		});
	}

	/** Waits for a shown drop window other than the one of the given drop area. */
	private static JComponent dropArea(JComponent other) throws InterruptedException {
		// Up to 300 passes with 100 ms pauses, about 30 seconds; the sleep sits in the loop
		// update, so it runs only after a pass found nothing.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing() && "drop".equals(((JFrame) w).getContentPane().getName())
					&& ((JFrame) w).getContentPane() != other)
					return (JComponent) ((JFrame) w).getContentPane();
		// Reached only when no matching window showed within the wait.
		return null;
	}
}
