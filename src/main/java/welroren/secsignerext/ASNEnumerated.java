/*
 * Stores an ASN.1 ENUMERATED value with the same two's-complement content and constructors as
 * ASNInteger; only the tag that encode writes differs.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

public class ASNEnumerated
extends ASNInteger
implements Serializable
{
	public ASNEnumerated(byte[] buf) { super(buf); }

	
	public ASNEnumerated(BigInteger bi) { super(bi); }


	/**
	Returns the number of content octets.
	*/
	@Override
	public long getLength() {
		return contents.length;
	}


	/**
	Differs from getLength() by the length of the header.
	*/
	@Override
	public long getEncodedLength() {
		try
		{
			// The header is written to a throwaway buffer only to learn its size, and an
			// IOException from it becomes an Error because the method declares no checked
			// exception.
			final ByteArrayOutputStream baosC = new ByteArrayOutputStream();
			final long length = getLength();
			return length + ASNWriter.writeHeader(baosC, 4, false, false, length);
		}
		catch (IOException e)
		{
			throw new Error("IOException baosC: " + e.getMessage());
		} 
}

@Override
public void encode(OutputStream out)
throws IOException 
{
	ASNWriter.writeHeader(out, 10, false, false, getLength());
	out.write(this.contents);
	return;
}
}
