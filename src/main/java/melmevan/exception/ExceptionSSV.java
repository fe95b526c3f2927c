package melmevan.exception;

/** Erreur d un appel SSV. */
public class ExceptionSSV extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	protected ExceptionSSV(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
