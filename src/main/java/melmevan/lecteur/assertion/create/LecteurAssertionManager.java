/*
 * Parses the service and version announced by an assertion client into a ContexteAssertion.
 */
package melmevan.lecteur.assertion.create;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.tlsi.assertion.ContexteAssertion;
import melmevan.tlsi.constante.ITlsiConstante;

/**
 * Enregistrement des clients d'assertion : le service et la version qu'ils annoncent.
 */
public class LecteurAssertionManager {
	public static final int CODE_VERSION = 16000;
	private static LecteurAssertionManager instance;

	public static synchronized LecteurAssertionManager getInstance() {
		if (instance == null) {
			instance = new LecteurAssertionManager();
		}
		return instance;
	}

	/** "SERVICE[_version]", par exemple "INS_04_00" ; un service inconnu est refuse. */
	public ContexteAssertion registerVersionClient(String serviceVersionClient) throws ExceptionMelmevan {
		// A null argument becomes empty text, which matches no service and is refused.
		String s = serviceVersionClient == null ? "" : serviceVersionClient.trim();
		int i = s.indexOf('_');
		ITlsiConstante.TLSI_SERVICE service;
		try {
			// The text before the first '_' is upper-cased and must be a TLSI_SERVICE name;
			// "ins_04_00" gives the service part "INS" and the version "04_00", while "INS" alone
			// gives an empty version.
			service = ITlsiConstante.TLSI_SERVICE.valueOf((i < 0 ? s : s.substring(0, i)).toUpperCase());
		} catch (IllegalArgumentException e) {
			// Reported with error code CODE_VERSION, 16000.
			throw new ParameterException("Service d'assertion inconnu : " + s, CODE_VERSION);
		}
		return new ContexteAssertion(service, i < 0 ? "" : s.substring(i + 1));
	}
}
