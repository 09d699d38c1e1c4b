package welroren.secsignerext;

/**
 * The body of a fetched resource or of a received form part: its bytes,
 * the charset the server told and the file name it suggested.
 */
public class BodyContent {

	private final byte[] data;

	private final String charset;

	private final String fileName;

	/** Construct a body content.
	 * 
	 * @param data the body bytes, may be null.
	 * @param charset the charset of the body, null if unknown.
	 * @param fileName the suggested file name, null if none.
	 */
	public BodyContent(byte[] data, String charset, String fileName) {
		this.data = data;
		this.charset = charset;
		this.fileName = fileName;
	}

	/** Return the body bytes (null if there were none). */
	public byte[] getData() {
		return data;
	}

	/** Return the charset of the body, null if unknown. */
	public String getCharset() {
		return charset;
	}

	/** Return the suggested file name, null if none. */
	public String getFileName() {
		return fileName;
	}

	/** Return the number of body bytes, 0 if there are none. */
	public int getLength() {
		return null == data ? 0 : data.length;
	}
}
