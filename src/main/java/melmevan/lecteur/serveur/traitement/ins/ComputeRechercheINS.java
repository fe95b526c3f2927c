/*
 * Handles an INS lookup command whose received fields sit in `barray` and `lstReceve`, both
 * inherited from `Compute`. `getFieldSegments` describes the expected field layout, and the
 * service name decides which six-field middle block it uses. `internalTraitement` reads the
 * leading fields in a fixed order and checks each one through `ValidationCmdINS`. It then builds a
 * `ConversionReqINS` request from the remaining fields and, unless in CHECK mode, hands it to
 * `TaskCmdINS`, which fills `lstSend`. The command dump is written in the finally block whenever
 * it was created, so it is also written when a later step throws.
 */
package melmevan.lecteur.serveur.traitement.ins;

import melmevan.communication.protocole.FieldSegment;
import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.LogManager;
import melmevan.filemanager.log.cmd.DumpCmd;
import melmevan.ins.core.ws.client.ConversionReqINS;
import melmevan.ins.core.ws.client.ValidationCmdINS;
import melmevan.ins.log.LogINS;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.serveur.traitement.Compute;
import melmevan.util.ByteArray;
import melmevan.util.EnumUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComputeRechercheINS extends Compute {

    public static final FieldSegment INS_NUMDOSSIER = new FieldSegment("NumDossier", false);
    public static final FieldSegment INS_SERVICE = new FieldSegment("Service", true);

    /**
     * The INS1_ and INS2_ segments use the same names, and each boolean flag is inverted between
     * the two sets except the birth date, which is true in both.
     */
    public static final FieldSegment INS1_NIR_ASSU_BENE = new FieldSegment("NirAssuBene", true);
    public static final FieldSegment INS1_NIR_ASSU_BENE_CLE = new FieldSegment("NirAssuBeneCle", true);
    public static final FieldSegment INS1_DATE_NAISS = new FieldSegment("DateNaissBene", true);
    public static FieldSegment INS1_RG_NAISS = new FieldSegment("RangNaissBene", true);
    public static FieldSegment INS1_NOM_NAISS = new FieldSegment("NomNaissBene", false);
    public static FieldSegment INS1_PRENOM_NAISS = new FieldSegment("PrenomNaissBene", false);

    public static final FieldSegment INS2_NIR_ASSU_BENE = new FieldSegment("NirAssuBene", false);
    public static final FieldSegment INS2_NIR_ASSU_BENE_CLE = new FieldSegment("NirAssuBeneCle", false);
    public static final FieldSegment INS2_DATE_NAISS = new FieldSegment("DateNaissBene", true);
    public static FieldSegment INS2_RG_NAISS = new FieldSegment("RangNaissBene", false);
    public static FieldSegment INS2_NOM_NAISS = new FieldSegment("NomNaissBene", true);
    public static FieldSegment INS2_PRENOM_NAISS = new FieldSegment("PrenomNaissBene", true);

    public static FieldSegment INS_SEXE_BENE = new FieldSegment("SexeBene", false);
    public static FieldSegment INS_LIEU_BENE = new FieldSegment("CodeLieuBene", false);
    public static FieldSegment INS_PJ_IDENT = new FieldSegment("PJ Identite", false);

    public static FieldSegment INS_NOM_USUEL = new FieldSegment("NomUsuel", false);
    public static FieldSegment INS_PRENOM_USUEL = new FieldSegment("PrenomUsuel", false);

    public static FieldSegment INS_PS_RESPONSABLE = new FieldSegment("PSResponsable", false);
    public static FieldSegment INS_CERT_AUTH = new FieldSegment("", false);

    @Override
    public FieldSegment[] getFieldSegments() {
        FieldSegment[] deb = new FieldSegment[]{FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN,
                INS_NUMDOSSIER, INS_SERVICE, INS_PS_RESPONSABLE, INS_CERT_AUTH
        };
        FieldSegment[] ins1 = new FieldSegment[]{INS1_NIR_ASSU_BENE, INS1_NIR_ASSU_BENE_CLE, INS1_DATE_NAISS,
                INS1_RG_NAISS, INS1_NOM_NAISS, INS1_PRENOM_NAISS
        };
        FieldSegment[] ins2 = new FieldSegment[]{INS2_NIR_ASSU_BENE, INS2_NIR_ASSU_BENE_CLE, INS2_DATE_NAISS,
                INS2_RG_NAISS, INS2_NOM_NAISS, INS2_PRENOM_NAISS
        };

        FieldSegment[] fin = new FieldSegment[]{INS_SEXE_BENE, INS_LIEU_BENE, INS_PJ_IDENT, INS_NOM_USUEL,
                INS_PRENOM_USUEL
        };

        // Index 4 is the position of `INS_SERVICE` within `deb`. The lookup is done only when more
        // than five fields arrived, so an array of exactly five still yields the empty string.
        IINS.INS_WS service = EnumUtil.getEnumValue(IINS.INS_WS.class,
                (barray.length > 5 ? barray[4].convertToString() : ""));

        FieldSegment[] variable = null;

        if (service == IINS.INS_WS.INS1_RECH_CV) {
            variable = ins1;
        } else if (service == IINS.INS_WS.INS2_RECH_SANS_CV) {
            variable = ins2;
        } else {
            // An unknown service gets six "gen" placeholders, the same count as each real block,
            // so the layout always totals 7 + 6 + 5 = 18 segments. `Arrays.fill` stores one shared
            // instance in every slot.
            variable = new FieldSegment[ins1.length];
            Arrays.fill(variable, new FieldSegment("gen", false));
        }

        FieldSegment[] fieldLst = new FieldSegment[deb.length + variable.length + fin.length];
        for (int i = 0; i < deb.length; i++) {
            fieldLst[i] = deb[i];
        }
        for (int i = 0; i < variable.length; i++) {
            fieldLst[deb.length + i] = variable[i];
        }
        for (int i = 0; i < fin.length; i++) {
            fieldLst[deb.length + variable.length + i] = fin[i];
        }
        return fieldLst;
    }

    protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
        // Drops the first received element. `ExtractCmdINS` sees only the remaining ones.
        List<ByteArray> l = this.lstReceve.subList(1, this.lstReceve.size());
        // Each `getX(i++)` consumes the next field: 1 reader, 2 PS code, 3 control string, 4
        // service, 5 PS responsable, 6 authentication. After these reads `i` is 7, which is the
        // index `conv.conversion` starts from.
        int i = 1;
        ParamLecteur p = null;

        DumpCmd dumpCmd = null;
        try {
            int lecteur = getLecteur(i++);
            String codePS = getCodePS(i++);
            p = new ParamLecteur(lecteur, codePS);

            String controles = getArgument(i++);
            // The limit of 3 keeps any further carets in the last part, so "D1^1^A^B" yields "D1",
            // "1" and "A^B". Missing parts fall back to the empty string, or to a null return
            // mode.
            String[] ctrl = controles.split("[\\^]", 3);

            String dossier = ctrl.length > 0 ? ctrl[0] : "";
            String topEnr = ctrl.length > 1 ? ctrl[1] : "";
            IINS.MODE_RETOUR_SERVICE_INS modeRetour = (ctrl.length > 2) ? EnumUtil.getEnumValue(IINS.MODE_RETOUR_SERVICE_INS.class, ctrl[2]) : null;

            // With "CHECK" every validation below still runs, but the method returns before
            // `TaskCmdINS`. "1" asks the task to validate the PS, and any other value does
            // neither.
            boolean checkOnly = "CHECK".equals(topEnr);

            boolean validerPS = "1".equals(topEnr);

            ExtractCmdINS extractCmd = new ExtractCmdINS();
            extractCmd.extractCmd(l);

            IINS.INS_WS serviceINS = ValidationCmdINS.checkServiceINS12(getArgument(i++));

            String psResponsable = ValidationCmdINS.checkPSResponsable(getArgument(i++));

            // A certificate segment in the command and a non-empty PIN are the two inputs the
            // authentication check weighs. It returns the mode name in auth[0] and the structure
            // identifier in auth[1].
            boolean inCert = extractCmd.getCertSegment() != null;
            boolean inPin = !p.getCodepin().isEmpty();
            String[] auth = ValidationCmdINS.checkAuthentificationINS(serviceINS, getArgument(i++), inCert, inPin);

            IINS.INS_MODE_AUTH modeAuth = EnumUtil.getEnumValue(IINS.INS_MODE_AUTH.class, auth[0]);
            String idStructure = auth[1];

            // Created only after the argument checks, so a failure in those checks leaves
            // `dumpCmd` null and no dump is written.
            dumpCmd = createLogDumpCmd(LogManager.getInstance().getLogFile(LogINS.ins), l);

            ConversionReqINS conv = new ConversionReqINS(serviceINS, psResponsable);
            conv.setAuth(modeAuth, idStructure);

            conv.setDossierOuCas(dossier);
            conv.setModeRetourService(modeRetour);
            conv.conversion(i, this.barray);

            ValidationCmdINS.checkTableLecINS(serviceINS, conv.getTableReqIns());

            // Beneficiaries are checked twice: once as extracted from the raw command, and once
            // after `extractReq` has turned them into the request's own list.
            ValidationCmdINS.checkAssuBene(serviceINS, extractCmd.getLstSelBeneOuTrait());

            conv.extractReq(extractCmd.getLstSelBeneOuTrait());

            ValidationCmdINS.checkAssuBene(serviceINS, conv.getLstBeneOuTrait());

            if (checkOnly) {
                return 0;
            }

            TaskCmdINS task = new TaskCmdINS(p, validerPS, extractCmd, conv);
            task.runTask(lstSend);
        } finally {
            if (dumpCmd != null) {
                dumpCmd.writeDump(lstSend);
            }
        }
        return 0;
    }
}
