/*
 * Stand-in for a time-stamp server (an RFC 3161 time-stamp authority reached over HTTP).
 *
 * Answers POST application/timestamp-query on http://localhost:<port>/ with
 * application/timestamp-reply, signing with the test TSA key stubs/tsa/tsa-key.pem
 * (certificate stubs/tsa/tsa.pem, issued by the test CA stubs/card/ca.pem).
 * Refuses (status rejection, badAlg) a request over a hash other than SHA-1/224/256/384/512.
 * Run from the project root, after the build:
 *
 *     java -cp "target/SecSigner.jar:target/lib/*" stubs/tsa/TsaServer.java 8318
 *
 * Port 0 picks a free port; the first line printed names the URL.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TsaServer {

	/** Test policy of the stand-in. */
	static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");

	static final Set<ASN1ObjectIdentifier> HASHES = Set.of(OIWObjectIdentifiers.idSHA1, NISTObjectIdentifiers.id_sha224,
		NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha384, NISTObjectIdentifiers.id_sha512);

	private final TimeStampTokenGenerator tokens;
	/**
	 * Serial numbers count up from the start-up time in milliseconds, one per request, while RFC
	 * 3161 asks a TSA for a serial unique to each token, so uniqueness across restarts here
	 * depends only on the clock.
	 */
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	TsaServer(String certFile, String keyFile) throws Exception {
		X509Certificate cert;
		PrivateKey key;
		try (PEMParser pc = new PEMParser(new FileReader(certFile)); PEMParser pk = new PEMParser(new FileReader(keyFile))) {
			cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) pc.readObject());
			key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pk.readObject());
		}
		tokens = new TimeStampTokenGenerator(
			new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert),
			new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
			POLICY);
		tokens.addCertificates(new JcaCertStore(List.of(cert)));
	}

	/** Answers one time-stamp query. */
	void handle(HttpExchange ex) throws IOException {
		try (ex) {
			if (!"POST".equals(ex.getRequestMethod())
				|| !"application/timestamp-query".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			byte[] query = readAll(ex.getRequestBody());
			// a response generator collects failure bits, so one for each request
			TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokens, HASHES);
			TimeStampResponse response;
			try {
				TimeStampRequest request = new TimeStampRequest(query);
				response = generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
				System.out.println("Time-stamp request: status " + response.getStatus()
					+ (null == response.getStatusString() ? "" : " " + response.getStatusString()));
			} catch (Exception e) {
				response = generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
					"bad request: " + e.getMessage());
				System.out.println("Bad time-stamp request: " + e);
			}
			byte[] reply = response.getEncoded();
			ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
		TsaServer tsa = new TsaServer("stubs/tsa/tsa.pem", "stubs/tsa/tsa-key.pem");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", tsa::handle);
		server.start();
		System.out.println("TSA stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
	}
}
