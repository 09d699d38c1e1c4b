package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HttpRequest2, HttpConnection and Transport.retrieve against a local HTTP
 * and HTTPS server (the HTTPS server uses the key of the test card).
 */
class HttpClientTest {

	private static HttpServer http;
	private static HttpsServer https;
	private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private static int busy = 0;

	@BeforeAll
	static void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		KeyStore card = KeyStore.getInstance("PKCS12");
		card.load(new FileInputStream("stubs/card/testcard.p12"), "123456".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(card, "123456".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", HttpClientTest::answer);
			server.start();
		}
	}

	@AfterAll
	static void stop() {
		http.stop(0);
		https.stop(0);
	}

	private static void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		received.add(ex.getRequestMethod() + " " + path);
		byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
		int status = 200;
		if ("/moved".equals(path)) {
			ex.getResponseHeaders().add("Location", "page");
			status = 302;
		} else if ("/echo".equals(path)) {
			body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				+ " " + ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
		} else if ("/busy".equals(path) && busy++ == 0 || "/missing".equals(path)) {
			status = "/busy".equals(path) ? 503 : 404;
		}
		ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, status == 302 ? -1 : body.length);
		ex.getResponseBody().write(status == 302 ? new byte[0] : body);
		ex.close();
	}

	private static String url(HttpServer server, String path) {
		return (server == https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + path;
	}

	private static String fetch(String url, byte[] post, boolean validate) throws Exception {
		HttpRequest2 request = new HttpRequest2(url, new RetrievalHandler(new Random()), 5000, 5000, validate, 5000,
			null, post, null == post ? null : "text/plain", true);
		request.writeRequest();
		return new String(request.readResponse().getData(), StandardCharsets.UTF_8);
	}

	@Test
	void httpRequest2GetsPostsAndFollowsRedirect() throws Exception {
		assertEquals("hello", fetch(url(http, "/page"), null, false));
		assertEquals("POST data text/plain", fetch(url(http, "/echo"), "data".getBytes(), false));
		assertEquals("hello", fetch(url(http, "/moved"), null, false));
		assertEquals("GET /page", received.get(received.size() - 1));
	}

	@Test
	void httpRequest2OverTlsChecksCertificateOnlyWhenAsked() throws Exception {
		assertEquals("hello", fetch(url(https, "/page"), null, false));
		assertThrows(IOException.class, () -> fetch(url(https, "/page"), null, true));
	}

	@Test
	void httpConnectionGetsAndPosts() throws Exception {
		HttpConnection get = new HttpConnection(url(http, "/moved"), 5000, null, null, null);
		assertEquals("hello", new String(get.execute().getData(), StandardCharsets.UTF_8));
		HttpConnection post = new HttpConnection(url(http, "/echo"), 5000, null, "data".getBytes(), "text/plain");
		post.writeBody();
		assertEquals("POST data text/plain", new String(post.execute().getData(), StandardCharsets.UTF_8));
	}

	@Test
	void retrieveFetchesAsOpenUrlDoes() throws Exception {
		Transport.retrieve(url(http, "/finish?id=1"), true, new RetrievalHandler(new BlumBlumShubRandom(new Random())),
			1, Integer.MAX_VALUE, false);
		assertEquals("GET /finish", received.get(received.size() - 1));
	}

	@Test
	void blumBlumShubRandomGivesLow42BytesOfEachRound() throws Exception {
		// n and x as BlumBlumShubRandom makes them from the same seed
		Random seed = new Random(22);
		BigInteger n = new BigInteger(512, 100, seed).multiply(new BigInteger(512, 100, seed));
		byte[] b = new byte[86];
		do {
			seed.nextBytes(b);
		} while ((b[0] & 0x04) == 0);
		b[0] &= 0x07;
		BigInteger x = new BigInteger(1, b);
		byte[] out = new byte[42 * 300];
		new BlumBlumShubRandom(new Random(22)).nextBytes(out);
		for (int i = 0; i < 300; i++) {
			BigInteger x3 = x.modPow(BigInteger.valueOf(3), n);
			x = x3.shiftRight(341);
			// 01 and the low 336 bits of x^3, also when they start with zeros
			byte[] low = x3.mod(BigInteger.ONE.shiftLeft(336)).setBit(336).toByteArray();
			assertArrayEquals(Arrays.copyOfRange(low, 1, 43), Arrays.copyOfRange(out, 42 * i, 42 * i + 42), "round " + i);
		}
	}

	@Test
	void retrieveRestartsOnlyAtGivenStatus() throws Exception {
		RetrievalHandler handler = new RetrievalHandler(new Random());
		BodyContent answer = Transport.retrieve(url(http, "/busy"), true, handler, 1, 503, false);
		assertEquals("hello", new String(answer.getData(), StandardCharsets.UTF_8));
		assertThrows(SignerStatusException.class,
			() -> Transport.retrieve(url(http, "/missing"), true, handler, 1, 503, false));
	}
}
