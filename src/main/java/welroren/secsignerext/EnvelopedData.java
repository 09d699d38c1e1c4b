package welroren.secsignerext;

import java.text.ParseException;

/**
 * A CMS EnvelopedData (RFC 5652): content encrypted for its recipients, which
 * only their decryption keys open (SecSigner decrypts it with the card).
 */
public class EnvelopedData {

	/**
	 * Checks the structure of an EnvelopedData: version, recipient infos and
	 * the encrypted content info, optionally preceded by the originator info.
	 * @param element the decoded EnvelopedData SEQUENCE
	 * @throws ParseException if it is no EnvelopedData
	 */
	EnvelopedData(ASNElement element) throws ParseException {
		if (!(element instanceof Sequence) || 0x30 != element.tag) {
			throw new ParseException("EnvelopedData is no SEQUENCE", 0);
		}
		Sequence seq = (Sequence) element;
		int i = seq.size() > 1 && 0xa0 == seq.get(1).tag ? 2 : 1;
		if (seq.size() < i + 2 || !(seq.get(0) instanceof ASNInteger) || 0x31 != seq.get(i).tag
				|| 0x30 != seq.get(i + 1).tag) {
			throw new ParseException("No EnvelopedData: version, recipient infos or encrypted content missing", 0);
		}
	}
}
