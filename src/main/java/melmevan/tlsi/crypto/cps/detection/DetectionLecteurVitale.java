package melmevan.tlsi.crypto.cps.detection;

import melmevan.tlsi.crypto.cps.detection.DetectionLecteurCPS.LecteurCPSResultat;

/**
 * Recherche du lecteur contenant une carte Vitale parmi les lecteurs detectes.
 */
public class DetectionLecteurVitale {

	/**
	 * @return le premier lecteur contenant une carte sans certificat (Vitale), null sinon
	 */
	public LecteurCPSResultat detectionVitale(LecteurCPSResultat[] resultats) {
		for (LecteurCPSResultat resultat : resultats) {
			if (resultat.vitaleOuAutreCartePresente() && resultat.carteCPS == null) {
				return resultat;
			}
		}
		return null;
	}
}
