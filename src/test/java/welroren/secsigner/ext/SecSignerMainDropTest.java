package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
		Thread user = new Thread(() -> {
			JComponent area = null;
			try {
				area = dropArea(null);
				JComponent first = area;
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
				SwingUtilities.invokeAndWait(() -> first.getTransferHandler()
					.importData(new TransferHandler.TransferSupport(first, files)));
				area = dropArea(first);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Window w = null == area ? null : SwingUtilities.getWindowAncestor(area);
				if (null != w)
					SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
			}
		});
		user.start();
		SecSignerException e = assertThrows(SecSignerException.class,
			() -> SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION));
		assertEquals(602, e.getStatus());
		assertEquals(1, SecSignerMainTest.verifiedSigners(Files.readAllBytes(doc),
			Files.readAllBytes(dir.resolve("doc.txt.pkcs7"))).size());
	}

	/** Waits for a shown drop window other than the one of the given drop area. */
	private static JComponent dropArea(JComponent other) throws InterruptedException {
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing() && "drop".equals(((JFrame) w).getContentPane().getName())
					&& ((JFrame) w).getContentPane() != other)
					return (JComponent) ((JFrame) w).getContentPane();
		return null;
	}
}
