package melmevan.filemanager.log;

import melmevan.filemanager.log.info.LogInfo;

/**
 * Recoit les entrees de log (voir LogManager.addListener et systemListener).
 */
public interface LogListener {

	void add(LogInfo info);
}
