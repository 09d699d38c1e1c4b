package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.TestPki;

/**
 * SecSignerMain verifying signatures, time-stamps, evidence records and certificates
 * named on the command line; the result window's text is read by the test.
 */
class SecSignerMainVerifyTest {

	static final String TRUST_OPTION = "-TrustedCACertificates=" + new File("stubs/card/ca.cer").getAbsolutePath();
	static final byte[] TEXT = "Text to be signed".getBytes();

	@TempDir
	Path dir;

	static String verify(String pin, String... args) throws Exception {
		String[] all = new String[args.length + 2];
		all[0] = SecSignerMainTest.CARD_OPTION;
		all[1] = TRUST_OPTION;
		System.arraycopy(args, 0, all, 2, args.length);
		try (Gui gui = new Gui(pin)) {
			SecSignerMainTest.runMain(all);
			return String.join("\n", gui.messages);
		}
	}

	private Path signedDocument() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), TEXT);
		Files.write(dir.resolve("doc.txt.pkcs7"), TestPki.signWithCard(TEXT));
		return doc;
	}

	@Test
	void detachedSignatureValidThenInvalidAfterChange() throws Exception {
		Path doc = signedDocument();
		String result = verify(null, dir.resolve("doc.txt.pkcs7").toString());
		assertTrue(result.contains("Erika Mustermann") && result.contains("Signing time") && result.endsWith("Result: valid"), result);
		Files.write(doc, "Text to be signeD".getBytes());
		assertTrue(verify(null, dir.resolve("doc.txt.pkcs7").toString()).endsWith("Result: INVALID"));
	}

	@Test
	void embeddedSignatureAloneWritesDocument() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), TEXT);
		SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION, "-embedded", doc.toString());
		Files.delete(doc);
		assertTrue(verify(null, dir.resolve("doc.txt.p7m").toString()).endsWith("Result: valid"));
		assertArrayEquals(TEXT, Files.readAllBytes(doc));
	}

	@Test
	void cosignedFileShowsBothSigners() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), TEXT);
		SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION, doc.toString());
		SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION, doc.toString());
		String result = verify(null, dir.resolve("doc.txt_2.pkcs7").toString());
		assertTrue(result.contains("Signer 2") && result.endsWith("Result: valid"), result);
	}

	@Test
	void folderMarkerVerifiesEverySignatureFile() throws Exception {
		signedDocument();
		Files.write(dir.resolve("b.txt"), TEXT);
		Files.write(dir.resolve("b.txt.p7s"), TestPki.signWithCard(TEXT));
		String result = verify(null, dir + "~!!!verify!!!");
		assertTrue(result.contains("== doc.txt.pkcs7 ==") && result.contains("== b.txt.p7s ==") && result.endsWith("Result: valid"), result);
	}

	@Test
	void timestampBesideDocumentAndEvidenceRecordAlone() throws Exception {
		signedDocument();
		byte[] value = new CMSSignedData(Files.readAllBytes(dir.resolve("doc.txt.pkcs7"))).getSignerInfos().getSigners().iterator().next().getSignature();
		Files.write(dir.resolve("doc.txt.tsr"), TestPki.timestamp(value));
		assertTrue(verify(null, dir.resolve("doc.txt.pkcs7").toString()).contains("Time-stamp valid"));
		Files.write(dir.resolve("doc.txt.ers"), TestPki.evidenceRecord(TEXT));
		String result = verify(null, dir.resolve("doc.txt.ers").toString());
		assertTrue(result.contains("Evidence record 1: valid") && result.endsWith("Result: valid"), result);
	}

	@Test
	void certificateMarkerChecksCertificate() throws Exception {
		assertTrue(verify(null, new File("stubs/card/ca.cer").getAbsolutePath() + "~!!!verifycert!!!").endsWith("Result: certificate valid"));
		Object[] foreign = TestPki.keyAndCert(null, null, new Date(), new Date(System.currentTimeMillis() + 86400000L));
		Path cer = Files.write(dir.resolve("foreign.cer"), ((java.security.cert.X509Certificate) foreign[1]).getEncoded());
		assertTrue(verify(null, cer + "~!!!verifycert!!!").endsWith("Result: certificate INVALID"));
	}

	@Test
	void fileThatIsNoSignatureGivesMessage() throws Exception {
		Path notes = Files.write(dir.resolve("notes.txt"), TEXT);
		assertTrue(verify(null, notes + "~!!!verify!!!").contains("Not a signature"));
	}
}
