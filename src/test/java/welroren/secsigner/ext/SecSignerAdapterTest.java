/*
 * Tests the adapter's public calls against the PKCS#12 test card: multi-signing, raw signing,
 * reading certificates and card data, splitting the public key, encrypting and verifying. Each
 * test gets a new adapter and a Gui that answers dialogs with the test PIN, and both are closed
 * after it. Results are checked with Bouncy Castle and the JCA, and gui.pinDialogs confirms that a
 * single PIN entry serves a whole call.
 */
package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.x509.X509AttributeIdentifiers;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.ByteArrays;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SignatureRecord;
import welroren.secsignersigg.TestPki;

/**
 * SecSignerAdapter, the API for other programs, with the test card.
 */
class SecSignerAdapterTest {

	private SecSignerAdapter adapter;
	private Gui gui;

	@BeforeEach
	void open() throws Exception {
		Properties card = new Properties();
		// Points the adapter at the PKCS#12 file that acts as the card.
		card.setProperty("CardPseFile", new File("stubs/card/testcard.p12").getAbsolutePath());
		adapter = new SecSignerAdapter("SecSigner", card, "src/main/resources/secsigner.properties");
		// Started before any adapter call, so its polling thread is ready to answer the PIN
		// dialog.
		gui = new Gui(SecSignerMainTest.PIN);
	}

	@AfterEach
	void close() {
		// Stops the dialog answerer before the adapter is closed.
		gui.close();
		adapter.close();
	}

	private static X509Certificate certificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	void signMultiSignsEveryRecord() throws Exception {
		// Two records are signed in one call; the second uses SHA-512 with PSS padding, and the
		// PIN must be asked only once.
		SignatureRecord[] recs = new SignatureRecord[2];
		for (int i = 0; i < recs.length; i++) {
			recs[i] = new SignatureRecord();
			recs[i].setDocument(("document " + i).getBytes());
			recs[i].setDocumentType(SecSignerConstants.SIGNDATATYPE_PLAINTEXT);
		}
		recs[1].setHashAlgorithm("SHA-512");
		recs[1].setPssPadding(true);
		adapter.signMulti(recs, null, null);
		for (SignatureRecord rec : recs)
			assertEquals(1, SecSignerMainTest.verifiedSigners(rec.getDocument(), rec.getSignature()).size());
		SignerInformation pss = SecSignerMainTest.verifiedSigners(recs[1].getDocument(), recs[1].getSignature()).get(0);
		// The digest and encryption algorithm identifiers must follow the record's SHA-512 and PSS
		// settings.
		assertEquals("2.16.840.1.101.3.4.2.3", pss.getDigestAlgOID());
		assertEquals("1.2.840.113549.1.1.10", pss.getEncryptionAlgOID());
		assertEquals(1, gui.pinDialogs);
	}

	@Test
	void signMultiPutsTheAttributeCertificateIntoTheSignature() throws Exception {
		Date now = new Date();
		// An attribute certificate for the card's signature certificate, issued by the test CA,
		// valid for one day (86400000 ms), carrying the role "signer" and signed with the CA key.
		X509AttributeCertificateHolder attr = new X509v2AttributeCertificateBuilder(
			new AttributeCertificateHolder(new JcaX509CertificateHolder(TestPki.cardCert("sig"))),
			new AttributeCertificateIssuer(new X500Name(TestPki.CA.getSubjectX500Principal().getName())), BigInteger.ONE, now,
			new Date(now.getTime() + 86400000L)).addAttribute(X509AttributeIdentifiers.id_at_role, new RoleSyntax("signer"))
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestPki.CA_KEY));
		SignatureRecord[] recs = { new SignatureRecord() };
		recs[0].setDocument("document".getBytes());
		// The extra certificates are passed mixed together; the attribute certificate must end up
		// in the attribute store, exactly once, and the CA certificate in the certificate store.
		adapter.signMulti(recs, null, new byte[][] { TestPki.CA.getEncoded(), attr.getEncoded() });
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(recs[0].getDocument()), recs[0].getSignature());
		assertEquals(1, sd.getAttributeCertificates().getMatches(null).size());
		assertTrue(sd.getAttributeCertificates().getMatches(null).contains(attr));
		assertTrue(sd.getCertificates().getMatches(null).contains(new JcaX509CertificateHolder(TestPki.CA)));
	}

	@Test
	void signRawOfSha1AndSha256HashVerifiesAsPkcs1() throws Exception {
		// The order is signature, authentication, decryption, as the key-usage test below checks.
		byte[][] certs = adapter.initSmartCard();
		X509Certificate sigCert = certificate(certs[0]);
		for (String alg : new String[] { "SHA-1", "SHA-256" }) {
			byte[] hash = MessageDigest.getInstance(alg).digest("to be signed".getBytes());
			// signRaw returns bytes in the reverse of the order that Signature.verify expects, so
			// they are reversed first.
			byte[] signature = ByteArrays.reverse(adapter.signRaw(hash, certs[0]));
			// "SHA-1" becomes "SHA1withRSA" and "SHA-256" becomes "SHA256withRSA".
			Signature verifier = Signature.getInstance(alg.replace("-", "") + "withRSA");
			verifier.initVerify(sigCert.getPublicKey());
			verifier.update("to be signed".getBytes());
			assertTrue(verifier.verify(signature), alg);
		}
	}

	@Test
	void initSmartCardGivesTheThreeCertificatesAndCardData() throws Exception {
		byte[][] certs = adapter.initSmartCard();
		// X.509 key-usage bits: [1] nonRepudiation for signing, [0] digitalSignature for
		// authentication, [2] keyEncipherment for decryption.
		assertTrue(certificate(certs[0]).getKeyUsage()[1]);
		assertTrue(certificate(certs[1]).getKeyUsage()[0]);
		assertTrue(certificate(certs[2]).getKeyUsage()[2]);
		assertEquals("testcard", adapter.getCardName());
		assertEquals("4711", adapter.getCardNumber());
		assertTrue(adapter.getCardReaderName().endsWith("testcard.p12"));
		assertNotNull(adapter.getCardReaderFirmwareVersion());
		assertTrue(adapter.getVersion().startsWith("SecSigner"));
		assertEquals(1, gui.pinDialogs);
	}

	@Test
	void certificateWithDigitalSignatureAndKeyEnciphermentIsTheDecryptionCertificate(@TempDir Path dir) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The third key has both digitalSignature and keyEncipherment, and it must still be
		// returned third, as the decryption certificate, not as the authentication certificate.
		int[] usages = { KeyUsage.nonRepudiation, KeyUsage.digitalSignature, KeyUsage.digitalSignature | KeyUsage.keyEncipherment };
		byte[][] expected = new byte[3][];
		for (int i = 0; i < usages.length; i++) {
			Object[] kc = TestPki.keyAndCert(TestPki.CA_KEY, TestPki.CA, new Date(), new Date(System.currentTimeMillis() + 86400000L),
				new Extension(Extension.keyUsage, true, new KeyUsage(usages[i]).getEncoded()));
			// Each entry is protected with the PIN, which is also the store password.
			ks.setKeyEntry("key" + i, (PrivateKey) kc[0], SecSignerMainTest.PIN.toCharArray(), new Certificate[] { (X509Certificate) kc[1] });
			expected[i] = ((X509Certificate) kc[1]).getEncoded();
		}
		File p12 = dir.resolve("card.p12").toFile();
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, SecSignerMainTest.PIN.toCharArray());
		}
		Properties card = new Properties();
		card.setProperty("CardPseFile", p12.getAbsolutePath());
		// The Gui polls every window, so it also answers this second adapter's PIN dialog.
		SecSignerAdapter other = new SecSignerAdapter("SecSigner", card, "src/main/resources/secsigner.properties");
		try {
			byte[][] certs = other.initSmartCard();
			for (int i = 0; i < expected.length; i++)
				assertArrayEquals(expected[i], certs[i]);
		} finally {
			other.close();
		}
	}

	@Test
	void pubExpAndKeyFromCertAreTheReversedKeyParts() throws Exception {
		byte[][] certs = adapter.initSmartCard();
		RSAPublicKey key = (RSAPublicKey) certificate(certs[0]).getPublicKey();
		byte[][] parts = adapter.getPubExpAndKeyFromCert(certs[0]);
		// Reversed, parts[0] is the unsigned big-endian modulus.
		assertEquals(key.getModulus(), new BigInteger(1, ByteArrays.reverse(parts[0])));
		byte[] blob = ByteArrays.reverse(parts[1]);
		byte[] exponent = key.getPublicExponent().toByteArray();
		// The reversed blob ends with the exponent's bytes; for 65537 these are the last three
		// bytes, 01 00 01.
		assertArrayEquals(exponent, java.util.Arrays.copyOfRange(blob, blob.length - exponent.length, blob.length));
	}

	@Test
	void encryptDataOnlyForCardCertificateOrEmptyListDecryptsWithCard() throws Exception {
		byte[][] certs = adapter.initSmartCard();
		// Encrypting for the card's decryption certificate and for an empty list must both give
		// data the card can decrypt.
		for (byte[][] recipients : new byte[][][] { { certs[2] }, {} }) {
			SignatureRecord[] recs = { new SignatureRecord() };
			recs[0].setDocument("secret".getBytes());
			adapter.encryptDataOnly(recs, recipients);
			assertArrayEquals("secret".getBytes(), SecSignerMainEncryptTest.decryptWithCard(recs[0].getDocumentCiphered()));
		}
	}

	@Test
	void dataEncryptedForSomeoneElseIsNotDecrypted() throws Exception {
		// A key pair that is not on the card.
		Object[] foreign = TestPki.keyAndCert(null, null, new Date(), new Date(System.currentTimeMillis() + 86400000L));
		SignatureRecord[] recs = { new SignatureRecord() };
		recs[0].setDocument("secret".getBytes());
		adapter.encryptDataOnly(recs, new byte[][] { ((X509Certificate) foreign[1]).getEncoded() });
		// The ciphertext is passed as the signature and the document is cleared, so verify must
		// fail with -1 and name the card as unable to decrypt.
		recs[0].setSignature(recs[0].getDocumentCiphered());
		recs[0].setDocument(null);
		assertEquals(-1, adapter.verify(recs, null, false, false, false, false));
		assertTrue(gui.messages.get(0).contains("This card cannot decrypt it"), gui.messages.get(0));
	}
}
