package melmevan.listener;

import melmevan.document.IDocument;

/**
 * Appelé quand une valeur passe de oldValue à newValue ; la réponse dit si le changement est gardé.
 */
public interface IChangementListener {

	enum Return {
		VALIDER, ANNULER
	}

	void setDocument(IDocument doc);

	Return run(String oldValue, String newValue);
}
