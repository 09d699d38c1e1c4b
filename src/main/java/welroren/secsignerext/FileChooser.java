package welroren.secsignerext;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser dialog to open or save a file, or to choose a directory.
 * It wraps a {@link JFileChooser}.
 */
public class FileChooser {

	/** Mode to open a file, as java.awt.FileDialog.LOAD. */
	private static final int OPEN = 0;

	/** The owner frame, can be null. */
	private Frame owner;

	/** Open or save mode. */
	private int mode;

	/** The Swing file chooser. */
	private JFileChooser chooser;

	/** The selected file, null until one is approved. */
	private File selectedFile;

	/**
	 * Creates a file chooser.
	 * @param owner the owner frame, can be null
	 * @param title the title of the dialog, null for the default
	 * @param mode 0 to open a file, 1 to save one (as java.awt.FileDialog.LOAD and SAVE)
	 * @param selectionMode 0 for files, 1 for directories, 2 for both
	 * (as JFileChooser.FILES_ONLY, DIRECTORIES_ONLY and FILES_AND_DIRECTORIES)
	 * @param directory the directory to start in, null for the user's default directory
	 */
	public FileChooser(Frame owner, String title, int mode, int selectionMode, File directory) {
		this.owner = owner;
		this.mode = mode;
		chooser = new JFileChooser(directory);
		// Any mode other than 0 gives a save dialog.
		chooser.setDialogType(OPEN == mode ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
		// The value goes straight to JFileChooser, which rejects anything other than 0, 1 or 2
		// with an IllegalArgumentException.
		chooser.setFileSelectionMode(selectionMode);
		if (null != title) {
			chooser.setDialogTitle(title);
		}
	}

	/**
	 * Sets the description of the files offered, shown as the file type of the dialog.
	 * @param description the description
	 */
	public void setDescription(final String description) {
		// The selection mode is read once, when the filter is made.
		final boolean directoriesOnly = JFileChooser.DIRECTORIES_ONLY == chooser.getFileSelectionMode();
		// Dropping the accept-all filter leaves this description as the only file type offered.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				// In the modes for files, every entry is accepted; only the directories mode hides
				// plain files.
				return !directoriesOnly || f.isDirectory();
			}

			public String getDescription() {
				return description;
			}
		});
	}

	/**
	 * Sets the file name that is proposed. A relative name is taken
	 * in the current directory of the dialog.
	 * @param fileName the file name or path, can be null
	 */
	public void setSelectedFileName(String fileName) {
		if (null != fileName) {
			chooser.setSelectedFile(new File(fileName));
		}
	}

	/**
	 * Shows the dialog and waits until the user has chosen a file or cancelled.
	 */
	public void showDialog() {
		int rc = OPEN == mode ? chooser.showOpenDialog(owner) : chooser.showSaveDialog(owner);
		// Cancel, close or an error all give null, so getSelectedFile shows only approved choices.
		selectedFile = JFileChooser.APPROVE_OPTION == rc ? chooser.getSelectedFile() : null;
		Log.debug("File chooser returned " + selectedFile);
	}

	/**
	 * Returns the file chosen.
	 * @return the file, or null if the dialog was cancelled or not shown yet
	 */
	public File getSelectedFile() {
		return selectedFile;
	}
}
