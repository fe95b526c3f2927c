package melmevan.tlsi.constante;

/**
 * Constantes TLSI : services, types d'assertion et versions du client INS.
 */
public interface ITlsiConstante {
	enum TLSI_SERVICE {
		INS, TEST
	}

	enum ASSERTION_TYPE {
		CPS, VITALE
	}

	enum PACKAGE_COMPAT_INS {
		INS_04_00, INS_05_00
	}
}
