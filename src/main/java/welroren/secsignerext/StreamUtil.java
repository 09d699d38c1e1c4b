package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copying between streams and reading protocol lines.
 */
public class StreamUtil {

	private static final int BUFFER_SIZE = 8192;

	/** Copy a stream to its end.
	 * 
	 * @param in the source, may be null (nothing is copied).
	 * @param out the sink.
	 * @return the number of bytes copied.
	 * @throws IOException if reading or writing fails.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		if (null == in) {
			return 0;
		}
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		// Only -1 ends the loop; a read of 0 bytes just goes round again. out must not be null.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/** Copy exactly length bytes, e.g. an HTTP body of a known Content-Length.
	 * 
	 * @param in the source.
	 * @param out the sink.
	 * @param length the number of bytes to copy.
	 * @return the number of bytes copied (length).
	 * @throws EOFException if the stream ends before length bytes were read.
	 * @throws IOException if reading or writing fails.
	 */
	public static long copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long remaining = length;
		// A length of 0 or less copies nothing and returns length unchanged.
		while (remaining > 0) {
			// Taking the minimum with the buffer size keeps the int cast in range for lengths
			// beyond int. E.g. length 20000 is read as 8192, 8192 and 3616 bytes.
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (n < 0) {
				throw new EOFException("Stream ended after " + (length - remaining) + " of " + length + " bytes.");
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return length;
	}

	/** Copy exactly length bytes.
	 * 
	 * @see #copy(InputStream, OutputStream, long)
	 */
	public static long copy(InputStream in, OutputStream out, int length) throws IOException {
		return copy(in, out, (long) length);
	}

	/** Copy a stream up to a delimiter, e.g. a MIME boundary. The delimiter is
	 * consumed but not written; the stream stands right after it.
	 * 
	 * @param in the source.
	 * @param out the sink, null to skip the bytes.
	 * @param delimiter the byte sequence that ends the copy (not empty).
	 * @return the number of bytes copied (without the delimiter).
	 * @throws EOFException if the stream ends before the delimiter.
	 * @throws IOException if reading or writing fails.
	 */
	public static long copyUntil(BufferedInputStream in, OutputStream out, byte[] delimiter) throws IOException {
		// Knuth-Morris-Pratt failure function of the delimiter
		int[] fail = new int[delimiter.length];
		// fail[i] is the length of the longest proper prefix of delimiter[0..i] that is also its
		// suffix. E.g. "abab" gives 0, 0, 1, 2. An empty delimiter fails with
		// ArrayIndexOutOfBoundsException at the first byte read.
		for (int i = 1, k = 0; i < delimiter.length; i++) {
			while (k > 0 && delimiter[i] != delimiter[k]) {
				k = fail[k - 1];
			}
			if (delimiter[i] == delimiter[k]) {
				k++;
			}
			fail[i] = k;
		}
		byte[] pending = new byte[BUFFER_SIZE];
		int pendingLength = 0;
		long total = 0;
		int matched = 0;
		int b;
		// Bytes are read one at a time; the BufferedInputStream parameter keeps that from being a
		// system call per byte.
		while ((b = in.read()) >= 0) {
			// The bytes of a broken partial match equal the delimiter's prefix, so they are
			// released from the delimiter itself. E.g. delimiter "aab" on input "aaab": the third
			// 'a' releases one 'a', falls back to matched 1, then "ab" completes; 1 byte is
			// copied.
			while (matched > 0 && (byte) b != delimiter[matched]) {
				// the first matched-fallback bytes of the partial match are data
				int fallback = fail[matched - 1];
				int release = matched - fallback;
				for (int i = 0; i < release; i++) {
					// pending is flushed only when full or at the end, so out gets the data in
					// chunks of at most 8192 bytes.
					if (pendingLength == pending.length) {
						write(out, pending, pendingLength);
						pendingLength = 0;
					}
					pending[pendingLength++] = delimiter[i];
				}
				total += release;
				matched = fallback;
			}
			if ((byte) b == delimiter[matched]) {
				matched++;
				if (matched == delimiter.length) {
					write(out, pending, pendingLength);
					return total;
				}
			} else {
				if (pendingLength == pending.length) {
					write(out, pending, pendingLength);
					pendingLength = 0;
				}
				pending[pendingLength++] = (byte) b;
				total++;
			}
		}
		// At the end of the stream every byte read reaches out, including the unfinished partial
		// match. total does not count that partial match.
		write(out, pending, pendingLength);
		write(out, delimiter, matched);
		throw new EOFException("Stream ended before the delimiter.");
	}

	private static void write(OutputStream out, byte[] data, int length) throws IOException {
		if (null != out && length > 0) {
			out.write(data, 0, length);
		}
	}

	/** Read a line of a protocol such as HTTP or MIME, ended by CRLF, and
	 * return it without the line end. The bytes are taken as ISO-8859-1.
	 * 
	 * @param in the source.
	 * @param allowLF true to accept a bare LF as line end, too.
	 * @param allowEOF true to accept the end of the stream as end of a line
	 * that has begun.
	 * @return the line, null if the stream ends before any byte of it.
	 * @throws EOFException if the stream ends within the line and allowEOF is false.
	 * @throws IOException if a bare LF ends the line and allowLF is false, or
	 * reading fails.
	 */
	public static String readLine(InputStream in, boolean allowLF, boolean allowEOF) throws IOException, EOFException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		boolean cr = false;
		while (true) {
			int b = in.read();
			if (b < 0) {
				// Nothing read means no line. A lone CR before the end of the stream counts as a
				// begun line.
				if (line.size() == 0 && !cr) {
					return null;
				}
				if (!allowEOF) {
					throw new EOFException("Stream ended within a line.");
				}
				// A CR just before the end of the stream was held back for a possible LF and
				// belongs to the line.
				if (cr) {
					line.write('\r');
				}
				break;
			}
			if (b == '\n') {
				if (cr || allowLF) {
					break;
				}
				throw new IOException("Line ended by LF without CR.");
			}
			// E.g. "a\rb\r\n" gives "a\rb".
			if (cr) {
				// a CR that is not followed by LF belongs to the line
				line.write('\r');
			}
			cr = b == '\r';
			if (!cr) {
				line.write(b);
			}
		}
		// ISO-8859-1 maps every byte to one char, so decoding cannot fail.
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
