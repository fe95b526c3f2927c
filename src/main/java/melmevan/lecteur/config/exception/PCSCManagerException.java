package melmevan.lecteur.config.exception;

import melmevan.exception.ExceptionMelmevan;

/** Erreur de detection des CPS sur les lecteurs PC/SC. */
public class PCSCManagerException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public PCSCManagerException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
