package melmevan.lecteur.serveur.traitement.certificat;

import melmevan.lecteur.serveur.traitement.ComputeZone;

/**
 * MAJCHIFFR: replaces the encryption certificate of the SSV library by the received groups,
 * answered with the groups of the certificate then held.
 */
public class ComputeMajChiffr extends ComputeZone {

	@Override
	protected String getCmdId() {
		return "MAJCHIFFR";
	}
}
