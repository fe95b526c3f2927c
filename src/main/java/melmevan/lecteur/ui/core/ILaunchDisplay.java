package melmevan.lecteur.ui.core;

import melmevan.core.launch.ILaunchMessage;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.table.util.FormatLigne;
import melmevan.ui.log.INotificationMessage;
import melmevan.util.GroupData;

import java.util.ArrayList;
import java.util.List;

/**
 * Affichage d'un module : boucle principale (run), messages et choix de l'utilisateur.
 */
public interface ILaunchDisplay extends Runnable, ILaunchMessage, INotificationMessage {

	void signalStop();

	void signalRestart(ILaunchMessage.EXIT_LEVEL level);

	void setMessageBox(String message, String title, int swtStyle);

	void setMessageBoxInfo(String message);

	/**
	 * Un message vide efface la bulle.
	 */
	void showBallonTooltips(String message);

	/**
	 * Indice choisi, ou une valeur negative si l'utilisateur abandonne.
	 */
	int select(String title, ArrayList<GroupData> items, FormatLigne[] cols);

	int select(String title, List<GroupData> items, GroupData header, FormatLigne fheader, FormatLigne[] cols);

	ParamLecteur getLecteur(ParamLecteur p, String title, boolean askCode);
}
