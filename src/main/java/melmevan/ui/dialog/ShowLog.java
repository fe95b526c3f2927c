package melmevan.ui.dialog;

import melmevan.ui.log.LogListenerUI;

import org.eclipse.swt.widgets.Shell;

/**
 * Affiche les entrées de log d'un LogListenerUI, rafraîchies par updateCouples à l'ouverture et sur
 * Actualiser.
 */
public class ShowLog extends TexteDialog {

	private LogListenerUI listener;

	public ShowLog(Shell parent, int style) {
		super(parent, style, "Log");
	}

	public void setLogListenerUi(LogListenerUI listener) {
		this.listener = listener;
	}

	@Override
	protected boolean actualisable() {
		return true;
	}

	@Override
	protected String contenu() {
		listener.updateCouples();
		return String.join("\n", listener.getCouples());
	}
}
