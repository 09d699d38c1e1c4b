/*
 * Stand-in for the client API of SecPKI, a separate server product that cannot
 * be had here. Where the real client asks the SecPKI server, this one does the
 * check itself: the application account and its PIN against the list
 * stubs/secpki/accounts.txt, the certificate's validity and its chain to the
 * trusted CA stubs/card/ca.pem, and the key usage nonRepudiation when required.
 * The folder is the system property secpki.dir, by default stubs/secpki
 * (relative to the working directory); the CA is ../card/ca.pem beside it.
 */
package welroren.secpki.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ResVerifyCertificate;

/**
 * Checks certificates for application accounts, as the SecPKI server does.
 */
public class SecPKIApi {

	private final File dir = new File(System.getProperty("secpki.dir", "stubs/secpki"));

	/**
	 * Checks the certificate of the request for its account.
	 * @param request the certificate, the account with PIN and what is required
	 * @return status 0 if accepted, else the reason of the veto with its message
	 * @throws SecPKIApiException if the list, the CA or the certificate cannot be read
	 */
	public ResVerifyCertificate verifyCertificate(ReqVerifyCertificate request) throws SecPKIApiException {
		X509Certificate cert = certificate(request.getCertificate());
		CertificateCheckResult check = checkCertificate(cert);
		String[] account = account(request);
		if (null == account) {
			return new ResVerifyCertificate(ResVerifyCertificate.AUTHENTICATION_FAILED, "Application account "
				+ request.getAppAccount() + " of " + request.getOrgShortName() + " unknown or wrong PIN", check);
		}
		if (request.isCheckPermissionToSign() && !(account.length > 3 && "sign".equals(account[3]))) {
			return new ResVerifyCertificate(ResVerifyCertificate.NO_PERMISSION_TO_SIGN, "Application account "
				+ request.getAppAccount() + " may not sign", check);
		}
		if (!check.isValid()) {
			return new ResVerifyCertificate(ResVerifyCertificate.CERTIFICATE_INVALID, check.getCertStatusCheckMsg(), check);
		}
		boolean[] usage = cert.getKeyUsage();
		if (request.isRequireNonRepudiationFlag() && (null == usage || usage.length < 2 || !usage[1])) {
			return new ResVerifyCertificate(ResVerifyCertificate.NO_NON_REPUDIATION,
				"The certificate lacks the key usage nonRepudiation", check);
		}
		return new ResVerifyCertificate(ResVerifyCertificate.OK, "Certificate accepted", check);
	}

	/** The line "OrgShortName AppAccount AppAccountPin [sign]" of the list that matches, or null. */
	private String[] account(ReqVerifyCertificate request) throws SecPKIApiException {
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(dir, "accounts.txt").toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SecPKIApiException("Cannot read the account list: " + e);
		}
		for (String line : lines) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 3 && !f[0].startsWith("#") && f[0].equals(request.getOrgShortName())
					&& f[1].equals(request.getAppAccount()) && f[2].equals(request.getAppAccountPin())) {
				return f;
			}
		}
		return null;
	}

	/** Checks validity and issuer signature against the trusted CA. */
	private CertificateCheckResult checkCertificate(X509Certificate cert) throws SecPKIApiException {
		X509Certificate ca;
		try (InputStream in = new FileInputStream(new File(dir, "../card/ca.pem"))) {
			ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException | CertificateException e) {
			throw new SecPKIApiException("Cannot read the trusted CA certificate: " + e);
		}
		String subject = cert.getSubjectX500Principal().getName();
		try {
			cert.checkValidity();
		} catch (CertificateException e) {
			return new CertificateCheckResult(false, "Certificate of " + subject + " not valid now: " + e.getMessage());
		}
		try {
			if (!cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
				throw new CertificateException("issuer " + cert.getIssuerX500Principal().getName());
			}
			cert.verify(ca.getPublicKey());
		} catch (Exception e) {
			return new CertificateCheckResult(false, "Certificate of " + subject + " not issued by the trusted CA: "
				+ e.getMessage());
		}
		return new CertificateCheckResult(true, "Certificate of " + subject + " valid until " + cert.getNotAfter()
			+ ", issued by " + ca.getSubjectX500Principal().getName());
	}

	private static X509Certificate certificate(byte[] der) throws SecPKIApiException {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new SecPKIApiException("Cannot read the certificate: " + e);
		}
	}
}
