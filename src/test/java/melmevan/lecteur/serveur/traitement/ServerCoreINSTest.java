package melmevan.lecteur.serveur.traitement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.ins.ini.INSIniManager;
import melmevan.lecteur.assertion.create.AssertionUtil;
import melmevan.tlsi.assertion.AssertionDocument;
import melmevan.tlsi.assertion.SignatureCPS;
import melmevan.tlsi.constante.ITlsiConstante;
import melmevan.tlsi.lecteur.assertion.AssertionLecteurResultat;
import melmevan.util.ByteArray;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Commandes INS et assertions envoyees au serveur, avec le stand-in INSi (stubs/insi, lance ici
 * s'il ne l'est pas) et les jetons softhsm2 de stubs/pkcs11 (SOFTHSM2_CONF).
 */
class ServerCoreINSTest {
	static final String AUTH = "|12345678|CERT_AUTO^75123456700012|||";
	static Process insi;

	static boolean ouvert(URL url) {
		try (Socket s = new Socket(url.getHost(), url.getPort())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@BeforeAll
	static void demarrer() throws Exception {
		if (!Files.exists(Path.of("stubs/insi/pki/keystore.p12"))) {
			new ProcessBuilder("bash", "stubs/insi/make_pki.sh").inheritIO().start().waitFor();
		}
		URL url = new URL(INSIniManager.getInstance().getINSIni().getSectionINS().getUrlService());
		if (!ouvert(url)) {
			insi = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/insi/InsiServer.java", String.valueOf(url.getPort())).inheritIO().start();
			for (int i = 0; i < 150 && !ouvert(url); i++)
				Thread.sleep(200);
		}
		ServerCoreTest.demarrer();
	}

	@AfterAll
	static void arreter() throws Exception {
		ServerCoreTest.envoyer("QUIT");
		ServerCoreTest.fil.join(15000);
		if (insi != null)
			insi.destroy();
	}

	@Test
	void lecinsTrouveOuNonTrouvePuisRechtrace() throws Exception {
		List<String> rep = ServerCoreTest.envoyer("LECINS|0||T1^1^|INS2_RECH_SANS_CV" + AUTH + "19750101||LEROY|ANNE|F||||");
		assertTrue(rep.get(0).startsWith("INS|00|2750175111111|55|"), rep.toString());
		assertEquals("INSSTATUT|1|QUALIFIEE", rep.get(1));
		String trace = rep.get(2).split("\\|")[1];
		rep = ServerCoreTest.envoyer("LECINS|0||T2^0^|INS2_RECH_SANS_CV" + AUTH + "19750101||DUPOND|ANNE|F||||");
		assertTrue(rep.get(0).startsWith("INS|01|"), rep.toString());
		assertEquals("INSSTATUT|0|NON_VALIDE", rep.get(1));
		rep = ServerCoreTest.envoyer("RECHTRACE|" + trace);
		assertTrue(rep.get(0).startsWith("TRACE|" + trace + "|1|INS2_RECH_SANS_CV|00|2750175111111|LEROY"), rep.toString());
	}

	@Test
	void majcertPuisRechcertMontrentLeCertificat() throws Exception {
		String p12 = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/insi/pki/client-manu.p12")));
		List<String> rep = ServerCoreTest.envoyer("MAJCERT|changeit\nCERT|" + p12);
		assertTrue(rep.get(0).startsWith("CERT|org-75123456700012-insi-manu|INSI-MANU|75123456700012|ORG|"), rep.toString());
		assertEquals(List.of(rep.get(0), "NBCERT|1"), ServerCoreTest.envoyer("RECHCERT|75123456700012|INSI-MANU"));
	}

	@Test
	void assertionpsSigneeParLaCpsOuCodeErrone() throws Exception {
		List<String> rep = ServerCoreTest.envoyer("ASSERTIONPS|1|1234|INS_04_00|");
		AssertionLecteurResultat r = AssertionUtil.extraire(new ByteArray(rep.get(0)), ITlsiConstante.ASSERTION_TYPE.CPS);
		AssertionDocument doc = new AssertionDocument();
		doc.parse(r.getAssertion());
		assertTrue(doc.verifier(), rep.toString());
		assertEquals(r.getCn(), SignatureCPS.champSujet(doc.getCertificat(), "SERIALNUMBER"));
		rep = ServerCoreTest.envoyer("ASSERTIONPS|1|0000|INS_04_00|");
		assertEquals(1, rep.size());
		assertTrue(rep.get(0).startsWith("ERROR|"), rep.toString());
	}
}
