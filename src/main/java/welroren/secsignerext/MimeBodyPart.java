/*
 * Parses one MIME entity from a buffered stream: it gathers the header block, chooses the part
 * class from the Content-Type and file name, copies the header values onto the part and then lets
 * the part read its own body. parseHeaderLine tokenizes each header line into a MimeHeaders holder
 * that parse reads afterwards. Content-* lines are also kept verbatim as the part's content bytes,
 * and all other lines form its header list.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

public class MimeBodyPart extends MimePart
{
	private static StringNormalizer normalizer;
	private static PartFactory partFactory;

	/**
	 * Any failure here, errors included, is only logged so the class still loads; without a
	 * normalizer, disposition file names are kept as decoded.
	 */
	static
	{
		// - initialize unicode normalizer
		try
		{
			normalizer = new UnicodeNormalizer();
		}
		catch (Throwable e)
		{
			Log.error("Could not initialize a Unicode normalizer: " + e.getMessage());
		}
	}

	protected MimeBodyPart(final MimePart parent) {
		super(parent);
	}

	// read the rest of the stream as the raw body
	public void readBody(BufferedInputStream source, HttpRequest context)
	throws IOException
	{
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// Reads to the end of the source, so the caller must bound the stream, as the pipe in
		// MultipartBodyPart does.
		StreamUtil.copy(source, sink);
		
		setRawData(sink.toByteArray());
	}

	public static MimeBodyPart parse(final MimePart parent
			, final BufferedInputStream source
			, String tempLine
			, HttpRequest context
		) throws IOException
	{
		boolean hasContent = false;
		final MimeHeaders headers = new MimeHeaders();

		// With no line handed in, lines are read up to the blank line that ends the header block;
		// a line handed in is taken as the whole header block, and nothing more is read before the
		// body.
		if (null == tempLine)
		{
			// leading empty lines are skipped, the first empty line after a header ends the header block
			while (true)
			{
				String thisLine = null;
				
				if (null != tempLine)
				{
					thisLine = tempLine;
				}
				else
				{
					thisLine = HttpMessage.readLine(source);
					if (null == thisLine) {
						throw new IOException("EOF in MIME header");
					}
				}
				
				if (thisLine.length() != 0)
				{
					hasContent = true;
					// Reads ahead to join folded lines: a line starting with a space or tab is
					// appended to the current header, and the first other line stays in tempLine
					// for the next pass of the outer loop.
					do
					{
						tempLine = HttpMessage.readLine(source);
						if (null == tempLine) {
							throw new IOException("EOF in MIME header");
						}
						
						if (	tempLine.startsWith(" ")
							||	tempLine.startsWith("\t")
							 ) {
							thisLine += tempLine;	
						} else {
							break;
						}
					} while (true);

					parseHeaderLine(thisLine, headers);
					continue;
				}
				
				if (hasContent) {
					break;
				}
			}
		} else {
				parseHeaderLine(tempLine, headers);
		}

		final MimeBodyPart part;
		
		if (null == headers.contentType)
		{
			part = new MimeBodyPart(parent);
		}
		else
		{
			if (	(headers.contentType.startsWith("multipart/"))
				&&	(null != headers.boundary)
				)
			{
				// Ten is the length of "multipart/", so "multipart/mixed" yields the subtype
				// "mixed".
				final String subtype = headers.contentType.substring(10);
				part = new MultipartBodyPart(parent, subtype , headers.boundary, headers.boundaryQuoted);
			}
			else if ((null != headers.fileName) && (null != partFactory))
			{
				part = partFactory.create(parent, context);
			}
			else
			{
				part = new MimeBodyPart(parent);
			}
			
			// Runs after the constructor, so for a multipart part this replaces the MULTIPART code
			// it set; multipart/signed, for instance, ends as SIGNATURE.
			part.setMimeType(headers.contentType);
		}

		if (null != headers.boundary) {
		}
		
		if (null != headers.smimeType) {
			part.setSmimeType(headers.smimeType);
		}
		
		if (null != headers.charset) {
			part.setCharset(headers.charset);
		}
		
		// Set before readBody, because MultipartBodyPart checks the encoding type when it reads
		// its body.
		part.setEncoding(headers.transferEncoding);
		
		if (null != headers.name) {
			part.setName(headers.name);
		}
		if (null != headers.fileName) {
			part.setFileName(headers.fileName);
		}
		
		part.readBody(source, context);
		headers.contentHeaders.append("\r\n");
		part.setContentBytes(headers.contentHeaders.toString().getBytes("ISO-8859-1"));
		part.setHeaders(headers.headers);
		part.setContentId(headers.contentId);
		// The Subject value is stored as the signer, marked as neither signed nor verified.
		part.setSigner(headers.subject, false);
		return part;
	}

	private static void parseHeaderLine(String s, MimeHeaders p)
		throws IOException
	{
		final StreamTokenizer t = new StreamTokenizer(new InputStreamReader(new ByteArrayInputStream(s.getBytes("ISO-8859-1")), "ISO-8859-1"));
		
		t.resetSyntax();
		t.lowerCaseMode(false);
		// Bytes 32 to 255 form words, while spaces, control characters, ':', ';' and '=' separate
		// tokens and single or double quotes enclose values; Content-Type: text/plain;
		// charset="utf-8" yields Content-Type, text/plain, charset and utf-8.
		t.wordChars(32,255);
		t.quoteChar('"');
		t.quoteChar('\'');
		t.whitespaceChars(0,32);
		t.whitespaceChars(58,59);
		t.whitespaceChars(61,61);
		t.nextToken();
		
		if (t.ttype == StreamTokenizer.TT_EOF) {
			throw new IOException("No header type: " + s);
		}
		
		final String type = t.sval.toLowerCase();

		// The lowercased first token is the header name; it decides whether the raw line joins the
		// content headers or the general header list.
		if (type.startsWith("content-"))
		{
			p.contentHeaders.append(s);
			p.contentHeaders.append("\r\n");
		}
		else
		{
			p.headers.add(s);
		}
		
		if (type.startsWith("content-type")) {
			t.nextToken();
			
			if (t.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No MIME type: " + s);
			}
			
			if (null != p.contentType) {
				throw new IOException("Two contentTypes");
			}
			
			p.contentType = t.sval.toLowerCase();
			
			// Each attribute name is followed by its value token; boundaryQuoted records whether
			// that value came in quotes.
			while (true) {
				t.nextToken();
				if (t.ttype == StreamTokenizer.TT_EOF) break;
				final String att = t.sval.toLowerCase();
				
				if (att.equals("name")) {
					t.nextToken();
					p.name = t.sval;
				} else if (att.equals("filename")) {
					t.nextToken();
					p.fileName = t.sval;
				} else if (att.equals("boundary")) {
					t.nextToken();
					p.boundary = t.sval;
					p.boundaryQuoted =  (t.ttype == 39) || (t.ttype == 34);
				} else if (att.equals("smime-type")) {
					t.nextToken();
					p.smimeType = t.sval;
				} else if (att.equals("charset")) {
					t.nextToken();
					p.charset = t.sval;
				}
			}
		}
		
		if (type.startsWith("content-disposition")) {
			t.nextToken();
			if (t.ttype == StreamTokenizer.TT_EOF) return;
			// The disposition type, such as attachment, is read past before the attributes.
			final String first = t.sval.toLowerCase();

			while (true) {
				t.nextToken();
				if (t.ttype == StreamTokenizer.TT_EOF) break;
				final String att = t.sval.toLowerCase();
				
				if (att.equals("filename")) {
					t.nextToken();
					p.fileName = t.sval;
					try {
						// Reinterprets the ISO-8859-1 characters as UTF-8, so a name whose bytes
						// C3 A9 arrived as two characters becomes the single character é.
						p.fileName = new String(t.sval.getBytes("ISO-8859-1"), "UTF-8");
					} catch (Exception e) {
						Log.warn("Could not change the decoding of the attached MIME file name from ISO-8859-1 to UTF-8. Special characters in the filename in \"" + p.fileName + "\" may be wrong.");
						Log.exception(e);
					}
					if (null != normalizer) {
						p.fileName = normalizer.normalize(p.fileName);
					}
				} else if (att.equals("name")) {
					t.nextToken();
					p.name = t.sval;
				}
			}
		} else if (type.startsWith("content-transfer-encoding")) {
			t.nextToken();
			if (t.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No transfer enc: " + s);
			}
			p.transferEncoding = t.sval;
		} else if (type.startsWith("content-id")) {
			t.nextToken();
			if (t.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No Content-ID: " + s);
			}
			p.contentId = t.sval;
		} else if (type.startsWith("subject")) {
			// Eight characters cover "Subject:", which leaves the value for MIME header decoding.
			p.subject = MimeDecoder.decodeHeader(s.substring(8).trim());
		}
	}

}
