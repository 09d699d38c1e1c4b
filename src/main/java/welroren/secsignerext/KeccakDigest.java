package welroren.secsignerext;

import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * The SHA-3 digests of FIPS 202 over the Keccak sponge, done by BouncyCastle.
 */
public abstract class KeccakDigest extends AbstractHashFunction {

	private final SHA3Digest engine;

	/**
	 * @param capacity the capacity of the sponge in bits, twice the digest length
	 * @param bitLength the length of the digest in bits
	 */
	protected KeccakDigest(int capacity, int bitLength) {
		engine = new SHA3Digest(bitLength);
	}

	@Override
	public void update(byte[] data) {
		engine.update(data, 0, data.length);
	}

	@Override
	public byte[] digestBytes() {
		byte[] out = new byte[engine.getDigestSize()];
		engine.doFinal(out, 0);
		return out;
	}

	@Override
	public void reset() {
		engine.reset();
	}

	@Override
	public int getDigestLength() {
		return engine.getDigestSize();
	}
}
