/*
 * A text node that encoding 1 wraps in a CDATA section; any other encoding emits the raw value.
 */
package welroren.secsignerext;

public class CdataNode extends TextNode {

	public CdataNode(String text) {
		super(text);
	}
	
	@Override
	public String encode(int encoding) { 
		if (encoding == 1) {
			return "<![CDATA["+getValue()+"]]>";
		} else {
			return getValue();
		}
	}

	@Override
	public Object clone() {
		return new CdataNode(getValue());
	}
}
