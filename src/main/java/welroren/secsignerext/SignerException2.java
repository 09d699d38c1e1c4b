package welroren.secsignerext;

/**
 * Exception of the signer with a detail message.
 */
public class SignerException2 extends Exception {
	public SignerException2(String message) {
		super(message);
	}

}
