package welroren.secsignersigg;

/**
 * The certificates read from the signature card when it is opened.
 */
public class SecSignerInitResult {

	private final byte[] sigCert;
	private final byte[] authCert;
	private final byte[] decryptCert;

	public SecSignerInitResult(byte[] sigCert, byte[] authCert, byte[] decryptCert) {
		this.sigCert = sigCert;
		this.authCert = authCert;
		this.decryptCert = decryptCert;
	}

	/** @return the DER encoded signature certificate */
	public byte[] getSigCert() {
		return sigCert;
	}

	/** @return the DER encoded authentication certificate */
	public byte[] getAuthCert() {
		return authCert;
	}

	/** @return the DER encoded decryption certificate */
	public byte[] getDecryptCert() {
		return decryptCert;
	}
}
