package melmevan.lecteur.serveur.config.vitale;

import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.serveur.option.OptionModSSV;

/**
 * Configuration Vitale du serveur : les commandes de facturation (FSE, lots, STS...) sont offertes
 * sauf si l'option "facturation" de l'INI ModSSV vaut false.
 */
public class ConfigVitaleCore {

	private static ConfigVitaleCore INSTANCE = null;

	private final boolean fse;

	public static synchronized ConfigVitaleCore getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ConfigVitaleCore();
		}
		return INSTANCE;
	}

	private ConfigVitaleCore() {
		String v = null;
		try {
			v = OptionModSSV.getInstance().getValue("facturation");
		} catch (ExceptionMelmevan e) {
			ExceptionMelmevan.ignore(e, "ConfigVitaleCore");
		}
		fse = !"false".equalsIgnoreCase(v);
	}

	public boolean hasFSE() {
		return fse;
	}
}
