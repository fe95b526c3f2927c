package melmevan.lecteur.config.vitale;

import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.FileAccesseur;

import java.io.File;
import java.io.InputStream;

/**
 * Emplacement de l'INI ModSSV : config/ModSSV.ini sous le repertoire de travail,
 * config/ModSSV_&lt;version&gt;.ini pour une version donnee ; la copie livree est la
 * ressource /config/ModSSV.ini (ou /config/ModSSV_&lt;version&gt;.ini) du classpath.
 */
public class ConfigVitaleIni {
	private static final String DOSSIER = "config";
	private static ConfigVitaleIni INSTANCE;

	public static synchronized ConfigVitaleIni getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ConfigVitaleIni();
		}
		return INSTANCE;
	}

	private ConfigVitaleIni() {
	}

	private String nomFichier(String version) {
		return (version == null || version.isEmpty()) ? "ModSSV.ini" : "ModSSV_" + version + ".ini";
	}

	public File getModSSVIniFile(String version) {
		return new File(DOSSIER, nomFichier(version));
	}

	public Accesseur getPathVitaleModSSVIni(String version) {
		return new FileAccesseur(getModSSVIniFile(version).getPath());
	}

	public InputStream getRessourceStreamVitaleModSSVIni(Class<?> configClazz, String version) {
		return configClazz.getResourceAsStream("/" + DOSSIER + "/" + nomFichier(version));
	}
}
