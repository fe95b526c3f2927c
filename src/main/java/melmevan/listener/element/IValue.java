package melmevan.listener.element;

/**
 * La valeur courante d'un élément d'écran, remise aux écouteurs de validation.
 */
public interface IValue {
	String getValue();
}
