package melmevan.lecteur.serveur.traitement.ins;

import java.util.ArrayList;

import melmevan.constant.IINS;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.table.Table;
import melmevan.util.ByteArray;
import melmevan.util.ListGroupData;

/**
 * Validation de la reponse INS : une identite trouvee, de meme date (et nom de naissance) que la
 * demande. Validee par le PS (validerPS), l'identite est qualifiee, sinon seulement recuperee.
 */
public class ValidationRetourINS {
	public static final int CODE = 15200;
	private final boolean validerPS;

	public ValidationRetourINS(boolean validerPS) {
		this.validerPS = validerPS;
	}

	private static boolean different(Table<?> req, String champReq, Table<String> rep, String champRep) {
		Object attendu = req.get(champReq);
		return attendu != null && !attendu.toString().isEmpty()
				&& !attendu.toString().equalsIgnoreCase(rep.get(champRep));
	}

	public boolean valider(IINS.INS_WS s, IINS.INS_CODE_RESULTAT cr, Table<String> reponse, Table<?> requete,
			ListGroupData selBene, ArrayList<ByteArray> lstSend) {
		if (cr != IINS.INS_CODE_RESULTAT.TROUVE) {
			return false;
		}
		if (different(requete, "DateNaissBene", reponse, "DateNaissance")
				|| (s == IINS.INS_WS.INS2_RECH_SANS_CV && different(requete, "NomNaissBene", reponse, "NomNaissance"))) {
			lstSend.add(new LogInfo(CODE, "Identite INS differente de la demande", LogInfo.Nature.ERREUR).writeRemoteLog());
			return false;
		}
		return true;
	}

	public String statut(boolean valide) {
		return !valide ? "NON_VALIDE" : validerPS ? "QUALIFIEE" : "RECUPEREE";
	}
}
