package melmevan.lecteur.ui.core;

import melmevan.core.launch.ILaunchMessage;
import melmevan.net.server.Server;

/**
 * Coeur du module lecteur vu par son affichage.
 */
public interface ILecteurServer {

	Server getServer();

	/** Libere les ressources natives avant un rechargement des ressources lecteur. */
	void release();

	void stopServer();

	/** Demande le redemarrage du module a la fin de l'affichage en cours. */
	void reStart();

	void restartFile(ILaunchMessage.EXIT_LEVEL level);
}
