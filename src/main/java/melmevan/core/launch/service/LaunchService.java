package melmevan.core.launch.service;

import melmevan.util.StringUtils;

/**
 * Lancement des modules en service.
 */
public class LaunchService {

	/**
	 * Sans affichage quand la propriete systeme "nodisplay" vaut true, ou, hors Windows, quand
	 * aucun ecran n'est designe (DISPLAY vide).
	 */
	public static boolean serverNoDisplay() {
		if (Boolean.getBoolean("nodisplay")) {
			return true;
		}
		return !System.getProperty("os.name", "").startsWith("Windows") && StringUtils.isEmpty(System.getenv("DISPLAY"));
	}
}
