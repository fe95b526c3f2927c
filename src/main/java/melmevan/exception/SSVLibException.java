/*
 * SSV library error whose message joins the command name, the function name and the formatted SSV
 * code, which is also kept as the error code.
 */
package melmevan.exception;

import melmevan.SSVFunctionUtil.ErrorUtils;

/** Code d erreur de la librairie SSV. */
public class SSVLibException extends ExceptionSSV {
	private static final long serialVersionUID = 1L;

	public SSVLibException(String cmdName, String functionName, int ssvCode) {
		super(cmdName + " (" + functionName + ") : erreur SSV " + ErrorUtils.formatSSVError(ssvCode), null, ssvCode);
	}
}
