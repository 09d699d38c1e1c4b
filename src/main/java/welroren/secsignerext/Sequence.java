package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A constructed ASN.1 element holding its parts in order: a SEQUENCE, a SET
 * or an element of another constructed type, e.g. a context-specific one.
 */
public class Sequence extends ASNElement {

	private ASNElement[] elements;

	/**
	 * Creates a constructed element.
	 * @param tag the identifier octet, 0x30 for a SEQUENCE
	 * @param elements the parts
	 */
	public Sequence(int tag, ASNElement[] elements) {
		this.tag = tag;
		this.elements = elements;
	}

	/** Returns the part at the index. */
	public ASNElement get(int index) {
		return elements[index];
	}

	/** Returns the number of parts. */
	public int size() {
		return elements.length;
	}

	@Override
	public long getLength() {
		long length = 0;
		for (ASNElement e : elements) {
			length += e.getEncodedLength();
		}
		return length;
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		ASNWriter.writeHeader(out, tag, true, false, getLength());
		for (ASNElement e : elements) {
			e.encode(out);
		}
	}

	@Override
	public String format(String sp, boolean spi) {
		StringBuffer sb = new StringBuffer();
		if (spi) {
			sb.append(sp);
		}
		sb.append('{');
		for (ASNElement e : elements) {
			sb.append('\n').append(e.format(sp + "  ", true));
		}
		sb.append('\n').append(sp).append('}');
		return sb.toString();
	}
}
