package melmevan.filemanager.log;

/**
 * Dossier des traces de commande d'un log.
 */
public interface IFolder {

	/** NULL : traces ecrites dans le log lui-meme ; DUMP : un fichier par trace sous dump/nom du log. */
	public enum DumpFolder {
		NULL, DUMP
	}
}
