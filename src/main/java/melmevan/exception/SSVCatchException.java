package melmevan.exception;

/** Echec JNI ou memoire pendant un appel SSV. */
public class SSVCatchException extends ExceptionSSV {
	private static final long serialVersionUID = 1L;

	public SSVCatchException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
