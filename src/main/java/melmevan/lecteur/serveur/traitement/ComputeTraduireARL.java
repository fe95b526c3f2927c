package melmevan.lecteur.serveur.traitement;

import melmevan.filemanager.log.LogFile;

/**
 * ARL: translates the received acknowledgement (ARL) groups into the groups of its verdict.
 */
public class ComputeTraduireARL extends ComputeZone {

	@Override
	protected String getCmdId() {
		return "TRADUIREARL";
	}

	@Override
	protected LogFile getLogDump() {
		return ServerCore.logFacturation;
	}
}
