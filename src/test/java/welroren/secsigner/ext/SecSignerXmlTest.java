/*
 * Signs a small XML order with the test card in two ways and checks where the signature lands and
 * which parts its verification covers. The first way runs SecSignerMain with a file path followed
 * by a marker and reads back the file it writes. The second fills a SignatureRecord and signs it
 * through a SecSigner built from the same card and trust settings, then verifies a copy in which
 * one text was replaced. Every sign or verify call runs inside a Gui opened in try-with-resources,
 * given the test PIN when signing and null otherwise.
 */
package welroren.secsigner.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import welroren.secsignerext.PropertyFile;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * XML signatures: SecSignerMain's !!!embedinxml!!! marker and the verification of the
 * signed XML, and records set as SecSignerWebStart sets them (node path, XPath filters).
 */
class SecSignerXmlTest {

	/**
	 * The order has a note in the urn:notes namespace under the prefix n, which the filters below
	 * reach through a different prefix.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order xmlns:n=\"urn:notes\">"
		+ "<item id=\"1\">Apples</item><item id=\"2\">Pears</item><n:note>by Monday</n:note></order>";

	@TempDir
	Path dir;

	/**
	 * Runs the verify marker on the signed file and joins the messages the Gui collected, one per
	 * line, so a caller can test the last line for the result.
	 */
	private String verifyWithMain(Path signed) throws Exception {
		try (Gui gui = new Gui(null)) {
			SecSignerMainTest.runMain(SecSignerMainTest.CARD_OPTION, SecSignerMainVerifyTest.TRUST_OPTION, signed + "~!!!verify!!!");
			return String.join("\n", gui.messages);
		}
	}

	/**
	 * Namespace awareness must be on, since getElementsByTagNameNS finds nothing in a tree parsed
	 * without it and item(0) would then be null; the first ds:Signature in document order is
	 * returned.
	 */
	private static Element signatureElement(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml))
			.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
	}

	private Path signWithMain() throws Exception {
		Path doc = Files.write(dir.resolve("x.xml"), XML.getBytes(StandardCharsets.UTF_8));
		// The run writes its result beside the input as x-signed.xml, and the next line depends on
		// that name.
		SecSignerMainTest.runMainWithPin(SecSignerMainTest.CARD_OPTION, doc + "~!!!embedinxml!!!");
		return dir.resolve("x-signed.xml");
	}

	@Test
	void embedInXmlMarkerWritesSignedDocument() throws Exception {
		Element sig = signatureElement(Files.readAllBytes(signWithMain()));
		// The signature is a child of the root element, so it sits inside the document it signs;
		// with no other setting the method is RSA with SHA-256, and the signing certificate is
		// embedded once.
		assertEquals("order", sig.getParentNode().getNodeName());
		assertEquals(SignatureMethod.RSA_SHA256, ((Element) sig.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod")
			.item(0)).getAttribute("Algorithm"));
		assertEquals(1, sig.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").getLength());
	}

	@Test
	void signedXmlValidThenInvalidAfterChange() throws Exception {
		Path signed = signWithMain();
		String result = verifyWithMain(signed);
		assertTrue(result.contains("Erika Mustermann") && result.endsWith("Result: valid"), result);
		// Replaces the second item's text inside the signed file; the whole document is covered,
		// so verification must now fail.
		Files.write(signed, new String(Files.readAllBytes(signed), StandardCharsets.UTF_8).replace("Pears", "Plums").getBytes(StandardCharsets.UTF_8));
		assertTrue(verifyWithMain(signed).endsWith("Result: INVALID"));
	}

	private static SecSigner signer() {
		Properties p = new Properties();
		// substring keeps what follows the first 13 and 23 characters of the two command-line
		// options, the parts used here as property values.
		p.setProperty("CardPseFile", SecSignerMainTest.CARD_OPTION.substring(13));
		p.setProperty("TrustedCACertificates", SecSignerMainVerifyTest.TRUST_OPTION.substring(23));
		return new SecSigner(null, new PropertyFile(p));
	}

	/** A record set as SecSignerWebStart sets it. */
	private static SignatureRecord record(String nodePath, XPathTransformFilter... filters) {
		SignatureRecord rec = new SignatureRecord();
		rec.setDocument(XML.getBytes(StandardCharsets.UTF_8));
		rec.setSignatureFormatType(4);
		rec.setXmlDSigTransformFilter(filters);
		// The ID set here reappears as the Id attribute of the ds:Signature element.
		rec.setSignatureID("sig-1");
		// A node path that selects no element makes signing throw, as a later test shows.
		rec.setXmlDSigNodePath(nodePath);
		return rec;
	}

	/**
	 * Signs the record in place with the PIN supplied; the signed XML is read from the record
	 * after the Gui is closed.
	 */
	private static byte[] sign(SignatureRecord rec) throws Exception {
		try (Gui gui = new Gui(SecSignerMainTest.PIN)) {
			signer().sign(new SignatureRecord[] { rec }, null, null, null, null, true);
		}
		return rec.getSignature();
	}

	private static XPathTransformFilter filter(int method, String xpath) {
		XPathTransformFilter f = new XPathTransformFilter();
		f.setTransformMethod(method);
		f.setXPathExpression(xpath);
		// The prefix x is bound to urn:notes, the namespace the document writes as n, so //x:note
		// matches n:note although the prefixes differ.
		f.setNameSpacePrefixDefs(new XmlNameSpaceDef[] { new XmlNameSpaceDef("x", "urn:notes") });
		return f;
	}

	/** Verifies the signed XML after replacing a text, as SecVerifierWebStart passes it. */
	private static int verify(byte[] signed, String nodePath, String text, String changed) throws Exception {
		SignatureRecord rec = new SignatureRecord();
		// String.replace with an empty text and an empty replacement leaves the bytes unchanged,
		// which callers use to verify an untouched signature.
		rec.setSignature(new String(signed, StandardCharsets.UTF_8).replace(text, changed).getBytes(StandardCharsets.UTF_8));
		rec.setXmlDSigNodePath(nodePath);
		try (Gui gui = new Gui(null)) {
			// Returns the status of the single record; the tests expect 1 where only unsigned text
			// changed, and 2 where signed text changed or the signature is looked for at the wrong
			// node.
			return signer().verify(new SignatureRecord[] { rec }, null, true, false, false, true).getStatus();
		}
	}

	@Test
	void nodePathPlacesSignatureAndSubtractedElementMayChange() throws Exception {
		// Filter method 1 with //x:note takes the note out of what is signed, and the path puts
		// the signature inside the item with id 2.
		byte[] signed = sign(record("/order/item[@id='2']", filter(1, "//x:note")));
		Element sig = signatureElement(signed);
		assertEquals("2", ((Element) sig.getParentNode()).getAttribute("id"));
		assertEquals("sig-1", sig.getAttribute("Id"));
		// /order/item[2] reaches the same element by position, and changing the subtracted note
		// keeps the status at 1; Apples lies in the signed part, and an unchanged document checked
		// under the first item fails.
		assertEquals(1, verify(signed, "/order/item[2]", "Monday", "Friday"));
		assertEquals(2, verify(signed, null, "Apples", "Plums"));
		assertEquals(2, verify(signed, "/order/item[1]", "", ""));
	}

	@Test
	void intersectAndUnionSelectSignedPart() throws Exception {
		// Method 0 keeps only the first item and method 2 adds the note back. Traced: Pears lies
		// outside both and may change (status 1), while the note and Apples are signed (status 2).
		byte[] signed = sign(record(null, filter(0, "//item[@id='1']"), filter(2, "//x:note")));
		assertEquals(1, verify(signed, null, "Pears", "Plums"));
		assertEquals(2, verify(signed, null, "Monday", "Friday"));
		assertEquals(2, verify(signed, null, "Apples", "Plums"));
	}

	@Test
	void nodePathSelectingNothingStopsSigning() {
		// record without filters passes an empty array; /order/missing matches nothing, so signing
		// stops before any signature exists.
		SecSignerException e = assertThrows(SecSignerException.class, () -> sign(record("/order/missing")));
		assertTrue(e.getMessage().contains("selects no element"), e.getMessage());
	}

	@Test
	void pssPaddingAndHashAlgorithmOfRecord() throws Exception {
		SignatureRecord rec = record(null);
		// With PSS padding and SHA-512 the SignatureMethod becomes the SHA-512 RSA-MGF1 URI
		// instead of the RSA-SHA256 default seen in the first test.
		rec.setPssPadding(true);
		rec.setHashAlgorithm("SHA-512");
		byte[] signed = sign(rec);
		assertEquals(SignatureMethod.SHA512_RSA_MGF1, ((Element) signatureElement(signed)
			.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod").item(0)).getAttribute("Algorithm"));
		assertEquals(1, verify(signed, null, "", ""));
	}
}
