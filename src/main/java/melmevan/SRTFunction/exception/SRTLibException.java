/*
 * Error for a nonzero return code from the SRT library, keeping that code as the exception code.
 */
package melmevan.SRTFunction.exception;

import melmevan.SSVFunctionUtil.ErrorUtils;

/** Code d erreur de la librairie SRT. */
public class SRTLibException extends ExceptionSRT {
	private static final long serialVersionUID = 1L;

	public SRTLibException(String cmdName, String functionName, int srtCode) {
		// For example, code 0x12 gives "cmd (fn) : erreur SRT 0x0012", plus a label when the code
		// is a known card error.
		super(cmdName + " (" + functionName + ") : erreur SRT " + ErrorUtils.formatSSVError(srtCode), null, srtCode);
	}
}
