package melmevan.exception;

/** Erreur carte reconnue pendant la lecture Vitale (gardee en avertissement s'il y a des donnees). */
public class SSVLectVitaleCartePSException extends ExceptionSSV {
	private static final long serialVersionUID = 1L;

	public SSVLectVitaleCartePSException(String message, int ssvCode, Throwable cause) {
		super(message, cause, ssvCode);
	}
}
