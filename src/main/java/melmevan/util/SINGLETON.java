package melmevan.util;

/**
 * Marque une classe à instance unique, créée à la demande par getInstance().
 */
public interface SINGLETON {
}
