/*
 * Keeps one assertion builder, one PS factory and one Vitale factory per reader number in a lazily
 * created singleton, so state built by one command is still there for the next. Each getter
 * creates the object on first use for that reader. The getters are synchronized, so concurrent
 * commands for the same reader get the same instance.
 */
package melmevan.lecteur.serveur.traitement.assertion;

import java.util.HashMap;
import java.util.Map;

import melmevan.lecteur.assertion.create.AssertionPSFactory;
import melmevan.lecteur.assertion.create.AssertionVitaleFactory;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurBuilder;

/**
 * Les objets d'assertion de chaque lecteur, gardes d'une commande a l'autre.
 */
public class MapAssertion {
	private static MapAssertion instance;
	private final Map<Integer, AssertionLecteurBuilder> builders = new HashMap<Integer, AssertionLecteurBuilder>();
	private final Map<Integer, AssertionPSFactory> ps = new HashMap<Integer, AssertionPSFactory>();
	private final Map<Integer, AssertionVitaleFactory> vitale = new HashMap<Integer, AssertionVitaleFactory>();

	public static synchronized MapAssertion getInstance() {
		if (instance == null) {
			instance = new MapAssertion();
		}
		return instance;
	}

	public synchronized AssertionLecteurBuilder getAssertionBuilder(int lecteur) {
		// The builder is the only entry bound to its reader number, through a
		// ModSSVAssertionProvider created for that number.
		return builders.computeIfAbsent(lecteur, l -> new AssertionLecteurBuilder(new ModSSVAssertionProvider(l)));
	}

	public synchronized AssertionPSFactory getPSFactory(int lecteur) {
		return ps.computeIfAbsent(lecteur, l -> new AssertionPSFactory());
	}

	public synchronized AssertionVitaleFactory getVitaleFactory(int lecteur) {
		return vitale.computeIfAbsent(lecteur, l -> new AssertionVitaleFactory());
	}
}
