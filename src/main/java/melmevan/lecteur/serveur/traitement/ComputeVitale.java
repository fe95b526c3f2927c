/*
 * Handles the Carte Vitale read command. internalTraitement takes the reader number, consultation
 * date and PIN from request segments 1 to 3, and asks the user to choose a reader when none is
 * given. It then calls lireVitale, which runs the LectureVitale steps in a fixed order: the native
 * read, the beneficiary selection, the error frame, and registering the extract. Failures of type
 * ExceptionMelmevan are logged and answered as a remote log frame in lstSend rather than thrown.
 * majAssertions turns the returned frames into a PS assertion and then a Vitale assertion,
 * stopping at the first error and appending it to lstSend.
 */
package melmevan.lecteur.serveur.traitement;

import melmevan.SSVFunction.SSVCaller;
import melmevan.SSVFunction.SSVCallerNativeImpl;
import melmevan.SSVFunction.SSVDataAccess;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplE;
import melmevan.SSVFunction.SSVMemoryZoneNativeImplS;
import melmevan.communication.protocole.FieldSegment;
import melmevan.constant.IVitale;
import melmevan.core.Console;
import melmevan.exception.AbandonException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.assertion.create.AssertionVitaleFactory;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.lecteur.serveur.traitement.assertion.AssertionLecteurModSSV;
import melmevan.lecteur.serveur.traitement.assertion.MapAssertion;
import melmevan.lecteur.serveur.traitement.assertion.ModSSVAssertionProvider;
import melmevan.service.IRessourceLecteur;
import melmevan.table.util.FormatLigne;
import melmevan.time.TimeManager;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.assertion.ExtractVitale;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurBuilder;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurFactory;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurResultat;
import melmevan.ui.dialog.SplashWait;
import melmevan.util.ADRUtil;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;

import java.util.ArrayList;

public class ComputeVitale extends Compute implements IVitale {

	public ComputeVitale() {
	}

	@Override
	public FieldSegment[] getFieldSegments() {
		// Index 0 is the command. getLecteur(1), getDate(2) and getCodePS(3) rely on this order.
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.DATE, FieldSegment.CODEPIN };
	}

	/**
	 * Set only when the reader came from the dialog in internalTraitement, whose finally block
	 * closes it whatever the outcome.
	 */
	SplashWait splashWait = null;

	/**
	 * Always returns 0; the result reaches the client only through lstSend, either as card frames
	 * or as a remote log frame.
	 */
	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) {
		try {

			Core.iMessage.showBallonTooltips("Demande de lecture Carte Vitale");
			boolean flag = false;
			String dateConsultation = getDate(2, TimeManager.FORMAT_DATE);

			ParamLecteur p = null;
			int lecteur = getLecteur(1);
			String codePS = getCodePS(3);

			p = new ParamLecteur(lecteur, codePS);

			// A reader number of zero or less means the request named none: flag is set and the
			// user picks one, for example 0 leads to the dialog, and a choice still at 0 or less
			// abandons the read. flag also makes selectionBeneficiaire ask which beneficiary to
			// send.
			if (p.getLecteur() <= 0) {
				flag = true;
				p = lecteurUI(p, "Lecture Carte Vitale", false);
				if (p.getLecteur() <= 0) {
					throw new AbandonException("Lecture Carte Vitale", 0);
				}
				splashWait = new SplashWait();
				splashWait.setMessage("Lecture Carte Vitale en cours");
				splashWait.open();
			}

			Core.iMessage.showBallonTooltips("Lecture Carte Vitale en cours");

			lireVitale(lstSend, flag, dateConsultation, p);

		} catch (ExceptionMelmevan e) {
			// The error is written to the local log and also sent back as a remote log frame, so
			// the caller always gets a reply.
			ServerCore.logfile.add(e.createLogInfo());
			lstSend.add(e.createLogInfo().writeRemoteLog());
			return (0);
		} finally {
			// Clears the tooltip shown during the read, after success or failure alike.
			if (Core.iMessage != null) {
				Core.iMessage.showBallonTooltips("");
			}
			if (splashWait != null) {
				splashWait.close();
			}
		}

		return (0);
	}

	/**
	 * Keeps the state its steps share: lireVitale sets retSSVCode, rawDataVitale and lectCmd,
	 * which the later steps read, so lireVitale must run first, as ComputeVitale.lireVitale does.
	 */
	public static class LectureVitale {

		int retSSVCode;
		byte rawDataVitale[];
		IRessourceLecteur ressourceManager;
		ParamLecteur p;
		SSVDataAccess lectCmd;

		public LectureVitale(IRessourceLecteur rm, ParamLecteur p) {
			this.ressourceManager = rm;
			this.p = p;
		}

		public int getRetSSVCode() {
			return retSSVCode;
		}

		/**
		 * Builds the native input and output memory zones around a JNI caller, detects the CPS and
		 * VITALE resources in one call, and resolves the resource names by protocol. It then runs
		 * lireDroitsVitale with the PIN and date, and keeps output zone 0 as the raw card data.
		 */
		public int lireVitale(String dateConsultation, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
			SSVMemoryZoneNativeImplE memE = new SSVMemoryZoneNativeImplE();
			SSVMemoryZoneNativeImplS memS = new SSVMemoryZoneNativeImplS();

			SSVCaller jnicaller = new SSVCallerNativeImpl(memE, memS);

			/**
			 * on détecte toutes les ressources d'un coup
			 */
			ressourceManager.detectRessources(new IRessourceLecteur.RESSOURCE_LOGIQUE[] { IRessourceLecteur.RESSOURCE_LOGIQUE.CPS, IRessourceLecteur.RESSOURCE_LOGIQUE.VITALE });

			int ressourceLogiciel = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.LOGICIEL);
			int ressourcePS = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);
			int ressourceVitale = ressourceManager.getRessourceLecteur(p.getLecteur(), IRessourceLecteur.RESSOURCE_LOGIQUE.VITALE);

			String nomRessourceLecteurOuVitale;
			String nomRessourcePS;

			switch (ressourceManager.getRessourceProtocole(p.getLecteur())) {
			case PCSC:
				/**
				 * Si PCSC à RESSOURCE_LOGIQUE.XXX est le MÊME CHOSE
				 * 
				 */

				nomRessourceLecteurOuVitale = ressourceManager.getNomRessource(ressourceVitale, IRessourceLecteur.RESSOURCE_LOGIQUE.VITALE);
				// Under PCSC, when the PS and Vitale resources have the same number, for example
				// both 2, no separate PS name is passed; other protocols take both names from
				// GalssManager.
				nomRessourcePS = ressourcePS == ressourceVitale ? "" : ressourceManager.getNomRessource(ressourcePS, IRessourceLecteur.RESSOURCE_LOGIQUE.CPS);

				break;
			default:
				nomRessourceLecteurOuVitale = GalssManager.getInstance().getLogicielName(ressourceLogiciel);
				nomRessourcePS = GalssManager.getInstance().getPSName(p.getLecteur());
				break;
			}

			lectCmd = new SSVDataAccess(nomRessourcePS, nomRessourceLecteurOuVitale, jnicaller, bCompDumpSSV);

			if (Console.DEBUG) {
				Console.printSSV(lectCmd.toString());
			}

			// The return code is kept because listError and getOrCreateExtractVitale both treat 0
			// as success and anything else as failure.
			retSSVCode = lectCmd.lireDroitsVitale(p.getCodepin(), dateConsultation);

			// Zone 0 is read whatever the return code, so rawDataVitale is set even after a failed
			// read.
			rawDataVitale = memS.getZone(0);
			return retSSVCode;
		}

		/**
		 * Without flag, every frame built from the raw data goes to lstSend. With flag, the header
		 * frames before the first BENE group are sent, followed by the chosen beneficiary's frames
		 * up to the next BENE or the end. Example: BENE at 2, 5 and 8 in 11 frames, choice 1 sends
		 * frames 0 to 1 and then 5 to 7.
		 */
		public void selectionBeneficiaire(Compute c, SplashWait splashWait, boolean flag, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
			if (flag) {
				Core.iMessage.showBallonTooltips("Sélection du Bénéficiaire");

				if (splashWait != null) {
					splashWait.close();
				}
				splashWait = null;

				ArrayList<ByteArray> lstCarte = new ArrayList<ByteArray>();
				c.buildLst(lstCarte, rawDataVitale);

				ListGroupData l = new SSVUtil().conversion(lstCarte);
				ArrayList<Integer> lstint = new ArrayList<Integer>();
				ArrayList<GroupData> lstBene = new ArrayList<GroupData>();
				// Positions found in l are used as indexes into lstCarte, so conversion must keep one
				// group per frame, in the same order.
				for (int i = 0; i < l.size(); i++) {
					if (l.get(i).getGroupName().equals("BENE")) {
						lstint.add(i);
						lstBene.add(l.get(i));
					}
				}

				int j = Core.iMessage.select("Sélection Bénéficiaire", lstBene, new FormatLigne[] { SSVUtil.FBENENOM, SSVUtil.FBENEPRENOM, SSVUtil.FBENEDATE });
				// A negative selection means the user cancelled, so the read is abandoned.
				if (j < 0) {
					throw new AbandonException("Lecture Carte Vitale", 0);
				}

				int premierBene = lstint.get(0);
				for (int i = 0; i < premierBene; i++) {
					lstSend.add(lstCarte.get(i));
				}

				int max = lstCarte.size();
				// The last beneficiary has no following BENE, so its block runs to the end of
				// lstCarte.
				if ((j + 1) < lstint.size()) {
					max = lstint.get(j + 1);
				}
				for (int i = lstint.get(j); i < max; i++) {
					lstSend.add(lstCarte.get(i));
				}

			} else {
				c.buildLst(lstSend, rawDataVitale);
			}
		}

		/**
		 * Needs lireVitale first, since lectCmd is created there; appends the reader's error only
		 * on a non-zero return code.
		 */
		public void listError(ArrayList<ByteArray> lstSend) {
			if (retSSVCode != 0) {
				lstSend.add(lectCmd.getExceptionMelmevan().createLogInfo().writeRemoteLog());
			}
		}

		/**
		 * After a successful read, the groups converted from lstSend become this reader's extract;
		 * after a failure the stored extract is deleted. The factory's current extract is then
		 * returned.
		 */
		public ExtractVitale getOrCreateExtractVitale(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
			AssertionVitaleFactory genVitale = MapAssertion.getInstance().getVitaleFactory(p.getLecteur());
			if (retSSVCode == 0) {
				genVitale.registerExtractVitale(new SSVUtil().conversion(lstSend));
			} else {
				genVitale.deleteExtractVitale();
			}
			return genVitale.getExtractVitale();
		}

	}

	/**
	 * Runs the LectureVitale steps in their required order; splashWait is passed so the wait
	 * window can be closed before the beneficiary dialog opens.
	 */
	public ExtractVitale lireVitale(ArrayList<ByteArray> lstSend, boolean flag, String dateConsultation, ParamLecteur p) throws ExceptionMelmevan {

		LectureVitale lectureVitale = new LectureVitale(getRessourceManager(), p);
		lectureVitale.lireVitale(dateConsultation, lstSend);
		lectureVitale.selectionBeneficiaire(this, splashWait, flag, lstSend);
		lectureVitale.listError(lstSend);
		return lectureVitale.getOrCreateExtractVitale(lstSend);
	}

	/**
	 * integre les assertions
	 */
	public int majAssertions(ParamLecteur p, ExtractVitale extractVitale, ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {

		// selectionCarte collects any conversion error into lstErrorVitale and returns the groups,
		// narrowed when more than one beneficiary is present.
		ArrayList<ByteArray> lstErrorVitale = new ArrayList<ByteArray>();
		ListGroupData lstBeneCarte = selectionCarte(lstSend, lstErrorVitale);

		AssertionLecteurBuilder builder = MapAssertion.getInstance().getAssertionBuilder(p.getLecteur());
		ArrayList<ByteArray> lstErrorAssert = new ArrayList<ByteArray>();

		// On supprime les 2 si pas de carte vitale (pour eviter la
		// facturation
		// de la CPS)
		if (lstBeneCarte.size() == 0) {
			ModSSVAssertionProvider.deleteAssertionVitale(p, builder, lstErrorVitale, lstErrorAssert);
			return 0;
		}

		// On supprime la PS si error vitale (pour eviter la facturation
		// de la CPS)
		if (lstErrorVitale.size() > 0) {
			ModSSVAssertionProvider.deleteAssertionPS(p, builder, lstErrorVitale, lstErrorAssert);
			return 0;
		}

		ByteArray assertionPS = null;
		ExtractCPS extractCPS = null;

		// extractCPS is still null here; the delegate supplies it only after the PS assertion has
		// been created.
		AssertionLecteurModSSV delegateCPS = ModSSVAssertionProvider.getAssertionLecteurPS(p, builder, extractCPS);
		AssertionLecteurFactory.MajAssertionLecteur majAssertionPS = delegateCPS.getMajAssertionLecteur();
		AssertionLecteurResultat resultatPS = majAssertionPS.creerAssertion(p.getCodepin(), null, lstErrorAssert, null);
		assertionPS = (resultatPS == null) ? null : resultatPS.getAssertion();

		// Only the first error goes through checkErrorVersion, but every error is sent to the
		// client.
		if (!lstErrorAssert.isEmpty()) {
			majAssertionPS.checkErrorVersion(lstErrorAssert.get(0));
			lstSend.addAll(lstErrorAssert);
			return 0;
		}

		extractCPS = delegateCPS.getExtractCPS();

		// Without a CPS extract there is nothing to build the Vitale assertion from, so the method
		// returns without it.
		if (extractCPS == null) {
			return 0;
		}

		ByteArray assertionVitale = null;

		AssertionLecteurFactory.MajAssertionLecteur majAssertionVitale = ModSSVAssertionProvider.getAssertionLecteurVitale(p, builder, lstBeneCarte, extractCPS);

		String saisiePin = "";
		// The PS updater is passed along so the Vitale assertion is built on the PS result.
		AssertionLecteurResultat resultatVitale = majAssertionVitale.creerAssertion(saisiePin, extractCPS, lstErrorAssert, majAssertionPS);
		assertionVitale = (resultatVitale == null) ? null : resultatVitale.getAssertion();

		if (!lstErrorAssert.isEmpty()) {
			lstSend.addAll(lstErrorAssert);
			return 0;
		}

		// A null assertion with no reported error is the only case here that throws instead of
		// returning 0.
		if (assertionVitale == null) {
			throw new OperationNonPermise("Assertion Vitale null");
		}

		return (0);
	}

	// -----------------------------------------------------------------------------------
	// Assertion
	// -----------------------------------------------------------------------------------
	private ListGroupData selectionCarte(ArrayList<ByteArray> lstCarte, ArrayList<ByteArray> lstErrorVitale) throws ExceptionMelmevan {

		// A conversion problem is recorded as an error frame but does not stop the selection.
		ListGroupData lstgd = new SSVUtil().conversion(lstCarte);
		LogInfo err = lstgd.getLogInfo();
		if (err != null) {
			lstErrorVitale.add(err.writeRemoteLog());
		}

		int countBene = ADRUtil.countBene(lstgd);

		ListGroupData lstBene = lstgd;
		// With one beneficiary or none, the full converted list is returned unchanged.
		if (countBene > 1) {
			lstBene = ADRUtil.selectBene(lstgd, 1);
		}

		return (lstBene);
	}
}
