package welroren.secsignersigg;

/**
 * Exception of SecSigner, with a status code.
 * Status 602 means that the user has cancelled the operation.
 */
public class SecSignerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Status: cancelled by the user. */
	public static final int STATUS_CANCELLED = 602;

	private final int status;

	public SecSignerException(String message) {
		this(-1, message);
	}

	public SecSignerException(int status, String message) {
		super(message);
		this.status = status;
	}

	/**
	 * Returns the status code, -1 if none is set.
	 * @return the status code
	 */
	public int getStatus() {
		return status;
	}
}
