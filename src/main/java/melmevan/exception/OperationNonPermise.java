/*
 * Refused-operation exception with code 0; the Throwable constructor wraps another exception and
 * uses its toString text, or "null", as the message.
 */
package melmevan.exception;

/** Operation refusee, ou exception inattendue convertie. */
public class OperationNonPermise extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public OperationNonPermise(String message) {
		super(message, null, 0);
	}

	public OperationNonPermise(Throwable cause) {
		super(String.valueOf(cause), cause, 0);
	}
}
