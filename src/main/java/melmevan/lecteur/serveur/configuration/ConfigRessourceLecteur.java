/*
 * Configures the card readers from the command line or from an SWT dialog, and reports how many
 * readers were found. In `run`, the flags are parsed and dispatched to configuration, display or
 * counting. When the test property is off, everything is handed to ConfigGalss instead. For
 * configuration, `ParseConfigure` picks the channel and detection mode, and `runConfigure` then
 * calls GALSS detection and/or PCSC detection. Those calls record failures in the shared `err`
 * field rather than throwing, and `writeOutput` later writes `err` to the output file alongside
 * the result.
 */
package melmevan.lecteur.serveur.configuration;

import melmevan.SSVFunction.LoadDLL;
import melmevan.core.Console;
import melmevan.core.launch.CallModule;
import melmevan.core.launch.LaunchModules;
import melmevan.core.property.MyProperties;
import melmevan.detection.COMLecteurDetect;
import melmevan.detection.COMLecteurResultat;
import melmevan.detection.RessourceLecteurResultat;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.LogManager;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.filemanager.log.info.LogInfo.Nature;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.LoadConfig;
import melmevan.lecteur.config.ModSSVINI;
import melmevan.lecteur.config.PCSCManager;
import melmevan.lecteur.config.RessourceManager;
import melmevan.lecteur.ini.SectionConfigLecteur;
import melmevan.lecteur.serveur.ui.ConfigLecteurDialog;
import melmevan.lecteur.ui.config.IConfigLecteur;
import melmevan.lecteur.ui.constante.ILecteurUIConstante.LECTEUR_EVENT;
import melmevan.service.IRessourceLecteur.DETECT_MODE;
import melmevan.service.IRessourceLecteur.FILIERE_SSV;
import melmevan.tlsi.crypto.cps.detection.DetectionLecteurCPS.LecteurCPSResultat;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;
import melmevan.util.file.FileTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Cette classe établit la configuration des lecteurs.
 * Suivant la filière (GALSS, PCSC ou AUTO) la configuration peut changer.
 */
public class ConfigRessourceLecteur {
	/**
	 * Avec -ui on affiche une page UI, avec un ConfigLecteurRunnableUI,
	 * sinon on exécute directement la ligne de commande.
	 * @param args
	 * @throws Throwable
	 */
	public static void main(String[] args) throws Throwable {
		// The log manager is obtained before either branch, so the dialog path and the
		// command-line path both log through the same instance.
		LogManager.getInstance(true, false);
		List<String> lst = new ArrayList<String>(Arrays.asList(args));
		boolean ui = lst.contains("-ui");
		if (ui) {
			IConfigLecteur configLecteur = new ConfigLecteurRunnableUI();
			ConfigLecteurDialog.runConfigLecteurDialog(new Shell(), configLecteur);
		} else {
			run(args);
		}
	}

	public static void run(String[] args) {
		try {
			List<String> lst = new ArrayList<String>(Arrays.asList(args));
			boolean configure = lst.contains("-configure");
			boolean show = lst.contains("-show");
			boolean nblec = lst.contains("-nblec");
			boolean help = lst.contains("-help");
			File outputFile = null;
			FILIERE_SSV filiere = null;
			if (lst.contains("-filiere")) {
				int idx = lst.indexOf("-filiere");
				if ((idx + 1) < lst.size()) {
					filiere = EnumUtil.getEnumValue(FILIERE_SSV.class, lst.get(idx + 1));
				}
			}
			if (lst.contains("-outfile")) {
				int idx = lst.indexOf("-outfile");
				if ((idx + 1) < lst.size()) {
					outputFile = new File(lst.get(idx + 1));
					// Any previous output file is deleted up front, so a file left from an earlier
					// run cannot be read as this run's result when nothing new is written.
					outputFile.delete();
				}
			}
			// Without any action flag the process exits with status -1 after printing the usage
			// text.
			if (!help && !configure && !show && !nblec) {
				showHelp();
				System.exit(-1);
				return;
			}
			if (help) {
				showHelp();
				return;
			}
			// sans l'option 7, la configuration passe par ConfigGalss
			if (!MyProperties.getPropertyTestAdd7()) {
				// The full original arguments are passed on, so ConfigGalss sees the same flags.
				ConfigGalss.main(args);
				return;
			}
			if (configure) {
				ParseConfigure parser = new ParseConfigure();
				parser.extractArgs(lst);
				ConfigRessourceLecteur config = new ConfigRessourceLecteur();
				RessourceLecteurResultat resultat = config.runConfigure(parser);
				config.writeOutput(outputFile, resultat);
			}
			if (show) {
				Console.printConsoleTool(RessourceManager.getInstance().lecteurInfo());
			}
			if (nblec) {
				// `filiere` stays null when `-filiere` is absent, its value is missing, or the
				// value matches no constant.
				int n = RessourceManager.getInstance().filtreNbLecteur(filiere);
				// With `-show` the reader details are already printed, so the bare count is
				// printed only when `-show` is absent.
				if (!show) {
					Console.printConsoleTool(Integer.toString(n));
				}
				if (outputFile != null) {
					writeOutput(outputFile, new RessourceLecteurResultat(n), null);
				} else {
					// Without an output file the count becomes the process exit status; for
					// example, two readers give exit code 2.
					System.exit(n);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ExceptionMelmevan.ignore(e, "Stop");
			System.exit(-1);
		}
	}

	/**
	 * Ecrit le résultat et/ou l'exception dans le fichier de sortie passé en argument.
	 * Si un lecteur est trouvé pas d'erreur, sinon on écrit l'erreur.
	 * @param outputFile
	 * @param resultat
	 * @throws ExceptionMelmevan
	 */
	private void writeOutput(File outputFile, RessourceLecteurResultat resultat) throws ExceptionMelmevan {
		// err holds the last ExceptionMelmevan caught by configGALSS or configPCSC. It is attached
		// to the output only when no reader was found at all.
		writeOutput(outputFile, resultat, resultat.getNbLecteurs() > 0 ? null : err);
	}

	/**
	 * Ecrit le résultat et/ou l'exception dans le fichier de sortie passé en argument.
	 * @param outputFile
	 * @param e
	 * @param resultat
	 * @throws ExceptionMelmevan
	 */
	private static void writeOutput(File outputFile, RessourceLecteurResultat resultat, ExceptionMelmevan e)
			throws ExceptionMelmevan {
		// Nothing is written when no output file was given. Otherwise the result comes first and
		// the optional exception log second, in that order.
		if (outputFile != null) {
			ArrayList<ByteArray> lstBt = new ArrayList<ByteArray>();
			lstBt.add(resultat.retour());
			if (e != null) {
				lstBt.add(e.createLogInfo().writeRemoteLog());
			}
			FileTool.writeText(outputFile.getPath(), lstBt);
		}
	}

	/**
	 * Liste les arguments de la ligne de commande.
	 * 
	 */
	private static void showHelp() {
		Console.printConsoleTool("Arguments:");
		Console.printConsoleTool("-configure [GALSS|PCSC] [mode]");
		Console.printConsoleTool("-show");
		Console.printConsoleTool("-nblec");
		Console.printConsoleTool("-help");
	}

	/**
	 * Optional log target; when it is null, the detection details from `writeLogGALSS` and
	 * `writeLogPCSC` are skipped.
	 */
	LogFile lf = null;
	/**
	 * Last detection error, overwritten by each failing `configGALSS` or `configPCSC` call, so
	 * only the most recent one survives.
	 */
	ExceptionMelmevan err = null;

	public void setLog(LogFile lf) {
		this.lf = lf;
	}

	/**
	 * Configure les lecteurs suivant la filière passée via le paramètre -configure.
	 * exemple: -configure "GALSS"
	 * @param parse
	 * @return
	 */
	public RessourceLecteurResultat runConfigure(ParseConfigure parse) {
		RessourceLecteurResultat resultat = new RessourceLecteurResultat();
		// Every listed case returns, so the DLL release after the switch is reached only for a
		// channel other than AUTO, PCSC or GALSS.
		switch (parse.filiere) {
		case AUTO:
			// In AUTO mode GALSS runs first with the install check disabled, and its count decides
			// whether PCSC detection runs.
			resultat.lecteurGalss = configGALSS(false);
			int nbLec = configPCSC(resultat.lecteurGalss, parse);
			// If GALSS found readers, the PCSC count is reported as 0, even though `configPCSC`
			// still reloaded and counted resources. For example, GALSS 1 and PCSC 3 give 1 and 0.
			resultat.lecteurPCSC = resultat.lecteurGalss > 0 ? 0 : nbLec;
			return resultat;
		case PCSC:
			resultat.lecteurPCSC = configPCSC(resultat.lecteurGalss, parse);
			return resultat;
		case GALSS:
			resultat.lecteurGalss = configGALSS(true);
			return resultat;
		}
		LoadDLL.endDLL();
		return resultat;
	}

	/**
	 * Configure les lecteurs GALSS.
	 * 
	 * @return  
	 */
	private int configGALSS(boolean checkGALSS) {
		// Stays 0 when GALSS is not installed or detection throws, so a failure reads as zero
		// readers.
		int lecteur = 0;
		try {
			COMLecteurDetect lecteurDetect = new COMLecteurDetect();
			// Detection, reload and counting run only when `checkInstallGalss` accepts; the
			// boolean comes from `runConfigure` (true for GALSS, false for AUTO).
			if (lecteurDetect.checkInstallGalss(checkGALSS)) {
				lecteurDetect.launch();
				GalssManager.getInstance().reloadGalss();
				lecteur = GalssManager.getInstance().nblecteur();
				writeLogGALSS(lecteurDetect);
			}
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
			err = e;
		} catch (Exception e) {
			e.printStackTrace();
			err = new OperationNonPermise(e);
		} finally {
			// Printed in `finally`, so the count appears even after an exception.
			Console.printConsoleTool("Lecteur trouvé (GALSS) : " + lecteur);
		}
		return lecteur;
	}

	/**
	 * Configure les lecteurs PCSC.
	 * La détection n'est faite que si aucun lecteur GALSS n'a été trouvé.
	 * @return
	 */
	private int configPCSC(int nbLecteurGalss, ParseConfigure parse) {
		int lecteur = 0;
		PCSCManager pcscmanager = null;
		try {
			pcscmanager = PCSCManager.getInstance();
			// The mode from the command line applies only during this call; it is reset to null on
			// success and again in `finally`, so the shared manager does not keep it.
			pcscmanager.setMode(parse.getMode());
			pcscmanager.resetPCSCIni();
			if (nbLecteurGalss == 0) {
				// The DLL must be unloaded before PCSC detection starts.
				LoadDLL.endDLL();// décharge la DLL avant la détection PCSC
				LecteurCPSResultat[] resultats = pcscmanager.detectionLecteurs();
				writeLogPCSC(resultats);
			}
			// The reload and count run even when detection was skipped because GALSS found
			// readers.
			RessourceManager.getInstance().reload();
			lecteur = RessourceManager.getInstance().nblecteur();
			pcscmanager.setMode(null);
		} catch (ExceptionMelmevan e) {
			err = e;
			e.printStackTrace();
		} finally {
			Console.printConsoleTool("Lecteur trouvé (PCSC) : " + lecteur);
			if (pcscmanager != null) {
				pcscmanager.setMode(null);
			}
		}
		return lecteur;
	}

	private void writeLogGALSS(COMLecteurDetect lecteurDetect) {
		if (lf != null) {
			// Invalid results log their exception first; every result, valid or not, then adds its
			// info line.
			for (COMLecteurResultat res : lecteurDetect.getLecteurResultats()) {
				if (!res.isValid()) {
					ExceptionMelmevan e = res.getException();
					lf.add(e.createLogInfo());
				}
				LogInfo infores = new LogInfo(0, res.getInfo(), Nature.INFO);
				lf.add(infores);
			}
		}
	}

	private void writeLogPCSC(LecteurCPSResultat... resultats) {
		if (lf != null) {
			for (LecteurCPSResultat res : resultats) {
				LogInfo infores = new LogInfo(0, res.getInfo(), Nature.INFO);
				lf.add(infores);
			}
		}
	}

	public static class ConfigLecteurRunnableUI implements IConfigLecteur, Runnable {
		LoadConfig loadConfig = new LoadConfig();

		@Override
		public SectionConfigLecteur getConfigLecteur() throws ExceptionMelmevan {
			// Reads the reader section of the ModSSV configuration held by this `LoadConfig`
			// instance, which `saveConfigLecteur` later saves.
			return loadConfig.getModSSVIni().getData().getConfigSSV();
		}

		@Override
		public void saveConfigLecteur() throws ExceptionMelmevan {
			loadConfig.saveModSSVIni();
		}

		@Override
		public void configureDialog(ConfigLecteurDialog dlg) {
		}

		@Override
		public void reloadConfigLecteur() throws ExceptionMelmevan {
			LaunchModules lm = new LaunchModules(MyProperties.getModuleDir());
			// Looks up the module named "lecteur" in the module directory from the properties.
			CallModule cm = lm.getModulesIni().getModule("lecteur");
			try {
				// Creates an empty file named by the RESSLEC event token in that module's
				// directory, as the signal to reload. If the file already exists, `createNewFile`
				// just returns false.
				new File(cm.getDir(), LECTEUR_EVENT.RESSLEC.getTokenName()).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String[] args;

		@Override
		public Runnable createRunnableConfig(String... args) {
			// Keeps the arguments for `run`, which passes them to the static command-line entry
			// point.
			this.args = args;
			return this;
		}

		@Override
		public void run() {
			ConfigRessourceLecteur.run(args);
		}

	}

	public static class ParseConfigure {
		FILIERE_SSV filiere;
		String auto;

		public ParseConfigure() {
		}

		/**
		 * Extrait les arguments passés.
		 * 
		 * @param lst  
		 */
		public void extractArgs(List<String> lst) {
			// Reset on each call, so only tokens given now, or `-auto`, select a mode.
			auto = "";
			int idx = lst.indexOf("-configure");
			boolean configure = idx >= 0;
			// Reads the tokens after `-configure` up to the next dash option. The first token that
			// names a known channel sets `filiere`, and each later token replaces `auto`. For
			// example, "-configure PCSC 0 -outfile x" gives PCSC and "0".
			for (idx += 1; idx < lst.size(); idx++) {
				String argValue = lst.get(idx);
				argValue = argValue.trim();
				if (argValue.startsWith("-")) {
					break;
				}
				if (filiere == null) {
					filiere = EnumUtil.getEnumValue(FILIERE_SSV.class, argValue);
					// An unknown name leaves `filiere` null, so the next token is tried as the
					// channel too.
					if (filiere == null) {
						Console.printConsoleTool("Filière inconnue:" + argValue);
					}
				} else {
					auto = argValue;
				}
			}
			if (configure && filiere == null) {
				// Without an explicit channel, the one stored in the ModSSV configuration is used.
				filiere = filiereDefaut();
			}
			idx = lst.indexOf("-auto");
			// `-auto` anywhere on the line forces "1", overriding a mode token.
			if (idx >= 0) {
				auto = "1";
			}
		}

		public void setFiliere(String arg) {
			filiere = EnumUtil.getEnumValue(FILIERE_SSV.class, arg);
		}

		public FILIERE_SSV filiereDefaut() {
			try {
				FILIERE_SSV filiere = EnumUtil.getEnumValue(FILIERE_SSV.class,
						new LoadConfig().getModSSVIni().getData().getConfigSSV().getFiliere());
				// An empty or unknown filiere in the configuration also gives AUTO.
				return filiere == null ? FILIERE_SSV.AUTO : filiere;
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
				// A configuration read error also falls back to AUTO.
				return FILIERE_SSV.AUTO;
			}
		}

		public FILIERE_SSV getFiliere() {
			return filiere == null ? filiereDefaut() : filiere;
		}

		public DETECT_MODE getMode() {
			// An empty value gives no mode, "1" gives SSV_AUTO, and anything else gives MANUAL.
			// For example, "0" is MANUAL, and so is a null value before `extractArgs` has run.
			return "".equals(auto) ? null : "1".equals(auto) ? DETECT_MODE.SSV_AUTO : DETECT_MODE.MANUAL;
		}
	}
}
