package melmevan.util;

/**
 * Trace d'un appel natif : paramètres, zone d'entrée, zone de sortie (aussi après un échec), fin.
 */
public interface DumpFncWriter {
	void writeLogParam();

	void writeLogInput();

	void writeLogOutput();

	void close();
}
