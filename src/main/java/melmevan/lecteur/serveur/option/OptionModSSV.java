/*
 * Reads the key=value lines of the [Option] section of the ModSSV ini file once, on the first
 * getInstance, into a map that getValue looks up.
 */
package melmevan.lecteur.serveur.option;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.lecteur.config.LoadConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * Options du module : les cles de la section [Option] de l'INI ModSSV, lues une fois.
 */
public class OptionModSSV {

	private static final String SECTION = "[Option]";
	private static OptionModSSV INSTANCE = null;

	private final HashMap<String, String> options = new HashMap<String, String>();

	public static synchronized OptionModSSV getInstance() throws ExceptionMelmevan {
		if (INSTANCE == null) {
			INSTANCE = new OptionModSSV(new LoadConfig().getModSSVIni().getAccesseur().getName());
		}
		return INSTANCE;
	}

	private OptionModSSV(String iniPath) throws ExceptionMelmevan {
		boolean dansSection = false;
		try {
			// Lines are decoded as ISO-8859-1 and trimmed. Headers are compared without regard to
			// case, and any other header ends the section; if [Option] appears twice, a later
			// duplicate key overwrites the earlier one.
			for (String ligne : Files.readAllLines(Paths.get(iniPath), StandardCharsets.ISO_8859_1)) {
				String l = ligne.trim();
				if (l.startsWith("[")) {
					dansSection = l.equalsIgnoreCase(SECTION);
				} else if (dansSection && !l.startsWith(";") && l.indexOf('=') > 0) {
					options.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
				}
			}
		} catch (IOException e) {
			// On a read failure INSTANCE stays null, so the next getInstance reads the file again.
			throw new OperationNonPermise(e);
		}
	}

	/**
	 * Valeur de l'option, null si elle est absente.
	 */
	public String getValue(String key) {
		// Keys are matched with their case exactly as written in the file.
		return options.get(key);
	}
}
