package melmevan.SSVFunction;

import melmevan.core.Console;
import melmevan.util.DumpFncParam;
import melmevan.util.DumpFncWriter;

/**
 * Ecrit la trace d'un appel natif (SSVDump) sur la voie SSV de la console : parametres (valeurs
 * masquees remplacees par des *), puis taille et contenu hexadecimal de chaque zone.
 */
public class SSVDumpFncWriter implements DumpFncWriter {
	private static final int MAX_OCTETS = 256;
	private final SSVDump dump;
	private final StringBuilder bloc = new StringBuilder();

	public SSVDumpFncWriter(SSVDump dump) {
		this.dump = dump;
	}

	@Override
	public void writeLogParam() {
		bloc.append("Fonction : ").append(dump.fncName).append('\n');
		for (DumpFncParam p : dump.params) {
			String v = p.getValue() == null ? "" : p.getValue();
			bloc.append("  ").append(p.getLabel()).append(" = ")
					.append(p.isMasked() ? "****" : v).append('\n');
		}
		flush(false);
	}

	@Override
	public void writeLogInput() {
		SSVMemoryZoneNativeImplE in = dump.zoneEntree;
		int nb = (in == null) ? 0 : in.nbZonesAllocated;
		bloc.append("Entree : ").append(nb).append(" zone(s)\n");
		for (int i = 0; i < nb; i++) {
			zone(i, in.getZone(i));
		}
		flush(false);
	}

	@Override
	public void writeLogOutput() {
		SSVMemoryZoneNativeImplS out = dump.zoneSortie;
		int nb = (out == null) ? 0 : out.getNbZone();
		bloc.append("Sortie : ").append(nb).append(" zone(s)\n");
		for (int i = 0; i < nb; i++) {
			zone(i, out.getZone(i));
		}
		flush(true);
	}

	@Override
	public void close() {
		flush(true);
	}

	private void zone(int i, byte[] data) {
		int n = (data == null) ? 0 : data.length;
		bloc.append("  zone ").append(i).append(" (").append(n).append(" octets) :");
		for (int k = 0; k < Math.min(n, MAX_OCTETS); k++) {
			bloc.append(String.format(" %02X", data[k] & 0xFF));
		}
		bloc.append(n > MAX_OCTETS ? " ...\n" : "\n");
	}

	/**
	 * Sans fusion chaque partie est ecrite aussitot ; avec fusion le bloc n'est ecrit qu'a la fin.
	 */
	private void flush(boolean fin) {
		if ((fin || !dump.mergeDump) && bloc.length() > 0) {
			Console.printSSV(bloc.toString());
			bloc.setLength(0);
		}
	}
}
