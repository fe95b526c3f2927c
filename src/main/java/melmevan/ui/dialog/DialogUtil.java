package melmevan.ui.dialog;

import melmevan.ui.dialog.DialogMessage.MessageType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Couleurs et boîtes de message communes aux fenêtres ; appelée sur le fil de l'affichage.
 */
public class DialogUtil {

	public static final int BLANC = SWT.COLOR_WHITE;

	/** A system colour, shared and never disposed by the caller. */
	public static Color getColor(int swtColor) {
		return Display.getDefault().getSystemColor(swtColor);
	}

	public static int showMessage(String title, String message, MessageType type) {
		Shell shell = new Shell(Display.getDefault());
		try {
			return showMessageBox(shell, title, message, type);
		} finally {
			shell.dispose();
		}
	}

	public static int showMessageBox(Shell parent, String title, String message, MessageType type) {
		return new DialogMessage(parent, title, message, type).open();
	}

	public static void showException(Throwable e) {
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		showMessage("Erreur", message, MessageType.ERROR);
	}
}
