package welroren.secsignerext;

/**
 * Exception of the signer with a detail message.
 */
public class CipherParameterException extends Exception {
	/**
	 * Only a message is kept, so details of the cause must go into the message.
	 */
	public CipherParameterException(String message) {
		super(message);
	}

}
