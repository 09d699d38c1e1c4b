package welroren.secsignerext;

import java.io.ByteArrayOutputStream;

/**
 * Keeps a copy of the data passed to it, e.g. of decrypted plain data for a
 * later hash value.
 */
public class Accumulator {

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/** Adds the bytes. */
	public void update(byte[] b) {
		update(b, 0, b.length);
	}

	/** Adds len bytes of b from off. */
	public void update(byte[] b, int off, int len) {
		data.write(b, off, len);
	}
}
