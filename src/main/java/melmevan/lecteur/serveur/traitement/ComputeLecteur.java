package melmevan.lecteur.serveur.traitement;

import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.RessourceManager;
import melmevan.util.ByteArray;

import java.util.ArrayList;

/**
 * LISLEC : liste les lecteurs configures, une trame "LISLEC|nombre|ligne|ligne..." avec les
 * lignes de la configuration de la filiere retenue.
 */
public class ComputeLecteur extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		RessourceManager ressourceManager = RessourceManager.getInstance();
		LogString ls = new LogString(getArgument(0));
		// nblecteur resout la filiere avant lecteurInfo
		ls.append(Integer.toString(ressourceManager.nblecteur()));
		for (String ligne : ressourceManager.lecteurInfo().split("\n")) {
			if (!ligne.trim().isEmpty()) {
				ls.append(ligne);
			}
		}
		lstSend.add(ls.getLogginByteArray());
		return 0;
	}
}
