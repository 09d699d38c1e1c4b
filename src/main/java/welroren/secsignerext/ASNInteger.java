/*
 * Keeps an ASN.1 INTEGER as big-endian two's-complement content bytes, built from raw bytes or
 * from a BigInteger and turned back into a BigInteger for reading and for format.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

public class ASNInteger
extends ASNElement
implements Serializable
{
	public ASNInteger(final byte[] buf) {
		setContents(buf);
	}


	public ASNInteger(final BigInteger bi) {
		// toByteArray gives the shortest signed form, so 255 becomes the two bytes 0x00 0xFF and
		// -1 the single byte 0xFF.
		contents = bi.toByteArray();
		setContents(contents);
	}


	/**
	 * Returns the number of content octets.
	 */
	@Override
	public long getLength() {
		return contents.length;
	}


	/**
	 * Differs from getLength() by the length of the header.
	 */
	@Override
	public long getEncodedLength() {
		try
		{
			final ByteArrayOutputStream baosE = new ByteArrayOutputStream();  
			long length = getLength();
			// The header size comes from a write to a scratch stream; only the returned count is
			// used.
			return length + ASNWriter.writeHeader(baosE, 4, false, false, length);
		}
		catch (IOException e)
		{
			throw new Error("IOException baosE: " + e.getMessage());  
		}
	}

	@Override
	public void encode(OutputStream out)
	throws IOException 
	{
		ASNWriter.writeHeader(out, 2, false, false, getLength());
		out.write(contents);
	}

	public BigInteger getBigInteger() { return new BigInteger(contents); }

	@Override
	public String format(String sp, boolean spi) {
		StringBuffer sb = new StringBuffer();
		if (spi) sb.append(sp);
		sb.append(new BigInteger(contents).toString());
		return sb.toString();
	}

}
