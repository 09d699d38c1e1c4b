/*
 * A local HTTP server and a local HTTPS server are started once for the class and share the
 * handler answer. It records each request's method and path in received, then replies by path:
 * /moved redirects to the relative Location "page", /echo returns method, body and Content-Type,
 * /busy fails with 503 on its first call only, /missing returns 404, and any other path returns
 * "hello". The tests drive HttpClientRequest, HttpConnection and Transport.retrieve against these
 * servers, and read the last entry of received to see where a request went. Other tests replay
 * BlumBlumShubRandom, and feed HttpRequest and MimeBodyPart raw bytes to watch their decoder
 * threads end.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
 * HttpClientRequest, HttpConnection and Transport.retrieve against a local HTTP
 * and HTTPS server (the HTTPS server uses the key of the test card), and
 * HttpRequest reading a posted body.
 */
class HttpClientTest {

	private static HttpServer http;
	private static HttpsServer https;
	/**
	 * Server threads add entries while test threads read them, hence the synchronized list.
	 */
	private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Shared across all tests and never reset, so only the first /busy request of the whole run
	 * gets 503.
	 */
	private static int busy = 0;

	@BeforeAll
	static void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		KeyStore card = KeyStore.getInstance("PKCS12");
		// The HTTPS server presents the test card's key and certificate.
		card.load(new FileInputStream("stubs/card/testcard.p12"), "123456".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(card, "123456".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source make the JDK use its
		// defaults.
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

	/**
	 * Every exchange is recorded before it is answered, including the redirect and the error
	 * replies.
	 */
	private static void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		received.add(ex.getRequestMethod() + " " + path);
		byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
		int status = 200;
		if ("/moved".equals(path)) {
			// A relative target, so the client must resolve it against /moved to reach /page.
			ex.getResponseHeaders().add("Location", "page");
			status = 302;
		} else if ("/echo".equals(path)) {
			body = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				+ " " + ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
		} else if ("/busy".equals(path) && busy++ == 0 || "/missing".equals(path)) {
			status = "/busy".equals(path) ? 503 : 404;
		}
		ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		// A length of -1 sends the 302 with no body; every other status gets a fixed length.
		ex.sendResponseHeaders(status, status == 302 ? -1 : body.length);
		ex.getResponseBody().write(status == 302 ? new byte[0] : body);
		ex.close();
	}

	private static String url(HttpServer server, String path) {
		return (server == https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Content type "text/plain" is sent only when there is a body to post.
	 */
	private static String fetch(String url, byte[] post, boolean validate) throws Exception {
		HttpClientRequest request = new HttpClientRequest(url, new RetrievalHandler(new Random()), 5000, 5000, validate, 5000,
			null, post, null == post ? null : "text/plain", true);
		// writeRequest must come before readResponse.
		request.writeRequest();
		return new String(request.readResponse().getData(), StandardCharsets.UTF_8);
	}

	@Test
	void httpRequest2GetsPostsAndFollowsRedirect() throws Exception {
		assertEquals("hello", fetch(url(http, "/page"), null, false));
		assertEquals("POST data text/plain", fetch(url(http, "/echo"), "data".getBytes(), false));
		assertEquals("hello", fetch(url(http, "/moved"), null, false));
		// The last recorded request shows the redirect was followed with GET to /page.
		assertEquals("GET /page", received.get(received.size() - 1));
	}

	@Test
	void httpRequest2OverTlsChecksCertificate() throws Exception {
		// the test card's certificate is not among the JDK's trusted ones
		assertThrows(IOException.class, () -> fetch(url(https, "/page"), null, false));
		// The connection fails with either value of the flag, since the handshake cannot trust the
		// certificate.
		assertThrows(IOException.class, () -> fetch(url(https, "/page"), null, true));
	}

	@Test
	void httpRequest2ClosesItsConnection() throws Exception {
		// Reads the private field named socket by reflection, so renaming that field breaks this
		// test.
		Field socket = HttpClientRequest.class.getDeclaredField("socket");
		socket.setAccessible(true);
		// /missing makes readResponse throw SignerStatusException, so the socket must be closed on
		// the error path as well.
		for (String path : new String[] { "/page", "/missing" }) {
			HttpClientRequest request = new HttpClientRequest(url(http, path), new RetrievalHandler(new Random()), 5000, 5000, true, 5000,
				null, null, null, true);
			request.writeRequest();
			try {
				request.readResponse();
			} catch (SignerStatusException e) {
				// 404
			}
			assertTrue(((Socket) socket.get(request)).isClosed(), path);
		}
	}

	@Test
	void httpConnectionGetsAndPosts() throws Exception {
		HttpConnection get = new HttpConnection(url(http, "/moved"), 5000, null, null, null);
		assertEquals("hello", new String(get.execute().getData(), StandardCharsets.UTF_8));
		HttpConnection post = new HttpConnection(url(http, "/echo"), 5000, null, "data".getBytes(), "text/plain");
		// A POST needs writeBody before execute; the GET above calls execute alone.
		post.writeBody();
		assertEquals("POST data text/plain", new String(post.execute().getData(), StandardCharsets.UTF_8));
	}

	@Test
	void retrieveFetchesAsOpenUrlDoes() throws Exception {
		Transport.retrieve(url(http, "/finish?id=1"), true, new RetrievalHandler(new BlumBlumShubRandom(new Random())),
			1, Integer.MAX_VALUE, false);
		// Only the path is recorded, because answer uses getPath and the query ?id=1 is dropped.
		assertEquals("GET /finish", received.get(received.size() - 1));
	}

	@Test
	void blumBlumShubRandomGivesLow42BytesOfEachRound() throws Exception {
		// n and x as BlumBlumShubRandom makes them from the same seed
		Random seed = new Random(22);
		// Rebuilds n from two 512-bit probable primes drawn from Random(22), in the same order as
		// the generator draws them.
		BigInteger n = new BigInteger(512, 100, seed).multiply(new BigInteger(512, 100, seed));
		byte[] b = new byte[86];
		// Draws until bit 2 of the first byte is set, then keeps only its low 3 bits, so x has
		// exactly 85*8+3 = 683 bits.
		do {
			seed.nextBytes(b);
		} while ((b[0] & 0x04) == 0);
		b[0] &= 0x07;
		BigInteger x = new BigInteger(1, b);
		byte[] out = new byte[42 * 300];
		// The same seed 22 makes the generator build the same n and x.
		new BlumBlumShubRandom(new Random(22)).nextBytes(out);
		for (int i = 0; i < 300; i++) {
			BigInteger x3 = x.modPow(BigInteger.valueOf(3), n);
			// The next state is x^3 mod n with its low 341 bits dropped; only 336 of those low
			// bits are output.
			x = x3.shiftRight(341);
			// 01 and the low 336 bits of x^3, also when they start with zeros
			byte[] low = x3.mod(BigInteger.ONE.shiftLeft(336)).setBit(336).toByteArray();
			// setBit(336) makes toByteArray return 43 bytes whose first byte is 0x01, so bytes 1
			// to 42 are the round's output, with leading zeros kept.
			assertArrayEquals(Arrays.copyOfRange(low, 1, 43), Arrays.copyOfRange(out, 42 * i, 42 * i + 42), "round " + i);
		}
	}

	@Test
	void retrieveRestartsOnlyAtGivenStatus() throws Exception {
		RetrievalHandler handler = new RetrievalHandler(new Random());
		// The first /busy call gets 503, which is the status given for a restart, so retrieval
		// tries again and gets "hello".
		BodyContent answer = Transport.retrieve(url(http, "/busy"), true, handler, 1, 503, false);
		assertEquals("hello", new String(answer.getData(), StandardCharsets.UTF_8));
		// 404 is not the restart status, so retrieval fails instead of retrying.
		assertThrows(SignerStatusException.class,
			() -> Transport.retrieve(url(http, "/missing"), true, handler, 1, 503, false));
	}

	private static HttpRequest post(String contentType, String body, int length) throws Exception {
		// Content-Length is passed separately so that it can disagree with the body.
		String request = "POST / HTTP/1.1\r\nContent-Type: " + contentType + "\r\nContent-Length: " + length + "\r\n\r\n" + body;
		return new HttpRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), true);
	}

	/** @return whether the threads whose name starts so have ended within 3 seconds */
	private static boolean threadsEnd(String namePrefix) throws InterruptedException {
		// Polls 30 times, 100 ms apart, for about 3 seconds in all.
		for (int i = 0; i < 30; i++) {
			boolean running = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				running |= t.getName().startsWith(namePrefix);
			}
			if (!running) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void httpRequestKeepsMultipartTextAsSent() throws Exception {
		HttpRequest request = post("multipart/form-data; boundary=XX",
			"--XX\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\na+b%20c\r\n--XX--\r\n", 67);
		Field params = HttpRequest.class.getDeclaredField("params");
		params.setAccessible(true);
		// A multipart value is not URL-decoded, so "+" and "%20" stay as they were sent.
		assertEquals("a+b%20c", ((Map<?, ?>) params.get(request)).get("f"));
	}

	@Test
	void httpRequestReportsABodyItCannotRead() throws Exception {
		assertThrows(SignerStatusException.class, () -> post("text/plain", "hello", 5));
		// the client stops after 3 of 100 bytes
		assertThrows(IOException.class, () -> post("application/x-www-form-urlencoded", "a=b", 100));
		// Body decoding runs on threads with this name prefix; they must also end when the body is
		// cut short.
		assertTrue(threadsEnd("HTTPPostParamDecoder-"));
		// The part has no closing boundary, so parsing must fail with IOException rather than
		// wait.
		assertThrows(IOException.class, () -> MimeBodyPart.parse(null, new BufferedInputStream(new ByteArrayInputStream(
			"--XX\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nabc".getBytes(StandardCharsets.UTF_8))),
			"Content-Type: multipart/form-data; boundary=XX", null));
		assertTrue(threadsEnd("MimeSubPartDecoder-"));
	}
}
