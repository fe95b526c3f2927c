/*
 * Turns the arguments of a LECINS command into the form ClientServiceINS sends. conversion maps
 * positional frame fields to named entries of tableReqIns. extractReq keeps the groups to send and
 * picks the insured person and the beneficiary. updatePorteurCarte adds the Vitale card holder.
 * getTableReqIns returns the live table, so later puts are visible to anyone holding it.
 */
package melmevan.ins.core.ws.client;

import melmevan.constant.IINS;
import melmevan.exception.ExceptionMelmevan;
import melmevan.table.Table;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;

/**
 * Les arguments d'une commande LECINS mis sous la forme d'une requete INS.
 */
public class ConversionReqINS {
	private final IINS.INS_WS service;
	private final String psResponsable;
	private IINS.INS_MODE_AUTH modeAuth;
	private String idStructure = "";
	private String dossier = "";
	private IINS.MODE_RETOUR_SERVICE_INS modeRetour;
	private final Table<String> tableReqIns = new Table<String>();
	private final ListGroupData lstBeneOuTrait = new ListGroupData();
	private final ListGroupData selBene = new ListGroupData();

	public ConversionReqINS(IINS.INS_WS service, String psResponsable) {
		this.service = service;
		// A null value becomes "", so getPSResponsable falls back to its default.
		this.psResponsable = psResponsable == null ? "" : psResponsable;
	}

	public void setAuth(IINS.INS_MODE_AUTH mode, String idStructure) {
		this.modeAuth = mode;
		this.idStructure = idStructure == null ? "" : idStructure;
	}

	public void setDossierOuCas(String dossier) {
		this.dossier = dossier;
	}

	public void setModeRetourService(IINS.MODE_RETOUR_SERVICE_INS m) {
		this.modeRetour = m;
	}

	public IINS.MODE_RETOUR_SERVICE_INS getModeRetourService() {
		return modeRetour;
	}

	/** Champs de la trame LECINS a partir de l'indice 7 : ceux du service puis ceux de fin. */
	static final String[] CHAMPS = { "NirAssuBene", "NirAssuBeneCle", "DateNaissBene", "RangNaissBene",
			"NomNaissBene", "PrenomNaissBene", "SexeBene", "CodeLieuBene", "PJ Identite", "NomUsuel", "PrenomUsuel" };

	/** Les champs a partir de firstIndex, vides s'ils manquent. */
	public void conversion(int firstIndex, ByteArray[] barray) {
		// With firstIndex 7 and a 10-element frame, indices 7 to 9 fill the first three names. The
		// other eight names get "". Values are trimmed.
		for (int k = 0; k < CHAMPS.length; k++) {
			int i = firstIndex + k;
			tableReqIns.put(CHAMPS[k], i < barray.length ? barray[i].convertToString().trim() : "");
		}
	}

	public Table<String> getTableReqIns() {
		return tableReqIns;
	}

	/** Les groupes envoyes ; la selection est l'assure et le premier beneficiaire. */
	public void extractReq(ListGroupData sel) {
		// Both lists are cleared first, so a second call replaces the selection instead of adding
		// to it.
		lstBeneOuTrait.clear();
		lstBeneOuTrait.addAll(sel);
		selBene.clear();
		// ASSU is taken before BENE, and a missing group is skipped, so selBene holds zero to two
		// groups.
		for (String nom : new String[] { "ASSU", "BENE" }) {
			GroupData gd = GroupDataUtil.get(sel, nom);
			if (gd != null) {
				selBene.add(gd);
			}
		}
	}

	public ListGroupData getLstBeneOuTrait() {
		return lstBeneOuTrait;
	}

	public ListGroupData getSelBene() {
		return selBene;
	}

	public String getPSResponsable(String defaut) {
		// An empty responsible PS, including one given as null, means the caller's default is
		// used.
		return psResponsable.isEmpty() ? defaut : psResponsable;
	}

	public String getDossier() {
		return dossier;
	}

	public String getIdStructure() {
		return idStructure;
	}

	public IINS.INS_MODE_AUTH getModeAuth() {
		return modeAuth;
	}

	public IINS.INS_WS getService() {
		return service;
	}

	public boolean isModeCPS() {
		return modeAuth == IINS.INS_MODE_AUTH.CARTE_CPS;
	}

	/** Le porteur de la carte Vitale (l'assure) complete la requete INS1. */
	public void updatePorteurCarte(ListGroupData carteVitale) throws ExceptionMelmevan {
		GroupData assu = GroupDataUtil.get(carteVitale, "ASSU");
		// Without an ASSU group the table is left as it is. With one, any earlier holder fields
		// are overwritten.
		if (assu != null) {
			tableReqIns.put("NirPorteur", assu.getValueString("NIRAssure"));
			tableReqIns.put("CleNirPorteur", assu.getValueString("CleNIRAssure"));
			tableReqIns.put("NumSerieCarte", assu.getValueString("NumSerie"));
		}
	}
}
