package melmevan.filemanager.log;

import melmevan.filemanager.log.info.LogInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs du programme, un LogFile par identite, dans le dossier des logs ("log" par defaut, relatif au
 * repertoire de travail). Les ecouteurs (addListener) recoivent les entrees des logs ; les ecouteurs
 * systeme (systemListener) recoivent les messages (message).
 */
public class LogManager {
	private static final ILogID.LogID MESSAGES = new ILogID.LogID("messages", 20, IFolder.DumpFolder.NULL);

	private static LogManager INSTANCE = null;
	private static String logFolder = "log";
	private static final List<LogListener> systemListeners = new CopyOnWriteArrayList<LogListener>();

	private final boolean fichiers;
	private final boolean console;
	private final Map<String, LogFile> logs = new HashMap<String, LogFile>();
	private final List<LogListener> listeners = new CopyOnWriteArrayList<LogListener>();

	private LogManager(boolean fichiers, boolean console) {
		this.fichiers = fichiers;
		this.console = console;
	}

	public static synchronized LogManager getInstance() {
		return getInstance(true, false);
	}

	/**
	 * Au premier appel fixe si les entrees sont ecrites dans les fichiers et recopiees sur la
	 * console ; ensuite les arguments sont sans effet.
	 */
	public static synchronized LogManager getInstance(boolean fichiers, boolean console) {
		if (INSTANCE == null) {
			INSTANCE = new LogManager(fichiers, console);
		}
		return INSTANCE;
	}

	/** Dossier des logs, a fixer avant la premiere ecriture. */
	public static synchronized void setLogFolder(String folder) {
		logFolder = folder;
	}

	public static void systemListener(LogListener l) {
		systemListeners.add(l);
	}

	public void addListener(LogListener l) {
		listeners.add(l);
	}

	public synchronized LogFile getLogFile(ILogID.LogID id) {
		LogFile lf = logs.get(id.getName());
		if (lf == null) {
			lf = new LogFile(this, id, fichiers ? new File(logFolder) : null);
			logs.put(id.getName(), lf);
		}
		return lf;
	}

	/** Message d'information : ecrit dans le log "messages" et transmis aux ecouteurs systeme. */
	public void message(String message) {
		LogInfo info = new LogInfo(0, message, LogInfo.Nature.INFO);
		getLogFile(MESSAGES).ecrire(info);
		for (LogListener l : systemListeners) {
			l.add(info);
		}
	}

	boolean isConsole() {
		return console;
	}

	void notifier(LogInfo info) {
		for (LogListener l : listeners) {
			l.add(info);
		}
	}
}
