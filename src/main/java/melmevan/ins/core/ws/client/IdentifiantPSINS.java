package melmevan.ins.core.ws.client;

/**
 * Le demandeur d'une requete INS : numero de facturation (avec cle) ou PS responsable, et
 * structure. Avec une structure, le certificat est celui de l'organisation ("ORG"), sinon du PS.
 */
public class IdentifiantPSINS {
	private final String numeroFacturationCle;
	private final String idStructure;

	public IdentifiantPSINS(String numeroFacturationCleOuPS, String idStructure) {
		this.numeroFacturationCle = numeroFacturationCleOuPS == null ? "" : numeroFacturationCleOuPS;
		this.idStructure = idStructure == null ? "" : idStructure;
	}

	public String getOffreCertificat() {
		return idStructure.isEmpty() ? "PS" : "ORG";
	}

	public String getNumeroFacturationCle() {
		return numeroFacturationCle;
	}

	public String getNumeroPS() {
		return numeroFacturationCle.length() > 8 ? numeroFacturationCle.substring(0, 8) : numeroFacturationCle;
	}

	public String getIdStructure() {
		return idStructure;
	}
}
