/*
 * Sends one HTTP or HTTPS request through the JDK's HttpURLConnection and reads the reply on a
 * daemon thread with a timeout. The constructor calls connect, which picks a proxy, sets up TLS,
 * sets the headers and content type, and opens the output stream when there is a body. writeBody
 * then sends that body. execute waits on this object until ResponseReader stores the reply bytes
 * or an IOException and notifies it. On a 407 reply, execute asks for proxy credentials,
 * reconnects, resends the body and calls itself again. A static block sets the process-wide
 * default hostname verifier for HttpsURLConnection.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP Connection as per Java's API
 */
public class HttpConnection extends Transport {

	private URL url;
	private HttpURLConnection connection;
	private OutputStream output;
	private String proxyHost;
	private int proxyPort;
	private String[] proxyAuth;
	/**
	 * The reader thread writes these two fields and execute reads them after its wait returns.
	 */
	private byte[] response;
	private IOException error;

	public HttpConnection (String host, int port, Map <String, String> headers, byte[] body, String contentType) throws MalformedURLException, IOException, SignerStatusException {
		super (host, port, headers, body, contentType);
		connect ();
	}

	@Override
	protected void setUrl (AppletNavigator an) throws MalformedURLException {
		url = new URL (an.getUrl ());
	}

	@Override
	public void writeBody () throws IOException {
		byte[] body = getBody ();
		if (null == body) {
			return;
		}
		// The stream is closed after the write, so the body can be sent once per connect.
		output.write (body);
		output.close ();
	}

	public void addHeader (String key, String value) {
		connection.addRequestProperty (key, value);
	}

	private final void setResponse (byte[] value) {
		response = value;
	}

	final void setError (IOException ex) {
		error = ex;
	}

	@Override
	public synchronized BodyContent execute () throws IOException, SignerStatusException {
		// The ResponseReader constructor clears error before the thread starts, so an error left
		// from an earlier attempt is not seen again.
		Thread t = new ResponseReader (this);
		t.start ();
		// execute is synchronized and the reader notifies only while it holds the same monitor.
		// Because of this the notify cannot fire before wait has released the lock, and no wake-up
		// is lost. If wait returns because of the timeout or an interrupt, the null checks below
		// handle it.
		try { wait (getTimeout ()); } catch (InterruptedException ex) { /* ignore */ }
		if (null != error) {
			// 407: proxy authentication required
			if (HttpURLConnection.HTTP_PROXY_AUTH != connection.getResponseCode ()) {
				throw error;
			}
			// Tells authenticateProxy whether credentials were already sent, so it can tell that
			// they were rejected.
			boolean proxyAuthWasUsed = null != proxyAuth;
			String p = connection.getHeaderField ("Proxy-Authenticate");
			if (null != p) {
				// The value is given as a full header line, with its name in front.
				p = "Proxy-Authenticate: " + p;
			}
			proxyAuth = ProxySocket.authenticateProxy (proxyHost, proxyPort, p, proxyAuthWasUsed);
			connect ();
			writeBody ();
			// Each 407 reply starts another connect, write and wait, until a reply arrives, a
			// different error is thrown, or authenticateProxy throws.
			return execute ();
		}
		if (null == response) {
			throw new InterruptedIOException ("getResponse timed out");
		}
		String charSet = HttpMessage.parseCharset (connection.getContentType ());
		Log.debug ("URLConn HTTP server charset=" + charSet);
		String fileName = HttpMessage.parseFileName (connection.getHeaderField ("Content-Disposition"));
		Log.debug ("URLConn HTTP server suggested filename=" + fileName);
		return new BodyContent (response, charSet, fileName);
	}

	protected void connect () throws UnknownHostException, IOException, SignerStatusException {
		Log.info ("Using URLConnection to connect to " + url);
		// Only the first proxy returned is used.
		HostPort[] proxies = ProxySocket.getProxies (url.getHost ());
		if (null != proxies && proxies.length > 0) {
			HostPort proxy = proxies [0];
			Log.info ("Using URLConnection with proxy " + proxy);
			proxyHost = proxies [0].getHost ();
			proxyPort = proxies [0].getPort ();
			// These are JVM-wide system properties, so they also affect other URL connections in
			// the same process.
			System.setProperty ("http.proxyHost", proxyHost);
			System.setProperty ("https.proxyHost", proxyHost);
			System.setProperty ("http.proxyPort", Integer.toString (proxyPort));
			System.setProperty ("https.proxyPort", Integer.toString (proxyPort));
		}
		SSLSocketFactory sslSocketFactory = null;
		if (isHttps ()) {
			try {
				SSLContext sc = SSLContext.getInstance ("TLS");
				// Null arguments select the default key managers, trust managers and random
				// source.
				sc.init (null, null, null);
				sslSocketFactory = sc.getSocketFactory ();
			} catch (Exception ex) {
				Log.exception (ex);
				throw new SignerStatusException ("Cannot init Java's SSL context: " + ex.getMessage ());
			}
		}
		connection = (HttpURLConnection) url.openConnection ();
		if (isHttps ()) {
			((HttpsURLConnection) connection).setSSLSocketFactory (sslSocketFactory);
		}
		if (null != proxyAuth) {
			String user = proxyAuth [0];
			String password = proxyAuth [1];
			if ((null != user) || (null != password)) {
				// The credentials are joined as user:password, encoded as UTF-8 bytes, then
				// encoded with Base64 for the Basic scheme.
				String up = user + ":" + password;
				connection.setRequestProperty ("Proxy-authorization", "Basic " + new String (Base64.encode (up.getBytes ("UTF-8"), false), "UTF-8"));
			}
		}
		addHeader ("User-Agent", "ExampleVendor " + Version.getVersion ());
		if (null != headers) {
			for (Map.Entry header : headers.entrySet ()) {
				addHeader ((String) header.getKey (), (String) header.getValue ());
			}
		}
		byte[] body = getBody ();
		connection.setDoOutput (null != body);
		String ct = getContentType ();
		if (null != ct) {
			connection.setRequestProperty ("Content-Type", ct);
		}
		if (null != body) {
			// Getting the output stream opens the connection, so every request property has to be
			// set before this point.
			output = connection.getOutputStream ();
		}
	}

	/**
	 * Reads the whole reply on its own thread so that execute can stop waiting after the timeout.
	 */
	class ResponseReader extends Thread {
		HttpConnection owner;
		public ResponseReader (HttpConnection c) {
			setDaemon (true);
			owner = c;
			error = null; // reset
		}
		@Override
		public void run () {
			try {
				InputStream is = connection.getInputStream ();
				// The value is -1 when the server sends no length; the copy then runs until end of
				// stream.
				int len = connection.getContentLength ();
				ByteArrayOutputStream baos = new ByteArrayOutputStream ();
				if (len >= 0) {
					StreamUtil.copy (is, baos, len);
				} else {
					StreamUtil.copy (is, baos);
				}
				owner.setResponse (baos.toByteArray ());
			} catch (IOException ex) {
				owner.setError (ex);
			}
			synchronized (owner) {
				owner.notify ();
			}
		}
	}

	static {
		HostnameVerifier verifier = new JdkHostnameVerifier ();
		HttpsURLConnection.setDefaultHostnameVerifier (verifier);
	}
}
