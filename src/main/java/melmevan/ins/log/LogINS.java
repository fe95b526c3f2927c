package melmevan.ins.log;

import melmevan.filemanager.log.IFolder;
import melmevan.filemanager.log.ILogID;

/**
 * Identifiants des fichiers de log INS.
 */
public interface LogINS {
	/** Trace des commandes LECINS. */
	ILogID.LogID ins = new ILogID.LogID("ins", 20, IFolder.DumpFolder.DUMP);
}
