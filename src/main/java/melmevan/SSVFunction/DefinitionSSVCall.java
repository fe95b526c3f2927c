package melmevan.SSVFunction;

/**
 * Une ligne de config/SSVFunctions.csv (7 colonnes) : identifiant de commande, classe d'API,
 * fonction SSV, mode des zones d'entree et de sortie (S/M), puis deux colonnes lues par la
 * librairie native.
 */
public class DefinitionSSVCall {
	private final String cmdId;
	private final String dllFunctionName;

	public DefinitionSSVCall(String[] champs) {
		cmdId = champs[0].trim();
		dllFunctionName = champs[2].trim();
	}

	public String getCmdId() {
		return cmdId;
	}

	public String getDllFunctionName() {
		return dllFunctionName;
	}
}
