package welroren.secsignerext;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the signer, looked up by their integer id in the resource
 * bundle <code>welroren.secsignerext.messages</code>.
 * An unknown id gives the text "Message &lt;id&gt;".
 */
public final class Messages {

	/** The name of the resource bundle with the texts. */
	private static final String BUNDLE_NAME = "welroren.secsignerext.messages";

	private Messages() {
	}

	/**
	 * Returns the text with the given id.
	 * @param id the message id
	 * @return the text, never null
	 */
	public static String get(int id) {
		try {
			// The key is the id in decimal, e.g. id 42 looks up "42". A missing bundle and a
			// missing key both end in the fallback below.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(String.valueOf(id));
		} catch (MissingResourceException ex) {
			Log.debug("No message text for id " + id + ": " + ex.getMessage());
			return "Message " + id;
		}
	}

	/**
	 * Returns the text with the given id, with the argument put in place of {0}.
	 * @param id the message id
	 * @param argument the argument, can be null
	 * @return the text, never null
	 */
	public static String format(int id, String argument) {
		// MessageFormat treats single quotes in the text as escapes, so a literal apostrophe must
		// be doubled. A null argument shows as "null".
		return MessageFormat.format(get(id), argument);
	}
}
