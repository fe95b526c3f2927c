/*
 * Logs failures of the UI service as error entries.
 */
package melmevan.core.launch.service;

import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.info.LogInfo;

/**
 * Erreurs du service UI.
 */
public class LogErrService {

	public static void addErr(LogFile lf, Object ctx, Throwable e) {
		// A null ctx leaves no prefix; otherwise the line reads "ctx : exception".
		lf.add(new LogInfo(0, (ctx == null ? "" : ctx + " : ") + e, LogInfo.Nature.ERREUR));
	}
}
