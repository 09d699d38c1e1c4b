package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 OCTET STRING. One read in the constructed form of BER keeps its
 * segments and is written in the primitive form of DER.
 */
public class OctetString extends ASNElement {

	/** The segments of the constructed form, null for the primitive form. */
	private ASNElement[] segments;

	public OctetString(byte[] value) {
		setContents(value);
	}

	OctetString(ASNElement[] segments) {
		this.segments = segments;
	}

	/**
	 * Returns the octets, those of the segments joined for the constructed form.
	 * @return the octets
	 * @throws IOException if a segment is no OCTET STRING
	 */
	public byte[] getContents() throws IOException {
		if (null == segments) {
			return contents;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ASNElement s : segments) {
			if (!(s instanceof OctetString)) {
				throw new IOException("A segment of an OCTET STRING has the tag " + s.tag);
			}
			out.write(((OctetString) s).getContents());
		}
		return out.toByteArray();
	}

	@Override
	public long getLength() {
		if (null == segments) {
			return contents.length;
		}
		long length = 0;
		for (ASNElement s : segments) {
			length += s.getLength();
		}
		return length;
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		byte[] value = getContents();
		ASNWriter.writeHeader(out, 4, false, false, value.length);
		out.write(value);
	}

	@Override
	public String format(String sp, boolean spi) {
		StringBuffer sb = new StringBuffer();
		try {
			formatBytes(getContents(), sb, sp, spi);
		} catch (IOException e) {
			sb.append(e.getMessage());
		}
		return sb.toString();
	}
}
