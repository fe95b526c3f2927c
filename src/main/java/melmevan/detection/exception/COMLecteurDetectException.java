package melmevan.detection.exception;

import melmevan.exception.ExceptionMelmevan;

/** Echec de la detection d un lecteur sur port COM. */
public class COMLecteurDetectException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public COMLecteurDetectException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
