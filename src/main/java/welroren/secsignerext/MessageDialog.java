package welroren.secsignerext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A modal window that shows a message with an OK button, or asks
 * with Yes and No whether the operation shall be repeated.
 * Showing it blocks until it is closed.
 */
public class MessageDialog extends JDialog {

	/** The default title. */
	private static final String DEFAULT_TITLE = "SecSigner";

	/** The width of the message text in pixels. */
	private static final int TEXT_WIDTH = 420;

	/** Whether the user pressed Yes. */
	private boolean repeatRequested;

	/**
	 * Creates a message window with the default title.
	 * @param owner the owner frame, can be null
	 * @param message the message, can have several lines
	 */
	public MessageDialog(Frame owner, String message) {
		this(owner, DEFAULT_TITLE, message);
	}

	/**
	 * Creates a message window with an OK button.
	 * @param owner the owner frame, can be null
	 * @param title the title
	 * @param message the message, can have several lines
	 */
	public MessageDialog(Frame owner, String title, String message) {
		this(owner, title, message, null, null, false);
	}

	/**
	 * Creates a message window. If askRepeat is set, it has a Yes and a No button
	 * and {@link #isRepeatRequested()} tells which one was pressed.
	 * @param owner the owner frame, can be null
	 * @param title the title
	 * @param message the message or question, can have several lines
	 * @param yesText the text of the Yes button, null for the default
	 * @param noText the text of the No button, null for the default
	 * @param askRepeat whether to ask whether to repeat, instead of showing an OK button
	 */
	public MessageDialog(Frame owner, String title, String message, String yesText, String noText, boolean askRepeat) {
		super(owner, null == title ? DEFAULT_TITLE : title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JTextArea text = new JTextArea(null == message ? "" : message);
		text.setName("message");
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(UIManager.getFont("Label.font"));
		text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// let the text wrap at the given width and take the height it needs
		text.setSize(TEXT_WIDTH, Short.MAX_VALUE);
		text.setPreferredSize(text.getPreferredSize());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton defaultButton;
		if (askRepeat) {
			JButton yes = createButton(null == yesText ? UIManager.getString("OptionPane.yesButtonText") : yesText, "yes", true);
			JButton no = createButton(null == noText ? UIManager.getString("OptionPane.noButtonText") : noText, "no", false);
			buttons.add(yes);
			buttons.add(no);
			defaultButton = yes;
		} else {
			defaultButton = createButton(UIManager.getString("OptionPane.okButtonText"), "ok", false);
			buttons.add(defaultButton);
		}

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(defaultButton);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Returns whether the user asked to repeat, i.e. pressed Yes.
	 * @return true, if Yes was pressed
	 */
	public boolean isRepeatRequested() {
		return repeatRequested;
	}

	/**
	 * Creates a button that closes this window.
	 * @param text the text of the button, null for "OK"
	 * @param name the component name of the button
	 * @param repeat what {@link #isRepeatRequested()} returns when it is pressed
	 */
	private JButton createButton(String text, String name, final boolean repeat) {
		JButton button = new JButton(null == text ? "OK" : text);
		button.setName(name);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				repeatRequested = repeat;
				dispose();
			}
		});
		return button;
	}
}
