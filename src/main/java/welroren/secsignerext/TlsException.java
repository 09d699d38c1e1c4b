package welroren.secsignerext;

/**
 * A TLS connection cannot be set up or was ended by an alert.
 */
public class TlsException extends Exception {

	public TlsException(String message) {
		super(message);
	}
}
