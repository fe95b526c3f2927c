package melmevan.util.uid;

import melmevan.util.param.IEnumValue;

/**
 * Description d'un élément d'écran : libellé, largeur du libellé, nature, choix proposés
 * (libellé = toString(), code = officiel()), largeur et étirement du contrôle. Chaque description
 * est sa propre identité (IUid).
 */
public class WidgetArgument implements IUid {

	public enum Type {
		button, Combo, Radio
	}

	private final String label;
	private final int width;
	private final Type type;
	private IEnumValue[] values = new IEnumValue[0];
	private boolean resizeWidth = false;
	private int widthWidget = -1;

	public WidgetArgument(String label, int width, String uid, Type type) {
		this.label = label;
		this.width = width;
		this.type = type;
	}

	public WidgetArgument setWidgetArgumentValue(IEnumValue[] values) {
		this.values = values;
		return this;
	}

	public WidgetArgument setResizeWidth(boolean resize) {
		this.resizeWidth = resize;
		return this;
	}

	/** Largeur du contrôle en pixels ; -1 (défaut) laisse la taille naturelle. */
	public WidgetArgument setWidthWidget(int px) {
		this.widthWidget = px;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public int getWidth() {
		return width;
	}

	/** L'identité de l'élément : cette description même. */
	public IUid getUid() {
		return this;
	}

	public Type getType() {
		return type;
	}

	public IEnumValue[] getValues() {
		return values;
	}

	public boolean isResizeWidth() {
		return resizeWidth;
	}

	public int getWidthWidget() {
		return widthWidget;
	}
}
