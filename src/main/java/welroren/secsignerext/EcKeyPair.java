package welroren.secsignerext;

import java.math.BigInteger;

/**
 * A private key of an elliptic curve and its public point.
 */
public class EcKeyPair {

	private final BigInteger privateKey;

	private final EcPoint publicKey;

	public EcKeyPair(BigInteger privateKey, EcPoint publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}
}
