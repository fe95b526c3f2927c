package melmevan.structure;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;
import melmevan.filemanager.annotation.Context;
import melmevan.service.IRessourceLecteur.RESSOURCE_LOGIQUE;
import melmevan.service.IRessourceLecteur.RESSOURCE_PROTOCOLE;

/**
 * Section [CANALn] de galss.ini : un canal GALSS, c'est-a-dire un lecteur. Ses ressources
 * logiques sont les sous-sections [CANALn.LAD0] (logiciel), [CANALn.LAD1] (PS), [CANALn.LAD2]
 * (Vitale).
 */
public class Canal implements Cloneable {
	/** Type de canal (option /T du serveur GALSS) d'un lecteur PC/SC ; les autres sont PSS. */
	public static final int TCANAL_PCSC = 2;
	public static final int TCANAL_PSS = 1;

	@Context
	String name = "";

	/** Port COM, index du serveur GALSS (option /I). */
	@BindingIni("Index")
	public int portCom;

	@BindingIni("TCanal")
	int tCanal;

	@BindingIni("Caracteristiques")
	String caracteristiques = "";

	@BindingIni(value = ".LAD", type = Category.SECTION, premier = 0)
	LAD[] lad = new LAD[0];

	public int gettCanal() {
		return tCanal;
	}

	public RESSOURCE_PROTOCOLE getRessourceProtocole() {
		return tCanal == TCANAL_PCSC ? RESSOURCE_PROTOCOLE.PCSC : RESSOURCE_PROTOCOLE.PSS;
	}

	public String getCaracteristiques() {
		return caracteristiques;
	}

	public LAD findLad(int numLad) {
		return (lad != null && numLad >= 0 && numLad < lad.length) ? lad[numLad] : null;
	}

	/**
	 * LAD declaree pour la ressource logique (0 logiciel, 1 PS, 2 Vitale), ou null.
	 */
	public LAD findNomLad(RESSOURCE_LOGIQUE ressource) {
		int numLad = 0;
		switch (ressource) {
		case CPS:
			numLad = 1;
			break;
		case VITALE:
			numLad = 2;
			break;
		default:
			break;
		}
		LAD ld = findLad(numLad);
		return (ld == null || ld.nomLad == null || ld.nomLad.isEmpty()) ? null : ld;
	}

	@Override
	public Canal clone() {
		try {
			Canal c = (Canal) super.clone();
			c.lad = new LAD[lad.length];
			for (int i = 0; i < lad.length; i++) {
				c.lad[i] = new LAD(lad[i].nomLad);
			}
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Canal par defaut de l'emplacement index (0 pour le lecteur 1) : port index+1 et trois LAD
	 * nommees d'apres le numero de lecteur.
	 */
	public static Canal createDefaut(RESSOURCE_PROTOCOLE protocole, int index) {
		Canal c = new Canal();
		int n = index + 1;
		c.portCom = n;
		c.tCanal = protocole == RESSOURCE_PROTOCOLE.PCSC ? TCANAL_PCSC : TCANAL_PSS;
		c.caracteristiques = protocole == RESSOURCE_PROTOCOLE.PCSC ? "PCSC" + n : "";
		c.lad = new LAD[] { new LAD("LOG" + n), new LAD("PS" + n), new LAD("VIT" + n) };
		return c;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("port ").append(portCom).append(" type ").append(tCanal).append(" (")
				.append(getRessourceProtocole()).append(")");
		if (!caracteristiques.isEmpty()) {
			sb.append(" ").append(caracteristiques);
		}
		for (int i = 0; i < lad.length; i++) {
			sb.append(" LAD").append(i).append("=").append(lad[i].nomLad);
		}
		return sb.toString();
	}

	/**
	 * Sous-section LAD : nom de la ressource logique.
	 */
	public static class LAD {
		@BindingIni("NomLad")
		public String nomLad = "";

		public LAD() {
		}

		LAD(String nomLad) {
			this.nomLad = nomLad;
		}
	}
}
