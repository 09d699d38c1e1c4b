package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class XmlElement extends NamespaceScope implements NamespaceResolver {
	private ElementData data;
	
	public XmlElement(ElementData data) {
		this.data = data; 
		this.data.setOwner(this);
	}
	
	public XmlElement(String prefix, String localName) {
		data = new ElementData(this, prefix, localName, false);
	}
	
	protected XmlElement() {
		// For internal use only.
	}
	
	/** A convenience method to add an XmlElementNode as a child to this element node.
	 * 
	 * @param e is the element node to add as a child to this element.
	 */
	public void addElement(XmlElement e) {
		insertChild(null, e, true);
	}
	
	/** A convenience method to add an XmlElementNode as a child to this element node.
	 * 
	 * @param e is the element node to add as a child to this element.
	 */
	public void addElementUnchecked(XmlElement e) {
		insertChild(null, e, false);
	}
	
	private final void insertChild(Integer atIndex, XmlElement e, boolean doCheck) {		
		if (null==this.children) {
			this.children = new NodeList();
		}
		if (doCheck) {
			if (null != atIndex) {
				this.children.insert(atIndex.intValue(), e);
			} else {
				this.children.add(e);
			}
		} else {
			if (null != atIndex) {
				throw new IllegalArgumentException("The combination of an insert index with the parameter no-check is not support in XmlElementNode.addChild().");
			} 
			this.children.addUnchecked(e);
		}
		e.setParent(this);
		data.setEmpty(false);
	}
	
	/** A convenience method to add a text node to this element node.
	 * 
	 * @param e is the text node to add to this element.
	 */
	public void addContent(TextNode e) {
		addContent(e, true);
	}
	
	/** A convenience method to add a text node to this element node.
	 * 
	 * @param e is the text node to add to this element.
	 * @param checkIfAlreadyPresent whether the node is added with the check of the node list.
	 */
	public void addContent(TextNode e, boolean checkIfAlreadyPresent) {
		if (null==this.children) {
			this.children = new NodeList();
		}
		if (checkIfAlreadyPresent) {
			this.children.add(e);
		} else {
			this.children.addUnchecked(e);
		}
		e.setParent(this);
	}
	
	/** A convenience method to get a named child node.
	 * 
	 * @param nsprefix the namespace prefix. This parameter can be null, in which case only localName 
	 * is used for finding the child.
	 * @param localName the local name of the child.
	 * @throws ParseException if there are multiple such children.
	 * @return the child, or null if no such child was found.
	 */
	public XmlElement getChild(String nsprefix, String localName) throws ParseException {
		XmlElement[] children = getChildren(nsprefix, localName);
		if (null == children) return null;
		if (children.length > 1) {
			throw new ParseException("There is another child named "+localName, 0);
		}
		return children[0];
	}
	
	/** A convenience method to get a list of all children with the specified local name.
	 * 
	 * @param nsprefix the namespace prefix. This parameter can be null, in which case only localName 
	 * is used for finding the child.
	 * @param localName the local name of the children.
	 * @return the array of children found
	 */
	public XmlElement[] getChildren(String nsprefix, String localName) {
		NodeList result = null;
		if (this.children != null) {
			result = new NodeList();
			Iterator it = this.children.iterator();
			while (it.hasNext()) {
				XmlNode node = (XmlNode) it.next();
				if (node instanceof XmlElement) {
					XmlElement cNode = (XmlElement) node;
					boolean bLocalNameOk = true;
					if (null != localName) {
						bLocalNameOk = localName.equalsIgnoreCase(cNode.getLocalName());
					}
					boolean bPrefixOk = true;
					if (null != nsprefix) {
						bPrefixOk = nsprefix.equalsIgnoreCase(cNode.getPrefix());
					}
					if ((bLocalNameOk)&&(bPrefixOk)) {
						result.add(cNode);
					}
				}
			}
		}
		return (null==result) || (result.size()==0) ? null : result.toElementArray();
	}
	
	/** Get the text node of this element.
	 * 
	 * @return the text node instance, if this element contains text.
	 */
	public TextNode getTextNode() {
		if (null != this.children) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				XmlNode node = (XmlNode) it.next();
				if (node instanceof TextNode) {
					return (TextNode) node;
				}
			}
		}
		return null;
	}
	
	/** Encode the element along with it's children as UTF-8 encoded String. 
	 * 
	 * @return the encoded element.
	 * @throws ParseException
	 */
	public String toXmlString() throws ParseException {
		return encode(null, new HashMap(), 1);
	}
	
	/** Convert the element into String and write it
   * to a provided stream. The output of this
   * operation can be parsed again into the
   * corresponding data structures.
   * @param w the Writer stream to write to.
   * @param visibility the node list to apply as a filter to choose the elements to export.
   * @param parentNS the namespace prefixes that are already available
   * in the parent context. The list maps from the namespace prefix as
   * a String to the namespace URI.
   * @param outputEncoding defines which encoding to use for the data output.
   * @throws ParseException
   * @throws IOException
   */
	public void writeTo(Writer w, NodeList visibility, Map<String, String> parentNS, int outputEncoding)
			throws ParseException, IOException {
		if (!parentNS.containsKey("")) parentNS.put("", "");
		TreeSet<String> additionalNsDecls = null;
		if (outputEncoding == 3) {
			additionalNsDecls = new TreeSet<String>();
			collectPrefixes(additionalNsDecls);
		}
		LinkedHashMap<String, String> nsDecls = new LinkedHashMap<String, String>();
		String start = data.encodeStartTag(parentNS, additionalNsDecls, outputEncoding, nsDecls);
		HashMap<String,String> newNS = new HashMap<String, String>();
		newNS.putAll(parentNS);
		newNS.putAll(nsDecls);
		w.write(start);
		writeContent(w, visibility, newNS, outputEncoding); // End finally print the encoding of all children, ignoring the removed ones.
		String end = null;
		if ((!data.isEmpty())||(outputEncoding!=1)) {
			end = data.encodeEndTag();
		}
		if (null != end) w.write(end);
	}
	
	/** Get the text of the first text node contained in this element.
	 * 
	 * @return the text, or null if this element has no text node.
	 */
	public String getText() {
		TextNode txtNode = getTextNode();
		return null==txtNode ? null : txtNode.getTextContent();
	}
	
	/** Convert the element into a String. The output of this
	 * operation can be parsed again into the
	 * corresponding data structures.
	 * @param nodeList the node list to apply as a filter to choose the elements to export.
	 * @param parentNS the namespace prefixes that are already available
	 * in the parent context. The list maps from the namespace prefix as
	 * a String to the namespace URI.
	 * @param outputEncoding defines which encoding to use for the data output.
	 * @throws ParseException
	 */
	public String encode(NodeList nodeList, Map<String, String> parentNS, int outputEncoding) throws ParseException {
		byte[] bytes = encodeBytes(nodeList, parentNS, outputEncoding);
		try {
			return new String(bytes, 0, bytes.length, "UTF-8");
		} catch(UnsupportedEncodingException uee) {
			Log.exception(uee);
			throw new ParseException(uee.getMessage(), bytes.length);
		}
	}
	
	/** Write the element in UTF-8 encoding into a byte array.
	 * 
	 * @return the encoded element.
	 * @throws ParseException
	 */
	public byte[] toBytes() throws ParseException {
		return encodeBytes(null, new HashMap(), 1);
	}
	
	/** Convert the element into bytes. The output of this
	 * operation can be parsed again into the
	 * corresponding data structures. The encoding
	 * is done in UTF-8.
	 * @param nodeList the node list to apply as a filter to choose the elements to export.
	 * @param parentNS the namespace prefixes that are already available
	 * in the parent context. The list maps from the namespace prefix as
	 * a String to the namespace URI.
	 * @param outputEncoding defines which encoding to use for the data output.
	 * @throws ParseException
	 */
	private final byte[] encodeBytes(NodeList nodeList, Map<String, String> parentNS, int outputEncoding) throws ParseException {
		ExposedBuffer bout = new ExposedBuffer();
		try {
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(bout, "UTF-8"));
			writeTo(w, nodeList, parentNS, outputEncoding);
			w.flush();
			return bout.copyBytes(true);
		} catch (Exception ex) {
			Log.exception(ex);
			throw new ParseException(ex.getMessage(), bout.size());
		}
	}
	
	@Override
	public String toString() {
		try {
			return toXmlString();
		} catch (ParseException e) {
			Log.exception(e);
			return "Could not encode this XML element: "+e;
		}
	}
	
	public String getPrefix() {
		return data.getElementPrefix();
	}
	
	public String getLocalName() {
		return data.getElementLocalName();
	}
	
	public String getAttribute(String qName) {
		return data.getAttribute(qName);
	}
	
	public void setAttribute(String qName, String value) {
		data.putAttribute(qName, value);
	}
	
	@Override
	public TreeMap<String, String> getNamespaces() {
		TreeMap<String, String> result = new TreeMap<String, String>();
		NamespaceScope parent = getParent();
		if (null!=parent) {
			TreeMap<String, String> parentNS = parent.getNamespaces();
			if (null != parentNS) {
				result.putAll(parentNS);
			}
		}
		result.putAll(data.getNamespaceDeclarations());
		return result;
	}
	
	private final void collectPrefixes(Set<String> knownPrefixes) {
		String mynamespace = getPrefix();
		if (mynamespace == null) {
			knownPrefixes.add("");
		} else {
			knownPrefixes.add(mynamespace);
		}
		Iterator it = data.attributeIterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String ns = ((QualifiedName)entry.getValue()).getPrefix();
			if (null != ns) {
				knownPrefixes.add(ns);
			}
		}
	}
	
	/** Get a namespace URI for a given prefix. Since this
	 * is a XmlElementNode, the namespace prefix lookup has
	 * the scope of the parent node plus the namespace
	 * prefixes which are local to the element.
	 * @param prefix the namespace prefix. The prefix "xml"
	 * is predefined with http://www.w3.org/XML/1998/namespace
	 * @return the URI associated with the namespace prefix.
	 */
	@Override
	public String resolveNamespace(String prefix) {
		if ("xml".equals(prefix)) return "http://www.w3.org/XML/1998/namespace";
		String result = data.getNamespaceDeclarations().get(prefix);
		if (null == result) {
			NamespaceScope parent = getParent();
			if (null != parent) {
				if (!(parent instanceof Document)) {
					result = parent.resolveNamespace(prefix);
				}
			}
		}
		return result;
	}

  private class ExposedBuffer extends ByteArrayOutputStream {
  	  @Override
  	  public synchronized byte[] toByteArray() {
  	      return buf;
  	  }
  	  public byte[] copyBytes(boolean restrictToContentSize) {
  	  	if (!restrictToContentSize) return toByteArray();
  	  	byte[] copy = new byte[count];
  	  	System.arraycopy(buf, 0, copy, 0, count);
  	  	return copy;
  	  }
    }

	public void declareNamespace(String prefix, String nsUri) {
		data.addNamespace(prefix, nsUri);
	}
	
	/** Write all contained elements to the respective writer object.
	 * 
	 * @param w is a writer instance for data output.
	 * @param nodeList is a list of those elements that have to be
	 * included in the output.
	 * @param parentNS
	 * @param outputEncoding
	 * @throws ParseException
	 * @throws IOException
	 */
	public void writeContent(Writer w, NodeList nodeList, Map<String, String> parentNS, int outputEncoding)
			throws ParseException, IOException {
		if (this.children == null) {
			return;
		}
	  Iterator it = this.children.iterator();
	  while (it.hasNext()) {
	  	XmlNode node = (XmlNode) it.next();
	  	boolean addToOutput = true;
	  	if (null != nodeList) {
	  		addToOutput = nodeList.contains(node);
	  	}
	  	if (addToOutput) {
		  	if (node instanceof XmlElement) {
		  		((XmlElement)node).writeTo(w, nodeList, parentNS, outputEncoding);
		  	} else {
		  		// This is a text node, simply output the text
		  		String sText = ((TextNode)node).encode(outputEncoding);
		  		if (outputEncoding != 1) {
		  			// Replace special characters for all encodings except encoding 1.
		  			String sNormalized = StringUtil.normalize(sText);
		  			int len = sNormalized.length();
		  			StringBuilder sb = new StringBuilder(len);
		  			for (int i = 0; i < len; i++) {
		  				char c = sNormalized.charAt(i);
		  				if (c == '&') {
		  					sb.append("");
		  				} else if (c == '<') {
		  					sb.append("");
		  				} else if (c == '>') {
		  					sb.append("");
		  				} else if (c == '\r') {
		  					sb.append("");
		  				} else {
		  					sb.append(c);
		  				}
		  			}
		  			sText = sb.toString();
		  		}
		  		w.write(sText);
		  	}
	  	}
	  }
	}
	
	@Override
	public XmlElement clone() {
		XmlElement cloned = new XmlElement();
  	cloned.data=data.clone();
  	cloned.data.setOwner(cloned);
  	if (this.children != null) {
  		Iterator it = this.children.iterator();
  		cloned.children = new NodeList();
  		while (it.hasNext()) {
  			XmlNode n = (XmlNode) it.next();
  			// child elements are copied, the original keeps its own; text nodes are shared
  			if (n instanceof XmlElement) {
  				n = ((XmlElement) n).clone();
  				n.setParent(cloned);
  			}
  			cloned.children.add(n);
  		}
  	}
  	// replace namespaces
		Map m = getNamespaces();
		Iterator it = m.keySet().iterator();
		while (it.hasNext()) {
			String prefix = (String)it.next();
			cloned.declareNamespace(prefix, (String)m.get(prefix));
		}
  	return cloned;
	}
}
