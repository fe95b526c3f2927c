package melmevan.communication.protocole;

import melmevan.filemanager.log.IDump;
import melmevan.util.ByteArray;

import java.util.List;
import java.util.Map;

/**
 * Operations communes aux traitements de commandes.
 */
public class CommunCompute {

	/**
	 * Trace les trames recues, precedees du traitement que la table des commandes associe a la
	 * premiere valeur de la premiere trame ("inconnue" si aucun).
	 */
	public static void writeLog(IDump d, Map<String, ? extends Class<?>> cmds, List<ByteArray> trames) {
		if (!(d instanceof DumpTrame) || trames.isEmpty()) {
			return;
		}
		String cmd = trames.get(0).split((byte) '|')[0].convertToString();
		Class<?> c = cmds.get(cmd);
		((DumpTrame) d).write("< " + (c == null ? "inconnue" : c.getSimpleName()), trames);
	}
}
