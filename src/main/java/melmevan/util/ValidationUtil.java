package melmevan.util;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;

public class ValidationUtil {

	private ValidationUtil() {
	}

	/**
	 * Clé de contrôle (un chiffre, formule de Luhn) des length premiers chiffres de number, à
	 * ajouter à leur suite.
	 */
	public static String calculCleS(String number, int length) throws ExceptionMelmevan {
		if (number.length() < length) {
			throw new ParameterException("Numero trop court pour la cle : " + number, 0);
		}
		int somme = 0;
		boolean double_ = true;
		for (int i = length - 1; i >= 0; i--) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') {
				throw new ParameterException("Numero non numerique : " + number, 0);
			}
			int d = c - '0';
			if (double_) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			somme += d;
			double_ = !double_;
		}
		return String.valueOf((10 - somme % 10) % 10);
	}
}
