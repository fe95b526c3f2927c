package melmevan.exception;

/** Erreur de l appelant SSV. */
public class SSVCallerException extends ExceptionSSV {
	private static final long serialVersionUID = 1L;

	public SSVCallerException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
