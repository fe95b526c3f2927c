package melmevan.exception;

/** Structure de groupe ou de champ SSV invalide. */
public class BlockStructureException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public BlockStructureException(String message, Throwable cause) {
		super(message, cause, 0);
	}
}
