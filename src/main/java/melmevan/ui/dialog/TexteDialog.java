/*
 * Base for windows that show read-only text. Subclasses supply contenu and may override
 * actualisable to add a refresh button. open builds a resizable 600x400 window, fills the text,
 * and blocks in its own event loop until the window is closed.
 */
package melmevan.ui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Base des fenêtres qui affichent un texte en lecture seule (A propos, configuration, log), avec
 * un bouton Actualiser quand le contenu peut changer.
 */
public abstract class TexteDialog extends Dialog {

	private Image image;

	protected TexteDialog(Shell parent, int style, String title) {
		super(parent, style);
		setText(title);
	}

	/**
	 * The window icon is optional and must be set before open to be used.
	 */
	public void setImage(Image image) {
		this.image = image;
	}

	/** The text shown; called at opening and on each refresh. */
	protected abstract String contenu();

	/**
	 * By default there is no refresh button, so contenu is called only once.
	 */
	protected boolean actualisable() {
		return false;
	}

	public int open() {
		Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.ON_TOP);
		shell.setText(getText());
		if (image != null) {
			shell.setImage(image);
		}
		shell.setLayout(new GridLayout(2, false));
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// contenu is called here at opening, and again on each Actualiser click.
		text.setText(contenu());
		if (actualisable()) {
			Button refresh = new Button(shell, SWT.PUSH);
			refresh.setText("Actualiser");
			refresh.addListener(SWT.Selection, e -> text.setText(contenu()));
		}
		Button close = new Button(shell, SWT.PUSH);
		close.setText("Fermer");
		// Alone, the close button spans both grid columns; beside Actualiser it takes one. Either
		// way it sits at the right end.
		close.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, actualisable() ? 1 : 2, 1));
		close.addListener(SWT.Selection, e -> shell.close());
		shell.setSize(600, 400);
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// SWT.OK is returned whichever way the window was closed.
		return SWT.OK;
	}
}
