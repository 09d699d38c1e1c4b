package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the TLS connections of retrievals with javax.net.ssl. The random
 * generator given adds to the seed of the random numbers of TLS.
 */
public class RetrievalHandler {

	private final Random random;

	public RetrievalHandler(Random random) {
		// This generator only contributes seed bytes; the TLS random numbers come from a new
		// SecureRandom per factory.
		this.random = random;
	}

	/**
	 * Returns a factory of TLS sockets.
	 * @param validateCertificates kept for the callers: the certificate of the server is
	 *        checked against the trusted certificates of the JDK either way
	 * @return the factory
	 * @throws TlsException if TLS cannot be set up
	 */
	SSLSocketFactory getSocketFactory(boolean validateCertificates) throws TlsException {
		try {
			SecureRandom secureRandom = new SecureRandom();
			// 32 bytes from the given generator are passed to setSeed of the new SecureRandom.
			byte[] seed = new byte[32];
			random.nextBytes(seed);
			secureRandom.setSeed(seed);
			SSLContext context = SSLContext.getInstance("TLS");
			// Either way the server chain is checked against the JDK trust store. True passes
			// null, which selects the default trust managers. False passes JdkTrustManager, which
			// delegates to the same default.
			context.init(null, validateCertificates ? null : new TrustManager[] { new JdkTrustManager() }, secureRandom);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new TlsException("Cannot set up TLS: " + e.getMessage());
		}
	}

	/** Trusts the server certificates that the JDK's default trust manager trusts. */
	private static final class JdkTrustManager implements X509TrustManager {
		private final X509TrustManager jdk;

		JdkTrustManager() throws GeneralSecurityException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JDK's default trust store.
			factory.init((KeyStore) null);
			// The default factory yields an X509TrustManager first; the cast relies on that.
			jdk = (X509TrustManager) factory.getTrustManagers()[0];
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			jdk.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			jdk.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return jdk.getAcceptedIssuers();
		}
	}
}
