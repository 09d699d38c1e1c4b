package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An ASN.1 element: its identifier octet and its content octets. The types
 * with a class of their own override the encoding; an element of another
 * type is kept as it was read.
 */
public class ASNElement implements Serializable {

	/** The identifier octet (class, constructed bit and tag number). */
	protected int tag;

	/** The content octets. */
	protected byte[] contents;

	protected ASNElement() {
	}

	/**
	 * Creates an element of a type without a class of its own.
	 * @param tag the identifier octet
	 * @param contents the content octets
	 */
	ASNElement(int tag, byte[] contents) {
		this.tag = tag;
		setContents(contents);
	}

	/** Sets the content octets. */
	public void setContents(byte[] contents) {
		this.contents = contents;
	}

	/** Returns the number of content octets. */
	public long getLength() {
		return contents.length;
	}

	/** Returns the number of octets of the whole encoding, header included. */
	public long getEncodedLength() {
		try {
			final long length = getLength();
			return length + ASNWriter.writeHeader(new ByteArrayOutputStream(), 4, false, false, length);
		} catch (IOException e) {
			throw new Error("IOException: " + e.getMessage());
		}
	}

	/** Writes the DER encoding of the element. */
	public void encode(OutputStream out) throws IOException {
		ASNWriter.writeHeader(out, tag, false, false, getLength());
		out.write(contents);
	}

	/** Returns whether the element is encoded in primitive form. */
	public boolean isPrimitive() {
		return (tag & 0x20) == 0;
	}

	/**
	 * Returns a readable form of the element.
	 * @param sp the prefix, e.g. the indentation
	 * @param spi whether the prefix is put in front
	 * @return the readable form
	 */
	public String format(String sp, boolean spi) {
		StringBuffer sb = new StringBuffer();
		formatBytes(contents, sb, sp, spi);
		return sb.toString();
	}

	/** Appends the bytes as hex digits, after the prefix if spi is set. */
	protected static void formatBytes(byte[] bytes, StringBuffer sb, String sp, boolean spi) {
		if (spi) {
			sb.append(sp);
		}
		sb.append(HexFormatter.toHex(bytes));
	}
}
