package welroren.secsignerext;

import java.util.Vector;

/**
 * The headers of a MIME part while {@link MimeBodyPart} parses them, and the
 * values it takes from them.
 */
class MimeHeaders {

	/** The MIME type, lower case, e.g. multipart/form-data. */
	String contentType;

	String boundary;

	/** Whether the boundary was quoted. */
	boolean boundaryQuoted;

	String charset;

	String smimeType;

	String name;

	String fileName;

	String transferEncoding;

	String contentId;

	String subject;

	/** The Content-* header lines, each ended by CRLF. */
	StringBuffer contentHeaders = new StringBuffer();

	/** The other header lines. */
	Vector<String> headers = new Vector<String>();
}
