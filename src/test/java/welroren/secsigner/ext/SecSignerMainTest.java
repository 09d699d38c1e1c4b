/*
 * Tests core signing through runMain, which repeats SecSignerMain's start, initAdapter and then
 * init, without exiting the JVM. It also holds helpers used by the other test classes: PIN,
 * CARD_OPTION, runMainWithPin and verifiedSigners. Each signature is checked with Bouncy Castle
 * against the signer certificate carried inside it. The cases cover detached signing, cosigning
 * into a numbered file, embedded signatures, -out, and a whole folder signed after one PIN.
 * Cancelling the PIN dialog or entering a wrong PIN leaves no output.
 */
package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.SecSignerException;

/**
 * SecSignerMain signing files with the test card, as its main method joins it.
 */
class SecSignerMainTest {

	/**
	 * PIN of the test card's PKCS#12 file, also used as its store password.
	 */
	static final String PIN = "123456";
	static final String CARD_OPTION = "-CardPseFile=" + new File("stubs/card/testcard.p12").getAbsolutePath();

	@TempDir
	Path dir;

	/** Runs SecSignerMain as its main method does, without the exit. */
	static void runMain(String... args) throws Exception {
		// After the first call the class path ends with SecSigner.jar, so the copy happens once
		// per JVM.
		if (!System.getProperty("java.class.path").endsWith("SecSigner.jar")) {
			// secsigner.properties beside a SecSigner.jar on the class path, as the program finds them
			Path programDir = Files.createTempDirectory("program");
			Files.copy(Paths.get("src/main/resources/secsigner.properties"), programDir.resolve("secsigner.properties"));
			// The program looks for secsigner.properties beside SecSigner.jar on the class path,
			// so programDir is appended; the jar file itself is never created.
			System.setProperty("java.class.path", System.getProperty("java.class.path")
				+ File.pathSeparator + programDir.resolve("SecSigner.jar"));
		}
		SecSignerMain main = new SecSignerMain();
		// initAdapter is private and is reached through reflection; its returned array goes to
		// init together with the original arguments.
		Method initAdapter = SecSignerMain.class.getDeclaredMethod("initAdapter", boolean.class, String[].class);
		initAdapter.setAccessible(true);
		try {
			main.init(args, (String[]) initAdapter.invoke(main, false, args));
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper, so assertThrows in callers sees the
			// SecSignerException itself.
			throw (Exception) e.getCause();
		} finally {
			// close runs after success and after failure alike.
			main.close();
		}
	}

	static void runMainWithPin(String... args) throws Exception {
		// Gui answers the PIN dialog with the test PIN and is closed after the run.
		try (Gui gui = new Gui(PIN)) {
			runMain(args);
		}
	}

	static List<SignerInformation> verifiedSigners(byte[] document, byte[] signature) throws Exception {
		// A null document means the content is taken from inside the signature; otherwise the
		// document is supplied for a detached signature.
		CMSSignedData sd = null == document ? new CMSSignedData(signature)
			: new CMSSignedData(new CMSProcessableByteArray(document), signature);
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			// The signer's certificate is looked up by SID in the signature's own certificate set;
			// when none matches, next() throws.
			X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
			// Every signer must verify; the list keeps the order of getSigners.
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			signers.add(si);
		}
		return signers;
	}

	private Path document(String name) throws Exception {
		return Files.write(dir.resolve(name), ("Text of " + name).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void signsFileAndCosignsWithExistingSignature() throws Exception {
		Path doc = document("doc.txt");
		try (Gui gui = new Gui(PIN)) {
			runMain(CARD_OPTION, doc.toString());
			byte[] first = Files.readAllBytes(dir.resolve("doc.txt.pkcs7"));
			assertEquals(1, verifiedSigners(Files.readAllBytes(doc), first).size());
			// No signed content means the signature is detached.
			assertNull(new CMSSignedData(first).getSignedContent());

			// The second run finds doc.txt.pkcs7 and cosigns: that file stays unchanged, and
			// doc.txt_2.pkcs7 holds both signers, with the first signer's value carried over.
			runMain(CARD_OPTION, doc.toString());
			byte[] second = Files.readAllBytes(dir.resolve("doc.txt_2.pkcs7"));
			assertArrayEquals(first, Files.readAllBytes(dir.resolve("doc.txt.pkcs7")));
			List<SignerInformation> signers = verifiedSigners(Files.readAllBytes(doc), second);
			assertEquals(2, signers.size());
			assertArrayEquals(new CMSSignedData(first).getSignerInfos().getSigners().iterator().next().getSignature(),
				signers.get(0).getSignature());
		}
	}

	@Test
	void embeddedSignatureHoldsDocument() throws Exception {
		Path doc = document("doc.txt");
		try (Gui gui = new Gui(PIN)) {
			runMain(CARD_OPTION, "-embedded", doc.toString());
		}
		byte[] sig = Files.readAllBytes(dir.resolve("doc.txt.p7m"));
		assertEquals(1, verifiedSigners(null, sig).size());
		assertArrayEquals(Files.readAllBytes(doc), (byte[]) new CMSSignedData(sig).getSignedContent().getContent());
	}

	@Test
	void outOptionNamesSignatureFile() throws Exception {
		Path doc = document("doc.txt");
		Path out = dir.resolve("sig.p7s");
		try (Gui gui = new Gui(PIN)) {
			runMain(CARD_OPTION, doc.toString(), "-out", out.toString());
		}
		assertEquals(1, verifiedSigners(Files.readAllBytes(doc), Files.readAllBytes(out)).size());
		assertFalse(Files.exists(dir.resolve("doc.txt.pkcs7")));
	}

	@Test
	void signsEveryFileOfFolderAfterOnePin() throws Exception {
		Path a = document("a.txt"), b = document("b.txt");
		try (Gui gui = new Gui(PIN)) {
			// A folder path signs each file in it, both after a single PIN dialog.
			runMain(CARD_OPTION, dir.toString());
			assertEquals(1, gui.pinDialogs);
		}
		verifiedSigners(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("a.txt.pkcs7")));
		verifiedSigners(Files.readAllBytes(b), Files.readAllBytes(dir.resolve("b.txt.pkcs7")));
	}

	@Test
	void cancelInPinDialogWritesNothing() throws Exception {
		document("doc.txt");
		// With a null PIN, Gui cancels the PIN dialog.
		try (Gui gui = new Gui(null)) {
			SecSignerException e = assertThrows(SecSignerException.class,
				() -> runMain(CARD_OPTION, dir.resolve("doc.txt").toString()));
			assertEquals(SecSignerException.STATUS_CANCELLED, e.getStatus());
		}
		// Only doc.txt remains in the folder.
		assertEquals(1, dir.toFile().list().length);
	}

	@Test
	void wrongPinGivesErrorAndNoSignature() throws Exception {
		document("doc.txt");
		try (Gui gui = new Gui("999999")) {
			SecSignerException e = assertThrows(SecSignerException.class,
				() -> runMain(CARD_OPTION, dir.resolve("doc.txt").toString()));
			assertTrue(e.getMessage().contains("Wrong PIN"), e.getMessage());
		}
		assertEquals(1, dir.toFile().list().length);
	}
}
