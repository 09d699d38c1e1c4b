/*
 * A checked exception; getCauseMessage returns the text of the attached ErrorInfo, or an empty
 * string if none is set.
 */
package welroren.secsignerext;

/**
 * Signer exceptions
 */
public class SignerException extends Exception {

	private static final long serialVersionUID = 100009;

	ErrorInfo cause;

	@Override
	public String getMessage () {
		return super.getMessage ();
	}

	public String getCauseMessage () {
		return null == cause ? "" : cause.getText ();
	}
}
