/*
 * Wraps the content bytes of an ASN.1 BMPString, writing them with tag 30 unchanged and rendering
 * them as text by pairing bytes into UTF-16 code units.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class BMPString extends ASNElement implements Serializable {

public BMPString(byte[] value) { setContents(value); }

@Override
public long getLength() {
 return contents.length;
}

@Override
public long getEncodedLength() {
 try { 
  // The header is measured by writing it to a buffer that is then discarded.
  ByteArrayOutputStream baosA = new ByteArrayOutputStream();  
  long length = getLength();
  return length +
  ASNWriter.writeHeader(baosA, 4, false, false, length);
 } catch (IOException e) { 
  throw new Error("IOException baosA: "+e.getMessage());  
 }
}

@Override
public void encode(OutputStream out) throws IOException {
 ASNWriter.writeHeader(out, 30, false, false,
  getLength());
 out.write(contents);
}

@Override
public boolean isPrimitive() { return true; }

@Override
public String format(String passedPrefix, boolean prefixIncluded) {
 StringBuffer sb = new StringBuffer();
 
 if (prefixIncluded) sb.append(passedPrefix);
 
// Integer division drops a trailing odd byte; for example the bytes 00 41 00 42 00 give len 2 and
// the text "AB".
long len = getLength()/2;
char[] c = new char[(int)len];

 // big-endian UTF-16 code units
 for (int i=0;i<len;i++) c[i] = (char)(((contents[i*2] & 0xff) << 8) | (contents[i*2+1] & 0xff));
 sb.append(new String(c));
 return sb.toString();
}

}
