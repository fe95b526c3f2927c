package com.hdac.desktop.user;

/**
 * Utilisateur de la session de bureau qui lance le client (dossier de log, verrou par utilisateur).
 */
public class DesktopManager {

	private static DesktopManager instance;

	public static synchronized DesktopManager getInstance() {
		if (instance == null) {
			instance = new DesktopManager();
		}
		return instance;
	}

	/**
	 * The session user (USERNAME on Windows, USER/LOGNAME elsewhere, else the JVM user), reduced to
	 * characters safe in a folder name.
	 */
	public String getCurrentUser() {
		String user = null;
		for (String var : new String[] { "USERNAME", "USER", "LOGNAME" }) {
			user = System.getenv(var);
			if (user != null && !user.isBlank()) {
				break;
			}
		}
		if (user == null || user.isBlank()) {
			user = System.getProperty("user.name", "");
		}
		user = user.trim().replaceAll("[^A-Za-z0-9._-]", "_");
		return user.isEmpty() || user.matches("\\.+") ? "_" : user;
	}
}
