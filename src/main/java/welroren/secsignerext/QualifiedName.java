/*
 * Holds a name/value pair and splits its qualified name at the first colon into a prefix and a
 * local name. The prefix is resolved to a namespace URI through the shared ElementData on each
 * call, not cached. Comparison orders by the resolved URI and then the local name, never by the
 * prefix.
 */
package welroren.secsignerext;

public class QualifiedName extends XmlNode implements Comparable<QualifiedName>, NamespaceResolver {
	
  private ElementData namespaces;
  private String prefix;
  private String localName;
	private String value;
  
  public QualifiedName(ElementData namespaces, String qName, String value) {
  	this.namespaces = namespaces;
  	this.value = value;
  	// For example, "ds:Signature" gives prefix "ds" and local name "Signature". ":a" and "a:" fail
  	// the bounds test, so they keep a null prefix with the whole string as the local name.
  	int posOfColon = qName.indexOf(':');
    if ((posOfColon > 0)&&(posOfColon+1 < qName.length())) {
    	prefix = qName.substring(0, posOfColon);
    	localName = qName.substring(posOfColon+1);
    } else {
    	prefix = null;
    	localName = qName;
    }
  }
  
  public String getPrefix() { return prefix; }
  
  public String getNamespaceUri() {
  	// An unprefixed name reports "" without any lookup.
  	return prefix==null?"":namespaces.findNamespaceUri(prefix);
  }
  
  @Override
  public String resolveNamespace(String s) {
  	return this.namespaces.findNamespaceUri(s);
  }
  
  public String getLocalName() { return localName; }
  
  public String getQualifiedName() {
    if (null != prefix) {
      return prefix+""+localName;
    }
    return localName;
  }
  
  public String getText(boolean cleanUp) {
  	String r = value;
  	if (cleanUp) {
  		r = StringUtil.normalize(r);
  		r = StringUtil.replace(r, "", "");
  		r = StringUtil.replace(r, "", "");
  		r = StringUtil.replace(r, "", "");
  		r = StringUtil.replace(r, "\t", "");
  		r = StringUtil.replace(r, new String(new char[]{}), "");
  		r = StringUtil.replace(r, new String(new char[]{}), "");
  	}
  	return r;
  }
  
  /**
   * Two names with different prefixes bound to the same URI, such as "a:x" and "b:x", compare as
   * 0.
   */
  public int compareTo(QualifiedName qname) {
  	int result = 0;
  	result = getNamespaceUri().compareTo(qname.getNamespaceUri());
  	if (result != 0) {
  		return result;
  	}
  	result = getLocalName().compareTo(qname.getLocalName());
  	return result;
  }
  
	@Override
	public String toString() { return getText(false); }
}
