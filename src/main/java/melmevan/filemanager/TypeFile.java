package melmevan.filemanager;

/**
 * Nature d'un fichier signalee dans les erreurs de fichier.
 */
public enum TypeFile {
	CVS, INI, AUTRE
}
