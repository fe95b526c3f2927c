package melmevan.exception;

/** Operation abandonnee par l utilisateur. */
public class AbandonException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public AbandonException(String message, int code) {
		super(message, null, code);
	}
}
