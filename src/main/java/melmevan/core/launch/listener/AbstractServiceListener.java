/*
 * Base of a module's UI service: it answers one-request-per-connection queries from local clients
 * and runs a background loop for token-file signals. attach must come before createTask, start and
 * stop, because the loop, request handling and shutdown all use the callback and the communication
 * listener it sets. start opens the listener, starts the loop thread and then blocks until
 * listening ends; stop clears the active flag, interrupts the loop, closes listening and calls
 * release. Requests reach traiter from CommunicationServiceListener, unknown commands go to the
 * subclass through traitementService, and notifications posted by the module wait in a shared
 * queue that NOTIFY requests read.
 */
package melmevan.core.launch.listener;

import melmevan.communication.LogString;
import melmevan.core.launch.LaunchModules;
import melmevan.core.launch.service.IServiceConstante;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.serveur.traitement.ComputeVersion;
import melmevan.net.server.Server;
import melmevan.ui.log.LogListenerService;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Service UI d'un module : repond aux clients de la barre des taches (etat, log, signaux,
 * notifications, a propos) et, chaque seconde, execute les signaux deposes en fichiers jetons dans
 * le repertoire du module puis appelle update() de l'affichage.
 */
public abstract class AbstractServiceListener implements IServiceConstante {

	/**
	 * Pause between two passes of the token loop, in milliseconds.
	 */
	private static final long PERIODE = 1000;

	public interface IServiceCallBack {
		IServiceConstante.ISignalEvent[] getSignals();

		int callBack(IServiceConstante.ISignalEvent sig);

		void update();
	}

	protected final String name;
	protected final LogFile logFile;
	private final NotificationQueue notifications = new NotificationQueue();
	private IServiceCallBack callBack;
	private CommunicationServiceListener listener;
	private Thread task;
	/**
	 * Volatile because start and stop write it from threads other than the loop that reads it.
	 */
	private volatile boolean actif = false;

	protected AbstractServiceListener(String name, LogFile lf) {
		this.name = name;
		this.logFile = lf;
	}

	public abstract Server getServer();

	public abstract int traitementShowLog(ByteArray[] cmd, ArrayList<ByteArray> lstSend);

	/** Requete du service que la classe de base ne traite pas. */
	public abstract int traitementService(ByteArray[] cmd, ArrayList<ByteArray> lstSend);

	/** Libere les ressources du module a l'arret du service. */
	public abstract void release();

	public void attach(IServiceCallBack cb, CommunicationServiceListener csl) {
		this.callBack = cb;
		this.listener = csl;
		// Points the listener back at this service, so its requests reach traiter even if the
		// listener was built with another service.
		csl.setServiceListener(this);
	}

	public void createTask() {
		task = new Thread(new Runnable() {
			@Override
			public void run() {
				// The directory is resolved once per loop run; if the module config lookup fails,
				// the working directory is used.
				File dir = repertoireModule();
				while (actif) {
					for (IServiceConstante.ISignalEvent sig : callBack.getSignals()) {
						// A signal runs only when its token file exists and this loop deletes it,
						// so each dropped token triggers the callback once.
						if (new File(dir, sig.getTokenName()).delete()) {
							callBack.callBack(sig);
						}
					}
					callBack.update();
					try {
						Thread.sleep(PERIODE);
					} catch (InterruptedException e) {
						// stop interrupts the sleep, which ends the loop at once instead of at the
						// next check of actif.
						return;
					}
				}
			}
		}, "service:" + name);
		// Daemon, so this loop alone does not keep the JVM running.
		task.setDaemon(true);
	}

	private File repertoireModule() {
		try {
			return new File(new LaunchModules(MyProperties.getModuleDir()).getModulesIni().getModule(name).getDir());
		} catch (ExceptionMelmevan e) {
			logFile.add(e.createLogInfo());
			return new File(LaunchModules.getCurrentFolder());
		}
	}

	/**
	 * Ouvre l'ecoute des clients et sert jusqu'a stop().
	 */
	public void start() {
		// Set before opening so the loop runs once started; it is reset if opening fails, and the
		// task is then never started.
		actif = true;
		try {
			listener.open();
		} catch (ExceptionMelmevan e) {
			actif = false;
			logFile.add(e.createLogInfo());
			return;
		}
		task.start();
		// Blocks the caller until the server thread ends, normally through stop.
		listener.attendre();
	}

	public void stop() {
		actif = false;
		if (task != null)
			task.interrupt();
		// listener is used without a null check, so stop needs attach to have run.
		listener.close();
		release();
	}

	public void printMessage(IServiceConstante.TYPE_MESSAGE type, String message, String title) {
		printMessage(type, title + " : " + message);
	}

	public void printMessage(IServiceConstante.TYPE_MESSAGE type, String message) {
		logFile.add(new LogInfo(0, type + " " + message, LogInfo.Nature.INFO));
	}

	public void printMessageError(String message, String title) {
		logFile.add(new LogInfo(0, title + " : " + message, LogInfo.Nature.ERREUR));
	}

	public void postNewMessage(NotificationQueue.NotificationMess m) {
		notifications.post(m);
	}

	/**
	 * Les dernieres entrees du log, au plus max, une trame chacune.
	 */
	protected void createSegment(LogListenerService log, int max, ArrayList<ByteArray> lstSend) {
		log.writeSegment(max, lstSend);
	}

	/**
	 * Reponse a une requete : sa premiere trame est "COMMANDE|valeur|...". Une erreur devient une
	 * trame de log distant.
	 */
	void traiter(ArrayList<ByteArray> requete, ArrayList<ByteArray> reponse) {
		// An empty request gets an empty response.
		if (requete.isEmpty()) {
			return;
		}
		ByteArray[] cmd = requete.get(0).split((byte) '|');
		// The second field, or an empty string, is the argument used by SIGNAL and NOTIFY.
		String arg = cmd.length > 1 ? cmd[1].convertToString() : "";
		SERVICE_CMD c = EnumUtil.getEnumValue(SERVICE_CMD.class, cmd[0].convertToString());
		try {
			// When no SERVICE_CMD matched, the whole request goes to the subclass.
			if (c == null) {
				traitementService(cmd, reponse);
				return;
			}
			switch (c) {
			case STATUS:
				reponse.add(status());
				break;
			case USER:
				LogString user = new LogString(c.name());
				user.append(System.getProperty("user.name"));
				reponse.add(user.getLogginByteArray());
				break;
			case SHOWLOG:
				// l'entete garde la reponse non vide quand le log l'est
				reponse.add(new LogString(c.name()).getLogginByteArray());
				traitementShowLog(cmd, reponse);
				break;
			case SIGNAL:
				signal(arg, reponse);
				break;
			case NOTIFY:
				// A non-numeric argument throws NumberFormatException, which the catch below
				// answers as a parameter error frame.
				notifications.write(Long.parseLong(arg), reponse);
				break;
			case APROPOS:
				LogString apropos = new LogString(c.name());
				apropos.append(name);
				reponse.add(apropos.getLogginByteArray());
				// Version frames follow the frame carrying the module name.
				ComputeVersion.versions(reponse);
				break;
			}
		} catch (ExceptionMelmevan e) {
			reponse.add(e.createLogInfo().writeRemoteLog());
		} catch (NumberFormatException e) {
			reponse.add(new ParameterException("Numero invalide : \"" + arg + "\"", 1).createLogInfo().writeRemoteLog());
		}
	}

	/**
	 * "STATUS|&lt;SERVER_STATUS&gt;|&lt;SC_STATUS&gt;".
	 */
	private ByteArray status() {
		Server s = getServer();
		// No server yields SERV_CLOSED; a server that exists but is not open yields SERV_STOPPED.
		SERVER_STATUS st = s == null ? SERVER_STATUS.SERV_CLOSED : s.isOpen() ? SERVER_STATUS.SERV_OPEN : SERVER_STATUS.SERV_STOPPED;
		LogString ls = new LogString(SERVICE_CMD.STATUS.name());
		ls.append(st.name());
		// The second field is SC_STARTED only when the server is open.
		ls.append((st == SERVER_STATUS.SERV_OPEN ? SC_STATUS.SC_STARTED : SC_STATUS.SC_STOPPED).name());
		return ls.getLogginByteArray();
	}

	private void signal(String nom, ArrayList<ByteArray> reponse) throws ParameterException {
		for (IServiceConstante.ISignalEvent sig : callBack.getSignals()) {
			// Matched on the signal name, not its token file name; the first match runs and is
			// echoed back as SIGNAL|name.
			if (sig.name().equals(nom)) {
				callBack.callBack(sig);
				LogString ls = new LogString(SERVICE_CMD.SIGNAL.name());
				ls.append(nom);
				reponse.add(ls.getLogginByteArray());
				return;
			}
		}
		// An unknown name reaches the client as a remote log frame through traiter's catch.
		throw new ParameterException("Signal inconnu:\"" + nom + "\"", 1);
	}
}
