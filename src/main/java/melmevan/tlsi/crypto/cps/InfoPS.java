package melmevan.tlsi.crypto.cps;

/**
 * Identite du porteur d'une CPS, lue dans le sujet du certificat de la carte.
 */
public class InfoPS {
	private final String idPorteurCarte;
	private final String nomPrenoms;

	public InfoPS(String idPorteurCarte, String nomPrenoms) {
		this.idPorteurCarte = idPorteurCarte;
		this.nomPrenoms = nomPrenoms;
	}

	public String getIDPorteurCarte() {
		return idPorteurCarte;
	}

	public String getNomPrenoms() {
		return nomPrenoms;
	}
}
