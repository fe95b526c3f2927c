/*
 * Command-line tool for the GALSS readers, driven by flags: -configure runs serial reader
 * detection, reloads galss.ini and counts the readers, -show prints reader information, and -nblec
 * counts the readers filtered by -filiere. Without -outfile, -nblec ends the process with that
 * count as its exit status; with -outfile, the result frame is written to the file, followed by
 * the error log when configuration failed and found no reader.
 */
package melmevan.lecteur.serveur.configuration;

import melmevan.core.Console;
import melmevan.detection.COMLecteurDetect;
import melmevan.detection.RessourceLecteurResultat;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.GalssManager;
import melmevan.service.IRessourceLecteur.FILIERE_SSV;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;
import melmevan.util.file.FileTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configuration des lecteurs par le seul GALSS (sans l'option 7) : memes arguments que
 * ConfigRessourceLecteur, -configure detecte les lecteurs serie, -show et -nblec lisent galss.ini.
 */
public class ConfigGalss {

	public static void main(String[] args) throws ExceptionMelmevan {
		List<String> lst = Arrays.asList(args);
		File outputFile = null;
		int idx = lst.indexOf("-outfile");
		// The value must follow the flag; a trailing -outfile with nothing after it is ignored.
		if (idx >= 0 && idx + 1 < lst.size()) {
			outputFile = new File(lst.get(idx + 1));
		}
		GalssManager galss = GalssManager.getInstance();
		RessourceLecteurResultat resultat = null;
		ExceptionMelmevan err = null;
		if (lst.contains("-configure")) {
			// resultat is created before the try so the finally block can print a count even when
			// detection or reload throws; the exception is kept in err instead of stopping the
			// tool.
			resultat = new RessourceLecteurResultat();
			try {
				new COMLecteurDetect().launch();
				galss.reloadGalss();
				resultat.lecteurGalss = galss.nblecteur();
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
				err = e;
			} finally {
				Console.printConsoleTool("Lecteur trouvé (GALSS) : " + resultat.lecteurGalss);
			}
		}
		if (lst.contains("-show")) {
			Console.printConsoleTool(galss.lecteurInfo());
		}
		if (lst.contains("-nblec")) {
			idx = lst.indexOf("-filiere");
			// Without -filiere, or with no value after it, the filter passed is null.
			FILIERE_SSV filiere = idx >= 0 && idx + 1 < lst.size() ? EnumUtil.getEnumValue(FILIERE_SSV.class, lst.get(idx + 1)) : null;
			int n = galss.filtreNbLecteur(filiere);
			// With -show the reader information is already printed, so the count is not printed
			// again.
			if (!lst.contains("-show")) {
				Console.printConsoleTool(Integer.toString(n));
			}
			if (outputFile == null) {
				System.exit(n);
			}
			// Replaces any -configure result, so the file receives the filtered count.
			resultat = new RessourceLecteurResultat(n);
		}
		if (outputFile != null && resultat != null) {
			ArrayList<ByteArray> lstBt = new ArrayList<ByteArray>();
			lstBt.add(resultat.retour());
			// The error log is added only when a failed -configure is followed by a zero reader
			// count.
			if (err != null && resultat.getNbLecteurs() == 0) {
				lstBt.add(err.createLogInfo().writeRemoteLog());
			}
			FileTool.writeText(outputFile.getPath(), lstBt);
		}
	}
}
