package melmevan.util.uid;

/**
 * Identité d'un élément d'écran (bouton, liste, radio), stable d'un appel à l'autre.
 */
public interface IUid {
}
