/*
 * Drives the signer, verifier, sign-on and cert-check applets end to end: each test starts javaws
 * on a JNLP with query parameters, answers the dialogs through xdotool, then checks the part of
 * the shared server log that the run added. That part holds posted fields as "  Name=base64" lines
 * and one "PAGE /x.html" line for each Finish/Cancel/Error page fetched. The log, port and served
 * folder are set up once and shared by every test in the class, so each run reads only the log
 * text it appended.
 */
package welroren.secsigner.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsigner.webstart.WebStartTest;
import welroren.secsignersigg.TestPki;

/**
 * The applets run in javaws (icedtea-netx, applet-desc) with the test card, served by the web
 * application stand-in stubs/webserver, whose log tells what they sent and which pages were
 * requested; the "browser" javaws hands Finish/Cancel/Error URLs to is curl (BROWSER).
 */
class AppletTest {

	/**
	 * Shared by every test in the class; it holds www, server.log, javaws.log and the files the
	 * applets save.
	 */
	@TempDir
	static Path dir;
	static Path www;
	static Process server;
	static String url;
	/** Titles of the dialogs seen during the last run. */
	final List<String> windows = new ArrayList<String>();
	/** What is typed into the verifier's folder chooser. */
	String folder;

	@BeforeAll
	static void serve() throws Exception {
		// Served documents such as doc.txt are read from here, and tests write signatures here for
		// the verifier to fetch.
		www = dir.resolve("www");
		int port;
		// Binding port 0 makes the OS pick a free port, which is closed again so that the server
		// can use it.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = WebStartTest.serve(dir, port);
		url = "http://localhost:" + port + "/";
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	/**
	 * Starts the applet's JNLP with the query in javaws, enters the PIN (and folder in the folder chooser) and confirms every dialog
	 * until a Finish/Cancel/Error page has been requested or a "Config error" shown; returns the server's log of the run.
	 */
	String javaws(String jnlpAndQuery) throws Exception {
		Path log = dir.resolve("server.log");
		// Offset into the growing log, so each run returns only its own lines; with 500 characters
		// already logged, the result is substring(500).
		int from = Files.exists(log) ? Files.readString(log).length() : 0;
		ProcessBuilder pb = new ProcessBuilder("javaws", "-Xtrustall", "-Xnofork", url + jnlpAndQuery).redirectErrorStream(true)
			.redirectOutput(dir.resolve("javaws.log").toFile());
		// The page URL is fetched by curl, and that fetch appears as a PAGE line in the server
		// log.
		pb.environment().put("BROWSER", "curl -s -o /dev/null");
		Process p = pb.start();
		windows.clear();
		try {
			// At most 90 rounds of one second; a "Config error" dialog ends the loop early because
			// no page will follow it.
			for (int i = 0; i < 90 && !windows.contains("Config error"); i++) {
				Thread.sleep(1000);
				// Matches the signer's dialogs, the permission-check dialog, the config error, the
				// save dialog and the folder chooser; the window ids come back one per line, or
				// empty when none is visible.
				String id = WebStartTest.xdotool("search", "--onlyvisible", "--name", "^SecSigner(: .*)?$|Berechtigungspr|Config error|^Save as$|^Choose the folder");
				// Returns only once no dialog is open and a page has been requested, so dialogs
				// still showing are answered first.
				if (id.isEmpty() && Files.readString(log).substring(from).contains("PAGE "))
					return Files.readString(log).substring(from);
				if (id.isEmpty())
					continue;
				// Only the first matching window is handled each round; any others are handled in
				// later rounds.
				String title = WebStartTest.xdotool("getwindowname", id.split("\n")[0]);
				windows.add(title);
				// The PIN is typed only in the first "SecSigner" window of the run; later windows
				// with that title only get Return.
				if ("SecSigner".equals(title) && !windows.subList(0, windows.size() - 1).contains("SecSigner"))
					WebStartTest.xdotool("type", "123456");
				if (title.startsWith("Choose the folder"))
					WebStartTest.xdotool("type", folder);
				// Return confirms every dialog, including one that has just been typed into.
				WebStartTest.xdotool("key", "Return");
			}
			// After a timeout or a config error, waits two seconds for late requests to reach the
			// log.
			Thread.sleep(2000);
			return Files.readString(log).substring(from);
		} finally {
			// Runs on every return path, so no javaws process outlives its test.
			p.destroy();
			p.waitFor();
		}
	}

	/**
	 * Skips two spaces, the name and "=", so for "  Signature=QUJD" decoding starts at index 12;
	 * returns null when the field was not posted.
	 */
	private static byte[] field(String log, String name) {
		for (String line : log.split("\n"))
			if (line.startsWith("  " + name + "="))
				return Base64.getDecoder().decode(line.substring(name.length() + 3));
		return null;
	}

	/** Checks that the posted signature is a valid CMS signature of doc.txt. */
	private static void assertSignsDoc(String log) throws Exception {
		assertSigns(field(log, "Signature"), "doc.txt");
	}

	/** Checks that signature is a valid CMS signature of the served document doc. */
	private static void assertSigns(byte[] signature, String doc) throws Exception {
		// The signature is detached, so the content is read from the served file; only the first
		// signer is checked, using the certificate stored in the signature that matches its signer
		// id.
		CMSSignedData sig = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(www.resolve(doc))), signature);
		SignerInformation signer = sig.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(
			(X509CertificateHolder) sig.getCertificates().getMatches(signer.getSID()).iterator().next())));
	}

	@Test
	void signerAppletPostsSignatureThenFinishUrl() throws Exception {
		String log = javaws("SecSignerApplet.jnlp?DocumentURL=doc.txt&PostURL=$$codebasepost");
		assertSignsDoc(log);
		// The finish page must be the last entry, after the posted signature.
		assertTrue(log.endsWith("PAGE /finish.html\n"), log);
	}

	@Test
	void signerAppletSavesToSignaturePathsOnceConfirmedThenFinishUrlOnce() throws Exception {
		Path a = dir.resolve("a.pkcs7"), b = dir.resolve("b.pkcs7");
		// Two documents, each with its own SignaturePath: a "Save as" dialog is expected once per
		// file, and only one page request at the end.
		String log = javaws("SecSignerApplet.jnlp?DocumentURL.0=doc.txt&DocumentURL.1=doc2.txt&SignaturePath.0=" + a + "&SignaturePath.1=" + b);
		assertEquals(2, Collections.frequency(windows, "Save as"), "" + windows);
		assertSigns(Files.readAllBytes(a), "doc.txt");
		assertSigns(Files.readAllBytes(b), "doc2.txt");
		assertTrue(log.endsWith("PAGE /finish.html\n") && log.indexOf("PAGE ") == log.lastIndexOf("PAGE "), log);
	}

	@Test
	void signerAppletTakesEmptyPdfAnnotationValues() throws Exception {
		// Every PDFAnnotation parameter is given with an empty value, and signing must still post
		// and finish.
		String log = javaws("SecSignerApplet.jnlp?DocumentURL=doc.txt&PostURL=$$codebasepost&PDFAnnotation.displayAnnotation="
			+ "&PDFAnnotation.imageBase64=&PDFAnnotation.imageURL=&PDFAnnotation.displayImageText="
			+ "&PDFAnnotation.transparentBackground=&PDFAnnotation.showdate=&PDFAnnotation.textAnnotation=");
		assertSignsDoc(log);
		assertTrue(log.endsWith("PAGE /finish.html\n"), log);
	}

	@Test
	void verifierAppletRequestsFinishUrlForValidAndErrorUrlForChangedDocument() throws Exception {
		// The signature covers doc.txt only, so verifying changed.txt against it must fail and
		// lead to the error page.
		Files.write(www.resolve("doc.txt.pkcs7"), TestPki.signWithCard(Files.readAllBytes(www.resolve("doc.txt"))));
		Files.writeString(www.resolve("changed.txt"), "changed");
		String query = "&SignatureURL=doc.txt.pkcs7&SaveIncludedDocument=off";
		assertTrue(javaws("SecVerifierApplet.jnlp?DocumentURL=doc.txt" + query).endsWith("PAGE /finish.html\n"));
		assertTrue(javaws("SecVerifierApplet.jnlp?DocumentURL=changed.txt" + query).endsWith("PAGE /error.html\n"));
		assertTrue(windows.contains("SecSigner: verification"), "" + windows);
	}

	@Test
	void verifierAppletSavesWithPathsForTheFirstSignatureOnlyAndKeepsAFileInTheChosenFolder() throws Exception {
		Files.write(www.resolve("doc.txt.pkcs7"), TestPki.signWithCard(Files.readAllBytes(www.resolve("doc.txt"))));
		Files.write(www.resolve("doc2.txt.pkcs7"), TestPki.signWithCard(Files.readAllBytes(www.resolve("doc2.txt"))));
		Path first = dir.resolve("first"), chosen = Files.createDirectories(dir.resolve("chosen"));
		// A file already exists under the name the second signature would get; it must stay
		// untouched, and the signature must be saved as doc2.txt_saved.pkcs7 instead.
		Files.writeString(chosen.resolve("doc2.txt.pkcs7"), "kept");
		folder = chosen.toString();
		String log = javaws("SecVerifierApplet.jnlp?SignatureURL.0=doc.txt.pkcs7&SignatureURL.1=doc2.txt.pkcs7&DocumentURL.0=doc.txt"
			+ "&DocumentURL.1=doc2.txt&DecryptedDocumentPath=" + first + "/&SaveSignatureAndDocumentPath=" + first + "/");
		assertTrue(log.endsWith("PAGE /finish.html\n"), log);
		// With the paths given, only the first document is saved into first/.
		assertEquals(Files.readString(www.resolve("doc.txt")), Files.readString(first.resolve("doc.txt")));
		assertArrayEquals("kept".getBytes(), Files.readAllBytes(chosen.resolve("doc2.txt.pkcs7")));
		assertSigns(Files.readAllBytes(chosen.resolve("doc2.txt_saved.pkcs7")), "doc2.txt");
	}

	@Test
	void signOnAppletPostsTheCardsCertificatesAndPostParams() throws Exception {
		// PostParams names the extra fields to send ("%20" is a space); the three card
		// certificates are expected in the identity, utility and decrypt fields.
		String log = javaws("SecPKISignOnApplet.jnlp?PostURL=$$codebasepost&PostParams=Session,%20Other&Session=42&Other=7");
		assertArrayEquals(TestPki.cardCert("sig").getEncoded(), field(log, "Base64IdentityCert"));
		assertArrayEquals(TestPki.cardCert("auth").getEncoded(), field(log, "Base64UtilityCert"));
		assertArrayEquals(TestPki.cardCert("enc").getEncoded(), field(log, "Base64DecryptCert"));
		assertTrue(log.contains("\n  Session=42\n") && log.contains("\n  Other=7\n") && log.endsWith("PAGE /finish.html\n"), log);
	}

	@Test
	void certCheckAppletSignsForAGoodAccount() throws Exception {
		// Account webshop with PIN 4711 is expected to pass the check.
		String log = javaws("SecSignerAppletCertCheck.jnlp?DocumentURL=doc.txt&PostURL=$$codebasepost"
			+ "&OrgShortName=TESTORG&AppAccount=webshop&AppAccountPin=4711&ReqNonRepFlagAtCardInsert=on");
		assertSignsDoc(log);
		assertTrue(log.endsWith("PAGE /finish.html\n"), log);
	}

	@Test
	void secPkiVetoCancelsSigningAndMissingOrgShortNameIsAConfigError() throws Exception {
		String query = "SecSignerAppletCertCheck.jnlp?DocumentURL=doc.txt&PostURL=$$codebasepost&AppAccount=webshop";
		// A wrong account PIN must show the permission-check error and cancel without posting
		// anything.
		String log = javaws(query + "&OrgShortName=TESTORG&AppAccountPin=9999");
		assertTrue(windows.contains("Fehler bei Berechtigungsprüfung"), "" + windows);
		assertTrue(!log.contains("POST") && log.endsWith("PAGE /cancel.html\n"), log);
		// Without OrgShortName, the config error must be the only dialog, shown before any PIN
		// prompt.
		log = javaws(query + "&AppAccountPin=4711");
		assertEquals(List.of("Config error"), windows);
		assertFalse(log.contains("POST"), log);
	}
}
