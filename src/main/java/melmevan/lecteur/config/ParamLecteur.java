package melmevan.lecteur.config;

/**
 * Numero de lecteur et code porteur d'une requete. Un numero &lt;= 0 signifie "lecteur non fourni".
 */
public class ParamLecteur {
	private int lecteur;
	private String codepin;

	public ParamLecteur(int lecteur, String codePin) {
		this.lecteur = lecteur;
		setCodepin(codePin);
	}

	public int getLecteur() {
		return lecteur;
	}

	public void setLecteur(int lecteur) {
		this.lecteur = lecteur;
	}

	public String getCodepin() {
		return codepin;
	}

	public void setCodepin(String codepin) {
		this.codepin = (codepin == null) ? "" : codepin;
	}
}
