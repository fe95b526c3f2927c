/*
 * Answers LECDATE by resolving the reader to its LOGICIEL resource name and handing that name to
 * traiterDate. traiterDate queries the reader clock through the SSV configuration layer and
 * appends the formatted frame. It is the extension point: ComputeEcriteDate acts on the reader
 * first and then calls this version to answer with the date read back. Errors anywhere in the
 * chain are logged and answered as an error frame rather than thrown.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVGestionConfig;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.LogString;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.service.IRessourceLecteur;
import melmevan.util.ByteArray;

import java.util.ArrayList;

/**
 * LECDATE: answers with one frame "LECDATE|date" holding the clock of the reader.
 */
public class ComputeLireDate extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		try {
			ParamLecteur p = new ParamLecteur(getLecteur(1), "");
			// Zero or less means no reader was given, so the user is asked. If the choice is still
			// unset, the command is abandoned, and that AbandonException is caught below like any
			// other error.
			if (p.getLecteur() <= 0) {
				p = lecteurUI(p, "Date Lecteur", false);
				if (p.getLecteur() <= 0) {
					throw new AbandonException("Date Lecteur", 0);
				}
			}
			IRessourceLecteur ressourceManager = getRessourceManager();
			int ressourceLogiciel = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
			String nomRessourceLecteur = ressourceManager.getNomRessource(ressourceLogiciel, IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
			traiterDate(nomRessourceLecteur, lstSend);
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
		}
		return 0;
	}

	/**
	 * Appends the frame titled with the command name, holding the reader clock as formatted by
	 * the SSV configuration.
	 */
	protected void traiterDate(String nomRessourceLecteur, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
		SSVGestionConfig cfgCmd = new SSVGestionConfig(new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), memS));
		cfgCmd.lireDateLecteur(nomRessourceLecteur);
		// The frame title is the received command word, so a subclass answering another command
		// reuses this method unchanged.
		LogString ls = new LogString(getArgument(0));
		ls.append(cfgCmd.formaterDate(memS.getZone(0)));
		lstSend.add(ls.getLogginByteArray());
	}
}
