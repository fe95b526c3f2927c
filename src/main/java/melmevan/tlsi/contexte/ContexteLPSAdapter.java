/*
 * Collects the software-side fields of an INS request as Properties keyed "LPS.<name>". The
 * constructor sets the instance and module version, the setters add the rest, and getChamps
 * returns the live map itself.
 */
package melmevan.tlsi.contexte;

import java.util.Properties;

/**
 * Contexte LPS (logiciel du professionnel de sante) de la requete INS.
 */
public class ContexteLPSAdapter {
	final Properties champs = new Properties();

	public ContexteLPSAdapter(String instanceLPS, String moduleVersion) {
		setInstanceLogiciel(instanceLPS);
		set("VersionModule", moduleVersion);
	}

	/**
	 * A null value removes the key instead of storing it, because Properties refuses null values.
	 * So setInstanceLogiciel(null) makes getInstanceLogiciel return null.
	 */
	private void set(String cle, String v) {
		if (v == null) {
			champs.remove("LPS." + cle);
		} else {
			champs.setProperty("LPS." + cle, v);
		}
	}

	public void setNomLogiciel(String v) {
		set("NomLogiciel", v);
	}

	public void setVersionAgree(String v) {
		set("VersionAgree", v);
	}

	public void setNumAutorisation(String v) {
		set("NumAutorisation", v);
	}

	public void setVersionCommerciale(String v) {
		set("VersionCommerciale", v);
	}

	public String getInstanceLogiciel() {
		return champs.getProperty("LPS.InstanceLogiciel");
	}

	public void setInstanceLogiciel(String v) {
		set("InstanceLogiciel", v);
	}

	public Properties getChamps() {
		return champs;
	}
}
