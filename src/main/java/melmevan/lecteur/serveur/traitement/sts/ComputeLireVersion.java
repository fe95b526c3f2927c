package melmevan.lecteur.serveur.traitement.sts;

import melmevan.communication.protocole.FieldSegment;

/**
 * STSVER: answers with the version groups of the STS library; the call takes no argument.
 */
public class ComputeLireVersion extends ComputeSTS {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	@Override
	protected String[] getArguments() {
		return new String[0];
	}

	@Override
	protected String getCmdId() {
		return "STSVER";
	}
}
