package welroren.secsignerext;

/** The SignedPayload represents data contained in a byte array.
 */
public class SignedPayload {
	private long timestamp;
	private byte[] bytes;
	private Origin header;
	private CertificateInfo[] entries;
	private boolean signed;
	
	/** Construct a new SignedPayload instance.
	 * 
	 * @param data the payload bytes.
	 * @param meta the header of the data.
	 */
	public SignedPayload(byte[] data, Origin meta, CertificateInfo[] entries, boolean signed) {
		bytes = data;
		header = meta;
		this.entries = entries;
		this.signed = signed;
		timestamp = System.currentTimeMillis();
	}
	
	/** Return the bytes of this payload object.
	 * 
	 * @return
	 */
	public byte[] getBytes() { return bytes; }
	
	/** Return the header data of this payload object.
	 * 
	 * @return
	 */
	public Origin getHeader() { return header; }
	
	/** Get the entries passed at construction.
	 * 
	 * @return
	 */
	public CertificateInfo[] getEntries() { return entries; }
	
	/** Get the timestamp set at construction or by the last refresh.
	 * 
	 * @return
	 */
	public long getTimestamp() { return timestamp; }
	
	/** Return the signed flag passed at construction.
	 * 
	 * @return
	 */
	public boolean isSigned() { return signed; }
	
	/** Set the current time as timestamp for this object.
	 * 
	 */
	public void refreshTimestamp() {
		timestamp = System.currentTimeMillis();
	}
}
