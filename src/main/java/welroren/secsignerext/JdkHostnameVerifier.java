package welroren.secsignerext;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// HttpsURLConnection asks it when the certificate does not name the host: it answers as
// the default verifier that was set when it was made (the JDK's own rejects every such host)
class JdkHostnameVerifier implements HostnameVerifier {
  /**
   * The default is taken once, when this verifier is made; a default set later is not seen.
   */
  private final HostnameVerifier jdkVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

  public boolean verify(String hostname, SSLSession session) {
    return jdkVerifier.verify(hostname, session);
  }
}
