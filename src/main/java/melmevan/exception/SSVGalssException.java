package melmevan.exception;

import melmevan.SSVFunctionUtil.ErrorUtils;

/** Erreur du GALSS remontee par les SSV. */
public class SSVGalssException extends ExceptionSSV {
	private static final long serialVersionUID = 1L;

	public SSVGalssException(String cmdName, int ssvCode) {
		super(cmdName + " : erreur GALSS " + ErrorUtils.formatSSVError(ssvCode), null, ssvCode);
	}
}
