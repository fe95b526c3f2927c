package melmevan.lecteur.serveur.traitement.sts;

/**
 * STSASSIST: STS assistance on the received groups.
 */
public class ComputeAssistance extends ComputeSTS {

	@Override
	protected String getCmdId() {
		return "STSASSIST";
	}
}
