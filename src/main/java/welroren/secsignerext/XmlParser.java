package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML documents into trees of {@link XmlElement}s with the SAX parser
 * of the Java runtime. Document type declarations are refused.
 */
public class XmlParser extends DefaultHandler implements LexicalHandler {

	private final ElementStack stack = new ElementStack();

	private final StringBuilder text = new StringBuilder();

	private final List<String[]> newNamespaces = new ArrayList<String[]>();

	private XmlElement root;

	private XmlParser() {
	}

	/** Parse an XML document whose encoding its XML declaration (or byte order mark) tells.
	 * 
	 * @param data the document.
	 * @return the root element.
	 * @throws ParseException if the document is no well-formed XML.
	 */
	public static XmlElement parse(byte[] data) throws ParseException {
		return parse(data, null);
	}

	/** Parse an XML document.
	 * 
	 * @param data the document.
	 * @param encoding the charset of the document (e.g. from the HTTP header), which
	 * takes precedence over its XML declaration; null to take the one the document tells.
	 * @return the root element.
	 * @throws ParseException if the document is no well-formed XML.
	 */
	public static XmlElement parse(byte[] data, String encoding) throws ParseException {
		InputSource source = new InputSource(new ByteArrayInputStream(data));
		if (null != encoding) {
			source.setEncoding(encoding);
		}
		XmlParser handler = new XmlParser();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			parser.parse(source, handler);
		} catch (SAXParseException ex) {
			throw new ParseException("XML error in line " + ex.getLineNumber() + " column "
				+ ex.getColumnNumber() + ": " + ex.getMessage(), 0);
		} catch (Exception ex) {
			throw new ParseException("Could not parse the XML document: " + ex, 0);
		} finally {
			handler.stack.release();
		}
		return handler.root;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		newNamespaces.add(new String[] { prefix, uri });
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		addText();
		int colon = qName.indexOf(':');
		XmlElement element = new XmlElement(colon > 0 ? qName.substring(0, colon) : null, localName);
		for (String[] ns : newNamespaces) {
			element.declareNamespace(ns[0], ns[1]);
		}
		newNamespaces.clear();
		for (int i = 0; i < attributes.getLength(); i++) {
			element.setAttribute(attributes.getQName(i), attributes.getValue(i));
		}
		if (0 == stack.size()) {
			root = element;
		} else {
			stack.peek().addElementUnchecked(element);
		}
		stack.push(element);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		addText();
		stack.pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	/** Add the text read so far to the current element; text outside the root element is dropped. */
	private void addText() {
		if (text.length() > 0 && stack.size() > 0) {
			stack.peek().addContent(new TextNode(text.toString(), true), false);
		}
		text.setLength(0);
	}

	public void startCDATA() {
		addText();
	}

	public void endCDATA() {
		stack.peek().addContent(new CdataNode(text.toString()), false);
		text.setLength(0);
	}

	public void startDTD(String name, String publicId, String systemId) {
	}

	public void endDTD() {
	}

	public void startEntity(String name) {
	}

	public void endEntity(String name) {
	}

	public void comment(char[] ch, int start, int length) {
	}
}
