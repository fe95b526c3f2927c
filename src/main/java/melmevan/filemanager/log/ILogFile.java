package melmevan.filemanager.log;

import melmevan.filemanager.log.info.LogInfo;

/**
 * Fichier de log.
 */
public interface ILogFile {

	void add(LogInfo info);
}
