package welroren.secsignerext;

/**
 * This exception is a broad class of exceptions that occurr in the signer.
 * Several functions of the signer throw instances of this class.
 * In addition, they may carry a status code for further information.
 */
public class SignerStatusException extends Exception {
	private int status;

	/**
	 *  Constructs a <code>SignerStatusException</code> with a detail message.
	 *  Status code is -1, which is ignored by {@link #toString()}.
	 *  @param message			the detail message 
	 */
	public SignerStatusException(String message) {
		super(message);
		// -1 means no status; toString omits it, so passing -1 to the other constructor also hides
		// the status.
		this.status = -1;
	}

	/**
	 *  Constructs a <b>SignerStatusException</b> for a native error, with a detail message.
	 *
	 *  @param status			the native status code.
	 *  @param message			the detail message 
	 */
	public SignerStatusException(int status, String message) {
		super(message);
		this.status = status;
	}
	


	/**
	 * Renders this instance as a human readable string.
	 * If a {@link #status} is set, it is appended to the string.
	 * @return the string representation of this exception
	 */
	@Override
	public String toString() {
		String str = super.toString();
		if (status != -1) {
			// Example: status 5 renders as the superclass text followed by " Status 5".
			str += " Status " + status;
		}
		return str;
	}
}
