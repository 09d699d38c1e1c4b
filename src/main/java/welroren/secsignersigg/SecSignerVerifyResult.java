package welroren.secsignersigg;

/**
 * Result of a verification: 1 signature valid, 2 invalid, 4 / 5 certificate valid / invalid,
 * 6 unsigned data decrypted, 9 certificate check unavailable, 13 / 14 time-stamp valid / invalid,
 * -1 and -2 errors.
 */
public class SecSignerVerifyResult {

	private final int status;
	private final String message;

	public SecSignerVerifyResult(int status, String message) {
		this.status = status;
		this.message = message;
	}

	/** @return the status of the verification */
	public int getStatus() {
		return status;
	}

	/** @return the text shown to the user */
	public String getMessage() {
		return message;
	}
}
