package melmevan.ui.log;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.LogListener;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.util.ByteArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Garde en mémoire les dernières entrées de log (une ligne "date message" chacune) pour la fenêtre
 * de log. Côté client, les lignes viennent du module par receveSegment.
 */
public class LogListenerUI implements LogListener {

	public static final int MAX_ENTRIES = 1000;

	private final LinkedList<String> couples = new LinkedList<>();

	protected final INotificationMessage notification;

	public LogListenerUI(INotificationMessage notification) {
		this.notification = notification;
	}

	@Override
	public void add(LogInfo info) {
		String ligne = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " " + info.writeDisplayMessage();
		synchronized (couples) {
			couples.add(ligne);
			if (couples.size() > MAX_ENTRIES) {
				couples.removeFirst();
			}
		}
	}

	public void clear() {
		synchronized (couples) {
			couples.clear();
		}
	}

	/** Refresh hook called by ShowLog before it shows the entries; local entries need none. */
	public void updateCouples() {
	}

	public List<String> getCouples() {
		synchronized (couples) {
			return new ArrayList<>(couples);
		}
	}

	/**
	 * Takes back the lines sent by the module (one frame each). An error frame is shown as a
	 * notification and raised.
	 */
	public void receveSegment(ArrayList<ByteArray> segments) throws ExceptionMelmevan {
		for (ByteArray bt : segments) {
			if (LogInfo.isRemoteLog(bt)) {
				LogInfo li = LogInfo.remoteLog(bt);
				String msg = li == null ? bt.convertToString() : li.writeDisplayMessage();
				notification.showBallonTooltips(msg);
				throw new OperationNonPermise(msg);
			}
			synchronized (couples) {
				couples.add(bt.convertToString());
			}
		}
	}
}
