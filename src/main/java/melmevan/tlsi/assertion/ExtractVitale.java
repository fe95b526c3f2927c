/*
 * Collects the card, insured person and chosen beneficiary values through setters, then copies
 * them into an AssertionDocument under fixed keys. Every field starts as "", so unset fields are
 * still written, as empty values.
 */
package melmevan.tlsi.assertion;

/**
 * Donnees d'une carte Vitale pour son assertion : carte, assure et beneficiaire choisi.
 */
public class ExtractVitale {
	private String typeCarte = "";
	private String numSerie = "";
	private String nirAssu = "";
	private String cleNirAssu = "";
	private String nirBene = "";
	private String cleNirBene = "";
	private String dateNai = "";
	private String rang = "";

	public void setTypeCarte(String v) {
		typeCarte = v;
	}

	public void setNumSerie(String v) {
		numSerie = v;
	}

	public void setNirAssu(String v) {
		nirAssu = v;
	}

	public void setCleNirAssu(String v) {
		cleNirAssu = v;
	}

	public void setNirBene(String v) {
		nirBene = v;
	}

	public void setCleNirBene(String v) {
		cleNirBene = v;
	}

	public void setDateNai(String v) {
		dateNai = v;
	}

	public void setRang(String v) {
		rang = v;
	}

	/**
	 * Writes the same field as setCleNirAssu, so whichever runs last wins.
	 */
	public void setCleNir(String v) {
		cleNirAssu = v;
	}

	/** Les champs de l'assertion Vitale. */
	public void remplir(AssertionDocument doc) {
		// The keys are put in this fixed order, which becomes the line order of the signed
		// content.
		doc.put("TypeCarte", typeCarte);
		doc.put("NumSerie", numSerie);
		doc.put("NirAssu", nirAssu);
		doc.put("CleNirAssu", cleNirAssu);
		doc.put("NirBene", nirBene);
		doc.put("CleNirBene", cleNirBene);
		doc.put("DateNaissance", dateNai);
		doc.put("Rang", rang);
	}

	public String getNumSerie() {
		return numSerie;
	}
}
