package welroren.xml.dsig;

import welroren.xml.XmlNameSpaceDef;

/**
 * One XPath of an XPath Filter 2.0 transform of an XML signature: the expression,
 * how its nodes are combined with the signed part (0 intersect, 1 subtract, 2 union)
 * and the namespace prefixes the expression uses.
 */
public class XPathTransformFilter {

	private int transformMethod;
	private String xPathExpression;
	private XmlNameSpaceDef[] nameSpacePrefixDefs;

	/** @return 0 intersect, 1 subtract, 2 union */
	public int getTransformMethod() {
		return transformMethod;
	}

	/** @param transformMethod 0 intersect, 1 subtract, 2 union */
	public void setTransformMethod(int transformMethod) {
		this.transformMethod = transformMethod;
	}

	/** @return the XPath expression */
	public String getXPathExpression() {
		return xPathExpression;
	}

	/** @param xPathExpression the XPath expression */
	public void setXPathExpression(String xPathExpression) {
		this.xPathExpression = xPathExpression;
	}

	/** @return the namespace prefixes the expression uses, can be null */
	public XmlNameSpaceDef[] getNameSpacePrefixDefs() {
		return nameSpacePrefixDefs;
	}

	/** @param nameSpacePrefixDefs the namespace prefixes the expression uses, can be null */
	public void setNameSpacePrefixDefs(XmlNameSpaceDef[] nameSpacePrefixDefs) {
		this.nameSpacePrefixDefs = nameSpacePrefixDefs;
	}
}
