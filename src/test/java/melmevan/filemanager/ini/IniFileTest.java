/*
 * Checks the two-way binding between INI text and Java objects through IniFile. readFile fills the
 * data object, synchronizeFromData copies edits back into the parsed file, and writeFile saves it.
 * The lire helper writes the given text to a temporary test.ini, or rereads the file already there
 * when given null. contenu returns the file as ISO-8859-1 text so comparisons are byte-exact.
 */
package melmevan.filemanager.ini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import melmevan.exception.ReadException;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.FileAccesseur;
import melmevan.lecteur.config.ModSSVINI;
import melmevan.structure.Canal;
import melmevan.structure.GalssINI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Liaison INI <-> objet : le fichier reecrit garde ses commentaires et ses cles inconnues, seules les
 * valeurs changees sont modifiees.
 */
class IniFileTest {
	@TempDir
	Path dir;

	/**
	 * Writing is skipped for null, so a second call rereads what a previous call or writeFile left
	 * in the same temp directory.
	 */
	private <T> IniFile<T> lire(String texte, Class<T> clazz) throws Exception {
		Path p = dir.resolve("test.ini");
		if (texte != null) {
			// ISO-8859-1 matches contenu, so each char maps to exactly one byte in both
			// directions.
			Files.write(p, texte.getBytes(StandardCharsets.ISO_8859_1));
		}
		IniFile<T> ini = FileManager.getInstance().createIniFile(new FileAccesseur(p.toString()), clazz);
		ini.readFile();
		return ini;
	}

	private String contenu() throws Exception {
		return new String(Files.readAllBytes(dir.resolve("test.ini")), StandardCharsets.ISO_8859_1);
	}

	@Test
	void modSSVLueModifieeEtReecrite() throws Exception {
		// Starts from the shipped config/ModSSV.ini, drops the systray and StopOption lines, and
		// adds a comment and an unknown key under [SSV]. The assertions then show that the dropped
		// keys still read as true and /K.
		String texte = new String(Files.readAllBytes(Path.of("config/ModSSV.ini")), StandardCharsets.ISO_8859_1)
				.replace("[UI]\nsystray=true\n", "").replace("StopOption=/K\n", "")
				.replace("[SSV]\n", "[SSV]\n; commentaire\nInconnue=1\n");
		ModSSVINI m = lire(texte, ModSSVINI.class).getData();
		assertEquals("GALSS", m.getGalssSetupConfig().getName());
		assertEquals("/K", m.getGalssSetupConfig().getStopOption());
		assertEquals("7.00", m.getSsv().getVersion());
		assertEquals("config", m.getLecteurPCSCIniPath());
		assertTrue(m.isSystray());

		IniFile<ModSSVINI> ini = lire(null, ModSSVINI.class);
		ini.getData().setSystray(false);
		// Copies the changed field into the parsed INI that writeFile saves.
		ini.synchronizeFromData();
		ini.writeFile();
		// les valeurs par defaut inchangees ne sont pas ecrites ; la cle changee va dans sa section
		assertEquals(texte + "[UI]\nsystray=false\n", contenu());
		assertFalse(lire(null, ModSSVINI.class).getData().isSystray());

		// Removing LibName makes readFile throw ReadException, so that key is required.
		assertThrows(ReadException.class, () -> lire(texte.replace("LibName=lecteurs\n", ""), ModSSVINI.class));
	}

	@Test
	void tableauDeSectionsEcritASaLongueur() throws Exception {
		// Second channel with its LAD0 subsection; this is the part that must disappear after
		// shrinking.
		String canal2 = "[CANAL2]\nIndex=2\nTCanal=1\n[CANAL2.LAD0]\nNomLad=LOG2\n";
		IniFile<GalssINI> ini = lire("[CONFIG]\nNbCanaux=2\n[CANAL1]\nIndex=1\nTCanal=1\n[CANAL1.LAD0]\nNomLad=LOG1\n"
				+ canal2 + "[PROTOCOLE1]\nNomLib1=X\nListeCanaux=1,2\n", GalssINI.class);
		GalssINI g = ini.getData();
		assertEquals(2, g.canal.length);
		assertEquals("LOG2", g.canal[1].findLad(0).nomLad);
		assertEquals(2, g.protocolePCSC.listeCanaux[1]);

		// The channel array, the count and the protocol channel list are shrunk together. The
		// rewritten file must then drop [CANAL2] and [CANAL2.LAD0] entirely and list only channel
		// 1.
		g.canal = new Canal[] { g.canal[0] };
		g.nbcanaux = 1;
		g.protocolePCSC.listeCanaux = new int[] { 1 };
		ini.synchronizeFromData();
		ini.writeFile();
		assertEquals("[CONFIG]\nNbCanaux=1\n[CANAL1]\nIndex=1\nTCanal=1\n[CANAL1.LAD0]\nNomLad=LOG1\n"
				+ "[PROTOCOLE1]\nNomLib1=X\nListeCanaux=1\n", contenu());
	}
}
