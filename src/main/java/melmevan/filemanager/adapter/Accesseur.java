package melmevan.filemanager.adapter;

import java.io.IOException;

/**
 * Acces au contenu d'un fichier : lu depuis une source, ecrit vers une cible.
 */
public interface Accesseur {

	boolean exist();

	/** Chemin de la source. */
	String getName();

	byte[] lire() throws IOException;

	void ecrire(byte[] contenu) throws IOException;
}
