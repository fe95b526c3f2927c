/*
 * Lazily created singleton that hands out IniFile, CSVFile and BinaryFile objects bound to a given
 * Accesseur, and caches the program directory.
 */
package melmevan.filemanager;

import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.binary.BinaryFile;
import melmevan.filemanager.csv.CSVFile;
import melmevan.filemanager.ini.IniFile;

import java.io.File;

/**
 * Fabrique des fichiers lus et ecrits par le programme.
 */
public class FileManager {
	private static FileManager INSTANCE = null;

	private File programLocation = null;

	private FileManager() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized FileManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FileManager();
		}
		return INSTANCE;
	}

	/**
	 * Repertoire du programme : le repertoire de travail, qui contient config/.
	 */
	public synchronized File getProgramLocation() {
		// Resolved from user.dir on the first call only; later changes to that property are not
		// seen.
		if (programLocation == null) {
			programLocation = new File(System.getProperty("user.dir")).getAbsoluteFile();
		}
		return programLocation;
	}

	public <T> IniFile<T> createIniFile(Accesseur file, Class<T> clazz) {
		return new IniFile<T>(file, clazz);
	}

	public <T> CSVFile<T> createCSVFile(Accesseur file, Class<T> clazz) {
		return new CSVFile<T>(file, clazz);
	}

	public BinaryFile createBinaryFile(Accesseur file) {
		return new BinaryFile(file);
	}
}
