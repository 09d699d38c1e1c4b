/*
 * Makes subclasses supply their own way of reading a MIME body and of exposing what they read as a
 * BodyContent.
 */
package welroren.secsignerext;

import java.io.BufferedInputStream;
import java.io.IOException;

public abstract class AbstractMimeBodyPart extends MimeBodyPart
{
	protected AbstractMimeBodyPart(final MimePart parent) {
		super(parent);
	}

	@Override
	public abstract void readBody(BufferedInputStream source, HttpRequest context) throws IOException;
	public abstract BodyContent getBodySource();
}
