/*
 * Stand-in for the client API of SecPKI, a separate server product that cannot
 * be had here (see welroren.secpki.api.SecPKIApi): the result of checking the certificate itself.
 */
package welroren.secpki.bo;

/**
 * What the check of the certificate (validity, chain, key usage) found.
 */
public class CertificateCheckResult {

	private final boolean valid;
	private final String message;

	public CertificateCheckResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	/** @return whether the certificate passed the check */
	public boolean isValid() {
		return valid;
	}

	/** @return what the check found, e.g. why the certificate is not accepted */
	public String getCertStatusCheckMsg() {
		return message;
	}
}
