package melmevan.tlsi.assertion;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;

/**
 * Donnees d'une CPS lue par LECPS (groupes PS et SITU) ; sans groupe PS, la carte est a relire.
 */
public class ExtractCPS {
	private final String cn;
	private final String nomPS;
	private final String numIDFactCle;
	private final String idStructure;
	private ContexteAssertion contexteAssertion;
	/** Vrai une fois une assertion signee avec la carte (session ouverte). */
	private boolean session;

	public ExtractCPS(ListGroupData groups) throws ExceptionMelmevan {
		GroupData ps = GroupDataUtil.get(groups, "PS");
		GroupData situ = GroupDataUtil.get(groups, "SITU");
		cn = ps == null ? "" : ps.getValueString("TypeIdNatPS") + ps.getValueString("NumIdNatPS");
		nomPS = ps == null ? "" : (ps.getValueString("NomPS") + " " + ps.getValueString("PrenomPS")).trim();
		numIDFactCle = situ == null ? "" : situ.getValueString("NumIDFactPS") + situ.getValueString("CleNumIDFactPS");
		idStructure = situ == null ? "" : situ.getValueString("NumIdStructure");
	}

	public boolean relireCPS() {
		return cn.isEmpty();
	}

	public void setContexteAssertion(ContexteAssertion c) {
		this.contexteAssertion = c;
	}

	public ContexteAssertion getContexteAssertion() {
		return contexteAssertion;
	}

	/** Identifiant national du PS (type et numero). */
	public String getCn() {
		return cn;
	}

	public String getNomPS() {
		return nomPS;
	}

	public String getNumIDFactCle() {
		return numIDFactCle;
	}

	public String getIdStructure() {
		return idStructure;
	}

	public boolean isSession() {
		return session;
	}

	public void setSession(boolean session) {
		this.session = session;
	}
}
