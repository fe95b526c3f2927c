package melmevan.filemanager.log.info;

import melmevan.util.ByteArray;

/**
 * Entree de log : code, message et nature. Sa trame distante (writeRemoteLog) est
 * "ERROR|code|nature|message", message sur une seule ligne.
 */
public class LogInfo {
	private static final String SEP = "|";

	public enum Nature {
		INFO, ERREUR
	}

	private final int code;
	private final String message;
	private final Nature nature;

	public LogInfo(int code, String message, Nature nature) {
		this.code = code;
		this.message = message == null ? "" : message;
		this.nature = nature;
	}

	public ByteArray writeRemoteLog() {
		return new ByteArray(ByteArray.ERROR.convertToString() + SEP + code + SEP + nature + SEP
				+ message.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
	}

	public static boolean isRemoteLog(ByteArray frame) {
		return frame != null && frame.convertToString().startsWith(ByteArray.ERROR.convertToString() + SEP);
	}

	/**
	 * Entree lue dans une trame distante ; null si la trame n'en est pas une.
	 */
	public static LogInfo remoteLog(ByteArray frame) {
		if (!isRemoteLog(frame)) {
			return null;
		}
		String[] champs = frame.convertToString().split("\\|", 4);
		try {
			return new LogInfo(Integer.parseInt(champs[1]), champs[3], Nature.valueOf(champs[2]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Texte montre a l'utilisateur. */
	public String writeDisplayMessage() {
		return nature == Nature.ERREUR && code != 0 ? "Erreur " + code + " : " + message : message;
	}

	@Override
	public String toString() {
		return nature + " " + code + " " + message;
	}
}
