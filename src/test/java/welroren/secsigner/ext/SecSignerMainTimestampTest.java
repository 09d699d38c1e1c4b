/*
 * Tests -TimeStampServerURL against the TSA server from stubs/tsa, run as a separate Java process
 * whose URL is read from its first output line. The token must stamp the SHA-256 of the signature
 * value, not of the document, and must validate against its own certificate. Signing again
 * produces numbered files and leaves the earlier ones alone. An unreachable URL stops signing
 * before anything is written. SecSignerMainDropTest also calls startTsa and stopTsa directly, and
 * that shares the static fields.
 */
package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.SecSignerException;

/**
 * Signing with a time-stamp from the stand-in server stubs/tsa, started as the README says.
 */
class SecSignerMainTimestampTest {

	/**
	 * One server process and URL per class run; a direct call from SecSignerMainDropTest
	 * overwrites both.
	 */
	static Process tsa;
	static String url;

	@TempDir
	Path dir;

	@BeforeAll
	static void startTsa() throws Exception {
		// Uses the same Java and class path as the tests and starts the server as a single source
		// file with argument "0"; the actual address is read back from its output.
		tsa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "stubs/tsa/TsaServer.java", "0").redirectErrorStream(true).start();
		// Blocks until the server prints its first line.
		String line = new BufferedReader(new InputStreamReader(tsa.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(null != line && line.contains("http://"), "TSA stand-in did not start: " + line);
		url = line.substring(line.indexOf("http://"));
	}

	@AfterAll
	static void stopTsa() {
		tsa.destroy();
	}

	@Test
	void signatureGetsTokenOverItsValue() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), "stamp me".getBytes());
		SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION, "-TimeStampServerURL=" + url, doc.toString());
		byte[] value = new CMSSignedData(Files.readAllBytes(dir.resolve("doc.txt.pkcs7"))).getSignerInfos()
			.getSigners().iterator().next().getSignature();
		TimeStampToken token = new TimeStampToken(new CMSSignedData(Files.readAllBytes(dir.resolve("doc.txt.tsr"))));
		// The imprint equals the SHA-256 of the signer's signature value, so the token dates the
		// signature itself.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(value), token.getTimeStampInfo().getMessageImprintDigest());
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(
			(X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next()));
		// signed again (a second later, else the signer's value is the same): the numbered signature
		// gets its numbered time-stamp, the first one stays
		Thread.sleep(1100);
		SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION, "-TimeStampServerURL=" + url, doc.toString());
		// The first .tsr is unchanged byte for byte.
		assertArrayEquals(token.getEncoded(), Files.readAllBytes(dir.resolve("doc.txt.tsr")));
		assertTrue(Files.exists(dir.resolve("doc.txt_2.pkcs7")) && Files.exists(dir.resolve("doc.txt_2.tsr")));
	}

	@Test
	void unreachableServerStopsSigningWithMessage() throws Exception {
		int port;
		// Binding to port 0 yields a free port; once the socket closes, nothing listens there, so
		// connections are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String down = "http://localhost:" + port + "/";
		Path doc = Files.write(dir.resolve("doc.txt"), "stamp me".getBytes());
		SecSignerException e = assertThrows(SecSignerException.class, () -> SecSignerMainTest.runMainWithPin(
			SecSignerMainTest.CARD_OPTION, "-TimeStampServerURL=" + down, doc.toString()));
		assertTrue(e.getMessage().contains("time-stamp server " + down + " cannot be reached"), e.getMessage());
		// Only doc.txt remains: a failed time-stamp also keeps the signature from being written.
		assertEquals(1, dir.toFile().list().length);
	}
}
