/*
 * Reader configuration as the configuration dialog sees it: reading, saving and reloading the
 * reader section, letting the implementation set up the dialog, and building a Runnable from
 * arguments.
 */
package melmevan.lecteur.ui.config;

import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.ini.SectionConfigLecteur;
import melmevan.lecteur.serveur.ui.ConfigLecteurDialog;

/**
 * Configuration des lecteurs vue par le dialogue de configuration.
 */
public interface IConfigLecteur {

	SectionConfigLecteur getConfigLecteur() throws ExceptionMelmevan;

	void saveConfigLecteur() throws ExceptionMelmevan;

	void reloadConfigLecteur() throws ExceptionMelmevan;

	void configureDialog(ConfigLecteurDialog dlg);

	Runnable createRunnableConfig(String... args) throws ExceptionMelmevan;
}
