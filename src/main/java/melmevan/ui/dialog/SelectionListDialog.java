/*
 * Shows groups as rows of a single-selection table, one column per line format, and returns the
 * chosen row index or -1. select runs the window on the display thread: directly when the caller
 * is already on a display thread, otherwise through syncExec, which blocks the caller until it
 * ends. open builds and fills the window, then runs its own event loop until the shell is
 * disposed.
 */
package melmevan.ui.dialog;

import melmevan.table.util.FormatLigne;
import melmevan.util.GroupData;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Choix d'une ligne dans une liste de groupes (ex. le bénéficiaire d'une carte Vitale), une colonne
 * par format. Renvoie l'indice choisi, ou -1 si la fenêtre est fermée sans choix.
 */
public class SelectionListDialog {

	/** Runs on the display thread whatever the calling thread; a null parent opens a new shell. */
	public static int select(final String title, final List<GroupData> rows, final GroupData header, final FormatLigne headerFormat,
			final FormatLigne[] lineFormats, final Shell parent) {
		// A one-element array lets the lambda store its result. It stays -1 if open never sets it.
		final int[] choice = { -1 };
		Runnable r = () -> choice[0] = open(title, rows, header, headerFormat, lineFormats, parent);
		// A non-null current display means this thread is a UI thread. Otherwise syncExec waits
		// for the display thread to run r, so choice is read only after open has returned.
		if (Display.getCurrent() != null) {
			r.run();
		} else {
			Display.getDefault().syncExec(r);
		}
		return choice[0];
	}

	private static int open(String title, List<GroupData> rows, GroupData header, FormatLigne headerFormat, FormatLigne[] lineFormats,
			Shell parent) {
		Display display = Display.getDefault();
		// Without a parent the window is top-level and kept on top. With a parent it is modal over
		// it.
		final Shell shell = parent == null ? new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.RESIZE)
				: new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));
		// The summary label appears only when both the header group and its format are given.
		if (header != null && headerFormat != null) {
			new Label(shell, SWT.NONE).setText(headerFormat.format(header));
		}
		final Table table = new Table(shell, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (FormatLigne f : lineFormats) {
			new TableColumn(table, SWT.LEFT).setText(f.getLibelle());
		}
		for (GroupData g : rows) {
			TableItem item = new TableItem(table, SWT.NONE);
			// Cell c of each row is formatted by lineFormats[c]. So 3 formats give 3 columns and 3
			// cells per row.
			for (int c = 0; c < lineFormats.length; c++) {
				item.setText(c, lineFormats[c].format(g));
			}
		}
		// The columns are packed after filling so that each width fits its header and cell text.
		for (TableColumn col : table.getColumns()) {
			col.pack();
		}
		// Preselecting row 0 makes OK with no click return 0. With an empty list the selection
		// index stays -1, and OK returns -1.
		if (!rows.isEmpty()) {
			table.select(0);
		}
		final int[] choice = { -1 };
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		ok.addListener(SWT.Selection, e -> {
			choice[0] = table.getSelectionIndex();
			shell.close();
		});
		// A double-click or Enter on a row chooses it exactly as OK does.
		table.addListener(SWT.DefaultSelection, e -> {
			choice[0] = table.getSelectionIndex();
			shell.close();
		});
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Annuler");
		// Annuler, like the close box, leaves choice at -1.
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return choice[0];
	}
}
