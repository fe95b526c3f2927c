/*
 * A row of SWT radio buttons, one per WidgetArgumentValue, sits in a box placed right of the
 * label. The buttons and values arrays share indexes. setCurrentValue checks buttons without
 * notifying anyone, while a user click reports through changed().
 */
package melmevan.widget.label;

import melmevan.util.param.IEnumValue;
import melmevan.util.uid.WidgetArgument;
import melmevan.util.uid.WidgetArgumentValue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Choix exclusif entre des boutons radio ; la valeur courante est celle du bouton coché.
 */
public class RadioLabel extends WidgetLabel<WidgetArgumentValue> {

	private final Button[] buttons;

	private final WidgetArgumentValue[] values;

	public RadioLabel(Composite parent, WidgetArgument arg) {
		super(parent, arg);
		IEnumValue[] v = arg.getValues();
		values = new WidgetArgumentValue[v.length];
		buttons = new Button[v.length];
		Composite box = new Composite(this, SWT.NONE);
		box.setLayout(new RowLayout(SWT.HORIZONTAL));
		for (int i = 0; i < v.length; i++) {
			// Every value must be a WidgetArgumentValue; any other IEnumValue throws
			// ClassCastException here.
			values[i] = (WidgetArgumentValue) v[i];
			buttons[i] = new Button(box, SWT.RADIO);
			buttons[i].setText(values[i].getLabel());
			final Button b = buttons[i];
			b.addListener(SWT.Selection, e -> {
				// SWT sends Selection both to the button being unchecked and to the one being
				// checked. This test keeps it to one changed() call per click.
				if (b.getSelection())
					changed();
			});
		}
		placeControl(box, arg);
	}

	public void setCurrentValue(String value) {
		for (int i = 0; i < values.length; i++) {
			// A value matching no entry, null included, unchecks every button, after which
			// getCurrentValue returns null.
			buttons[i].setSelection(values[i].getValue().equals(value));
		}
	}

	@Override
	public String getCurrentValue() {
		for (int i = 0; i < values.length; i++) {
			if (buttons[i].getSelection())
				return values[i].getValue();
		}
		return null;
	}
}
