package melmevan.lecteur.serveur.traitement;

import melmevan.core.launch.ILaunchMessage;
import melmevan.lecteur.serveur.Core;

/**
 * RESTART : repond comme QUIT, puis demande le redemarrage du module.
 */
public class ComputeRestart extends ComputeQuit {

	@Override
	public void postSend(boolean sentOk) {
		Core.iMessage.signalRestart(ILaunchMessage.EXIT_LEVEL.REDEMARRAGE);
	}
}
