package welroren.secsignerext;

import java.util.Arrays;

/**
 * Small operations on byte arrays.
 */
public class ByteArrays {

	/** Tell whether two byte arrays are equal (both null counts as equal).
	 * 
	 * @param a the first array, may be null.
	 * @param b the second array, may be null.
	 * @return true if both have the same length and bytes.
	 */
	public static boolean areEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** Return a copy of the array with the bytes in reverse order, e.g. to
	 * turn a big-endian number into a little-endian one.
	 * 
	 * @param data the array, may be null.
	 * @return a new reversed array, null if data is null.
	 */
	public static byte[] reverse(byte[] data) {
		if (null == data) {
			return null;
		}
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[data.length - 1 - i];
		}
		return result;
	}

	/** Return the leading bytes of an array.
	 * 
	 * @param data the array.
	 * @param length the number of leading bytes to keep.
	 * @return a copy of the first length bytes (all of data if it is shorter).
	 */
	public static byte[] truncate(byte[] data, int length) {
		return Arrays.copyOf(data, Math.min(length, data.length));
	}

	/** Concatenate two byte arrays; a null array counts as empty.
	 * 
	 * @param a the leading bytes.
	 * @param b the trailing bytes.
	 * @return a new array holding a followed by b.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		int lenA = null == a ? 0 : a.length;
		int lenB = null == b ? 0 : b.length;
		byte[] result = new byte[lenA + lenB];
		if (lenA > 0) {
			System.arraycopy(a, 0, result, 0, lenA);
		}
		if (lenB > 0) {
			System.arraycopy(b, 0, result, lenA, lenB);
		}
		return result;
	}
}
