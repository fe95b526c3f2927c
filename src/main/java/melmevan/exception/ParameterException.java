/*
 * Missing or invalid parameter exception with a caller-chosen code and no cause.
 */
package melmevan.exception;

/** Parametre absent ou invalide. */
public class ParameterException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public ParameterException(String message, int code) {
		super(message, null, code);
	}
}
