package melmevan.SRTFunction.exception;

/** Echec JNI ou memoire pendant un appel SRT. */
public class SRTCatchException extends ExceptionSRT {
	private static final long serialVersionUID = 1L;

	public SRTCatchException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
