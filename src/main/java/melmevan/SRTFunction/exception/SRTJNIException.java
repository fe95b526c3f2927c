package melmevan.SRTFunction.exception;

/** Levee par la librairie JNI SRT (ThrowNew). */
public class SRTJNIException extends ExceptionSRT {
	private static final long serialVersionUID = 1L;

	public SRTJNIException(String message) {
		super(message, null, 0);
	}
}
