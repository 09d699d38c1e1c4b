package welroren.secsignerext;

import java.awt.Window;

/**
 * Interface that allows the signer to create user credential dialogs.
 */
public interface DialogFactory {
	/**
	 * Creates a credential dialog for the given host and user.
	 * @param owner            The owner window of the dialog.
	 * @param hostAndPort      The host and port the credentials are asked for.
	 * @param user             The user id.
	 * @return the user credential dialog.
	 */
	public CredentialDialog createDialog(Window owner, HostPort hostAndPort, String user);
}
