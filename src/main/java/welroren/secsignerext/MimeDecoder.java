/*
 * Decodes MIME quoted-printable bodies and header values that hold encoded words of the form
 * =?charset?Q-or-B?text?=. decodeHeader finds each encoded word and keeps the plain text between
 * words, except whitespace that lies only between two encoded words. decodeEncodedWord decodes the
 * text with decodeQuotedPrintable, where underscores mean spaces, for Q, or with Base64 for B. It
 * then builds a string in the named charset and falls back to UTF-8 if that fails.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class MimeDecoder {

	public static final byte[] CRLF = { 13, 10 };

	/**
	 * Logs an IOException and returns null rather than throwing it.
	 */
	public static byte[] decodeQuotedPrintable (byte[] input, boolean decodeUndescore) {
		try {
			return decodeQuotedPrintable (new ByteArrayInputStream (input), decodeUndescore);
		} catch (IOException ex) {
			Log.exception (ex);
		}
		return null;
	}

	public static byte[] decodeQuotedPrintable (InputStream is, boolean decodeUndescore) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		String line;
		boolean wasEOF = false;
		for (;;) {
			try {
				line = HttpMessage.readLine (is, false, true);
			} catch (EOFException ex) {
				wasEOF = true;
				// The message of the EOFException is taken as the text of the final line, and
				// wasEOF stops a CRLF from being added after it.
				line = ex.getMessage ();
			}
			if (null == line) {
				break;
			}
			boolean wasSoftBreak = false;
			int i = 0;
            for (i = 0; i < line.length (); i++) {
            	char c = line.charAt (i);
            	if ('=' == c) {
            		// An escape needs two characters after the '='. For example "=3D" writes the
            		// byte 0x3D, and i skips the two hex digits.
            		if (i < line.length () - 2) {
            			try {
            				int j = Integer.parseInt (line.substring (i + 1, i + 3), 16);
							baos.write (j);
            	        } catch (NumberFormatException ex) {
                    		Log.info ("invalid quoted: " + ex);
    						// An invalid escape such as "=ZZ" is copied as its three characters.
    						baos.write (line.substring (i, i + 3).getBytes ("UTF-8"));
            	        }
            			i += 2;
            			continue;
            		}
            		// if the = is in the very end of input, is a softbreak, no CRLF inbetween
            		wasSoftBreak = true;
            		continue;
            	}
        		if (decodeUndescore && ('_' == c)) {
        			baos.write (' ');
        			continue;
        		}
        		// Only the low eight bits of the char are written.
        		baos.write (c);
            }
            if (!wasSoftBreak && !wasEOF) {
            	baos.write (CRLF);
            }
		}
		return baos.toByteArray ();
	}
	
	public static String decodeHeader (String s) {
		if (null == s) {
			return null; // pre-condition
		}
		StringBuffer result = new StringBuffer ();
		int epos = 0;
		// Each search starts where the previous encoded word ended; epos points just past its
		// closing "?=".
		for (int ispos = 0; ; ispos = epos) {
			int encStart = s.indexOf ("=?", ispos);
			if (encStart < 0) {
				break;
			}
			// The two '?' after "=?" end the charset part and the encoding part.
			int iscPos = s.indexOf ("?", encStart + 2);
			if (iscPos < 0) {
				break;
			}
			iscPos = s.indexOf ("?", iscPos + 1);
			if (iscPos < 0) {
				break;
			}
			int encEnd = s.indexOf ("?=", iscPos + 1);
			if (encEnd < 0) {
				break;
			}
			// The word keeps its leading "=?" but not the closing "?=".
			String word = s.substring (encStart, encEnd);
			String enc = s.substring (ispos, encStart);
			boolean isNewWord = false;
			// Text is dropped only when it follows an earlier encoded word and is empty or all
			// whitespace. For example, "=?utf-8?Q?a?= =?utf-8?Q?b?=" decodes to "ab".
			if (ispos > 0) {
				isNewWord = true;
				for (int i = 0; i < enc.length (); i++) {
					char c = enc.charAt (i);
					switch (c) {
						case ' ': // <FALL-THROUGH>
						case '\t': // <FALL-THROUGH>
						case '\r': // <FALL-THROUGH>
						case '\n': continue;
						default: isNewWord = false; break;
					}
					break; // leaves the loop at the first non-whitespace character
				}
			}
			if (!isNewWord) { // whitespace between adjacent encoded words is dropped
				result.append (enc);
			}
			result.append (decodeEncodedWord (word));
			epos = encEnd + 2;
		}
		// Adds whatever follows the last encoded word, or the whole input if no complete encoded
		// word was found.
		result.append (s.substring (epos));
		return result.toString ();
	}

	private static String decodeEncodedWord (String word) {
		// =?utf-8?Q?
		int quotedStart = word.indexOf ('?', 2);
		if (quotedStart < 0) {
			return word;
		}
		int quotedEnd = word.indexOf ('?', quotedStart + 1);
		if (quotedEnd < 0) {
			return word;
		}
		String cs = word.substring (2, quotedStart);
		String enc = word.substring (quotedStart + 1, quotedEnd);
		String s = word.substring (quotedEnd + 1);
		byte[] decoded = null;
		if (enc.equalsIgnoreCase ("Q")) {
			try {
				decoded = MimeDecoder.decodeQuotedPrintable (s.getBytes ("UTF-8"), true);
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException ("JVM does not know UTF-8: " + ex.getMessage ());
			}
		} else if (enc.equalsIgnoreCase ("B")) {
			decoded = Base64.decode (s);
		} else {
			Log.info ("unknown2047 enc: " + enc);
			return word;
		}
		String result = null;
		try {
			// An unknown charset name throws here, and the bytes are then decoded as UTF-8
			// instead.
			result = new String (decoded, cs);
		} catch (Exception ex) {
			Log.exception (ex);
			try {
				result = new String (decoded, "UTF-8");
			} catch (UnsupportedEncodingException ex2) {
				throw new IllegalStateException ("JVM does not know UTF-8: " + ex2.getMessage ());
			}
		}
		return result;
	}
}
