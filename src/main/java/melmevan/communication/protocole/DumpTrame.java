/*
 * Builds a text trace of one exchange, starting with the peer name and adding one line per frame,
 * and gives it to the log file as a single INFO entry on close.
 */
package melmevan.communication.protocole;

import melmevan.filemanager.log.IDump;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.util.ByteArray;

import java.util.List;

/**
 * Trace d'un echange : les trames recues et envoyees, ecrites en une entree de log a la fermeture.
 */
public class DumpTrame implements IDump {

	private final LogFile logFile;
	private final StringBuilder texte;
	private boolean ferme = false;

	public DumpTrame(LogFile logFile, String correspondant) {
		this.logFile = logFile;
		this.texte = new StringBuilder(correspondant);
	}

	/**
	 * The direction prefix is ">" for frames sent by Protocole and "< " plus the command name for
	 * frames received in CommunCompute.
	 */
	public synchronized void write(String sens, List<ByteArray> trames) {
		for (ByteArray t : trames) {
			texte.append('\n').append(sens).append(' ').append(t.convertToString());
		}
	}

	@Override
	public synchronized void close() {
		// Only the first close writes the entry, and nothing is written without a log file.
		if (!ferme && logFile != null) {
			logFile.add(new LogInfo(0, texte.toString(), LogInfo.Nature.INFO));
		}
		ferme = true;
	}
}
