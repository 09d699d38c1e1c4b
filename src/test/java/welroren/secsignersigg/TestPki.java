/*
 * Loads fixed PEM and PKCS#12 material into static fields when the class loads, then builds
 * DER-encoded test objects from it: detached CMS signatures, RFC 3161 tokens, OCSP responses, RFC
 * 4998 evidence records and fresh RSA certificates. Every signature here uses SHA256withRSA. The
 * file paths are relative to the working directory.
 */
package welroren.secsignersigg;

import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecordGenerator;

/**
 * Test material made with BouncyCastle: the test card's keys, its CA and the stand-in TSA
 * sign CMS signatures, time-stamps, OCSP responses, evidence records and certificates.
 */
public class TestPki {

	/**
	 * These are initialised in order when the class loads; a file that cannot be read makes class
	 * initialisation fail.
	 */
	public static final X509Certificate CA = cert("stubs/card/ca.pem");
	public static final PrivateKey CA_KEY = key("stubs/card/ca-key.pem");
	static final X509Certificate TSA = cert("stubs/tsa/tsa.pem");
	static final PrivateKey TSA_KEY = key("stubs/tsa/tsa-key.pem");
	static final KeyStore CARD = card();

	/**
	 * Any failure is rethrown as IllegalStateException, which during static initialisation
	 * surfaces as ExceptionInInitializerError.
	 */
	private static X509Certificate cert(String pem) {
		try (PEMParser p = new PEMParser(new FileReader(pem))) {
			return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) p.readObject());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The cast requires an unencrypted PKCS#8 "PRIVATE KEY" block; a traditional key block parses
	 * to another type and the cast fails.
	 */
	private static PrivateKey key(String pem) {
		try (PEMParser p = new PEMParser(new FileReader(pem))) {
			return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) p.readObject());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static KeyStore card() {
		try (FileInputStream in = new FileInputStream("stubs/card/testcard.p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, "123456".toCharArray());
			return ks;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static X509Certificate cardCert(String alias) throws Exception {
		// Returns null for an alias the keystore does not hold.
		return (X509Certificate) CARD.getCertificate(alias);
	}

	/**
	 * A new provider is built on every call.
	 */
	static DigestCalculatorProvider digests() throws Exception {
		return new JcaDigestCalculatorProviderBuilder().build();
	}

	/** Detached CMS signature of the document. */
	static byte[] sign(byte[] document, PrivateKey key, X509Certificate cert) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
		gen.addCertificates(new JcaCertStore(Arrays.asList(cert)));
		// false leaves the content out, so the signature is detached and the verifier needs the
		// document itself.
		return gen.generate(new CMSProcessableByteArray(document), false).getEncoded();
	}

	public static byte[] signWithCard(byte[] document) throws Exception {
		return sign(document, (PrivateKey) CARD.getKey("sig", "123456".toCharArray()), cardCert("sig"));
	}

	private static TimeStampResponse timestampResponse(byte[] imprint) throws Exception {
		// The SHA-1 calculator identifies the TSA certificate in the token, and the policy is a
		// fixed OID.
		TimeStampTokenGenerator tg = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(TSA_KEY), TSA),
			digests().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.3.4"));
		tg.addCertificates(new JcaCertStore(Arrays.asList(TSA)));
		// The request carries a SHA-256 imprint and asks for the certificate; the token gets
		// serial 1 and the current time.
		return new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED).generate(
			certRequest().generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, new Date());
	}

	private static TimeStampRequestGenerator certRequest() {
		TimeStampRequestGenerator g = new TimeStampRequestGenerator();
		g.setCertReq(true);
		return g;
	}

	/** RFC 3161 token over the data. */
	public static byte[] timestamp(byte[] data) throws Exception {
		// The raw data is hashed here with SHA-256, to match the imprint algorithm of the request.
		return timestampResponse(java.security.MessageDigest.getInstance("SHA-256").digest(data)).getTimeStampToken().getEncoded();
	}

	/** OCSP response of the CA: the certificate is good. */
	static byte[] ocsp(X509Certificate cert) throws Exception {
		return ocsp(cert, CA_KEY, CA);
	}

	/** OCSP response signed with the key, its certificate in the response: the certificate is good. */
	static byte[] ocsp(X509Certificate cert, PrivateKey key, X509Certificate signer) throws Exception {
		// The CA is always named as issuer, whoever signs, so the response matches only
		// certificates that the CA issued.
		CertificateID id = new CertificateID(digests().get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(CA), cert.getSerialNumber());
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X500Name(signer.getSubjectX500Principal().getName())));
		b.addResponse(id, CertificateStatus.GOOD);
		// The signer's certificate is included so the verifier can check who signed the response.
		return new OCSPRespBuilder().build(OCSPResp.SUCCESSFUL, b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key),
			new X509CertificateHolder[] { new JcaX509CertificateHolder(signer) }, new Date())).getEncoded();
	}

	/** Evidence record (RFC 4998) over the document, with a time-stamp of the stand-in TSA. */
	public static byte[] evidenceRecord(byte[] document) throws Exception {
		ERSArchiveTimeStampGenerator g = new ERSArchiveTimeStampGenerator(digests().get(new AlgorithmIdentifier(
			org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256)));
		g.addData(new ERSByteData(document));
		// The TSA stamps the digest of the archive data that the request reports.
		TimeStampResponse resp = timestampResponse(g.generateTimeStampRequest(new TimeStampRequestGenerator()).getMessageImprintDigest());
		// Only the first generated record is returned.
		return new ERSEvidenceRecordGenerator(digests()).generate(g.generateArchiveTimeStamps(resp)).get(0).getEncoded();
	}

	/** A key pair with a certificate from the issuer (or self-signed when the issuer key is null) with the extensions. */
	public static Object[] keyAndCert(PrivateKey issuerKey, X509Certificate issuer, Date from, Date to, Extension... extensions)
		throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A fresh 2048-bit key is made on every call, which is slow.
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		// nanoTime makes both the subject and the serial differ between calls.
		X500Name subject = new X500Name("CN=Test " + System.nanoTime());
		// The issuer name and the signing key fall back to the subject's own separately, depending
		// on which argument is null.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(null == issuer ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
			BigInteger.valueOf(System.nanoTime()), from, to, subject, kp.getPublic());
		for (Extension e : extensions)
			b.addExtension(e);
		X509CertificateHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(null == issuerKey ? kp.getPrivate() : issuerKey));
		// Index 0 is the private key and index 1 the certificate; callers cast each one.
		return new Object[] { kp.getPrivate(), new JcaX509CertificateConverter().getCertificate(h) };
	}
}
