/*
 * STS library error whose message joins the command, the function and the STS code formatted by
 * the SSV error formatter, with that code kept as the error code.
 */
package melmevan.exception;

import melmevan.SSVFunctionUtil.ErrorUtils;

/** Code d erreur de la librairie STS. */
public class STSLibException extends ExceptionSTS {
	private static final long serialVersionUID = 1L;

	public STSLibException(String cmdName, String functionName, int stsCode) {
		super(cmdName + " (" + functionName + ") : erreur STS " + ErrorUtils.formatSSVError(stsCode), null, stsCode);
	}
}
