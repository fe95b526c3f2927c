/*
 * Unrecoverable-error exception carrying a message and cause, with error code 0.
 */
package melmevan.exception;

/** Erreur non recuperable. */
public class FatalException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public FatalException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
