package melmevan.core;

/**
 * Sorties console : traces par canal (affichees si DEBUG), sortie de l'outil de configuration et
 * exceptions.
 */
public class Console {

	/** Traces actives : propriete systeme melmevan.debug. */
	public static boolean DEBUG = Boolean.getBoolean("melmevan.debug");

	private Console() {
	}

	private static void trace(String canal, Object o) {
		if (DEBUG) {
			System.out.println("[" + canal + "] " + o);
		}
	}

	public static void printSSV(Object o) {
		trace("SSV", o);
	}

	public static void printGalss(Object o) {
		trace("GALSS", o);
	}

	public static void printCommunication(String s) {
		trace("COM", s);
	}

	public static void printTlsi(String s) {
		trace("TLSI", s);
	}

	public static void printSTS(String s) {
		trace("STS", s);
	}

	public static void printSRT(String s) {
		trace("SRT", s);
	}

	public static void printTest(String s) {
		trace("TEST", s);
	}

	public static void printFile(String s) {
		trace("FILE", s);
	}

	/** Sortie destinee a l'utilisateur de l'outil en ligne de commande. */
	public static void printConsoleTool(String s) {
		System.out.println(s);
	}

	public static void printException(Object o) {
		System.err.println(o);
		if (o instanceof Throwable) {
			((Throwable) o).printStackTrace();
		}
	}
}
