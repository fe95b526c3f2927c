package melmevan.exception;

/** Erreur d un appel STS. */
public class ExceptionSTS extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	protected ExceptionSTS(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
