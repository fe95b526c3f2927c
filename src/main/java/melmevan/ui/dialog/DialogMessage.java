package melmevan.ui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Boîte de message modale : le type choisit l'icône et les boutons.
 */
public class DialogMessage {

	public enum MessageType {
		QUESTION(SWT.ICON_QUESTION | SWT.YES | SWT.NO),
		ERROR(SWT.ICON_ERROR | SWT.OK),
		INFORMATION(SWT.ICON_INFORMATION | SWT.OK);

		final int style;

		MessageType(int style) {
			this.style = style;
		}
	}

	private final MessageBox box;

	public DialogMessage(Shell parent, String title, String message, MessageType type) {
		box = new MessageBox(parent, type.style | SWT.APPLICATION_MODAL);
		box.setText(title);
		box.setMessage(message == null ? "" : message);
	}

	/** Returns the SWT id of the button pressed (SWT.YES, SWT.NO, SWT.OK). */
	public int open() {
		return box.open();
	}
}
