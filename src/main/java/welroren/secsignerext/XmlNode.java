package welroren.secsignerext;

/**
 * A node of an XML tree (element, text or attribute name). It knows its
 * parent; an element keeps its child nodes in {@link #children}.
 */
public abstract class XmlNode {

	/** The child nodes of an element, null while it has none. */
	protected NodeList children;

	private NamespaceScope parent;

	/** @return the element (or document) this node belongs to, null for a root */
	public NamespaceScope getParent() {
		return parent;
	}

	/** @param parent the element (or document) this node belongs to */
	public void setParent(NamespaceScope parent) {
		this.parent = parent;
	}

	/** Resolve a namespace prefix in the scope of this node, i.e. that of its parent.
	 * 
	 * @param prefix the namespace prefix, "" for the default namespace.
	 * @return the namespace URI, null if the prefix is not declared.
	 */
	public String resolveNamespace(String prefix) {
		return null == parent ? null : parent.resolveNamespace(prefix);
	}
}
