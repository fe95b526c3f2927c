package melmevan.util;

public class ByteUtils {

	private ByteUtils() {
	}

	/** Valeur non signée 0..255 de l'octet. */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/** Les 8 bits de poids faible de v. */
	public static byte intToByte(int v) {
		return (byte) (v & 0xFF);
	}
}
