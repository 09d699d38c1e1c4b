package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An ASN.1 OBJECT IDENTIFIER, e.g. of an algorithm or a named curve, and the
 * identifiers the program knows.
 */
public class AlgorithmId extends ASNElement {

	public static final String ID_MD5 = "1.2.840.113549.2.5";
	public static final String MD5_WITH_RSA = "1.2.840.113549.1.1.4";
	public static final String RIPEMD160 = "1.3.36.3.2.1";
	public static final String RIPEMD160_SIGNATURE = "1.3.36.3.3.1.2";
	/** id-sha512, sha512WithRSAEncryption and ecdsa-with-SHA512. */
	public static final String ID_SHA512 = "2.16.840.1.101.3.4.2.3";
	public static final String SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
	public static final String ECDSA_WITH_SHA512 = "1.2.840.10045.4.3.4";
	/** id-sha3-384, RSA PKCS#1 v1.5 and ECDSA with SHA3-384. */
	public static final String ID_SHA3_384 = "2.16.840.1.101.3.4.2.9";
	public static final String SHA3_384_WITH_RSA = "2.16.840.1.101.3.4.3.15";
	public static final String ECDSA_WITH_SHA3_384 = "2.16.840.1.101.3.4.3.11";
	/** id-sha3-512, RSA PKCS#1 v1.5 and ECDSA with SHA3-512. */
	public static final String ID_SHA3_512 = "2.16.840.1.101.3.4.2.10";
	public static final String SHA3_512_WITH_RSA = "2.16.840.1.101.3.4.3.16";
	public static final String ECDSA_WITH_SHA3_512 = "2.16.840.1.101.3.4.3.12";
	/** The field type prime-field of X9.62. */
	public static final String PRIME_FIELD = "1.2.840.10045.1.1";
	/** The NIST prime curves P-224, P-256, P-384 and P-521. */
	public static final String SECP224R1 = "1.3.132.0.33";
	public static final String SECP256R1 = "1.2.840.10045.3.1.7";
	public static final String SECP384R1 = "1.3.132.0.34";
	public static final String SECP521R1 = "1.3.132.0.35";
	/** The curves brainpoolP256r1, brainpoolP384r1 and brainpoolP512r1 of RFC 5639. */
	public static final String BRAINPOOL_P256R1 = "1.3.36.3.3.2.8.1.1.7";
	public static final String BRAINPOOL_P384R1 = "1.3.36.3.3.2.8.1.1.11";
	public static final String BRAINPOOL_P512R1 = "1.3.36.3.3.2.8.1.1.13";

	/** The dotted form, e.g. 1.2.840.113549.2.5. */
	private String id;

	/**
	 * Creates an identifier from its dotted form.
	 * @param id the dotted form
	 */
	public AlgorithmId(String id) {
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(id);
		this.id = oid.getId();
		try {
			byte[] der = oid.getEncoded();
			// The DER header is the tag byte plus the length. A length below 0x80 takes one byte;
			// otherwise 0x8n is followed by n length bytes. For example, 9 content bytes give a
			// header of 2, and 200 give 81 C8, a header of 3. Only the contents are kept, because
			// encode writes the header again.
			int header = (der[1] & 0x80) == 0 ? 2 : 2 + (der[1] & 0x7f);
			setContents(Arrays.copyOfRange(der, header, der.length));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot encode the OID " + id + ": " + e.getMessage());
		}
	}

	/**
	 * Creates an identifier from its content octets.
	 * @param contents the content octets
	 * @throws ParseException if they are no valid identifier
	 */
	AlgorithmId(byte[] contents) throws ParseException {
		try {
			// Any runtime error from decoding the contents becomes a ParseException at offset 0.
			this.id = ASN1ObjectIdentifier.fromContents(contents).getId();
		} catch (RuntimeException e) {
			throw new ParseException("Invalid OBJECT IDENTIFIER: " + e.getMessage(), 0);
		}
		// The contents are stored only after they have parsed as an identifier.
		setContents(contents);
	}

	/** Returns whether this is the identifier of the dotted form. */
	public boolean isEqualTo(String id) {
		// This compares exact strings, so the argument must be in the same dotted form that getId
		// returns.
		return this.id.equals(id);
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		// Tag 6 is the universal tag of OBJECT IDENTIFIER.
		ASNWriter.writeHeader(out, 6, false, false, getLength());
		out.write(contents);
	}

	@Override
	public String format(String sp, boolean spi) {
		// With spi set, the dotted form is prefixed by sp.
		return spi ? sp + id : id;
	}

	@Override
	public String toString() {
		return id;
	}
}
