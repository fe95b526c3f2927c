package melmevan.listener;

import melmevan.document.IDocument;

/**
 * Appelé quand une valeur passe de oldValue à newValue.
 */
public interface IChangementListener {

	enum Return {
	}

	void setDocument(IDocument doc);

	Return run(String oldValue, String newValue);
}
