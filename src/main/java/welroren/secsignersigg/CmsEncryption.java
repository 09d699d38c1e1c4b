package welroren.secsignersigg;

import java.awt.Frame;
import java.io.File;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.FileChooser;
import welroren.secsignerext.FileNameUtil;

/**
 * Encryption for recipients and decryption with the card: CMS EnvelopedData,
 * AES-256 content encryption, the AES key transported to each recipient with RSA.
 */
class CmsEncryption {

	private CmsEncryption() {
	}

	/**
	 * Envelopes the data for the recipients.
	 * @param data the data
	 * @param certs the DER encoded recipient certificates; null or empty for the
	 *  decryption certificate of the card (opened with the PIN dialog if not yet open)
	 * @param signer the signer holding the card
	 * @return the DER encoded EnvelopedData
	 */
	static byte[] envelope(byte[] data, byte[][] certs, SecSigner signer) throws SecSignerException {
		if (null == data)
			throw new SecSignerException("Nothing to encrypt.");
		try {
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			if (null == certs || 0 == certs.length)
				gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(signer.decryptionCertificate())
					.setProvider(BouncyCastleProvider.PROVIDER_NAME));
			for (int i = 0; null != certs && i < certs.length; i++)
				gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(SignatureVerifier.certificate(certs[i]))
					.setProvider(BouncyCastleProvider.PROVIDER_NAME));
			return gen.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
				.setProvider(BouncyCastleProvider.PROVIDER_NAME).build()).getEncoded();
		} catch (SecSignerException e) {
			throw e;
		} catch (Exception e) {
			throw new SecSignerException("Cannot encrypt: " + e);
		}
	}

	/** @return whether the data is a CMS EnvelopedData */
	static boolean isEnveloped(byte[] data) {
		return CMSObjectIdentifiers.envelopedData.equals(contentType(data));
	}

	private static Object contentType(byte[] data) {
		try {
			return ContentInfo.getInstance(data).getContentType();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decrypts the EnvelopedData in the record's signature with the decryption key of the
	 * card (PIN dialog if the card is not yet open). A SignedData inside goes into
	 * signatureDecrypted; other data is the document, named after the encrypted file.
	 * @param rec the record
	 * @param signer the signer holding the card
	 * @param verifier the report
	 * @return the SignedData, or null if the content is unsigned data
	 * @throws SecSignerException if the data is not encrypted for this card
	 */
	static byte[] decrypt(SignatureRecord rec, SecSigner signer, SignatureVerifier verifier) throws SecSignerException {
		try {
			CMSEnvelopedData env = new CMSEnvelopedData(rec.getSignature());
			X509Certificate cert = signer.decryptionCertificate();
			RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
			if (null == ri) {
				StringBuilder others = new StringBuilder();
				for (RecipientInformation r : env.getRecipientInfos().getRecipients())
					if (r.getRID() instanceof KeyTransRecipientId)
						others.append("\n  certificate ").append(((KeyTransRecipientId) r.getRID()).getSerialNumber().toString(16))
							.append(" of ").append(((KeyTransRecipientId) r.getRID()).getIssuer());
				throw new SecSignerException("This card cannot decrypt it: it is encrypted for someone else,"
					+ " not for the decryption key of this card. Recipients:" + others);
			}
			byte[] content = ri.getContent(new JceKeyTransEnvelopedRecipient(signer.decryptionKey())
				.setProvider(BouncyCastleProvider.PROVIDER_NAME));
			verifier.line("Decrypted with the decryption key of the card (" + content.length + " bytes).");
			if (CMSObjectIdentifiers.signedData.equals(contentType(content))) {
				rec.setSignatureDecrypted(content);
				return content;
			}
			rec.setDocument(content);
			if (null == rec.getDocumentFileName() && null != rec.getSignatureFileName())
				rec.setDocumentFileName(FileNameUtil.stripExtension(rec.getSignatureFileName()));
			verifier.line("The decrypted data is not signed.");
			return null;
		} catch (SecSignerException e) {
			throw e;
		} catch (Exception e) {
			throw new SecSignerException("Cannot decrypt: " + e.getMessage());
		}
	}

	/**
	 * Saves the decryption certificate of the card (PIN dialog if not yet open)
	 * in the file the user chooses.
	 * @throws SecSignerException status 602 if the user cancels
	 */
	static void saveCertificate(SecSigner signer, Frame owner) throws SecSignerException {
		X509Certificate cert = signer.decryptionCertificate();
		FileChooser fc = new FileChooser(owner, "Save the encryption certificate", 1, 0, null);
		fc.setSelectedFileName(signer.getCardName() + "-encryption.cer");
		fc.showDialog();
		File f = fc.getSelectedFile();
		if (null == f)
			throw new SecSignerException(SecSignerException.STATUS_CANCELLED, "Cancelled by the user.");
		try {
			FileAndUrlIo.writeFile(f, cert.getEncoded());
		} catch (Exception e) {
			throw new SecSignerException("Cannot write the certificate to " + f + ": " + e.getMessage());
		}
	}
}
