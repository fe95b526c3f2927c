package melmevan.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Tampon d'octets modifiable : une trame du protocole "CHAMP|CHAMP|...". Le texte est en ISO-8859-1.
 * L'égalité reste l'identité (List.indexOf retrouve l'élément lui-même).
 */
public class ByteArray {
	/** Préfixe des trames d'erreur (log distant). */
	public static final ByteArray ERROR = new ByteArray("ERROR");

	private byte[] data;
	private int length;

	public ByteArray() {
		this(new byte[0]);
	}

	public ByteArray(byte[] data) {
		this.data = data == null ? new byte[0] : data.clone();
		this.length = this.data.length;
	}

	public ByteArray(String text) {
		this(StringUtils.convertIsoLatin(text));
	}

	/** Sous-tableau de len octets à partir de from (borné à la fin). */
	public ByteArray getByteArray(int from, int len) {
		int end = Math.min(length, from + len);
		return new ByteArray(Arrays.copyOfRange(data, from, Math.max(from, end)));
	}

	public byte[] getBytes() {
		return Arrays.copyOf(data, length);
	}

	public int length() {
		return length;
	}

	public ByteArray append(byte[] b) {
		if (b == null) {
			return this;
		}
		if (length + b.length > data.length) {
			data = Arrays.copyOf(data, Math.max(length + b.length, data.length * 2));
		}
		System.arraycopy(b, 0, data, length, b.length);
		length += b.length;
		return this;
	}

	public ByteArray append(String s) {
		return append(StringUtils.convertIsoLatin(s));
	}

	public String convertToString() {
		return StringUtils.convertIsoLatin(getBytes());
	}

	public ByteArray encodeBase64() {
		return new ByteArray(Base64.getEncoder().encode(getBytes()));
	}

	public ByteArray decodeBase64() {
		return new ByteArray(Base64.getMimeDecoder().decode(getBytes()));
	}

	/** Découpe sur sep en gardant tous les champs vides, y compris en fin : "a||" donne {"a","",""}. */
	public ByteArray[] split(byte sep) {
		List<ByteArray> parts = new ArrayList<ByteArray>();
		int start = 0;
		for (int i = 0; i <= length; i++) {
			if (i == length || data[i] == sep) {
				parts.add(new ByteArray(Arrays.copyOfRange(data, start, i)));
				start = i + 1;
			}
		}
		return parts.toArray(new ByteArray[0]);
	}

	public boolean startWith(ByteArray prefix) {
		if (prefix.length > length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix.data[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return convertToString();
	}
}
