/*
 * Reads config/SSVFunctions.csv once, on the first getInstance, taking the first line as column
 * titles, and looks up command definitions by command id. Read errors in the constructor are
 * ignored and leave the column count at 0. getAllParamsSTR and getCmdIn report an unknown id as
 * IdentifiantInconnuException by catching the NullPointerException raised on a null line.
 * getAllParamsSTR combines the line's fields with the configured sesam value.
 */
package melmevan.SSVFunction;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.IdentifiantInconnuException;
import melmevan.exception.ReadException;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.TypeFile;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.csv.CSVFile;
import melmevan.filemanager.csv.ICSVFile;
import melmevan.filemanager.csv.LineCSVFile;
import melmevan.lecteur.config.GalssManager;
import melmevan.util.SINGLETON;
import melmevan.util.StringUtils;

public class CSVFileSSVFunctions implements SINGLETON {
	private static CSVFileSSVFunctions INSTANCE = null;

	private CSVFile<DefinitionSSVCall> csv;

	private CSVFileSSVFunctions() {
		Accesseur file = new FileAccesseur(csvFileName);
		csv = FileManager.getInstance().createCSVFile(file, DefinitionSSVCall.class);
		try {
			csv.readFile();
			csv.setEntete(ICSVFile.Entete.TITRES_COLONNES);

			// The header's column count is the reference used by checkNbColumns.
			csvNbColonnes = (csv.entete()).length;
		} catch (ExceptionMelmevan e) {
			ExceptionMelmevan.ignore(e, "CSVFileSSVFunctions()");
		}
	}

	/**
	 * Every non-header line must have exactly the header's column count; the first mismatch
	 * throws, e.g. 4 fields against a 5-column header gives "4 au lieu de 5". Returns 0 otherwise.
	 */
	public int checkNbColumns() throws ReadException {
		for (LineCSVFile<DefinitionSSVCall> ligne : csv.getLignesCSV()) {
			if (!ligne.entete()) {
				if (ligne.getSize() != csvNbColonnes) {
					throw new ReadException(
							"Erreur lecture ligne CSV - Nombre de paramètres inconsistant : "
									+ ligne.getSize() + " au lieu de "
									+ csvNbColonnes, null, TypeFile.CVS);
				}
			}
		}

		return 0;
	}

	public static synchronized CSVFileSSVFunctions getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CSVFileSSVFunctions();
		}
		return INSTANCE;
	}

	/**
	 * Scans all lines without stopping, so with duplicate ids the last match wins; returns null
	 * when none matches, and skips lines whose data cannot be read.
	 */
	public LineCSVFile<DefinitionSSVCall> getCSVLine(String cmdId) {

		LineCSVFile<DefinitionSSVCall> ligneCmd = null;
		for (LineCSVFile<DefinitionSSVCall> ligne : csv.getLignesCSV()) {
			try {
				if (!ligne.entete()
						&& (ligne.getData()).getCmdId().compareTo(cmdId) == 0) {
					ligneCmd = ligne;
				}
			} catch (ExceptionMelmevan exception) {
				ExceptionMelmevan.ignore(exception, "Nombre de champs:  "
						+ ligne.getSize());
			}

		}

		return ligneCmd;
	}

	public String[] getAllParamsSTR(String cmdId) throws ExceptionMelmevan {

		String sesam = GalssManager.getInstance().getGalssIniSesam();

		return StringUtils.concat(new String[][] { getAllParams(cmdId),
				{ sesam } });
	}

	private String[] getAllParams(String cmdId) throws ExceptionMelmevan {

		try {
			// A null line from getCSVLine raises the NullPointerException caught below.
			return getCSVLine(cmdId).getLigne();

		} catch (NullPointerException nPException) {
			throw new IdentifiantInconnuException(
					"Commande inconnue (SSSVFunction.csv): " + cmdId,
					nPException, 2);
		}

	}

	public CSVFile<DefinitionSSVCall> getCSV() {
		return csv;
	}

	public int getNbColumns() {

		return this.csvNbColonnes;
	}

	public SSVCmdIn getCmdIn(String cmdId) throws ExceptionMelmevan {
		String fncName = "";
		String[] params;

		try {
			LineCSVFile<DefinitionSSVCall> ligneCSV = getCSVLine(cmdId);
			// An ExceptionMelmevan from getData is not caught here and reaches the caller.
			fncName = ligneCSV.getData().getDllFunctionName();
			params = ligneCSV.getLigne();

		} catch (NullPointerException nPException) {
			throw new IdentifiantInconnuException(
					"Commande inconnue (SSSVFunction.csv): " + cmdId,
					nPException, 2);
		}

		return new SSVCmdIn(fncName, params);
	}
	
	/**
	 * Inner, non-static class: each instance is tied to the singleton; its getters are
	 * package-private.
	 */
	public class SSVCmdIn {
		private String ssvFncName;
		private String[] cmdParams;

		public SSVCmdIn(String fncName, String[] params) {
			this.ssvFncName = fncName;
			this.cmdParams = params;
		}

		String getSSVFncName() {
			return ssvFncName;
		}

		String[] getCmdParams() {
			return cmdParams;
		}

	}
	
	
	/**
	 * Field initializers run before the constructor body wherever they appear, so the count set in
	 * the constructor is not reset to 0.
	 */
	private int csvNbColonnes = 0;
	
	private static final String csvFileName = "config/SSVFunctions.csv";
}
