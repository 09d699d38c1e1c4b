package welroren.secsignerext;

/**
 * The text content of an XML element.
 */
public class TextNode extends XmlNode {

	private String value;

	private boolean escape;

	/** Construct a text node whose text holds no markup characters and is written as it is.
	 * 
	 * @param text the text, e.g. a number.
	 */
	public TextNode(String text) {
		this(text, false);
	}

	/** Construct a text node.
	 * 
	 * @param text the text.
	 * @param escape whether the markup characters of the text are written as
	 * character references, as any text from outside needs.
	 */
	public TextNode(String text, boolean escape) {
		this.value = text;
		this.escape = escape;
	}

	/** @return the text */
	public String getValue() {
		return value;
	}

	/** @return the text */
	public String getTextContent() {
		return value;
	}

	/** Encode the text for the output.
	 * 
	 * @param encoding the output encoding of the element, 1 for XML.
	 * @return the text, escaped for XML output if this node escapes.
	 */
	public String encode(int encoding) {
		return (encoding == 1 && escape) ? escape(value, false) : value;
	}

	/** Replace the characters that can't stand as they are in XML text or attribute values. */
	static String escape(String s, boolean inAttribute) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\r': sb.append("&#13;"); break;
				case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
				case '\n': sb.append(inAttribute ? "&#10;" : "\n"); break;
				case '\t': sb.append(inAttribute ? "&#9;" : "\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
