/*
 * Answers QUIT with the frame "QUIT|1" and then asks the host through Core.iMessage to stop.
 * ComputeRestart reuses the same reply and overrides only postSend.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.lecteur.serveur.Core;
import melmevan.util.ByteArray;

import java.util.ArrayList;

/**
 * QUIT : repond "QUIT|1", puis arrete le module une fois la reponse envoyee.
 */
public class ComputeQuit extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) {
		LogString ls = new LogString(getArgument(0));
		ls.append("1");
		lstSend.add(ls.getLogginByteArray());
		return 0;
	}

	@Override
	public void postSend(boolean sentOk) {
		Core.iMessage.signalStop();
	}
}
