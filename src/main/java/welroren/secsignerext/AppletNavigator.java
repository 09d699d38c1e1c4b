package welroren.secsignerext;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Splits URLs into their parts and shows documents in the browser of an applet.
 */
public class AppletNavigator {

	/** The URL as given. */
	private String url;

	/** The parsed URL. */
	private URL parsed;

	/**
	 * Parses a URL.
	 * @param url the absolute URL
	 * @throws MalformedURLException if the URL cannot be parsed
	 */
	public AppletNavigator(String url) throws MalformedURLException {
		if (null == url) {
			throw new MalformedURLException("No URL provided.");
		}
		this.url = url;
		this.parsed = new URL(url);
	}

	/**
	 * Returns the URL as given.
	 * @return the URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the protocol, e.g. http or file.
	 * @return the protocol
	 */
	public String getProtocol() {
		return parsed.getProtocol();
	}

	/**
	 * Returns the host name.
	 * @return the host, empty if there is none
	 */
	public String getHost() {
		return parsed.getHost();
	}

	/**
	 * Returns the port.
	 * @return the port, or -1 if the URL names none
	 */
	public int getPort() {
		return parsed.getPort();
	}

	/**
	 * Returns the path without the query. For a file URL with a Windows drive,
	 * such as file:///C:/dir/file, the slash before the drive is left out.
	 * @return the path, empty if there is none
	 */
	public String getPath() {
		String path = parsed.getPath();
		// The path /C:/dir/file becomes C:/dir/file. The length check keeps charAt(2) in range, so
		// /C stays as it is.
		if ("file".equalsIgnoreCase(parsed.getProtocol()) && path.length() > 2
				&& path.charAt(0) == '/' && path.charAt(2) == ':') {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * Returns the query, the part after the question mark.
	 * @return the query, or null if there is none
	 */
	public String getQuery() {
		return parsed.getQuery();
	}

	/**
	 * Returns whether the URL is absolute, i.e. starts with a protocol such as http:
	 * @param url the URL, can be null
	 * @return true, if the URL starts with a protocol
	 */
	public static boolean isAbsoluteUrl(String url) {
		if (null == url) {
			return false;
		}
		int colon = url.indexOf(':');
		// The scheme needs at least one character before the colon and must start with a letter,
		// so ":x" and "1http:x" are not absolute.
		if (colon < 1 || !Character.isLetter(url.charAt(0))) {
			return false;
		}
		// Scheme characters after the first may be letters, digits, +, - and . only, so "svn+ssh:"
		// passes and "ht tp:" fails.
		for (int i = 1; i < colon; i++) {
			char c = url.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows a document in the browser of the applet.
	 * @param base the URL a relative URL is resolved against, e.g. the document base, can be null
	 * @param context the applet context, can be null, then nothing is shown
	 * @param url the URL of the document, absolute or relative
	 * @param target the target frame or window, null for the current one
	 */
	public static void showDocument(URL base, AppletContext context, String url, String target) {
		if (null == url) {
			Log.warn("No URL to show.");
			return;
		}
		URL document;
		try {
			// With a null base, the URL must be absolute. A relative one then fails and is logged
			// as an error.
			document = new URL(base, url);
		} catch (MalformedURLException ex) {
			Log.error("Cannot show invalid URL " + url + ": " + ex.getMessage());
			return;
		}
		// The URL is resolved before the context is checked, so an invalid URL is reported as an
		// error even without a context.
		if (null == context) {
			Log.warn("No applet context to show " + document.toExternalForm()
				+ (null == target ? "" : " in " + target));
			return;
		}
		Log.debug("Show document " + document.toExternalForm() + (null == target ? "" : " in " + target));
		if (null == target) {
			context.showDocument(document);
		} else {
			context.showDocument(document, target);
		}
	}

	/**
	 * Returns the code base of the running Java Web Start program, asked from
	 * javax.jnlp.BasicService by reflection (the service is a proxy, so its
	 * method is called through the interface).
	 * @return the code base, or null when not started by Java Web Start
	 */
	public static URL getCodeBase() {
		try {
			// Reflection lets this class load without the JNLP classes. Any failure, including not
			// running under Web Start, gives null.
			return (URL) Class.forName("javax.jnlp.BasicService").getMethod("getCodeBase").invoke(basicService());
		} catch (Exception ex) {
			Log.debug("No Web Start code base: " + ex);
			return null;
		}
	}

	/**
	 * Asks Java Web Start to show a document in the browser.
	 * @param url the URL of the document
	 */
	public static void showDocument(URL url) {
		try {
			// A failure is only logged, never thrown. The returned value is logged as it comes.
			Object shown = Class.forName("javax.jnlp.BasicService").getMethod("showDocument", URL.class)
				.invoke(basicService(), url);
			Log.debug("Show document " + url.toExternalForm() + ": " + shown);
		} catch (Exception ex) {
			Log.warn("Cannot show " + url.toExternalForm() + " in the browser: " + ex);
		}
	}

	/**
	 * Shows the answer of the web server to a post in the browser.
	 * @param answer the answer, an HTML page
	 * @throws IOException if the answer cannot be written to a temporary file
	 */
	public static void showPostAnswer(byte[] answer) throws IOException {
		showDocument(tempFile(answer, ".html").toURI().toURL());
	}

	/**
	 * Opens data in the application the desktop has for it, e.g. the answer
	 * of the web server in the browser.
	 * @param data the data, e.g. an HTML page
	 * @throws IOException if the data cannot be written or opened
	 */
	public static void openApplicationFromData(byte[] data) throws IOException {
		// The extension follows the content, so the desktop picks the application for HTML or for
		// text.
		File file = tempFile(data, StringUtil.isHtml(data, null) ? ".html" : ".txt");
		// When the desktop cannot open files, Java Web Start is asked to show the file instead.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file);
		} else {
			showDocument(file.toURI().toURL());
		}
	}

	/**
	 * Returns the URL that relative URLs of an applet's parameters are resolved against.
	 * @param applet the applet
	 * @return its code base
	 */
	public static URL getBaseUrl(Applet applet) {
		return applet.getCodeBase();
	}

	/**
	 * Shows the answer of the web server to a post in the browser of an applet.
	 * @param context the applet context
	 * @param answer the answer, an HTML page
	 * @throws IOException if the answer cannot be written to a temporary file
	 */
	public static void showPostAnswer(AppletContext context, byte[] answer) throws IOException {
		showPostAnswerInTarget(context, answer, null);
	}

	/**
	 * Shows the answer of the web server to a post in a frame or window of the applet's browser.
	 * @param context the applet context
	 * @param answer the answer, an HTML page
	 * @param target the target frame or window, null for the current one
	 * @throws IOException if the answer cannot be written to a temporary file
	 */
	public static void showPostAnswerInTarget(AppletContext context, byte[] answer, String target) throws IOException {
		// A null base is enough here, because toURI gives an absolute file: URL.
		showDocument(null, context, tempFile(answer, ".html").toURI().toString(), target);
	}

	private static Object basicService() throws Exception {
		return Class.forName("javax.jnlp.ServiceManager").getMethod("lookup", String.class)
			.invoke(null, "javax.jnlp.BasicService");
	}

	private static File tempFile(byte[] data, String extension) throws IOException {
		File file = File.createTempFile("secsigner", extension);
		// The file stays until the JVM exits, so the browser or application can still read it
		// after this returns.
		file.deleteOnExit();
		FileAndUrlIo.writeFile(file, data);
		return file;
	}
}
