package melmevan.widget.label;

import melmevan.util.uid.WidgetArgument;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Bouton poussoir dont le texte est le libellé du WidgetArgument.
 */
public class ButtonWidget extends Button {

	public ButtonWidget(Composite parent, WidgetArgument arg) {
		super(parent, SWT.PUSH);
		setText(arg.getLabel());
	}

	@Override
	protected void checkSubclass() {
	}
}
