package welroren.secsignerext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The name, attributes and namespace declarations of an XML element, and
 * their encoding as start and end tag.
 */
public class ElementData implements Cloneable {

	private XmlElement owner;

	private String prefix;

	private String localName;

	private boolean empty;

	/** The attributes by their qualified name, in the order they were set. */
	private LinkedHashMap<String, QualifiedName> attributes = new LinkedHashMap<String, QualifiedName>();

	/** The namespaces this element declares, by prefix ("" for the default namespace). */
	private TreeMap<String, String> namespaces = new TreeMap<String, String>();

	/** Construct the data of an element.
	 * 
	 * @param owner the element.
	 * @param prefix the namespace prefix of the element name, null for none.
	 * @param localName the local name of the element.
	 * @param empty whether the element is written as an empty-element tag.
	 */
	public ElementData(XmlElement owner, String prefix, String localName, boolean empty) {
		this.owner = owner;
		this.prefix = prefix;
		this.localName = localName;
		this.empty = empty;
	}

	public void setOwner(XmlElement owner) {
		this.owner = owner;
	}

	public String getElementPrefix() {
		return prefix;
	}

	public String getElementLocalName() {
		return localName;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	/** Set an attribute; xmlns and xmlns:prefix declare a namespace instead.
	 * 
	 * @param qName the qualified name of the attribute.
	 * @param value the attribute value.
	 */
	public void putAttribute(String qName, String value) {
		if ("xmlns".equals(qName)) {
			addNamespace("", value);
		} else if (qName.startsWith("xmlns:")) {
			// For xmlns:ds, the prefix is "ds"; 6 is the length of "xmlns:".
			addNamespace(qName.substring(6), value);
		} else {
			// Setting an existing name again replaces the value but keeps its original position in
			// the order.
			attributes.put(qName, new QualifiedName(this, qName, value));
		}
	}

	/** @return the attributes: entries from the qualified name to the attribute as QualifiedName */
	public Iterator<Map.Entry<String, QualifiedName>> attributeIterator() {
		return attributes.entrySet().iterator();
	}

	/** Look up an attribute.
	 * 
	 * @param qName the qualified name of the attribute, e.g. name or xsi:type.
	 * @return the attribute value, null if the element has no such attribute.
	 */
	public String getAttribute(String qName) {
		QualifiedName attribute = attributes.get(qName);
		return null == attribute ? null : attribute.getText(false);
	}

	/** Declare a namespace on this element.
	 * 
	 * @param nsPrefix the prefix, "" or null for the default namespace.
	 * @param nsUri the namespace URI.
	 */
	public void addNamespace(String nsPrefix, String nsUri) {
		// A null prefix is stored as "", because a TreeMap with natural ordering takes no null
		// keys.
		namespaces.put(null == nsPrefix ? "" : nsPrefix, nsUri);
	}

	/** @return the namespaces this element declares, by prefix */
	public Map<String, String> getNamespaceDeclarations() {
		return namespaces;
	}

	/** @return the namespace URI of a prefix in the scope of the element, null if undeclared */
	public String findNamespaceUri(String nsPrefix) {
		// Without an owner, only the namespaces declared on this element are found.
		return null == owner ? namespaces.get(nsPrefix) : owner.resolveNamespace(nsPrefix);
	}

	/** Encode the start tag.
	 * 
	 * @param parentNS the namespaces declared in the output around this element, by prefix.
	 * @param additionalNsDecls prefixes whose namespaces the tag declares as well
	 * (the prefixes the element uses), null for none.
	 * @param outputEncoding the output encoding, 1 for XML (empty-element tags allowed).
	 * @param nsDecls receives the namespaces the tag declares.
	 * @return the start tag.
	 */
	public String encodeStartTag(Map<String, String> parentNS, TreeSet<String> additionalNsDecls,
			int outputEncoding, LinkedHashMap<String, String> nsDecls) {
		TreeMap<String, String> declare = new TreeMap<String, String>();
		if (null != additionalNsDecls) {
			for (String p : additionalNsDecls) {
				String uri = findNamespaceUri(p);
				if (null != uri) {
					declare.put(p, uri);
				}
			}
		}
		// Own declarations go in last, so they win over a URI found in scope for the same prefix.
		declare.putAll(namespaces);
		StringBuilder sb = new StringBuilder("<").append(getQualifiedName());
		// The TreeMap writes declarations sorted by prefix, with the default namespace "" first.
		for (Map.Entry<String, String> ns : declare.entrySet()) {
			// A prefix is declared only when the enclosing output does not already bind it to the
			// same URI; parentNS must not be null. nsDecls collects what is written here.
			if (!ns.getValue().equals(parentNS.get(ns.getKey()))) {
				nsDecls.put(ns.getKey(), ns.getValue());
				sb.append(" xmlns").append(ns.getKey().length() == 0 ? "" : ":" + ns.getKey())
					.append("=\"").append(TextNode.escape(ns.getValue(), true)).append('"');
			}
		}
		for (Map.Entry<String, QualifiedName> attribute : attributes.entrySet()) {
			sb.append(' ').append(attribute.getKey())
				.append("=\"").append(TextNode.escape(attribute.getValue().getText(false), true)).append('"');
		}
		// An empty-element tag is written only for XML output; otherwise the caller must write the
		// end tag.
		sb.append(empty && outputEncoding == 1 ? "/>" : ">");
		return sb.toString();
	}

	/** @return the end tag */
	public String encodeEndTag() {
		return "</" + getQualifiedName() + ">";
	}

	private String getQualifiedName() {
		// An empty prefix is treated the same as null, so no colon is written.
		return (null == prefix || prefix.length() == 0) ? localName : prefix + ":" + localName;
	}

	@Override
	public ElementData clone() {
		ElementData copy = new ElementData(owner, prefix, localName, empty);
		for (Map.Entry<String, QualifiedName> attribute : attributes.entrySet()) {
			// The attributes are put again, so the copy gets its own QualifiedName objects bound
			// to it. The copy keeps the same owner until setOwner is called.
			copy.putAttribute(attribute.getKey(), attribute.getValue().getText(false));
		}
		copy.namespaces.putAll(namespaces);
		return copy;
	}
}
