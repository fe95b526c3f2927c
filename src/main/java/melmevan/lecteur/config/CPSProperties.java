package melmevan.lecteur.config;

import melmevan.time.TimeManager;
import melmevan.tlsi.crypto.cps.CarteCPS;
import melmevan.tlsi.crypto.cps.InfoPS;
import melmevan.tlsi.crypto.cps.detection.ISearchCPS;
import melmevan.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lit les fichiers properties de detection et verifie si une carte CPS
 * correspond aux valeurs attendues.
 *
 */
public class CPSProperties implements ISearchCPS {

	/**
	 * Both files are looked up in the folder that holds the ini file given to the constructor.
	 */
	private static final String CPS_PROPERTIES = "cps.properties";

	private final static String PROP_CPS_LIGNE1_TYPE_IDNAT = "identifiantPorteurCarte";
	private final static String PROP_CPS_LIGNE2_CIV_NOM_PRENOM = "civiliteNomPrenom";
	private final static String PROP_CPS_LIGNE2_NOM_PRENOM = "nomPrenom";
	private final static String PROP_CPS_LIGNE3_NUMERO_CARTE = "numeroCarte";

	private static final String DETECT_PROPERTIES = "detect.properties";

	private static final String PROP_DETECT_CPS_DELAI_HMS = "detect.cps.delaihms";
	private static final String PROP_DETECT_CPS_DELAI_HMS_DEF_VALUE = "1min";

	/**
	 * Only these keys are kept from cps.properties, so any other key in that file is dropped on
	 * load.
	 */
	private static String[] LIST_PROP_CPS = new String[] { PROP_CPS_LIGNE1_TYPE_IDNAT, PROP_CPS_LIGNE2_CIV_NOM_PRENOM,
			PROP_CPS_LIGNE2_NOM_PRENOM, PROP_CPS_LIGNE3_NUMERO_CARTE, };

	private static String[] LIST_PROP_DETECT_CPS = new String[] { PROP_DETECT_CPS_DELAI_HMS };

	Properties cpsinfo;

	String folderDetect;
	Properties detectProp;

	/**
	 * Epoch milliseconds of the last registerOpCPS call; -1 until one has been made.
	 */
	long lastOpCPS = -1;

	public CPSProperties(File pcscIniPath) {
		init(pcscIniPath);
	}

	@Override
	public boolean test(CarteCPS carteCPS) {
		// on test si les valeurs correspondent aux informations de la carte
		String numCarte = carteCPS.getInfoCarte().getNumeroSerieCarte();
		InfoPS infoPS = carteCPS.getInfoPS();
		String idCarte = infoPS.getIDPorteurCarte();
		String nomprenoms = infoPS.getNomPrenoms();

		if (!matchCPSInfo(PROP_CPS_LIGNE3_NUMERO_CARTE, numCarte))
			return false;
		if (!matchCPSInfo(PROP_CPS_LIGNE1_TYPE_IDNAT, idCarte))
			return false;
		if (!matchCPSInfo(PROP_CPS_LIGNE2_CIV_NOM_PRENOM, nomprenoms))
			return false;
		if (!matchCPSInfo(PROP_CPS_LIGNE2_NOM_PRENOM, nomprenoms))
			return false;
		return true;
	}

	@Override
	public boolean rechercherCarte() {
		return hasProperties();
	}

	/**
	 * Builds "key:value" pairs joined by commas, skipping empty values. For example
	 * "identifiantPorteurCarte:123,numeroCarte:456". civiliteNomPrenom is used in place of
	 * nomPrenom when both are set.
	 */
	public String getInfoString() {

		if (cpsinfo != null) {
			String idPorteurCarte = cpsinfo.getProperty(PROP_CPS_LIGNE1_TYPE_IDNAT, "");
			String propNomPrenom = PROP_CPS_LIGNE2_CIV_NOM_PRENOM;
			String nomPrenom = cpsinfo.getProperty(propNomPrenom, "");
			if (nomPrenom.isEmpty()) {
				propNomPrenom = PROP_CPS_LIGNE2_NOM_PRENOM;
				nomPrenom = cpsinfo.getProperty(propNomPrenom, "");
			}
			String numerocarte = cpsinfo.getProperty(PROP_CPS_LIGNE3_NUMERO_CARTE, "");
			StringBuilder sb = new StringBuilder();
			if (idPorteurCarte.length() > 0)
				sb.append(PROP_CPS_LIGNE1_TYPE_IDNAT).append(":").append(idPorteurCarte);
			if (nomPrenom.length() > 0)
				sb.append(sb.length() > 0 ? "," : "").append(propNomPrenom).append(":").append(nomPrenom);
			if (numerocarte.length() > 0)
				sb.append(sb.length() > 0 ? "," : "").append(PROP_CPS_LIGNE3_NUMERO_CARTE).append(":").append(numerocarte);
			return sb.toString();
		}

		return "";
	}

	/**
	 * Returns true on the first call, when a watched value in the file differs from the stored
	 * one, or (with detectCPS) when no operation was registered yet or the delay since the last
	 * one has passed. The first call and a changed value store the loaded values.
	 */
	public boolean load(boolean detectCPS) {

		Properties cpsNew = loadProp();
		if (cpsinfo == null) {
			cpsinfo = cpsNew;
			return true;
		}

		// on verifie que les anciennes valeurs sont toujours conformes
		// si elles sont differentes alors on a une nouvelle carte
		for (String prop : LIST_PROP_CPS) {
			String oldvalue = cpsinfo.getProperty(prop, "");
			String newvalue = cpsNew.getProperty(prop, "");
			if (!oldvalue.equals(newvalue)) {
				cpsinfo = cpsNew;
				return true;
			}
		}

		if (detectCPS) {
			if (lastOpCPS < 0) {
				return true;
			} else {
				// verfier delai
				long currentTime = TimeManager.getInstance().getCurrentDate().getTime();
				String delaiStr = getDetectProp().getProperty(PROP_DETECT_CPS_DELAI_HMS, PROP_DETECT_CPS_DELAI_HMS_DEF_VALUE);
				long delaiOpCPS = getStringDelai(delaiStr);

				// depuis la derniere op on a depasse le delai
				if (currentTime - lastOpCPS > (delaiOpCPS * 1000)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean matchCPSInfo(String prop, String test) {
		String valeur = cpsinfo.getProperty(prop, "");
		return match(prop, valeur, test);
	}

	/**
	 * Compare la valeur attendue d'une propriete a la valeur lue sur la carte.
	 * Une valeur attendue vide correspond toujours.
	 * 
	 * @param prop   nom de la propriete
	 * @param valeur valeur attendue
	 * @param test   valeur lue sur la carte
	 * @return true si les valeurs correspondent
	 */
	private boolean match(String prop, String valeur, String test) {
		if (valeur.isEmpty())
			return true;

		if (prop.equals(PROP_CPS_LIGNE2_CIV_NOM_PRENOM) || prop.equals(PROP_CPS_LIGNE2_NOM_PRENOM)) {

			// Words before the first one matching the card's first word are dropped. "DR JEAN
			// DUPONT" against "JEAN DUPONT" keeps "JEAN DUPONT".
			String[] valeurs = valeur.split(" ");
			String[] tests = test.split(" ");

			// on ignore les valeurs placees avant le premier mot teste
			for (int v = 0; v < valeurs.length; v++) {
				if (match("nomprenom", valeurs[v], tests[0])) {
					valeurs = Arrays.copyOfRange(valeurs, v, valeurs.length);
					break;
				}
			}
			// on commence par la fin
			int v = valeurs.length - 1;
			// Card words after the last one matching the last expected word are dropped.
			for (int t = tests.length - 1; t >= 0; t--) {
				if (match("nomprenom", valeurs[v], tests[t])) {
					tests = Arrays.copyOfRange(tests, 0, t + 1);
					break;
				}
			}
			boolean found = false;
			// on match dans l'autre sens
			for (v = 0; v < valeurs.length; v++) {
				found = false;
				for (int t = 0; t < tests.length; t++) {
					if ((found = match("nomprenom", valeurs[v], tests[t])))
						break;
				}
				// chaque mot attendu doit se trouver sur la carte
				if (!found)
					break;
			}
			return found;
		} else {
			if (prop.equals(PROP_CPS_LIGNE1_TYPE_IDNAT)) {
				valeur = valeur.replaceAll(" ", "");
				test = test.replaceAll(" ", "");
			}
			if (prop.equals(PROP_CPS_LIGNE3_NUMERO_CARTE)) {
				valeur = valeur.replaceAll(" ", "");
				test = test.replaceAll(" ", "");
			}
			// A dot ends the part that is compared, so it works as an abbreviation. "J." matches
			// "JEAN" because both are cut to one character.
			if (prop.equals("nomprenom")) {
				// suppression des espaces
				valeur = valeur.replaceAll(" ", "");
				test = test.replaceAll(" ", "");

				// on ne compare que ce qui precede le premier point
				int trunc = valeur.indexOf(".");
				if (trunc >= 0) {
					valeur = valeur.substring(0,trunc);
					
					test = trunc < test.length() ? test.substring(0,trunc) : test;
				}
			}
			// The comparison ignores case.
			return valeur.equalsIgnoreCase(test);
		}

	}

	private void init(File pcscIniFile) {
		// With no parent folder this is null, and the files are then resolved against the working
		// directory.
		folderDetect = pcscIniFile.getParent();
	}

	private Properties loadProp() {
		Properties properties = loadFile(new File(folderDetect, CPS_PROPERTIES));
		Properties filtered = new Properties();

		for (String prop : LIST_PROP_CPS) {
			String value = properties.getProperty(prop, "");
			if (!value.isEmpty()) {
				filtered.setProperty(prop, value);
			}
		}

		return filtered;
	}

	/**
	 * A missing file gives empty properties. On a read error the error is printed and whatever was
	 * loaded so far is returned.
	 */
	private Properties loadFile(File file) {
		Properties prop = new Properties();
		if (!file.exists()) {
			return prop;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			prop.load(fis);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return prop;
	}

	/**
	 * The file is read once and the result is cached. Later file changes are seen only through
	 * load().
	 */
	private Properties getCPSInfo() {
		if (cpsinfo == null) {
			cpsinfo = loadProp();
		}
		return cpsinfo;
	}

	public boolean hasProperties() {
		return !getCPSInfo().isEmpty();
	}

	private Properties getDetectProp() {
		if (detectProp == null)
			detectProp = loadDetectProp();
		return detectProp;
	}

	/**
	 * Reads "h:m:s" from the left, with factors 3600, 60 and 1. "1:30" gives 3600 + 1800 = 5400
	 * seconds.
	 */
	private int delaiHminSec(String minsec) {
		int nbsec = 0;
		int quotsec = 3600;
		String[] parts = minsec.split(":");
		for (String hms : parts) {
			int h = StringUtils.parseInteger(hms);
			nbsec += quotsec * h;
			quotsec /= 60;
		}
		return nbsec;
	}

	private long getStringDelai(String delaihms) {
		if (delaihms.isEmpty())
			return 0;

		// The colon form is tried first. If it gives 0 or less, the unit form is used instead.
		long nbsec = delaiHminSec(delaihms);
		if (nbsec > 0)
			return nbsec;

		// The units are days (j), hours, minutes and seconds, after lowercasing. "2h30min" gives
		// 7200 + 1800 = 9000 seconds. Text that matches no unit is ignored.
		String patjhmins = "(\\d+(j|h|min|s))";
		Pattern p = Pattern.compile(patjhmins);
		Matcher m = p.matcher(delaihms.toLowerCase());
		while (m.find()) {
			String grp = m.group();
			int value = StringUtils.parseInteger(grp.replaceAll("[a-z]", ""));
			if (grp.endsWith("j"))
				nbsec += (value * 3600 * 24);
			else if (grp.endsWith("h"))
				nbsec += (value * 3600);
			else if (grp.endsWith("min"))
				nbsec += (value * 60);
			else if (grp.endsWith("s"))
				nbsec += value;
		}

		return nbsec;
	}

	private Properties loadDetectProp() {
		Properties properties = loadFile(new File(folderDetect, DETECT_PROPERTIES));
		Properties filtered = new Properties();

		for (String prop : LIST_PROP_DETECT_CPS) {
			String value = properties.getProperty(prop, "");
			if (!value.isEmpty()) {
				filtered.setProperty(prop, value);
			}
		}

		return filtered;
	}

	public void registerOpCPS() {
		lastOpCPS = TimeManager.getInstance().getCurrentDate().getTime();
	}
}
