package melmevan.core.launch.service;

/**
 * Constantes du service UI (module &lt;-&gt; clients de la barre des taches).
 */
public interface IServiceConstante {

	enum TYPE_MESSAGE {
		MESSAGEBOX, INFOBULLE
	}

	/**
	 * Etat du serveur du module : ouvert, absent, ou arrete par STOP_SERVER.
	 */
	enum SERVER_STATUS {
		SERV_OPEN, SERV_CLOSED, SERV_STOPPED
	}

	/**
	 * Etat du service d'ecoute : demarre tant que le serveur du module accepte des connexions.
	 */
	enum SC_STATUS {
		SC_STARTED, SC_STOPPED
	}

	/**
	 * Requetes du service : premiere valeur de la premiere trame.
	 */
	enum SERVICE_CMD {
		STATUS, USER, SHOWLOG, SIGNAL, NOTIFY, APROPOS
	}

	/**
	 * Signal auquel un module repond, recu par le service ou par un fichier jeton depose dans le
	 * repertoire du module.
	 */
	interface ISignalEvent {
		String name();

		String getTokenName();
	}
}
