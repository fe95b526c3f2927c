/*
 * Supplies the CHARGERAPPLI parts of the ComputeZone flow: the segment layout, the CSV function id
 * and the arguments appended after the CSV fields. The reader comes from field 1; when that gives
 * zero or less, the user is asked to choose one. If the choice is still zero or less, the command
 * is abandoned.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVDumpParams;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.service.IRessourceLecteur;

/**
 * CHARGERAPPLI: loads the application carried by the received groups into the reader, answered
 * with the groups of the application the reader then holds.
 */
public class ComputeChargerAppli extends ComputeZone {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR };
	}

	@Override
	protected String getCmdId() {
		return "CHARGERAPPLI";
	}

	@Override
	protected String[] getArguments() throws ExceptionMelmevan {
		ParamLecteur p = new ParamLecteur(getLecteur(1), "");
		if (p.getLecteur() <= 0) {
			p = lecteurUI(p, "Chargement Application", false);
			if (p.getLecteur() <= 0) {
				throw new AbandonException("Chargement Application", 0);
			}
		}
		IRessourceLecteur ressourceManager = getRessourceManager();
		// The reader number maps to its LOGICIEL resource, and the name of that resource is what
		// the native call receives.
		int ressourceLogiciel = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		String nomRessourceLecteur = ressourceManager.getNomRessource(ressourceLogiciel, IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		dumpParams.add(SSVDumpParams.nomRessourceLecteur(nomRessourceLecteur));
		// The argument list is an empty first argument, then the resource name. The same name also
		// goes into the dump parameters, so the call's log shows which reader was used.
		return new String[] { "", nomRessourceLecteur };
	}
}
