package welroren.secsignerext;

import java.util.Arrays;

/**
 * Comparisons of byte arrays.
 */
public class ByteArrayUtil {

	/** Tell whether two byte arrays have the same content.
	 * 
	 * @param a the first array, may be null.
	 * @param b the second array, may be null.
	 * @return true if both are null or both have equal length and bytes.
	 */
	public static boolean sameContent(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
