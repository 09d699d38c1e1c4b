package welroren.secsignerext;

import javax.swing.JApplet;

/**
 * Base interface of the signer services: tells whether the signer runs in a web applet.
 */
public interface SignerBase {
	/**
	 * Returns whether the signer has a web applet.
	 * @return true, if there is an applet
	 */
	public boolean hasApplet();

	/**
	 * Returns the web applet of the signer.
	 * @return the applet, or null if there is none
	 */
	public JApplet getApplet();
}
