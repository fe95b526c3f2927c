package melmevan.widget;

import melmevan.listener.Etat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Fenêtre de saisie : zone de contenu (createContents), boutons OK/Annuler et ligne d'état. OK
 * n'est actif que si l'état reçu par validation est VALID.
 */
public abstract class DialogNotification<T> extends Dialog {

	protected Shell shell;

	protected Composite composite;

	protected Label statusBar;

	private Button okButton;

	private int result;

	protected DialogNotification(Shell parent, int style) {
		super(parent, style);
	}

	/** Fills the content area, whose layout is a FormLayout. */
	protected abstract void createContents(Composite parent);

	/** Builds the dialog; with block it returns only once closed, with SWT.OK or SWT.CANCEL. */
	public int open(boolean block) {
		result = SWT.CANCEL;
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText() == null ? "" : getText());
		shell.setLayout(new FormLayout());

		statusBar = new Label(shell, SWT.BORDER);
		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(100, 0);
		statusBar.setLayoutData(fd);

		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Annuler");
		fd = new FormData();
		fd.right = new FormAttachment(100, -12);
		fd.bottom = new FormAttachment(statusBar, -5);
		fd.width = 100;
		cancel.setLayoutData(fd);
		cancel.addListener(SWT.Selection, e -> shell.close());

		okButton = new Button(shell, SWT.PUSH);
		okButton.setText("OK");
		fd = new FormData();
		fd.right = new FormAttachment(cancel, -5);
		fd.bottom = new FormAttachment(statusBar, -5);
		fd.width = 100;
		okButton.setLayoutData(fd);
		okButton.addListener(SWT.Selection, e -> okPressed());

		composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new FormLayout());
		fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.top = new FormAttachment(0, 0);
		fd.bottom = new FormAttachment(okButton, -5);
		composite.setLayoutData(fd);

		createContents(composite);
		resizeDlg();
		shell.layout(true, true);
		shell.open();
		if (block) {
			Display display = shell.getDisplay();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}
		return result;
	}

	/** Closes with the OK result; the close goes through SWT.Close like any other. */
	public void okPressed() {
		result = SWT.OK;
		shell.close();
	}

	public void validation(Etat valid) {
		okButton.setEnabled(valid == Etat.VALID);
	}

	/** Sizing hook called once the contents exist; by default the dialog keeps its size. */
	public void resizeDlg() {
		resizeBounds(shell.getSize().x, shell.getSize().y, 0, 0);
	}

	/**
	 * At least width x height and never smaller than the contents, placed offsetW/offsetH from the
	 * parent's origin, within the monitor.
	 */
	public void resizeBounds(int width, int height, int offsetW, int offsetH) {
		Point pref = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		int w = Math.max(width, pref.x);
		int h = Math.max(height, pref.y);
		Point origin = getParent().getLocation();
		Rectangle m = shell.getDisplay().getPrimaryMonitor().getClientArea();
		int x = Math.max(m.x, Math.min(origin.x + offsetW, m.x + m.width - w));
		int y = Math.max(m.y, Math.min(origin.y + offsetH, m.y + m.height - h));
		shell.setBounds(x, y, w, h);
	}
}
