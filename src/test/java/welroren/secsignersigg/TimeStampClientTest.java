package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TimeStampClient against the time-stamp server stand-in stubs/tsa, started as its README says.
 */
class TimeStampClientTest {

	static Process tsa;
	static String url;

	@BeforeAll
	static void startTsa() throws Exception {
		tsa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "stubs/tsa/TsaServer.java", "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(tsa.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue(null != line && line.contains("http://"), "TSA stand-in did not start: " + line);
		url = line.substring(line.indexOf("http://"));
	}

	@AfterAll
	static void stopTsa() {
		tsa.destroy();
	}

	@Test
	void tokenOverSignatureValue() throws Exception {
		byte[] sigValue = "signature value".getBytes(StandardCharsets.UTF_8);
		TimeStampToken token = new TimeStampToken(new CMSSignedData(
			TimeStampClient.requestToken(url, sigValue, "SHA-256")));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(sigValue),
			token.getTimeStampInfo().getMessageImprintDigest());
		try (PEMParser pem = new PEMParser(new FileReader("stubs/tsa/tsa.pem"))) {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) pem.readObject()));
		}
	}

	@Test
	void unreachableServerNamed() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String down = "http://localhost:" + port + "/";
		SecSignerException e = assertThrows(SecSignerException.class,
			() -> TimeStampClient.requestToken(down, new byte[] { 1 }, "SHA-256"));
		assertTrue(e.getMessage().contains("time-stamp server " + down + " cannot be reached"), e.getMessage());
	}
}
