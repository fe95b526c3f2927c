/*
 * Answers ASSERTIONVITA by building a Vitale assertion document for a reader and appending the
 * frame that carries it. internalTraitement converts any groups sent after the command into Vitale
 * data, and takes the signing CPS from the PS factory that MapAssertion keeps for that reader.
 * lireAssertionVitale registers the sent card data with the reader's Vitale factory, or uses what
 * the factory already holds. It then fills the document and signs it only when a CPS is known,
 * returning the card data used for callers that need it.
 */
package melmevan.lecteur.serveur.traitement.assertion;

import java.util.ArrayList;

import melmevan.communication.protocole.FieldSegment;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.lecteur.assertion.create.AssertionUtil;
import melmevan.lecteur.assertion.create.AssertionVitaleFactory;
import melmevan.lecteur.assertion.create.LecteurAssertionManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.lecteur.serveur.traitement.ServerCore;
import melmevan.service.IRessourceLecteur;
import melmevan.tlsi.assertion.AssertionDocument;
import melmevan.tlsi.assertion.ContexteAssertion;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.assertion.ExtractVitale;
import melmevan.tlsi.assertion.SignatureCPS;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.util.ByteArray;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;

/**
 * ASSERTIONVITA|lecteur|code|service_version|action|date : assertion de la carte Vitale (groupes
 * envoyes, sinon la derniere carte lue dans le lecteur), signee par la CPS de la derniere
 * assertion PS du lecteur.
 */
public class ComputeAssertionVitale extends Compute {

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN,
				FieldSegment.ASSERTION_SERVICE, FieldSegment.ASSERTION_ACTION, FieldSegment.DATE };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		try {
			ListGroupData lstVitale = new SSVUtil().conversion(lstReceve.subList(1, lstReceve.size()));
			printGroupDataIn(lstVitale);
			ParamLecteur p = new ParamLecteur(getLecteur(1), getCodePS(2));
			// The PS factory may hold no CPS. In that case the call goes ahead with an empty
			// emitter name and no signature.
			ExtractCPS cps = MapAssertion.getInstance().getPSFactory(p.getLecteur()).getExtractCPS();
			// The argument order differs from the field order: field 3 is the service version,
			// field 5 the date and field 4 the action.
			lireAssertionVitale(p, lstVitale, false, getArgument(3), getArgument(5), p.getCodepin(), getArgument(4),
					cps == null ? "" : cps.getCn(), cps, lstSend);
		} catch (ExceptionMelmevan e) {
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
		} finally {
			Core.iMessage.showBallonTooltips("");
		}
		return 0;
	}

	/**
	 * Ajoute a out la trame de l'assertion Vitale ; sans CPS (emetteurCPS null), l'assertion n'est
	 * pas signee et cn (la structure) en est l'emetteur.
	 */
	public ExtractVitale lireAssertionVitale(ParamLecteur p, ListGroupData lstVitale, boolean flag,
			String serviceVersionClient, String dateConsultation, String codePS, String action, String cn,
			ExtractCPS emetteurCPS, ArrayList<ByteArray> out) throws ExceptionMelmevan {
		ContexteAssertion ctx = LecteurAssertionManager.getInstance().registerVersionClient(serviceVersionClient);
		AssertionVitaleFactory factory = MapAssertion.getInstance().getVitaleFactory(p.getLecteur());
		// Sent groups are registered on the reader's factory, which MapAssertion keeps across
		// commands, so a later call without groups can work from them.
		if (!lstVitale.isEmpty()) {
			factory.registerExtractVitale(lstVitale);
		}
		ExtractVitale vitale = factory.getExtractVitale();
		// With neither sent nor previously registered card data, the command refuses rather than
		// build an assertion without a card.
		if (vitale == null) {
			throw new OperationNonPermise("Aucune carte Vitale lue dans le lecteur " + p.getLecteur());
		}
		AssertionDocument doc = AssertionUtil.creerDocument(ITlsiConstante.ASSERTION_TYPE.VITALE,
				ctx.getService().toString(), vitale.getNumSerie());
		doc.put("VersionClient", ctx.getVersionClient());
		doc.put("Action", action);
		doc.put("DateConsultation", dateConsultation);
		doc.put("Emetteur", cn);
		vitale.remplir(doc);
		if (emetteurCPS != null) {
			IRessourceLecteur r = getRessourceManager();
			String nomPS = r.getNomRessource(r.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.CPS),
					IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
			// The CPS resource name is looked up on each call from the reader number, while
			// emetteurCPS supplies the extracted CPS data.
			SignatureCPS.signer(doc, nomPS, emetteurCPS, codePS);
		}
		// The TimeStamp is read back from the document, so the frame carries the same value the
		// document holds.
		out.add(AssertionUtil.retourAssertion(doc.toByteArray(), ITlsiConstante.ASSERTION_TYPE.VITALE,
				vitale.getNumSerie(), doc.get("TimeStamp")));
		return vitale;
	}
}
