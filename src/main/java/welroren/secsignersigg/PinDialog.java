package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal window that shows what is to be signed and asks for the PIN of the card.
 * Its fields are named "pin", "ok" and "cancel".
 */
class PinDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final JPasswordField pinField = new JPasswordField(12);
	private char[] pin;

	/**
	 * @param owner the owner window, can be null
	 * @param title the title
	 * @param text what is to be signed, or what the PIN is asked for
	 * @param modal whether the whole application is blocked, else only the owner
	 * @param alwaysOnTop whether the window stays on top of others
	 */
	PinDialog(Window owner, String title, String text, boolean modal, boolean alwaysOnTop) {
		super(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.DOCUMENT_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setAlwaysOnTop(alwaysOnTop);
		JTextArea area = new JTextArea(text, Math.min(12, 1 + text.split("\n").length), 50);
		area.setEditable(false);
		JPanel pinPanel = new JPanel(new FlowLayout());
		pinPanel.add(new JLabel("PIN:"));
		pinField.setName("pin");
		pinField.addActionListener(this);
		pinPanel.add(pinField);
		JButton ok = new JButton("OK");
		ok.setName("ok");
		ok.addActionListener(this);
		JButton cancel = new JButton("Cancel");
		cancel.setName("cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pinPanel.add(ok);
		pinPanel.add(cancel);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JScrollPane(area), BorderLayout.CENTER);
		content.add(pinPanel, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				pinField.requestFocusInWindow();
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		pin = pinField.getPassword();
		dispose();
	}

	/**
	 * Shows the dialog until the PIN is entered or the dialog is cancelled.
	 * @return the PIN, or null if cancelled
	 */
	char[] askPin() {
		setVisible(true);
		return pin;
	}
}
