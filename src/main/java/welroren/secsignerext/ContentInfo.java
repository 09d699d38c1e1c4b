package welroren.secsignerext;

import java.text.ParseException;

/**
 * A CMS ContentInfo (RFC 5652): the type of the content and the content,
 * read from the decoded SEQUENCE.
 */
public class ContentInfo {

	/** The content type id-envelopedData. */
	private static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3";

	private final AlgorithmId contentType;

	/** The content, taken out of its [0] EXPLICIT tag; null if there is none. */
	private final ASNElement content;

	/**
	 * Reads a ContentInfo.
	 * @param sequence the decoded ContentInfo SEQUENCE
	 * @throws ParseException if it does not start with the content type
	 */
	public ContentInfo(Sequence sequence) throws ParseException {
		if (sequence.size() < 1 || !(sequence.get(0) instanceof AlgorithmId)) {
			throw new ParseException("No ContentInfo: the content type is missing", 0);
		}
		contentType = (AlgorithmId) sequence.get(0);
		ASNElement explicit = sequence.size() > 1 ? sequence.get(1) : null;
		content = explicit instanceof Sequence && 0xa0 == explicit.tag && ((Sequence) explicit).size() > 0
			? ((Sequence) explicit).get(0) : null;
	}

	/**
	 * Returns the content: an EnvelopedData for enveloped data, else the element as read.
	 * @return the content, null if there is none
	 * @throws ParseException if enveloped data is no valid EnvelopedData
	 */
	public Object getContent() throws ParseException {
		if (contentType.isEqualTo(ENVELOPED_DATA)) {
			return new EnvelopedData(content);
		}
		return content;
	}
}
