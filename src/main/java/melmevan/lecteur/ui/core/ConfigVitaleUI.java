package melmevan.lecteur.ui.core;

import melmevan.ui.dialog.AboutDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Réglages de l'interface du module lecteur (icône de la barre des tâches, fenêtre A propos), lus
 * dans config/ui.properties ; une clé absente donne la valeur par défaut de l'appelant.
 */
public class ConfigVitaleUI {

	public static final String UI_PROPERTIES = "config/ui.properties";

	private static ConfigVitaleUI instance;

	private final Properties prop = new Properties();

	private ConfigVitaleUI() {
		try (InputStream in = new FileInputStream(UI_PROPERTIES)) {
			prop.load(in);
		} catch (IOException e) {
			// no settings file: every key takes its default
		}
	}

	public static synchronized ConfigVitaleUI getInstance() {
		if (instance == null) {
			instance = new ConfigVitaleUI();
		}
		return instance;
	}

	public String getSystrayProp(String key, String defaultValue) {
		return prop.getProperty("systray." + key, defaultValue);
	}

	public AboutDialog.AProposProperties getAProposProperties() {
		return new AboutDialog.AProposProperties(prop, "apropos.");
	}
}
