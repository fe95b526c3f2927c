package melmevan.core.launch.listener;

import melmevan.core.launch.service.IServiceConstante;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Client du service UI d'un module. Sa tache execute les signaux mis en file, puis lit l'etat du
 * module (et ses notifications si elles sont demandees) chaque seconde, et previent l'affichage
 * quand l'etat change. Apres MAX_ECHECS echecs de suite le module ne repond plus et son etat devient
 * inconnu (null).
 */
public class UIServiceClient implements IServiceConstante {

	private static final long PERIODE = 1000;
	private static final int MAX_ECHECS = 3;

	public interface IUpdateStatus {
		void updateStatus();

		void displayNotification(NotificationQueue.NotificationMess mess);
	}

	private final String name;
	private final ConnectionServiceClient connexion;
	private final IUpdateStatus update;
	private final LogFile logFile;
	private final LinkedBlockingQueue<Runnable> signaux = new LinkedBlockingQueue<Runnable>();
	private Thread task;
	private volatile SERVER_STATUS servStatus = null;
	private volatile SC_STATUS scStatus = null;
	private volatile String user = "";
	private volatile int echecs = 0;
	private volatile boolean notify = false;
	private long derniereNotif = -1;

	public UIServiceClient(String name, ConnectionServiceClient c, IUpdateStatus cb, LogFile lf) {
		this.name = name;
		this.connexion = c;
		this.update = cb;
		this.logFile = lf;
	}

	public boolean isNotify() {
		return notify;
	}

	public void createTask() {
		task = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Runnable r = signaux.poll(PERIODE, TimeUnit.MILLISECONDS);
						if (r != null) {
							r.run();
						}
					} catch (InterruptedException e) {
						return;
					}
					SERVER_STATUS avant = servStatus;
					refreshStatus();
					if (notify) {
						lireNotifications();
					}
					if (avant != servStatus) {
						update.updateStatus();
					}
				}
			}
		}, "client:" + name);
		task.setDaemon(true);
		task.start();
	}

	public void exitTask() {
		if (task != null)
			task.interrupt();
	}

	public void sendSignal(Runnable r) {
		signaux.add(r);
	}

	/**
	 * "STATUS|&lt;SERVER_STATUS&gt;|&lt;SC_STATUS&gt;".
	 */
	public void refreshStatus() {
		try {
			ByteArray[] st = premiere(envoyer("STATUS"));
			servStatus = EnumUtil.getEnumValue(SERVER_STATUS.class, champ(st, 1));
			scStatus = EnumUtil.getEnumValue(SC_STATUS.class, champ(st, 2));
			echecs = 0;
		} catch (ExceptionMelmevan e) {
			if (++echecs >= MAX_ECHECS) {
				servStatus = null;
				scStatus = null;
			}
		}
	}

	public void refreshUser() {
		try {
			user = champ(premiere(envoyer("USER")), 1);
		} catch (ExceptionMelmevan e) {
			logFile.add(e.createLogInfo());
		}
	}

	public SC_STATUS getScStatus() {
		return scStatus;
	}

	public SERVER_STATUS getServStatus() {
		return servStatus;
	}

	public boolean serverClosed() {
		return servStatus == SERVER_STATUS.SERV_CLOSED;
	}

	public boolean serverNotResponding() {
		return echecs >= MAX_ECHECS;
	}

	/**
	 * Envoie un signal au module ; une trame d'erreur en reponse devient une exception.
	 */
	public ArrayList<ByteArray> sendCmd(ISignalEvent ev) throws ExceptionMelmevan {
		ArrayList<ByteArray> rep = sendCmd(SERVICE_CMD.SIGNAL.name(), ev.name());
		if (!rep.isEmpty() && LogInfo.isRemoteLog(rep.get(0))) {
			LogInfo li = LogInfo.remoteLog(rep.get(0));
			throw new OperationNonPermise(li == null ? rep.get(0).convertToString() : li.writeDisplayMessage());
		}
		return rep;
	}

	public ArrayList<ByteArray> sendCmd(String... cmd) throws ExceptionMelmevan {
		return envoyer(String.join("|", cmd));
	}

	/**
	 * Active ou coupe la lecture des notifications ; a l'activation, seules les suivantes seront
	 * lues.
	 */
	public void sendCmdNotify(boolean on) {
		synchronized (this) {
			derniereNotif = -1;
		}
		notify = on;
	}

	/**
	 * Les lignes du log du module, sans la trame d'entete "SHOWLOG".
	 */
	public ArrayList<ByteArray> sendCmdShowLog() throws ExceptionMelmevan {
		ArrayList<ByteArray> rep = envoyer(SERVICE_CMD.SHOWLOG.name());
		return new ArrayList<ByteArray>(rep.subList(Math.min(1, rep.size()), rep.size()));
	}

	/**
	 * "NOTIFY|&lt;derniere lue&gt;" : la reponse donne le numero de la derniere notification puis
	 * une trame "TYPE|message" par nouvelle notification. Une seule est affichee par periode, pour
	 * qu'un message vide qui suit (fin de commande) n'efface pas aussitot les precedents.
	 */
	private synchronized void lireNotifications() {
		try {
			ArrayList<ByteArray> rep = sendCmd(SERVICE_CMD.NOTIFY.name(), Long.toString(derniereNotif));
			derniereNotif = Long.parseLong(champ(premiere(rep), 1)) - Math.max(0, rep.size() - 2);
			for (ByteArray b : rep.subList(1, Math.min(2, rep.size()))) {
				String t = b.convertToString();
				int sep = t.indexOf('|');
				update.displayNotification(new NotificationQueue.NotificationMess(
						EnumUtil.getEnumValue(TYPE_MESSAGE.class, t.substring(0, sep)), t.substring(sep + 1)));
			}
		} catch (ExceptionMelmevan | RuntimeException e) {
			logFile.add(new OperationNonPermise(e).createLogInfo());
		}
	}

	private ArrayList<ByteArray> envoyer(String cmd) throws ExceptionMelmevan {
		ArrayList<ByteArray> req = new ArrayList<ByteArray>();
		req.add(new ByteArray(cmd));
		return connexion.envoyer(req);
	}

	private static ByteArray[] premiere(ArrayList<ByteArray> rep) throws ExceptionMelmevan {
		if (rep.isEmpty()) {
			throw new OperationNonPermise("reponse vide du service");
		}
		return rep.get(0).split((byte) '|');
	}

	private static String champ(ByteArray[] t, int i) {
		return i < t.length ? t[i].convertToString() : "";
	}
}
