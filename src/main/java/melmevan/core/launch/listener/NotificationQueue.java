package melmevan.core.launch.listener;

import melmevan.communication.LogString;
import melmevan.core.launch.service.IServiceConstante;
import melmevan.util.ByteArray;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Notifications du module pour ses clients, numerotees ; chaque client lit celles qui suivent la
 * derniere qu'il a vue. Seules les MAX dernieres sont gardees.
 */
public class NotificationQueue {

	private static final int MAX = 100;

	public static class NotificationMess {
		private final IServiceConstante.TYPE_MESSAGE type;
		private final String message;

		public NotificationMess(IServiceConstante.TYPE_MESSAGE type, String message) {
			this.type = type;
			this.message = message;
		}

		public IServiceConstante.TYPE_MESSAGE getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}
	}

	private final LinkedList<NotificationMess> messages = new LinkedList<NotificationMess>();
	private long dernier = 0;

	public synchronized void post(NotificationMess m) {
		messages.add(m);
		dernier++;
		if (messages.size() > MAX) {
			messages.removeFirst();
		}
	}

	/**
	 * Trame "NOTIFY|&lt;numero de la derniere&gt;" puis une trame "TYPE|message" par notification
	 * de numero superieur a apres (aucune si apres est negatif : le client se synchronise).
	 */
	public synchronized void write(long apres, ArrayList<ByteArray> out) {
		LogString entete = new LogString(IServiceConstante.SERVICE_CMD.NOTIFY.name());
		entete.append(Long.toString(dernier));
		out.add(entete.getLogginByteArray());
		if (apres < 0) {
			return;
		}
		long premier = dernier - messages.size() + 1;
		for (int i = (int) Math.max(0, apres + 1 - premier); i < messages.size(); i++) {
			LogString ls = new LogString(messages.get(i).getType().name());
			ls.append(messages.get(i).getMessage());
			out.add(ls.getLogginByteArray());
		}
	}
}
