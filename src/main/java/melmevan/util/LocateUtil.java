package melmevan.util;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FileException;
import melmevan.filemanager.TypeFile;

import java.io.File;
import java.io.IOException;

public class LocateUtil {

	private LocateUtil() {
	}

	/**
	 * Dossier d'installation du module nommé : le dossier de ce nom dans le dossier courant ou dans
	 * l'un de ses parents, le plus proche d'abord ; "" s'il n'y en a pas.
	 */
	public static String findModule(String moduleName) throws ExceptionMelmevan {
		File dir;
		try {
			dir = new File(".").getCanonicalFile();
		} catch (IOException e) {
			throw new FileException(moduleName, e, TypeFile.AUTRE);
		}
		for (; dir != null; dir = dir.getParentFile()) {
			if (dir.getName().equals(moduleName)) {
				return dir.getPath();
			}
			File module = new File(dir, moduleName);
			if (module.isDirectory()) {
				return module.getPath();
			}
		}
		return "";
	}
}
