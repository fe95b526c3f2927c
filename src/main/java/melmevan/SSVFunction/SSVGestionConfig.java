package melmevan.SSVFunction;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.StringUtils;

/**
 * Fonctions SSV de gestion de configuration : lecture de la configuration (groupes jusqu'au
 * groupe 61 du lecteur) et de la date du lecteur, decrites par les lignes LIRECONFIG et LIREDATE
 * de config/SSVFunctions.csv. Le resultat est dans la zone de sortie du SSVCaller.
 */
public class SSVGestionConfig {
	static final String LIRECONFIG = "LIRECONFIG";
	static final String LIREDATE = "LIREDATE";

	private final SSVCaller fnc;
	private final CSVFileSSVFunctions csvSSVFunctions;

	public SSVGestionConfig(SSVCaller fncImpl) {
		fnc = fncImpl;
		csvSSVFunctions = CSVFileSSVFunctions.getInstance();
	}

	public int lireConfig() throws ExceptionMelmevan {
		return fnc.SSV_Call(csvSSVFunctions.getAllParamsSTR(LIRECONFIG));
	}

	public int lireDateLecteur(String nomRessourceLecteur) throws ExceptionMelmevan {
		String[] params = StringUtils.concat(new String[][] { csvSSVFunctions.getAllParamsSTR(LIREDATE),
				{ nomRessourceLecteur } });
		return fnc.SSV_Call(params);
	}

	/**
	 * La date du lecteur est le texte AAAAMMJJHHMMSS ; elle est rendue JJ/MM/AAAA HH:MM:SS.
	 */
	public String formaterDate(byte[] rawDate) {
		if (rawDate == null) {
			return "";
		}
		String d = StringUtils.convertIsoLatin(rawDate);
		if (d.length() < 14) {
			return d;
		}
		return d.substring(6, 8) + "/" + d.substring(4, 6) + "/" + d.substring(0, 4) + " "
				+ d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
	}
}
