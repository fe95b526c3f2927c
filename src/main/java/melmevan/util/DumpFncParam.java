package melmevan.util;

/**
 * Un paramètre nommé d'un appel SSV/STS/SRT, écrit dans la trace de l'appel ; une valeur masquée
 * (code porteur) n'est jamais écrite en clair.
 */
public class DumpFncParam {
	private final String label;
	private final String value;
	private final boolean masked;

	public DumpFncParam(String label, String value, boolean masked) {
		this.label = label;
		this.value = value;
		this.masked = masked;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public boolean isMasked() {
		return masked;
	}
}
