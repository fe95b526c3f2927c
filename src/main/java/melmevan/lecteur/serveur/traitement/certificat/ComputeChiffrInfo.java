package melmevan.lecteur.serveur.traitement.certificat;

import melmevan.lecteur.serveur.traitement.ComputeZone;

/**
 * INFOCHIFFR: answers with the groups of the encryption certificate the SSV library holds.
 */
public class ComputeChiffrInfo extends ComputeZone {

	@Override
	protected String getCmdId() {
		return "INFOCHIFFR";
	}
}
