package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

/**
 * String functions and the detection of document formats in data.
 * 
 * The isXxx(data, url) detectors decide by the content (magic bytes, leading
 * text) and, where the content leaves it open, by the file ending of the URL
 * or file name the data came from.
 */
public class StringUtil {

	/** The most parameters {@link #splitParameters(String, char, char)} takes. */
	private static final int MAX_PARAMETERS = 100;

	/** How many leading bytes the text detectors look at. */
	private static final int PROBE_LENGTH = 4096;

	/** Normalize a string to Unicode NFC.
	 * 
	 * @param s the string, may be null.
	 * @return the normalized string, null if s is null.
	 */
	public static String normalize(String s) {
		if (null == s) {
			return null;
		}
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}

	/** Replace every occurrence of a string.
	 * 
	 * @param s the string, may be null.
	 * @param search the text to replace; null or empty leaves s unchanged.
	 * @param replacement the text to put in, null for "".
	 * @return the string with the replacements, null if s is null.
	 */
	public static String replace(String s, String search, String replacement) {
		if (null == s || null == search || search.length() == 0) {
			return s;
		}
		return s.replace(search, null == replacement ? "" : replacement);
	}

	/** Resolve backslash escapes as in Java source: \n \r \t \b \f \\ \" \'
	 * and \\uXXXX. A backslash before any other character is dropped.
	 * 
	 * @param s the string, may be null.
	 * @return the unescaped string, null if s is null.
	 */
	public static String unescape(String s) {
		if (null == s || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= len) {
				sb.append(c);
				continue;
			}
			char e = s.charAt(++i);
			switch (e) {
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'u':
				if (i + 4 < len) {
					try {
						sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
						break;
					} catch (NumberFormatException ex) {
						// not an escape: keep it as it is
					}
				}
				sb.append('\\').append(e);
				break;
			default:
				sb.append(e);
			}
		}
		return sb.toString();
	}

	/** Decode a URL-encoded (application/x-www-form-urlencoded) UTF-8 string.
	 * A malformed %-escape leaves the string as it is.
	 * 
	 * @param s the string, may be null.
	 * @return the decoded string, null if s is null.
	 */
	public static String urlDecode(String s) {
		if (null == s) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception ex) {
			return s;
		}
	}

	/** Split a parameter string such as a URL query into a map, e.g.
	 * "a=1&amp;b=2" with '&amp;' and '='. Names and values are URL-decoded; a
	 * name without separator gets ""; the values of a repeated name are joined
	 * by commas.
	 * 
	 * @param <V> the value type of the map (the values are Strings).
	 * @param s the parameter string.
	 * @param separator the character between parameters.
	 * @param assignment the character between name and value.
	 * @return the parameters in their order (a {@link LimitedMap} of at most
	 * 100 entries), null if s is null.
	 */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> splitParameters(String s, char separator, char assignment) {
		if (null == s) {
			return null;
		}
		Map<String, V> result = new LimitedMap<String, V>(16, MAX_PARAMETERS);
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(separator, start);
			if (end < 0) {
				end = s.length();
			}
			String part = s.substring(start, end);
			start = end + 1;
			if (part.length() == 0) {
				continue;
			}
			int pos = part.indexOf(assignment);
			String name = urlDecode(pos < 0 ? part : part.substring(0, pos));
			String value = pos < 0 ? "" : urlDecode(part.substring(pos + 1));
			Object old = result.get(name);
			result.put(name, (V) (null == old ? value : old + "," + value));
		}
		return result;
	}

	/** Tell whether a host name matches a domain pattern such as a proxy bypass
	 * entry: "*" stands for any characters ("*.example.com", "192.168.*"), a
	 * pattern starting with a dot matches that domain and its subdomains.
	 * 
	 * @param host the host name.
	 * @param pattern the domain pattern.
	 * @param ignoreCase true to compare without regard to case.
	 * @return true if the host matches.
	 */
	public static boolean matchesDomain(String host, String pattern, boolean ignoreCase) {
		if (null == host || null == pattern) {
			return false;
		}
		String h = host.trim();
		String p = pattern.trim();
		if (ignoreCase) {
			h = h.toLowerCase(Locale.ROOT);
			p = p.toLowerCase(Locale.ROOT);
		}
		if (p.length() == 0) {
			return false;
		}
		if (p.startsWith(".")) {
			return h.endsWith(p) || h.equals(p.substring(1));
		}
		return globMatches(h, 0, p, 0);
	}

	private static boolean globMatches(String s, int si, String p, int pi) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				for (int k = si; k <= s.length(); k++) {
					if (globMatches(s, k, p, pi + 1)) {
						return true;
					}
				}
				return false;
			}
			if (si >= s.length() || s.charAt(si) != c) {
				return false;
			}
			si++;
			pi++;
		}
		return si == s.length();
	}

	/** Decode UTF-7 text (RFC 2152).
	 * 
	 * @param s the UTF-7 text (one char per byte), may be null.
	 * @return the decoded text, null if s is null.
	 */
	public static String decodeUtf7(String s) {
		if (null == s) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int len = s.length();
		int i = 0;
		while (i < len) {
			char c = s.charAt(i++);
			if (c != '+') {
				sb.append(c);
				continue;
			}
			int start = i;
			while (i < len && isBase64Char(s.charAt(i))) {
				i++;
			}
			if (i == start) {
				// "+-" is a plus sign; a lone '+' is kept
				sb.append('+');
			} else {
				// modified Base64 of UTF-16BE, without padding
				ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
				int bits = 0;
				int nbits = 0;
				for (int k = start; k < i; k++) {
					bits = (bits << 6) | BASE64_ALPHABET.indexOf(s.charAt(k));
					nbits += 6;
					if (nbits >= 8) {
						nbits -= 8;
						utf16.write((bits >> nbits) & 0xFF);
					}
				}
				byte[] b = utf16.toByteArray();
				sb.append(new String(b, 0, b.length & ~1, StandardCharsets.UTF_16BE));
			}
			if (i < len && s.charAt(i) == '-') {
				i++;
			}
		}
		return sb.toString();
	}

	private static final String BASE64_ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private static boolean isBase64Char(char c) {
		return BASE64_ALPHABET.indexOf(c) >= 0;
	}

	/** Tell whether data is text: not empty, and no control characters but
	 * tab, line feed, form feed, carriage return and escape (bytes from 0x80
	 * on, e.g. UTF-8 or ISO-8859-1 letters, are text).
	 * 
	 * @param data the data, may be null.
	 * @return true if the data is text.
	 */
	public static boolean isText(byte[] data) {
		if (null == data || data.length == 0) {
			return false;
		}
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (b < 0x20 && b != '\t' && b != '\n' && b != '\f' && b != '\r' && b != 0x1B) {
				return false;
			}
			if (b == 0x7F) {
				return false;
			}
		}
		return true;
	}

	/** Tell whether data is text in a given charset, or, without a charset, in
	 * the charset its byte order mark tells (UTF-8, UTF-16, UTF-32) or else UTF-8.
	 * The data must decode without error and hold no control characters but
	 * whitespace.
	 * 
	 * @param data the data, may be null.
	 * @param charset the charset name, null to detect it.
	 * @return true if the data is text in that charset.
	 */
	public static boolean isEncodedText(byte[] data, String charset) {
		if (null == data || data.length == 0) {
			return false;
		}
		String text = decodeText(data, charset);
		if (null == text || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\f' && c != '\r' && c != 0x1B) {
				return false;
			}
		}
		return true;
	}

	/** Decode data strictly; null if it is no text in that charset. */
	private static String decodeText(byte[] data, String charset) {
		Charset cs;
		int offset = 0;
		try {
			if (null != charset) {
				cs = Charset.forName(charset);
			} else if (startsWith(data, new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF })) {
				cs = Charset.forName("UTF-32BE");
				offset = 4;
			} else if (startsWith(data, new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 })) {
				cs = Charset.forName("UTF-32LE");
				offset = 4;
			} else if (startsWith(data, new byte[] { (byte) 0xFE, (byte) 0xFF })) {
				cs = StandardCharsets.UTF_16BE;
				offset = 2;
			} else if (startsWith(data, new byte[] { (byte) 0xFF, (byte) 0xFE })) {
				cs = StandardCharsets.UTF_16LE;
				offset = 2;
			} else {
				cs = StandardCharsets.UTF_8;
				if (startsWith(data, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF })) {
					offset = 3;
				}
			}
			return cs.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(data, offset, data.length - offset))
				.toString();
		} catch (CharacterCodingException ex) {
			return null;
		} catch (IllegalArgumentException ex) {
			// unknown or illegal charset name
			return null;
		}
	}

	/** Tell whether data is text, either plain bytes ({@link #isText(byte[])})
	 * or text in a Unicode encoding told by its byte order mark.
	 * 
	 * @param data the data, may be null.
	 * @return true if the data is text.
	 */
	public static boolean isTextData(byte[] data) {
		return isText(data) || isEncodedText(data, null);
	}

	/** Tell whether data is in a document format that carries its signature
	 * inside (PDF, or text such as XML), so that the data is the document, too.
	 * 
	 * @param data the data, may be null.
	 * @return true if the data is a PDF document or text.
	 */
	public static boolean matchesDocumentFormat(byte[] data) {
		return isPdf(data) || isTextData(data);
	}

	/** Tell whether data is an XML document: its text starts with an XML
	 * declaration or with an element that is no HTML; or, when the data is
	 * empty, when the URL ends with .xml.
	 * 
	 * @param data the data, may be null.
	 * @param url the URL or file name of the data, may be null.
	 * @return true if the data is XML.
	 */
	public static boolean isXml(byte[] data, String url) {
		if (null == data || data.length == 0) {
			return hasEnding(url, "xml", "xsl", "xslt", "xsd", "svg");
		}
		String lead = leadingText(data);
		if (null == lead) {
			return false;
		}
		if (lead.startsWith("<?xml")) {
			return true;
		}
		if (!lead.startsWith("<") || looksLikeHtml(lead)) {
			return false;
		}
		if (lead.length() > 1 && (Character.isLetter(lead.charAt(1)) || lead.charAt(1) == '_'
				|| lead.startsWith("<!--") || lead.startsWith("<!DOCTYPE"))) {
			return true;
		}
		return hasEnding(url, "xml", "xsl", "xslt", "xsd", "svg");
	}

	/** Tell whether data is an HTML document: its text starts with an HTML
	 * doctype or an html element; or it is text and the URL ends with .html/.htm.
	 * 
	 * @param data the data, may be null.
	 * @param url the URL or file name of the data, may be null.
	 * @return true if the data is HTML.
	 */
	public static boolean isHtml(byte[] data, String url) {
		if (null == data || data.length == 0) {
			return hasEnding(url, "html", "htm", "xhtml");
		}
		String lead = leadingText(data);
		if (null == lead) {
			return false;
		}
		if (looksLikeHtml(lead)) {
			return true;
		}
		return hasEnding(url, "html", "htm", "xhtml") && isTextData(data);
	}

	/** Tell whether data is an RTF document: it starts with "{\rtf"; or, when
	 * the data is empty, when the URL ends with .rtf.
	 * 
	 * @param data the data, may be null.
	 * @param url the URL or file name of the data, may be null.
	 * @return true if the data is RTF.
	 */
	public static boolean isRtf(byte[] data, String url) {
		if (null == data || data.length == 0) {
			return hasEnding(url, "rtf");
		}
		return startsWith(data, "{\\rtf".getBytes(StandardCharsets.US_ASCII));
	}

	/** Tell whether data is a PDF document: "%PDF-" within its first 1024
	 * bytes (readers accept leading garbage there).
	 * 
	 * @param data the data, may be null.
	 * @return true if the data is PDF.
	 */
	public static boolean isPdf(byte[] data) {
		if (null == data) {
			return false;
		}
		int limit = Math.min(1024, data.length - 5);
		for (int i = 0; i <= limit; i++) {
			if (data[i] == '%' && data[i + 1] == 'P' && data[i + 2] == 'D' && data[i + 3] == 'F' && data[i + 4] == '-') {
				return true;
			}
		}
		return false;
	}

	/** Tell whether data is a ZIP archive (local file header, or the end
	 * record of an empty archive, or a spanned archive marker).
	 * 
	 * @param data the data, may be null.
	 * @return true if the data starts with PK\003\004, PK\005\006 or PK\007\010.
	 */
	public static boolean isZip(byte[] data) {
		if (null == data || data.length < 4 || data[0] != 'P' || data[1] != 'K') {
			return false;
		}
		return (data[2] == 3 && data[3] == 4) || (data[2] == 5 && data[3] == 6) || (data[2] == 7 && data[3] == 8);
	}

	/** Tell whether data is plain text; when the data is empty, whether the
	 * URL ends with .txt (or .text, .csv, .log).
	 * 
	 * @param data the data, may be null.
	 * @param url the URL or file name of the data, may be null.
	 * @return true if the data is plain text.
	 */
	public static boolean isPlainText(byte[] data, String url) {
		if (null == data || data.length == 0) {
			return hasEnding(url, "txt", "text", "csv", "log");
		}
		return isTextData(data);
	}

	private static boolean looksLikeHtml(String lead) {
		String l = lead.toLowerCase(Locale.ROOT);
		return l.startsWith("<!doctype html") || l.startsWith("<html") || l.startsWith("<head")
			|| l.startsWith("<body");
	}

	/** The leading text of data, decoded by its BOM or zero bytes, leading whitespace skipped. */
	private static String leadingText(byte[] data) {
		int n = Math.min(data.length, PROBE_LENGTH);
		byte[] probe = new byte[n];
		System.arraycopy(data, 0, probe, 0, n);
		String text = null;
		if (startsWith(probe, new byte[] { (byte) 0xFE, (byte) 0xFF })) {
			text = new String(probe, 2, (n - 2) & ~1, StandardCharsets.UTF_16BE);
		} else if (startsWith(probe, new byte[] { (byte) 0xFF, (byte) 0xFE })) {
			text = new String(probe, 2, (n - 2) & ~1, StandardCharsets.UTF_16LE);
		} else if (startsWith(probe, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF })) {
			text = new String(probe, 3, n - 3, StandardCharsets.UTF_8);
		} else if (n >= 2 && probe[0] == 0 && probe[1] != 0) {
			text = new String(probe, 0, n & ~1, StandardCharsets.UTF_16BE);
		} else if (n >= 2 && probe[0] != 0 && probe[1] == 0) {
			text = new String(probe, 0, n & ~1, StandardCharsets.UTF_16LE);
		} else {
			text = new String(probe, StandardCharsets.ISO_8859_1);
		}
		int i = 0;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return text.substring(i);
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (null == data || data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/** Whether a URL or file name (query and fragment ignored) ends with one of the extensions. */
	private static boolean hasEnding(String url, String... extensions) {
		if (null == url) {
			return false;
		}
		String u = url;
		int cut = u.indexOf('?');
		if (cut >= 0) {
			u = u.substring(0, cut);
		}
		cut = u.indexOf('#');
		if (cut >= 0) {
			u = u.substring(0, cut);
		}
		u = u.toLowerCase(Locale.ROOT);
		for (String ext : extensions) {
			if (u.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}
}
