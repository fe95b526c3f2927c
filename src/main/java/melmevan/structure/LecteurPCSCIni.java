package melmevan.structure;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;

import java.util.Objects;

/**
 * pcsc.ini : [PCSC] NbLecteurs puis un lecteur PC/SC par section [LECTEUR1]..[LECTEURn].
 */
public class LecteurPCSCIni {

	@BindingIni(value = "PCSC", type = Category.SECTION)
	public SectionPCSC sectionPCSC = new SectionPCSC();

	/**
	 * Remet n lecteurs par defaut (emplacements 0..n-1, sans nom).
	 */
	public void createDefault(int n) {
		if (sectionPCSC == null) {
			sectionPCSC = new SectionPCSC();
		}
		sectionPCSC.nbLecteurs = n;
		sectionPCSC.lecteurPCSC = new LecteurPCSC[n];
		for (int i = 0; i < n; i++) {
			sectionPCSC.lecteurPCSC[i] = new LecteurPCSC("", i, "", false);
		}
	}

	@Override
	public String toString() {
		return "PCSC : " + sectionPCSC;
	}

	public static class SectionPCSC {
		@BindingIni("NbLecteurs")
		public int nbLecteurs;

		@BindingIni(value = "LECTEUR", type = Category.SECTION)
		public LecteurPCSC[] lecteurPCSC = new LecteurPCSC[0];

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(nbLecteurs).append(" lecteur(s)\n");
			for (int i = 0; i < lecteurPCSC.length; i++) {
				sb.append("Lecteur ").append(i + 1).append(" : ").append(lecteurPCSC[i]).append("\n");
			}
			return sb.toString();
		}
	}

	/**
	 * Lecteur PC/SC : nom et emplacement, type force (CPS ou VITALE), et la carte vue a la
	 * detection (numero de la CPS presente, autre carte presente).
	 */
	public static class LecteurPCSC {
		private static final String CPS = "CPS";
		private static final String VITALE = "VITALE";

		@BindingIni("Nom")
		public String nomLecteur = "";

		@BindingIni("Emplacement")
		public int emplacement;

		@BindingIni("Type")
		String typeForce = "";

		@BindingIni("CarteCPS")
		String carteCPS = "";

		@BindingIni("AutreCarte")
		boolean autreCarte;

		public LecteurPCSC() {
		}

		/**
		 * @param carteCPS numero de la CPS presente, "" sans CPS
		 * @param autreCarte une carte autre qu'une CPS (Vitale...) est presente
		 */
		public LecteurPCSC(String nomLecteur, int emplacement, String carteCPS, boolean autreCarte) {
			this.nomLecteur = nomLecteur;
			this.emplacement = emplacement;
			this.carteCPS = carteCPS == null ? "" : carteCPS;
			this.autreCarte = autreCarte;
		}

		public boolean typeCPSForcee() {
			return CPS.equals(typeForce);
		}

		public boolean typeVitaleForcee() {
			return VITALE.equals(typeForce);
		}

		public void forcerTypeVitale(boolean forcer) {
			typeForce = forcer ? VITALE : "";
		}

		public boolean cpsPresente() {
			return !carteCPS.isEmpty();
		}

		public boolean vitaleOuAutreCartePresente() {
			return autreCarte;
		}

		public boolean changementCPS(LecteurPCSC autre) {
			return !carteCPS.equals(autre.carteCPS);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof LecteurPCSC)) {
				return false;
			}
			LecteurPCSC l = (LecteurPCSC) o;
			return emplacement == l.emplacement && nomLecteur.trim().equals(l.nomLecteur.trim());
		}

		@Override
		public int hashCode() {
			return Objects.hash(emplacement, nomLecteur.trim());
		}

		@Override
		public String toString() {
			return "[" + emplacement + "] " + nomLecteur
					+ (typeForce.isEmpty() ? "" : " type " + typeForce)
					+ (cpsPresente() ? " CPS " + carteCPS : "")
					+ (autreCarte ? " carte presente" : "");
		}
	}
}
