package melmevan.listener;

import melmevan.document.IDocument;
import melmevan.listener.element.IValue;

/**
 * Vérifie la valeur d'un élément d'écran ; getDescription() est le message affiché quand
 * validation() n'est pas VALID.
 */
public interface IValidationListener {
	void setDocument(IDocument doc);

	Etat validation();

	String getDescription();

	void setValue(IValue v);
}
