/*
 * Runs one call to the INS identity service for a reader command and records its result. runTask
 * works out the PS billing number with its key and picks the TLS client credentials: a
 * segment-card certificate, an INS keystore certificate, or the CPS card. It then reuses or builds
 * the PS and Vitale assertions, sends the request through ClientServiceINS, and saves the response
 * and its index. Assertion and card-read errors are appended to lstSend and the task returns
 * early. The shared conv object may have its auth mode and structure replaced by the certificate's
 * before the request is built.
 */
package melmevan.lecteur.serveur.traitement.ins;

import melmevan.constant.IConfigVitale;
import melmevan.constant.IINS;
import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.exception.ParameterException;
import melmevan.ins.core.ws.ITooltips;
import melmevan.ins.core.ws.ITraceReqINS;
import melmevan.ins.core.ws.ITraceService;
import melmevan.ins.core.ws.client.ClientServiceINS;
import melmevan.ins.core.ws.client.ConversionReqINS;
import melmevan.ins.core.ws.client.IdentifiantPSINS;
import melmevan.ins.core.ws.client.MajCertificatINS;
import melmevan.ins.core.ws.client.RegisterAppelINS;
import melmevan.ins.core.ws.client.ValidationCmdINS;
import melmevan.ins.ini.INSIniManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.lecteur.serveur.option.OptionModSSV;
import melmevan.lecteur.serveur.traitement.ComputePS;
import melmevan.lecteur.serveur.traitement.assertion.AssertionLecteurModSSV;
import melmevan.lecteur.serveur.traitement.assertion.MapAssertion;
import melmevan.lecteur.serveur.traitement.assertion.ModSSVAssertionProvider;
import melmevan.table.Table;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.contexte.ContexteBAMAdapter;
import melmevan.tlsi.contexte.ContexteLPSAdapter;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurBuilder;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurFactory;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurResultat;
import melmevan.tlsi.security.pkcs.PKCS12KeyStoreClient;
import melmevan.tlsi.security.pkcs.PkcsHttpsCustomClient;
import melmevan.tlsi.ws.IWsTlsi;
import melmevan.tlsi.ws.IWsTrace;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;
import melmevan.util.GroupData;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;
import melmevan.util.ValidationUtil;

import java.util.ArrayList;

public class TaskCmdINS {

	/**
	 * Supplies tooltips, trace creation and LPS context data to ClientServiceINS; being an inner
	 * class, createWSTrace reads the enclosing task's conv.
	 */
	class ModSSVClientServiceINSAdapter implements ITooltips, ITraceService, IConfigVitale {

		String folderData;
		IdentifiantPSINS identifiantPS;
		String labo = "";

		public ModSSVClientServiceINSAdapter(String folderData, IdentifiantPSINS identifiantPS) {
			this.folderData = folderData;
			this.identifiantPS = identifiantPS;
		}

		@Override
		public void logErr(Throwable e) {
		}

		@Override
		public IWsTrace createWSTrace(IWsTlsi wsins, String infoService) {
			// The responsible PS is resolved against the PS number held by this adapter's
			// identifiant, so the trace follows the identifiant built last in runTask.
			return wsins.createWsTrace(folderData, labo,
					conv.getPSResponsable(identifiantPS.getNumeroPS()), conv.getDossier(), infoService);
		}

		@Override
		public void showTooltips(String message) {
			Core.iMessage.showBallonTooltips(message);
		}

		@Override
		public void updateContexteLPS(ContexteLPSAdapter ctxLPSAdapter) throws ExceptionMelmevan {

			// When the modeVitale option is not true, the LPS context keeps only what
			// createContexteLPS put in it.
			if (!StringUtils
					.parseBoolean(OptionModSSV.getInstance().getValue("modeVitale"))) {
				return;
			}
			// Les éléments du contexte LPS sont lus dans la configuration ModSSV
			String value = this.getContexteLPSProp("nomLogiciel", true);
			if (!value.isEmpty()) {
				ctxLPSAdapter.setNomLogiciel(value);
			}

			value = this.getContexteLPSProp("versionLogiciel", true);
			if (!value.isEmpty()) {
				ctxLPSAdapter.setVersionAgree(value);
			}

			value = this.getContexteLPSProp("numAutorisation", true);
			if (!value.isEmpty()) {
				ctxLPSAdapter.setNumAutorisation(value);
			}

			value = this.getContexteLPSProp("versionCommerciale", true);
			if (!value.isEmpty()) {
				ctxLPSAdapter.setVersionCommerciale(value);
			}

			// L'instance n'est obligatoire que si le contexte LPS n'en a pas déjà une
			value = this.getContexteLPSProp("instanceLogiciel", StringUtils.isEmpty(ctxLPSAdapter.getInstanceLogiciel()));
			if (!value.isEmpty()) {
				ctxLPSAdapter.setInstanceLogiciel(value);
			}

		}

		/**
		 * Lit une valeur de contexte LPS "vitale.config.insi.&lt;prop&gt;" dans la configuration ModSSV.
		 * 
		 * @return la valeur, ou une chaîne vide si absente
		 * @throws ExceptionMelmevan si la valeur est absente alors que checkempty est vrai
		 */
		private String getContexteLPSProp(String prop, boolean checkempty) throws ExceptionMelmevan {
			// For example prop "nomLogiciel" reads the key "vitale.config.insi.nomLogiciel".
			String propValue = OptionModSSV.getInstance().getValue("vitale.config.insi." + prop);
			if (checkempty && StringUtils.isEmpty(propValue)) {
				throw new ParameterException(
						"Erreur de configuration INSI: Contexte LPS manquant : " + prop, 0);
			}
			return StringUtils.notNull(propValue);
		}
	}

	ExtractCmdINS extractCmdINS;
	/**
	 * Shared with the inner adapter and changed during runTask by setAuth and updatePorteurCarte.
	 */
	ConversionReqINS conv;
	ParamLecteur paramLecteur;
	// Transmis à la validation du retour INS
	boolean validerPS;

	public TaskCmdINS(ParamLecteur paramLecteur, boolean validerPS, ExtractCmdINS extractCmdINS, ConversionReqINS conv) {
		this.paramLecteur = paramLecteur;
		this.validerPS = validerPS;
		this.conv = conv;
		this.extractCmdINS = extractCmdINS;
	}

	/**
	 * lstSend collects what goes back to the caller: error entries on early exits, otherwise what
	 * callService and the save steps append.
	 */
	public void runTask(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {

		ListGroupData lstSelBene = conv.getSelBene();

		ListGroupData lstBeneOuTrait = conv.getLstBeneOuTrait();
		if (Console.DEBUG) {
			for (GroupData gd : lstBeneOuTrait) {
				Console.printTlsi(gd.toDataString(0, false));
			}
		}

		ArrayList<ByteArray> lstReponseINS = new ArrayList<ByteArray>();

		ArrayList<ByteArray> lstErrorAssert = new ArrayList<ByteArray>();
		// Recuperation du numero facturation
		String numeroFacturationCle = this.getNumFactCle(lstErrorAssert);
		if (!lstErrorAssert.isEmpty()) {
			lstSend.addAll(lstErrorAssert);
			return;
		}
		IdentifiantPSINS identifiantPS = new IdentifiantPSINS(numeroFacturationCle, conv.getIdStructure());
		// Preparer le client SSL
		// si pas de CPS on extrait le certificat de la carte de segment
		PkcsHttpsCustomClient client = null;
		// No CPS is used when conv is not in CPS mode or when the command carried a segment
		// certificate.
		if (!this.isModeCPS()) {
			// Pas de CPS
			String offre = identifiantPS.getOffreCertificat();
			PKCS12KeyStoreClient pkcs12KeyStore = PKCS12KeyStoreClient.getInstance();
			// The keystore is reloaded before either login so it reflects the current file
			// contents.
			pkcs12KeyStore.reload();
			ByteArray btCertStore = this.extractCmdINS.getCertSegment();
			PKCS12KeyStoreClient.PKCS12ClientCert pkcs12ClientCert = null;
			PKCS12KeyStoreClient.PKCS12CertFileStore pkcs12FileStore = null;

			// Mise à jour du certificat de la carte de segment
			if (btCertStore != null) {
				MajCertificatINS extractCert = new MajCertificatINS(offre, "");
				ByteArray p12cert = extractCert.extractCertificat(btCertStore);
				String pin = extractCert.extractPin(this.paramLecteur.getCodepin());
				// The reader PIN is cleared as soon as the segment-card PIN has been derived from
				// it.
				paramLecteur.setCodepin("");
				pkcs12FileStore = new PKCS12KeyStoreClient.PKCS12CertFileStore(extractCert.getCertFile(), pin, p12cert);
			}
			// pkcs12FileStore is only set when a segment certificate was extracted, so this login
			// happens only on that path.
			if (pkcs12FileStore != null) {
				pkcs12FileStore.login();
				pkcs12ClientCert = pkcs12FileStore.getClientCertificate();
			}
			// Without a segment-card certificate, one is looked up in the INS keystore by offer,
			// billing number with key, structure and the CN of the current auth mode.
			if (pkcs12ClientCert == null) {
				// certificat du keystore INS
				String cn = this.conv.getModeAuth().getCN();
				pkcs12KeyStore.login(INSIniManager.getInstance().getKeystore());
				pkcs12ClientCert = pkcs12KeyStore.getClientCertificate(offre, identifiantPS.getNumeroFacturationCle(),
						this.conv.getIdStructure(), cn);
			}
			client = pkcs12ClientCert.getHttpsClient();
			// Vérifie que le certificat correspond à la structure et au mode d'authentification
			ValidationCmdINS.checkCertificatStructure(pkcs12ClientCert, this.conv.getModeAuth(),
					this.conv.getIdStructure());
			// Reprendre le mode d'authentification et la structure du certificat
			IINS.INS_MODE_AUTH modeCert = EnumUtil
					.getEnumValue(IINS.INS_MODE_AUTH.class, pkcs12ClientCert.getCN());
			String structCert = pkcs12ClientCert.getIDStructure();
			this.conv.setAuth(modeCert, structCert);
			// Rebuilt because setAuth may have changed the structure that the identifiant built
			// above was created with.
			identifiantPS = new IdentifiantPSINS(numeroFacturationCle, this.conv.getIdStructure());
		}

		// Fabriquer Assertion
		AssertionLecteurBuilder builder = MapAssertion.getInstance()
				.getAssertionBuilder(this.paramLecteur.getLecteur());

		ByteArray assertionPS = null;
		ByteArray assertionVitale = null;

		AssertionLecteurResultat resultatPS = this.extractCmdINS.getRetAssertionPS();
		AssertionLecteurResultat resultatVitale = this.extractCmdINS.getRetAssertionVitale();
		ExtractCPS extractCPS = null;
		AssertionLecteurFactory.MajAssertionLecteur majAssertionPS = null;
		// Assertions are built locally only when the command brought no PS assertion, or when a
		// card Vitale search lacks a Vitale assertion; in CPS mode the PS assertion updater is
		// then passed to the Vitale assertion.
		if (resultatPS == null || (resultatVitale == null && this.conv.getService() == IINS.INS_WS.INS1_RECH_CV)) {
			// extractCPS is still null here; it is only filled from the delegate after a CPS
			// assertion is created.
			AssertionLecteurModSSV delegateCPS = ModSSVAssertionProvider.getAssertionLecteurPS(this.paramLecteur,
					builder, extractCPS);

			if (this.isModeCPS()) {
				// Construction Assertion PS à partir de la CPS
				majAssertionPS = delegateCPS.getMajAssertionLecteur();
				resultatPS = majAssertionPS.creerAssertion(this.paramLecteur.getCodepin(), null, lstErrorAssert, null);
				extractCPS = delegateCPS.getExtractCPS();
				// A CPS read that yields neither an extract nor errors ends the task with nothing
				// added to lstSend.
				if (extractCPS == null && lstErrorAssert.isEmpty()) {
					return;
				}
			} else {
				// Construction Assertion PS sans CPS
				majAssertionPS = delegateCPS.getMajAssertionLecteur();
				resultatPS = majAssertionPS.creerAssertionSansCPS("",
						this.conv.getIdStructure(), this.conv.getModeAuth().toString(), lstErrorAssert);
			}
			if (!lstErrorAssert.isEmpty()) {
				// Only the first error is passed to the version check before all errors are
				// forwarded.
				majAssertionPS.checkErrorVersion(lstErrorAssert.get(0));
				lstSend.addAll(lstErrorAssert);
				return;
			}
		}

		IINS.INS_WS service = this.conv.getService();
		assertionPS = resultatPS == null ? null : resultatPS.getAssertion();

		// Recherche par carte Vitale : l'assertion Vitale est requise
		if (service == IINS.INS_WS.INS1_RECH_CV) {
			ListGroupData selBene = null;
			ListGroupData lstgdCarte = this.extractCmdINS.getLstCarteVitale();
			// The Vitale assertion is rebuilt when it is missing or when the command carried no
			// card data.
			if (resultatVitale == null || lstgdCarte.isEmpty()) {
				AssertionLecteurFactory.MajAssertionLecteur majAssertionVitale = ModSSVAssertionProvider.getAssertionLecteurVitale(
						this.paramLecteur, builder, selBene, extractCPS);
				if (this.isModeCPS()) {
					resultatVitale = majAssertionVitale.creerAssertion(this.paramLecteur.getCodepin(), extractCPS,
							lstErrorAssert, majAssertionPS);
				} else {
					resultatVitale = majAssertionVitale.creerAssertionSansCPS("",
							this.conv.getIdStructure(), this.conv.getModeAuth().toString(), lstErrorAssert);
				}
				// Checks the request against the selected beneficiaries and adds any problem to
				// lstErrorAssert, so it can stop the task below.
				majAssertionVitale.checkRequeteINS1(lstSelBene, lstErrorAssert);

				assertionVitale = resultatVitale == null ? null : resultatVitale.getAssertion();
				if (!lstErrorAssert.isEmpty()) {
					lstSend.addAll(lstErrorAssert);
					return;
				}
			}
			this.conv.updatePorteurCarte(lstgdCarte);
			assertionVitale = resultatVitale == null ? null : resultatVitale.getAssertion();
			// A card Vitale search cannot be sent without the Vitale assertion, so its absence is
			// an exception rather than a returned error.
			if (assertionVitale == null) {
				throw new OperationNonPermise("Assertion Vitale null");
			}
		}

		// CONSTRUIRE REQUETE
		ClientServiceINS clientINS = new ClientServiceINS(identifiantPS, this.conv);

		String folderData = builder.getAssertionProvider().getFolderData();
		ModSSVClientServiceINSAdapter serviceAdapter = new ModSSVClientServiceINSAdapter(folderData, identifiantPS);
		clientINS.setITooltips(serviceAdapter);
		clientINS.setTraceService(serviceAdapter);
		clientINS.setValidationReponse(new ValidationRetourINS(this.validerPS));
		clientINS.setAssertionPS(assertionPS);
		clientINS.setAssertionVitale(assertionVitale);
		// With no PS assertion, the PKCS12 HTTPS client authenticates the call instead; in CPS
		// mode client is still null here.
		if (assertionPS == null) {
			clientINS.setPKCS12Client(client);
		}
		ContexteBAMAdapter ctxBamAdapter = clientINS.createContexteBAM(lstBeneOuTrait);

		ContexteLPSAdapter ctxLPSAdapter = clientINS.createContexteLPS(
				OptionModSSV.getInstance().getValue("instanceLPS"),
				OptionModSSV.getInstance().getValue("moduleVersion"));
		// Les paramètres du contexte LPS sont complétés à partir de la configuration ModSSV
		serviceAdapter.updateContexteLPS(ctxLPSAdapter);

		// Creer requete
		clientINS.creerReq(service, ctxLPSAdapter, ctxBamAdapter, this.conv.getTableReqIns(), lstBeneOuTrait);

		// Appeler Service
		IINS.INS_CODE_RESULTAT cr = clientINS.callService(lstSend);
		lstReponseINS = clientINS.getReponse();
		ITraceReqINS traceReqINS = clientINS.getTraceReqINS();

		RegisterAppelINS registerAppelINS = clientINS.getRegisterAppelINS();
		boolean reponseValide = clientINS.testReponse(service, cr, lstReponseINS, lstSelBene, lstSend);
		// Dossier d'enregistrement de la réponse
		String folderReponse = clientINS.getFolderReponse(folderData);
		// Dans la sauvegarde de l'index signifier si la réponse est valide ou non
		String usage = reponseValide ? "1" : "0";
		// The trace timestamps are stored with the response so a saved response can be matched to
		// its trace.
		Table<?> tbseq = registerAppelINS.convertToReponseINS(folderReponse, traceReqINS.getTimeStamp(),
				traceReqINS.getTimeStampCount(), usage);
		registerAppelINS.saveReponse(usage, folderReponse, tbseq, lstSend);
		// Enregistrer l'index
		String folderIndex = clientINS.getFolderIndex(folderData);
		// The index is saved after the response and uses the same converted table and usage flag.
		registerAppelINS.saveIndex(usage, folderIndex, tbseq, lstSend);
	}

	/**
	 * A segment certificate takes precedence: even with conv in CPS mode, its presence switches
	 * the task to certificate authentication.
	 */
	private boolean isModeCPS() {
		if (!this.conv.isModeCPS()) {
			return false;
		}
		if (this.extractCmdINS.getCertSegment() != null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the PS billing number with its key. Without CPS, the responsible PS is cut to 8
	 * characters and a key is computed: a 9-character value keeps its first 8 and gets a fresh
	 * key. A value shorter than 8 returns "" when a structure is set and throws code 15000
	 * otherwise. With CPS, a PS assertion and no card data, the key is appended only to exactly 8
	 * characters. Otherwise the card is read, and an error entry is added to lstErr with ""
	 * returned.
	 */
	private String getNumFactCle(ArrayList<ByteArray> lstErr) throws ExceptionMelmevan {
		if (!this.isModeCPS()) {
			// Numero du PS responsable, complété de sa clé
			String numps = this.conv.getPSResponsable("");
			if (!numps.isEmpty() && numps.length() >= 8) {
				numps = numps.substring(0, 8);
				numps += ValidationUtil.calculCleS(numps, 8);
			} else {
				String struct = this.conv.getIdStructure();
				if (struct.isEmpty()) {
					throw new ParameterException(
							"Numero PS Reponsable absent " + numps, 15000);
				}
				return "";

			}
			return numps;
		}
		ListGroupData lstCartePS = this.extractCmdINS.getLstCartePS();

		if (lstCartePS.isEmpty() && this.extractCmdINS.getRetAssertionPS() != null) {
			String numps = this.conv.getPSResponsable("");
			if (numps.length() == 8) {
				numps += ValidationUtil.calculCleS(numps, 8);
			}
			return numps;
		}
		try {
			if (lstCartePS.isEmpty()) {
				ComputePS computePS = new ComputePS();
				ArrayList<ByteArray> cartePS = new ArrayList<ByteArray>();
				computePS.lirePS(cartePS, false, this.paramLecteur);
				for (ByteArray bt : cartePS) {
					// The first entry starting with ByteArray.ERROR is reported and reading stops,
					// so later entries are not checked.
					if (bt.startWith(ByteArray.ERROR)) {
						lstErr.add(bt);
						return "";
					}
				}
				lstCartePS = new SSVUtil().conversion(cartePS);
			}
			// Both fields are read from the second group of the card data, whether it came with
			// the command or was just read.
			return lstCartePS.get(1).getValueString("NumIDFactPS")
					+ lstCartePS.get(1).getValueString("CleNumIDFactPS");
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			throw new OperationNonPermise(e);
		}
	}
}
