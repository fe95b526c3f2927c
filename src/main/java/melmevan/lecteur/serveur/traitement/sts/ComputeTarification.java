package melmevan.lecteur.serveur.traitement.sts;

/**
 * STSTARIF: STS pricing of the received invoice groups.
 */
public class ComputeTarification extends ComputeSTS {

	@Override
	protected String getCmdId() {
		return "STSTARIF";
	}
}
