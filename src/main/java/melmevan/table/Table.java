package melmevan.table;

import java.util.LinkedHashMap;

/**
 * Table des valeurs d'une requête ou d'une réponse, par clé (nom de champ), dans l'ordre d'ajout.
 */
public class Table<K> extends LinkedHashMap<K, String> {
	private static final long serialVersionUID = 1L;
}
