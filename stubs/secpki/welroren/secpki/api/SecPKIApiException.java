/*
 * Stand-in for the client API of SecPKI, a separate server product that cannot
 * be had here (see SecPKIApi): the error of a call that could not be answered.
 */
package welroren.secpki.api;

/**
 * A SecPKI call could not be carried out, e.g. because its data could not be read.
 */
public class SecPKIApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecPKIApiException(String message) {
		super(message);
	}
}
