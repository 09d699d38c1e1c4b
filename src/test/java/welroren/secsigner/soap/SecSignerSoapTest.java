/*
 * Starts the SOAP server once on a free local port and drives it over HTTP the way a client would.
 * startServer writes a properties file naming the test card and CA certificate into a temporary
 * program folder, and puts that folder's SecSigner.jar first on java.class.path; the old value is
 * restored after all tests. call wraps a body in a SOAP envelope and posts it, or sends a plain
 * GET when the body is null, and returns the status and text. resultRecords turns a response back
 * into SignatureRecord objects, and assertSignatureValid checks each one as a detached CMS
 * signature.
 */
package welroren.secsigner.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsigner.ext.Gui;
import welroren.secsignerext.XmlBinder;
import welroren.secsignerext.XmlElement;
import welroren.secsignerext.XmlParser;
import welroren.secsignersigg.SignatureRecord;

/**
 * The SOAP server on a free local port, with the test card beside its SecSigner.jar.
 */
class SecSignerSoapTest {

	@TempDir
	static Path programDir;

	private static String classPath;

	private static URL url;

	@BeforeAll
	static void startServer() throws Exception {
		// The copied default properties get the card and CA paths appended; the leading newline
		// keeps the first new key off the last line of the copied file.
		Path props = Files.copy(Paths.get("src/main/resources/secsigner.properties"), programDir.resolve("secsigner.properties"));
		// Backslashes become slashes because Properties reads a backslash as an escape, and
		// ISO-8859-1 is the charset Properties.load uses for byte streams.
		Files.write(props, ("\nCardPseFile=" + new File("stubs/card/testcard.p12").getAbsolutePath().replace('\\', '/')
			+ "\nTrustedCACertificates=" + new File("stubs/card/ca.cer").getAbsolutePath().replace('\\', '/') + "\n")
			.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
		// java.class.path is shared by the whole JVM, so the old value is kept for
		// restoreClassPath and later test classes see it again.
		classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", programDir.resolve("SecSigner.jar") + File.pathSeparator + classPath);
		int port;
		// A socket on port 0 gets a free port from the system and is closed at once, so the server
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SecSignerSoap server = new SecSignerSoap(port, null, null, false);
		// SecSignerSoap is a Thread; as a daemon it needs no stopping for the test JVM to end.
		server.setDaemon(true);
		server.start();
		url = new URL("http://localhost:" + port + "/");
	}

	@AfterAll
	static void restoreClassPath() {
		System.setProperty("java.class.path", classPath);
	}

	/** @return the HTTP status code, a blank and the body */
	private static String call(String soapBody) throws Exception {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// Without a body no output is opened and the request stays a GET, which the server answers
		// with its WSDL.
		if (null != soapBody) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:t=\"http://welroren.de/ws/SecPKI/\"><s:Body>" + soapBody + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// getInputStream throws for status 400 and above, so the body of a fault response is read
		// from the error stream.
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			in.transferTo(body);
		}
		// The result is the three-digit code, a blank and the body, for example "500 <...>";
		// callers strip the first four characters to get the XML.
		return code + " " + body.toString("UTF-8");
	}

	/**
	 * Wraps each base64 document in its own SignatureRecordElem, all inside one SignatureRecord
	 * element, in the given order.
	 */
	private static String records(String... documents) {
		StringBuilder sb = new StringBuilder("<t:SignatureRecord>");
		for (String d : documents) {
			sb.append("<t:SignatureRecordElem><t:Document>").append(d).append("</t:Document></t:SignatureRecordElem>");
		}
		return sb.append("</t:SignatureRecord>").toString();
	}

	/** @return the records of a sign or verify response */
	private static SignatureRecord[] resultRecords(String response, String op) throws Exception {
		// substring(4) removes the status and the blank; op is Sign or Verify, which gives the
		// SignResult/SignRes or VerifyResult/VerifyRes path to the records.
		XmlElement body = XmlParser.parse(response.substring(4).getBytes(StandardCharsets.UTF_8)).getChild(null, "Body");
		XmlElement res = body.getChild(null, op + "Result").getChild(null, op + "Res");
		return (SignatureRecord[]) XmlBinder.unmarshal(SignatureRecord[].class, res.getChild(null, "SignatureRecord"));
	}

	private static void assertSignatureValid(SignatureRecord rec) throws Exception {
		// The signature is detached, so the document is passed in beside it; the first signer's
		// certificate is found among the embedded ones by its signer ID.
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(rec.getDocument()), rec.getSignature());
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	@Test
	void getReturnsWsdlOfSignAndVerify() throws Exception {
		String wsdl = call(null);
		assertTrue(wsdl.startsWith("200 "));
		XmlElement definitions = XmlParser.parse(wsdl.substring(4).getBytes(StandardCharsets.UTF_8));
		// The portType of the WSDL holds exactly two operations, sign and verify.
		assertEquals(2, definitions.getChild("wsdl", "portType").getChildren("wsdl", "operation").length);
		assertTrue(wsdl.contains("<xsd:complexType name=\"SignatureRecord\">"));
		assertTrue(wsdl.contains("name=\"AttributeCert\""));
	}

	@Test
	void signSignsEveryRecordAfterOnePin() throws Exception {
		try (Gui gui = new Gui("123456")) {
			// Two records go in one request. The Gui counts PIN dialogs, and the count of 1 at the
			// end shows both were signed after one PIN entry. Documents come back in request
			// order, as the check on the second shows.
			String res = call("<t:sign><t:SignReq>" + records("SGVsbG8=", "V29ybGQ=") + "<t:Modal>true</t:Modal></t:SignReq></t:sign>");
			assertTrue(res.startsWith("200 "), res);
			SignatureRecord[] recs = resultRecords(res, "Sign");
			assertEquals(2, recs.length);
			assertEquals("World", new String(recs[1].getDocument(), StandardCharsets.UTF_8));
			for (SignatureRecord rec : recs) {
				assertSignatureValid(rec);
			}
			assertEquals(1, gui.pinDialogs);
		}
	}

	@Test
	void cancelledPinDialogGivesFault602() throws Exception {
		try (Gui gui = new Gui(null)) {
			String res = call("<t:sign><t:SignReq>" + records("SGVsbG8=") + "</t:SignReq></t:sign>");
			// With a null PIN the server answers with HTTP 500 and a SOAP fault whose code is 602.
			assertTrue(res.startsWith("500 ") && res.contains("<faultcode>602</faultcode>"), res);
		}
	}

	@Test
	void verifyPassesTheRecordsToTheSigner() throws Exception {
		SignatureRecord signed;
		try (Gui gui = new Gui("123456")) {
			signed = resultRecords(call("<t:sign><t:SignReq>" + records("SGVsbG8=") + "</t:SignReq></t:sign>"), "Sign")[0];
		}
		// The signature from the first call is sent back base64-encoded with the same document;
		// ResultCode 1 is what the test expects for this untouched pair.
		String b64 = java.util.Base64.getEncoder().encodeToString(signed.getSignature());
		try (Gui gui = new Gui("123456")) {
			String res = call("<t:verify><t:VerifyReq><t:SignatureRecord><t:SignatureRecordElem><t:Document>SGVsbG8=</t:Document><t:Signature>"
				+ b64 + "</t:Signature></t:SignatureRecordElem></t:SignatureRecord></t:VerifyReq></t:verify>");
			assertTrue(res.contains("<ResultCode>1</ResultCode>"), res);
			assertEquals(1, resultRecords(res, "Verify").length);
		}
	}

	@Test
	void unknownOperationGetsNoAnswerAndServerGoesOn() throws Exception {
		// An unknown operation gets its connection closed without a response, which
		// HttpURLConnection reports as an IOException; the GET after it shows the server still
		// serves.
		assertThrows(java.io.IOException.class, () -> call("<t:frobnicate><t:Req/></t:frobnicate>"));
		assertTrue(call(null).startsWith("200 "));
	}
}
