/*
 * Runs the INS-related server commands end to end against an HTTPS INSi service and the Core
 * server that ServerCoreTest starts. Before all tests, it makes sure something listens at the URL
 * from the INS ini section. If nothing does, it runs InsiServer.java in a child JVM, generating
 * its key files first if they are absent. Each test sends pipe-delimited requests through
 * ServerCoreTest.envoyer and checks the answer lines against the identities, certificates, tokens
 * and AMC entries that those services provide. The tests share one running server, and some send
 * preparatory commands of their own before the command under test.
 */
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
	/**
	 * Inserted between the service code and the birth date of LECINS requests; the same 12345678
	 * and CERT_AUTO^75123456700012 values are repeated literally in the LECINSVITA and VERINS
	 * commands.
	 */
	static final String AUTH = "|12345678|CERT_AUTO^75123456700012|||";
	/**
	 * Stays null when the service was already listening, so arreter destroys a process only if
	 * this class started it.
	 */
	static Process insi;

	/**
	 * Probes the URL's host and port with a plain TCP connect that is closed at once; any
	 * IOException, such as a refused connection, counts as not open.
	 */
	static boolean ouvert(URL url) {
		try (Socket s = new Socket(url.getHost(), url.getPort())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@BeforeAll
	static void demarrer() throws Exception {
		// The key files are generated only when keystore.p12 is missing, and waitFor makes them
		// exist before the child server loads them.
		if (!Files.exists(Path.of("stubs/insi/pki/keystore.p12"))) {
			new ProcessBuilder("bash", "stubs/insi/make_pki.sh").inheritIO().start().waitFor();
		}
		// The child server is given the port of the configured service URL, so it answers where
		// the server under test will call.
		URL url = new URL(INSIniManager.getInstance().getINSIni().getSectionINS().getUrlService());
		if (!ouvert(url)) {
			insi = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/insi/InsiServer.java", String.valueOf(url.getPort())).inheritIO().start();
			// Waits at most 150 × 200 ms = 30 s; if the port never opens, setup still goes on and
			// the failure shows up in the tests' requests.
			for (int i = 0; i < 150 && !ouvert(url); i++)
				Thread.sleep(200);
		}
		// Reuses the static Core and thread of ServerCoreTest, so both classes talk to the same
		// server through envoyer.
		ServerCoreTest.demarrer();
	}

	@AfterAll
	static void arreter() throws Exception {
		// QUIT makes Core.serve return so the thread can end; join gives it up to 15 s before the
		// child service is destroyed.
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
		// The same search with the name DUPOND gives result 01 and status NON_VALIDE.
		rep = ServerCoreTest.envoyer("LECINS|0||T2^0^|INS2_RECH_SANS_CV" + AUTH + "19750101||DUPOND|ANNE|F||||");
		assertTrue(rep.get(0).startsWith("INS|01|"), rep.toString());
		assertEquals("INSSTATUT|0|NON_VALIDE", rep.get(1));
		// The saved identifier returns the trace of the first search, with its service, result 00,
		// matricule and name.
		rep = ServerCoreTest.envoyer("RECHTRACE|" + trace);
		assertTrue(rep.get(0).startsWith("TRACE|" + trace + "|1|INS2_RECH_SANS_CV|00|2750175111111|LEROY"), rep.toString());
	}

	@Test
	void lecinsCpsCodeErroneRendLErreurDeLAssertion() throws Exception {
		// With code 0000 in card mode 1, followed by a PS line and a SITU line, the whole answer
		// is a single ERROR line containing Code PS Errone rather than any INS line.
		List<String> rep = ServerCoreTest.envoyer("LECINS|1|0000|^0^|INS2_RECH_SANS_CV|12345678|CARTE_CPS|||19750101||LEROY|ANNE|F||||\n"
				+ "PS|0|8|99700123456|7|22|BERNARD|SOPHIE\nSITU|1|0|1|31|4|75123456700012|3|CABINET BERNARD|75123456|7|1|01|24");
		assertEquals(1, rep.size(), rep.toString());
		assertTrue(rep.get(0).startsWith("ERROR|") && rep.get(0).contains("Code PS Errone"), rep.toString());
	}

	@Test
	void majcertPuisRechcertMontrentLeCertificat() throws Exception {
		// The PKCS#12 file is sent base64-encoded on a CERT line after the password line, and the
		// answer's id joins org-, the number 75123456700012 and insi-manu.
		String p12 = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/insi/pki/client-manu.p12")));
		List<String> rep = ServerCoreTest.envoyer("MAJCERT|changeit\nCERT|" + p12);
		assertTrue(rep.get(0).startsWith("CERT|org-75123456700012-insi-manu|INSI-MANU|75123456700012|ORG|"), rep.toString());
		// Searching by number and CN must return exactly the line just stored followed by
		// NBCERT|1.
		assertEquals(List.of(rep.get(0), "NBCERT|1"), ServerCoreTest.envoyer("RECHCERT|75123456700012|INSI-MANU"));
	}

	@Test
	void assertionpsSigneeParLaCpsOuCodeErrone() throws Exception {
		// With code 1234 the first answer line is extracted as a CPS assertion, its signature must
		// verify, and the extracted CN must equal the SERIALNUMBER of the signing certificate's
		// subject.
		List<String> rep = ServerCoreTest.envoyer("ASSERTIONPS|1|1234|INS_04_00|");
		AssertionLecteurResultat r = AssertionUtil.extraire(new ByteArray(rep.get(0)), ITlsiConstante.ASSERTION_TYPE.CPS);
		AssertionDocument doc = new AssertionDocument();
		doc.parse(r.getAssertion());
		assertTrue(doc.verifier(), rep.toString());
		assertEquals(r.getCn(), SignatureCPS.champSujet(doc.getCertificat(), "SERIALNUMBER"));
		// Code 0000 gives only an ERROR line, where 1234 gave an assertion.
		rep = ServerCoreTest.envoyer("ASSERTIONPS|1|0000|INS_04_00|");
		assertEquals(1, rep.size());
		assertTrue(rep.get(0).startsWith("ERROR|"), rep.toString());
	}

	@Test
	void lecinsvitaRendLINSApresChaqueBeneficiaire() throws Exception {
		// Each beneficiary's INS line must come right after its BENE line. For example, MARTIN
		// gets 1800575123456 with key 42 and DURAND gets 2820675234567 with key 17.
		// findFirst().get() throws if a BENE line is absent.
		List<String> rep = ServerCoreTest.envoyer("LECINSVITA|1||1234|12345678|CERT_AUTO^75123456700012");
		int martin = rep.indexOf(rep.stream().filter(l -> l.startsWith("BENE|MARTIN|MARTIN")).findFirst().get());
		int durand = rep.indexOf(rep.stream().filter(l -> l.startsWith("BENE|MARTIN|DURAND")).findFirst().get());
		assertTrue(rep.get(martin + 1).startsWith("INS|00|1800575123456|42|"), rep.toString());
		assertTrue(rep.get(durand + 1).startsWith("INS|00|2820675234567|17|"), rep.toString());
	}

	@Test
	void verinsConfirmeOuRefuseLaCle() throws Exception {
		// Only the key after the matricule differs: 55 gives OK with the matricule and key, 56
		// gives KO with code 00. Only the last answer line is checked.
		String cmd = "VERINS|0||^0^|12345678|CERT_AUTO^75123456700012|2750175111111|";
		List<String> rep = ServerCoreTest.envoyer(cmd + "55|LEROY|ANNE|F|19750101|");
		assertEquals("VERINS|OK|2750175111111|55", rep.get(rep.size() - 1), rep.toString());
		rep = ServerCoreTest.envoyer(cmd + "56|LEROY|ANNE|F|19750101|");
		assertEquals("VERINS|KO|00|2750175111111", rep.get(rep.size() - 1), rep.toString());
	}

	@Test
	void assertionvitaSigneeParLaCpsDuLecteur() throws Exception {
		// ASSERTIONPS and LECVITA are sent first and their answers are ignored; the assertion
		// checked after them carries NirAssu 1800575123456 and a signer with SERIALNUMBER
		// 899700123456.
		ServerCoreTest.envoyer("ASSERTIONPS|1|1234|INS_04_00|");
		ServerCoreTest.envoyer("LECVITA|1||1234");
		List<String> rep = ServerCoreTest.envoyer("ASSERTIONVITA|1|1234|INS_04_00|LECTURE|");
		AssertionLecteurResultat r = AssertionUtil.extraire(new ByteArray(rep.get(0)), ITlsiConstante.ASSERTION_TYPE.VITALE);
		AssertionDocument doc = new AssertionDocument();
		doc.parse(r.getAssertion());
		assertTrue(doc.verifier(), rep.toString());
		assertEquals("1800575123456", doc.get("NirAssu"));
		assertEquals("899700123456", SignatureCPS.champSujet(doc.getCertificat(), "SERIALNUMBER"));
	}

	@Test
	void testcryptolibListeLesJetons() throws Exception {
		List<String> rep = ServerCoreTest.envoyer("TESTCRYPTOLIB");
		// The first line must end with a token count of 2, followed by one TOKEN line for the CPS
		// reader slot (typed CPS) and one for the Vitale slot (typed AUTRE).
		assertTrue(rep.get(0).matches("CRYPTOLIB\\|.+\\|2"), rep.toString());
		assertTrue(rep.get(1).matches("TOKEN\\|Lecteur PCSC CPS 1\\|\\w+\\|CPS"), rep.toString());
		assertTrue(rep.get(2).matches("TOKEN\\|Lecteur PCSC Vitale 1\\|\\w+\\|AUTRE"), rep.toString());
	}

	@Test
	void rechamcEtLecsslInterrogentLeService() throws Exception {
		URL url = new URL(INSIniManager.getInstance().getINSIni().getSectionINS().getUrlAMC());
		// PREVOYANCE matches one AMC and INCONNUE none, and each answer ends with its NBAMC count.
		assertEquals(List.of("AMC|23456789|PREVOYANCE EXEMPLE|INSTITUTION", "NBAMC|1"), ServerCoreTest.envoyer("RECHAMC|PREVOYANCE"));
		assertEquals(List.of("NBAMC|0"), ServerCoreTest.envoyer("RECHAMC|INCONNUE"));
		// The HTTPS root of the AMC URL's host and port must answer status 200 with a TLS_ cipher
		// suite name, followed by the body base64-encoded on a CONTENU line.
		List<String> rep = ServerCoreTest.envoyer("LECSSL|https://" + url.getHost() + ":" + url.getPort() + "/");
		assertTrue(rep.get(0).startsWith("SSL|200|TLS_"), rep.toString());
		assertEquals("CONTENU|" + Base64.getEncoder().encodeToString("INSi stand-in : service disponible\n".getBytes()), rep.get(1));
	}
}
