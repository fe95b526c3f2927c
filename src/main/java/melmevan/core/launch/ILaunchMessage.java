package melmevan.core.launch;

/**
 * Messages d'un module vers son lanceur.
 */
public interface ILaunchMessage {

	/**
	 * Niveau de sortie demande : ARRET termine le module, REDEMARRAGE le relance.
	 */
	enum EXIT_LEVEL {
		ARRET, REDEMARRAGE
	}
}
