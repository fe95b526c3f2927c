package melmevan.exception;

import melmevan.core.Console;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.filemanager.log.info.LogInfo.Nature;

/**
 * Exception du projet (verifiee) : un message, une cause et un code d'erreur.
 */
public class ExceptionMelmevan extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	protected ExceptionMelmevan(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Entree de log d'erreur : code, message et chaine des causes.
	 */
	public LogInfo createLogInfo() {
		StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
		for (Throwable c = getCause(); c != null && c != c.getCause(); c = c.getCause()) {
			sb.append(" - ").append(c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName());
		}
		return new LogInfo(code, sb.toString(), Nature.ERREUR);
	}

	/**
	 * Exception volontairement ignoree : seulement tracee (DEBUG) avec son contexte.
	 */
	public static void ignore(Throwable e, String context) {
		if (Console.DEBUG) {
			Console.printException("[ignore] " + context + " : " + e);
		}
	}

	/**
	 * Exception sans traitement particulier : tracee avec sa pile.
	 */
	public static void TODO(Throwable e) {
		Console.printException(e);
	}
}
