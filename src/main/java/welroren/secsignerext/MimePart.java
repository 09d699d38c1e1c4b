/*
 * Represents one node of a parsed MIME tree, holding the raw body, the header values the parser
 * copies in, and codes derived from the content type, transfer encoding and S/MIME type. It acts
 * as a Swing tree node through its own child Vector and parent field, which take the place of the
 * storage DefaultMutableTreeNode keeps. The body is decoded on first request and cached, and
 * toString builds a display label from these fields.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class MimePart extends DefaultMutableTreeNode {
	/**
	 * Type codes set by setMimeType; several MIME types share one code, and unknown types fall
	 * back to APP_OCTET.
	 */
	public static final int TEXT_PLAIN  = 0;
	public static final int TEXT_HTML   = 1;
	public static final int JPEG        = 2;
	public static final int GIF         = 3;
	public static final int APP_OCTET   = 4;
	public static final int MIME_822    = 5;
	public static final int CERT        = 6;
	public static final int PKCS7       = 7;
	public static final int MULTIPART   = 8;
	public static final int SIGNATURE   = 9;
	public static final int SIGNATURE2 = 10;
	public static final int SIGNATURE_PKCS7 = 11;
	public static final int SIGNATURE_RFC3161 = 12;
	public static final int PDF = 13;
	public static final int XML = 14;
	public static final int APP_BASE64 = 15;
	public static final int PNG = 16;
	public static final int VIDEO_QUICKTIME = 17;
	public static final int MSWORD = 18;
	public static final int WEBARCHIVE = 19;
	public static final int MSOFFICE_DOC = 20;

	private int typeCode = TEXT_PLAIN;
	private String mimeType;
	private String name;
	private String fileName;
	private String charset;
	private String contentId;
	private String encoding;
	public static final int SMIME_NOTHING = 0;
	public static final int SMIME_SIGNED = 1;
	public static final int SMIME_ENCRYPTED = 2;
	public static final int ENCODING_NONE = 0;
	public static final int ENCODING_QUOTED = 1;
	public static final int ENCODING_BASE64 = 2;
	/**
	 * Follows the encoding string only when a non-empty encoding was set; the decoding itself
	 * reads the string instead.
	 */
	private int encodingType = ENCODING_NONE;
	/**
	 * Byte count of the raw body, set by setRawData and shown by toString.
	 */
	private int size;
	private byte[] rawData;
	private byte[] contentBytes;
	private Vector<String> headers;
	private byte[] decodedData;
	/**
	 * Children live here rather than in the inherited node storage, so the tree methods below are
	 * overridden to use this Vector.
	 */
	private Vector children = new Vector<Object>();
	private MimePart parentPart;
	private int smimeType = SMIME_NOTHING;
	private boolean verified = false;
	private String signer;
	private boolean signed = false;


	public MimePart(MimePart parent) {
		parentPart = parent;
	}

	/**
	 * Appends without setting the child's parent; the parser hands the parent to the child's
	 * constructor instead.
	 */
	public void addChild(MimePart b) {
		children.addElement(b);
	}

	// -- javax.swing.tree.DefaultMutableTreeNode implementation

	@Override
	public Enumeration children() {
		return children.elements();
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public TreeNode getChildAt(int i) {
		return (TreeNode)children.elementAt(i);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		// Matching uses equals, and -1 means the node is not a child.
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i).equals(node)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public TreeNode getParent() {
		return parentPart;
	}

	@Override
	public boolean isLeaf() {
		return children.size() == 0;
	}

	@Override
	public void insert(final MutableTreeNode newChild, final int childIndex) {
		// Only the Vector changes; the new child's parent field is left as it was.
		children.add(childIndex, newChild);
	}

	@Override
	public void remove(final int index) {
		children.remove(index);
	}

	@Override
	public void remove(final MutableTreeNode node) {
		children.remove(node);
	}

	@Override
	public void setUserObject(final Object userObject) {
		// not supported
	}

	@Override
	public void removeFromParent() {
		// Leaves the parent's Vector first, then clears the link.
		if (null != parentPart) {
			parentPart.remove(this);
		}
		parentPart = null;
	}

	@Override
	public void setParent(final MutableTreeNode newParent) {
		parentPart = (MimePart)newParent;
	}

	public void setRawData(byte[] raw)
		throws IOException
	{
		rawData = raw;
		size = rawData.length;
	}

	public byte[] getDecodedContent() {
		// Decodes once and caches the result, so later calls return the same array; with no raw
		// data the result is null.
		if (null == decodedData) {
			if (null != rawData) {
				if (null != encoding) {
					try {
						if (encoding.equalsIgnoreCase("base64")) {
							decodedData = Base64.decode(rawData);
						} else if (encoding.equalsIgnoreCase("quoted-printable")) {
							decodedData = MimeDecoder.decodeQuotedPrintable(rawData, false);
						} else {
							decodedData = rawData;
						}
					} catch (Exception e) {
						Log.exception(e);
						Log.debug("content decoding error: " + e.getMessage());
						decodedData = rawData;
					}
				} else {
					decodedData = rawData;
				}
			}
		}
		
		return decodedData;
	}
	
	public String getContentAsString(String defaultCharset)
	throws UnsupportedEncodingException {
		// The part's own charset wins over the default, and the default is US-ASCII when none is
		// passed.
		if (null == defaultCharset) defaultCharset = "us-ascii";
		byte[] rawData = getDecodedContent();
		String charsetToUse = null == charset ? defaultCharset : charset;
		
		try {
			// UTF-7 is decoded by StringUtil from a byte-for-byte ISO-8859-1 string.
			if (charsetToUse.equalsIgnoreCase("UTF-7")) {
				return StringUtil.decodeUtf7(new String(rawData, "ISO-8859-1"));
			} else {
				return new String(getDecodedContent(), charsetToUse);
			}
		}
		catch (Exception ex) {
			Log.error("Mail body part decoding failed: " + ex.getMessage());
			// The fallback uses the default charset and can itself throw
			// UnsupportedEncodingException, which the method declares.
			return new String(getDecodedContent(), defaultCharset);
		}
	}
	
	public void setContentBytes(byte[] contentBytes) {
		this.contentBytes = contentBytes;
	}

	public void setHeaders(Vector headers) {
		this.headers = headers;
	}

	public void setName(String name) {
		this.name = MimeDecoder.decodeHeader(name);
	}
	
	public String getName() {
		return name;
	}

	public void setFileName(String name) {
		this.fileName = MimeDecoder.decodeHeader(name);
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	public int getEncodingType() {
		return encodingType;
	}
	
	public void setEncoding(String encoding)
		throws IOException
	{
		this.encoding = encoding;
		// A null or empty value keeps the earlier encodingType while still replacing the encoding
		// string.
		if ((null == encoding) || (encoding.length() <= 0)) return;
		String check = encoding.toLowerCase();
			if (
					check.equals("binary")
				||	check.equals("8bit")
				||	check.equals("7bit")
			) {
				encodingType = ENCODING_NONE;
			} else if (check.equals("base64")) {
				encodingType = ENCODING_BASE64;				
			} else if (check.equals("quoted-printable")) {
				encodingType = ENCODING_QUOTED;				
			} else {
				// Unknown encodings are logged and treated as unencoded.
				Log.warn("Unknown transfer enc: " + encoding);
				encodingType = ENCODING_NONE;				
			}
	}

	public void setMimeType(String type) {
		mimeType = type;
		// Matching is exact on the lowercased type; multipart/signed is tested before the general
		// multipart/ prefix, so it gets SIGNATURE while multipart/mixed gets MULTIPART. A null
		// type throws NullPointerException.
		String check = type.toLowerCase();
			if		(check.equals("text/plain"))			typeCode = TEXT_PLAIN;
		else	if	(check.equals("text/html"))				typeCode = TEXT_HTML;
		else	if	(check.equals("text/xml"))				typeCode = XML;
		else	if	(check.equals("text/base64"))			typeCode = APP_BASE64;
		else	if	(check.equals("image/jpeg"))			typeCode = JPEG;
		else	if	(check.equals("image/gif"))				typeCode = GIF;
		else	if	(check.equals("image/png"))				typeCode = PNG;
		else	if	(check.equals("application/x-webarchive"))	typeCode = WEBARCHIVE;
		else	if	(check.equals("application/msword"))		typeCode = MSWORD;
		else	if	(check.equals("video/quicktime"))		typeCode = VIDEO_QUICKTIME;
		else	if (check.equals("application/x-zip-compressed"))	typeCode = MSOFFICE_DOC;
		else	if (check.equals("application/zip"))		typeCode = MSOFFICE_DOC;
		else	if	(check.equals("multipart/signed"))		typeCode = SIGNATURE;
				else	if	(check.startsWith("multipart/"))		typeCode = MULTIPART;
		else	if 	(check.equals("message/rfc822"))		typeCode = MIME_822;
		else	if	(check.equals("application/octet-stream"))	typeCode = APP_OCTET;
		else	if	(check.equals("application/x-x509-ca-cert")) typeCode = CERT;
		else	if  (check.equals("application/pkcs7-mime"))	typeCode = PKCS7;
		else	if  (check.equals("application/x-pkcs7-mime"))	typeCode = PKCS7;
		else	if	(check.equals("application/x-sec-pkcs7-sig"))	typeCode = SIGNATURE_PKCS7;
		else	if  (check.equals("application/x-sec-timestamp"))	typeCode = SIGNATURE_RFC3161;
		else	if	(check.equals("application/pkcs7-signature"))	typeCode = SIGNATURE2;
		else	if  (check.equals("application/x-pkcs7-signature"))	typeCode = SIGNATURE2;
		else	if	(check.equals("application/pdf"))	typeCode = PDF;
		else	{
			Log.info("unknown MIME type: " + type);
			typeCode = APP_OCTET;
		}
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}

	public void setSmimeType(String smimeType)
		throws IOException
	{
		// The comparison is case-sensitive; any value other than signed-data or enveloped-data
		// throws, which ends MimeBodyPart.parse.
		if (smimeType.equals("signed-data")) {
			this.smimeType = SMIME_SIGNED;
		} else if (smimeType.equals("enveloped-data")) {
			this.smimeType = SMIME_ENCRYPTED;
		} else {
			throw new IOException("Unknown S/MIME type " + smimeType);
		}
	}
	
	public boolean isVerified() {
		return verified;
	}
	
	public void setSigner(String signer, boolean verified) {
		// One flag sets both signed and verified.
		this.signer = signer;
		this.signed = verified;
		this.verified = verified;
	}
	
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	@Override
	public String toString() {
		String name;

		// S/MIME status comes before any name, the file name before the name, and the MIME type is
		// the last resort.
		if (	(smimeType == SMIME_SIGNED)
			||	(typeCode == SIGNATURE2)
			   )                     name = "S/MIME signed";
		else if (smimeType == SMIME_ENCRYPTED) name = "S/MIME encrypted";
		else if (fileName != null)             name = fileName;
		else if (this.name != null)            name = this.name;
		else                                   name = mimeType;
		
		if (this.isVerified()) {
			name += " VERIFIED";
		}
		name += " ";
		
		// Sizes are cut to whole units: 500 gives 500 Bytes, 2047 gives 1 KB and 3145728 gives 3
		// MB, and the label has two spaces before the size.
		if (size > 0) {
			String len = null;
			if        (size < 1024)    { len =  Integer.toString(size)+" Bytes";
			} else if (size < 1048576) { len =  Integer.toString(size/1024)+" KB";
			} else                     { len =  Integer.toString(size/1048576)+" MB";
			}

			name += " "+ len;
		}
		
		return name;
	}
}
