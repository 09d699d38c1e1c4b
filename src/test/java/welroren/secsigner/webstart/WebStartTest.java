/*
 * Runs the two Java Web Start applications end to end in javaws against a separate web server
 * process, and checks what reached that server. serve lays out the served folder with a shell
 * script, starts the server from its Java source file and waits for its first output line. javaws
 * starts one run, confirms its windows with xdotool by window title until javaws ends, and returns
 * only the log lines written during that run. field picks single values out of that log. The tests
 * need a display that xdotool can search, and javaws and sh on the path.
 */
package welroren.secsigner.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

import welroren.secsignersigg.TestPki;

/**
 * SecSignerWebStart and SecVerifierWebStart run in javaws (icedtea-netx) with the test card,
 * served by the web application stand-in stubs/webserver, whose log tells what they sent.
 */
public class WebStartTest {

	@TempDir
	static Path dir;
	static Path www;
	static Process server;
	static String url;
	/** Titles of the windows seen during the last run. */
	final List<String> windows = new ArrayList<String>();

	@BeforeAll
	static void serve() throws Exception {
		www = dir.resolve("www");
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = serve(dir, port);
		url = "http://localhost:" + port + "/";
	}

	/** Lays out the served folder dir/www as the README says and starts stubs/webserver on the port, logging to dir/server.log. */
	public static Process serve(Path dir, int port) throws Exception {
		Path www = dir.resolve("www");
		// layout.sh receives the served folder, target/classes and every jar file on the test
		// class path except those the regex names.
		List<String> layout = new ArrayList<String>(List.of("sh", "stubs/webserver/layout.sh", www.toString(), "target/classes"));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (entry.endsWith(".jar") && new File(entry).isFile() && !entry.matches(".*(junit|opentest4j|apiguardian|surefire).*"))
				layout.add(entry);
		// The layout must succeed before the server starts; its output goes to the test's console.
		assertEquals(0, new ProcessBuilder(layout).inheritIO().start().waitFor());
		// The server is started with the java launcher on a single source file, and stderr is
		// merged into stdout so that a start-up error becomes the line read below.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/webserver/WebServer.java",
			www.toString(), String.valueOf(port), dir.resolve("server.log").toString()).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(null != line && line.contains("http://"), "web server stand-in did not start: " + line);
		return server;
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	/** Runs javaws with the JNLP and query, enters the PIN and confirms every dialog; returns the server's log of the run. */
	String javaws(String jnlpAndQuery) throws Exception {
		Path log = dir.resolve("server.log");
		// Length of the log before this run, so the substring at the end holds only what this run
		// caused; it is 0 when no log exists yet.
		int from = Files.exists(log) ? Files.readString(log).length() : 0;
		// -Xtrustall accepts certificates without asking, and -Xnofork keeps the application in
		// the started process, so waitFor sees it end; output goes to javaws.log for the failure
		// message.
		Process p = new ProcessBuilder("javaws", "-Xtrustall", "-Xnofork", url + jnlpAndQuery).redirectErrorStream(true)
			.redirectOutput(dir.resolve("javaws.log").toFile()).start();
		windows.clear();
		boolean pinTyped = false;
		long deadline = System.currentTimeMillis() + 180000L;
		// Polls once a second and gives up after 180 seconds; each pass handles at most one
		// window, the first match of the title pattern.
		while (!p.waitFor(1, TimeUnit.SECONDS)) {
			if (System.currentTimeMillis() > deadline) {
				p.destroyForcibly();
				fail("javaws did not end: " + windows);
			}
			String title = xdotool("search", "--onlyvisible", "--name", "SecSigner|Datenfehler|Fehler|^Save as$");
			if (title.isEmpty())
				continue;
			title = xdotool("getwindowname", title.split("\n")[0]);
			windows.add(title);
			// The PIN is typed only into the first SecSigner window, after a second for it to take
			// focus; every matched window, including that one, is then confirmed with Return.
			if ("SecSigner".equals(title) && !pinTyped) {
				Thread.sleep(1000);
				xdotool("type", "123456");
				pinTyped = true;
			}
			xdotool("key", "Return");
			// Waits so the confirmed window is gone before the next search; otherwise it would be
			// recorded and confirmed twice.
			Thread.sleep(1000);
		}
		// On a nonzero exit the failure message carries the javaws output.
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("javaws.log")));
		return Files.readString(log).substring(from);
	}

	public static String xdotool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("xdotool"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).start();
		// Output is read to the end before waitFor, so a full pipe cannot stall xdotool; a search
		// with no match gives an empty string.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor();
		return out;
	}

	/**
	 * Log values are lines of two blanks, the name, '=' and the value, and substring(name.length()
	 * + 3) skips the first three parts; for example "  Signer=X" with name Signer gives X. Returns
	 * null when no line has the name.
	 */
	private static String field(String log, String name) {
		for (String line : log.split("\n"))
			if (line.startsWith("  " + name + "="))
				return line.substring(name.length() + 3);
		return null;
	}

	@Test
	void signerPostsSignatureSignerAndSigningTimeThenOpensFinishUrl() throws Exception {
		String log = javaws("SecSignerWebStart.jnlp?DocumentURL=doc.txt&PostURL=$$codebasepost&PostSignerAndSigningTime=on");
		// The posted signature is base64 and detached, so the document is read from the served
		// folder to check it.
		CMSSignedData sig = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(www.resolve("doc.txt"))),
			Base64.getDecoder().decode(field(log, "Signature")));
		SignerInformation signer = sig.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(
			(X509CertificateHolder) sig.getCertificates().getMatches(signer.getSID()).iterator().next())));
		assertEquals("Erika Mustermann", field(log, "Signer"));
		// The signing time is expected as day.month.year hour:minute:second, with two-digit parts
		// and a four-digit year.
		assertTrue(field(log, "SigningTime").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// The application ends by opening the finish page, which the server logs as the last line.
		assertTrue(log.endsWith("PAGE /finish.html\n"), log);
	}

	@Test
	void signerTakesEmptyPdfAnnotationParameterAsNotGiven() throws Exception {
		// The parameter is present but empty, and the run must still post a signature and finish
		// as if it were absent.
		String log = javaws("SecSignerWebStart.jnlp?DocumentURL=doc.txt&PostURL=$$codebasepost&PDFAnnotation.displayAnnotation=");
		assertTrue(null != field(log, "Signature") && log.endsWith("PAGE /finish.html\n"), log);
	}

	@Test
	void signerSavesToSignaturePathOnceConfirmedInTheSaveDialog() throws Exception {
		Path sig = dir.resolve("saved.pkcs7");
		String log = javaws("SecSignerWebStart.jnlp?DocumentURL=doc.txt&SignaturePath=" + sig);
		// The Save as dialog must appear and be confirmed by Return in javaws() before the file
		// exists.
		assertTrue(windows.contains("Save as") && Files.exists(sig), "" + windows);
		assertTrue(log.endsWith("PAGE /finish.html\n"), log);
	}

	@Test
	void signerReportsMissingDocumentAndOpensErrorUrl() throws Exception {
		String log = javaws("SecSignerWebStart.jnlp?DocumentURL=missing.txt&PostURL=$$codebasepost");
		assertTrue(windows.contains("Datenfehler"), "" + windows);
		// The whole log of the run is the failed fetch with status 404 followed by the error page;
		// nothing was posted.
		assertEquals("GET /missing.txt 404\nPAGE /error.html\n", log);
	}

	@Test
	void verifierOpensFinishUrlForValidAndErrorUrlForChangedDocument() throws Exception {
		// The served detached signature is made outside the application with the test card;
		// changed.txt differs from the signed document.
		Files.write(www.resolve("doc.txt.pkcs7"), TestPki.signWithCard(Files.readAllBytes(www.resolve("doc.txt"))));
		Files.writeString(www.resolve("changed.txt"), "changed");
		assertEquals("PAGE /finish.html\n", javaws("SecVerifierWebStart.jnlp?SignatureURL=doc.txt.pkcs7&DocumentURL=doc.txt"));
		assertEquals("PAGE /error.html\n", javaws("SecVerifierWebStart.jnlp?SignatureURL=doc.txt.pkcs7&DocumentURL=changed.txt"));
	}
}
