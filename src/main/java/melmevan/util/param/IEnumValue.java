package melmevan.util.param;

/**
 * Valeur d'énumération portant un code officiel, distinct de son nom (attribut "CodeOfficiel" des
 * listes de choix). EnumUtil reconnaît aussi ce code.
 */
public interface IEnumValue {
	String CODE_OFFICIEL = "CodeOfficiel";

	String officiel();
}
