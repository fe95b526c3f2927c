package melmevan.ui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Fenêtre "veuillez patienter" sans bouton. Elle peut être ouverte et fermée depuis n'importe quel
 * fil : le travail passe par le fil de l'affichage. Fermer deux fois est sans effet.
 */
public class SplashWait {

	/** Mode showing a moving progress bar under the message. */
	public static final int MODE_PROGRESSION = 2;

	private String message = "";

	private int mode;

	private Shell shell;

	private final Display display = Display.getDefault();

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Shows the window painted and returns at once. */
	public void open() {
		exec(() -> {
			shell = new Shell(display, SWT.ON_TOP | SWT.TITLE | SWT.BORDER);
			shell.setText("Veuillez patienter");
			shell.setLayout(new GridLayout(1, false));
			Label label = new Label(shell, SWT.CENTER);
			label.setText(message);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (mode == MODE_PROGRESSION) {
				ProgressBar bar = new ProgressBar(shell, SWT.INDETERMINATE);
				bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			shell.setSize(Math.max(320, shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).x), shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
			org.eclipse.swt.graphics.Rectangle r = display.getPrimaryMonitor().getBounds();
			shell.setLocation(r.x + (r.width - shell.getSize().x) / 2, r.y + (r.height - shell.getSize().y) / 2);
			shell.open();
			// the caller may block the display thread next, so paint now
			while (display.readAndDispatch()) {
			}
			shell.update();
		});
	}

	public void close() {
		exec(() -> {
			if (shell != null && !shell.isDisposed()) {
				shell.dispose();
			}
			shell = null;
		});
	}

	private void exec(Runnable r) {
		if (display.isDisposed()) {
			return;
		}
		display.syncExec(r);
	}
}
