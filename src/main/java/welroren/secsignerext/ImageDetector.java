package welroren.secsignerext;

/**
 * Recognises image data by its magic bytes.
 */
public class ImageDetector {

	private static final byte[][] SIGNATURES = {
		{ (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' },	// PNG
		{ (byte) 0xFF, (byte) 0xD8, (byte) 0xFF },				// JPEG
		{ 'G', 'I', 'F', '8', '7', 'a' },						// GIF
		{ 'G', 'I', 'F', '8', '9', 'a' },						// GIF
		{ 'B', 'M' },											// BMP
		{ 'I', 'I', 0x2A, 0x00 },								// TIFF, little-endian
		{ 'M', 'M', 0x00, 0x2A },								// TIFF, big-endian
	};

	/** Tell whether the data is a PNG, JPEG, GIF, BMP or TIFF image.
	 * 
	 * @param data the data, may be null.
	 * @return true if the data starts with the magic bytes of one of them.
	 */
	public static boolean isImage(byte[] data) {
		if (null == data) {
			return false;
		}
		for (int s = 0; s < SIGNATURES.length; s++) {
			byte[] sig = SIGNATURES[s];
			if (data.length < sig.length) {
				continue;
			}
			boolean match = true;
			for (int i = 0; i < sig.length && match; i++) {
				match = data[i] == sig[i];
			}
			if (match && s == 4) {
				// "BM" alone is weak: the header also holds the file size and a
				// DIB header length at offset 14
				match = data.length >= 26 && data[6] == 0 && data[7] == 0 && data[8] == 0 && data[9] == 0;
			}
			if (match) {
				return true;
			}
		}
		return false;
	}
}
