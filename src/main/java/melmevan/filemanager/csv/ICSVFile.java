package melmevan.filemanager.csv;

/**
 * Fichier CSV : lignes de champs separes par ';'.
 */
public interface ICSVFile {

	/**
	 * En-tete : TITRE_DOC, la premiere ligne porte le titre du document ; TITRES_COLONNES, elle porte
	 * les titres des colonnes.
	 */
	public enum Entete {
		TITRE_DOC, TITRES_COLONNES
	}

	void setEntete(Entete entete);

	String[] entete();

	String getTitre();
}
