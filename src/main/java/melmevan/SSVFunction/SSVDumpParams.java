/*
 * Static factories that each wrap one known SSV call parameter in a new DumpFncParam, pairing a
 * fixed display label with the caller's string value. Every factory passes false as the third
 * argument except the one for the carrier code.
 */
package melmevan.SSVFunction;

import melmevan.util.DumpFncParam;

public class SSVDumpParams {
    // Parametres connus et leur affichage
    public static DumpFncParam nomRessourceLecteur(String value) {
        return new DumpFncParam("Lecteur", value, false);
    }

    public static DumpFncParam nomRessourcePS(String value) {
        return new DumpFncParam("CPS", value, false);
    }

    public static DumpFncParam codePorteurPS(String value) {
        // This is the only factory here that passes true as the third argument.
        return new DumpFncParam("codePin", value, true); 
        //Valeur masquee
    }

    public static DumpFncParam dateConsultation(String value) {
        return new DumpFncParam("dateConsult", value, false);
    }

    public static DumpFncParam factureACreer(String value) {
        return new DumpFncParam("factACreer", value, false);
    }

    public static DumpFncParam modeSecu(String value) {
        return new DumpFncParam("modeSecu", value, false); 
    }

    public static DumpFncParam nologSituation(String value) {
        return new DumpFncParam("numSit", value, false);
    }

    public static DumpFncParam numCleFacturation(String value) {
        return new DumpFncParam("NumFacturation", value, false); 
    }

    public static DumpFncParam stsPorte(String value) {
        return new DumpFncParam("porteAppel", value, false);
    }

    public static DumpFncParam stsMotif(String value) {
        return new DumpFncParam("motifAppel", value, false);
    }

}
