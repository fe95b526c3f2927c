package melmevan.core.launch.user;

import melmevan.filemanager.log.LogManager;

import java.io.File;

/**
 * Attente de la session graphique de l'utilisateur avant d'y poser une icone.
 */
public class TrayUtil {

	/**
	 * Essaie au plus maxTry fois, a nbPeriod secondes d'intervalle ; rend le numero de l'essai
	 * reussi, ou maxTry.
	 */
	public static int waitTray(int maxTry, int nbPeriod) {
		for (int n = 1; n <= maxTry; n++) {
			if (ecranPret()) {
				return n;
			}
			try {
				Thread.sleep(nbPeriod * 1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return n;
			}
		}
		return maxTry;
	}

	/**
	 * Windows : la session est ouverte. Ailleurs : l'ecran local de DISPLAY (":n") a sa socket X.
	 */
	private static boolean ecranPret() {
		if (System.getProperty("os.name", "").startsWith("Windows")) {
			return true;
		}
		String d = System.getenv("DISPLAY");
		if (d == null || !d.startsWith(":")) {
			return d != null;
		}
		String num = d.substring(1).split("\\.")[0];
		return new File("/tmp/.X11-unix/X" + num).exists();
	}

	public static void printTrayStartup(int nbTry) {
		LogManager.getInstance().message("Barre des taches prete apres " + nbTry + " essai(s)");
	}
}
