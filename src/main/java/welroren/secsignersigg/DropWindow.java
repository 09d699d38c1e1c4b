package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.Log;

/**
 * The SecSigner window onto which files are dropped: a dropped signature file
 * is verified, any other file signed (detached, the signature written beside it).
 * Its drop area is named "drop".
 */
class DropWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private final SecSigner signer;
	private final boolean alsoUnchecked;
	/**
	 * A secondary loop lets dropAndProcess block its caller, even on the event dispatch thread,
	 * while Swing keeps handling events until loop.exit() is called.
	 */
	private final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
	/**
	 * Written in importData on the event dispatch thread and read after loop.enter() returns, so
	 * it is volatile. It stays null when the window is closed without a drop.
	 */
	private volatile List<File> dropped;

	/**
	 * @param signer the signer that signs and verifies the dropped files
	 * @param alsoUnchecked whether signatures are accepted without an OCSP response
	 *  for their certificate, which the command line demands
	 */
	DropWindow(SecSigner signer, boolean alsoUnchecked) {
		super("SecSigner");
		this.signer = signer;
		this.alsoUnchecked = alsoUnchecked;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JLabel label = new JLabel("<html><center>Drop files here:<br>signature files are verified,<br>"
			+ "other files signed.</center></html>", SwingConstants.CENTER);
		JPanel area = new JPanel(new BorderLayout());
		area.setName("drop");
		area.setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));
		area.add(label, BorderLayout.CENTER);
		area.setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;

			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@SuppressWarnings("unchecked")
			public boolean importData(TransferSupport support) {
				if (!canImport(support))
					return false;
				try {
					// Copies the list so the result no longer depends on the transferable once the
					// drop ends.
					dropped = new ArrayList<File>((List<File>) support.getTransferable()
						.getTransferData(DataFlavor.javaFileListFlavor));
				} catch (Exception e) {
					Log.exception(e);
					return false;
				}
				// Disposed later so importData can return true first. Closing the window fires
				// windowClosed, which ends the loop.
				SwingUtilities.invokeLater(DropWindow.this::dispose);
				return true;
			}
		});
		setContentPane(area);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Runs both after a drop and when the user closes the window, so dropAndProcess
				// always returns.
				loop.exit();
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Shows the window until files are dropped on it, then signs or verifies them.
	 * @return the result of the verification, or status 1 and the names of the signatures written
	 * @throws SecSignerException status 602 if the window is closed
	 */
	SecSignerVerifyResult dropAndProcess() throws SecSignerException {
		// Shown on the event dispatch thread; enter() blocks until windowClosed calls exit().
		SwingUtilities.invokeLater(() -> setVisible(true));
		loop.enter();
		List<File> files = dropped;
		// Closed without a drop.
		if (null == files)
			throw new SecSignerException(SecSignerException.STATUS_CANCELLED, "The drop window was closed.");
		SecSignerExtOptions options = signer.getExtOptions();
		List<SignatureRecord> toSign = new ArrayList<SignatureRecord>(), toVerify = new ArrayList<SignatureRecord>();
		for (File f : files) {
			String path = f.getAbsolutePath();
			// A dot only counts if it lies in the file name, not in a directory: "/a.b/doc" gives
			// -1, "/a/doc.txt.pkcs7" the dot before "pkcs7".
			int dot = path.lastIndexOf('.') > path.lastIndexOf(File.separatorChar) ? path.lastIndexOf('.') : -1;
			SignatureRecord rec = new SignatureRecord();
			if (dot > 0 && options.isEmbeddedSignatureExtension(path.substring(dot))) {
				rec.setSignature(read(f));
				rec.setSignatureFileName(f.getName());
				rec.setSignatureUrl(path);
				// The document is the signature path without its last extension, "doc.txt.pkcs7"
				// giving "doc.txt". It is set only if that file exists.
				String doc = path.substring(0, dot);
				if (new File(doc).isFile())
					rec.setDocumentUrl(doc);
				if (new File(doc + ".tsr").isFile())
					rec.setTimestamp(read(new File(doc + ".tsr")));
				toVerify.add(rec);
			} else if (f.isFile()) {
				rec.setDocument(read(f));
				rec.setDocumentUrl(path);
				rec.setDocumentFileName(f.getName());
				rec.setHashAlgorithm(options.getDesiredHashAlg());
				toSign.add(rec);
			}
		}
		StringBuilder written = new StringBuilder();
		if (!toSign.isEmpty()) {
			// Signed without encryption or extra certificates, with a non-modal PIN dialog.
			SignatureRecord[] recs = signer.sign(toSign.toArray(new SignatureRecord[0]), null, null, null, null, false);
			for (SignatureRecord rec : recs)
				written.append(write(rec, options.getSignatureFileNameExtensionPresetPkcs7(),
					options.isSignatureReplacementAllowed())).append('\n');
		}
		// If signature files were dropped as well, the verification result is returned and the
		// names written are not reported.
		if (!toVerify.isEmpty())
			return signer.verify(toVerify.toArray(new SignatureRecord[0]), null, true, false, !alsoUnchecked, false);
		return new SecSignerVerifyResult(1, "Signed: " + written);
	}

	private static byte[] read(File f) throws SecSignerException {
		try {
			return FileAndUrlIo.readBytes(f);
		} catch (IOException e) {
			throw new SecSignerException("Cannot read '" + f.getAbsolutePath() + "': " + e);
		}
	}

	/**
	 * Writes the signature beside the document, numbered (doc.txt_2.pkcs7) if one is there
	 * and may not be replaced, and its time-stamp named after it (doc.txt.tsr, doc.txt_2.tsr).
	 */
	private static String write(SignatureRecord rec, String extension, boolean replace) throws SecSignerException {
		String doc = rec.getDocumentUrl();
		File sig = new File(doc + extension);
		// Looks for a free name unless replacement is allowed: with doc.txt.pkcs7 present, it
		// tries doc.txt_2.pkcs7, then doc.txt_3.pkcs7, and so on.
		for (int n = 2; sig.exists() && !replace; n++)
			sig = new File(doc + "_" + n + extension);
		try {
			FileAndUrlIo.writeFile(sig, rec.getSignature());
			if (null != rec.getTimestamp())
				FileAndUrlIo.writeFile(sig.getPath().substring(0, sig.getPath().length() - extension.length()) + ".tsr", rec.getTimestamp());
		} catch (IOException e) {
			throw new SecSignerException("Cannot write the signature of '" + doc + "': " + e);
		}
		return sig.getAbsolutePath();
	}
}
