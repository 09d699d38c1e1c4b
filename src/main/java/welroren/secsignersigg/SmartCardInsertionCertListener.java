package welroren.secsignersigg;

import java.beans.PropertyVetoException;

/**
 * Listener that is told the certificates of the signature card when the card is opened.
 * A veto cancels the operation.
 */
public interface SmartCardInsertionCertListener {

	/**
	 * Called when the card has been opened.
	 * @param signatureCert the DER encoded signature certificate
	 * @param authCert the DER encoded authentication certificate
	 * @param decryptCert the DER encoded decryption certificate
	 * @throws PropertyVetoException to cancel the operation
	 */
	public void smartCardInsertedCert(byte[] signatureCert, byte[] authCert, byte[] decryptCert)
		throws PropertyVetoException;
}
