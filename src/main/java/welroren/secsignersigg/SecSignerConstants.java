package welroren.secsignersigg;

/**
 * Constants of SecSigner: the types of the documents to be signed.
 */
public interface SecSignerConstants {

	/** Binary data, shown as hex dump. */
	public static final Integer SIGNDATATYPE_BINARY = Integer.valueOf(0);

	/** Plain text. */
	public static final Integer SIGNDATATYPE_PLAINTEXT = Integer.valueOf(1);

	/** HTML document. */
	public static final Integer SIGNDATATYPE_HTML = Integer.valueOf(2);

	/** XML document. */
	public static final Integer SIGNDATATYPE_XML = Integer.valueOf(3);

	/** Rich text format. */
	public static final Integer SIGNDATATYPE_RTF = Integer.valueOf(4);

	/** PDF document. */
	public static final Integer SIGNDATATYPE_PDF = Integer.valueOf(5);

	/** Image (PNG, JPEG, GIF, ...). */
	public static final Integer SIGNDATATYPE_IMAGE = Integer.valueOf(6);

	/** ZIP archive. */
	public static final Integer SIGNDATATYPE_ZIP = Integer.valueOf(7);

	/** Signed ZIP container (ZKS). */
	public static final Integer SIGNDATATYPE_ZKS = Integer.valueOf(8);
}
