package welroren.secsignerext;

import java.util.Date;

/**
 * A message digest with the object identifiers and the date records that
 * belong to it.
 */
public abstract class AbstractHashFunction {

	/** Returns a new instance of the implementing class. */
	public abstract AbstractHashFunction copy();

	/** Adds the bytes to the digest calculation. */
	public abstract void update(byte[] data);

	/** Completes the calculation and returns the digest. */
	public abstract byte[] digestBytes();

	/** Starts a new message. */
	public abstract void reset();

	/** Returns the identifier of the hash algorithm. */
	public abstract AlgorithmId getHashOid();

	/** Returns the identifier of the RSA signature with this hash. */
	public abstract AlgorithmId getSignatureOid();

	/** Returns the identifier of the EC/DSA signature with this hash. */
	public abstract AlgorithmId getKeyOid();

	/** Returns the name, e.g. SHA-512. */
	public abstract String getName();

	/** Returns the length of the digest in bytes. */
	public abstract int getDigestLength();

	/** Returns the date up to which the hash is regarded as suitable. */
	public abstract Date getTimestamp();
}
