package melmevan.tlsi.contexte;

import java.util.Properties;

/**
 * Contexte BAM de la requete INS : le patient (groupes ASSU/BENE ou traitement) concerne.
 */
public class ContexteBAMAdapter {
	final Properties champs = new Properties();

	public void put(String cle, String valeur) {
		if (valeur != null && !valeur.isEmpty()) {
			champs.setProperty("BAM." + cle, valeur);
		}
	}

	public Properties getChamps() {
		return champs;
	}
}
