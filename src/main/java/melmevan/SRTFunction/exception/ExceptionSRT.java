/*
 * Base class for errors from an SRT call, passing a message, cause and numeric code upward.
 */
package melmevan.SRTFunction.exception;

import melmevan.exception.ExceptionMelmevan;

/** Erreur d un appel SRT. */
public class ExceptionSRT extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	/**
	 * Protected, so only subclasses pick the code.
	 */
	protected ExceptionSRT(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
