package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Access to the fields of an X.509 certificate that the front ends and the
 * Windows CSP interface need.
 */
public class CertificateInfo {

	/** PUBLICKEYSTRUC.bType of a PUBLICKEYBLOB. */
	private static final int PUBLICKEYBLOB = 0x06;

	/** PUBLICKEYSTRUC.bVersion (CUR_BLOB_VERSION). */
	private static final int CUR_BLOB_VERSION = 0x02;

	/** ALG_ID of an RSA key exchange key. */
	private static final int CALG_RSA_KEYX = 0x0000A400;

	/** ALG_ID of an RSA signature key. */
	private static final int CALG_RSA_SIGN = 0x00002400;

	/** RSAPUBKEY.magic "RSA1". */
	private static final int RSA1 = 0x31415352;

	private final X509Certificate certificate;

	/**
	 * A distinguished name of the certificate (subject or issuer).
	 */
	public static class Name {

		private final X500Principal principal;

		Name(X500Principal principal) {
			this.principal = principal;
		}

		/** Return the (first) common name, null if the name has none. */
		public String getCommonName() {
			X500Name name = X500Name.getInstance(principal.getEncoded());
			RDN[] rdns = name.getRDNs(BCStyle.CN);
			if (rdns.length == 0) {
				return null;
			}
			return IETFUtils.valueToString(rdns[0].getFirst().getValue());
		}

		/** Return the whole distinguished name as in RFC 2253, e.g. "CN=Jane Doe,O=Example,C=DE". */
		public String getName() {
			return principal.getName(X500Principal.RFC2253);
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	/** Parse a certificate.
	 * 
	 * @param der the DER encoded certificate.
	 * @throws CertificateException if the bytes are no X.509 certificate.
	 */
	public CertificateInfo(byte[] der) throws CertificateException {
		if (null == der) {
			throw new CertificateException("No certificate given.");
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		this.certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
	}

	/** Return the subject name. */
	public Name getSubject() {
		return new Name(certificate.getSubjectX500Principal());
	}

	/** Return the issuer name. */
	public Name getIssuer() {
		return new Name(certificate.getIssuerX500Principal());
	}

	/** Return the serial number. */
	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	private RSAPublicKey getRsaKey() {
		PublicKey key = certificate.getPublicKey();
		if (!(key instanceof RSAPublicKey)) {
			throw new IllegalStateException("The certificate holds no RSA key but a " + key.getAlgorithm() + " key.");
		}
		return (RSAPublicKey) key;
	}

	/** Return the RSA modulus as two's-complement big-endian bytes
	 * (BigInteger.toByteArray, so with a leading 0 when its top bit is set).
	 * 
	 * @throws IllegalStateException if the key is no RSA key.
	 */
	public byte[] getModulus() {
		return getRsaKey().getModulus().toByteArray();
	}

	/** Return the RSA public exponent as a 4 byte big-endian number (the
	 * DWORD RSAPUBKEY.pubexp of a Microsoft PUBLICKEYBLOB, byte-reversed).
	 * 
	 * @throws IllegalStateException if the key is no RSA key or the exponent
	 * does not fit into 32 bits.
	 */
	public byte[] getPublicExponent() {
		BigInteger e = getRsaKey().getPublicExponent();
		if (e.bitLength() > 32) {
			throw new IllegalStateException("The RSA public exponent does not fit into 32 bits.");
		}
		long v = e.longValue();
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** Return the head of a Microsoft CryptoAPI PUBLICKEYBLOB for the RSA key,
	 * byte-reversed, so that a caller can reverse prefix and exponent together
	 * as one big-endian number into little-endian order.
	 * 
	 * The 16 bytes returned are the reverse of the blob head
	 * <pre>
	 * PUBLICKEYSTRUC  bType 0x06 (PUBLICKEYBLOB), bVersion 0x02, reserved 0x0000,
	 *                 aiKeyAlg CALG_RSA_KEYX 0x0000A400 if the key usage allows
	 *                 keyEncipherment, else CALG_RSA_SIGN 0x00002400 (LE DWORD)
	 * RSAPUBKEY       magic "RSA1" (0x31415352, LE DWORD), bitlen (LE DWORD)
	 * </pre>
	 * Thus reverse(prefix + {@link #getPublicExponent()}) is the 20 bytes
	 * pubexp (LE DWORD) followed by that 16 byte head in blob order; the
	 * PUBLICKEYBLOB is those 16 bytes, then the 4 pubexp bytes, then the
	 * little-endian modulus of bitlen/8 bytes.
	 * 
	 * @throws IllegalStateException if the key is no RSA key.
	 */
	public byte[] getPublicKeyPrefix() {
		int bitLength = getRsaKey().getModulus().bitLength();
		boolean[] keyUsage = certificate.getKeyUsage();
		boolean keyExchange = null == keyUsage || (keyUsage.length > 2 && keyUsage[2]);
		int algId = keyExchange ? CALG_RSA_KEYX : CALG_RSA_SIGN;
		byte[] head = new byte[16];
		head[0] = (byte) PUBLICKEYBLOB;
		head[1] = (byte) CUR_BLOB_VERSION;
		// head[2], head[3]: reserved
		putLittleEndian(head, 4, algId);
		putLittleEndian(head, 8, RSA1);
		putLittleEndian(head, 12, bitLength);
		return ByteArrays.reverse(head);
	}

	private static void putLittleEndian(byte[] out, int offset, int value) {
		out[offset] = (byte) value;
		out[offset + 1] = (byte) (value >> 8);
		out[offset + 2] = (byte) (value >> 16);
		out[offset + 3] = (byte) (value >> 24);
	}
}
