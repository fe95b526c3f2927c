/*
 * Finds which configured COM-port card readers answer and rewrites the Galss configuration to keep
 * only those. In AUTO mode, launch checks the Galss install, backs up galss.ini and runs
 * detectionAuto. detectionAuto reloads the reader list from the COMNativeManager singleton, builds
 * one COMLecteurResultat per reader and stops Galss. For each reader it then writes a galss.ini
 * whose single channel points at that reader's port and tries to read the reader's date through
 * SSVGestionConfig. Readers that answer are kept in LecteurCOM.ini and in a final galss.ini, then
 * Galss is restarted; GalssManager and COMNativeManager are shared singletons whose state these
 * steps change in sequence.
 */
package melmevan.detection;

import melmevan.SSVFunction.LoadDLL;
import melmevan.SSVFunction.SSVCaller;
import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroupReader;
import melmevan.SSVFunction.SSVGestionConfig;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.core.Console;
import melmevan.detection.exception.COMLecteurDetectException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.ini.IniFile;
import melmevan.lecteur.config.GalssManager;
import melmevan.service.IRessourceLecteur;
import melmevan.structure.GalssINI;
import melmevan.structure.LecteurCOMINI;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class COMLecteurDetect
{
   /**
    * AUTO runs detection in launch; MAP makes launch skip it and return 0.
    */
   public static enum DETECTION_MODE { AUTO, MAP }

	private DETECTION_MODE mode;
	private COMNativeManager comManager;
	private GalssManager galssManager;
	/**
	 * Index i holds the result for reader i+1; getLecteurResultats hands out this same list, so
	 * callers see later rebuilds.
	 */
	List<COMLecteurResultat> listLecteurs ;
	
	public COMLecteurDetect()
	{
		initGalss();
		comManager = null;
		mode = DETECTION_MODE.AUTO;
		listLecteurs = new LinkedList<COMLecteurResultat>();
	}

	private void initGalss() 
	{
		galssManager = GalssManager.getInstance();
	}

	public boolean checkInstallGalss(boolean throwErr) throws COMLecteurDetectException 
	{
		try {
			// Returns whether the server file named by the Galss configuration exists;
			// configuration errors are wrapped in COMLecteurDetectException.
			return galssManager.getServerPath(throwErr).exists(); 
		} catch (ExceptionMelmevan e1) {
			e1.printStackTrace();
			throw new COMLecteurDetectException("Configuration Galss ",e1);
		}
	}

	/**
	 * Fails if the Galss server is not installed, and backs up galss.ini before detection rewrites
	 * it. MAP mode does nothing here. Returns the number of valid readers (0 in MAP mode).
	 */
	public int launch() throws COMLecteurDetectException  
	{
		galssManager = GalssManager.getInstance();
		checkInstallGalss(true);
		int nbValidLecteur = 0;

		try {
			// backup du galss.ini courant
			Console.printGalss("Create backup galss.ini");
			galssManager.bckUpGalss();
		} catch (ExceptionMelmevan e1) {
			throw new COMLecteurDetectException("Galss.ini : Erreur Backup ",e1);
		}
	
		try 
		{
			switch (mode) {
			case AUTO:
				Console.printGalss("Detection automatique lecteurs");
				nbValidLecteur=detectionAuto();
				printInfo();
				break;
			case MAP:
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			throw e;
		}
		
		return nbValidLecteur;
	}

	/**
	 * Resizes the PSS Galss configuration to COM.length channels, maps channel i+1 to port COM[i],
	 * then copies the data into the ini file and writes it; e.g. COM {3,5} gives channel 1 on port
	 * 3 and channel 2 on port 5.
	 */
	private void createGalssIniFile(int COM[]) throws COMLecteurDetectException
	{
		boolean keepCanal=true;
			try {
				try {
					galssManager.setNewGalss(IRessourceLecteur.RESSOURCE_PROTOCOLE.PSS, COM.length);
					galssManager.setNewCanalSize(IRessourceLecteur.RESSOURCE_PROTOCOLE.PSS, COM.length, keepCanal);
				} catch (IllegalAccessException e1) {
					throw new COMLecteurDetectException("GalssIni - IllegalAccess ",e1);
				}
				for (int i = 0; i < COM.length;i++) {
					// Channels are numbered from 1, hence i+1.
					galssManager.updateCanalIndex(i+1,COM[i]);
					galssManager.updateRessourcesName(i+1);
				}
				IniFile<GalssINI> galssIniF = galssManager.getGini();
				try {
					galssIniF.synchronizeFromData();
				} catch (IllegalAccessException e) {
					throw new COMLecteurDetectException("GalssIni - IllegalAccess ",e);
				}
				galssIniF.writeFile();
			} catch (ExceptionMelmevan e1) {
				throw new COMLecteurDetectException("Galss.ini : Erreur de creation - nbCanaux : "+COM.length,e1);
			}	
		}

	/**
	 * Whatever numLecteur is, its port becomes the only channel of galss.ini; e.g. reader 3 on
	 * port 7 is written as channel 1 on port 7.
	 */
	private boolean verifierLecteur(int numLecteur,COMLecteurResultat res) throws COMLecteurDetectException
		{
			boolean ret=false;
			// Write Galss IniFile
			try {
				LecteurCOMINI.LecteurCOM lecteurCom = comManager.getLecteur(numLecteur);
				int COM[] = new int[1];
				COM[0]=lecteurCom.COM;
				try { // sauvegarde dans Galss.ini
					createGalssIniFile(COM );
				} catch (ExceptionMelmevan e1) {
					e1.printStackTrace();
					throw new COMLecteurDetectException("Erreur acces canal "+numLecteur+"Port "+lecteurCom.COM,e1);
				}					
			} catch (ExceptionMelmevan e1) {
				e1.printStackTrace();
				throw new COMLecteurDetectException("Erreur acces canal "+numLecteur,e1);
			}
			// tester lecture
			 try {
				// Channel 1, because the file just written holds only this reader.
				ret=verifierLectureDate(1,res);
			} catch (ExceptionMelmevan e) {
				throw new COMLecteurDetectException("Erreur acces canal "+numLecteur,e);

			}

			return ret;
		}

	/**
	 * Reads the SSV configuration into output zone 0 and, if group 61 is found, copies its fields
	 * into the reader's entry through parseLecteurInfo.
	 */
	private boolean verifierLecteurConfig(int numLecteur)	throws ExceptionMelmevan
	{
		boolean lecteurOk=false;

		comManager = COMNativeManager.getInstance();
		
		SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE();
		SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
		int retSSV=-1; // erreurs non reconnue
		
		try 
		{
			SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS);
			SSVGestionConfig cfgCmd = new SSVGestionConfig(jnicaller);
			retSSV = cfgCmd.lireConfig();
			
			byte[] rawConfigInfo = memS.getZone(0);
			
			if (rawConfigInfo != null)
			{
				// attacher l'info config au blockSeq
				SSVDataBlockSeq blockSeq = new SSVDataBlockSeq();
				blockSeq.attach(rawConfigInfo);

					// Groups are read up to group 61, and parseLecteurInfo accepts only group 61,
					// so any other group leaves lecteurOk false.
					List<SSVDataGroupReader> ssvGroups = SSVDataGroupReader.readGroupSeqStopAt(blockSeq, rawConfigInfo.length, 61);
					for(SSVDataGroupReader grp :ssvGroups)
					{
						if ( comManager.parseLecteurInfo(numLecteur,grp) )
						{
							lecteurOk=true;
						}
					}
				// lecteur non trouve
				if ( ! lecteurOk ) Console.printGalss(" test lecture configuration : canal "+numLecteur+" - pas de lecteur ");
				
			}
			
		} catch (ExceptionMelmevan e) {

			// retSSV stays -1 when lireConfig throws, so that case only logs; only a returned code
			// from 0x8000 to 0x8FFF makes this throw.
			if (retSSV < 0x8000)
			{
				Console.printGalss(" test lecture configuration : canal "+numLecteur+" - periph. non reconnu par les SSV");
			}
			else if (retSSV < 0x9000)
			{
				throw new COMLecteurDetectException("Galss.Ini : Erreur de configuration canal "+numLecteur,e);
			}
			else // autre erreurs  -- lecteurs non reconnu par le SSV
			{
				Console.printGalss(" test lecture configuration : canal "+numLecteur+" - periph. non reconnu par les SSV");
			}
		}

		return lecteurOk;
	}

	/**
	 * Success means the date read raised no exception; a read failure is logged and stored in res
	 * instead of thrown, while a failure resolving the resource name still propagates.
	 */
	protected boolean verifierLectureDate(int numLecteur,COMLecteurResultat res) throws ExceptionMelmevan
	{
		boolean lecteurOk=false;

		galssManager = GalssManager.getInstance();
		String nomRessourceLecteur = galssManager.getLogicielName(numLecteur);
		
		SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE();
		SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();

		SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS);
		SSVGestionConfig cfgCmd = new SSVGestionConfig(jnicaller);

		try {
		
			// Affichage date lecteur
			cfgCmd.lireDateLecteur(nomRessourceLecteur);
			
			// lireDateLecteur leaves the raw date in output zone 0, which formaterDate turns into
			// text.
			byte[] rawDateLecteur = memS.getZone(0);
			
			Console.printGalss("Date lecteur :" + cfgCmd.formaterDate(rawDateLecteur));
			lecteurOk=true;
		} catch (ExceptionMelmevan e) {

			// lecteur non trouve
			Console.printGalss(" test lecture date : canal "+numLecteur+" - pas de lecteur ");
			res.registerException(e);
		}
		return lecteurOk;
	}
	
	
	
	/**
	 * Returns the number of readers that answered; throws if the reader list cannot be read, Galss
	 * cannot be stopped, or the ini files cannot be rewritten.
	 */
	private int detectionAuto() throws COMLecteurDetectException
	{
		comManager = COMNativeManager.getInstance();
		galssManager = GalssManager.getInstance();
		
		List<Integer> lecteurValides = new LinkedList<Integer>();
		int nbValidCOM ;
		int nbLecteurCOM   = 0;
		int COM[];
		// Charger les caracteristiques des lecteurs a partir de comLecteur.ini
		try {
			comManager.refresh();
			nbLecteurCOM = comManager.getNbLecteur();
			COM = comManager.getCOM();
			Console.printGalss("Port Com :"+nbLecteurCOM);
			for (int i = 1 ; i <= nbLecteurCOM; i++)
				Console.printGalss(comManager.printLecteurInfo(i));
			
			// cree les objets de resultats 
			buildLecteurDesc();
			
		} catch (ExceptionMelmevan e1) {
			throw new COMLecteurDetectException("Erreur: Lecture du fichier de configuration des lecteurs LecteurCom.Ini",e1);
		}
		
		// arreter service galss
		try {
			galssManager.stopAllGalss(15);
		} catch (ExceptionMelmevan e1) {
			throw new COMLecteurDetectException("Erreur : fermeture du service Galss ",e1);
		}

		for (int lecteur=1; lecteur <= nbLecteurCOM; lecteur++)
		{
			// test lecture lecteur
					try {
						// Waits 5 seconds before each reader test; an interruption is only printed
						// and the test goes on.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					try{
						// listLecteurs was built in reader order by buildLecteurDesc, so reader n
						// sits at index n-1.
						COMLecteurResultat desc = listLecteurs.get(lecteur-1) ;
						desc.setLecteur(lecteur);
						if ( verifierLecteur(lecteur,desc) ) lecteurValides.add(lecteur);
					}catch (Exception e) {
						ExceptionMelmevan.ignore(e, "detectionAuto");
					}
			
			// After each reader the native library is ended and Galss stopped again; a stop
			// failure is only printed.
			LoadDLL.endDLL();

			try {
				galssManager.stopAllGalss(15);
			} catch (ExceptionMelmevan e) {
				e.printStackTrace();
			}

		}// Fin Boucle canal
		
		// Mettre a jour les lecteurs valides
		nbValidCOM=lecteurValides.size();
		if ( nbValidCOM == 0 ) Console.printGalss("Aucun lecteur trouv\u00e9");
		int validCOM[];
		try{
			// Keeps only the answering readers in test order and saves LecteurCOM.ini; e.g. with
			// readers 1 to 3 and only 2 answering, validCOM holds reader 2's port and the count
			// becomes 1.
			validCOM=comManager.validerLecteurs(lecteurValides);
			comManager.updateIniFile();
		}
		catch(ExceptionMelmevan e){
			e.printStackTrace();
			throw new COMLecteurDetectException("LecteurCom.Ini : Erreur de Mise a jour",e);
		}
		

		// galss.ini now gets one channel per valid port, or zero channels when none answered.
		createGalssIniFile(validCOM);

		// redemarrer le service
		try {
			try{				
				// A reload failure is only printed; the restart sequence still runs.
				galssManager.reloadGalss();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// COM was read before validation, so this passes every originally configured port.
			galssManager.stopAllGalss(COM);
			boolean demarrer = true;
			// The Galss command is written with false and then true before the service is started.
			galssManager.writeGalssCmd(!demarrer);
			galssManager.writeGalssCmd(demarrer);
			galssManager.startGalss();
		} catch (IOException e1) {
			
			e1.printStackTrace();
			throw new COMLecteurDetectException("Erreur de redemarrage du service Galss ",e1);
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
			throw new COMLecteurDetectException("Erreur de redemarrage du service Galss ",e);
		}

		return nbValidCOM;
	}

   public void printInfo()
   {
	   // Run after detection, this lists the readers that validerLecteurs kept; errors are only
	   // printed.
	   comManager = COMNativeManager.getInstance();
		try {
			int nbLecteur =comManager.getNbLecteur();
			Console.printGalss("Lecteurs detectes : "+nbLecteur);
			for (int lecteur=1;lecteur <=  nbLecteur; lecteur++ )
			{
				Console.printGalss(comManager.getLecteur(lecteur));
			}
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}
   }

	/**
	 * Replaces the results with one per configured reader in channel order. Returns the reader
	 * count.
	 */
	int buildLecteurDesc() throws ExceptionMelmevan
	{

		int nbLecteur = comManager.getNbLecteur();
		listLecteurs.clear();
		for (int i = 1;i <= nbLecteur ; i++)
		{
			// creer resultat
			COMLecteurResultat desc = new COMLecteurResultat(comManager.getLecteur(i));
			listLecteurs.add(desc);
		}
		return nbLecteur;		
		
	}
	public List<COMLecteurResultat> getLecteurResultats()
	{
		return listLecteurs;
	}

}
