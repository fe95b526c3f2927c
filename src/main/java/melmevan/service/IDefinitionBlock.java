package melmevan.service;

/**
 * Definition des groupes SSV.
 */
public interface IDefinitionBlock {

	/**
	 * Numero du groupe designe par son titre ou par un numero positif ; 0 si inconnu.
	 */
	int getBlock(String groupe);
}
