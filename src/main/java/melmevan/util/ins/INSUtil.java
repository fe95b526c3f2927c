package melmevan.util.ins;

import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.table.Table;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;
import melmevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Construction d'une commande LECINS à partir des groupes ASSU et BENE d'une carte Vitale.
 */
public class INSUtil {
	/** Champs INS1 de la commande LECINS, dans l'ordre de la trame. */
	private static final String[] CHAMPS_INS1 = { "NirAssuBene", "NirAssuBeneCle", "DateNaissBene", "RangNaissBene",
			"NomNaissBene", "PrenomNaissBene" };
	/** Champs de fin de la commande LECINS, dans l'ordre de la trame. */
	private static final String[] CHAMPS_FIN = { "SexeBene", "CodeLieuBene", "PJ Identite", "NomUsuel", "PrenomUsuel" };

	private INSUtil() {
	}

	/** La ligne de commande LECINS construite. */
	public static class CmdINS {
		private final ByteArray commande;

		CmdINS(ByteArray commande) {
			this.commande = commande;
		}

		public ByteArray getCommandByteArray() {
			return commande;
		}
	}

	/**
	 * Requête INS d'un bénéficiaire : le NIR de l'assuré (groupe ASSU), la date et le rang de
	 * naissance, les noms et prénom du groupe BENE.
	 */
	public static Table<String> extractLecINS(IINS.INS_WS service, ListGroupData beneCarte) throws ExceptionMelmevan {
		GroupData assu = GroupDataUtil.get(beneCarte, "ASSU");
		GroupData bene = GroupDataUtil.get(beneCarte, "BENE");
		if (assu == null || bene == null) {
			throw new ParameterException("Groupes ASSU et BENE requis pour " + service, 0);
		}
		Table<String> t = new Table<String>();
		t.put("NirAssuBene", assu.getValueString("NIRAssure"));
		t.put("NirAssuBeneCle", assu.getValueString("CleNIRAssure"));
		t.put("DateNaissBene", bene.getValueString("DateNaissance"));
		t.put("RangNaissBene", bene.getValueString("RangGemellaire"));
		t.put("NomNaissBene", bene.getValueString("NomPatronymique"));
		t.put("PrenomNaissBene", bene.getValueString("Prenom"));
		t.put("NomUsuel", bene.getValueString("NomUsuel"));
		t.put("PrenomUsuel", bene.getValueString("Prenom"));
		return t;
	}

	/** Le champ d'authentification "MODE^idStructure". */
	public static String buildINSAuthParam(IINS.INS_MODE_AUTH mode, String idStructure) {
		return StringUtils.buildList("^", new String[] { mode == null ? "" : mode.name(), idStructure });
	}

	/**
	 * LECINS|lecteur|pin|controles|service|psResponsable|auth|6 champs INS1|5 champs de fin, les
	 * champs absents de la table restant vides.
	 */
	public static CmdINS cmdLECINS(int lecteur, String codePin, IINS.INS_WS service, String controls,
			String psResponsable, String auth, Table<?> req) {
		List<String> champs = new ArrayList<String>();
		champs.add("LECINS");
		champs.add(String.valueOf(lecteur));
		champs.add(StringUtils.notNull(codePin));
		champs.add(StringUtils.notNull(controls));
		champs.add(service.name());
		champs.add(StringUtils.notNull(psResponsable));
		champs.add(StringUtils.notNull(auth));
		for (String c : CHAMPS_INS1) {
			champs.add(StringUtils.notNull(req.get(c)));
		}
		for (String c : CHAMPS_FIN) {
			champs.add(StringUtils.notNull(req.get(c)));
		}
		return new CmdINS(new ByteArray(StringUtils.buildList("|", champs.toArray(new String[0]))));
	}

	/** Une trame par groupe présent, dans l'ordre. */
	public static List<ByteArray> convertLstVitale(ListGroupData groups) {
		List<ByteArray> lst = new ArrayList<ByteArray>();
		for (GroupData gd : groups) {
			if (gd != null) {
				lst.add(gd.convertToByteArray());
			}
		}
		return lst;
	}
}
