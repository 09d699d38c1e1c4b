package welroren.xml;

/**
 * A namespace prefix and the namespace URI it stands for in an XPath expression.
 */
public class XmlNameSpaceDef {

	private final String prefix;
	private final String uri;

	/**
	 * @param prefix the prefix used in the expression
	 * @param uri the namespace URI
	 */
	public XmlNameSpaceDef(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	/** @return the prefix used in the expression */
	public String getPrefix() {
		return prefix;
	}

	/** @return the namespace URI */
	public String getUri() {
		return uri;
	}
}
