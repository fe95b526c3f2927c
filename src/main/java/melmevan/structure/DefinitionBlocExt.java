package melmevan.structure;

/**
 * Ligne de ./config/&lt;groupe&gt;.csv avec ses colonnes d'occurrence : ... ; nbOccurence ; nbSubField.
 * nbSubField &gt; 0 : ce champ compte les occurrences des nbSubField definitions suivantes.
 */
public class DefinitionBlocExt extends DefinitionBloc {
	private final int nbOccurence;
	private final int nbSubField;

	public DefinitionBlocExt(String[] champs) {
		super(champs);
		nbOccurence = Integer.parseInt(champs[5].trim());
		nbSubField = Integer.parseInt(champs[6].trim());
	}

	public int getNbOccurence() {
		return nbOccurence;
	}

	public int getNbSubField() {
		return nbSubField;
	}
}
