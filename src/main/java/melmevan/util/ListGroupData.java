package melmevan.util;

import melmevan.filemanager.log.info.LogInfo;

import java.util.ArrayList;

/**
 * Groupes convertis d'une liste de trames, dans leur ordre, avec l'erreur (log distant) trouvée parmi
 * les trames, ou null.
 */
public class ListGroupData extends ArrayList<GroupData> {
	private static final long serialVersionUID = 1L;

	private LogInfo logInfo = null;

	public ListGroupData() {
	}

	public LogInfo getLogInfo() {
		return logInfo;
	}

	void setLogInfo(LogInfo logInfo) {
		this.logInfo = logInfo;
	}
}
