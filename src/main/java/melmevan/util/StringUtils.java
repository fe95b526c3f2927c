package melmevan.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

	private StringUtils() {
	}

	/** Met bout à bout les tableaux, dans l'ordre ; un tableau null est ignoré. */
	public static String[] concat(String[][] parts) {
		List<String> all = new ArrayList<String>();
		for (String[] p : parts) {
			if (p != null) {
				all.addAll(Arrays.asList(p));
			}
		}
		return all.toArray(new String[0]);
	}

	public static String convertIsoLatin(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public static byte[] convertIsoLatin(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Valeur décimale, ou 0 pour un texte non numérique ou null. */
	public static int parseInteger(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String longestCommonPrefix(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return a.substring(0, i);
	}

	public static String notNull(String s) {
		return s == null ? "" : s;
	}

	public static boolean parseBoolean(String s) {
		return Boolean.parseBoolean(s == null ? null : s.trim());
	}

	/** Joint les éléments avec sep en gardant les éléments vides : ("^", {"", "0", ""}) donne "^0^". */
	public static String buildList(String sep, String[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(notNull(items[i]));
		}
		return sb.toString();
	}
}
