/*
 * Keeps the extract of the last Vitale card read. registerExtractVitale copies the card fields
 * from the ASSU group and the beneficiary fields from the BENE group into a new ExtractVitale,
 * which replaces the stored one. All methods synchronize on the instance.
 */
package melmevan.lecteur.assertion.create;

import melmevan.exception.ExceptionMelmevan;
import melmevan.tlsi.assertion.ExtractVitale;
import melmevan.util.GroupData;
import melmevan.util.GroupDataUtil;
import melmevan.util.ListGroupData;

/**
 * L'extrait de la derniere carte Vitale lue dans un lecteur (assure et premier beneficiaire).
 */
public class AssertionVitaleFactory {
	private ExtractVitale extractVitale;

	public synchronized void registerExtractVitale(ListGroupData groups) throws ExceptionMelmevan {
		GroupData assu = GroupDataUtil.get(groups, "ASSU");
		GroupData bene = GroupDataUtil.get(groups, "BENE");
		ExtractVitale e = new ExtractVitale();
		// A missing group leaves its fields unset; the new extract replaces the old one even when
		// both groups are absent.
		if (assu != null) {
			e.setTypeCarte(assu.getValueString("TypeCarte"));
			e.setNumSerie(assu.getValueString("NumSerie"));
			e.setNirAssu(assu.getValueString("NIRAssure"));
			e.setCleNirAssu(assu.getValueString("CleNIRAssure"));
		}
		if (bene != null) {
			e.setNirBene(bene.getValueString("NIRBene"));
			e.setCleNirBene(bene.getValueString("CleNIRBene"));
			e.setDateNai(bene.getValueString("DateNaissance"));
			e.setRang(bene.getValueString("RangGemellaire"));
		}
		extractVitale = e;
	}

	public synchronized void deleteExtractVitale() {
		extractVitale = null;
	}

	public synchronized ExtractVitale getExtractVitale() {
		return extractVitale;
	}
}
