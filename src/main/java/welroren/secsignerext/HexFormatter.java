package welroren.secsignerext;

/**
 * Hexadecimal representation of bytes for logs and messages.
 */
public class HexFormatter {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** Format bytes as contiguous upper-case hex digits, e.g. "0A1F".
	 * 
	 * @param data the bytes, may be null.
	 * @return the hex digits, null if data is null.
	 */
	public static String toHex(byte[] data) {
		if (null == data) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** Format bytes as upper-case hex pairs separated by blanks, e.g. "0A 1F".
	 * 
	 * @param data the bytes, may be null.
	 * @return the hex pairs, null if data is null.
	 */
	public static String toHexString(byte[] data) {
		if (null == data) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}
}
