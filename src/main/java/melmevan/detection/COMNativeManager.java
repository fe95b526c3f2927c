/*
 * Holds, as one shared instance, the COM reader list stored in LecteurCOM.ini under a "detect"
 * directory inside the common service file directory of the Sesam setup. The first data access
 * runs init, which loads the ModSSV ini, has the native create_Lecteur_COM_Ini produce the file at
 * that path, and reads it into an IniFile. refresh re-runs that sequence, but only after a first
 * load. Readers are numbered from 1 through the accessors, and validerLecteurs with updateIniFile
 * replace the list and write it back. The static block loads the native library when the class is
 * initialised.
 */
package melmevan.detection;

import melmevan.SSVFunction.LoadDLL;
import melmevan.SSVFunction.SSVDataGroupReader;
import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FatalException;
import melmevan.exception.IdentifiantInconnuException;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.filemanager.ini.IniFile;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.LoadConfig;
import melmevan.lecteur.config.ModSSVINI;
import melmevan.structure.LecteurCOMINI;
import melmevan.structure.SesamIni;
import melmevan.util.SINGLETON;
import melmevan.util.file.FileTool;

import java.io.File;
import java.util.List;

public class COMNativeManager implements SINGLETON
{
	private static COMNativeManager INSTANCE;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized COMNativeManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new COMNativeManager();
		}
		return INSTANCE;
	}

	private COMNativeManager()
	{
	}

	IniFile<LecteurCOMINI> lecteurComIni = null;
	IniFile<ModSSVINI> modSSVIni = null;
   public native int create_Lecteur_COM_Ini(String comIniPathName);

	/**
	 * The file must be produced natively before readFile, so the data reflects that run; brefresh
	 * then allows refresh to repeat it.
	 */
	private void init() throws ExceptionMelmevan
	{
		if (modSSVIni == null)
		{
			loadModSSVIni();
		}

		String comIniFile = makeComIniPathName();
		create_Lecteur_COM_Ini(comIniFile);

		
		// chargement du fichier ini (persistance)

		Accesseur gfile = new FileAccesseur(comIniFile);
		
		// creer une instance d'adapter
		lecteurComIni = FileManager.getInstance().createIniFile(gfile, LecteurCOMINI.class);
		lecteurComIni.readFile();
		brefresh = true;
	}

	private void loadModSSVIni() throws ExceptionMelmevan
	{
		if (modSSVIni == null)
		{
			modSSVIni = new LoadConfig().getModSSVIni();
			modSSVIni.readFile();
		}
	}

	public final ModSSVINI getModSSVIni() throws ExceptionMelmevan
	{
		if (modSSVIni == null)
		{
			loadModSSVIni();
		}
		return modSSVIni.getData();
	}

	IniFile<SesamIni> sesamini = null;
	/*
	 * Obtenir le repertoire "detect" sous le repertoire de fichiers du service commun (cree si absent)
	 */
	public File getDetectDir() throws ExceptionMelmevan
	{
		if (sesamini == null)
		{
			loadSesameSetUp();
		}
		File resolved = FileTool.resolve(sesamini.getData().getServiceCommun().getFileRepertoire());
		File detectDir = new File(resolved, "detect");
		detectDir.mkdirs();
		return detectDir;
	}

	private void loadSesameSetUp() throws ExceptionMelmevan
	{
		if (sesamini == null)
		{
			sesamini = GalssManager.getInstance().loadSesameSetUp();
		}
	}

	private String makeComIniPathName() throws ExceptionMelmevan
	{
		File comIniDir = getDetectDir();
		// getDetectDir already tried mkdirs, so this branch acts only if that failed; a second
		// failure throws OperationNonPermise.
		if (!comIniDir.isDirectory())
		{
			if (!comIniDir.mkdir())
			{
				String message = "Erreur : creation du repertoire " + comIniDir;
				throw new OperationNonPermise(message);
			}
		}

		StringBuffer iniPathName = new StringBuffer();
		iniPathName.append(comIniDir.getAbsolutePath());
		iniPathName.append(File.separator);
		iniPathName.append("LecteurCOM.ini");
		return iniPathName.toString();
	}

	public final LecteurCOMINI getLecteurCOMIni() throws ExceptionMelmevan
	{
		// Lazily loads the ini on first access through init.
		if (lecteurComIni == null)
			init();
		return lecteurComIni.getData();
	}

	public final IniFile<LecteurCOMINI> getIniFile()
	{
		// Stays null until some data accessor has triggered init.
		return lecteurComIni;
	}

	public void checkNumLecteur(int i) throws ExceptionMelmevan
	{
		// Valid numbers run from 1 to nbLecteurs; getNbLecteur itself triggers loading.
		if (i < 1 || i > getNbLecteur())
		{
			throw new IdentifiantInconnuException("Canal " + i + " inconnu", null, 1);
		}

	}

	public int getNbLecteur() throws ExceptionMelmevan
	{
		return getLecteurCOMIni().nbLecteurs;
	}

	public LecteurCOMINI.LecteurCOM getLecteur(int indice) throws ExceptionMelmevan
	{
		// 0 is treated as reader 1, so getLecteur(0) returns the first entry; negative numbers
		// still throw.
		if (indice == 0) indice = 1;

		checkNumLecteur(indice);
		LecteurCOMINI com_Ini = getLecteurCOMIni();
		return com_Ini.lecteurCOM[indice-1];
	}

	public int[] getCOM() throws ExceptionMelmevan
	{
		int[] COM = new int[getNbLecteur()];
		for (int i=0;i<COM.length;i++)
		{
			COM[i]  = getLecteur(i+1).COM;
		}
		return COM;
	}

	/**
	 * Returns the 1-based number of the first reader on that port, or -1 when none matches.
	 */
	public int findLecteur(int COM) throws ExceptionMelmevan
	{
		LecteurCOMINI com_Ini = getLecteurCOMIni();
		int nbLecteurs = getLecteurCOMIni().nbLecteurs;
		for (int i = 0; i < nbLecteurs; i++)
			if (com_Ini.lecteurCOM[i].COM == COM)
			{
				return i+1;
			}
		return -1;
	}

	public boolean parseLecteurInfo(int numLecteur, SSVDataGroupReader group) throws ExceptionMelmevan
	{
		if (group.getNumGroup() != 61)
		{
			return false;
		}
		LecteurCOMINI.LecteurCOM lecteur = getLecteur(numLecteur);
		// Fields 0, 1 and 2 of group 61 fill constructeur, typeLecteur and serialNumber of the
		// reader's entry.
		lecteur.constructeur = group.getField(0);
		lecteur.typeLecteur = group.getField(1);
		lecteur.serialNumber = group.getField(2);

		return true;
	}

	public String printLecteurInfo(int numLecteur) throws ExceptionMelmevan
	{
		return getLecteur(numLecteur).toString();
	}

	/**
	 * Entries are 1-based reader numbers; all lookups run against the old array before it is
	 * replaced, so the order of the list becomes the new numbering and an empty list leaves zero
	 * readers.
	 */
	public int[] validerLecteurs(List<Integer> orderedLecteurList) throws ExceptionMelmevan
	{
		int nbValid = orderedLecteurList.size();
		LecteurCOMINI.LecteurCOM validLecteurA[]  = new LecteurCOMINI.LecteurCOM[nbValid];
		int COM[] = new int[nbValid];
		for (int i=0;i<orderedLecteurList.size();i++)
		{
			validLecteurA[i] = getLecteur(orderedLecteurList.get(i));
			COM[i] =validLecteurA[i].COM;
		}
		getLecteurCOMIni().nbLecteurs = nbValid;
		getLecteurCOMIni().lecteurCOM = validLecteurA;
		
		return COM;
	}

	public void updateIniFile() throws ExceptionMelmevan
	{
		try
		{
			// A reflection failure is only printed and the file is still written.
			lecteurComIni.synchronizeFromData();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		lecteurComIni.writeFile();
	}
	static { // Chargement librairie JNI - COM lecteur
		LoadDLL.loadDLL();
		LoadDLL.scanClass(COMNativeManager.class);
	}
	/**
	 * Static and false until the first init, so calling refresh before any data access does
	 * nothing; a later detection run that calls refresh regenerates and rereads the file.
	 */
	private static boolean brefresh = false;

	public synchronized void refresh() throws ExceptionMelmevan
	{

		try
		{
			if (brefresh)
				init();

		} catch (ExceptionMelmevan e)
		{
			Console.printException(e);
			// Any load failure is printed, then rethrown as a FatalException.
			throw new FatalException("comLecteur.ini", e);
		}
	}

}
