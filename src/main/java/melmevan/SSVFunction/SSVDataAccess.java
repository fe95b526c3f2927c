/*
 * Builds the argument arrays for the five commands named in DataAccessCmd and passes them to an
 * SSVCaller. Each public command method stores its inputs in fields and fetches the command's
 * fixed fields from CSVFileSSVFunctions by command name. It then appends its own values in a set
 * order and, when dumping is on, refills dumpParams before calling execCall. SSVCallerNativeImpl
 * also uses the static helpers and VitaleIgnoreError to sort native return codes and to inspect
 * argument arrays.
 */
package melmevan.SSVFunction;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.DumpFncParam;
import melmevan.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class SSVDataAccess {
	/**
	 * These are the command names as looked up in the CSV. When dumping, bMerge is passed to
	 * SSV_Call as its mergeDump flag; it is true for LECTPS, LECTVITALE and FORMATFACT.
	 */
	private enum DataAccessCmd {
		LECTPS("LECTPS", true),
		LECTVITALE("LECTVITALE", true), 
		FORMATFACT("FORMATFACT", true),
		SECUFACT("SECUFACT", false),
		FORMATLOT("FORMATLOT", false);

		private String cmd;
		boolean bMerge;
		
		private DataAccessCmd(String cmd, boolean bMerge) {
			this.cmd = cmd;
			this.bMerge = bMerge;
		}

		public String cmdName() {
			return cmd;
		}
	}

	/**
	 * Lists the native return codes that SSVCallerNativeImpl may turn into a warning instead of a
	 * failure, each with its message. DO_NOT_IGNORE stands for every other code.
	 */
	public enum VitaleIgnoreError {
		DO_NOT_IGNORE(0, ""),
		CPS_ABSENTE(0xF001, "Carte PS Absente"),
		CPS_BLOQUEE(0xF002, "Carte PS Bloquee"),
		CODEPIN_ERRONE(0xF003, "Code PS Errone"),
		CPS_INEXPLOITABLE(0xF004, "Carte PS Inexploitable"),
		CPS_RETIREE(0xF005, "Carte PS retiree"),
		CPS_INNACCESSIBLE(0xF007, "Carte PS Innaccesible"),
		DATE_TICKET_ASSURE_ERRONE(0xF017, "Date d'exoneration Ticket Moderateur assure erronee"),
		DATE_TICKET_BENE_ERRONE(0xF018, "Date d'exoneration Ticket Moderateur Beneficiaire erronee"),
		CPS_VITALE_INCOMPATIBLE(0xF026, "Carte PS et Vitale Incompatibles"),
		DELAI_SAISIE_CPS_ATTEINT(0xF031, "Delai de saisie du Code CPS dépassé "),
		VITALE_ABSENTE(0xF011, "Carte Vitale Absente"),
		CONFIG_ERRONEE(0xF101, "Configuration erronée"),
		CPS_CODE_PORTEUR_NON_RENSEIGNE(0xFF21, "Code porteur non renseigné");
		
		
		private int errorCode;
		private String message;

		VitaleIgnoreError(int errCode, String msg) {
			errorCode = errCode;
			message = msg;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getMessage() {
			// Every message gets the same prefix, whichever command produced the code.
			return "Lecture Carte Vitale - " + message;
		}

		/**
		 * Searches in declaration order, so code 0 matches DO_NOT_IGNORE first. Example: 0xF011
		 * gives VITALE_ABSENTE, and 0xF000 matches nothing and also gives DO_NOT_IGNORE.
		 */
		public static VitaleIgnoreError checkIgnoreVitaleError(int errorCode) {
			for (VitaleIgnoreError err : VitaleIgnoreError.values()) {
				if (errorCode == err.getErrorCode())
					return err;
			}
			return DO_NOT_IGNORE;
		}
	}

	public SSVDataAccess(String nomRessPS, String nomRessLecteur, SSVCaller fncImpl) {
		fnc = fncImpl;
		csvSSVFunctions = CSVFileSSVFunctions.getInstance();
		nomRessourcePS = nomRessPS;
		nomRessourceLecteur = nomRessLecteur;
		dumpParams = new LinkedList<DumpFncParam>() ;
		// Dumping stays off unless the four-argument constructor is used.
		bDumpFnc = false ;
	}
	
	public SSVDataAccess(String nomRessPS, String nomRessLecteur, SSVCaller fncImpl, boolean dumpFnc) {
		this(nomRessPS, nomRessLecteur, fncImpl) ;
		bDumpFnc = dumpFnc ;
	}

	// Execute la ligne de commande definie dans le csv pour une fonction SSV
	private int execCall(String[] SSVParams) throws ExceptionMelmevan {
		// The calling command method must already have set accesCmd, because its bMerge is read
		// here. The dump list passed is the one that method has just refilled.
		return (bDumpFnc)? fnc.SSV_Call(SSVParams, dumpParams, accesCmd.bMerge) : fnc.SSV_Call(SSVParams);
	}

	public int lireCartePS(String cps) throws ExceptionMelmevan {
		codePorteurPS = cps;
		accesCmd = DataAccessCmd.LECTPS;
		String[] cmdLineFields = csvSSVFunctions.getAllParamsSTR(accesCmd.cmdName());
		// These three values are appended after the CSV fields, so their positions in the final
		// array depend on how many fields the CSV holds for LECTPS.
		String[] requiredRessources = { nomRessourcePS, nomRessourceLecteur, codePorteurPS };
		String[] SSVParams = StringUtils.concat(new String[][] { cmdLineFields, requiredRessources });
		if (bDumpFnc) {
			// The list is cleared first so that a dump shows only this command's values.
			dumpParams.clear() ;
			dumpParams.add(SSVDumpParams.nomRessourcePS(nomRessourcePS)) ;
			dumpParams.add(SSVDumpParams.nomRessourceLecteur(nomRessourceLecteur)) ;
			dumpParams.add(SSVDumpParams.codePorteurPS(codePorteurPS)) ;
		}
		
		return execCall(SSVParams);
	}

	public int lireDroitsVitale(String cps, String dateConsult) throws ExceptionMelmevan {
		codePorteurPS = cps;
		dateConsultation = dateConsult;
		accesCmd = DataAccessCmd.LECTVITALE;
		String[] cmdLineFields = csvSSVFunctions.getAllParamsSTR(accesCmd.cmdName());
		String[] requiredRessources = { nomRessourcePS, nomRessourceLecteur, codePorteurPS, dateConsultation };
		String[] SSVParams = StringUtils.concat(new String[][] { cmdLineFields, requiredRessources });
		if (bDumpFnc) {
			dumpParams.clear() ;
			dumpParams.add(SSVDumpParams.nomRessourcePS(nomRessourcePS)) ;
			dumpParams.add(SSVDumpParams.nomRessourceLecteur(nomRessourceLecteur)) ;
			dumpParams.add(SSVDumpParams.codePorteurPS(codePorteurPS)) ;
			dumpParams.add(SSVDumpParams.dateConsultation(dateConsultation)) ;
		}
		
		return execCall(SSVParams);
	}

	public static boolean vitaleCodePorteurEmpty( String[] params) {
		// Checks position 10 of the full argument array. An array with 10 or fewer elements gives
		// false, and a null element at that position throws NullPointerException.
		if( params.length > 10 && params[10].isEmpty() )
		{
			return true ;
		}
		return false ;
	}
	
	public static boolean cpsVitaleNomRessourceEmpty( String[] params) {
		// Makes the same check at position 8, and gives false when the array has 8 or fewer
		// elements.
		if( params.length > 8 && params[8].isEmpty() )
		{
			return true ;
		}
		return false ;
	}
	
	public int formaterFacture(String cps, String typefact, String modeSecu) throws ExceptionMelmevan {
		this.codePorteurPS = cps;
		factureACreer = typefact;
		modeSecurisation = modeSecu;
		accesCmd = DataAccessCmd.FORMATFACT;
		String[] cmdLineFields = csvSSVFunctions.getAllParamsSTR(accesCmd.cmdName());
		String[] requiredRessources = { nomRessourcePS, nomRessourceLecteur, this.codePorteurPS, factureACreer, modeSecurisation };
		String[] SSVParams = StringUtils.concat(new String[][] { cmdLineFields, requiredRessources });
		if (bDumpFnc) {
			dumpParams.clear() ;
			dumpParams.add(SSVDumpParams.nomRessourcePS(nomRessourcePS)) ;
			dumpParams.add(SSVDumpParams.nomRessourceLecteur(nomRessourceLecteur)) ;
			dumpParams.add(SSVDumpParams.codePorteurPS(codePorteurPS)) ;
			dumpParams.add(SSVDumpParams.factureACreer(factureACreer)) ;
			dumpParams.add(SSVDumpParams.modeSecu(modeSecurisation)) ;
		}
		
		return execCall(SSVParams);
	}

	public int securiserFacture(String cps, String nologique, String numFact, String cleFact) throws ExceptionMelmevan {
		this.codePorteurPS = cps;
		numeroSituation = nologique;
		numeroFacturation = numFact;
		cleNumeroFacturation = cleFact;
		accesCmd = DataAccessCmd.SECUFACT;
		String[] cmdLineFields = csvSSVFunctions.getAllParamsSTR(accesCmd.cmdName());
		// The invoice number and its key are joined into one argument with no separator; for
		// example, "123" and "4" give "1234".
		String[] requiredRessources = { nomRessourcePS, nomRessourceLecteur, this.codePorteurPS, numeroSituation, numeroFacturation + cleNumeroFacturation };
		String[] SSVParams = StringUtils.concat(new String[][] { cmdLineFields, requiredRessources });
		if (bDumpFnc) {
			dumpParams.clear() ;
			dumpParams.add(SSVDumpParams.nomRessourcePS(nomRessourcePS)) ;
			dumpParams.add(SSVDumpParams.nomRessourceLecteur(nomRessourceLecteur)) ;
			dumpParams.add(SSVDumpParams.codePorteurPS(codePorteurPS)) ;
			dumpParams.add(SSVDumpParams.nologSituation(numeroSituation)) ;
			dumpParams.add(SSVDumpParams.numCleFacturation(numeroFacturation + cleNumeroFacturation)) ;
		}
		
		return execCall(SSVParams);
	}

	public int formaterLot(String cps, boolean dreNonSecurise) throws ExceptionMelmevan {
		this.codePorteurPS = cps;
		accesCmd = DataAccessCmd.FORMATLOT;
		String[] cmdLineFields = csvSSVFunctions.getAllParamsSTR(accesCmd.cmdName());
		String[] requiredRessources = { nomRessourcePS, nomRessourceLecteur, this.codePorteurPS };
		// The list is cleared even when nothing is added to it, so with dreNonSecurise the dump
		// lists no values.
		if (bDumpFnc)
			dumpParams.clear() ;
		if (dreNonSecurise) {
			// all zero-char donnees requises
			for (int i = 0; i < requiredRessources.length; i++)
				requiredRessources[i] = "";
		}
		else if (bDumpFnc) {
			dumpParams.add(SSVDumpParams.nomRessourcePS(nomRessourcePS)) ;
			dumpParams.add(SSVDumpParams.nomRessourceLecteur(nomRessourceLecteur)) ;
			dumpParams.add(SSVDumpParams.codePorteurPS(codePorteurPS)) ;
		}
		// With dreNonSecurise the three fields are still present, each one empty, so the array
		// length stays the same.
		String[] SSVParams = StringUtils.concat(new String[][] { cmdLineFields, requiredRessources });
		return execCall(SSVParams);
	}

	public ExceptionMelmevan getExceptionMelmevan() {
		// Returns whatever warning the caller kept from its latest call.
		return fnc.getExceptionMelmevan();
	}

	public static boolean isLectVitale(String cmd) {
		// This is an exact, case-sensitive match, and a null cmd throws NullPointerException.
		if (cmd.compareTo("LECTVITALE") == 0)
			return true;
		return false;
	}

	public static boolean isLectPS(String cmd) {
		if (cmd.compareTo("LECTPS") == 0)
			return true;
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NomRessourcePS=").append(nomRessourcePS).append(", NomRessourceLecteur").append(nomRessourceLecteur);
		sb.append("\n");
		return sb.toString();
	}

	private SSVCaller fnc;

	/**
	 * These fields hold the inputs of the most recent command call, and each method sets the ones
	 * it appends before it builds its array.
	 */
	private String nomRessourcePS = "";
	private String nomRessourceLecteur = "";
	private String codePorteurPS = "";
	private String dateConsultation = "";
	private String modeSecurisation = "";
	private String factureACreer = "";
	private String numeroSituation = "";
	private String numeroFacturation = "";
	private String cleNumeroFacturation = "";

	CSVFileSSVFunctions csvSSVFunctions;
	CSVFileSSVFunctions.SSVCmdIn selectedCmdLine;
	DataAccessCmd accesCmd;
	List<DumpFncParam> dumpParams ;
	boolean bDumpFnc ;
}
