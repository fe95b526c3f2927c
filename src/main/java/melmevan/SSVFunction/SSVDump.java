package melmevan.SSVFunction;

import melmevan.util.DumpFncParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Description d'un appel natif a tracer : fonction, parametres nommes, zones d'entree et de sortie.
 * mergeDump : parametres, entree et sortie sont ecrits ensemble en un seul bloc de trace.
 */
public class SSVDump {
	final SSVMemoryZoneNativeImplE zoneEntree;
	final SSVMemoryZoneNativeImplS zoneSortie;
	final boolean mergeDump;
	String fncName = "";
	final List<DumpFncParam> params = new ArrayList<DumpFncParam>();

	public SSVDump(SSVMemoryZoneNativeImplE in, SSVMemoryZoneNativeImplS out, boolean mergeDump) {
		zoneEntree = in;
		zoneSortie = out;
		this.mergeDump = mergeDump;
	}

	public void setFncName(String name) {
		fncName = name;
	}

	public void add(List<DumpFncParam> lst) {
		if (lst != null) {
			params.addAll(lst);
		}
	}
}
