package melmevan.ui.log;

import melmevan.util.ByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Côté module : garde les entrées de log et les écrit, une trame par ligne, dans la réponse à la
 * demande d'affichage du log d'un client.
 */
public class LogListenerService extends LogListenerUI {

	public LogListenerService(INotificationMessage notification) {
		super(notification);
	}

	/** Writes the last max entries, oldest first. */
	public void writeSegment(int max, ArrayList<ByteArray> out) {
		List<String> lignes = getCouples();
		for (String l : lignes.subList(Math.max(0, lignes.size() - max), lignes.size())) {
			out.add(new ByteArray(l));
		}
	}
}
