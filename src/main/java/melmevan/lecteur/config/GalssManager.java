/*
 * Manages the card reader server configuration. It lazily loads three ini files and caches each in
 * a field. The setup ini is read first through LoadConfig because the paths of the other two come
 * from it. The sesam ini supplies the backup and table folders. The galss ini is read either from
 * the configured path or, when the server executable is absent, from galss_pcsc.ini. Reader
 * numbers are 1-based indexes into the galss channel array, and most public calls check them
 * against nbcanaux. Changes to channels stay in memory until updateGini or createGalssPCSC writes
 * the file, and start and stop commands go through the Windows cmd shell.
 */
package melmevan.lecteur.config;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FileException;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.TypeFile;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.binary.BinaryFile;
import melmevan.filemanager.ini.IniFile;
import melmevan.lecteur.config.exception.GalssManagerException;
import melmevan.service.IRessourceLecteur;
import melmevan.structure.Canal;
import melmevan.structure.GalssINI;
import melmevan.structure.LecteurPCSCIni;
import melmevan.structure.SesamIni;
import melmevan.util.SINGLETON;
import melmevan.util.StringUtils;
import melmevan.util.file.FileTool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *         Classe permettant la gestion des lecteurs de carte
 *         via le serveur GALSS, configuré par le fichier galss.ini.
 */
public class GalssManager implements SINGLETON,IRessourceLecteur{
	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static GalssManager INSTANCE;
	
	/**
	 * Galss ini, built by init on first access through getGini, getGalssIni or reloadGalss.
	 */
	IniFile<GalssINI> gini = null;
	/**
	 * Setup ini from LoadConfig, which gives the server path and name, the ini paths and the
	 * command-line options.
	 */
	IniFile<ModSSVINI> galssSetUpini = null;
	/**
	 * Sesam ini, whose location comes from the setup ini and which gives the backup and table
	 * folders.
	 */
	IniFile<SesamIni> sesamini = null;
	
	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized GalssManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GalssManager();
		}
		return INSTANCE;
	}
	
	private GalssManager() {}
	
	/**
	 * The file is read only on the first call, and later calls return the cached data; reloadGalss
	 * does not reread this file.
	 */
	public IniFile<SesamIni> loadSesameSetUp() throws ExceptionMelmevan {
		if (sesamini == null) {
			String filesesam = getGalssIniSesam();
			sesamini = FileManager.getInstance().createIniFile(new FileAccesseur(filesesam), SesamIni.class);
			sesamini.readFile();
		}
		return sesamini;
	}
	
	private void loadGalssSetUp() throws ExceptionMelmevan {
		if (galssSetUpini == null) {
			galssSetUpini = new LoadConfig().getModSSVIni();
		}
	}
	
	/**
	 * Falls back to the SSV section's ini path when the galss setup gives no sesam ini path.
	 */
	public String getGalssIniSesam() throws ExceptionMelmevan {
		String sesamIniPath = getModSSVIni().getGalssSetupConfig().getIniSesam();
		if (StringUtils.isEmpty(sesamIniPath)) {
			sesamIniPath = getModSSVIni().getSsv().getIniPath();
		}
		return sesamIniPath;
	}
	
	private String getGalssIniPathName() throws ExceptionMelmevan {
		return getModSSVIni().getGalssSetupConfig().getIniPathName();
	}
	
	private String getGalssServerName() throws ExceptionMelmevan {
		return getModSSVIni().getGalssSetupConfig().getServerName();
	}
	
	/**
	 * Builds the absolute server folder plus the server name; for example, folder "srv" and name
	 * "g.exe" give "<cwd>/srv/g.exe". With check false, a missing file is still returned, and init
	 * relies on this to pick its ini source.
	 */
	public File getServerPath(boolean check) throws ExceptionMelmevan {
		GalssSetUpConfig galssConfig = getModSSVIni().getGalssSetupConfig();
		
		File serverDir = new File(galssConfig.getServerPath());
		String galssPath = serverDir.getAbsolutePath() + File.separator + galssConfig.getServerName();
		File galssExe = new File(galssPath);
		
		if (check && !galssExe.exists()) {
			throw new GalssManagerException("Installation du galss non trouvée: " + galssExe.getPath(), null);
		}
		return galssExe;
	}
	
	/**
	 * Checks that the file exists, is a plain file and is executable, then builds a quoted path,
	 * the start or stop option and the index and type options. The numbers are appended directly
	 * to their options: for index 2 and type 1 the result is "\"path\" <start> <idx>2 <type>1".
	 */
	private String getGalssCmdIndexType( int index, int typeCanal,boolean demarrer) throws ExceptionMelmevan {
		
		File galssExe = getServerPath(true);
		
		if (!galssExe.isFile()) {
			throw new GalssManagerException(galssExe.getPath() + " : Fichier introuvable", null);
		}
		if (!galssExe.canExecute()) {
			throw new GalssManagerException(galssExe.getPath() + " : n'est pas un fichier executable", null);
		}
		
		GalssSetUpConfig galssConfig = getModSSVIni().getGalssSetupConfig();
		
		StringBuilder s = new StringBuilder();
		s.append("\"" + galssExe.getPath() + "\"").append(" ")
		 .append((demarrer ? galssConfig.getStartOption() : galssConfig.getStopOption())).append(" ")
		 .append(galssConfig.getIndexOption()).append(index).append(" ")
		 .append(galssConfig.getTypeOption()).append(typeCanal);
		return s.toString();
	}
	
	/**
	 * Port and channel type come from the reader's channel, and getCanal maps reader 0 to reader
	 * 1.
	 */
	private String getGalssCmd(int lecteur,boolean demarrer) throws ExceptionMelmevan {
		int index = getCanal(lecteur).portCom;
		int typeCanal = getCanal(lecteur).gettCanal();
		return getGalssCmdIndexType(index,typeCanal,demarrer);
	}
	
	/**
	 * Returns null when init fails, because the exception is handed to ignore and not rethrown.
	 */
	public final IniFile<GalssINI> getGini() {
		if (gini == null) {
			try {
				init();
			} catch (ExceptionMelmevan e) {
				ExceptionMelmevan.ignore(e, "init");
			}
		}
		return gini;
	}
	
	/**
	 * Creates a "galss" subfolder under the resolved sesam file folder, and any load error is
	 * rethrown wrapped in a FileException.
	 */
	public File getBackUpDir() throws ExceptionMelmevan {
		try	{
			if (sesamini == null) {
				loadSesameSetUp();
			}
			File resolved = FileTool.resolve(sesamini.getData().getServiceCommun().getFileRepertoire());
			File galssDir = new File(resolved, "galss");
			galssDir.mkdirs();
			return galssDir;
		} catch (ExceptionMelmevan e) {
			throw new FileException("repertoire", e, TypeFile.AUTRE);
		}
	}
	
	/**
	 * Resolves the table folder without creating it, and wraps errors the same way as
	 * getBackUpDir.
	 */
	public File getFolderSSV() throws ExceptionMelmevan {
		try {
			if (sesamini == null) {
				loadSesameSetUp();
			}
			return FileTool.resolve( sesamini.getData().getServiceCommun().getFileRepertoireTable());
		} 
		catch (ExceptionMelmevan e) {
			throw new FileException("repertoire", e, TypeFile.AUTRE);
		}
	}

	
	/**
	 * The setup ini must load before the sesam ini and before the path choice, since both take
	 * their paths from it.
	 */
	private void init() throws ExceptionMelmevan  {
		if (galssSetUpini == null) {
			loadGalssSetUp();
		}
		if (sesamini == null) {
			loadSesameSetUp();
		}
		
		Accesseur gfile = null;
		// When the server executable exists, the configured galss ini is used; otherwise the copy
		// that backupGalssIniToPCSC saves in the PCSC folder is used.
		if (getServerPath(false).exists()) {
			gfile = new FileAccesseur(getGalssIniPathName());
		}else {
			//galss.exe absent : utilisation du fichier du dossier PCSC
			gfile = new FileAccesseur(getGalssPCSCIniFile().getPath());
		}
		gini = FileManager.getInstance().createIniFile(gfile,GalssINI.class);
		gini.readFile();
	}
	
	private File getGalssPCSCIniFile() throws ExceptionMelmevan {
		return new File(getModSSVIni().getLecteurPCSCIniPath(), "galss_pcsc.ini");
	}

	/**
	 * Copies the loaded galss ini into the PCSC folder so that a later init without the server
	 * executable can read it. Nothing is copied if no ini is loaded or the two path strings are
	 * equal, as they are when init already used the PCSC copy. Errors are printed and not thrown.
	 */
	private void backupGalssIniToPCSC() {
		if (gini == null) {
			return;
		}
		try {
			File galssIniPCSC = getGalssPCSCIniFile();
			File galssIniF = new File(gini.getAccesseur().getName());
			/*
			 *  compare pour eviter d'écrire le source sur lui-meme
			 */
			if (galssIniPCSC.getPath().equals(galssIniF.getPath())) {
				return;
			}
			FileTool.copyFile(galssIniF, galssIniPCSC);
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Loads the setup ini on demand, so every path getter can be called before init.
	 */
	public final ModSSVINI getModSSVIni() throws ExceptionMelmevan  {
		if (galssSetUpini == null) {
			loadGalssSetUp();
		}
		return galssSetUpini.getData();
	}
	
	
	
	/**
	 * The first call runs the full init, which also loads the setup and sesam ini files.
	 */
	public final GalssINI getGalssIni() throws ExceptionMelmevan{
		if (gini == null) {
			init();
		}
		return gini.getData();
	}
	
	/**
	 * Reader 0 is treated as reader 1. Readers run from 1 to nbcanaux, so reader 3 reads canal[2].
	 */
	public Canal getCanal(int lecteur) throws ExceptionMelmevan {
		if (lecteur == 0)
			lecteur = 1;
		
		checkLecteur(lecteur);
		GalssINI galss = getGalssIni();
		//lecteur 1 correspond à l'indice 0 du tableau
		return galss.canal[lecteur-1];
	}
	
	
	/**
	 * Nom de la ressource : nom de la sous-section LAD en PSS,
	 * caractéristiques du canal en PCSC.
	 */
	private String getIDCanal(int lecteur,int numLad) throws ExceptionMelmevan {
		// For PCSC, numLad is ignored, so the logiciel, CPS and Vitale names all return the same
		// characteristics string. For PSS, an absent LAD gives "".
		Canal canal = getCanal(lecteur);
		String id = "";
		switch (canal.getRessourceProtocole()) {
		case PSS:	id = "";
					Canal.LAD ld = canal.findLad(numLad);
					if (ld != null) {
						id = ld.nomLad; 
					}
			break;
		case PCSC:	id =  canal.getCaracteristiques(); 
			break;
		default:
			break;
		}
		return id;
	}
	/**
	 * LAD 0 is the logiciel resource, LAD 1 is CPS and LAD 2 is Vitale. getNomRessource dispatches
	 * to these three methods.
	 */
	public String getLogicielName(int lecteur) throws ExceptionMelmevan {
		if (lecteur == 0)
			lecteur = 1;
		
		checkLecteur(lecteur);
		
		return getIDCanal(lecteur, 0);
	}
	
	public String getPSName(int i) throws ExceptionMelmevan {
		if (i == 0)
			i = 1;
		
		checkLecteur(i);
		return getIDCanal(i, 1);
	}
	
	
	public String getVitaleName(int i) throws ExceptionMelmevan {
		if (i == 0)
			i = 1;
		checkLecteur(i);
		return getIDCanal(i, 2);
	}
	
	
	
	@Override
	public void checkLecteur(int i) throws ExceptionMelmevan {
		
		// The bound is the nbcanaux value from the ini, not the length of the channel array.
		if (i >= 1 && i <= getGalssIni().nbcanaux) {
			return;
		}
		throw new GalssManagerException("Canal " + i + " inconnu", null);
	}
	
	/**
	 * The first call does a full init. Later calls reread only the galss file and reset its data,
	 * and the setup and sesam caches stay as they are.
	 */
	public void reloadGalss() throws ExceptionMelmevan  {
		if (gini == null) {
			init();
			return;
		}
		
		gini.readFile();
		gini.resetData();
	}

	public void reload() throws ExceptionMelmevan  {
		reloadGalss();
		
	}
	
	/**
	 * Writes one "cmd /c <command>" line per reader into start_galss.cmd or stop_galss.cmd in the
	 * backup folder, replacing that file. If building a command throws, the finally block still
	 * closes the file, which then holds only the earlier lines.
	 */
	public void writeGalssCmd(boolean demarrer) throws ExceptionMelmevan, IOException {
	
		//Liste de commande 
		int nbLecteur = nblecteur();

		File backUpDir = getBackUpDir ();
		
		String cmdFile = backUpDir.getAbsolutePath() + File.separator +(demarrer ? "start_galss.cmd" : "stop_galss.cmd");
		
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(cmdFile)));
		try {
			for (int lecteur=1; lecteur <= nbLecteur; lecteur++) {
				out.println("cmd /c "+getGalssCmd(lecteur,demarrer));
			}
		} finally {
			out.close();
		}
	}
	
	public void startGalss() throws IOException, ExceptionMelmevan {
		
		
		int nbLecteur = nblecteur();
		for (int lecteur = 1; lecteur <= nbLecteur; lecteur++) {
		 startGalss(lecteur);
		}
		
	}
	/**
	 * Each pass sends the stop command for one reader and then force-kills by image name.
	 */
	public void stopGalss() throws IOException, ExceptionMelmevan {
		int nbLecteur = nblecteur();
		for (int lecteur = 1; lecteur <= nbLecteur; lecteur++) {
			stopGalss(lecteur);
			killGalss();
		}
		
	}

	public void stopAllGalss(int[] indexL) throws ExceptionMelmevan {
		killGalss();
		
	}
	
	/**
	 * taskkill with /F and /IM ends every running process whose image name matches the server
	 * name, whatever its index. An IOException from exec is printed and not thrown.
	 */
	private void killGalss() throws ExceptionMelmevan {
		try {
			Runtime.getRuntime().exec("cmd /c taskkill /F /IM "+getGalssServerName());
			
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	public void stopAllGalss(int maxIndex) throws ExceptionMelmevan {
		// A maxIndex of 2 gives the array {0, 1, 2}.
		int[] indexL = new int[maxIndex+1];
		for (int i = 0; i<= maxIndex; i++) {
			indexL[i] = i;
		}
		stopAllGalss(indexL);
	}
	//Based On GalssIni
	public void startGalss(int lecteur) throws IOException, ExceptionMelmevan {
		// Port and channel type are read from the galss ini channel of this reader.
		int index = getCanal(lecteur).portCom;
		int typeCanal = getCanal(lecteur).gettCanal();
		startGalss(index,typeCanal);		
	}

	@Deprecated
	public void stopGalss(int lecteur) throws IOException, ExceptionMelmevan {
		int index = getCanal(lecteur).portCom;
		int typeCanal = getCanal(lecteur).gettCanal();
		stopGalss(index,typeCanal);
	}
	
	
	public void startGalss(int index,int typeCanal) throws IOException, ExceptionMelmevan {
		boolean demarrer = true;
		//Demarrage de galss
		
		String cmd = getGalssCmdIndexType(index, typeCanal,demarrer);	
		// Runtime.exec returns once the process is launched; it does not wait for the server or
		// report its exit status.
		Runtime.getRuntime().exec("cmd /c "+cmd);
	
	}
	
	@Deprecated
	public void stopGalss(int index,int typeCanal) throws ExceptionMelmevan, IOException {
		boolean demarrer = false;
		String cmd = getGalssCmdIndexType(index,typeCanal,demarrer);
		Runtime.getRuntime().exec("cmd /c "+cmd);
	}
	
	
	@Override
	public int nblecteur() throws ExceptionMelmevan {
		// The reader count is the nbcanaux entry of the galss ini.
		return getGalssIni().nbcanaux;
	}


	public void setNewGalss(RESSOURCE_PROTOCOLE protocole, int nbCanaux) throws ExceptionMelmevan {
		GalssSetUpConfig galssConfig = getModSSVIni().getGalssSetupConfig();
		// The 64-bit DLL is chosen when the server name starts with GALSVW64, compared in upper
		// case.
		boolean is64 = galssConfig.getServerName().toUpperCase().startsWith("GALSVW64");
		GalssINI.Protocole1 protocolePCSC = getGalssIni().protocolePCSC;
		protocolePCSC.nomLib1 = (is64 ? "PCSCW64.DLL" : "PCSCW32.DLL");
		
		// PSS empties the PCSC channel list, and PCSC lists channels 1 to nbCanaux, so nbCanaux 2
		// gives {1, 2}. Any other protocol leaves the list as it was. Only in-memory data changes
		// here.
		switch (protocole) {
		case PSS:protocolePCSC.listeCanaux = new int[0];
			break;
		case PCSC:
			protocolePCSC.listeCanaux = new int[nbCanaux];
			for (int n = 0; n < nbCanaux; n++) {
					//Canal.physique commence par 1
					protocolePCSC.listeCanaux[n] = (n+1);
			}
			break;
		default:
			break;
		}
	}

	public int setNewCanalSize(RESSOURCE_PROTOCOLE protocole, int nbCanaux, boolean bkeep) throws ExceptionMelmevan, IllegalAccessException {
		// With bkeep, the first min(nblecteur, nbCanaux) channels are kept; without it, only
		// channel 0 is kept, or none when nbCanaux is 0. A kept channel that is null or uses
		// another protocol is replaced by a default.
		int nbprevious = (bkeep ? nblecteur() : 1);
		if (nbprevious > nbCanaux ) {
			nbprevious = nbCanaux;
		}
		
		Canal[] prevCanal = getGalssIni().canal;
		
		Canal[] newCanal  = new Canal[nbCanaux];
		
		int i;
		for (i = 0; i < nbprevious ; i++) {
			newCanal[i] = prevCanal[i];
			if (prevCanal[i] == null || prevCanal[i].getRessourceProtocole() != protocole) {
				newCanal[i] = Canal.createDefaut(protocole,i);
			}
		}
		// Slots beyond the kept ones copy the new channel 0 when a stored one was kept, so added
		// readers inherit the first reader's settings in the requested protocol; otherwise they
		// get defaults. Example: one stored channel and nbCanaux 3 gives slots 1 and 2 as clones
		// of slot 0.
		if (i > 0 && prevCanal[0] != null) {
			for ( ; i < newCanal.length; i++) {
				newCanal[i] = newCanal[0].clone();
			}
		}else {
			for ( ; i < newCanal.length; i++) {
				newCanal[i] = Canal.createDefaut(protocole,i);
			}
		}
		
		
		// Array and count are set together so that checkLecteur and nblecteur see the new size.
		// synchronizeFromData updates the ini object only and does not write the file. The
		// returned i always equals nbCanaux, because both fill loops run to the end of the array.
		getGalssIni().canal = newCanal;
		getGalssIni().nbcanaux = nbCanaux;
		getGini().synchronizeFromData();
		return i;
	}

	public void updateCanalIndex(int lecteur, int portCOM) throws ExceptionMelmevan {
		Canal canal = getCanal(lecteur);
		// Changes memory only; updateGini persists the change.
		canal.portCom = portCOM;
		
	}
	
	public void createGalssPCSC(LecteurPCSCIni.LecteurPCSC lecteurCPS, LecteurPCSCIni.LecteurPCSC lecteurVitale) throws ExceptionMelmevan {
		int nblecteur;
		try {
			this.getGalssIni();
			// The configuration is always rebuilt with two channels. The getGalssIni call only
			// checks that the ini loads; a load failure ends the method without an exception.
			nblecteur = 2;
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
			return;
			
		}
		
		try {
			// Sets the DLL and a two-channel PCSC list, then resizes the channels while keeping
			// existing PCSC ones. The ini is then synchronized, written and copied to the PCSC
			// folder.
			setNewGalss(RESSOURCE_PROTOCOLE.PCSC, nblecteur);
			setNewCanalSize(RESSOURCE_PROTOCOLE.PCSC, nblecteur, true);
		} catch (IllegalAccessException e1) {
			throw new GalssManagerException("GalssIni - IllegalAccess ", e1);
		}
		try {
			IniFile<GalssINI> galssIniF = getGini();
			try {
				galssIniF.synchronizeFromData();
			} catch (IllegalAccessException e) {
				throw new GalssManagerException("GalssIni - IllegalAccess ", e);
			}
			// Writes to the file the ini was read from, which is either the configured path or the
			// PCSC copy.
			galssIniF.writeFile();
		} catch (ExceptionMelmevan e1) {
			throw new GalssManagerException("Galss.ini : Erreur de creation - nbCanaux : " + nblecteur, e1);
		}
		//sauvegarde de configuration lecteur 
		backupGalssIniToPCSC();
	}
	
	public void updateRessourcesName(int lecteur) throws ExceptionMelmevan {
		Canal canal = getCanal(lecteur);
		String suffix = Integer.toString(lecteur);
		// Matches the run of digits at the very end of the name.
		String pattern = "\\d+\\z";
		Pattern p = Pattern.compile(pattern);

		// LADs 0 to 2 get the reader number as a suffix. For reader 2, "LAD1" becomes "LAD2" and
		// "CPS" becomes "CPS2". A missing LAD throws after the earlier ones have already been
		// renamed in memory.
		for (int lad = 0; lad < 3; lad++) {
			Canal.LAD ld = canal.findLad(lad);
			if (ld == null) {
				throw new GalssManagerException("Galss.ini: canal " + lecteur +  "Sous-section LAD" + lad + "manquant", null);
			}
			Matcher m = p.matcher(ld.nomLad);
			if (m.find()) {
				ld.nomLad = m.replaceFirst(suffix);
			}else {
				ld.nomLad = ld.nomLad+suffix;
			}
		}
	}

	public void updateGini() throws ExceptionMelmevan {
		try {
			// If synchronizeFromData throws IllegalAccessException, writeFile is skipped and the
			// error is only printed.
			getGini().synchronizeFromData();
			getGini().writeFile();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public void bckUpGalss() throws ExceptionMelmevan {
			// The backup is named galss_bck.ini; the Str variants use galss_<str>.ini. Both live
			// in the backup folder.
			backupOrRestoreGalss("galss_bck.ini",true);
	}
	
	public void restoreGalss() throws ExceptionMelmevan {
		backupOrRestoreGalss("galss_bck.ini",false);
	}
	
	public void bckUpGalssStr(String str) throws ExceptionMelmevan {
		backupOrRestoreGalss("galss_"+str+".ini",true);
	}
	
	public void restoreGalssStr(String str) throws ExceptionMelmevan {
		backupOrRestoreGalss("galss_"+str+".ini",false);
	}
	
	/**
	 * A backup copies the configured galss ini to the backup file, and a restore copies it back,
	 * byte for byte through BinaryFile. The configured path is used even when init read the PCSC
	 * copy. The cached galss data is not refreshed, so call reloadGalss after a restore.
	 */
	private void backupOrRestoreGalss(String nomBackup,boolean backUp) throws ExceptionMelmevan {
		GalssSetUpConfig galssConfig = getModSSVIni().getGalssSetupConfig();
		
		File backUpDir = getBackUpDir();
		
		// getBackUpDir already calls mkdirs, so this branch runs only if that failed. A backup
		// retries mkdir, and a restore fails at once.
		if (!backUpDir.isDirectory()) {
			if (backUp && ! backUpDir.mkdir()) {
				String message = "Erreur : creation du repertoire " +  backUpDir;
				throw new OperationNonPermise(message);
			}
			else if (!backUp) {
				String message = "Erreur : repertoire " +  backUpDir + " inexistant";
				throw new OperationNonPermise(message);
			}
		}
		String galssIniFile = galssConfig.getIniPathName();
		String galssBckIniFile = backUpDir.getAbsolutePath() + File.separator + nomBackup;
		Accesseur copyfile;
		if (backUp) {
			/*
			 * Copie depuis le fichier du lecteur vers le backup
			 */
			copyfile = new FileAccesseur(galssIniFile,galssBckIniFile);
		}else {
			copyfile = new FileAccesseur(galssBckIniFile,galssIniFile);
		}
		BinaryFile bingalss = FileManager.getInstance().createBinaryFile(copyfile);
		
		bingalss.readFile();
		bingalss.writeFile();
	}


	public RESSOURCE_PROTOCOLE getRessourceProtocole(int ressource) throws ExceptionMelmevan  {
		GalssINI galss = getGalssIni();
		Canal canal = getCanal(ressource);
		// PCSC is returned when the PCSC section claims this reader through isProtocole1;
		// otherwise the result is PSS. isProtocole1 receives the original number, even though
		// getCanal maps 0 to 1.
		if (galss.protocolePCSC != null && galss.protocolePCSC.isProtocole1(ressource,canal)) {
			return RESSOURCE_PROTOCOLE.PCSC;
		}else {
			return RESSOURCE_PROTOCOLE.PSS;
		}
	}


	@Override
	public int getRessourceLecteur(int lecteur, RESSOURCE_LOGIQUE ressource) throws ExceptionMelmevan {
		GalssINI galss = getGalssIni();
		// Unlike getCanal, reader 0 is rejected here.
		checkLecteur(lecteur);
		if (galss.protocolePCSC != null) {
			int[] listeCanaux = galss.protocolePCSC.listeCanaux;
			// Returns the first PCSC channel that has a LAD for the resource. A channel number
			// above nbcanaux makes getCanal throw.
			for (int canal : listeCanaux) {
				if (getCanal(canal).findNomLad(ressource) != null) {
					return canal;
				}
			}
			
			// When no channel matches, LOGICIEL falls back to the reader, as does a list of zero
			// or one channels. With two or more channels, a missing CPS or Vitale resource throws.
			if (ressource == RESSOURCE_LOGIQUE.LOGICIEL) {
				return lecteur;
			}
			if (listeCanaux.length > 1) {
				throw new GalssManagerException("Galss.ini:   PCSC - ressource " + ressource.toString() + " manquante ", null);
			}else {
				return lecteur;
			}
		}else {
			return lecteur;
		}
		
		
	}


	public void updateRessourceLecteur(int lecteur, RESSOURCE_LOGIQUE logiciel, String nomLecteur) {
		
	}


	@Override
	public void detectRessources(RESSOURCE_LOGIQUE...ressource) throws ExceptionMelmevan {
		
		
	}


	@Override
	public String getNomRessource(int ressource, RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
		// Maps each logical resource to its LAD getter, and any other value yields "".
		switch (ressourceLogique) {
			case LOGICIEL:
						return getLogicielName(ressource);
			case CPS:	return getPSName(ressource);
			case VITALE:
						return getVitaleName(ressource);
		
			default:	return "";
		}
	}

	@Override
	public String lecteurInfo() throws ExceptionMelmevan {
		return getGalssIni().toinfoString();
	}
	
	public int filtreNbLecteur(FILIERE_SSV filiereSelection) throws ExceptionMelmevan {
		return nblecteur();
	}

	@Override
	public String getNomLecteur(int ressource, RESSOURCE_LOGIQUE ressourceLogique) throws ExceptionMelmevan {
		return "";
	}
	
	
}
