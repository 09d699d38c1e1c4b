package welroren.secsignerext;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * The SHA-2 digests over 64-bit words. A subclass sets the initial hash value
 * into state; BouncyCastle's SHA-512 engine does the rounds.
 */
public abstract class Sha2LongDigest extends AbstractHashFunction {

	/** The initial hash value, set by the subclass in resetState(). */
	protected long[] state = new long[8];

	private final int digestLength;

	private final Engine engine = new Engine();

	/**
	 * @param digestLength the length of the digest in bytes
	 */
	protected Sha2LongDigest(int digestLength) {
		this.digestLength = digestLength;
		reset();
	}

	/** Clears the state; a subclass then sets its initial hash value. */
	protected void resetState() {
		Arrays.fill(state, 0L);
	}

	@Override
	public void reset() {
		resetState();
		engine.start(state);
	}

	@Override
	public void update(byte[] data) {
		engine.update(data, 0, data.length);
	}

	@Override
	public byte[] digestBytes() {
		byte[] out = new byte[64];
		engine.doFinal(out, 0);
		reset();
		return Arrays.copyOf(out, digestLength);
	}

	/** The SHA-512 engine started from another initial hash value. */
	private static final class Engine extends SHA512Digest {
		void start(long[] h) {
			reset();
			H1 = h[0];
			H2 = h[1];
			H3 = h[2];
			H4 = h[3];
			H5 = h[4];
			H6 = h[5];
			H7 = h[6];
			H8 = h[7];
		}
	}
}
