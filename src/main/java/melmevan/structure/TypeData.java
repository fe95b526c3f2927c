package melmevan.structure;

/**
 * Type d'un champ de groupe SSV (colonne "type" des CSV de groupe).
 * A : alphanumerique imprimable, N : chiffres, E : texte etendu (tout octet), B : binaire.
 */
public enum TypeData {
	A, N, E, B;

	/**
	 * Longueur entre lgMin et lgMax, puis contenu conforme au type.
	 */
	public boolean valid(byte[] data, int lgMin, int lgMax) {
		if (data == null || data.length < lgMin || data.length > lgMax) {
			return false;
		}
		for (byte b : data) {
			int c = b & 0xFF;
			if (this == N && (c < '0' || c > '9')) {
				return false;
			}
			if (this == A && (c < 0x20 || c == 0x7F)) {
				return false;
			}
		}
		return true;
	}
}
