package melmevan.document;

/**
 * Le document édité par une boîte de dialogue, remis à ses écouteurs.
 */
public interface IDocument {
}
