package melmevan.lecteur.ui.listener;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Verrou d'une fenêtre ouverte une seule fois : pris à l'ouverture, rendu par l'évènement de
 * fermeture auquel il est attaché.
 */
public class LockNotifier implements Listener {

	private boolean locked;

	public boolean isLocked() {
		return locked;
	}

	public void lock() {
		locked = true;
	}

	@Override
	public void handleEvent(Event event) {
		locked = false;
	}
}
