/*
 * Holds one SecSigner per loaded class, shared by the applets in this package. getInstance creates
 * it on first use and rebinds it to the calling applet. cancelAndClose cancels it and, when its
 * options ask for auto close, closes and drops it, so the next getInstance builds a new one.
 */
package welroren.secsigner.applet;

import javax.swing.JApplet;

import welroren.secsignerext.Log;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;

class SecSignerSingleton
{
	private static SecSigner instance;
	protected static synchronized SecSigner getInstance(JApplet applet)
	throws SecSignerException
	{
		if (instance == null) {
			instance = new SecSigner(applet);
		}
		instance.setApplet(applet);
		return instance;
	}

	protected static synchronized void cancelAndClose() {
		if (null != instance) {
			// If the option cannot be read, the signer is closed as if auto close were on.
			boolean autoClosed = true;
			try {
				autoClosed = instance.getExtOptions().isAutoClosed();
			} catch (Exception e) {
				Log.info("Could not query whether SecSigner shall be closed automatically: " + e.getMessage());
				Log.exception(e);
			}
			Log.info("SecSignerSingleton cancels SecSigner");
			instance.cancel();
			if (autoClosed) {
				SecSigner killed = instance;
				instance = null;
				killed.close();
			}
		}
	}
}
