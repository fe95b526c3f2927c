package melmevan.exception;

/** Levee par la librairie JNI STS (ThrowNew). */
public class STSJNIException extends ExceptionSTS {
	private static final long serialVersionUID = 1L;

	public STSJNIException(String message) {
		super(message, null, 0);
	}
}
