package melmevan.table.util;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.GroupData;

/**
 * Une colonne d'une liste de choix de groupes : son libelle et le champ du groupe qu'elle affiche.
 */
public class FormatLigne {
	private final String libelle;
	private final String idChamp;

	public FormatLigne(String libelle, String idChamp) {
		this.libelle = libelle;
		this.idChamp = idChamp;
	}

	public String getLibelle() {
		return libelle;
	}

	/** La valeur du champ dans le groupe, "" s'il ne l'a pas. */
	public String format(GroupData gd) {
		try {
			return gd.getValueString(idChamp);
		} catch (ExceptionMelmevan e) {
			return "";
		}
	}
}
