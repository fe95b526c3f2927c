package melmevan.constant;

/**
 * Marque les commandes de lecture de la carte Vitale.
 */
public interface IVitale {
}
