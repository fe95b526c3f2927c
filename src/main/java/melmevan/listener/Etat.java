package melmevan.listener;

/**
 * Etat de validation d'un élément ou d'une boîte de dialogue ; seul VALID est correct.
 */
public enum Etat {
	VALID, FAUX, INCOMPLET
}
