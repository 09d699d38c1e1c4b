package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Basic file functions: reads a whole file into a byte array and writes one to a file.
 */
public class IoBase {

	/**
	 * Reads the whole content of a file.
	 * @param file the file
	 * @return the content
	 * @throws IOException if the file cannot be read
	 */
	public static byte[] readBytes(File file) throws IOException {
		// A missing file is reported as an IOException, so callers handle it like any other read
		// failure.
		if (null == file) {
			throw new IOException("Cannot read file: No file (name) provided.");
		}
		// The whole file is held in memory as one array.
		byte[] content = Files.readAllBytes(file.toPath());
		Log.debug("Read file '" + file.getAbsolutePath() + "' with " + content.length + " bytes.");
		return content;
	}

	/**
	 * Reads the whole content of a file.
	 * @param path the path of the file
	 * @return the content
	 * @throws IOException if the file cannot be read
	 */
	public static byte[] readBytes(String path) throws IOException {
		if (null == path) {
			throw new IOException("Cannot read file: No file name provided.");
		}
		return readBytes(new File(path));
	}

	/**
	 * Writes the content to a file, replacing what it held.
	 * @param file the file
	 * @param content the content
	 * @throws IOException if the file cannot be written
	 */
	public static void write(File file, byte[] content) throws IOException {
		if (null == file) {
			throw new IOException("Could not write data to file: No file (name) provided.");
		}
		// The content is checked before Files.write opens the file, so the message can name the
		// file.
		if (null == content) {
			throw new IOException("Could not write file '" + file.getAbsolutePath() + "': No content provided.");
		}
		// With no open options Files.write creates the file or truncates an existing one.
		Files.write(file.toPath(), content);
		Log.debug("Wrote file '" + file.getAbsolutePath() + "' with " + content.length + " bytes.");
	}
}
