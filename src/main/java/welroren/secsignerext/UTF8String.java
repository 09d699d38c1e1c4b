/*
 * Holds the content bytes of an ASN.1 string together with a tag chosen by the caller; encode
 * writes that tag with the bytes, and format decodes them as UTF-8 text.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class UTF8String
	extends ASNElement
	implements Serializable
{
	/**
	 * Set by the constructor's caller and written unchanged as the header tag.
	 */
	private byte tag;
	
	public UTF8String(byte[] ary, byte tag) {
		setContents(ary);
		this.tag = tag;
	}
	
	@Override
	public void encode(OutputStream out) throws IOException {
		ASNWriter.writeHeader(out, this.tag,false,false,this.contents.length);
		out.write(this.contents);
		return;
	}
	
	@Override
	public long getLength() {
		return this.contents.length;
	}
	
	@Override
	public long getEncodedLength() {
		try {
			final ByteArrayOutputStream baosD = new ByteArrayOutputStream();
			final long length = getLength();
			// The header is sized through a scratch stream, and only the returned count is kept.
			return length + ASNWriter.writeHeader(baosD, 4, false, false, length);
		}
		catch (IOException e)
		{
			throw new Error("IOException baosD: " + e.getMessage());
		}
	}
	
	@Override
	public boolean isPrimitive() { return true; }
	
	@Override
	public String format(String passedPrefix, boolean prefixIncluded) {
		final StringBuffer buffer = new StringBuffer();
		if (prefixIncluded) buffer.append(passedPrefix);
		try {
			buffer.append(new String(this.contents, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this is reported as an unchecked state error
			// instead of being declared.
			throw new IllegalStateException("JVM does not know UTF-8: " + e.getMessage());
		}
		return(buffer.toString());
	}

}
