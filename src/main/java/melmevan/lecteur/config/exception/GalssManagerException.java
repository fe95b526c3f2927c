package melmevan.lecteur.config.exception;

import melmevan.exception.ExceptionMelmevan;

/** Erreur d installation du GALSS ou du galss.ini. */
public class GalssManagerException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public GalssManagerException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
