/*
 * Constants of the reader module interface: two log identifiers and the events offered by its
 * menus. Each event has a label shown to the user and, through ISignalEvent, a token file name.
 */
package melmevan.lecteur.ui.constante;

import melmevan.core.launch.service.IServiceConstante;
import melmevan.filemanager.log.IFolder;
import melmevan.filemanager.log.ILogID;

public interface ILecteurUIConstante {

	/** Log du client de la barre des taches. */
	ILogID.LogID desktop = new ILogID.LogID("desktop", 20, IFolder.DumpFolder.NULL);
	/** Log du service UI du module. */
	ILogID.LogID serv_service = new ILogID.LogID("servservice", 20, IFolder.DumpFolder.NULL);

	enum LECTEUR_EVENT implements IServiceConstante.ISignalEvent {
		APROPOS("A propos"),
		CONFIG_GALSS("Configuration GALSS"),
		CONFIG_LECTEUR("Configuration lecteur"),
		CONFIG_PCSC("Configuration PC/SC"),
		CONFIG_SERVER("Configuration"),
		DISPLAY_LOG("Afficher log"),
		NOTIFY("Notifications"),
		QUIT("Quitter"),
		RECLEC("Rechercher"),
		REDEMARRER("Red\u00e9marrer"),
		RELOAD_GALSS("Recharger GALSS"),
		RESSLEC("Recharger les lecteurs"),
		SC_START("D\u00e9marrer le service"),
		SC_STOP("Arr\u00eater le service"),
		START_GALSS("D\u00e9marrer GALSS"),
		START_SERVER("D\u00e9marrer"),
		STOP_GALSS("Arr\u00eater GALSS"),
		STOP_SERVER("Arr\u00eater");

		private final String libelle;

		LECTEUR_EVENT(String libelle) {
			this.libelle = libelle;
		}

		public String getLibelle() {
			return libelle;
		}

		/**
		 * Fichier jeton : "QUIT" donne "quit.evt".
		 */
		@Override
		public String getTokenName() {
			// Built from the constant name, not the label, so SC_START gives "sc_start.evt" and
			// relabelling an event keeps its token file.
			return name().toLowerCase() + ".evt";
		}
	}
}
