package melmevan.tlsi.log;

import melmevan.filemanager.log.IFolder;
import melmevan.filemanager.log.ILogID;

/**
 * Identifiants des fichiers de log TLSI.
 */
public interface LogTlsi {
	/** Detection des lecteurs PC/SC et des cartes CPS. */
	ILogID.LogID logpcsc = new ILogID.LogID("tlsipcsc", 20, IFolder.DumpFolder.NULL);
}
