/*
 * Keeps an ASN.1 BIT STRING as its content octets, whose first byte counts the unused bits, and
 * looks up single bits in the remaining data bytes, numbering from the most significant bit of the
 * first data byte.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class BitString
extends ASNElement
implements Serializable {
public BitString(byte[] bytes)
{
	setContents(bytes);
}

public boolean getBit(int index) {
 byte[] db = getDataBytes();
 // For index 10 the lookup takes data byte 1 and shifts it right by 5, picking its third-highest
 // bit; indices past the data read as zero.
 int bytei = index/8;
 if (bytei >= db.length) return false; // assume zeroes
 final int bitsLeft = 7-(index%8);
 return ((byte)(db[bytei]>>bitsLeft&1))==1;
}

@Override
public long getLength() {
 return contents.length;
}

@Override
public long getEncodedLength() {
 try { 
  ByteArrayOutputStream baosB = new ByteArrayOutputStream(); 
long length = getLength();
return length+ASNWriter.writeHeader(baosB,4,false,false,length);
 } catch (IOException e) { 
  throw new Error("IOException baosB: "+e.getMessage());
 } 
}

@Override
public void encode(OutputStream out)
throws IOException 
{
	ASNWriter.writeHeader(out,3,false,false,getLength());
 	out.write(contents);
}

// contents without the leading unused-bits octet
public byte[] getDataBytes() {
  // Empty contents make this size negative and throw; each call copies the data again, so every
  // getBit call allocates a new array.
  byte[] databytes = new byte[contents.length-1];
  System.arraycopy(contents,1,databytes,0,databytes.length);
 return databytes;
}

public int getUnusedBits() { return contents[0]; }

@Override
public String format(String sp,boolean spi) {
 StringBuffer sb = new StringBuffer();
 formatBytes(contents,sb,sp,spi);
 return sb.toString();
}

}
