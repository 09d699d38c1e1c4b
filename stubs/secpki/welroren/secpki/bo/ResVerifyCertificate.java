/*
 * Stand-in for the client API of SecPKI, a separate server product that cannot
 * be had here (see welroren.secpki.api.SecPKIApi): the answer to a certificate check.
 */
package welroren.secpki.bo;

/**
 * The answer of SecPKI to a ReqVerifyCertificate: status 0 accepts the
 * certificate, any other status vetoes it for the reason the message gives.
 */
public class ResVerifyCertificate {

	/** Accepted. */
	public static final int OK = 0;
	/** Unknown organisation or account, or wrong PIN. */
	public static final int AUTHENTICATION_FAILED = 1;
	/** The account may not sign. */
	public static final int NO_PERMISSION_TO_SIGN = 2;
	/** The certificate is expired, not yet valid or not issued by the trusted CA. */
	public static final int CERTIFICATE_INVALID = 3;
	/** The certificate lacks the key usage nonRepudiation that was required. */
	public static final int NO_NON_REPUDIATION = 4;

	private final Integer status;
	private final String message;
	private final CertificateCheckResult certCheckResult;

	public ResVerifyCertificate(int status, String message, CertificateCheckResult certCheckResult) {
		this.status = Integer.valueOf(status);
		this.message = message;
		this.certCheckResult = certCheckResult;
	}

	/** @return 0 if the certificate is accepted, else the reason of the veto (see the constants) */
	public Integer getErrorMessageStatus() {
		return status;
	}

	/** @return what was found, in words */
	public String getErrorMessage() {
		return message;
	}

	/** @return the result of checking the certificate itself */
	public CertificateCheckResult getCertCheckResult() {
		return certCheckResult;
	}
}
