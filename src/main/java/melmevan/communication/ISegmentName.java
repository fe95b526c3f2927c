package melmevan.communication;

/**
 * Marque un traitement de trames dont les champs sont separes par '|'.
 */
public interface ISegmentName {
}
