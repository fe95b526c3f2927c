/*
 * Performs an INS lookup from a Vitale card read, with `lstSend` carrying the card output, error
 * lines and final replies. It reads the card and splits it into one group per beneficiary. It then
 * obtains a client certificate, either from a segment sent with the command or from the keystore,
 * and builds a CPS assertion and a Vitale assertion. For each beneficiary it builds an
 * INS1_RECH_CV command, runs it through a new `ComputeRechercheINS`, and inserts the reply into
 * `lstSend` before the next beneficiary's block. Errors from the card or from assertion creation
 * end the method early with those errors in `lstSend`.
 */
package melmevan.lecteur.serveur.traitement.ins;

import melmevan.communication.protocole.FieldSegment;
import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.OperationNonPermise;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.ins.core.ws.client.IdentifiantPSINS;
import melmevan.ins.core.ws.client.MajCertificatINS;
import melmevan.ins.core.ws.client.ValidationCmdINS;
import melmevan.ins.ini.INSIniManager;
import melmevan.lecteur.assertion.create.AssertionUtil;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.Core;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.lecteur.serveur.traitement.ComputeVitale;
import melmevan.lecteur.serveur.traitement.assertion.AssertionLecteurModSSV;
import melmevan.lecteur.serveur.traitement.assertion.MapAssertion;
import melmevan.lecteur.serveur.traitement.assertion.ModSSVAssertionProvider;
import melmevan.table.Table;
import melmevan.time.TimeManager;
import melmevan.tlsi.assertion.ExtractCPS;
import melmevan.tlsi.assertion.ExtractVitale;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurBuilder;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurFactory;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurResultat;
import melmevan.tlsi.security.pkcs.PKCS12KeyStoreClient;
import melmevan.util.ADRUtil;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;
import melmevan.util.SSVUtil;
import melmevan.util.StringUtils;
import melmevan.util.ins.INSUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComputeRechercheINSVitale
        extends Compute {

    public static FieldSegment INS_PS_RESPONSABLE = new FieldSegment("PSResponsable", false);
    public static FieldSegment INS_CERT_AUTH = new FieldSegment("", false);

    @Override
    public FieldSegment[] getFieldSegments() {
        // The positions here match the reads below: 1 reader, 2 date, 3 PIN code, and `i` = 4 for
        // the PS responsable, then 5 for the authentication field.
        return new FieldSegment[]{FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.DATE, FieldSegment.CODEPIN,
                INS_PS_RESPONSABLE, INS_CERT_AUTH};
    }

    protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {

        Core.iMessage.showBallonTooltips("Demande de lecture INS (Carte Vitale)");

        // Skips the first received element before command extraction, as `ComputeRechercheINS`
        // does.
        List<ByteArray> l = this.lstReceve.subList(1, this.lstReceve.size());

        String dateConsultation = getDate(2, TimeManager.FORMAT_DATE);

        ParamLecteur p = null;
        int lecteur = getLecteur(1);
        String codePS = getCodePS(3);
        p = new ParamLecteur(lecteur, codePS);

        int i = 4;

        ExtractCmdINS extractCmd = new ExtractCmdINS();
        extractCmd.extractCmd(l);

        String psResponsable = ValidationCmdINS.checkPSResponsable(getArgument(i++));

        boolean inCert = extractCmd.getCertSegment() != null;
        boolean inPin = !p.getCodepin().isEmpty();
        // Authentication is always checked against INS1_RECH_CV, the card-based service this
        // method issues below.
        String[] auth = ValidationCmdINS.checkAuthentificationINS(IINS.INS_WS.INS1_RECH_CV, getArgument(i++), inCert, inPin);

        IINS.INS_MODE_AUTH modeAuth = EnumUtil.getEnumValue(IINS.INS_MODE_AUTH.class, auth[0]);
        String idStructure = auth[1];

        //----------------------Recup CARTE VITALE------------------------------------------------
        Core.iMessage.showBallonTooltips("Lecture Carte Vitale en cours");
        // Appends the card read, beneficiary selection output and read errors to `lstSend`. The
        // returned extract is not used here.
        lireVitale(lstSend, false, dateConsultation, p);

        ArrayList<ByteArray> lstErrorVitale = new ArrayList();
        List<ListGroupData> lstBeneCarte = selectionCarte(lstSend, lstErrorVitale);

        AssertionLecteurBuilder builder = MapAssertion.getInstance().getAssertionBuilder(p.getLecteur());

        ArrayList<ByteArray> lstErrorAssert = new ArrayList<ByteArray>();

        // When the card has no beneficiary, the Vitale assertion is removed and `lstSend` keeps
        // only the card output.
        if (lstBeneCarte.size() == 0) {
            ModSSVAssertionProvider.deleteAssertionVitale(p, builder, lstErrorVitale, lstErrorAssert);
            return 0;
        }

        // On card errors the PS assertions are removed. In CPS-card mode processing stops there,
        // while other modes strip the remote-log lines from `lstSend` and carry on.
        if (lstErrorVitale.size() > 0) {
            //suppression des assertions
            ModSSVAssertionProvider.deleteAssertionPS(p, builder, lstErrorVitale, lstErrorAssert);
            if (modeAuth == IINS.INS_MODE_AUTH.CARTE_CPS) {
                return 0;
            }
            supprErrVitale(lstSend, lstErrorVitale);
        }

        //----------------------GET CERTIFICAT------------------------------------------------
        PKCS12KeyStoreClient.PKCS12ClientCert pkcs12ClientCert = null;
        PKCS12KeyStoreClient.PKCS12CertFileStore pkcs12FileStore = null;

        IdentifiantPSINS identifiantPS = new IdentifiantPSINS(psResponsable, idStructure);

        // A certificate sent with the command takes precedence: it is unlocked with a PIN derived
        // from the reader's PIN code.
        if (inCert) {
            String offre = identifiantPS.getOffreCertificat();
            MajCertificatINS extractCert = new MajCertificatINS(offre, "");
            ByteArray p12cert = extractCert.extractCertificat(extractCmd.getCertSegment());
            String pin = extractCert.extractPin(p.getCodepin());
            pkcs12FileStore = new PKCS12KeyStoreClient.PKCS12CertFileStore(extractCert.getCertFile(), pin, p12cert);
            pkcs12FileStore.login();
            pkcs12ClientCert = pkcs12FileStore.getClientCertificate();

        } else if (modeAuth != IINS.INS_MODE_AUTH.CARTE_CPS && pkcs12ClientCert == null) {
            String offre = identifiantPS.getOffreCertificat();

            PKCS12KeyStoreClient pkcs12KeyStore = PKCS12KeyStoreClient.getInstance();

            pkcs12KeyStore.reload();

            String cn = modeAuth.getCN();
            pkcs12KeyStore.login(INSIniManager.getInstance().getKeystore());
            pkcs12ClientCert = pkcs12KeyStore.getClientCertificate(offre, identifiantPS.getNumeroFacturationCle(),
                    idStructure, cn);
        }
        //----------------------FIN GET CERTIFICAT------------------------------------------------

        //----------------------INS------------------------------------------------
        //-----------------------------GET ASSERTION CPS ---------------------------------
        if (pkcs12ClientCert != null) {
            // Once a certificate is found and checked against the requested mode and structure,
            // its own CN and structure replace `modeAuth` and `idStructure`, so every later
            // assertion and command uses the certificate's identity.
            ValidationCmdINS.checkCertificatStructure(pkcs12ClientCert, modeAuth, idStructure);
            IINS.INS_MODE_AUTH modeCert = EnumUtil.getEnumValue(IINS.INS_MODE_AUTH.class, pkcs12ClientCert.getCN());
            String structCert = pkcs12ClientCert.getIDStructure();
            idStructure = structCert;
            modeAuth = modeCert;
            identifiantPS = new IdentifiantPSINS(psResponsable, structCert);
        }

        ByteArray assertionPS = null;
        ExtractCPS extractCPS = null;
        // `extractCPS` is still null when passed here. In CPS-card mode it is read back from the
        // delegate only after the PS assertion has been created.
        AssertionLecteurModSSV delegateCPS = ModSSVAssertionProvider.getAssertionLecteurPS(p, builder, extractCPS);
        AssertionLecteurFactory.MajAssertionLecteur majAssertionPS = delegateCPS.getMajAssertionLecteur();
        AssertionLecteurResultat resultatPS = null;
        if (modeAuth == IINS.INS_MODE_AUTH.CARTE_CPS) {
            resultatPS = majAssertionPS.creerAssertion(p.getCodepin(), null, lstErrorAssert, null);
        } else {
            resultatPS = majAssertionPS.creerAssertionSansCPS("", idStructure, modeAuth.toString(), lstErrorAssert);
        }
        assertionPS = resultatPS == null ? null : resultatPS.getAssertion();
        //----------------------FIN GET ASSERTION CPS ------------------------------------------------

        if (!lstErrorAssert.isEmpty()) {
            majAssertionPS.checkErrorVersion(lstErrorAssert.get(0));
            lstSend.addAll(lstErrorAssert);
            return 0;
        }

        ByteArray assertionVitale = null;

        AssertionLecteurResultat resultatVitale = null;
        if (modeAuth == IINS.INS_MODE_AUTH.CARTE_CPS) {
            extractCPS = delegateCPS.getExtractCPS();
            // Without CPS card data the method ends with no INS reply and no error added.
            if (extractCPS == null) {
                return 0;
            }

            AssertionLecteurFactory.MajAssertionLecteur majAssertionVitale = ModSSVAssertionProvider.getAssertionLecteurVitale(p, builder, lstBeneCarte.get(0), extractCPS);
            String saisiePin = "";
            resultatVitale = majAssertionVitale.creerAssertion(saisiePin, extractCPS, lstErrorAssert, majAssertionPS);

        } else {
            AssertionLecteurFactory.MajAssertionLecteur majAssertionVitale = ModSSVAssertionProvider.getAssertionLecteurVitale(p, builder, lstBeneCarte.get(0), extractCPS);
            resultatVitale = majAssertionVitale.creerAssertionSansCPS("", idStructure, modeAuth.toString(), lstErrorAssert);
        }

        assertionVitale = resultatVitale == null ? null : resultatVitale.getAssertion();

        if (!lstErrorAssert.isEmpty()) {
            lstSend.addAll(lstErrorAssert);
            return 0;
        }

        if (assertionVitale == null) {
            throw new OperationNonPermise("Assertion Vitale null");
        }

        // Snapshot of the card output taken before any reply is merged, so each beneficiary's
        // command carries the same card data.
        ArrayList<ByteArray> lstVitale = new ArrayList(lstSend);

        IINS.INS_WS service = IINS.INS_WS.INS1_RECH_CV;

        // In CPS-card mode the PS responsable becomes the first 8 characters of the card's billing
        // number with key, or the empty string if it is shorter than 8.
        if (modeAuth == IINS.INS_MODE_AUTH.CARTE_CPS) {
            String numeroFacturationCle = extractCPS.getNumIDFactCle();
            psResponsable = numeroFacturationCle.length() >= 8 ? numeroFacturationCle.substring(0, 8) : "";
        }

        //Gestion Multi Bene
        for (int c = 0; c < lstBeneCarte.size(); c++) {
            ListGroupData beneCarte = lstBeneCarte.get(c);

            Table<?> tbreqINS = INSUtil.extractLecINS(service, beneCarte);

            // Control string with no folder, validation flag "0" (so `TaskCmdINS` is not asked to
            // validate the PS) and no return mode, joined with the "^" separator that
            // `ComputeRechercheINS` splits on.
            String dossierCas = "";
            String validerPS = "0";
            String modeRetour = "";
            String dossierCasCtrlModeRetour = StringUtils.buildList("^", new String[]{dossierCas, validerPS, modeRetour});
            String authP = INSUtil.buildINSAuthParam(modeAuth, idStructure);

            ArrayList<ByteArray> lstCmdINS = new ArrayList();
            // The command line must come first because only element 0 is split into fields below.
            // The converted ASSU and BENE groups, the assertions and the card snapshot follow it
            // as the received elements that `ComputeRechercheINS` extracts from.
            lstCmdINS.add(INSUtil.cmdLECINS(p.getLecteur(), p.getCodepin(), service,
                    dossierCasCtrlModeRetour, psResponsable, authP, tbreqINS).getCommandByteArray());
            ListGroupData lstBeneOuTrait = new ListGroupData();
            lstBeneOuTrait.add(GroupDataUtil.get(beneCarte.subList(0, beneCarte.size()), "ASSU"));
            lstBeneOuTrait.add(GroupDataUtil.get(beneCarte.subList(0, beneCarte.size()), "BENE"));
            for (ByteArray bt : INSUtil.convertLstVitale(lstBeneOuTrait)) {
                lstCmdINS.add(bt);
            }
            if (resultatPS != null) {
                lstCmdINS.add(AssertionUtil.retourAssertion(assertionPS, ITlsiConstante.ASSERTION_TYPE.CPS, resultatPS.getCn(), resultatPS.getTimeStamp()));
            }
            if (resultatVitale != null) {
                lstCmdINS.add(AssertionUtil.retourAssertion(assertionVitale, ITlsiConstante.ASSERTION_TYPE.VITALE,
                        resultatVitale.getCn(), resultatVitale.getTimeStamp()));
                for (ByteArray btCarte : lstVitale) {
                    lstCmdINS.add(btCarte);
                }
            }

            //---------------------Appel commande INS1--------------------------------
            ComputeRechercheINS computeLecINS = new ComputeRechercheINS();
            computeLecINS.setReceveList(lstCmdINS);
            // Byte 124 is '|', the field separator. The resulting array becomes the `barray` that
            // the sub-command reads its fields from.
            ByteArray[] barray = lstCmdINS.get(0).split((byte) 124);
            ArrayList<ByteArray> lstResponse = new ArrayList();
            computeLecINS.traitement(barray, lstResponse);
            //----------------fin Appel commande INS1--------------------------------

            //-------------------merge des resultats------------------------------------------------
            mergeReponseINS(c + 1, lstResponse, lstSend);
        }
        return 0;
    }

    /**
     * Keeps every element of `lstSend` that is not a remote-log entry. The error list only decides
     * whether any filtering happens.
     */
    private void supprErrVitale(ArrayList<ByteArray> lstSend, ArrayList<ByteArray> lstErrorVitale) {
        if (lstErrorVitale.size() == 0) {
            return;
        }
        ArrayList<ByteArray> lstVitale = new ArrayList();
        for (ByteArray bt : lstSend) {
            if (!LogInfo.isRemoteLog(bt)) {
                lstVitale.add(bt);
            }
        }
        lstSend.clear();
        lstSend.addAll(lstVitale);
    }

    /**
     * Inserts the reply just before the (`selBene` + 1)-th line starting with "BENE", or at the
     * end when there is no such line. For example, with BENE lines at positions 2 and 5 and
     * `selBene` 1, the count reaches 2 at position 5, so the reply lands before the second
     * beneficiary.
     */
    private void mergeReponseINS(int selBene, ArrayList<ByteArray> lstResponse,
            ArrayList<ByteArray> lstSend) {
        Iterator<ByteArray> it = lstSend.iterator();
        int c = 0;
        ByteArray search = new ByteArray("BENE");
        int index = lstSend.size();
        while (it.hasNext()) {
            ByteArray current = it.next();
            if (current.startWith(search)) {
                c++;
            }
            if (c > selBene) {
                index = lstSend.indexOf(current);
                break;
            }
        }
        lstSend.addAll(index, lstResponse);
    }

    /**
     * The order matters: read the card, select the beneficiary, then append the errors, before the
     * extract is built from `lstSend`.
     */
    public ExtractVitale lireVitale(ArrayList<ByteArray> lstSend, boolean flag, String dateConsultation, ParamLecteur p)
            throws ExceptionMelmevan {
        ComputeVitale.LectureVitale lectureVitale = new ComputeVitale.LectureVitale(getRessourceManager(), p);
        lectureVitale.lireVitale(dateConsultation, lstSend);
        lectureVitale.selectionBeneficiaire(this, null, flag, lstSend);
        lectureVitale.listError(lstSend);

        return lectureVitale.getOrCreateExtractVitale(lstSend);
    }

    /**
     * Converts the card output once, records any conversion error as a remote-log line, and
     * selects each beneficiary by its 1-based rank. A card with no beneficiaries yields an empty
     * list.
     */
    private List<ListGroupData> selectionCarte(ArrayList<ByteArray> lstCarte,
            ArrayList<ByteArray> lstErrorVitale) throws ExceptionMelmevan {
        ListGroupData lstgd = new SSVUtil().conversion(lstCarte);
        LogInfo err = lstgd.getLogInfo();
        if (err != null) {
            lstErrorVitale.add(err.writeRemoteLog());
        }
        int countBene = ADRUtil.countBene(lstgd);

        List<ListGroupData> lstBene = new ArrayList(countBene);
        for (int c = 0; c < countBene; c++) {
            lstBene.add(ADRUtil.selectBene(lstgd, c + 1));
        }
        return lstBene;
    }
}
