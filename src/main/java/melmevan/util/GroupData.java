package melmevan.util;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.IdentifiantInconnuException;
import melmevan.structure.DefinitionBlocExt;

import java.util.ArrayList;
import java.util.List;

/**
 * Un groupe de données SSV (ASSU, BENE, groupe CPS…) : son numéro, son titre et ses valeurs dans
 * l'ordre de la trame "TITRE|v1|…|vn". Les identifiants suivent la définition CSV du groupe : un
 * compteur (nbSubField &gt; 0) est suivi de ses nbSubField champs répétés nbOccurence fois, tout autre
 * champ est répété nbOccurence fois, comme à la lecture du bloc SSV.
 */
public class GroupData {
	private final int numGroup;
	private final String title;
	private final List<String> ids = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();

	public GroupData(int numGroup, String title, List<DefinitionBlocExt> defs) {
		this.numGroup = numGroup;
		this.title = title;
		for (int k = 0; k < defs.size(); k++) {
			DefinitionBlocExt d = defs.get(k);
			int nbSub = d.getNbSubField();
			if (nbSub > 0) {
				add(d.getId());
				int fin = Math.min(defs.size(), k + 1 + nbSub);
				for (int n = 0; n < d.getNbOccurence(); n++) {
					for (int s = k + 1; s < fin; s++) {
						add(defs.get(s).getId());
					}
				}
				k = fin - 1;
			} else {
				for (int n = 0; n < d.getNbOccurence(); n++) {
					add(d.getId());
				}
			}
		}
	}

	private void add(String id) {
		ids.add(id);
		values.add("");
	}

	/** Valeur de la première occurrence de id ; un id hors définition est ajouté en fin. */
	public void set(String id, String value) {
		int i = ids.indexOf(id);
		if (i < 0) {
			ids.add(id);
			values.add(value);
		} else {
			values.set(i, value);
		}
	}

	/** Valeur à la position index de la trame (après le titre) ; au-delà de la définition, ajoutée. */
	void setValue(int index, String value) {
		while (values.size() <= index) {
			add("");
		}
		values.set(index, value);
	}

	public String getGroupName() {
		return title;
	}

	public String getValue(int index) {
		return values.get(index);
	}

	public String getValueString(String id) throws ExceptionMelmevan {
		int i = ids.indexOf(id);
		if (i < 0) {
			throw new IdentifiantInconnuException("Champ inconnu : " + id + " (groupe " + numGroup + ")", null, 0);
		}
		return values.get(i);
	}

	/** La trame "TITRE|v1|…|vn" (le numéro du groupe quand le titre est inconnu). */
	public ByteArray convertToByteArray() {
		ByteArray ba = new ByteArray(title != null ? title : String.valueOf(numGroup));
		for (String v : values) {
			ba.append("|").append(v);
		}
		return ba;
	}

	/**
	 * Texte lisible du groupe, une ligne par champ "id = valeur", décalé de indent tabulations ; les
	 * champs vides n'apparaissent qu'avec withEmpty.
	 */
	public String toDataString(int indent, boolean withEmpty) {
		String tab = "\t".repeat(Math.max(0, indent));
		StringBuilder sb = new StringBuilder(tab).append(title).append(" (").append(numGroup).append(")\n");
		for (int i = 0; i < values.size(); i++) {
			if (withEmpty || !values.get(i).isEmpty()) {
				sb.append(tab).append('\t').append(ids.get(i)).append(" = ").append(values.get(i)).append('\n');
			}
		}
		return sb.toString();
	}
}
