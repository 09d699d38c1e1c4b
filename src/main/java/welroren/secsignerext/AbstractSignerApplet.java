package welroren.secsignerext;

import java.awt.Window;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * This class collects framework behaviour that is shared between various signer environments.
 * It contains
 * <ul>
 * <li>a {@link Context} holding status of this signer
 * <li>a {@link DialogFactory} for the cappabilities of platform
 * <li>a {@link Provider}
 * </ul>
 * It also contains some static members which determine platform behaviour.
 */
public abstract class AbstractSignerApplet implements ProxyAuthenticator, SignerContext, SignerProvider, SignerHook {
	/** The applet, if any. */
	private JApplet applet;

	/** The window context. */
	private Window window;

	/** The context */
	private Context context;
	
	/** The dialog factory. */
	private DialogFactory dialogFactory;
	
	/** The provider */
	private Provider provider;
	
	/** The handles that are handed out by name */
	private HashMap<String,Handle> handles = new HashMap<String,Handle>();

	/** Default proxies. Can be null. */
	private HostPort[] defaultProxies;
	
	/** The proxy configuration script. */
	private String proxyConfigScript;

	/** Caches credentials. First key is proxy, second user id */
	private HashMap credentialCache = new HashMap();

	/**
	 * Key material, split into two tables (placeholder values).
	 */
	
	private static final byte[] keyBytesA = new byte[32];

	private static final byte[] keyBytesB = new byte[32];

	/**
	 * Returns whether this signer environment has an web applet configured.
	 */
	public final boolean hasApplet() {
		return getApplet() != null;
	}

	/**
	 * Returns the current JApplet, or null if there is none.
	 * @return the current web applet, if available
	 */
	public JApplet getApplet() {
		return applet;
	}

	/**
	 * Returns the provider for this subclass, if any.
	 * @return the provider associated with the handle(s) of this signer environment
	 */
	public Provider getProvider() {
		return provider;
	}

	/** Gets the default handle.
	 * @return the default handle
	 */
	public Handle getDefaultHandle() {
		return getHandle(null);
	}
	
	
	/** Gets or creates a named handle. The name can be null.
	 * @return the handle with the given name
	 */
	public Handle getHandle(String key) {
		// Handles are cached by name, including the null name used for the default handle, so each
		// name yields one instance for the life of this object.
		Handle handle = handles.get(key);
		if (null==handle) {
			// A new handle takes the provider and context current at its first request; later
			// changes to them do not reach handles already cached.
			handle = new HandleImpl( 
				provider,
				getContext(),
				key);
			handles.put(key, handle);
		}
		return handle;
	}
	
	
	/**
	 * Returns the window of this signer, which can be used e.g. for dialog popups
	 * @return the window of this signer, which can be used e.g. for dialog popups
	 */
	public Window getWindow() {
		return window;
	}
	
	/**
	 * Returns the context for this signer, which can be used e.g. to find the handles.
	 * @return the context for this signer, which can be used e.g. to find the handles
	 */
	public Context getContext() {
		return context;
	}
	
	/** Gets the dialog factory of this component, which can be null.
	 */
	public DialogFactory getDialogFactory() {
		return dialogFactory;
	}


	/**
	 * Returns the home directory. 
	 * Under Windows, uses the SECCOMMERCEDIR or else the USERPROFILE environment variable,
	 * if set. Otherwise user.home is returned.
	 * @return the home directory, resp. mounted file system on which workling data is expected
	 */
	public static String getHomeDirectory() {
		String dir = null;
		// Environment variables are read only on Windows; elsewhere the result is always the
		// user.home property.
		if (System.getProperty("os.name").indexOf("Windows") >= 0) {
			// Throwable is caught so that a failing getenv, such as one raising a
			// SecurityException, only falls through to the next source.
			try {
				dir=System.getenv("SECCOMMERCEDIR");
			} catch (Throwable ex) {
				Log.warn("Cannot query SECCOMMERCEDIR: " + ex.getMessage());
			}
			if (null==dir) {
				try {
					dir=System.getenv("USERPROFILE");
				} catch (Throwable ex) {
					Log.warn("Cannot query USERPROFILE: " + ex.getMessage());
				}
			}
		}
		if (null==dir) {
			dir = System.getProperty("user.home");
		}
		return dir;
	}

	/**
	 * {@inheritDoc}
	 * The array can be null.
	 */	
	public HostPort[] lookupProxies(String url) {
		HostPort[] proxies = null;
		if (null != proxyConfigScript && hasApplet()) {
			String proxyConfJs=null;
			try {
				// Evaluate the proxy configuration script together with the helper functions it may use
				JSObject win = JSObject.getWindow(getApplet());
				// The URL goes inside double quoted JavaScript literals, so backslashes and quotes
				// are escaped first; otherwise a quote in it would end the literal.
				String quotedUrl = escapeJs(url);
				// The call comes before the definitions in the evaluated string and relies on
				// JavaScript hoisting function declarations. The result goes to the window
				// variable r, which is read back below.
				proxyConfJs = "r=FindProxyForURL(\"https://" + quotedUrl + "/\", \"" + quotedUrl + "\"); "
						+ proxyConfigScript;
				// These helpers do no network lookups: isInNet and isResolvable always return
				// false.
				proxyConfJs += "function isPlainHostName(host) { return (host.indexOf('.') < 0); } "
						+ "function dnsDomainIs(host, domain) { var i=host.indexOf(domain); if (i<0){return false;} "
						+ "if((host.length-i)!= domain.length){return false;} return true;} "
						+ "function localHostOrDomainIs(host, hostdom){if (host.indexOf('.') <0){var i = hostdom.indexOf('.');"
						+ "return (host == hostdom.substring(0, i));}else{return (host == hostdom);}} " 
						+ "function isInNet(host, pattern, mask){return false;}"
						+ "function isResolvable(host){return false;}"
						+ "function dnsResolve(host){return '';}"
						+ "function myIpAddress(){return '';}"
						+ "function dnsDomainLevels(host){var i=0;var c=0;while(0<=i){i=host.indexOf('.',i+1);c++;}return c-1;}"
						+ "function shExpMatch(str, shexp){x=shexp.replace(/\\*/g, '\\.\\*');var i=str.search(x + '$'); return (i==0);}"
						;
				win.eval(proxyConfJs);
				proxies = parseProxyList((String)win.getMember("r"));
			} catch (ThreadDeath ex) {
				// ThreadDeath is rethrown so the thread can still be stopped. Any other failure is
				// logged and leaves proxies null, so only the default proxies are returned.
				throw ex;
			} catch (Throwable ex) {
				Log.error(ex.toString());
				Log.error("proxy conf js = " + proxyConfJs);
			}
		}
		// Combine proxies found with those from configuration
		if (null==proxies) {
			// With no script result the defaults are returned as they are, which may be null.
			proxies = defaultProxies;
		} else if (null != defaultProxies) {
			// Script proxies come first, then defaults; e.g. 2 from the script and 1 default give
			// 3 entries in that order.
			int len = proxies.length;
			HostPort[] ph = new HostPort[len + defaultProxies.length];
			for (int i = 0; i < len; i++) {
				ph[i] = proxies[i];
			}
			for (int i = 0; i < defaultProxies.length; i++) {
				ph[len + i] = defaultProxies[i];
			}
			proxies = ph;
		}
		return proxies;
	}

	/**
	 * Escapes a value for use inside a double quoted JavaScript string literal.
	 * @param value the value, can be null
	 * @return the escaped value, or null
	 */
	private static String escapeJs(String value) {
		// Backslashes are escaped before quotes; in the other order the backslash added before
		// each quote would be doubled again. Example: a"b becomes a\"b.
		return null == value ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/** Returns the credentials for the given host and user. If none are cached,
	 * a credential dialog is shown and its result is cached.
	 * @param hostPort what host and port shall the client talk to?
	 * @param userID the user id
	 * @return the credentials, consisting of user name and password
	 * @throws SignerStatusException
	 */
	public String[] getCredentials(HostPort hostPort, String userID) throws SignerStatusException {
		String[] credentials=null;
		// Credentials are cached per host and port, then per user id; a lookup hits only for keys
		// that are equal under their equals method.
		HashMap identities = (HashMap)credentialCache.get(hostPort);
		if (null==identities) {
			identities=new HashMap();
			credentialCache.put(hostPort, identities);
		}
		else {
			credentials = (String[])identities.get(userID);
		}
		if (null==credentials) {
			// Whatever the dialog returns is cached, so the same host and user are not asked again
			// until setCredentials removes the entry.
			CredentialDialog dlg = getDialogFactory().createDialog(
					getWindow(), hostPort, userID);
			dlg.show();
			credentials = new String[2];
			credentials[0] = dlg.getUsername();
			credentials[1] = dlg.getPassword();
			identities.put(userID, credentials);
		}
		return credentials;
	}
	
	/**
	 * Removes the cached credentials for the given host and port and user,
	 * so that they are asked again.
	 * 
	 * @param hostPort
	 *            what host and port shall the client talk to?
	 * @param userID
	 *            the user id
	 * @throws SignerStatusException
	 *             not used
	 */
	public void setCredentials(HostPort hostPort, String userID) throws SignerStatusException {
		// This only forgets the cached entry; the next getCredentials call for the pair shows the
		// dialog again.
		HashMap identities = (HashMap) credentialCache.get(hostPort);
		if (null!=identities) {
			identities.remove(userID);
		}
	}

	
	/**
	 * Parses a list of proxies from a string as it is returned from a
	 * JavaScript proxy configurator. If the string does not contain a valid list,
	 * an array with length zero is returned. Only entries in the format
	 * PROXY host:port are taken.
	 *
	 * @param proxyList proxy list in JavaScript proxy configurator string
	 * @return array of host+port pairs, never null, but can be empty
	 */
	private final HostPort[] parseProxyList(String proxyList) {
		Vector entries = new Vector();
		// Entries are split on semicolons, and each entry on spaces and colons. So "PROXY a:80;
		// DIRECT; PROXY b" yields only a:80: DIRECT is not PROXY, and b has no port.
		StringTokenizer toks = new StringTokenizer(proxyList, ";");
		while (toks.hasMoreTokens()) {
			String proxy = toks.nextToken();
			StringTokenizer ts = new StringTokenizer(proxy, " :");
			if (ts.hasMoreTokens() && "PROXY".equalsIgnoreCase(ts.nextToken()) 
				&& ts.hasMoreTokens()) {
				String host = ts.nextToken();
				int port = -1;
				if (ts.hasMoreTokens()) {
					try {
						// A non-numeric port is logged and its entry skipped; the rest of the list
						// is still parsed.
						port = Integer.parseInt(ts.nextToken());

						entries.addElement(new HostPort(host, port));
					} catch (NumberFormatException ex) {
						Log.error("proxy invalid: " + proxy + ex.toString());
					}
				}
			}
		}
		HostPort[] res = new HostPort[entries.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = (HostPort) entries.elementAt(i);
		}
		return res;
	}

	/**
	 * Returns whether this JVM is a 64 bit JVM
	 */
	private static boolean is64Bit() {
		String model = System.getProperty("sun.arch.data.model");
		// When the property is not set, the JVM counts as 32 bit.
		return null==model ? false : model.equals("64");
	}
	
	/**
	 * Logs and creates a status message with memory data 
	 */
	public static String getMemoryStatusMessage() {
		Runtime rt = Runtime.getRuntime();
		boolean is64 = is64Bit();
		Log.debug((is64 ? "64" : "32") + "bit. Max mem=" + rt.maxMemory() + ", total mem=" + rt.totalMemory() + ", free mem=" + rt.freeMemory());
		int id;
		// The shift divides by 65536, so the middle message needs a maximum heap of at least 901 *
		// 65536 = 59,047,936 bytes; e.g. 64 MiB gives 1024 > 900. A 64 bit JVM always gets the
		// first message.
		if (is64)
			id = 90001103;
		else if (rt.maxMemory() >> 16 > 900L)
			id = 90001102;
		else
			id = 90000058;
		return Messages.get(id);
	}

}
