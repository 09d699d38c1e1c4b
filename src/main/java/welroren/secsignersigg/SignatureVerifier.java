/*
 * Checks signed data and writes what it finds into a report for the user. verifyRecord is the
 * entry point and picks one path by what the record holds: it decrypts an enveloped signature
 * first, then sends the record to the PDF check, the XML check, the CMS check or a time-stamp
 * check on its own, and afterwards checks any evidence records. The trust anchors and extra
 * certificates built by the constructor are shared by every certificate check. Every check appends
 * lines to one report that getReport returns. Results from several checks are merged with worse,
 * so the most severe status wins.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;

import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.FileChooser;
import welroren.secsignerext.Log;
import welroren.secsignerext.PropertyFile;

/**
 * Checks signatures, time-stamps, OCSP responses, evidence records and certificates,
 * and writes what it found into a report for the user. Each check returns a status
 * as SecSignerVerifyResult defines them.
 */
class SignatureVerifier {

	/**
	 * Holds the certificates read from the TrustedCACertificates files, plus each certificate
	 * passed to the constructor that is a CA; certificate paths must end at one of these.
	 */
	private final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
	/**
	 * Holds every certificate passed to the constructor, CA or not; each signature, time-stamp and
	 * evidence record check adds these to its candidate certificates.
	 */
	private final List<X509Certificate> externCerts = new ArrayList<X509Certificate>();
	/**
	 * Only ever appended to by this class, so a verifier used for several records reports all of
	 * them one after another.
	 */
	private final StringBuilder report = new StringBuilder();
	/**
	 * Used both to match an OCSP response to the issuer of a certificate and to parse evidence
	 * records.
	 */
	private final DigestCalculatorProvider digests;
	/** The signer whose card decrypts what is enveloped for it. */
	SecSigner decrypter;

	/**
	 * @param properties the settings: TrustedCACertificates lists certificate files (separated by ; or ,)
	 * @param programDir against which relative paths are resolved, can be null
	 * @param certs further trusted or signer certificates (DER), can be null
	 */
	SignatureVerifier(PropertyFile properties, String programDir, byte[][] certs) throws SecSignerException {
		// Any failure, such as an unreadable or unparsable file, becomes one SecSignerException,
		// so no verifier is built with only some of its anchors.
		try {
			digests = new JcaDigestCalculatorProviderBuilder().build();
			String list = properties.getProperty("TrustedCACertificates", "");
			// Entries are split on ';' or ','. An empty property gives no anchors, and
			// checkCertificate then returns 9 for every certificate.
			for (StringTokenizer st = new StringTokenizer(list, ";,"); st.hasMoreTokens(); ) {
				File f = new File(st.nextToken().trim());
				// A relative path that does not exist from the working directory is tried again
				// under programDir; for example "ca.der" becomes programDir/ca.der.
				if (!f.isAbsolute() && !f.exists() && null != programDir)
					f = new File(programDir, f.getPath());
				anchors.add(new TrustAnchor(certificate(FileAndUrlIo.readBytes(f)), null));
			}
			for (int i = 0; null != certs && i < certs.length; i++) {
				X509Certificate c = certificate(certs[i]);
				externCerts.add(c);
				// getBasicConstraints is -1 for an end-entity certificate, so only CA certificates
				// become extra anchors.
				if (c.getBasicConstraints() >= 0)
					anchors.add(new TrustAnchor(c, null));
			}
		} catch (Exception e) {
			throw new SecSignerException("Cannot read the trusted CA certificates: " + e);
		}
	}

	/**
	 * Parses one encoded certificate with the standard X.509 factory.
	 */
	static X509Certificate certificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	String getReport() {
		return report.toString();
	}

	void line(String text) {
		report.append(text).append('\n');
	}

	/**
	 * Orders statuses by severity, so that the worst of several is reported.
	 */
	static int worse(int a, int b) {
		// Lists statuses from worst to best, so the first entry that matches either argument is
		// returned; for example worse(1, 9) finds 9 at index 5 before 1 at index 6, and returns 9.
		int[] order = { -1, -2, 2, 5, 14, 9, 1, 4, 13, 6 };
		for (int i = 0; i < order.length; i++)
			if (a == order[i] || b == order[i])
				return order[i];
		// Reached when neither status is in the list, for example 3; a is then kept.
		return a;
	}

	/**
	 * Checks one record.
	 * @param rec the record; an embedded document is moved into it
	 * @param offerFileOpen whether a record without anything to check asks for the signature file
	 * @param ocspMandatory whether a signature needs an OCSP response for its certificate
	 * @return the status
	 */
	int verifyRecord(SignatureRecord rec, boolean offerFileOpen, boolean ocspMandatory) {
		// A SecSignerException from any step is written to the report and gives -1. Other
		// exceptions are not caught here.
		try {
			// A record with no signature, time-stamp, evidence record or document has nothing to
			// check unless the user picks a signature file.
			if (null == rec.getSignature() && null == rec.getTimestamp() && null == rec.getEvidenceRecords()
				&& null == rec.getDocument()) {
				if (!offerFileOpen || !chooseSignature(rec)) {
					line("Nothing to verify.");
					return -1;
				}
			}
			// The report heading uses the signature file name, then the document file name, then a
			// fixed word.
			String name = null != rec.getSignatureFileName() ? rec.getSignatureFileName()
				: null != rec.getDocumentFileName() ? rec.getDocumentFileName() : "Signature";
			line("== " + name + " ==");
			int status = 1;
			byte[] sig = rec.getSignature();
			// An enveloped signature is decrypted first, through decrypter. A null result means
			// the data was only encrypted and not signed, which gives status 6.
			if (null != sig && CmsEncryption.isEnveloped(sig)) {
				sig = CmsEncryption.decrypt(rec, decrypter, this);
				if (null == sig)
					return 6;
			}
			// A PDF returns its own status directly, so evidence records are not checked on this
			// path.
			if (PdfSignatures.isPdf(sig))
				return PdfSignatures.verify(this, rec, ocspMandatory);
			// Format type 4, or data that starts with '<', is treated as an XML signature.
			if (null != sig && (4 == rec.getSignatureFormatType() || (sig.length > 0 && '<' == sig[0])))
				status = XmlDSig.verify(this, rec);
			else if (null != sig) {
				CMSSignedData sd;
				try {
					sd = new CMSSignedData(sig);
				} catch (Exception e) {
					line("Not a signature that SecSigner can read: " + e.getMessage());
					return -1;
				}
				status = verifyCms(sd, rec, ocspMandatory);
			} else if (null != rec.getTimestamp()) {
				byte[] doc = document(rec);
				if (null == doc) {
					line("The time-stamped document is missing.");
					return -2;
				}
				return verifyTimestamp(rec.getTimestamp(), new byte[][] { doc }) ? 13 : 14;
			}
			// Evidence records are checked after any signature, and the worse of the two statuses
			// is kept.
			if (null != rec.getEvidenceRecords())
				status = worse(status, verifyEvidenceRecords(rec));
			return status;
		} catch (SecSignerException e) {
			line(e.getMessage());
			return -1;
		}
	}

	/**
	 * Asks for the signature file of a manual verification; the document is looked for beside it.
	 */
	private boolean chooseSignature(SignatureRecord rec) throws SecSignerException {
		// Cancelling the dialog leaves no file, so the method returns false and verifyRecord
		// reports that there is nothing to verify.
		FileChooser fc = new FileChooser(null, "Choose the signature to verify", 0, 0, null);
		fc.showDialog();
		File f = fc.getSelectedFile();
		if (null == f)
			return false;
		try {
			rec.setSignature(FileAndUrlIo.readBytes(f));
		} catch (Exception e) {
			throw new SecSignerException("Cannot read " + f + ": " + e.getMessage());
		}
		rec.setSignatureFileName(f.getName());
		rec.setSignatureUrl(f.getAbsolutePath());
		String p = f.getAbsolutePath();
		// The document is taken to be the signature path with its last extension removed, if the
		// dot is in the file name and that file exists; for example /d/a.pdf.p7s gives /d/a.pdf.
		if (p.lastIndexOf('.') > p.lastIndexOf(File.separatorChar) && new File(p.substring(0, p.lastIndexOf('.'))).isFile())
			rec.setDocumentUrl(p.substring(0, p.lastIndexOf('.')));
		return true;
	}

	/**
	 * Returns the document of the record: its bytes, its stream or what its URL names.
	 */
	private static byte[] document(SignatureRecord rec) throws SecSignerException {
		// Sources are tried in this order: the bytes, then the stream, then the URL, which is
		// opened as a local file if one exists there and as a URL otherwise.
		if (null != rec.getDocument())
			return rec.getDocument();
		try {
			InputStream in = rec.getDocumentStream();
			String url = rec.getDocumentUrl();
			if (null == in && null != url)
				in = new File(url).exists() ? new java.io.FileInputStream(url) : new URL(url).openStream();
			if (null == in)
				return null;
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			try {
				welroren.secsignerext.StreamUtil.copy(in, out);
			} finally {
				in.close();
			}
			// The bytes read are stored in the record, so later calls return them without reading
			// the stream or URL again.
			rec.setDocument(out.toByteArray());
			return rec.getDocument();
		} catch (Exception e) {
			throw new SecSignerException("Cannot read the signed document " + rec.getDocumentUrl() + ": " + e.getMessage());
		}
	}

	/**
	 * Checks every SignerInfo of a SignedData: signature and message digest, the
	 * certificate at the signing time, the time-stamp and the OCSP response of the record.
	 */
	int verifyCms(CMSSignedData sd, SignatureRecord rec, boolean ocspMandatory) throws SecSignerException {
		// A signature that holds the document gives it to the record. A detached one needs the
		// document from the record.
		byte[] doc;
		if (null != sd.getSignedContent()) {
			doc = (byte[]) sd.getSignedContent().getContent();
			rec.setDocument(doc);
			line("The document is inside the signature (" + doc.length + " bytes).");
		} else {
			doc = document(rec);
			if (null == doc) {
				line("The signed document is missing.");
				return -2;
			}
			try {
				// The SignedData is rebuilt with the document as its content, so that verify can
				// hash the document against each message digest.
				sd = new CMSSignedData(new CMSProcessableByteArray(doc), sd.getEncoded());
			} catch (Exception e) {
				throw new SecSignerException("Cannot read the signature: " + e.getMessage());
			}
		}
		// Candidate certificates are the constructor's certificates plus those carried in the
		// signature.
		List<X509Certificate> certs = new ArrayList<X509Certificate>(externCerts);
		try {
			for (Object o : sd.getCertificates().getMatches(null))
				certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
		} catch (Exception e) {
			throw new SecSignerException("Cannot read the certificates of the signature: " + e.getMessage());
		}
		int status = 1;
		List<byte[]> signatureValues = new ArrayList<byte[]>();
		X509Certificate firstSigner = null;
		int n = 0;
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			n++;
			signatureValues.add(si.getSignature());
			X509Certificate cert = null;
			// The last candidate that matches the signer identifier is used.
			for (X509Certificate c : certs)
				if (si.getSID().match(holder(c)))
					cert = c;
			// A signer without a certificate counts as invalid. It is skipped, so it can never
			// become firstSigner.
			if (null == cert) {
				line("Signer " + n + ": certificate missing, the signature cannot be checked.");
				status = worse(status, 2);
				continue;
			}
			if (null == firstSigner)
				firstSigner = cert;
			line("Signer " + n + ": " + cert.getSubjectX500Principal().getName());
			Date signingTime = signingTime(si);
			if (null != signingTime)
				line("  Signing time: " + signingTime);
			// A content-hint description names the document only if no file name is known yet;
			// with several signers, the first hint found is kept.
			if (null == rec.getDocumentFileName()) {
				Attribute hint = null == si.getSignedAttributes() ? null
					: si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_contentHint);
				if (null != hint)
					rec.setDocumentFileName(ContentHints.getInstance(hint.getAttrValues().getObjectAt(0))
						.getContentDescriptionUTF8().getString());
			}
			boolean valid;
			try {
				// Any exception while checking counts as an invalid signature, and its detail goes
				// only to the debug log.
				valid = si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey()));
			} catch (Exception e) {
				Log.debug("Signature check failed: " + e);
				valid = false;
			}
			line("  Signature: " + (valid ? "valid" : "INVALID (the document or the signature was changed)"));
			if (!valid) {
				status = worse(status, 2);
				continue;
			}
			// The certificate is checked at the signing time if the signature states one,
			// otherwise now. A valid certificate (4) is mapped to 1, so a fully valid signer
			// leaves the status at 1.
			int certStatus = checkCertificate(cert, certs, null == signingTime ? new Date() : signingTime);
			status = worse(status, certStatus == 4 ? 1 : certStatus);
		}
		// With no SignerInfo at all, the result is 2 and the time-stamp and OCSP checks are
		// skipped.
		if (0 == n) {
			line("The signature holds no signer.");
			return 2;
		}
		// The time-stamp counts as valid if its imprint matches the signature value of any signer.
		// A valid one keeps 1 and an invalid one gives 14.
		if (null != rec.getTimestamp())
			status = worse(status, verifyTimestamp(rec.getTimestamp(), signatureValues.toArray(new byte[0][])) ? 1 : 14);
		// Only the first signer whose certificate was found is checked by OCSP. Without a
		// response, status 9 is set only when OCSP is mandatory.
		if (null != rec.getOCSPResponseFirstSigner() && null != firstSigner)
			status = worse(status, verifyOcsp(rec.getOCSPResponseFirstSigner(), firstSigner, certs));
		else if (ocspMandatory) {
			line("  No OCSP response for the certificate of the first signer.");
			status = worse(status, 9);
		}
		return status;
	}

	private static JcaX509CertificateHolder holder(X509Certificate c) throws SecSignerException {
		try {
			return new JcaX509CertificateHolder(c);
		} catch (Exception e) {
			throw new SecSignerException("Cannot read a certificate: " + e.getMessage());
		}
	}

	private static Date signingTime(SignerInformation si) {
		// Returns null when there are no signed attributes or no signing-time attribute.
		Attribute a = null == si.getSignedAttributes() ? null : si.getSignedAttributes().get(CMSAttributes.signingTime);
		return null == a ? null : Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate();
	}

	/**
	 * Checks that the certificate is valid at the time and chained to a trusted CA.
	 * @return 4 valid, 5 invalid, 9 not checked as no CA is trusted
	 */
	int checkCertificate(X509Certificate cert, Collection<X509Certificate> others, Date at) {
		// The validity period is checked before trust, so an expired certificate gives 5 even when
		// no CA is configured.
		try {
			cert.checkValidity(at);
		} catch (Exception e) {
			line("  Certificate INVALID at " + at + ": valid from " + cert.getNotBefore() + " to " + cert.getNotAfter());
			return 5;
		}
		if (anchors.isEmpty()) {
			line("  Certificate not checked: no trusted CA is configured (TrustedCACertificates).");
			return 9;
		}
		// A certificate that is itself an anchor is accepted without building a path.
		for (TrustAnchor a : anchors)
			if (a.getTrustedCert().equals(cert)) {
				line("  Certificate valid: it is a trusted CA certificate.");
				return 4;
			}
		try {
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert);
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
			// Revocation is not checked here; it is left to the separate OCSP check.
			params.setRevocationEnabled(false);
			// The path is validated at the given time, such as the signing time, not at the
			// current time.
			params.setDate(at);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));
			CertPathBuilder.getInstance("PKIX").build(params);
			line("  Certificate valid, issued by " + cert.getIssuerX500Principal().getName());
			return 4;
		} catch (CertPathBuilderException e) {
			line("  Certificate INVALID: not issued by a trusted CA (" + cert.getIssuerX500Principal().getName() + ")");
			return 5;
		} catch (Exception e) {
			line("  Certificate not checked: " + e.getMessage());
			return 9;
		}
	}

	/**
	 * Checks an RFC 3161 time-stamp token (or response): its signature, its TSA certificate
	 * and that its imprint is the hash of one of the data.
	 */
	boolean verifyTimestamp(byte[] token, byte[][] data) {
		try {
			TimeStampToken tst;
			// The token is read as a bare time-stamp token first. If that fails, it is read as a
			// full time-stamp response.
			try {
				tst = new TimeStampToken(new CMSSignedData(token));
			} catch (Exception e) {
				tst = new TimeStampResponse(token).getTimeStampToken();
			}
			line("  Time-stamp of " + tst.getTimeStampInfo().getGenTime());
			X509CertificateHolder tsa = null;
			List<X509Certificate> tokenCerts = new ArrayList<X509Certificate>(externCerts);
			// Every certificate in the token becomes a candidate for the chain, and the one
			// matching the signer identifier is taken as the TSA certificate.
			for (Object o : tst.getCertificates().getMatches(null)) {
				tokenCerts.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
				if (tst.getSID().match(o))
					tsa = (X509CertificateHolder) o;
			}
			if (null == tsa) {
				line("  Time-stamp INVALID: the certificate of the time-stamp server is missing.");
				return false;
			}
			// validate throws when the token's signature or TSA binding fails, and the catch below
			// turns that into false.
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
			// Each data item is hashed with the token's own algorithm. One match is enough, so any
			// one signer's signature value can be the time-stamped data.
			String alg = new DefaultAlgorithmNameFinder().getAlgorithmName(tst.getTimeStampInfo().getHashAlgorithm());
			boolean matches = false;
			for (int i = 0; i < data.length; i++)
				matches |= Arrays.equals(MessageDigest.getInstance(alg).digest(data[i]),
					tst.getTimeStampInfo().getMessageImprintDigest());
			if (!matches) {
				line("  Time-stamp INVALID: it is over other data.");
				return false;
			}
			// The TSA certificate is checked at the token's generation time. Only 5 rejects the
			// token, so an unchecked certificate (9) still counts as valid.
			int c = checkCertificate(new JcaX509CertificateConverter().getCertificate(tsa), tokenCerts,
				tst.getTimeStampInfo().getGenTime());
			line("  Time-stamp " + (c == 5 ? "INVALID" : "valid"));
			return c != 5;
		} catch (Exception e) {
			line("  Time-stamp INVALID: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Checks an OCSP response: its signature, that it answers for the certificate, status good.
	 */
	int verifyOcsp(byte[] response, X509Certificate cert, List<X509Certificate> certs) {
		try {
			// A response that is not a basic OCSP response fails the cast here. The catch below
			// reports it as 2.
			BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(response).getResponseObject();
			X509Certificate issuer = null;
			// The issuer is looked up by name, first among the candidates and then among the
			// anchors. An anchor with the matching name replaces a candidate.
			for (X509Certificate c : certs)
				if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
					issuer = c;
			for (TrustAnchor a : anchors)
				if (a.getTrustedCert().getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
					issuer = a.getTrustedCert();
			X509CertificateHolder[] responderCerts = basic.getCerts();
			// The response is verified with its first embedded certificate. If it has none, the
			// issuer is used.
			X509CertificateHolder responder = responderCerts.length > 0 ? responderCerts[0]
				: null == issuer ? null : holder(issuer);
			if (null == responder || !basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder))) {
				line("  OCSP response INVALID: its signature does not verify.");
				return 2;
			}
			if (responderCerts.length > 0) {
				X509Certificate r = new JcaX509CertificateConverter().getCertificate(responder);
				// An embedded responder certificate is checked at the time the response was
				// produced. If it is invalid there, the result is 5.
				if (5 == checkCertificate(r, certs, basic.getProducedAt()))
					return 5;
				// RFC 6960 4.2.2.2: signed by the CA of the certificate or by a responder it authorized
				if (!r.equals(issuer) && (null == issuer || !responder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer))
					|| null == r.getExtendedKeyUsage() || !r.getExtendedKeyUsage().contains(KeyPurposeId.id_kp_OCSPSigning.getId()))) {
					line("  OCSP response INVALID: its signer is not authorized by the CA of the certificate.");
					return 2;
				}
			}
			// Only a single response with the certificate's serial number and matching issuer
			// hashes is used. Good gives 1; revoked or unknown gives 5.
			for (SingleResp sr : basic.getResponses()) {
				if (null != issuer && sr.getCertID().getSerialNumber().equals(cert.getSerialNumber())
					&& sr.getCertID().matchesIssuer(holder(issuer), digests)) {
					boolean good = CertificateStatus.GOOD == sr.getCertStatus();
					line("  OCSP response of " + basic.getProducedAt() + ": certificate " + (good ? "good" : "REVOKED or unknown"));
					return good ? 1 : 5;
				}
			}
			// If no single response matches, as when the issuer is unknown, the response counts as
			// invalid (2).
			line("  OCSP response INVALID: it answers for another certificate.");
			return 2;
		} catch (Exception e) {
			line("  OCSP response INVALID: " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Checks the evidence records (RFC 4998) of the record against its document.
	 */
	private int verifyEvidenceRecords(SignatureRecord rec) throws SecSignerException {
		byte[] doc = document(rec);
		String[] names = rec.getEvidenceRecordFileNames();
		// With no document, one is looked for beside the first evidence record: its name minus an
		// optional "_digits" suffix and ".ers"; for example /d/a.pdf_2.ers gives /d/a.pdf.
		if (null == doc && null != names && names.length > 0) {
			String base = names[0].replaceAll("(_\\d+)?\\.ers$", "");
			if (new File(base).isFile()) {
				rec.setDocumentUrl(base);
				doc = document(rec);
			}
		}
		if (null == doc) {
			line("The document of the evidence record is missing.");
			return -2;
		}
		int status = 1;
		byte[][] ers = rec.getEvidenceRecords();
		// Each record is checked on its own. A failure marks the status as 2 but does not stop the
		// checks of the remaining records.
		for (int i = 0; i < ers.length; i++) {
			try {
				ERSEvidenceRecord er = new ERSEvidenceRecord(ers[i], digests);
				// The record must cover the document at the current time, or an exception follows.
				er.validatePresent(new ERSByteData(doc), new Date());
				X509CertificateHolder tsa = er.getSigningCertificate();
				if (null != tsa) {
					er.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
					// The TSA certificate is checked only against the constructor's certificates,
					// at the current time. If it is invalid, the record counts as 2 and no "valid"
					// line is written.
					if (5 == checkCertificate(new JcaX509CertificateConverter().getCertificate(tsa), externCerts, new Date())) {
						status = worse(status, 2);
						continue;
					}
				}
				line("  Evidence record " + (i + 1) + ": valid for the document");
			} catch (Exception e) {
				line("  Evidence record " + (i + 1) + ": INVALID (" + e.getMessage() + ")");
				status = worse(status, 2);
			}
		}
		return status;
	}
}
