package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (RFC 4648) on top of java.util.Base64.
 */
public class Base64 {

	private static final byte[] CRLF = { '\r', '\n' };

	private static final int LINE_LENGTH = 76;

	/** Decode Base64 text.
	 * 
	 * Whitespace (e.g. MIME line breaks) is ignored, missing padding is
	 * tolerated and the URL-safe alphabet ('-', '_') is accepted as well.
	 * 
	 * @param encoded the Base64 text, may be null.
	 * @return the decoded bytes, null if encoded is null.
	 * @throws IllegalArgumentException if the text is no valid Base64.
	 */
	public static byte[] decode(String encoded) {
		if (null == encoded) {
			return null;
		}
		StringBuilder sb = new StringBuilder(encoded.length());
		for (int i = 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			if (c == '-') {
				c = '+';
			} else if (c == '_') {
				c = '/';
			}
			sb.append(c);
		}
		while (sb.length() % 4 != 0) {
			sb.append('=');
		}
		return java.util.Base64.getDecoder().decode(sb.toString());
	}

	/** Decode Base64 text given as (ASCII) bytes.
	 * 
	 * @param encoded the Base64 text as bytes, may be null.
	 * @return the decoded bytes, null if encoded is null.
	 * @throws IllegalArgumentException if the text is no valid Base64.
	 */
	public static byte[] decode(byte[] encoded) {
		if (null == encoded) {
			return null;
		}
		return decode(new String(encoded, StandardCharsets.ISO_8859_1));
	}

	/** Encode data as Base64 with the standard alphabet.
	 * 
	 * @param data the data to encode, may be null.
	 * @param lineBreaks true to break the output into lines of 76 characters
	 * separated by CRLF (MIME), false for a single line.
	 * @return the Base64 text as ASCII bytes, null if data is null.
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return encode(data, lineBreaks, false);
	}

	/** Encode data as Base64.
	 * 
	 * @param data the data to encode, may be null.
	 * @param lineBreaks true to break the output into lines of 76 characters
	 * separated by CRLF (MIME), false for a single line.
	 * @param urlSafe true to use the URL and file name safe alphabet
	 * ('-' and '_' instead of '+' and '/'), false for the standard alphabet.
	 * @return the Base64 text as ASCII bytes (with padding), null if data is null.
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks, boolean urlSafe) {
		if (null == data) {
			return null;
		}
		byte[] encoded = urlSafe
			? java.util.Base64.getUrlEncoder().encode(data)
			: java.util.Base64.getEncoder().encode(data);
		if (!lineBreaks || encoded.length <= LINE_LENGTH) {
			return encoded;
		}
		int lines = (encoded.length + LINE_LENGTH - 1) / LINE_LENGTH;
		byte[] result = new byte[encoded.length + (lines - 1) * CRLF.length];
		int pos = 0;
		for (int i = 0; i < encoded.length; i += LINE_LENGTH) {
			if (i > 0) {
				System.arraycopy(CRLF, 0, result, pos, CRLF.length);
				pos += CRLF.length;
			}
			int len = Math.min(LINE_LENGTH, encoded.length - i);
			System.arraycopy(encoded, i, result, pos, len);
			pos += len;
		}
		return result;
	}
}
