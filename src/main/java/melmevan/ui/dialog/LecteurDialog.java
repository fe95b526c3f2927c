/*
 * Asks for a reader number, a cardholder code, or both, in a modal window whose own event loop
 * keeps open blocking until the window is disposed. setInputs and setButtonPasDeLecture must be
 * called before open, because open reads their flags only while it builds the widgets. Afterwards
 * getResult, getLecteur and getCode return what the buttons stored.
 */
package melmevan.ui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Choix du lecteur (1..nbLecteur) et/ou saisie du code porteur. open bloque jusqu'à la fermeture ;
 * getResult vaut 1 si validé, 2 pour "Pas de lecture", 0 sinon.
 */
public class LecteurDialog extends Dialog {

	public static final int VALIDE = 1;

	public static final int PAS_DE_LECTURE = 2;

	private final int nbLecteur;

	/**
	 * By default the window asks for a reader, shows no code field and shows the "Pas de lecture"
	 * button.
	 */
	private boolean askLecteur = true;

	private boolean askCodePin;

	private boolean buttonPasDeLecture = true;

	private int result;

	private int lecteur;

	private String code = "";

	public LecteurDialog(Shell parent, int nbLecteur, int style) {
		super(parent, style);
		this.nbLecteur = nbLecteur;
	}

	public void setInputs(boolean askLecteur, boolean askCodePin) {
		this.askLecteur = askLecteur;
		this.askCodePin = askCodePin;
	}

	public void setButtonPasDeLecture(boolean visible) {
		this.buttonPasDeLecture = visible;
	}

	public int open() {
		Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.ON_TOP);
		shell.setText(getText() == null ? "" : getText());
		shell.setLayout(new GridLayout(2, false));
		Combo combo = null;
		Text pin = null;
		if (askLecteur) {
			new Label(shell, SWT.NONE).setText("Lecteur :");
			combo = new Combo(shell, SWT.READ_ONLY);
			for (int i = 1; i <= nbLecteur; i++) {
				combo.add(Integer.toString(i));
			}
			// Reader 1 is preselected, so OK with no click gives reader 1. With nbLecteur 0 or
			// less the combo stays empty and has no selection.
			if (nbLecteur > 0) {
				combo.select(0);
			}
			combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		if (askCodePin) {
			new Label(shell, SWT.NONE).setText("Code porteur :");
			pin = new Text(shell, SWT.BORDER | SWT.PASSWORD);
			// Typed characters are hidden, and at most 8 are accepted.
			pin.setTextLimit(8);
			pin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		// The listeners need effectively final copies, because combo and pin are assigned after
		// they are declared.
		final Combo fCombo = combo;
		final Text fPin = pin;
		ok.addListener(SWT.Selection, e -> {
			// The combo index is 0-based and readers are 1-based. With nbLecteur 3, choosing "2"
			// gives index 1, so lecteur is 2. With no combo or no selection, lecteur is 0.
			lecteur = fCombo == null || fCombo.getSelectionIndex() < 0 ? 0 : fCombo.getSelectionIndex() + 1;
			code = fPin == null ? "" : fPin.getText();
			result = VALIDE;
			shell.close();
		});
		if (buttonPasDeLecture) {
			Button none = new Button(buttons, SWT.PUSH);
			none.setText("Pas de lecture");
			// Only OK writes lecteur and code; this button sets just the result.
			none.addListener(SWT.Selection, e -> {
				result = PAS_DE_LECTURE;
				shell.close();
			});
		}
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Annuler");
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);
		// Resetting to 0 means Annuler or the window's close box returns 0, even after an earlier
		// open returned 1 or 2.
		result = 0;
		shell.pack();
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	public int getResult() {
		return result;
	}

	public String getCode() {
		return code;
	}

	public int getLecteur() {
		return lecteur;
	}
}
