/*
 * Reads a multipart body by splitting the source at each boundary and parsing every section as a
 * child part. For each section a SubPartDecoder thread parses from one end of a pipe while
 * readBody copies source bytes into the other end up to the next boundary. readBody then waits for
 * the thread, rethrows its failure, and repeats until a boundary is followed by two hyphens.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Random;

public class MultipartBodyPart extends MimeBodyPart
{
	private static Random random = null;
	private String boundary;
	private boolean boundaryQuoted = true;
	private String subtype;
	protected String preamble = null;
	
	
	public MultipartBodyPart(MimePart parent, String subtype, String boundary, boolean boundaryQuoted)
		throws IOException
	{
		super(parent);
		if (null == boundary) {
			throw new IOException("No boundary specified for multipart");
		}
		this.boundary = boundary;
		this.boundaryQuoted = boundaryQuoted;
		this.subtype = subtype;
		
		setTypeCode(MULTIPART);
	}
	
	// read the body until the closing boundary, each part is decoded by its own thread
	@Override
	public void readBody(BufferedInputStream source, HttpRequest context)
		throws IOException
	{
		if (null == boundary) {
			throw new IOException("No boundary in multipart");
		}

		final int enc = getEncodingType();
		// Only an unencoded body can be split, and parse sets the encoding before it calls
		// readBody.
		if (enc != MimePart.ENCODING_NONE) {
			throw new IOException("MIME multipart stream processing does not support encodings.");
		}

		final String bounds = "--" + boundary;
		final byte[] boundBytes = bounds.getBytes("ISO-8859-1");
		// skip the preamble
		StreamUtil.copyUntil(source, null, boundBytes);
		// Later boundaries include the preceding CRLF, so that line break stays out of the
		// previous section's body.
		final String bounds2 = "\r\n--" + boundary;
		final byte[] boundBytes2 = bounds2.getBytes("ISO-8859-1");

		int first;
		int second;
		// Each pass handles one section; after a boundary that is not the last, the two bytes read
		// at the end are normally its CRLF, so the next section starts on its first header line.
		do {
			final int size = 10024;
			Log.trace("Creating a PipedOutputStream for a MIME part within a multipart with pipe size " + size);
			final PipedOutputStream piping = new PipedOutputStream();
			final PipedInputStream sinking = PipedStreams.createPipe(size);
			sinking.connect(piping);
			final SubPartDecoder decoder = new SubPartDecoder(sinking, this, context);
			// The decoder must run alongside the copy because the pipe holds a bounded buffer, and
			// writing into it would block once it filled with no reader.
			decoder.start();

			try {
				// The first section begins with the CRLF after the opening boundary, which parse
				// skips as a leading empty line.
				StreamUtil.copyUntil(source, piping, boundBytes2);
			} finally {
				// the decoder ends at the end of the pipe, also when the source fails
				piping.close();
			}
			try {
				decoder.join();
			} catch (InterruptedException e) {
				Log.warn("subBodyPartDecoder interrupted: " + e.getMessage());
				Log.exception(e);
			}
			// join makes the decoder's error visible here, and a failed section ends the whole
			// multipart read.
			decoder.throwIfFailed();

			// "--" directly after a boundary ends the multipart
			first = source.read();
			second = source.read();
		} while ((first != 45) || (second != 45));
	}

	class SubPartDecoder extends java.lang.Thread {
		private InputStream input;
		private MultipartBodyPart parentPart;
		private HttpRequest context;
		private IOException error;
	
		SubPartDecoder(InputStream input, MultipartBodyPart parentPart, HttpRequest context) {
			setName("MimeSubPartDecoder-" + ObjectIds.idOf(this) + ">" + ObjectIds.nextId()); 
			this.input = input;
			this.parentPart = parentPart;
			this.context = context;
		}


		public void throwIfFailed() throws IOException {
			if (null != error)
				throw error;
		}


		@Override
		public void run() {
			// Parses exactly one section; the end of the pipe, reached when readBody closes the
			// writer, bounds the plain body read.
			BufferedInputStream source = new BufferedInputStream(input);
			try {
				final MimeBodyPart child = MimeBodyPart.parse(parentPart, source, null, context);
				parentPart.addChild(child);
				source.close();
			}
			catch (IOException e) {
				final String str = "Could not decode the MIME sub body part: " + e.getMessage();
				Log.warn(str);
				Log.exception(e);
				// Kept for throwIfFailed, which readBody calls after join.
				error = new IOException(str);
			}
		}
	}
}
