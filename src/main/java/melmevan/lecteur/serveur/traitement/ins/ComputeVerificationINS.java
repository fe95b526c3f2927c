/*
 * Verifies a known INS by running an identity search by traits. It builds a LECINS command for
 * INS2_RECH_SANS_CV from fields 1 to 5 and the traits of fields 8 to 12. The received segments are
 * appended after that command, and ComputeRechercheINS runs on the list. Its whole answer is
 * forwarded. The last INS segment in it is then compared with the expected matricule (field 6) and
 * key (field 7).
 */
package melmevan.lecteur.serveur.traitement.ins;

import java.util.ArrayList;

import melmevan.communication.protocole.FieldSegment;
import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.table.Table;
import melmevan.util.ByteArray;
import melmevan.util.ins.INSUtil;
import melmevan.lecteur.serveur.traitement.Compute;

/**
 * VERINS|lecteur|code|dossier^topEnr^mode|PS responsable|auth|matricule INS|cle|nom de naissance|
 * prenom|sexe|date de naissance|lieu : verifie une INS en recherchant l'identite par ses traits
 * (LECINS INS2, memes segments). Rend la reponse de la recherche puis
 * "VERINS|OK|matricule|cle" si le service rend cette INS, sinon "VERINS|KO|code|matricule trouve".
 */
public class ComputeVerificationINS extends Compute {
	static final FieldSegment MATRICULE = new FieldSegment("MatriculeINS", true);
	static final FieldSegment CLE = new FieldSegment("CleINS", true);

	@Override
	public FieldSegment[] getFieldSegments() {
		return new FieldSegment[] { FieldSegment.COMMAND, FieldSegment.LECTEUR, FieldSegment.CODEPIN,
				ComputeRechercheINS.INS_NUMDOSSIER, ComputeRechercheINS.INS_PS_RESPONSABLE,
				ComputeRechercheINS.INS_CERT_AUTH, MATRICULE, CLE, ComputeRechercheINS.INS2_NOM_NAISS,
				ComputeRechercheINS.INS2_PRENOM_NAISS, ComputeRechercheINS.INS_SEXE_BENE,
				ComputeRechercheINS.INS2_DATE_NAISS, ComputeRechercheINS.INS_LIEU_BENE };
	}

	@Override
	protected int internalTraitement(ArrayList<ByteArray> lstSend) throws ExceptionMelmevan {
		Table<String> req = new Table<String>();
		req.put("NomNaissBene", getArgument(8));
		req.put("PrenomNaissBene", getArgument(9));
		req.put("SexeBene", getArgument(10));
		req.put("DateNaissBene", getArgument(11));
		req.put("CodeLieuBene", getArgument(12));
		ArrayList<ByteArray> cmd = new ArrayList<ByteArray>();
		cmd.add(INSUtil.cmdLECINS(getLecteur(1), getCodePS(2), IINS.INS_WS.INS2_RECH_SANS_CV, getArgument(3),
				getArgument(4), getArgument(5), req).getCommandByteArray());
		// Segments that followed the VERINS command go along with the built command, since the
		// search reads its receive list set just below.
		cmd.addAll(lstReceve.subList(1, lstReceve.size()));
		ComputeRechercheINS recherche = new ComputeRechercheINS();
		recherche.setReceveList(cmd);
		ArrayList<ByteArray> rep = new ArrayList<ByteArray>();
		// The search is given the fields of the built command, split on '|', and writes its answer
		// into rep.
		recherche.traitement(cmd.get(0).split((byte) '|'), rep);
		lstSend.addAll(rep);
		// Four empty strings stand when no INS segment comes back, which gives "VERINS|KO||"; a
		// later INS segment replaces an earlier one, and split with -1 keeps empty trailing
		// fields.
		String[] ins = { "", "", "", "" };
		for (ByteArray ba : rep) {
			if (ba.startWith(new ByteArray("INS|"))) {
				ins = ba.convertToString().split("\\|", -1);
			}
		}
		// OK needs all three: the official code of TROUVE, the same matricule and the same key; a
		// found identity with another matricule gives "VERINS|KO|<code>|<matricule found>".
		boolean ok = IINS.INS_CODE_RESULTAT.TROUVE.officiel().equals(ins[1]) && getArgument(6).equals(ins[2])
				&& getArgument(7).equals(ins[3]);
		lstSend.add(new ByteArray(ok ? "VERINS|OK|" + ins[2] + "|" + ins[3] : "VERINS|KO|" + ins[1] + "|" + ins[2]));
		return 0;
	}
}
