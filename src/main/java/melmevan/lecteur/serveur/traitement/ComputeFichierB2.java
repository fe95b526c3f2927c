package melmevan.lecteur.serveur.traitement;

import melmevan.filemanager.log.LogFile;

/**
 * B2: builds the B2 file from the lot groups received, answered as its groups.
 */
public class ComputeFichierB2 extends ComputeZone {

	@Override
	protected String getCmdId() {
		return "FORMATFICHIER";
	}

	@Override
	protected LogFile getLogDump() {
		return ServerCore.logFacturation;
	}
}
