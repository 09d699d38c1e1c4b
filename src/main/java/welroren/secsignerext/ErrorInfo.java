package welroren.secsignerext;

/**
 * The description of an error that caused a signer exception.
 */
public class ErrorInfo {

	private final String text;

	public ErrorInfo(String text) {
		this.text = text;
	}

	/** Returns the description. */
	public String getText() {
		return text;
	}
}
