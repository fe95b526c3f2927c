/*
 * Turns the PKCS#11 tokens of Pkcs11Manager into reader results. listeLecteurs numbers each token
 * in list order, parses any certificate into a CarteCPS and lets the optional ISearchCPS decide
 * whether that card is the wanted CPS. It logs one line per reader when a log file is set and
 * returns the results as an array. LecteurCPSResultat pairs the built LecteurPCSC with the parsed
 * card, and getInfo formats the log line.
 */
package melmevan.tlsi.crypto.cps.detection;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.filemanager.log.info.LogInfo.Nature;
import melmevan.structure.LecteurPCSCIni.LecteurPCSC;
import melmevan.tlsi.crypto.cps.CarteCPS;
import melmevan.tlsi.pkcs11.Pkcs11Manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Liste les lecteurs PC/SC par la cryptolib CPS : chaque jeton est un lecteur contenant une
 * carte, une CPS quand il porte un certificat.
 */
public class DetectionLecteurCPS {
	private final Pkcs11Manager lib;
	private final ISearchCPS search;
	private ILogFile lf;

	public DetectionLecteurCPS(Pkcs11Manager lib) {
		this(lib, null);
	}

	public DetectionLecteurCPS(Pkcs11Manager lib, ISearchCPS search) {
		this.lib = lib;
		this.search = search;
	}

	public void setLogFile(ILogFile lf) {
		this.lf = lf;
	}

	/**
	 * Lecteurs dans l'ordre des emplacements. Quand une CPS particuliere est recherchee, une
	 * autre CPS compte comme une autre carte.
	 */
	public LecteurCPSResultat[] listeLecteurs() throws ExceptionMelmevan {
		List<LecteurCPSResultat> resultats = new ArrayList<LecteurCPSResultat>();
		// Position index: listeTokens sorts by label, so reader 0 is the first label in sort
		// order, not the first PKCS#11 slot.
		int emplacement = 0;
		for (Pkcs11Manager.Token token : lib.listeTokens()) {
			CarteCPS carte = token.certificat == null ? null : new CarteCPS(token.certificat);
			// A token counts as the CPS only if it has a certificate and one of these holds: no
			// search is set, the search is inactive, or test accepts the card. Example: a second
			// CPS rejected by test gets an empty serial number and true as the last LecteurPCSC
			// flag, yet still keeps its CarteCPS.
			boolean cps = carte != null && (search == null || !search.rechercherCarte() || search.test(carte));
			LecteurCPSResultat resultat = new LecteurCPSResultat(
					new LecteurPCSC(token.label, emplacement++, cps ? carte.getInfoCarte().getNumeroSerieCarte() : "", !cps),
					carte);
			if (lf != null) {
				lf.add(new LogInfo(0, resultat.getInfo(), Nature.INFO));
			}
			resultats.add(resultat);
		}
		return resultats.toArray(new LecteurCPSResultat[resultats.size()]);
	}

	/**
	 * Un lecteur detecte et la carte qu'il contient.
	 */
	public static class LecteurCPSResultat {
		private final LecteurPCSC lecteur;
		final CarteCPS carteCPS;

		public LecteurCPSResultat(LecteurPCSC lecteur, CarteCPS carteCPS) {
			this.lecteur = lecteur;
			this.carteCPS = carteCPS;
		}

		public LecteurPCSC getLecteur() {
			return lecteur;
		}

		public boolean cpsPresente() {
			return lecteur.cpsPresente();
		}

		public boolean vitaleOuAutreCartePresente() {
			return lecteur.vitaleOuAutreCartePresente();
		}

		public String getInfo() {
			StringBuilder sb = new StringBuilder("Lecteur ").append(lecteur.emplacement).append(" \"")
					.append(lecteur.nomLecteur).append("\" : ");
			// A null carteCPS means the token had no certificate. A parsed card whose reader does
			// not report cpsPresente is printed as "autre CPS", followed by its serial number,
			// holder id and name.
			if (carteCPS == null) {
				sb.append("carte Vitale ou autre carte");
			} else {
				sb.append(cpsPresente() ? "CPS " : "autre CPS ").append(carteCPS.getInfoCarte().getNumeroSerieCarte())
						.append(" ").append(carteCPS.getInfoPS().getIDPorteurCarte()).append(" ")
						.append(carteCPS.getInfoPS().getNomPrenoms());
			}
			return sb.toString();
		}
	}
}
