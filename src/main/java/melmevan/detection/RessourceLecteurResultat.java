package melmevan.detection;

import melmevan.util.ByteArray;

/**
 * Nombre de lecteurs trouves par l'outil de configuration, echange sur une ligne
 * "NBLEC|lecteurGalss|lecteurPCSC|total".
 */
public class RessourceLecteurResultat {
	private static final String ENTETE = "NBLEC";

	public int lecteurGalss;
	public int lecteurPCSC;
	/**
	 * Total fixe par le constructeur (int) ou par parse ; -1 : somme des deux filieres.
	 */
	private int nbLecteurs = -1;

	public RessourceLecteurResultat() {
	}

	public RessourceLecteurResultat(int nbLecteurs) {
		this.nbLecteurs = nbLecteurs;
	}

	public int getNbLecteurs() {
		return nbLecteurs >= 0 ? nbLecteurs : lecteurGalss + lecteurPCSC;
	}

	public int getLecteurGalss() {
		return lecteurGalss;
	}

	public int getLecteurPCSC() {
		return lecteurPCSC;
	}

	public ByteArray retour() {
		return new ByteArray(ENTETE + "|" + lecteurGalss + "|" + lecteurPCSC + "|" + getNbLecteurs());
	}

	/**
	 * @return 0 si la ligne est un resultat lu, -1 sinon (valeurs inchangees)
	 */
	public int parse(ByteArray ligne) {
		if (ligne == null) {
			return -1;
		}
		ByteArray[] champs = ligne.split((byte) '|');
		if (champs.length != 4 || !ENTETE.equals(champs[0].convertToString())) {
			return -1;
		}
		try {
			int galss = Integer.parseInt(champs[1].convertToString().trim());
			int pcsc = Integer.parseInt(champs[2].convertToString().trim());
			int total = Integer.parseInt(champs[3].convertToString().trim());
			lecteurGalss = galss;
			lecteurPCSC = pcsc;
			nbLecteurs = total;
		} catch (NumberFormatException e) {
			return -1;
		}
		return 0;
	}
}
