package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A modal dialog that asks for the user name and password for a proxy.
 * Showing it blocks until it is closed.
 */
public class CredentialDialog extends JDialog {

	/** The user name field. */
	private JTextField userField;

	/** The password field. */
	private JPasswordField passwordField;

	/** Whether the user pressed OK. */
	private boolean approved;

	/**
	 * Creates the dialog.
	 * @param owner the owner window, can be null
	 * @param hostPort the proxy the credentials are asked for
	 * @param user the user name proposed, can be null
	 */
	public CredentialDialog(Window owner, HostPort hostPort, String user) {
		super(owner, "Proxy authentication", ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		userField = new JTextField(null == user ? "" : user, 20);
		userField.setName("user");
		passwordField = new JPasswordField(20);
		passwordField.setName("password");

		JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
		fields.add(new JLabel("User name:"));
		fields.add(userField);
		fields.add(new JLabel("Password:"));
		fields.add(passwordField);

		JPanel center = new JPanel(new BorderLayout(6, 6));
		center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		center.add(new JLabel("The proxy " + hostPort + " requires a user name and password."), BorderLayout.NORTH);
		center.add(fields, BorderLayout.CENTER);

		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.setName("ok");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				approved = true;
				dispose();
			}
		});
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.setName("cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Returns the user name entered.
	 * @return the user name, or null if the dialog was cancelled
	 */
	public String getUsername() {
		return approved ? userField.getText() : null;
	}

	/**
	 * Returns the password entered.
	 * @return the password, or null if the dialog was cancelled
	 */
	public String getPassword() {
		return approved ? new String(passwordField.getPassword()) : null;
	}
}
