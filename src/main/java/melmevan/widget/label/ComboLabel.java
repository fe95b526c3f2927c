package melmevan.widget.label;

import melmevan.util.param.IEnumValue;
import melmevan.util.uid.WidgetArgument;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Liste déroulante de valeurs d'énumération ; un attribut se lit par sa clé ("CodeOfficiel" donne
 * le code officiel, toute autre clé le libellé affiché).
 */
public class ComboLabel extends WidgetLabel<IEnumValue> {

	private final IEnumValue[] values;

	private final Combo combo;

	public ComboLabel(Composite parent, WidgetArgument arg) {
		super(parent, arg);
		values = arg.getValues();
		combo = new Combo(this, SWT.READ_ONLY);
		for (IEnumValue v : values) {
			combo.add(v.toString());
		}
		placeControl(combo, arg);
		combo.addListener(SWT.Selection, e -> changed());
	}

	private static String attribut(IEnumValue v, String key) {
		return IEnumValue.CODE_OFFICIEL.equals(key) ? v.officiel() : v.toString();
	}

	/** Selects the entry whose attribute key equals value; no match leaves the selection. */
	public <V> void setCurrentValue(String key, V value) {
		for (int i = 0; i < values.length; i++) {
			if (attribut(values[i], key).equals(String.valueOf(value))) {
				combo.select(i);
				return;
			}
		}
	}

	public Object getCurrentValue(String key) {
		int i = combo.getSelectionIndex();
		return i < 0 ? null : attribut(values[i], key);
	}

	@Override
	public String getCurrentValue() {
		return (String) getCurrentValue(IEnumValue.CODE_OFFICIEL);
	}
}
