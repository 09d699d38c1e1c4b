package welroren.secsignersigg;

import java.util.StringTokenizer;

import welroren.secsignerext.PropertyFile;

/**
 * The options of SecSigner that the front ends read, from secsigner.properties
 * (property names as the getters without is/get), each with a default.
 */
public class SecSignerExtOptions {

	private final PropertyFile properties;

	public SecSignerExtOptions(PropertyFile properties) {
		this.properties = properties;
	}

	/** @return whether a record without document may stay without signature (AllowEmptyDocuments) */
	public boolean allowEmpytDocuments() {
		return properties.isOn("AllowEmptyDocuments", false);
	}

	/** @return the name a signature or document gets when none is known (FilenamePresetSignedData) */
	public String getFilenamePresetSignedData() {
		return properties.getProperty("FilenamePresetSignedData", "signedData");
	}

	/** @return the hash algorithm preset for new signatures (HashAlg), null for autoselect */
	public String getDesiredHashAlg() {
		return properties.getProperty("HashAlg", null);
	}

	/** @return the extension appended to the document name for encrypted files */
	public String getEncryptedFileNameExtensionPreset() {
		return properties.getProperty("EncryptedFileNameExtensionPreset", ".encrypted");
	}

	/** @return whether an extracted or decrypted document is written to a file */
	public boolean getSaveExtractedOrDecryptedDocument() {
		return properties.isOn("SaveExtractedOrDecryptedDocument", true);
	}

	/** @return the extension of signature files holding the document */
	public String getSignatureFileNameExtensionPresetEmbeddedPkcs7() {
		return properties.getProperty("SignatureFileNameExtensionPresetEmbeddedPkcs7", ".p7m");
	}

	/** @return what replaces ".pdf" in the name of a signed PDF */
	public String getSignatureFileNameExtensionPresetPdf() {
		return properties.getProperty("SignatureFileNameExtensionPresetPdf", "-signed.pdf");
	}

	/** @return the extension of detached signature files */
	public String getSignatureFileNameExtensionPresetPkcs7() {
		return properties.getProperty("SignatureFileNameExtensionPresetPkcs7", ".pkcs7");
	}

	/** @return what replaces ".xml" in the name of a signed XML document */
	public String getSignatureFileNameExtensionPresetXml() {
		return properties.getProperty("SignatureFileNameExtensionPresetXml", "-signed.xml");
	}

	/** @return the body of the mail that announces signatures */
	public String getSignatureMailBody() {
		return properties.getProperty("SignatureMailBody", "");
	}

	/** @return the recipient of the mail that announces signatures */
	public String getSignatureMailRecipient() {
		return properties.getProperty("SignatureMailRecipient", "");
	}

	/** @return the program that opens the mail client (Windows) */
	public String getSignatureMailRunDLL() {
		return properties.getProperty("SignatureMailRunDLL", "rundll32");
	}

	/** @return the subject of the mail that announces signatures */
	public String getSignatureMailSubject() {
		return properties.getProperty("SignatureMailSubject", "SecSigner");
	}

	/** @return whether an applet's SecSigner closes the card when the applet ends (AutoClosed) */
	public boolean isAutoClosed() {
		return properties.isOn("AutoClosed", true);
	}

	/** @return whether new signatures are announced by mail */
	public boolean isMailSignatures() {
		return properties.isOn("MailSignatures", false);
	}

	/** @return whether the verifiers post or save the signatures and documents they checked */
	public boolean isPlainDataPosted() {
		return properties.isOn("PlainDataPosted", false);
	}

	/** @return whether the PDF is deleted after its signed copy is written */
	public boolean isRemoveDocumentAfterPDFSignature() {
		return properties.isOn("RemoveDocumentAfterPDFSignature", false);
	}

	/** @return whether files of a folder that already have a signature are signed again */
	public boolean isResignFilesInDirectory() {
		return properties.isOn("ResignFilesInDirectory", false);
	}

	/** @return whether an existing signature file may be replaced */
	public boolean isSignatureReplacementAllowed() {
		return properties.isOn("SignatureReplacementAllowed", false);
	}

	/** @return whether an existing signature file is replaced without asking */
	public boolean isSignatureReplacementAutomatic() {
		return properties.isOn("SignatureReplacementAutomatic", false);
	}

	/** @return whether the signature extension replaces the document's extension */
	public boolean isSuffixReplacedInSignature() {
		return properties.isOn("SuffixReplacedInSignature", false);
	}

	/**
	 * Tells whether a file with this extension is a signature whose document
	 * has the same name without it.
	 * @param extension the extension with the dot, e.g. ".pkcs7"
	 * @return whether it is one of the signature extensions
	 */
	public boolean isEmbeddedSignatureExtension(String extension) {
		String list = properties.getProperty("SignatureFileNameExtensions", ".pkcs7 .p7s .p7m .p7 .pk7 .cms .tsr")
			+ " " + getSignatureFileNameExtensionPresetPkcs7()
			+ " " + getSignatureFileNameExtensionPresetEmbeddedPkcs7()
			+ " " + getEncryptedFileNameExtensionPreset();
		for (StringTokenizer st = new StringTokenizer(list); st.hasMoreTokens(); )
			if (st.nextToken().equalsIgnoreCase(extension))
				return true;
		return false;
	}
}
