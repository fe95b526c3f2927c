/*
 * Picks the field class from the WidgetArgument type. W is chosen by the caller and the cast is
 * unchecked, so a wrong target type fails with ClassCastException at the call site.
 */
package melmevan.widget.label;

import melmevan.util.uid.WidgetArgument;

import org.eclipse.swt.widgets.Composite;

/**
 * Construit le champ décrit par un WidgetArgument, enfant de parent.
 */
public class WidgetFactory {

	@SuppressWarnings("unchecked")
	public static <W> W createIWidget(Composite parent, WidgetArgument arg) {
		switch (arg.getType()) {
		case button:
			return (W) new ButtonWidget(parent, arg);
		case Combo:
			return (W) new ComboLabel(parent, arg);
		case Radio:
			return (W) new RadioLabel(parent, arg);
		default:
			throw new IllegalArgumentException(arg.getType().toString());
		}
	}
}
