/*
 * Ignores the request content and only switches RessourceManager to PC/SC. It adds nothing to
 * lstSend and returns null for the field segments.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.RessourceManager;
import melmevan.util.ByteArray;

import java.util.ArrayList;

public class ComputeInfoCPS extends Compute {

	
	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		
		RessourceManager.getInstance().usePCSC();
		return 0;
	}

	@Override
	public FieldSegment[] getFieldSegments() {
		
		return null;
	}

}
