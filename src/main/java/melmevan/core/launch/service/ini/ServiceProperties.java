package melmevan.core.launch.service.ini;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Proprietes d'un service, communes a tous les utilisateurs : le fichier du repertoire racine des
 * modules.
 */
public class ServiceProperties {

	private final String file;
	private final Properties allUsers = new Properties();

	public ServiceProperties(String file) {
		this.file = file;
	}

	/** Charge le fichier depuis dir ; un fichier absent laisse les valeurs par defaut. */
	public void loadRoot(String dir) {
		File f = new File(dir, file);
		if (!f.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(f)) {
			allUsers.load(in);
		} catch (IOException e) {
			System.err.println(f + " : " + e);
		}
	}

	/** Valeur entiere de key, def si elle est absente ou n'est pas un entier. */
	public int findAllUsersInt(String key, int def) {
		try {
			return Integer.parseInt(allUsers.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
