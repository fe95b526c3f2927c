package melmevan.util.uid;

import melmevan.listener.element.IValue;
import melmevan.util.param.IEnumValue;

/**
 * Un choix d'un groupe de radios : le libellé affiché et la valeur enregistrée (aussi son code).
 */
public class WidgetArgumentValue implements IEnumValue, IValue {
	private final String label;
	private final String value;

	public WidgetArgumentValue(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String officiel() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
