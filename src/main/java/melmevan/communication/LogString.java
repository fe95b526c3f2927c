package melmevan.communication;

import melmevan.util.ByteArray;

/**
 * Trame de reponse "TITRE|valeur|valeur..." : chaque valeur ajoutee est precedee de '|'.
 */
public class LogString {

	private final StringBuilder trame;

	public LogString(String title) {
		trame = new StringBuilder(title);
	}

	public void append(String value) {
		trame.append('|').append(value);
	}

	public ByteArray getLogginByteArray() {
		return new ByteArray(trame.toString());
	}
}
