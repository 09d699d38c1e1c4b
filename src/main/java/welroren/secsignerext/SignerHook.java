package welroren.secsignerext;

import java.awt.Window;

/**
 * Hook through which the signer reaches its environment:
 * the window for its dialogs and the factory that creates them.
 */
public interface SignerHook {
	/**
	 * Returns the window of the signer, e.g. for dialog popups.
	 * @return the window, can be null
	 */
	public Window getWindow();

	/**
	 * Returns the factory of the signer's dialogs.
	 * @return the dialog factory, can be null
	 */
	public DialogFactory getDialogFactory();
}
