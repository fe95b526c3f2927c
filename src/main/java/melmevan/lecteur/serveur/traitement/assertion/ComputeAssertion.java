/*
 * Serves the reader command that produces a PS assertion. internalTraitement decodes the request
 * fields and the card groups, then calls lireAssertion, which
 * AssertionLecteurModSSV.callAssertionPS also calls directly. lireAssertion decides whether the
 * reader's previous CPS extract can be reused or the PS card must be reread with the PIN, then has
 * the reader's AssertionPSFactory write the assertion into the output list. Errors are appended to
 * that list as remote-log entries, and internalTraitement returns 0 in every case. The deprecated
 * extract method decodes raw Vitale bytes into an ExtractVitale.
 */
package melmevan.lecteur.serveur.traitement.assertion;

import melmevan.SSVFunction.SSVDataBlockSeq;
import melmevan.SSVFunction.SSVDataGroupReader;
import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.lecteur.assertion.create.AssertionPSFactory;
import melmevan.lecteur.assertion.create.LecteurAssertionManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.lecteur.serveur.traitement.ComputePS;
import melmevan.lecteur.serveur.traitement.ServerCore;
import melmevan.service.IRessourceLecteur;
import melmevan.tlsi.assertion.ContexteAssertion;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.assertion.ExtractVitale;
import melmevan.util.ByteArray;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;

import java.util.ArrayList;
import java.util.List;

public class ComputeAssertion extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		FieldSegment ruf = new FieldSegment("RUF", false);
		// This order sets the argument indexes read in internalTraitement: 1 is the reader, 2 the
		// PIN code, 3 the service/version and 4 the action.
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN,
				FieldSegment.ASSERTION_SERVICE, FieldSegment.ASSERTION_ACTION, ruf };
	}

	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		try {
			// The first received entry is left out; only the remaining entries are converted to
			// card groups.
			List<ByteArray> l = lstReceve.subList(1, lstReceve.size());
			ListGroupData lstcps = new SSVUtil().conversion(l);
			printGroupDataIn(lstcps);

			boolean flag = false;

			ParamLecteur p = null;
			int lecteur = getLecteur(1);
			String codePS = getCodePS(2);
			p = new ParamLecteur(lecteur, codePS);
		
			String service_versionClient = getArgument(3);
			String action = getArgument(4);
			lireAssertion(p,lstcps,flag,service_versionClient,action,lstSend);

		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			// The error is both logged locally and returned to the client as a remote-log entry.
			lstSend.add(e.createLogInfo().writeRemoteLog());
		} finally {
			// The tooltip is cleared whether the assertion succeeded or failed.
			Core.iMessage.showBallonTooltips("");
		}
		return 0;
	}

	public ExtractCPS lireAssertion(ParamLecteur p,ListGroupData lstcps,boolean flag,String service_versionClient,String action,ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
			// Registering the client version yields the context whose service is passed to
			// createAssertion and attached to the extract.
			ContexteAssertion ctxAssertion = LecteurAssertionManager.getInstance().registerVersionClient(service_versionClient);
			String service = ctxAssertion.getService().toString();
			boolean isTest = service.equals("TEST");
			IRessourceLecteur ressourceManager = getRessourceManager();
			int ressourceCPS = ressourceManager.getRessourceLecteur(p.getLecteur(),IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
			String nomRessourcePS = ressourceManager.getNomRessource(ressourceCPS, IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
			boolean hasError = false;
			// The factory is looked up by reader number, so the previous extract is kept per
			// reader.
			AssertionPSFactory genPS = MapAssertion.getInstance().getPSFactory(p.getLecteur());
			ExtractCPS oldCPS = genPS.getExtractCPS();
			ExtractCPS extractCPS = genPS.createExtractCPS(lstcps);
			
			// sans code PIN ou quand U : on garde le certificat précédent s'il n'est pas à relire

			if (p.getCodepin().isEmpty() || "U".equals(action)) {
				// With a PIN and any action other than "U", the freshly built extract is used even
				// if oldCPS is still valid.
				if (oldCPS != null) {
					if (!oldCPS.relireCPS()) {
						extractCPS = oldCPS;
					}
				}
			}
			// A reread needs both conditions; for example, with an empty PIN and an extract that
			// asks for a reread, no card is read and the assertion is built from that extract.
			if (extractCPS.relireCPS() && !p.getCodepin().isEmpty()) {
				// The stored extract is deleted before the card is read, so it stays deleted even
				// when lirePS then fails.
				genPS.deleteExtractCPS();
				ComputePS computePS = new ComputePS();
				ArrayList<ByteArray> cartePS = new ArrayList<>();
				try {
					 computePS.lirePS(cartePS,flag, p);
					 ListGroupData lstCarte = new SSVUtil().conversion(cartePS);
					extractCPS = genPS.createExtractCPS(lstCarte);
				} catch (ExceptionMelmevan e) {
					ServerCore.logfile.add(e.createLogInfo());
					lstSend.add(e.createLogInfo().writeRemoteLog());
					// With hasError set, no assertion is built and null is returned;
					// callAssertionPS stores that null.
					hasError = true;
				} 
			}
			
			if (!hasError) {
				// The context must be attached before createAssertion uses the extract.
				extractCPS.setContexteAssertion(ctxAssertion);
				genPS.createAssertion(action, service, extractCPS,nomRessourcePS,p.getCodepin(),lstSend);
			} else {
				extractCPS = null;
			}
			
			return extractCPS;

	}
	
	@Deprecated
	public void extract(ExtractVitale extractVitale, byte[] rawDataVitale) throws ExceptionMelmevan {

		SSVDataBlockSeq blockSeq = new SSVDataBlockSeq();
		blockSeq.attach(rawDataVitale);
		int tailleDonnees = rawDataVitale.length;

		List<SSVDataGroupReader> ssvGroups = SSVDataGroupReader.readGroupSeq(blockSeq, tailleDonnees);
		for (SSVDataGroupReader grp : ssvGroups) {

			// Group 0x65 fills the first fields and the scan goes on; the first 0x68 or 0x28 group
			// ends the loop, so later groups are ignored.
			if (grp.getNumGroup() == 0x65) {
				extractVitale.setTypeCarte(grp.getField(0));
				extractVitale.setNumSerie(grp.getField(1));
				extractVitale.setNirAssu(grp.getField(7));
				extractVitale.setCleNirAssu(grp.getField(8));
				continue;
			}
			if (grp.getNumGroup() == 0x68) {
				extractVitale.setNirBene(grp.getField(8));
				extractVitale.setCleNirBene(grp.getField(9));
				extractVitale.setDateNai(grp.getField(11));
				extractVitale.setRang(grp.getField(12));
				break;
			}
			if (grp.getNumGroup() == 0x28) {
				extractVitale.setTypeCarte(grp.getField(0));
				extractVitale.setNumSerie(grp.getField(1));
				extractVitale.setNirAssu(grp.getField(3));
				extractVitale.setCleNir(grp.getField(4));
				break;
			}

		}

	}

}
