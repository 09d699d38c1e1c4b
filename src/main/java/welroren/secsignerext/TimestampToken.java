package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.tsp.TSPException;

/**
 * An RFC 3161 time-stamp token (a ContentInfo holding a SignedData over a
 * TSTInfo), parsed with BouncyCastle.
 */
public class TimestampToken {

	/** Parse a time-stamp token.
	 * 
	 * @param in the DER encoded token.
	 * @throws IOException if the bytes are no ASN.1 structure.
	 * @throws TSPException if the structure is no time-stamp token.
	 */
	public TimestampToken(InputStream in) throws IOException, TSPException {
		ASN1Primitive object;
		try (ASN1InputStream asn1 = new ASN1InputStream(in)) {
			object = asn1.readObject();
		}
		if (null == object) {
			throw new IOException("No time-stamp token: no data.");
		}
		ContentInfo contentInfo;
		try {
			contentInfo = ContentInfo.getInstance(object);
		} catch (IllegalArgumentException ex) {
			throw new TSPException("No time-stamp token: " + ex.getMessage(), ex);
		}
		try {
			new org.bouncycastle.tsp.TimeStampToken(contentInfo);
		} catch (IllegalArgumentException ex) {
			throw new TSPException("No time-stamp token: " + ex.getMessage(), ex);
		}
	}
}
