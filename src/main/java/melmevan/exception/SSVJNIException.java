package melmevan.exception;

/** Levee par la librairie JNI SSV (ThrowNew). */
public class SSVJNIException extends ExceptionSSV {
	private static final long serialVersionUID = 1L;

	public SSVJNIException(String message) {
		super(message, null, 0);
	}
}
