/*
 * Checks that a SignatureRecord array survives XmlBinder.marshal, XmlElement.toBytes,
 * XmlParser.parse and XmlBinder.unmarshal, including escaping, booleans and null entries. Also
 * tests how XmlParser resolves namespaces, reads CDATA and picks a charset. Finally tests that
 * WsdlBuilder describes a bean that holds its own type without repeating the type.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import welroren.secsignersigg.SignatureRecord;

/**
 * XmlBinder and XmlParser, as the SOAP server reads requests and writes responses,
 * and WsdlBuilder, as it describes them.
 */
class XmlBinderTest {

	@Test
	void signatureRecordSurvivesMarshalAndParse() throws Exception {
		SignatureRecord rec = new SignatureRecord();
		// Includes a zero byte and 0xff, so the byte encoding must keep every value.
		rec.setDocument(new byte[] { 0, 1, (byte) 0xff });
		// The file name contains <, & and quotes, all of which must be escaped and restored.
		rec.setDocumentFileName("a<b & \"c\".txt");
		rec.setSignatureFormatType(5);
		rec.setPssPadding(true);
		rec.setIncludeSignersCertificate(Boolean.FALSE);
		// A null entry inside the array must come back as null, not as an empty array.
		rec.setEvidenceRecords(new byte[][] { { 7 }, null });
		XmlElement xml = XmlBinder.marshal(SignatureRecord[].class, new SignatureRecord[] { rec }, "SignatureRecord");

		SignatureRecord[] back = (SignatureRecord[]) XmlBinder.unmarshal(SignatureRecord[].class, XmlParser.parse(xml.toBytes()));
		assertEquals(1, back.length);
		assertArrayEquals(rec.getDocument(), back[0].getDocument());
		assertEquals(rec.getDocumentFileName(), back[0].getDocumentFileName());
		assertEquals(5, back[0].getSignatureFormatType());
		assertTrue(back[0].isPssPadding());
		assertEquals(Boolean.FALSE, back[0].getIncludeSignersCertificate());
		assertArrayEquals(new byte[] { 7 }, back[0].getEvidenceRecords()[0]);
		assertNull(back[0].getEvidenceRecords()[1]);
		// A property that was never set must stay null after the round trip.
		assertNull(back[0].getSignature());
	}

	@Test
	void parserResolvesNamespacesAndHonoursEncoding() throws Exception {
		byte[] latin1 = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a:root xmlns:a=\"urn:a\" xmlns=\"urn:d\">"
			+ "<a:x>Gr\u00fc\u00dfe</a:x><y><![CDATA[<b>]]></y></a:root>").getBytes(StandardCharsets.ISO_8859_1);
		XmlElement root = XmlParser.parse(latin1);
		assertEquals("a", root.getPrefix());
		assertEquals("root", root.getLocalName());
		XmlElement y = root.getChild(null, "y");
		// The unprefixed default namespace declared on the root is inherited by the child.
		assertEquals("urn:d", y.resolveNamespace(""));
		assertEquals("urn:a", y.resolveNamespace("a"));
		// CDATA content comes back literally, with no markup parsed.
		assertEquals("<b>", y.getText());
		assertEquals("Gr\u00fc\u00dfe", root.getChild("a", "x").getText());

		// a charset from outside (the HTTP header) wins over the declaration
		byte[] utf8 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><x>\u00fc</x>".getBytes(StandardCharsets.UTF_8);
		assertEquals("\u00fc", XmlParser.parse(utf8, "UTF-8").getText());
	}

	/** A bean that holds one of its own kind. */
	public static class Node {
		public Node getNext() {
			return null;
		}

		public void setNext(Node next) {
		}
	}

	@Test
	void wsdlOfTypeThatHoldsItselfRefersToIt() throws Exception {
		XmlElement schema = new XmlElement("xsd", "schema");
		schema.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		schema.setAttribute("xmlns:tns", "urn:t");
		TreeSet<String> defined = new TreeSet<String>();
		// The defined set holds the type names already written, which stops the self-reference
		// from adding Node again.
		WsdlBuilder.addType(schema, WsdlBuilder.buildSchemaElement(Node.class, "Node", schema, defined), defined);
		String xsd = new String(schema.toBytes(), StandardCharsets.UTF_8);
		// Exactly two complexTypes are expected: Node and the one for its property Next.
		assertEquals(2, schema.getChildren("xsd", "complexType").length, xsd);
		assertTrue(xsd.contains("<xsd:element name=\"Next\" minOccurs=\"0\" maxOccurs=\"1\" type=\"tns:Next\">"), xsd);
	}
}
