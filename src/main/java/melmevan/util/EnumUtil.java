package melmevan.util;

import melmevan.util.param.IEnumValue;

public class EnumUtil {

	private EnumUtil() {
	}

	/**
	 * La constante de type dont le nom, le toString() ou le code officiel (IEnumValue) vaut s, sans
	 * tenir compte de la casse ; null pour null, "" ou une valeur inconnue.
	 */
	public static <E extends Enum<E>> E getEnumValue(Class<E> type, String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		String v = s.trim();
		for (E e : type.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(v) || v.equalsIgnoreCase(e.toString())
					|| (e instanceof IEnumValue && v.equalsIgnoreCase(((IEnumValue) e).officiel()))) {
				return e;
			}
		}
		return null;
	}
}
