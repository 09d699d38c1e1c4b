package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Reads what the signers of a CMS SignedData recorded (signing time, document
 * file name) and the document the SignedData encapsulates, with BouncyCastle.
 */
public class SignatureTimeParser {

	/** id-aa-contentHint (RFC 2634), whose contentDescription holds the document file name. */
	private static final ASN1ObjectIdentifier CONTENT_HINT = PKCSObjectIdentifiers.id_aa_contentHint;

	private final List<SignerInformation> signers;

	private final byte[] content;

	/** Parse a CMS SignedData.
	 * 
	 * @param cmsSignedData the DER (or BER) encoded ContentInfo with a SignedData.
	 * @throws CMSException if the data is no CMS SignedData.
	 * @throws IOException if the encapsulated content can't be read.
	 */
	public SignatureTimeParser(byte[] cmsSignedData) throws CMSException, IOException {
		// Null input is reported as a CMSException rather than a NullPointerException, so callers
		// catch one type.
		if (null == cmsSignedData) {
			throw new CMSException("No signature given.");
		}
		CMSSignedData signedData;
		try {
			// BouncyCastle can throw runtime exceptions on malformed encodings. They are wrapped
			// so a bad input always surfaces as CMSException.
			signedData = new CMSSignedData(cmsSignedData);
		} catch (RuntimeException ex) {
			throw new CMSException("No CMS SignedData: " + ex.getMessage(), ex);
		}
		// The signers are copied into a list so they can be reached by index. Indexes follow the
		// order of the SignerInfos.
		this.signers = new ArrayList<SignerInformation>(signedData.getSignerInfos().getSigners());
		CMSTypedData signedContent = signedData.getSignedContent();
		// A detached signature has no encapsulated content; content stays null and hasDocument()
		// is false.
		if (null == signedContent) {
			this.content = null;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// The whole document is copied into memory here.
				signedContent.write(out);
			} catch (CMSException ex) {
				throw new IOException("Cannot read the signed content: " + ex.getMessage(), ex);
			}
			this.content = out.toByteArray();
		}
	}

	/** Return the number of signers (SignerInfos). */
	public int getSignerCount() {
		return signers.size();
	}

	private Attribute getSignedAttribute(int index, ASN1ObjectIdentifier type) {
		AttributeTable table = signers.get(index).getSignedAttributes();
		// A signer without signed attributes has no table, which counts as recording nothing.
		return null == table ? null : table.get(type);
	}

	/** Return the signing time that signer number index recorded in its signed attributes.
	 * 
	 * @param index the signer, 0 to getSignerCount()-1.
	 * @return the signing time, null if the signer recorded none.
	 * @throws IndexOutOfBoundsException if there is no such signer.
	 */
	public Date getSigningTime(int index) {
		Attribute attribute = getSignedAttribute(index, CMSAttributes.signingTime);
		// An attribute with an empty value set is treated as absent.
		if (null == attribute || attribute.getAttrValues().size() == 0) {
			return null;
		}
		// Only the first value is read. Time accepts both UTCTime and GeneralizedTime.
		return Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
	}

	/** Return the document file name that signer number index recorded: the
	 * contentDescription of its content-hints attribute (RFC 2634).
	 * 
	 * @param index the signer, 0 to getSignerCount()-1.
	 * @return the file name, null if the signer recorded none.
	 * @throws IndexOutOfBoundsException if there is no such signer.
	 */
	public String getFileName(int index) {
		Attribute attribute = getSignedAttribute(index, CONTENT_HINT);
		if (null == attribute || attribute.getAttrValues().size() == 0) {
			return null;
		}
		ASN1Encodable value = attribute.getAttrValues().getObjectAt(0);
		// contentDescription is optional in ContentHints, so a hint without it gives null.
		ASN1UTF8String description = ContentHints.getInstance(value).getContentDescriptionUTF8();
		return null == description ? null : description.getString();
	}

	/** Tell whether the SignedData encapsulates the document. */
	public boolean hasDocument() {
		return null != content;
	}

	/** Return the encapsulated document, null if the signature is detached. */
	public byte[] getDocument() {
		// This is the internal array, not a copy; changes by the caller are seen by later calls.
		return content;
	}

	/** Tell whether the encapsulated content is a ZIP archive (starts with PK\003\004). */
	public boolean isSecuredZip() {
		// ZIP local file header signature. The length test keeps content under 4 bytes from
		// indexing past its end and makes it count as no ZIP.
		return null != content && content.length >= 4
			&& content[0] == 'P' && content[1] == 'K' && content[2] == 3 && content[3] == 4;
	}
}
