package melmevan.widget;

import melmevan.listener.Etat;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Cadre titré qui reçoit l'état de validité de ses champs quand l'utilisateur les change.
 */
public class GroupNotification<T> extends Group {

	public GroupNotification(Composite parent, int style) {
		super(parent, style);
	}

	/** Receives the state of a child widget after a user change; a plain group keeps it to itself. */
	public void validation(Etat valid) {
	}

	@Override
	protected void checkSubclass() {
	}
}
