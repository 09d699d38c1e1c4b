package welroren.secsignersigg;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * A document with its signature: what is to be signed or verified, and the results.
 */
public class SignatureRecord {

	private byte[] document;
	private java.io.InputStream documentStream;
	private Integer documentType;
	private String documentUrl;
	private String documentFileName;
	private byte[] documentCiphered;
	private byte[] signature;
	private byte[] signatureCiphered;
	private byte[] signatureDecrypted;
	private String signatureFileName;
	private String signatureUrl;
	private int signatureFormatType;
	private byte[] oldSignature;
	private byte[] timestamp;
	private byte[] ocspResponseFirstSigner;
	private byte[][] evidenceRecords;
	private String[] evidenceRecordFileNames;
	private String hashAlgorithm;
	private boolean pssPadding;
	private Boolean includeSignersCertificate;
	private String charset;
	private String description;
	private String xmlDSigNodePath;
	private String signatureID;
	private XPathTransformFilter[] xmlDSigTransformFilter;
	private Boolean useLegacyBmuXmlSigFormat;
	private welroren.pdf.PDFAnnotationDataItem pdfAnnotation;

	/** @return the document to be signed, or the signed document */
	public byte[] getDocument() {
		return document;
	}

	/** @param document the document to be signed, or the signed document */
	public void setDocument(byte[] document) {
		this.document = document;
	}

	/** @return a stream to read the document from, when it is not given as bytes */
	public java.io.InputStream getDocumentStream() {
		return documentStream;
	}

	/** @param documentStream a stream to read the document from, when it is not given as bytes */
	public void setDocumentStream(java.io.InputStream documentStream) {
		this.documentStream = documentStream;
	}

	/** @param documentType the type of the document, one of SecSignerConstants.SIGNDATATYPE_* */
	public void setDocumentType(Integer documentType) {
		this.documentType = documentType;
	}

	/** @return the URL or path of the document */
	public String getDocumentUrl() {
		return documentUrl;
	}

	/** @param documentUrl the URL or path of the document */
	public void setDocumentUrl(String documentUrl) {
		this.documentUrl = documentUrl;
	}

	/** @return the file name of the document */
	public String getDocumentFileName() {
		return documentFileName;
	}

	/** @param documentFileName the file name of the document */
	public void setDocumentFileName(String documentFileName) {
		this.documentFileName = documentFileName;
	}

	/**
	 * Returns the file name extension of the document, with the dot: that of the
	 * document file name, else the one of the document type.
	 * @return the extension, or null if none is known
	 */
	public String getDocumentFileNameExtension() {
		if (null != documentFileName && documentFileName.lastIndexOf('.') > 0)
			return documentFileName.substring(documentFileName.lastIndexOf('.'));
		if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.equals(documentType))   return ".txt";
		if (SecSignerConstants.SIGNDATATYPE_HTML.equals(documentType))   return ".html";
		if (SecSignerConstants.SIGNDATATYPE_XML.equals(documentType))   return ".xml";
		if (SecSignerConstants.SIGNDATATYPE_RTF.equals(documentType))   return ".rtf";
		if (SecSignerConstants.SIGNDATATYPE_PDF.equals(documentType))   return ".pdf";
		if (SecSignerConstants.SIGNDATATYPE_ZIP.equals(documentType))   return ".zip";
		return null;
	}

	/** @return the document encrypted for the recipients */
	public byte[] getDocumentCiphered() {
		return documentCiphered;
	}

	/** @param documentCiphered the document encrypted for the recipients */
	public void setDocumentCiphered(byte[] documentCiphered) {
		this.documentCiphered = documentCiphered;
	}

	/** @return the signature */
	public byte[] getSignature() {
		return signature;
	}

	/** @param signature the signature */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/** @return the signature encrypted for the recipients */
	public byte[] getSignatureCiphered() {
		return signatureCiphered;
	}

	/** @param signatureCiphered the signature encrypted for the recipients */
	public void setSignatureCiphered(byte[] signatureCiphered) {
		this.signatureCiphered = signatureCiphered;
	}

	/** @return the decrypted signature */
	public byte[] getSignatureDecrypted() {
		return signatureDecrypted;
	}

	/** @param signatureDecrypted the decrypted signature */
	public void setSignatureDecrypted(byte[] signatureDecrypted) {
		this.signatureDecrypted = signatureDecrypted;
	}

	/** @return the file name of the signature */
	public String getSignatureFileName() {
		return signatureFileName;
	}

	/** @param signatureFileName the file name of the signature */
	public void setSignatureFileName(String signatureFileName) {
		this.signatureFileName = signatureFileName;
	}

	/** @return the URL or path of the signature */
	public String getSignatureUrl() {
		return signatureUrl;
	}

	/** @param signatureUrl the URL or path of the signature */
	public void setSignatureUrl(String signatureUrl) {
		this.signatureUrl = signatureUrl;
	}

	/** @return 0 detached CMS, 1 / 2 raw signature with the signature / authentication key, 3 PDF, 4 XML, 5 CMS with the document inside */
	public int getSignatureFormatType() {
		return signatureFormatType;
	}

	/** @param signatureFormatType 0 detached CMS, 1 / 2 raw signature with the signature / authentication key, 3 PDF, 4 XML, 5 CMS with the document inside */
	public void setSignatureFormatType(int signatureFormatType) {
		this.signatureFormatType = signatureFormatType;
	}

	/** @return an existing signature to which the new signer is added */
	public byte[] getOldSignature() {
		return oldSignature;
	}

	/** @param oldSignature an existing signature to which the new signer is added */
	public void setOldSignature(byte[] oldSignature) {
		this.oldSignature = oldSignature;
	}

	/** @return the RFC 3161 time-stamp token over the signature */
	public byte[] getTimestamp() {
		return timestamp;
	}

	/** @param timestamp the RFC 3161 time-stamp token over the signature */
	public void setTimestamp(byte[] timestamp) {
		this.timestamp = timestamp;
	}

	/** @return the OCSP response for the certificate of the first signer */
	public byte[] getOCSPResponseFirstSigner() {
		return ocspResponseFirstSigner;
	}

	/** @param ocspResponseFirstSigner the OCSP response for the certificate of the first signer */
	public void setOCSPResponseFirstSigner(byte[] ocspResponseFirstSigner) {
		this.ocspResponseFirstSigner = ocspResponseFirstSigner;
	}

	/** @return the evidence records (RFC 4998) for the document */
	public byte[][] getEvidenceRecords() {
		return evidenceRecords;
	}

	/** @param evidenceRecords the evidence records (RFC 4998) for the document */
	public void setEvidenceRecords(byte[][] evidenceRecords) {
		this.evidenceRecords = evidenceRecords;
	}

	/** @return the file names of the evidence records */
	public String[] getEvidenceRecordFileNames() {
		return evidenceRecordFileNames;
	}

	/** @param evidenceRecordFileNames the file names of the evidence records */
	public void setEvidenceRecordFileNames(String[] evidenceRecordFileNames) {
		this.evidenceRecordFileNames = evidenceRecordFileNames;
	}

	/** @return the hash algorithm, e.g. SHA-256, or autoselect */
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	/** @param hashAlgorithm the hash algorithm, e.g. SHA-256, or autoselect */
	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/** @return whether RSA-PSS padding is used */
	public boolean isPssPadding() {
		return pssPadding;
	}

	/** @param pssPadding whether RSA-PSS padding is used */
	public void setPssPadding(boolean pssPadding) {
		this.pssPadding = pssPadding;
	}

	/** @return whether the signer's certificate goes into the signature */
	public Boolean getIncludeSignersCertificate() {
		return includeSignersCertificate;
	}

	/** @param includeSignersCertificate whether the signer's certificate goes into the signature */
	public void setIncludeSignersCertificate(Boolean includeSignersCertificate) {
		this.includeSignersCertificate = includeSignersCertificate;
	}

	/** @return the charset of a text document */
	public String getCharset() {
		return charset;
	}

	/** @param charset the charset of a text document */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/** @return the description of the document shown and returned by the signer */
	public String getDescription() {
		return description;
	}

	/** @param description the description of the document shown and returned by the signer */
	public void setDescription(String description) {
		this.description = description;
	}

	/** @return the XPath of the element an XML signature is placed in or looked for in, null for the document element */
	public String getXmlDSigNodePath() {
		return xmlDSigNodePath;
	}

	/** @param xmlDSigNodePath the XPath of the element an XML signature is placed in or looked for in, null for the document element */
	public void setXmlDSigNodePath(String xmlDSigNodePath) {
		this.xmlDSigNodePath = xmlDSigNodePath;
	}

	/** @return the Id of the XML signature */
	public String getSignatureID() {
		return signatureID;
	}

	/** @param signatureID the Id of the XML signature */
	public void setSignatureID(String signatureID) {
		this.signatureID = signatureID;
	}

	/** @return the XPath filters that select the signed part of an XML document, null for all of it */
	public XPathTransformFilter[] getXmlDSigTransformFilter() {
		return xmlDSigTransformFilter;
	}

	/** @param xmlDSigTransformFilter the XPath filters that select the signed part of an XML document, null for all of it */
	public void setXmlDSigTransformFilter(XPathTransformFilter[] xmlDSigTransformFilter) {
		this.xmlDSigTransformFilter = xmlDSigTransformFilter;
	}

	/** @param useLegacyBmuXmlSigFormat whether the front end asked for the legacy BMU XML signature format */
	public void setUseLegacyBmuXmlSigFormat(Boolean useLegacyBmuXmlSigFormat) {
		this.useLegacyBmuXmlSigFormat = useLegacyBmuXmlSigFormat;
	}

	/** @return how a signature embedded in a PDF is shown, or null for an invisible signature */
	public welroren.pdf.PDFAnnotationDataItem getPDFAnnotation() {
		return pdfAnnotation;
	}

	/** @param pdfAnnotation how a signature embedded in a PDF is shown, or null for an invisible signature */
	public void setPDFAnnotation(welroren.pdf.PDFAnnotationDataItem pdfAnnotation) {
		this.pdfAnnotation = pdfAnnotation;
	}
}
