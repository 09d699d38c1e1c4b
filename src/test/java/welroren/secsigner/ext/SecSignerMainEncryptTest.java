/*
 * Covers the encryption markers appended to a file argument after "~": "!!!encrypt!!!" envelopes
 * the signed data, "!!!encryptDataOnly!!!" envelopes the plain document, and
 * "!!!saveEncryptCert!!!" saves the card's decryption certificate. Each envelope is first opened
 * directly with Bouncy Castle using the "enc" key and certificate from the test card's PKCS#12
 * file. It is then opened again through SecSignerMain's own verification, which writes the
 * decrypted output beside its input. Gui supplies the PIN and answers the save dialog through its
 * saveAs file.
 */
package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SecSignerMain encrypting for the card's decryption key and decrypting while it verifies.
 */
class SecSignerMainEncryptTest {

	@TempDir
	Path dir;

	/**
	 * Reads the same PKCS#12 file that CARD_OPTION points at, using the card PIN as the store
	 * password; each call loads the file afresh.
	 */
	static KeyStore card() throws Exception {
		KeyStore card = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/card/testcard.p12")) {
			card.load(in, SecSignerMainTest.PIN.toCharArray());
		}
		return card;
	}

	/** Decrypts with the card's decryption key, failing if the data is not encrypted for it. */
	static byte[] decryptWithCard(byte[] enveloped) throws Exception {
		KeyStore card = card();
		// get returns null when no recipient matches the enc certificate's issuer and serial, so
		// getContent then fails; that is how a wrong recipient makes the test fail.
		return new CMSEnvelopedData(enveloped).getRecipientInfos()
			.get(new JceKeyTransRecipientId((X509Certificate) card.getCertificate("enc")))
			.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) card.getKey("enc", SecSignerMainTest.PIN.toCharArray())));
	}

	@Test
	void encryptMarkerEnvelopesSignatureThatVerifiesDecrypted() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), SecSignerMainVerifyTest.TEXT);
		SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION, doc + "~!!!encrypt!!!");
		// The envelope is named after the document plus ".encrypted"; it decrypts to CMS
		// SignedData that embeds the document itself.
		byte[] signedData = decryptWithCard(Files.readAllBytes(dir.resolve("doc.txt.encrypted")));
		assertArrayEquals(SecSignerMainVerifyTest.TEXT, (byte[]) new CMSSignedData(signedData).getSignedContent().getContent());

		// Deleting the document first proves that verification restores it from the envelope
		// instead of reading the original.
		Files.delete(doc);
		String result = SecSignerMainVerifyTest.verify(SecSignerMainTest.PIN, dir.resolve("doc.txt.encrypted").toString());
		assertTrue(result.contains("Decrypted") && result.endsWith("Result: valid"), result);
		// Verification saves the decrypted SignedData as doc.txt_decrypted.encrypted and writes
		// the document back as doc.txt.
		assertArrayEquals(signedData, Files.readAllBytes(dir.resolve("doc.txt_decrypted.encrypted")));
		assertArrayEquals(SecSignerMainVerifyTest.TEXT, Files.readAllBytes(doc));
	}

	@Test
	void encryptDataOnlyMarkerSavesWhereChosenAndDecryptsToUnsignedDocument() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), SecSignerMainVerifyTest.TEXT);
		Path out = Files.createDirectory(dir.resolve("out"));
		try (Gui gui = new Gui(SecSignerMainTest.PIN)) {
			// Answers the save dialog, so the envelope lands in out/ instead of beside the
			// document.
			gui.saveAs = out.resolve("doc.txt.encrypted").toFile();
			SecSignerMainTest.runMain(SecSignerMainTest.CARD_OPTION, doc + "~!!!encryptDataOnly!!!");
		}
		// Decrypts straight to TEXT, showing that no signature is wrapped inside.
		assertArrayEquals(SecSignerMainVerifyTest.TEXT, decryptWithCard(Files.readAllBytes(out.resolve("doc.txt.encrypted"))));

		String result = SecSignerMainVerifyTest.verify(SecSignerMainTest.PIN, out.resolve("doc.txt.encrypted").toString());
		assertTrue(result.endsWith("Result: unsigned data decrypted"), result);
		// The decrypted document is written next to the envelope, under its name without
		// ".encrypted".
		assertArrayEquals(SecSignerMainVerifyTest.TEXT, Files.readAllBytes(out.resolve("doc.txt")));
	}

	@Test
	void saveEncryptCertMarkerSavesCardsDecryptionCertificate() throws Exception {
		try (Gui gui = new Gui(SecSignerMainTest.PIN)) {
			gui.saveAs = dir.resolve("enc.cer").toFile();
			// "x" is no existing file; the certificate comes from the card.
			SecSignerMainTest.runMain(SecSignerMainTest.CARD_OPTION, "x~!!!saveEncryptCert!!!");
			// One PIN dialog means the card was opened once.
			assertEquals(1, gui.pinDialogs);
		}
		// The saved file is the DER encoding, byte for byte that of the card's enc certificate.
		assertArrayEquals(card().getCertificate("enc").getEncoded(), Files.readAllBytes(dir.resolve("enc.cer")));
	}
}
