package welroren.secsignerext;

import java.net.MalformedURLException;
import java.util.Map;

/**
 * What an HTTP request is made of apart from its connection: the URL, the
 * headers and the content to post.
 */
public abstract class HttpRequestBase {

	/** Headers to send, may be null. */
	protected Map<String, String> requestHeaders;

	private final int timeout;

	private final byte[] postContent;

	private final String contentType;

	private boolean https;

	/**
	 * @param url the URL to request
	 * @param timeout the read timeout in milliseconds
	 * @param headers headers to send, may be null
	 * @param postContent the content to post, null for a GET request
	 * @param contentType the content type of the posted content, may be null
	 * @throws MalformedURLException if the URL cannot be parsed
	 */
	protected HttpRequestBase(String url, int timeout, Map<String, String> headers, byte[] postContent,
			String contentType) throws MalformedURLException {
		this.timeout = timeout;
		this.requestHeaders = headers;
		this.postContent = postContent;
		this.contentType = contentType;
		setUrl(url);
	}

	/** Takes the parts of the URL to request. */
	protected abstract void parseUrl(AppletNavigator appNav) throws MalformedURLException;

	/**
	 * Sets the URL to request, e.g. the new location of a redirect.
	 * @param url the absolute URL
	 * @throws MalformedURLException if the URL cannot be parsed
	 */
	public void setUrl(String url) throws MalformedURLException {
		AppletNavigator appNav = new AppletNavigator(url);
		https = "https".equalsIgnoreCase(appNav.getProtocol());
		parseUrl(appNav);
	}

	/** Returns whether the URL is an HTTPS URL. */
	public boolean isHttps() {
		return https;
	}

	/** Returns the read timeout in milliseconds. */
	public int getTimeout() {
		return timeout;
	}

	/** Returns the content to post, null for a GET request. */
	public byte[] getPostContent() {
		return postContent;
	}

	/** Returns the content type of the posted content, may be null. */
	public String getContentType() {
		return contentType;
	}
}
