package melmevan.structure;

/**
 * Definition d'un champ de groupe SSV : une ligne de ./config/&lt;groupe&gt;.csv,
 * colonnes id ; type ; obligatoire (O/N) ; lgmin ; lgmax.
 */
public class DefinitionBloc {
	private final String id;
	private final TypeData type;
	private final boolean obligatoire;
	private final int lgmin;
	private final int lgmax;

	public DefinitionBloc(String[] champs) {
		id = champs[0].trim();
		type = TypeData.valueOf(champs[1].trim());
		obligatoire = "O".equalsIgnoreCase(champs[2].trim());
		lgmin = Integer.parseInt(champs[3].trim());
		lgmax = Integer.parseInt(champs[4].trim());
	}

	public String getId() {
		return id;
	}

	public TypeData getType() {
		return type;
	}

	public boolean isObligatoire() {
		return obligatoire;
	}

	public int getLgmin() {
		return lgmin;
	}

	public int getLgmax() {
		return lgmax;
	}
}
