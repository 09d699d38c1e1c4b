/*
 * Each test builds signatures, time-stamps, OCSP responses or evidence records with TestPki, puts
 * them into a SignatureRecord and checks the integer result of SignatureVerifier.verifyRecord.
 * Only the CA in stubs/card/ca.cer is trusted. In these tests 1 marks the accepted case, while 2,
 * 5 and 14 are the results expected for the cases that must fail.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.PropertyFile;

/**
 * The rules of verification: each check that must fail does.
 */
class SignatureVerifierTest {

	private static final byte[] DOC = "the document".getBytes();
	private static final long DAY = 86400000L;

	/**
	 * Arguments given as null are set on the record as null.
	 */
	private static int verify(byte[] document, byte[] signature, byte[] timestamp, byte[] ocsp, byte[][] evidenceRecords)
		throws Exception {
		Properties p = new Properties();
		// Only this CA is trusted, so every certificate used must chain to it.
		p.setProperty("TrustedCACertificates", "stubs/card/ca.cer");
		SignatureRecord rec = new SignatureRecord();
		rec.setDocument(document);
		rec.setSignature(signature);
		rec.setTimestamp(timestamp);
		rec.setOCSPResponseFirstSigner(ocsp);
		rec.setEvidenceRecords(evidenceRecords);
		return new SignatureVerifier(new PropertyFile(p), null, null).verifyRecord(rec, false, false);
	}

	@Test
	void expiredCertificateIsInvalid() throws Exception {
		Date now = new Date();
		// Issued by the test CA and valid from 9 days ago until yesterday, so the signing
		// certificate has expired now.
		Object[] expired = TestPki.keyAndCert(TestPki.CA_KEY, TestPki.CA, new Date(now.getTime() - 9 * DAY), new Date(now.getTime() - DAY));
		assertEquals(5, verify(DOC, TestPki.sign(DOC, (PrivateKey) expired[0], (X509Certificate) expired[1]), null, null, null));
	}

	@Test
	void timestampMustBeOverTheSignatureValue() throws Exception {
		byte[] sig = TestPki.signWithCard(DOC);
		// The signature value is the raw bytes of the first SignerInfo; the time-stamp must cover
		// these bytes, and a stamp over the document gives 14.
		byte[] value = new CMSSignedData(sig).getSignerInfos().getSigners().iterator().next().getSignature();
		assertEquals(1, verify(DOC, sig, TestPki.timestamp(value), null, null));
		assertEquals(14, verify(DOC, sig, TestPki.timestamp(DOC), null, null));
	}

	@Test
	void ocspResponseMustAnswerForTheFirstSigner() throws Exception {
		byte[] sig = TestPki.signWithCard(DOC);
		assertEquals(1, verify(DOC, sig, null, TestPki.ocsp(TestPki.cardCert("sig")), null));
		// A good status for the card's "auth" certificate does not vouch for the "sig" certificate
		// that signed.
		assertEquals(2, verify(DOC, sig, null, TestPki.ocsp(TestPki.cardCert("auth")), null));
	}

	@Test
	void ocspResponseMustBeSignedByTheCaOrItsOcspResponder() throws Exception {
		byte[] sig = TestPki.signWithCard(DOC);
		Date from = new Date(System.currentTimeMillis() - DAY), to = new Date(System.currentTimeMillis() + DAY);
		// Issued by the CA with extendedKeyUsage OCSPSigning, unlike the certificate in other,
		// which the verifier refuses with 2.
		Object[] responder = TestPki.keyAndCert(TestPki.CA_KEY, TestPki.CA, from, to, new Extension(Extension.extendedKeyUsage,
			false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()));
		Object[] other = TestPki.keyAndCert(TestPki.CA_KEY, TestPki.CA, from, to);
		X509Certificate cert = TestPki.cardCert("sig");
		assertEquals(1, verify(DOC, sig, null, TestPki.ocsp(cert, (PrivateKey) responder[0], (X509Certificate) responder[1]), null));
		assertEquals(2, verify(DOC, sig, null, TestPki.ocsp(cert, (PrivateKey) other[0], (X509Certificate) other[1]), null));
	}

	@Test
	void evidenceRecordMustCoverTheDocument() throws Exception {
		// No signature is given, so only the evidence record is checked, and its hash must match
		// the document.
		assertEquals(1, verify(DOC, null, null, null, new byte[][] { TestPki.evidenceRecord(DOC) }));
		assertEquals(2, verify(DOC, null, null, null, new byte[][] { TestPki.evidenceRecord("other".getBytes()) }));
	}
}
