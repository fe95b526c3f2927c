package melmevan.lecteur.config;

import static melmevan.lecteur.config.RessourceManagerTest.galss;
import static melmevan.lecteur.config.RessourceManagerTest.ini;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import melmevan.lecteur.config.exception.PCSCManagerException;
import melmevan.lecteur.config.vitale.ConfigVitaleIni;
import melmevan.service.IRessourceLecteur.DETECT_MODE;
import melmevan.service.IRessourceLecteur.RESSOURCE_LOGIQUE;
import melmevan.structure.GalssINI;
import melmevan.structure.LecteurPCSCIni;
import melmevan.structure.LecteurPCSCIni.LecteurPCSC;
import melmevan.tlsi.crypto.cps.detection.DetectionLecteurCPS.LecteurCPSResultat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Attribution des lecteurs PC/SC detectes (mode MANUAL) : lecteur CPS en premier dans pcsc.ini,
 * puis le lecteur Vitale, choisi par sa carte ou par le plus long prefixe commun avec le lecteur CPS.
 */
class PCSCManagerTest {
	@TempDir
	Path dir;
	PCSCManager pcsc;

	@BeforeEach
	void init() throws Exception {
		reset();
		String modSSV = new String(Files.readAllBytes(Paths.get("config", "ModSSV.ini")), StandardCharsets.ISO_8859_1);
		GalssManager g = GalssManager.getInstance();
		g.galssSetUpini = ini(dir, "ModSSV.ini", modSSV.replaceAll("LecteurPCSCIniPath=.*", "LecteurPCSCIniPath=" + dir), ModSSVINI.class);
		g.gini = ini(dir, "galss.ini", galss(new int[] { 1 }), GalssINI.class);
		pcsc = PCSCManager.getInstance();
		pcsc.pcsciniFile = ini(dir, "pcsc.ini", "[PCSC]\nNbLecteurs=0\n", LecteurPCSCIni.class);
		pcsc.pcscini = pcsc.pcsciniFile.getData();
		pcsc.setMode(DETECT_MODE.MANUAL);
	}

	@AfterEach
	void reset() {
		new RessourceManagerTest().reset();
	}

	private static LecteurCPSResultat lecteur(String nom, int emplacement, String cps, boolean autreCarte) {
		return new LecteurCPSResultat(new LecteurPCSC(nom, emplacement, cps, autreCarte), null);
	}

	@Test
	void attributionLecteurs() throws Exception {
		pcsc.detectRessources(new LecteurCPSResultat[] { lecteur("Autre 5", 0, "", false), lecteur("Lecteur X 1", 1, "", true),
				lecteur("Lecteur X 0", 2, "2501", false) }, RESSOURCE_LOGIQUE.CPS, RESSOURCE_LOGIQUE.VITALE);
		assertEquals(3, pcsc.nblecteur());
		assertEquals("Lecteur X 0", pcsc.getNomRessource(1, RESSOURCE_LOGIQUE.CPS));
		assertEquals("Lecteur X 1", pcsc.getNomRessource(2, RESSOURCE_LOGIQUE.VITALE));
		assertEquals(2, pcsc.getRessourceLecteur(1, RESSOURCE_LOGIQUE.VITALE));
		LecteurPCSC[] ecrits = ini(dir, "pcsc.ini", null, LecteurPCSCIni.class).getData().sectionPCSC.lecteurPCSC;
		assertEquals("Lecteur X 0", ecrits[0].nomLecteur);
		assertEquals("Autre 5", ecrits[2].nomLecteur);
		assertEquals(2, GalssManager.getInstance().getGalssIni().protocolePCSC.listeCanaux.length);
		// en MANUAL le lecteur CPS attribue n'est pas recherche a nouveau
		pcsc.detectRessources(new LecteurCPSResultat[] { lecteur("Autre 5", 0, "2502", false) }, RESSOURCE_LOGIQUE.CPS);
		assertEquals("Lecteur X 0", pcsc.getNomRessource(1, RESSOURCE_LOGIQUE.CPS));

		// nouvelle recherche, sans carte Vitale : le lecteur vide au plus long prefixe commun avec le lecteur CPS, force Vitale
		pcsc.lecteurCPS = null;
		pcsc.detectRessources(new LecteurCPSResultat[] { lecteur("Lecteur X 0", 0, "2501", false), lecteur("Autre 5", 1, "", false),
				lecteur("Lecteur X 1", 2, "", false) }, RESSOURCE_LOGIQUE.CPS, RESSOURCE_LOGIQUE.VITALE);
		assertEquals("Lecteur X 1", pcsc.getNomRessource(2, RESSOURCE_LOGIQUE.VITALE));
		assertEquals(true, pcsc.getPCSCIni().sectionPCSC.lecteurPCSC[1].typeVitaleForcee());

		pcsc.lecteurCPS = null;
		assertThrows(PCSCManagerException.class, () -> pcsc.detectRessources(new LecteurCPSResultat[] {
				lecteur("Lecteur X 0", 0, "2501", false), lecteur("Lecteur X 1", 1, "2502", false) }, RESSOURCE_LOGIQUE.CPS));
	}

	/** CPS du laboratoire (cps.properties pres de pcsc.ini) face a la CPS BERNARD SOPHIE de stubs/pkcs11 : chaque mot attendu compte. */
	@Test
	void cpsDuLaboratoire() throws Exception {
		String[] attendus = { "nomPrenom=MARTIN PAUL", "civiliteNomPrenom=DR DURAND SOPHIE", "civiliteNomPrenom=DR BERNARD SOPHIE" };
		for (String attendu : attendus) {
			Files.write(dir.resolve("cps.properties"), attendu.getBytes(StandardCharsets.ISO_8859_1));
			pcsc.detectRessources(RESSOURCE_LOGIQUE.CPS);
			assertEquals(attendu == attendus[2] ? "Lecteur PCSC CPS 1" : "CPS", pcsc.getNomRessource(1, RESSOURCE_LOGIQUE.CPS), attendu);
		}
	}

	/** MANUAL donne par setMode avant toute lecture de pcsc.ini : la CPS est cherchee sans erreur. */
	@Test
	void manuelAvantLecturePcscIni() throws Exception {
		Path ini = Paths.get("config", "pcsc.ini");
		byte[] origine = Files.readAllBytes(ini);
		try {
			pcsc.pcsciniFile = null;
			pcsc.pcscini = null;
			pcsc.detectRessources(RESSOURCE_LOGIQUE.CPS);
			assertEquals("Lecteur PCSC CPS 1", pcsc.getNomRessource(1, RESSOURCE_LOGIQUE.CPS));
		} finally {
			Files.write(ini, origine);
		}
	}

	/** Avec l'INI livre, DetectAuto=false (radio "Non" du dialogue) fait lire pcsc.ini au lieu des lecteurs par defaut. */
	@Test
	void detectAutoFalseLitPcscIni() throws Exception {
		File ini = ConfigVitaleIni.getInstance().getModSSVIniFile("");
		byte[] origine = Files.readAllBytes(ini.toPath());
		try {
			Files.write(ini.toPath(), new String(origine, StandardCharsets.ISO_8859_1).replace("DetectAuto=true", "DetectAuto=false")
					.getBytes(StandardCharsets.ISO_8859_1));
			pcsc.pcsciniFile = ini(dir, "pcsc.ini", "[PCSC]\nNbLecteurs=2\n[LECTEUR1]\nNom=Lecteur CPS\nEmplacement=0\nCarteCPS=2501\n"
					+ "AutreCarte=false\n[LECTEUR2]\nNom=Lecteur Vitale\nEmplacement=1\nAutreCarte=true\n", LecteurPCSCIni.class);
			pcsc.pcscini = null;
			pcsc.setMode(null);
			assertEquals(2, pcsc.nblecteur());
			assertEquals("Lecteur CPS", pcsc.getNomRessource(1, RESSOURCE_LOGIQUE.CPS));
		} finally {
			Files.write(ini.toPath(), origine);
		}
	}
}
