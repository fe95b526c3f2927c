package melmevan.widget.label;

import melmevan.listener.Etat;
import melmevan.listener.IValidationListener;
import melmevan.util.uid.IUid;
import melmevan.util.uid.WidgetArgument;
import melmevan.widget.GroupNotification;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Champ de saisie précédé de son libellé (au moins la largeur donnée), choisi parmi des valeurs de type T. Un changement fait
 * par l'utilisateur passe son état de validité au GroupNotification parent.
 */
public abstract class WidgetLabel<T> extends Composite {

	private final IUid uid;

	private final List<IValidationListener> validationListeners = new ArrayList<>();

	private String messageEtat = "";

	protected WidgetLabel(Composite parent, WidgetArgument arg) {
		super(parent, SWT.NONE);
		this.uid = arg.getUid();
		setLayout(new FormLayout());
		Label label = new Label(this, SWT.NONE);
		label.setText(arg.getLabel());
		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.top = new FormAttachment(0, 4);
		fd.width = Math.max(arg.getWidth(), label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		label.setLayoutData(fd);
	}

	/** Places the control right of the label: stretched, or widthWidget wide when fixed. */
	protected void placeControl(Control control, WidgetArgument arg) {
		FormData fd = new FormData();
		fd.left = new FormAttachment(getChildren()[0], 5);
		fd.top = new FormAttachment(0, 0);
		if (arg.isResizeWidth() || arg.getWidthWidget() <= 0) {
			fd.right = new FormAttachment(100, 0);
		} else {
			fd.width = arg.getWidthWidget();
		}
		control.setLayoutData(fd);
	}

	public IUid getUid() {
		return uid;
	}

	public abstract String getCurrentValue();

	public void addValidationListener(IValidationListener listener) {
		validationListeners.add(listener);
	}

	/** VALID unless a listener refuses; the first refusal gives the message. */
	public Etat isValid() {
		for (IValidationListener l : validationListeners) {
			Etat e = l.validation();
			if (e != Etat.VALID) {
				messageEtat = l.getDescription();
				return e;
			}
		}
		messageEtat = "";
		return Etat.VALID;
	}

	public String getMessageEtat() {
		return messageEtat;
	}

	/** Called on user changes only, never while the widget is built or set by code. */
	protected void changed() {
		if (getParent() instanceof GroupNotification) {
			((GroupNotification<?>) getParent()).validation(isValid());
		}
	}
}
