package melmevan.exception;

/** Erreur d execution levee par les librairies JNI SSV, STS et SRT (ThrowNew). */
public class SSVJNIRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SSVJNIRuntimeException(String message) {
		super(message);
	}
}
