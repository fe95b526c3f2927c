package melmevan.exception;

/** Echec JNI ou memoire pendant un appel STS. */
public class STSCatchException extends ExceptionSTS {
	private static final long serialVersionUID = 1L;

	public STSCatchException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
