/*
 * Reads sign-on settings from applet parameters on a background thread, initialises the shared
 * SecSigner through SecSignerSingleton, and sends the card certificates it reports to a server
 * form. start launches run on a new thread, and stop cancels the shared signer so that a pending
 * card session ends when the applet stops. run fills the URL fields and postParams.
 * sendCertificates then adds the Base64 certificate fields to postParams, posts them, and opens
 * the finish page, or the error page on failure.
 */
package welroren.secsigner.applet;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFrame;

import welroren.secsignerext.Base64;
import welroren.secsignerext.MessageDialog;
import welroren.secsignerext.Log;
import welroren.secsignerext.FileAndUrlIo;
import welroren.secsignerext.AppletNavigator;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerInitResult;

public class SecPKISignOnApplet
extends JApplet
implements Runnable
{
	/**
	 * Owner for message dialogs; run replaces it with the nearest enclosing Frame or a new JFrame,
	 * which getFrame relies on when it casts.
	 */
	private Container container = this;
	private boolean debug = false;
	private String finishURL;
	private String finishURLTarget;
	private String cancelURL;
	private String cancelURLTarget;
	private String errorURL;
	private String errorURLTarget;
	private String postURL;
	private String charSet = null;
	/**
	 * Form fields for the POST, keyed by name; run fills them from PostParams and sendCertificates
	 * adds the certificate fields.
	 */
	private Hashtable postParams = new Hashtable();

	@Override
	public void start() {
		super.start();
		(new Thread(this)).start();
	}
	@Override
	public void stop() {
		// Cancels any signing session still running on the shared signer when the applet is
		// stopped.
		SecSignerSingleton.cancelAndClose();
		super.stop();
	}

	public void run() {
		// find the enclosing frame to use as dialog parent
		container = this;
		// The walk starts at the applet's parent, so the applet itself is never chosen; it stops
		// at the first Frame or at the top of the hierarchy.
		do {
			container = container.getParent();
		} while (null != container &&
				!(container instanceof Frame)
);
		// Without a Frame ancestor a new JFrame serves as dialog owner, so getFrame never returns
		// null.
		if (null == container) container = new JFrame();

		setBackground(Color.white);

		try {
			String s;

			s = nullIfEmpty(getParameter("Debug"));
			if (null == s) s = "off";
			// Only the value on, in any case, enables debug logging; a missing or empty parameter
			// means off.
			debug = s.equalsIgnoreCase("on");
			debugLog("Debug=" + s);

			postURL = nullIfEmpty(getParameter("PostURL"));
			debugLog("PostURL=" + postURL);

			finishURL = nullIfEmpty(getParameter("FinishURL"));
			debugLog("FinishURL=" + finishURL);
			finishURLTarget = nullIfEmpty(getParameter("FinishURLTarget"));
			debugLog("FinishURLTarget=" + finishURLTarget);

			cancelURL = nullIfEmpty(getParameter("CancelURL"));
			debugLog("CancelURL=" + cancelURL);
			cancelURLTarget = nullIfEmpty(getParameter("CancelURLTarget"));
			debugLog("CancelURLTarget=" + cancelURLTarget);

			errorURL = nullIfEmpty(getParameter("ErrorURL"));
			debugLog("ErrorURL=" + errorURL);
			errorURLTarget = nullIfEmpty(getParameter("ErrorURLTarget"));
			debugLog("ErrorURLTarget=" + errorURLTarget);

			s = nullIfEmpty(getParameter("PostParams"));
			// PostParams names other applet parameters, separated by commas; e.g. "user, lang"
			// adds the keys user and lang with their parameter values, or an empty string when a
			// parameter is missing or empty.
			if (null != s) {
				StringTokenizer st = new StringTokenizer(s, ",");
				while (st.hasMoreTokens()) {
					String p = st.nextToken();
					String v = nullIfEmpty(getParameter(p.trim()));
					if (null == v) v = "";
					postParams.put(p.trim(), v);
					debugLog("PostParams: " + p.trim() + "=" + v);
				}
			}
			charSet = nullIfEmpty(getParameter("CharSet"));
			debugLog("CharSet=" + charSet);
			SecSigner signUnits;
			try {
				signUnits = SecSignerSingleton.getInstance(this);
			} catch (Exception e) {
				welroren.secsignerext.Log.exception(e);
				String msg = "Aufgrund eines technischen Fehlers konnte der SecSigner nicht aufgerufen werden: " +
					e;
				(new MessageDialog(getFrame(),
					"Initialisierungsfehler", msg)).setVisible(true);
				// A failure to create the signer only shows the dialog; unlike the later failures,
				// it does not open ErrorURL.
				return;

			}
			try {
				SecSignerInitResult initResult =
					signUnits.initSignUnits(true);
				// Certificates are sent only after card initialisation succeeded; an exception
				// from either call shows a dialog and opens ErrorURL when it is set.
				this.sendCertificates(initResult);
			} catch (Exception e) {
				(new MessageDialog(getFrame(),
					"Laufzeitfehler", "Fehler beim Start SecSigner: " + e)).setVisible(true);
				if (null != errorURL) {
					AppletNavigator.showDocument(getDocumentBase(),
						getAppletContext(), errorURL, errorURLTarget);
				}
			}
		} catch (Exception e) {
			Log.exception(e);
			if (null != errorURL) {
				AppletNavigator.showDocument(getDocumentBase(),
					getAppletContext(), errorURL, errorURLTarget);
			}
		}
		repaint();
		repaint();
	}


	private final String nullIfEmpty(String string) {
		// Maps an empty string to null and returns any other value, including null, unchanged.
		return (null == string || 0 != string.length()) ? string : null;
	}
	private final Frame getFrame() {
		return (Frame) container;
	}

	private final void sendCertificates(SecSignerInitResult initResult) {
		// Without PostURL nothing is sent, and only FinishURL is opened, if it is given.
		if (null == postURL) {
			if (null != finishURL) {
				AppletNavigator.showDocument(getDocumentBase(),
					getAppletContext(), finishURL, finishURLTarget);
			}
		} else {
			try {
				byte[] field;
				String encoded;
				field = initResult.getSigCert();
				if (null != field) {
					encoded = new String(Base64.encode(field, false, false),
						"UTF-8");
					// Each certificate the card reports is added only when present; these names
					// overwrite any PostParams entry of the same name.
					postParams.put("Base64IdentityCert", encoded);
				}
				field = initResult.getAuthCert();
				if (null != field) {
					encoded = new String(Base64.encode(field, false, false),
						"UTF-8");
					postParams.put("Base64UtilityCert", encoded);
				}
				field = initResult.getDecryptCert();
				if (null != field) {
					encoded = new String(Base64.encode(field, false, false),
						"UTF-8");
					postParams.put("Base64DecryptCert", encoded);
				}
				// FinishURL is opened only after the post returned without an exception.
				FileAndUrlIo.postForm(postURL, postParams, charSet);
				if (null != finishURL) {
					AppletNavigator.showDocument(getDocumentBase(),
						getAppletContext(), finishURL,
						finishURLTarget);
				}
			} catch (Exception e) {
				Log.info("" + e);
				(new MessageDialog(getFrame(),
					"\u00dcbertragungsfehler", "Die Zertifikate konnten nicht gesendet werden. Technische Ursache: " + e)).setVisible(true);
				if (null != errorURL) {
					AppletNavigator.showDocument(getDocumentBase(),
						getAppletContext(), errorURL, errorURLTarget);
				}
			}
		}
	}
	private final void debugLog(String message) {
		if (debug) {
			Log.debug("SecSignerApplet: " + message);
		}
	}

}
