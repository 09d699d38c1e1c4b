/*
 * Stand-in for the client API of SecPKI, a separate server product that cannot
 * be had here (see welroren.secpki.api.SecPKIApi): the request of a certificate check.
 */
package welroren.secpki.bo;

/**
 * Asks SecPKI to check a certificate for an application account.
 */
public class ReqVerifyCertificate {

	private byte[] certificate;
	private boolean checkPermissionToSign;
	private boolean requireNonRepudiationFlag;
	private String appAccount;
	private String appAccountPin;
	private String orgShortName;

	/** @param certificate the DER encoded certificate to check */
	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	/** @param check whether the account must be allowed to sign */
	public void setCheckPermissionToSign(boolean check) {
		this.checkPermissionToSign = check;
	}

	public boolean isCheckPermissionToSign() {
		return checkPermissionToSign;
	}

	/** @param require whether the certificate must have the key usage nonRepudiation */
	public void setRequireNonRepudiationFlag(boolean require) {
		this.requireNonRepudiationFlag = require;
	}

	public boolean isRequireNonRepudiationFlag() {
		return requireNonRepudiationFlag;
	}

	/**
	 * Sets the application account the check is made for.
	 * @param account the account
	 * @param pin its PIN
	 * @param orgShortName the short name of the organisation the account belongs to
	 */
	public void setApplicationPINAuthentication(String account, String pin, String orgShortName) {
		this.appAccount = account;
		this.appAccountPin = pin;
		this.orgShortName = orgShortName;
	}

	public String getAppAccount() {
		return appAccount;
	}

	public String getAppAccountPin() {
		return appAccountPin;
	}

	public String getOrgShortName() {
		return orgShortName;
	}
}
