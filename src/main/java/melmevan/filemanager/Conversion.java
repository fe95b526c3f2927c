/*
 * Converts INI text to String, int, long, boolean or arrays of these, and back again. convertir
 * trims the text and recurses on each comma-separated element, and formater joins array elements
 * with commas so that its output converts back.
 */
package melmevan.filemanager;

import java.lang.reflect.Array;

/**
 * Conversion texte <-> valeur de champ des fichiers INI : String, int, long, boolean, et leurs
 * tableaux (elements separes par ',').
 */
public final class Conversion {

	private Conversion() {
	}

	/**
	 * @throws IllegalArgumentException texte non convertible dans ce type
	 */
	public static Object convertir(String texte, Class<?> type) {
		String s = texte.trim();
		if (type.isArray()) {
			Class<?> ct = type.getComponentType();
			// Limit -1 keeps empty parts, so "1,,2" gives three elements and the empty middle one
			// becomes 0 for int.
			String[] parts = s.isEmpty() ? new String[0] : s.split(",", -1);
			Object tab = Array.newInstance(ct, parts.length);
			for (int i = 0; i < parts.length; i++) {
				Array.set(tab, i, convertir(parts[i], ct));
			}
			return tab;
		}
		if (type == String.class) {
			return s;
		}
		if (type == int.class) {
			// Empty text gives 0; other non-numeric text throws NumberFormatException, an
			// IllegalArgumentException.
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		}
		if (type == long.class) {
			return s.isEmpty() ? 0L : Long.parseLong(s);
		}
		if (type == boolean.class) {
			// Any other text, such as "0" or "non", reads as false and never throws.
			return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("oui");
		}
		throw new IllegalArgumentException("Type non gere : " + type.getName());
	}

	public static String formater(Object valeur) {
		if (valeur == null) {
			return "";
		}
		if (valeur.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(valeur); i++) {
				sb.append(i > 0 ? "," : "").append(formater(Array.get(valeur, i)));
			}
			return sb.toString();
		}
		return valeur.toString();
	}
}
