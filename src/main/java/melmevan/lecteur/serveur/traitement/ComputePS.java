/*
 * Answers LECPS by reading the CPS card in a reader and turning the output zone into response
 * groups. internalTraitement resolves the reader and PIN from fields 1 and 2, falling back to an
 * interactive reader choice, and lirePS does the read itself. Read errors are caught inside lirePS
 * and answered as an error frame. Errors before the read, such as an abandoned choice or a
 * resource lookup failure, reach the outer handler, which answers the same way. The tooltip set at
 * the start is cleared on exit when a message sink exists.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDataAccess;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.service.IRessourceLecteur;
import melmevan.ui.dialog.SplashWait;
import melmevan.util.ByteArray;

import java.util.ArrayList;

/**
 * LECPS: reads the CPS card of a reader and answers with its groups.
 */
public class ComputePS extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		try {
			Core.iMessage.showBallonTooltips("Demande de lecture Carte PS");
			boolean flag = false;
			ParamLecteur p = new ParamLecteur(getLecteur(1), getCodePS(2));
			// Without a reader number the user picks one; flag marks this interactive path.
			if (p.getLecteur() <= 0) {
				flag = true;
				p = lecteurUI(p, "Lecture Carte PS", true);
				if (p.getLecteur() <= 0) {
					throw new AbandonException("Lecture Carte PS", 0);
				}
			}
			lirePS(lstSend, flag, p);
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
		} finally {
			if (Core.iMessage != null) {
				Core.iMessage.showBallonTooltips("");
			}
		}
		return 0;
	}

	/**
	 * Appends the groups of the CPS card in reader p, or its error frame: a card error is not thrown.
	 * flag (interactive read) shows the wait window during the read.
	 */
	public void lirePS(ArrayList<ByteArray> lstSend, boolean flag, ParamLecteur p) throws ExceptionMelmevan {
		IRessourceLecteur ressourceManager = getRessourceManager();
		// Only CPS resources are redetected here, which refreshes the CPS mapping before both
		// lookups below. The LOGICIEL mapping is used as it already stands.
		ressourceManager.detectRessources(new IRessourceLecteur.RESSOURCE_LOGIQUE[] { IRessourceLecteur.RESSOURCE_LOGIQUE.CPS });
		int ressourceLogiciel = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		int ressourcePS = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
		String nomRessourceLecteur = ressourceManager.getNomRessource(ressourceLogiciel, IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
		String nomRessourcePS = ressourceManager.getNomRessource(ressourcePS, IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);

		SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();
		// The card is read against both resource names. bCompDumpSSV comes from Compute and is
		// passed through as it stands.
		SSVDataAccess lectCmd = new SSVDataAccess(nomRessourcePS, nomRessourceLecteur, new SSVCallerNativeImpl(new SSVMemoryZoneNativeImplE(), memS), bCompDumpSSV);
		SplashWait splashWait = null;
		try {
			if (flag) {
				splashWait = new SplashWait();
				splashWait.setMessage("Lecture Carte PS en cours");
				splashWait.open();
			}
			// Unlike the wait window, this tooltip is shown whether or not flag is set.
			Core.iMessage.showBallonTooltips("Lecture Carte PS en cours");
			lectCmd.lireCartePS(p.getCodepin());
			byte[] raw = memS.getZone(0);
			if (raw != null) {
				buildLst(lstSend, raw);
			}
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
		} finally {
			if (splashWait != null) {
				splashWait.close();
			}
		}
	}
}
