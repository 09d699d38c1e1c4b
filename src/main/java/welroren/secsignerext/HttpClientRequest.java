/*
 * Sends one HTTP/1.0 GET or POST over a raw socket and reads the reply into memory, following
 * redirects and proxy authentication challenges itself. The constructor opens the connection; the
 * caller then calls writeRequest and readResponse. readResponse may close the socket, change the
 * target, reconnect, resend and call itself again. Host, port, path and URL are fields that
 * parseUrl fills and that connect, writeRequest and the redirect code read, so they must describe
 * the current target before each connect.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

public class HttpClientRequest extends HttpRequestBase {
  private String path;
  private String host;
  private int port;
  private String url;

  private Socket socket;
  private OutputStream outputStream;
  private String[] proxyAuth;
  private RetrievalHandler socketFactory;
  private int connectTimeout;
  private int readTimeout;
  private boolean validateCertificates;
  private boolean noCache;
  /**
   * Each redirect uses up one of these 8, so eight redirects are followed and the ninth fails; a
   * 2xx answer sets it to 0.
   */
  private int redirectsLeft = 8;
  private HttpResponse response;

  /**
   * connect runs as the last step, so the socket is open but no request bytes have been written
   * when construction returns.
   */
  public HttpClientRequest(String url, RetrievalHandler socketFactory, int connectTimeout, int readTimeout, boolean validateCertificates, int soTimeout, Map<String, String> headers, byte[] postContent, String contentType, boolean noCache) throws MalformedURLException, IOException, SignerStatusException {
    super(url, soTimeout, headers, postContent, contentType);
    this.socketFactory = socketFactory;
    this.validateCertificates = validateCertificates;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.noCache = noCache;
    connect();
  }

  /**
   * A query is appended as "?query", and a port of -1 becomes 443 for HTTPS or 80 otherwise. For
   * example, HTTPS with path "/s" and query "a=1" gives path "/s?a=1" and port 443.
   */
  protected void parseUrl(AppletNavigator appNav) throws MalformedURLException {
    this.url = appNav.getUrl();
    this.port = appNav.getPort();
    this.host = appNav.getHost();
    this.path = appNav.getPath();
    String query = appNav.getQuery();
    if (null != query) {
      this.path = this.path + "?" + query;
    }

    if (port == -1) {
      if (isHttps()) {
        this.port = 443;
      } else {
        this.port = 80;
      }
    }
  }

  /**
   * Through a ProxySocket the request line carries the full URL, otherwise only the path. POST is
   * chosen exactly when body content exists. All lines are built in memory and written in one
   * call, in this order: request line, proxy credentials, Host, the no-cache pair, caller headers,
   * User-Agent, Content-Type, Content-Length, a blank line and the body.
   */
  public void writeRequest() throws IOException {
    String request;
    if (socket instanceof ProxySocket) {
      request = url;
    } else {
      request = path;
    }
    byte[] postContent = getPostContent();
    StringBuffer requestBuffer = new StringBuffer();
    requestBuffer.append(postContent == null ? "GET " : "POST ").append(request).append(" HTTP/1.0");
    requestBuffer.append("\r\n");

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    os.write(requestBuffer.toString().getBytes("UTF-8"));

    if (socket instanceof ProxySocket) {
      byte[] authHeader = ProxySocket.buildProxyAuthHeader(proxyAuth);
      if (null != authHeader) {
        os.write(authHeader);
      }
    }

    requestBuffer.setLength(0);
    os.write(requestBuffer.append("Host: ").append(host).append("\r\n").toString().getBytes("UTF-8"));
    if (noCache) {
      os.write("Cache-Control: no-cache\r\n".getBytes("UTF-8"));
      os.write("Pragma: no-cache\r\n".getBytes("UTF-8"));
    }
    if (null != super.requestHeaders) {
      Iterator it = super.requestHeaders.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        requestBuffer.setLength(0);
        os.write(requestBuffer.append((String) entry.getKey()).append(": ").append((String) entry.getValue()).append("\r\n").toString().getBytes("UTF-8"));
      }
    }
    os.write(("User-Agent: WelroRen " + Version.getVersion() + "\r\n").getBytes("UTF-8"));

    String contentType = getContentType();
    if (null != contentType) {
      os.write(("Content-Type: " + contentType + "\r\n").getBytes("UTF-8"));
    }

    if (null != postContent) {
      // The length counts body bytes, not characters.
      os.write(("Content-Length: " + String.valueOf(postContent.length) + "\r\n").getBytes("UTF-8"));
    }
    os.write("\r\n".getBytes("UTF-8"));
    if (null != postContent) {
      os.write(postContent);
    }

    this.outputStream.write(os.toByteArray());
  }

  /**
   * Reads the status and headers using the timeout from getTimeout, then branches on the status
   * code. Each branch closes the socket once it has finished with it, before it returns, throws
   * its own exception or reconnects.
   */
  public BodyContent readResponse() throws SignerStatusException, IOException {
    InputStream in = this.socket.getInputStream();
    this.socket.setSoTimeout(getTimeout());

    this.response = new HttpResponse(in);
    int statusCode = this.response.getStatusCode();

    if (statusCode >= 200 && statusCode <= 299) { // success
      redirectsLeft = 0;

      String fileName = this.response.getContentDisposition();
      Log.debug("HTTP server suggested filename=" + fileName);
      String charset = this.response.getCharset();
      Log.debug("HTTP server charset=" + charset);

      long lengthLong = this.response.getContentLength();
      // An announced length above 100 MiB is refused before any body is read. A length of 0 or
      // less reads until the stream ends; any other length copies exactly that many bytes.
      if (lengthLong > 100 * 1024 * 1024) {
        this.socket.close();
        throw new SignerStatusException("HTTP response is longer than 100 MB.");
      } else if (lengthLong <= 0) {
        ByteArrayOutputStream responseData = new ByteArrayOutputStream();
        StreamUtil.copy(in, responseData);
        byte[] responseBytes = responseData.toByteArray();
        this.socket.close(); // the answer is read: the connection is done
        // An empty body is returned as null rather than as an empty array.
        if (responseBytes.length == 0) {
          responseBytes = null;
        }
        return new BodyContent(responseBytes, charset, fileName);
      } else {
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) lengthLong);
        StreamUtil.copy(in, os, lengthLong);
        byte[] responseBytes = os.toByteArray();
        this.socket.close(); // the answer is read: the connection is done
        if (responseBytes.length == 0) {
          responseBytes = null;
        }
        return new BodyContent(responseBytes, charset, fileName);
      }

    } else if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
      if (redirectsLeft <= 0) {
        String msg = "URL " + url + " returned too many HTTP redirects.";
        Log.error(msg);
        this.socket.close();
        throw new SignerStatusException(msg);
      } else {
        redirectsLeft--;
      }
      String[] locations = this.response.getHeaderValues("Location");
      if (null == locations) {
        String msg = "URL " + url + " returned a HTTP-moved code, but no new location: " + this.response.getReasonPhrase();
        Log.warn(msg);
        this.socket.close();
        throw new SignerStatusException(msg);
      } else {
        String urlNew = locations[0];
        if (AppletNavigator.isAbsoluteUrl(urlNew)) {
          this.url = urlNew;
        } else {
          Log.debug("HTTP server did not return an absolute URL for the new location, but only " + urlNew);
          String pathNew;
          if (urlNew.startsWith("/")) {
            pathNew = urlNew;
          } else {
            pathNew = this.path;
            int slash = pathNew.lastIndexOf('/');
            if (0 < slash) {
              pathNew = pathNew.substring(0, slash + 1) + urlNew;
            } else {
              pathNew = "/" + urlNew;
            }
          }
          this.url = (isHttps() ? "https" : "http") + "://" + this.host + ":" + this.port + pathNew;
        }
        Log.debug("HTTP server returned a new location: " + url);
        this.socket.close();
        // The new URL goes to setUrl, then the full connect, write and read cycle repeats on a
        // fresh socket; redirectsLeft limits how deep this recursion goes.
        setUrl(this.url);
        connect();
        writeRequest();
        return readResponse(); // recursive
      }

    } else if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH && socket instanceof ProxySocket) {
      // reuse is true exactly when an earlier 407 already produced credentials that this proxy has
      // now refused. Only the first Proxy-Authenticate value is passed on, prefixed with its
      // header name, or null when the proxy sent none.
      boolean reuse = false;
      if (null != proxyAuth) {
        reuse = true;
      } else {
        reuse = false;
      }
      String[] authenticate = this.response.getHeaderValues("Proxy-Authenticate");
      String proxyAuthenticationHeader = null;
      if (null != authenticate) {
        proxyAuthenticationHeader = "Proxy-Authenticate: " + authenticate[0];
      }
      this.proxyAuth = ((ProxySocket) this.socket).getProxyCredentials(proxyAuthenticationHeader, reuse);

      this.socket.close();

      // writeRequest sends the new credentials as a proxy header on the fresh connection.
      connect();
      writeRequest();
      return readResponse(); // recursive

    } else {
      // The reason phrase keeps the space after the code, so "HTTP/1.1 404 Not Found" yields "HTTP
      // request error: 404 Not Found".
      String msg = "HTTP request error: " + statusCode + this.response.getReasonPhrase();
      this.socket.close();
      throw new SignerStatusException(msg);
    }
  }

  /**
   * HTTPS goes through TlsSocket with both timeouts and the certificate-check flag, and a
   * TlsException is rethrown as IOException; plain HTTP goes through ProxySocket.connect. Either
   * way outputStream is replaced, because writeRequest writes to it.
   */
  private final void connect() throws UnknownHostException, IOException, SignerStatusException {
    if (isHttps()) {
      try {
        socket = new TlsSocket(
            socketFactory, connectTimeout, readTimeout,
            host, port, validateCertificates, host);
      } catch (TlsException ex) {
        Log.exception(ex);
        throw new IOException("Cannot open HTTPS socket: " + ex.toString());
      }
    } else {
      this.socket = ProxySocket.connect(host, port, false, getTimeout());
    }
    this.outputStream = this.socket.getOutputStream();
  }
}
