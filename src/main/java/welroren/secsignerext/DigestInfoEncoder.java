package welroren.secsignerext;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Wraps a hash value into a DER DigestInfo (PKCS #1, RFC 8017 9.2) for a raw
 * RSA signature.
 */
public class DigestInfoEncoder {

	/** Encode a SHA-1 hash as DigestInfo.
	 * 
	 * @param hash the 20 byte SHA-1 hash.
	 * @return the DER DigestInfo.
	 * @throws IOException if the encoding fails.
	 */
	public static byte[] encodeSha1Hash(byte[] hash) throws IOException {
		return encode(OIWObjectIdentifiers.idSHA1, hash);
	}

	/** Encode a SHA-2 hash as DigestInfo; its length tells the algorithm:
	 * 28 bytes SHA-224, 32 SHA-256, 48 SHA-384, 64 SHA-512.
	 * 
	 * @param hash the hash.
	 * @return the DER DigestInfo.
	 * @throws IOException if the encoding fails.
	 * @throws IllegalArgumentException if the hash has another length.
	 */
	public static byte[] encodeOtherHash(byte[] hash) throws IOException {
		int length = null == hash ? 0 : hash.length;
		ASN1ObjectIdentifier oid;
		switch (length) {
		case 28:
			oid = NISTObjectIdentifiers.id_sha224;
			break;
		case 32:
			oid = NISTObjectIdentifiers.id_sha256;
			break;
		case 48:
			oid = NISTObjectIdentifiers.id_sha384;
			break;
		case 64:
			oid = NISTObjectIdentifiers.id_sha512;
			break;
		default:
			throw new IllegalArgumentException("No SHA-2 hash has " + length + " bytes.");
		}
		return encode(oid, hash);
	}

	private static byte[] encode(ASN1ObjectIdentifier oid, byte[] hash) throws IOException {
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
		return new DigestInfo(algorithm, hash).getEncoded(ASN1Encoding.DER);
	}
}
