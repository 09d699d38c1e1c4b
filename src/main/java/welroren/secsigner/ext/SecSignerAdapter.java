/*
 * Wraps a SecSigner behind a smaller API for signing, verification, encryption and card queries,
 * and owns a JFrame that serves as dialog parent. The constructor builds the signer either for an
 * applet or from a property file merged with explicit properties. signRaw first checks that the
 * requested certificate is on the inserted card, then wraps the hash in a DigestInfo and signs it.
 * initSmartCard and getPubExpAndKeyFromCert expose the card certificates and their RSA key parts.
 * Most signer calls are synchronized on the adapter, and close releases both the signer and the
 * frame.
 */
package welroren.secsigner.ext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JFrame;

import welroren.secsignerext.FileChooser;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Log;
import welroren.secsignerext.DigestInfoEncoder;
import welroren.secsignerext.ByteArrays;
import welroren.secsignerext.CertificateInfo;
import welroren.secsignerext.SignerStatusException;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.PropertyFile;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerExtOptions;
import welroren.secsignersigg.SecSignerInitResult;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

public class SecSignerAdapter {

	private JFrame frame;
	private SecSigner signer = null;

	public SecSignerAdapter(String title, String propertyFilename)
		throws SecSignerException
	{
		this(title, null, propertyFilename, null);
	}
	public SecSignerAdapter(String title, Properties properties, String propertyFilename)
		throws SecSignerException
	{
		this(title, properties, propertyFilename, null);
	}

	public SecSignerAdapter(String title, Properties properties, String propertyFilename, JApplet applet)
		throws SecSignerException
	{
		// The frame is created on both paths; later dialogs and the file chooser use it as parent.
		frame = new JFrame("SecSigner");
		// With an applet, the properties, the property file name and the title are not used.
		if (null != applet) {
			signer = new SecSigner(applet);
			applet.setVisible(true);
		} else {
			if (propertyFilename == null) {
				// Outside an applet a property file is required.
				throw new SecSignerException("Fehlender Parameter 'Konfigurationsdateiname'");
			}
			Log.info("Using property file " + propertyFilename);
			FileInputStream fis = null;
			Properties propertyFileProperties = null;
			try {
				fis = new FileInputStream(propertyFilename);
				propertyFileProperties = new Properties();
				propertyFileProperties.load(fis);
			} catch (Exception e) {
				throw new SecSignerException(
					"Cannot read SecSigner properties: " +
					e.toString());
			} finally {
				if (null != fis) {
					try {
						fis.close();
					} catch (IOException ioe) {
						Log.info("Ignoring: Cannot close property stream: " + ioe.getMessage());
					}
				}
			}
			// Entries from properties are put after the file is loaded, so they override file
			// values with the same key.
			if (null != properties && !properties.isEmpty()) {
				for (Enumeration e = properties.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					propertyFileProperties.put(key, properties.getProperty(key));
				}
			}
			signer = new SecSigner(frame, new PropertyFile(
				propertyFileProperties), title);
		}
	}

	public final synchronized void signMulti(
		SignatureRecord[] sigRecords,
		byte[][] explicitCerts, byte[][] explicitAssuranceCAs)
		throws SecSignerException {
		// The first two explicit CAs become the assurance-level CA and the provider CA; e.g. a
		// one-element array gives a null providerCA, and elements after the second are not passed
		// on.
		byte[] assuranceLevelCA =
			(null == explicitAssuranceCAs ||
				explicitAssuranceCAs.length < 1) ?
				null :
				explicitAssuranceCAs[0];
		byte[] providerCA =
			(null == explicitAssuranceCAs ||
				explicitAssuranceCAs.length < 2) ?
				null :
				explicitAssuranceCAs[1];
		byte[][] explicitOtherCAs = null;
		signer.sign(sigRecords, explicitCerts, assuranceLevelCA, providerCA,
			explicitOtherCAs, false);
	}

	public final synchronized byte[] signRaw(
		byte[] originalHash,
		byte[] requestedCert)
		throws SecSignerException {
		// Throws unless requestedCert is the card's signature or authentication certificate; true
		// selects signature format type 1 below, false type 2.
		boolean isDedicatedForIdentityCert = this.checkSmartCardCert(requestedCert);

		byte[] documentBytesOrHash;
		try {
			// A 20-byte hash is treated as SHA-1; a hash of any other length is passed to
			// encodeOtherHash.
			if (originalHash.length == 20) {
				documentBytesOrHash = DigestInfoEncoder.encodeSha1Hash(originalHash);
			} else {
				documentBytesOrHash = DigestInfoEncoder.encodeOtherHash(originalHash);
			}
		} catch (Exception se) {
			throw new SecSignerException("Cannot add hash algorithm OID: " + se);
		}

		SignatureRecord sigRecord = new SignatureRecord();
		sigRecord.setDocument(documentBytesOrHash);
		sigRecord.setDocumentType(SecSignerConstants.SIGNDATATYPE_BINARY);
		sigRecord.setSignatureFormatType(
			isDedicatedForIdentityCert
				? 1
				: 2
		);
		byte[][] noMoreExplicitCertsRequested = null;
		final byte[] assuranceLevelCA = null;
		final byte[] registrationAuthorityCA = null;
		final byte[][] alternativeRootCAs = null;
		// Tells the signer that the document is already an encoded DigestInfo rather than data to
		// hash.
		boolean isDigestInfo = true;

		SignatureRecord[] sigRecords = new SignatureRecord[1];
		sigRecords[0] = sigRecord;
		this.signer.sign(sigRecords,
			noMoreExplicitCertsRequested,
			assuranceLevelCA,
			registrationAuthorityCA,
			alternativeRootCAs,
			isDigestInfo);
		// The signer writes the signature into sigRecord, and it is returned after
		// ByteArrays.reverse.
		return ByteArrays.reverse(sigRecord.getSignature());
	}

	public final synchronized byte[][] initSmartCard()
		throws SecSignerException {

		SecSignerInitResult initResult =
			signer.initSignUnits(false);

		// Fixed slot order: signature, authentication and decryption certificate.
		byte[][] cardCerts = new byte[3][];
		cardCerts[0] = initResult.getSigCert();
		cardCerts[1] = initResult.getAuthCert();
		cardCerts[2] = initResult.getDecryptCert();

		return cardCerts;
	}

	public byte[][] getPubExpAndKeyFromCert(byte[] certificate)
	throws SecSignerException
	{
		CertificateInfo certIn;
		byte publicKeyHeadAndExponent[];
		byte modulus[];

		try {
			certIn = new CertificateInfo(certificate);

			// The key prefix and the public exponent are joined into one array.
			publicKeyHeadAndExponent =
				ByteArrays.concat(certIn.getPublicKeyPrefix(), certIn.getPublicExponent());
		} catch (Exception e) {
			throw new SecSignerException(
				"Cert from SecSigner cannot be decoded: " +
				e.getMessage());
		}
		modulus = certIn.getModulus();
		// drop the leading sign byte of the modulus
		if (0 == modulus[0]) {
			// Only one leading zero byte is removed; e.g. a 257-byte DER modulus 00 C5 ... becomes
			// 256 bytes.
			byte[] unsignedModulus = new byte[modulus.length - 1];
			System.arraycopy(modulus, 1,
				unsignedModulus, 0, unsignedModulus.length);
			modulus = unsignedModulus;
		}
		// Both parts are returned reversed: index 0 holds the modulus, index 1 the prefix plus
		// exponent.
		modulus = ByteArrays.reverse(modulus);
		publicKeyHeadAndExponent = ByteArrays.reverse(publicKeyHeadAndExponent);

		byte[][] modulusExpAndPKI = new byte[2][];

		modulusExpAndPKI[0] = modulus;
		modulusExpAndPKI[1] = publicKeyHeadAndExponent;
		return modulusExpAndPKI;
	}

	private final boolean checkSmartCardCert(byte[] certToBeUsed)
	throws SecSignerException
	{
		if (null == certToBeUsed)
			throw new SecSignerException("requestedCert is null");

		// Each call re-initialises the sign units to read the certificates of the card now
		// inserted.
		SecSignerInitResult initResult =
			signer.initSignUnits(false);

		byte[] signatureCertBytes = initResult.getSigCert();
		if (ByteArrays.areEqual(certToBeUsed,
				signatureCertBytes))
			return true;
		byte[] authenticationCertBytes = initResult.getAuthCert();
		if (ByteArrays.areEqual(certToBeUsed,
				authenticationCertBytes))
			return false;

		// The names stay unknown if the certificate cannot be parsed, so the message is still
		// shown.
		String requestedIssuerCN = "unknown";
		String requestedSubjectCN = requestedIssuerCN;
		String chosenInApplication =
			"which you chose in your Windows application";
		try {
			CertificateInfo selectedCertInfo =
				new CertificateInfo(certToBeUsed);
			requestedSubjectCN = selectedCertInfo.getSubject().getCommonName();
			requestedIssuerCN = selectedCertInfo.getIssuer().getCommonName();
		} catch (Exception e) {
			Log.info("Cannot parse cert requested by CSP: " + e);
			Log.exception(e);
		}
		String msg = 
			"Please insert the smart card which contains " +
			"the certificate of \"" + requestedSubjectCN +
			"\", issued by \"" +
			requestedIssuerCN + "\"" +
			" " + chosenInApplication + ".";
		(new MessageDialog(frame, "Wrong smart card", msg)).setVisible(true);
		// This path always fails, after the user has been told which card to insert.
		throw new SecSignerException(msg);
	}

	public final synchronized int verify(SignatureRecord[] sigRecords,
		byte[][] caCerts,
		boolean abortOnNonConfigured, boolean mainStopIfNoValidCRL,
		boolean abortOnNoESigHash, boolean allowDigestInfo)
		throws SecSignerException
	{
		int sigCount = (null == sigRecords) ? 0 : sigRecords.length;
		int certCount = (null == caCerts) ? 0 : caCerts.length;

		// Signature records come first; only without any records are caCerts checked, and then
		// exactly one certificate is required; e.g. two certificates and no records throw.
		if (sigCount > 0) {
			return this.signer.verify(sigRecords, caCerts,
				abortOnNoESigHash, abortOnNonConfigured,
				mainStopIfNoValidCRL, allowDigestInfo).getStatus();
		} else if (certCount == 1 ) {
			return this.signer.verifyCertificate(caCerts[0], false).getStatus();
		} else {
			throw new SecSignerException(
				"No signature or certificate provided.");
		}	
	}

	protected final int verifyPdfaCompliance(SignatureRecord[] sigRecords)
	throws SecSignerException
	{
		return this.signer.verifyPDFACompliance(sigRecords, true).getStatus();
	}

	protected final synchronized void saveEncryptCertificate()
	throws SecSignerException
	{
		signer.saveEncryptCertificate();
	}
	
	protected final synchronized void encryptFile(String clearFileName)
	throws SecSignerException
	{
		byte[] clearData;
		try {
			clearData = FileAndUrlIo.readBytes(clearFileName);
		} catch (IOException e) {
			throw new SecSignerException(
				"Cannot read data to be encrypted from file " +
				clearFileName + ": " +
				e.getMessage());
		}

		// Null is passed here for the recipient certificates, whereas encryptDataOnly forwards
		// caCerts.
		byte[] encryptedData = signer.encryptDataOnly(
			clearData, null);

		String encryptedFileSuffix =
			signer.getExtOptions().
			getEncryptedFileNameExtensionPreset();

		String dialogEntry = null;
		try {
			FileChooser fc = new FileChooser(
				frame, dialogEntry, 1,
				0, null);
			// The suggested name is the clear file name followed by the configured extension,
			// appended directly.
			String initialFileName = clearFileName + encryptedFileSuffix;
			fc.setSelectedFileName(initialFileName);
			fc.showDialog();
			File encryptedFile = fc.getSelectedFile();
			// A null selection writes nothing and raises no error.
			if (null != encryptedFile) {
				FileAndUrlIo.writeFile(
					encryptedFile,
					encryptedData);
			}

		} catch (Exception e) {
			throw new SecSignerException(
				"Cannot write encrypted data to file: " +
				e.getMessage());
		}
	}

	public final synchronized void encryptDataOnly(SignatureRecord[] sigRecords,
		byte[][] caCerts)
	throws SecSignerException
	{
		int sigCount = (null == sigRecords) ? 0 : sigRecords.length;

		for (int sigIdx = 0; sigIdx < sigCount; ++sigIdx) {
			byte[] clear = sigRecords[sigIdx].getDocument();
			// Records without a document are skipped, and the ciphertext is stored back into the
			// same record.
			if (null != clear) {
				byte[] cipher =
					signer.encryptDataOnly(clear, caCerts);
				sigRecords[sigIdx].setDocumentCiphered(
					cipher);
			}
		}
	}

	public final void close() {
		// After this, later calls reach the closed signer, and the frame is disposed.
		signer.close();
		frame.dispose();
	}

	protected final SecSignerExtOptions getExtOptions() throws SecSignerException {
		return signer.getExtOptions();
	}
	protected final JFrame getFrame() {
		return frame;
	}
	public final String getCardName()
	throws SecSignerException
	{
		return signer.getCardName();
	}
	public final String getCardNumber()
	throws SecSignerException
	{
		return signer.getCardNumber();
	}
	public final String getCardReaderName()
	throws SecSignerException
	{
		return signer.getCardReaderName();
	}
	public final String getCardReaderFirmwareVersion()
	throws SecSignerException, SignerStatusException
	{
		return signer.getCardReaderFirmwareVersion();
	}
	public final String getVersion()
	throws SecSignerException
	{
		return signer.getVersion();
	}

	public final int getSignatureLimit() {
		return signer.getSignatureLimit();
	}
	public final void setLicence(byte[] sarchrelikensedat)
	throws SecSignerException
	{
		signer.setLicence(sarchrelikensedat);
	}


	public SecSignerVerifyResult dragAndDrop(boolean alsoUnchecked) throws SecSignerException {
		return signer.dragAndDrop(alsoUnchecked);
	}
}
