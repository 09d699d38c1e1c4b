package welroren.secsignerext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * A request to a URL, sent by a subclass, and the retrieval of URLs whose
 * answer is not shown.
 */
public abstract class Transport {

	/** Timeout of connecting and reading of a retrieval in milliseconds. */
	private static final int TIMEOUT = 30000;

	/** Restarts of a retrieval at most. */
	private static final int MAX_RESTARTS = 3;

	/** Retrievals running now. */
	private static int running = 0;

	/** Headers to send, may be null. */
	protected Map<String, String> headers;

	private final int timeout;

	private final byte[] body;

	private final String contentType;

	private boolean https;

	/**
	 * @param url the URL to request
	 * @param timeout the time to wait for the answer in milliseconds
	 * @param headers headers to send, may be null
	 * @param body the content to post, null for a GET request
	 * @param contentType the content type of the body, may be null
	 * @throws MalformedURLException if the URL cannot be parsed
	 */
	protected Transport(String url, int timeout, Map<String, String> headers, byte[] body, String contentType)
	throws MalformedURLException {
		this.timeout = timeout;
		this.headers = headers;
		this.body = body;
		this.contentType = contentType;
		// This runs before any subclass field initializer. Fields of a subclass are not yet set
		// when setUrl is called below.
		AppletNavigator an = new AppletNavigator(url);
		https = "https".equalsIgnoreCase(an.getProtocol());
		setUrl(an);
	}

	/** Takes the URL to request. */
	protected abstract void setUrl(AppletNavigator an) throws MalformedURLException;

	/** Sends the body, if there is one. */
	public abstract void writeBody() throws IOException;

	/** Waits for the answer and returns its body. */
	public abstract BodyContent execute() throws IOException, SignerStatusException;

	/** Returns the content to post, null for a GET request. */
	public byte[] getBody() {
		return body;
	}

	/** Returns the content type of the body, may be null. */
	public String getContentType() {
		return contentType;
	}

	/** Returns the time to wait for the answer in milliseconds. */
	public int getTimeout() {
		return timeout;
	}

	/** Returns whether the URL is an HTTPS URL. */
	public boolean isHttps() {
		return https;
	}

	/**
	 * Fetches a URL with a GET request, e.g. to tell a web application that the
	 * user has finished, without showing the answer.
	 * @param url the URL
	 * @param validateCertificates kept for the callers: the certificate of an HTTPS server is checked either way
	 * @param handler makes the TLS connections
	 * @param maxParallel the number of retrievals that may run at once; others wait
	 * @param restartStatus the HTTP status at which the retrieval is started again,
	 *        Integer.MAX_VALUE for none
	 * @param echo whether the answer is written to the console
	 * @return the body of the answer
	 * @throws SignerStatusException if the server answers with an error
	 * @throws IOException if the URL cannot be fetched
	 */
	public static BodyContent retrieve(String url, boolean validateCertificates, RetrievalHandler handler,
			int maxParallel, int restartStatus, boolean echo) throws SignerStatusException, IOException {
		// The count is static, so the limit applies across all retrievals in the JVM. With
		// maxParallel 0 or less, every call waits until interrupted.
		synchronized (Transport.class) {
			while (running >= maxParallel) {
				try {
					Transport.class.wait();
				} catch (InterruptedException e) {
					// The interrupt comes before running++, so no slot is taken and the finally
					// block is not reached.
					throw new InterruptedIOException("Interrupted while waiting to retrieve " + url);
				}
			}
			// Every increment is matched by the decrement in finally, so a failing retrieval still
			// frees its slot.
			running++;
		}
		try {
			// MAX_RESTARTS 3 allows at most 4 attempts: restarts 0, 1, 2 and 3.
			for (int restarts = 0;; restarts++) {
				HttpClientRequest request = new HttpClientRequest(url, handler, TIMEOUT, TIMEOUT, validateCertificates, TIMEOUT,
						null, null, null, true);
				// Failures while sending the request are outside the restart logic and end the
				// retrieval.
				request.writeRequest();
				try {
					BodyContent answer = request.readResponse();
					if (echo && null != answer.getData()) {
						// An unsupported charset name raises UnsupportedEncodingException, an
						// IOException, and the answer is not returned.
						String charset = null == answer.getCharset() ? "ISO-8859-1" : answer.getCharset();
						System.out.println(new String(answer.getData(), charset));
					}
					return answer;
				} catch (SignerStatusException e) {
					// HttpClientRequest puts the status of a failed request first in the message
					if (restarts >= MAX_RESTARTS || !String.valueOf(e.getMessage()).startsWith("HTTP request error: " + restartStatus)) {
						throw e;
					}
					Log.info("Retrieving " + url + " again after status " + restartStatus);
				}
			}
		} finally {
			synchronized (Transport.class) {
				running--;
				// Waiters recheck the count in their loop, so waking all of them is enough.
				Transport.class.notifyAll();
			}
		}
	}
}
