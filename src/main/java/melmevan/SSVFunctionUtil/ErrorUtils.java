package melmevan.SSVFunctionUtil;

import melmevan.SSVFunction.SSVDataAccess.VitaleIgnoreError;

/**
 * Codes retour des librairies SSV, STS et SRT.
 */
public class ErrorUtils {

	private ErrorUtils() {
	}

	/**
	 * Code d'erreur porte par les 16 bits de poids faible du retour brut d'un appel natif : 0 pour
	 * un succes ; un retour non nul donne toujours un code positif (0xFFFF, erreur interne, si ces
	 * bits sont nuls).
	 */
	public static int getSSVCode(int rawReturn) {
		int code = rawReturn & 0xFFFF;
		return code == 0 && rawReturn != 0 ? 0xFFFF : code;
	}

	/**
	 * Code en hexadecimal, suivi du libelle des erreurs carte connues (VitaleIgnoreError).
	 */
	public static String formatSSVError(int code) {
		VitaleIgnoreError err = VitaleIgnoreError.checkIgnoreVitaleError(code);
		return String.format("0x%04X", code) + (err == VitaleIgnoreError.DO_NOT_IGNORE ? "" : " " + err.getMessage());
	}
}
