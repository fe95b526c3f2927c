package melmevan.constant;

import melmevan.util.param.IEnumValue;

/**
 * Enumérations du téléservice INSi (identité nationale de santé).
 */
public interface IINS {

	/** Opération INSi demandée. */
	enum INS_WS {
		/** Recherche avec la carte Vitale. */
		INS1_RECH_CV,
		/** Recherche sans carte, sur les traits d'identité. */
		INS2_RECH_SANS_CV
	}

	/**
	 * Mode d'authentification : la carte CPS du PS, ou un certificat d'organisation dont le CN
	 * désigne le mode (EnumUtil retrouve le mode depuis ce CN).
	 */
	enum INS_MODE_AUTH implements IEnumValue {
		CARTE_CPS("CPS"), CERT_AUTO("INSI-AUTO"), CERT_MANU("INSI-MANU");

		private final String cn;

		INS_MODE_AUTH(String cn) {
			this.cn = cn;
		}

		public String getCN() {
			return cn;
		}

		@Override
		public String officiel() {
			return cn;
		}
	}

	/** Mode de retour de la réponse du service (troisième partie '^' du champ de contrôle). */
	enum MODE_RETOUR_SERVICE_INS {
	}

	/** Code résultat rendu par le service (code officiel de la réponse). */
	enum INS_CODE_RESULTAT implements IEnumValue {
		TROUVE("00"), NON_TROUVE("01"), PLUSIEURS("02");

		private final String code;

		INS_CODE_RESULTAT(String code) {
			this.code = code;
		}

		@Override
		public String officiel() {
			return code;
		}
	}
}
