/*
 * Signs an XML document with an enveloped XMLDSig signature and checks the signatures in one,
 * using the JDK's DOM signature factory. sign parses the record's document, finds the parent
 * element with element, builds one reference over the whole document with an enveloped transform
 * and optional XPath Filter 2.0 transform, signs with the card key and serializes the changed DOM.
 * verify parses the signature bytes, gathers the Signature elements below the selected element and
 * validates each with a fresh CertificateSelector, which supplies the key from the first KeyInfo
 * certificate. It combines each signer's result into one status through SignatureVerifier.worse.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import welroren.secsignerext.Log;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Enveloped XML signatures (XMLDSig) with the JDK's javax.xml.crypto.dsig: signs an
 * XML document with the signature key of the card and checks the signatures in one.
 */
class XmlDSig {

	/**
	 * HASHES and the three method tables below are parallel, so one index picks the same hash in
	 * each; reordering one table breaks the pairing.
	 */
	private static final String[] HASHES = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
	private static final String[] DIGEST_METHODS = { DigestMethod.SHA1, DigestMethod.SHA224, DigestMethod.SHA256,
		DigestMethod.SHA384, DigestMethod.SHA512 };
	private static final String[] RSA_METHODS = { SignatureMethod.RSA_SHA1, SignatureMethod.RSA_SHA224,
		SignatureMethod.RSA_SHA256, SignatureMethod.RSA_SHA384, SignatureMethod.RSA_SHA512 };
	private static final String[] PSS_METHODS = { SignatureMethod.SHA1_RSA_MGF1, SignatureMethod.SHA224_RSA_MGF1,
		SignatureMethod.SHA256_RSA_MGF1, SignatureMethod.SHA384_RSA_MGF1, SignatureMethod.SHA512_RSA_MGF1 };
	/**
	 * Indexed by XPathTransformFilter.getTransformMethod, so 0 gives intersect, 1 subtract and 2
	 * union; a value outside 0..2 throws inside sign's try and ends as a SecSignerException.
	 */
	private static final XPathType.Filter[] FILTERS = { XPathType.Filter.INTERSECT, XPathType.Filter.SUBTRACT,
		XPathType.Filter.UNION };

	/**
	 * Signs the XML document of the record: an enveloped signature with the card's certificate
	 * in KeyInfo and the record's signatureID as Id, placed in the element that xmlDSigNodePath
	 * selects; the record's XPath filters become an XPath Filter 2.0 transform.
	 * @return the signed document
	 */
	static byte[] sign(SecSigner signer, SignatureRecord rec) throws SecSignerException {
		Document doc = parse(rec.getDocument());
		// The filters are passed so that prefixes declared for them also resolve in the node path.
		Element parent = element(doc, rec.getXmlDSigNodePath(), rec.getXmlDSigTransformFilter());
		try {
			// For example, "SHA-256" gives h = 2, selecting DigestMethod.SHA256 and RSA_SHA256 or
			// SHA256_RSA_MGF1; a name missing from HASHES gives -1, and the array access below
			// throws into the generic catch.
			int h = Arrays.asList(HASHES).indexOf(SecSigner.hashAlgorithm(rec.getHashAlgorithm()));
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			List<Transform> transforms = new ArrayList<Transform>();
			// The enveloped transform comes first, so the Signature element being created is left
			// out of the digest before any XPath filter narrows the node set.
			transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			XPathTransformFilter[] filters = rec.getXmlDSigTransformFilter();
			if (null != filters && filters.length > 0) {
				List<XPathType> types = new ArrayList<XPathType>();
				for (XPathTransformFilter f : filters)
					types.add(new XPathType(f.getXPathExpression(), FILTERS[f.getTransformMethod()],
						namespaces(f.getNameSpacePrefixDefs())));
				transforms.add(fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(types)));
			}
			// The empty URI references the whole document that will hold the signature.
			Reference ref = fac.newReference("", fac.newDigestMethod(DIGEST_METHODS[h], null), transforms, null, null);
			SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod((rec.isPssPadding() ? PSS_METHODS : RSA_METHODS)[h], null),
				Collections.singletonList(ref));
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Collections.singletonList(signer.signatureCertificate()))));
			// The DOMSignContext appends the new Signature element as the last child of parent,
			// with the record's signatureID as its Id.
			fac.newXMLSignature(si, ki, null, rec.getSignatureID(), null)
				.sign(new DOMSignContext(signer.signatureKey(), parent));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An identity transformer writes out the whole document, now holding the signature.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (SecSignerException e) {
			throw e;
		} catch (Exception e) {
			Log.exception(e);
			throw new SecSignerException("Cannot sign " + rec.getDescription() + ": " + e);
		}
	}

	/**
	 * Checks the Signature elements of the record's XML signature (those in the element
	 * that xmlDSigNodePath selects, when given) and the certificate of each.
	 * @return the status
	 */
	static int verify(SignatureVerifier verifier, SignatureRecord rec) {
		Document doc;
		NodeList sigs;
		try {
			doc = parse(rec.getSignature());
			// No filters are given here, so the path can use only prefixes declared on the
			// document element; Signature elements are found at any depth below the selected
			// element.
			sigs = element(doc, rec.getXmlDSigNodePath(), null).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		} catch (SecSignerException e) {
			verifier.line("Not a signature that SecSigner can read: " + e.getMessage());
			return -1;
		}
		if (0 == sigs.getLength()) {
			verifier.line("The XML document holds no signature.");
			return 2;
		}
		// Unreadable input returns -1 and a document without signatures returns 2 before this loop
		// starts.
		int status = 1;
		for (int i = 0; i < sigs.getLength(); i++) {
			Element sig = (Element) sigs.item(i);
			// A new selector for each signature keeps certificates of one signer from being
			// attributed to another.
			CertificateSelector certs = new CertificateSelector();
			boolean valid;
			try {
				DOMValidateContext ctx = new DOMValidateContext(certs, sig);
				valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
			} catch (Exception e) {
				Log.debug("XML signature check failed: " + e);
				valid = false;
			}
			// found stays empty when KeyInfo holds no X509 certificate, since select then throws
			// and validation counts as failed; this case is reported before the signature result.
			if (certs.found.isEmpty()) {
				verifier.line("Signer " + (i + 1) + ": certificate missing, the signature cannot be checked.");
				status = SignatureVerifier.worse(status, 2);
				continue;
			}
			X509Certificate cert = certs.found.get(0);
			verifier.line("Signer " + (i + 1) + ": " + cert.getSubjectX500Principal().getName()
				+ (sig.hasAttribute("Id") ? " (signature " + sig.getAttribute("Id") + ")" : ""));
			verifier.line("  Signature: " + (valid ? "valid" : "INVALID (the document or the signature was changed)"));
			if (!valid) {
				status = SignatureVerifier.worse(status, 2);
				continue;
			}
			// All certificates from KeyInfo are handed over as the chain, checked at the current
			// time.
			int certStatus = verifier.checkCertificate(cert, certs.found, new Date());
			// A certificate status of 4 is combined as 1; other statuses are combined as returned.
			status = SignatureVerifier.worse(status, certStatus == 4 ? 1 : certStatus);
		}
		return status;
	}

	private static Document parse(byte[] xml) throws SecSignerException {
		if (null == xml)
			throw new SecSignerException("No XML document.");
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS and for unmarshalling the
			// signature, which look up elements by namespace URI.
			dbf.setNamespaceAware(true);
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new SecSignerException("Not an XML document: " + e.getMessage());
		}
	}

	/**
	 * Returns the element that the XPath selects, the document element when it is null;
	 * its prefixes are those of the filters and those declared on the document element.
	 */
	private static Element element(Document doc, String path, XPathTransformFilter[] filters) throws SecSignerException {
		// A null or blank path selects the document element, so a signature is then placed in or
		// searched from the root.
		if (null == path || path.trim().length() == 0)
			return doc.getDocumentElement();
		Map<String, String> prefixes = new HashMap<String, String>();
		// Prefixes of all filters share one map; a prefix defined twice keeps the URI seen last.
		for (int i = 0; null != filters && i < filters.length; i++)
			prefixes.putAll(namespaces(filters[i].getNameSpacePrefixDefs()));
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				// Filter prefixes take precedence over declarations on the document element; an
				// unknown prefix resolves to the empty namespace instead of null.
				String uri = prefixes.containsKey(prefix) ? prefixes.get(prefix)
					: doc.getDocumentElement().lookupNamespaceURI(prefix);
				return null == uri ? XMLConstants.NULL_NS_URI : uri;
			}

			public String getPrefix(String uri) {
				return null;
			}

			public Iterator<String> getPrefixes(String uri) {
				return null;
			}
		});
		try {
			// XPathConstants.NODE yields the first matching node in document order; an attribute,
			// a text node or no match falls through to the exception below.
			Node n = (Node) xp.evaluate(path, doc, XPathConstants.NODE);
			if (n instanceof Element)
				return (Element) n;
		} catch (Exception e) {
			throw new SecSignerException("Wrong XmlDSigNodePath " + path + ": " + e.getMessage());
		}
		throw new SecSignerException("The XmlDSigNodePath " + path + " selects no element of the document.");
	}

	/**
	 * Turns namespace definitions into a prefix-to-URI map; null definitions give an empty map,
	 * and a repeated prefix keeps its last URI.
	 */
	private static Map<String, String> namespaces(XmlNameSpaceDef[] defs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; null != defs && i < defs.length; i++)
			map.put(defs[i].getPrefix(), defs[i].getUri());
		return map;
	}

	/**
	 * Gives the key of the first X509 certificate in KeyInfo and remembers the certificates.
	 */
	private static class CertificateSelector extends KeySelector {

		/**
		 * Filled during validate and read by verify afterwards to name the signer and check the
		 * certificate chain.
		 */
		final List<X509Certificate> found = new ArrayList<X509Certificate>();

		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
			// Cleared first so that a repeated call does not add the same certificates again.
			found.clear();
			for (Object o : null == keyInfo ? Collections.emptyList() : keyInfo.getContent())
				if (o instanceof X509Data)
					for (Object c : ((X509Data) o).getContent())
						if (c instanceof X509Certificate)
							found.add((X509Certificate) c);
			if (found.isEmpty())
				throw new KeySelectorException("No X509 certificate in KeyInfo");
			// The key comes from the first certificate found, whatever the purpose or algorithm
			// requested.
			final Key key = found.get(0).getPublicKey();
			return new KeySelectorResult() {
				public Key getKey() {
					return key;
				}
			};
		}
	}
}
