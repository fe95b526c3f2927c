/*
 * Unknown-identifier exception passing the caller's message, cause and error code to the base
 * exception.
 */
package melmevan.exception;

/** Identifiant inconnu (lecteur, canal, commande). */
public class IdentifiantInconnuException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public IdentifiantInconnuException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
