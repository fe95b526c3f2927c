/*
 * Exception for insufficient SSV call parameters, with message, cause and error code 0.
 */
package melmevan.exception;

/** Parametres d appel SSV insuffisants. */
public class SSVParameterException extends ExceptionSSV {
	private static final long serialVersionUID = 1L;

	public SSVParameterException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
