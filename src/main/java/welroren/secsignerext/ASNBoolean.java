/*
 * Holds an ASN.1 BOOLEAN as a one-byte content array and writes it as exactly three bytes: tag,
 * length and value. Building from a boolean takes the shared TRUE_BYTES or FALSE_BYTES array,
 * while parsing keeps the byte it was given.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;

public class ASNBoolean
extends ASNElement
implements Serializable 
{
	public static final byte[] TRUE_BYTES = {(byte)255};
	public static final byte[] FALSE_BYTES = {0};

	public ASNBoolean(byte[] value)
	throws ParseException
	{
		setContents(value);
		// Content of any length other than one byte is rejected.
		if (value.length != 1) throw new ParseException("Incorrect encoding for ASNBoolean"+
			HexFormatter.toHex(value),0);
	}


	public ASNBoolean(boolean value) {
		contents = value? TRUE_BYTES : FALSE_BYTES; 
		setContents(contents);
	}

	@Override
	public long getLength() {
		return contents.length;
	}

	@Override
	public long getEncodedLength() {
		return 3;
	}

	@Override
	public void encode(final OutputStream out) throws IOException {
		ASNWriter.writeHeader(out,1,false,false,1);
		out.write(contents);
	}

	/**
	 * Any nonzero byte reads as true, so a received 0x01 and the 0xFF this class writes both give
	 * true.
	 */
	public boolean getValue() { return contents[0]==0? false:true; }

	@Override
	public String format(final String sp, final boolean spi) {
		String t = new String();
		if (spi) t += sp;
		t += getValue()? "<true>" : "<false>";
		return t;
	}

}
