/*
 * Holds a file's bytes in memory: readFile replaces them from the accessor's source and writeFile
 * sends them to its target, with IO failures turned into ReadException or FileException of type
 * AUTRE.
 */
package melmevan.filemanager.binary;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.FileException;
import melmevan.exception.ReadException;
import melmevan.filemanager.TypeFile;
import melmevan.filemanager.adapter.Accesseur;

import java.io.IOException;

/**
 * Fichier binaire : ses octets sont lus depuis la source de l'accesseur et ecrits vers sa cible.
 */
public class BinaryFile {
	private final Accesseur accesseur;
	/**
	 * Empty until readFile succeeds, so calling writeFile before any read writes zero bytes.
	 */
	private byte[] contenu = new byte[0];

	public BinaryFile(Accesseur accesseur) {
		this.accesseur = accesseur;
	}

	public void readFile() throws ExceptionMelmevan {
		try {
			contenu = accesseur.lire();
		} catch (IOException e) {
			throw new ReadException(accesseur.getName(), e, TypeFile.AUTRE);
		}
	}

	public void writeFile() throws ExceptionMelmevan {
		try {
			accesseur.ecrire(contenu);
		} catch (IOException e) {
			throw new FileException("Ecriture " + accesseur.getName(), e, TypeFile.AUTRE);
		}
	}
}
