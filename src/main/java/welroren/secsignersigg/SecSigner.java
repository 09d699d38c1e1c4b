package welroren.secsignersigg;

import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import welroren.secsignerext.Log;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.PropertyFile;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.Version;

/**
 * The signer: signs documents with the keys of the signature card.
 * The card is a software PSE, a PKCS#12 file named by the setting CardPseFile
 * and opened with the PIN; its keys are told apart by their key usage
 * (nonRepudiation: signature key, digitalSignature alone: authentication key,
 * keyEncipherment: decryption key).
 */
public class SecSigner {

	static {
		// Registers Bouncy Castle once per JVM; signCms asks for it by name.
		if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME))
			Security.addProvider(new BouncyCastleProvider());
	}

	private JApplet applet;
	private Window window;
	private PropertyFile properties;
	private SecSignerExtOptions extOptions;
	private String programDir;

	private KeyStore card;
	private File cardFile;
	private char[] pin;
	private String sigAlias, authAlias, decryptAlias;
	private X509Certificate sigCert, authCert, decryptCert;

	private final Vector<SmartCardInsertionCertListener> insertionListeners = new Vector<SmartCardInsertionCertListener>();
	private PinDialog pinDialog;
	private byte[] licence;
	private boolean collectRandom;

	/**
	 * Signer of an applet: reads secsigner.properties from the code base.
	 * @param applet the applet
	 * @throws SecSignerException if the settings cannot be read
	 */
	public SecSigner(JApplet applet) throws SecSignerException {
		setApplet(applet);
		try {
			init(new PropertyFile(applet.getCodeBase(), "secsigner.properties"), null);
		} catch (IOException e) {
			throw new SecSignerException("Cannot read secsigner.properties: " + e.getMessage());
		}
	}

	public SecSigner(Window window, PropertyFile properties) {
		this(window, properties, null);
	}

	/**
	 * @param window the owner of the signer's windows
	 * @param properties the settings
	 * @param programDir the program directory, against which a relative card path is resolved
	 */
	public SecSigner(Window window, PropertyFile properties, String programDir) {
		this.window = window;
		init(properties, programDir);
	}

	public SecSigner(JFrame frame, Properties properties, String programDir) {
		this(frame, new PropertyFile(properties), programDir);
	}

	private void init(PropertyFile properties, String programDir) {
		this.properties = properties;
		this.programDir = programDir;
		this.extOptions = new SecSignerExtOptions(properties);
	}

	public void setApplet(JApplet applet) {
		this.applet = applet;
		// With an applet, its window becomes the owner of dialogs. Without one, the current window
		// is kept.
		this.window = null == applet ? window : SwingUtilities.getWindowAncestor(applet);
	}

	/** @return the options of the front ends */
	public SecSignerExtOptions getExtOptions() {
		return extOptions;
	}

	public void addSmartCardInsertionCertListener(SmartCardInsertionCertListener listener) {
		insertionListeners.add(listener);
	}

	/**
	 * Opens the card after asking for its PIN and returns its certificates.
	 * @param reread true to open the card again even if it is open
	 * @return the signature, authentication and decryption certificate
	 * @throws SecSignerException status 602 if cancelled
	 */
	public SecSignerInitResult initSignUnits(boolean reread) throws SecSignerException {
		// An open card is reused unless reread is set.
		if (null == card || reread)
			openCard("Open the signature card: enter the PIN.", true, false);
		return new SecSignerInitResult(getSigningCert(), getAuthCert(), getDecryptCert());
	}

	/**
	 * Asks for the PIN, opens the card with it and tells the listeners the certificates.
	 */
	private void openCard(String text, boolean modal, boolean alwaysOnTop) throws SecSignerException {
		String path = properties.getProperty("CardPseFile", null);
		if (null == path)
			throw new SecSignerException("No signature card: the setting CardPseFile names none.");
		File f = new File(path);
		// A relative path is first taken against the working directory, and against programDir
		// only if no file is found there.
		if (!f.isAbsolute() && !f.exists() && null != programDir)
			f = new File(programDir, path);
		pinDialog = new PinDialog(window, "SecSigner", text, modal, alwaysOnTop);
		char[] enteredPin = pinDialog.askPin();
		// Kept only while the dialog is shown, so cancel() can dispose it.
		pinDialog = null;
		if (null == enteredPin)
			throw new SecSignerException(SecSignerException.STATUS_CANCELLED, "Cancelled by the user.");
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(f);
			try {
				ks.load(in, enteredPin);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.exception(e);
			throw new SecSignerException("Wrong PIN or unreadable card " + f + ": " + e.getMessage());
		} catch (Exception e) {
			Log.exception(e);
			throw new SecSignerException("Cannot open the card " + f + ": " + e);
		}
		String sa = null, aa = null, da = null;
		X509Certificate sc = null, ac = null, dc = null;
		try {
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
				String alias = e.nextElement();
				if (!ks.isKeyEntry(alias))
					continue;
				X509Certificate c = (X509Certificate) ks.getCertificate(alias);
				boolean[] ku = c.getKeyUsage();
				if (null == ku)
					continue;
				// Key usage bits: [0] digitalSignature, [1] nonRepudiation, [2] keyEncipherment.
				// nonRepudiation is checked first and wins. If several entries fit one role, the
				// last alias enumerated wins.
				if (ku.length > 1 && ku[1]) {
					sa = alias;
					sc = c;
				} else if (ku[0] && !(ku.length > 2 && ku[2])) {
					aa = alias;
					ac = c;
				} else if (ku.length > 2 && ku[2]) {
					da = alias;
					dc = c;
				}
			}
		} catch (Exception e) {
			throw new SecSignerException("Cannot read the certificates of the card: " + e);
		}
		// The old card and PIN are dropped only now. If opening fails earlier, the card that was
		// open stays open.
		close();
		card = ks;
		cardFile = f;
		pin = enteredPin;
		sigAlias = sa;
		authAlias = aa;
		decryptAlias = da;
		sigCert = sc;
		authCert = ac;
		decryptCert = dc;
		Log.debug("Opened card " + f + ": signature key " + sa + ", authentication key " + aa + ", decryption key " + da);
		byte[] s = getSigningCert(), a = getAuthCert(), d = getDecryptCert();
		// Listeners are told in order of registration. A veto closes the card and reports a
		// cancellation, but listeners before it have already been told.
		for (int i = 0; i < insertionListeners.size(); i++) {
			try {
				insertionListeners.get(i).smartCardInsertedCert(s, a, d);
			} catch (PropertyVetoException e) {
				close();
				throw new SecSignerException(SecSignerException.STATUS_CANCELLED, e.getMessage());
			}
		}
	}

	/** @return the DER encoded signature certificate of the open card, or null */
	public byte[] getSigningCert() {
		return encoded(sigCert);
	}

	/** @return the DER encoded authentication certificate of the open card, or null */
	public byte[] getAuthCert() {
		return encoded(authCert);
	}

	/** @return the DER encoded decryption certificate of the open card, or null */
	public byte[] getDecryptCert() {
		return encoded(decryptCert);
	}

	private static byte[] encoded(X509Certificate c) {
		try {
			// Null also when encoding fails.
			return null == c ? null : c.getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	private void requireCard() throws SecSignerException {
		if (null == card)
			initSignUnits(false);
	}

	/** @return the name of the card: the name of its file without extension */
	public String getCardName() throws SecSignerException {
		requireCard();
		String n = cardFile.getName();
		// A name whose only dot is at the start, such as ".pse", is kept whole.
		return n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n;
	}

	/** @return the card number: the serial number in the holder's name, else that of the signature certificate */
	public String getCardNumber() throws SecSignerException {
		requireCard();
		if (null == sigCert)
			throw new SecSignerException("The card holds no signature key.");
		X500Name subject = X500Name.getInstance(sigCert.getSubjectX500Principal().getEncoded());
		RDN[] rdns = subject.getRDNs(BCStyle.SERIALNUMBER);
		// The SERIALNUMBER attribute of the subject if present, else the certificate serial number
		// in hex.
		return rdns.length > 0 ? IETFUtils.valueToString(rdns[0].getFirst().getValue())
			: sigCert.getSerialNumber().toString(16);
	}

	/** @return the name of the reader: the path of the software PSE */
	public String getCardReaderName() throws SecSignerException {
		requireCard();
		return "Software PSE " + cardFile.getAbsolutePath();
	}

	/** @return the firmware of the reader: the provider that reads the software PSE */
	public String getCardReaderFirmwareVersion() throws SecSignerException {
		requireCard();
		return card.getProvider().getName() + " " + card.getProvider().getVersionStr();
	}

	/** @return the version of SecSigner */
	public String getVersion() {
		return "SecSigner " + Version.getVersion();
	}

	/** @return the number of documents one call may sign (SignatureLimit), 0 for no limit */
	public int getSignatureLimit() {
		// 0 if the setting is missing. A value that is not a number throws NumberFormatException.
		return Integer.parseInt(properties.getProperty("SignatureLimit", "0"));
	}

	public void setLicence(byte[] licence) {
		this.licence = licence;
	}

	public void setCollectRandom(boolean collectRandom) {
		this.collectRandom = collectRandom;
	}

	public SignatureRecord[] sign(SignatureRecord[] records, byte[][] cipherCerts, byte[] caCert,
		byte[] attributeCert, byte[][] chainCerts, boolean modal) throws SecSignerException {
		return sign(records, cipherCerts, caCert, attributeCert, chainCerts, modal, false);
	}

	/**
	 * Signs the records after showing them and asking for the PIN.
	 * @param records the documents; signature, description and document name are set in them
	 * @param cipherCerts the recipients (DER) the SignedData with the document inside is encrypted for
	 *  into signatureCiphered, empty for the card's decryption certificate, null for no encryption
	 * @param caCert a CA certificate that goes into the SignedData, can be null
	 * @param attributeCert an attribute certificate that goes into the SignedData, can be null
	 * @param chainCerts further certificates that go into the SignedData, can be null
	 * @param modal whether the PIN dialog blocks the whole application
	 * @param alwaysOnTop whether the PIN dialog stays on top
	 * @return the records
	 * @throws SecSignerException status 602 if cancelled
	 */
	public SignatureRecord[] sign(SignatureRecord[] records, byte[][] cipherCerts, byte[] caCert,
		byte[] attributeCert, byte[][] chainCerts, boolean modal, boolean alwaysOnTop) throws SecSignerException {
		if (null == records || records.length < 1)
			throw new SecSignerException("Nothing to sign.");
		StringBuilder text = new StringBuilder("Sign with the signature card:\n");
		for (int i = 0; i < records.length; i++) {
			SignatureRecord rec = records[i];
			int type = rec.getSignatureFormatType();
			// Read before describe() so the byte count in the description and PIN text is right.
			if (null == rec.getDocument() && null != rec.getDocumentStream())
				rec.setDocument(readStream(rec.getDocumentStream()));
			if (null == rec.getDocumentFileName() && null != rec.getDocumentUrl())
				rec.setDocumentFileName(new File(rec.getDocumentUrl()).getName());
			rec.setDescription(describe(rec, i));
			// Checked before the PIN is asked, so a wrong document fails without opening the card.
			if (type == 3 && !StringUtil.isPdf(rec.getDocument()))
				throw new SecSignerException("Not a PDF document: " + rec.getDescription());
			text.append("\n").append(rec.getDescription());
		}
		// The card is opened with a new PIN on every call, even if it is already open.
		openCard(text.toString(), modal, alwaysOnTop);
		List<Object> extraCerts = new ArrayList<Object>();
		try {
			// Each of caCert and attributeCert may be either kind of certificate; extraCert tells
			// which.
			for (byte[] c : new byte[][] { caCert, attributeCert })
				if (null != c)
					extraCerts.add(extraCert(c));
			for (int i = 0; null != chainCerts && i < chainCerts.length; i++)
				extraCerts.add(extraCert(chainCerts[i]));
		} catch (IOException e) {
			throw new SecSignerException("Cannot read a certificate to be included: " + e.getMessage());
		}
		for (int i = 0; i < records.length; i++) {
			SignatureRecord rec = records[i];
			int type = rec.getSignatureFormatType();
			// Types 1 and 2 sign the document as it is, with the signature or the authentication
			// key. Type 4 is XML, type 3 PDF, and any other type is CMS, embedding the document
			// for type 5 or when encrypting.
			if (type == 1 || type == 2)
				rec.setSignature(signRaw(rec.getDocument(), type == 1 ? sigAlias : authAlias));
			else if (type == 4)
				rec.setSignature(XmlDSig.sign(this, rec));
			else if (type == 3)
				rec.setSignature(PdfSignatures.sign(this, rec, extraCerts));
			else
				rec.setSignature(signCms(rec, type == 5 || null != cipherCerts, extraCerts));
			// The finished signature is encrypted, so encryption always follows signing.
			if (null != cipherCerts)
				rec.setSignatureCiphered(CmsEncryption.envelope(rec.getSignature(), cipherCerts, this));
			Log.info("Signed " + rec.getDescription());
		}
		return records;
	}

	/** @return the X509CertificateHolder of a certificate, the X509AttributeCertificateHolder of an attribute certificate */
	private static Object extraCert(byte[] der) throws IOException {
		try {
			// Tried as a public key certificate first. If it is neither kind, the IOException of
			// the attribute certificate is thrown.
			return new X509CertificateHolder(der);
		} catch (IOException e) {
			return new X509AttributeCertificateHolder(der);
		}
	}

	private static String describe(SignatureRecord rec, int index) {
		String name = null != rec.getDocumentFileName() ? rec.getDocumentFileName() : "Document " + (index + 1);
		int len = null == rec.getDocument() ? 0 : rec.getDocument().length;
		return name + " (" + len + " bytes)";
	}

	private static byte[] readStream(InputStream in) throws SecSignerException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			try {
				// Stops at end of stream (-1) and also at a read of 0 bytes.
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			} finally {
				in.close();
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new SecSignerException("Cannot read the document: " + e.getMessage());
		}
	}

	/** @return the signature key of the open card */
	PrivateKey signatureKey() throws SecSignerException {
		return key(sigAlias);
	}

	/** @return the signature certificate of the open card */
	X509Certificate signatureCertificate() {
		return sigCert;
	}

	/** @return the decryption certificate of the card, opened with the PIN dialog if not yet open */
	X509Certificate decryptionCertificate() throws SecSignerException {
		requireCard();
		if (null == decryptCert)
			throw new SecSignerException("The card holds no decryption key.");
		return decryptCert;
	}

	/** @return the decryption key of the open card */
	PrivateKey decryptionKey() throws SecSignerException {
		return key(decryptAlias);
	}

	private PrivateKey key(String alias) throws SecSignerException {
		if (null == alias)
			throw new SecSignerException("The card holds no such key.");
		try {
			return (PrivateKey) card.getKey(alias, pin);
		} catch (Exception e) {
			throw new SecSignerException("Cannot use the key of the card: " + e);
		}
	}

	/**
	 * PKCS#1 signature of a DigestInfo.
	 */
	private byte[] signRaw(byte[] digestInfo, String alias) throws SecSignerException {
		try {
			// NONEwithRSA pads with PKCS#1 v1.5 and does not hash, so the caller passes the
			// complete DigestInfo.
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initSign(key(alias));
			s.update(digestInfo);
			return s.sign();
		} catch (SecSignerException e) {
			throw e;
		} catch (Exception e) {
			throw new SecSignerException("Cannot sign: " + e);
		}
	}

	/**
	 * Maps a hash algorithm name to its JCA name; null or "autoselect" gives SHA-256.
	 * @param name the name, e.g. SHA256, sha-384 or autoselect
	 * @return the JCA name, e.g. SHA-256
	 * @throws SecSignerException if the algorithm is not supported
	 */
	static String hashAlgorithm(String name) throws SecSignerException {
		if (null == name || name.equalsIgnoreCase("autoselect"))
			return "SHA-256";
		// "sha-384" becomes "SHA384" and then "SHA-384"; "SHA1" becomes "SHA-1".
		String n = name.toUpperCase().replace("-", "");
		if (n.equals("SHA1") || n.equals("SHA224") || n.equals("SHA256") || n.equals("SHA384") || n.equals("SHA512"))
			return "SHA-" + n.substring(3);
		throw new SecSignerException("Unsupported hash algorithm " + name);
	}

	/**
	 * CMS SignedData with the signature key: the signer's certificate (and the chain
	 * of the card) unless includeSignersCertificate is off, the given certificates,
	 * and the signers of an old signature beside the new one.
	 */
	byte[] signCms(SignatureRecord rec, boolean embed, List<Object> extraCerts)
		throws SecSignerException {
		try {
			byte[] document = rec.getDocument();
			CMSSignedData old = null == rec.getOldSignature() ? null : new CMSSignedData(rec.getOldSignature());
			// An old signature that embeds its content forces embedding, and that content is
			// signed if the record has no document. A detached old signature leaves embed as
			// given.
			if (null != old && null != old.getSignedContent()) {
				embed = true;
				if (null == document)
					document = (byte[]) old.getSignedContent().getContent();
			}
			if (null == document)
				throw new SecSignerException("No document to sign.");
			String hash = hashAlgorithm(rec.getHashAlgorithm()).replace("-", "");
			// SHA-256 gives SHA256withRSA, or SHA256withRSAandMGF1 with PSS padding.
			String alg = hash + (rec.isPssPadding() ? "withRSAandMGF1" : "withRSA");
			ASN1EncodableVector attrs = new ASN1EncodableVector();
			if (null != rec.getDocumentFileName())
				attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, new DERSet(
					new ContentHints(CMSObjectIdentifiers.data, new DERUTF8String(rec.getDocumentFileName())))));
			JcaSignerInfoGeneratorBuilder sib = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build());
			// The default generator adds the standard signed attributes, such as content type and
			// message digest, to the content hint.
			sib.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attrs)));
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(sib.build(new JcaContentSignerBuilder(alg)
				.setProvider(BouncyCastleProvider.PROVIDER_NAME).build(key(sigAlias)), sigCert));
			// Keyed by the encoding, so a certificate present both in the chain and as the signer
			// or an extra certificate is added once, in first-seen order.
			Map<String, X509CertificateHolder> certs = new LinkedHashMap<String, X509CertificateHolder>();
			// Null counts as include.
			if (!Boolean.FALSE.equals(rec.getIncludeSignersCertificate())) {
				Certificate[] chain = card.getCertificateChain(sigAlias);
				for (int i = 0; null != chain && i < chain.length; i++)
					addCert(certs, new X509CertificateHolder(chain[i].getEncoded()));
				addCert(certs, new X509CertificateHolder(sigCert.getEncoded()));
			}
			for (Object c : extraCerts)
				if (c instanceof X509AttributeCertificateHolder)
					gen.addAttributeCertificate((X509AttributeCertificateHolder) c);
				else
					addCert(certs, (X509CertificateHolder) c);
			if (null != old) {
				for (Object c : old.getCertificates().getMatches(null))
					addCert(certs, (X509CertificateHolder) c);
				// The old signers are added as they are, so the result holds the old and the new
				// signature side by side.
				gen.addSigners(old.getSignerInfos());
				gen.addCRLs(old.getCRLs());
				gen.addAttributeCertificates(old.getAttributeCertificates());
			}
			gen.addCertificates(new CollectionStore<X509CertificateHolder>(certs.values()));
			CMSSignedData result = gen.generate(new CMSProcessableByteArray(document), embed);
			String tsaUrl = properties.getProperty("TimeStampServerURL", null);
			// Only a signer whose SID is new, or whose signature value differs from the old one,
			// gets a time-stamp over its signature value. The last token requested is the one kept
			// in the record.
			if (null != tsaUrl)
				for (SignerInformation si : result.getSignerInfos().getSigners())
					if (null == old || null == old.getSignerInfos().get(si.getSID())
						|| !Arrays.equals(si.getSignature(), old.getSignerInfos().get(si.getSID()).getSignature()))
						rec.setTimestamp(TimeStampClient.requestToken(tsaUrl, si.getSignature(), rec.getHashAlgorithm()));
			return result.getEncoded();
		} catch (SecSignerException e) {
			throw e;
		} catch (Exception e) {
			Log.exception(e);
			throw new SecSignerException("Cannot sign " + rec.getDescription() + ": " + e);
		}
	}

	private static void addCert(Map<String, X509CertificateHolder> certs, X509CertificateHolder c) throws IOException {
		// Two encodings that are byte for byte equal give the same key.
		certs.put(Arrays.toString(c.getEncoded()), c);
	}

	/**
	 * Verifies the records and shows the result.
	 * @param records the signatures with their documents, time-stamps, OCSP responses and evidence records;
	 *  a document found inside a signature is put into the record
	 * @param certs further trusted CA or signer certificates (DER), can be null
	 * @param allowSig not used
	 * @param offerFileOpen whether a record without signature asks for the signature file
	 * @param ocspMandatory whether a signature needs an OCSP response for its first signer
	 * @param modal not used: the result window is always modal
	 * @return the worst status of the records
	 */
	public SecSignerVerifyResult verify(SignatureRecord[] records, byte[][] certs, boolean allowSig, boolean offerFileOpen,
		boolean ocspMandatory, boolean modal) throws SecSignerException {
		if (null == records || records.length < 1)
			throw new SecSignerException("Nothing to verify.");
		SignatureVerifier verifier = new SignatureVerifier(properties, programDir, certs);
		// Lets the verifier open encrypted signatures with the card.
		verifier.decrypter = this;
		int status = 0;
		// The first record's status is taken as it is; later ones are combined with worse().
		for (int i = 0; i < records.length; i++)
			status = 0 == i ? verifier.verifyRecord(records[i], offerFileOpen, ocspMandatory)
				: SignatureVerifier.worse(status, verifier.verifyRecord(records[i], offerFileOpen, ocspMandatory));
		return showResult(verifier, status);
	}

	/**
	 * Verifies a certificate: validity now and the chain to a trusted CA, and shows the result.
	 * @param cert the DER encoded certificate
	 * @param show not used: the result is always shown
	 * @return status 4 valid, 5 invalid, 9 not checked
	 */
	public SecSignerVerifyResult verifyCertificate(byte[] cert, boolean show) throws SecSignerException {
		SignatureVerifier verifier = new SignatureVerifier(properties, programDir, null);
		X509Certificate c;
		try {
			c = SignatureVerifier.certificate(cert);
		} catch (Exception e) {
			throw new SecSignerException("Not a certificate: " + e.getMessage());
		}
		verifier.line("Certificate of " + c.getSubjectX500Principal().getName());
		verifier.line("  valid from " + c.getNotBefore() + " to " + c.getNotAfter());
		return showResult(verifier, verifier.checkCertificate(c, new ArrayList<X509Certificate>(), new java.util.Date()));
	}

	private SecSignerVerifyResult showResult(SignatureVerifier verifier, int status) {
		// Status n maps to results[n − 1]. Statuses with an empty entry show no word, and any
		// status outside 1 to 14 shows "error".
		String[] results = { "valid", "INVALID", "", "certificate valid", "certificate INVALID", "unsigned data decrypted",
			"", "", "certificate not checked", "", "", "", "time-stamp valid", "time-stamp INVALID" };
		String text = verifier.getReport() + "\nResult: " + (status > 0 && status <= results.length ? results[status - 1] : "error");
		Log.info("Verification status " + status + ":\n" + text);
		// The dialog gets an owner only if the window is a Frame.
		new MessageDialog(window instanceof Frame ? (Frame) window : null, "SecSigner: verification", text).setVisible(true);
		return new SecSignerVerifyResult(status, text);
	}

	/**
	 * Checks the documents of the records for PDF/A conformance.
	 * @param records the records with their PDF documents
	 * @param show whether the findings are shown
	 * @return status 1 if all conform, 2 if not
	 */
	public SecSignerVerifyResult verifyPDFACompliance(SignatureRecord[] records, boolean show) throws SecSignerException {
		if (null == records || records.length < 1)
			throw new SecSignerException("Nothing to check.");
		SecSignerVerifyResult result = PdfSignatures.checkPdfA(records);
		if (show)
			new MessageDialog(window instanceof Frame ? (Frame) window : null, "SecSigner: PDF/A check", result.getMessage()).setVisible(true);
		return result;
	}

	/**
	 * Encrypts the data alone, without signature.
	 * @param data the data
	 * @param certs the DER encoded recipient certificates; null or empty for the decryption certificate of the card
	 * @return the CMS EnvelopedData
	 */
	public byte[] encryptDataOnly(byte[] data, byte[][] certs) throws SecSignerException {
		return CmsEncryption.envelope(data, certs, this);
	}

	/**
	 * Encrypts the document of the record alone into its documentCiphered.
	 * @param record the record
	 * @param certs the DER encoded recipient certificates; null or empty for the decryption certificate of the card
	 */
	public void encryptDataOnly(SignatureRecord record, byte[][] certs) throws SecSignerException {
		if (null == record.getDocument() && null != record.getDocumentStream())
			record.setDocument(readStream(record.getDocumentStream()));
		record.setDocumentCiphered(encryptDataOnly(record.getDocument(), certs));
	}

	/**
	 * Saves the decryption certificate of the card in the file the user chooses.
	 * @throws SecSignerException status 602 if cancelled
	 */
	public void saveEncryptCertificate() throws SecSignerException {
		CmsEncryption.saveCertificate(this, window instanceof Frame ? (Frame) window : null);
	}

	/**
	 * Shows the window onto which files are dropped: signatures are verified, other files signed.
	 * @param alsoUnchecked whether signatures are accepted without an OCSP response for their certificate
	 * @return the result of one drop
	 * @throws SecSignerException status 602 if the window is closed
	 */
	public SecSignerVerifyResult dragAndDrop(boolean alsoUnchecked) throws SecSignerException {
		// Each call opens a new window and handles a single drop.
		return new DropWindow(this, alsoUnchecked).dropAndProcess();
	}

	/**
	 * Cancels a PIN dialog that is shown.
	 */
	public void cancel() {
		// Read into a local because openCard may set the field to null between the check and the
		// dispose.
		PinDialog d = pinDialog;
		if (null != d)
			d.dispose();
	}

	/**
	 * Closes the card and forgets its PIN.
	 */
	public void close() {
		// The PIN characters are overwritten before the array is dropped. cardFile is kept, so
		// requireCard opens the same file again.
		if (null != pin)
			Arrays.fill(pin, ' ');
		pin = null;
		card = null;
		sigAlias = authAlias = decryptAlias = null;
		sigCert = authCert = decryptCert = null;
	}
}
