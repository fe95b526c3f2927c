/*
 * Sends card, date, billing and zone commands to the server started by ServerCoreTest.demarrer and
 * checks the text replies. All tests in the class share that server, which receives QUIT once at
 * the end. envoyer joins its frames with newlines into one request and trims trailing pipes from
 * each reply line. erreur checks that a reply is a single remote log line carrying the expected
 * message. Tests that move the stub card or rewrite config files put them back in finally blocks.
 */
package melmevan.lecteur.serveur.traitement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.filemanager.log.info.LogInfo;
import melmevan.lecteur.config.RessourceManager;
import melmevan.util.ByteArray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Commandes carte et facturation envoyees au serveur lance comme Core.main le lance, sur le
 * lecteur 1 de stubs/native/lecteurs (Vitale a deux beneficiaires, CPS de code 1234).
 */
class ServerCoreCarteTest {
	/**
	 * Invoice lines sent as input and expected back unchanged in several replies.
	 */
	static final String FACT1 = "FACT|1|20260105|10|1|C|1|2500";
	static final String FACT2 = "FACT|2|20260106|10|1|V|1|3000";

	@BeforeAll
	static void demarrer() throws Exception {
		// Reuses the start-up in ServerCoreTest, which also owns the thread joined after QUIT.
		ServerCoreTest.demarrer();
	}

	@AfterAll
	static void arreter() throws Exception {
		// QUIT ends the shared server; the join then waits up to 15 seconds for its thread.
		envoyer("QUIT");
		ServerCoreTest.fil.join(15000);
	}

	/** Reponse, sans les champs vides que le lecteur de groupes ajoute jusqu'au nombre maximal d'occurrences. */
	static List<String> envoyer(String... trames) throws Exception {
		// Each frame becomes one line of the request. The regex strips only trailing pipes, so a
		// line ending in |10|| becomes …|10 while empty inner fields stay.
		return ServerCoreTest.envoyer(String.join("\n", trames)).stream().map(l -> l.replaceAll("\\|+$", "")).toList();
	}

	static void erreur(List<String> rep, String message) {
		assertEquals(1, rep.size(), rep.toString());
		// An error comes back as a remote log line instead of a normal reply.
		assertTrue(LogInfo.isRemoteLog(new ByteArray(rep.get(0))));
		assertTrue(rep.get(0).contains(message), rep.get(0));
	}

	@Test
	void lecvitaRendLesDeuxBeneficiairesOuCarteAbsente() throws Exception {
		// Reader 1 with code 1234 gives one ASSU line followed by two BENE lines.
		List<String> rep = envoyer("LECVITA|1||1234");
		assertTrue(rep.get(0).startsWith("ASSU|"), rep.toString());
		assertEquals(2, rep.stream().filter(l -> l.startsWith("BENE|")).count());
		// la carte retiree du lecteur 1
		Path carte = Path.of("stubs/native/lecteurs/1/vitale.txt"), retiree = Path.of("stubs/native/lecteurs/1/vitale.txt.retiree");
		// Moving the stub card file away stands for a removed card; finally moves it back so later
		// tests still find it.
		Files.move(carte, retiree);
		try {
			erreur(envoyer("LECVITA|1"), "Carte Vitale Absente");
		} finally {
			Files.move(retiree, carte);
		}
	}

	@Test
	void lecpsRendLaCarteEtNoteLAdresseOuCodeErrone() throws Exception {
		// Deleted first, so the read below shows that LECPS wrote the client address.
		Files.deleteIfExists(Path.of("ipdistant.txt"));
		List<String> rep = envoyer("LECPS|1|1234");
		assertEquals(2, rep.size(), rep.toString());
		assertTrue(rep.get(0).startsWith("PS|") && rep.get(1).contains("|75123456|7|"), rep.toString());
		assertEquals("127.0.0.1", Files.readAllLines(Path.of("ipdistant.txt")).get(0));
		// A wrong code gives a single error reply.
		erreur(envoyer("LECPS|1|0000"), "Code PS Errone");
	}

	@Test
	void majdateChangeLHorlogeQueLecdateRelit() throws Exception {
		// MAJDATE sets the clock and echoes it as day/month/year; LECDATE then reads the same hour
		// and minutes back.
		assertTrue(envoyer("MAJDATE|1|20300102030405").get(0).startsWith("MAJDATE|02/01/2030 03:04:0"));
		assertTrue(envoyer("LECDATE|1").get(0).startsWith("LECDATE|02/01/2030 03:04:"));
		String annee = String.valueOf(java.time.Year.now().getValue());
		// MAJDATE without a value is expected to report the current year.
		assertTrue(envoyer("MAJDATE|1").get(0).contains("/" + annee + " "));
	}

	@Test
	void fseRendLesFacturesFormateesEtLaVersionSSV() throws Exception {
		// The last field set to 1 adds an SSVVER line after the invoices; with 0, only the
		// invoices come back.
		List<String> rep = envoyer("FSE|1|1234|1|S|1", FACT1, FACT2);
		assertEquals(List.of(FACT1, FACT2), rep.subList(0, 2));
		assertTrue(rep.get(2).startsWith("SSVVER|"), rep.toString());
		assertEquals(List.of(FACT1, FACT2), envoyer("FSE|1|1234|1|S|0", FACT1, FACT2));
	}

	@Test
	void fsesecPuisLotJusquATermlib() throws Exception {
		// FSESEC echoes its single invoice.
		assertEquals(List.of(FACT1), envoyer("FSESEC|1|1234|1|123456789|7", FACT1));
		// PREMIERAPPEL returns the batch, and DERNIERAPPEL with no invoices closes it with
		// TERMLIB|1.
		assertEquals(List.of(FACT1, FACT2), envoyer("LOT|1|1234|PREMIERAPPEL|0|0", FACT1, FACT2));
		assertEquals(List.of("TERMLIB|1"), envoyer("LOT|1||DERNIERAPPEL|0|0"));
		// non securise : sans CPS, le code porteur n'est pas verifie
		assertEquals(List.of(FACT1), envoyer("LOT|1|0000|APPELUNIQUE|1|0", FACT1));
	}

	@Test
	void configRendLesLecteurs() throws Exception {
		List<String> rep = envoyer("CONFIG");
		assertTrue(rep.contains("LECTEUR|LECTEURS LIBRES|BI-FENTE SERIE|LL-0001"), rep.toString());
	}

	@Test
	void lislecPuisReclecPcscQueLislecListeEnsuite() throws Exception {
		// Before RECLEC, the shipped GALSS setup lists 2 channels, with channel 1 on port 1 as
		// PSS.
		assertTrue(envoyer("LISLEC").get(0).startsWith("LISLEC|2|GALSS : 2 canal(aux)|Canal 1 : port 1 type 1 (PSS) LAD0=LOG1 LAD1=PS1"));
		// RECLEC reecrit la configuration des lecteurs : remise en etat a la fin
		Map<Path, byte[]> avant = new HashMap<Path, byte[]>();
		// Files that RECLEC may create or rewrite; a null value marks a file that did not exist,
		// so finally deletes it.
		for (String f : new String[] { "pcsc.ini", "pcsc.ini.old", "galss.ini", "galss_pcsc.ini" }) {
			Path p = Path.of("config", f);
			avant.put(p, Files.exists(p) ? Files.readAllBytes(p) : null);
		}
		try {
			// les deux lecteurs PC/SC de stubs/pkcs11/lecteurs.txt
			assertEquals(List.of("NBLEC|0|2|2"), envoyer("RECLEC|PCSC|0"));
			assertTrue(envoyer("LISLEC").get(0).startsWith("LISLEC|2|PCSC : 2 lecteur(s)|Lecteur 1 : [0] Lecteur PCSC CPS 1 CPS "));
		} finally {
			for (Map.Entry<Path, byte[]> e : avant.entrySet())
				if (e.getValue() == null)
					Files.deleteIfExists(e.getKey());
				else
					Files.write(e.getKey(), e.getValue());
			// reload makes RessourceManager take up the restored files instead of the state RECLEC
			// left behind.
			RessourceManager.getInstance().reload();
		}
	}

	@Test
	void commandesDeZoneRepondentDeLeurEntree() throws Exception {
		// Zone commands echo their input line back.
		String appli = "APPLI|TESTAPPLI|1.0|AQID";
		assertEquals(List.of(appli), envoyer("CHARGERAPPLI|1", appli));
		String arl = "ARL|12|1|OK|LOT ACCEPTE";
		assertEquals(List.of(arl), envoyer("ARL", arl));
		assertEquals(List.of(FACT1, FACT2), envoyer("B2", FACT1, FACT2));
		// facture sans acte : compteur vide
		assertEquals(List.of("FACT|3|20260107|10"), envoyer("B2", "FACT|3|20260107|10|"));
		String chiffr = "CHIFFR|CERT-01|20301231|AQID";
		assertEquals(List.of(chiffr), envoyer("MAJCHIFFR", chiffr));
		// INFOCHIFFR with no input returns the line stored by the MAJCHIFFR just before, so the
		// order of these two calls matters.
		assertEquals(List.of(chiffr), envoyer("INFOCHIFFR"));
		assertTrue(envoyer("STSVER").get(0).startsWith("VERSTS|"));
		assertEquals(List.of(FACT1), envoyer("STSTARIF|FACTURATION|TARIF", FACT1));
		assertEquals(List.of(FACT2), envoyer("SRT", FACT2));
		// STSASSIST without an input line is refused with an error that names MotifAppel.
		erreur(envoyer("STSASSIST|FACTURATION"), "MotifAppel");
	}
}
