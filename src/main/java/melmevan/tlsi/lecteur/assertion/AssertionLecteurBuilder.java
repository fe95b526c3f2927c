package melmevan.tlsi.lecteur.assertion;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import melmevan.exception.ExceptionMelmevan;
import melmevan.tlsi.constante.ITlsiConstante;

/**
 * Les fabriques d'assertion d'un lecteur, une par service et type, autour de son fournisseur.
 */
public class AssertionLecteurBuilder {

	/** Fournisseur du lecteur : dossier des donnees et reglages par service. */
	public interface IAssertionLecteurProvider {
		String getFolderData();

		IAssertionLecteurIniProvider getAssertionProvider(ITlsiConstante.TLSI_SERVICE s);
	}

	/** Reglages des assertions d'un service. */
	public interface IAssertionLecteurIniProvider {
		String getVersionService() throws ExceptionMelmevan;

		File getFolderAssertion() throws ExceptionMelmevan;

		long getDureeVitaleMillis() throws ExceptionMelmevan;
	}

	private final IAssertionLecteurProvider provider;
	private final Map<String, AssertionLecteurFactory> factories = new HashMap<String, AssertionLecteurFactory>();

	public AssertionLecteurBuilder(IAssertionLecteurProvider provider) {
		this.provider = provider;
	}

	public synchronized AssertionLecteurFactory getAssertionFactory(ITlsiConstante.TLSI_SERVICE s,
			ITlsiConstante.ASSERTION_TYPE t) {
		return factories.computeIfAbsent(s + "_" + t, k -> new AssertionLecteurFactory(this, s, t));
	}

	public IAssertionLecteurProvider getAssertionProvider() {
		return provider;
	}
}
