package welroren.secsignerext;

import java.io.IOException;

/**
 * Makes the body part for a file of a multipart request, e.g. one that keeps
 * a large upload outside the memory.
 */
public interface PartFactory {

	/** @param parent the multipart the part belongs to
	 *  @param context the request the part is read from
	 *  @return the part, which then reads its body */
	MimeBodyPart create(MimePart parent, HttpRequest context) throws IOException;
}
