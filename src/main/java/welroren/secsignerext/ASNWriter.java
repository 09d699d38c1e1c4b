package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the headers of DER elements and decodes DER (and BER with
 * indefinite lengths) into ASN.1 elements.
 */
public final class ASNWriter {

	private ASNWriter() {
	}

	/**
	 * Writes the identifier and length octets of an element.
	 * @param out the stream to write to
	 * @param tag the tag number (or the whole identifier octet)
	 * @param constructed whether the element is constructed
	 * @param contextSpecific whether the tag is of the context-specific class
	 * @param length the number of content octets
	 * @return the number of octets written
	 * @throws IOException if the stream cannot be written
	 */
	public static int writeHeader(OutputStream out, int tag, boolean constructed, boolean contextSpecific, long length)
	throws IOException {
		out.write(tag | (constructed ? 0x20 : 0) | (contextSpecific ? 0x80 : 0));
		if (length < 0x80) {
			out.write((int) length);
			return 2;
		}
		int n = 0;
		for (long l = length; l != 0; l >>>= 8) {
			n++;
		}
		out.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--) {
			out.write((int) (length >>> (8 * i)));
		}
		return 2 + n;
	}

	/**
	 * Decodes one element, which has to fill the data.
	 * @param data the encoded element
	 * @return the element, a Sequence for constructed ones
	 * @throws ParseException if the data is no valid encoding
	 */
	public static ASNElement decode(byte[] data) throws ParseException {
		int[] pos = { 0 };
		ASNElement e = read(data, pos, data.length);
		if (pos[0] != data.length) {
			throw new ParseException("Bytes left after the ASN.1 element", pos[0]);
		}
		return e;
	}

	// reads the element at pos[0], which must end before end, and moves pos[0] behind it
	private static ASNElement read(byte[] data, int[] pos, int end) throws ParseException {
		if (pos[0] + 2 > end) {
			throw new ParseException("ASN.1 data ends too early", pos[0]);
		}
		int id = data[pos[0]++] & 0xff;
		if ((id & 0x1f) == 0x1f) {
			throw new ParseException("Tag numbers above 30 are not supported", pos[0] - 1);
		}
		boolean constructed = (id & 0x20) != 0;
		int first = data[pos[0]++] & 0xff;
		List<ASNElement> parts = new ArrayList<ASNElement>();
		if (first == 0x80) { // indefinite length: parts up to the end-of-contents octets
			if (!constructed) {
				throw new ParseException("Indefinite length of a primitive element", pos[0] - 1);
			}
			while (pos[0] + 2 > end || data[pos[0]] != 0 || data[pos[0] + 1] != 0) {
				parts.add(read(data, pos, end));
			}
			pos[0] += 2;
			return constructed(id, parts);
		}
		long length = first;
		if (first > 0x80) {
			int n = first & 0x7f;
			if (n > 4 || pos[0] + n > end) {
				throw new ParseException("Invalid length of " + n + " octets", pos[0] - 1);
			}
			length = 0;
			for (int i = 0; i < n; i++) {
				length = (length << 8) | (data[pos[0]++] & 0xff);
			}
		}
		if (length > end - pos[0]) {
			throw new ParseException("Length " + length + " exceeds the data", pos[0]);
		}
		int stop = pos[0] + (int) length;
		if (constructed) {
			while (pos[0] < stop) {
				parts.add(read(data, pos, stop));
			}
			return constructed(id, parts);
		}
		byte[] contents = Arrays.copyOfRange(data, pos[0], stop);
		pos[0] = stop;
		switch (id) {
		case 0x01:
			return new ASNBoolean(contents);
		case 0x02:
		case 0x0a:
			if (contents.length == 0) {
				throw new ParseException("INTEGER without content octets", stop);
			}
			return 0x02 == id ? new ASNInteger(contents) : new ASNEnumerated(contents);
		case 0x03:
			if (contents.length == 0 || contents[0] > 7 || contents[0] < 0) {
				throw new ParseException("Invalid unused bits of a BIT STRING", stop);
			}
			return new BitString(contents);
		case 0x04:
			return new OctetString(contents);
		case 0x06:
			return new AlgorithmId(contents);
		case 0x0c: // UTF8String
		case 0x13: // PrintableString
		case 0x16: // IA5String
			return new UTF8String(contents, (byte) id);
		case 0x1e:
			return new BMPString(contents);
		default:
			return new ASNElement(id, contents);
		}
	}

	private static ASNElement constructed(int id, List<ASNElement> parts) {
		ASNElement[] a = parts.toArray(new ASNElement[parts.size()]);
		return 0x24 == id ? new OctetString(a) : new Sequence(id, a);
	}
}
